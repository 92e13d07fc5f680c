package F0;

import android.content.SharedPreferences;

import O0.c_2;

public final class M_2 {
    /** Deletes a migration backup and its marker. */
    public static void k(SharedPreferences prefs, SharedPreferences backup, c_2 markers, String prefix) {
        backup.edit().clear().commit();
        prefs.edit().remove(prefix + "MigrationBackup").commit();
        markers.c = false;
    }
}
