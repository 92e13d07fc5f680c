/*
 * Holds only a log tag, which ConstraintTracker uses for every kind other than 0 and 1.
 */
package constraints;

import androidx.work.Logger;

public final class StorageNotLowTracker {
    public static final String TAG = Logger.tagWithPrefix("StorageNotLowTracker");

    private StorageNotLowTracker() {
    }
}
