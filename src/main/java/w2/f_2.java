package w2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import java.util.concurrent.BlockingQueue;
import v2.b_2;
import v2.d_2;

public final class f_2 implements ServiceConnection {
    private final BlockingQueue<d_2> a;

    public f_2(BlockingQueue<d_2> a) {
        this.a = a;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        try {
            a.put(new b_2(service));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
