/*
 * Holds what the secure storage needs and writes encrypted data and algorithm markers into shared
 * preferences. encryptAll encrypts every value with a StorageCipher and stores it in Base64 under
 * its key. saveAlgorithmMarkers records which key and storage algorithms are in use, under the
 * configured prefix.
 */
package app.securestorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;

/** Secure storage: its options, context, preferences, current storage cipher and cipher factory. */
public final class SecureStorage {
    public final StorageOptions options;
    public final Context context;
    public final SharedPreferences preferences;
    public StorageCipher storageCipher;
    public final StorageCipherFactory cipherFactory;

    public SecureStorage(Context context, StorageOptions options, StorageCipherFactory cipherFactory, StorageCipher storageCipher) {
        this.context = context;
        this.options = options;
        this.cipherFactory = cipherFactory;
        this.storageCipher = storageCipher;
        this.preferences = context.getSharedPreferences(options.preferencesName, Context.MODE_PRIVATE);
    }

    /**
     * Keys and values pass through String.valueOf, so a null becomes the text null. All entries go
     * into one editor and are saved in a single commit, and a failed commit throws. Example: value
     * 1 is 1 byte, which encrypts to 29 bytes and 40 Base64 characters.
     */
    public static void encryptAll(Map<?, ?> data, SharedPreferences prefs, StorageCipher cipher) throws GeneralSecurityException {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<?, ?> entry : data.entrySet()) {
            byte[] plain = String.valueOf(entry.getValue()).getBytes(StandardCharsets.UTF_8);
            editor.putString(String.valueOf(entry.getKey()), Base64.encodeToString(cipher.encrypt(plain), Base64.NO_WRAP));
        }
        if (!editor.commit()) {
            throw new IllegalStateException("Failed to write re-encrypted data");
        }
    }

    public void saveAlgorithmMarkers(AlgorithmMarkers markers) {
        String prefix = options.keyPrefix;
        // With prefix P the keys are PKeyCipherAlgorithm and PStorageCipherAlgorithm. backupHeld
        // is not written.
        preferences.edit().putString(prefix + "KeyCipherAlgorithm", markers.keyAlgorithm).putString(prefix + "StorageCipherAlgorithm", markers.storageAlgorithm).commit();
    }
}
