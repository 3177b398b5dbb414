package cf;

public class i0 {
}
