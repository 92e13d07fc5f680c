/*
 * Passes default-network events to the service. Both the available and the capability-change
 * callbacks call notifyDefaultInterface with the same manager and listener. A lost network instead
 * clears the service's lastInterface and reports to the listener directly.
 */
package app.vpn3;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import com.pridatra.fastconnect.SingBoxVpnService;

import io.nekohasekai.libbox.InterfaceUpdateListener;


public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final SingBoxVpnService service;
    public final ConnectivityManager connectivityManager;
    public final InterfaceUpdateListener listener;

    public NetworkChangeCallback(SingBoxVpnService service, ConnectivityManager connectivityManager, InterfaceUpdateListener listener) {
        super();
        this.service = service;
        this.connectivityManager = connectivityManager;
        this.listener = listener;
    }

    @Override
    public final void onAvailable(Network network) {
        service.notifyDefaultInterface(connectivityManager, network, listener);
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        service.notifyDefaultInterface(connectivityManager, network, listener);
    }

    @Override
    public final void onLost(Network network) {
        service.lastInterface = null;
        try {
            // Reports an empty name, index -1 and both flags false; a failure is only logged, so
            // onLost never throws.
            listener.updateDefaultInterface("", -1, false, false);
        } catch (Exception e) {
            Log.w("SingBoxVpn", "기본 인터페이스 없음 알림 실패: " + e);
        }
    }
}
