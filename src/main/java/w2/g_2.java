package w2;

import android.content.Context;
import android.content.ServiceConnection;
import v2.d_2;

public final class g_2 implements AutoCloseable {
    private final Context o;
    private final ServiceConnection p;
    public final d_2 q;

    public g_2(Context o, ServiceConnection p, d_2 q) {
        this.o = o;
        this.p = p;
        this.q = q;
    }

    @Override
    public void close() {
        o.unbindService(p);
    }
}
