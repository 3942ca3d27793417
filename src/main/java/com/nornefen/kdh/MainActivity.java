/*
 * Sets up the Flutter engine: it registers the generated plugins first, then adds a FlutterRadio
 * instance to the engine's plugin registry.
 */
package com.nornefen.kdh;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class MainActivity extends FlutterActivity {
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        flutterEngine.getPlugins().add(new FlutterRadio());
    }
}
