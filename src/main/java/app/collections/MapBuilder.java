/*
 * A HashMap whose put refuses changes once isReadOnly is set, and copies size into length after
 * each put. EMPTY is one shared instance, made read-only in the static initializer.
 */
package app.collections;

import java.util.HashMap;

public final class MapBuilder extends HashMap<Object, Object> {
    public static final MapBuilder EMPTY = new MapBuilder();
    public boolean isReadOnly;
    public int length;

    static {
        EMPTY.isReadOnly = true;
    }

    public void checkIsMutable() {
        if (isReadOnly) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public Object put(Object key, Object value) {
        checkIsMutable();
        Object old = super.put(key, value);
        length = size();
        return old;
    }
}
