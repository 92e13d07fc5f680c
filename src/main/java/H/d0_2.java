package H;

public class d0_2 extends c0_2 {
}
