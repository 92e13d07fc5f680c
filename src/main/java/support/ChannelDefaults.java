package support;

import android.app.NotificationChannel;

/** The quiet defaults of the VPN status channels. */
public final class ChannelDefaults {
    public static void applyDefaults(NotificationChannel channel) {
        channel.setSound(null, null);
    }
}
