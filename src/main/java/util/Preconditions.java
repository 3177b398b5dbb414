/*
 * Checks that an int is not negative and returns it unchanged, so a call can wrap an argument
 * inline. The three other methods are aliases with the same check and message.
 */
package util;

/** Argument checks: a negative size is refused. */
public class Preconditions {
    public static int checkNonNegative(int value, String name) {
        // Zero passes; checkNonNegative(-1, "size") throws with "size may not be negative".
        if (value < 0) throw new IllegalArgumentException(name + " may not be negative");
        return value;
    }

    public static int checkBufferCapacity(int value, String name) { return checkNonNegative(value, name); }
    public static int checkCapacity(int value, String name) { return checkNonNegative(value, name); }
    public static int notNegative(int value, String name) { return checkNonNegative(value, name); }
}
