/*
 * Serves several unrelated broadcasts with one BroadcastReceiver class: kind, fixed at
 * construction, selects the handling, and owner is cast to the object that handling updates. Kinds
 * 0, 3 and 5 turn intent extras into events pushed to a Flutter EventSink held by the owner, and
 * drop them when that sink is null. The other kinds set constraint tracker state, close a web
 * view, refresh a monitor, store VPN status JSON on a helper, or repoint tunnel managers at a
 * SOCKS proxy from a status broadcast. Missing extras mostly get fixed defaults, and unmatched
 * actions are ignored.
 */
package app.vpn;

import bridge.StatusReporter;

import io.flutter.plugin.common.EventChannel.EventSink;

import constraints.BatteryChargingTracker;
import constraints.BatteryNotLowTracker;
import constraints.ConstraintTracker;
import constraints.StorageNotLowTracker;

import core.SharedState;

import androidx.work.Logger;

import kotlin.collections.MapsKt;

import monitor.ChangeMonitor;

import kotlin.Pair;

import tunnel.OrbotListener;
import tunnel.TunnelLog;
import tunnel.TunnelManager;

import v2ray.V2RayState;

import vpn.channel.VpnChannelHandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import de.blinkt.openvpn.VPNHelper;

import io.flutter.plugins.urllauncher.WebViewActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventReceiver extends BroadcastReceiver {
    /**
     * Any value outside 0 to 6 takes the SOCKS status branch, and owner must have the type that
     * the chosen branch casts to.
     */
    public final int kind;
    public final Object owner;

    public EventReceiver(int kind, Object owner) {
        super();
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 0: {
                String reason = intent.getStringExtra("reason");
                // A null or empty reason sends nothing; otherwise one string goes out, so reason
                // "user" becomes "panda_stop_reason:user".
                if (reason != null && !reason.isEmpty()) {
                    // eventSink is set by EventStreamHandler.onListen, so an event received before
                    // a Dart listener subscribes is dropped.
                    EventSink eventSink = ((VpnSettings) owner).eventSink;
                    if (eventSink != null) {
                        eventSink.success("panda_stop_reason:" + reason);
                    }
                }
                
                return;
            }
            case 1: {
                ConstraintTracker listener = (ConstraintTracker) owner;
                // The tracker's own kind picks the broadcast family: 0 for charging, 1 for battery
                // level, anything else for storage.
                switch (listener.kind) {
                    case 0:
                        String str = intent.getAction();
                        if (str == null) {
                            return;
                        }
                        Logger.get().debug(BatteryChargingTracker.TAG, "Received ".concat(str));
                        // The power-connection and charging actions map onto one boolean; any
                        // other action leaves the state as it was.
                        switch (str) {
                            case "android.intent.action.ACTION_POWER_DISCONNECTED":
                            case "android.os.action.DISCHARGING":
                                listener.setState(Boolean.FALSE);

                                break;
                            case "android.os.action.CHARGING":
                            case "android.intent.action.ACTION_POWER_CONNECTED":
                                listener.setState(Boolean.TRUE);

                                break;
                        }

                        break;
                    case 1:
                        if (intent.getAction() == null) {
                            return;
                        }
                        Logger.get().debug(BatteryNotLowTracker.TAG, "Received " + intent.getAction());
                        String action = intent.getAction();
                        if (action != null) {
                            // Each hash case re-checks the action with equals, so only an exact
                            // match changes the state.
                            switch (action.hashCode()) {
                                case -1980154005:
                                    if (action.equals("android.intent.action.BATTERY_OKAY")) {
                                        listener.setState(Boolean.TRUE);
                                    }
                                    break;
                                case 490310653:
                                    if (action.equals("android.intent.action.BATTERY_LOW")) {
                                        listener.setState(Boolean.FALSE);
                                    }
                                    break;
                            }
                        }

                        break;
                    default:
                        if (intent.getAction() == null) {
                            return;
                        }
                        Logger.get().debug(StorageNotLowTracker.TAG, "Received " + intent.getAction());
                        String intentAction = intent.getAction();
                        if (intentAction != null) {
                            // As above, equals confirms the match: storage low sets false and
                            // storage OK sets true.
                            switch (intentAction.hashCode()) {
                                case -1181163412:
                                    if (intentAction.equals("android.intent.action.DEVICE_STORAGE_LOW")) {
                                        listener.setState(Boolean.FALSE);
                                    }
                                    break;
                                case -730838620:
                                    if (intentAction.equals("android.intent.action.DEVICE_STORAGE_OK")) {
                                        listener.setState(Boolean.TRUE);
                                    }
                                    break;
                            }
                        }

                        break;
                }
                
                return;
            }
            case 2:
                // Only the "close action" broadcast finishes the owning WebViewActivity.
                if ("close action".equals(intent.getAction())) {
                    ((WebViewActivity) owner).finish();
                }
                
                return;
            case 3:
                StatusReporter reporter = (StatusReporter) owner;
                // A null intent or a missing statusSink drops the update before any extras are
                // read.
                if (intent != null && reporter.statusSink != null) {
                    Serializable serializableExtra = intent.getSerializableExtra("STATE");
                    // A STATE extra of another type counts as absent. An absent state, or any
                    // state other than connected or connecting, is reported as "DISCONNECTED".
                    V2RayState status = serializableExtra instanceof V2RayState ? (V2RayState) serializableExtra : null;
                    String duration = intent.getStringExtra("DURATION");
                    long uploadSpeed = intent.getLongExtra("UPLOAD_SPEED", 0L);
                    long downloadSpeed = intent.getLongExtra("DOWNLOAD_SPEED", 0L);
                    long uploadTraffic = intent.getLongExtra("UPLOAD_TRAFFIC", 0L);
                    long downloadTraffic = intent.getLongExtra("DOWNLOAD_TRAFFIC", 0L);
                    String stateText = "DISCONNECTED";
                    if (status != null) {
                        switch (status) {
                            case V2RAY_CONNECTED:
                                stateText = "CONNECTED";
                                
                                break;
                            case V2RAY_CONNECTING:
                                stateText = "CONNECTING";
                                
                                break;
                        }
                    }
                    // Positions are fixed: duration, upload speed, download speed, upload traffic,
                    // download traffic, state. A connecting broadcast with no other extras, for
                    // example, sends ["0","0","0","0","0","CONNECTING"].
                    List<String> eventData = new ArrayList<>();
                    if (duration == null) {
                        duration = "0";
                    }
                    eventData.add(duration);
                    eventData.add(String.valueOf(uploadSpeed));
                    eventData.add(String.valueOf(downloadSpeed));
                    eventData.add(String.valueOf(uploadTraffic));
                    eventData.add(String.valueOf(downloadTraffic));
                    eventData.add(stateText);
                    EventSink eventSink = reporter.statusSink;
                    if (eventSink != null) {
                        eventSink.success(eventData);
                    }
                }
                
                return;
            // Only asks the ChangeMonitor to refresh; the intent is not read.
            case 4:
                ((ChangeMonitor) owner).refresh();
                
                return;
            case 5: {
                VpnChannelHandler mainChannels = (VpnChannelHandler) owner;
                // A null intent or action ends handling. Each recognised action becomes a map
                // whose "action" key names the event, and other actions are ignored.
                String action = intent != null ? intent.getAction() : null;
                if (action == null) {
                    break;
                }
                switch (action) {
                    case "com.pridatra.fastconnect.VPN_ESTABLISHED":
                        // VPN_ESTABLISHED and VPN_DISCONNECTED carry only the action key.
                        Map<String, Object> establishedEvent = MapsKt.mapOf(new Pair("action", "VPN_ESTABLISHED"));
                        EventSink establishSink = mainChannels.eventSink;
                        if (establishSink != null) {
                            establishSink.success(establishedEvent);
                        }
                        Log.d("MainChannels", "📤 Sent VPN_ESTABLISHED to Flutter");
                        
                        break;
                    case "com.pridatra.fastconnect.TUN_CLOSED":
                        // Missing extras fall back: reason to "unknown", had_tunnel and always_on
                        // to false, and at to the receive time in milliseconds.
                        String reason = intent.getStringExtra("reason");
                        if (reason == null) {
                            reason = "unknown";
                        }
                        HashMap<String, Object> closedEvent = new HashMap<>();
                        closedEvent.put("action", "TUN_CLOSED");
                        closedEvent.put("reason", reason);
                        closedEvent.put("had_tunnel", intent.getBooleanExtra("had_tunnel", false));
                        closedEvent.put("always_on", intent.getBooleanExtra("always_on", false));
                        closedEvent.put("at", intent.getLongExtra("at", System.currentTimeMillis()));
                        EventSink closeSink = mainChannels.eventSink;
                        if (closeSink != null) {
                            closeSink.success(closedEvent);
                        }
                        Log.d("MainChannels", "📤 Sent TUN_CLOSED to Flutter (reason=" + reason + ")");
                        
                        break;
                    case "com.pridatra.fastconnect.VPN_DISCONNECTED":
                        EventSink disconnectSink = mainChannels.eventSink;
                        if (disconnectSink != null) {
                            disconnectSink.success(MapsKt.mapOf(new Pair("action", "VPN_DISCONNECTED")));
                        }
                        
                        break;
                    case "com.pridatra.fastconnect.VPN_ESTABLISH_FAILED":
                        HashMap<String, Object> failEvent = new HashMap<>();
                        failEvent.put("action", "VPN_ESTABLISH_FAILED");
                        // reason and detail are added only when present, so the map may hold just
                        // the action key.
                        String errorReason = intent.getStringExtra("reason");
                        if (errorReason != null) {
                            failEvent.put("reason", errorReason);
                        }
                        String errorDetail = intent.getStringExtra("detail");
                        if (errorDetail != null) {
                            failEvent.put("detail", errorDetail);
                        }
                        EventSink failSink = mainChannels.eventSink;
                        if (failSink != null) {
                            failSink.success(failEvent);
                        }
                        Log.d("MainChannels", "📤 Sent VPN_ESTABLISH_FAILED to Flutter");
                        
                        break;
                }
                
                return;
            }
            case 6: {
                VPNHelper vpnHelper = (VPNHelper) owner;
                try {
                    JSONObject jsonObject;
                    // The stage changes only when a state extra is present; the counters below are
                    // refreshed either way.
                    if (intent.getStringExtra("state") != null) {
                        VPNHelper.setStage(vpnHelper, intent.getStringExtra("state"));
                    }
                    String intentDuration = intent.getStringExtra("duration");
                    String intentPacketReceive = intent.getStringExtra("lastPacketReceive");
                    String intentByteIn = intent.getStringExtra("byteIn");
                    String intentByteOut = intent.getStringExtra("byteOut");
                    // Absent values get defaults, so the JSON always has all four keys.
                    if (intentDuration == null) {
                        intentDuration = "00:00:00";
                    }
                    if (intentPacketReceive == null) {
                        intentPacketReceive = "0";
                    }
                    if (intentByteIn == null) {
                        intentByteIn = " ";
                    }
                    if (intentByteOut == null) {
                        intentByteOut = " ";
                    }

                    jsonObject = new JSONObject();
                    try {
                        jsonObject.put("connected_on", intentDuration);
                        jsonObject.put("last_packet_receive", intentPacketReceive);
                        jsonObject.put("byte_in", intentByteIn);
                        jsonObject.put("byte_out", intentByteOut);

                        // Assigned only after all four puts succeed, so a JSONException leaves the
                        // previous status in place.
                        vpnHelper.status = jsonObject;
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                    VPNHelper.instance.getClass();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                return;
            }
            default:
                SharedState orbotHelper = (SharedState) owner;
                // Only the status action is handled; for each registered listener, every extra is
                // logged as key - 'value' pairs.
                if (TextUtils.equals(intent.getAction(), "org.torproject.android.intent.action.STATUS")) {
                    for (OrbotListener listener : orbotHelper.listeners) {
                        listener.getClass();
                        StringBuilder sb = new StringBuilder();
                        for (String key : intent.getExtras().keySet()) {
                            Object value = intent.getExtras().get(key);
                            sb.append(key + " - '" + (value == null ? "null" : value.toString()) + "'");
                        }
                        TunnelLog.info("Got Orbot status: " + sb);

                    }
                    String status = intent.getStringExtra("org.torproject.android.intent.extra.STATUS");
                    if (TextUtils.equals(status, "ON")) {
                        int socksPort = intent.getIntExtra("org.torproject.android.intent.extra.SOCKS_PROXY_PORT", 9050);
                        String socksHost = intent.getStringExtra("org.torproject.android.intent.extra.SOCKS_PROXY_HOST");
                        if (TextUtils.isEmpty(socksHost)) {
                            socksHost = "127.0.0.1";
                        }
                        for (OrbotListener listener : orbotHelper.listeners) {
                            TunnelManager manager = listener.owner;
                            // Cancels the manager's queued pendingConnect callback before the
                            // proxy is updated, so that callback does not run afterwards.
                            manager.handler.removeCallbacks(manager.pendingConnect);
                            manager.updateProxy(3, socksHost, Integer.toString(socksPort), false);
                            SharedState.getInstance().unregister(listener);
                        }
                        return;
                    }
                    // STARTS_DISABLED only logs a warning per listener and changes no proxy; any
                    // other status does nothing.
                    if (TextUtils.equals(status, "STARTS_DISABLED")) {
                        for (OrbotListener listener : orbotHelper.listeners) {
                            listener.getClass();
                            TunnelLog.warn("Orbot integration for external applications is disabled. Waiting %ds before connecting to the default port. Enable external app integration in Orbot or use Socks v5 config instead of Orbot to avoid this delay.");
                        }
                        return;
                    }
                    return;
                }
                
                return;
        }
    }
}
