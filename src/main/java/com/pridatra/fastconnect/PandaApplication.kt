package com.pridatra.fastconnect

import android.app.Activity
import android.app.Application
import app.vpn3.EngineLifecycleListener
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugins.GeneratedPluginRegistrant
import vpn.channel.VpnChannelHandler
import java.lang.ref.WeakReference

/**
 * Holds the main screen engine and what survives activity recreation: the back-handling flag and
 * the current activity.
 */
class PandaApplication : Application() {
    @JvmField var backEnabled: Boolean? = null
    @JvmField var activityRef: WeakReference<MainActivity>? = null
    @JvmField var mainEngine: FlutterEngine? = null
    @JvmField var channelHandler: VpnChannelHandler? = null
    @JvmField var mainEngineListener: EngineLifecycleListener? = null

    fun currentActivity(): Activity? = activityRef?.get()

    /**
     * The engine cached under "panda_main_engine", created with its channels and plugins when
     * absent, for example after the previous one was destroyed with its screen.
     */
    fun obtainMainEngine(): FlutterEngine {
        FlutterEngineCache.getInstance().get(MAIN_ENGINE_ID)?.let { return it }
        val engine = FlutterEngine(this)
        val handler = VpnChannelHandler(this, engine.dartExecutor.binaryMessenger)
        val listener = EngineLifecycleListener(handler, this, engine)
        engine.addEngineLifecycleListener(listener)
        GeneratedPluginRegistrant.registerWith(engine)
        FlutterEngineCache.getInstance().put(MAIN_ENGINE_ID, engine)
        mainEngine = engine
        channelHandler = handler
        mainEngineListener = listener
        return engine
    }

    companion object {
        const val MAIN_ENGINE_ID = "panda_main_engine"
    }
}
