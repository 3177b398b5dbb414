package fenralix.app.instagrambook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.instagram.InstagramSession;
import app.model.BookmarkStore;
import fenralix.app.AppHost;
import fenralix.app.AppRunner;
import fenralix.app.CartActivity;
import fenralix.app.CartPaymentActivity;
import fenralix.app.PaymentJobTest;
import fenralix.app.OrderedUpload;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;
import fenralix.app.instagram.InstagramLoginActivity;
import fenralix.app.newphotobook.PhotoBookJobTest;
import fenralix.app.photobook.PhotoBookPrintPaperMainActivity;
import fenralix.app.FramesHost;

@RunWith(AppRunner.class)
@Config(shadows = AppHost.SpinnerAsOnDevice.class)
public class InstagramBookJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** The Instagram account that the sign-in stand-in signs in: its photos, 28 posted in 2020 and one in 2011. */
    @Before
    public void account() throws Exception {
        File photos = PhotoBookJobTest.photos(temp.newFolder("instagram"), 29);
        new File(photos, "photo28.jpg").setLastModified(1300000000000L);
        System.setProperty("sns.id", "17841400000000001");
        System.setProperty("sns.name", "mina.kim");
        System.setProperty("sns.email", "mina@mail.example");
        System.setProperty("sns.photos", photos.getPath());
        BookmarkStore.sessions.clear(); // a fresh process: no SNS photo list kept yet, not signed in on Instagram
    }

    @After
    public void signedOut() {
        for (String key : new String[]{"sns.id", "sns.name", "sns.email", "sns.photos"}) System.clearProperty(key);
    }

    /** The book of the account's photos of a period: signed in on Instagram's page, its photos listed, made, to the cart and uploaded. */
    @Test
    public void instagramBookGoesToTheCart() throws Exception {
        InstagramBookThemeMainActivity themes = toThemes("insta001");
        assertEquals(1, themes._listView.getAdapter().getCount());
        InstagramBookCoverActivity cover = toCover(toOption(themes));
        // its paper: matte, picked on the paper screen
        cover.findViewById(R.id.btnChangePaper).performClick();
        PhotoBookPrintPaperMainActivity paper = AppHost.follow(2000);
        ListView papers = paper.findViewById(R.id.layoutList);
        FramesHost.row(papers, 1).findViewById(R.id.btnPrintPaper).performClick();
        AppHost.answer(cover, paper);
        cover.findViewById(R.id.btnNext).performClick();
        InstagramBookCurlActivity curl = AppHost.follow(5000);
        AppHost.settle(3000);
        curl.findViewById(R.id.btnSave).performClick();
        AppHost.inDialog(R.id.btnConfirm, 30000).performClick();
        CartActivity cart = AppHost.follow(5000);
        AppHost.settle(1000);
        assertEquals(1, ((ViewGroup) cart.findViewById(R.id.layoutList)).getChildCount());
        // its line: the cover's title, priced as the cover screen shows it (hard 8x6's discount price, and two page prices for the 4 photos past 24)
        assertEquals("2020 21,000원", AppHost.cartLine(cart));
        // ordered: the payment page's line names its cover, paper and pages; its pages' frames show the 28 photos, each sent once under its order name (pp_0000, ...)
        CartPaymentActivity payment = PaymentJobTest.cartToPayment(cart);
        assertEquals("8×6 하드커버 (무광/28p)", ((TextView) payment.itemContainer.getChildAt(0).findViewById(R.id.txtBookType)).getText().toString());
        TreeSet<String> sent = new TreeSet<String>(OrderedUpload.sentImages(cart));
        assertEquals(28, sent.size());
        assertEquals("pp_0027.jpg", sent.last());
    }

    /** The editor built anew, as when the phone is turned: each page shows its own page of the book. */
    @Test
    public void turnedEditorKeepsItsPages() throws Exception {
        toCover(toOption(toThemes("insta003"))).findViewById(R.id.btnNext).performClick();
        InstagramBookCurlActivity turned = AppHost.turned(AppHost.<InstagramBookCurlActivity>follow(5000));
        java.util.Set<Integer> shown = new java.util.HashSet<>();
        for (androidx.fragment.app.Fragment each : turned.getSupportFragmentManager().getFragments()) {
            if (!(each instanceof PhotoBookEditFragment)) continue;
            assertEquals(InstagramBookCurlActivity.pages.get(((PhotoBookEditFragment) each).pageIndex), ((PhotoBookEditFragment) each).pageData);
            shown.add(((PhotoBookEditFragment) each).pageIndex);
        }
        assertEquals(java.util.Set.of(0, 1), shown);
    }

    /** The end year's list closed with back after the start year moved on: the end year picked before stays, the screen goes on. */
    @Test
    public void endYearListClosedKeepsTheEndYear() throws Exception {
        InstagramBookOptionSelectActivity option = toOption(toThemes("insta002"));
        pick(option, R.id.txtStartYear, 0);
        pick(option, R.id.txtEndYear, -1);
        String endYear = ((TextView) option.findViewById(R.id.txtEndYear)).getText().toString();
        pick(option, R.id.txtStartYear, -1);
        option.findViewById(R.id.txtEndYear).performClick();
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        AppHost.settle(500);
        pick(option, R.id.txtStartMonth, 0);
        assertEquals(endYear, ((TextView) option.findViewById(R.id.txtEndYear)).getText().toString());
    }

    /** The app started with one photo, a member joined and signed in, and instagram_make_hard_8x6's theme list. */
    private InstagramBookThemeMainActivity toThemes(String member) throws Exception {
        AppHost.clockToToday();
        AppHost.start(PhotoBookJobTest.photos(temp.newFolder("photos"), 1));
        MainHomeActivity home = PhotoBookJobTest.home();
        PaymentJobTest.joinAndSignIn(home, member);
        home.new WebAppBridge().getClickData("instagram_make_hard_8x6");
        InstagramBookThemeMainActivity themes = AppHost.follow(2000);
        AppHost.settle(2000);
        return themes;
    }

    /** The theme list's first theme tapped (downloaded), tapped again (chosen): its option screen. */
    private static InstagramBookOptionSelectActivity toOption(InstagramBookThemeMainActivity themes) throws Exception {
        FramesHost.row(themes._listView, 0).findViewById(R.id.btnTheme).performClick();
        AppHost.settle(3000);
        FramesHost.row(themes._listView, 0).findViewById(R.id.btnTheme).performClick();
        return AppHost.follow(2000);
    }

    /**
     * From the option screen to the cover screen: the period of the photos (from 1 January 2012 to 1 January of this
     * year, picked in the date lists), signed in on Instagram's page, its photos listed and taken on; the cover's
     * title "2020" given.
     */
    private static InstagramBookCoverActivity toCover(InstagramBookOptionSelectActivity option) throws Exception {
        pick(option, R.id.txtStartYear, 0);
        pick(option, R.id.txtStartMonth, 0);
        pick(option, R.id.txtStartDay, 0);
        pick(option, R.id.txtEndYear, -1);
        pick(option, R.id.txtEndMonth, 0);
        pick(option, R.id.txtEndDay, 0);
        option.findViewById(R.id.btnMake).performClick();
        InstagramLoginActivity login = AppHost.follow(2000);
        AppHost.tapLink(login.webView, "allow");
        for (int i = 0; i < 100 && !login.isFinishing(); i++) AppHost.settle(100);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // the sign-in is kept as the app reads it; the photos of the period listed (2011's left out)
        assertEquals("mina.kim", new InstagramSession(login).getUserInfo().username);
        AppHost.answer(option, login);
        InstagramBookPhotoSelectActivity photos = AppHost.follow(2000);
        AppHost.settle(1000);
        assertEquals(28, photos.adapter.getCount());
        photos.findViewById(R.id.btnNext).performClick();
        InstagramBookCoverActivity cover = AppHost.follow(InstagramBookCoverActivity.class, 30000);
        AppHost.settle(3000);
        ((EditText) cover.findViewById(R.id.editTitle)).setText("2020");
        cover.findViewById(R.id.btnChangeTitle).performClick();
        AppHost.settle(3000);
        return cover;
    }

    /** Taps a date field and picks an item of its list (-1: the last). */
    private static void pick(Activity screen, int field, int item) {
        screen.findViewById(field).performClick();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(list).clickOnItem(item < 0 ? list.getListView().getCount() - 1 : item);
    }
}
