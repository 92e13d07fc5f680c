/*
 * Drives CustomTabsServiceProxy against a recording stub of the browser service and checks the
 * flat list of what each call delivered: a call code followed by its arguments, in call order. The
 * first test checks each method's code, argument order and return value. The second checks that a
 * bad session, a wrong element type and a missing remote reach the caller as exceptions or error
 * codes, and that the bad list sends nothing.
 */
package app.customtabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.ICustomTabsService;

import callbacks.CustomTabsCallback;
import callbacks.EngagementSignalsCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomTabsServiceProxyTest {
    private final ICustomTabsService.Stub browser = new ICustomTabsService.Stub();
    private final CustomTabsServiceProxy proxy = new CustomTabsServiceProxy();
    private final CustomTabsCallback session = new CustomTabsCallback();
    private final Uri uri = Uri.parse("https://example.com/page");
    private final Bundle extras = new Bundle();

    {
        // Set in an instance initializer so every test starts with the proxy wired to a fresh
        // stub.
        proxy.remote = browser;
        extras.putString("k", "v");
    }

    private List<Object> received() {
        List<Object> out = new ArrayList<>();
        for (Object o : browser.received) {
            // Bundles are shown by their "k" value and lists by their size, so the expected list
            // compares by content rather than by identity.
            out.add(o instanceof Bundle ? "bundle " + ((Bundle) o).getString("k") : o instanceof List ? ((List<?>) o).size() + " others" : o);
        }
        return out;
    }

    @Test
    public void eachCallSendsItsArgumentsInOrderWithItsCode() throws Exception {
        EngagementSignalsCallback related = new EngagementSignalsCallback();
        assertTrue(proxy.warmup());
        assertFalse(proxy.requestPostMessageChannel(session, uri));
        assertTrue(proxy.newSession(session));
        assertTrue(proxy.mayLaunchUrl(session, uri, null, Collections.singletonList(extras)));
        assertTrue(proxy.requestPostMessageChannelWithExtras(session, uri, extras));
        assertTrue(proxy.updateVisuals(session, extras));
        assertTrue(proxy.isEngagementSignalsApiAvailable(session, null));
        assertEquals(0, proxy.postMessage(session, "hello", extras));
        assertTrue(proxy.validateRelationship(session, 5, uri, extras));
        assertTrue(proxy.setEngagementSignalsCallback(session, related, extras));
        // Each group starts with the call's code: warmup sends 2 and 0L, and mayLaunchUrl sends 4,
        // session, uri, null and its one-bundle list.
        assertEquals(Arrays.asList(2, 0L, 7, session, uri, 3, session, 4, session, uri, null, "1 others",
                11, session, uri, "bundle v", 6, session, "bundle v", 13, session, null, 8, session, "hello", "bundle v",
                9, session, 5, uri, "bundle v", 14, session, related, "bundle v"), received());
    }

    @Test
    public void remoteErrorsAndBadArgumentsReachTheCaller() throws Exception {
        // A fresh session callback gets -1 back from postMessage rather than an exception.
        assertEquals(-1, proxy.postMessage(new CustomTabsCallback(), "hello", null));
        assertEquals("No session callback", assertThrows(SecurityException.class, () -> proxy.newSession(null)).getMessage());
        browser.received.clear();
        // A list holding a String fails with ClassCastException, and nothing at all reaches the
        // browser.
        assertThrows(ClassCastException.class, () -> proxy.mayLaunchUrl(session, uri, null, Collections.singletonList("x")));
        assertTrue(browser.received.isEmpty());
        proxy.remote = null;
        // With no remote, warmup throws NullPointerException instead of returning false.
        assertThrows(NullPointerException.class, proxy::warmup);
    }
}
