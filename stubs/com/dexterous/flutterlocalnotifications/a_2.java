// Stand-in for the flutter_local_notifications plugin's notification-channel helper: the channel
// API needs Android O (API 26), which it checks before a channel is built.
package com.dexterous.flutterlocalnotifications;

import android.os.Build;

public final class a_2 {
    public static void l() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            throw new IllegalStateException("notification channels need API 26, this is " + Build.VERSION.SDK_INT);
        }
    }
}
