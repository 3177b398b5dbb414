/*
 * Holds the two objects a retry dialog reports to as plain final Object fields, fixed at
 * construction, so users must cast them back.
 */
package app.upload;

/**
 * What a retry dialog reports to: the listener of the progress dialog that failed, and the
 * handler that starts the retry (an UploadModel.RetryHandler).
 */
public class RetryCallback implements RetryDialog.Callback {
    public final Object listener;
    public final Object handler;

    public RetryCallback(Object listener, Object handler) {
        this.listener = listener;
        this.handler = handler;
    }
}
