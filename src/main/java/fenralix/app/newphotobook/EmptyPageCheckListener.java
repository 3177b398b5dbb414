/*
 * Handles the close of the cart confirmation raised by the save task. A confirmed close replaces
 * the editor with CartActivity without transition animation. Otherwise it scans the static page
 * list and, if some page holds a null image slot, offers to jump the pager to that page.
 */
package fenralix.app.newphotobook;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;

import app.upload.CartMoveConfirmDialog;
import app.upload.LabeledConfirmDialog;

// 확인 대화상자 OnDismiss: 장바구니로 이동 or 빈 사진틀이 있는 페이지 이동
public class EmptyPageCheckListener implements DialogInterface.OnDismissListener {
    public final PhotoBookEditActivity.PhotoBookSaveTask task;

    public EmptyPageCheckListener(PhotoBookEditActivity.PhotoBookSaveTask task) {
        this.task = task;
    }

    @Override
    public void onDismiss(DialogInterface dlg) {
        CartMoveConfirmDialog dialog = (CartMoveConfirmDialog) dlg;

        // 확인 → 장바구니로 이동
        if (dialog.confirmed) {
            Intent intent = new Intent(task.activity, CartActivity.class);
            task.activity.startActivity(intent);
            task.activity.finish();
            task.activity.overridePendingTransition(0, 0);
            return;
        }

        // 그 외 → 첫 번째 빈 사진틀이 있는 페이지 찾기
        // 모든 페이지를 순회하며 이미지 목록에 null인 항목 찾기
        int targetPage = -1;
        // Linear scan that stops at the first page with any null item: if page 0 is full and page
        // 1 has a null at slot 2, the target is 1; with no nulls it stays -1 and no dialog
        // appears.
        for (int i = 0; i < PhotoBookEditActivity.pageList.size(); ++i) {
            boolean hasEmpty = false;
            for (int j = 0; j < PhotoBookEditActivity.pageList.get(i).items.size(); ++j) {
                if (PhotoBookEditActivity.pageList.get(i).items.get(j) == null) {
                    hasEmpty = true;
                    break;
                }
            }
            if (hasEmpty) {
                targetPage = i;
                break;
            }
        }

        // 빈 사진틀이 있으면 해당 페이지로 이동할지 묻기
        if (targetPage != -1) {
            LabeledConfirmDialog dialog2 = new LabeledConfirmDialog(task.activity,
                    "빈사진틀이 있습니다.\n해당 페이지로 이동할까요?", "예", "아니오");
            // Copied to a final local because targetPage is reassigned, and the anonymous listener
            // can only capture an effectively final value.
            final int emptyPage = targetPage;
            dialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dlg) {
                    LabeledConfirmDialog dialog = (LabeledConfirmDialog) dlg;
                    if (dialog.confirmed) {
                        task.activity.viewPager.setCurrentItem(emptyPage);
                    }
                }
            });
            dialog2.show();
        }
    }
}
