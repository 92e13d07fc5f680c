/*
 * Calls AppHelpers' static helpers under Robolectric and pins their exact results and messages.
 * Each test builds real Android or JDK objects (parcels, cursors, sockets, key stores, views,
 * readers, coroutine scopes) and compares what comes back, so a change in wording, number or order
 * fails here. Tests that set global state set it themselves; cursorColumns puts SDK_INT back to 35
 * afterwards.
 */
package app.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.database.MatrixCursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.widget.LinearLayout;
import android.widget.TextView;
import org.robolectric.RuntimeEnvironment;
import app.collections.MapBuilder;
import app.coroutines.CompletedExceptionally;
import app.coroutines.ScopeCoroutine;
import app.keyset.KeysetReader;
import app.keyset.KeysetRegistry;
import com.google.android.gms.internal.play_billing.F1;
import de.blinkt.openvpn.api.ExternalCertificateProviderService;
import host.AppHost;
import io.flutter.embedding.engine.FlutterEngine;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;

import android.security.keystore2.HostKeyStoreProvider;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import tasks.TaskSignal;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import kotlin.coroutines.EmptyCoroutineContext;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrace;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppHelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each int takes 4 bytes; rewinding to position 0 makes the first read start at the first int
     * written.
     */
    private static Parcel object(int... ints) {
        Parcel p = Parcel.obtain();
        for (int i : ints) p.writeInt(i);
        p.setDataPosition(0);
        return p;
    }

    /**
     * The message must begin with the given text and also carry the parcel position that the
     * helper appends.
     */
    private static void assertParse(String message, ThrowingRunnable read) {
        String m = assertThrows(ParcelParseException.class, read).getMessage();
        assertTrue(m, m.startsWith(message) && m.contains("Parcel: pos="));
    }

    @Test
    public void safeParcelFields() {
        // After the two header ints the position is 8, and 8 + 24 gives the end of 32 below, which
        // covers three fields of one header int plus one 4-byte value each.
        Parcel p = object(0xFFFF4F45, 24, (4 << 16) | 2, 7, (4 << 16) | 3, 1, (4 << 16) | 9, 5);
        int end = AppHelpers.readHeaderEnd(p);
        assertEquals(32, end);
        // The header int is read by the test and passed in; its high 16 bits carry the size (4
        // here), as the 8 << 16 case below reports size 8.
        assertEquals(7, AppHelpers.readInt(p, p.readInt()));
        assertTrue(AppHelpers.readBoolean(p, p.readInt()));
        AppHelpers.skipField(p, p.readInt());
        AppHelpers.checkNoOverread(p, end);

        Parcel w = Parcel.obtain();
        // A null is written before the bundle, and reading back gives null first, then the bundle
        // with its entry.
        AppHelpers.writeParcelable(w, null);
        Bundle b = new Bundle();
        b.putString("k", "v");
        AppHelpers.writeParcelable(w, b);
        w.setDataPosition(0);
        assertNull(w.readTypedObject(Bundle.CREATOR));
        assertEquals("v", w.readTypedObject(Bundle.CREATOR).getString("k"));
    }

    @Test
    public void safeParcelErrors() {
        assertParse("Expected object header. Got 0x1234", () -> AppHelpers.readHeaderEnd(object(0x1234)));
        // With the size in the header int itself, the start is 4 (just past it) and the end 4 +
        // 100 = 104, beyond the 4-byte parcel.
        assertParse("Size read is invalid start=4 end=104", () -> AppHelpers.readHeaderEnd(object((100 << 16) | 0x4F45)));
        assertParse("Expected size 4 got 8 (0x8)", () -> AppHelpers.readInt(object(), 8 << 16));
        Parcel p = object(1, 2, 3);
        // Position 8 is past an allowed end of 4, so checkNoOverread must fail.
        p.setDataPosition(8);
        assertParse("Overread allowed size end=4", () -> AppHelpers.checkNoOverread(p, 4));
    }

    @Test
    public void cursorColumns() {
        MatrixCursor c = new MatrixCursor(new String[] {"id", "`name`", "t.age"});
        assertEquals(0, AppHelpers.findColumnIndex(c, "id"));
        // Backquotes around a column name still match the bare name.
        assertEquals(1, AppHelpers.findColumnIndex(c, "name"));
        assertEquals(-1, AppHelpers.findColumnIndex(c, "age"));
        // The prefixed "t.age" matches "age" only when SDK_INT is 25, not at the default 35 tested
        // just above.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            assertEquals(2, AppHelpers.findColumnIndex(c, "age"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
        try {
            AppHelpers.getColumnIndexOrThrow(c, "x");
            fail();
        } catch (IllegalArgumentException e) {
            // The message lists every column in cursor order, joined with ", ".
            assertEquals("column 'x' does not exist. Available columns: id, `name`, t.age", e.getMessage());
        }
        c.close();
    }

    @Test
    public void nextRunDelay() {
        long none = Long.MAX_VALUE;
        // Identical inputs apart from the sixth argument (0 here, 2 next) give 5000 and 901000.
        assertEquals(5000, AppHelpers.calculateNextRunDelay(false, 0, 1, 0, 1000, 0, true, 0, 0, 0, 5000));
        assertEquals(901000, AppHelpers.calculateNextRunDelay(false, 0, 1, 0, 1000, 2, true, 0, 0, 0, 5000));
        // The expected values are 1000 + 3 × 30000 here, 1000 + 30000 × 4 on the next line, and
        // 18000000 + 1000 for 20 on the line after.
        assertEquals(91000, AppHelpers.calculateNextRunDelay(true, 3, 2, 30000, 1000, 0, false, 0, 0, 0, none));
        assertEquals(121000, AppHelpers.calculateNextRunDelay(true, 3, 1, 30000, 1000, 0, false, 0, 0, 0, none));
        assertEquals(18001000, AppHelpers.calculateNextRunDelay(true, 20, 1, 30000, 1000, 0, false, 0, 0, 0, none));
        assertEquals(1000 + 50 + 600 - 200, AppHelpers.calculateNextRunDelay(false, 0, 1, 0, 1000, 0, true, 50, 200, 600, none));
        assertEquals(1600, AppHelpers.calculateNextRunDelay(false, 0, 1, 0, 1000, 1, true, 50, 200, 600, none));
        assertEquals(1050, AppHelpers.calculateNextRunDelay(false, 0, 1, 0, 1000, 0, false, 50, 0, 0, none));
        // A -1 in the fifth position gives the none value back rather than a delay.
        assertEquals(none, AppHelpers.calculateNextRunDelay(false, 0, 1, 0, -1, 0, false, 50, 0, 0, none));
    }

    @Test
    public void connectionOwners() throws Exception {
        // The test process's own uid on Linux, registered below as owning com.owner, since these
        // local sockets belong to it.
        int uid = (Integer) Files.getAttribute(Paths.get("/proc/self"), "unix:uid");
        shadowOf(app.getPackageManager()).setPackagesForUid(uid, "com.owner");
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
             DatagramSocket udp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // The uppercase "TCP" pair and the UDP pair with its local port both resolve to the
            // owner; a TCP pair with no socket and an entry that is not a map each give uid -1
            // with no packages, not an exception.
            ArrayList<Object> owners = AppHelpers.inspectConnectionOwners(app, Arrays.asList(
                    conn("TCP", client.getLocalPort(), server.getLocalPort()), conn("udp", udp.getLocalPort(), 53),
                    conn("tcp", server.getLocalPort() + 1, 443), "not a pair"));
            Map<String, Object> owner = new HashMap<>();
            owner.put("uid", uid);
            owner.put("packages", Arrays.asList("com.owner"));
            Map<String, Object> none = new HashMap<>();
            none.put("uid", -1);
            none.put("packages", new ArrayList<>());
            assertEquals(Arrays.asList(owner, owner, none, none), owners);
        }
    }

    private static Map<String, Object> conn(String proto, int srcPort, int dstPort) {
        Map<String, Object> pair = new HashMap<>();
        pair.put("proto", proto);
        pair.put("srcIp", "127.0.0.1");
        pair.put("srcPort", srcPort);
        pair.put("dstIp", "127.0.0.1");
        pair.put("dstPort", dstPort);
        return pair;
    }

    @Test
    public void aesKeyIsKeptInKeyStore() throws Exception {
        // Registers the provider so the "AndroidKeyStore" lookup below finds a store on the host.
        HostKeyStoreProvider.install();
        AppHelpers.generateAesKey("helpers-key");
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        Key key = store.getKey("helpers-key", null);
        assertEquals("AES", key.getAlgorithm());
        // 32 encoded bytes means a 256-bit key.
        assertEquals(32, key.getEncoded().length);
    }

    @Test
    public void certificateSigning() throws Exception {
        AppHost host = AppHost.launch();
        int bound = shadowOf(app).getBoundServiceConnections().size();
        byte[] data = "digest".getBytes();
        // Run on a worker thread: the direct call below shows that binding from this thread
        // throws.
        FutureTask<byte[]> task = new FutureTask<>(() -> AppHelpers.encryptWithCertificate(app, data));
        new Thread(task).start();
        // Idling the main looper while waiting delivers the service connection callbacks the
        // worker waits on.
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        Signature verify = Signature.getInstance("NONEwithRSA");
        // The signature must verify with NONEwithRSA under the certificate service's public key.
        verify.initVerify(ExternalCertificateProviderService.KEY.getPublic());
        verify.update(data);
        assertTrue(verify.verify(task.get()));
        host.settle();
        // After settling, the bound connection count is back to the count before, so the helper
        // unbinds once done.
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
        try {
            AppHelpers.bindCertificateService(app);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("calling this from your main thread can lead to deadlock", e.getMessage());
        }
    }

    @Test
    public void keysetLookup() throws Exception {
        KeysetReader reader = new KeysetReader();
        KeysetRegistry.INSTANCE.keysets.put("prefs", reader);
        // The handle must carry the very reader registered under that name, not a copy.
        assertSame(reader, AppHelpers.getKeysetHandle("prefs").reader);
        try {
            AppHelpers.getKeysetHandle("missing");
            fail();
        } catch (GeneralSecurityException e) {
            assertEquals("Name missing does not exist", e.getMessage());
        }
    }

    @Test
    public void windowViewsAndActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlutterEngine engine = new FlutterEngine(app);
        // The activity is wrapped in a ContextWrapper, and the engine still gets the activity's
        // width and density.
        AppHelpers.updateWindowMetrics(new ContextWrapper(activity), engine);
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, engine.getFlutterJNI().displayWidth, 0);
        assertEquals(activity.getResources().getDisplayMetrics().density, engine.getFlutterJNI().displayDensity, 0);
        // The application context is not an activity, so no activity is found.
        assertNull(AppHelpers.findActivity(app));

        LinearLayout root = new LinearLayout(activity);
        root.addView(new LinearLayout(activity));
        ((LinearLayout) root.getChildAt(0)).addView(new TextView(activity));
        // The TextView sits two levels down, so the search must go into nested groups; a predicate
        // that never matches gives false.
        assertTrue(AppHelpers.findViewRecursive(root, v -> v instanceof TextView));
        assertFalse(AppHelpers.findViewRecursive(root, v -> false));
    }

    @Test
    public void readers() throws IOException {
        // Line breaks are kept, including the trailing one.
        assertEquals("a\nb\n", AppHelpers.readAll(new BufferedReader(new StringReader("a\nb\n"))));
        List<String> lines = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new StringReader("a\nb"));
        AppHelpers.forEachLine(reader, line -> {
            lines.add(line);
            return kotlin.Unit.INSTANCE;
        });
        assertEquals(Arrays.asList("a", "b"), lines);
        // After forEachLine the reader is closed, so another read throws.
        assertThrows(IOException.class, reader::read);
    }

    @Test
    public void smallHelpers() {
        // The three entries are the exception's toString, its simple class name, and a line naming
        // the cause and stack trace.
        ArrayList<String> details = AppHelpers.exceptionDetails(new IllegalStateException("bad", new IOException("io")));
        assertEquals("java.lang.IllegalStateException: bad", details.get(0));
        assertEquals("IllegalStateException", details.get(1));
        assertTrue(details.get(2).startsWith("Cause: java.io.IOException: io, Stacktrace: java.lang.IllegalStateException: bad"));
        assertEquals(Arrays.asList("x"), AppHelpers.singletonListOf("x"));
        NullPointerException npe = assertThrows(NullPointerException.class,
                () -> AppHelpers.checkNotNullElements(2, new Object[] {"a", null, null}));
        assertEquals("at index 1", npe.getMessage());

        AtomicReferenceFieldUpdater<F1, Object> updater = AtomicReferenceFieldUpdater.newUpdater(F1.class, Object.class, "a");
        F1 target = new F1();
        assertTrue(AppHelpers.compareAndSetLoop(updater, target, null, "x"));
        // The second swap expects null but finds "x", so it returns false instead of retrying
        // without end, and the field keeps "x".
        assertFalse(AppHelpers.compareAndSetLoop(updater, target, null, "y"));
        assertEquals("x", target.a);

        MapBuilder map = new MapBuilder();
        // An empty builder yields the shared EMPTY instance; a filled one comes back as itself,
        // marked read-only.
        assertSame(MapBuilder.EMPTY, AppHelpers.finishIfPending(map));
        map = new MapBuilder();
        map.put("k", "v");
        assertSame(map, AppHelpers.finishIfPending(map));
        assertTrue(map.isReadOnly);
    }

    @Test
    public void coroutineBlockAndTracedTask() {
        ScopeCoroutine scope = new ScopeCoroutine(EmptyCoroutineContext.INSTANCE);
        // The block's result is returned and also left as the scope's state.
        assertEquals("done", AppHelpers.runCoroutineBlock(scope, scope, (receiver, completion) -> "done"));
        assertEquals("done", scope.state);
        ScopeCoroutine failing = new ScopeCoroutine(EmptyCoroutineContext.INSTANCE);
        RuntimeException error = new RuntimeException("x");
        assertSame(error, assertThrows(RuntimeException.class,
                () -> AppHelpers.runCoroutineBlock(failing, failing, (r, c) -> { throw error; })));
        // A throwing block rethrows the same exception and leaves it wrapped in
        // CompletedExceptionally as the scope's state.
        assertSame(error, ((CompletedExceptionally) failing.state).cause);

        TaskSignal signal = new TaskSignal(0);
        String[] section = new String[1];
        // With Runnable::run the task runs inline, so the current trace section can be read inside
        // it; the signal itself is returned.
        assertSame(signal, AppHelpers.runTraced(signal, "helpers-trace", Runnable::run, () -> section[0] = ShadowTrace.getCurrentSections().peekLast()));
        assertEquals(1, signal.state);
        assertEquals("helpers-trace", section[0]);
        RuntimeException boom = new RuntimeException("boom");
        AppHelpers.runTraced(signal, "helpers-trace", Runnable::run, () -> { throw boom; });
        // A failing task moves the state to 2 and keeps the thrown exception as the failure.
        assertEquals(2, signal.state);
        assertSame(boom, signal.failure);
    }
}
