/*
 * Checks the slogan product's change dialogs and its photo editing. A shared helper walks from the
 * home page through the design choice and an injected two-photo pick to the edit screen. Each test
 * then opens a change dialog, picks its second thumbnail and works on a photo. The saved helper
 * then saves, goes on to the cart and reads back the DesignState stored for the single cart line,
 * so every change is checked in what the order carries. thumbnails walks a view tree and collects
 * the clickable views; it finds both the dialog's choices and the photo cells on the page.
 */
package fenralix.app.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.cart.CartStore;
import app.layoutchange.DesignState;
import app.layoutchange.PageData;
import fenralix.app.AppHost;
import fenralix.app.CartActivity;
import fenralix.app.AppRunner;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;
import fenralix.app.drag.OutputImageCell;
import fenralix.app.galrilio.GalriLioSteps;

/** The output's change dialogs (app.layoutchange) and its one-photo picker, opened from the slogan's edit screen as a person opens them; each change is in the design that the cart's line (the order) carries. */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OutputEditorsJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** slogan_make_12x3.5 to its edit screen: a design, two photos picked in the device's picker. */
    private OutputEditActivity edit() throws Exception {
        MainHomeActivity home = GalriLioSteps.home(temp.newFolder("photos"), 2);
        GalriLioSteps.designs(home, "slogan_make_12x3.5").getChildAt(0).findViewById(R.id.btnTheme).performClick();
        // The design press opens one screen, and the photo step's activity is followed after a
        // settle; each number is the longest wait given for that screen to appear.
        AppHost.follow(2000);
        AppHost.settle(3000);
        Activity pick = AppHost.follow(20000);
        // The photo step launches the device's chooser, and nextStarted captures that intent so
        // that a result can be sent back against it.
        Intent chooser = AppHost.nextStarted(2000);
        // One ClipData with two content URIs stands for a multi-select pick: newRawUri makes the
        // first item and addItem adds the second.
        ClipData photos = ClipData.newRawUri("", Uri.parse("content://media/external/images/media/1"));
        photos.addItem(new ClipData.Item(Uri.parse("content://media/external/images/media/2")));
        Intent picked = new Intent();
        picked.setClipData(photos);
        // receiveResult delivers RESULT_OK and the clip to the picker activity, paired with the
        // chooser intent captured above.
        Shadows.shadowOf(pick).receiveResult(chooser, Activity.RESULT_OK, picked);
        AppHost.settle(2000);
        // One more screen comes between the pick and the edit screen, so follow and settle run a
        // second time.
        AppHost.follow(5000);
        AppHost.settle(4000);
        OutputEditActivity edit = AppHost.follow(20000);
        AppHost.settle(2000);
        return edit;
    }

    /** Opens a change dialog from its menu entry and taps the second of the thumbnails it lists. */
    private static void changeTo2nd(OutputEditActivity edit, int entry) throws Exception {
        edit.findViewById(R.id.layoutDesignChangeMenu).performClick(); // the change menu's popup, where the entry is
        edit.findViewById(entry).performClick();
        AppHost.settle(3000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Every clickable view inside the dialog's list counts as a thumbnail; exactly two are
        // required, so index 1 names one choice only.
        List<View> thumbs = thumbnails(dialog.findViewById(R.id.layoutList), new ArrayList<>());
        assertEquals(2, thumbs.size());
        thumbs.get(1).performClick();
        AppHost.settle(3000);
        // The dialog must close by itself after the pick, because the test never dismisses it.
        assertFalse(dialog.isShowing());
    }

    /**
     * The walk is depth-first with each parent added before its children, and it returns the same
     * list it fills, so callers can pass a new ArrayList inline.
     */
    private static List<View> thumbnails(View view, List<View> found) {
        if (view.hasOnClickListeners()) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) thumbnails(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    @Test
    public void layoutChangeGivesThePageTheChosenLayoutsFrames() throws Exception {
        OutputEditActivity edit = edit();
        // The page starts with one frame; after the second layout is chosen it has two, and its
        // subtitle names the layout file.
        assertEquals(1, edit.pages.get(edit.currentPage).frames.size());
        changeTo2nd(edit, R.id.layoutLayoutChange);
        OutputBookPage page = edit.pages.get(edit.currentPage);
        assertEquals("basic_layout2.xml", page.subtitle);
        assertEquals(2, page.frames.size());
        // the new frame is empty: a tap on it opens the one-photo picker, a photo of the device goes in
        View empty = null;
        for (View cell : thumbnails(edit.findViewById(R.id.viewpager), new ArrayList<>())) {
            // Candidates are OutputImageCells whose tag equals Integer 1 and which are shown,
            // which leaves out cells on pager pages that are off screen; if several match, the
            // last one found wins.
            if (cell instanceof OutputImageCell && Integer.valueOf(1).equals(cell.getTag()) && cell.isShown()) empty = cell;
        }
        empty.performClick();
        fenralix.app.general.PortOnePhotoSelectActivity gallery = AppHost.follow(2000);
        AppHost.settle(3000);
        androidx.recyclerview.widget.RecyclerView grid = gallery.findViewById(R.id.recyclerView);
        int photo = 0;
        while (grid.getAdapter().getItemViewType(photo) != 2) photo++;
        AppHost.tap(grid, grid.findViewHolderForAdapterPosition(photo).itemView);
        AppHost.settle(1000);
        // The chosen path is read from the gallery's result intent before answer passes that
        // result on, so the saved item can be compared with exactly what was sent.
        String chosen = ((app.print.PhotoInfo) Shadows.shadowOf(gallery).getResultIntent().getSerializableExtra("SelFile")).path;
        AppHost.answer(edit, gallery);
        AppHost.settle(1000);
        // saved to the cart: the design that the order carries keeps the page's layout and both photos, its background unchanged
        PageData saved = saved(edit).pages.get(0);
        assertEquals("basic_layout2.xml", saved.subtitle);
        // The page's name stays as it was before the layout change, so the background is
        // untouched.
        assertEquals(page.name, saved.name);
        assertEquals(2, saved.itemList.size());
        assertEquals(chosen, saved.itemList.get(1).name);
    }

    @Test
    public void backgroundChangeGivesThePageTheChosenBackground() throws Exception {
        OutputEditActivity edit = edit();
        changeTo2nd(edit, R.id.layoutBackgroundChange);
        OutputBookPage page = edit.pages.get(edit.currentPage);
        assertEquals("basic_bg2.xml", page.name);
        assertEquals(1, page.frames.size());
        // the page's photo turned right and zoomed in, in the photo editor
        edit.findViewById(R.id.layoutPhotoChangeMenu).performClick(); // the photo menu's popup, where its edit is
        // turnAndZoom opens OutputPhotoEditActivity from the layoutPhotoEdit entry and carries its
        // result back to the edit screen.
        AppHost.turnAndZoom(edit, R.id.layoutPhotoEdit, OutputPhotoEditActivity.class);
        // saved to the cart: the design that the order carries keeps the page's background and the photo as edited,
        // its box on the page larger than its frame
        PageData saved = saved(edit).pages.get(0);
        assertEquals("basic_bg2.xml", saved.name);
        app.galrilio.ui.PageImage edited = saved.itemList.get(0);
        // type2 holds 90 after the one turn made in the editor.
        assertEquals(90, edited.type2);
        assertTrue(edited.endY - edited.endX > page.frames.get(0).width);
    }

    /** Saves the design and goes on to the cart as the save's dialog offers; the design of its one line. */
    private static DesignState saved(OutputEditActivity edit) throws Exception {
        edit.findViewById(R.id.btnSave).performClick();
        AppHost.settle(4000);
        // The save's dialog leads on to the cart through its txtCancel view.
        ShadowDialog.getLatestDialog().findViewById(R.id.txtCancel).performClick();
        CartActivity cart = AppHost.follow(2000);
        assertEquals(1, cart.items.size());
        // open returns the store, so the calls chain; the store is closed before the design is
        // returned.
        CartStore store = new CartStore(cart).open();
        DesignState design = cart.items.get(0).getGoodsInfo(store);
        store.close();
        return design;
    }
}
