// Stand-in for the Flutter engine's BinaryMessenger: messages are plain Java objects handed over
// in this process (no codec), so the start command can play the Dart side through DartExecutor.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        void reply(Object reply);
    }

    /** Sends a message to the Dart side of the channel. */
    void send(String channel, Object message, BinaryReply callback);

    default void send(String channel, Object message) {
        send(channel, message, null);
    }

    /** Sets the platform-side handler for messages that the Dart side sends on the channel. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);
}
