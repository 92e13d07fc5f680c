// Stand-in for sing-box's Android library (libbox, io.nekohasekai.libbox): the core is not here.
// Libbox is the library's entry: global setup, a service for a JSON config, the version.
package io.nekohasekai.libbox;

import java.io.File;

public final class Libbox {
    private static SetupOptions options;

    private Libbox() {}

    public static void setup(SetupOptions setupOptions) throws Exception {
        for (String path : new String[] {setupOptions.basePath, setupOptions.workingPath, setupOptions.tempPath}) {
            if (path == null || !(new File(path).isDirectory() || new File(path).mkdirs())) {
                throw new Exception("setup: bad path " + path);
            }
        }
        options = setupOptions;
    }

    public static BoxService newService(String configContent, PlatformInterface platform) throws Exception {
        if (options == null) throw new Exception("libbox: setup not called");
        return new BoxService(configContent, platform);
    }

    public static String version() {
        return "1.11.0-stand-in";
    }

    public static WIFIState newWIFIState(String ssid, String bssid) {
        return new WIFIState(ssid, bssid);
    }
}
