/*
 * Reacts to the close of the save task's two-label confirm dialog: only a confirmed answer acts,
 * replacing the edit activity with the cart screen without a transition animation; a declined
 * answer just lets the dialog close.
 */
package fenralix.app.longsticker;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;

import app.cart.CartStore;

import fenralix.app.CartActivity;
import fenralix.app.longsticker.LongStickerEditActivity.SaveTask;

import app.render.PageRenderer;

import app.upload.ConfirmTwoLabelDialog;

public class CartOpenDismissListener implements DialogInterface.OnDismissListener {

	public final SaveTask owner;

	public CartOpenDismissListener(SaveTask saveTask) {
		super();
		owner = saveTask;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		ConfirmTwoLabelDialog confirmDialog = (ConfirmTwoLabelDialog) dialog;
		if (confirmDialog.confirmed) {
			
			// When the editor came from the cart and the shared sticker has a non-blank file name,
			// the cart database is opened writable, switched to write-ahead logging and closed
			// right away.
			if (owner.activity.fromCart && PageRenderer.isNonBlank(LongStickerMakeProductActivity.sharedSticker.fileName)) {
				SQLiteOpenHelper helper = new CartStore.DbHelper(owner.activity.getApplicationContext());
				helper.getWritableDatabase().enableWriteAheadLogging();
				helper.close();
			}
						
			Intent iNext = new Intent(owner.activity, CartActivity.class);
			owner.activity.startActivity(iNext);
			owner.activity.finish();
			owner.activity.overridePendingTransition(0, 0);
		}
	}
}
