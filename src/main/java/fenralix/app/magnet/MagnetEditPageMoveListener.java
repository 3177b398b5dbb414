/*
 * Runs when the cart-move confirmation closes. Confirming opens the cart and finishes the editor.
 * Declining scans the shared page list for the first page that still has an empty photo slot and,
 * if one exists, asks whether to jump to it.
 */
package fenralix.app.magnet;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;

import app.upload.CartMoveConfirmDialog;
import app.upload.LabeledConfirmDialog;

public class MagnetEditPageMoveListener implements DialogInterface.OnDismissListener {
    public final MagnetEditActivity.SaveTask saveTask;

    public MagnetEditPageMoveListener(MagnetEditActivity.SaveTask saveTask) {
        this.saveTask = saveTask;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        CartMoveConfirmDialog confirmDialog = (CartMoveConfirmDialog) dialog;
        if (confirmDialog.confirmed) {
            Intent intent = new Intent(saveTask.activity, CartActivity.class);

            saveTask.activity.startActivity(intent);
            saveTask.activity.finish();
            // This is called after finish with zero animation resources, so the switch to the cart
            // has no transition animation.
            saveTask.activity.overridePendingTransition(0, 0);
        } else {
            int emptyPageIndex = -1;
            for (int i = 0; i < MagnetEditActivity.pages.size(); i++) {
                // A page counts as unfinished when any of its image slots is null. The scan stops
                // at the first such page, so later ones are never offered.
                boolean hasEmptyImage = false;
                for (int j = 0; j < MagnetEditActivity.pages.get(i).images.size(); j++) {
                    if (MagnetEditActivity.pages.get(i).images.get(j) == null) {
                        hasEmptyImage = true;
                        break;
                    }
                }
                if (hasEmptyImage) {
                    emptyPageIndex = i;
                    break;
                }
            }

            if (emptyPageIndex == -1) {
                // 빈사진틀이 없습니다.
            } else {
                // The index is copied into a final local because emptyPageIndex is reassigned in
                // the loop and so cannot be captured by the anonymous listener.
                final int targetPage = emptyPageIndex;
                Dialog alert = new LabeledConfirmDialog(saveTask.activity,
                        "빈사진틀이 있습니다.\n해당 페이지로 이동할까요?", "예", "아니오");
                alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        LabeledConfirmDialog confirmDialog = (LabeledConfirmDialog) dialog;
                        if (confirmDialog.confirmed) {
                            saveTask.activity.viewPager.setCurrentItem(targetPage);
                        }
                    }
                });
                alert.show();
            }
        }
    }
}
