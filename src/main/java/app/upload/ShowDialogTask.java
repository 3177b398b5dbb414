/*
 * A Runnable bound to one upload dialog; each run calls its showUploadError, which builds and
 * shows a new error dialog.
 */
package app.upload;

/** Runs on the UI thread after an upload stopped: shows the upload error dialog of the owner. */
public class ShowDialogTask implements Runnable {
    public final UploadDialog owner;

    public ShowDialogTask(UploadDialog owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.showUploadError();
    }
}
