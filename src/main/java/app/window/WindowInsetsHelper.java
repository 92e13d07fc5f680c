/*
 * Reads the current window's insets from WindowManager's current window metrics, available from
 * API 30, and wraps them as WindowInsetsCompat. One shared instance serves all callers.
 */
package app.window;

import android.app.Activity;
import android.view.WindowManager;
import androidx.core.view.WindowInsetsCompat;

public final class WindowInsetsHelper {
    public static final WindowInsetsHelper INSTANCE = new WindowInsetsHelper();

    public WindowInsetsCompat currentWindowInsets(Activity activity) {
        return WindowInsetsCompat.toWindowInsetsCompat(activity.getSystemService(WindowManager.class).getCurrentWindowMetrics().getWindowInsets());
    }
}
