/*
 * Feeds a list to the core as a single-pass iterator, taken from the list at construction.
 */
package app.vpn3;

import io.nekohasekai.libbox.NetworkInterface;
import io.nekohasekai.libbox.NetworkInterfaceIterator;

import java.util.Iterator;
import java.util.List;

/**
 * The network interfaces handed to the sing-box core, one at a time.
 */
public final class NetworkInterfaceList implements NetworkInterfaceIterator {
    public final Iterator<NetworkInterface> items;
    /**
     * Stored only; no method here reads it.
     */
    public final int kind;

    public NetworkInterfaceList(List<NetworkInterface> list, int kind) {
        this.items = list.iterator();
        this.kind = kind;
    }

    @Override
    public final boolean hasNext() {
        return items.hasNext();
    }

    @Override
    public final NetworkInterface next() {
        // Past the end this throws NoSuchElementException, so callers must check hasNext first.
        return items.next();
    }
}
