/*
 * Adds nothing; build is inherited from WindowInsetsBuilder29.
 */
package app.window;

public class WindowInsetsBuilder30 extends WindowInsetsBuilder29 {
}
