/*
 * Turns provider FontInfo entries into a Typeface in one of two ways: a single best-matching font,
 * or, from API 29, a chain of fallback families. The single font is copied to a temp file, because
 * createFromFile reads a file, and that file is deleted afterwards. Families open each font's
 * descriptor directly and skip fonts that fail to open.
 */
package typefaceimpl;

import app.fonts.FontInfo;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.FontStyle;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import androidx.annotation.RequiresApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/** Builds typefaces from the files a font provider serves; null when no font could be loaded. */
public final class TypefaceCompatProvider {

    /** The font of the set closest to the style, loaded through a temporary copy. */
    public Typeface createFromFontInfo(Context context, FontInfo[] fonts, int style) {
        FontInfo best = null;
        for (FontInfo font : fonts) {
            // A strict < keeps the earlier font on a tie, so array order breaks ties.
            if (best == null || distance(font, style) < distance(best, style)) {
                best = font;
            }
        }
        // Reached only with an empty array.
        if (best == null) {
            return null;
        }
        File file = null;
        try {
            // The provider's content is copied into a temp file in the cache directory.
            file = File.createTempFile("font", ".ttf", context.getCacheDir());
            try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(
                    context.getContentResolver().openFileDescriptor(best.uri, "r"));
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at the end and never 0 with a non-empty buffer, so > 0 ends the
                // copy.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            return Typeface.createFromFile(file);
        } catch (IOException | RuntimeException e) {
            // Any I/O or runtime failure gives null; the finally block still deletes the temp
            // file.
            return null;
        } finally {
            if (file != null) {
                file.delete();
            }
        }
    }

    /** One family per set, the later sets as fallbacks of the first that loads. */
    @RequiresApi(Build.VERSION_CODES.Q)
    public Typeface createFromFontInfoWithFallback(Context context, List<FontInfo[]> fontSets, int style) {
        // The first loadable set becomes the main family and later ones become fallbacks in order;
        // e.g. sets A (unloadable), B and C give B with fallback C.
        Typeface.CustomFallbackBuilder builder = null;
        for (FontInfo[] fonts : fontSets) {
            FontFamily family = family(context.getContentResolver(), fonts);
            if (family == null) {
                continue;
            }
            if (builder == null) {
                builder = new Typeface.CustomFallbackBuilder(family);
            } else {
                builder.addCustomFallback(family);
            }
        }
        if (builder == null) {
            return null;
        }
        // Style bits map to weight 700 or 400 and to italic or upright; e.g. BOLD|ITALIC gives 700
        // italic.
        return builder.setStyle(new FontStyle((style & Typeface.BOLD) != 0 ? FontStyle.FONT_WEIGHT_BOLD : FontStyle.FONT_WEIGHT_NORMAL,
                (style & Typeface.ITALIC) != 0 ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT)).build();
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    private static FontFamily family(ContentResolver resolver, FontInfo[] fonts) {
        FontFamily.Builder builder = null;
        for (FontInfo info : fonts) {
            try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(info.uri, "r")) {
                // A provider may return no descriptor, in which case that font is skipped.
                if (pfd == null) {
                    continue;
                }
                // Weight, slant and collection index come from the provider's entry, not from the
                // requested style.
                Font font = new Font.Builder(pfd).setWeight(info.weight)
                        .setSlant(info.italic ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT)
                        .setTtcIndex(info.ttcIndex).build();
                if (builder == null) {
                    builder = new FontFamily.Builder(font);
                } else {
                    builder.addFont(font);
                }
            } catch (IOException e) {
            }
        }
        return builder == null ? null : builder.build();
    }

    private static int distance(FontInfo font, int style) {
        // A weight difference counts double and a slant mismatch adds 1. E.g. for BOLD (700,
        // upright), a 700 italic font scores 1, a 600 upright font 200, and a 400 upright font
        // 600.
        int weight = (style & Typeface.BOLD) != 0 ? FontStyle.FONT_WEIGHT_BOLD : FontStyle.FONT_WEIGHT_NORMAL;
        boolean italic = (style & Typeface.ITALIC) != 0;
        return Math.abs(font.weight - weight) * 2 + (font.italic == italic ? 0 : 1);
    }
}
