/*
 * Holds a unique identity marker; unboxState returns its argument unchanged.
 */
package app.coroutines;

public final class CoroutineStates {
    public static final Object COMPLETING_WAITING_CHILDREN = new Object();

    public static Object unboxState(Object state) {
        return state;
    }
}
