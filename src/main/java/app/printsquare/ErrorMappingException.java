/*
 * Exception carrying a numeric error code, plus a reason code handed to DataException.
 * fromIOException picks the reason from the IOException's type or message. mapErrorCode adjusts
 * reason 2000 according to the error code before the reason reaches the superclass.
 */
package app.printsquare;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;

import text.StringUtil;

public class ErrorMappingException
extends DataException {
    public final int errorCode;

    public ErrorMappingException(RequestSpec spec) {
        // Uses reason 2008 and error code 1; mapErrorCode leaves 2008 as it is.
        super(ErrorMappingException.mapErrorCode(2008, 1));
        this.errorCode = 1;
    }

    public ErrorMappingException(IOException cause, RequestSpec spec, int reason, int errorCode) {
        super(cause, ErrorMappingException.mapErrorCode(reason, errorCode));
        this.errorCode = errorCode;
    }

    public ErrorMappingException(String message, IOException cause, RequestSpec spec, int reason, int errorCode) {
        super(message, cause, ErrorMappingException.mapErrorCode(reason, errorCode));
        this.errorCode = errorCode;
    }

    public ErrorMappingException(String message, RequestSpec spec, int reason, int errorCode) {
        super(message, ErrorMappingException.mapErrorCode(reason, errorCode));
        this.errorCode = errorCode;
    }

    public static ErrorMappingException fromIOException(IOException cause, RequestSpec spec, int errorCode) {
        String message = cause.getMessage();
        // Checks run in order. SocketTimeoutException gives 2002 ahead of the broader
        // InterruptedIOException, which gives 1004, because the first extends the second. A
        // message matching the cleartext pattern gives 2007, and anything else gives 2001.
        int reason = cause instanceof SocketTimeoutException ? 2002 : (cause instanceof InterruptedIOException ? 1004 : (message != null && StringUtil.normalize(message).matches("cleartext.*not permitted.*") ? 2007 : 2001));
        // Reason 2007 yields a CleartextTrafficException, which is not passed errorCode.
        ErrorMappingException exception = reason == 2007 ? new CleartextTrafficException(cause, spec) : new ErrorMappingException(cause, spec, reason, errorCode);
        return exception;
    }

    public static int mapErrorCode(int reason, int errorCode) {
        int result = reason;
        if (reason == 2000) {
            // Only reason 2000 changes: mapErrorCode(2000, 1) is 2001, while mapErrorCode(2000, 3)
            // stays 2000.
            result = errorCode != 1 ? reason : 2001;
        }
        return result;
    }
}
