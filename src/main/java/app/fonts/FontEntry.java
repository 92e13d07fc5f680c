package app.fonts;

import java.util.List;

/** A font request to the provider that {@code authority} names; {@code id} keys the cache. */
public final class FontEntry {
    public static final String SYSTEM_FONTS_AUTHORITY = "fontprovider.systemfonts";

    public final String authority, packageName, query, id;
    public final List<byte[]> certificates;

    public FontEntry(String authority, String packageName, String query, List<byte[]> certificates) {
        this.authority = authority;
        this.packageName = packageName;
        this.query = query;
        this.certificates = certificates;
        this.id = authority + "-" + packageName + "-" + query;
    }
}
