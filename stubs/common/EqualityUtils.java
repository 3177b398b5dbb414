// Stand-in for media/utility library internals named under renamed packages: only the members the project calls.
package common;

public final class EqualityUtils {
    /** Equal when both are null or a.equals(b). */
    public static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
