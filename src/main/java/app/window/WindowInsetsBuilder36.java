/*
 * Adds nothing; build is inherited through WindowInsetsBuilder35.
 */
package app.window;

public class WindowInsetsBuilder36 extends WindowInsetsBuilder35 {
}
