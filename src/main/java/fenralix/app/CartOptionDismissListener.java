/*
 * Dismiss listener of a cart row's count dialog. When the CartCountDialog was confirmed, it stores
 * the new count on the row's item, rewrites the row's price and count texts, and asks CartActivity
 * to save the counts and recompute the totals.
 */
package fenralix.app;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import app.model.OrderItem;
import app.upload.CartCountDialog;
import util.CountFormatter;
import util.ExitTaskMarker;
import util.PriceTextBuilder;

public class CartOptionDismissListener implements DialogInterface.OnDismissListener {

    public final CartOptionClickListener clickListener;
    public final View view;

    public CartOptionDismissListener(CartOptionClickListener cartStampClickListener, View view) {
        this.clickListener = cartStampClickListener;
        this.view = view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Nothing changes unless the dialog was confirmed, so cancelling keeps the old count and
        // text.
        boolean confirmed = ((CartCountDialog) dialog).confirmed;
        if (confirmed) {
            // The item comes from the view's tag, while the price text is built from the
            // listener's item; the two are expected to be the same row.
            final OrderItem item = (OrderItem) view.getTag();
            // These two views were tagged by CartActivity.showItems: KEY_PARAM_1 holds the row's
            // price text and KEY_PARAM_2 its count text.
            final TextView unitView = (TextView) view.getTag(R.string.KEY_PARAM_1);
            final TextView countView = (TextView) view.getTag(R.string.KEY_PARAM_2);

            // The cast assumes only CartCountDialog instances reach this listener; any other
            // dialog type would throw.
            int count = ((CartCountDialog) dialog).count;
            // sortOrder holds the count, and refreshCart writes it into the count column.
            item.sortOrder = count;

            StringBuilder sb = PriceTextBuilder.build(clickListener.activity, clickListener.item);
            // Line total is width times the new count, shown with thousands separators, e.g. 1500
            // × 3 becomes "4,500" before the suffix.
            sb = ExitTaskMarker.formatText("%,d", new Object[] { item.width * item.sortOrder }, sb, "원", unitView, " ");
            CountFormatter.setCount(sb, count, countView);

            // Refreshing last lets the cart totals pick up the count just stored on the item.
            clickListener.activity.refreshCart();
        }
    }
}
