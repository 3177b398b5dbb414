/*
 * Checks the rules that the photo book screens enforce: page counts and prices on the option
 * screen, paper choice, the photo pick limit, the questions about empty frames and cancelling, and
 * how far pages can be added. The helpers build on one another: option() reaches the first 8x8
 * hard cover design's option screen, pick() makes the book from it and reaches the photo picker,
 * and editWithThreePhotos() picks three photos and accepts the empty-frames question to reach the
 * editor. Dialogs are read through ShadowDialog.getLatestDialog, and message() reads the text of
 * the latest one, so each test must handle dialogs in the order they appear.
 */
package fenralix.app.newphotobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import app.model.BookmarkStore;
import app.upload.BookPaperSelectDialog;
import app.upload.SelectOptionDialog;
import fenralix.app.AppHost;
import fenralix.app.AppRunner;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;
import fenralix.app.airophotobook.AiroDesignSelectActivity;
import fenralix.app.airophotobook.AiroSelectImageActivity;
import fenralix.app.FramesHost;

/** The rules the photo book jobs rest on: page counts and their prices, papers, photo counts, empty frames, added pages. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.SpinnerAsOnDevice.class)
public class PhotoBookRulesTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** The option screen of the first 8x8 hard cover design, reached from the home menu. */
    private static PhotoBookOptionSelectActivity option(MainHomeActivity home) throws Exception {
        home.new WebAppBridge().getClickData("book_make_hard_8x8");
        PhotoBookDesignSelectActivity select = AppHost.follow(2000);
        AppHost.settle(1500);
        FramesHost.row(select.listView, 0).findViewById(R.id.btnTheme).performClick();
        return AppHost.follow(2000);
    }

    /** Its photo pick screen, the book made with the options as they stand. */
    private static PhotoBookSelectImageActivity pick(MainHomeActivity home) throws Exception {
        option(home).findViewById(R.id.btnMake).performClick();
        // The screen skipped here is the one that updates the design, which then starts the
        // picker, given up to 20 seconds.
        AppHost.follow(2000);
        return AppHost.follow(20000);
    }

    /** Its edit screen, 3 photos picked and the frames left empty let be. */
    private PhotoBookEditActivity editWithThreePhotos() throws Exception {
        // This helper uses the instance's temp folder, so unlike the static helpers it must be
        // called from a test.
        AppHost.start(PhotoBookJobTest.photos(temp.newFolder("photos"), 3));
        PhotoBookSelectImageActivity pick = pick(PhotoBookJobTest.home());
        AppHost.settle(1000);
        PhotoBookJobTest.pickPhotos(pick.findViewById(R.id.recyclerView), 3);
        pick.findViewById(R.id.btnNext).performClick();
        // This confirm answers the empty-frames question, which appears because 3 photos do not
        // fill the book.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        AppHost.follow(5000);
        PhotoBookEditActivity edit = AppHost.follow(30000);
        AppHost.settle(2000);
        return edit;
    }

    private static String text(PhotoBookOptionSelectActivity option, int id) {
        return ((TextView) option.findViewById(id)).getText().toString();
    }

    /**
     * A hard cover book's pages run from its design's pages to 100, two at a time, each step at its paper's page
     * price; lay-flat paper has its own range (its min to max + 2) and prices, and a count past it is cut to its
     * last; the chosen count is the book's page count.
     */
    @Test
    public void pagesGoInStepsOfTwoWithinThePapersRangeAtItsPagePrice() throws Exception {
        AppHost.start(PhotoBookJobTest.photos(temp.newFolder("photos"), 1));
        PhotoBookOptionSelectActivity option = option(PhotoBookJobTest.home());
        assertEquals("6 Pages", text(option, R.id.txtPage));
        assertEquals("25,000", text(option, R.id.txtDiscountPrice));
        assertEquals("30,000", text(option, R.id.txtOriginalPrice));

        option.findViewById(R.id.txtPage).performClick();
        SelectOptionDialog pages = (SelectOptionDialog) ShadowDialog.getLatestDialog();
        // Pages run from 6 to 100 in steps of two, giving (100 - 6) / 2 + 1 = 48 entries.
        assertEquals(48, pages.items.length);
        assertEquals("6 P", pages.items[0]);
        // Each two-page step adds 1,000: 10 pages is two steps (+2,000), and 100 pages is 47 steps
        // (+47,000).
        assertEquals("10 P\t\t(+2,000원)", pages.items[2]);
        assertEquals("100 P\t\t(+47,000원)", pages.items[47]);
        pages.itemViews.get(2).performClick();
        AppHost.settle(200);
        assertEquals("10 Pages", text(option, R.id.txtPage));
        // The starting 25,000 plus 2,000 for 10 pages gives 27,000.
        assertEquals("27,000", text(option, R.id.txtDiscountPrice));

        option.findViewById(R.id.txtPage).performClick();
        ((SelectOptionDialog) ShadowDialog.getLatestDialog()).itemViews.get(47).performClick();
        AppHost.settle(200);
        option.findViewById(R.id.txtPaper).performClick();
        ((BookPaperSelectDialog) ShadowDialog.getLatestDialog()).itemViews.get(2).performClick();
        assertEquals("레이플랫은 최대 42페이지까지 \n제작이 가능합니다.",
                ((TextView) AppHost.inDialog(R.id.tvInfo, 1000)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnClose).performClick();
        AppHost.settle(200);
        assertEquals("42 Pages", text(option, R.id.txtPage));
        assertEquals("69,000", text(option, R.id.txtDiscountPrice));
        assertEquals("40,000", text(option, R.id.txtOriginalPrice));
        option.findViewById(R.id.btnMake).performClick();
        // Making the book carries the cut count and the lay-flat file name into the static
        // product.
        assertEquals(42, PhotoBookDesignUpdateActivity.product.maxPages);
        assertEquals("LF", PhotoBookDesignUpdateActivity.product.fileName);
    }

    /** A paper picked with its row's round button is the book's paper, as when its row is tapped: lay-flat binding. */
    @Test
    public void aPapersRoundButtonPicksThePaper() throws Exception {
        AppHost.start(PhotoBookJobTest.photos(temp.newFolder("photos"), 1));
        PhotoBookOptionSelectActivity option = option(PhotoBookJobTest.home());
        option.findViewById(R.id.txtPaper).performClick();
        ((BookPaperSelectDialog) ShadowDialog.getLatestDialog()).itemViews.get(2).findViewById(R.id.radioPaper).performClick();
        AppHost.settle(200);
        assertEquals("레이플랫 제본", text(option, R.id.txtBind));
    }

    /** The picks stop at the book's limit, a tap past it says so and picks nothing: its frames' count, the AI book's 100. */
    @Test
    public void photoPicksStopAtTheBooksLimit() throws Exception {
        int[] colours = new int[101];
        // 101 photos is one more than the AI book's limit of 100. Red climbs and blue falls by 2
        // per photo, staying within 0..255.
        for (int i = 0; i < colours.length; i++) colours[i] = Color.rgb(i * 2, 100, 250 - i * 2);
        AppHost.start(AppHost.photos(temp.newFolder("photos"), 1200, 900, colours));
        MainHomeActivity home = PhotoBookJobTest.home();
        PhotoBookSelectImageActivity pick = pick(home);
        AppHost.settle(2000);
        // Asking for one photo more than the limit means the count is never reached, so every
        // photo row is tapped. The picks stay at the limit, and the latest dialog is the limit
        // message.
        PhotoBookJobTest.pickPhotos(pick.findViewById(R.id.recyclerView), pick.maxSelectCount + 1);
        assertEquals(pick.maxSelectCount, BookmarkStore.bookmarks.size());
        assertEquals(pick.maxSelectCount + "장의 사진을 선택해 주십시오.", message());
        pick.onBackPressed();                           // the person leaves the book, its picks dropped
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        // The design list that the back step returns to is closed, so the next menu code starts
        // afresh.
        AppHost.follow(PhotoBookDesignSelectActivity.class, 2000).finish();

        home.new WebAppBridge().getClickData("ai_photobook_make");
        AiroDesignSelectActivity guide = AppHost.follow(2000);
        guide.findViewById(R.id.btnStart).performClick();
        AiroSelectImageActivity ai = AppHost.follow(2000);
        AppHost.settle(2000);
        // The AI picker's count is held in the same BookmarkStore, which the earlier back step has
        // emptied.
        PhotoBookJobTest.pickPhotos(ai.findViewById(R.id.recyclerView), 101);
        assertEquals(100, BookmarkStore.bookmarks.size());
        assertEquals("100장의 사진을 선택해 주십시오.", message());
    }

    /** A book saved with frames left empty: "not to the cart" offers the first page with an empty frame. */
    @Test
    public void savingWithEmptyFramesOffersTheFirstPageWithOne() throws Exception {
        PhotoBookEditActivity edit = editWithThreePhotos();
        edit.findViewById(R.id.btnSave).performClick();
        AppHost.settle(3000);
        // Saving asks first whether to go to the cart. Cancelling it leads to the question about
        // empty frames.
        assertEquals("저장되었습니다.\n장바구니로 이동할까요?", message());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        AppHost.settle(200);
        assertEquals("빈사진틀이 있습니다.\n해당 페이지로 이동할까요?", message());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        AppHost.settle(500);
        // the 3 photos fill the cover and the prolog: the next page is the first with an empty frame
        assertEquals(2, edit.viewPager.getCurrentItem());
        // A null item marks the empty frame on page 2, the page that the editor moved to.
        assertNull(PhotoBookEditActivity.pageList.get(2).items.get(0));
        assertFalse(edit.isFinishing());
    }

    /** Cancelling the edit with its back button, and "yes" to the question, goes back to the book's design list. */
    @Test
    public void cancellingTheEditGoesBackToTheDesigns() throws Exception {
        PhotoBookEditActivity edit = editWithThreePhotos();
        edit.findViewById(R.id.btnBack).performClick();
        assertEquals("편집을 취소하고\n디자인 선택으로 이동하시겠습니까?", message());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        PhotoBookDesignSelectActivity select = AppHost.follow(2000);
        AppHost.settle(1500);
        assertTrue(edit.isFinishing());
        // the same book's designs, to pick again
        assertTrue(select.productName.startsWith("makebook_8x8^H^"));
        assertTrue(select.listView.getAdapter().getCount() > 0);
    }

    /** Spreads are added one at a time until the book's inner spreads reach half the paper's maximum pages. */
    @Test
    public void pagesAreAddedUpToHalfThePapersMaximum() throws Exception {
        PhotoBookEditActivity edit = editWithThreePhotos();
        edit.findViewById(R.id.btnPageManage).performClick();
        PhotoBookPageManageActivity manage = AppHost.follow(2000);
        // The first visit shows a guide dialog, which is confirmed here before adding pages.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();    // the first use's guide
        AppHost.settle(1000);
        int pages = PhotoBookEditActivity.pageList.size();
        manage.findViewById(R.id.btnAddPage).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();    // "적용": adds (its "don't ask again" is hidden)
        AppHost.settle(200);
        // Adding goes on while the add button stays visible, and it hides at the limit. The bound
        // of 60 stops the loop if the button never hides.
        for (int i = 0; i < 60 && manage.findViewById(R.id.btnAddPage).getVisibility() == View.VISIBLE; i++) {
            manage.findViewById(R.id.btnAddPage).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
            AppHost.settle(20); // the dialog's dismissal adds the spread
        }
        AppHost.settle(2000);
        // the book's 2 inner spreads and 48 added ones: 100 pages, the paper's maximum
        assertEquals(50, manage.addedPageIndices.size());
        assertEquals(pages + 48, PhotoBookEditActivity.pageList.size());
        manage.findViewById(R.id.btnSave).performClick();
        AppHost.answer(edit, manage);
        AppHost.settle(1000);
        // the book takes them in after its inner pages, its epilog staying last
        assertEquals(pages + 48, PhotoBookEditActivity.photoBookConfig.pageItemGroups.size());
        // The epilog moves to index pages + 47, the new last page, and its old index pages - 1 now
        // holds an added page.
        assertEquals(7, PhotoBookEditActivity.pageList.get(pages - 1).layoutType);
        assertEquals(3, PhotoBookEditActivity.pageList.get(pages + 47).layoutType);
        assertEquals(102, PhotoBookEditActivity.photoBookConfig.maxPages);
    }

    /**
     * This assumes the latest dialog has a txtContent view. Any other dialog makes the cast or
     * getText call fail.
     */
    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtContent)).getText().toString();
    }
}
