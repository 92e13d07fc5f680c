package cache;

import java.util.ArrayList;
import java.util.HashMap;

/** Callbacks waiting for a font, by cache key. */
public final class PendingRequestMap extends HashMap<String, ArrayList<Object>> {
    public PendingRequestMap(int capacity) {
        super(capacity);
    }
}
