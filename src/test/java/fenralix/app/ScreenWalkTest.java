package fenralix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.google.firebase.messaging.RemoteMessage;
import fenralix.app.receiver.FcmIDService;

/**
 * A person's walk on a 360 x 740 dp phone from the launcher through the ways in of the first screen (home screen,
 * its toolbar's menu, messages and search, its bottom tabs, the drawer's entries, sign-in, join, orders, questions,
 * settings, cart, delivery, payment and coupons): each screen and dialog has no control that is 0 px, off the
 * window or not reached by a touch at its centre, and each next step is a touch on a shown control.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp", shadows = ScreenWalkTest.WebViewLaidOut.class)
public class ScreenWalkTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void everyWayInFromTheStartIsUsable() throws Exception {
        AppHost.start(AppHost.photos(temp.newFolder("photos"), 400, 300, Color.RED, Color.GREEN, Color.BLUE));
        MainHomeActivity home = (MainHomeActivity) AppHost.launch(screen -> { // the splash and its first run's notice, then home
            usable(screen);
            Dialog notice = ShadowDialog.getLatestDialog();
            if (notice != null && notice.isShowing()) usable(notice);
        });

        // the toolbar: menu, messages (one pushed, as the push host hands it over), search
        touch(dialog(home, R.id.iv_menu), R.id.dlg_home_menu_ibtClose);
        Robolectric.setupService(FcmIDService.class).onMessageReceived(new RemoteMessage(java.util.Collections.singletonMap(
                "notification", "{\"title\":\"Spring sale\",\"body\":\"20% off prints\",\"data\":{\"type\":\"1\",\"EffectiveDate\":\"2026/12/31\","
                + "\"previewImages\":{\"width\":400,\"height\":300,\"link\":\"https://app100.photoapp.example/sale.png\"},"
                + "\"extraButtons\":[{\"title\":\"보기\",\"action\":\"https://app100.photoapp.example/\"}]}}"), "m-1", null));
        touch(dialog(home, R.id.iv_messsage), R.id.iv_close);
        touch(home, R.id.iv_seach);
        usable(home);

        // the bottom tabs (signed out: contact asks to sign in)
        for (int tab : new int[] {R.id.iv_contact, R.id.iv_gift, R.id.cart_button}) back(visit(home, tab));
        touch(home, R.id.iv_home);
        usable(home);

        // the drawer: MainHomeActivity.onCreate locks it closed, so a swipe from the left edge leaves it shut (the home
        // menu's buttons open its entries); it is opened as the code's own openDrawer would, and its entries touched
        swipeFromLeftEdge(home);
        assertFalse(home.drawerLayout.isDrawerOpen(GravityCompat.START));
        home.drawerLayout.openDrawer(GravityCompat.START, false);
        drawerUsable(home);
        for (int entry : new int[] {R.id.layoutMenuCommonLogin, R.id.layoutMenuSignup, R.id.p1_Notice, R.id.p2_Delivery,
                R.id.p4_Question, R.id.p5_SNS, R.id.p8_Event, R.id.p10_Cart, R.id.p13_Coupon}) {
            back(visit(home, entry));
        }
        home.drawerLayout.closeDrawer(GravityCompat.START, false);

        // join: the events page's join link
        WebViewActivity events = visit(home, R.id.iv_gift);
        ((WebViewActivity.JsBridge) shadowOf(events.webView).getJavascriptInterface("javascriptAccessor")).getClickData("member_registration");
        back(usable(AppHost.follow(RegisterActivity.class, 3000)));
        back(events);

        // signed in: orders, questions and their form, settings
        PaymentJobTest.joinAndSignIn(home, "walker01");
        usable(home);
        home.drawerLayout.openDrawer(GravityCompat.START, false);
        back(visit(home, R.id.p2_Delivery));
        Activity questions = visit(home, R.id.p4_Question);
        back(visit(questions, R.id.btnWrite));
        back(questions);
        back(visit(home, R.id.p5_SNS));
        home.drawerLayout.closeDrawer(GravityCompat.START, false);

        // an order: cart, count, delivery form, payment, its coupons, pay screen, economic set; then its detail
        PaymentJobTest.putPrintInCart(12000, 4);
        CartActivity cart = visit(home, R.id.cart_button);
        dialog(cart.listLayout.getChildAt(0), R.id.btnCount).dismiss();
        touch(cart, R.id.chkAllSelect);
        touch(cart, R.id.btnOrder);
        DeliveryInfoInputActivity delivery = usable(AppHost.follow(DeliveryInfoInputActivity.class, 60000));
        type(delivery, R.id.editName, "Han");
        type(delivery, R.id.editPhone1, "010");
        type(delivery, R.id.editPhone2, "2222");
        type(delivery, R.id.editPhone3, "3333");
        type(delivery, R.id.editAddressDetail, "101호");
        PaymentJobTest.pickAddress(delivery, "세종대로");
        CartPaymentActivity payment = visit(usable(delivery), R.id.btnPayInfo);
        touch(payment.itemContainer.getChildAt(0), R.id.txtApplyCoupon);
        back(usable(AppHost.follow(3000)));
        touch(payment, R.id.imageParcel);
        PayMethodActivity pay = visit(payment, R.id.btnNext);
        back(visit(pay, R.id.btnEconomic));
        touch(pay, R.id.btnPay);
        AppHost.settle(2000);
        clearStarted();
        home.drawerLayout.openDrawer(GravityCompat.START, false);
        OrderListActivity orders = visit(home, R.id.p2_Delivery);
        View row = FramesHost.row(orders.listView, 0);
        touch(row, row);
        usable(AppHost.follow(3000));
    }

    /** The screen shown, settled: a person can see and touch each of its controls. */
    static <T extends Activity> T usable(T screen) {
        settle();
        List<String> faults = ScreenCheck.faults(screen);
        faults.addAll(offWindow(screen.getWindow().getDecorView()));
        assertEquals(screen.getClass().getSimpleName(), new ArrayList<String>(), faults);
        return screen;
    }

    /** The open drawer's controls usable (the home screen's own under it are covered, as on a device). */
    static void drawerUsable(MainHomeActivity home) {
        settle();
        View content = home.findViewById(R.id.content);
        List<String> faults = ScreenCheck.faults(home);
        faults.removeIf(fault -> fault.endsWith("not reached by a touch at its centre") && within(home, fault.split(" ")[0], content));
        assertEquals("the drawer", new ArrayList<String>(), faults);
    }

    static boolean within(Activity screen, String idName, View group) {
        View view = screen.findViewById(screen.getResources().getIdentifier(idName, "id", screen.getPackageName()));
        for (; view != null; view = view.getParent() instanceof View ? (View) view.getParent() : null) if (view == group) return true;
        return false;
    }

    static Dialog usable(Dialog dialog) {
        settle();
        List<String> faults = ScreenCheck.faults(dialog);
        faults.addAll(offWindow(dialog.getWindow().getDecorView()));
        assertEquals(dialog.getClass().getSimpleName(), new ArrayList<String>(), faults);
        return dialog;
    }

    /** Touches the control id of a screen, and checks the screen it opens (after its loading). */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T visit(Activity from, int id) throws Exception {
        touch(from, id);
        T next = AppHost.follow(3000);
        AppHost.settle(1000);
        return usable(next);
    }

    /** Touches the control id of a screen or view, and checks the dialog it shows. */
    static Dialog dialog(Object in, int id) {
        touch(in, id);
        return usable(ShadowDialog.getLatestDialog());
    }

    /** The back key; the screens it starts on its way out (home again) are not followed. */
    static void back(Activity screen) throws InterruptedException {
        screen.onBackPressed();
        AppHost.settle(200);
        clearStarted();
    }

    static void clearStarted() {
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    static void type(Activity screen, int id, String text) {
        touch(screen, id);
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** A finger's tap at the centre of the control id of a screen, dialog or view, scrolled to first as a finger would. */
    static void touch(Object in, int id) {
        View control = in instanceof Activity ? ((Activity) in).findViewById(id)
                : in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((View) in).findViewById(id);
        touch(control.getRootView(), control);
    }

    static void touch(View root, View control) {
        control.requestRectangleOnScreen(new Rect(0, 0, control.getWidth(), control.getHeight()), true);
        settle();
        int[] at = new int[2];
        control.getLocationInWindow(at);
        float x = at[0] + control.getWidth() / 2f, y = at[1] + control.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        root.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** A finger drawn from the screen's left edge to its middle. */
    static void swipeFromLeftEdge(Activity screen) throws InterruptedException {
        View root = screen.getWindow().getDecorView();
        float x = 2, y = root.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (; x < root.getWidth() / 2f; x += 16) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        }
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        AppHost.settle(500);
    }

    static void settle() {
        try {
            AppHost.settle(300);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Shown views that lie wholly past the window's bottom or right edge (0 px ones too), outside any scrolling list. */
    static List<String> offWindow(View root) {
        List<String> faults = new ArrayList<>();
        offWindow(root, root.getWidth(), root.getHeight(), faults);
        return faults;
    }

    private static void offWindow(View view, int width, int height, List<String> faults) {
        if (view.getVisibility() != View.VISIBLE) return;
        int[] at = new int[2];
        view.getLocationInWindow(at);
        if ((view.getId() != View.NO_ID || view.hasOnClickListeners()) && (at[1] >= height || at[0] >= width)) {
            String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + " ";
            faults.add(name + view.getClass().getSimpleName() + ": off the window at " + at[0] + "," + at[1]);
        }
        boolean scrolls = view instanceof ScrollView || view instanceof AbsListView || view instanceof RecyclerView
                || view instanceof androidx.core.widget.NestedScrollView || view instanceof android.widget.HorizontalScrollView;
        if (!(view instanceof ViewGroup) || scrolls) return; // a finger scrolls a list's rows in
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) offWindow(((ViewGroup) view).getChildAt(i), width, height, faults);
    }

    /**
     * The web view laid out as on a device: Robolectric's WebView hands setFrame to its stand-in provider, which
     * keeps no frame, so every web view stays 0 x 0 at 0,0 whatever room its layout gives it; here it keeps the
     * frame its parent lays it out in (View's own setFrame), as the device's WebView does.
     */
    @Implements(WebView.class)
    public static class WebViewLaidOut extends ShadowWebView {
        @RealObject
        WebView web;

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            return reflector(ViewFrame.class, web).setFrame(left, top, right, bottom);
        }

        @ForType(View.class)
        interface ViewFrame {
            @Direct
            boolean setFrame(int left, int top, int right, int bottom);
        }
    }
}
