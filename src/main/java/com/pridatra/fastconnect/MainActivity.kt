/*
 * Hosts the Flutter UI on the application's main engine and keeps PandaApplication's weak
 * reference to the current activity up to date. It routes activity and permission results to
 * pending MethodChannel results held by app.channelHandler. It also starts an OpenVPN connection
 * from VpnSettings when request 24 returns OK. On API 33 and later it registers or removes the
 * back callback as the framework's back handling is switched on or off. When the activity is
 * destroyed, it answers any pending channel results so Dart callers are not left waiting, and the
 * closing flag turns this off along with onResume's work and makes onStart finish the activity.
 */
package com.pridatra.fastconnect

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import backcompat.BackDispatcher
import com.dexterous.flutterlocalnotifications.NotificationSupport
import app.vpn3.NotificationChannels
import de.blinkt.openvpn.VPNHelper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import java.lang.ref.WeakReference
import app.vpn.VpnSettings
import vpn.channel.VpnChannelHandler

class MainActivity : FlutterActivity() {
    /**
     * While true, onStart finishes the activity, onResume skips its setup, onDestroy answers no
     * pending results, and isActive returns false.
     */
    var closing = false

    /**
     * The value is stored in app.backEnabled on every API level; the callback is registered or
     * removed only on API 33 and later, and only on a change, so repeated calls with the same
     * value do nothing.
     */
    override fun setFrameworkHandlesBack(enabled: Boolean) {
        app.backEnabled = enabled
        if (enabled && !hasRegisteredBackCallback && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            BackDispatcher.register(onBackInvokedDispatcher, onBackInvokedCallback)
            hasRegisteredBackCallback = true
            return
        }
        if (!enabled && hasRegisteredBackCallback && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackInvokedDispatcher.unregisterOnBackInvokedCallback(onBackInvokedCallback)
            hasRegisteredBackCallback = false
            return
        }
    }

    /** The screen runs on the application's main engine. */
    override fun provideFlutterEngine(context: Context): FlutterEngine = app.obtainMainEngine()

    override fun onCreate(savedInstanceState: Bundle?) {
        // ✅ Activity 참조 확보
        app.activityRef = WeakReference(this)
        // Read before super.onCreate, so the value reapplied afterwards is the one from before
        // this creation; null means it was never set, and nothing is reapplied.
        val enabled = app.backEnabled
        super.onCreate(savedInstanceState)
        if (enabled != null) setFrameworkHandlesBack(enabled)
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The VPN permission request is handled first and returns early; pendingResult is cleared
        // so a later result cannot answer it twice.
        super.onActivityResult(requestCode, resultCode, data)
        val handler = app.channelHandler
        // VPN 권한 흐름: MethodChannel 요청 처리
        if (handler != null && requestCode == VpnChannelHandler.REQUEST_VPN_PERMISSION) {
            handler.pendingResult?.success(resultCode == Activity.RESULT_OK)
            handler.pendingResult = null
            return
        }

        // 승인되면 OpenVPN 연결 시작
        if (requestCode == 24 && resultCode == Activity.RESULT_OK) {
            val helper = VpnSettings.helper
            val config = VpnSettings.config
            val username = VpnSettings.username
            val password = VpnSettings.password
            val name = VpnSettings.name
            val bypassPackages = VpnSettings.bypassPackages
            VPNHelper.config = config
            val activity = helper.activity
            val permissionIntent = VpnService.prepare(activity)
            VPNHelper.username = username
            VPNHelper.password = password
            VPNHelper.name = name
            VPNHelper.bypassPackages = bypassPackages
            if (permissionIntent != null) {
                activity.startActivityForResult(permissionIntent, 1)
                return
            }
            // Reached only when VpnService.prepare found consent already granted.
            helper.startVPNThread()
        }
    }

    override fun onResume() {
        super.onResume()
        if (!closing) {
            app.activityRef = WeakReference(this)

            // The notification channel is created again on each resume on API 26 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationSupport.prepare()
                val channel = NotificationChannels.createSuperpandaVpnChannel()
                NotificationChannels.setChannelDescription(channel)
                getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
            }
        }
    }
    override fun onDestroy() {
        if (!closing) {
            val handler = app.channelHandler
            // Pending results are answered only on a real finish; during a configuration change
            // they stay for the recreated activity. A pending VPN request counts as denied, and a
            // pending apps-permission request gets the current permission state.
            if (handler != null && !isChangingConfigurations) {
                // VPN 요청이 승인창 돌아오기 전에 화면이 닫힌 경우
                handler.pendingResult?.let {
                    android.util.Log.w("MainChannels", "VPN 승인 창 결과 없이 화면이 닫힘 → 거부로 처리")
                    it.success(false)
                }
                handler.pendingResult = null
                // 권한 요청 대기 중이면 닫힐 때 현재 상태로 응답
                handler.permissionResult?.let { result ->
                    result.success(handler.getInstalledAppsPermission())
                }
                handler.permissionResult = null
            }
        }
        // The reference is cleared only if it still points to this instance, so one that another
        // instance has already stored stays in place.
        app.activityRef?.let { ref ->
            if (ref.get() === this) app.activityRef = null
        }
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        if (closing) finish()
    }

    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        val handler = app.channelHandler ?: return
        if (requestCode == VpnChannelHandler.REQUEST_INSTALLED_APPS) {
            // An empty grantResults array, as when the request is cancelled, counts as denied.
            val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
            handler.permissionResult?.success(if (granted) "granted" else "denied")
            handler.permissionResult = null
        }
    }
    // =========================
    // Helpers
    // =========================
    fun isActive(): Boolean = !closing && !isChangingConfigurations

    /**
     * Casts the application context and throws ClassCastException if the application is not a
     * PandaApplication.
     */
    val app: PandaApplication get() = (applicationContext as PandaApplication)
}
