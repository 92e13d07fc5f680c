/*
 * Checks which platform notification template NotificationStyle applies to a compat builder, and
 * which class name it reports. Style 0 gives the media template, and styles 1 and 2 give the
 * decorated custom view template. Only style 1 reports a class name.
 */
package app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Notification;

import compat.CompatBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationStyleTest {
    private static String template(int styleType) {
        CompatBuilder builder = new CompatBuilder(RuntimeEnvironment.getApplication(), "vpn");
        new NotificationStyle(styleType).apply(builder);
        // Sets a small icon, builds the platform notification, and reads the applied template name
        // back from its extras.
        Notification notification = builder.platformBuilder.setSmallIcon(android.R.drawable.sym_def_app_icon).build();
        return notification.extras.getString(Notification.EXTRA_TEMPLATE);
    }

    @Test
    public void styleZeroIsMediaAnyOtherDecoratedAndOnlyOneNamesIt() {
        assertEquals(Notification.MediaStyle.class.getName(), template(0));
        assertEquals(Notification.DecoratedCustomViewStyle.class.getName(), template(1));
        assertEquals(Notification.DecoratedCustomViewStyle.class.getName(), template(2));
        assertEquals("androidx.core.app.NotificationCompat$DecoratedCustomViewStyle", new NotificationStyle(1).getClassName());
        assertNull(new NotificationStyle(0).getClassName());
        assertNull(new NotificationStyle(2).getClassName());
    }
}
