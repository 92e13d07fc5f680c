// Stand-in for Flutter's FlutterEngine: a messenger, a plugin registry that attaches plugins to
// the engine and to an activity, and lifecycle listeners told when the engine is destroyed.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.LinkedHashSet;
import java.util.Set;

public class FlutterEngine {
    public interface EngineLifecycleListener {
        void onPreEngineRestart();

        void onEngineWillDestroy();
    }

    private final DartExecutor dartExecutor = new DartExecutor();
    private final FlutterJNI flutterJNI = new FlutterJNI();
    private final FlutterEngineConnectionRegistry pluginRegistry;
    private final Set<EngineLifecycleListener> engineLifecycleListeners = new LinkedHashSet<>();

    public FlutterEngine(Context context) {
        // Flutter's constructor also registers the app's generated plugins by default; here no
        // plugin is attached until getPlugins().add is called.
        pluginRegistry = new FlutterEngineConnectionRegistry(context.getApplicationContext(), this);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public FlutterJNI getFlutterJNI() {
        return flutterJNI;
    }

    public FlutterEngineConnectionRegistry getPlugins() {
        return pluginRegistry;
    }

    public FlutterEngineConnectionRegistry getActivityControlSurface() {
        return pluginRegistry;
    }

    public void addEngineLifecycleListener(EngineLifecycleListener listener) {
        engineLifecycleListeners.add(listener);
    }

    public void removeEngineLifecycleListener(EngineLifecycleListener listener) {
        engineLifecycleListeners.remove(listener);
    }

    public void destroy() {
        for (EngineLifecycleListener listener : engineLifecycleListeners.toArray(new EngineLifecycleListener[0])) {
            listener.onEngineWillDestroy();
        }
        pluginRegistry.destroy();
    }
}
