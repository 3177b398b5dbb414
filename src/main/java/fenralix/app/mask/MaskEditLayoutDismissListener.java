/*
 * When a layout is picked in MaskSelectDialog, stores its file on the editor's mask info and
 * starts the activity's inner LoadLayoutTask, named through the task's layoutName. A dialog closed
 * without a pick changes nothing.
 */
package fenralix.app.mask;

import android.content.DialogInterface;

public class MaskEditLayoutDismissListener implements DialogInterface.OnDismissListener {
    public final MaskEditActivity.LayoutChooserTask task;

    public MaskEditLayoutDismissListener(MaskEditActivity.LayoutChooserTask layoutChooserTask) {
        this.task = layoutChooserTask;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        MaskSelectDialog layoutDialog = (MaskSelectDialog) dialog;
        if (layoutDialog.confirmed) {
            task.activity.maskInfo.layoutFile = layoutDialog.selectedFile;
            task.layoutName = "layout";
            task.activity.new LoadLayoutTask(task.layoutName).execute();
        }
    }
}
