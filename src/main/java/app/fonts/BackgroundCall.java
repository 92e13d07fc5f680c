/*
 * One task that returns a value and may throw any exception.
 */
package app.fonts;

public interface BackgroundCall {
    Object call() throws Exception;
}
