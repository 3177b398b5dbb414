/*
 * Checked exception that pairs a message with an int code a caller can branch on.
 */
package datetime;

/** Thrown when a date string can't be read; code tells the kind of failure. */
public class DateParseException extends Exception {
    public final int code;

    public DateParseException(String message, int code) {
        super(message);
        this.code = code;
    }
}
