/*
 * Holds an integer kind together with a KeysetReader.
 */
package app.keyset;

public final class KeysetHandle {
    public final int kind;
    public final KeysetReader reader;

    public KeysetHandle(int kind, KeysetReader reader) {
        this.kind = kind;
        this.reader = reader;
    }
}
