/*
 * Removes the key preference entry named after an algorithm from the shared key preferences file.
 */
package app.securestorage;

import android.content.Context;
import android.content.SharedPreferences;

/** Key cipher of an algorithm; deleteKey() deletes its key. */
public final class KeyCipher {
    public final SharedPreferences keyPreferences;
    public final String algorithm;

    public KeyCipher(Context context, String algorithm) {
        this.keyPreferences = context.getSharedPreferences(StorageCipher.KEYS, Context.MODE_PRIVATE);
        this.algorithm = algorithm;
    }

    public void deleteKey() {
        // An absent entry throws IllegalStateException instead of passing silently. commit writes
        // to disk before returning.
        if (!keyPreferences.contains(algorithm)) {
            throw new IllegalStateException("No key " + algorithm);
        }
        keyPreferences.edit().remove(algorithm).commit();
    }
}
