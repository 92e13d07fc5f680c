package K1;

public final class c_2 {
    public final int a;
    public final i_2 b;

    public c_2(int a, i_2 b) {
        this.a = a;
        this.b = b;
    }
}
