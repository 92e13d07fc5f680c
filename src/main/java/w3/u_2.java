package w3;

public final class u_2 {
    public static final Object e = new Object();

    public static Object p(Object state) {
        return state;
    }
}
