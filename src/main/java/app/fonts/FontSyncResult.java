/*
 * Holds either a typeface with result code 0, or no typeface with the given code.
 */
package app.fonts;

import android.graphics.Typeface;

public final class FontSyncResult {
    public final Typeface typeface;
    public final int resultCode;

    public FontSyncResult(Typeface typeface) {
        this.typeface = typeface;
        this.resultCode = 0;
    }

    public FontSyncResult(int resultCode) {
        this.typeface = null;
        this.resultCode = resultCode;
    }
}
