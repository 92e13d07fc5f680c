package app.securestorage;

/** Storage options: the preferences name and the key prefix. */
public final class StorageOptions {
    public final String preferencesName;
    public final String keyPrefix;

    public StorageOptions(String preferencesName, String keyPrefix) {
        this.preferencesName = preferencesName;
        this.keyPrefix = keyPrefix;
    }
}
