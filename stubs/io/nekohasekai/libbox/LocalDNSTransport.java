// Stand-in for sing-box's Android library (libbox, io.nekohasekai.libbox): the core is not here.
// The platform's resolver that the core's "local" DNS server uses.
package io.nekohasekai.libbox;

public interface LocalDNSTransport {
    boolean raw();

    void lookup(ExchangeContext context, String network, String domain) throws Exception;
}
