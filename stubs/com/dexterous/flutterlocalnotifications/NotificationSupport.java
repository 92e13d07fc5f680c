// Stand-in for the flutter_local_notifications plugin's preparation before the app creates its
// notification channel: it checks that the channel API is there (a_2.l).
package com.dexterous.flutterlocalnotifications;

public final class NotificationSupport {
    public static void prepare() {
        a_2.l();
    }
}
