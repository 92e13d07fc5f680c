/*
 * Static one-line wrappers around notification APIs. They build channels with fixed ids, names and
 * importance levels, and set ids, descriptions, shortcuts and badges on builders and channels. One
 * method passes an intent to startForegroundService. No method keeps state, so each call builds or
 * changes only the object passed in.
 */
package app.vpn3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import com.pridatra.fastconnect.PandaApplication;

/**
 * Notification channel factory and notification helper methods.
 */
public abstract class NotificationChannels {
    /**
     * Low importance, so notifications on this channel make no sound.
     */
    public static NotificationChannel createMihomoVpnChannel() {
        return new NotificationChannel("mihomo_vpn_channel", "SuperVPN Service", NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * Returns null until a channel with this id exists; createAvailabilityChannel uses the same
     * id.
     */
    public static NotificationChannel findAvailabilityChannel(NotificationManager notificationManager) {
        return notificationManager.getNotificationChannel("com.google.android.gms.availability");
    }

    public static NotificationChannel createAvailabilityChannel(String channelName) {
        // The only high-importance channel built here.
        return new NotificationChannel("com.google.android.gms.availability", channelName, NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel createChannel(String channelId, String channelName) {
        // IMPORTANCE_NONE means notifications posted to this channel are not shown.
        return new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE);
    }

    public static void setOpenvpnChannelId(Notification.Builder builder) {
        builder.setChannelId("openvpn_userreq");
    }

    public static void setChannelId(Notification.Builder builder, String channelId) {
        builder.setChannelId(channelId);
    }

    public static void setChannelDescription(NotificationChannel channel) {
        channel.setDescription("Notification channel for VPN service");
    }

    /**
     * A service started this way must call startForeground soon after, or the system stops it.
     */
    public static void startForegroundService(PandaApplication application, Intent intent) {
        application.startForegroundService(intent);
    }

    /**
     * Same name and importance as createMihomoVpnChannel, but a different id, so the system treats
     * them as separate channels.
     */
    public static NotificationChannel createSuperpandaVpnChannel() {
        return new NotificationChannel("superpanda_vpn_channel", "SuperVPN Service", NotificationManager.IMPORTANCE_LOW);
    }

    public static void setShortcutId(Notification.Builder builder, String shortcutId) {
        builder.setShortcutId(shortcutId);
    }

    public static void hideChannelBadge(NotificationChannel channel) {
        channel.setShowBadge(false);
    }
}
