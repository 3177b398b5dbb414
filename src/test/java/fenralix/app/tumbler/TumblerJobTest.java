package fenralix.app.tumbler;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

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
import fenralix.app.AppHost;
import fenralix.app.AppRunner;
import fenralix.app.CartActivity;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;
import fenralix.app.general.SinglePageSelectImageActivity;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TumblerJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** tumbler_make: the server's design is picked, a photo put in its frame, and the tumbler goes to the cart. */
    @Test
    public void tumblerGoesToTheCart() throws Exception {
        File photos = temp.newFolder("photos");
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(photos, "p0.jpg"))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        AppHost.start(photos);
        MainHomeActivity home = (MainHomeActivity) AppHost.launch(screen -> { });
        home.new WebAppBridge().getClickData("tumbler_make");
        TumblerDesignSelectActivity select = AppHost.follow(2000);
        AppHost.settle(3000);
        ListView list = select.findViewById(R.id.layoutList);
        assertEquals(1, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnTheme).performClick();
        SinglePageSelectImageActivity pick = AppHost.follow(5000);
        AppHost.settle(3000);
        tap(pick.photoRecyclerView, 1);
        TumblerEditActivity edit = AppHost.follow(10000);
        AppHost.settle(3000);
        edit.findViewById(R.id.btnNext).performClick();
        AppHost.settle(3000);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        CartActivity cart = AppHost.follow(3000);
        AppHost.settle(2000);
        assertEquals(1, cart.items.size());
        assertEquals(22, cart.items.get(0).productType);
        // the cart's picture: the photo in the tumbler's print window
        Bitmap saved = BitmapFactory.decodeFile(PageRenderer.tumblerFileName(cart.items.get(0).id));
        assertEquals(255, Color.red(saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2)), 8);
        assertEquals(Color.rgb(120, 130, 140), saved.getPixel(saved.getWidth() / 2, 5));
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
