/*
 * Listens for the dismissal of a dialog shown over the canvas frame editor; however the dialog
 * closes, the cart opens and the editor finishes.
 */
package order;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;
import fenralix.app.canvas.CanvasFrameEditActivity;

/**
 * After the notice that a cart frame's photos are gone, opens the cart and closes the editor.
 */
public class DismissListener implements DialogInterface.OnDismissListener {

    public final CanvasFrameEditActivity activity;

    public DismissListener(CanvasFrameEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Intent intent = new Intent(activity, CartActivity.class);
        activity.startActivity(intent);
        activity.finish();
        // Called right after finish, the 0, 0 pair makes the switch without a transition
        // animation.
        activity.overridePendingTransition(0, 0);
    }
}
