/*
 * Bridges a Dart method channel and event channel to a VPN helper. Attaching to the engine sets up
 * both channels and a receiver for stop broadcasts. Each activity attach builds a new helper and a
 * receiver for connection-state broadcasts, and detaching from the activity removes that receiver.
 * Method calls use the helper, so an activity must be attached first. Connection parameters live
 * in static fields, so they outlive the call that set them while the consent screen is shown.
 */
package app.vpn;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;

import androidx.core.content.ContextCompat;

import de.blinkt.openvpn.VPNHelper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;

/**
 * The OpenVPN plugin. "connect" keeps the profile that MainActivity hands to VPNHelper after the
 * consent screen (request 24), or starts at once when consent is held; "stage" and "status" read
 * what the engine's status broadcasts left in the helper. Stop reasons go out on the event stream.
 */
public final class VpnSettings implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
    public static final String STOP_ACTION = "com.pridatra.fastconnect.VPN_STOP_REASON";
    /**
     * Replaced on every activity attach; calls use whichever helper was built last.
     */
    public static VPNHelper helper;
    public static String config, username, password, name;
    public static List<String> bypassPackages;
    /**
     * Public, and never assigned in this class.
     */
    public EventChannel.EventSink eventSink;
    private MethodChannel channel;
    private EventChannel events;
    private Context context;
    private EventReceiver stopReceiver, statusReceiver;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), "com.pridatra.fastconnect/openvpn");
        channel.setMethodCallHandler(this);
        events = new EventChannel(binding.getBinaryMessenger(), "com.pridatra.fastconnect/openvpn_events");
        events.setStreamHandler(new EventStreamHandler(this));
        stopReceiver = new EventReceiver(0, this);
        // RECEIVER_NOT_EXPORTED means other apps cannot deliver the stop broadcast.
        ContextCompat.registerReceiver(context, stopReceiver, new IntentFilter(STOP_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
        events.setStreamHandler(null);
        // Undoes what onAttachedToEngine registered. Unregistering a receiver that is not
        // registered throws, so this must run once per attach.
        context.unregisterReceiver(stopReceiver);
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        helper = new VPNHelper(binding.getActivity());
        statusReceiver = new EventReceiver(6, helper);
        ContextCompat.registerReceiver(context, statusReceiver, new IntentFilter("connectionState"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onDetachedFromActivity() {
        context.unregisterReceiver(statusReceiver);
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        // A configuration change re-runs the full attach, which builds a fresh helper and a fresh
        // status receiver.
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "connect":
                config = call.argument("config");
                username = call.argument("username");
                password = call.argument("password");
                name = call.argument("name");
                bypassPackages = call.argument("bypassPackages");
                // prepare returns an intent while the user has not yet granted VPN consent, and
                // null once consent is given.
                Intent consent = VpnService.prepare(helper.activity);
                if (consent != null) {
                    // The reply is false, and the profile stays only in this class's static
                    // fields. The activity receives the outcome for request code 24.
                    helper.activity.startActivityForResult(consent, 24);
                    result.success(false);
                    return;
                }
                // With consent already held, the profile is copied into VPNHelper's static fields
                // before the VPN thread starts. The reply true means the VPN was started here.
                VPNHelper.config = config;
                VPNHelper.username = username;
                VPNHelper.password = password;
                VPNHelper.name = name;
                VPNHelper.bypassPackages = bypassPackages;
                helper.startVPNThread();
                result.success(true);
                return;
            case "stage":
                result.success(helper.stage);
                return;
            case "status":
                // status may be null before any state is known; otherwise it is sent as its string
                // form.
                result.success(helper.status == null ? null : helper.status.toString());
                return;
            default:
                result.notImplemented();
        }
    }
}
