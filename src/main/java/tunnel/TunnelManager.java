package tunnel;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import core.SharedState;

/**
 * Starts a tunnel for an OpenVPN config and reports its state on the "connectionState" broadcast.
 * A config with "socks-proxy orbot" waits for Orbot's SOCKS proxy, or for the default port after
 * the wait.
 */
public final class TunnelManager {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Context context;
    public final OrbotListener orbot = new OrbotListener(this);
    public final Runnable pendingConnect = () -> {
        SharedState.getInstance().unregister(orbot);
        updateProxy(3, "127.0.0.1", "9050", false);
    };
    public int proxyType;
    public String proxyHost, proxyPort;

    public TunnelManager(Context context) {
        this.context = context;
    }

    public void start(String config) {
        if (!("\n" + config + "\n").contains("\nsocks-proxy orbot\n")) {
            report("CONNECTING");
            return;
        }
        report("WAIT_ORBOT");
        SharedState.getInstance().register(context, orbot);
        handler.postDelayed(pendingConnect, 30000);
    }

    public void updateProxy(int type, String host, String port, boolean auth) {
        proxyType = type;
        proxyHost = host;
        proxyPort = port;
        TunnelLog.info("Using SOCKS proxy " + host + ":" + port);
        report("CONNECTING");
    }

    private void report(String state) {
        context.sendBroadcast(new Intent("connectionState").setPackage(context.getPackageName()).putExtra("state", state));
    }
}
