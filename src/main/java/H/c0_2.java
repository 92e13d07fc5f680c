package H;

public class c0_2 extends b0_2 {
}
