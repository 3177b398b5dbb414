package fenralix.app.newphotoframe;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import app.cart.CartStore;
import app.render.PageRenderer;
import fenralix.app.CartActivity;
import fenralix.app.AppHost;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewPhotoFrameJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** simple_lineframe_make: design, one photo for its one slot, the edit screen, saved in the cart. */
    @Test
    public void simpleLineFrameGoesToTheCart() throws Exception {
        MainHomeActivity home = start(2);
        home.new WebAppBridge().getClickData("simple_lineframe_make");
        PhotoFrameDesignSelectActivity design = AppHost.follow(3000);
        AppHost.settle(2000);
        row(design.listView, 0).findViewById(R.id.btnTheme).performClick();
        PhotoFrameSelectImageActivity picker = AppHost.follow(5000);
        AppHost.settle(3000);
        tap(picker.recyclerView, 1);
        PhotoFrameEditActivity edit = follow(PhotoFrameEditActivity.class, 10000);
        AppHost.settle(2000);
        edit.findViewById(R.id.btnNext).performClick();
        AppHost.settle(3000);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCart).performClick();
        CartActivity cart = AppHost.follow(3000);
        assertEquals(1, cart.items.size());
        assertEquals(2, cart.items.get(0).productType);
        // the frame's picture, rendered as the order's thumbnail: the photo inside, the frame's border around it
        Bitmap saved = BitmapFactory.decodeFile(PageRenderer.photoFrameFileName(cart.items.get(0).id));
        assertEquals(Color.rgb(240, 240, 240), saved.getPixel(2, 2) | 0xff000000);
        assertEquals(200, Color.red(saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2)), 8);
    }

    /** Photos in the photo store, the server, the cart's tables (as the start makes them), the home screen. */
    private MainHomeActivity start(int photoCount) throws Exception {
        File photos = temp.newFolder("photos");
        for (int i = 0; i < photoCount; i++) {
            Bitmap photo = Bitmap.createBitmap(1200, 1600, Bitmap.Config.ARGB_8888);
            photo.eraseColor(Color.rgb(200, 60 + 80 * i, 40));
            try (FileOutputStream out = new FileOutputStream(new File(photos, "p" + i + ".jpg"))) {
                photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        AppHost.start(photos);
        CartStore cart = new CartStore(RuntimeEnvironment.getApplication());
        cart.open();
        cart.createOrUpgradeTables();
        cart.database.close();
        return Robolectric.buildActivity(MainHomeActivity.class).setup().get();
    }

    /** Follows the started screens up to one of the given class, passing the help screens shown on the way. */
    private static <T extends Activity> T follow(Class<T> screen, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            android.content.Intent next = AppHost.nextStarted(end - System.currentTimeMillis());
            if (next == null) break;
            Activity shown = AppHost.open(next);
            if (screen.isInstance(shown)) return screen.cast(shown);
        }
        throw new AssertionError("no " + screen.getSimpleName() + " was started");
    }

    /** A list's row as the list shows it (built by its adapter when the list has not laid out yet). */
    private static View row(AbsListView list, int position) {
        View shown = list.getChildAt(position);
        return shown != null ? shown : list.getAdapter().getView(position, null, list);
    }

    /** A finger's tap on a grid's shown row (the grid's touch listeners read taps, not clicks). */
    private static void tap(RecyclerView grid, int position) {
        View cell = grid.getChildAt(position);
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        grid.dispatchTouchEvent(down);
        grid.dispatchTouchEvent(up);
    }
}
