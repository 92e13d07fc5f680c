/*
 * Links a TunnelManager to the Orbot listener set that SharedState keeps.
 */
package tunnel;

public final class OrbotListener {
    public final TunnelManager owner;

    public OrbotListener(TunnelManager owner) {
        this.owner = owner;
    }
}
