// Stand-in for sing-box's Android library (libbox, io.nekohasekai.libbox): the core is not here.
// A notification the core asks the platform to show (this stand-in core sends none).
package io.nekohasekai.libbox;

public final class Notification {
    public String title, body;
}
