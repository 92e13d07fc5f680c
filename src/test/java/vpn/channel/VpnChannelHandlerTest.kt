/*
 * Robolectric tests of the vpn method channel's device queries and screen launches. They cover
 * network state and DNS, installed and launchable packages, permission checks, settings screens,
 * power status, exit reasons, the Android ID, VPN consent, and the event stream that forwards the
 * service's broadcasts to Dart. call settles after each request so replies posted to the main
 * looper arrive. install adds a package with a label and flags through the shadow package manager.
 */
package vpn.channel

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.RouteInfo
import android.os.PowerManager
import android.provider.Settings
import host.AppHost
import host.DartSide
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowPackageManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class VpnChannelHandlerTest {
    private lateinit var host: AppHost
    private val app get() = host.app
    private val pm get() = shadowOf(app.packageManager)

    @Before fun launch() { host = AppHost.launch() }

    private fun call(method: String, args: Any? = null): DartSide.Reply =
        host.dart.call("com.pridatra.fastconnect/vpn", method, args).also { host.settle() }

    private fun value(method: String, args: Any? = null) = call(method, args).value()

    private fun install(name: String, label: String, flags: Int = 0) = pm.installPackage(PackageInfo().apply {
        packageName = name
        applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = label; this.flags = flags }
    })

    @Test fun networksGiveOtherVpnGatewayAndDns() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val wifi = cm.activeNetwork!!
        // The active network becomes a wifi network with internet. Its default route and DNS
        // servers come from the link properties set below.
        shadowOf(cm).setNetworkCapabilities(wifi, NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build())
        shadowOf(cm).setLinkProperties(wifi, LinkProperties().apply {
            interfaceName = "wlan0"
            addRoute(RouteInfo(IpPrefix("0.0.0.0/0"), InetAddress.getByName("192.0.2.1"), "wlan0"))
            // The repeated address checks de-duplication, and the scoped IPv6 address checks how
            // such an address prints.
            setDnsServers(listOf(InetAddress.getByName("192.0.2.53"), InetAddress.getByName("fe80::1%1"), InetAddress.getByName("192.0.2.53")))
        })
        assertEquals(false, value("checkVpnActive"))
        assertEquals("192.0.2.1", value("getDefaultGateway"))
        val dns = value("getSystemDns") as Map<*, *>
        // The duplicate is dropped, and fe80::1%1 prints in full form without its scope.
        assertEquals(listOf("192.0.2.53", "fe80:0:0:0:0:0:0:1"), dns["servers"])
        assertEquals("wifi", dns["network"])

        // A VPN network owned by this app's uid counts as active but not as another app's VPN.
        // Owned by that uid plus one, it counts as another VPN.
        val vpn = ShadowNetwork.newInstance(9)
        shadowOf(cm).addNetwork(vpn, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED))
        val vpnCaps = { uid: Int -> NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            .setOwnerUid(uid).setAdministratorUids(intArrayOf(uid)).build() }
        shadowOf(cm).setNetworkCapabilities(vpn, vpnCaps(android.os.Process.myUid()))
        assertEquals(true, value("checkVpnActive"))
        assertEquals(false, value("isOtherVpnActive"))
        shadowOf(cm).setNetworkCapabilities(vpn, vpnCaps(android.os.Process.myUid() + 1))
        assertEquals(true, value("isOtherVpnActive"))
    }

    @Test fun packagesAreFilteredSortedAndListedWithIcons() {
        install("com.example.b", "Beta")
        install("com.example.a", "Alpha")
        install("com.example.sys", "Aaa system", ApplicationInfo.FLAG_SYSTEM)
        // Only the installed name is kept; the unknown name and the non-string 5 are dropped.
        assertEquals(listOf("com.example.a"), value("filterInstalledPackages", mapOf("packages" to listOf("com.example.a", "com.none", 5))))
        val names = (value("getInstalledApps") as List<*>).map { (it as Map<*, *>)["appName"] }
        // The list is sorted by label. Aaa system would sort first but is left out because it
        // carries FLAG_SYSTEM.
        assertEquals(listOf("Alpha", "Beta", "VPN"), names)

        val reply = call("listLaunchableApps", mapOf("includeLeanback" to true))
        // The listing answers asynchronously, so the reply is polled up to 200 times at 20 ms,
        // about 4 s in all.
        for (i in 0 until 200) if (!reply.done) { Thread.sleep(20); host.settle() }
        val own = (reply.value() as List<*>).single() as Map<*, *>
        assertEquals(app.packageName, own["packageName"])
        // Bytes 1 to 3 of a PNG file read PNG, so this shows the icon is PNG-encoded.
        assertEquals("PNG", String(own["icon"] as ByteArray, 1, 3))
    }

    @Test fun installedAppsPermissionOneRequestAtATime() {
        // Before any request, the permission reads denied.
        assertEquals("denied", value("installedAppsPermission"))
        // The first request stays pending. A second one made while it waits is answered denied at
        // once.
        assertFalse(call("requestInstalledAppsPermission").done)
        assertEquals("denied", value("requestInstalledAppsPermission"))
        pm.setCanRequestPackageInstalls(true)
        assertEquals(true, value("checkInstallPermission"))
        // Clearing the shadow's extra permissions makes the permission unknown to the package
        // manager, so the status turns unsupported.
        ReflectionHelpers.getStaticField<MutableMap<String, *>>(ShadowPackageManager::class.java, "extraPermissions").clear()
        assertEquals("unsupported", value("installedAppsPermission"))
    }

    @Test fun screensOpenFromTheActivityOrTheContext() {
        assertEquals(true, value("openAppDetailsSettings"))
        assertEquals(true, value("openBatteryOptimizationSettings"))
        // A non-string kind opens nothing and answers false.
        assertEquals(false, value("openOemPowerSettings", mapOf("kind" to 5)))
        // Making this component resolvable lets the autostart kind open a screen.
        pm.addActivityIfNotPresent(ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"))
        assertEquals(true, value("openOemPowerSettings", mapOf("kind" to "autostart")))
        // The three screens opened so far are app details, battery optimization and autostart.
        assertEquals(3, host.notes.count { it.startsWith("screen opened") })
        value("moveTaskToBack")
        assertTrue(shadowOf(host.activity()).isTaskMovedToBack)

        // With no activity held, requestVpnPermission answers false when consent is missing.
        // Screens then open from the application context, with the package URI.
        app.activityRef = null
        AppHost.consent(false)
        assertEquals(false, value("requestVpnPermission"))
        value("openInstallUnknownAppsSettings")
        assertTrue(host.notes.last().endsWith("MANAGE_UNKNOWN_APP_SOURCES package:com.pridatra.fastconnect"))
    }

    @Test fun powerStatusExitReasonsAndAndroidId() {
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        power.setIgnoringBatteryOptimizations(app.packageName, true)
        power.setIsPowerSaveMode(true)
        val status = value("getPowerStatus") as Map<*, *>
        assertEquals(true, status["ignoringBatteryOptimizations"])
        assertEquals(true, status["powerSaveMode"])

        shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(app.packageName, 42, ApplicationExitInfo.REASON_CRASH, 3)
        // A max that is not a number still returns the recorded exit, with its reason named and
        // its status kept.
        val exit = (value("getRecentExitReasons", mapOf("max" to "x")) as List<*>).single() as Map<*, *>
        assertEquals("CRASH", exit["reason"])
        assertEquals(3, exit["status"])
        // The Android ID is returned as stored in secure settings.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2")
        assertEquals("a1b2", value("getAndroidId"))
    }

    @Test fun vpnConsentIsAskedOnlyWhenNeeded() {
        AppHost.consent(true)
        // When consent is already given, the request answers true without opening a screen.
        assertEquals(true, value("requestVpnPermission"))
        AppHost.consent(false)
        val reply = call("requestVpnPermission")
        // Without consent, the consent screen opens for request code 100, and a RESULT_OK for that
        // code answers true.
        assertTrue(host.notes.last().startsWith("screen opened for request 100"))
        host.activityResult(100, android.app.Activity.RESULT_OK, null)
        assertEquals(true, reply.value())
    }

    @Test fun eventStreamForwardsTheServicesExtrasUntilCancelled() {
        // Broadcasts are forwarded only while Dart listens.
        host.dart.listen("com.pridatra.fastconnect/vpn_events", null)
        host.settle()
        // The action, without its package prefix, and the extras are forwarded together as one
        // map.
        app.sendBroadcast(Intent("com.pridatra.fastconnect.VPN_ESTABLISH_FAILED").setPackage(app.packageName)
            .putExtra("reason", "core_start").putExtra("detail", "boom"))
        host.settle()
        host.dart.cancel("com.pridatra.fastconnect/vpn_events")
        host.settle()
        app.sendBroadcast(Intent("com.pridatra.fastconnect.VPN_DISCONNECTED").setPackage(app.packageName))
        host.settle()
        // The disconnect sent after cancel is not forwarded, so only the first event arrives.
        assertEquals(listOf(mapOf("action" to "VPN_ESTABLISH_FAILED", "reason" to "core_start", "detail" to "boom")),
            host.dart.events("com.pridatra.fastconnect/vpn_events"))
    }
}
