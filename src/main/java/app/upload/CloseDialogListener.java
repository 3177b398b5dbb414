/*
 * Dismisses the PhotoCardSelectDialog it was given when the view it is attached to is clicked, and
 * does nothing else.
 */
package app.upload;

import android.view.View;

/** Closes the PhotoCardSelectDialog when its close button is pressed. */
public class CloseDialogListener implements View.OnClickListener {
    public final PhotoCardSelectDialog dialog;

    public CloseDialogListener(PhotoCardSelectDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // Only dismisses the dialog, so none of the dialog's fields are changed here.
        dialog.dismiss();
    }
}
