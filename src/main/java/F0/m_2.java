package F0;

public final class m_2 {
    public volatile int a;
    public volatile Throwable b;

    public m_2(int a) {
        this.a = a;
    }
}
