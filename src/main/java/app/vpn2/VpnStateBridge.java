/*
 * Singleton that forwards VPN state changes to a Flutter event stream. onListen and onCancel set
 * and clear the static sink, and VpnServiceConnection supplies the static service. stateChanged
 * either emits the current state's ordinal or, on any error state, posts VpnTask(0) to the main
 * thread, which sends 4 instead.
 */
package app.vpn2;

import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.EventChannel.StreamHandler;

import android.os.Handler;
import android.os.Looper;

import org.strongswan.android.logic.VpnStateService;

public final class VpnStateBridge implements StreamHandler, VpnStateService.VpnStateListener {

    public static final VpnStateBridge instance = new VpnStateBridge();

    /**
     * Handler on the main looper, so the error event posted below runs on the UI thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static EventSink eventSink;

    public static VpnStateService service;

    @Override
    public final void onCancel(Object obj) {
        eventSink = null;
    }

    @Override
    public final void onListen(Object obj, EventSink sink) {
        eventSink = sink;
    }

    @Override
    public final void stateChanged() {
        VpnStateService vpnStateService = service;
        VpnStateService.ErrorState errorState = null;
        if (vpnStateService != null) {
            errorState = vpnStateService.getErrorState();
        }
        // A null service leaves errorState null, which also differs from NO_ERROR, so a missing
        // service takes the error path too.
        if (errorState != VpnStateService.ErrorState.NO_ERROR) {
            mainHandler.post(new VpnTask(0));
            return;
        }
        EventSink emitter = eventSink;
        if (emitter != null) {
            Integer stateIndex = null;
            VpnStateService current = service;
            if (current != null) {
                VpnStateService.State state = current.getState();
                if (state != null) {
                    stateIndex = state.ordinal();
                }
            }
            // Emits the ordinal of the state enum (the first constant is 0), or null when the
            // service or its state is missing. This call runs on whatever thread invoked
            // stateChanged.
            emitter.success(stateIndex);
        }
    }
}
