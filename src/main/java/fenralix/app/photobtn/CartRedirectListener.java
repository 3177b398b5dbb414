package fenralix.app.photobtn;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.cart.CartStore;
import app.upload.CartMoveConfirmDialog;
import app.render.PageRenderer;
import fenralix.app.CartActivity;

/**
 * After the add-to-cart confirmation is dismissed with confirmed set, this opens the cart and
 * closes the edit screen. Dismissing without confirming does nothing.
 */
public class CartRedirectListener implements DialogInterface.OnDismissListener
{

    public final PhotoBtnEditActivity.SaveTask task;

    public CartRedirectListener(final PhotoBtnEditActivity.SaveTask arg0Task)
    {
        this.task = arg0Task;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        CartMoveConfirmDialog dlg = (CartMoveConfirmDialog)dialog;

        if (dlg.confirmed) {
            PhotoBtnEditActivity activity = task.getActivity();
            // The cart database is opened for writing, with write-ahead logging enabled, only when
            // the button came from the cart with a cart index (as the tumbler's listener does).
            if (activity.fromCart && PageRenderer.isNonBlank(PhotoBtnEditActivity.photoBtnRef.cartIdx)){
                SQLiteOpenHelper helper = new CartStore.DbHelper(activity.getApplicationContext());
                SQLiteDatabase db = helper.getWritableDatabase();
                db.enableWriteAheadLogging(); // WAL mode on
                helper.close();
            }


            Intent intent = new Intent(activity, CartActivity.class);
            activity.startActivity(intent);

            activity.finish();
            // Called right after finish so the switch to the cart has no animation.
            activity.overridePendingTransition(0, 0);
        }
    }

}
