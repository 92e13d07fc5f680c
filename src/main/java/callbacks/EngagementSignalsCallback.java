/*
 * An empty Binder subclass that adds no behaviour of its own.
 */
package callbacks;

import android.os.Binder;

public class EngagementSignalsCallback extends Binder {
}
