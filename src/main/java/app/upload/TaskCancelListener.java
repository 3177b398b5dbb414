/*
 * Wraps an upload body so that an UploadCancelCallback cancel stops its upload task, first through
 * the task's callback and then through the task itself.
 */
package app.upload;

import app.upload.UploadCancelCallback;

/**
 * Cancels an upload through the UploadCancelCallback cancel hook.
 */
public final class TaskCancelListener implements UploadCancelCallback {
    public final UploadDialog.UploadTask.UploadBody task;

    @Override
    public final void cancel() {
        UploadDialog.UploadTask.UploadBody task = this.task;
        // With no request there is nothing to stop, so cancel does nothing.
        if (task.request != null)    {
            UploadDialog.UploadTask uploadTask = task.uploadTask;
            uploadTask.callback.cancel();
            uploadTask.cancel(true);
        }
    }

    public TaskCancelListener(UploadDialog.UploadTask.UploadBody taskUploadBody) {

         task = taskUploadBody;
    }

}
