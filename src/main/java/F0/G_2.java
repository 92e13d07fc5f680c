package F0;

import android.os.Trace;
import androidx.lifecycle.z_2;
import java.util.concurrent.Executor;
import kotlin.jvm.functions.Function0;

public final class G_2 implements Runnable {
    private final Executor a;
    private final m_2 b;
    private final String c;
    private final Function0<Object> d;
    private final z_2 e;

    public G_2(Executor a, m_2 b, String c, Function0<Object> d, z_2 e) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
    }

    @Override
    public void run() {
        a.execute(() -> {
            Trace.beginSection(c);
            try {
                e.a = d.invoke();
                b.a = 1;
            } catch (Throwable t) {
                e.a = t;
                b.b = t;
                b.a = 2;
            } finally {
                Trace.endSection();
            }
        });
    }
}
