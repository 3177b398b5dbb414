/*
 * Handles the close of the save task's confirm dialog: a confirmed answer moves the edit activity
 * to the task's recorded empty-frame page and redraws it, otherwise an OK-only notice appears.
 */
package fenralix.app.longsticker;

import android.content.DialogInterface;

import fenralix.app.longsticker.LongStickerEditActivity.SaveTask;

import app.upload.LabeledConfirmDialog;
import app.upload.OkMessageDialog;

public class BlankPhotoDismissListener implements DialogInterface.OnDismissListener {

	public final SaveTask owner;

	public BlankPhotoDismissListener(SaveTask saveTask) {
		owner = saveTask;
	}

	@Override
	public void onDismiss(DialogInterface dialog_interface) {
		LabeledConfirmDialog dialog = (LabeledConfirmDialog) dialog_interface;
		if (dialog.confirmed) {
			// jump to the page that still has an empty photo frame
			owner.activity.currentPage = owner.missingPageIndex;
			owner.activity.refreshPage(false);
			
			// Returning here keeps the notice from also appearing after the jump.
			return;
	    }
		new OkMessageDialog(
			owner.activity, 
			"빈 사진틀을 모두 채워주세요.\n" + 
			"편집에 사용한 사진을 휴대폰에서 삭제\n" +
			"하면 빈 사진틀로 인식됩니다."
		).show();
	}
}
