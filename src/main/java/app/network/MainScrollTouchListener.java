/*
 * Hides the bottom navigation on upward drags, or on any drag when the main page is not showing.
 * It shows the bar on other drags on the main page.
 */
package app.network;

import android.view.MotionEvent;
import android.view.View;

import java.util.Objects;

import fenralix.app.MainHomeActivity;

public final class MainScrollTouchListener implements View.OnTouchListener {
    public final MainHomeActivity activity;

    public MainScrollTouchListener(MainHomeActivity mainHomeActivity) {
        this.activity = mainHomeActivity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        int i = MainHomeActivity.defaultPage;
        MainHomeActivity mainHomeActivity = this.activity;
        Objects.requireNonNull(mainHomeActivity);
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // The press position is kept on the activity, so every move in the gesture is compared
            // with it.
            mainHomeActivity.dragOffset = motionEvent.getY();
        }
        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            // Example: a press at y 500 then a move to 450 gives 50 > 0, an upward drag, so the
            // bar hides.
            if ((mainHomeActivity.dragOffset - motionEvent.getY() > 0.0f) || !mainHomeActivity.isMainPage) {
                mainHomeActivity.bottomNavigation.setVisibility(View.GONE);
            } else {
                mainHomeActivity.bottomNavigation.setVisibility(View.VISIBLE);
            }
        }
        // Returning false lets the touched view keep handling the event.
        return false;
    }
}
