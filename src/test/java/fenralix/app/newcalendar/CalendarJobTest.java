package fenralix.app.newcalendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.File;
import java.net.URI;
import java.time.YearMonth;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import app.calendar.ui.CalendarProject;
import app.model.BookmarkStore;
import app.render.StoragePaths;
import app.upload.LabeledConfirmDialog;
import fenralix.app.AppHost;
import fenralix.app.AppRunner;
import fenralix.app.CartActivity;
import fenralix.app.MainHomeActivity;
import fenralix.app.OrderedUpload;
import fenralix.app.R;
import fenralix.app.WebViewActivity;
import fenralix.app.calendar.CalPhotoSelectMainActivity;
import fenralix.app.calendar.CalendarCoverActivity;
import fenralix.app.calendar.CalendarSelectLargeActivity;
import fenralix.app.gallery.GalleryHelpActivity;
import fenralix.app.newcalendar.newcalendar_s8.CalendarS8_DesignSelectActivity;
import fenralix.app.newcalendar.newcalendar_s8.CalendarS8_OptionSelectActivity;
import fenralix.app.FramesHost;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppHost.SpinnerAsOnDevice.class)
public class CalendarJobTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void newCalendarGoesToTheCart() throws Exception {
        MainHomeActivity home = start(13);
        photosEditAndSave(editor(photos(home, "calendar_make_8x6")), 26);
    }

    /** A portrait size, one page a month: its own make and edit screens; a month's other layout reaches the order. */
    @Test
    public void newPortraitCalendarGoesToTheCart() throws Exception {
        MainHomeActivity home = start(13);
        Activity edit = editor(photos(home, "calendar_make_6x8"));
        edit.findViewById(R.id.btnGoNextPage).performClick();
        AppHost.settle(1000);
        edit.findViewById(R.id.layoutChangeMenu).performClick();
        edit.findViewById(R.id.layoutLayoutChange).performClick();
        AppHost.settle(2000);
        app.calendar.PortraitLayoutChangeDialog layouts = (app.calendar.PortraitLayoutChangeDialog) ShadowDialog.getLatestDialog();
        pick(layouts.layoutList, "plain_month_S.xml", v -> layouts.categoryData.categories.get(tag(v, 1)).layouts.get(tag(v, 2)).fileName);
        assertEquals("150,150,800,1200", frame(photosEditAndSave(edit, 14), 1));
    }

    /**
     * The option screen starts at the shop's default start month (next January) and prices the paper and size
     * chosen from the shop's price list: matte adds its surcharge to the sale price; the larger desk size is product 22.
     */
    @Test
    public void optionScreenPricesThePaperAndSize() throws Exception {
        MainHomeActivity home = start(0);
        CalendarOptionSelectActivity options = options(home, "calendar_make_8x6");
        assertEquals((YearMonth.now().getYear() + 1) + "년 1월", text(options, R.id.txtStartYearMonth));
        assertEquals("9,600원", text(options, R.id.txtDiscountPrice));
        options.findViewById(R.id.txtPaper).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.radioButton0).performClick();
        AppHost.settle(100);
        assertEquals("11,600원", text(options, R.id.txtDiscountPrice));
        options.findViewById(R.id.txtProductType).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.radioButton1).performClick();
        AppHost.settle(100);
        assertEquals(22, options.product);
        assertEquals("29.4x21cm", text(options, R.id.txtSizeCm));
        assertEquals("14,000원", text(options, R.id.txtDiscountPrice));
    }

    /**
     * The shop's files out of reach (the network gone) while the design update runs: the update says it failed and
     * goes back to the design list, and keeps no design version, so the next update fetches the files again.
     */
    @Test
    public void aFailedDesignDownloadIsShownAndKeepsNoVersion() throws Exception {
        MainHomeActivity home = start(0);
        options(home, "calendar_make_8x6").findViewById(R.id.btnMake).performClick();
        failedUpdateReturnsTo(CalendarDesignSelectActivity.class, tmp.newFolder("unreachable"));
        for (String key : RuntimeEnvironment.getApplication().getSharedPreferences("fenralix_photo", 0).getAll().keySet()) {
            assertFalse(key, key.startsWith("CalendarBackgroundVersion_"));
        }
    }

    /** The design update started, run while the shop serves only shop's files: it goes back to screen, saying it failed. */
    public static void failedUpdateReturnsTo(Class<?> screen, File shop) throws Exception {
        String files = System.getProperty("shop.files");
        System.setProperty("shop.files", shop.getPath());
        try {
            AppHost.follow(2000);
            assertEquals(screen.getName(), AppHost.nextStarted(20000).getComponent().getClassName());
        } finally {
            System.setProperty("shop.files", files);
        }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("디자인 업데이트에 실패하였습니다."));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * The photo screen keeps to the calendar's photo frames: a photo past the frame count is refused with a
     * message, and going on with empty frames asks first (and stays until the answer).
     */
    @Test
    public void photoChoiceKeepsToTheFrameCount() throws Exception {
        MainHomeActivity home = start(14);
        CalendarSelectImageActivity photos = photos(home, "calendar_make_8x6");
        closeGalleryHelp();
        assertEquals(13, photos.maxPhotoCount);
        for (int i = 0; i < photos.gridItems.size(); i++) {
            if (photos.gridItems.get(i).type == 2) tap(photos.photoRecyclerView, i);
        }
        assertEquals(13, BookmarkStore.bookmarks.size());
        assertEquals("13장의 사진을 선택해 주십시오.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtContent)).getText().toString());
        tap(photos.photoRecyclerView, 1); // a tap on a chosen photo takes it out again
        assertEquals(12, BookmarkStore.bookmarks.size());
        photos.findViewById(R.id.btnNext).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof LabeledConfirmDialog);
        assertNull(AppHost.nextStarted(500));
    }

    /** Select All on the desk calendar (two months a gallery page) puts every photo in a frame of its own. */
    @Test
    public void selectAllFillsEveryFrame() throws Exception {
        MainHomeActivity home = start(13);
        CalendarSelectImageActivity photos = photos(home, "calendar_make_8x6");
        closeGalleryHelp();
        photos.findViewById(R.id.btnAllSelect).performClick();
        AppHost.settle(1000);
        java.util.Set<String> cells = new java.util.HashSet<>();
        for (BookmarkStore.Bookmark chosen : BookmarkStore.bookmarks) cells.add(chosen.positionX + "," + chosen.positionY);
        assertEquals(13, cells.size());
    }

    /** A text box added on the cover and left with the back key is taken away again; the cover's own boxes stay. */
    @Test
    public void textInputLeftTakesTheNewBoxAway() throws Exception {
        MainHomeActivity home = start(13);
        Activity edit = editor(photos(home, "calendar_make_6x8"));
        int boxes = pages(edit).get(0).textFrames.size();
        edit.findViewById(R.id.btnTextWrite).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.imageClose).performClick();
        Activity input = AppHost.follow(2000);
        assertEquals(boxes + 1, pages(edit).get(0).textFrames.size());
        input.onBackPressed();
        AppHost.answer(edit, input);
        AppHost.settle(1000);
        assertEquals(boxes, pages(edit).get(0).textFrames.size());
    }

    /** The edit screen built anew, as when the phone is turned: each page shows its own page. */
    @Test
    public void turnedEditorKeepsItsPages() throws Exception {
        MainHomeActivity home = start(13);
        Activity turned = AppHost.turned(editor(photos(home, "calendar_make_8x6")));
        java.util.Set<Integer> shown = new java.util.HashSet<>();
        for (androidx.fragment.app.Fragment each : ((androidx.fragment.app.FragmentActivity) turned).getSupportFragmentManager().getFragments()) {
            if (!(each instanceof CalendarPageFragment)) continue;
            assertEquals(pages(turned).get(((CalendarPageFragment) each).pageIndex), ((CalendarPageFragment) each).page);
            shown.add(((CalendarPageFragment) each).pageIndex);
        }
        assertEquals(java.util.Set.of(0, 1), shown);
    }

    /**
     * The text typed on the cover, the photo put in its frame, the first month's photo turned and zoomed in its
     * editor, and a page's other background, design and layout picked in their dialogs, each in the uploaded order's pages.
     */
    @Test
    public void editorChangesReachTheOrder() throws Exception {
        MainHomeActivity home = start(13);
        Activity edit = editor(photos(home, "calendar_make_8x6"));
        int boxes = pages(edit).get(0).textFrames.size();
        fenralix.app.general.InputTextLandActivity input = AppHost.textInput(edit);
        ((android.widget.EditText) input.findViewById(R.id.editText)).setText("Our year");
        input.findViewById(R.id.ivTextColor4).performClick();
        input.findViewById(R.id.sizePlus).performClick();
        input.findViewById(R.id.btnApply).performClick();
        AppHost.answer(edit, input);
        AppHost.settle(1000);
        CalendarPage.TextFrame box = pages(edit).get(0).textFrames.get(boxes);
        assertEquals("Our year", box.text);

        edit.findViewById(R.id.btnPhotoChange).performClick();
        fenralix.app.general.LandOnePhotoSelectActivity gallery = AppHost.follow(2000);
        AppHost.settle(3000);
        String chosen = AppHost.tapThirdPhoto(gallery);
        AppHost.answer(edit, gallery);
        AppHost.settle(1000);
        assertEquals(chosen, pages(edit).get(0).photos.get(0).filePath);

        edit.findViewById(R.id.btnGoNextPage).performClick();
        AppHost.settle(1000);
        AppHost.turnAndZoom(edit, R.id.btnPhotoEdit, CalendarPhotoEditActivity.class);
        assertEquals(90, pages(edit).get(1).photos.get(0).exifRotation);

        // the first month's second page: the other background (background dialog)
        edit.findViewById(R.id.btnGoNextPage).performClick();
        AppHost.settle(1000);
        edit.findViewById(R.id.btnBackgroundChange).performClick();
        AppHost.settle(1000);
        BackgroundChangeDialog backgrounds = (BackgroundChangeDialog) ShadowDialog.getLatestDialog();
        pick(backgrounds.listLayout, "plain_month.xml", v -> backgrounds.categoryPages.get(tag(v, 1)).get(tag(v, 2)).pages.get(tag(v, 3)).thumbFile);
        // the second month's photo page: the other design (design dialog)
        edit.findViewById(R.id.btnGoNextPage).performClick();
        AppHost.settle(1000);
        edit.findViewById(R.id.btnDesign).performClick();
        AppHost.settle(1000);
        LayoutChangeDialog designDialog = (LayoutChangeDialog) ShadowDialog.getLatestDialog();
        pick(designDialog.listLayout, "plain", v -> designDialog.itemsByCategory.get(tag(v, 1)).get(tag(v, 2)).backgroundFile);
        // the third month's photo page: the other one-photo layout (layout dialog)
        for (int turn = 0; turn < 2; turn++) {
            edit.findViewById(R.id.btnGoNextPage).performClick();
            AppHost.settle(1000);
        }
        edit.findViewById(R.id.btnLayout).performClick();
        AppHost.settle(2000);
        app.calendar.ui.LayoutChangeDialog layouts = (app.calendar.ui.LayoutChangeDialog) ShadowDialog.getLatestDialog();
        pick(layouts.listLayout, "plain_month_A.xml", v -> layouts.layoutInfo.groups.get(tag(v, 1)).items.get(tag(v, 2)).xml);

        CartActivity cart = save(edit);
        OrderedUpload.order(cart);
        Document order = OrderedUpload.orderXml(cart);
        Element cover = (Element) order.getElementsByTagName("page").item(0);
        // the typed box: its text, colour and size
        Element text = (Element) ((Element) cover.getElementsByTagName("textFrame").item(boxes)).getElementsByTagName("text").item(0);
        assertEquals("Our year", text.getTextContent());
        assertTrue(text.getAttribute("style"), text.getAttribute("style").contains("color:rgb(255,0,0);font-size:" + box.fontSize + ";"));
        // the chosen photo, sent as the cover's photo
        Element image = (Element) ((Element) cover.getElementsByTagName("imageFrame").item(0)).getElementsByTagName("image").item(0);
        assertEquals("pp_0000.jpg", image.getAttribute("filename"));
        File sent = new File(new File(new URI(order.getDocumentURI())).getParentFile(), "pp_0000.jpg");
        assertArrayEquals(java.nio.file.Files.readAllBytes(new File(chosen).toPath()), java.nio.file.Files.readAllBytes(sent.toPath()));
        // the first month's photo: turned, and zoomed in (larger than its frame, reaching past each side)
        Element frame = (Element) ((Element) order.getElementsByTagName("page").item(1)).getElementsByTagName("imageFrame").item(0);
        Element turned = (Element) frame.getElementsByTagName("image").item(0);
        assertEquals("rotate90", turned.getAttribute("rotate-flip"));
        float x = Float.parseFloat(turned.getAttribute("x")), y = Float.parseFloat(turned.getAttribute("y"));
        assertTrue(x < Float.parseFloat(frame.getAttribute("x")) && y < Float.parseFloat(frame.getAttribute("y")));
        assertTrue(x + Float.parseFloat(turned.getAttribute("width")) > Float.parseFloat(frame.getAttribute("x")) + Float.parseFloat(frame.getAttribute("width")));
        assertTrue(y + Float.parseFloat(turned.getAttribute("height")) > Float.parseFloat(frame.getAttribute("y")) + Float.parseFloat(frame.getAttribute("height")));
        // the background changed alone; the design's background and photo frame; the layout's photo frame
        assertEquals("plain_month_thumb.jpg", background(order, 2));
        assertEquals("plain_month_thumb.jpg", background(order, 3));
        assertEquals("simple_month_thumb.jpg", background(order, 5));
        assertEquals("150,150,1200,900", frame(order, 3));
        assertEquals("150,150,1200,900", frame(order, 5));
    }

    /** The first photo frame of the order's page: x, y, width, height, rounded. */
    private static String frame(Document order, int page) {
        Element frame = (Element) ((Element) order.getElementsByTagName("page").item(page)).getElementsByTagName("imageFrame").item(0);
        StringBuilder box = new StringBuilder();
        for (String side : new String[] {"x", "y", "width", "height"}) box.append(box.length() > 0 ? "," : "").append(Math.round(Float.parseFloat(frame.getAttribute(side))));
        return box.toString();
    }

    /** The background picture's file of the order's page. */
    private static String background(Document order, int page) {
        org.w3c.dom.NodeList images = ((Element) order.getElementsByTagName("page").item(page)).getElementsByTagName("image");
        for (int i = 0; i < images.getLength(); i++) {
            if (((Element) images.item(i)).getAttribute("src").equals("res:background")) return ((Element) images.item(i)).getAttribute("filename");
        }
        return null;
    }

    private static int tag(android.view.View view, int n) {
        return (Integer) view.getTag(n == 1 ? R.string.KEY_PARAM_1 : n == 2 ? R.string.KEY_PARAM_2 : R.string.KEY_PARAM_3);
    }

    /** Taps the dialog list's picture whose item names the file, and lets the editor take it. */
    private static void pick(android.view.ViewGroup list, String file, java.util.function.Function<android.view.View, String> item) throws Exception {
        java.util.ArrayDeque<android.view.View> views = new java.util.ArrayDeque<>(java.util.List.of(list));
        while (!views.isEmpty()) {
            android.view.View view = views.pop();
            if (view instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) views.add(((android.view.ViewGroup) view).getChildAt(i));
            } else if (view.getTag(R.string.KEY_PARAM_1) != null && file.equals(item.apply(view))) {
                view.performClick();
                AppHost.settle(3000);
                return;
            }
        }
        throw new AssertionError("no " + file + " offered");
    }

    /** The make screen left with back and its yes while it still loads: the design choice shows, and no editor over it. */
    @Test
    public void makeScreenLeftWhileLoadingOpensNoEditor() throws Exception {
        MainHomeActivity home = start(13);
        CalendarSelectImageActivity photos = photos(home, "calendar_make_8x6");
        closeGalleryHelp();
        for (int i = 0; i < photos.gridItems.size(); i++) {
            if (photos.gridItems.get(i).type == 2) tap(photos.photoRecyclerView, i);
        }
        photos.findViewById(R.id.btnNext).performClick();
        fenralix.app.newcalendar.newcalendar_s8.CalendarS8_MakeProductLandscapeActivity make = AppHost.follow(20000);
        make.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        assertEquals(CalendarS8_DesignSelectActivity.class.getName(), AppHost.nextStarted(2000).getComponent().getClassName());
        for (int wait = 0; make.loadTask.getStatus() != android.os.AsyncTask.Status.FINISHED && wait < 300; wait++) AppHost.settle(100);
        assertNull(AppHost.nextStarted(1000));
    }

    @Test
    public void s8CalendarGoesToTheCart() throws Exception {
        MainHomeActivity home = start(13);
        s8Options(home).findViewById(R.id.btnMake).performClick();
        AppHost.follow(2000);
        photosEditAndSave(editor(AppHost.follow(20000)), 26);
    }

    /** The S8 8x6 calendar's first design, chosen from the menu: its option screen. */
    private static CalendarS8_OptionSelectActivity s8Options(MainHomeActivity home) throws Exception {
        home.new WebAppBridge().getClickData("calendar_s8_make_8x6");
        CalendarS8_DesignSelectActivity designs = AppHost.follow(2000);
        AppHost.settle(3000);
        FramesHost.row(designs.listView, 0).findViewById(R.id.btnTheme).performClick();
        CalendarS8_OptionSelectActivity options = AppHost.follow(2000);
        AppHost.settle(2000);
        return options;
    }

    /** The S8 calendar's design update with the shop's files out of reach: it says it failed and keeps no design version. */
    @Test
    public void aFailedS8DesignDownloadIsShownAndKeepsNoVersion() throws Exception {
        MainHomeActivity home = start(0);
        s8Options(home).findViewById(R.id.btnMake).performClick();
        failedUpdateReturnsTo(CalendarS8_DesignSelectActivity.class, tmp.newFolder("unreachable"));
        for (String key : RuntimeEnvironment.getApplication().getSharedPreferences("fenralix_photo", 0).getAll().keySet()) {
            assertFalse(key, key.startsWith("CalendarBackgroundVersion_"));
        }
    }

    @Test
    public void oldCalendarTakesItsPhotosToTheCover() throws Exception {
        start(16);
        Intent page = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("TITLE", "").putExtra("URL", "https://app.photobook.example/service/main/main.asp");
        WebViewActivity web = AppHost.open(page);
        web.new JsBridge().getClickData("calendar_make");
        CalendarSelectLargeActivity products = AppHost.follow(2000);
        AppHost.settle(1000);
        products.findViewById(R.id.btnGoEdit).performClick();
        Intent pick = AppHost.nextStarted(2000);
        CalPhotoSelectMainActivity photos = AppHost.open(pick);
        AppHost.settle(2000);
        photos.galleryListLayout.getChildAt(0).performClick(); // the folder of the photos
        photos.findViewById(R.id.btnAllSelect).performClick();
        AppHost.settle(500);
        photos.findViewById(R.id.btnNext).performClick();
        AppHost.answer(products, photos);
        // the cover screen takes the mini calendar with the sixteen photos in the order picked
        CalendarCoverActivity cover = AppHost.follow(2000);
        assertEquals(16, cover.calendar.pages.size());
        assertEquals(33, cover.calendar.version);
    }

    /**
     * From the editor on: saves and opens the cart, orders; checks the pages and their photos, the cart's line,
     * the cover preview that the cart shows and the uploaded order, which it returns.
     */
    private static Document photosEditAndSave(Activity edit, int pageCount) throws Exception {
        Vector<CalendarPage> pages = pages(edit);
        // cover, the month pages, closing page; a photo in the cover's frame and in the last month's
        assertEquals(pageCount, pages.size());
        assertNotNull(pages.get(0).photos.get(0));
        assertNotNull(pages.get(pageCount - 3).photos.get(0));
        CartActivity cart = save(edit);
        assertEquals(1, cart.items.size());
        assertEquals(9, cart.items.get(0).productType);
        assertTrue(cart.items.get(0).width > 0);
        // the cover's preview that the cart shows: rendered from the cover page with its photo
        long createdAt = ((CalendarProject) edit.getIntent().getSerializableExtra("Calendar")).createdAt;
        assertNotNull(BitmapFactory.decodeFile(StoragePaths.photobookPath + createdAt + ".png"));
        // ordered: the calendar's order XML (a page for each page) and its photos on the server, the row uploaded
        OrderedUpload.order(cart);
        Document order = OrderedUpload.orderXml(cart);
        File folder = new File(new URI(order.getDocumentURI())).getParentFile();
        assertEquals(pageCount, order.getElementsByTagName("page").getLength());
        Element cover = (Element) order.getElementsByTagName("page").item(0);
        assertEquals("cover", cover.getAttribute("type"));
        Element image = (Element) ((Element) cover.getElementsByTagName("imageFrame").item(0)).getElementsByTagName("image").item(0);
        assertEquals("pp_0000.jpg", image.getAttribute("filename"));
        assertEquals(1600, BitmapFactory.decodeFile(new File(folder, "pp_0000.jpg").getPath()).getWidth());
        return order;
    }

    /** From the photo screen: closes the gallery help, taps every photo and goes on to the editor. */
    /** From the home menu's code, the first design listed and its option screen's make, to the photo screen. */
    private static CalendarSelectImageActivity photos(MainHomeActivity home, String code) throws Exception {
        options(home, code).findViewById(R.id.btnMake).performClick();
        AppHost.follow(2000);
        return AppHost.follow(20000);
    }

    /** From the home menu's code to the option screen of the first design listed. */
    private static CalendarOptionSelectActivity options(MainHomeActivity home, String code) throws Exception {
        home.new WebAppBridge().getClickData(code);
        CalendarDesignSelectActivity designs = AppHost.follow(2000);
        AppHost.settle(3000);
        FramesHost.row(designs.listView, 0).findViewById(R.id.btnTheme).performClick();
        return AppHost.follow(2000);
    }

    private static Activity editor(CalendarSelectImageActivity photos) throws Exception {
        closeGalleryHelp();
        for (int i = 0; i < photos.gridItems.size(); i++) {
            if (photos.gridItems.get(i).type == 2) tap(photos.photoRecyclerView, i);
        }
        photos.findViewById(R.id.btnNext).performClick();
        AppHost.follow(20000);
        Activity edit = AppHost.follow(30000);
        AppHost.settle(2000);
        return edit;
    }

    /** On the photo screen: the gallery help that it opens, closed. */
    private static void closeGalleryHelp() throws Exception {
        AppHost.settle(1000);
        GalleryHelpActivity help = AppHost.follow(2000);
        help.findViewById(R.id.btnClose).performClick();
    }

    /** The pages of the edit screen (portrait or landscape). */
    private static Vector<CalendarPage> pages(Activity edit) {
        return edit instanceof CalendarEditActivity ? CalendarEditActivity.pages : CalendarEditLandscapeActivity.pages;
    }

    /** Saves the calendar from its edit screen and goes on to the cart. */
    private static CartActivity save(Activity edit) throws Exception {
        edit.findViewById(R.id.btnSave).performClick();
        AppHost.settle(3000);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirm).performClick();
        return AppHost.follow(3000);
    }

    /** A finger's tap on the list's row at position (scrolled into view first). */
    private static void tap(RecyclerView list, int position) throws Exception {
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        AppHost.tap(list, list.findViewHolderForAdapterPosition(position).itemView);
        AppHost.settle(50);
    }

    /** The photo store's photos and the app started to its home screen. */
    private MainHomeActivity start(int photoCount) throws Exception {
        int[] colours = new int[photoCount];
        for (int i = 0; i < photoCount; i++) colours[i] = Color.rgb(40 + i * 15, 120, 200 - i * 10);
        return AppHost.home(AppHost.photos(tmp.newFolder("photos"), 1600, 1200, colours));
    }
}
