/*
 * Tests FontLoader's synchronous loading against the system fonts provider. A loaded typeface is
 * cached under a key built from each entry's id and the style. Failures come back as result codes,
 * with no typeface and no cache entry. A font entry names a provider authority, a package, a query
 * and certificate bytes; entry() fills in the system authority, this app's package and an empty
 * certificate list. The last test checks the executor used for background loads.
 */
package app.fonts;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Process;

import fontprovider.SystemFontsProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FontLoaderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();

    private FontEntry entry(String query) {
        return new FontEntry(FontEntry.SYSTEM_FONTS_AUTHORITY, context.getPackageName(), query, Collections.emptyList());
    }

    private FontSyncResult load(int style, FontEntry... entries) {
        List<FontEntry> list = Arrays.asList(entries);
        // The key is built from the same style and entries, so repeated loads of the same request
        // can hit the cache.
        return FontLoader.getFontSync(FontLoader.createCacheKey(style, list), context, list, style);
    }

    @Test
    public void loadsProviderFontsAndCachesThem() {
        FontSyncResult first = load(Typeface.BOLD, entry("DejaVuSans"));
        assertEquals(0, first.resultCode);
        assertNotNull(first.typeface);
        // A second load with the same key returns the very same Typeface object, so it came from
        // the cache.
        assertSame(first.typeface, load(Typeface.BOLD, entry("DejaVuSans")).typeface);
        FontSyncResult fallback = load(Typeface.NORMAL, entry("DejaVuSerif"), entry("DejaVuSansMono"));
        assertNotNull(fallback.typeface);
        assertNotNull(FontLoader.fontCache.get(FontLoader.createCacheKey(Typeface.NORMAL,
                Arrays.asList(entry("DejaVuSerif"), entry("DejaVuSansMono")))));
    }

    @Test
    public void cacheKeyJoinsIdAndStyle() {
        FontEntry a = entry("a"), b = entry("b");
        // Each entry contributes its id, a dash and the style, joined by semicolons. With style 2,
        // entries a and b give "<id of a>-2;<id of b>-2", and an empty list gives an empty key.
        assertEquals(a.id + "-2;" + b.id + "-2", FontLoader.createCacheKey(2, Arrays.asList(a, b)));
        assertEquals("", FontLoader.createCacheKey(0, Collections.emptyList()));
    }

    @Test
    public void resultCodes() throws Exception {
        // An unknown authority and a package other than the one tested both give -1. Certificates
        // that do not match give -2, an unknown family gives 1 and a blank query gives 3.
        assertEquals(-1, load(0, new FontEntry("no.such.fonts", context.getPackageName(), "DejaVuSans", Collections.emptyList())).resultCode);
        assertEquals(-1, load(0, new FontEntry(FontEntry.SYSTEM_FONTS_AUTHORITY, "other.app", "DejaVuSans", Collections.emptyList())).resultCode);
        assertEquals(-2, load(0, new FontEntry(FontEntry.SYSTEM_FONTS_AUTHORITY, context.getPackageName(), "DejaVuSans",
                Collections.singletonList(new byte[] {1, 2, 3}))).resultCode);
        assertEquals(1, load(0, entry("NoSuchFamily")).resultCode);
        assertEquals(3, load(0, entry(" ")).resultCode);

        File root = SystemFontsProvider.root;
        // Pointing the provider root at the temp folder makes Gone.ttf visible by name, while its
        // dangling link cannot be read. That yields -3, no typeface and nothing cached.
        Files.createSymbolicLink(tmp.getRoot().toPath().resolve("Gone.ttf"), tmp.getRoot().toPath().resolve("missing"));
        SystemFontsProvider.root = tmp.getRoot();
        try {
            FontSyncResult gone = load(0, entry("Gone"));
            assertEquals(-3, gone.resultCode);
            assertNull(gone.typeface);
            assertNull(FontLoader.fontCache.get(FontLoader.createCacheKey(0, Collections.singletonList(entry("Gone")))));
        } finally {
            SystemFontsProvider.root = root;
        }
    }

    @Test
    public void executorRunsOneBackgroundFontThread() throws Exception {
        // The task reads the worker thread's name and priority from inside the executor.
        String[] seen = FontLoader.executor.submit(() -> new String[] {Thread.currentThread().getName(),
                String.valueOf(Process.getThreadPriority(Process.myTid()))}).get();
        assertArrayEquals(new String[] {"fonts-androidx", "10"}, seen);
        // The pool never grows beyond one thread.
        assertEquals(1, FontLoader.executor.getMaximumPoolSize());
    }
}
