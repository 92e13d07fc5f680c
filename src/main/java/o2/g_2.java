package o2;

import android.content.Context;
import android.util.Base64;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import p2.e_2;

/** Cipher factory: b is the saved key algorithm, c the current one. */
public final class g_2 {
    public final String b;
    public final String c;

    public g_2(String b, String c) {
        this.b = b;
        this.c = c;
    }

    public boolean a() {
        return !b.equals(c);
    }

    public e_2 d(Context context, Cipher cipher) throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey key = generator.generateKey();
        String name = c + "_storage_key";
        String wrapped = Base64.encodeToString(cipher.doFinal(key.getEncoded()), Base64.NO_WRAP);
        context.getSharedPreferences(e_2.KEYS, Context.MODE_PRIVATE).edit().putString(name, wrapped).commit();
        return new e_2(name, key);
    }

    public h_2 f(Context context) {
        return new h_2(context, b);
    }
}
