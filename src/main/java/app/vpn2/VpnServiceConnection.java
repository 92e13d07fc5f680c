/*
 * Connects the plugin to the local strongSwan VpnStateService. On connect it stores the service on
 * the plugin and in VpnStateBridge's static field and registers the bridge for state changes. On
 * disconnect it clears both references.
 */
package app.vpn2;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import kotlin.jvm.internal.Intrinsics;

import org.strongswan.android.logic.VpnStateService;

public final class VpnServiceConnection implements ServiceConnection {

    public final FlutterVpnPlugin plugin;

    public VpnServiceConnection(FlutterVpnPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(service, "service");
        // The cast works only when the binder is a VpnStateService.LocalBinder, as returned by a
        // service in the same process; any other binder throws ClassCastException here.
        VpnStateService vpnStateService = ((VpnStateService.LocalBinder) service).getService();
        FlutterVpnPlugin flutterVpnPlugin = this.plugin;
        flutterVpnPlugin.vpnService = vpnStateService;
        VpnStateBridge bridge = VpnStateBridge.instance;
        VpnStateService stateService = flutterVpnPlugin.vpnService;
        // The static field is set before the bridge is registered, so the bridge can already query
        // the service when its first stateChanged arrives.
        VpnStateBridge.service = stateService;
        if (stateService != null) {
            stateService.registerListener(bridge);
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        Intrinsics.checkNotNullParameter(name, "name");
        this.plugin.vpnService = null;
        VpnStateBridge.service = null;
    }
}
