/*
 * When saved history exists, a touch on the search field shows the history panel and refills the
 * adapter with a fresh load from the database.
 */
package app.network;

import android.view.MotionEvent;
import android.view.View;

import java.util.List;
import java.util.Objects;

import search.RecentSearchAdapter;

import app.model.SearchHistory;

import fenralix.app.MainHomeActivity;

public final class MainSearchTouchListener implements View.OnTouchListener {
    public final MainHomeActivity activity;

    public MainSearchTouchListener(MainHomeActivity mainHomeActivity) {
        this.activity = mainHomeActivity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        MainHomeActivity mainHomeActivity = this.activity;
        List<SearchHistory> loadSearchHistory = mainHomeActivity.dbHelper.loadSearchHistory();
        // With no history, the panel is left unchanged and the touch passes on to the view.
        if (loadSearchHistory.size() <= 0) {
            return false;
        }
        mainHomeActivity.searchLayout.setVisibility(View.VISIBLE);
        RecentSearchAdapter recentSearchAdapter = mainHomeActivity.searchHistoryAdapter;
        Objects.requireNonNull(recentSearchAdapter);
        // Clearing before adding stops entries from piling up as duplicates when the field is
        // touched again.
        recentSearchAdapter.items.clear();
        recentSearchAdapter.items.addAll(loadSearchHistory);
        recentSearchAdapter.notifyDataSetChanged();
        // Returning false lets the field handle the touch itself.
        return false;
    }
}
