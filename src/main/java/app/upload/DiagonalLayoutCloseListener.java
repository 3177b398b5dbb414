/*
 * Holds one DiagonalLayoutDialog and dismisses it on any click; closing this way never sets the
 * dialog's confirmed flag, so it stays false.
 */
package app.upload;

import android.view.View;

/** Closes the DiagonalLayoutDialog when its close button is pressed. */
public class DiagonalLayoutCloseListener implements View.OnClickListener {
    public final DiagonalLayoutDialog dialog;

    public DiagonalLayoutCloseListener(DiagonalLayoutDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
