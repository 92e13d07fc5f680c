package H;

public class g0_2 extends f0_2 {
}
