/*
 * Handles the closing of a CartMoveConfirmDialog that belongs to a design-save task. On
 * confirmation it opens CartActivity and finishes the editing activity with no transition.
 * Otherwise it scans the static ApparelEditActivity.pages for the first page that has a null item
 * and, when one exists, asks whether to move the viewPager to that page.
 */
package fenralix.app.apparel;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;

import app.upload.CartMoveConfirmDialog;
import app.upload.LabeledConfirmDialog;

public class EmptyPageDialogListener implements DialogInterface.OnDismissListener {

    /**
     * Gives access to the editing activity, which is used to start the cart and to reach
     * viewPager.
     */
    public final ApparelEditActivity.SaveDesignTask pageHolder;

    public EmptyPageDialogListener(ApparelEditActivity.SaveDesignTask pageHolder) {
        this.pageHolder = pageHolder;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The cast means this listener must be attached only to a CartMoveConfirmDialog.
        if (((CartMoveConfirmDialog) dialog).confirmed) {
            Intent intent = new Intent(pageHolder.activity, CartActivity.class);

            pageHolder.activity.startActivity(intent);
            pageHolder.activity.finish();
            // Called after finish() with zero animations, so the editor closes without a
            // transition.
            pageHolder.activity.overridePendingTransition(0, 0);
        } else {
            int index = -1;

            // 빈 사진틀이 있는 첫 페이지를 찾는다
            for (int i = 0; i < ApparelEditActivity.pages.size(); i++) {
                // A null item counts as an empty photo frame. If page 0 is full and page 2 has a
                // null at slot 1, index becomes 2.
                boolean empty = false;
                for (int j = 0; j < ApparelEditActivity.pages.get(i).items.size(); j++) {
                    if (ApparelEditActivity.pages.get(i).items.get(j) == null) {
                        empty = true;
                        break;
                    }
                }
                if (empty) {
                    index = i;
                    break;
                }
            }

            // When no page has an empty frame, declining the cart dialog does nothing more.
            if (index != -1) {
                // A final copy is needed so the anonymous listener can capture the index.
                final int actualIndex = index;

                LabeledConfirmDialog dlg = new LabeledConfirmDialog(pageHolder.activity, "빈사진틀이 있습니다.\n해당 페이지로 이동할까요?", "예", "아니오");
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (((LabeledConfirmDialog) dialog).confirmed) {
                            pageHolder.activity.viewPager.setCurrentItem(actualIndex);
                        }
                    }
                });
                dlg.show();
            }
        }
    }
}
