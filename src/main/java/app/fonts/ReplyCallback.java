/*
 * Receives one value of any type through accept.
 */
package app.fonts;

public interface ReplyCallback {
    void accept(Object value);
}
