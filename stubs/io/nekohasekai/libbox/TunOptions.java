// Stand-in for sing-box's Android library (libbox, io.nekohasekai.libbox): the core is not here.
// The tunnel the core wants, read from the "tun" inbound of its config: "mtu" (9000 when absent),
// "address" (or inet4_address / inet6_address), "auto_route", "route_address" (or
// inet4_route_address / inet6_route_address), "include_package", "exclude_package". The DNS server
// is the address after the first IPv4 address, where the core answers DNS inside the tunnel.
package io.nekohasekai.libbox;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Offers only some of libbox's getters: strict route, route exclusions and the HTTP proxy options
 * are absent here.
 */
public final class TunOptions {
    private final int mtu;
    private final boolean autoRoute;
    private final List<RoutePrefix> inet4 = new ArrayList<>(), inet6 = new ArrayList<>();
    private final List<RoutePrefix> route4 = new ArrayList<>(), route6 = new ArrayList<>();
    private final List<String> include, exclude;

    TunOptions(JSONObject tun) throws JSONException {
        mtu = tun.optInt("mtu", 9000);
        autoRoute = tun.optBoolean("auto_route");
        for (String prefix : strings(tun, "address", "inet4_address", "inet6_address")) split(prefix, inet4, inet6);
        for (String prefix : strings(tun, "route_address", "inet4_route_address", "inet6_route_address")) split(prefix, route4, route6);
        include = strings(tun, "include_package");
        exclude = strings(tun, "exclude_package");
    }

    private static List<String> strings(JSONObject tun, String... keys) throws JSONException {
        List<String> values = new ArrayList<>();
        for (String key : keys) {
            JSONArray array = tun.optJSONArray(key);
            if (array != null) for (int i = 0; i < array.length(); i++) values.add(array.getString(i));
            else if (tun.has(key)) values.add(tun.getString(key));
        }
        return values;
    }

    private static void split(String prefix, List<RoutePrefix> v4, List<RoutePrefix> v6) {
        int slash = prefix.indexOf('/');
        String address = slash < 0 ? prefix : prefix.substring(0, slash);
        boolean ipv6 = address.contains(":");
        if (!address.matches(ipv6 ? "[0-9a-fA-F:.]+" : "[0-9]{1,3}(\\.[0-9]{1,3}){3}")) {
            throw new IllegalArgumentException("tun: bad address " + prefix);
        }
        // A bare address counts as /32 or /128 here, while sing-box's prefix parsing rejects an
        // address with no slash.
        int bits = slash < 0 ? (ipv6 ? 128 : 32) : Integer.parseInt(prefix.substring(slash + 1));
        if (bits < 0 || bits > (ipv6 ? 128 : 32)) throw new IllegalArgumentException("tun: bad prefix " + prefix);
        (ipv6 ? v6 : v4).add(new RoutePrefix(address, bits));
    }

    public int getMTU() { return mtu; }

    public boolean getAutoRoute() { return autoRoute; }

    public RoutePrefixIterator getInet4Address() { return new RoutePrefixIterator(inet4); }

    public RoutePrefixIterator getInet6Address() { return new RoutePrefixIterator(inet6); }

    public RoutePrefixIterator getInet4RouteAddress() { return new RoutePrefixIterator(route4); }

    public RoutePrefixIterator getInet6RouteAddress() { return new RoutePrefixIterator(route6); }

    public StringBox getDNSServerAddress() throws Exception {
        // For no IPv4 address or a /32, sing-box returns an error; this stub returns a box holding
        // null.
        if (inet4.isEmpty() || inet4.get(0).prefix() == 32) return new StringBox(null);
        byte[] next = InetAddress.getByName(inet4.get(0).address()).getAddress();
        for (int i = 3; i >= 0 && ++next[i] == 0; i--) { }
        return new StringBox(InetAddress.getByAddress(next).getHostAddress());
    }

    public StringIterator getIncludePackage() { return iterate(include); }

    public StringIterator getExcludePackage() { return iterate(exclude); }

    private static StringIterator iterate(List<String> values) {
        Iterator<String> items = values.iterator();
        return new StringIterator() {
            public boolean hasNext() { return items.hasNext(); }

            public String next() { return items.next(); }
        };
    }
}
