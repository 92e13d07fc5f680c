package o2;

/** Storage options: b the preferences name, c the key prefix. */
public final class a_2 {
    public final String b;
    public final String c;

    public a_2(String b, String c) {
        this.b = b;
        this.c = c;
    }
}
