package o2;

public interface i_2 {
    void j(Object result);

    void m(Exception exception);
}
