/*
 * Returns its argument unchanged when it is non-null, so a call can wrap a value inline; on null
 * it throws IllegalArgumentException naming the argument.
 */
package validation;

/** Argument checks. */
public class Preconditions {
    public static <T> T checkNotNull(T value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " may not be null");
        }
        return value;
    }
}
