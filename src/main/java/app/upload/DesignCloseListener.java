/*
 * Keeps a final reference to one PrintDesignDialog, so each instance serves one dialog and
 * dismisses it on any click.
 */
package app.upload;

import android.view.View;

/** Closes the PrintDesignDialog when its close button is pressed. */
public class DesignCloseListener implements View.OnClickListener {
    public final PrintDesignDialog dialog;

    public DesignCloseListener(PrintDesignDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();
    }
}
