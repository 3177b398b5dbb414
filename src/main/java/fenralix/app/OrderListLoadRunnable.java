/*
 * Runs after the order list has loaded. It closes the task's progress dialog, then shows either
 * the no-row message or the scroll view with the adapter refreshed, depending on whether the
 * activity's orderList has entries.
 */
package fenralix.app;

import android.view.View;

public class OrderListLoadRunnable implements Runnable {
    public final OrderListActivity.OrderLoadTask owner;
    public OrderListLoadRunnable(OrderListActivity.OrderLoadTask owner) {
        this.owner = owner;
    }

    public void run() {
        owner.progressDialog.dismiss();
        // A null list and a list of length 0 are both treated as empty.
        if (owner.activity.orderList == null
                || owner.activity.orderList.length() <= 0) {
            owner.activity.scrollView.setVisibility(View.GONE);
            owner.activity.findViewById(R.id.txtNoRow).setVisibility(View.VISIBLE);
        } else {
            owner.activity.findViewById(R.id.txtNoRow).setVisibility(View.GONE);
            owner.activity.scrollView.setVisibility(View.VISIBLE);
            // The adapter is notified only when there are rows to show.
            owner.activity.adapter.notifyDataSetChanged();
        }
    }
}
