/*
 * On dismiss, posts an empty message with code 0 to the activity's openEditorHandler. The editor
 * opens when that handler takes the message, after the dismiss callback has returned.
 */
package gh;

import android.content.DialogInterface;

import fenralix.app.airophotobook.AiroMakePhotobookActivity;

/**
 * Closing the "check the preview" notice at the end of the automatic layout opens the editor.
 */
public class ResultDismissListener implements DialogInterface.OnDismissListener {

    public final AiroMakePhotobookActivity activity;

    public ResultDismissListener(AiroMakePhotobookActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        activity.openEditorHandler.sendEmptyMessage(0);
    }
}
