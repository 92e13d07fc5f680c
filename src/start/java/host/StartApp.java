/*
 * Runs the app inside Robolectric as one JUnit test and drives it from a text script. start()
 * reads the lines of the file named by the calls property. play() launches the app host and passes
 * each line to run(), which turns the line's first word into a call on AppHost or its Dart side.
 * After each step flush() prints what the host produced. Channel calls leave a pending reply in
 * calls, which flush() prints once it is done, in the order the calls were made, and shownEvents
 * keeps each event from printing twice.
 */
package host;

import android.content.Intent;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start command: launches the app in Robolectric and plays the Dart side from the calls file
 * named by -Dcalls=FILE, printing every reply, event and host note, one a line.
 */
@RunWith(StartApp.Runner.class)
public class StartApp {
    /** Robolectric's runner, with the notes it prints while it is set up (SDKs this JDK can't run) kept out of the output. */
    public static class Runner extends RobolectricTestRunner {
        /**
         * Captured when the class loads, before the static block below swaps the stream, so the
         * constructor can put the real stderr back.
         */
        private static final PrintStream ERR = System.err;

        static {
            // A static initializer runs before any constructor, so Robolectric's setup notes
            // written during super(type) go into a stream that discards them.
            System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        }

        public Runner(Class<?> type) throws org.junit.runners.model.InitializationError {
            super(type);
            // Restored only after the superclass constructor returns, so only the notes printed
            // during setup are lost.
            System.setErr(ERR);
        }
    }

    /**
     * Both fields are captured when the instance is built, before start() redirects System.out and
     * System.err, so out always reaches the console.
     */
    private final PrintStream out = System.out;
    private final PrintStream err = System.err;
    private AppHost host;
    /**
     * Pending channel calls, each held as {label, reply}; an entry stays until its reply is done,
     * and is then printed once and removed.
     */
    private final List<Object[]> calls = new ArrayList<>();
    /**
     * Per event channel, how many of its events are already printed; flush() prints only the ones
     * past this count.
     */
    private final Map<String, Integer> shownEvents = new HashMap<>();

    @Test
    public void start() throws Exception {
        String file = System.getProperty("calls");
        List<String> lines = file == null || file.isEmpty() ? new ArrayList<>()
                : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
        // Stdout is discarded first, so setting stderr to System.out on the next line discards
        // stderr too; only the saved out prints while the script runs.
        System.setOut(new PrintStream(OutputStream.nullOutputStream()));
        System.setErr(System.out);
        // The finally restores both streams even if launching or a line fails outside play()'s
        // per-line catch.
        try {
            play(lines);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
    }

    private void play(List<String> lines) {
        // The launch line, the navigation message and the first flush happen even with an empty
        // script.
        host = AppHost.launch();
        out.println("started " + host.activity().getClass().getSimpleName() + " on engine panda_main_engine");
        host.dart.receive("flutter/navigation");
        flush();
        // Blank lines and lines starting with # are skipped and not echoed; every other line is
        // echoed with "> " before its output.
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            out.println("> " + line);
            try {
                // A failing line prints a host error and the script goes on, so one bad line does
                // not stop the lines after it.
                run(line);
            } catch (Exception e) {
                out.println("host error: " + e);
            }
            flush();
        }
    }

    private void run(String line) throws Exception {
        // The limit of 4 keeps everything after the third word in words[3], so JSON with spaces
        // stays whole: "call ch m {"a": 1}" gives words[3] = {"a": 1}.
        String[] words = line.split("\\s+", 4);
        switch (words[0]) {
            case "call": {
                // A call with no fourth part passes null arguments to the Dart side.
                Object arguments = words.length > 3 ? decode(new JSONTokener(words[3]).nextValue()) : null;
                calls.add(new Object[] {words[1] + " " + words[2], host.dart.call(words[1], words[2], arguments)});
                host.settle();
                break;
            }
            case "listen":
                calls.add(new Object[] {words[1] + " listen", host.dart.listen(words[1], null)});
                host.settle();
                break;
            case "cancel":
                calls.add(new Object[] {words[1] + " cancel", host.dart.cancel(words[1])});
                host.settle();
                break;
            case "consent":
                // Any word other than "granted", including a missing one, counts as denial.
                AppHost.consent("granted".equals(words[1]));
                break;
            case "activity-result":
                host.activityResult(Integer.parseInt(words[1]), resultCode(words[2]), null);
                break;
            case "permission-result":
                host.permissionResult(Integer.parseInt(words[1]), "granted".equals(words[2]));
                break;
            case "broadcast": {
                Intent intent = new Intent(words[1]).setPackage(host.app.getPackageName());
                // The JSON is taken from the first '{' in the whole line rather than from words,
                // because a split on spaces can cut it.
                if (words.length > 2) putExtras(intent, new JSONObject(line.substring(line.indexOf('{'))));
                host.app.sendBroadcast(intent);
                host.settle();
                break;
            }
            case "wait":
                host.waitFor(Long.parseLong(words[1]));
                break;
            case "back":
                host.back();
                break;
            case "notification-action":
                host.notificationAction(words[1], Integer.parseInt(words[2]));
                break;
            case "revoke":
                host.revoke(words[1]);
                break;
            case "destroy":
                host.destroy(words[1]);
                break;
            case "recreate":
                host.recreate();
                break;
            case "close":
                host.close();
                break;
            default:
                out.println("unknown line: " + line);
        }
    }

    private void flush() {
        // Notes are cleared after printing so the next flush shows only new ones.
        for (String note : host.notes) out.println("host: " + note);
        host.notes.clear();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The log property holds comma-separated tag prefixes; with none set no log line
            // prints, and an item that matches two prefixes prints twice.
            for (String tag : System.getProperty("log", "").split(",")) {
                if (!tag.isEmpty() && item.tag.startsWith(tag)) out.println("log " + item.tag + ": " + item.msg);
            }
        }
        ShadowLog.clear();
        for (Iterator<Object[]> it = calls.iterator(); it.hasNext(); ) {
            Object[] call = it.next();
            DartSide.Reply reply = (DartSide.Reply) call[1];
            // Unfinished replies stay in the list and are tried again at the next flush.
            if (!reply.done) continue;
            out.println("reply " + call[0] + ": " + reply.describe());
            it.remove();
        }
        for (Map.Entry<String, List<Object>> entry : host.dart.events.entrySet()) {
            int shown = shownEvents.getOrDefault(entry.getKey(), 0);
            // For example, with 3 events shown and 5 now recorded, only events 3 and 4 print and
            // the count becomes 5.
            for (Object event : entry.getValue().subList(shown, entry.getValue().size())) {
                out.println("event " + entry.getKey() + ": " + DartSide.format(event));
            }
            shownEvents.put(entry.getKey(), entry.getValue().size());
        }
    }

    private static int resultCode(String word) {
        // "ok" maps to -1 and "canceled" to 0, the values of Activity.RESULT_OK and
        // RESULT_CANCELED; any other word must be a number, or the line fails with a host error.
        if ("ok".equals(word)) return -1;
        if ("canceled".equals(word) || "cancel".equals(word)) return 0;
        return Integer.parseInt(word);
    }

    /** JSON as the Flutter codec gives it: maps, lists, Integer (or Long when large), Double, String, Boolean. */
    static Object decode(Object json) throws JSONException {
        // JSONObject.NULL becomes a plain null, so a JSON null reaches the Dart side the same way
        // an absent value does.
        if (json == JSONObject.NULL) return null;
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            JSONObject object = (JSONObject) json;
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, decode(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(decode(((JSONArray) json).get(i)));
            return list;
        }
        // A Long is narrowed to Integer only when its value fits: 5 becomes Integer 5, while
        // 4294967296 stays a Long.
        if (json instanceof Long && (Long) json == ((Long) json).intValue()) return ((Long) json).intValue();
        return json;
    }

    private static void putExtras(Intent intent, JSONObject extras) throws JSONException {
        for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = decode(extras.get(key));
            // Each value is decoded first, so a small whole number goes in as an int extra; maps,
            // lists and null go in as their string form, null giving "null".
            if (value instanceof Integer) intent.putExtra(key, (int) (Integer) value);
            else if (value instanceof Long) intent.putExtra(key, (long) (Long) value);
            else if (value instanceof Boolean) intent.putExtra(key, (boolean) (Boolean) value);
            else if (value instanceof Double) intent.putExtra(key, (double) (Double) value);
            else intent.putExtra(key, String.valueOf(value));
        }
    }
}
