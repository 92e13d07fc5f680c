/*
 * Encrypts byte arrays with AES-GCM under one secret key. It can also remove that key's stored
 * entry from the shared key preferences file.
 */
package app.securestorage;

import android.content.Context;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Storage cipher: AES/GCM under a key whose wrapped form is kept in the key preferences under keyName. */
public final class StorageCipher {
    public static final String KEYS = "FlutterSecureStorageKeys";
    public final String keyName;
    public final SecretKey key;

    public StorageCipher(String keyName, SecretKey key) {
        this.keyName = keyName;
        this.key = key;
    }

    /**
     * Each call draws a fresh 12-byte IV, because GCM must not reuse an IV under one key, and puts
     * that IV in front of the output. The output is the IV, then the ciphertext, then the 16-byte
     * tag, so n input bytes give 28 + n bytes.
     */
    public byte[] encrypt(byte[] data) throws GeneralSecurityException {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(data);
        byte[] out = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return out;
    }

    public void deleteKey(Context context) {
        // Only the preference entry is removed; the key held in this object still encrypts.
        context.getSharedPreferences(KEYS, Context.MODE_PRIVATE).edit().remove(keyName).commit();
    }
}
