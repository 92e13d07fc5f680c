package o2;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Map;

import O0.c_2;
import p2.e_2;

/** Secure storage: context b, preferences c, current storage cipher d, cipher factory e, options a_3. */
public final class f_2 {
    public final a_2 a_3;
    public final Context b;
    public final SharedPreferences c;
    public e_2 d;
    public final g_2 e;

    public f_2(Context b, a_2 a_3, g_2 e, e_2 d) {
        this.b = b;
        this.a_3 = a_3;
        this.e = e;
        this.d = d;
        this.c = b.getSharedPreferences(a_3.b, Context.MODE_PRIVATE);
    }

    public static void e(Map<?, ?> data, SharedPreferences prefs, e_2 cipher) throws GeneralSecurityException {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<?, ?> entry : data.entrySet()) {
            byte[] plain = String.valueOf(entry.getValue()).getBytes(StandardCharsets.UTF_8);
            editor.putString(String.valueOf(entry.getKey()), Base64.encodeToString(cipher.e(plain), Base64.NO_WRAP));
        }
        if (!editor.commit()) {
            throw new IllegalStateException("Failed to write re-encrypted data");
        }
    }

    public void z(c_2 markers) {
        String prefix = a_3.c;
        c.edit().putString(prefix + "KeyCipherAlgorithm", markers.a).putString(prefix + "StorageCipherAlgorithm", markers.b).commit();
    }
}
