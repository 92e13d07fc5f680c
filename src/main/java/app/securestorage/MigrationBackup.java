/*
 * Wipes every entry of the backup preferences first. Then it removes the prefix-named marker from
 * the main preferences and clears the in-memory backupHeld flag.
 */
package app.securestorage;

import android.content.SharedPreferences;

public final class MigrationBackup {
    /** Deletes a migration backup and its marker. */
    public static void delete(SharedPreferences prefs, SharedPreferences backup, AlgorithmMarkers markers, String prefix) {
        backup.edit().clear().commit();
        prefs.edit().remove(prefix + "MigrationBackup").commit();
        markers.backupHeld = false;
    }
}
