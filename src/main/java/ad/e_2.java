package ad;

public class e_2 {
}
