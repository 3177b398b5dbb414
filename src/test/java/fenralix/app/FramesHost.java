package fenralix.app;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.AbsListView;

import androidx.recyclerview.widget.RecyclerView;


import java.io.File;


/** The frames jobs' walk through the app: photos, home screen, the screens each started one, taps. */
public final class FramesHost {

    private FramesHost() {
    }

    /** count photos (w x h, solid, red 200) in the photo store, and the app started to its home screen. */
    public static MainHomeActivity start(File photos, int count, int w, int h) throws Exception {
        int[] colours = new int[count];
        for (int i = 0; i < count; i++) colours[i] = Color.rgb(200, 60 + 80 * i, 40);
        return AppHost.home(AppHost.photos(photos, w, h, colours));
    }

    /** Follows the started screens up to one of the given class, passing the help screens shown on the way. */
    public static <T extends Activity> T follow(Class<T> screen, long ms) throws Exception {
        return AppHost.follow(screen, ms);
    }

    /** Waits up to ms for the shown dialog to show the button id (a person sees it), and clicks it. */
    public static void clickInDialog(int id, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        View button = AppHost.inDialog(id, ms);
        while (!button.isShown()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("the dialog's button is not shown");
            button = AppHost.inDialog(id, ms);
        }
        button.performClick();
    }

    /** A list's row as the list shows it (built by its adapter when the list has not laid out yet). */
    public static View row(AbsListView list, int position) {
        View shown = list.getChildAt(position);
        return shown != null ? shown : list.getAdapter().getView(position, null, list);
    }

    /** A finger's tap on a grid's shown row (the grid's touch listeners read taps, not clicks). */
    public static void tap(RecyclerView grid, int position) {
        AppHost.tap(grid, position);
    }
}
