/*
 * Declares two parameterless void methods, b and c, for implementers.
 */
package H;

public interface Z_2 {
    void b();

    void c();
}
