package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plugins on an engine, as the Flutter tool generates it for an app.
 */
public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterEngine flutterEngine) {
        flutterEngine.getPlugins().add(new app.vpn2.FlutterVpnPlugin());
        flutterEngine.getPlugins().add(new app.vpn.VpnSettings());
        flutterEngine.getPlugins().add(new bridge.StatusReporter());
        flutterEngine.getPlugins().add(new com.github.tfox.flutter_vless.FlutterVlessPlugin());
        flutterEngine.getPlugins().add(new constraints.TrackerPlugin());
        flutterEngine.getPlugins().add(new io.flutter.plugins.urllauncher.UrlLauncherPlugin());
        flutterEngine.getPlugins().add(new monitor.ChangeMonitor());
    }
}
