/*
 * Stand-in for Flutter's plugin registry, which no registry here serves: add attaches the plugin
 * to the engine's messenger at once.
 */
package io.flutter.embedding.engine.plugins;

import io.flutter.plugin.common.BinaryMessenger;

public class PluginRegistry {

    private final BinaryMessenger binaryMessenger;

    public PluginRegistry(BinaryMessenger binaryMessenger) {
        this.binaryMessenger = binaryMessenger;
    }

    public void add(FlutterPlugin plugin) {
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(binaryMessenger));
    }
}
