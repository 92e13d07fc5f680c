// Stand-in for the flutter_local_notifications plugin's preparation before the app creates its
// notification channel: the channel API needs Android O (API 26), which it checks before a channel
// is built.
package com.dexterous.flutterlocalnotifications;

import android.os.Build;

public final class NotificationSupport {
    public static void prepare() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            throw new IllegalStateException("notification channels need API 26, this is " + Build.VERSION.SDK_INT);
        }
    }
}
