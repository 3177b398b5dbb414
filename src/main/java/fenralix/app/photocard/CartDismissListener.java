/*
 * When the user confirms the two-button dialog shown by the photo card save task, this opens the
 * cart screen and finishes the editing activity with no transition animation. It first prepares
 * the cart database if the front image path is non-blank. Any other dismissal does nothing.
 */
package fenralix.app.photocard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import fenralix.app.CartActivity;

import app.cart.CartStore;

import app.render.PageRenderer;

import app.upload.ConfirmTwoLabelDialog;

public class CartDismissListener implements DialogInterface.OnDismissListener {
	public final PhotoCardEditActivity.SaveTask owner;

	public CartDismissListener(PhotoCardEditActivity.SaveTask owner) {
		this.owner = owner;
	}

	public void onDismiss(DialogInterface dialog) {
		if (((ConfirmTwoLabelDialog) dialog).confirmed) {
			// Only when a front image path exists does the cart database get opened once for
			// writing, with write-ahead logging enabled, and closed again before the screen
			// switch.
			if (PageRenderer.isNonBlank(PhotoCardMakeProductActivity.sPhotoLog.frontImage)) {
				Context appContext = this.owner.activity.getApplicationContext();
				SQLiteOpenHelper helper = new CartStore.DbHelper(appContext);
				SQLiteDatabase db = helper.getWritableDatabase();
				db.enableWriteAheadLogging();
				helper.close();
			}
			Intent intent = new Intent(this.owner.activity,CartActivity.class);
			this.owner.activity.startActivity(intent);
			this.owner.activity.finish();
			// Passing 0 for both animations right after finish lets the cart replace the editor
			// without a visible transition.
			this.owner.activity.overridePendingTransition(0, 0);
		}
	}
}
