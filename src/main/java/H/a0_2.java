package H;

public class a0_2 {
    public v0_2 b() {
        return new v0_2(null);
    }
}
