/*
 * Builds from an empty WindowInsets.Builder, a class added in API 29, and converts the result.
 */
package app.window;

import android.view.WindowInsets;
import androidx.core.view.WindowInsetsCompat;

public class WindowInsetsBuilder29 extends WindowInsetsBuilder {
    @Override
    public WindowInsetsCompat build() {
        return WindowInsetsCompat.toWindowInsetsCompat(new WindowInsets.Builder().build());
    }
}
