package fenralix.app.photobtn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import app.render.PageRenderer;
import fenralix.app.AppRunner;
import fenralix.app.AppHost;
import fenralix.app.CartActivity;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;
import fenralix.app.general.SinglePageSelectImageActivity;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoBtnJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** photobtn_make: the server's button design, its pin option at the start's price, a photo, the button in the cart. */
    @Test
    public void photoButtonGoesToTheCart() throws Exception {
        File photos = temp.newFolder("photos");
        Bitmap bitmap = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(photos, "p0.jpg"))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        AppHost.start(photos);
        MainHomeActivity home = (MainHomeActivity) AppHost.launch(screen -> { });
        home.new WebAppBridge().getClickData("photobtn_make");
        PhotoBtnDesignSelectActivity select = AppHost.follow(2000);
        AppHost.settle(3000);
        ListView list = select.listView;
        assertEquals(1, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnTheme).performClick();
        PhotoBtnOptionSelectActivity option = AppHost.follow(3000);
        assertEquals("2,400원", ((TextView) option.findViewById(R.id.txtDiscountPrice)).getText().toString());
        // the option dialog stays open until a row is picked; the magnet button's price follows the pick
        option.findViewById(R.id.txtOption).performClick();
        android.app.Dialog options = ShadowDialog.getLatestDialog();
        assertTrue(options.isShowing());
        ((android.view.ViewGroup) options.findViewById(R.id.radioGroup)).getChildAt(1).performClick();
        AppHost.settle(200);
        assertFalse(options.isShowing());
        assertEquals("2,800원", ((TextView) option.findViewById(R.id.txtDiscountPrice)).getText().toString());
        option.findViewById(R.id.btnNext).performClick();
        SinglePageSelectImageActivity pick = AppHost.follow(5000);
        AppHost.settle(3000);
        tap(pick.photoRecyclerView, 1);
        PhotoBtnEditActivity edit = follow(PhotoBtnEditActivity.class, 10000);
        AppHost.settle(3000);
        edit.findViewById(R.id.btnNext).performClick();
        AppHost.settle(3000);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        CartActivity cart = AppHost.follow(3000);
        AppHost.settle(2000);
        assertEquals(1, cart.items.size());
        assertEquals(15, cart.items.get(0).productType);
        // the button's picture: the photo in its round frame
        Bitmap saved = BitmapFactory.decodeFile(PageRenderer.getPhotoButtonImage(cart.items.get(0).id));
        int centre = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
        assertEquals(255, Color.red(centre), 8);
        assertEquals(0, Color.green(centre), 8);
    }

    /** Follows the started screens up to one of the given class, passing the help screen shown on the way. */
    private static <T extends Activity> T follow(Class<T> screen, long ms) throws Exception {
        Activity shown;
        do {
            shown = AppHost.follow(ms);
        } while (!screen.isInstance(shown));
        return screen.cast(shown);
    }

    /** A finger's tap on a grid's shown cell (the grid's touch listener reads taps, not clicks). */
    private static void tap(RecyclerView grid, int position) {
        View cell = grid.getChildAt(position);
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
