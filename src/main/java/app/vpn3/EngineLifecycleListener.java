package app.vpn3;

import R2.j_2;
import R2.s_2;

import android.util.Log;

import com.pridatra.fastconnect.PandaApplication;

import vpn.channel.VpnChannelHandler;

import w2.u_2;

/**
 * Runs when the main screen engine is destroyed. The next Activity then builds a fresh engine
 * under "panda_main_engine".
 */
public final class EngineLifecycleListener implements H2.b_2 {
    public final VpnChannelHandler engine;
    public final PandaApplication application;
    public final H2.c_2 listener;

    public EngineLifecycleListener(VpnChannelHandler engine, PandaApplication application, H2.c_2 listener) {
        this.engine = engine;
        this.application = application;
        this.listener = listener;
    }

    @Override
    public final void a() {
        Log.w("PandaApplication", "화면 엔진 파괴됨 — 다음 Activity 에서 새로 만든다");
        VpnChannelHandler engine = this.engine;
        ((s_2) engine.methodChannel).b(null);
        ((j_2) engine.eventChannel).a(null);
        engine.unregisterReceiver2();
        engine.eventSink = null;
        // Creates the shared instance when absent, so the removal below never meets null.
        if (u_2.e == null) {
            u_2.e = new u_2();
        }
        u_2.e.a.remove("panda_main_engine");
        PandaApplication pandaApplication = this.application;
        // Clears the application fields only if they still hold this listener. A newer engine may
        // already have replaced it.
        if (pandaApplication.mainEngine == this.listener) {
            pandaApplication.mainEngine = null;
            pandaApplication.mainEngineChannels = null;
            pandaApplication.mainEngineListener = null;
        }
    }

    @Override
    public final void b() {}
}
