package fenralix.app.galrilio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.catalog2.SizeDialog;
import fenralix.app.AppRunner;
import fenralix.app.AppHost;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;
import fenralix.app.output.OutputEditActivity;

@RunWith(AppRunner.class)
public class GalriLioRulesTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Every galrilio book size of the menu lists its design; the 6x6 one opens its option screen on 6x6, priced as the 6x6 soft cover. */
    @Test
    public void everyGalriLioSizeListsADesignThatOpensItsOptions() throws Exception {
        MainHomeActivity home = GalriLioSteps.home(temp.newFolder("photos"), 0);
        for (String size : new String[] {"8x8", "7x5", "10x8", "10x10"}) {
            assertEquals(size, 1, GalriLioSteps.designs(home, "galrilio_make_" + size).getChildCount());
        }
        GalriLioSteps.designs(home, "galrilio_make_6x6").getChildAt(0).findViewById(R.id.btnTheme).performClick();
        Activity option = AppHost.follow(2000);
        assertEquals("6x6 inch", ((TextView) option.findViewById(R.id.txtInchSize)).getText().toString());
        assertEquals("11,200원", ((TextView) option.findViewById(R.id.txtDiscountPrice)).getText().toString());
    }

    /** Every simple book size of the menu lists its design; the A4 one opens its option screen on A4, priced as the A4 soft cover. */
    @Test
    public void everySimpleBookSizeListsADesignThatOpensItsOptions() throws Exception {
        MainHomeActivity home = GalriLioSteps.home(temp.newFolder("photos"), 0);
        for (String code : new String[] {"simplebook_make", "simplebook_make_5x7", "simplebook_make_B5"}) {
            assertEquals(code, 1, GalriLioSteps.designs(home, code).getChildCount());
        }
        GalriLioSteps.designs(home, "simplebook_make_A4").getChildAt(0).findViewById(R.id.btnTheme).performClick();
        Activity option = AppHost.follow(2000);
        AppHost.settle(2000);
        assertEquals("L (A4 세로형)", ((TextView) option.findViewById(R.id.txtInchSize)).getText().toString());
        assertEquals("14,400원", ((TextView) option.findViewById(R.id.txtDiscountPrice)).getText().toString());
    }

    /** The simple book's size chooser closed by its X reports no size picked. */
    @Test
    public void simpleBookSizeChooserClosedUnpickedPicksNothing() throws Exception {
        MainHomeActivity home = GalriLioSteps.home(temp.newFolder("photos"), 0);
        GalriLioSteps.designs(home, "simplebook_make").getChildAt(0).findViewById(R.id.btnTheme).performClick();
        Activity option = AppHost.follow(2000);
        AppHost.settle(2000);
        option.findViewById(R.id.layoutSize).performClick();
        SizeDialog sizes = (SizeDialog) ShadowDialog.getLatestDialog();
        sizes.findViewById(R.id.btnClose).performClick();
        assertFalse(sizes.confirmed);
    }

    /** Both pro book sizes list their design; the 12x12 one opens its option screen on 12x12. */
    @Test
    public void everyProBookSizeListsADesignThatOpensItsOptions() throws Exception {
        MainHomeActivity home = GalriLioSteps.home(temp.newFolder("photos"), 0);
        assertEquals(1, GalriLioSteps.designs(home, "makeprobook").getChildCount());
        GalriLioSteps.designs(home, "makeprobook_12x12").getChildAt(0).findViewById(R.id.btnTheme).performClick();
        Activity option = AppHost.follow(2000);
        AppHost.settle(3000);
        assertEquals("12x12 inch", ((TextView) option.findViewById(R.id.txtInchSize)).getText().toString());
    }

    /**
     * The dravelin book's page count sets how many posts its picker asks for (the pages less two): 48 pages ask
     * for 46; with the child's 22 posts all picked, Next refuses, says more are needed and opens nothing.
     */
    @Test
    public void theDravelinPickerAsksForThePostsOfThePagesChosen() throws Exception {
        MainHomeActivity home = GalriLioSteps.home(temp.newFolder("photos"), 0);
        home.getSharedPreferences("fenralix_photo", 0).edit().putString("kidsgomkey", "KIDS-0001").commit();
        GalriLioSteps.designs(home, "dravelin_make_hard_8x8").getChildAt(0).findViewById(R.id.btnTheme).performClick();
        AppHost.settle(3000);
        Activity option = AppHost.follow(2000);
        option.findViewById(R.id.txtPageNum).performClick();
        ((app.upload.SelectOptionDialog) ShadowDialog.getLatestDialog()).itemViews.get(1).performClick();
        AppHost.settle(200);
        assertEquals("48Pages", ((TextView) option.findViewById(R.id.txtPageNum)).getText().toString());
        option.findViewById(R.id.btnMake).performClick();
        AppHost.settle(3000);
        Activity posts = AppHost.follow(5000);
        AppHost.settle(3000);
        GridView grid = posts.findViewById(R.id.ImageGrid);
        for (int i = 0; i < 22; i++) {
            grid.setSelection(i);
            GalriLioSteps.frame();
            grid.getChildAt(i - grid.getFirstVisiblePosition()).performClick();
        }
        assertEquals("포스트 선택(22/46)", ((TextView) posts.findViewById(R.id.txtDetailTitle)).getText().toString());
        posts.findViewById(R.id.btnNext).performClick();
        assertEquals("포스트를 더 선택해야 합니다.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtContent)).getText().toString());
        assertNull(AppHost.nextStarted(500));
    }

    /**
     * The slogan's editor saves itself when the screen is hidden, but not with an empty frame: with one photo
     * for its two frames it only says so, and the cart stays empty.
     */
    @Test
    public void anEmptyFrameKeepsTheSloganFromSavingItself() throws Exception {
        MainHomeActivity home = GalriLioSteps.home(temp.newFolder("photos"), 1);
        GalriLioSteps.designs(home, "slogan_make_12x3.5").getChildAt(0).findViewById(R.id.btnTheme).performClick();
        AppHost.follow(2000);
        AppHost.settle(3000);
        Activity pick = AppHost.follow(20000);
        Intent chooser = AppHost.nextStarted(2000);
        Intent picked = new Intent();
        picked.setClipData(ClipData.newRawUri("", Uri.parse("content://media/external/images/media/1")));
        Shadows.shadowOf(pick).receiveResult(chooser, Activity.RESULT_OK, picked);
        AppHost.settle(2000);
        AppHost.follow(5000);
        AppHost.settle(4000);
        OutputEditActivity edit = AppHost.follow(20000);
        AppHost.settle(2000);
        edit.onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        AppHost.settle(3000);
        assertEquals("빈 사진틀이 있습니다.", ShadowToast.getTextOfLatestToast());
        app.cart.CartStore store = new app.cart.CartStore(edit);
        store.open();
        assertEquals(0, store.loadItems().size());
        store.close();
    }

    /**
     * The galrilio book's pages are added a spread (two pages) at a time from its page manager, which first shows
     * the count and price before and after: the cover's price with 16 pages, one page price more for 18.
     * Applied, the editor's book has 18 pages.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aPageAddShowsTwoPagesMoreAndTheirPrice() throws Exception {
        MainHomeActivity home = GalriLioSteps.home(temp.newFolder("photos"), 1);
        GalriLioSteps.designs(home, "galrilio_make_8x8").getChildAt(0).findViewById(R.id.btnTheme).performClick();
        Activity option = AppHost.follow(2000);
        option.findViewById(R.id.btnMake).performClick();
        AppHost.follow(2000);
        AppHost.settle(3000);
        Activity pick = AppHost.follow(20000);
        AppHost.settle(2000);
        pick.findViewById(R.id.btnNext).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        AppHost.follow(2000);
        AppHost.settle(3000);
        Activity edit = AppHost.follow(20000);
        AppHost.settle(2000);
        edit.findViewById(R.id.btnPageManage).performClick();
        fenralix.app.olddicabook.GalriLioPageManageActivity manage = AppHost.follow(2000);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        AppHost.settle(3000);
        manage.findViewById(R.id.btnAddPage).performClick();
        app.upload.PageAddDeleteDialog add = (app.upload.PageAddDeleteDialog) ShadowDialog.getLatestDialog();
        int version = manage.book.version;
        int cover = app.render.PageRenderer.getCoverDiscountPrice(edit, version), page = app.render.PageRenderer.getPagePrice(edit, version);
        assertEquals("16P " + cover + "원 18P " + (cover + page) + "원", add.leftPage + " " + add.leftPrice + " " + add.rightPage + " " + add.rightPrice);
        // applied and the page manager closed: the book the editor keeps has the two pages more
        add.findViewById(R.id.btnConfirm).performClick();
        AppHost.settle(2000);
        manage.findViewById(R.id.btnSave).performClick();
        AppHost.answer(edit, manage);
        assertEquals(18, ((fenralix.app.olddicabook.GalriLioEditActivity) edit).galriLio.maxPages);
    }
}
