/*
 * Runs a whole new-photo-book job from launcher to upload, and holds the steps that the other
 * photo book tests reuse: photos() writes the device's photos, home() launches the app, toPicker()
 * walks from a menu code to the photo picker, pickPhotos() taps grid rows, and
 * assertBookUploaded() orders the cart. The main test goes home, design list, option screen,
 * design update, picker, make, editor, save and cart, then checks the cart's stored line, its
 * PhotoBookData, the drawn cover PNG and the uploaded photos. Picks are counted through the static
 * BookmarkStore.bookmarks, which the picker fills as rows are tapped.
 */
package fenralix.app.newphotobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

import app.cart.CartStore;
import app.model.BookmarkStore;
import app.model.OrderItem;
import app.render.StoragePaths;
import fenralix.app.CartActivity;
import help.PhotoBookData;
import fenralix.app.AppHost;
import fenralix.app.AppRunner;
import fenralix.app.MainHomeActivity;
import fenralix.app.OrderedUpload;
import fenralix.app.R;
import fenralix.app.FramesHost;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.SpinnerAsOnDevice.class)
public class PhotoBookJobTest {

    /**
     * Each test's photos go into its own folder, which is removed after the test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** Writes count solid JPEGs into dir as the device's photos. */
    public static File photos(File dir, int count) throws Exception {
        int[] colours = new int[count];
        // Blue falls by 5 per photo and reaches 0 at i = 40, so the colours stay within 0..255 for
        // up to 41 photos.
        for (int i = 0; i < count; i++) colours[i] = Color.rgb(40 + 5 * i, 100, 200 - 5 * i);
        return AppHost.photos(dir, 1200, 900, colours);
    }

    /** Taps photo rows of the gallery's grid, as a person does, until count are picked. */
    public static void pickPhotos(RecyclerView grid, int count) throws Exception {
        // The loop ends at the last adapter row or once count photos are picked. Only rows of view
        // type 2 are tapped. When count is above the picker's limit, the count is never reached,
        // so every photo row gets tapped.
        for (int p = 0; p < grid.getAdapter().getItemCount() && BookmarkStore.bookmarks.size() < count; p++) {
            if (grid.getAdapter().getItemViewType(p) != 2) continue;
            RecyclerView.ViewHolder holder = null;
            // A row off screen has no holder until it is scrolled to and laid out, so up to five
            // scroll-and-settle rounds are tried. A holder still null after that makes the tap
            // line throw.
            for (int tries = 0; holder == null && tries < 5; tries++) {
                grid.scrollToPosition(p);
                AppHost.settle(50);
                holder = grid.findViewHolderForAdapterPosition(p);
            }
            AppHost.tap(grid, holder.itemView);
            AppHost.settle(50);
        }
    }

    /** Starts the app from the launcher, as a person does, to its home screen. */
    public static MainHomeActivity home() throws Exception {
        // The callback is empty, so the launch makes no change before the home screen returns.
        return (MainHomeActivity) AppHost.launch(screen -> { });
    }

    /** From the home menu's code to the new photo book's picker: the first design's theme button, then its option screen's make button. */
    public static PhotoBookSelectImageActivity toPicker(MainHomeActivity home, String code) throws Exception {
        // Menu codes reach the app through the home screen's WebAppBridge. getClickData with a
        // code such as "book_make_hard_8x8" opens that book's design list.
        home.new WebAppBridge().getClickData(code);
        PhotoBookDesignSelectActivity select = AppHost.follow(2000);
        AppHost.settle(3000);
        FramesHost.row(select.listView, 0).findViewById(R.id.btnTheme).performClick();
        PhotoBookOptionSelectActivity option = AppHost.follow(2000);
        option.findViewById(R.id.btnMake).performClick();
        // The screen followed here is the design update screen (as typed in the main test), which
        // then starts the picker, given up to 20 seconds.
        AppHost.follow(2000);
        PhotoBookSelectImageActivity pick = AppHost.follow(20000);
        AppHost.settle(2000);
        return pick;
    }

    @Test
    public void newPhotoBookHard8x8GoesToTheCart() throws Exception {
        File photos = photos(temp.newFolder("photos"), 30);
        AppHost.start(photos);
        MainHomeActivity home = home();
        home.new WebAppBridge().getClickData("book_make_hard_8x8");
        PhotoBookDesignSelectActivity select = AppHost.follow(2000);
        AppHost.settle(3000);
        View row = FramesHost.row(select.listView, 0);
        row.findViewById(R.id.btnTheme).performClick();
        PhotoBookOptionSelectActivity option = AppHost.follow(2000);
        option.findViewById(R.id.btnMake).performClick();
        PhotoBookDesignUpdateActivity update = AppHost.follow(2000);
        PhotoBookSelectImageActivity pick = AppHost.follow(20000);
        AppHost.settle(2000);
        pickPhotos(pick.findViewById(R.id.recyclerView), pick.maxSelectCount);
        // The picker's limit is reached exactly, so btnNext leads straight to making the book
        // without the empty-frames question.
        assertEquals(pick.maxSelectCount, BookmarkStore.bookmarks.size());
        pick.findViewById(R.id.btnNext).performClick();
        PhotoBookMakeProductActivity make = AppHost.follow(5000);
        PhotoBookEditActivity edit = AppHost.follow(30000);
        AppHost.settle(2000);
        edit.findViewById(R.id.btnSave).performClick();
        AppHost.settle(3000);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        CartActivity cart = AppHost.follow(5000);
        AppHost.settle(1000);
        // One row in the cart's list is the one book that was saved.
        assertEquals(1, ((ViewGroup) cart.findViewById(R.id.layoutList)).getChildCount());

        // the cart's line holds the book: 8x8 hard cover, its pages and the picked photos from the photo store
        CartStore store = new CartStore(cart);
        store.open();
        ArrayList<OrderItem> lines = store.loadItems();
        assertEquals(1, lines.size());
        assertEquals(12, lines.get(0).productType);
        // its cart line: the book's title and its price from the start info
        assertTrue(lines.get(0).width > 0);
        assertTrue(!lines.get(0).title.isEmpty());
        PhotoBookData book = lines.get(0).getProductInfo(store);
        store.dbHelper.close();
        // Three pages per spread, a six-page maximum, five page entries with the cover first, and
        // one photo group per page.
        assertEquals(3, book.pagesPerSpread);
        assertEquals(6, book.maxPages);
        assertEquals(5, book.pages.size());
        assertEquals("square_cover.xml", book.pages.get(0).title);
        assertEquals(5, book.pageItemGroups.size());
        // The photo in group 4, slot 1 came from the test's photo folder.
        assertTrue(book.pageItemGroups.get(4).get(1).filePath.startsWith(photos.getPath()));
        // the cover's picture is drawn: the design's cover colour, and a picked photo in its frame
        Bitmap cover = BitmapFactory.decodeFile(StoragePaths.photobookPath + book.createTime + ".png");
        assertEquals(0xFF2E5E8C, cover.getPixel(2, 2));
        int photo = cover.getPixel(cover.getWidth() * 3 / 4, cover.getHeight() * 2 / 5);
        // Every written photo has green 100, so any picked photo at this point gives green near
        // 100. The delta of 8 allows for JPEG loss.
        assertEquals(100, Color.green(photo), 8);

        // ordered: the photos of its 5 pages' 9 frames uploaded
        assertBookUploaded(cart, 9);
    }

    /**
     * Orders the cart's one book: the row uploaded, and its belrarel.xml's frames (all its pages') holding photoCount
     * photos, named pp_0000, pp_0001, ... in page order, each sent beside it.
     */
    public static void assertBookUploaded(CartActivity cart, int photoCount) throws Exception {
        // Ordering comes first, and then the sent names are read. For example, i = 0 must be
        // pp_0000.jpg and i = 12 pp_0012.jpg, in page order.
        OrderedUpload.order(cart);
        ArrayList<String> sent = OrderedUpload.sentImages(cart);
        assertEquals(photoCount, sent.size());
        for (int i = 0; i < sent.size(); i++) assertEquals(String.format("pp_%04d.jpg", i), sent.get(i));
    }

    /**
     * Each size code of the menu opens the design list of its book form (square or vertical; 5x7 has no form
     * name, and its option screen no size label), and the chosen design's option screen shows its size, cover and
     * the papers of its book config (lay-flat only for hard covers).
     */
    @Test
    public void everySizeCodeOpensItsDesignsAndOptions() throws Exception {
        AppHost.start(photos(temp.newFolder("photos"), 1));
        MainHomeActivity home = home();
        // Each row holds a menu code, the option screen's size label, and its cover label.
        String[][] codes = {{"book_make_hard_8x8", "8x8 inch", "하드커버"}, {"book_make_soft_8x8", "8x8 inch", "소프트커버"},
                {"book_make_hard_6x6", "6x6 inch", "하드커버"}, {"book_make_soft_6x6", "6x6 inch", "소프트커버"},
                {"book_make_hard_10x10", "10x10 inch", "하드커버"}, {"book_make_hard_12x12", "12x12 inch", "하드커버"},
                {"book_make_hard_6x8", "6x8 inch", "하드커버"}, {"book_make_soft_6x8", "6x8 inch", "소프트커버"},
                {"book_make_hard_8x11", "8x11 inch", "하드커버"}, {"makebook_8x11^S^MP", "8x11 inch", "소프트커버"},
                {"book_make_soft_5x7", "", "소프트커버"}, {"makebook_5x7^S", "", "소프트커버"}};
        for (String[] code : codes) {
            home.new WebAppBridge().getClickData(code[0]);
            PhotoBookDesignSelectActivity select = AppHost.follow(2000);
            AppHost.settle(1500);
            assertEquals(code[0], 1, select.designAdapter.getCount());
            View row = FramesHost.row(select.listView, 0);
            // The expected design folder is "vertical" for 6x8 and 8x11, "" for an empty size
            // label (5x7), and "square" otherwise. For example, book_make_hard_10x10 expects
            // "square".
            String form = code[1].equals("6x8 inch") || code[1].equals("8x11 inch") ? "vertical" : code[1].isEmpty() ? "" : "square";
            assertEquals(code[0], form, select.designsByCategory.get(0).get(0).folder);
            row.findViewById(R.id.btnTheme).performClick();
            PhotoBookOptionSelectActivity option = AppHost.follow(2000);
            assertEquals(code[0], code[1], ((TextView) option.findViewById(R.id.txtSize)).getText().toString());
            assertEquals(code[0], code[2], ((TextView) option.findViewById(R.id.txtCover)).getText().toString());
            // Hard covers offer three papers (the third being lay-flat), and soft covers offer
            // two.
            assertEquals(code[0], code[2].equals("하드커버") ? 3 : 2, option.bookSpec.papers.size());
            // the paper named in the code is the one picked
            assertEquals(code[0], code[0].endsWith("^MP") ? "무광" : "유광", ((TextView) option.findViewById(R.id.txtPaper)).getText().toString());
            // Both screens are finished, so the next code's follow calls find the screens that
            // code opens rather than these.
            option.finish();
            select.finish();
        }
    }

    /** With frames left empty the pick screen asks first: "no" keeps the person there, "yes" goes on to the editor. */
    @Test
    public void emptyFramesAreAskedAbout() throws Exception {
        AppHost.start(photos(temp.newFolder("photos"), 3));
        // Three photos are fewer than the 6x8 soft cover's frames, as the assertion below
        // confirms, so the picker will ask about empty frames.
        PhotoBookSelectImageActivity pick = toPicker(home(), "book_make_soft_6x8");
        pickPhotos(pick.findViewById(R.id.recyclerView), 3);
        assertEquals(3, BookmarkStore.bookmarks.size());
        assertTrue(pick.maxSelectCount > 3);
        pick.findViewById(R.id.btnNext).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("사진이 전부 채워지지 않았습니다.\n편집 화면으로 이동하시겠습니까?",
                ((TextView) ask.findViewById(R.id.txtContent)).getText().toString());
        ask.findViewById(R.id.btnCancel).performClick();
        // Cancelling the question starts no screen within 300 ms, so the person stays on the
        // picker.
        assertNull(AppHost.nextStarted(300));
        pick.findViewById(R.id.btnNext).performClick();
        // A second tap on btnNext asks again, and confirming it starts the make screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        assertEquals(PhotoBookMakeProductActivity.class.getName(), AppHost.nextStarted(2000).getComponent().getClassName());
    }
}
