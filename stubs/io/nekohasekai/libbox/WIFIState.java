// Stand-in for sing-box's Android library (libbox, io.nekohasekai.libbox): the core is not here.
package io.nekohasekai.libbox;

public final class WIFIState {
    public final String ssid, bssid;

    WIFIState(String ssid, String bssid) {
        this.ssid = ssid;
        this.bssid = bssid;
    }
}
