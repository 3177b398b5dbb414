/*
 * Appends two strings to a caller's builder; any text already there stays in front of the returned
 * message.
 */
package androidx.fragment.app;

/**
 * String helper the theme download prompt uses to build its message.
 */
public class AppConfig {

    /** Appends both parts to the builder and returns the whole text. */
    public static String buildMessage(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }
}
