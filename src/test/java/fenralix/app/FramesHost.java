package fenralix.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import app.cart.CartStore;

/** The frames jobs' walk through the app: photos, home screen, the screens each started one, taps. */
public final class FramesHost {

    private FramesHost() {
    }

    /** count photos (w x h, solid, red 200) in the photo store, the server, the cart's and the library likes' tables as the start makes them, the home screen. */
    public static MainHomeActivity start(File photos, int count, int w, int h) throws Exception {
        for (int i = 0; i < count; i++) {
            Bitmap photo = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.rgb(200, 60 + 80 * i, 40));
            try (FileOutputStream out = new FileOutputStream(new File(photos, "p" + i + ".jpg"))) {
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        AppHost.start(photos);
        CartStore cart = new CartStore(RuntimeEnvironment.getApplication());
        cart.open();
        cart.createOrUpgradeTables();
        cart.db.close();
        android.database.sqlite.SQLiteOpenHelper likes = new app.cart.LibraryLikeDb(RuntimeEnvironment.getApplication());
        likes.getWritableDatabase().execSQL("create table if not exists LIBRARY_LIKE (idx integer primary key autoincrement, flid integer )");
        likes.close();
        return Robolectric.buildActivity(MainHomeActivity.class).setup().get();
    }

    /** Follows the started screens up to one of the given class, passing the help screens shown on the way. */
    public static <T extends Activity> T follow(Class<T> screen, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Intent next = AppHost.nextStarted(end - System.currentTimeMillis());
            if (next == null) break;
            Activity shown = AppHost.open(next);
            if (screen.isInstance(shown)) return screen.cast(shown);
        }
        throw new AssertionError("no " + screen.getSimpleName() + " was started");
    }

    /** Waits up to ms for the shown dialog to hold the button id, and clicks it. */
    public static void clickInDialog(int id, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            AppHost.settle(100);
            android.app.Dialog shown = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            View button = shown == null || !shown.isShowing() ? null : shown.findViewById(id);
            if (button != null) {
                button.performClick();
                return;
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("no dialog with its button");
        }
    }

    /** A list's row as the list shows it (built by its adapter when the list has not laid out yet). */
    public static View row(AbsListView list, int position) {
        View shown = list.getChildAt(position);
        return shown != null ? shown : list.getAdapter().getView(position, null, list);
    }

    /** A finger's tap on a grid's shown row (the grid's touch listeners read taps, not clicks). */
    public static void tap(RecyclerView grid, int position) {
        View cell = grid.getChildAt(position);
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
