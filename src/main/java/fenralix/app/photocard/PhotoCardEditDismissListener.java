/*
 * Handles the close of the dialog the save task raises over an unfilled photo frame. Confirming
 * moves the editor to the page stored in failedPage and redraws it. Declining shows an OK-only
 * notice telling the user to fill every empty frame.
 */
package fenralix.app.photocard;

import android.content.DialogInterface;

import app.upload.LabeledConfirmDialog;
import app.upload.OkMessageDialog;

public class PhotoCardEditDismissListener implements DialogInterface.OnDismissListener {
	public final PhotoCardEditActivity.SaveTask owner;

	public PhotoCardEditDismissListener(PhotoCardEditActivity.SaveTask owner) {
		this.owner = owner;
	}

	public void onDismiss(DialogInterface dialog) {
		if (((LabeledConfirmDialog) dialog).confirmed) {
			// failedPage is read from the save task, so it must already be set when the dialog is
			// shown.
			this.owner.activity.currentPage = owner.failedPage;
			this.owner.activity.refreshPage(false);
		} else {
			String message;
			message = "빈 사진틀을 모두 채워주세요.\n편집에 사용한 사진을 휴대폰에서 삭제\n하면 빈 사진틀로 인식됩니다.";
			OkMessageDialog dlg = new OkMessageDialog(this.owner.activity, message);
			dlg.show();
		}
	}
}
