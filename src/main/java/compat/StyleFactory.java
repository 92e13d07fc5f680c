/*
 * Supplies a newly made platform decorated custom-view notification style on each call.
 */
package compat;

import android.app.Notification;

public final class StyleFactory {
    public static Notification.Style createDecoratedCustomViewStyle() {
        return new Notification.DecoratedCustomViewStyle();
    }
}
