package fenralix.app.galrilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import app.cart.CartStore;
import app.cart.PhotoSelectedDbAdapter;
import app.galrilio.ui.Book;
import app.galrilio.ui.PageImage;
import app.render.StoragePaths;
import fenralix.app.AppHost;
import fenralix.app.CartActivity;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalriLioBookJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** galrilio_make_8x8: design, hard cover, four photos picked, editor saved: the book is in the cart. */
    @Test
    public void galrilioBook8x8GoesToTheCart() throws Exception {
        MainHomeActivity home = home(temp.newFolder("photos"), 4);
        home.new WebAppBridge().getClickData("galrilio_make_8x8");
        Activity select = AppHost.follow(2000);
        AppHost.settle(3000);
        frame();
        ListView designs = select.findViewById(R.id.layoutList);
        designs.getChildAt(0).findViewById(R.id.btnTheme).performClick();

        Activity option = AppHost.follow(2000);
        option.findViewById(R.id.layoutCoverHard).performClick();
        option.findViewById(R.id.btnMake).performClick();
        AppHost.follow(2000);
        AppHost.settle(3000);

        Activity pick = AppHost.follow(20000);
        AppHost.settle(2000);
        RecyclerView grid = pick.findViewById(R.id.recyclerView);
        for (int i = 1; i <= 4; i++) {
            grid.scrollToPosition(i);
            frame();
            tap(grid, grid.findViewHolderForAdapterPosition(i).itemView);
            frame();
        }
        pick.findViewById(R.id.btnNext).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        AppHost.follow(2000);
        AppHost.settle(3000);

        Activity edit = AppHost.follow(20000);
        AppHost.settle(2000);
        edit.findViewById(R.id.btnSave).performClick();
        AppHost.settle(5000);
        Dialog saved = ShadowDialog.getLatestDialog();
        saved.findViewById(R.id.btnConfirm).performClick();

        CartActivity cart = AppHost.follow(2000);
        assertEquals(1, cart.items.size());
        CartStore store = new CartStore(cart);
        store.open();
        Book book = cart.items.get(0).getTemplateInfo(store);
        store.close();
        assertEquals(1, book.version);
        int photos = 0;
        for (java.util.ArrayList<PageImage> spread : book.pageImageGrid) {
            for (PageImage image : spread) if (image != null) photos++;
        }
        assertEquals(4, photos);
        Bitmap cover = BitmapFactory.decodeFile(StoragePaths.photobookPath + book.createdAt + ".png");
        // the front cover: its background at the corner, a picked photo in its frame
        assertTrue(near(0xe8d8b0, cover.getPixel(4, 4)));
        assertTrue(near(0x787850, cover.getPixel(cover.getWidth() / 2, cover.getHeight() / 2)));
    }

    /** Whether a pixel is the colour rgb, give or take a JPEG's rounding. */
    static boolean near(int rgb, int pixel) {
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((rgb >> shift & 255) - (pixel >> shift & 255)) > 12) return false;
        }
        return true;
    }

    /** The home screen after the start's tables are made (as LogoActivity does), photos in the store. */
    static MainHomeActivity home(File photos, int count) throws Exception {
        for (int i = 0; i < count; i++) {
            Bitmap bitmap = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.rgb(40 * i, 120, 200 - 40 * i));
            File photo = new File(photos, "p" + i + ".jpg");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            photo.setLastModified(1600000000000L + i * 60000L); // the picker lists the newest first
        }
        AppHost.start(photos);
        CartStore cart = new CartStore(RuntimeEnvironment.getApplication());
        cart.open();
        cart.createOrUpgradeTables();
        cart.database.close();
        SQLiteDatabase selected = new PhotoSelectedDbAdapter.PhotoSelectedDbHelper(
                RuntimeEnvironment.getApplication()).getWritableDatabase();
        selected.execSQL("create table PHOTOSELECT_INFO (idx integer primary key, type integer)");
        selected.execSQL("create table PHOTOSELECT_ID_INFO (idx integer primary key autoincrement, product_type integer,"
                + " type integer, thumbids long, islow boolean default 0, pageno integer, imageno integer)");
        return Robolectric.buildActivity(MainHomeActivity.class).setup().get();
    }

    /** Lets the screen draw a frame (layout passes run on the choreographer's clock). */
    static void frame() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A finger's tap on an item of a list that takes touches: down and up at its centre. */
    static void tap(View list, View item) {
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
