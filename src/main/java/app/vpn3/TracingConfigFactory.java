/*
 * Returns a new WebView TracingConfig builder on every call.
 */
package app.vpn3;

import android.webkit.TracingConfig;

public abstract class TracingConfigFactory {
    public static TracingConfig.Builder createBuilder() {
        return new TracingConfig.Builder();
    }
}
