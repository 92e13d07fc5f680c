package app.vpn;

import channel.EventSink;
import channel.EventSinkRequest;
import channel.MethodChannelWrapper;
import channel.StreamHandler;

import core.SharedState;

import java.util.concurrent.atomic.AtomicReference;

public final class EventStreamHandler implements StreamHandler {
    public final VpnSettings plugin;

    public EventStreamHandler(VpnSettings plugin) {
        this.plugin = plugin;
    }

    /**
     * Sets the event sink.
     */
    @Override
    public void onListen(Object obj, EventSinkRequest requestsEventSink) {
        // Replaces any earlier sink without closing it.
        plugin.eventSink = (EventSink) requestsEventSink;
    }

    /**
     * Marks the current sink closed and, if it is still the active one, sends an empty message on its channel.
     */
    @Override
    public void onCancel(Object obj) {
        EventSink eventSink = plugin.eventSink;
        if (eventSink != null) {
            SharedState onCancel = eventSink.channelState;
            // getAndSet ensures only the first cancel of a sink can send. plugin.eventSink itself
            // is left set, so it still points at the closed sink.
            if (!eventSink.closed.getAndSet(true) && ((AtomicReference) onCancel.items).get() == eventSink) {
                MethodChannelWrapper methodChannelWrapper = (MethodChannelWrapper) onCancel.target;
                methodChannelWrapper.messenger.send(methodChannelWrapper.channelName, null);
            }
        }
    }
}
