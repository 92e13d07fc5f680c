package core;

import app.fonts.DispatchRunnable;

import io.flutter.plugin.common.MethodChannel;

/** Mode 18: the answer of a ConnectTask started by a DispatchRunnable, sent to its method result. */
public final class SharedState {
    private final Object runnable;

    public SharedState(Object runnable, Object task, Object options, int mode, boolean flag) {
        this.runnable = runnable;
    }

    public void onResult(Object value) {
        ((MethodChannel.Result) ((DispatchRunnable) runnable).callback).success(value);
    }

    public void onError(Exception e) {
        ((DispatchRunnable) runnable).reportError(e);
    }
}
