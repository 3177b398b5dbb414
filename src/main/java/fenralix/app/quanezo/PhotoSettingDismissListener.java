/*
 * Sends the user to the next screen when the cart-saved dialog closes. It reads the dialog's
 * result field and acts on the photo-setting activity held by the owning save task. Depending on
 * the result, it opens the cart, starts photo reselection for the same number of frames, or
 * returns to the design selection screen.
 */
package fenralix.app.quanezo;

import android.content.DialogInterface;
import android.content.Intent;

import app.model.BookmarkStore;
import app.upload.CartSavedDialog;

import fenralix.app.CartActivity;
import fenralix.app.photoprint.id.SelectMainActivity;

public class PhotoSettingDismissListener implements DialogInterface.OnDismissListener {

	public final QuaneZoPhotoSettingActivity.SaveCartTask owner;

	@Override
	public void onDismiss(DialogInterface dialogInterface) {

		// The cast requires the dismissed dialog to be a CartSavedDialog; any other dialog type
		// throws ClassCastException here.
		CartSavedDialog dlog = (CartSavedDialog) dialogInterface;
		// Any result other than 0, 1 or 2 matches no case, so no navigation happens and the
		// photo-setting screen stays open.
		switch (dlog.result) {
		case 0:
			// 이동.
			Intent intent = new Intent(owner.activity, CartActivity.class);
			owner.activity.startActivity(intent);
			owner.activity.finish();
			owner.activity.overridePendingTransition(0, 0);
			break;

		case 1:
			// 사진바꾸기!
			owner.activity.cartIdx = 0;
			// The activity is not finished in this branch, so the reselection result for request
			// code 12 comes back to it.
			BookmarkStore.bookmarks.clear();
			Intent siteIntent = new Intent(owner.activity, SelectMainActivity.class);
			siteIntent.putExtra("IMG_COUNT", owner.activity.quaneZoInfo.frames.size());
			siteIntent.putExtra("CHANGE_PHOTO", true);
			owner.activity.startActivityForResult(siteIntent, 12);
			break;

		case 2:
			// 종료
			BookmarkStore.bookmarks.clear();
			Intent emptyIntent = new Intent(owner.activity, QuaneZoSelectActivity.class);
			owner.activity.startActivity(emptyIntent);
			owner.activity.finish();
			break;
		}

	}

	public PhotoSettingDismissListener(QuaneZoPhotoSettingActivity.SaveCartTask owner) {
		this.owner = owner;
	}

}
