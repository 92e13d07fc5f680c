/*
 * Registers one exported receiver at construction for the actions of its kind. setState keeps the
 * last value and logs each change under the tag class that matches the kind. The receiver is an
 * EventReceiver built with 1 and this tracker, and it stays registered until stop unregisters it.
 */
package constraints;

import android.content.Context;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;
import androidx.work.Logger;

import app.vpn.EventReceiver;

/**
 * Keeps one device constraint from the system broadcasts of its kind: 0 charging, 1 battery not
 * low, any other storage not low. The state is null until a broadcast gives it.
 */
public final class ConstraintTracker {
    public final int kind;
    public Boolean state;
    private final EventReceiver receiver = new EventReceiver(1, this);

    public ConstraintTracker(Context context, int kind) {
        this.kind = kind;
        // Kind 0 takes both the plug and the charging-state actions, four in all; e.g. kind 2
        // takes only the two storage actions.
        String[] actions = kind == 0
                ? new String[] {"android.intent.action.ACTION_POWER_CONNECTED", "android.intent.action.ACTION_POWER_DISCONNECTED",
                        "android.os.action.CHARGING", "android.os.action.DISCHARGING"}
                : kind == 1 ? new String[] {"android.intent.action.BATTERY_OKAY", "android.intent.action.BATTERY_LOW"}
                : new String[] {"android.intent.action.DEVICE_STORAGE_OK", "android.intent.action.DEVICE_STORAGE_LOW"};
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED);
    }

    public void setState(Boolean state) {
        // state must be non-null, since equals is called on it. An equal value returns early, so
        // repeated broadcasts are not logged.
        if (state.equals(this.state)) {
            return;
        }
        this.state = state;
        String tag = kind == 0 ? BatteryChargingTracker.TAG : kind == 1 ? BatteryNotLowTracker.TAG : StorageNotLowTracker.TAG;
        Logger.get().debug(tag, "Constraint state is now " + state);
    }

    public void stop(Context context) {
        context.unregisterReceiver(receiver);
    }
}
