/*
 * Reacts when the cart-move confirmation dialog closes. If the user confirmed, it opens the cart
 * and closes the sticker editor with no transition animation. Otherwise it finds the first page
 * with an empty image slot and offers to jump there. When no page has an empty slot, nothing
 * happens.
 */
package fenralix.app.sticker;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;

import app.upload.CartMoveConfirmDialog;
import app.upload.LabeledConfirmDialog;

/**
 * 빈 슬롯이 있는 페이지로 이동하거나 Cart 계속 진행
 */
public class StickerEditEmptyPageHandler implements DialogInterface.OnDismissListener {
    public final StickerEditActivity.SaveStickerTask host;

    public StickerEditEmptyPageHandler(StickerEditActivity.SaveStickerTask task) {
        super();
        this.host = task;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Declining the cart move is what triggers the empty-slot search.
        if (!((CartMoveConfirmDialog) dialog).confirmed) {
            int pageIndex = -1;
            // 빈 슬롯(null 이미지) 검사 - 첫 번째 빈 페이지 검색
            int i = 0;
            // For example, if page 0 is full and page 1 has a null at slot 2, the scan stops with
            // pageIndex 1.
            while (i < StickerEditActivity.pages.size()) {
                boolean hasEmpty = false;
                int j = 0;
                while (j < StickerEditActivity.pages.get(i).images.size()) {
                    if (StickerEditActivity.pages.get(i).images.get(j) == null) {
                        hasEmpty = true;
                        break;
                    }
                    j++;
                }
                if (hasEmpty) {
                    pageIndex = i;
                    break;
                }
                i++;
            }
            // 빈 페이지가 있으면 이동 확인 다이얼로그 표시
            if (pageIndex != -1) {
                // The dialog's labels are Yes and No; only Yes moves the pager.
                LabeledConfirmDialog emptyPageDialog = new LabeledConfirmDialog(
                        host.activity,
                        "빈사진틀이 있습니다.\n해당 페이지로 이동할까요?", "예", "아니오");
                // The index is copied to a final local so the anonymous listener can capture it.
                final int targetPage = pageIndex;
                emptyPageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (((LabeledConfirmDialog) dialog).confirmed) {
                            host.activity.viewPager.setCurrentItem(targetPage);
                        }
                    }
                });
                emptyPageDialog.show();
            }
        } else {
            // 장바구니 화면으로 이동
            Intent cartIntent = new Intent(host.activity, CartActivity.class);
            // The editor is finished after the cart starts, so back from the cart does not return
            // here.
            host.activity.startActivity(cartIntent);
            host.activity.finish();
            // Zero animation resources turn off the transition animation.
            host.activity.overridePendingTransition(0, 0);
        }
    }
}
