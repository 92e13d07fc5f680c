// Stand-in for Flutter's DartExecutor: the engine's messenger. There is no Dart VM here; the
// Dart side of each channel is whoever calls sendFromDart/setDartMessageHandler (the start
// command and tests).
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.concurrent.ConcurrentHashMap;

public final class DartExecutor implements BinaryMessenger {
    private final ConcurrentHashMap<String, BinaryMessageHandler> platformHandlers = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, BinaryMessageHandler> dartHandlers = new ConcurrentHashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        BinaryMessageHandler handler = dartHandlers.get(channel);
        if (handler != null) {
            handler.onMessage(message, callback != null ? callback : reply -> {});
        } else if (callback != null) {
            callback.reply(null);
        }
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) platformHandlers.remove(channel);
        else platformHandlers.put(channel, handler);
    }

    /** The Dart side sends a message to the platform handler of the channel; null reply if none. */
    public void sendFromDart(String channel, Object message, BinaryReply callback) {
        BinaryMessageHandler handler = platformHandlers.get(channel);
        if (handler == null) {
            callback.reply(null);
            return;
        }
        handler.onMessage(message, callback);
    }

    /** The Dart side listens to what the platform sends on the channel. */
    public void setDartMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) dartHandlers.remove(channel);
        else dartHandlers.put(channel, handler);
    }
}
