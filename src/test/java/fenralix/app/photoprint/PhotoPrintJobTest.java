/*
 * Tests the photo print jobs and holds the walks that other job tests reuse, from the device's
 * photos and home screen through the picker, the print settings, the face check and price dialogs,
 * and saving to the cart, up to an ordered upload. Design-based prints take a longer route: a
 * design screen first, then the picker, which answers back to the design screen, a settings screen
 * with its guide, and the cart. The small helpers wait on the app by settling it in short steps
 * until a screen starts, a dialog shows a view, or a condition holds, because screens and dialogs
 * appear only after the app's own tasks have run. Every wait is bounded, from 500 ms for a started
 * screen to a minute for dialogs and conditions.
 */
package fenralix.app.photoprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.model.OrderItem;
import app.render.PageRenderer;
import app.render.StoragePaths;
import fenralix.app.AppHost;
import fenralix.app.AppRunner;
import fenralix.app.CartActivity;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPrintJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** photo_make_4x6: two photos picked, one of them printed twice, saved with its previews and put in the cart. */
    @Test
    public void photoPrints4x6GoToTheCart() throws Exception {
        // startHome writes one 1200 x 1800 JPEG per colour, here a red photo and a blue one.
        MainHomeActivity home = startHome(temp.newFolder("photos"), Color.RED, Color.BLUE);
        Activity setting = toPrintSettings(home, "photo_make_4x6");
        // getChildAt reads the list's laid-out row views, so the first row exists only after
        // layout; pickedToSettings waits for that.
        View firstRow = ((ListView) setting.findViewById(R.id.layoutSettings)).getChildAt(0);
        assertEquals("4x6", ((TextView) firstRow.findViewById(R.id.txtPrintSize)).getText().toString());
        // One tap up makes the first photo's count 2 and leaves the other at 1: three 4x6 prints
        // in all, the phrase the price message must contain.
        firstRow.findViewById(R.id.btnPrintCountUp).performClick();
        CartActivity cart = toCart(setting.findViewById(R.id.btnNext), "4x6 3장");
        assertEquals(1, cart.items.size());
        OrderItem line = cart.items.get(0);
        assertEquals(0, line.productType);
        // The line's width field is compared with the total: three prints at the unit price that
        // getPrintPrice gives for a count of three.
        assertEquals(3 * PageRenderer.getPrintPrice(cart, 3), line.width);
        Set<Integer> previews = new HashSet<>();
        for (int i = 1; i <= 2; i++) {
            // Previews sit in a folder named by the line's id, as 01_preview.jpg and
            // 02_preview.jpg, because %02d pads the index to two digits.
            Bitmap preview = BitmapFactory.decodeFile(String.format("%s%d/%02d_preview.jpg", StoragePaths.printPhotoPreviewPath, line.id, i));
            // ORing with 0x0f0f0f sets the low four bits of each channel, which hides small JPEG
            // errors: a decoded 0xFFFE0102 and pure red 0xFFFF0000 both become 0xFFFF0F0F. The set
            // ignores which preview holds which colour.
            previews.add(preview.getPixel(preview.getWidth() / 2, preview.getHeight() / 2) | 0x0f0f0f);
        }
        assertEquals(Set.of(Color.RED | 0x0f0f0f, Color.BLUE | 0x0f0f0f), previews);

        // ordered: the order's print.xml (one 4x6 copy a photo, the first twice) and both photos on the server
        File folder = orderUploaded(cart);
        NodeList copies = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(folder, "print.xml")).getElementsByTagName("copy");
        assertEquals(2, copies.getLength());
        assertEquals("4X6", ((Element) copies.item(0)).getAttribute("type"));
        // Joining both counts into one string checks them in order: the first copy printed twice,
        // the second once.
        assertEquals("2 1", ((Element) copies.item(0)).getAttribute("count") + " " + ((Element) copies.item(1)).getAttribute("count"));
        // The two photos are uploaded as pp_0000.jpg and pp_0001.jpg.
        assertTrue(new File(folder, "pp_0000.jpg").isFile() && new File(folder, "pp_0001.jpg").isFile());
    }

    /** The print settings' next: the face check passed, the price confirmed (its message names each of priced), saved, and the cart. */
    public static CartActivity toCart(View next, String... priced) throws Exception {
        // Each expected phrase must appear in the price message, and the whole message is the
        // failure text.
        String confirm = priceToConfirm(next);
        for (String line : priced) assertTrue(confirm, confirm.contains(line));
        // OK accepts the price; the 6 second settle lets the save run before its dialog is
        // answered.
        clickInDialog(R.id.txtOk);
        AppHost.settle(6000);
        clickInDialog(R.id.btnConfirm);                     // "saved: go to the cart?"
        // followPast skips any other screens started between the save and the cart.
        return (CartActivity) followPast(CartActivity.class);
    }

    /** The print settings' next: the face check passed, and the price's message to confirm. */
    private static String priceToConfirm(View next) throws Exception {
        next.performClick();
        AppHost.settle(500);
        // Yes passes the face check; the longer settle gives the price dialog time to show before
        // its message is read.
        clickInDialog(R.id.txtYes);                         // the face check, then the price to confirm
        AppHost.settle(5000);
        return dialogText(R.id.txtMsg);
    }

    /** Orders the cart's one row: the row is uploaded (upload_status 2) before the delivery form; the folder its files were sent to. */
    public static File orderUploaded(CartActivity cart) throws Exception {
        // Selecting all puts the single row into the order.
        cart.chkAllSelect.performClick();
        cart.findViewById(R.id.btnOrder).performClick();
        // The status is read only once the delivery form has started, the point by which the row
        // must be uploaded.
        followPast(fenralix.app.DeliveryInfoInputActivity.class);
        app.cart.CartStore store = new app.cart.CartStore(cart);
        store.open();
        // Only the first row is read, so callers keep one row in the cart; its basket_no gives the
        // server folder returned.
        try (android.database.Cursor row = store.db.rawQuery("select upload_status, basket_no from CART_INFO", null)) {
            assertTrue(row.moveToFirst());
            assertEquals(2, row.getInt(0));
            return server.SharedEndpoints.folder(row.getString(1));
        } finally {
            // The helper is closed whether the assertions pass or fail, after the folder has been
            // worked out.
            store.dbHelper.close();
        }
    }

    /** A print's count follows each tap of its "-" and "+" (taps of both buttons in turn open no count dialog). */
    @Test
    public void countFollowsEachTapOfItsButtons() throws Exception {
        MainHomeActivity home = startHome(temp.newFolder("photos"), Color.RED, Color.BLUE);
        Activity setting = toPrintSettings(home, "photo_make_4x6");
        View row = ((ListView) setting.findViewById(R.id.layoutSettings)).getChildAt(0);
        // The count starts at 1, so three ups and two downs must leave 1 + 3 - 2 = 2.
        int[] taps = {R.id.btnPrintCountUp, R.id.btnPrintCountUp, R.id.btnPrintCountUp, R.id.btnPrintCountDown, R.id.btnPrintCountDown};
        for (int button : taps) {
            View view = row.findViewById(button);
            // Real down and up events 50 ms apart, at the view's centre, go through the view's
            // touch handling, which performClick bypasses.
            long now = android.os.SystemClock.uptimeMillis();
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
            AppHost.settle(300);
        }
        assertEquals("2", ((TextView) row.findViewById(R.id.txtPrintCount)).getText().toString());
        // This passes unless the latest dialog is a CopyCountDialog still showing; with no dialog
        // at all, instanceof is false and it passes too.
        assertFalse(ShadowDialog.getLatestDialog() instanceof app.upload.CopyCountDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    /** The settings' "set all" screen sizes every photo at once: both photos go to the price as 5x7 prints. */
    @Test
    public void photoPrintsAllSetTo5x7() throws Exception {
        Activity setAll = toSetAll();
        // The 5x7 button of the set-all screen resizes both photos at once.
        setAll.findViewById(R.id.btnPhotoSize57).performClick();
        AppHost.settle(500);
        String confirm = priceToConfirm(setAll.findViewById(R.id.btnNext));
        // Both prints must be priced as 5x7, with no 4x6 left in the message.
        assertTrue(confirm, confirm.contains("5x7 2장") && !confirm.contains("4x6"));
    }

    /** The "set all" screen's size "+" shows each size it steps to, and the prints take the size shown. */
    @Test
    public void setAllSizeStepShowsTheSizeApplied() throws Exception {
        Activity setAll = toSetAll();
        // Five presses of the size step, after which the label must read 5x7 and the price message
        // must agree with it.
        for (int step = 0; step < 5; step++) setAll.findViewById(R.id.btnPrintSizeUp).performClick();
        AppHost.settle(500);
        assertEquals("5x7", ((TextView) setAll.findViewById(R.id.txtPrintSize)).getText().toString());
        String confirm = priceToConfirm(setAll.findViewById(R.id.btnNext));
        assertTrue(confirm, confirm.contains("5x7 2장"));
    }

    /** Both photos' print settings, and their "set all" screen. */
    private Activity toSetAll() throws Exception {
        MainHomeActivity home = startHome(temp.newFolder("photos"), Color.RED, Color.BLUE);
        // The set-all button opens its own screen, which is followed for up to two seconds.
        toPrintSettings(home, "photo_make_4x6").findViewById(R.id.btnSetAll).performClick();
        Activity setAll = AppHost.follow(2000);
        AppHost.settle(500);
        return setAll;
    }

    /** A print's size steps up in the shop's order (8x10, then A4) while the photo is big enough for the next size. */
    @Test
    public void sizeStepsUpWhileThePhotoFits() throws Exception {
        MainHomeActivity home = startHome(temp.newFolder("photos"), Color.RED, Color.BLUE);    // 1200 x 1800
        Activity setting = toPrintSettings(home, "photo_make_4x6");
        ListView list = setting.findViewById(R.id.layoutSettings);
        StringBuilder sizes = new StringBuilder();
        for (int step = 0; step < 4; step++) {
            // The label is read right after each press with no settle, so the press must update it
            // during the click itself.
            list.getChildAt(0).findViewById(R.id.btnPrintSizeUp).performClick();
            sizes.append(((TextView) list.getChildAt(0).findViewById(R.id.txtPrintSize)).getText()).append(' ');
        }
        // Starting from 4x6, the presses give 5x7, 6x8 and 8x10. The fourth stays at 8x10, because
        // A4 needs 1275 x 1650 and the photo is only 1200 wide.
        assertEquals("5x7 6x8 8x10 8x10 ", sizes.toString());
        // Reads the refusal that the fourth press shows.
        String refused = dialogText(R.id.txtContent);
        assertTrue(refused, refused.contains("A4"));                                     // A4 needs 1275 x 1650
    }

    /** One photo's own settings: bigger, fitted to the paper and bordered; it is priced so and previewed with its border. */
    @Test
    public void onePhotosOwnSettingsGoToItsPrint() throws Exception {
        MainHomeActivity home = startHome(temp.newFolder("photos"), Color.RED, Color.BLUE);
        Activity setting = toPrintSettings(home, "photo_make_4x6");
        ((ListView) setting.findViewById(R.id.layoutSettings)).getChildAt(0).findViewById(R.id.btnViewLarge).performClick();
        // The view-large button opens this one photo's own settings screen.
        Activity one = AppHost.follow(2000);
        AppHost.settle(1000);
        // One size step takes this photo from 4x6 to 5x7, then the print type and border buttons
        // follow; the other photo stays at 4x6, so the price lists one print of each.
        one.findViewById(R.id.btnPageSizeUp).performClick();
        one.findViewById(R.id.btnSetPrintType).performClick();
        one.findViewById(R.id.btnBorder).performClick();
        assertEquals("5x7", ((TextView) one.findViewById(R.id.txtPrintSize)).getText().toString());
        assertEquals("인화지맞춤", ((TextView) one.findViewById(R.id.printTypeText_option1)).getText().toString());
        CartActivity cart = toCart(one.findViewById(R.id.btnNext), "4x6 1장", "5x7 1장");
        Bitmap preview = BitmapFactory.decodeFile(String.format("%s%d/01_preview.jpg", StoragePaths.printPhotoPreviewPath, cart.items.get(0).id));
        // The pixel 4 px below the top centre lies in the border, so it must be white within the
        // same 0x0f0f0f tolerance.
        assertEquals(Color.WHITE | 0x0f0f0f, preview.getPixel(preview.getWidth() / 2, 4) | 0x0f0f0f);              // its border
    }

    /** The photo print picker for a menu code, both photos picked, and the print settings with their guide closed. */
    static Activity toPrintSettings(MainHomeActivity home, String code) throws Exception {
        home.new WebAppBridge().getClickData(code);
        // The picker is the screen that the menu code starts, followed for up to two seconds.
        return pickedToSettings(AppHost.follow(2000));
    }

    /** Each photo that the picker lists picked (two), and the print settings with their guide closed. */
    public static Activity pickedToSettings(Activity picker) throws Exception {
        RecyclerView list = picker.findViewById(R.id.recyclerView);
        // More than one child means at least one row after child 0 has been laid out.
        waitFor(() -> list.getChildCount() > 1);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only rows of view type 2 are tapped, which leaves child 0 and any other row kinds
            // alone; with two photos the count must read two of two.
            if (list.getChildViewHolder(row).getItemViewType() == 2) tap(list, row);
        }
        assertEquals("2장 / 2장", ((TextView) picker.findViewById(R.id.txtSelInfo)).getText().toString());
        picker.findViewById(R.id.btnNext).performClick();
        // followPast skips screens started on the way to the print settings.
        Activity setting = followPast(PrintSettingActivity.class);
        AppHost.settle(1000);
        // Closes the print guide that shows on entering the settings.
        clickInDialog(R.id.txtClose);                       // the print guide
        ListView rows = setting.findViewById(R.id.layoutSettings);
        // Callers read rows with getChildAt, so at least one row must be laid out before
        // returning.
        waitFor(() -> rows.getChildCount() > 0);
        return setting;
    }

    /** A photo under the print size's minimum is only taken once confirmed, one over 13000 px not at all; Next with no photo asks for one. */
    @Test
    public void smallPhotosAndNoPhotosAreStoppedAtThePicker() throws Exception {
        File photos = AppHost.photos(temp.newFolder("photos"), 13001, 8, Color.BLUE); // over 13000 px, the older
        MainHomeActivity home = startHome(photos, Color.RED);                         // 1200 x 1800
        home.new WebAppBridge().getClickData("photo_make_10x14");                     // needs 1500 x 2100
        Activity picker = AppHost.follow(2000);
        RecyclerView list = picker.findViewById(R.id.recyclerView);
        waitFor(() -> list.getChildCount() > 1);
        // Child 1 is the red 1200 x 1800 photo, smaller than the 1500 x 2100 that 10x14 needs, so
        // a PhotoCheckDialog asks first; cancelling it leaves nothing picked.
        tap(list, list.getChildAt(1));
        assertTrue(ShadowDialog.getLatestDialog() instanceof app.upload.PhotoCheckDialog);
        clickInDialog(R.id.btnCancel);
        assertEquals("0장 / 2장", ((TextView) picker.findViewById(R.id.txtSelInfo)).getText().toString());
        // Child 2 is the older 13001 px photo, which is refused outright: its dialog hides OK and
        // leaves the cancel button as the only way out.
        tap(list, list.getChildAt(2));
        assertEquals("출력할수 없는 파일", dialogText(R.id.txtTitle));
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).isShown());
        assertEquals("확인", dialogText(R.id.btnCancel));
        clickInDialog(R.id.btnCancel);
        assertEquals("0장 / 2장", ((TextView) picker.findViewById(R.id.txtSelInfo)).getText().toString());
        while (AppHost.nextStarted(0) != null) ;                                       // the gallery's help
        // The started-screen queue was drained just before this, so the last check sees only what
        // Next itself might start.
        picker.findViewById(R.id.btnNext).performClick();
        String message = dialogText(R.id.txtContent);
        assertEquals("인화할 사진을 선택해 주십시오.", message);
        // null means no screen started within 500 ms of Next with nothing picked.
        assertEquals(null, AppHost.nextStarted(500));
    }

    /** The device's photos (one solid JPEG per colour), the shop's server, and the app started from the launcher to its home screen. */
    public static MainHomeActivity startHome(File photos, int... colours) throws Exception {
        // The photos are written at 1200 x 1800, one per colour, and the app's home is started on
        // that folder.
        return AppHost.home(AppHost.photos(photos, 1200, 1800, colours));
    }

    /**
     * A print of a design (wallet, polaroid, square, partition): the design update confirmed, the design screen's
     * next, the design's frames filled from the photo store, the settings screen's next, and "to the cart".
     */
    public static CartActivity designPrintToCart(MainHomeActivity home, String code, Class<? extends Activity> designScreen)
            throws Exception {
        home.new WebAppBridge().getClickData(code);
        AppHost.settle(1000);
        // Confirms the designs' update before the design screen is followed.
        clickInDialog(R.id.btnConfirm);                     // the designs' update
        Activity design = followPast(designScreen);
        // Next is clicked only when none of the design screen's own loading popups is showing.
        waitFor(() -> loaded(design));
        design.findViewById(R.id.btnNext).performClick();
        // The picker's intent is kept to read IMG_COUNT, the number of photos the design wants,
        // which is 1 if it is absent.
        android.content.Intent pick = AppHost.nextStarted(5000);
        Activity picker = AppHost.open(pick);
        RecyclerView list = picker.findViewById(R.id.recyclerView);
        waitFor(() -> list.getChildCount() > 1);
        int wanted = pick.getIntExtra("IMG_COUNT", 1);
        for (int n = 0; n < wanted; n++) {
            // Child 0 is never tapped, and rows from 1 upward are reused in turn: with three
            // children and four wanted, the rows are 1, 2, 1, 2.
            View row = list.getChildAt(1 + n % (list.getChildCount() - 1));
            tap(list, row);
        }
        if (wanted > 1) picker.findViewById(R.id.btnNext).performClick(); // one photo: its tap closes the picker
        AppHost.settle(500);
        // Hands the picker's result back to the design screen, which then starts the settings.
        AppHost.answer(design, picker);
        Activity setting = AppHost.follow(3000);
        AppHost.settle(1000);
        // A guide whose close is still hidden gets its OK first, to leave its first page, and its
        // close once that shows; dialogs with no close view are left alone.
        for (android.app.Dialog guide : ShadowDialog.getShownDialogs()) {    // the product's guide, not shown again
            View close = guide.findViewById(R.id.txtClose);
            if (guide.isShowing() && close != null && !close.isShown()) guide.findViewById(R.id.txtOk).performClick(); // its first page's "next"
            if (guide.isShowing() && close != null && close.isShown()) close.performClick();
        }
        AppHost.settle(1000);
        waitFor(() -> loaded(setting));
        // The bottom next is used when it exists and is shown; otherwise the screen's plain next
        // is clicked.
        View next = setting.findViewById(R.id.btnBottomNext);
        (next != null && next.isShown() ? next : setting.findViewById(R.id.btnNext)).performClick();
        // The 5 second settle lets the save finish before its dialog's cart button is clicked.
        AppHost.settle(5000);
        clickInDialog(R.id.btnCart);                        // "saved: to the cart"
        return (CartActivity) followPast(CartActivity.class);
    }

    /** Shows the next started screen of the given kind, passing over the help screens started on the way. */
    public static Activity followPast(Class<? extends Activity> screen) throws Exception {
        while (true) {
            // Each round waits up to 5 seconds for a started screen; intents for other screens are
            // dropped without being opened.
            android.content.Intent next = AppHost.nextStarted(5000);
            // Running out of started screens fails with the name of the screen that was wanted.
            if (next == null) throw new AssertionError("no " + screen.getSimpleName());
            // Matches on the exact class name of the intent's component, so a subclass of the
            // wanted screen would not match.
            if (next.getComponent().getClassName().equals(screen.getName())) return AppHost.open(next);
        }
    }

    /** Clicks a view of the dialog that shows it, once one does (the app's tasks may take a while to show it). */
    static void clickInDialog(int id) throws InterruptedException {
        // inDialog waits up to 60 seconds for a shown dialog that holds the view.
        AppHost.inDialog(id, 60000).performClick();
    }

    /** The text of a view of the dialog that shows it, once one does. */
    static String dialogText(int id) throws InterruptedException {
        return ((TextView) AppHost.inDialog(id, 60000)).getText().toString();
    }

    /** Lets the app work until a screen's condition holds (its lists filled, its loading ended), up to a minute. */
    static void waitFor(java.util.function.BooleanSupplier ready) throws InterruptedException {
        // The deadline uses the wall clock, and each round settles the app for 100 ms before the
        // condition is checked again.
        long end = System.currentTimeMillis() + 60000;
        while (!ready.getAsBoolean() && System.currentTimeMillis() < end) AppHost.settle(100);
        // After the loop, whether the condition held or the minute ran out, the app settles 300 ms
        // more; waitFor never fails, so a screen that was never ready shows up in the caller's
        // next step.
        AppHost.settle(300);
    }

    /** No loading popup of a screen's tasks shows. */
    static boolean loaded(Activity screen) {
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            android.content.Context owner = dialog.getContext();
            // Unwraps the dialog's context until it reaches the screen or stops being a wrapper,
            // so a dialog built on a wrapper of the screen still counts as the screen's.
            while (owner instanceof android.content.ContextWrapper && owner != screen) {
                owner = ((android.content.ContextWrapper) owner).getBaseContext();
            }
            // Only loading or waiting dialogs of this screen that are showing hold it back; other
            // screens' popups and other dialog kinds do not.
            if (owner == screen && dialog.isShowing()
                    && (dialog instanceof app.upload.LoadingDialog || dialog instanceof app.upload.WaitingDialog)) return false;
        }
        return true;
    }

    /** A finger's tap on a row of a list, and the app's answer to it. */
    public static void tap(RecyclerView list, View row) throws InterruptedException {
        // AppHost.tap delivers the touch on the row, and the 100 ms settle lets the app react
        // before the next tap.
        AppHost.tap(list, row);
        AppHost.settle(100);
    }
}
