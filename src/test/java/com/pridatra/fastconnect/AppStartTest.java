/*
 * Checks app start-up. The main activity runs on the Flutter engine cached under
 * panda_main_engine, and closing the host removes that engine. StartApp replays channel calls read
 * from the file named by the calls property and prints each reply.
 */
package com.pridatra.fastconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import host.AppHost;
import host.DartSide;
import host.StartApp;

import io.flutter.embedding.engine.FlutterEngineCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void mainActivityRunsOnTheCachedMainEngineAndTheChannelAnswers() {
        AppHost host = AppHost.launch();
        // The activity's engine is the very object held in the cache.
        assertSame(FlutterEngineCache.getInstance().get("panda_main_engine"), host.activity().getFlutterEngine());
        DartSide.Reply reply = host.dart.call("com.pridatra.fastconnect/vpn", "getFormFactor", null);
        host.settle();
        assertTrue(((Map<?, ?>) reply.value()).containsKey("touchscreen"));
    }

    @Test
    public void closingTheScreenDestroysTheEngineAndTheNextScreenGetsAFreshOne() {
        AppHost first = AppHost.launch();
        first.close();
        // Closing removes the engine from the cache and clears the channel handler, so the next
        // launch creates and caches a new engine.
        assertEquals(null, FlutterEngineCache.getInstance().get("panda_main_engine"));
        assertEquals(null, first.app.channelHandler);
        AppHost second = AppHost.launch();
        assertSame(second.app.mainEngine, FlutterEngineCache.getInstance().get("panda_main_engine"));
    }

    @Test
    public void startCommandPlaysACallsFile() throws Exception {
        File calls = File.createTempFile("calls", ".txt");
        // Each line calls a method on a channel, here once with a JSON argument. An unknown method
        // prints not implemented.
        Files.write(calls.toPath(), "call com.pridatra.fastconnect/vpn getFormFactor\ncall com.pridatra.fastconnect/vpn nope {}\n".getBytes());
        System.setProperty("calls", calls.getPath());
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured, and the finally block restores the console and clears the calls
        // property so later tests run without a calls file.
        System.setOut(new PrintStream(printed, true));
        try {
            new StartApp().start();
        } finally {
            System.setOut(out);
            System.clearProperty("calls");
        }
        String text = printed.toString();
        assertTrue(text, text.contains("reply com.pridatra.fastconnect/vpn getFormFactor: value {"));
        assertTrue(text, text.contains("reply com.pridatra.fastconnect/vpn nope: not implemented"));
    }
}
