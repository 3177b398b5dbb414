/*
 * When the error dialog closes, starts a RetryTask with the outer dialog's basketNo2 and message
 * if a fix was requested, then dismisses the outer dialog and clears its backgroundConfig.
 */
package app.upload;

import android.content.DialogInterface;

public class DismissListener implements DialogInterface.OnDismissListener {

    public final UploadDialog.UploadTask host;

    public DismissListener(UploadDialog.UploadTask host) {
        this.host = host;
    }

    @Override
    public void onDismiss(DialogInterface d) {
        UploadErrorDialog dialog = (UploadErrorDialog) d;
        if (dialog.fixRequested) {
            UploadDialog outer = this.host.outer;
            outer.new RetryTask(outer.basketNo2, outer.message).execute();
        }

        this.host.outer.dismiss();
        this.host.outer.backgroundConfig = null;
    }
}
