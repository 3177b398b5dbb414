/*
 * Runs when the cart-move confirmation dialog from the editor's save task closes. On confirm it
 * opens the cart screen and finishes the editor with no transition animation. On decline it looks
 * in the static page list for the first image slot that is still null. If it finds one, it offers
 * to jump the view pager to that page.
 */
package fenralix.app.galrilio;

import fenralix.app.olddicabook.GalriLioEditActivity;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;

import app.upload.CartMoveConfirmDialog;
import app.upload.LabeledConfirmDialog;

public class EmptyPageDismissListener implements DialogInterface.OnDismissListener {
    public final GalriLioEditActivity.SaveBookTask owner;

    public EmptyPageDismissListener(GalriLioEditActivity.SaveBookTask owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        CartMoveConfirmDialog dialog = (CartMoveConfirmDialog) dialogInterface;
        if (!dialog.confirmed) {
            // Find the first page that still has an empty photo frame
            boolean hasEmpty = false;
            int targetPage = -1;
            // Page-major scan; both breaks stop at the first null slot, so targetPage is the
            // lowest page index holding an empty frame, and stays -1 only when none exists, in
            // which case no dialog appears.
            for (int p = 0; p < GalriLioEditActivity.pages.size(); p++) {
                for (int i = 0; i < GalriLioEditActivity.pages.get(p).images.size(); i++) {
                    if (GalriLioEditActivity.pages.get(p).images.get(i) == null) {
                        hasEmpty = true;
                        targetPage = p;
                        break;
                    }
                }
                if (hasEmpty) {
                    break;
                }
            }
            if (hasEmpty) {
                // Copied into an effectively final local so the anonymous dismiss listener can
                // capture it.
                int pageIndex = targetPage;
                LabeledConfirmDialog confirm = new LabeledConfirmDialog(
                        owner.activity,
                        "빈사진틀이 있습니다.\n해당 페이지로 이동할까요?",
                        "예",
                        "아니오"
                );
                confirm.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dlg) {
                        LabeledConfirmDialog d = (LabeledConfirmDialog) dlg;
                        if (d.confirmed) {
                            owner.activity.viewPager.setCurrentItem(pageIndex);
                        }
                    }
                });
                confirm.show();
            }
            // Declining never reaches the cart, whether or not an empty frame was found.
            return;
        }
        Intent intent = new Intent(owner.activity, CartActivity.class);
        owner.activity.startActivity(intent);
        owner.activity.finish();
        // Called right after finish so the exit runs without the default animation.
        owner.activity.overridePendingTransition(0, 0);
    }
}
