/*
 * Opens a count dialog for a cart item when tapped, starting from its sortOrder, and lets
 * CartQuantityDismissListener apply the chosen count to the tapped view.
 */
package fenralix.app;

import android.app.Dialog;
import android.view.View;

import app.model.OrderItem;
import app.upload.CartCountDialog;

public class CartQuantityClickListener implements View.OnClickListener {
    public final CartActivity activity;
    public final OrderItem item;

    public CartQuantityClickListener(CartActivity activity, OrderItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        Dialog dialog = new CartCountDialog(activity, item.sortOrder);
        dialog.setOnDismissListener(new CartQuantityDismissListener(this, view));
        dialog.show();
    }
}
