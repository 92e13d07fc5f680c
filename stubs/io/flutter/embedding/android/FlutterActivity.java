// Stand-in for Flutter's FlutterActivity: runs on the engine that provideFlutterEngine or the
// engine cache gives (else a new one), attaches the engine's plugins to itself, forwards activity
// and permission results to them, takes the framework's "SystemNavigator.setFrameworkHandlesBack"
// on "flutter/platform", and sends "popRoute" on "flutter/navigation" when back is invoked.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.MethodChannel;

public class FlutterActivity extends Activity {
    protected boolean hasRegisteredBackCallback = false;
    protected final OnBackInvokedCallback onBackInvokedCallback =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? this::onBackPressed : null;
    private FlutterEngine flutterEngine;
    private boolean engineFromCache;

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /** Hook for the host to hand over an engine; null lets the activity look in the cache. */
    public FlutterEngine provideFlutterEngine(Context context) {
        return null;
    }

    public String getCachedEngineId() {
        return getIntent() == null ? null : getIntent().getStringExtra("cached_engine_id");
    }

    /** An engine from the cache outlives the activity; any other ends with it. */
    public boolean shouldDestroyEngineWithHost() {
        // The intent's destroy flag is never read, and an engine from provideFlutterEngine is
        // destroyed with the activity; Flutter keeps a host-provided engine unless that flag asks
        // otherwise.
        return !engineFromCache;
    }

    public void setFrameworkHandlesBack(boolean frameworkHandlesBack) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (frameworkHandlesBack && !hasRegisteredBackCallback) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, onBackInvokedCallback);
            hasRegisteredBackCallback = true;
        } else if (!frameworkHandlesBack && hasRegisteredBackCallback) {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(onBackInvokedCallback);
            hasRegisteredBackCallback = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Flutter looks up the cached engine id before it asks provideFlutterEngine, while this
        // stub asks provideFlutterEngine first.
        flutterEngine = provideFlutterEngine(this);
        if (flutterEngine == null && getCachedEngineId() != null) {
            flutterEngine = FlutterEngineCache.getInstance().get(getCachedEngineId());
            engineFromCache = flutterEngine != null;
        }
        // When the cached id is not in the cache, Flutter throws IllegalStateException, while here
        // a new engine is made instead.
        if (flutterEngine == null) flutterEngine = new FlutterEngine(this);
        // Only this one platform method is answered, while Flutter's activity handles many more on
        // "flutter/platform", such as the clipboard and the system UI.
        new MethodChannel(flutterEngine.getDartExecutor(), "flutter/platform").setMethodCallHandler((call, result) -> {
            if ("SystemNavigator.setFrameworkHandlesBack".equals(call.method)) {
                setFrameworkHandlesBack(Boolean.TRUE.equals(call.arguments));
                result.success(null);
            } else {
                result.notImplemented();
            }
        });
        flutterEngine.getActivityControlSurface().attachToActivity(this);
    }

    @Override
    public void onBackPressed() {
        if (hasRegisteredBackCallback && flutterEngine != null) {
            new MethodChannel(flutterEngine.getDartExecutor(), "flutter/navigation").invokeMethod("popRoute", null);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (flutterEngine != null) {
            flutterEngine.getActivityControlSurface().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (flutterEngine != null) {
            flutterEngine.getActivityControlSurface().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDestroy() {
        if (flutterEngine != null) {
            if (isChangingConfigurations()) {
                flutterEngine.getActivityControlSurface().detachFromActivityForConfigChanges();
            } else {
                flutterEngine.getActivityControlSurface().detachFromActivity();
                if (shouldDestroyEngineWithHost()) flutterEngine.destroy();
            }
        }
        flutterEngine = null;
        super.onDestroy();
    }
}
