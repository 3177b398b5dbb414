package y;

/** Equality that allows nulls. */
public class d_2 {
    public static boolean a(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
