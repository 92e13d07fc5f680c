// Stand-in for sing-box's Android library (libbox, io.nekohasekai.libbox): the core is not here.
package io.nekohasekai.libbox;

public interface StringIterator {
    boolean hasNext();

    String next();
}
