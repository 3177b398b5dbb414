/*
 * Reacts to the cart-saved dialog closing by reading its result code and moving the task's
 * activity on. A result of 0 opens the cart, 1 restarts photo selection for another order, and 2
 * returns to design selection; any other value does nothing.
 */
package fenralix.app.photoprint.id;

import android.content.DialogInterface;
import android.content.Intent;

import app.model.BookmarkStore;

import fenralix.app.CartActivity;

import app.upload.CartSavedDialog;

public class PhotoSettingDismissListener implements DialogInterface.OnDismissListener {

    public final PhotoSettingActivity.SavePhotoTask owner;

    public PhotoSettingDismissListener(PhotoSettingActivity.SavePhotoTask owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        // The cast assumes the listener is attached only to a CartSavedDialog; any other dialog
        // type throws ClassCastException.
        CartSavedDialog confirmDialog = (CartSavedDialog) dialog;
        switch(confirmDialog.result){

            //장바구니에 들어가기
            case 0:
                Intent cart = new Intent(owner.activity, CartActivity.class);
                owner.activity.startActivity(cart);
                owner.activity.finish();
                // Called after finish so the switch to the cart runs with no animation.
                owner.activity.overridePendingTransition(0, 0);
                break;

            //다른 제품 계속주문하기
            case 1:
                // The activity stays open and waits for the picker's result under request code 12,
                // so the order id and saved bookmarks are reset first.
                owner.activity.orderId = 0l;
                BookmarkStore.bookmarks.clear();
                Intent photoSelect = new Intent(owner.activity, SelectMainActivity.class);
                photoSelect.putExtra("IMG_COUNT", owner.activity.imageCount);
                photoSelect.putExtra("CHANGE_PHOTO", true);
                photoSelect.putExtra("MIN_WIDTH", 200);
                photoSelect.putExtra("MIN_HEIGHT", 300);
                photoSelect.putExtra("TYPE_PRODUCT", 0);
                owner.activity.startActivityForResult(photoSelect, 12);
                break;

            case 2:
                Intent productSelect = new Intent(owner.activity, ProductIDSelectActivity.class);
                owner.activity.startActivity(productSelect);
                owner.activity.finish();
                BookmarkStore.bookmarks.clear();
                break;
        }
    }
}
