package fenralix.app;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import app.model.BookmarkStore;
import app.upload.PermissionDialog;
import fenralix.app.photoprint.PhotoCache;
import fenralix.app.photoprint.PhotoGalleryActivity;

import photostore.PhotoStoreProvider;
import server.ShopServer;

/**
 * The host's part of a run, as a device and the shop give it: the server stand-in, the photo store under the
 * "media" authority, and the following of each screen that the app starts (the app's own classes do the rest).
 */
public final class AppHost {

    private AppHost() {
    }

    /** Starts the shop's server stand-in and registers the photo store (photos from DIR, else -Dphotos). */
    public static void start(File photos) throws Exception {
        if (photos != null) System.setProperty("photos", photos.getPath());
        try {
            ShopServer.start();
        } catch (BindException servedAlready) {
            // another Robolectric sandbox of this JVM (another graphics mode) serves already
        }
        Robolectric.setupContentProvider(PhotoStoreProvider.class, "media");
        // the app's process creates its manifest's providers as it starts (Robolectric: only on a first query)
        android.app.Application app = RuntimeEnvironment.getApplication();
        for (android.content.pm.ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(android.content.ContentProvider.class),
                    provider.authority);
        }
        // a new device: the gallery cache that the app's process keeps starts empty, as in a fresh process
        PhotoCache.albums.clear();
        PhotoCache.albumIds.clear();
        PhotoCache.items.clear();
        PhotoCache.itemIds.clear();
        PhotoGalleryActivity.latestId = -1;
        PhotoGalleryActivity.lastCount = 0;
        PhotoGalleryActivity.loadedCount = 0;
        PhotoGalleryActivity.cursor = null;
        BookmarkStore.bookmarks.clear(); // no photos picked yet
    }

    /** Writes a solid w x h JPEG of each colour into dir as the device's photos, each a minute newer than the one before (and than those dir holds); returns dir. */
    public static File photos(File dir, int w, int h, int... colours) throws Exception {
        int first = dir.list().length; // photos that dir holds already stay, older
        for (int i = 0; i < colours.length; i++) {
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(colours[i]);
            File photo = new File(dir, "photo" + (first + i) + ".jpg");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            photo.setLastModified(1600000000000L + (first + i) * 60000L); // the pickers list the newest first
        }
        return dir;
    }

    /** A device with the photos of DIR: the shop's server, the photo store, and the app started from the launcher to its home screen. */
    public static MainHomeActivity home(File photos) throws Exception {
        start(photos);
        return (MainHomeActivity) launch(screen -> { });
    }

    /** The device's clock shows today (Robolectric's starts near 1970). */
    public static void clockToToday() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /**
     * Robolectric's spinner calls its listener on every setSelection; a device calls it only when the selection
     * changes (so a listener that sets the same selection again doesn't loop). For @Config(shadows = ...).
     */
    @Implements(AbsSpinner.class)
    public static class SpinnerAsOnDevice extends ShadowAbsSpinner {
        @RealObject
        AbsSpinner spinner;

        @Implementation
        @Override
        protected void setSelection(int position) {
            boolean changed = spinner.getSelectedItemPosition() != position;
            reflector(SpinnerDirect.class, spinner).setSelection(position);
            if (changed && spinner.getOnItemSelectedListener() != null && spinner.getAdapter() != null) {
                spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, spinner.getAdapter().getItemId(position));
            }
        }

        @ForType(AbsSpinner.class)
        interface SpinnerDirect {
            @Direct
            void setSelection(int position);
        }
    }

    /** Runs the main looper and lets background tasks work for about ms milliseconds (the looper's clock keeps up). */
    public static void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            tick();
        } while (System.currentTimeMillis() < end);
        ShadowLooper.idleMainLooper();
    }

    /** 20 ms pass, on the wall clock and the main looper's: delayed messages (timers, animations) come due. */
    private static void tick() throws InterruptedException {
        Thread.sleep(20);
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    /** Waits up to ms for the app to start another screen, and returns its intent (null if none). */
    public static Intent nextStarted(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            tick();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null || System.currentTimeMillis() > end) return next;
        }
    }

    /** Builds and shows the screen that an intent the app started names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The settings name a Google account (Play services' sign-in stand-in signs it in) whose Drive holds the photos of the folder drive. */
    public static void googleAccount(String drive) {
        System.setProperty("sns.id", "108200000000000000001");
        System.setProperty("sns.name", "Jun Park");
        System.setProperty("sns.email", "jun@mail.example");
        System.setProperty("sns.photos", drive);
    }

    /** The settings name no SNS account again. */
    public static void noGoogleAccount() {
        for (String key : new String[]{"sns.id", "sns.name", "sns.email", "sns.photos"}) System.clearProperty(key);
    }

    /** A picker's Google Drive button (its sources' list open): the sign-in signs the settings' account in and the picker gets its answer. */
    public static void driveSignIn(Activity picker) throws Exception {
        picker.findViewById(R.id.btnSNSGoogle).performClick();
        fenralix.app.google.GoogleSignInActivity signIn = follow(fenralix.app.google.GoogleSignInActivity.class, 5000);
        answer(signIn, follow(2000));
        for (int i = 0; i < 100 && !signIn.isFinishing(); i++) settle(100);
        answer(picker, signIn);
    }

    /** Hands the result that a screen started for a result sets back to the screen that started it, as the system does. */
    public static void answer(Activity from, Activity started) {
        shadowOf(from).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    }

    /** Waits for the next screen the app starts and shows it. */
    public static <T extends Activity> T follow(long ms) throws Exception {
        Intent next;
        while ((next = nextStarted(ms)) != null && next.getComponent() == null) {
            System.out.println("(to the system: " + next + ")"); // a web page, the store, a share: not the app's
        }
        if (next == null) throw new AssertionError("no screen was started (last message: " + ShadowToast.getTextOfLatestToast() + ")");
        return open(next);
    }

    /** Opens the photo editor (screen) with the editor's button, turns the photo right and zooms in, saves, and hands the result back. */
    public static void turnAndZoom(Activity edit, int button, Class<? extends Activity> screen) throws Exception {
        edit.findViewById(button).performClick();
        Activity photo = screen.cast(follow(2000));
        settle(1000);
        photo.findViewById(R.id.btn_rotate_right).performClick();
        photo.findViewById(R.id.btn_zoomin).performClick();
        photo.findViewById(R.id.btn_save).performClick();
        answer(edit, photo);
        settle(1000);
    }

    /** Opens the editor's text input with its text button, passing the first use's guide, once its fonts are loaded. */
    public static fenralix.app.general.InputTextLandActivity textInput(Activity edit) throws Exception {
        edit.findViewById(R.id.btnTextWrite).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.imageClose).performClick();
        fenralix.app.general.InputTextLandActivity input = follow(2000);
        for (int wait = 0; input.editText == null && wait < 100; wait++) settle(100);
        return input;
    }

    /** Taps the third device photo of a one-photo picker's grid, and gives the path that the picker hands back. */
    public static String tapThirdPhoto(Activity gallery) throws Exception {
        androidx.recyclerview.widget.RecyclerView grid = gallery.findViewById(R.id.recyclerView);
        int third = -1;
        for (int p = 0, photos = 0; third < 0; p++) if (grid.getAdapter().getItemViewType(p) == 2 && ++photos == 3) third = p;
        tap(grid, grid.findViewHolderForAdapterPosition(third).itemView);
        settle(1000);
        return ((app.print.PhotoInfo) shadowOf(gallery).getResultIntent().getSerializableExtra("SelFile")).path;
    }

    /** Follows the started screens up to one of the given class, passing the help screens shown on the way. */
    public static <T extends Activity> T follow(Class<T> screen, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            Intent next = nextStarted(end - System.currentTimeMillis());
            if (next == null) break;
            if (next.getComponent() == null) continue; // a web page, the store, a share: not the app's
            Activity shown = open(next);
            if (screen.isInstance(shown)) return screen.cast(shown);
        }
        throw new AssertionError("no " + screen.getSimpleName() + " was started");
    }

    /** The screen built anew by the system, as when the phone is turned: the new instance that is then shown. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T turned(T shown) throws Exception {
        shown.recreate();
        settle(3000);
        for (Activity now : androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(androidx.test.runner.lifecycle.Stage.RESUMED)) {
            if (now.getClass() == shown.getClass() && now != shown) return (T) now;
        }
        throw new AssertionError("no new " + shown.getClass().getSimpleName() + " is shown");
    }

    /** The view id of the shown dialog, once one shows it (the app's tasks may take a while), waiting up to ms. */
    public static View inDialog(int id, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            settle(100);
            Dialog dialog = ShadowDialog.getLatestDialog();
            View view = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(id);
            if (view != null) return view;
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no such view in " + (dialog == null ? "no dialog" : dialog.getClass().getName()));
            }
        }
    }

    /** A person opens the home screen's menu with its menu button and presses the menu's button id. */
    public static void homeMenu(MainHomeActivity home, int button) throws InterruptedException {
        home.findViewById(R.id.iv_menu).performClick();
        FramesHost.clickInDialog(button, 2000);
    }

    /** A finger's tap on an item of a list that reads touches (not clicks): down and up at the item's centre. */
    public static void tap(View list, View item) {
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A finger's tap on a grid's shown cell at position. */
    public static void tap(ViewGroup grid, int position) {
        tap(grid, grid.getChildAt(position));
    }

    /**
     * Starts the app as from the launcher: LogoActivity, its first run's permission notice answered with its own
     * button and the system's permission requests allowed, as a person does; shows each screen to seen and
     * returns the screen that the start opens (null if the start stops at LogoActivity).
     */
    public static Activity launch(Consumer<Activity> seen) throws Exception {
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        seen.accept(logo);
        Dialog notice = ShadowDialog.getLatestDialog();
        if (notice instanceof PermissionDialog && notice.isShowing()) notice.findViewById(R.id.imageConfirm).performClick();
        long end = System.currentTimeMillis() + 60000;
        Intent next;
        while ((next = nextStarted(50)) == null || next.getComponent() == null) {
            if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                // the system's permission dialog, answered "allow"
                String[] asked = next.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
                Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[asked.length]);
                shadowOf(logo).receiveResult(next, Activity.RESULT_OK, answer);
            } else if (next != null) {
                System.out.println("(to the system: " + next + ")");
            }
            if (logo.isFinishing() || System.currentTimeMillis() > end) return null;
        }
        Activity screen = open(next);
        seen.accept(screen);
        return screen;
    }

    /**
     * A person taps the link of that id on the page that a web view shows (Robolectric's web view fetches nothing):
     * the page is fetched from its address, and the link's address handed to the screen's web view client, as the
     * web view does on a device.
     */
    public static void tapLink(android.webkit.WebView web, String id) throws Exception {
        String page;
        try (java.io.InputStream in = new java.net.URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
        java.util.regex.Matcher link = java.util.regex.Pattern.compile("id=\"" + id + "\" href=\"([^\"]*)\"").matcher(page);
        if (!link.find()) throw new AssertionError("no link " + id + " in " + page);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1).replace("&amp;", "&"));
    }

    /** Prints each visible view of a screen: id, type, text. */
    /** The cart's first line as the cart shows it: its name and its price ("name 1,000원"). */
    public static String cartLine(CartActivity cart) {
        View row = cart.listLayout.getChildAt(0);
        return ((TextView) row.findViewById(R.id.txtTitle)).getText() + " " + ((TextView) row.findViewById(R.id.txtPriceValue)).getText();
    }

    public static void printViews(Activity screen) {
        System.out.println("== " + screen.getClass().getName());
        printViews(screen.getWindow().getDecorView(), "");
    }

    /** Prints each visible view of a dialog: id, type, text. */
    public static void printViews(Dialog dialog) {
        System.out.println("== " + dialog.getClass().getName());
        printViews(dialog.getWindow().getDecorView(), "");
    }

    private static void printViews(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() == View.NO_ID ? "" : idName(view);
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + id + " " + view.getClass().getSimpleName() + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printViews(group.getChildAt(i), indent + "  ");
        }
    }

    static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException none) {
            return "#" + view.getId();
        }
    }

    /** Saves a PNG of a screen (needs NATIVE graphics to hold pixels). */
    public static void savePng(Activity screen, File png) throws Exception {
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
