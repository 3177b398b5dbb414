/*
 * Close-button handler for TransPhotoCardDialog: clears confirmed so that no product counts as
 * chosen, then dismisses the dialog.
 */
package app.sticker.ui;

import android.view.View;

public class DialogDismissListener implements View.OnClickListener {
    public final TransPhotoCardDialog dialog;
    public DialogDismissListener(TransPhotoCardDialog dialog) { this.dialog = dialog; }
    @Override public void onClick(View v) { dialog.confirmed = false; dialog.dismiss(); }
}
