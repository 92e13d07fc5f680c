package G0;

import io.flutter.plugin.common.MethodChannel;

/** Answers the result with the value, on the thread that runs it. */
public final class e_2 implements Runnable {
    public final Object a;
    public final int b;
    public final MethodChannel.Result c;

    public e_2(Object a, int b, MethodChannel.Result c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    @Override
    public final void run() {
        c.success(a);
    }
}
