/*
 * Shows the search history panel only while the keyboard appears open, history exists and the
 * search field is focused. Every other layout pass hides it.
 */
package app.network;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.Objects;

import fenralix.app.MainHomeActivity;

public final class MainLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final MainHomeActivity activity;

    public MainLayoutListener(MainHomeActivity mainHomeActivity) {
        this.activity = mainHomeActivity;
    }

    @Override
    public final void onGlobalLayout() {
        int i = MainHomeActivity.defaultPage;
        MainHomeActivity mainHomeActivity = this.activity;
        Objects.requireNonNull(mainHomeActivity);
        Rect rect = new Rect();
        mainHomeActivity.contentLayout.getWindowVisibleDisplayFrame(rect);
        // Example: a 2400 px root with a visible bottom of 2100 px hides 300 px, under the 360 px
        // threshold, so the panel hides.
        int height = mainHomeActivity.contentLayout.getRootView().getHeight();
        // Show the search history only while the soft keyboard is open over a focused search field
        if (((double) (height - rect.bottom)) > ((double) height) * 0.15d) {
            // The history is loaded from the database on every layout pass that passes the
            // keyboard test.
            if (mainHomeActivity.dbHelper.loadSearchHistory().size() != 0 && mainHomeActivity.searchEdit.isFocused()) {
                mainHomeActivity.searchLayout.setVisibility(View.VISIBLE);
                return;
            }
        }
        mainHomeActivity.searchLayout.setVisibility(View.GONE);
    }
}
