/*
 * Carries one opaque payload to a pending operation.
 */
package data;

public final class DataRequest {
    public final Object payload;

    public DataRequest(Object payload) {
        this.payload = payload;
    }
}
