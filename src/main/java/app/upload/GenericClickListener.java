/*
 * Dismisses the held object if it is a Dialog, finishes it if it is an Activity, and does nothing
 * for any other object, including null, since instanceof is false for null.
 */
package app.upload;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

/** Closes a dialog (or leaves a screen) from its cancel (kind 0) or close icon (kind 1) without confirming. */
public class GenericClickListener implements View.OnClickListener {
    public final Object dialog;
    public final int kind;

    public GenericClickListener(Object dialog, int kind) {
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        if (dialog instanceof Dialog) ((Dialog) dialog).dismiss();
        else if (dialog instanceof Activity) ((Activity) dialog).finish();
    }
}
