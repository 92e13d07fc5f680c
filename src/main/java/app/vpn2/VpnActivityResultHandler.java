package app.vpn2;

import channel.ActivityResultListener;
import channel.MethodResult;

import android.content.Intent;

import plugins.ActivityBinding;

import embedding.ActivityBindingImpl;

import runtime.NullChecks;
import runtime.Ref;

public final class VpnActivityResultHandler implements ActivityResultListener {

    public final MethodResult result;

    public final Ref listenerRef;
    public final FlutterVpnPlugin plugin;

    public VpnActivityResultHandler(MethodResult result, Ref listenerRef, FlutterVpnPlugin plugin) {
        this.result = result;
        this.listenerRef = listenerRef;
        this.plugin = plugin;
    }

    @Override
    public final boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Grants only when requestCode is 0 and resultCode is -1, the platform's RESULT_OK; any
        // other pair reports false.
        boolean granted = requestCode == 0 && resultCode == -1;
        this.result.success(granted);
        // The listener in listenerRef is detached after one result, and true is returned on every
        // normal path.
        ActivityResultListener listener = (ActivityResultListener) this.listenerRef.value;
        if (listener != null) {
            ActivityBinding activityBinding = this.plugin.activityBinding;
            if (activityBinding != null) {
                ((ActivityBindingImpl) activityBinding).removeActivityResultListener(listener);
                return true;
            }
            // A pending listener with no activityBinding always ends this path in an exception.
            NullChecks.throwUninitialized("activityBinding");
            throw null;
        }
        return true;
    }
}
