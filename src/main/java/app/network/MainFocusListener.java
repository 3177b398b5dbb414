/*
 * Clears the search field's hint while it has focus, and when focus leaves restores the stored
 * ads_banner text as the hint, or an empty hint when none is stored.
 */
package app.network;

import android.view.View;

import fenralix.app.MainHomeActivity;

public class MainFocusListener implements View.OnFocusChangeListener {
    public final MainHomeActivity activity;

    public MainFocusListener(MainHomeActivity mainHomeActivity) {
        this.activity = mainHomeActivity;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            this.activity.searchEdit.setHint("");
        } else {
            this.activity.searchEdit.setHint(this.activity.prefs.getString("ads_banner", ""));
        }
    }
}
