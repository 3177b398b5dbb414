package ad;

public class d_2 {
}
