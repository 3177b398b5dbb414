package cf;

/** Where launched jobs run: b is the background (I/O) pool. */
public class i0 {
    public static final Object b = "IO";
}
