/*
 * Handles the dismissal of the cart-move confirmation dialog. On confirm, it opens CartActivity
 * and closes the edit activity with no transition animation. On decline, it looks for the first
 * page in the shared static page list that has an empty image slot and offers to jump there.
 */
package fenralix.app.olddicabook;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;

import app.upload.CartMoveConfirmDialog;
import app.upload.LabeledConfirmDialog;

public class CartOrBlankPageListener implements DialogInterface.OnDismissListener {
    public final GalriLioEditActivity.SaveBookTask owner;

    public CartOrBlankPageListener(GalriLioEditActivity.SaveBookTask owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        CartMoveConfirmDialog dlg = (CartMoveConfirmDialog)dialogInterface;

        // A declined move never reaches the cart. The user is only offered a jump when some page
        // still has an empty slot; otherwise nothing more happens.
        if(!dlg.confirmed) {
            int pn;
            // A page counts as having an empty slot when any entry of its images list is null. The
            // outer loop stops at the first such page, so pn holds that page's index.
            for(pn = 0; pn < GalriLioEditActivity.pages.size(); pn ++) {
                boolean bFound = false;
                for(int i = 0; i < GalriLioEditActivity.pages.get(pn).images.size(); i++) {
                    if(GalriLioEditActivity.pages.get(pn).images.get(i) == null) { bFound = true; break; }
                }
                if(bFound) break;
            }
            // 빈 사진틀이 없으면 -1
            if(pn >= GalriLioEditActivity.pages.size()) pn = -1;
            if(pn != -1) {
                LabeledConfirmDialog confirmDlg = new LabeledConfirmDialog(owner.activity, "빈사진틀이 있습니다.\n해당 페이지로 이동할까요?", "예", "아니오");

                // The index is copied into a final local so the anonymous listener can capture it.
                final int index = pn;
                confirmDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        if(((LabeledConfirmDialog)dialogInterface).confirmed) {
                            // The page index is used directly as the view pager item, so pages and
                            // pager items are assumed to line up one to one.
                            owner.activity.viewPager.setCurrentItem(index);
                        }
                    }
                });
                confirmDlg.show();
            }
            return;
        }

        Intent intent = new Intent(owner.activity, CartActivity.class);
        owner.activity.startActivity(intent);
        owner.activity.finish();
        // Called right after finish so that neither the new screen nor the closing one animates.
        owner.activity.overridePendingTransition(0, 0);
    }
}
