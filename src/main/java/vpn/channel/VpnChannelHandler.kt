/*
 * Connects Flutter method and event channels to Android platform services for a VPN client.
 * onMethodCall dispatches each method name to a branch that handles a single job: starting or
 * stopping SingBoxVpnService or MihomoVpnService, leasing the tun descriptor, prompting for
 * permissions, opening power settings, or reading network, DNS, exit-reason and installed-app
 * data. onListen registers a receiver for four VPN broadcast actions and keeps the event sink
 * while Dart listens; onCancel drops both. pendingResult and permissionResult hold Flutter results
 * for prompts whose answers arrive outside this class. BiometricMigrationCallback finishes
 * re-encrypting secure storage after a biometric prompt succeeds and reports through a
 * CompletionCallback.
 */
package vpn.channel

import app.power.PowerSettings
import app.securestorage.AlgorithmMarkers
import app.securestorage.AuthenticationCallback
import app.securestorage.CompletionCallback
import app.securestorage.MigrationBackup
import app.securestorage.SecureStorage
import app.securestorage.StorageCipher

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.UiModeManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.RouteInfo
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

import androidx.core.content.ContextCompat

import com.pridatra.fastconnect.MihomoVpnService
import com.pridatra.fastconnect.PandaApplication
import com.pridatra.fastconnect.SingBoxVpnService

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.ByteArrayOutputStream
import java.net.Inet4Address

import javax.crypto.Cipher

import app.vpn3.TunFdLease

/**
 * Serves both channels for the lifetime of the object: construction registers it as handler, and
 * all per-call state lives in the mutable fields below.
 */
class VpnChannelHandler(
    private val context: PandaApplication,
    messenger: BinaryMessenger,
) : MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    /**
     * Dart must use the same channel names on its side, because Flutter matches channels only by
     * name.
     */
    @JvmField val methodChannel = MethodChannel(messenger, CHANNEL_METHOD)
    @JvmField val eventChannel = EventChannel(messenger, CHANNEL_EVENTS)
    /**
     * The receiver registered by the latest onListen, or null when none is registered;
     * unregisterReceiver resets it.
     */
    private var receiver: BroadcastReceiver? = null
    /**
     * Stored by requestVpnPermission while the consent dialog is open. No code in this class
     * answers it, and an unanswered Result leaves the Dart future pending.
     */
    var pendingResult: MethodChannel.Result? = null
    /**
     * Non-null while an installed-apps permission request is outstanding;
     * requestInstalledAppsPermission will not start a second request while it is set.
     */
    var permissionResult: MethodChannel.Result? = null
    /**
     * Set to "mihomo" by startMihomo and cleared by stopMihomo only when it still holds that
     * value; the sing-box branches never touch it.
     */
    private var activeEngine: String? = null
    /**
     * Non-null only between onListen and onCancel. It is a public JvmField, so the receiver built
     * with this handler can reach it.
     */
    @JvmField var eventSink: EventChannel.EventSink? = null

    /**
     * Registration happens at construction, so calls and listen events are routed here as soon as
     * the object exists.
     */
    init {
        methodChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(this)
    }

    /**
     * Queries MAIN activities for each category, keeps one ApplicationInfo per package, then
     * builds a map per app with packageName, name and, when rendering works, PNG icon bytes. Apps
     * keep the order in which their package was first seen, because mutableMapOf preserves
     * insertion order. For example, a package with both a launcher and a TV launcher activity
     * shows up once when includeLeanback is true.
     */
    fun listLaunchableApps(includeLeanback: Boolean): ArrayList<Map<String, Any?>> {
        val packageManager = context.packageManager

        val categories = if (includeLeanback) {
            listOf(Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER)
        } else {
            listOf(Intent.CATEGORY_LAUNCHER)
        }
        val appsMap = mutableMapOf<String, ApplicationInfo>()
        for (category in categories) {
            val intent = Intent(Intent.ACTION_MAIN).addCategory(category)
            for (info in packageManager.queryIntentActivities(intent, 0)) {
                val app = info.activityInfo?.applicationInfo ?: continue
                appsMap.getOrPut(app.packageName) { app } // first activity per package wins
            }
        }
        val installedApps = appsMap.values.toList()

        val appList = ArrayList<Map<String, Any?>>(installedApps.size)
        for (appInfo in installedApps) {
            val map = HashMap<String, Any?>()
            map["packageName"] = appInfo.packageName
            // A label lookup that throws falls back to the package name, so every map has a name.
            map["name"] = try {
                packageManager.getApplicationLabel(appInfo).toString()
            } catch (_: Exception) {
                appInfo.packageName
            }
            // Icon rendered into a 96x96 PNG; any failure leaves the icon out.
            val icon = try {
                val source = appInfo.loadIcon(packageManager)
                // Every icon is drawn at 96x96 whatever the drawable's own size, because setBounds
                // scales it to fill the bitmap.
                val bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                source.setBounds(0, 0, 96, 96)
                source.draw(canvas)
                val bytes = ByteArrayOutputStream().use { out ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                    out.toByteArray()
                }
                // Recycling is safe here because compression has already copied the pixels into
                // the byte array.
                bitmap.recycle()
                bytes
            } catch (_: Exception) {
                null
            }
            if (icon != null) map["icon"] = icon
            appList.add(map)
        }
        return appList
    }

    /**
     * Returns one of three states. "unsupported" means the platform does not define the
     * permission; otherwise the app's current grant decides between "granted" and "denied".
     */
    fun getInstalledAppsPermission(): String {
        try {
            context.packageManager.getPermissionInfo(PERMISSION_INSTALLED_APPS, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            return "unsupported"
        }
        return if (context.checkSelfPermission(PERMISSION_INSTALLED_APPS) == PackageManager.PERMISSION_GRANTED) {
            "granted"
        } else {
            "denied"
        }
    }

    /**
     * Can be called repeatedly. An exception from unregistering a receiver that is already gone is
     * only logged, and the field is cleared in every case.
     */
    fun unregisterReceiver() {
        receiver?.let {
            try {
                context.unregisterReceiver(it)
                Log.d("MainChannels", "✅ VPN BroadcastReceiver unregistered")
            } catch (e: Exception) {
                Log.w("MainChannels", "Receiver already unregistered")
            }
        }
        receiver = null
    }

    companion object {
        /**
         * Only the engine from options is passed to ConnectTask; the other option fields are not
         * used here.
         */
        @JvmStatic
        fun createTask(handler: VpnChannelHandler, options: ConnectOptions): ConnectTask = ConnectTask(handler, options.engine)

        private const val CHANNEL_METHOD = "com.pridatra.fastconnect/vpn"
        private const val CHANNEL_EVENTS = "com.pridatra.fastconnect/vpn_events"
        /**
         * Request codes sent with the VPN consent intent and the permission request; the callbacks
         * that receive those results see these numbers.
         */
        const val REQUEST_VPN_PERMISSION = 100
        const val REQUEST_INSTALLED_APPS = 7301
        private const val PERMISSION_INSTALLED_APPS = "com.android.permission.GET_INSTALLED_APPS"

        /**
         * The four actions that onListen's filter accepts.
         */
        private const val ACTION_VPN_ESTABLISHED = "com.pridatra.fastconnect.VPN_ESTABLISHED"
        private const val ACTION_VPN_ESTABLISH_FAILED = "com.pridatra.fastconnect.VPN_ESTABLISH_FAILED"
        private const val ACTION_VPN_DISCONNECTED = "com.pridatra.fastconnect.VPN_DISCONNECTED"
        private const val ACTION_TUN_CLOSED = "com.pridatra.fastconnect.TUN_CLOSED"
    }

    /**
     * Drops any earlier receiver before registering a new one, so repeated listens never leave two
     * receivers registered. RECEIVER_NOT_EXPORTED keeps other apps from delivering broadcasts to
     * it.
     */
    override fun onListen(args: Any?, events: EventChannel.EventSink?) {
        eventSink = events
        unregisterReceiver()

        // Forwards the VPN service broadcasts to the Flutter event stream.
        val broadcastReceiver = app.vpn.EventReceiver(5, this)

        val filter = IntentFilter().apply {
            addAction(ACTION_TUN_CLOSED)
            addAction(ACTION_VPN_DISCONNECTED)
            addAction(ACTION_VPN_ESTABLISHED)
            addAction(ACTION_VPN_ESTABLISH_FAILED)
        }

        ContextCompat.registerReceiver(context, broadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        receiver = broadcastReceiver
        Log.d("MainChannels", "✅ VPN BroadcastReceiver registered")
    }

    /**
     * Clears the sink before unregistering, and after this no events are forwarded.
     */
    override fun onCancel(args: Any?) {
        eventSink = null
        unregisterReceiver()
    }

    /**
     * Most branches answer the result before returning. The VPN consent and installed-apps
     * permission prompts store it instead, stopSingBox answers from a callback, and
     * listLaunchableApps hands it to a background task. Unknown method names get notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {

        when (call.method) {

            "takeTunFd" -> {
                result.success(TunFdLease.INSTANCE.leaseTunFd())
            }

            "releaseTunFd" -> {
                val args = call.arguments as? Map<*, *>
                // Numbers arrive as Number and are converted with toInt, so Dart ints sent as
                // either Integer or Long are accepted. A missing gen or pid becomes null and is
                // passed on unchanged.
                val gen = (args?.get("gen") as? Number)?.toInt()
                val pid = (args?.get("pid") as? Number)?.toInt()
                if (gen == null) {
                    Log.w("MainChannels", "releaseTunFd: gen 없음 → 임대만 닫고 tunnelAlive=false")
                }
                result.success(TunFdLease.INSTANCE.returnLease(gen, pid))
            }

            "getFormFactor" -> {
                // The map only contains keys whose reads succeeded, so a failing UiModeManager
                // removes uiModeTv without losing the feature flags. leanbackOnly is added only on
                // API 26 and above. A TV box might report uiModeTv true and touchscreen false.
                val signals = HashMap<String, Any>()
                try {
                    val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                    if (uiModeManager != null) {
                        signals["uiModeTv"] = uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
                    }
                } catch (e: Exception) {
                    Log.w("MainChannels", "formFactorSignals: uiMode 읽기 실패", e)
                }
                try {
                    val pm = context.packageManager
                    signals["leanback"] = pm.hasSystemFeature("android.software.leanback")
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        signals["leanbackOnly"] = pm.hasSystemFeature("android.software.leanback_only")
                    }
                    signals["television"] = pm.hasSystemFeature("android.hardware.type.television")
                    signals["touchscreen"] = pm.hasSystemFeature("android.hardware.touchscreen")
                } catch (e: Exception) {
                    Log.w("MainChannels", "formFactorSignals: 기능 읽기 실패", e)
                }
                result.success(signals)
            }

            "startSingBox" -> {
                // A null or empty config is refused with START_FAILED before any service intent is
                // built.
                val cfg = call.argument<String>("config")
                if (cfg.isNullOrEmpty()) {
                    result.error("START_FAILED", "sing-box 설정이 비어 있음", null)
                    return
                }
                val intent = Intent(context, SingBoxVpnService::class.java).apply {
                    action = "com.pridatra.fastconnect.SINGBOX_START"
                    putExtra("config", cfg)
                    // Each start takes a new number from the shared counter, so a later start or a
                    // stop always produces a higher value than this one.
                    putExtra("run", SingBoxVpnService.counter.incrementAndGet())
                }
                try {
                    // True only means the foreground-service start call returned without throwing;
                    // tunnel state is not known at this point.
                    ContextCompat.startForegroundService(context, intent)
                    result.success(true)
                } catch (e: Exception) {
                    Log.e("MainChannels", "❌ sing-box 서비스 시작 실패", e)
                    result.error("START_FAILED", e.message, null)
                }
            }

            "stopSingBox" -> {
                // Bumping the run counter invalidates any start that is still pending.
                SingBoxVpnService.counter.incrementAndGet()
                // With no live service instance there is nothing to stop, and the call answers
                // false.
                val instance = SingBoxVpnService.instance
                if (instance == null) {
                    result.success(false)
                } else {
                    val callback: (Boolean) -> Unit = { ok -> result.success(ok) }
                    // The run is captured before the stop is queued, so stop receives the run that
                    // was current when the call arrived.
                    val run = instance.currentRun
                    // stop runs on singleExecutor rather than the calling thread, and the result
                    // is answered whenever stop calls the callback.
                    SingBoxVpnService.singleExecutor.execute { instance.stop("app", run, callback) }
                }
            }

            "isOtherVpnActive" -> {
                // Below API 29 the owner of a VPN network can't be read, so the answer is null.
                var other: Boolean? = null
                // On API 29 and above the answer is true only when some VPN network is owned by
                // another uid. Our own tunnel alone gives false, and so does no VPN at all.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val myUid = android.os.Process.myUid()
                    other = cm.allNetworks.any { network ->
                        val caps = cm.getNetworkCapabilities(network)
                        caps != null &&
                            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                            caps.ownerUid != myUid
                    }
                }
                result.success(other)
            }

            "requestVpnPermission" -> {
                // prepare returns null when consent is already given, so the answer is true at
                // once. Otherwise the dialog needs an activity, and without one the answer is
                // false.
                val vpnIntent = VpnService.prepare(context)
                if (vpnIntent == null) {
                    result.success(true)
                } else {
                    val activity = context.currentActivity()
                    if (activity != null) {
                        pendingResult = result
                        activity.startActivityForResult(vpnIntent, REQUEST_VPN_PERMISSION)
                    } else {
                        Log.w("MainChannels", "requestVpnPermission: 화면이 없어 승인 창을 띄울 수 없음 → false")
                        result.success(false)
                    }
                }
            }

            "startMihomo" -> {
                val host = call.argument<String>("proxyHost") ?: "127.0.0.1"
                val port = call.argument<Int>("proxyPort") ?: 7890
                val selectedApps = call.argument<List<String>>("selectedApps") ?: emptyList()
                val mode = call.argument<String>("mode") ?: "global"

                Log.d("MainChannels", "========================================")
                Log.d("MainChannels", "⭐ startMihomo called")
                Log.d("MainChannels", "   - Host: $host")
                Log.d("MainChannels", "   - Port: $port")
                Log.d("MainChannels", "   - Mode: $mode")
                Log.d("MainChannels", "========================================")

                val intent = Intent(context, MihomoVpnService::class.java).apply {
                    putExtra("proxy_host", host)
                    putExtra("proxy_port", port)
                    putStringArrayListExtra("selected_apps", ArrayList(selectedApps))
                    putExtra("mode", mode)
                }

                // Set before the start attempt, so it reads "mihomo" even when the start below
                // throws.
                activeEngine = "mihomo"

                try {
                    // startForegroundService is used from API 26 and startService below that.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        context.startForegroundService(intent)
                        Log.d("MainChannels", "✅ startForegroundService() called")
                    } else {
                        context.startService(intent)
                        Log.d("MainChannels", "✅ startService() called")
                    }
                    result.success(true)
                } catch (e: Exception) {
                    Log.e("MainChannels", "❌ Failed to start service", e)
                    result.error("START_FAILED", e.message, null)
                }
            }

            "stopMihomo" -> {
                // The stop is sent as an intent with action "stop" and stop_source "app", so the
                // running service performs its own shutdown.
                val intent = Intent(context, MihomoVpnService::class.java).apply {
                    action = "stop"
                    putExtra("stop_source", "app")
                }
                try {
                    // startService can throw on newer Android versions when the app is in the
                    // background, which leads into the stopService path below.
                    context.startService(intent)
                } catch (e: Exception) {
                    Log.w("MainChannels", "stopMihomo: startService 실패 → stopService 로 대신 끔: $e")
                    // stoppedFromApp is set before stopService, so the flag is already set when the
                    // service is stopped this way.
                    MihomoVpnService.stoppedFromApp = true
                    context.stopService(Intent(context, MihomoVpnService::class.java))
                }
                // The answer is true whichever stop path ran.
                if (activeEngine == "mihomo") {
                    activeEngine = null
                }
                result.success(true)
            }

            "getPowerStatus" -> {
                result.success(PowerSettings.powerStatus(context))
            }

            "openBatteryOptimizationSettings" -> {
                // Answers true when the exemption list or the app details screen reports that it
                // was opened.
                val activity = context.currentActivity()
                // openAppDetails is only tried when opening the exemption list did not report success.
                val handled =
                    PowerSettings.openSettings(context, activity, Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) ||
                        PowerSettings.openAppDetails(context, activity)
                result.success(handled)
            }

            "openAppDetailsSettings" -> {
                result.success(PowerSettings.openAppDetails(context, context.currentActivity()))
            }

            "requestIgnoreBatteryOptimizations" -> {
                val activity = context.currentActivity()

                // ignoring is null when PowerManager is missing or the query throws. Because the
                // check is ignoring != true, null counts as not exempt; for example, null with the
                // permission held still tries the direct dialog.
                val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
                val ignoring = try { pm?.isIgnoringBatteryOptimizations(context.packageName) } catch (e: Exception) { Log.w("PowerSettings", "전원 상태 조회 실패: $e"); null }
                // The direct request dialog is only tried when not yet exempt and the permission is held.
                val requested = ignoring != true &&
                    context.checkSelfPermission("android.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS") == PackageManager.PERMISSION_GRANTED &&
                    PowerSettings.openSettings(context, activity,
                        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}")))
                // The || chain stops at the first opener that reports success: the direct request
                // dialog, then the general exemption list, then openAppDetails.
                val handled = requested ||
                    PowerSettings.openSettings(context, activity,
                        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) ||
                    PowerSettings.openAppDetails(context, activity)
                result.success(handled)
            }

            "openOemPowerSettings" -> {
                // kind is optional; a missing or non-string value is passed on as null.
                val kind = (call.arguments as? Map<*, *>)?.get("kind") as? String
                result.success(PowerSettings.openOemPowerSettings(context, context.currentActivity(), kind))
            }

            "getRecentExitReasons" -> {
                // max defaults to 10 and is clamped to 1..50 before the query, so 0 becomes 1 and
                // 200 becomes 50. The list is empty below API 30, without an ActivityManager, or
                // when the query throws.
                val max = ((call.arguments as? Map<*, *>)?.get("max") as? Number)?.toInt() ?: 10
                val list = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.let { am ->
                        try { am.getHistoricalProcessExitReasons(context.packageName, 0, max.coerceIn(1, 50)) }
                        catch (e: Exception) { Log.w("PowerSettings", "전원 상태 조회 실패: $e"); null }
                    }?.map {
                    // Each exit record becomes a map. Reason codes not in this table come out as
                    // "UNKNOWN(n)" with the raw number kept.
                    mapOf(
                        "reason" to when (it.reason) {
                            ApplicationExitInfo.REASON_ANR -> "ANR"
                            ApplicationExitInfo.REASON_CRASH -> "CRASH"
                            ApplicationExitInfo.REASON_CRASH_NATIVE -> "CRASH_NATIVE"
                            ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "DEPENDENCY_DIED"
                            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCE_USAGE"
                            ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
                            ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INITIALIZATION_FAILURE"
                            ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY"
                            ApplicationExitInfo.REASON_OTHER -> "OTHER"
                            ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "PERMISSION_CHANGE"
                            ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
                            ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_REQUESTED"
                            ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
                            ApplicationExitInfo.REASON_UNKNOWN -> "UNKNOWN"
                            ApplicationExitInfo.REASON_FREEZER -> "FREEZER"
                            ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "PACKAGE_STATE_CHANGE"
                            ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "PACKAGE_UPDATED"
                            else -> "UNKNOWN(${it.reason})"
                        },
                        "description" to it.description,
                        "timestamp" to it.timestamp,
                        "importance" to it.importance,
                        "processName" to it.processName,
                        "status" to it.status,
                        "pss" to it.pss,
                        "rss" to it.rss,
                    )
                } ?: emptyList()
                } else {
                    emptyList()
                }
                result.success(list)
            }

            "getAndroidId" -> {
                // The exception is swallowed, so a failing lookup and a missing value both answer
                // null.
                var androidId: String? = null
                try {
                    androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                } catch (e: Exception) {}
                result.success(androidId)
            }

            "getDefaultGateway" -> {
                // IPv4 default gateway of the first non-VPN Wi-Fi or Ethernet network.
                val gateway: String? = try {
                    // Networks are scanned in allNetworks order, and the first qualifying one with
                    // an IPv4 default route that has a gateway wins. Networks without link
                    // properties are skipped, and any exception answers null.
                    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    var found: String? = null
                    for (network in cm.allNetworks) {
                        val caps = cm.getNetworkCapabilities(network)
                        if (caps == null || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
                        if (!(caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) continue
                        val routes: Iterable<RouteInfo> = cm.getLinkProperties(network)?.routes ?: continue
                        val gw = routes.firstOrNull { it.isDefaultRoute && it.hasGateway() && it.gateway is Inet4Address }?.gateway?.hostAddress
                        if (gw != null) {
                            found = gw
                            break
                        }
                    }
                    found
                } catch (e: Exception) {
                    null
                }
                result.success(gateway)
            }

            "getSystemDns" -> {
                // Stays null when no usable network exists, the network has no link properties, or
                // something throws; the call then answers null.
                var dnsInfo: HashMap<String, Any?>? = null
                try {
                    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

                    var network = connectivityManager.activeNetwork
                    val capabilities = if (network != null) connectivityManager.getNetworkCapabilities(network) else null

                    // A VPN active network is not used, so while a tunnel is up the DNS reported
                    // comes from an underlying network.
                    val isActiveUsable = capabilities != null &&
                        !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)

                    // Fall back to a non-VPN internet network, preferring a validated one.
                    if (!isActiveUsable) {
                        val usableNetworks = connectivityManager.allNetworks.filter {
                            val caps = connectivityManager.getNetworkCapabilities(it)
                            caps != null &&
                                !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        }

                        network = usableNetworks.find {
                            connectivityManager.getNetworkCapabilities(it)
                                ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true
                        } ?: usableNetworks.firstOrNull()
                    }

                    if (network != null) {
                        val linkProperties = connectivityManager.getLinkProperties(network)
                        if (linkProperties != null) {
                            val networkCapabilities = connectivityManager.getNetworkCapabilities(network)
                            // Scope suffixes are removed, so "fe80::1%wlan0" becomes "fe80::1".
                            // Empty strings are then dropped and duplicates removed with
                            // first-seen order kept.
                            val dnsServers = linkProperties.dnsServers.mapNotNull { it.hostAddress?.substringBefore('%') }
                                .filter { it.isNotEmpty() }
                                .distinct()

                            // Checks run in order wifi, cellular, ethernet, so a network with
                            // several transports is named by the first match.
                            val networkType = when {
                                networkCapabilities == null -> "unknown"
                                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                                else -> "other"
                            }

                            val info = HashMap<String, Any?>()
                            info["servers"] = dnsServers
                            info["network"] = networkType
                            // Private DNS fields are included only on API 28 and above.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                info["privateDnsActive"] = linkProperties.isPrivateDnsActive
                                info["privateDnsServer"] = linkProperties.privateDnsServerName
                            }
                            dnsInfo = info
                        }
                    }
                } catch (e: Exception) {
                    Log.w("MainChannels", "getSystemDns 실패", e)
                }
                result.success(dnsInfo)
            }

            "connectionOwners" -> {
                // A missing conns list becomes an empty list, and the helper's return value is
                // sent back unchanged.
                val conns = (call.arguments as? Map<*, *>)?.get("conns") as? List<*>
                result.success(app.common.AppHelpers.inspectConnectionOwners(context, conns ?: emptyList<Any?>()))
            }

            "filterInstalledPackages" -> {
                // Non-string entries are dropped. A name counts as installed when
                // getApplicationInfo succeeds; input order and duplicates are kept, and any other
                // failure counts as not installed.
                val packages = (((call.arguments as? Map<*, *>)?.get("packages") as? List<*>) ?: emptyList<Any?>())
                    .filterIsInstance<String>()
                val pm = context.packageManager
                val installed = packages.filter {
                    try {
                        pm.getApplicationInfo(it, 0)
                        true
                    } catch (_: PackageManager.NameNotFoundException) {
                        false
                    } catch (e: Exception) {
                        Log.w("AppRouteInspector", "filterInstalled($it) 실패: ${e.message}")
                        false
                    }
                }
                result.success(installed)
            }

            "listLaunchableApps" -> {
                // Only a value that is exactly true enables TV launchers; a missing key or any
                // other value gives false.
                val includeTv = (call.arguments as? Map<*, *>)?.get("includeLeanback") == true
                // The task gets a Handler on the main looper together with result and the flag.
                val handler = Handler(Looper.getMainLooper())
                // Icon rendering is slow, so the list is built off the main thread.
                Thread(app.vpn3.LaunchableAppsTask(this, includeTv, handler, result)).start()
            }

            "getInstalledApps" -> {
                val packageManager = context.packageManager
                // Apps with FLAG_SYSTEM set are left out, and icon is always an empty string here.
                // Sorting uses plain String.compareTo on the label, which is case-sensitive, so
                // "Beta" sorts before "alpha". Lists of zero or one entry are returned unsorted.
                val installedApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
                val appList = installedApps
                    .filter { (it.flags and ApplicationInfo.FLAG_SYSTEM) == 0 }
                    .map { appInfo ->
                        mapOf(
                            "packageName" to appInfo.packageName,
                            "appName" to packageManager.getApplicationLabel(appInfo).toString(),
                            "icon" to "",
                        )
                    }
                val sortedList = when {
                    appList.size > 1 -> {
                        val sortedApps = appList.toTypedArray()
                            .also { it.sortWith({ a, b -> (a["appName"] as String).compareTo(b["appName"] as String) }) }.toList()
                        sortedApps
                    }
                    else -> appList.toList()
                }
                result.success(sortedList)
            }

            "installedAppsPermission" -> {
                result.success(getInstalledAppsPermission())
            }

            "requestInstalledAppsPermission" -> {
                // The prompt is shown only when the status is "denied", no request is pending and
                // an activity exists. Otherwise the current status is answered right away, so
                // "denied" can also mean that no prompt could be shown.
                val status = getInstalledAppsPermission()
                val activity = context.currentActivity()
                // Only one permission request may be pending at a time.
                if (status == "denied" && permissionResult == null && activity != null) {
                    permissionResult = result
                    activity.requestPermissions(
                        arrayOf(PERMISSION_INSTALLED_APPS),
                        REQUEST_INSTALLED_APPS,
                    )
                } else {
                    result.success(status)
                }
            }

            "checkVpnActive" -> {
                // Unlike isOtherVpnActive, this counts any VPN, including this app's own tunnel.
                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val hasVpn = connectivityManager.allNetworks.any { network ->
                    connectivityManager.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
                }
                result.success(hasVpn)
            }

            "checkInstallPermission" -> {
                // Below API 26 the answer is always true.
                val canInstall = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.packageManager.canRequestPackageInstalls()
                } else true
                result.success(canInstall)
            }

            "openInstallUnknownAppsSettings" -> {
                // The answer is null as soon as the screen is launched and says nothing about the
                // user's choice. Without an activity, NEW_TASK is required to start an activity
                // from a non-activity context.
                val intent = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}"),
                )
                val activity = context.currentActivity()
                if (activity != null) {
                    activity.startActivity(intent)
                } else {
                    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                result.success(null)
            }

            "moveTaskToBack" -> {
                // Passing true moves the whole task back even when this activity is not the task
                // root. With no current activity nothing happens, but the call still answers null.
                val act = context.currentActivity()
                act?.moveTaskToBack(true)
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }
}

/**
 * Completes a non-biometric to biometric storage migration once the biometric prompt succeeded.
 */
class BiometricMigrationCallback(
    private val storage: SecureStorage,
    private val cipher: Cipher,
    private val pendingData: HashMap<*, *>,
    private val preferences: SharedPreferences,
    private val backupPreferences: SharedPreferences,
    private val markers: AlgorithmMarkers,
    private val oldCipher: StorageCipher,
    private val completion: CompletionCallback,
) : AuthenticationCallback {

    /**
     * Steps 3 to 6 run in order, and any exception in them goes to completion.onFailure and skips
     * every later step, including the assignment to storage.storageCipher. The data is re-encrypted with the new
     * cipher before the step logged as deleting the backup, so a failure in that encryption leaves
     * the backup in place.
     */
    override fun onSuccess(result: Any?) {
        @Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER") Result<Any?>(result).throwOnFailure()
        try {
            Log.d("FlutterSecureStorage", "Step 3/7: Initializing current biometric cipher...")
            // The factory and context are read from storage and reused for the old-key cleanup
            // below.
            val cipherFactory = storage.cipherFactory
            val storageContext = storage.context
            // The new storage cipher is built from the Cipher that the biometric prompt
            // authenticated.
            val newCipher = cipherFactory.createStorageCipher(storageContext, cipher)
            Log.d("FlutterSecureStorage", "Step 4/7: Encrypting all data with current biometric cipher...")
            // pendingData is written back into preferences through newCipher, and each later step
            // assumes this write has succeeded.
            SecureStorage.encryptAll(pendingData, preferences, newCipher)
            Log.d("FlutterSecureStorage", "Step 5/7: Deleting backup after successful re-encryption...")
            // keyPrefix scopes the deletion to this storage's own backup entries.
            MigrationBackup.delete(preferences, backupPreferences, markers, storage.options.keyPrefix)
            Log.d("FlutterSecureStorage", "Step 6/7: Updating algorithm markers to current...")
            storage.saveAlgorithmMarkers(markers)
            Log.d("FlutterSecureStorage", "Step 7/7: Deleting old RSA key from Android KeyStore...")
            // Old-key removal is only tried when the key algorithm changed, and a failure there is
            // only logged, so the migration still completes.
            if (storage.cipherFactory.keyAlgorithmChanged()) {
                try {
                    storage.cipherFactory.savedKeyCipher(storageContext).deleteKey()
                    oldCipher.deleteKey(storageContext)
                    Log.d("FlutterSecureStorage", "Old key deleted from KeyStore")
                } catch (e: Exception) {
                    Log.w("FlutterSecureStorage", "Failed to delete old key from KeyStore (may not exist)", e)
                }
            }
            // Assigned only after the markers are saved and the old-key cleanup has run, so
            // storage keeps its previous cipher object if any earlier step throws.
            storage.storageCipher = newCipher
            Log.i("FlutterSecureStorage",
                "Non-biometric→Biometric migration WITH BACKUP completed! Data now requires biometric authentication.")
            // Success is reported with a null value.
            completion.onSuccess(null)
        } catch (e: Exception) {
            Log.e("FlutterSecureStorage", "Failed to complete migration after authentication", e)
            completion.onFailure(e)
        }
    }

    /**
     * The cause is wrapped in a new exception with a cancellation message. Nothing stored is
     * changed here.
     */
    override fun onFailure(exception: Exception) {
        Log.e("FlutterSecureStorage", "Biometric authentication failed for migration", exception)
        completion.onFailure(Exception("Migration cancelled: Biometric authentication failed", exception))
    }
}
