// Stand-in for Flutter's plugin registry and activity control surface: attaches plugins to the
// engine, hands them the activity, and forwards activity and permission results to them.
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class FlutterEngineConnectionRegistry {
    private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private Binding activityBinding;

    FlutterEngineConnectionRegistry(Context appContext, FlutterEngine engine) {
        pluginBinding = new FlutterPlugin.FlutterPluginBinding(appContext, engine, engine.getDartExecutor());
    }

    public void add(FlutterPlugin plugin) {
        if (plugins.containsKey(plugin.getClass())) return;
        plugins.put(plugin.getClass(), plugin);
        plugin.onAttachedToEngine(pluginBinding);
        if (plugin instanceof ActivityAware && activityBinding != null) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    public boolean has(Class<? extends FlutterPlugin> pluginClass) {
        return plugins.containsKey(pluginClass);
    }

    public FlutterPlugin get(Class<? extends FlutterPlugin> pluginClass) {
        return plugins.get(pluginClass);
    }

    /**
     * If another activity is still attached (not detached for a config change), this only replaces
     * the binding and never calls onDetachedFromActivity, while Flutter's registry detaches the
     * old activity first.
     */
    public void attachToActivity(Activity activity) {
        boolean reattach = activityBinding != null && activityBinding.detachedForConfigChanges;
        activityBinding = new Binding(activity, reattach ? activityBinding : null);
        for (FlutterPlugin plugin : plugins.values()) {
            if (!(plugin instanceof ActivityAware)) continue;
            if (reattach) ((ActivityAware) plugin).onReattachedToActivityForConfigChanges(activityBinding);
            else ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    public void detachFromActivityForConfigChanges() {
        if (activityBinding == null) return;
        activityBinding.detachedForConfigChanges = true;
        for (FlutterPlugin plugin : plugins.values()) {
            if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onDetachedFromActivityForConfigChanges();
        }
    }

    public void detachFromActivity() {
        if (activityBinding == null) return;
        for (FlutterPlugin plugin : plugins.values()) {
            if (plugin instanceof ActivityAware) ((ActivityAware) plugin).onDetachedFromActivity();
        }
        activityBinding = null;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (activityBinding == null) return false;
        boolean handled = false;
        for (PluginRegistry.ActivityResultListener listener : new HashSet<>(activityBinding.resultListeners)) {
            handled = listener.onActivityResult(requestCode, resultCode, data) || handled;
        }
        return handled;
    }

    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (activityBinding == null) return false;
        boolean handled = false;
        for (PluginRegistry.RequestPermissionsResultListener listener : new HashSet<>(activityBinding.permissionListeners)) {
            handled = listener.onRequestPermissionsResult(requestCode, permissions, grantResults) || handled;
        }
        return handled;
    }

    void destroy() {
        detachFromActivity();
        for (FlutterPlugin plugin : plugins.values()) plugin.onDetachedFromEngine(pluginBinding);
        plugins.clear();
    }

    private static final class Binding implements ActivityPluginBinding {
        final Activity activity;
        final Set<PluginRegistry.ActivityResultListener> resultListeners = new HashSet<>();
        final Set<PluginRegistry.RequestPermissionsResultListener> permissionListeners = new HashSet<>();
        boolean detachedForConfigChanges;

        Binding(Activity activity, Binding previous) {
            this.activity = activity;
            if (previous != null) {
                resultListeners.addAll(previous.resultListeners);
                permissionListeners.addAll(previous.permissionListeners);
            }
        }

        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
            resultListeners.add(listener);
        }

        @Override
        public void removeActivityResultListener(PluginRegistry.ActivityResultListener listener) {
            resultListeners.remove(listener);
        }

        @Override
        public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
            permissionListeners.add(listener);
        }

        @Override
        public void removeRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
            permissionListeners.remove(listener);
        }
    }
}
