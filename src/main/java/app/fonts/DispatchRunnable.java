/*
 * Bundles several unrelated jobs into one Runnable and picks one in run(), where the three untyped
 * fields are cast to that job's argument types. Mode 0 runs a background call and posts its result
 * through a Handler. Mode 1 switches WorkManager constraint-proxy receivers on or off from an
 * intent's extras. Modes 2 to 4 forward to TaskHost static methods. Any other mode, including 5
 * from the VPN constructor, parses a Flutter call's options, starts a connect task and reports
 * failures through the call's Result. The field types must match the mode, since a mismatch shows
 * up only when run() casts them.
 */
package app.fonts;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import components.ComponentSwitch;

import core.SharedState;

import data.DataRequest;

import androidx.work.Logger;

import model.ModelUpdate;

import shared.PendingOperation;
import shared.TaskHost;

import tasks.ReplyTask;
import tasks.TaskAdapter;

import vpn.channel.ConnectOptions;
import vpn.channel.ConnectTask;
import vpn.channel.VpnChannelHandler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * Runnable whose work is chosen by {@code mode}; the other fields hold that work's arguments.
 */
public final class DispatchRunnable implements Runnable {
    /**
     * handler, callback and input change meaning with mode; in mode 1, for example, handler is the
     * broadcast's PendingResult, callback the Context and input the Intent.
     */
    public Object handler, callback;
    public final int mode;
    public Object input;

    /**
     * Leaves every argument field null with mode 0, so handler, callback and input must be
     * assigned before run(), which casts and dereferences them.
     */
    public DispatchRunnable() {
        this.mode = 0;
    }

    public DispatchRunnable(Object input, Object callback, Object handler, int mode) {
        this.mode = mode;
        this.input = input;
        this.callback = callback;
        this.handler = handler;
    }

    /**
     * Fixes mode at 5, which run() handles in its default branch: input is the Flutter call and
     * callback the Result that receives any error.
     */
    public DispatchRunnable(VpnChannelHandler vpnChannelHandler, MethodCall methodCall, MethodChannel.Result methodResult) {
        this.mode = 5;
        this.handler = vpnChannelHandler;
        this.input = methodCall;
        this.callback = methodResult;
    }

    /**
     * Sends e to the Flutter caller as an error whose details are e's full stack trace; it casts
     * callback to MethodChannel.Result, which holds only in the default branch.
     */
    public void reportError(Exception e) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        e.printStackTrace(printWriter);
        String errorMessage = e.getMessage() != null ? e.getMessage() : "Unknown error";
        ((MethodChannel.Result) this.callback).error("Exception encountered", errorMessage, stringWriter.toString());
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                Object callbackResult = null;
                try {
                    // An exception from call() is dropped, so the reply is still posted, carrying
                    // null.
                    callbackResult = ((BackgroundCall) this.input).call();
                } catch (Exception e) {
                }
                // The reply task is posted to the Handler, so the callback runs on that Handler's
                // thread rather than on this one.
                ReplyCallback resultCallback = (ReplyCallback) this.callback;
                ((Handler) this.handler).post(new ReplyTask(resultCallback, callbackResult, 2, false));

                return;
            case 1:
                BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) this.handler;
                Context context = (Context) this.callback;
                Intent intent = (Intent) this.input;
                try {
                    boolean batteryNotLow = intent.getBooleanExtra("KEY_BATTERY_NOT_LOW_PROXY_ENABLED", false);
                    boolean batteryCharging = intent.getBooleanExtra("KEY_BATTERY_CHARGING_PROXY_ENABLED", false);
                    boolean storageNotLow = intent.getBooleanExtra("KEY_STORAGE_NOT_LOW_PROXY_ENABLED", false);
                    boolean networkState = intent.getBooleanExtra("KEY_NETWORK_STATE_PROXY_ENABLED", false);

                    String logMessage = "Updating proxies: "
                            + "(BatteryNotLowProxy (" + batteryNotLow + "), "
                            + "BatteryChargingProxy (" + batteryCharging + "), "
                            + "StorageNotLowProxy (" + storageNotLow + "), "
                            + "NetworkStateProxy (" + networkState + "), ";
                    Logger.get().debug(Logger.tagWithPrefix("ConstrntProxyUpdtRecvr"), logMessage);

                    // Each flag enables or disables one constraint-proxy receiver component; a
                    // missing extra counts as false and disables it.
                    ComponentSwitch.setEnabled(context, "androidx.work.impl.background.systemalarm.ConstraintProxy$BatteryNotLowProxy", batteryNotLow);
                    ComponentSwitch.setEnabled(context, "androidx.work.impl.background.systemalarm.ConstraintProxy$BatteryChargingProxy", batteryCharging);
                    ComponentSwitch.setEnabled(context, "androidx.work.impl.background.systemalarm.ConstraintProxy$StorageNotLowProxy", storageNotLow);
                    ComponentSwitch.setEnabled(context, "androidx.work.impl.background.systemalarm.ConstraintProxy$NetworkStateProxy", networkState);

                } finally {
                    // Runs in finally, so the broadcast's pending result is released even when a
                    // component toggle throws.
                    pendingResult.finish();
                }

                return;
            case 2:
                TaskHost.dispatchOperation((TaskHost) this.input, (PendingOperation) this.callback, (DataRequest) this.handler);

                return;
            case 3:
                TaskHost.attachAdapter((TaskHost) this.input, (TaskAdapter) this.callback, (ModelUpdate) this.handler);

                return;
            case 4:
                TaskHost.detachAdapter((TaskHost) this.input, (TaskAdapter) this.callback, (ModelUpdate) this.handler);

                return;
            default:
                try {
                    MethodCall call = (MethodCall) this.input;
                    // A null call or null arguments is reported as an error reply rather than
                    // thrown.
                    if (call == null || call.arguments == null) {
                        reportError(new IllegalArgumentException("Method call arguments are null"));
                    } else if (!(call.arguments instanceof Map)) {
                        reportError(new IllegalArgumentException("Method call arguments must be a Map"));
                    } else {
                        Object options = ((Map<?, ?>) call.arguments).get("options");
                        // A missing or non-map options value falls back to an empty map, so
                        // ConnectOptions is still built; arguments {"options": 5}, for example,
                        // connect with empty options.
                        Map<String, Object> optionsMap = options instanceof Map ? (Map<String, Object>) options : new HashMap<>();
                        ConnectOptions connectOptions = new ConnectOptions(optionsMap);
                        ConnectTask connectTask = VpnChannelHandler.createTask((VpnChannelHandler) this.handler, connectOptions);
                        connectTask.start(connectOptions, new SharedState(this, connectTask, connectOptions, 18, false));
                    }
                } catch (Exception e) {
                    // Any exception from parsing the options or starting the task, including a
                    // ClassCastException from the casts above, goes back to the caller through
                    // reportError.
                    reportError(e);
                }

                return;
        }
    }
}
