/*
 * When the design change dialog closes with a selection, it writes the chosen code to both
 * frame.frameCode and the first cover item's attrName so the two stay in agreement. It then
 * reloads the layout through a new LayoutLoadTask with the owning task's optionType.
 */
package fenralix.app.aluminum;

import android.content.DialogInterface;

import app.upload.DesignChangeDialog;

public class ItemEditDismissListener implements DialogInterface.OnDismissListener {

    public final AluminumEditActivity.LayoutOptionTask owner;

    public ItemEditDismissListener(AluminumEditActivity.LayoutOptionTask layoutOptionTask) {
        this.owner = layoutOptionTask;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        DesignChangeDialog designChangeDialog = (DesignChangeDialog) dialog;
        if (designChangeDialog.selected) {
            owner.activity.frame.frameCode = designChangeDialog.selectedCode;
            owner.activity.frame.book.coverItems.get(0).attrName = designChangeDialog.selectedCode;
            owner.activity.new LayoutLoadTask(owner.optionType).execute();
        }
    }
}
