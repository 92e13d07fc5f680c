// Stand-in for strongSwan's VpnStateService (org.strongswan.android.logic): the bound service that
// keeps the VPN profile it is given and its connection state, and tells its listeners of each
// change. There is no IKE daemon behind it: a connect resolves the profile's server and moves to
// CONNECTED, or to an error state when the password is missing or the server does not resolve.
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class VpnStateService extends Service {
    public enum State { DISABLED, CONNECTING, CONNECTED, DISCONNECTING }

    public enum ErrorState { NO_ERROR, AUTH_FAILED, PEER_AUTH_FAILED, LOOKUP_FAILED, UNREACHABLE, GENERIC_ERROR, PASSWORD_MISSING, CERTIFICATE_UNAVAILABLE }

    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<VpnStateListener> listeners = new ArrayList<>();
    private State state = State.DISABLED;
    private ErrorState errorState = ErrorState.NO_ERROR;
    private Bundle profile;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void registerListener(VpnStateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(VpnStateListener listener) {
        listeners.remove(listener);
    }

    public State getState() {
        return state;
    }

    public ErrorState getErrorState() {
        return errorState;
    }

    public Bundle getProfile() {
        return profile;
    }

    public void connect(Bundle profileInfo, boolean fromScratch) {
        profile = profileInfo;
        change(State.CONNECTING, ErrorState.NO_ERROR);
        handler.post(() -> {
            if (profile != profileInfo || state != State.CONNECTING) return;
            if (TextUtils.isEmpty(profileInfo.getString("Password"))) {
                change(State.DISABLED, ErrorState.PASSWORD_MISSING);
                return;
            }
            try {
                InetAddress.getByName(profileInfo.getString("Server"));
                change(State.CONNECTED, ErrorState.NO_ERROR);
            } catch (UnknownHostException | SecurityException e) {
                change(State.DISABLED, ErrorState.LOOKUP_FAILED);
            }
        });
    }

    public void disconnect() {
        if (state == State.DISABLED) return;
        change(State.DISCONNECTING, errorState);
        handler.post(() -> change(State.DISABLED, ErrorState.NO_ERROR));
    }

    private void change(State newState, ErrorState newError) {
        state = newState;
        errorState = newError;
        for (VpnStateListener listener : new ArrayList<>(listeners)) listener.stateChanged();
    }
}
