package O0;

/** Algorithm markers of the secure storage: key algorithm a, storage algorithm b, c while a migration backup is held. */
public final class c_2 {
    public final String a;
    public final String b;
    public boolean c;

    public c_2(String a, String b, boolean c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
