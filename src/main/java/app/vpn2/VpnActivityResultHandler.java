/*
 * One-shot listener for an activity result. It answers the pending Flutter call with whether
 * permission was granted, then removes the listener held in listenerRef from the plugin's activity
 * binding.
 */
package app.vpn2;

import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;
import io.flutter.plugin.common.MethodChannel.Result;

import android.app.Activity;
import android.content.Intent;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.internal.Ref;

public final class VpnActivityResultHandler implements ActivityResultListener {

    public final Result result;

    /**
     * Kotlin ObjectRef holding the listener to remove. It is read only when the result arrives, so
     * it can be filled after this handler is constructed.
     */
    public final Ref.ObjectRef listenerRef;
    public final FlutterVpnPlugin plugin;

    public VpnActivityResultHandler(Result result, Ref.ObjectRef listenerRef, FlutterVpnPlugin plugin) {
        this.result = result;
        this.listenerRef = listenerRef;
        this.plugin = plugin;
    }

    @Override
    public final boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Grants only when requestCode is 0 and resultCode is RESULT_OK; any other pair reports
        // false.
        boolean granted = requestCode == 0 && resultCode == Activity.RESULT_OK;
        // The Flutter result is answered before cleanup, so it is sent even if the removal below
        // throws.
        this.result.success(granted);
        ActivityResultListener listener = (ActivityResultListener) this.listenerRef.element;
        if (listener != null) {
            ActivityPluginBinding activityBinding = this.plugin.activityBinding;
            // activityBinding behaves as a Kotlin lateinit property: a null value throws
            // UninitializedPropertyAccessException, after the result has already been sent.
            if (activityBinding != null) {
                activityBinding.removeActivityResultListener(listener);
                return true;
            }
            Intrinsics.throwUninitializedPropertyAccessException("activityBinding");
            throw null;
        }
        // Returns true whether or not a listener was stored, which marks the activity result as
        // handled.
        return true;
    }
}
