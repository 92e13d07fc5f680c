package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plugins on an engine, as the Flutter tool generates it for an app.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new app.vpn2.FlutterVpnPlugin());
        flutterEngine.getPlugins().add(new app.vpn.VpnSettings());
    }
}
