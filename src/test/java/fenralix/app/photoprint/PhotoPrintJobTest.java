package fenralix.app.photoprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
import java.util.HashSet;
import java.util.Set;

import app.cart.CartStore;
import app.model.OrderItem;
import app.partition.download.PartitionLoader;
import app.photo.PhotoService;
import app.polaroid.PolaroidUtils;
import app.printsquare.PrintSquareUtils;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import fenralix.app.AppHost;
import fenralix.app.CartActivity;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;
import wallet.WalletXml;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPrintJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** photo_make_4x6: two photos picked, one of them printed twice, saved with its previews and put in the cart. */
    @Test
    public void photoPrints4x6GoToTheCart() throws Exception {
        MainHomeActivity home = startHome(temp.newFolder("photos"), Color.RED, Color.BLUE);
        home.new WebAppBridge().getClickData("photo_make_4x6");
        Activity picker = AppHost.follow(2000);
        AppHost.settle(3000);
        RecyclerView list = picker.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (list.getChildViewHolder(row).getItemViewType() == 2) tap(list, row);
        }
        assertEquals("2장 / 2장", ((TextView) picker.findViewById(R.id.txtSelInfo)).getText().toString());
        picker.findViewById(R.id.btnNext).performClick();

        Activity setting = followPast(PrintSettingActivity.class);
        AppHost.settle(1000);
        clickInDialog(R.id.txtClose);                       // the print guide
        AppHost.settle(2000);
        View firstRow = ((ListView) setting.findViewById(R.id.layoutSettings)).getChildAt(0);
        assertEquals("4x6", ((TextView) firstRow.findViewById(R.id.txtPrintSize)).getText().toString());
        firstRow.findViewById(R.id.btnPrintCountUp).performClick();
        setting.findViewById(R.id.btnNext).performClick();
        AppHost.settle(500);
        clickInDialog(R.id.txtYes);                         // the face check, then the price to confirm
        AppHost.settle(5000);
        String confirm = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtMsg)).getText().toString();
        assertTrue(confirm, confirm.contains("4x6 3장"));
        clickInDialog(R.id.txtOk);
        AppHost.settle(6000);
        clickInDialog(R.id.btnConfirm);                     // "saved: go to the cart?"

        CartActivity cart = (CartActivity) followPast(CartActivity.class);
        assertEquals(1, cart.items.size());
        OrderItem line = cart.items.get(0);
        assertEquals(0, line.productType);
        assertEquals(3 * PageRenderer.getPrintPrice(cart, 3), line.width);
        Set<Integer> previews = new HashSet<>();
        for (int i = 1; i <= 2; i++) {
            Bitmap preview = BitmapFactory.decodeFile(String.format("%s%d/%02d_preview.jpg", StoragePaths.printPhotoPreviewPath, line.id, i));
            previews.add(preview.getPixel(preview.getWidth() / 2, preview.getHeight() / 2) | 0x0f0f0f);
        }
        assertEquals(Set.of(Color.RED | 0x0f0f0f, Color.BLUE | 0x0f0f0f), previews);
    }

    /** The device's photos (one solid JPEG per colour), the shop's server, the start's tables, and the home screen. */
    static MainHomeActivity startHome(File photos, int... colours) throws Exception {
        for (int i = 0; i < colours.length; i++) {
            Bitmap bitmap = Bitmap.createBitmap(1200, 1800, Bitmap.Config.ARGB_8888);
            new Canvas(bitmap).drawColor(colours[i]);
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
        selected.execSQL("create table if not exists PHOTOSELECT_INFO (idx integer primary key, type integer)");
        selected.execSQL("create table if not exists PHOTOSELECT_ID_INFO (idx integer primary key autoincrement,"
                + " product_type integer, type integer, thumbids long, islow boolean default 0, pageno integer, imageno integer)");
        StoragePaths.initPaths(RuntimeEnvironment.getApplication());     // the start's storage, as LogoActivity makes it
        StoragePaths.initExtraPaths(RuntimeEnvironment.getApplication());
        Thread lists = new Thread(() -> {                  // the print products' lists the start keeps
            AppUtils.downloadFile("https://app.example//download/idphoto/idphoto.asp",
                    PhotoService.buildIconUrl("https://app.example//download/idphoto/idphoto.asp"));
            AppUtils.downloadFile("https://app.example//download/wallet/wallet.xml",
                    WalletXml.getXmlPath("https://app.example//download/wallet/wallet.xml"));
            AppUtils.downloadFile("https://app.example//download/polaroid/polaroid.xml",
                    PolaroidUtils.getXmlPath("https://app.example//download/polaroid/polaroid.xml"));
            AppUtils.downloadFile("https://app.example//download/square/square.xml",
                    PrintSquareUtils.localXmlPath("https://app.example//download/square/square.xml"));
            AppUtils.downloadFile("https://app.example//download/partition/partition.xml",
                    PartitionLoader.localXmlPath("https://app.example//download/partition/partition.xml"));
        });
        lists.start();
        lists.join();
        return Robolectric.buildActivity(MainHomeActivity.class).setup().get();
    }

    /**
     * A print of a design (wallet, polaroid, square, partition): the design update confirmed, the design screen's
     * next, the design's frames filled from the photo store, the settings screen's next, and "to the cart".
     */
    static CartActivity designPrintToCart(MainHomeActivity home, String code, Class<? extends Activity> designScreen)
            throws Exception {
        home.new WebAppBridge().getClickData(code);
        AppHost.settle(1000);
        clickInDialog(R.id.btnConfirm);                     // the designs' update
        Activity design = followPast(designScreen);
        AppHost.settle(1000);
        design.findViewById(R.id.btnNext).performClick();
        android.content.Intent pick = AppHost.nextStarted(5000);
        Activity picker = AppHost.open(pick);
        AppHost.settle(3000);
        RecyclerView list = picker.findViewById(R.id.recyclerView);
        int wanted = pick.getIntExtra("IMG_COUNT", 1);
        for (int n = 0; n < wanted; n++) {
            View row = list.getChildAt(1 + n % (list.getChildCount() - 1));
            tap(list, row);
        }
        picker.findViewById(R.id.btnNext).performClick();
        AppHost.settle(500);
        org.robolectric.Shadows.shadowOf(design).receiveResult(pick, org.robolectric.Shadows.shadowOf(picker).getResultCode(),
                org.robolectric.Shadows.shadowOf(picker).getResultIntent());
        Activity setting = AppHost.follow(3000);
        AppHost.settle(4000);
        View next = setting.findViewById(R.id.btnBottomNext);
        (next != null && next.isShown() ? next : setting.findViewById(R.id.btnNext)).performClick();
        AppHost.settle(5000);
        clickInDialog(R.id.btnCart);                        // "saved: to the cart"
        return (CartActivity) followPast(CartActivity.class);
    }

    /** Shows the next started screen of the given kind, passing over the help screens started on the way. */
    static Activity followPast(Class<? extends Activity> screen) throws Exception {
        while (true) {
            android.content.Intent next = AppHost.nextStarted(5000);
            if (next == null) throw new AssertionError("no " + screen.getSimpleName());
            if (next.getComponent().getClassName().equals(screen.getName())) return AppHost.open(next);
        }
    }

    static void clickInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /** A finger's tap on a row of a list (down, then up), as the list's touch listeners read it. */
    static void tap(RecyclerView list, View row) throws InterruptedException {
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.settle(100);
    }
}
