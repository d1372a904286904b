/*
 * Stand-in for the registrant that Flutter's tool generates from the app's pub plugins; none are
 * known here, so it registers nothing.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

public final class GeneratedPluginRegistrant {

    public static void registerWith(FlutterEngine flutterEngine) {
    }
}
