/*
 * Empties the dialog's message store: it deletes every FCM_MESSAGE row through the dialog's
 * CartStore, clears the adapter's list and shows the empty-state layout.
 */
package app.fcm;

import android.view.View;
import android.view.ViewGroup;

import app.cart.CartStore;


import promotion.ui.PromotionAdapter;

public final class DeleteAllClickListener implements View.OnClickListener {

    public final FCMMessageDialog dialog;

    @Override
    public final void onClick(View view) {
        FCMMessageDialog dialog = this.dialog;
        CartStore dbHelper = dialog.getDbHelper();
        // A failed delete is only printed; the list is still cleared below, so the screen can show
        // empty while rows remain until the next loadMessages.
        try {
            dbHelper.db.execSQL("DELETE FROM FCM_MESSAGE");
        } catch (Exception e) {
            e.printStackTrace();
        }
        PromotionAdapter adapter = dialog.getAdapter();
        java.util.List emptyList = kotlin.collections.CollectionsKt.emptyList();
        adapter.items.clear();
        adapter.items.addAll(emptyList);
        adapter.notifyDataSetChanged();
        ViewGroup emptyMesageLayout = dialog.emptyMesageLayout;
        emptyMesageLayout.setVisibility(View.VISIBLE);
    }

    public DeleteAllClickListener(FCMMessageDialog dialog) {
        this.dialog = dialog;
    }
}
