/*
 * Robolectric tests of SingBoxVpnService, driven by startSingBox and stopSingBox on the vpn
 * channel. The tun inbound of the JSON config passed to a start becomes a VpnService.Builder
 * configuration captured by ShadowVpnServiceBuilder. Each lifecycle change is posted as an event
 * on vpn_events, and events() reads and clears them. Service work runs on
 * SingBoxVpnService.singleExecutor and on the main looper, so settle() drains both after each
 * call. Further tests cover failure reasons, superseded starts, stops from the notification and
 * from a revoke, and the platform calls the service answers from ConnectivityManager and
 * PackageManager.
 */
package com.pridatra.fastconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.system.OsConstants;

import host.AppHost;
import host.DartSide;
import host.ShadowVpnServiceBuilder;

import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.NetworkInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SingBoxVpnServiceTest {
    private static final String EVENTS = "com.pridatra.fastconnect/vpn_events";
    private AppHost host;

    @Before
    public void launch() {
        // Both fields are static and live on across tests in the same process. They are reset
        // before each launch so one test's service or configuration cannot reach the next.
        SingBoxVpnService.instance = null;
        ShadowVpnServiceBuilder.lastConfig = null;
        AppHost.consent(true);
        // Only these two are installed. com.example.missing and com.example.gone never are, so
        // lists that name them check how unknown apps are treated.
        for (String name : new String[] {"com.example.one", "com.example.two"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        host = AppHost.launch();
        // Listening begins before any start, so the first events are kept.
        host.dart.listen(EVENTS, null);
    }

    @After
    public void close() {
        // Closes the host after each test, including tests that leave a tunnel up.
        host.close();
    }

    /**
     * Waiting on an empty task means the executor has reached it, past earlier work if it runs one
     * task at a time. Settling then drains the main looper. Three rounds let work that one side
     * hands to the other finish as well.
     */
    private void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            SingBoxVpnService.singleExecutor.submit(() -> { }).get();
            host.settle();
        }
    }

    /**
     * A null config sends no arguments. Otherwise the string goes under the config key as is, so
     * an empty string is sent too.
     */
    private DartSide.Reply call(String method, String config) throws Exception {
        DartSide.Reply reply = host.dart.call("com.pridatra.fastconnect/vpn", method,
                config == null ? null : Collections.singletonMap("config", config));
        settle();
        return reply;
    }

    private DartSide.Reply start(String tun) throws Exception {
        // Wraps the given fields in a config whose only inbound is a tun. For example,
        // start("\"mtu\":1400") sends {"inbounds":[{"type":"tun","mtu":1400}]}.
        return call("startSingBox", "{\"inbounds\":[{\"type\":\"tun\"," + tun + "}]}");
    }

    /** The events so far as "ACTION reason had_tunnel", cleared. */
    private List<String> events() {
        List<String> out = new ArrayList<>();
        for (Object event : host.dart.events(EVENTS)) {
            Map<?, ?> map = (Map<?, ?>) event;
            // A missing reason or had_tunnel leaves an empty slot, and trim removes the trailing
            // spaces. An event with only an action therefore reads VPN_ESTABLISHED. A missing
            // reason with had_tunnel present keeps a double space inside.
            out.add((map.get("action") + " " + (map.containsKey("reason") ? map.get("reason") : "")
                    + " " + (map.containsKey("had_tunnel") ? map.get("had_tunnel") : "")).trim());
        }
        host.dart.events(EVENTS).clear();
        return out;
    }

    private static String tunnel(String field) {
        // The cast selects String.valueOf(Object), so a list never set on the Builder reads
        // "null".
        return String.valueOf((Object) ReflectionHelpers.getField(ShadowVpnServiceBuilder.lastConfig, field));
    }

    @Test
    public void startOpensTheTunnelOfTheConfigAndStopClosesIt() throws Exception {
        assertEquals(true, start("\"mtu\":1400,\"address\":[\"172.19.0.1/30\",\"fdfe::1/126\"],\"auto_route\":true,"
                + "\"include_package\":[\"com.example.one\"]").value());
        assertEquals(List.of("VPN_ESTABLISHED"), events());
        assertTrue(host.notes.toString(), host.notes.toString().contains("SingBoxVpnService in the foreground"));
        assertEquals("1400", tunnel("mtu"));
        // The IPv6 address prints in full form, so fdfe::1 becomes fdfe:0:0:0:0:0:0:1.
        assertEquals("[172.19.0.1/30, fdfe:0:0:0:0:0:0:1/126]", tunnel("addresses"));
        // auto_route gives a default route for each address family.
        assertTrue(tunnel("routes"), tunnel("routes").matches("\\[0\\.0\\.0\\.0/0 .*, 0:0:0:0:0:0:0:0/0 .*\\]"));
        assertEquals("[172.19.0.2]", tunnel("dnsServers"));
        assertEquals("[com.example.one]", tunnel("allowedApplications"));
        assertEquals(true, call("checkVpnActive", null).value());
        assertEquals(true, call("stopSingBox", null).value());
        assertEquals(false, call("checkVpnActive", null).value());
        assertEquals(List.of("TUN_CLOSED app true", "VPN_DISCONNECTED"), events());
        // The stop clears the static instance. A second stop answers false because nothing is
        // running.
        assertNull(SingBoxVpnService.instance);
        assertEquals(false, call("stopSingBox", null).value());
    }

    @Test
    public void allowListOfNoInstalledAppFallsBackToTheWholeTunnelLessTheAppAndTheExcluded() throws Exception {
        start("\"address\":\"172.19.0.1/32\",\"auto_route\":true,\"route_address\":[\"10.0.0.0/8\"],"
                + "\"include_package\":[\"com.example.missing\"],\"exclude_package\":[\"com.example.two\",\"com.example.gone\"]");
        assertEquals(List.of("VPN_ESTABLISHED"), events());
        // No included app is installed, so the allowed list is not set at all. The disallowed list
        // is the app itself plus the one installed excluded app; com.example.gone is dropped.
        assertEquals("null", tunnel("allowedApplications"));
        assertEquals("[com.pridatra.fastconnect, com.example.two]", tunnel("disallowedApplications"));
        assertTrue(tunnel("routes"), tunnel("routes").matches("\\[10\\.0\\.0\\.0/8 [^,]*\\]"));
        // With a /32 address, no DNS server is set.
        assertEquals("null", tunnel("dnsServers"));
    }

    @Test
    public void emptyConfigIsRefusedAndAStartWithoutOneShutsDown() throws Exception {
        // An empty config string is refused at once with the START_FAILED error code.
        assertEquals("START_FAILED", call("startSingBox", "").errorCode());
        // Starting the service directly, with no config in the intent, closes it with reason error
        // and no tunnel.
        host.app.startForegroundService(new Intent(host.app, SingBoxVpnService.class));
        settle();
        assertEquals(List.of("TUN_CLOSED error false", "VPN_DISCONNECTED"), events());
    }

    @Test
    public void coreFailureReportsCoreStartOrDeviceBusy() throws Exception {
        // A truncated config fails in the core with reason core_start. Its detail is checked as
        // non-empty by reading the first event before events() clears the list.
        call("startSingBox", "{\"inbounds\":");
        Map<?, ?> failed = (Map<?, ?>) host.dart.events(EVENTS).get(0);
        assertTrue(String.valueOf(failed.get("detail")).length() > 0);
        assertEquals(List.of("VPN_ESTABLISH_FAILED core_start", "TUN_CLOSED error false", "VPN_DISCONNECTED"), events());
        // Without consent, the failure reason becomes device_busy.
        AppHost.consent(false);
        start("\"address\":[\"172.19.0.1/30\"]");
        assertEquals(List.of("VPN_ESTABLISH_FAILED device_busy", "TUN_CLOSED error false", "VPN_DISCONNECTED"), events());
    }

    @Test
    public void startSupersededByAStartOrAStopShutsDown() throws Exception {
        // This start is sent without settling, so the next start overtakes it. The first closes
        // with reason app and had_tunnel false, then the second establishes.
        host.dart.call("com.pridatra.fastconnect/vpn", "startSingBox", Collections.singletonMap("config", "{}"));
        start("\"address\":[\"172.19.0.1/30\"]");
        assertEquals(List.of("TUN_CLOSED app false", "VPN_ESTABLISHED"), events());
        call("stopSingBox", null);
        events();
        // A start still pending when stop arrives is shut down the same way. The stop answers
        // false because no tunnel had come up.
        host.dart.call("com.pridatra.fastconnect/vpn", "startSingBox", Collections.singletonMap("config", "{}"));
        assertEquals(false, call("stopSingBox", null).value());
        assertEquals(List.of("TUN_CLOSED app false", "VPN_DISCONNECTED"), events());
    }

    @Test
    public void disconnectAndRevokeCloseTheTunnelOnce() throws Exception {
        start("\"address\":[\"172.19.0.1/30\"]");
        SingBoxVpnService service = SingBoxVpnService.instance;
        // The first action of the foreground notification stops the tunnel with reason
        // notification. A new start must then work again.
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send();
        settle();
        assertEquals(List.of("VPN_ESTABLISHED", "TUN_CLOSED notification true", "VPN_DISCONNECTED"), events());
        start("\"address\":[\"172.19.0.1/30\"]");
        // A revoke closes the tunnel with reason revoke.
        SingBoxVpnService.instance.onRevoke();
        settle();
        assertEquals(List.of("VPN_ESTABLISHED", "TUN_CLOSED revoke true", "VPN_DISCONNECTED"), events());
    }

    @Test
    public void platformCallsAnswerFromTheDevice() throws Exception {
        ConnectivityManager cm = host.app.getSystemService(ConnectivityManager.class);
        Network active = cm.getActiveNetwork();
        LinkProperties loopback = new LinkProperties();
        loopback.setInterfaceName("lo");
        // The active network is given interface lo and a wifi transport with internet, so a start
        // picks it up as the default interface.
        shadowOf(cm).setLinkProperties(active, loopback);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(active, wifi);
        start("\"address\":[\"172.19.0.1/30\"]");
        SingBoxVpnService service = SingBoxVpnService.instance;
        // lastInterface is a Kotlin Pair of interface name and index.
        assertEquals(new kotlin.Pair<>("lo", 1), service.lastInterface);

        List<String> updates = new ArrayList<>();
        InterfaceUpdateListener listener = (name, index, expensive, constrained) -> updates.add(name + " " + index);
        // Closing a monitor that was never started leaves no callback registered.
        service.closeDefaultInterfaceMonitor(listener);
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        service.startDefaultInterfaceMonitor(listener);
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        callback.onAvailable(active);
        LinkProperties tun = new LinkProperties();
        tun.setInterfaceName("tun0");
        Network other = cm.getAllNetworks()[1];
        shadowOf(cm).setLinkProperties(other, tun);
        // A network whose interface is tun0 is not reported. Losing the default network reports an
        // empty name with index -1.
        callback.onAvailable(other);
        callback.onLost(active);
        assertEquals(List.of("lo 1", " -1"), updates);

        // The first interface listed is lo, with type 0.
        NetworkInterface lo = service.getInterfaces().next();
        assertEquals("lo 0", lo.name + " " + lo.type);
        // Multicast is masked out before the comparison, so only up, running and loopback are
        // checked.
        assertEquals(OsConstants.IFF_UP | OsConstants.IFF_RUNNING | OsConstants.IFF_LOOPBACK, lo.flags & ~OsConstants.IFF_MULTICAST);
        String self = host.app.getPackageName();
        // Package name and uid map back and forth. An unknown package gives -1, while an unknown
        // uid throws.
        assertEquals(self, service.packageNameByUid(service.uidByPackageName(self)));
        assertEquals(-1, service.uidByPackageName("com.example.gone"));
        assertThrows(IllegalArgumentException.class, () -> service.packageNameByUid(123456));
        // System certificates come back as PEM text.
        assertTrue(service.systemCertificates().next().startsWith("-----BEGIN CERTIFICATE-----\n"));
    }
}
