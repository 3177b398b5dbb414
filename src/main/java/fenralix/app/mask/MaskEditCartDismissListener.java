/*
 * Closes the mask editor after saving when the user agrees to go to the cart. A confirmed
 * CartMoveConfirmDialog opens the cart, finishes this activity and suppresses the transition
 * animation; declining leaves the user in the editor with nothing else done.
 */
package fenralix.app.mask;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;

import app.upload.CartMoveConfirmDialog;

public class MaskEditCartDismissListener implements DialogInterface.OnDismissListener {
    public final MaskEditActivity.SaveMaskTask saveMaskTask;

    public MaskEditCartDismissListener(MaskEditActivity.SaveMaskTask saveMaskTask) {
        this.saveMaskTask = saveMaskTask;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        CartMoveConfirmDialog confirm = (CartMoveConfirmDialog) dialog;
        if (confirm.confirmed) {
            Intent intent = new Intent(saveMaskTask.activity, CartActivity.class);
            saveMaskTask.activity.startActivity(intent);
            saveMaskTask.activity.finish();
            saveMaskTask.activity.overridePendingTransition(0, 0);
        }
    }
}
