/*
 * Runs a sing-box core through libbox inside an Android VpnService and answers the core's
 * PlatformInterface callbacks for the TUN device, socket protection, uid lookup and network
 * monitoring. onStartCommand shows a foreground notification and queues a CoreStartTask with the
 * config on singleExecutor. Stop actions, revoke and destroy each queue shutdownTunnel on that
 * same single thread, so a teardown runs after any start task submitted before it. shutdownTunnel
 * sends a TUN_CLOSED broadcast while closedBroadcastSent is unset, closes the core and the TUN,
 * then stops the service on the main thread. currentRun holds the run number of the last
 * configured start, and stop checks requests against it.
 */
package com.pridatra.fastconnect

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.system.OsConstants
import android.util.Log

import androidx.core.app.NotificationCompat

import app.vpn3.CoreStartTask
import app.vpn3.CoreThreadFactory
import app.vpn3.NetworkChangeCallback

import certs.SystemCertificateIterator

import dns.LocalDnsRelay

import app.vpn3.NetworkInterfaceList

import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.SetupOptions
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import java.net.NetworkInterface
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

class SingBoxVpnService : VpnService(), PlatformInterface {

    companion object {
        /**
         * Set in onCreate. onDestroy clears it only while it still points at that same service, so
         * it never wipes a newer instance.
         */
        @Volatile
        @JvmField
        var instance: SingBoxVpnService? = null

        /**
         * A single thread, so start tasks and shutdowns run one at a time in the order they were
         * submitted.
         */
        @JvmField
        val singleExecutor = Executors.newSingleThreadExecutor(CoreThreadFactory())
        val workerPool = Executors.newFixedThreadPool(4)
        @JvmField
        val counter = AtomicInteger()

        /**
         * Lives in the companion, so it outlasts service instances in the same process and
         * Libbox.setup is not repeated.
         */
        @Volatile
        var setupDone = false

        private const val TAG = "SingBoxVpn"
    }

    /**
     * closeResources closes and nulls this.
     */
    @JvmField
    var boxService: BoxService? = null
    /**
     * openTun fills this from the established builder, and closeResources closes it.
     */
    @Volatile
    var tunDescriptor: ParcelFileDescriptor? = null

    /**
     * Holds the latest id from onStartCommand. Each shutdown path copies it before queueing, so
     * stopSelfResult gets the id that was current when the request came in.
     */
    @Volatile
    var startId = 0
    /**
     * Kept so closeDefaultInterfaceMonitor can unregister the same callback object.
     */
    var defaultNetworkCallback: NetworkChangeCallback? = null

    /**
     * Holds the last (name, index) sent to the core, so an unchanged default interface is not
     * reported again.
     */
    @Volatile
    @JvmField
    var lastInterface: Pair<String, Int>? = null

    /**
     * shutdownTunnel reports this as had_tunnel and then clears it.
     */
    @JvmField
    var tunnelUp = false
    @JvmField
    var closedBroadcastSent = false
    /**
     * Set when establish() returns null, just before openTun throws.
     */
    @JvmField
    var establishFailed = false

    /**
     * Holds the run extra of the latest start intent that had a config. stop acts only when its
     * run equals this value.
     */
    @Volatile
    var currentRun = 0

    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The core is closed before the TUN descriptor. Each close has its own guard, so a failure in
     * one does not skip the other. Both references are nulled, so a second call does nothing.
     */
    fun closeResources() {
        try { boxService?.close() } catch (e: Exception) { Log.w(TAG, "코어 닫기 실패: $e") }
        boxService = null
        try { tunDescriptor?.close() } catch (e: Exception) { Log.w(TAG, "TUN 닫기 실패: $e") }
        tunDescriptor = null
    }

    /**
     * The broadcast goes out only while closedBroadcastSent is false, so repeated shutdowns from
     * stop, revoke and destroy do not send more TUN_CLOSED broadcasts. Resources are still closed
     * on every call.
     */
    fun shutdownTunnel(id: Int, reason: String?) {
        val had = tunnelUp
        tunnelUp = false
        if (!closedBroadcastSent) {
            closedBroadcastSent = true
            sendBroadcast(
                Intent("com.pridatra.fastconnect.TUN_CLOSED")
                    .setPackage(packageName)
                    .putExtra("reason", reason)
                    .putExtra("had_tunnel", had)
                    .putExtra("always_on", false)
                    .putExtra("at", System.currentTimeMillis())
            )
            Log.d(TAG, "TUN_CLOSED 보냄(reason=$reason, hadTunnel=$had)")
        }
        closeResources()
        // stopSelfResult stops the service only if id is still the latest start id. If a newer
        // start arrived after id was captured, the service stays alive.
        mainHandler.post { stopSelfResult(id) }
    }

    /**
     * A stale run shuts nothing down. For example, with currentRun 3, stop("ui", 2, cb) leaves the
     * tunnel up and posts cb(false). The callback always runs on the main thread.
     */
    fun stop(source: String, run: Int, callback: (Boolean) -> Unit) {
        val stopped = run == currentRun
        if (stopped) shutdownTunnel(startId, source)
        mainHandler.post { callback(stopped) }
    }

    // Libbox 전역 설정은 프로세스당 한 번만 한다.
    fun setupLibbox() {
        // setupDone is set only after Libbox.setup returns, so if setup throws, the next call
        // tries again.
        if (setupDone) return
        val options = SetupOptions()
        options.setBasePath(filesDir.absolutePath)
        options.setWorkingPath(filesDir.absolutePath)
        options.setTempPath(cacheDir.absolutePath)
        options.setIsTVOS(false)
        options.setFixAndroidStack(true)
        Libbox.setup(options)
        setupDone = true
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT gives back the same PendingIntent on every call. It
     * is used by both the VPN configure intent and the notification.
     */
    fun createMainPendingIntent(): PendingIntent {
        val intent = Intent(this, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
        return PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    // ─── PlatformInterface ──────────────────────────────────────────────────

    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

    /**
     * protect() keeps this socket out of the tunnel so the core's own traffic does not loop back
     * into it. A failure is thrown so the core sees it.
     */
    override fun autoDetectInterfaceControl(fd: Int) {
        if (!protect(fd)) throw IllegalStateException("protect 실패(fd=$fd)")
    }

    /**
     * Builds the VPN interface from the core's TunOptions: addresses first, then routes and DNS
     * when auto-route is on, then per-app rules. It stores the descriptor and returns its raw fd.
     */
    override fun openTun(options: TunOptions): Int {
        var builder = Builder()
            .setMtu(options.getMTU())
            .setSession("SuperVPN Panda")
            .setBlocking(false)
            .setConfigureIntent(createMainPendingIntent())

        val a4 = options.getInet4Address()
        while (a4.hasNext()) {
            val prefix = a4.next()
            builder.addAddress(prefix.address(), prefix.prefix())
        }
        val a6 = options.getInet6Address()
        while (a6.hasNext()) {
            val prefix = a6.next()
            builder.addAddress(prefix.address(), prefix.prefix())
        }

        if (options.getAutoRoute()) {
            val r4 = options.getInet4RouteAddress()
            if (r4.hasNext()) {
                while (r4.hasNext()) {
                    val p = r4.next(); builder.addRoute(p.address(), p.prefix())
                }
            } else if (options.getInet4Address().hasNext()) {
                builder.addRoute("0.0.0.0", 0)
            }
            val r6 = options.getInet6RouteAddress()
            if (r6.hasNext()) {
                while (r6.hasNext()) {
                    val p = r6.next(); builder.addRoute(p.address(), p.prefix())
                }
            } else if (options.getInet6Address().hasNext()) {
                builder.addRoute("::", 0)
            }
            // A DNS server is added only under auto-route, and an empty value is skipped.
            val dns = options.getDNSServerAddress().getValue()
            if (!dns.isNullOrEmpty()) builder.addDnsServer(dns)
        }

        // 허용 목록이 있으면 그 앱만 터널에 넣고, 아니면 나(패키지명)와
        // 제외 목록의 앱만 빼고 전체 터널을 씌운다.
        val wanted = LinkedHashSet<String>()
        // A LinkedHashSet drops duplicate packages and keeps their order. The service's own
        // package is removed so it can never be routed into its own tunnel.
        val include = options.getIncludePackage()
        while (include.hasNext()) wanted.add(include.next())
        wanted.remove(packageName) // 내 패키지는 시도 자체를 막는다.

        // Only packages the builder accepted are counted. An uninstalled one throws
        // NameNotFoundException and is skipped.
        var included = 0
        if (wanted.isNotEmpty()) {
            for (pkg in wanted) {
                try {
                    builder.addAllowedApplication(pkg)
                    included++
                } catch (_: PackageManager.NameNotFoundException) {
                    Log.d(TAG, "미설치 앱 건너뜀: $pkg")
                }
            }
            Log.d(TAG, "터널 허용 앱 $included/${wanted.size}")
        }
        // 허용할 앱이 하나도 추가되지 않으면 자기 앱만 빼고 전체 터널로 폴백한다.
        if (included == 0) {
            if (wanted.isNotEmpty()) {
                Log.w(TAG, "허용할 앱이 설치돼 있지 않음 → 자기 앱만 빼고 전체 터널")
            }
            // The exclusion path runs only when no app was allowed, because VpnService.Builder
            // does not accept allowed and disallowed apps together. The set always starts with
            // this package, so its own traffic bypasses the tunnel. Example: include [a, b] with
            // neither installed gives included 0, so everything except this app and the exclude
            // list goes through the tunnel.
            val exclude: MutableSet<String> = LinkedHashSet()
            exclude.add(packageName)
            val excludePackage = options.getExcludePackage()
            while (excludePackage.hasNext()) exclude.add(excludePackage.next())
            var excluded = 0
            for (pkg in exclude) {
                try {
                    builder.addDisallowedApplication(pkg)
                    excluded++
                } catch (_: PackageManager.NameNotFoundException) {
                    Log.d(TAG, "미설치 앱 건너뜀: $pkg")
                }
            }
            Log.d(TAG, "터널 제외 앱 $excluded/${exclude.size}")
        }

        // establish() returns null when the app is not prepared for VPN or its permission has been
        // revoked.
        val pfd = builder.establish()
            ?: run {
                establishFailed = true
                throw IllegalStateException("VpnService.Builder.establish() 가 null 을 돌려줌")
            }
        // The ParcelFileDescriptor keeps ownership here, and the core gets only the int fd.
        tunDescriptor = pfd
        return pfd.fd
    }

    /**
     * Below Android Q the core reads /proc. Above it, findConnectionOwner asks
     * ConnectivityManager.
     */
    override fun useProcFS(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int
    ): Int {
        // -1 means the owner is unknown, both below Q and when the lookup throws.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return -1
        return try {
            val cm = getSystemService(ConnectivityManager::class.java)
            cm.getConnectionOwnerUid(
                ipProtocol,
                java.net.InetSocketAddress(sourceAddress, sourcePort),
                java.net.InetSocketAddress(destinationAddress, destinationPort)
            )
        } catch (_: Exception) { -1 }
    }

    /**
     * A shared uid can map to several packages, and the first one is returned. A null or empty
     * result throws.
     */
    override fun packageNameByUid(uid: Int): String {
        val names = packageManager.getPackagesForUid(uid)
        var first: String? = null
        if (names != null) {
            if (names.size == 0) first = null else first = names.get(0)
        }
        if (first == null) throw IllegalArgumentException("uid=$uid 의 패키지 없음")
        return first
    }

    /**
     * Returns -1 when the package is not installed. Android 13 and later need the PackageInfoFlags
     * overload.
     */
    override fun uidByPackageName(packageName: String): Int {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageUid(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageUid(packageName, 0)
            }
        } catch (_: PackageManager.NameNotFoundException) { -1 }
    }

    /**
     * After registering, the current active network is reported right away, so the core does not
     * wait for a network change. That report happens even when registration fails.
     */
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        val cm = getSystemService(ConnectivityManager::class.java)
        val callback = NetworkChangeCallback(this@SingBoxVpnService, cm, listener)
        defaultNetworkCallback = callback
        try {
            cm.registerDefaultNetworkCallback(callback)
        } catch (e: Exception) {
            Log.w(TAG, "기본 네트워크 감시 실패: $e")
        }
        val current = cm.activeNetwork
        if (current != null) notifyDefaultInterface(cm, current, listener)
    }

    /**
     * tun interfaces are ignored so the VPN's own interface is never reported as the default. The
     * index falls back to -1 when Java cannot resolve the name. Metered and congested are true
     * only when capabilities exist and lack NOT_METERED or NOT_CONGESTED, so null capabilities
     * report both as false.
     */
    fun notifyDefaultInterface(
        cm: ConnectivityManager, network: Network, listener: InterfaceUpdateListener
    ) {
        try {
            val lp = cm.getLinkProperties(network) ?: return
            val name = lp.interfaceName ?: return
            if (name.startsWith("tun")) return
            val runCatchingResult = runCatching { NetworkInterface.getByName(name)?.index }
            val index = runCatchingResult.getOrNull() ?: -1
            val snapshot = Pair(name, index)
            // 같은 인터페이스(이름·인덱스)면 다시 알리지 않는다.
            if (snapshot == lastInterface) return
            lastInterface = snapshot
            val nc = cm.getNetworkCapabilities(network)
            listener.updateDefaultInterface(
                name,
                index,
                nc != null && !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
                nc != null && !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED)
            )
        } catch (e: Exception) {
            Log.w(TAG, "기본 인터페이스 알림 실패: $e")
        }
    }

    /**
     * Clearing lastInterface lets a monitor that starts again report the current interface, even
     * if it has not changed.
     */
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        val cm = getSystemService(ConnectivityManager::class.java)
        defaultNetworkCallback?.let {
            try { cm.unregisterNetworkCallback(it) } catch (_: Exception) {}
        }
        defaultNetworkCallback = null
        lastInterface = null
    }

    /**
     * Networks with no link properties, no interface name, or no Java NetworkInterface are
     * skipped. An exception partway through returns the interfaces collected so far. Example: a
     * Wi-Fi network with INTERNET that supports multicast gives type 0 and flags
     * IFF_UP|IFF_RUNNING|IFF_MULTICAST.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        val cm = getSystemService(ConnectivityManager::class.java)
        val list = mutableListOf<io.nekohasekai.libbox.NetworkInterface>()
        try {
            for (network in cm.allNetworks) {
                val lp = cm.getLinkProperties(network) ?: continue
                val name = lp.interfaceName ?: continue
                val runCatchingResult = runCatching { NetworkInterface.getByName(name) }
                val base = runCatchingResult.getOrNull() ?: continue
                val iface = io.nekohasekai.libbox.NetworkInterface()
                iface.name = name
                iface.index = base.index
                var flags = 0
                val nc = cm.getNetworkCapabilities(network)
                if (nc != null) {
                    // 0=Wi-Fi, 1=셀룰러, 2=이더넷, 3=기타
                    iface.type = when {
                        nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                        nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                        nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                        else -> 3
                    }
                    if (nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        flags = flags or OsConstants.IFF_UP or OsConstants.IFF_RUNNING
                    }
                }
                if (base.isLoopback) flags = flags or OsConstants.IFF_LOOPBACK
                if (base.isPointToPoint) flags = flags or OsConstants.IFF_POINTOPOINT
                if (base.supportsMulticast()) flags = flags or OsConstants.IFF_MULTICAST
                iface.flags = flags
                list.add(iface)
            }
        } catch (e: Exception) {
            Log.w(TAG, "getInterfaces 오류: $e")
        }
        return NetworkInterfaceList(list, 5)
    }

    override fun underNetworkExtension(): Boolean = false

    override fun includeAllNetworks(): Boolean = false

    /**
     * Always reports an empty SSID and BSSID.
     */
    override fun readWIFIState(): WIFIState = Libbox.newWIFIState("", "")

    override fun localDNSTransport(): io.nekohasekai.libbox.LocalDNSTransport = LocalDnsRelay(this)

    override fun systemCertificates(): StringIterator = SystemCertificateIterator()

    override fun writeLog(message: String) { Log.d(TAG, message) }

    override fun clearDNSCache() {}

    override fun sendNotification(notification: io.nekohasekai.libbox.Notification) {}

    // ─── 생명주기 ────────────────────────────────────────────────────────────

    override fun onCreate() {
        super.onCreate()
        instance = this
        // Notification channels exist only from Android O on, so older versions skip creating one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        createNotificationChannel()
    }

    private fun createNotificationChannel() {
        // This channel id must match the one the notification uses in onStartCommand. The channel
        // is silent and shows no badge.
        val channel = NotificationChannel(
            "superpanda_vpn_channel",
            "SuperVPN Panda",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "VPN connection status"
            setSound(null, null)
            setShowBadge(false)
        }
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        this.startId = startId

        // Stop requests do not post a notification. They queue a shutdown with the current start
        // id and return.
        if (intent?.action == "com.pridatra.fastconnect.SINGBOX_STOP") {
            val stopSource = intent?.getStringExtra("stop_source") ?: "stop_unknown"
            val id = this.startId
            singleExecutor.execute { shutdownTunnel(id, stopSource) }
            return START_NOT_STICKY
        }

        val stopIntent = Intent(this, SingBoxVpnService::class.java).apply {
            action = "com.pridatra.fastconnect.SINGBOX_STOP"
            putExtra("stop_source", "notification")
        }
        // Request code 1 keeps this service intent apart from the activity intent created with
        // code 0.
        val stopPendingIntent = PendingIntent.getService(
            this, 1, stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(this, "superpanda_vpn_channel")
            .setContentTitle("SuperVPN Panda")
            .setContentText("VPN is active and connected")
            .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setContentIntent(createMainPendingIntent())
            .setShowWhen(false)
            .addAction(
                android.R.drawable.ic_menu_close_clear_cancel,
                "Disconnect",
                stopPendingIntent
            )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        }
        val notification = builder.build()

        // startForeground is called before the config is checked, so the service goes to the
        // foreground even on a start that then shuts down at once.
        startForeground(1001, notification)

        val config = intent?.getStringExtra("config")
        // A start with no config never builds a tunnel. It goes through the normal shutdown with
        // reason "error".
        if (config.isNullOrEmpty()) {
            Log.w(
                TAG,
                "설정 없이 시작됨(action=${intent?.action}) → 터널을 세우지 않고 끝낸다"
            )
            val id = this.startId
            singleExecutor.execute { shutdownTunnel(id, "error") }
            return START_NOT_STICKY
        }

        // A missing run extra becomes 0. currentRun is updated before the start task is queued, so
        // a later stop compares against this run.
        val run = intent!!.getIntExtra("run", 0)
        currentRun = run
        singleExecutor.execute(CoreStartTask(this, config, run, startId))
        return START_NOT_STICKY
    }

    /**
     * The shutdown is queued, not run inline, so it follows any start task already on the
     * executor.
     */
    override fun onRevoke() {
        val id = this.startId
        singleExecutor.execute { shutdownTunnel(id, "revoke") }
        super.onRevoke()
    }

    /**
     * VPN_DISCONNECTED is sent on every destroy, whatever closedBroadcastSent says. It may go out
     * before the queued shutdown has run.
     */
    override fun onDestroy() {
        val id = this.startId
        singleExecutor.execute { shutdownTunnel(id, "destroy") }
        if (instance === this) instance = null
        sendBroadcast(Intent("com.pridatra.fastconnect.VPN_DISCONNECTED").setPackage(packageName))
        super.onDestroy()
    }
}
