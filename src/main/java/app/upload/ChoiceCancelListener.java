/*
 * A click listener that cancels a given ChoiceDialog, leaving confirmed false for the caller.
 */
package app.upload;

import android.view.View;

/**
 * Reusable listener that closes a ChoiceDialog and marks it as not confirmed.
 */
public class ChoiceCancelListener implements View.OnClickListener{
    /**
     * The dialog that this listener closes.
     */
    public final ChoiceDialog dialog;

    public ChoiceCancelListener(ChoiceDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // confirmed is cleared before dismiss so that dismiss handlers read false.
        dialog.confirmed=false;
        dialog.dismiss();
    }
}
