/*
 * Adds nothing; build is inherited through WindowInsetsBuilder34.
 */
package app.window;

public class WindowInsetsBuilder35 extends WindowInsetsBuilder34 {
}
