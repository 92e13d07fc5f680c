/*
 * Tests the flutter_vpn channel. It prepares VPN consent, passes an IKEv2 profile to the
 * strongSwan VpnStateService, and streams the service's states as numbers. Each test sets consent
 * before launching, calls the channel through host.dart, and reads the sent profile back from the
 * plugin's vpnService.
 */
package app.vpn2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import host.AppHost;
import host.DartSide;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.strongswan.android.logic.VpnStateService;

@RunWith(RobolectricTestRunner.class)
public class FlutterVpnPluginTest {
    private static final String VPN = "flutter_vpn";

    /**
     * A base profile with one disallowed app; tests add a port or allowed apps where they need
     * them.
     */
    private static Map<String, Object> profile(String password) {
        Map<String, Object> args = new HashMap<>();
        args.put("Name", "office");
        args.put("Server", "localhost");
        args.put("Username", "user");
        args.put("Password", password);
        args.put("MTU", 1400);
        args.put("disallowedApps", new ArrayList<>(Arrays.asList("com.example.bank")));
        return args;
    }

    private static VpnStateService service(AppHost host) {
        return ((FlutterVpnPlugin) host.app.mainEngine.getPlugins().get(FlutterVpnPlugin.class)).vpnService;
    }

    @Test
    public void prepareAnswersEachConsentResultOnce() {
        AppHost.consent(false);
        AppHost host = AppHost.launch();
        // prepared only reports consent, while prepare with consent missing waits for the activity
        // result before replying.
        assertEquals(false, host.dart.call(VPN, "prepared", null).value());
        DartSide.Reply granted = host.dart.call(VPN, "prepare", null);
        host.settle();
        host.activityResult(0, -1, null);
        // Result -1 answers the pending prepare with true. The later result 0 answers only the new
        // call, with false, and the earlier reply still holds true.
        assertEquals(true, granted.value());
        DartSide.Reply refused = host.dart.call(VPN, "prepare", null);
        host.settle();
        host.activityResult(0, 0, null);
        assertEquals(false, refused.value());
        assertEquals(true, granted.value());
        AppHost.consent(true);
        assertEquals(true, host.dart.call(VPN, "prepared", null).value());
        // With consent already granted, prepare answers true at once.
        assertEquals(true, host.dart.call(VPN, "prepare", null).value());
    }

    @Test
    public void connectHandsTheProfileToTheServiceAndStreamsItsStates() {
        AppHost.consent(true);
        AppHost host = AppHost.launch();
        host.dart.listen("flutter_vpn_states", null);
        Map<String, Object> args = profile("secret");
        args.put("Port", 4500);
        args.put("allowedApps", new ArrayList<>(Arrays.asList("com.example.mail")));
        assertEquals(true, host.dart.call(VPN, "connect", args).value());
        host.settle();
        Bundle sent = service(host).getProfile();
        // The service gets type ikev2-eap, the given port, and include mode with the allowed apps,
        // even though disallowedApps is also present.
        assertEquals("ikev2-eap", sent.getString("VpnType"));
        assertEquals(4500, sent.getInt("Port"));
        assertEquals("include", sent.getString("appMode"));
        assertEquals(Arrays.asList("com.example.mail"), sent.getStringArrayList("selectedApps"));
        assertEquals(2, host.dart.call(VPN, "getCurrentState", null).value());
        assertTrue(host.dart.call(VPN, "disconnect", null).isSuccess());
        host.settle();
        // States stream as numbers: 1, 2 and 3, then 0 after disconnect. getCurrentState read 2
        // while connected, and the error state ends at 0.
        assertEquals(Arrays.asList(1, 2, 3, 0), host.dart.events("flutter_vpn_states"));
        assertEquals(0, host.dart.call(VPN, "getCharonErrorState", null).value());
    }

    @Test
    public void noConsentAndErrorStatesAnswerFalseAndFour() {
        AppHost.consent(false);
        AppHost host = AppHost.launch();
        // Without consent, connect answers false and no profile reaches the service.
        assertEquals(false, host.dart.call(VPN, "connect", profile("secret")).value());
        assertNull(service(host).getProfile());
        AppHost.consent(true);
        host.dart.listen("flutter_vpn_states", null);
        // An empty password still reaches the service, in exclude mode since only disallowed apps
        // are given. It ends in state 4 with the PASSWORD_MISSING ordinal as the error state.
        host.dart.call(VPN, "connect", profile(""));
        host.settle();
        assertEquals("exclude", service(host).getProfile().getString("appMode"));
        assertEquals(Arrays.asList(1, 4), host.dart.events("flutter_vpn_states"));
        assertEquals(4, host.dart.call(VPN, "getCurrentState", null).value());
        assertEquals(VpnStateService.ErrorState.PASSWORD_MISSING.ordinal(), host.dart.call(VPN, "getCharonErrorState", null).value());
    }
}
