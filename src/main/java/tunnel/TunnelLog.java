/*
 * Writes info and warning lines to the Android log under the tag "OpenVPN".
 */
package tunnel;

import android.util.Log;

public final class TunnelLog {
    public static void info(String message) {
        Log.i("OpenVPN", message);
    }

    public static void warn(String message) {
        Log.w("OpenVPN", message);
    }
}
