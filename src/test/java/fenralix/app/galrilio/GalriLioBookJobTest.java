package fenralix.app.galrilio;

import fenralix.app.AppHost;
import fenralix.app.MainHomeActivity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import app.cart.CartStore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalriLioBookJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void galrilioBookGoesToTheCart() throws Exception {
        File photos = temp.newFolder("photos");
        for (int i = 0; i < 4; i++) {
            Bitmap bitmap = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.rgb(40 * i, 100, 200 - 40 * i));
            try (FileOutputStream out = new FileOutputStream(new File(photos, "p" + i + ".jpg"))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        AppHost.start(photos);
        CartStore cart = new CartStore(RuntimeEnvironment.getApplication());
        cart.open();
        cart.createOrUpgradeTables();
        cart.database.close();
        android.database.sqlite.SQLiteDatabase selected = new app.cart.PhotoSelectedDbAdapter.PhotoSelectedDbHelper(
                RuntimeEnvironment.getApplication()).getWritableDatabase();
        selected.execSQL("create table PHOTOSELECT_INFO (idx integer primary key, type integer)");
        selected.execSQL("create table PHOTOSELECT_ID_INFO (idx integer primary key autoincrement, product_type integer,"
                + " type integer, thumbids long, islow boolean default 0, pageno integer, imageno integer)");
        MainHomeActivity home = Robolectric.buildActivity(MainHomeActivity.class).setup().get();
        home.new WebAppBridge().getClickData("galrilio_make_8x8");
        Activity select = AppHost.follow(2000);
        AppHost.settle(3000);
        AppHost.printViews(select);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        android.widget.ListView list = select.findViewById(fenralix.app.R.id.layoutList);
        System.out.println("LIST lr=" + list.isLayoutRequested() + " root=" + select.getWindow().getDecorView().getHeight() + " p=" + ((android.view.View) list.getParent()).getHeight() + " top=" + list.getTop() + " " + list.getAdapter().getCount() + " h=" + list.getHeight() + " w=" + list.getWidth() + " c=" + list.getChildCount());
        list.getChildAt(0).findViewById(fenralix.app.R.id.btnTheme).performClick();
        Activity option = AppHost.follow(2000);
        AppHost.printViews(option);
        option.findViewById(fenralix.app.R.id.layoutCoverHard).performClick();
        option.findViewById(fenralix.app.R.id.btnMake).performClick();
        Activity update = AppHost.follow(2000);
        AppHost.settle(5000);
        Activity pick = AppHost.follow(20000);
        AppHost.settle(3000);
        AppHost.printViews(pick);
        androidx.recyclerview.widget.RecyclerView grid = pick.findViewById(fenralix.app.R.id.recyclerView);
        frame();
        System.out.println("GRID " + grid.getChildCount() + " " + grid.getHeight());
        for (int i = 0; i < 4; i++) {
            grid.scrollToPosition(i + 1);
            frame();
            tap(grid, grid.findViewHolderForAdapterPosition(i + 1).itemView);
            frame();
        }
        pick.findViewById(fenralix.app.R.id.btnNext).performClick();
        android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        confirm.findViewById(fenralix.app.R.id.btnConfirm).performClick();
        Activity make = AppHost.follow(2000);
        AppHost.settle(5000);
        Activity edit = AppHost.follow(20000);
        AppHost.settle(3000);
        AppHost.printViews(edit);
    }

    private static void frame() {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    /** A finger's tap on a view inside a list that takes touches (down and up at its centre). */
    private static void tap(android.view.View list, android.view.View item) {
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }
}
