/*
 * Two uses share this class. The getInstance singleton, built with null fields and mode 0, keeps
 * the Orbot listeners and one status receiver. Other instances carry a DispatchRunnable and pass a
 * result or error to it. register and unregister are synchronized, and each publishes a new
 * listener set.
 */
package core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import app.fonts.DispatchRunnable;
import app.vpn.EventReceiver;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashSet;

import tunnel.OrbotListener;

/**
 * The Orbot helper (getInstance): asks Orbot to start and hands its status broadcast to the
 * registered listeners. With mode 18 it is the answer of a font dispatch instead.
 */
public final class SharedState {
    /**
     * Created lazily by the synchronized getInstance, so a single instance is shared.
     */
    private static SharedState instance;
    public HashSet<OrbotListener> listeners = new HashSet<>();
    private Context context;
    private EventReceiver receiver;
    public final Object runnable, task, options;
    public final int mode;
    public final boolean flag;

    public SharedState(Object runnable, Object task, Object options, int mode, boolean flag) {
        this.runnable = runnable;
        this.task = task;
        this.options = options;
        this.mode = mode;
        this.flag = flag;
    }

    public static synchronized SharedState getInstance() {
        if (instance == null) instance = new SharedState(null, null, null, 0, false);
        return instance;
    }

    public synchronized void register(Context context, OrbotListener listener) {
        // A receiver is registered only on the first register, or on the first after unregister
        // removed it. The application context is kept so the registration outlives the caller.
        if (receiver == null) {
            this.context = context.getApplicationContext();
            receiver = new EventReceiver(7, this);
            ContextCompat.registerReceiver(this.context, receiver, new IntentFilter("org.torproject.android.intent.action.STATUS"), ContextCompat.RECEIVER_EXPORTED);
        }
        // Copy, add, then swap. A listener already present is not added twice.
        HashSet<OrbotListener> next = new HashSet<>(listeners);
        next.add(listener);
        listeners = next;
        // Sent on every call, even when an earlier listener already asked Orbot to start.
        this.context.sendBroadcast(new Intent("org.torproject.android.intent.action.START").setPackage("org.torproject.android")
                .putExtra("org.torproject.android.intent.extra.PACKAGE_NAME", this.context.getPackageName()));
    }

    /** Replaces the set, so a loop over the old one goes on. */
    public synchronized void unregister(OrbotListener listener) {
        HashSet<OrbotListener> next = new HashSet<>(listeners);
        next.remove(listener);
        listeners = next;
        // Only the removal that empties the set unregisters; the null check keeps the receiver
        // from being unregistered twice.
        if (next.isEmpty() && receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Meant for instances built with a DispatchRunnable; the getInstance singleton has a null
     * runnable.
     */
    public void onResult(Object value) {
        ((MethodChannel.Result) ((DispatchRunnable) runnable).callback).success(value);
    }

    public void onError(Exception e) {
        ((DispatchRunnable) runnable).reportError(e);
    }
}
