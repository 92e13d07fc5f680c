/*
 * Bridges a Flutter method channel named flutter_vpn to a bound VpnStateService, and exposes VPN
 * state changes through an event channel that VpnStateBridge.instance feeds. Attaching to the
 * engine loads the native library, registers both channels and binds the service. Later calls
 * reach onMethodCall, which checks VPN permission against the current activity, builds an IKEv2
 * EAP profile Bundle for connect, and maps service state and error enums to ordinals for Dart. Any
 * call that touches activityBinding needs an activity attached first, and vpnService is read on
 * every call, so it may still be null.
 */
package app.vpn2

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import kotlin.jvm.internal.Ref
import org.strongswan.android.logic.VpnStateService

class FlutterVpnPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    lateinit var channel: MethodChannel
    lateinit var eventChannel: EventChannel
    /**
     * Lateinit and assigned only on attach or reattach, so prepared, prepare or connect arriving
     * before any activity attaches throws UninitializedPropertyAccessException.
     */
    lateinit var activityBinding: ActivityPluginBinding
    /**
     * Built once with a reference to the plugin; the same instance must go to both bindService and
     * unbindService, or Android rejects the unbind.
     */
    val serviceConnection = VpnServiceConnection(this)
    @JvmField var vpnService: VpnStateService? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // Loaded before any channel is registered, so no Dart call can arrive before the native
        // code is present.
        System.loadLibrary("androidbridge")
        val messenger = flutterPluginBinding.binaryMessenger
        channel = MethodChannel(messenger, "flutter_vpn")
        channel.setMethodCallHandler(this)
        eventChannel = EventChannel(messenger, "flutter_vpn_states")
        eventChannel.setStreamHandler(VpnStateBridge.instance)
        val context = flutterPluginBinding.applicationContext
        val intent = Intent(context, VpnStateService::class.java)
        // Until the binding completes, vpnService stays null. In that window connect answers
        // false, disconnect does nothing, and the state calls answer from a null service.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        binding.applicationContext.unbindService(serviceConnection)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "prepared" -> {
                // VpnService.prepare returns null only when this app already holds VPN consent, so
                // true means no dialog is needed.
                val intent = VpnService.prepare((activityBinding.activity).applicationContext)
                result.success(intent == null)
            }
            "prepare" -> {
                val intent = VpnService.prepare((activityBinding.activity).applicationContext)
                if (intent != null) {
                    // The ObjectRef is filled only after the handler exists, so the handler can
                    // reach its own listener through the ref; result is handed to the handler and
                    // answered there, not here.
                    val listenerRef = Ref.ObjectRef<PluginRegistry.ActivityResultListener>()
                    val vpnActivityResultHandler = VpnActivityResultHandler(result, listenerRef, this)
                    listenerRef.element = vpnActivityResultHandler
                    // The listener is registered before the consent activity starts, so its result
                    // cannot arrive unobserved; request code 0 is used.
                    activityBinding.addActivityResultListener(vpnActivityResultHandler)
                    (activityBinding.activity).startActivityForResult(intent, 0)
                } else {
                    result.success(true)
                }
            }
            "connect" -> {
                // Connect never shows the consent dialog itself; without prior consent it answers
                // false at once.
                if (VpnService.prepare((activityBinding.activity).applicationContext) != null) {
                    result.success(false)
                } else {
                    // Arguments must be a map, and Name, Server, Username and Password must be
                    // present as strings, or the casts throw.
                    val args = call.arguments as Map<*, *>
                    val profile = Bundle().apply {
                        putString("VpnType", "ikev2-eap") // 고정
                        putString("Name", args["Name"] as String)
                        putString("Server", args["Server"] as String)
                        putString("Username", args["Username"] as String)
                        putString("Password", args["Password"] as String)

                        // MTU and Port go into the Bundle only when their keys exist, so absent
                        // values leave those keys unset.
                        if (args.containsKey("MTU")) {
                            putInt("MTU", args["MTU"] as Int)
                        }

                        if (args.containsKey("Port")) {
                            putInt("Port", args["Port"] as Int)
                        }

                        // 앱 필터 처리
                        val allowedApps = args["allowedApps"] as? ArrayList<String>
                        // The safe cast yields null for a missing value or any type other than
                        // ArrayList, and the code then treats that list as not supplied.
                        val disallowedApps = args["disallowedApps"] as? ArrayList<String>

                        if (allowedApps != null) {
                            android.util.Log.d("APP_DEBUG", "allowedApps (허용 앱) 리스트 수: ${allowedApps.size}")
                            android.util.Log.d("APP_DEBUG", "allowedApps 내용: $allowedApps")
                        } else {
                            android.util.Log.w("APP_DEBUG", "allowedApps는 전달되지 않았거나 null입니다.")
                        }
                        if (disallowedApps != null) {
                            android.util.Log.d("APP_DEBUG", "disallowedApps (차단 앱) 리스트 수: ${disallowedApps.size}")
                            android.util.Log.d("APP_DEBUG", "disallowedApps 내용: $disallowedApps")
                        } else {
                            android.util.Log.w("APP_DEBUG", "disallowedApps는 전달되지 않았거나 null입니다.")
                        }

                        // Set app filtering based on which list is provided
                        if (allowedApps != null && allowedApps.isNotEmpty()) {
                            // Include mode: only selected apps go through VPN
                            putStringArrayList("selectedApps", allowedApps)
                            // Allowed apps win. For allowed ["a"] and disallowed ["b"], mode is
                            // include with ["a"]; for allowed [] and disallowed ["b"], mode is
                            // exclude with ["b"]; with both empty or null, neither selectedApps
                            // nor appMode is set.
                            putString("appMode", "include")
                        } else if (disallowedApps != null && disallowedApps.isNotEmpty()) {
                            // Exclude mode: selected apps bypass VPN
                            putStringArrayList("selectedApps", disallowedApps)
                            putString("appMode", "exclude")
                        }
                    }
                    vpnService?.connect(profile, true)
                    // Reports only whether a service was bound when connect was issued, not
                    // whether the tunnel came up.
                    result.success(vpnService != null)
                }
            }
            "disconnect" -> {
                // Answers null whether or not a service was bound.
                vpnService?.disconnect()
                result.success(null)
            }
            "getCurrentState" -> {
                // Any error state wins over the connection state and is reported as 4. With no
                // service bound, errorState reads as null, which differs from NO_ERROR, so the
                // answer is also 4.
                if (vpnService?.errorState != VpnStateService.ErrorState.NO_ERROR) {
                    result.success(4)
                } else {
                    // Dart receives the enum's ordinal, so the order of VpnStateService's state
                    // constants is part of the channel's contract.
                    result.success(vpnService?.state?.ordinal)
                }
            }
            "getCharonErrorState" -> {
                // Null when no service is bound, otherwise the ordinal of the current error state.
                result.success(vpnService?.errorState?.ordinal)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
    }

    /**
     * Leaves activityBinding unchanged, so the old binding stays in use until
     * onReattachedToActivityForConfigChanges replaces it.
     */
    override fun onDetachedFromActivityForConfigChanges() {
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activityBinding = binding
    }

    /**
     * Leaves activityBinding pointing at the last binding.
     */
    override fun onDetachedFromActivity() {
    }
}
