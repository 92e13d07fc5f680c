package H;

public class f0_2 extends e0_2 {
}
