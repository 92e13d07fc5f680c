package app.securestorage;

/** Algorithm markers of the secure storage, and whether a migration backup is held. */
public final class AlgorithmMarkers {
    public final String keyAlgorithm;
    public final String storageAlgorithm;
    public boolean backupHeld;

    public AlgorithmMarkers(String keyAlgorithm, String storageAlgorithm, boolean backupHeld) {
        this.keyAlgorithm = keyAlgorithm;
        this.storageAlgorithm = storageAlgorithm;
        this.backupHeld = backupHeld;
    }
}
