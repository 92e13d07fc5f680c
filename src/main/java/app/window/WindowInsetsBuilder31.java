/*
 * Adds nothing; build is inherited through WindowInsetsBuilder30.
 */
package app.window;

public class WindowInsetsBuilder31 extends WindowInsetsBuilder30 {
}
