/*
 * Turns connection-info broadcasts into events on a Dart event channel. The receiver exists only
 * between onListen and onCancel, and statusSink holds the sink for that same span. Detaching from
 * the engine runs onCancel, so no live receiver is left registered.
 */
package bridge;

import android.content.Context;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import app.vpn.EventReceiver;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.EventChannel;

/** The Xray connection's status stream: each connection-info broadcast becomes one event while Dart listens. */
public final class StatusReporter implements FlutterPlugin, EventChannel.StreamHandler {
    public EventChannel.EventSink statusSink;
    private Context context;
    private EventChannel channel;
    private EventReceiver receiver;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        channel = new EventChannel(binding.getBinaryMessenger(), "flutter_vless/status");
        channel.setStreamHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setStreamHandler(null);
        onCancel(null);
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        statusSink = events;
        receiver = new EventReceiver(3, this);
        // RECEIVER_EXPORTED lets broadcasts from other apps or processes reach this receiver.
        ContextCompat.registerReceiver(context, receiver,
                new IntentFilter("com.github.tfox.flutter_vless.xray.V2RAY_CONNECTION_INFO"), ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    public void onCancel(Object arguments) {
        // The null check lets onCancel run when nothing is listening, as it does when called from
        // onDetachedFromEngine.
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        statusSink = null;
    }
}
