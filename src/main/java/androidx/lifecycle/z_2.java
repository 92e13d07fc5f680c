package androidx.lifecycle;

public class z_2 {
    public volatile Object a;

    public z_2(Object a) {
        this.a = a;
    }
}
