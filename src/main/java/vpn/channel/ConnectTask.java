/*
 * Picks the handler method for the engine and calls onMethodCall directly with the option map as
 * arguments, as a Dart call would. The reply goes to the given SharedState: success goes to
 * onResult, while error and notImplemented become exceptions for onError.
 */
package vpn.channel;

import core.SharedState;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** Starts a connection through the handler's own start call for the engine and reports its answer. */
public final class ConnectTask {
    private final VpnChannelHandler handler;
    private final String engine;

    public ConnectTask(VpnChannelHandler handler, String engine) {
        this.handler = handler;
        this.engine = engine;
    }

    public void start(ConnectOptions options, SharedState state) {
        // Only "sing-box" and "mihomo" are known. Any other name, or null, fails at once without
        // reaching the handler.
        String method = "sing-box".equals(engine) ? "startSingBox" : "mihomo".equals(engine) ? "startMihomo" : null;
        if (method == null) {
            state.onError(new IllegalArgumentException("Unknown engine: " + engine));
            return;
        }
        handler.onMethodCall(new MethodCall(method, options.values), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                state.onResult(result);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                // Error details are dropped; e.g. code "E" with message "m" gives "E: m".
                state.onError(new IllegalStateException(errorCode + ": " + errorMessage));
            }

            @Override
            public void notImplemented() {
                state.onError(new UnsupportedOperationException(method));
            }
        });
    }
}
