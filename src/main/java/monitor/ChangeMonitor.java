/*
 * On attach, reads the active network's type name, or "none", then registers an exported
 * CONNECTIVITY_ACTION receiver built around this monitor. refresh takes a fresh reading, and only
 * when it differs from the stored one does it log the change and store the new value.
 */
package monitor;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.core.content.ContextCompat;

import app.vpn.EventReceiver;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import java.util.Objects;

/** Watches the device's active network while attached to an engine and logs each change of it. */
public final class ChangeMonitor implements FlutterPlugin {
    public String network;
    private Context context;
    private final EventReceiver receiver = new EventReceiver(4, this);

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        // Read before registering, so the first refresh has a baseline and a broadcast for an
        // unchanged network logs nothing.
        network = readNetwork();
        ContextCompat.registerReceiver(context, receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION),
                ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        context.unregisterReceiver(receiver);
    }

    public void refresh() {
        String now = readNetwork();
        if (!Objects.equals(now, network)) {
            Log.i("ChangeMonitor", "Network changed: " + network + " -> " + now);
            network = now;
        }
    }

    private String readNetwork() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A network that exists but is not connected also reads as "none"; e.g. losing WIFI logs
        // "WIFI -> none".
        return info != null && info.isConnected() ? info.getTypeName() : "none";
    }
}
