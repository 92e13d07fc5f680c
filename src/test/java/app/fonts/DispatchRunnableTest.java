/*
 * Exercises DispatchRunnable, whose constructors take a trailing number that chooses what run
 * does. With 0 it runs a background call and posts the reply to a handler. With 1 it handles a
 * broadcast that toggles constraint proxy components and then finishes the pending result. With 2
 * to 4 it drives a TaskHost's pending operations and adapter list. The three-argument form
 * dispatches a Flutter method call to a channel handler. Each test calls run directly, then drains
 * the main looper or the host so posted work completes before the assertions.
 */
package app.fonts;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;


import data.DataRequest;
import host.AppHost;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import model.ModelUpdate;
import shared.PendingOperation;
import shared.TaskHost;
import tasks.TaskAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DispatchRunnableTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object> seen = new ArrayList<>();

    @Test
    public void backgroundCallReplyIsPosted() {
        Handler handler = new Handler(getMainLooper());
        // Kind 0 posts the call's result through the handler instead of calling the callback
        // straight away.
        new DispatchRunnable((BackgroundCall) () -> "font", (ReplyCallback) seen::add, handler, 0).run();
        // A failing call still posts a reply, carrying null in place of a result, as the list
        // checked below shows.
        new DispatchRunnable((BackgroundCall) () -> { throw new Exception("x"); }, (ReplyCallback) seen::add, handler, 0).run();
        // Nothing arrives until the main looper runs the posted messages.
        assertTrue(seen.isEmpty());
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("font", null), seen);
    }

    @Test
    public void proxyUpdateSwitchesReceiversAndFinishes() {
        // A one-slot array lets the anonymous receiver hand its PendingResult back to the test.
        BroadcastReceiver.PendingResult[] pending = new BroadcastReceiver.PendingResult[1];
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // goAsync keeps the broadcast open, so the runnable has to finish it; the
                // completed future checked after idling shows that it did.
                pending[0] = goAsync();
                new DispatchRunnable(intent, c, pending[0], 1).run();
            }
        }, new IntentFilter("update"), Context.RECEIVER_NOT_EXPORTED);
        // Only the battery-charging and network-state extras are set. Those two proxies end
        // enabled, while battery-not-low and storage-not-low, absent from the intent, end
        // disabled.
        context.sendBroadcast(new Intent("update").setPackage(context.getPackageName())
                .putExtra("KEY_BATTERY_CHARGING_PROXY_ENABLED", true).putExtra("KEY_NETWORK_STATE_PROXY_ENABLED", true));
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf(pending[0]).getFuture().isDone());
        PackageManager pm = context.getPackageManager();
        String p = "androidx.work.impl.background.systemalarm.ConstraintProxy$";
        int on = PackageManager.COMPONENT_ENABLED_STATE_ENABLED, off = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        assertEquals(on, pm.getComponentEnabledSetting(new ComponentName(context, p + "BatteryChargingProxy")));
        assertEquals(on, pm.getComponentEnabledSetting(new ComponentName(context, p + "NetworkStateProxy")));
        assertEquals(off, pm.getComponentEnabledSetting(new ComponentName(context, p + "BatteryNotLowProxy")));
        assertEquals(off, pm.getComponentEnabledSetting(new ComponentName(context, p + "StorageNotLowProxy")));
    }

    @Test
    public void taskHostDispatchesAttachesAndDetaches() {
        TaskHost host = new TaskHost();
        // The operation records each request payload, so the test can see which dispatches reached
        // it.
        PendingOperation operation = request -> seen.add(request.payload);
        host.pending.add(operation);
        TaskAdapter adapter = new TaskAdapter() {
            public void onAttached(ModelUpdate update) { seen.add("+" + update.value); }
            public void onDetached(ModelUpdate update) { seen.add("-" + update.value); }
        };
        new DispatchRunnable(host, operation, new DataRequest("req"), 2).run();
        // The second dispatch of the same operation records nothing, as the final list holds only
        // "req".
        new DispatchRunnable(host, operation, new DataRequest("again"), 2).run();
        // Kind 3 adds the adapter to host.adapters and calls onAttached with the update. Kind 4
        // below removes it and calls onDetached.
        new DispatchRunnable(host, adapter, new ModelUpdate("m"), 3).run();
        assertEquals(Collections.singletonList(adapter), host.adapters);
        new DispatchRunnable(host, adapter, new ModelUpdate("n"), 4).run();
        assertTrue(host.adapters.isEmpty());
        assertEquals(Arrays.asList("req", "+m", "-n"), seen);
    }

    /**
     * Sends a connect method call through the app's channel handler. The success value lands in
     * slot 0, and an error's code and message land in slots 1 and 2. settle lets an asynchronous
     * reply arrive before the array is returned.
     */
    private Object[] connect(AppHost host, Object arguments) {
        Object[] reply = new Object[3];
        new DispatchRunnable(host.app.channelHandler, new MethodCall("connect", arguments), new MethodChannel.Result() {
            public void success(Object result) { reply[0] = result; }
            public void error(String code, String message, Object details) { reply[1] = code; reply[2] = message; }
            public void notImplemented() { }
        }).run();
        host.settle();
        return reply;
    }

    @Test
    public void connectStartsTheEngineTheOptionsName() {
        AppHost host = AppHost.launch();
        host.notes.clear();
        // An options map naming the mihomo engine succeeds with true and leaves a note that the
        // matching VPN service was created.
        assertEquals(Boolean.TRUE, connect(host, Map.of("options", Map.of("engine", "mihomo", "proxyPort", 7891)))[0]);
        assertTrue(host.notes.toString(), host.notes.contains("MihomoVpnService created"));
    }

    @Test
    public void connectReportsErrors() {
        AppHost host = AppHost.launch();
        // Null arguments, non-map arguments and a non-map options value each fail with the same
        // error code and a message naming the problem. Options of 1 yield an engine of null.
        assertArrayEquals(new Object[] {null, "Exception encountered", "Method call arguments are null"}, connect(host, null));
        assertArrayEquals(new Object[] {null, "Exception encountered", "Method call arguments must be a Map"}, connect(host, "x"));
        assertArrayEquals(new Object[] {null, "Exception encountered", "Unknown engine: null"}, connect(host, Map.of("options", 1)));
        // A known engine with no other options passes the argument checks but fails when starting,
        // with a message that begins START_FAILED.
        Object[] empty = connect(host, Map.of("options", Map.of("engine", "sing-box")));
        assertEquals("Exception encountered", empty[1]);
        assertTrue((String) empty[2], ((String) empty[2]).startsWith("START_FAILED"));
    }
}
