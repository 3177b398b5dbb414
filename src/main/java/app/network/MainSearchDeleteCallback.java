/*
 * Takes a search history entry and a flag. True puts the entry's keyword back in the field and
 * searches; false deletes the entry's row from SEARCH_HISTORY.
 */
package app.network;

import java.util.Objects;

import app.cart.CartStore;
import functions.BiResultConsumer;

import app.model.SearchHistory;

import fenralix.app.MainHomeActivity;

public final class MainSearchDeleteCallback implements BiResultConsumer {
    public final MainHomeActivity activity;

    public MainSearchDeleteCallback(MainHomeActivity mainHomeActivity) {
        this.activity = mainHomeActivity;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        MainHomeActivity mainHomeActivity = this.activity;
        SearchHistory searchHistory = (SearchHistory) obj;
        Boolean bool = (Boolean) obj2;
        int i = MainHomeActivity.defaultPage;
        Objects.requireNonNull(mainHomeActivity);
        if (bool.booleanValue()) {
            // With isMainPage cleared, MainScrollTouchListener keeps the bottom navigation hidden
            // on any drag.
            mainHomeActivity.isMainPage = false;
            mainHomeActivity.searchEdit.setText(searchHistory.keyWord);
            mainHomeActivity.performSearch();
            mainHomeActivity.hideSearchLayout();
        } else {
            CartStore cartStore = mainHomeActivity.dbHelper;
            Objects.requireNonNull(cartStore);
            try {
                // The row is matched by historyId through a bound argument; a failed delete is
                // only printed.
                cartStore.db.execSQL("DELETE FROM SEARCH_HISTORY WHERE id=?", new Object[]{searchHistory.historyId});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
