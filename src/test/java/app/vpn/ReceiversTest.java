/*
 * Drives the app's broadcast receivers and its Xray status stream through AppHost, whose dart
 * member calls the app's channels and records stream events. Status events are lists holding a
 * tick count, uplink and downlink deltas, uplink and downlink totals, and a state name. Other
 * tests check that EventReceiver, chosen by its leading number, reacts only to the actions of its
 * target. They also check that the web view screen closes on the close call, and that the network
 * monitor logs a change to no network. Each test launches a fresh host and closes it afterwards.
 */
package app.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import app.power.PowerSettings;

import app.xray.XrayStatsTimer;

import com.github.tfox.flutter_vless.xray.service.XrayVPNService;

import config.ServerConfig;

import constraints.ConstraintTracker;
import constraints.TrackerPlugin;

import host.AppHost;

import io.flutter.plugins.urllauncher.WebViewActivity;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import monitor.ChangeMonitor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import v2ray.V2RayManager;
import v2ray.V2RayState;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private static final String STATUS = "flutter_vless/status";
    /**
     * Derived from the clock so the api inbound port varies between runs.
     */
    private final int port = 20000 + (int) (System.nanoTime() % 20000);
    private AppHost host;

    @Before
    public void launch() {
        host = AppHost.launch();
        // Makes the service look for its native libraries under target/native.
        host.app.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
    }

    @After
    public void close() {
        host.close();
    }

    private void broadcast(String action) {
        host.app.sendBroadcast(new Intent(action).setPackage(host.app.getPackageName()));
        host.settle();
    }

    private List<?> status(int index) {
        return (List<?>) host.dart.events.get(STATUS).get(index);
    }

    @Test
    public void xrayStatusStreamGivesTheBinarysTrafficEachSecondUntilStopped() {
        host.dart.listen(STATUS, null);
        Map<String, Object> args = new HashMap<>();
        // Traffic counters are queried from the api inbound on the test port.
        args.put("config", "{\"inbounds\":[{\"tag\":\"socks\",\"port\":10808},{\"tag\":\"api\",\"port\":" + port + "}]}");
        assertNull(host.dart.call("flutter_vless", "startVless", args).value());
        host.settle();
        // Waiting two seconds yields three CONNECTED events, one per second. Stopping adds a
        // fourth event that is all zeros and DISCONNECTED.
        host.waitFor(2000);
        host.dart.call("flutter_vless", "stopVless", null);
        host.settle();
        assertEquals(4, host.dart.events.get(STATUS).size());
        long up = 0, down = 0;
        // In each event, the first value is the tick number, and the second and third are the
        // uplink and downlink growth since the previous event. For example, totals rising from 120
        // to 300 give a delta of 180. Totals must strictly grow.
        for (int i = 0; i < 3; i++) {
            List<?> event = status(i);
            assertEquals(Arrays.asList(String.valueOf(i + 1), "CONNECTED"), Arrays.asList(event.get(0), event.get(5)));
            long upTotal = Long.parseLong((String) event.get(3)), downTotal = Long.parseLong((String) event.get(4));
            assertTrue(upTotal > up && downTotal > down);
            assertEquals(Arrays.asList(String.valueOf(upTotal - up), String.valueOf(downTotal - down)), event.subList(1, 3));
            up = upTotal;
            down = downTotal;
        }
        assertEquals(Arrays.asList("0", "0", "0", "0", "0", "DISCONNECTED"), status(3));
    }

    @Test
    public void statsTickClampsShrunkTotalsAndZeroesFailedOrIdleQueries() {
        host.dart.listen(STATUS, null);
        XrayStatsTimer timer = new XrayStatsTimer(Robolectric.setupService(XrayVPNService.class));
        V2RayManager.state = V2RayState.V2RAY_CONNECTING;
        V2RayManager.serverConfig = new ServerConfig(port);
        // Previous totals of Long.MAX_VALUE make any real reading look smaller. The tick therefore
        // clamps both deltas to 0 while still storing and reporting the new totals.
        PowerSettings.statsTicks = 0;
        PowerSettings.lastUplink = PowerSettings.lastDownlink = Long.MAX_VALUE;
        timer.onTick(0);
        host.settle();
        assertEquals(Arrays.asList("0", "0", String.valueOf(PowerSettings.lastUplink), String.valueOf(PowerSettings.lastDownlink), "CONNECTING"), status(0).subList(1, 6));
        assertTrue(PowerSettings.lastUplink > 0 && PowerSettings.lastUplink < Long.MAX_VALUE && PowerSettings.lastDownlink > 0);
        // Port 0 has no api to query, so the next tick reports zeros while still CONNECTING. After
        // the state becomes disconnected, the tick reports all zeros with that state.
        V2RayManager.serverConfig = new ServerConfig(0);
        timer.onTick(0);
        V2RayManager.state = V2RayState.V2RAY_DISCONNECTED;
        timer.onTick(0);
        host.settle();
        assertEquals(Arrays.asList("0", "0", "0", "0", "CONNECTING"), status(1).subList(1, 6));
        // The tick counter keeps counting across the three calls, reaching 3.
        assertEquals(Arrays.asList("3", "0", "0", "0", "0", "DISCONNECTED"), status(2));
    }

    @Test
    public void constraintTrackersKeepTheStateOfTheirOwnActionsOnly() {
        // By these broadcasts, trackers 0, 1 and 2 follow charging, battery-low and storage state
        // respectively, and each starts with a null state.
        ConstraintTracker[] trackers = ((TrackerPlugin) host.app.mainEngine.getPlugins().get(TrackerPlugin.class)).trackers;
        broadcast("android.intent.action.ACTION_POWER_CONNECTED");
        assertEquals(Arrays.asList(true, null, null), Arrays.asList(trackers[0].state, trackers[1].state, trackers[2].state));
        broadcast("android.os.action.DISCHARGING");
        broadcast("android.intent.action.BATTERY_LOW");
        broadcast("android.intent.action.DEVICE_STORAGE_OK");
        assertEquals(Arrays.asList(false, false, true), Arrays.asList(trackers[0].state, trackers[1].state, trackers[2].state));
        // Null actions, and actions meant for another tracker or handled by none, sent through a
        // kind 1 receiver, leave every state unchanged.
        Object[][] ignored = {{0, null}, {1, null}, {2, null}, {0, "android.intent.action.BATTERY_OKAY"},
                {1, "android.intent.action.BATTERY_P,AY"}, {2, "android.intent.action.BATTERY_LOW"}};
        for (Object[] pair : ignored) {
            new EventReceiver(1, trackers[(int) pair[0]]).onReceive(host.app, new Intent((String) pair[1]));
        }
        assertEquals(Arrays.asList(false, false, true), Arrays.asList(trackers[0].state, trackers[1].state, trackers[2].state));
    }

    @Test
    public void webViewScreenClosesOnTheCloseActionOnly() {
        Map<String, Object> args = new HashMap<>();
        args.put("url", "https://example.com/terms");
        args.put("useWebView", true);
        assertEquals(true, host.dart.call("plugins.flutter.io/url_launcher_android", "launch", args).value());
        ActivityController<WebViewActivity> screen =
                Robolectric.buildActivity(WebViewActivity.class, shadowOf(host.app).getNextStartedActivity()).setup();
        // A close intent sent straight to a kind 2 receiver does not finish the screen; only the
        // closeWebView channel call below does.
        new EventReceiver(2, screen.get()).onReceive(host.app, new Intent("close"));
        assertFalse(screen.get().isFinishing());
        host.dart.call("plugins.flutter.io/url_launcher_android", "closeWebView", null);
        host.settle();
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void changeMonitorReportsWhenTheNetworkGoesAway() {
        ChangeMonitor monitor = (ChangeMonitor) host.app.mainEngine.getPlugins().get(ChangeMonitor.class);
        String before = monitor.network;
        // The first broadcast, with the network unchanged, logs nothing. The single log line comes
        // after the active network is cleared, and it names the new network "none".
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertEquals("none", monitor.network);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ChangeMonitor");
        assertEquals(1, logs.size());
        assertEquals("Network changed: " + before + " -> none", logs.get(0).msg);
    }
}
