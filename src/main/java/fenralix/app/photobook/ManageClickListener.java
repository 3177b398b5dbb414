/*
 * Handles the confirm action on the photo reorder screen. Each locked photo in the book is
 * compared by timestamp with the photo at the same position in the activity's working list. Any
 * mismatch means a locked photo moved, so a dialog first warns that the zoom and position settings
 * of reordered photos will be reset. With no mismatch, or once the dialog is confirmed, the
 * working list replaces the book's images. The book is then returned to the caller as a serialized
 * "REORDER_PHOTOBOOK" extra with RESULT_OK.
 */
package fenralix.app.photobook;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import app.model.PlacedImage;

import app.upload.ConfirmDialog;

public class ManageClickListener implements View.OnClickListener
{
	public final PhotoBookPhotoManageActivity activity;
	
	public ManageClickListener(PhotoBookPhotoManageActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.gridView.clearFocus();
		activity.gridView.clearAnimation();
		
		// check changed or not
		boolean hasChange = false;
		// Only non-null, locked entries are compared, and photos.get(i) requires photos to hold at
		// least as many entries as images.
		for (int i = 0; i < activity.photoBook.images.size(); ++i) {
			PlacedImage bookItem = activity.photoBook.images.get(i);
			if (bookItem == null) {
				continue;
			}
			if (!bookItem.locked) {
				continue;
			}
			PlacedImage curItem = activity.photos.get(i);
			// curItem.timestamp is boxed to a Long for equals, so values are compared: 1500
			// against 1500 counts as unchanged.
			if (!Long.valueOf(bookItem.timestamp).equals(curItem.timestamp)) {
				hasChange = true;
				break;
			}
		}

		if (hasChange) {
			String message = "순서가 변경된 사진들에 관해서  진행한"
					   + "\n 사진 확대/축소,위치변경에 관한"
					   + "\n 설정내용이 초기화 됩니다."
					   + "\n\n"
					   + "해당 페이지에서 사진출력 위치를"
					   + "\n 재 확인해 주시기 바랍니다.";
			ConfirmDialog dlg = new ConfirmDialog(activity, message);
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					ConfirmDialog ddlg = (ConfirmDialog)dialog;
					if (ddlg.confirmed) {
						// With lists of different sizes nothing is returned and the activity stays
						// open, even after the user confirms.
						if (activity.photoBook.images.size() == activity.photos.size()) {
							// The book takes the activity's list object itself, so later edits to
							// photos also show in photoBook.images.
							activity.photoBook.images = activity.photos;
							
							// signal result
							Intent bundleInfo = new Intent();
							Bundle dataBundle = new Bundle();
							dataBundle.putSerializable("REORDER_PHOTOBOOK", activity.photoBook);
							bundleInfo.putExtras(dataBundle);
							activity.setResult(Activity.RESULT_OK, bundleInfo);
							activity.finish();
						}
					}
				}
			});
			dlg.show();
			return;
		} else {
			if (activity.photoBook.images.size() == activity.photos.size()) {
				activity.photoBook.images = activity.photos;
				
				// signal result
				Intent bundleInfo = new Intent();
				Bundle dataBundle = new Bundle();
				dataBundle.putSerializable("REORDER_PHOTOBOOK", activity.photoBook);
				bundleInfo.putExtras(dataBundle);
				activity.setResult(Activity.RESULT_OK, bundleInfo);
				activity.finish();			
			}
		}
	}
	
}
