/*
 * Runs an Android VPN service that builds a TUN interface routing all IPv4 traffic and hands the
 * resulting descriptor to TunFdLease. onStartCommand reads the proxy host, port, app list and mode
 * from the start intent, posts a foreground notification and configures a Builder. On success it
 * adopts the new descriptor, closing any earlier one, and broadcasts VPN_ESTABLISHED; on failure
 * it broadcasts VPN_ESTABLISH_FAILED and stops. ACTION_STOP, onRevoke and onDestroy all end in
 * stopVpn, which sends at most one TUN_CLOSED per tunnel, releases the lease, closes the fd and
 * stops the service.
 */
package com.pridatra.fastconnect

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import com.dexterous.flutterlocalnotifications.NotificationSupport
import support.ChannelDefaults
import app.vpn3.NotificationChannels
import app.vpn3.TunFdLease.INSTANCE as TunFdLease

/**
 * mihomo core VPN service
 */
class MihomoVpnService : VpnService() {
    
    /**
     * Non-null only while a tunnel descriptor is held; stopVpn reads it to fill had_tunnel before
     * clearing it.
     */
    private var vpnInterface: ParcelFileDescriptor? = null
    /**
     * Plain int copy of the descriptor's fd, -1 when no tunnel is held; here it is only logged.
     */
    private var tunFd: Int = -1
    
    // stopVpn() 이 (1) ACTION_STOP 수신, (2) onDestroy, (3) onRevoke 세 경로에서
    // 호출되므로 TUN_CLOSED 는 터널 수명당 1 회만 송신하고,
    // 다음 establish 성공 시 reset.
    private var tunnelClosedSent: Boolean = false
    /**
     * Recomputed on every non-stop start and reported as the always_on extra of TUN_CLOSED.
     */
    private var alwaysOn: Boolean = false
    
    /**
     * 앱 필터링 적용
     * 
     * @param builder VPN 설정 빌더
     * @param selectedApps 선택된 앱 패키지 목록
     * @param mode 모드 ("include", "exclude", "global")
     */
    private fun applyAppFilter(
        builder: Builder,
        selectedApps: ArrayList<String>,
        mode: String
    ) {
        // Any exception escaping the per-mode branches is only logged, so establish() still runs
        // with whatever filters were already added.
        try {
            when (mode) {
                "include" -> {
                    // added is 0 for an empty list, or when every entry is this app or fails.
                    // Example: selectedApps=[own package] gives 0, so only this app is disallowed.
                    // The fallback runs only when nothing was allowed, because a Builder rejects
                    // mixing allowed and disallowed apps.
                    val added = if (selectedApps.isEmpty()) 0 else addAllowedApps(builder, selectedApps)
                    if (added == 0) {
                        Log.w(TAG, "⚠️ 포함 모드인데 허용 앱 없음 → 자기 자신 제외(루프 방지)")
                        builder.addDisallowedApplication(packageName)
                    }
                }

                "global" -> {
                    // Keeps this app's own traffic out of the tunnel so it cannot loop back
                    // through itself.
                    builder.addDisallowedApplication(packageName)
                    Log.d(TAG, "✅ Global mode: all apps except self")
                }

                "exclude" -> {
                    // Self is disallowed first, so it stays excluded even if every listed package
                    // fails.
                    builder.addDisallowedApplication(packageName)
                    // The loop variable shadows the service's packageName property inside this
                    // block.
                    for (packageName in selectedApps) {
                        // A failure on one package, such as one that is not installed, is logged
                        // and skipped without stopping the rest of the list.
                        try {
                            builder.addDisallowedApplication(packageName)
                            Log.d(TAG, "✅ Excluded app: $packageName")
                        } catch (e: Exception) {
                            Log.e(TAG, "❌ Failed to exclude app: $packageName", e)
                        }
                    }
                }

                else -> {
                    // Unrecognised modes fall back to the same self-exclusion used by global mode.
                    Log.w(TAG, "⚠️ 알 수 없는 모드($mode) → 자기 자신 제외(루프 방지)")
                    builder.addDisallowedApplication(packageName)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error configuring app filtering", e)
        }
    }

    /** allow-list. Returns the number actually added (own package excluded). */
    private fun addAllowedApps(builder: Builder, selectedApps: ArrayList<String>): Int {
        // Counts only successful additions, so the caller can tell that an allow-list ended up
        // empty.
        var added = 0
        for (packageName in selectedApps) {
            // Skipping our own package keeps it out of the allow-list, which would route its
            // traffic into its own tunnel.
            if (packageName == this.packageName) continue // never loop ourselves
            try {
                builder.addAllowedApplication(packageName)
                added++
                Log.d(TAG, "✅ Allowed app: $packageName")
            } catch (e: Exception) {
                Log.e(TAG, "❌ Failed to allow app: $packageName", e)
            }
        }
        return added
    }
    
    /**
     * Action strings shared by the start intent, the notification's Disconnect action and the
     * package-scoped broadcasts.
     */
    companion object {
        private const val TAG = "MihomoVpnService"
        private const val NOTIFICATION_ID = 1
        /**
         * Carried by the notification's Disconnect action and checked first in onStartCommand.
         */
        const val ACTION_STOP = "stop"
        const val ACTION_VPN_DISCONNECTED = "com.pridatra.fastconnect.VPN_DISCONNECTED"
        const val ACTION_TUN_CLOSED = "com.pridatra.fastconnect.TUN_CLOSED"
        const val ACTION_VPN_ESTABLISHED = "com.pridatra.fastconnect.VPN_ESTABLISHED"
        const val ACTION_VPN_ESTABLISH_FAILED = "com.pridatra.fastconnect.VPN_ESTABLISH_FAILED"
        
        // 앱 종료 플래그 - onDestroy 에서 reason 결정에 사용
        @Volatile
        var stoppedFromApp: Boolean = false
    }
    
    /**
     * Clears stoppedFromApp when the service is created, so a value left over from an earlier
     * instance cannot set this one's stop reason.
     */
    override fun onCreate() {
        super.onCreate()
        
        // 앱 종료 플래그 초기화
        stoppedFromApp = false
        
        // Notification channels exist only from Android O onward; showForegroundNotification posts
        // to "mihomo_vpn_channel", which the log line assumes is the channel built here.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationSupport.prepare()
            val channel = NotificationChannels.createMihomoVpnChannel()
            NotificationChannels.setChannelDescription(channel)
            NotificationChannels.hideChannelBadge(channel)
            ChannelDefaults.applyDefaults(channel)

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
            Log.d(TAG, "Notification channel created: mihomo_vpn_channel")
        }
        Log.d(TAG, "========================================")
        Log.d(TAG, "⭐ MihomoVpnService onCreate() called")
        Log.d(TAG, "========================================")
    }
    
    /**
     * stoppedFromApp is read and reset before stopVpn, so the destroy reason is "app" only when
     * other code set the flag beforehand.
     */
    override fun onDestroy() {
        Log.d(TAG, "Service destroying")
        
        // 앱에서 종료한 경우 vs 다른 이유로 종료된 경우 구분
        val reason = if (stoppedFromApp) "app" else "destroy"
        stoppedFromApp = false  // 플래그 리셋
        
        // If an earlier stop path already sent TUN_CLOSED, this call skips the broadcast but still
        // releases the lease and closes the fd.
        stopVpn(reason)
        
        // VPN_DISCONNECTED broadcast 전송
        val intent = android.content.Intent(ACTION_VPN_DISCONNECTED)
        intent.setPackage(packageName)
        // VPN_DISCONNECTED is sent on every destroy, independent of the once-per-tunnel TUN_CLOSED
        // guard.
        sendBroadcast(intent)
        Log.d(TAG, "📡 VPN_DISCONNECTED broadcast sent")
        
        super.onDestroy()
    }
    
    /**
     * The onDestroy that normally follows calls stopVpn again; the tunnelClosedSent guard stops a
     * second TUN_CLOSED.
     */
    override fun onRevoke() {
        Log.d(TAG, "VPN permission revoked")
        stopVpn("revoke")
        super.onRevoke()
    }
    
    
    /**
     * Build + send TUN_CLOSED broadcast exactly once per tunnel lifetime.
     * See field docs for rationale.
     */
    private fun sendTunnelClosed(reason: String, hadTunnel: Boolean) {
        // The guard is cleared only after a successful establish in onStartCommand, so repeated
        // stops of one tunnel produce one broadcast.
        if (tunnelClosedSent) {
            Log.d(TAG, "TUN_CLOSED already sent for this tunnel — skip (reason=$reason)")
            return
        }
        // The flag is set before sending, so a throw from sendBroadcast still counts as sent.
        tunnelClosedSent = true
        val intent = Intent(ACTION_TUN_CLOSED).apply {
            setPackage(packageName)
            putExtra("reason", reason)
            putExtra("had_tunnel", hadTunnel)
            putExtra("always_on", alwaysOn)
            // Wall-clock milliseconds at the moment of sending.
            putExtra("at", System.currentTimeMillis())
        }
        sendBroadcast(intent)
        Log.d(TAG, "📤 TUN_CLOSED sent (reason=$reason, hadTunnel=$hadTunnel, alwaysOn=$alwaysOn)")
    }

    private fun stopVpn(reason: String) {
        try {
            // hadTunnel must be read before vpnInterface is nulled below; a second stop of the
            // same tunnel would report false, but its broadcast is suppressed.
            sendTunnelClosed(reason, hadTunnel = vpnInterface != null)
            // TUN fd 리스 해제
            TunFdLease.onTunClosed(reason)
            // The lease is released before the descriptor is closed.
            vpnInterface?.close()
            vpnInterface = null
            tunFd = -1

            // true also removes the ongoing notification.
            stopForeground(true)
            stopSelf()

            Log.d(TAG, "✅ VPN stopped successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error stopping VPN", e)
        }
    }
    
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "========================================")
        Log.d(TAG, "⭐ onStartCommand called")
        Log.d(TAG, "   Intent: $intent")
        Log.d(TAG, "   Action: ${intent?.action}")
        Log.d(TAG, "========================================")
        
        // Explicit stops return START_NOT_STICKY so the system does not restart the service
        // afterward.
        if (intent != null && intent.action == ACTION_STOP) {
            val stopSource = intent.getStringExtra("stop_source")
            Log.d(TAG, "Received STOP action (source=$stopSource)")
            stopVpn(stopSource ?: "stop_unknown")
            return START_NOT_STICKY
        }
        // A null intent means a sticky restart. That can follow the START_STICKY returned below,
        // and here it stops the service instead of building a tunnel.
        if (intent == null) {
            // intent=null: 시스템이 서비스를 STICKY 재시작함 — 터널을 만들지 않고 종료
            Log.w(TAG, "⚠️ System restarted service with null Intent " +
                     "(STICKY) — no live mihomo process behind it, " +
                     "stopping instead of establishing a broken tunnel")
            stopSelf()
            return START_NOT_STICKY
        }
        
        // always-on VPN 으로 시작되었는지 여부
        alwaysOn = intent.action == VpnService.SERVICE_INTERFACE
        
        val proxyHost = intent.getStringExtra("proxy_host") ?: "127.0.0.1"
        val proxyPort = intent.getIntExtra("proxy_port", 7890)
        val selectedApps = intent.getStringArrayListExtra("selected_apps") ?: arrayListOf()
        val mode = intent.getStringExtra("mode") ?: "global"
        
        Log.d(TAG, "⭐ Starting VPN with params:")
        Log.d(TAG, "   - Host: $proxyHost")
        Log.d(TAG, "   - Port: $proxyPort")
        Log.d(TAG, "   - Mode: $mode")
        Log.d(TAG, "   - Apps: ${selectedApps.size}")
        
        try {
            // startForeground runs before the tunnel is built, so the service is already
            // foreground while establish() runs.
            showForegroundNotification()
            
            // VPN 설정
            val builder = Builder().apply {
                setSession("SuperVPN Panda")
                setMtu(1500)
                // A /30 gives the interface a single fixed address inside a four-address block.
                addAddress("172.19.0.1", 30)
                addRoute("0.0.0.0", 0)  // 전체 IP 대역 라우팅
                addDnsServer("8.8.8.8")
                addDnsServer("1.1.1.1")
                // non-blocking TUN fd
                setBlocking(false)
            }
            
            // HTTP Proxy 설정 (Android 10+)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                // Only Android 10+ can attach the proxy to the VPN; on older versions only the TUN
                // route applies.
                builder.setHttpProxy(
                    android.net.ProxyInfo.buildDirectProxy(proxyHost, proxyPort)
                )
                Log.d(TAG, "HTTP Proxy configured: $proxyHost:$proxyPort")
            }
            
            // 앱 필터링 적용
            applyAppFilter(builder, selectedApps, mode)
            
            // VPN 인터페이스 설정 intent (탭 시 앱 열림)
            val configureIntent = Intent(this, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            
            // Tapping the system's VPN entry opens MainActivity, reusing an existing instance
            // because of SINGLE_TOP and CLEAR_TOP.
            builder.setConfigureIntent(
                PendingIntent.getActivity(
                    this, 0, configureIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
            
            // VPN 인터페이스 생성
            val descriptor = builder.establish()
            
            // A successful establish while a tunnel is already held replaces it: the lease gets
            // the new descriptor first, then the old one is closed, so the lease never points at a
            // closed fd.
            if (descriptor != null) {
                val previous = vpnInterface
                vpnInterface = descriptor
                TunFdLease.onTunEstablished(descriptor)
                if (previous != null) {
                    Log.w(TAG, "⚠️ 서비스가 떠 있는 채 터널을 다시 세움 → 옛 vpnInterface 닫음(누수 방지)")
                    try {
                        previous.close()
                    } catch (e: Exception) {
                        Log.w(TAG, "vpnInterface 닫기 실패: $e")
                    }
                }
                tunFd = descriptor.fd
                // === 새 터널 수명 시작 — 종료 이벤트 재송신 허용 ===
                tunnelClosedSent = false
                Log.d(TAG, "✅ VPN established successfully")
                Log.d(TAG, "   - TUN FD: $tunFd")
                Log.d(TAG, "   - Mode: $mode")
                Log.d(TAG, "   - Apps: ${selectedApps.size}")
                
                val vpnIntent = Intent(ACTION_VPN_ESTABLISHED).apply {
                    setPackage(packageName)
                }
                sendBroadcast(vpnIntent)
                Log.d(TAG, "📤 VPN_ESTABLISHED broadcast sent")
            } else {
                // establish() returns null here, for example when another app holds the VPN or
                // permission is missing.
                Log.e(TAG, "❌ Failed to establish VPN interface (다른 VPN 앱이 점유 중일 가능성)")
                // 이전 start 의 fd 가 남아있으면 리스 해제 후 닫음
                val previous = vpnInterface
                // A descriptor left from an earlier start is dropped and released with reason
                // "error". No TUN_CLOSED is sent here; the stop that follows sends one with
                // had_tunnel=false unless one was already sent.
                if (previous != null) {
                    vpnInterface = null
                    tunFd = -1
                    TunFdLease.onTunClosed("error")
                    try {
                        previous.close()
                    } catch (e: Exception) {
                        Log.w(TAG, "vpnInterface 닫기 실패: $e")
                    }
                }
                // establish 실패를 즉시 알림
                sendBroadcast(Intent(ACTION_VPN_ESTABLISH_FAILED).apply { setPackage(packageName) })
                // stopSelf leads to onDestroy, which runs stopVpn and broadcasts VPN_DISCONNECTED.
                stopSelf()
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to establish VPN", e)
            // Any exception during setup goes through the normal stop path with reason "error".
            stopVpn("error")
        }
        
        // START_STICKY is returned even after a failed establish; the null-intent check above
        // handles the resulting restart.
        return START_STICKY
    }
    
    private fun showForegroundNotification() {
        val intent = Intent(this, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        val stopIntent = Intent(this, MihomoVpnService::class.java).apply {
            action = ACTION_STOP
            putExtra("stop_source", "notification")
        }
        // Request code 1 keeps this PendingIntent separate from the activity one, which uses code
        // 0.
        val stopPendingIntent = PendingIntent.getService(
            this, 1, stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        val notification = NotificationCompat.Builder(this, "mihomo_vpn_channel")
            .setContentTitle("SuperVPN Panda")
            .setContentText("VPN is active and connected")
            .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setShowWhen(false)
            .setContentIntent(pendingIntent)
            .addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Disconnect",
                stopPendingIntent
            )
            .apply {
                // From Android S the system may delay foreground notifications; IMMEDIATE asks for
                // this one to show at once.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                    setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                }
            }
            .build()
        
        // NOTIFICATION_ID stays fixed, so each start replaces the same notification instead of
        // adding another.
        startForeground(NOTIFICATION_ID, notification)
        
        Log.d(TAG, "Notification displayed")
    }
}
