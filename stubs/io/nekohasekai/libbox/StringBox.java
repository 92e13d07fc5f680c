// Stand-in for sing-box's Android library (libbox, io.nekohasekai.libbox): the core is not here.
package io.nekohasekai.libbox;

public final class StringBox {
    private final String value;

    StringBox(String value) { this.value = value; }

    public String getValue() { return value; }
}
