/*
 * Robolectric tests of MihomoVpnService, driven through the vpn method channel. A start builds a
 * VpnService.Builder configuration captured by ShadowVpnServiceBuilder, and each lifecycle change
 * must appear, in order, on the vpn_events stream. Other tests cover the tun descriptor lease,
 * which takeTunFd hands out and releaseTunFd takes back by generation. They also cover how long
 * the tunnel counts as the app's VPN, and how a process whose pid came back with a lease is ended.
 */
package com.pridatra.fastconnect

import android.app.NotificationManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ProxyInfo
import android.net.VpnService
import android.os.ParcelFileDescriptor
import app.vpn3.TunFdLease
import host.AppHost
import host.ShadowVpnServiceBuilder
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MihomoVpnServiceTest {
    private lateinit var host: AppHost
    /**
     * Drops the at entry so whole event maps can be compared with plain equality.
     */
    private val events get() = host.dart.events("com.pridatra.fastconnect/vpn_events").map { (it as Map<*, *>) - "at" }
    private val config get() = ShadowVpnServiceBuilder.lastConfig
    /**
     * Finds the running MihomoVpnService in AppHost's private map of service controllers keyed by
     * class; getValue throws if that service is not running.
     */
    private val service get() = ReflectionHelpers.getField<Map<Class<*>, ServiceController<*>>>(host, "running")
        .getValue(MihomoVpnService::class.java).get() as VpnService

    @Before fun launch() {
        host = AppHost.launch()
        // Listening begins before any start, so the first start's events are recorded.
        host.dart.listen("com.pridatra.fastconnect/vpn_events", null)
        AppHost.consent(true)
        // Installs one other package so include and exclude lists can name an app that exists.
        shadowOf(host.app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.other"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.other" }
        })
    }

    /**
     * Settles after the call so queued work runs and the reply is ready to read.
     */
    private fun value(method: String, args: Any? = null) =
        host.dart.call("com.pridatra.fastconnect/vpn", method, args).also { host.settle() }.value()

    private fun start(mode: String, vararg apps: String) =
        value("startMihomo", mapOf("proxyHost" to "127.0.0.1", "proxyPort" to 8080, "mode" to mode, "selectedApps" to apps.toList()))

    private fun closed(reason: String, had: Boolean) = mapOf("action" to "TUN_CLOSED", "reason" to reason, "had_tunnel" to had, "always_on" to false)
    private val established = mapOf("action" to "VPN_ESTABLISHED")
    private val disconnected = mapOf("action" to "VPN_DISCONNECTED")

    /**
     * Takes a descriptor and returns it by its generation, optionally with a pid to be ended
     * later. The return must report the tunnel still alive, and the generation is handed back to
     * the caller.
     */
    private fun lease(pid: Int? = null): Int {
        val gen = (value("takeTunFd") as Map<*, *>)["gen"] as Int
        assertEquals(mapOf("tunnelAlive" to true), value("releaseTunFd", mapOf("gen" to gen, "pid" to pid)))
        return gen
    }

    /**
     * The shell ignores SIGTERM, and sh -c passes libmihomo as $0. The process therefore ends only
     * on some other signal, which lets the pid test see whether the service goes beyond a plain
     * termination request.
     */
    private fun mihomo() = ProcessBuilder("sh", "-c", "trap '' TERM; while :; do sleep 1; done", "libmihomo").start()

    @Test fun startBuildsTheTunnelOfEachModeAndStopClosesItOnce() {
        start("exclude", "com.example.other")
        // Exclude mode disallows the app itself first, then each selected app.
        assertEquals(listOf("com.pridatra.fastconnect", "com.example.other"), ReflectionHelpers.getField(config, "disallowedApplications"))
        assertEquals(8080, ReflectionHelpers.getField<ProxyInfo>(config, "proxyInfo").port)
        val channel = host.app.getSystemService(NotificationManager::class.java).getNotificationChannel("mihomo_vpn_channel")
        assertEquals("Notification channel for VPN service", channel.description)
        assertFalse(channel.canShowBadge())
        assertNull(channel.sound)
        // Each row is a mode, the selected apps, the expected allowed list and the expected
        // disallowed list; null means the Builder list was never set. Include drops the app itself
        // from its list. An include naming only uninstalled apps falls back to excluding the app
        // itself. Global and an unknown mode ignore the selection.
        for ((mode, apps, allowed, disallowed) in listOf(
            listOf("include", listOf("com.example.other", "com.pridatra.fastconnect"), listOf("com.example.other"), null),
            listOf("include", listOf("com.example.missing"), null, listOf("com.pridatra.fastconnect")),
            listOf("global", listOf("com.example.other"), null, listOf("com.pridatra.fastconnect")),
            listOf("other", emptyList<String>(), null, listOf("com.pridatra.fastconnect")))) {
            start(mode as String, *(apps as List<*>).map { it as String }.toTypedArray())
            assertEquals(mode, allowed, ReflectionHelpers.getField(config, "allowedApplications"))
            assertEquals(mode, disallowed, ReflectionHelpers.getField(config, "disallowedApplications"))
        }
        assertEquals(true, value("stopMihomo"))
        // Five starts give five VPN_ESTABLISHED events with no close between them, so a restart
        // rebuilds without a TUN_CLOSED. The single stop then closes once, with reason app.
        assertEquals(listOf(established, established, established, established, established, closed("app", true), disconnected), events)
    }

    @Test fun establishFailureAndTheOtherStops() {
        // Without consent the start fails with VPN_ESTABLISH_FAILED, then closes with reason
        // destroy and had_tunnel false.
        AppHost.consent(false)
        start("global")
        AppHost.consent(true)
        start("global")
        // The first action of the latest notification stops the service with reason notification.
        shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications.last().actions[0].actionIntent.send()
        host.settle()
        start("global")
        // A revoke by the system closes the tunnel with reason revoke.
        service.onRevoke()
        host.settle()
        assertEquals(listOf(mapOf("action" to "VPN_ESTABLISH_FAILED"), closed("destroy", false), disconnected,
            established, closed("notification", true), disconnected, established, closed("revoke", true), disconnected), events)
    }

    @Test fun tunnelIsTheAppsVpnNetworkUntilItsLastDescriptorCloses() {
        start("global")
        assertEquals(listOf(true, false), listOf(value("checkVpnActive"), value("isOtherVpnActive")))
        val gen = (value("takeTunFd") as Map<*, *>)["gen"]
        // After a stop, the tunnel still counts as active while a leased descriptor is out. It
        // stops counting once that lease is returned.
        value("stopMihomo")
        assertEquals(true, value("checkVpnActive"))
        value("releaseTunFd", mapOf("gen" to gen))
        assertEquals(false, value("checkVpnActive"))
    }

    @Test fun leaseIsAVerifiedDuplicateReturnedByItsGeneration() {
        // With no tunnel, a take fails with no_tunnel.
        assertEquals("no_tunnel", (value("takeTunFd") as Map<*, *>)["error"])
        start("global")
        val lease = value("takeTunFd") as Map<*, *>
        val gen = lease["gen"] as Int
        // The leased number resolves through /proc/self/fd to a tun device, so it is a real
        // duplicate of the tunnel descriptor in this process.
        assertTrue(Files.readSymbolicLink(Paths.get("/proc/self/fd/${lease["fd"]}")).toString().contains("tun"))
        // A return with an older generation is refused with tunnelAlive false, and the lease stays
        // in place.
        assertEquals(mapOf("tunnelAlive" to false), value("releaseTunFd", mapOf("gen" to gen - 1)))
        assertEquals(lease["fd"], TunFdLease.leasedFdNumber)
        assertEquals(mapOf("tunnelAlive" to true), value("releaseTunFd", mapOf("gen" to gen)))
        assertNull(TunFdLease.leasedFd)

        // A lease that is never returned is gone by the end of the 10 s wait. A late return with
        // the earlier generation then answers tunnelAlive false.
        value("takeTunFd")
        host.waitFor(10_000)
        assertNull(TunFdLease.leasedFd)
        assertEquals(mapOf("tunnelAlive" to false), value("releaseTunFd", mapOf("gen" to gen)))

        // A plain file put in place of the tunnel descriptor fails verification. Once that file is
        // closed, duplicating it fails instead.
        val notTun = ParcelFileDescriptor.open(File.createTempFile("plain", ".txt"), ParcelFileDescriptor.MODE_READ_WRITE)
        TunFdLease.tunDescriptor = notTun
        assertEquals("verify", (value("takeTunFd") as Map<*, *>)["error"])
        notTun.close()
        assertEquals("dup_failed", (value("takeTunFd") as Map<*, *>)["error"])
    }

    @Test fun returnedPidIsSignalledWhenItsTunnelGoes() {
        start("global")
        val stubborn = mihomo()
        lease(stubborn.pid().toInt())
        // A revoke does not end the registered process at once, but it is gone within the 2 s wait
        // plus up to 5 s more.
        service.onRevoke()
        host.settle()
        assertTrue(stubborn.isAlive)
        host.waitFor(2_000)
        assertTrue(stubborn.waitFor(5, TimeUnit.SECONDS))

        start("global")
        val rebuilt = mihomo()
        lease(rebuilt.pid().toInt())
        // A second start rebuilds the tunnel, and that also ends the process registered with the
        // old one.
        start("global")
        assertTrue(rebuilt.waitFor(5, TimeUnit.SECONDS))

        val kept = mihomo()
        lease(kept.pid().toInt())
        // A process registered before a plain stop is still running 2 s later, so it is killed
        // here by hand.
        value("stopMihomo")
        host.waitFor(2_000)
        assertTrue(kept.isAlive)
        kept.destroyForcibly()
    }
}
