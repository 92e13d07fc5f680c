// Stand-in for sing-box's Android library (libbox, io.nekohasekai.libbox): the core is not here.
// This core reads its JSON config (an unreadable one fails) and does a core's platform work with
// it: the default interface monitor (each update re-reads the interfaces), the system certificates
// when "certificate.store" is "system", the platform resolver for a "local" DNS server, and the
// tunnel of its "tun" inbound through openTun. It moves no packets.
package io.nekohasekai.libbox;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BoxService {
    private final PlatformInterface platform;
    private final TunOptions tun;
    private final boolean systemCertificates, localDns;
    private InterfaceUpdateListener monitor;
    public LocalDNSTransport dnsTransport;
    public int tunFd = -1;

    BoxService(String configContent, PlatformInterface platform) throws Exception {
        this.platform = platform;
        JSONObject config = new JSONObject(configContent);
        TunOptions found = null;
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if ("tun".equals(inbound.optString("type"))) found = new TunOptions(inbound);
        }
        tun = found;
        JSONObject certificate = config.optJSONObject("certificate");
        systemCertificates = certificate != null && "system".equals(certificate.optString("store"));
        boolean local = false;
        JSONObject dns = config.optJSONObject("dns");
        JSONArray servers = dns == null ? null : dns.optJSONArray("servers");
        for (int i = 0; servers != null && i < servers.length(); i++) {
            JSONObject server = servers.getJSONObject(i);
            local |= "local".equals(server.optString("type")) || "local".equals(server.optString("address"));
        }
        localDns = local;
    }

    public void start() throws Exception {
        monitor = (name, index, expensive, constrained) -> {
            StringBuilder seen = new StringBuilder();
            try {
                NetworkInterfaceIterator interfaces = platform.getInterfaces();
                while (interfaces.hasNext()) seen.append(' ').append(interfaces.next().name);
            } catch (Exception e) {
                seen.append(" (").append(e).append(')');
            }
            platform.writeLog("default interface \"" + name + "\" " + index + ", interfaces:" + seen);
        };
        platform.startDefaultInterfaceMonitor(monitor);
        if (systemCertificates) {
            int count = 0;
            for (StringIterator certificates = platform.systemCertificates(); certificates.hasNext(); count++) {
                if (!certificates.next().startsWith("-----BEGIN CERTIFICATE-----")) throw new Exception("bad certificate");
            }
            platform.writeLog(count + " system certificates");
        }
        if (localDns) dnsTransport = platform.localDNSTransport();
        if (tun != null) tunFd = platform.openTun(tun);
    }

    public void close() throws Exception {
        if (monitor != null) platform.closeDefaultInterfaceMonitor(monitor);
        monitor = null;
        tunFd = -1;
    }
}
