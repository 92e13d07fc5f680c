/*
 * One font file a provider reported: its content URI, its index within a font collection, its
 * weight, italic flag and per-font result code.
 */
package app.fonts;

import android.net.Uri;

public final class FontInfo {
    public final Uri uri;
    public final int ttcIndex, weight, resultCode;
    public final boolean italic;

    public FontInfo(Uri uri, int ttcIndex, int weight, boolean italic, int resultCode) {
        this.uri = uri;
        this.ttcIndex = ttcIndex;
        this.weight = weight;
        this.italic = italic;
        this.resultCode = resultCode;
    }
}
