package io.flutter.embedding.engine.plugins;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Flutter's plugin registry, which no registry these machines reach serves. Plugins
 * are attached to the engine when added, and the activity-aware ones to the activity once it is
 * there.
 */
public class PluginRegistry {

    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private ActivityPluginBinding activityBinding;

    public PluginRegistry(Context applicationContext, BinaryMessenger messenger) {
        pluginBinding = new FlutterPlugin.FlutterPluginBinding(applicationContext, messenger);
    }

    public void add(FlutterPlugin plugin) {
        // Unlike Flutter's engine registry, which ignores a plugin whose class is already added,
        // this stub adds the duplicate again and attaches it a second time.
        plugins.add(plugin);
        plugin.onAttachedToEngine(pluginBinding);
        if (activityBinding != null && plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    public void attachToActivity(Activity activity) {
        activityBinding = new ActivityPluginBinding(activity);
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (activityBinding != null) {
            activityBinding.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void removeAll() {
        for (FlutterPlugin plugin : plugins) {
            if (activityBinding != null && plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
            plugin.onDetachedFromEngine(pluginBinding);
        }
        plugins.clear();
        activityBinding = null;
    }
}
