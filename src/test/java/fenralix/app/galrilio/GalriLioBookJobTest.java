package fenralix.app.galrilio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;


import java.nio.file.Files;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilderFactory;

import app.cart.CartStore;
import app.galrilio.ui.Book;
import app.galrilio.ui.PageImage;
import app.render.StoragePaths;
import fenralix.app.AppHost;
import fenralix.app.AppRunner;
import fenralix.app.CartActivity;
import fenralix.app.CartPaymentActivity;
import fenralix.app.PaymentJobTest;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;
import fenralix.app.olddicabook.GalriLioEditActivity;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalriLioBookJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** galrilio_make_8x8: design, hard cover, four photos picked, editor saved: the book is in the cart; a member orders it: its order uploads and the payment page lists it. */
    @Test
    public void galrilioBook8x8GoesToTheCart() throws Exception {
        MainHomeActivity home = GalriLioSteps.home(temp.newFolder("photos"), 4);
        PaymentJobTest.joinAndSignIn(home, "galrilio01");
        Activity edit = toEditor(home);
        edit.findViewById(R.id.btnSave).performClick();
        AppHost.settle(5000);
        Dialog saved = ShadowDialog.getLatestDialog();
        saved.findViewById(R.id.btnConfirm).performClick();

        CartActivity cart = AppHost.follow(2000);
        // its cart line: the product's name and its price
        assertEquals("인화포토북 20,800원", AppHost.cartLine(cart));
        assertEquals(1, cart.items.size());
        CartStore store = new CartStore(cart);
        store.open();
        Book book = cart.items.get(0).getTemplateInfo(store);
        store.close();
        assertEquals(1, book.version);
        int photos = 0;
        for (java.util.ArrayList<PageImage> spread : book.pageImageGrid) {
            for (PageImage image : spread) if (image != null) photos++;
        }
        assertEquals(4, photos);
        Bitmap cover = BitmapFactory.decodeFile(StoragePaths.photobookPath + book.createdAt + ".png");
        // the front cover: its background at the corner, a picked photo in its frame
        assertTrue(GalriLioSteps.near(0xe8d8b0, cover.getPixel(4, 4)));
        assertTrue(GalriLioSteps.near(0x787850, cover.getPixel(cover.getWidth() / 2, cover.getHeight() / 2)));
        // ordered by the member: its pages' XML and its four photos on the server, the payment page lists the book
        org.robolectric.Shadows.shadowOf(cart.getApplication()).clearNextStartedActivities(); // the picker's help screen, passed
        CartPaymentActivity payment = PaymentJobTest.cartToPayment(cart);
        assertEquals(4, GalriLioSteps.photosSent(GalriLioSteps.uploadedFolder(cart)));
        View line = payment.itemContainer.getChildAt(0);
        assertEquals("8x8 하드커버 인화포토북 (16P)", ((TextView) line.findViewById(R.id.txtBookType)).getText().toString());
    }

    /**
     * The oldest of four device photos picked (the list's last row), then the Google Drive's one photo listed: the
     * device photo taken out of the selection strip leaves the selection, and the picker stays open.
     */
    @Test
    public void aDevicePhotoLeavesTheStripWhileTheDriveIsListed() throws Exception {
        AppHost.googleAccount(AppHost.photos(temp.newFolder("drive"), 1200, 900, android.graphics.Color.BLUE).getPath());
        try {
            Activity pick = toPicker(GalriLioSteps.home(temp.newFolder("photos"), 4));
            pick.findViewById(R.id.btnUpDownPreview).performClick(); // the pages' preview folded: the selection strip shows
            RecyclerView grid = pick.findViewById(R.id.recyclerView);
            grid.scrollToPosition(4);
            GalriLioSteps.frame();
            GalriLioSteps.tap(grid, grid.findViewHolderForAdapterPosition(4).itemView);
            GalriLioSteps.frame();
            pick.findViewById(R.id.txtDetailTitle).performClick();
            AppHost.driveSignIn(pick);
            AppHost.settle(1000);
            assertEquals(1, app.model.BookmarkStore.sessions.elementAt(2).entries.size());
            android.view.ViewGroup strip = pick.findViewById(R.id.selPhotoListView);
            GalriLioSteps.frame();
            strip.getChildAt(0).findViewById(R.id.btnRemove).performClick();
            assertEquals(0, app.model.BookmarkStore.bookmarks.size());
            assertFalse(pick.isFinishing());
        } finally {
            AppHost.noGoogleAccount();
        }
    }

    /**
     * The editors that the galrilio book's edit screen opens, used on its first inner spread as a person does: the
     * second layout (one frame), the second background, another photo from the gallery, that photo turned right,
     * and a text typed (red, one size up); on the third spread, the design's other page. Saved and ordered: those
     * spreads' pages in the uploaded belrarel.xml hold each change.
     */
    @Test
    public void editorChangesReachTheOrder() throws Exception {
        GalriLioEditActivity edit = toOnePhotoSpread();
        tapThumbnail(opened(edit, R.id.btnBackgroundChange), 1, 2);
        assertEquals(1, GalriLioEditActivity.pages.get(1).imageFrames.size());

        String before = GalriLioEditActivity.pages.get(1).images.get(0).name;
        edit.findViewById(R.id.btnPhotoChange).performClick();
        fenralix.app.general.LandOnePhotoSelectActivity gallery = AppHost.follow(2000);
        AppHost.settle(3000);
        RecyclerView grid = gallery.findViewById(R.id.recyclerView);
        String chosen = null;
        for (int p = 0; chosen == null || chosen.equals(before); p++) {
            if (grid.getAdapter().getItemViewType(p) != 2) continue;
            grid.scrollToPosition(p);
            GalriLioSteps.frame();
            AppHost.tap(grid, grid.findViewHolderForAdapterPosition(p).itemView);
            AppHost.settle(1000);
            chosen = ((app.print.PhotoInfo) shadowOf(gallery).getResultIntent().getSerializableExtra("SelFile")).path;
        }
        AppHost.answer(edit, gallery);
        AppHost.settle(1000);

        edit.findViewById(R.id.btnPhotoEdit).performClick();
        fenralix.app.olddicabook.GalriLioPhotoEditActivity photo = AppHost.follow(2000);
        AppHost.settle(1000);
        photo.findViewById(R.id.btn_rotate_right).performClick();
        photo.findViewById(R.id.btn_save).performClick();
        AppHost.answer(edit, photo);
        AppHost.settle(1000);

        fenralix.app.general.InputTextLandActivity input = AppHost.textInput(edit);
        ((android.widget.EditText) input.findViewById(R.id.editText)).setText("Jeju 2026\nwith Mina");
        input.findViewById(R.id.ivTextColor4).performClick();
        input.findViewById(R.id.sizePlus).performClick();
        String size = ((TextView) input.findViewById(R.id.txtFontSize)).getText().toString();
        input.findViewById(R.id.btnApply).performClick();
        AppHost.answer(edit, input);
        AppHost.settle(1000);

        // on the third spread, the design's second page (its other background) taken in the design dialog
        for (int tap = 0; tap < 4 && edit.currentPage < 3; tap++) {
            edit.findViewById(R.id.btnGoNextPage).performClick();
            AppHost.settle(1000);
        }
        assertEquals(3, edit.currentPage);
        tapThumbnail(opened(edit, R.id.btnDesign), 1, 9);

        edit.findViewById(R.id.btnSave).performClick();
        AppHost.settle(5000);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        CartActivity cart = AppHost.follow(CartActivity.class, 5000);
        java.io.File order = GalriLioSteps.orderUploaded(cart);
        NodeList pages = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new java.io.File(order, "belrarel.xml")).getElementsByTagName("page");
        Element designed = (Element) ((Element) pages.item(3)).getElementsByTagName("image").item(0);
        assertEquals("page2_8x8_thumb.jpg", designed.getAttribute("filename"));
        Element spread = (Element) pages.item(1);
        Element background = (Element) spread.getElementsByTagName("image").item(0);
        assertEquals("res:background", background.getAttribute("src"));
        assertEquals("page2_8x8_thumb.jpg", background.getAttribute("filename"));
        NodeList frames = spread.getElementsByTagName("imageFrame");
        assertEquals(1, frames.getLength());
        Element image = (Element) ((Element) frames.item(0)).getElementsByTagName("image").item(0);
        assertEquals("rotate90", image.getAttribute("rotate-flip"));
        assertArrayEquals(Files.readAllBytes(Paths.get(chosen)), Files.readAllBytes(new java.io.File(order, image.getAttribute("filename")).toPath()));
        NodeList texts = spread.getElementsByTagName("textFrame");
        assertEquals(1, texts.getLength());
        Element text = (Element) ((Element) texts.item(0)).getElementsByTagName("text").item(0);
        assertEquals("Jeju 2026\nwith Mina", text.getTextContent());
        assertTrue(text.getAttribute("style"), text.getAttribute("style").contains("font-size:" + size + ";"));
        assertTrue(text.getAttribute("style"), text.getAttribute("style").contains("color:rgb(255,0,0);"));
    }

    /**
     * The photo edit of a 1200x900 photo in the one-photo layout's frame (a minimum of 720x720): the zoom stops at the
     * smaller of the photo's two ratios to that minimum (900 / 720), so the photo's height never falls below it.
     */
    @Test
    public void thePhotoZoomKeepsTheFramesMinimumSize() throws Exception {
        GalriLioEditActivity edit = toOnePhotoSpread();
        edit.findViewById(R.id.btnPhotoEdit).performClick();
        fenralix.app.olddicabook.GalriLioPhotoEditActivity photo = AppHost.follow(2000);
        assertEquals("1200x900 720x720", photo.dicaFile.imageWidth + "x" + photo.dicaFile.imageHeight + " " + photo.minWidth + "x" + photo.minHeight);
        assertEquals(900 / 720f, photo.imageView.maxScale, 0.0001f);
    }

    /**
     * Text input on the first inner spread: a box typed, then a new box's input cancelled, then the typed box's
     * input opened by a double tap on it and cancelled: the spread keeps just its boxes, the typed one as typed.
     */
    @Test
    public void aCancelledTextInputLeavesTheTextBoxesAsTheyWere() throws Exception {
        GalriLioEditActivity edit = toEditor(GalriLioSteps.home(temp.newFolder("photos"), 4));
        GalriLioSteps.closeEditGuide();
        toFirstInnerSpread(edit);
        java.util.List<fenralix.app.galrilio.PageLayout.TextFrame> boxes = GalriLioEditActivity.pages.get(1).textFrames;
        int before = boxes.size();
        fenralix.app.general.InputTextLandActivity input = AppHost.textInput(edit);
        ((android.widget.EditText) input.findViewById(R.id.editText)).setText("Jeju");
        input.findViewById(R.id.btnApply).performClick();
        AppHost.answer(edit, input);
        AppHost.settle(1000);
        assertEquals(before + 1, boxes.size());

        toFirstInnerSpread(edit);
        edit.findViewById(R.id.btnTextWrite).performClick();
        cancelTextInput(edit);
        assertEquals(before + 1, boxes.size());

        toFirstInnerSpread(edit);
        // a finger's double tap on the typed box, on the spread's text layer
        fenralix.app.stick.TextEditView texts = null;
        for (androidx.fragment.app.Fragment f : edit.getSupportFragmentManager().getFragments()) {
            if (f instanceof GalriLioPageFragment && ((GalriLioPageFragment) f).pageIndex == 1) texts = ((GalriLioPageFragment) f).multitouchView;
        }
        app.sticker.DrawableSticker typed = null;
        for (Object e : texts.entities) if (((app.sticker.DrawableSticker) e).layer == before) typed = (app.sticker.DrawableSticker) e;
        float x = (typed.left + typed.right) / 2, y = (typed.top + typed.bottom) / 2;
        for (int tap = 0; tap < 2; tap++) {
            texts.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
            texts.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, x, y, 0));
        }
        cancelTextInput(edit);
        assertEquals(before + 1, boxes.size());
        assertEquals("Jeju", boxes.get(before).text);
    }

    /** The first inner spread, whose page carries two icons in its margins: both are drawn on the spread's back layer, each in its place. */
    @Test
    public void bothIconsOfAnInnerPageAreDrawnInTheirPlaces() throws Exception {
        GalriLioEditActivity edit = toEditor(GalriLioSteps.home(temp.newFolder("photos"), 4));
        GalriLioSteps.closeEditGuide();
        toFirstInnerSpread(edit);
        GalriLioPageFragment page = null;
        for (androidx.fragment.app.Fragment f : edit.getSupportFragmentManager().getFragments()) {
            if (f instanceof GalriLioPageFragment && ((GalriLioPageFragment) f).pageIndex == 1) page = (GalriLioPageFragment) f;
        }
        assertEquals(2, page.pageData.iconFrames.size());
        PageLayout.IconFrame second = page.pageData.iconFrames.get(1);
        int x = (int) ((second.left + second.width / 2) * page.scale + page.leftOffset);
        int y = (int) ((second.top + second.height / 2) * page.scale + page.topOffset);
        assertTrue(GalriLioSteps.near(0x3366cc, page.backBitmap.getPixel(x, y)));
        // the page's middle, between the two icons, stays clear
        assertEquals(0, page.backBitmap.getPixel(page.backBitmap.getWidth() / 2, page.backBitmap.getHeight() / 2));
    }

    /** The editor's Setting button opens the book's settings on its size and hard cover, the sizes listed from its design. */
    @Test
    public void theSettingButtonOpensTheBooksSettings() throws Exception {
        GalriLioEditActivity edit = toEditor(GalriLioSteps.home(temp.newFolder("photos"), 4));
        GalriLioSteps.closeEditGuide();
        edit.findViewById(R.id.btnSetting).performClick();
        Activity setting = AppHost.follow(2000);
        assertEquals("8x8", ((TextView) setting.findViewById(R.id.txtSize)).getText().toString());
        String comment = ((TextView) setting.findViewById(R.id.txtComment)).getText().toString();
        assertTrue(comment, comment.startsWith("선택하신 인화포토북은 8x8 Inch 하드커버 "));
    }

    /**
     * The editor on its first inner spread, its layout changed: the layout dialog opens on the layouts of the page's
     * frame count (two); the one-photo category's layout taken.
     */
    private GalriLioEditActivity toOnePhotoSpread() throws Exception {
        GalriLioEditActivity edit = toEditor(GalriLioSteps.home(temp.newFolder("photos"), 4));
        GalriLioSteps.closeEditGuide();
        toFirstInnerSpread(edit);
        edit.findViewById(R.id.btnLayout).performClick();
        AppHost.settle(3000);
        Dialog layouts = ShadowDialog.getLatestDialog();
        ((android.view.ViewGroup) layouts.findViewById(R.id.layoutTop)).getChildAt(0).performClick();
        tapThumbnail(layouts, 0, 1);
        return edit;
    }

    /** On to the first inner spread with the next-page button (after a text input the pager shows the cover again). */
    private static void toFirstInnerSpread(GalriLioEditActivity edit) throws Exception {
        for (int tap = 0; tap < 4 && edit.currentPage < 1; tap++) {
            edit.findViewById(R.id.btnGoNextPage).performClick();
            AppHost.settle(1000);
        }
        assertEquals(1, edit.currentPage);
    }

    /** The text input screen that the editor started, cancelled, and its answer handed back. */
    private static void cancelTextInput(GalriLioEditActivity edit) throws Exception {
        fenralix.app.general.InputTextLandActivity input = AppHost.follow(2000);
        for (int wait = 0; input.editText == null && wait < 100; wait++) AppHost.settle(100);
        input.findViewById(R.id.btnCancel).performClick();
        AppHost.answer(edit, input);
        AppHost.settle(1000);
    }

    /** Opens a change dialog from its button on the editor's page. */
    private static Dialog opened(Activity edit, int button) throws Exception {
        edit.findViewById(button).performClick();
        AppHost.settle(3000);
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the thumbnail at index of the count that a change dialog lists; the dialog closes. */
    private static void tapThumbnail(Dialog dialog, int index, int count) throws Exception {
        java.util.List<View> thumbs = thumbnails(dialog.findViewById(R.id.layoutList), new java.util.ArrayList<>());
        assertEquals(count, thumbs.size());
        thumbs.get(index).performClick();
        AppHost.settle(3000);
        assertFalse(dialog.isShowing());
    }

    private static java.util.List<View> thumbnails(View view, java.util.List<View> found) {
        if (view.hasOnClickListeners()) found.add(view);
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) thumbnails(((android.view.ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /** galrilio_make_8x8 from the home screen to its editor: the first design, hard cover, the four photos picked. */
    private static GalriLioEditActivity toEditor(MainHomeActivity home) throws Exception {
        Activity pick = toPicker(home);
        RecyclerView grid = pick.findViewById(R.id.recyclerView);
        for (int i = 1; i <= 4; i++) {
            grid.scrollToPosition(i);
            GalriLioSteps.frame();
            GalriLioSteps.tap(grid, grid.findViewHolderForAdapterPosition(i).itemView);
            GalriLioSteps.frame();
        }
        pick.findViewById(R.id.btnNext).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        AppHost.follow(2000);
        AppHost.settle(3000);

        GalriLioEditActivity edit = AppHost.follow(20000);
        AppHost.settle(2000);
        return edit;
    }

    /** galrilio_make_8x8 from the home screen to its photo picker: the first design, hard cover. */
    private static Activity toPicker(MainHomeActivity home) throws Exception {
        GalriLioSteps.designs(home, "galrilio_make_8x8").getChildAt(0).findViewById(R.id.btnTheme).performClick();

        Activity option = AppHost.follow(2000);
        option.findViewById(R.id.layoutCoverHard).performClick();
        option.findViewById(R.id.btnMake).performClick();
        AppHost.follow(2000);
        AppHost.settle(3000);

        Activity pick = AppHost.follow(20000);
        AppHost.settle(2000);
        return pick;
    }
}
