/*
 * Records a failure's cause and whether that failure was already handled.
 */
package app.coroutines;

public class CompletedExceptionally {
    public final Throwable cause;
    public final boolean handled;

    public CompletedExceptionally(Throwable cause, boolean handled) {
        this.cause = cause;
        this.handled = handled;
    }
}
