package e3;

import java.util.HashMap;

public final class c_2 extends HashMap<Object, Object> {
    public static final c_2 r = new c_2();
    public boolean q;
    public int p;

    static {
        r.q = true;
    }

    public void h() {
        if (q) {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public Object put(Object key, Object value) {
        h();
        Object old = super.put(key, value);
        p = size();
        return old;
    }
}
