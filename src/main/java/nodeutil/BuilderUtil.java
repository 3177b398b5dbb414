/*
 * A single static concatenation helper that returns the builder rather than a String, so callers
 * can keep appending to it.
 */
package nodeutil;

/**
 * String helper of the instagram book's text style writer.
 */
public class BuilderUtil {

    /** Starts a builder with the first text and appends the other four. */
    public static StringBuilder concat(String start, String first, String second, String third, String fourth) {
        // new StringBuilder(start) throws NullPointerException when start is null, while a null
        // later argument is appended as "null".
        StringBuilder builder = new StringBuilder(start);
        builder.append(first);
        builder.append(second);
        builder.append(third);
        builder.append(fourth);
        return builder;
    }
}
