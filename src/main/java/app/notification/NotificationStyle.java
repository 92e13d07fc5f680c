/*
 * Picks one of two notification styles from an int type. Type 0 applies a platform MediaStyle and
 * any other value applies the decorated custom view style built by StyleFactory, while
 * getClassName reports that decorated style's class name only for type 1.
 */
package app.notification;

import styles.NotificationStyleBase;

import android.app.Notification;

import compat.CompatBuilder;
import compat.StyleFactory;

public final class NotificationStyle extends NotificationStyleBase {

    public final int styleType;

    public NotificationStyle(int styleType) {
        this.styleType = styleType;
    }

    @Override
    public String getClassName() {
        // Every type other than 1, including 0, falls back to the base class name.
        if (styleType != 1) {
            return super.getClassName();
        }
        return "androidx.core.app.NotificationCompat$DecoratedCustomViewStyle";
    }

    @Override
    public final void apply(CompatBuilder compatBuilder) {
        switch (this.styleType) {
            case 0:
                compatBuilder.platformBuilder.setStyle(new Notification.MediaStyle());
                return;
            default:
                compatBuilder.platformBuilder.setStyle(StyleFactory.createDecoratedCustomViewStyle());
                return;
        }
    }
}
