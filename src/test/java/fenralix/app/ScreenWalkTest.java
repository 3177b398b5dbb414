/*
 * Drives one long walk through the app with the helpers below. Each step finds a control by id,
 * scrolls it into view and taps its centre through the root view. It then follows the started
 * activity or takes the latest dialog, and runs ScreenCheck on it. Started intents pile up in the
 * application's shadow, so back and clearStarted empty that queue before the next follow. The
 * WebViewLaidOut shadow, registered in the class's Config, gives web views a real frame, and
 * native graphics mode runs layout and drawing as on a device.
 */
package fenralix.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;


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
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

import com.google.firebase.messaging.RemoteMessage;
import fenralix.app.receiver.FcmIDService;

/**
 * A person's walk on a 360 x 740 dp phone from the launcher through the ways in of the first screen (home screen,
 * its toolbar's menu, messages and search, its bottom tabs, the menu's entries, sign-in, join, orders, questions,
 * settings, cart, delivery, payment and coupons): each screen and dialog has no control that is 0 px, off the
 * window or not reached by a touch at its centre, and each next step is a touch on a shown control.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp", shadows = ScreenWalkTest.WebViewLaidOut.class)
public class ScreenWalkTest {

    /**
     * Holds the folder of photos generated for the gallery.
     */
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
        // The push arrives after home is up, so the message box opened next has an entry to lay
        // out, with the payload's preview image and extra button.
        Robolectric.setupService(FcmIDService.class).onMessageReceived(new RemoteMessage(java.util.Collections.singletonMap(
                "notification", "{\"title\":\"Spring sale\",\"body\":\"20% off prints\",\"data\":{\"type\":\"1\",\"EffectiveDate\":\"2026/12/31\","
                + "\"previewImages\":{\"width\":400,\"height\":300,\"link\":\"https://app100.photoapp.example/sale.png\"},"
                + "\"extraButtons\":[{\"title\":\"보기\",\"action\":\"https://app100.photoapp.example/\"}]}}"), "m-1", null));
        // Each dialog is checked when shown and then closed by a touch on its own close control.
        touch(dialog(home, R.id.iv_messsage), R.id.iv_close);
        touch(home, R.id.iv_seach);
        usable(home);

        // the bottom tabs (signed out: contact asks to sign in)
        for (int tab : new int[] {R.id.iv_contact, R.id.iv_gift, R.id.cart_button}) back(visit(home, tab));
        touch(home, R.id.iv_home);
        usable(home);

        // the home menu's entries (MainHomeActivity.onCreate locks the drawer closed: its entries are reached from here)
        for (int entry : new int[] {R.id.dlg_home_menu_btLogin, R.id.dlg_home_menu_btRegister, R.id.dlg_home_menu_btDelivery,
                R.id.dlg_home_menu_btServiceCenter, R.id.dlg_home_menu_btSet, R.id.dlg_home_menu_btEvent,
                R.id.dlg_home_menu_btCart, R.id.dlg_home_menu_btCoupon}) {
            // A fresh menu dialog is opened and checked for each entry before that entry is
            // touched.
            back(visit(dialog(home, R.id.iv_menu), entry));
        }

        // join: the events page's join link
        WebViewActivity events = visit(home, R.id.iv_gift);
        ((WebViewActivity.JsBridge) shadowOf(events.webView).getJavascriptInterface("javascriptAccessor")).getClickData("member_registration");
        // follow by class waits up to 3000 ms for RegisterActivity itself.
        back(usable(AppHost.follow(RegisterActivity.class, 3000)));
        back(events);

        // signed in: orders, questions and their form, settings
        PaymentJobTest.joinAndSignIn(home, "walker01");
        usable(home);
        back(visit(dialog(home, R.id.iv_menu), R.id.dlg_home_menu_btDelivery));
        Activity questions = visit(dialog(home, R.id.iv_menu), R.id.dlg_home_menu_btServiceCenter);
        back(visit(questions, R.id.btnWrite));
        back(questions);
        back(visit(dialog(home, R.id.iv_menu), R.id.dlg_home_menu_btSet));

        // an order: cart, count, delivery form, payment, its coupons, pay screen, economic set; then its detail
        PaymentJobTest.putPrintInCart(12000, 4);
        CartActivity cart = visit(home, R.id.cart_button);
        // The first row's count dialog is checked, then dismissed without changing the count.
        dialog(cart.listLayout.getChildAt(0), R.id.btnCount).dismiss();
        touch(cart, R.id.chkAllSelect);
        touch(cart, R.id.btnOrder);
        // The delivery screen is awaited for up to 60000 ms, far longer than any other step.
        DeliveryInfoInputActivity delivery = usable(AppHost.follow(DeliveryInfoInputActivity.class, 60000));
        type(delivery, R.id.editName, "Han");
        type(delivery, R.id.editPhone1, "010");
        type(delivery, R.id.editPhone2, "2222");
        type(delivery, R.id.editPhone3, "3333");
        type(delivery, R.id.editAddressDetail, "101호");
        // The address is picked through PaymentJobTest's helper after the typed fields, and the
        // filled form is checked again before moving to payment.
        PaymentJobTest.pickAddress(delivery, "세종대로");
        CartPaymentActivity payment = visit(usable(delivery), R.id.btnPayInfo);
        // The first item's coupon link is tapped inside its own row, then the coupon screen is
        // checked and left.
        touch(payment.itemContainer.getChildAt(0), R.id.txtApplyCoupon);
        back(usable(AppHost.follow(3000)));
        touch(payment, R.id.imageParcel);
        PayMethodActivity pay = visit(payment, R.id.btnNext);
        back(visit(pay, R.id.btnEconomic));
        touch(pay, R.id.btnPay);
        AppHost.settle(2000);
        // Any screens started by the pay step are dropped, so the next follow finds the order
        // list.
        clearStarted();
        OrderListActivity orders = visit(dialog(home, R.id.iv_menu), R.id.dlg_home_menu_btDelivery);
        // FramesHost.row returns the list's first row as a View, which is touched like any other
        // control.
        View row = FramesHost.row(orders.listView, 0);
        touch(row);
        usable(AppHost.follow(3000));
    }

    /** The screen shown, settled: a person can see and touch each of its controls. */
    static <T extends Activity> T usable(T screen) {
        settle();
        List<String> faults = ScreenCheck.faults(screen);
        assertEquals(screen.getClass().getSimpleName(), new ArrayList<String>(), faults);
        return screen;
    }

    static Dialog usable(Dialog dialog) {
        settle();
        List<String> faults = ScreenCheck.faults(dialog);
        assertEquals(dialog.getClass().getSimpleName(), new ArrayList<String>(), faults);
        return dialog;
    }

    /** Touches the control id of a screen, and checks the screen it opens (after its loading). */
    static <T extends Activity> T visit(Object from, int id) throws Exception {
        touch(from, id);
        // Waits up to 3000 ms for the started activity; the extra settle lets its loading end
        // before the check.
        T next = AppHost.follow(3000);
        AppHost.settle(1000);
        return usable(next);
    }

    /** Touches the control id of a screen or view, and checks the dialog it shows. */
    static Dialog dialog(Object in, int id) {
        touch(in, id);
        // The latest dialog is taken to be the one this touch showed.
        return usable(ShadowDialog.getLatestDialog());
    }

    /** The back key; the screens it starts on its way out (home again) are not followed. */
    static void back(Activity screen) throws InterruptedException {
        // Calls onBackPressed directly rather than sending a key event.
        screen.onBackPressed();
        AppHost.settle(200);
        clearStarted();
    }

    static void clearStarted() {
        // Empties the application shadow's queue of started activities, so follow only sees later
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    static void type(Activity screen, int id, String text) {
        // Touching first focuses the field as a finger would; setText then fills it without key
        // events.
        touch(screen, id);
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** A finger's tap at the centre of the control id of a screen, dialog or view, scrolled to first as a finger would. */
    static void touch(Object in, int id) {
        View control = in instanceof Activity ? ((Activity) in).findViewById(id)
                : in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((View) in).findViewById(id);
        touch(control);
    }

    static void touch(View control) {
        // Asks the parents to scroll the whole control into view at once, before its location is
        // read.
        control.requestRectangleOnScreen(new Rect(0, 0, control.getWidth(), control.getHeight()), true);
        settle();
        int[] at = new int[2];
        control.getLocationInWindow(at);
        // The centre is taken from the location read after scrolling.
        float x = at[0] + control.getWidth() / 2f, y = at[1] + control.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Both events go to the root view, so whichever view actually lies under the point
        // receives them, and a covered control is not clicked.
        control.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 60 ms after the down.
        control.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /**
     * Wraps AppHost.settle(300) so helpers need not declare InterruptedException; an interrupt
     * fails the test.
     */
    static void settle() {
        try {
            AppHost.settle(300);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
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

        /**
         * Replaces WebView.setFrame with View's own through the reflector's direct call, so the
         * web view keeps left, top, right and bottom like any other view.
         */
        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            return reflector(ViewFrame.class, web).setFrame(left, top, right, bottom);
        }

        /**
         * A reflector interface on View whose Direct method reaches the real View.setFrame,
         * bypassing the shadow.
         */
        @ForType(View.class)
        interface ViewFrame {
            @Direct
            boolean setFrame(int left, int top, int right, int bottom);
        }
    }
}
