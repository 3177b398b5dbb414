/*
 * Moves the user from the edit screen to the cart once a cart-move confirmation dialog is
 * dismissed with confirmation, and does nothing when it was dismissed without it. When the edit
 * screen was opened from the cart and the session has a non-blank front image, it first opens the
 * cart database once.
 */
package fenralix.app.elderen;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import app.cart.CartStore;

import app.render.PageRenderer;

import app.upload.CartMoveConfirmDialog;

import fenralix.app.CartActivity;

public class CartNavigationListener implements DialogInterface.OnDismissListener {
    public final EldeRenEditActivity.SaveCartTask editHandler;

    public CartNavigationListener(EldeRenEditActivity.SaveCartTask editHandler) {
        this.editHandler = editHandler;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The dialog must be a CartMoveConfirmDialog; any other DialogInterface passed here throws
        // ClassCastException.
        if (((CartMoveConfirmDialog) dialog).confirmed) {
            if (editHandler.activity.fromCart) {
                if (PageRenderer.isNonBlank(EldeRenEditActivity.session.frontImage)) {
                    Context context = editHandler.activity.getApplicationContext();
                    CartStore.DbHelper dbHelper = new CartStore.DbHelper(context);
                    // Getting a writable database lets the helper create or upgrade the schema,
                    // and write-ahead logging is switched on before the helper is closed again.
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    db.enableWriteAheadLogging();
                    dbHelper.close();
                }
            }
            Intent intent = new Intent(editHandler.activity, CartActivity.class);
            editHandler.activity.startActivity(intent);
            editHandler.activity.finish();
            // Passing 0 for both animations after finish() makes the switch to the cart appear
            // without a transition.
            editHandler.activity.overridePendingTransition(0, 0);
        }
    }
}
