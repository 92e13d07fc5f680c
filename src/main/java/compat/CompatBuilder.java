/*
 * Wraps a platform Notification.Builder created for one channel id, for styles to configure.
 */
package compat;

import android.app.Notification;
import android.content.Context;

public final class CompatBuilder {
    public final Notification.Builder platformBuilder;

    public CompatBuilder(Context context, String channelId) {
        platformBuilder = new Notification.Builder(context, channelId);
    }
}
