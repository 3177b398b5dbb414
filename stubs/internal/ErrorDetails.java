// Stand-in for Firebase Auth / Google Play services internals under renamed packages (the sign-in and Play services IPC services are not rebuilt): only the members the copied messenger code calls.
package internal;

/** An error code with its message and cause. */
public final class ErrorDetails {
    public final int code;
    public final String message;
    public final Throwable cause;

    private ErrorDetails(int code, String message, Throwable cause) {
        this.code = code;
        this.message = message;
        this.cause = cause;
    }

    public static ErrorDetails create(int code, String message, Throwable cause) {
        return new ErrorDetails(code, message, cause);
    }
}
