/*
 * Drives the engine's channels from the Dart end. call sends a MethodCall through sendFromDart and
 * returns a Reply that the platform's callback fills in, so callers check done before reading it.
 * listen installs the message handler through receive before it sends "listen", so events sent at
 * once are already caught. Incoming messages pile up per channel, in arrival order, in lists kept
 * in the events map. format renders any of these values for printing and recurses through maps,
 * lists and call arguments.
 */
package host;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the Dart side of the engine's channels: calls methods, listens to event streams and keeps
 * what comes back. Used by the start command and the tests.
 */
public final class DartSide {
    /** One reply: done once the platform answered; then value, error code or not implemented. */
    public static final class Reply {
        /**
         * Set last by the callback in call, after envelope, so a true value means envelope already
         * holds the answer.
         */
        public boolean done;
        /**
         * Null means not implemented, one element a value, and three elements an error's code,
         * message and details.
         */
        public Object[] envelope;

        public boolean isSuccess() {
            return done && envelope != null && envelope.length == 1;
        }

        public Object value() {
            if (!isSuccess()) throw new AssertionError("no success reply: " + describe());
            return envelope[0];
        }

        public String errorCode() {
            // An error code is only returned for a three-element envelope; a success or a pending
            // reply gives null.
            return done && envelope != null && envelope.length == 3 ? (String) envelope[0] : null;
        }

        public String describe() {
            if (!done) return "(no reply yet)";
            if (envelope == null) return "not implemented";
            if (envelope.length == 1) return "value " + DartSide.format(envelope[0]);
            // For an envelope of "E", "bad", "line1\nline2" this gives error E: bad (line1),
            // because details are cut at the first newline.
            return "error " + envelope[0] + ": " + envelope[1] + (envelope[2] == null ? "" : " (" + firstLine(envelope[2]) + ")");
        }
    }

    public final DartExecutor executor;
    public final Map<String, List<Object>> events = new LinkedHashMap<>();

    public DartSide(FlutterEngine engine) {
        this.executor = engine.getDartExecutor();
    }

    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        // The callback may run before or after call returns, so the Reply is filled in place
        // rather than returned from it.
        executor.sendFromDart(channel, new MethodCall(method, arguments), envelope -> {
            reply.envelope = (Object[]) envelope;
            reply.done = true;
        });
        return reply;
    }

    /** Starts listening; each event lands in events(channel): its value, an error, or "end". */
    public Reply listen(String channel, Object arguments) {
        receive(channel);
        return call(channel, "listen", arguments);
    }

    /** Keeps what the platform sends on the channel, without asking for a stream. */
    public void receive(String channel) {
        List<Object> received = events(channel);
        executor.setDartMessageHandler(channel, (message, ignored) -> {
            // Method calls are kept whole, so format can later print their method name and
            // arguments.
            if (message instanceof MethodCall) {
                received.add(message);
                return;
            }
            Object[] envelope = (Object[]) message;
            // A null envelope closes the stream; a one-element envelope is an event value, and
            // anything else is logged as code and message.
            if (envelope == null) received.add("end of stream");
            else if (envelope.length == 1) received.add(envelope[0]);
            else received.add("error " + envelope[0] + ": " + envelope[1]);
        });
    }

    public Reply cancel(String channel) {
        return call(channel, "cancel", null);
    }

    public List<Object> events(String channel) {
        // The list is created once per channel, so the handler from receive and any later reader
        // share the same list.
        return events.computeIfAbsent(channel, key -> new ArrayList<>());
    }

    public static String format(Object value) {
        if (value instanceof MethodCall) {
            MethodCall call = (MethodCall) value;
            return call.method + (call.arguments == null ? "" : " " + format(call.arguments));
        }
        // Byte arrays show only their length, for example <16 bytes>, rather than their contents.
        if (value instanceof byte[]) return "<" + ((byte[]) value).length + " bytes>";
        if (value instanceof Object[]) return Arrays.deepToString((Object[]) value);
        if (value instanceof String) return "\"" + value + "\"";
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // A length above one means an entry already follows the opening brace, so a
                // separator is needed; the list branch below works the same way.
                if (out.length() > 1) out.append(", ");
                out.append(entry.getKey()).append('=').append(format(entry.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (List<?>) value) {
                if (out.length() > 1) out.append(", ");
                out.append(format(item));
            }
            return out.append(']').toString();
        }
        return String.valueOf(value);
    }

    private static String firstLine(Object details) {
        String text = String.valueOf(details);
        int newline = text.indexOf('\n');
        return newline < 0 ? text : text.substring(0, newline);
    }
}
