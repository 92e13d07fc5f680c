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
    public final VpnChannelHandler channelHandler;
    public final PandaApplication application;
    public final FlutterEngine engine;

    public EngineLifecycleListener(VpnChannelHandler channelHandler, PandaApplication application, FlutterEngine engine) {
        this.channelHandler = channelHandler;
        this.application = application;
        this.engine = engine;
    }

    @Override
    public final void onEngineWillDestroy() {
        Log.w("PandaApplication", "화면 엔진 파괴됨 — 다음 Activity 에서 새로 만든다");
        channelHandler.methodChannel.setMethodCallHandler(null);
        channelHandler.eventChannel.setStreamHandler(null);
        channelHandler.unregisterReceiver();
        channelHandler.eventSink = null;
        // getInstance creates the shared instance when absent, so the removal never meets null.
        FlutterEngineCache.getInstance().remove("panda_main_engine");
        PandaApplication pandaApplication = this.application;
        // Clears the application fields only if they still hold this engine. A newer engine may
        // already have replaced it.
        if (pandaApplication.mainEngine == this.engine) {
            pandaApplication.mainEngine = null;
            pandaApplication.channelHandler = null;
            pandaApplication.mainEngineListener = null;
        }
    }

    @Override
    public final void onPreEngineRestart() {}
}
