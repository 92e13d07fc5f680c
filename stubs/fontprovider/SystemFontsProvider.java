// Stand-in for a downloadable-fonts provider app (another program on a device): serves the font files
// of this machine (root, /usr/share/fonts) through the FontsContract columns. A query names a family,
// e.g. "DejaVuSans": its files are the family name itself and "family-Style" (weight and slant from
// the style); a blank query is a malformed query.
package fontprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.FontsContract.Columns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SystemFontsProvider extends ContentProvider {
    public static File root = new File("/usr/share/fonts");

    private final List<File> served = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {Columns._ID, Columns.FILE_ID, Columns.TTC_INDEX,
                Columns.VARIATION_SETTINGS, Columns.WEIGHT, Columns.ITALIC, Columns.RESULT_CODE});
        String family = selectionArgs == null || selectionArgs.length == 0 || selectionArgs[0] == null ? "" : selectionArgs[0].trim();
        if (family.isEmpty()) {
            cursor.addRow(new Object[] {0, null, 0, null, 400, 0, Columns.RESULT_CODE_MALFORMED_QUERY});
            return cursor;
        }
        List<File> files = new ArrayList<>();
        collect(root, files);
        for (File file : files) {
            String name = file.getName().substring(0, file.getName().length() - 4);
            if (!name.equals(family) && !name.startsWith(family + "-")) {
                continue;
            }
            String style = name.substring(family.length());
            int id;
            synchronized (served) {
                id = served.indexOf(file);
                if (id < 0) {
                    served.add(file);
                    id = served.size() - 1;
                }
            }
            int weight = style.contains("ExtraLight") ? 200 : style.contains("Bold") ? 700 : 400;
            boolean italic = style.contains("Italic") || style.contains("Oblique");
            cursor.addRow(new Object[] {id, id, 0, null, weight, italic ? 1 : 0, Columns.RESULT_CODE_OK});
        }
        return cursor;
    }

    private static void collect(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, out);
            } else if (child.getName().endsWith(".ttf") || child.getName().endsWith(".otf")) {
                out.add(child);
            }
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file;
        synchronized (served) {
            int id = (int) Long.parseLong(uri.getLastPathSegment());
            if (id < 0 || id >= served.size()) {
                throw new FileNotFoundException(uri.toString());
            }
            file = served.get(id);
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "font/ttf";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
