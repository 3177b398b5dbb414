/*
 * Swipe callback for the promotion list that deletes the swiped message from FCM_MESSAGE by its
 * id, then removes it from the adapter with an item-removed notification.
 */
package app.fcm;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.cart.CartStore;

import promotion.ui.PromotionAdapter;

public final class SwipeToDeleteCallback extends ItemTouchHelper.SimpleCallback {

    public final FCMMessageDialog dialog;

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int adapterPosition = viewHolder.getAdapterPosition();
        PromotionAdapter adapter = this.dialog.getAdapter();
        CartStore dbHelper = this.dialog.getDbHelper();
        // The id is read before the item is removed, since removal shifts later items into this
        // position.
        dbHelper.db.delete("FCM_MESSAGE", "id = ?", new String[]{adapter.items.get(adapterPosition).getMessageId()});
        adapter.items.remove(adapterPosition);
        adapter.notifyItemRemoved(adapterPosition);
    }

    public SwipeToDeleteCallback(FCMMessageDialog dialog, int swipeDirs) {
        // A drag-direction value of 0 disables dragging; FCMMessageDialog passes 12 for swipes,
        // ItemTouchHelper.LEFT (4) | RIGHT (8).
        super(0, swipeDirs);
        this.dialog = dialog;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }
}
