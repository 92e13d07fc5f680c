/*
 * Adds nothing; build is inherited through WindowInsetsBuilder31.
 */
package app.window;

public class WindowInsetsBuilder34 extends WindowInsetsBuilder31 {
}
