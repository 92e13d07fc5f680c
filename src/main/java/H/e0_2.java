package H;

public class e0_2 extends d0_2 {
}
