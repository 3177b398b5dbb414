/*
 * Runs when the cart move confirmation dialog closes and does nothing unless it was confirmed. If
 * the shared cart info has a non-blank key, the cart database is opened for writing with
 * write-ahead logging enabled and then closed. The cart screen then replaces the photo setting
 * screen with no transition animation.
 */
package fenralix.app.metalframe;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;

import app.cart.CartStore;
import app.render.PageRenderer;
import app.upload.CartMoveConfirmDialog;

import fenralix.app.CartActivity;

public class PhotoSettingDismissListener implements DialogInterface.OnDismissListener {
	public final MetalFramePhotoSettingActivity.SaveTask owner;

	public PhotoSettingDismissListener(MetalFramePhotoSettingActivity.SaveTask owner) {
		this.owner = owner;
	}
	
	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		// The cast requires this listener to be attached only to a CartMoveConfirmDialog.
		CartMoveConfirmDialog dialog = (CartMoveConfirmDialog)dialogInterface;
		if (dialog.confirmed) {
			if (PageRenderer.isNonBlank(MetalFramePhotoSettingActivity.cartInfo.cartKey)) {
				Context context = owner.activity.getApplicationContext();
				SQLiteOpenHelper dbHelper = new CartStore.DbHelper(context);
				dbHelper.getWritableDatabase().enableWriteAheadLogging();
				dbHelper.close();
			}
			
			Intent intent = new Intent(owner.activity, CartActivity.class);
			owner.activity.startActivity(intent);
			owner.activity.finish();
			owner.activity.overridePendingTransition(0, 0);
		}
	}
}
