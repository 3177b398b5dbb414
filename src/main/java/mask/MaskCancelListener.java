/*
 * Cancel button handler that clears the MaskSelectDialog's confirmed flag and then dismisses the
 * dialog, so the flag reads false afterwards.
 */
package mask;

import android.view.View;

import fenralix.app.mask.MaskSelectDialog;

public class MaskCancelListener implements View.OnClickListener {
    public final MaskSelectDialog dialog;

    public MaskCancelListener(MaskSelectDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.confirmed = false;
        dialog.dismiss();
    }
}
