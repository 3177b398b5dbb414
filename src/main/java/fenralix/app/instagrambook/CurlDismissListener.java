/*
 * When the cart-move confirmation dialog closes with confirmed set, this opens CartActivity from
 * the owning save task's activity, finishes that activity, and switches the screen with no
 * transition animation.
 */
package fenralix.app.instagrambook;

import android.content.DialogInterface;
import android.content.Intent;

import app.upload.CartMoveConfirmDialog;
import fenralix.app.CartActivity;

public class CurlDismissListener implements DialogInterface.OnDismissListener {
   public final InstagramBookCurlActivity.SaveBookTask owner;

   public CurlDismissListener(InstagramBookCurlActivity.SaveBookTask owner) {
      this.owner = owner;
   }

   @Override
   public void onDismiss(DialogInterface dialogInterface) {
      // The cast means this listener may only be attached to a CartMoveConfirmDialog; any other
      // dialog throws ClassCastException here. A declined dialog leaves the activity where it is.
      if (((CartMoveConfirmDialog)dialogInterface).confirmed) {
         Intent intent = new Intent(this.owner.activity, CartActivity.class);
         this.owner.activity.startActivity(intent);
         this.owner.activity.finish();
         this.owner.activity.overridePendingTransition(0, 0);
      }

   }
}
