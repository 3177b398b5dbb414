// Stand-in for media/utility library internals named under renamed packages: only the members the project calls.
package app.printsquare;

import java.io.IOException;

/** An I/O failure with a reason code. */
public class DataException extends IOException {
    public final int reason;

    public DataException(int reason) {
        this.reason = reason;
    }

    public DataException(Throwable cause, int reason) {
        super(cause);
        this.reason = reason;
    }

    public DataException(String message, Throwable cause, int reason) {
        super(message, cause);
        this.reason = reason;
    }

    public DataException(String message, int reason) {
        super(message);
        this.reason = reason;
    }
}
