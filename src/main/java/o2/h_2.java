package o2;

import android.content.Context;
import android.content.SharedPreferences;

import p2.e_2;

/** Key cipher of algorithm b; h() deletes its key. */
public final class h_2 {
    public final SharedPreferences a;
    public final String b;

    public h_2(Context context, String b) {
        this.a = context.getSharedPreferences(e_2.KEYS, Context.MODE_PRIVATE);
        this.b = b;
    }

    public void h() {
        if (!a.contains(b)) {
            throw new IllegalStateException("No key " + b);
        }
        a.edit().remove(b).commit();
    }
}
