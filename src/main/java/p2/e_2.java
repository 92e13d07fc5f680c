package p2;

import android.content.Context;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/** Storage cipher: AES/GCM under key b, whose wrapped form is kept in the key preferences as a. */
public final class e_2 {
    public static final String KEYS = "FlutterSecureStorageKeys";
    public final String a;
    public final SecretKey b;

    public e_2(String a, SecretKey b) {
        this.a = a;
        this.b = b;
    }

    public byte[] e(byte[] data) throws GeneralSecurityException {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, b, new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(data);
        byte[] out = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return out;
    }

    public void d(Context context) {
        context.getSharedPreferences(KEYS, Context.MODE_PRIVATE).edit().remove(a).commit();
    }
}
