/*
 * On attach, builds one ConstraintTracker for each kind from 0 to 2, each registering its own
 * receiver on the application context; the array index equals the kind. On detach, stops every
 * tracker, which assumes attach has already filled the array.
 */
package constraints;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

/** Tracks the charging, battery-not-low and storage-not-low constraints while attached to an engine. */
public final class TrackerPlugin implements FlutterPlugin {
    public final ConstraintTracker[] trackers = new ConstraintTracker[3];

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        for (int kind = 0; kind < trackers.length; kind++) {
            trackers[kind] = new ConstraintTracker(binding.getApplicationContext(), kind);
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        for (ConstraintTracker tracker : trackers) {
            tracker.stop(binding.getApplicationContext());
        }
    }
}
