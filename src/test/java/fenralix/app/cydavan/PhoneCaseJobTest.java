package fenralix.app.cydavan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import app.render.StoragePaths;
import fenralix.app.AppRunner;
import fenralix.app.AppHost;
import fenralix.app.CartActivity;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;
import fenralix.app.photoprint.id.SelectMainDuplicationActivity;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneCaseJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** case_hard_make: the case designs downloaded, the phone's hard case, a photo, the case in the cart. */
    @Test
    public void hardCaseGoesToTheCart() throws Exception {
        caseGoesToTheCart("case_hard_make");
    }

    /** case_note9_make: the Note9 case designs downloaded, its case, a photo, the case in the cart. */
    @Test
    public void note9CaseGoesToTheCart() throws Exception {
        caseGoesToTheCart("case_note9_make");
    }

    private void caseGoesToTheCart(String menu) throws Exception {
        File photos = temp.newFolder("photos");
        Bitmap bitmap = Bitmap.createBitmap(800, 1600, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(photos, "p0.jpg"))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        AppHost.start(photos);
        MainHomeActivity home = (MainHomeActivity) AppHost.launch(screen -> { });
        home.new WebAppBridge().getClickData(menu);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        Activity select = AppHost.follow(10000);
        AppHost.settle(2000);
        select.findViewById(R.id.btnNext).performClick();
        SelectMainDuplicationActivity pick = AppHost.follow(5000);
        AppHost.settle(3000);
        tap(pick.recyclerView, 1);
        pick.findViewById(R.id.btnNext).performClick();
        shadowOf(select).receiveResult(pick.getIntent(), shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        CydaVanPhotoSettingActivity setting = AppHost.follow(5000);
        AppHost.settle(3000);
        setting.findViewById(R.id.btnNext).performClick();
        AppHost.settle(3000);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        CartActivity cart = AppHost.follow(3000);
        AppHost.settle(2000);
        assertEquals(1, cart.items.size());
        assertEquals(3, cart.items.get(0).productType);
        // the case's picture: the photo over the case
        Bitmap saved = BitmapFactory.decodeFile(StoragePaths.photobookPath + "cydavan_" + cart.items.get(0).id + ".png");
        int centre = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
        assertEquals(255, Color.red(centre), 8);
        assertEquals(0, Color.green(centre), 8);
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
