// Stand-in for sing-box's Android library (libbox, io.nekohasekai.libbox): the core is not here.
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

public final class RoutePrefixIterator {
    private final Iterator<RoutePrefix> items;

    RoutePrefixIterator(List<RoutePrefix> items) { this.items = items.iterator(); }

    public boolean hasNext() { return items.hasNext(); }

    public RoutePrefix next() { return items.next(); }
}
