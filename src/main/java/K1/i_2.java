package K1;

public class i_2 {
}
