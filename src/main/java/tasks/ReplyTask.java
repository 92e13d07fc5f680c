package tasks;

import app.fonts.ReplyCallback;

/** Hands a background result to its callback on the thread that runs it. */
public final class ReplyTask implements Runnable {
    private final ReplyCallback callback;
    private final Object value;

    public ReplyTask(ReplyCallback callback, Object value, int kind, boolean flag) {
        this.callback = callback;
        this.value = value;
    }

    @Override
    public void run() {
        callback.accept(value);
    }
}
