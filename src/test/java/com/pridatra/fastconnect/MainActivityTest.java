/*
 * Robolectric tests that launch the app through AppHost, talk to it over platform channels as a
 * simulated Dart side, and replay back presses, recreation, activity results and permission
 * results. Each test checks one reply or side effect of the activity: back-callback registration,
 * VPN consent, the installed-apps permission, and the notification channel.
 */
package com.pridatra.fastconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import host.AppHost;
import host.DartSide;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String VPN = "com.pridatra.fastconnect/vpn";

    @Test
    public void frameworkBackIsRegisteredOnceAndSurvivesRecreation() {
        AppHost host = AppHost.launch();
        host.dart.receive("flutter/navigation");
        // Sending true twice must register the framework back callback only once. The counts below
        // prove it: the dispatcher holds 2 callbacks while it is on and 1 once it is turned off.
        host.dart.call("flutter/platform", "SystemNavigator.setFrameworkHandlesBack", true);
        host.dart.call("flutter/platform", "SystemNavigator.setFrameworkHandlesBack", true);
        host.recreate();
        // The activity's dispatcher wraps an inner one whose private callback map is read by
        // reflection. It is read after recreation, so the callback must be registered again on the
        // new activity.
        Object dispatcher = ReflectionHelpers.getField(host.activity().getOnBackInvokedDispatcher(), "mActualDispatcher");
        assertEquals(2, ReflectionHelpers.<Map<?, ?>>getField(dispatcher, "mAllCallbacks").size());
        host.back();
        // While the framework handles back, one press reaches Dart as exactly one popRoute call.
        assertEquals(Arrays.asList("popRoute"), Arrays.asList(host.dart.events("flutter/navigation").stream()
                .map(call -> ((io.flutter.plugin.common.MethodCall) call).method).toArray()));
        host.dart.call("flutter/platform", "SystemNavigator.setFrameworkHandlesBack", false);
        assertEquals(1, ReflectionHelpers.<Map<?, ?>>getField(dispatcher, "mAllCallbacks").size());
        // Once the framework no longer handles back, a press is not sent to Dart, so the event
        // count stays at 1.
        host.back();
        assertEquals(1, host.dart.events("flutter/navigation").size());
    }

    @Test
    public void vpnConsentResultAnswersThePendingCallOnce() {
        // Consent is reported as not yet given, so the request has to wait for the consent
        // screen's result.
        AppHost.consent(false);
        AppHost host = AppHost.launch();
        DartSide.Reply reply = host.dart.call(VPN, "requestVpnPermission", null);
        host.settle();
        assertFalse(reply.done);
        // The pending reply must outlive recreation of the activity and be answered by the result
        // delivered to the new one.
        host.recreate();
        assertFalse(reply.done);
        // Result code -1 is Activity.RESULT_OK. The call answers true, and the handler's pending
        // result is cleared so it cannot be answered again.
        host.activityResult(100, -1, null);
        assertEquals(true, reply.value());
        assertEquals(null, host.app.channelHandler.getPendingResult());

        DartSide.Reply closed = host.dart.call(VPN, "requestVpnPermission", null);
        host.settle();
        // Closing the host while a request is still pending answers it false, so Dart is not left
        // waiting.
        host.close();
        assertEquals(false, closed.value());
    }

    @Test
    public void installedAppsPermissionResultAnswersGrantedOrDenied() {
        AppHost host = AppHost.launch();
        DartSide.Reply denied = host.dart.call(VPN, "requestInstalledAppsPermission", null);
        host.settle();
        // The second request is served after the first is answered, so an answered request frees
        // the slot. A false result maps to "denied" and a true one to "granted".
        host.permissionResult(7301, false);
        assertEquals("denied", denied.value());
        DartSide.Reply granted = host.dart.call(VPN, "requestInstalledAppsPermission", null);
        host.settle();
        host.permissionResult(7301, true);
        assertEquals("granted", granted.value());
    }

    @Test
    public void resumeCreatesTheVpnNotificationChannel() {
        AppHost host = AppHost.launch();
        // Reaching resume on launch is enough to create this channel; no VPN has to be started.
        NotificationChannel channel = host.app.getSystemService(NotificationManager.class)
                .getNotificationChannel("superpanda_vpn_channel");
        assertNotNull(channel);
        assertEquals("Notification channel for VPN service", channel.getDescription());
    }
}
