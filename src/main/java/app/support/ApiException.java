/*
 * An exception type that carries an integer code along with its message.
 */
package app.support;

/** A failed API call: its message and code (HTTP status, or -1 unknown, -2 I/O, 408 time-out). */
public class ApiException extends Exception {
    public final int code;

    public ApiException(String message, int code) {
        super(message);
        this.code = code;
    }
}
