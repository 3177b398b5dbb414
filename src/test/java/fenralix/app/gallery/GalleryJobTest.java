/*
 * Robolectric tests of the photo card's gallery picker and its zoom viewer. Each test starts
 * through gallery(), which opens the home screen with 12 generated photos, follows
 * photocard_make_3x5 to its option screen and taps Make; that option screen stays in a field so a
 * test can open the gallery again. press() taps or long-presses grid cells with raw touch events.
 * Results are read from BookmarkStore.bookmarks and the txtSelCount label.
 */
package fenralix.app.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;


import app.model.BookmarkStore;
import fenralix.app.AppRunner;
import fenralix.app.AppHost;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;

/** The gallery picker and its zoom viewer, as the photo card (photocard_make_3x5) opens them. */
@RunWith(AppRunner.class)
public class GalleryJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Set only by gallery(); aKeptSelectionIsRestoredOnTheNextVisit taps its Make button again
     * after finishing the first gallery.
     */
    private Activity option;

    /** From the launcher and the menu to the photo card's gallery, 12 photos on the device. */
    private GalleryActivity gallery() throws Exception {
        int[] colours = new int[12];
        // Each photo gets its own colour: i = 0 gives rgb(40, 100, 200), i = 11 gives rgb(95, 100,
        // 145).
        for (int i = 0; i < 12; i++) colours[i] = Color.rgb(40 + 5 * i, 100, 200 - 5 * i);
        MainHomeActivity home = AppHost.home(AppHost.photos(temp.newFolder("photos"), 1600, 1200, colours));
        home.new WebAppBridge().getClickData("photocard_make_3x5");
        option = AppHost.follow(3000);
        AppHost.settle(2000);
        option.findViewById(R.id.btnMake).performClick();
        GalleryActivity gallery = AppHost.follow(3000);
        AppHost.settle(3000);
        return gallery;
    }

    /** A finger on a photo of the grid: down, held for holdMs, up. */
    public static void press(RecyclerView grid, int position, long holdMs) throws Exception {
        // findViewHolderForAdapterPosition gives null for a position not laid out, so only cells
        // on screen can be pressed.
        View row = grid.findViewHolderForAdapterPosition(position).itemView;
        // The cell's centre in the grid's own coordinates, since getLeft and getTop are relative
        // to the parent.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // A hold of 0 skips the wait, making a plain tap; 1000 ms is long enough for a long press.
        if (holdMs > 0) AppHost.settle(holdMs);
        // The up event keeps the down event's start time so the grid sees one gesture.
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis() + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.settle(300);
    }

    @Test
    public void photosArePickedInTheGridAndInTheZoomViewer() throws Exception {
        GalleryActivity gallery = gallery();
        RecyclerView grid = gallery.findViewById(R.id.recyclerView);
        // Position 0 is a date header, so photos start at position 1.
        assertEquals(2, grid.getAdapter().getItemViewType(1));          // a date header, then the photos
        press(grid, 1, 0);
        press(grid, 2, 0);
        assertEquals(2, BookmarkStore.bookmarks.size());
        assertEquals("2", ((TextView) gallery.findViewById(R.id.txtSelCount)).getText().toString());

        press(grid, 5, 1000);                                            // a long press opens the zoom viewer on it
        ImageZoomViewerDuplicationActivity zoom = AppHost.follow(2000);
        AppHost.settle(1000);
        // Ticking the zoomed photo adds it as the third bookmark.
        zoom.gallery.getSelectedView().findViewById(R.id.bv_select).performClick();
        zoom.findViewById(R.id.btnClose).performClick();
        AppHost.answer(gallery, zoom);
        AppHost.settle(500);
        assertEquals(3, BookmarkStore.bookmarks.size());
        assertEquals("3", ((TextView) gallery.findViewById(R.id.txtSelCount)).getText().toString());
        // The adapter entry's value indexes PhotoCache.items; the zoomed photo's id must be the
        // last bookmark, index 2, because it was picked last.
        long zoomed = fenralix.app.photoprint.PhotoCache.items.elementAt(gallery.adapter.getData().get(5).value).id;
        assertEquals(zoomed, BookmarkStore.bookmarks.get(2).bookId.longValue());
    }

    /** Select-all after two photos further on were picked: the scan starts at the album's first photo. */
    @Test
    public void selectAllStartsAtTheFirstPhoto() throws Exception {
        GalleryActivity gallery = gallery();
        RecyclerView grid = gallery.findViewById(R.id.recyclerView);
        press(grid, 3, 0);
        press(grid, 4, 0);
        gallery.findViewById(R.id.btnAllSelect).performClick();
        AppHost.settle(2000);
        // The album's first two photos must now be picked, although the earlier picks were
        // positions 3 and 4.
        for (int k = 0; k < 2; k++) {
            BookmarkStore.Bookmark photo = new BookmarkStore.Bookmark();
            photo.bookId = fenralix.app.photoprint.PhotoCache.items.elementAt(gallery.galleryIndices.get(k)).id;
            assertTrue(BookmarkStore.contains(BookmarkStore.bookmarks, photo));
        }
    }

    /** A selection the gallery keeps when it leaves the screen is offered again on the next visit (the start's tables). */
    @Test
    public void aKeptSelectionIsRestoredOnTheNextVisit() throws Exception {
        GalleryActivity gallery = gallery();
        RecyclerView grid = gallery.findViewById(R.id.recyclerView);
        press(grid, 1, 0);
        press(grid, 3, 0);
        // The ids are copied now because the store is empty once the gallery opens again.
        java.util.List<Long> picked = java.util.Arrays.asList(BookmarkStore.bookmarks.get(0).bookId, BookmarkStore.bookmarks.get(1).bookId);
        gallery.onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);   // the system hides it,
        gallery.finish();                                                                  // and ends it
        option.findViewById(R.id.btnMake).performClick();
        assertEquals(0, BookmarkStore.bookmarks.size());
        GalleryActivity again = AppHost.follow(3000);
        AppHost.settle(3000);
        android.app.Dialog restore = null;                                                 // "select the kept photos again?"
        // The last shown LabeledConfirmDialog is the restore question; with none shown, restore
        // stays null and the next line throws.
        for (android.app.Dialog shown : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (shown instanceof app.upload.LabeledConfirmDialog) restore = shown;
        }
        assertTrue(restore.isShowing());
        restore.findViewById(R.id.btnConfirm).performClick();
        AppHost.settle(500);
        // The kept photos come back in their original order.
        assertEquals(picked, java.util.Arrays.asList(BookmarkStore.bookmarks.get(0).bookId, BookmarkStore.bookmarks.get(1).bookId));
        assertEquals("2", ((TextView) again.findViewById(R.id.txtSelCount)).getText().toString());
    }
}
