/*
 * Acts on the button the user pressed in the cart-saved dialog shown from PhotoSettingActivity:
 * result 0 opens the cart, 1 starts photo reselection for the same partition layout with request
 * 12, and 2 returns to design selection. Any other result does nothing.
 */
package fenralix.app.photoprint.partition;

import android.content.DialogInterface;
import android.content.Intent;

import app.model.BookmarkStore;

import app.upload.CartSavedDialog;

import fenralix.app.CartActivity;
import fenralix.app.photoprint.id.SelectMainActivity;

public class SettingDismissListener implements DialogInterface.OnDismissListener {
    public final PhotoSettingActivity activity;

    public SettingDismissListener(PhotoSettingActivity activity) {
        this.activity = activity;
    }

    public void onDismiss(DialogInterface dialogInterface) {
        // The cast means this listener must only be attached to a CartSavedDialog.
        CartSavedDialog btnDlg = (CartSavedDialog) dialogInterface;
        switch (btnDlg.result) {
            // go to the cart
            case 0: {
                Intent intent = new Intent(activity, CartActivity.class);
                activity.startActivity(intent);
                // finish is skipped if the activity is already destroyed.
                if (!activity.isDestroyed())
                    activity.finish();
                activity.overridePendingTransition(0, 0);
            }
            break;

            // pick the photos again
            case 1: {
                activity.saveId = 0;
                BookmarkStore.bookmarks.clear();
                Intent intent = new Intent(activity, SelectMainActivity.class);
                // The photo count comes from the frame entries of the activity's partitionInfo,
                // and CHANGE_PHOTO marks this as a reselection.
                intent.putExtra("IMG_COUNT", activity.partitionInfo.frames.size());
                intent.putExtra("CHANGE_PHOTO", true);
                intent.putExtra("TYPE_PRODUCT", 4);
                activity.startActivityForResult(intent, 12);
            }
            break;

            // back to the product selection
            case 2: {
                BookmarkStore.bookmarks.clear();
                // Without key_param1 the selection screen opens in its normal, non-restoring state
                // with none of the earlier choices.
                Intent intent = new Intent(activity, ProductPartitionSelectActivity.class);
                activity.startActivity(intent);
                if (!activity.isDestroyed())
                    activity.finish();
            }
            break;
        }
    }
}
