/*
 * Covers the OpenVPN channel. Connect first asks for VPN consent, and the consent result then
 * starts VPNHelper with the profile. The tests also cover stage and status replies, the
 * stop-reason event stream, and waiting for Orbot when the profile uses it as a SOCKS proxy.
 * AppHost.consent sets whether consent already exists at launch. SharedState is a static singleton
 * holding the tunnels that wait for Orbot. start() connects without consent, then grants it and
 * delivers an OK result for request 24 so the helper starts.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import core.SharedState;

import de.blinkt.openvpn.VPNHelper;

import host.AppHost;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import tunnel.TunnelManager;

@RunWith(RobolectricTestRunner.class)
public class VpnSettingsTest {
    private static final String OVPN = "com.pridatra.fastconnect/openvpn";
    private static final String ORBOT = "org.torproject.android.intent.action.STATUS";
    private AppHost host;

    @Before
    public void resetOrbotHelper() {
        // Cleared before each test so listeners registered by one test do not leak into the next.
        ReflectionHelpers.setStaticField(SharedState.class, "instance", null);
    }

    private void start(String config) {
        AppHost.consent(false);
        host = AppHost.launch();
        Map<String, Object> args = new HashMap<>();
        args.put("config", config);
        args.put("username", "user");
        args.put("name", "Tokyo");
        args.put("bypassPackages", Arrays.asList("com.example.bank"));
        // Without consent, connect answers false and opens the consent screen instead of starting.
        assertEquals(false, host.dart.call(OVPN, "connect", args).value());
        host.settle();
        AppHost.consent(true);
        // Request code 24 with result -1, RESULT_OK, is the consent reply that lets the connection
        // proceed.
        host.activityResult(24, -1, null);
    }

    private void broadcast(Intent intent) {
        host.app.sendBroadcast(intent.setPackage(host.app.getPackageName()));
        host.settle();
    }

    @Test
    public void consentResultStartsTheHelperWithTheProfileAndReportsItsStatus() {
        start("remote vpn.example 1194");
        assertEquals("remote vpn.example 1194", VPNHelper.config);
        assertEquals(Arrays.asList("com.example.bank"), VPNHelper.bypassPackages);
        assertEquals("CONNECTING", host.dart.call(OVPN, "stage", null).value());
        // Before any state broadcast, the status shows zero time, zero packets and blank byte
        // counts.
        assertEquals("{\"connected_on\":\"00:00:00\",\"last_packet_receive\":\"0\",\"byte_in\":\" \",\"byte_out\":\" \"}",
                host.dart.call(OVPN, "status", null).value());
        // A connectionState broadcast updates the duration and byte-in shown in status, but leaves
        // the stage unchanged.
        broadcast(new Intent("connectionState").putExtra("duration", "00:01:05").putExtra("byteIn", "42 B"));
        assertEquals("CONNECTING", host.dart.call(OVPN, "stage", null).value());
        assertTrue(((String) host.dart.call(OVPN, "status", null).value()).contains("\"connected_on\":\"00:01:05\",\"last_packet_receive\":\"0\",\"byte_in\":\"42 B\""));
    }

    @Test
    public void consentStillMissingAsksAgainWithRequestOne() {
        // Connecting again while consent is missing, then answering request 24, makes the app open
        // the consent screen again, this time for request 1.
        start("remote vpn.example 1194");
        AppHost.consent(false);
        host.dart.call(OVPN, "connect", new HashMap<>());
        host.settle();
        host.notes.clear();
        host.activityResult(24, -1, null);
        assertTrue(host.notes.toString(), host.notes.get(0).startsWith("screen opened for request 1"));
    }

    @Test
    public void stopReasonGoesToTheStreamUntilItIsCancelled() {
        start("remote vpn.example 1194");
        host.dart.listen("com.pridatra.fastconnect/openvpn_events", null);
        // Only the non-empty reason reaches the stream, prefixed with panda_stop_reason:, and
        // nothing is recorded after the listener cancels.
        broadcast(new Intent(VpnSettings.STOP_ACTION).putExtra("reason", "auth_failed"));
        broadcast(new Intent(VpnSettings.STOP_ACTION).putExtra("reason", ""));
        host.dart.cancel("com.pridatra.fastconnect/openvpn_events");
        broadcast(new Intent(VpnSettings.STOP_ACTION).putExtra("reason", "late"));
        assertEquals(Arrays.asList("panda_stop_reason:auth_failed"), host.dart.events("com.pridatra.fastconnect/openvpn_events"));
    }

    @Test
    public void orbotOnAppliesItsProxyToEveryWaitingTunnel() {
        // A socks-proxy orbot line puts the tunnel in WAIT_ORBOT and registers it with
        // SharedState.
        start("remote vpn.example 1194\nsocks-proxy orbot");
        assertEquals("WAIT_ORBOT", host.dart.call(OVPN, "stage", null).value());
        TunnelManager first = SharedState.getInstance().listeners.iterator().next().owner;
        TunnelManager second = new TunnelManager(host.app);
        // A second tunnel waits on the same shared helper, so the Orbot reply has to reach both.
        SharedState.getInstance().register(host.app, second.orbot);
        // A status other than ON, or an ON status carried by a different action to a kind 7
        // receiver, leaves both listeners waiting.
        broadcast(new Intent(ORBOT).putExtra("org.torproject.android.intent.extra.STATUS", "STARTS_DISABLED"));
        new EventReceiver(7, SharedState.getInstance()).onReceive(host.app, new Intent("other").putExtra("org.torproject.android.intent.extra.STATUS", "ON"));
        assertEquals(2, SharedState.getInstance().listeners.size());
        assertEquals("WAIT_ORBOT", host.dart.call(OVPN, "stage", null).value());
        broadcast(new Intent(ORBOT).putExtra("org.torproject.android.intent.extra.STATUS", "ON"));
        assertEquals(0, SharedState.getInstance().listeners.size());
        for (TunnelManager manager : Arrays.asList(first, second)) {
            assertEquals("127.0.0.1:9050", manager.proxyHost + ":" + manager.proxyPort);
        }
        assertEquals("CONNECTING", host.dart.call(OVPN, "stage", null).value());
        // Clearing the host and then letting 31 seconds pass shows that no later timeout sets it
        // again.
        first.proxyHost = null;
        host.waitFor(31000);
        assertEquals(null, first.proxyHost);
    }

    @Test
    public void orbotWaitEndsOnTheDefaultPortAndOrbotsOwnProxyIsTaken() {
        start("socks-proxy orbot");
        TunnelManager waiting = SharedState.getInstance().listeners.iterator().next().owner;
        host.waitFor(31000);
        assertEquals("127.0.0.1:9050", waiting.proxyHost + ":" + waiting.proxyPort);
        assertEquals(0, SharedState.getInstance().listeners.size());
        TunnelManager manager = new TunnelManager(host.app);
        SharedState.getInstance().register(host.app, manager.orbot);
        // When Orbot's broadcast carries its own SOCKS host and port, those are used instead of
        // the defaults.
        broadcast(new Intent(ORBOT).putExtra("org.torproject.android.intent.extra.STATUS", "ON")
                .putExtra("org.torproject.android.intent.extra.SOCKS_PROXY_HOST", "localhost").putExtra("org.torproject.android.intent.extra.SOCKS_PROXY_PORT", 9150));
        assertEquals("localhost:9150", manager.proxyHost + ":" + manager.proxyPort);
    }
}
