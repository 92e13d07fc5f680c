/*
 * Connection states; V2RayManager starts in V2RAY_DISCONNECTED.
 */
package v2ray;

public enum V2RayState {
    V2RAY_CONNECTED,
    V2RAY_CONNECTING,
    V2RAY_DISCONNECTED
}
