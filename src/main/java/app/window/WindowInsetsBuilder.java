/*
 * Base builder; its build wraps null in a new WindowInsetsCompat.
 */
package app.window;

import androidx.core.view.WindowInsetsCompat;

public class WindowInsetsBuilder {
    public WindowInsetsCompat build() {
        return new WindowInsetsCompat(null);
    }
}
