/*
 * A least-recently-used typeface cache by string key; maxSize counts entries.
 */
package cache;

import android.graphics.Typeface;
import android.util.LruCache;

public final class TypefaceLruCache extends LruCache<String, Typeface> {
    public TypefaceLruCache(int maxSize) {
        super(maxSize);
    }
}
