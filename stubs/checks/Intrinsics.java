// Stand-in for Kotlin coroutine internals named under renamed packages: only the members the project calls.
package checks;

/** Null checks for parameters and values; also the base type the key parser hands back. */
public class Intrinsics {
    public static void checkNotNullParameter(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }

    public static void checkNotNull(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }
}
