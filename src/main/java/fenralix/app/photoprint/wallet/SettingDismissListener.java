package fenralix.app.photoprint.wallet;

import android.content.DialogInterface;
import android.content.Intent;

import app.upload.CartSavedDialog;

import app.model.BookmarkStore;

import fenralix.app.CartActivity;
import fenralix.app.photoprint.id.SelectMainActivity;

public class SettingDismissListener implements DialogInterface.OnDismissListener {
	public final PhotoSettingActivity.SaveTask owner;
	

	public SettingDismissListener(PhotoSettingActivity.SaveTask owner) {
		this.owner = owner;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The cast assumes this listener is attached only to a CartSavedDialog; result 0, 1 or
		// 2 chooses the route, and any other value does nothing.
		CartSavedDialog ccd2 = (CartSavedDialog) dialog; 
		switch (ccd2.result) {
		case 0:
			// go to the cart
        	Intent intent = new Intent(owner.activity, CartActivity.class); 
        	owner.activity.startActivity(intent); 
        	owner.activity.finish();
            owner.activity.overridePendingTransition(0, 0);
           	break;
		case 1:
			// pick the photos again
			owner.activity.dbId = 0;
			BookmarkStore.bookmarks.clear();
			Intent intentSelect = new Intent(owner.activity, SelectMainActivity.class);
			// The frame count comes from the template already loaded in the activity, so the
			// picker asks for the same number of photos again.
			intentSelect.putExtra("IMG_COUNT", owner.activity.mXml.frames.size()); 
			intentSelect.putExtra("CHANGE_PHOTO", true);
			intentSelect.putExtra("TYPE_PRODUCT", 1);
			// The activity stays open and its onActivityResult receives the new picks under code
			// 12.
			owner.activity.startActivityForResult(intentSelect, 12);
        	
			break;
		case 2:
			// back to the design selection
			BookmarkStore.bookmarks.clear();
        	// No extras are passed, so the design screen opens with no preset and starts at the
        	// default position.
        	Intent intentHome = new Intent(owner.activity, ProductWalletSelectActivity.class); 
        	owner.activity.startActivity(intentHome); 
        	owner.activity.finish();
			break;
		}
	}
}
