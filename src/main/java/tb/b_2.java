package tb;

public class b_2 {
}
