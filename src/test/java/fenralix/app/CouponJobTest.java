/*
 * Follows coupons from registration to payment. register enters codes through the coupon web
 * page's own form, and orderToPayment reaches the payment screen. apply picks a coupon on
 * CouponApplyActivity and hands its result back to the payment screen by hand. joinAndSignIn must
 * come before register, since register acts for the signed-in member.
 */
package fenralix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.net.URL;

@RunWith(AppRunner.class)
public class CouponJobTest {

    /** Coupons registered on the coupon page (home menu) are offered on the payment screen and, applied to the print, take their amount off (the 10% coupon 10% of its price); the pay screen's economic set offers the print coupon too. */
    @Test
    public void registeredCouponAppliesAtPayment() throws Exception {
        AppHost.start(null);
        MainHomeActivity home = SignInJobTest.home();
        PaymentJobTest.joinAndSignIn(home, "coupon01");
        register(home, "PRINT1000", "WELCOME10");

        CartPaymentActivity payment = PaymentJobTest.orderToPayment();
        // Both registered codes are offered.
        assertEquals(2, payment.couponList.size());
        // the coupon's amount, capped at what the prints cost
        int discount = apply(payment, 0);
        assertTrue(String.valueOf(discount), discount > 0 && discount <= 1000);
        // the 10% coupon: 10% of the prints' 12,000 won
        assertEquals("신규 회원 10% 할인", payment.couponList.get(1).couponName);
        // Worked: 10% of the prints' 12,000 is 1,200, and the name checked above shows index 1 is
        // WELCOME10.
        assertEquals(1200, apply(payment, 1));

        // the economic set of the pay screen offers the print coupon
        payment.findViewById(R.id.imageParcel).performClick();
        payment.findViewById(R.id.btnNext).performClick();
        PayMethodActivity pay = AppHost.follow(2000);
        pay.findViewById(R.id.btnEconomic).performClick();
        EconomicSetActivity economic = AppHost.follow(2000);
        android.view.ViewGroup list = economic.findViewById(R.id.layoutList);
        assertEquals(1, list.getChildCount());
        assertEquals("알뜰상품권 - 사진인화", ((android.widget.TextView) list.getChildAt(0).findViewById(R.id.txtCouponName)).getText().toString());
    }

    /** Registers the coupons of these codes on the drawer's coupon page, as the signed-in member. */
    public static void register(MainHomeActivity home, String... codes) throws Exception {
        AppHost.homeMenu(home, R.id.dlg_home_menu_btCoupon);
        LoginActivity couponPage = AppHost.open(AppHost.nextStarted(2000));
        // The coupon page is a web view. The test fetches the URL it loaded itself and pulls the
        // form's action attribute out with a regex, resolving it against the page URL so that a
        // relative action works.
        String page = shadowOf(couponPage.webView).getLastLoadedUrl();
        String form = SignInJobTest.call(page, null);
        String action = new URL(new URL(page), form.replaceAll("(?s).*action=\"([^\"]*)\".*", "$1")).toString();
        // Each code is posted to that action as coupon_no, so registration goes through the server
        // rather than the app's screens.
        for (String code : codes) SignInJobTest.call(action, "coupon_no=" + code);
        couponPage.onBackPressed();                                                     // back to the home screen
    }

    /** Applies the payment screen's coupon at index to its first line, as its coupon page does; the line's discount. */
    private static int apply(CartPaymentActivity payment, int index) throws Exception {
        // The apply link starts the coupon screen. Its intent is kept because the result must be
        // delivered as the answer to that same intent.
        payment.findViewById(R.id.txtApplyCoupon).performClick();
        Intent apply = AppHost.nextStarted(2000);
        CouponApplyActivity coupons = AppHost.open(apply);
        // settle lets the coupon list load before a radio row is chosen.
        AppHost.settle(1000);
        RadioGroup group = coupons.findViewById(R.id.radioGroup);
        ((RadioButton) group.getChildAt(index).findViewById(R.id.radioCoupon)).performClick();
        coupons.findViewById(R.id.btnCouponApply).performClick();
        // The coupon screen's result code and intent are passed to the payment screen through
        // receiveResult, paired with the intent that started it.
        shadowOf(payment).receiveResult(apply, shadowOf(coupons).getResultCode(), shadowOf(coupons).getResultIntent());
        AppHost.settle(300);
        assertEquals(Activity.RESULT_OK, shadowOf(coupons).getResultCode());
        // The chosen coupon's number lands in the first line's extraFlagN0, and its discount,
        // which is returned, lands in extraFlagM0.
        assertEquals(payment.couponList.get(index).couponNo, payment.cart.items.get(0).extraFlagN0);
        return payment.cart.items.get(0).extraFlagM0;
    }
}
