package fenralix.app.newphotobook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import app.model.BookmarkStore;
import fenralix.app.AppHost;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;

/** The shared editors, each opened from the new photo book's edit screen as a person opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = PhotoBookJobTest.SelectionShadow.class)
public class PhotoBookEditorsJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** From the menu to the edit screen of an 8x8 hard cover book, its photos picked in the gallery. */
    private PhotoBookEditActivity edit() throws Exception {
        File dir = temp.newFolder("photos");
        for (int i = 0; i < 30; i++) {
            Bitmap bitmap = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.rgb(40 + 5 * i, 100, 200 - 5 * i));
            try (FileOutputStream out = new FileOutputStream(new File(dir, "photo" + i + ".jpg"))) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        AppHost.start(dir);
        MainHomeActivity home = PhotoBookJobTest.home();
        home.new WebAppBridge().getClickData("book_make_hard_8x8");
        PhotoBookDesignSelectActivity select = AppHost.follow(2000);
        AppHost.settle(3000);
        select.listView.getAdapter().getView(0, null, select.listView).findViewById(R.id.btnTheme).performClick();
        PhotoBookOptionSelectActivity option = AppHost.follow(2000);
        option.findViewById(R.id.btnMake).performClick();
        AppHost.follow(2000);
        PhotoBookSelectImageActivity pick = AppHost.follow(20000);
        AppHost.settle(2000);
        PhotoBookJobTest.pickPhotos(pick.findViewById(R.id.recyclerView), pick.maxSelectCount);
        pick.findViewById(R.id.btnNext).performClick();
        AppHost.follow(5000);
        PhotoBookEditActivity edit = AppHost.follow(30000);
        AppHost.settle(2000);
        return edit;
    }

    /** Hands the result a tool's screen set back to the screen that started it, as the system does. */
    private static void answer(Activity from, Activity tool) {
        Intent started = shadowOf(from).getNextStartedActivityForResult().intent;
        shadowOf(from).receiveResult(started, shadowOf(tool).getResultCode(), shadowOf(tool).getResultIntent());
    }

    /** The thumbnails a change dialog lists (its views that take a tap), in order. */
    private static java.util.List<View> thumbnails(View view, java.util.List<View> found) {
        if (view.hasOnClickListeners()) found.add(view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) thumbnails(((android.view.ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /** Opens a change dialog from its button on the book's first inner page (the prolog) and taps its second thumbnail. */
    private static PhotoBookPage changeProlog(PhotoBookEditActivity edit, int button) throws Exception {
        edit.findViewById(R.id.btnGoNextPage).performClick();
        AppHost.settle(1000);
        assertEquals(1, edit.currentPage);
        assertEquals(2, PhotoBookEditActivity.pageList.get(1).imageFrames.size());
        edit.findViewById(button).performClick();
        AppHost.settle(2000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        java.util.List<View> thumbs = thumbnails(dialog.findViewById(R.id.layoutList), new java.util.ArrayList<>());
        assertEquals(2, thumbs.size());
        thumbs.get(1).performClick();
        AppHost.settle(3000);
        assertFalse(dialog.isShowing());
        return PhotoBookEditActivity.pageList.get(1);
    }

    @Test
    public void layoutChangeGivesThePageTheChosenLayoutsFrames() throws Exception {
        PhotoBookPage page = changeProlog(edit(), R.id.btnLayout);
        assertEquals("square_page_layout1.xml", page.memo);
        assertEquals(1, page.imageFrames.size());
        assertEquals(1, page.items.size());      // the photo of the frame that went is dropped
        assertEquals("square_page.xml", page.title);
    }

    @Test
    public void backgroundChangeGivesThePageTheChosenBackground() throws Exception {
        PhotoBookPage page = changeProlog(edit(), R.id.btnBackgroundChange);
        assertEquals("square_page2.xml", page.title);
        assertEquals("square_cover_bg.png", page.imageFileName);
        assertEquals(2, page.imageFrames.size());
    }

    @Test
    public void designChangeGivesThePageTheDesignsBackgroundAndLayout() throws Exception {
        PhotoBookPage page = changeProlog(edit(), R.id.btnDesign);
        assertEquals("square_page2.xml", page.title);
        assertEquals("square_page_layout1.xml", page.memo);
        assertEquals(1, page.imageFrames.size());
    }
}
