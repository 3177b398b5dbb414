/*
 * When the search action arrives from the main search field, runs the search and hides the search
 * history panel.
 */
package app.network;

import android.view.KeyEvent;
import android.widget.TextView;

import java.util.Objects;

import fenralix.app.MainHomeActivity;

public final class MainEditorActionListener implements TextView.OnEditorActionListener {

    public final MainHomeActivity activity;

    public MainEditorActionListener(MainHomeActivity mainHomeActivity) {
        this.activity = mainHomeActivity;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        int i2 = MainHomeActivity.defaultPage;
        MainHomeActivity mainHomeActivity = this.activity;
        Objects.requireNonNull(mainHomeActivity);
        // Action id 3 is EditorInfo.IME_ACTION_SEARCH; other actions, such as done or next, are
        // ignored.
        if (i == 3) {
            mainHomeActivity.performSearch();
            mainHomeActivity.hideSearchLayout();
        }
        // Returning false leaves the action unconsumed, so default handling still runs.
        return false;
    }
}
