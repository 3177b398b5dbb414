/*
 * Routes the user after the cart-saved dialog from a PhotoSettingActivity save task closes, based
 * on the dialog's result code. 0 opens the cart, 1 resets the cart id and reopens photo selection
 * for the same frames, and 2 starts product selection over. Any other result does nothing.
 */
package fenralix.app.photoprint.polaroid;

import android.content.DialogInterface;
import android.content.Intent;

import app.model.BookmarkStore;

import fenralix.app.CartActivity;
import fenralix.app.photoprint.id.SelectMainActivity;

import app.upload.CartSavedDialog;

public class SettingDismissListener implements DialogInterface.OnDismissListener {
    /**
     * Reaches the settings activity through the task's settingActivity field for every navigation.
     */
    public final PhotoSettingActivity.PhotoSaveTask activity;

    public SettingDismissListener(PhotoSettingActivity.PhotoSaveTask activity) {
        this.activity = activity;
    }


    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Assumes the listener is only attached to a CartSavedDialog; any other dialog would make
        // this cast throw.
        CartSavedDialog dlg = (CartSavedDialog) dialogInterface;
        int result = dlg.result;

        switch (result) {
            case 0:
                Intent intent = new Intent(activity.settingActivity, CartActivity.class);
                activity.settingActivity.startActivity(intent);
                activity.settingActivity.finish();
                // Called after finish with zero animations, so the switch to the cart has no
                // transition.
                activity.settingActivity.overridePendingTransition(0, 0);
                break;

            case 1:
                // 사진 재선택
                activity.settingActivity.cartId = 0L;

                BookmarkStore.bookmarks.clear();

                Intent intent2 = new Intent(activity.settingActivity, SelectMainActivity.class);
                intent2.putExtra("IMG_COUNT", activity.settingActivity.projectInfo.frames.size());
                intent2.putExtra("CHANGE_PHOTO", true);
                intent2.putExtra("TYPE_PRODUCT", 2);
                activity.settingActivity.startActivityForResult(intent2, 12);
                break;

            case 2:
                // 더 담기 위해 상품선택 액티비티로 이동
                BookmarkStore.bookmarks.clear();
                // Started without extras, so product selection opens on its first tab with no
                // preselected design.
                Intent intent3 = new Intent(activity.settingActivity, ProductPolaroidSelectActivity.class);
                activity.settingActivity.startActivity(intent3);
                activity.settingActivity.finish();
                break;

        }
    }
}
