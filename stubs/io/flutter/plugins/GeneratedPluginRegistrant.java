package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Generated file as the Flutter tool writes it for an app with no Dart plugins; a stand-in for
 * the tool's output, since the Flutter SDK is not on these machines.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
