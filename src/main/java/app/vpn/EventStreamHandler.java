package app.vpn;

import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.EventChannel.StreamHandler;

public final class EventStreamHandler implements StreamHandler {
    public final VpnSettings plugin;

    public EventStreamHandler(VpnSettings plugin) {
        this.plugin = plugin;
    }

    /**
     * Sets the event sink.
     */
    @Override
    public void onListen(Object obj, EventSink events) {
        // Replaces any earlier sink without closing it.
        plugin.eventSink = events;
    }

    /**
     * Ends the current sink's stream, if there is one.
     */
    @Override
    public void onCancel(Object obj) {
        EventSink eventSink = plugin.eventSink;
        if (eventSink != null) {
            // plugin.eventSink itself is left set, so it still points at the closed sink.
            eventSink.endOfStream();
        }
    }
}
