package dns;

import com.pridatra.fastconnect.SingBoxVpnService;

import io.nekohasekai.libbox.ExchangeContext;
import io.nekohasekai.libbox.LocalDNSTransport;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The sing-box core's "local" DNS server: names are resolved by the system resolver, which this
 * app's own lookups reach outside its tunnel. "ip4"/"ip6" keep one family; NXDOMAIN (3) when
 * nothing is found.
 */
public final class LocalDnsRelay implements LocalDNSTransport {
    public final SingBoxVpnService service;

    public LocalDnsRelay(SingBoxVpnService service) {
        this.service = service;
    }

    @Override
    public final boolean raw() {
        return false;
    }

    @Override
    public final void lookup(ExchangeContext context, String network, String domain) {
        StringBuilder found = new StringBuilder();
        try {
            for (InetAddress address : InetAddress.getAllByName(domain)) {
                if (network.endsWith("4") && !(address instanceof Inet4Address)) continue;
                if (network.endsWith("6") && !(address instanceof Inet6Address)) continue;
                if (found.length() > 0) found.append('\n');
                found.append(address.getHostAddress());
            }
        } catch (UnknownHostException e) {
            service.writeLog("local DNS: " + domain + ": " + e.getMessage());
        }
        if (found.length() == 0) context.errorCode(3);
        else context.success(found.toString());
    }
}
