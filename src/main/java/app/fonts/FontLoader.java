/*
 * Loads a Typeface for a list of font entries and a style, and keeps results in a 16-entry LRU
 * cache keyed by createCacheKey. getFontSync checks the cache and then resolves the entries
 * through FontFamilyResolver. It folds the fetch status and the per-font codes into one result
 * code, and builds and caches a Typeface only when that code is 0. The shared executor is also
 * exposed for background work.
 */
package app.fonts;

import cache.PendingRequestMap;
import cache.TypefaceLruCache;

import core.TraceHelper;

import shared.FontQueryResult;

import typeface.TypefaceCompatHolder;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Process;
import android.os.Trace;

import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class FontLoader {

    static final int BACKGROUND_THREAD_PRIORITY = Process.THREAD_PRIORITY_BACKGROUND;
    private static final int MAX_CACHE_SIZE = 16;
    private static final long BACKGROUND_THREAD_KEEP_ALIVE_TIME_MS = 10_000L;

    public static final TypefaceLruCache fontCache = new TypefaceLruCache(MAX_CACHE_SIZE);

    public static final ThreadPoolExecutor executor;

    static {
        FontThreadFactory threadFactory = new FontThreadFactory();
        // With zero core threads and an unbounded queue, a thread starts only when none is
        // running, so tasks run one after another on at most one thread, which ends after 10
        // seconds idle.
        ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(0, 1, BACKGROUND_THREAD_KEEP_ALIVE_TIME_MS,
                TimeUnit.MILLISECONDS, new LinkedBlockingDeque<>(), threadFactory);
        poolExecutor.allowCoreThreadTimeOut(true);
        executor = poolExecutor;
    }

    public static final Object lock = new Object();

    public static final PendingRequestMap pendingRequests = new PendingRequestMap(0);

    /**
     * Joins id-style pairs with ";": ids a and b with style 2 give "a-2;b-2". Entry order and
     * style both change the key.
     */
    public static String createCacheKey(int style, List fontEntryList) {
        StringBuilder keyBuilder = new StringBuilder();
        for (int i = 0; i < fontEntryList.size(); i++) {
            FontEntry fontEntry = (FontEntry) fontEntryList.get(i);
            keyBuilder.append(fontEntry.id);
            keyBuilder.append("-");
            keyBuilder.append(style);
            if (i < fontEntryList.size() - 1) {
                keyBuilder.append(";");
            }
        }
        return keyBuilder.toString();
    }

    public static FontSyncResult getFontSync(String key, Context context, List fontEntryList, int style) {
        Trace.beginSection(TraceHelper.sectionName("getFontSync"));
        try {
            // A cache hit returns without resolving, so later calls with the same key reuse one
            // Typeface.
            Typeface cachedTypeface = fontCache.get(key);
            if (cachedTypeface != null) {
                return new FontSyncResult(cachedTypeface);
            }

            FontQueryResult familyResult;
            try {
                familyResult = FontFamilyResolver.resolve(context, fontEntryList);
            } catch (PackageManager.NameNotFoundException e) {
                // A NameNotFoundException while resolving maps to result code -1.
                return new FontSyncResult(-1);
            }

            List<FontInfo[]> fontSets = (List<FontInfo[]>) familyResult.fonts;
            int status = familyResult.status;
            // Folds the fetch status and the per-font result codes into one result code.
            int resultCode;
            if (status == 0) {
                FontInfo[] fontInfos = fontSets.get(0);
                // Only the first font set's codes are checked. The first nonzero code wins, passed
                // through if positive and turned into -3 if negative, so codes [0, 2, -1] give 2.
                // A null or empty first set gives 1.
                if (fontInfos != null && fontInfos.length != 0) {
                    resultCode = 0;
                    for (FontInfo fontInfo : fontInfos) {
                        int fontResultCode = fontInfo.resultCode;
                        if (fontResultCode != 0) {
                            resultCode = fontResultCode < 0 ? -3 : fontResultCode;

                            break;
                        }
                    }
                } else {
                    resultCode = 1;
                }
            } else if (status == 1) {
                resultCode = -2;
            } else {
                resultCode = -3;
            }

            if (resultCode != 0) {
                return new FontSyncResult(resultCode);
            }

            Typeface resolvedTypeface;
            // Several font sets are combined into one fallback Typeface only on API 29 and later;
            // otherwise only the first set is used.
            if (fontSets.size() > 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Trace.beginSection(TraceHelper.sectionName("TypefaceCompat.createFromFontInfoWithFallback"));
                try {
                    resolvedTypeface = TypefaceCompatHolder.impl.createFromFontInfoWithFallback(context, fontSets, style);
                } finally {
                    Trace.endSection();
                }
            } else {
                FontInfo[] fontInfoArray = fontSets.get(0);

                Trace.beginSection(TraceHelper.sectionName("TypefaceCompat.createFromFontInfo"));
                try {
                    resolvedTypeface = TypefaceCompatHolder.impl.createFromFontInfo(context, fontInfoArray, style);
                } finally {
                    Trace.endSection();
                }
            }

            // Only a non-null Typeface is cached; a null one yields -3, and the next call with
            // this key resolves again.
            if (resolvedTypeface != null) {
                fontCache.put(key, resolvedTypeface);
                return new FontSyncResult(resolvedTypeface);
            }

            return new FontSyncResult(-3);
        } finally {
            // Closes the getFontSync trace section on every return path, including the cache hit
            // and the error returns.
            Trace.endSection();
        }
    }

}
