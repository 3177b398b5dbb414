/*
 * Closes the card editor when the cart-move dialog is dismissed with confirmation. It opens the
 * cart screen, finishes the owner's activity, empties the bookmarks, clears the static card info
 * and pages, and turns off the transition animation. A dismissal without confirmation does
 * nothing.
 */
package fenralix.app.transparentphotocard;

import android.content.DialogInterface;
import android.content.Intent;

import app.model.BookmarkStore;

import app.upload.CartMoveConfirmDialog;

import fenralix.app.CartActivity;

public class CartReturnListener implements DialogInterface.OnDismissListener {
    public final CardEditActivity.SaveCardTask owner;

    public CartReturnListener(CardEditActivity.SaveCardTask owner) {
        this.owner = owner;
    }

    @Override
    public void onDismiss(DialogInterface dlg) {
        // The cast assumes this listener is attached only to a CartMoveConfirmDialog.
        CartMoveConfirmDialog dialog = (CartMoveConfirmDialog) dlg;
        if (dialog.confirmed) {
            Intent intent = new Intent(owner.activity, CartActivity.class);
            owner.activity.startActivity(intent);
            owner.activity.finish();

            // release bookmark data
            BookmarkStore.bookmarks.clear();

            // The static page state is cleared so the next editing session starts with no pages.
            CardEditActivity.cardInfo = null;
            CardEditActivity.cardPages.clear();
            owner.activity.overridePendingTransition(0, 0);
        }
    }
}
