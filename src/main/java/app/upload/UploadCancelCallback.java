/*
 * Both methods default to doing nothing, so implementers override only the one they need.
 */
package app.upload;

/** Told when an upload is to stop: cancel() by the upload's own body, onCancel() by the dialog. */
public interface UploadCancelCallback {
    default void cancel() {
    }

    default void onCancel() {
    }
}
