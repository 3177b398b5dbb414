package ad;

public class c_2 {
}
