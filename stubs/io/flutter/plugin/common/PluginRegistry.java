package io.flutter.plugin.common;

/**
 * Stand-in for Flutter's listener types, which no registry these machines reach serves.
 */
public interface PluginRegistry {

    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
