package app.vpn3;

import io.flutter.plugin.common.MethodChannel;

/** Answers the result with the value, on the thread that runs it. */
public final class ResultReplyTask implements Runnable {
    public final Object value;
    public final int kind;
    public final MethodChannel.Result result;

    public ResultReplyTask(Object value, int kind, MethodChannel.Result result) {
        this.value = value;
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void run() {
        result.success(value);
    }
}
