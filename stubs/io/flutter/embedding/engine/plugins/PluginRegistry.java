/*
 * Stand-in for Flutter's plugin registry, which no registry here serves: add attaches the plugin
 * to the engine's messenger at once, and removeAll detaches every plugin that add attached.
 */
package io.flutter.embedding.engine.plugins;

import java.util.ArrayList;
import java.util.List;

import io.flutter.plugin.common.BinaryMessenger;

public class PluginRegistry {

    private final BinaryMessenger binaryMessenger;

    private final List<FlutterPlugin> plugins = new ArrayList<>();

    public PluginRegistry(BinaryMessenger binaryMessenger) {
        this.binaryMessenger = binaryMessenger;
    }

    public void add(FlutterPlugin plugin) {
        plugins.add(plugin);
        plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(binaryMessenger));
    }

    public void removeAll() {
        for (FlutterPlugin plugin : plugins) {
            plugin.onDetachedFromEngine(new FlutterPlugin.FlutterPluginBinding(binaryMessenger));
        }
        plugins.clear();
    }
}
