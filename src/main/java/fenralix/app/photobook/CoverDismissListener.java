/*
 * Handles the closing of the confirm dialog shown during the cover's theme check. If the user
 * confirmed, it opens a download dialog for the activity's matched theme. When that dialog closes,
 * a finished download keeps the user on the cover screen; otherwise the screen is left. A declined
 * confirm leaves the screen at once. Leaving goes to the theme main screen when a new book is
 * being made, after clearing the shared selected-id list and passing the cover size and a "-1"
 * theme name. Otherwise it goes to the cart.
 */
package fenralix.app.photobook;

import android.content.DialogInterface;
import android.content.Intent;

import app.background.FontDownloadConfirmDialog;
import app.background.ThemeDownloadDialog;

import fenralix.app.CartActivity;

public class CoverDismissListener implements android.content.DialogInterface.OnDismissListener
{
	public final PhotoBookCoverActivity.ThemeCheckTask owner;
	public CoverDismissListener(PhotoBookCoverActivity.ThemeCheckTask owner)
	{
		this.owner = owner;
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// The cast assumes this listener is only attached to a FontDownloadConfirmDialog; any
		// other dialog type throws ClassCastException here.
		FontDownloadConfirmDialog dlg = (FontDownloadConfirmDialog)dialog;
		if (dlg.confirmed) {
			String message = owner.activity.matchedTheme.mimeType + " 테마를 다운로드 합니다.";
			ThemeDownloadDialog download = new ThemeDownloadDialog(owner.activity, owner.activity.matchedTheme, message);
			download.show();
			download.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					ThemeDownloadDialog themeDialog = (ThemeDownloadDialog)dialog;
					// After a finished download, the theme source (startIndex) becomes 2, the theme folder, and the size wait handler is posted
					// after 100 ms, keeping the user on this screen.
					if (themeDialog.downloadFinished) {
						owner.activity.photoBook.startIndex = 2;
						owner.activity.sizeWaitHandler.sendEmptyMessageDelayed(0, 100);
					} else {
						Intent intent = null;
						if (owner.activity.newMake) {
							PhotoBookRegistry.selectedIds.clear();
							intent = new Intent(owner.activity, PhotoBookThemeMainActivity.class);
							intent.putExtra("CoverSize", owner.activity.photoBook.layoutType);
							intent.putExtra("themeName", "-1");
						} else {
							intent = new Intent(owner.activity, CartActivity.class);
						}
						owner.activity.startActivity(intent);
						owner.activity.finish();
						// Called right after finish so the screen switch happens with no
						// animation.
						owner.activity.overridePendingTransition(0, 0);
					}
				}
			});
		} else {
			// This exit path is the same as the unfinished-download branch above, so a change to
			// one must be made to the other as well.
			Intent intent = null;
			if (owner.activity.newMake) {
				// Emptying the static selectedIds means the theme screen opens with no photo ids
				// carried over from earlier selections.
				PhotoBookRegistry.selectedIds.clear();
				intent = new Intent(owner.activity, PhotoBookThemeMainActivity.class);
				intent.putExtra("CoverSize", owner.activity.photoBook.layoutType);
				intent.putExtra("themeName", "-1");
			} else {
				intent = new Intent(owner.activity, CartActivity.class);
			}
			owner.activity.startActivity(intent);
			owner.activity.finish();
			owner.activity.overridePendingTransition(0, 0);
		}
	}
}
