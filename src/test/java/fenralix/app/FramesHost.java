/*
 * Test helpers that drive the app's screens as a person would. start fills the photo store with
 * solid-colour photos and opens the home screen, while follow and tap pass straight to AppHost.
 * clickInDialog polls a dialog until its button is visible and then clicks it. row scrolls a list
 * step by step, calling GalriLioSteps.frame between steps, until the wanted row is laid out and
 * visible. row and shown share one rule: a row's child index is its adapter position minus the
 * list's first visible position.
 */
package fenralix.app;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.AbsListView;

import androidx.recyclerview.widget.RecyclerView;

import fenralix.app.galrilio.GalriLioSteps;


import java.io.File;


/** The frames jobs' walk through the app: photos, home screen, the screens each started one, taps. */
public final class FramesHost {

    private FramesHost() {
    }

    /** count photos (w x h, solid, red 200) in the photo store, and the app started to its home screen. */
    public static MainHomeActivity start(File photos, int count, int w, int h) throws Exception {
        int[] colours = new int[count];
        // The green channel steps by 80 per photo so each photo has its own colour: i=0 gives
        // rgb(200,60,40), i=1 gives rgb(200,140,40) and i=2 gives rgb(200,220,40).
        for (int i = 0; i < count; i++) colours[i] = Color.rgb(200, 60 + 80 * i, 40);
        return AppHost.home(AppHost.photos(photos, w, h, colours));
    }

    /** Follows the started screens up to one of the given class, passing the help screens shown on the way. */
    public static <T extends Activity> T follow(Class<T> screen, long ms) throws Exception {
        return AppHost.follow(screen, ms);
    }

    /** Waits up to ms for the shown dialog to show the button id (a person sees it), and clicks it. */
    public static void clickInDialog(int id, long ms) throws InterruptedException {
        // The deadline is fixed once, before the first lookup. Each retry fetches the button again
        // through AppHost.inDialog instead of reusing the first view, and the loop fails once the
        // clock passes the deadline.
        long end = System.currentTimeMillis() + ms;
        View button = AppHost.inDialog(id, ms);
        while (!button.isShown()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the dialog's button is not shown");
            button = AppHost.inDialog(id, ms);
        }
        // The click only happens after isShown is true, meaning the button and all of its
        // ancestors are visible.
        button.performClick();
    }

    /** A list's row as the list shows it, the list scrolled (as a finger does) until it shows the row. */
    public static View row(AbsListView list, int position) {
        // There are at most 100 steps, each moving half the list's height toward the row. For
        // example, an 800-pixel list moves 400 pixels per step, so a row at most about 40,000
        // pixels away can be reached.
        for (int tries = 0; tries < 100 && !shown(list, position); tries++) {
            // Math.max keeps the step at least one pixel, so a list that has no height yet still
            // moves.
            int half = Math.max(1, list.getHeight() / 2);
            if (list.getChildCount() == 0) list.setSelection(position); // not laid out yet: it lays out from the row
            else list.scrollListBy(position < list.getFirstVisiblePosition() ? -half : half);
            // A frame is needed after each scroll so the list lays out its new children before
            // shown checks them again.
            GalriLioSteps.frame();
        }
        // Reached when 100 steps pass without the row showing, for example when the position is
        // past the adapter's end.
        if (!shown(list, position)) throw new AssertionError("the list does not show its row " + position);
        // The same index rule as shown: position 7 with first visible position 5 gives child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * A position above the first visible row gives a negative index, which getChildAt answers with
     * null. A position past the last laid-out child also gives null. Either way, as with a hidden
     * row, the result is false.
     */
    private static boolean shown(AbsListView list, int position) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        return position >= list.getFirstVisiblePosition() && row != null && row.isShown();
    }

    /** A finger's tap on a grid's shown row (the grid's touch listeners read taps, not clicks). */
    public static void tap(RecyclerView grid, int position) {
        AppHost.tap(grid, position);
    }
}
