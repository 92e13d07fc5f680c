/*
 * One shared instance whose public map stores keyset objects by name.
 */
package app.keyset;

import java.util.HashMap;
import java.util.Map;

public final class KeysetRegistry {
    public static final KeysetRegistry INSTANCE = new KeysetRegistry();
    public final Map<String, Object> keysets = new HashMap<>();
}
