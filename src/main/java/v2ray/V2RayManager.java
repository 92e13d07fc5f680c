package v2ray;

import config.ServerConfig;

/** The Xray connection's state and the config of the server it runs. */
public final class V2RayManager {
    public static volatile V2RayState state = V2RayState.V2RAY_DISCONNECTED;
    public static volatile ServerConfig serverConfig;

    private V2RayManager() {
    }
}
