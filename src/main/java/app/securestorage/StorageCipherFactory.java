/*
 * Creates storage ciphers under the current key algorithm, and KeyCipher objects for the saved
 * one.
 */
package app.securestorage;

import android.content.Context;
import android.util.Base64;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/** Cipher factory of the saved key algorithm and the current one. */
public final class StorageCipherFactory {
    public final String savedKeyAlgorithm;
    public final String currentKeyAlgorithm;

    public StorageCipherFactory(String savedKeyAlgorithm, String currentKeyAlgorithm) {
        this.savedKeyAlgorithm = savedKeyAlgorithm;
        this.currentKeyAlgorithm = currentKeyAlgorithm;
    }

    public boolean keyAlgorithmChanged() {
        // Throws NullPointerException when no saved algorithm is set.
        return !savedKeyAlgorithm.equals(currentKeyAlgorithm);
    }

    /**
     * The passed cipher must already be initialized for wrapping, since its doFinal encrypts the
     * new key's raw bytes. Each call makes a fresh 256-bit AES key. It stores the wrapped key
     * under the current algorithm name plus _storage_key, replacing any earlier entry; for
     * algorithm X the name is X_storage_key. The returned cipher holds the unwrapped key.
     */
    public StorageCipher createStorageCipher(Context context, Cipher cipher) throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey key = generator.generateKey();
        String name = currentKeyAlgorithm + "_storage_key";
        String wrapped = Base64.encodeToString(cipher.doFinal(key.getEncoded()), Base64.NO_WRAP);
        context.getSharedPreferences(StorageCipher.KEYS, Context.MODE_PRIVATE).edit().putString(name, wrapped).commit();
        return new StorageCipher(name, key);
    }

    public KeyCipher savedKeyCipher(Context context) {
        return new KeyCipher(context, savedKeyAlgorithm);
    }
}
