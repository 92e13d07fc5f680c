// Stand-in for sing-box's Android library (libbox, io.nekohasekai.libbox): the core is not here.
package io.nekohasekai.libbox;

public final class NetworkInterface {
    public String name;
    public int index, type, flags;
}
