package app.vpn3;


import android.util.Log;

import com.pridatra.fastconnect.PandaApplication;

import vpn.channel.VpnChannelHandler;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;

/**
 * Runs when the main screen engine is destroyed. The next Activity then builds a fresh engine
 * under "panda_main_engine".
 */
public final class EngineLifecycleListener implements FlutterEngine.EngineLifecycleListener {
    public final VpnChannelHandler engine;
    public final PandaApplication application;
    public final FlutterEngine listener;

    public EngineLifecycleListener(VpnChannelHandler engine, PandaApplication application, FlutterEngine listener) {
        this.engine = engine;
        this.application = application;
        this.listener = listener;
    }

    @Override
    public final void onEngineWillDestroy() {
        Log.w("PandaApplication", "화면 엔진 파괴됨 — 다음 Activity 에서 새로 만든다");
        VpnChannelHandler engine = this.engine;
        engine.methodChannel.setMethodCallHandler(null);
        engine.eventChannel.setStreamHandler(null);
        engine.unregisterReceiver();
        engine.eventSink = null;
        // getInstance creates the shared instance when absent, so the removal never meets null.
        FlutterEngineCache.getInstance().remove("panda_main_engine");
        PandaApplication pandaApplication = this.application;
        // Clears the application fields only if they still hold this listener. A newer engine may
        // already have replaced it.
        if (pandaApplication.mainEngine == this.listener) {
            pandaApplication.mainEngine = null;
            pandaApplication.channelHandler = null;
            pandaApplication.mainEngineListener = null;
        }
    }

    @Override
    public final void onPreEngineRestart() {}
}
