/*
 * Decides where the user goes after a cart-saved dialog closes, using the integer the dialog left
 * in its result field. Result 0 opens the cart, 1 asks for replacement photos for the current
 * square design, and 2 returns to square product selection. Any other value does nothing.
 */
package fenralix.app.photoprint.square;

import android.content.DialogInterface;
import android.content.Intent;

import app.model.BookmarkStore;

import app.upload.CartSavedDialog;

import fenralix.app.CartActivity;
import fenralix.app.photoprint.id.SelectMainActivity;

public class PhotoSettingDismissListener implements DialogInterface.OnDismissListener {
	public final PhotoSettingActivity owner;

	public PhotoSettingDismissListener(PhotoSettingActivity owner) {
		super();
		this.owner = owner;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// This listener only works when attached to a CartSavedDialog, because the cast fails for
		// any other dialog type.
		CartSavedDialog d = (CartSavedDialog) dialog;
		Intent intent;
		switch (d.result) {
		case 0:
			intent = new Intent(owner, CartActivity.class);
			owner.startActivity(intent);
			owner.finish();
			owner.overridePendingTransition(0, 0);
			break;
		case 1:
			// Case 1 resets the saved project id to 0 and clears bookmarks before asking for new
			// photos. Request code 12 is handled by the owner activity.
			owner.savedProjectId = 0;
			BookmarkStore.bookmarks.clear();
			intent = new Intent(owner, SelectMainActivity.class);
			intent.putExtra("IMG_COUNT", owner.squareDesign.frames
					.size());
			intent.putExtra("CHANGE_PHOTO", true);
			intent.putExtra("TYPE_PRODUCT", 3);
			owner.startActivityForResult(intent,
					12);
			break;

		case 2:
			BookmarkStore.bookmarks.clear();
			intent = new Intent(owner, ProductSquareSelectActivity.class);
			owner.startActivity(intent);
			owner.finish();
			break;

		}
	}

}
