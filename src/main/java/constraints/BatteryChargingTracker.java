/*
 * Holds only a log tag, which ConstraintTracker uses for kind 0.
 */
package constraints;

import androidx.work.Logger;

public final class BatteryChargingTracker {
    public static final String TAG = Logger.tagWithPrefix("BatteryChrgTracker");

    private BatteryChargingTracker() {
    }
}
