package w3;

public class o_2 {
    public final Throwable a;
    public final boolean b;

    public o_2(Throwable a, boolean b) {
        this.a = a;
        this.b = b;
    }
}
