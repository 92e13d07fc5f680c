/*
 * Once a second, broadcasts a connection-info Intent from the Xray VPN service with the connection
 * state, a tick count and traffic figures. While the state is connected or connecting, each tick
 * runs the bundled xray binary's statsquery command, parses its JSON output for the proxy
 * outbound's uplink and downlink totals, and derives per-tick speeds from the previous totals kept
 * in PowerSettings. Any failure, and any other state, yields zeros, so a broadcast still goes out
 * on every tick.
 */
package app.xray;

import android.content.Intent;
import android.os.CountDownTimer;
import android.util.Log;

import com.github.tfox.flutter_vless.xray.service.XrayVPNService;

import kotlin.collections.CollectionsKt;

import v2ray.V2RayState;
import v2ray.V2RayManager;

import config.ServerConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.common.AppHelpers;
import app.power.PowerSettings;

public final class XrayStatsTimer extends CountDownTimer {

    public final XrayVPNService service;

    public XrayStatsTimer(XrayVPNService service) {
        // A Long.MAX_VALUE duration with a 1000 ms interval makes the timer tick about once a
        // second for as long as it runs, so in practice onFinish is never reached.
        super(Long.MAX_VALUE, 1000);
        this.service = service;
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        // statsTicks counts ticks and is sent as DURATION; skipped ticks under load make it lag
        // real seconds.
        PowerSettings.statsTicks++;
        Intent intent = new Intent("com.github.tfox.flutter_vless.xray.V2RAY_CONNECTION_INFO");
        intent.putExtra("STATE", V2RayManager.state);
        intent.putExtra("DURATION", String.valueOf(PowerSettings.statsTicks));
        V2RayState v2RayState = V2RayManager.state;
        long[] traffic;
        if (v2RayState == V2RayState.V2RAY_CONNECTED || v2RayState == V2RayState.V2RAY_CONNECTING) {
            // Ask the bundled xray binary for its traffic counters
            String xrayPath = new File(this.service.getApplicationInfo().nativeLibraryDir, "libxray.so").getAbsolutePath();
            StringBuilder serverArg = new StringBuilder("--server=127.0.0.1:");
            ServerConfig config = V2RayManager.serverConfig;
            ArrayList command = CollectionsKt.arrayListOf(new String[]{xrayPath, "api", "statsquery",
                    serverArg.append(config != null ? config.apiPort : 10809).toString(), "--pattern", ""});
            try {
                Process process = new ProcessBuilder(command).start();
                InputStream inputStream = process.getInputStream();
                InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                // Standard output is read to the end before waitFor, so the child cannot stall on
                // a full output pipe while this thread waits.
                String output = AppHelpers.readAll(new BufferedReader(reader, 8192));
                process.waitFor();
                // destroy closes the process's pipes, the reader's stream among them.
                process.destroy();
                // Empty output gives all-zero traffic and leaves the stored previous totals
                // unchanged.
                if (output.length() <= 0) {
                    Log.d("XrayCoreManager", "Stats query returned empty output");
                    traffic = new long[]{0, 0, 0, 0};
                } else {
                    Log.d("XrayCoreManager", "Stats query output: ".concat(output));
                    // The output must parse as a JSON object; anything else throws JSONException
                    // and ends in the catch below.
                    JSONArray stats = new JSONObject(output).optJSONArray("stat");
                    if (stats == null) {
                        traffic = new long[]{0, 0, 0, 0};
                    } else {
                        int length = stats.length();
                        long uplink = 0;
                        long downlink = 0;
                        // If a name appears more than once, the last matching entry wins; a
                        // missing name leaves that total at 0.
                        for (int i = 0; i < length; i++) {
                            JSONObject stat = stats.getJSONObject(i);
                            String name = stat.optString("name");
                            long value = stat.optLong("value");
                            if ("outbound>>>proxy>>>traffic>>>uplink".equals(name)) {
                                uplink = value;
                            } else if ("outbound>>>proxy>>>traffic>>>downlink".equals(name)) {
                                downlink = value;
                            }
                        }
                        // Speeds are the growth of the totals since the previous tick
                        long uploadDelta = uplink - PowerSettings.lastUplink;
                        // Negative deltas are clamped to 0. For example, a previous uplink of 5000
                        // and a current one of 1000 after a counter reset give speed 0, while 5000
                        // to 7000 gives 2000.
                        long uploadSpeed = uploadDelta < 0 ? 0 : uploadDelta;
                        long downloadDelta = downlink - PowerSettings.lastDownlink;
                        long downloadSpeed = downloadDelta >= 0 ? downloadDelta : 0;
                        // The new totals are stored even when a delta was clamped, so the next
                        // tick measures from them.
                        PowerSettings.lastUplink = uplink;
                        PowerSettings.lastDownlink = downlink;
                        traffic = new long[]{uploadSpeed, downloadSpeed, uplink, downlink};
                    }
                }
            } catch (Exception e) {
                // Any exception, including a failed process start, a JSON error or an interrupted
                // waitFor, yields zeros and leaves the stored totals as they were.
                Log.e("XrayCoreManager", "Failed to query stats", e);
                traffic = new long[]{0, 0, 0, 0};
            }
        } else {
            // Outside the connected and connecting states no process runs and the stored totals
            // are not touched.
            traffic = new long[]{0, 0, 0, 0};
        }
        // The array order is upload speed, download speed, upload total, download total.
        intent.putExtra("UPLOAD_SPEED", traffic[0]);
        intent.putExtra("DOWNLOAD_SPEED", traffic[1]);
        intent.putExtra("UPLOAD_TRAFFIC", traffic[2]);
        intent.putExtra("DOWNLOAD_TRAFFIC", traffic[3]);
        // Sent on every tick, whatever the state or the outcome of the query.
        this.service.sendBroadcast(intent);
    }

    @Override
    public final void onFinish() {
    }
}
