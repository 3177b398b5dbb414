/*
 * Keeps the upload dialog it was made with and, on retry, runs a new RetryTask on that dialog with
 * the dialog's own basketNo2 and message.
 */
package app.upload;

/** An order upload that can be started again: retry() sends the order's files once more. */
public class UploadModel {
    public final UploadDialog dialog;
    public final RetryHandler handler = new RetryHandler();

    public UploadModel(UploadDialog dialog) {
        this.dialog = dialog;
    }

    public class RetryHandler {
        public final UploadModel owner = UploadModel.this;
    }

    public void retry() {
        // RetryTask is an inner class of UploadDialog, so it is created through this dialog
        // instance and sees that dialog's state.
        dialog.new RetryTask(dialog.basketNo2, dialog.message).execute();
    }
}
