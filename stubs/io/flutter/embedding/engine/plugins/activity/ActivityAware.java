package io.flutter.embedding.engine.plugins.activity;

/**
 * Stand-in for Flutter's activity-aware plugin type, which no registry these machines reach
 * serves.
 */
public interface ActivityAware {

    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
