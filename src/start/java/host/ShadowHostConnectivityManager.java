// Host stand-in for the device kernel's socket lookup behind ConnectivityManager.getConnectionOwnerUid,
// which Robolectric leaves unanswered: the owner is read from this machine's socket tables
// (/proc/net/tcp, tcp6, udp, udp6), whose uids stand for the device's. A socket matches on its
// local and remote address and port; as in the kernel's lookup, a socket bound to any address, or
// one that is not connected (a listener, an unconnected UDP socket), matches when no exact one does.
package host;

import android.net.ConnectivityManager;
import android.os.Process;
import android.system.OsConstants;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;

@Implements(ConnectivityManager.class)
public class ShadowHostConnectivityManager extends ShadowConnectivityManager {
    @Implementation
    protected int getConnectionOwnerUid(int protocol, InetSocketAddress local, InetSocketAddress remote) throws IOException {
        String table;
        if (protocol == OsConstants.IPPROTO_TCP) table = "tcp";
        else if (protocol == OsConstants.IPPROTO_UDP) table = "udp";
        else throw new IllegalArgumentException("Unsupported protocol " + protocol);
        int owner = Process.INVALID_UID;
        int best = 0;
        for (String name : new String[] {table, table + "6"}) {
            List<String> lines;
            try {
                lines = Files.readAllLines(Paths.get("/proc/net", name));
            } catch (IOException noTable) {
                continue;
            }
            for (String line : lines.subList(1, lines.size())) {
                String[] column = line.trim().split("\\s+");
                int score = Math.min(match(column[1], local, false), match(column[2], remote, true));
                if (score > best) {
                    best = score;
                    owner = Integer.parseInt(column[7]);
                }
            }
        }
        return owner;
    }

    /** 2 for the same address and port, 1 for a socket's wildcard end, 0 for no match. */
    private static int match(String entry, InetSocketAddress wanted, boolean remote) throws IOException {
        String[] parts = entry.split(":");
        // The table prints each 32-bit word of the address as the machine holds it in memory.
        ByteBuffer bytes = ByteBuffer.allocate(parts[0].length() / 2).order(ByteOrder.nativeOrder());
        for (int i = 0; i < parts[0].length(); i += 8) {
            bytes.putInt((int) Long.parseLong(parts[0].substring(i, i + 8), 16));
        }
        InetAddress address = InetAddress.getByAddress(bytes.array());
        int port = Integer.parseInt(parts[1], 16);
        if (address.equals(wanted.getAddress()) && port == wanted.getPort()) return 2;
        // Any IPv6 address takes IPv4 too; any IPv4 address takes IPv4 alone.
        boolean anyAddress = address.isAnyLocalAddress() && (address instanceof Inet6Address || wanted.getAddress() instanceof Inet4Address);
        return anyAddress && (remote ? port == 0 : port == wanted.getPort()) ? 1 : 0;
    }
}
