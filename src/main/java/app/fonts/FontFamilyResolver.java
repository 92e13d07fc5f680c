/*
 * Checks each font request before querying for it: the authority must resolve to a content
 * provider in the expected package, and that package must be signed by exactly the expected
 * certificates. Only then does it query that provider for matching font files. resolve drives the
 * loop, and providerTrusted must pass before query runs for an entry. It collects one result array
 * per entry, in input order. A mismatched signature set stops the whole request, while a missing
 * provider or a wrong package throws instead.
 */
package app.fonts;

import shared.FontQueryResult;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.fonts.FontStyle;
import android.net.Uri;
import android.provider.FontsContract.Columns;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Asks each entry's font provider for its fonts, through the FontsContract columns. */
public final class FontFamilyResolver {

    /**
     * Every item must be a FontEntry, or the cast throws. On success it returns status 0 with one
     * FontInfo array per entry. At the first untrusted entry it returns status 1 with no list,
     * dropping the arrays already gathered. An empty input gives status 0 and an empty list.
     */
    public static FontQueryResult resolve(Context context, List fontEntryList) throws PackageManager.NameNotFoundException {
        List<FontInfo[]> fontSets = new ArrayList<>();
        for (Object item : fontEntryList) {
            FontEntry entry = (FontEntry) item;
            if (!providerTrusted(context.getPackageManager(), entry)) {
                return new FontQueryResult(null, 1);
            }
            fontSets.add(query(context, entry));
        }
        return new FontQueryResult(fontSets, 0);
    }

    private static boolean providerTrusted(PackageManager packageManager, FontEntry entry) throws PackageManager.NameNotFoundException {
        ProviderInfo provider = packageManager.resolveContentProvider(entry.authority, 0);
        if (provider == null) {
            throw new PackageManager.NameNotFoundException("No package found for authority: " + entry.authority);
        }
        if (!provider.packageName.equals(entry.packageName)) {
            throw new PackageManager.NameNotFoundException("Found content provider " + entry.authority
                    + ", but package was not " + entry.packageName);
        }
        Signature[] signatures = packageManager.getPackageInfo(provider.packageName, PackageManager.GET_SIGNATURES).signatures;
        Set<ByteBuffer> signed = new HashSet<>();
        if (signatures != null) {
            for (Signature signature : signatures) {
                signed.add(ByteBuffer.wrap(signature.toByteArray()));
            }
        }
        Set<ByteBuffer> expected = new HashSet<>();
        for (byte[] certificate : entry.certificates) {
            expected.add(ByteBuffer.wrap(certificate));
        }
        // Signatures are wrapped as ByteBuffers so that set equality compares their bytes,
        // ignoring order and duplicates. Example: a package signed by A matches an entry listing A
        // twice, but not an entry listing A and B. With no signatures, only an empty certificate
        // list matches.
        return signed.equals(expected);
    }

    private static FontInfo[] query(Context context, FontEntry entry) {
        Uri uri = new Uri.Builder().scheme("content").authority(entry.authority).build();
        Uri fileBaseUri = uri.buildUpon().appendPath("file").build();
        List<FontInfo> fonts = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] {Columns._ID, Columns.FILE_ID,
                Columns.TTC_INDEX, Columns.VARIATION_SETTINGS, Columns.WEIGHT, Columns.ITALIC, Columns.RESULT_CODE},
                "query = ?", new String[] {entry.query}, null)) {
            // A null cursor yields an empty array rather than an error, and try-with-resources
            // skips close for a null resource.
            if (cursor == null) {
                return new FontInfo[0];
            }
            // getColumnIndex gives -1 for any column the provider left out, and each read below
            // falls back to a default in that case.
            int resultCodeColumn = cursor.getColumnIndex(Columns.RESULT_CODE);
            int idColumn = cursor.getColumnIndex(Columns._ID);
            int fileIdColumn = cursor.getColumnIndex(Columns.FILE_ID);
            int ttcIndexColumn = cursor.getColumnIndex(Columns.TTC_INDEX);
            int weightColumn = cursor.getColumnIndex(Columns.WEIGHT);
            int italicColumn = cursor.getColumnIndex(Columns.ITALIC);
            while (cursor.moveToNext()) {
                Uri fileUri = fileIdColumn == -1 ? ContentUris.withAppendedId(uri, cursor.getLong(idColumn))
                        : ContentUris.withAppendedId(fileBaseUri, cursor.getLong(fileIdColumn));
                // Missing columns default to TTC index 0, normal weight, upright and
                // RESULT_CODE_OK. Italic is true only when the column holds exactly 1.
                fonts.add(new FontInfo(fileUri, ttcIndexColumn == -1 ? 0 : cursor.getInt(ttcIndexColumn),
                        weightColumn == -1 ? FontStyle.FONT_WEIGHT_NORMAL : cursor.getInt(weightColumn),
                        italicColumn != -1 && cursor.getInt(italicColumn) == 1,
                        resultCodeColumn == -1 ? Columns.RESULT_CODE_OK : cursor.getInt(resultCodeColumn)));
            }
        }
        return fonts.toArray(new FontInfo[0]);
    }
}
