/*
 * Reacts to the user's choice in the dialog shown after a photo frame is saved to the cart. The
 * dialog's result code picks the next screen: 0 opens the cart, 1 resets the edit state and starts
 * photo selection for a new product, and 2 just closes the editor. Any other code does nothing.
 */
package fenralix.app.newphotoframe;

import android.content.DialogInterface;
import android.content.Intent;

import app.model.BookmarkStore;
import app.upload.CartSavedDialog;

import fenralix.app.CartActivity;
import fenralix.app.photoprint.id.SelectMainActivity;

public class EditDismissListener implements DialogInterface.OnDismissListener {
	public final PhotoFrameEditActivity.SaveFrameTask owner;

	public EditDismissListener(PhotoFrameEditActivity.SaveFrameTask task) {
		owner = task;
	}

	@Override
	public void onDismiss(DialogInterface arg0) {
		// The cast requires that this listener be attached only to a CartSavedDialog.
		int result = ((CartSavedDialog)arg0).result;
		switch (result) {
			case 0:
				// 장바구니
				Intent intent = new Intent(owner.activity, CartActivity.class);
				owner.activity.startActivity(intent);
				owner.activity.finish();
				// Called after finish with zero resources, so the screen switch runs without any
				// transition animation.
				owner.activity.overridePendingTransition(0, 0);
				break;
			case 1:
				// 새상품
				owner.activity.cartIdx = 0;
				BookmarkStore.bookmarks.clear();

				intent = new Intent(owner.activity, SelectMainActivity.class);
				intent.putExtra("IMG_COUNT", owner.activity.frameInfo.itemCount);
				intent.putExtra("CHANGE_PHOTO", true);
				if (owner.activity.frameInfo.quantity == 31) {
					intent.putExtra("ALLOW_LOW", true);
				}
				// Request code 12 routes the chosen photos back into the edit activity's
				// onActivityResult; IMG_COUNT tells the picker how many images the frame needs.
				owner.activity.startActivityForResult(intent, 12);
				break;
			case 2:
				// 나중에 등록
				BookmarkStore.bookmarks.clear();

				owner.activity.finish();
				break;
		}
	}
}
