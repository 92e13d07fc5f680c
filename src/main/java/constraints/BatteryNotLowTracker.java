/*
 * Holds only a log tag, which ConstraintTracker uses for kind 1.
 */
package constraints;

import androidx.work.Logger;

public final class BatteryNotLowTracker {
    public static final String TAG = Logger.tagWithPrefix("BatteryNotLowTracker");

    private BatteryNotLowTracker() {
    }
}
