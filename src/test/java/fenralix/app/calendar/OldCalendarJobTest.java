/*
 * Orders a mini calendar started from the shop's web page. A signed-in member opens the event
 * list, and its page bridge asks for the calendar. The member picks 16 photos, downloads the
 * theme, titles the cover and saves. The single cart line is then checked in the store, in the
 * cart list and on the payment screen. The picker's result is handed back to the selection screen
 * by hand with receiveResult, and only then is the cover screen awaited.
 */
package fenralix.app.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.cart.CartStore;
import app.model.BookmarkStore;
import app.render.StoragePaths;
import fenralix.app.AppHost;
import fenralix.app.AppRunner;
import fenralix.app.CartActivity;
import fenralix.app.MainHomeActivity;
import fenralix.app.PaymentJobTest;
import fenralix.app.R;
import fenralix.app.WebViewActivity;
import fenralix.app.newphotobook.PhotoBookJobTest;
import fenralix.app.FramesHost;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OldCalendarJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** The shop's web page asks for a calendar: the mini calendar with its 16 photos goes to the cart. */
    @Test
    public void oldCalendarFromTheWebPage() throws Exception {
        // Twenty photos, more than the 16 the calendar takes, so the picker has enough rows.
        File photos = PhotoBookJobTest.photos(temp.newFolder("photos"), 20);
        AppHost.start(photos);
        MainHomeActivity home = PhotoBookJobTest.home();
        PaymentJobTest.joinAndSignIn(home, "cal001");
        home.new WebAppBridge().getClickData("event_list");
        WebViewActivity web = AppHost.follow(2000);
        web.new JsBridge().getClickData("calendar_make_4x5_mini");
        CalendarSelectLargeActivity select = AppHost.follow(2000);
        AppHost.settle(1000);
        select.findViewById(R.id.btnGoEdit).performClick();
        // The intent is kept because receiveResult must be given the same intent that started the
        // picker.
        Intent pickIntent = AppHost.nextStarted(2000);
        CalPhotoSelectMainActivity pick = AppHost.open(pickIntent);
        AppHost.settle(1000);
        assertEquals(16, pick.maxSelectCount);
        pick.findViewById(R.id.relativeGallery).performClick(); // the phone's photo folder
        AppHost.settle(500);
        // Taps rows 0 to 14, one short of 16, so Next shows the count dialog instead of going on.
        for (int i = 0; i < 15; i++) FramesHost.row(pick.photoGrid, i).performClick();
        // a photo short: the calendar asks for all 16
        pick.findViewById(R.id.btnNext).performClick();
        assertEquals("16장을 선택해 주십시오.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtContent)).getText().toString());
        FramesHost.row(pick.photoGrid, 15).performClick();
        // The sixteenth tap fills the selection, and bookmarks holds all 16.
        assertEquals(16, BookmarkStore.bookmarks.size());
        pick.findViewById(R.id.btnNext).performClick();
        AppHost.settle(1000);
        // Delivers the picker's result intent to the selection screen with RESULT_OK, as if the
        // picker had returned.
        shadowOf(select).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        CalendarCoverActivity cover = AppHost.follow(5000);
        AppHost.settle(1000);
        // the mini theme is downloaded first
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        // A long settle covers the theme download started by the confirm.
        AppHost.settle(8000);
        // the cover, a photo page and a month page for each of 15 months from this month, and the last page
        assertEquals(32, CalendarCurlActivity.pages.size());
        // no title: the cover asks for one
        cover.findViewById(R.id.btnNext).performClick();
        assertEquals("포토달력 제목을 입력해 주십시오.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtContent)).getText().toString());
        // The title is typed straight into titleEdit, and btnChangeTitle applies it before Next is
        // tried again.
        cover.titleEdit.setText("우리집");
        cover.findViewById(R.id.btnChangeTitle).performClick();
        AppHost.settle(2000);
        cover.findViewById(R.id.btnNext).performClick();
        CalendarCurlActivity curl = AppHost.follow(3000);
        AppHost.settle(2000);
        curl.findViewById(R.id.btnSave).performClick();
        AppHost.settle(5000);
        // the cover's picture is saved with the calendar: the first photo in its frame
        Bitmap saved = BitmapFactory.decodeFile(StoragePaths.photobookPath + curl.calendar.lastModified + ".png");
        // The centre pixel's green must be 100 within 8.
        assertEquals(100, Color.green(saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2)), 8);
        // the calendar's one cart line, under the key its record is kept by
        CartStore store = new CartStore(curl);
        store.open();
        // type = 4 selects calendar lines in CART_INFO, and exactly one must exist.
        Cursor line = store.db.query("CART_INFO", new String[]{"photobookidx"}, "type = 4", null, null, null, null);
        assertEquals(1, line.getCount());
        line.moveToFirst();
        assertEquals(curl.calendar.lastModified, line.getLong(0));
        line.close();
        store.dbHelper.close();
        // The save left a dialog showing; its confirm opens the cart.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        CartActivity cart = AppHost.follow(5000);
        AppHost.settle(1000);
        assertTrue(((ViewGroup) cart.findViewById(R.id.layoutList)).getChildCount() > 0);
        // cartLine gives the line's title and price as the cart shows them.
        assertEquals("우리집 5,600원", AppHost.cartLine(cart));
        // ordered: the payment screen shows the calendar by its title and kind
        View ordered = PaymentJobTest.cartToPayment(cart).itemContainer.getChildAt(0);
        assertEquals("우리집", ((TextView) ordered.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("탁상용 미니 달력", ((TextView) ordered.findViewById(R.id.txtBookType)).getText().toString());
    }
}
