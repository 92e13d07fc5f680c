package vpn.channel;

import java.util.Map;

/** A connect request: the engine ("sing-box" or "mihomo") and the start arguments it takes. */
public final class ConnectOptions {
    public final String engine;
    public final Map<String, Object> values;

    public ConnectOptions(Map<String, Object> values) {
        this.values = values;
        this.engine = values.get("engine") instanceof String ? (String) values.get("engine") : null;
    }
}
