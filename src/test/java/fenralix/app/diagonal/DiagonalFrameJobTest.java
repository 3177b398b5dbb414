package fenralix.app.diagonal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.render.PageRenderer;
import app.upload.FontSizeDialog;
import fenralix.app.AppHost;
import fenralix.app.AppRunner;
import fenralix.app.CartActivity;
import fenralix.app.CartPaymentActivity;
import fenralix.app.CouponApplyActivity;
import fenralix.app.CouponJobTest;
import fenralix.app.FramesHost;
import fenralix.app.MainHomeActivity;
import fenralix.app.PaymentJobTest;
import fenralix.app.R;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiagonalFrameJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * diagonal_make: the catalogue's download, design, the option screen (its size chooser closed by its X picks
     * nothing), landscape and mat with their price, a photo too small for A3 at 150 dpi refused, one big enough, the
     * edit screen (its option dialog's mat applied again, the layout fetched anew), in the cart with its name and price;
     * a member orders it: the payment screen names it with its size and mat, at that price, and its coupon page
     * offers no coupon of other products (the member's welcome coupon is for photo products).
     */
    @Test
    public void diagonalFrameGoesToTheCart() throws Exception {
        File photos = AppHost.photos(temp.newFolder("photos"), 1600, 1200, Color.BLUE);
        MainHomeActivity home = FramesHost.start(photos, 2, 2400, 1800);
        PaymentJobTest.joinAndSignIn(home, "diagonal001");
        CouponJobTest.register(home, "WELCOME10");
        home.new WebAppBridge().getClickData("diagonal_make");
        FramesHost.clickInDialog(R.id.btnConfirm, 60000);
        AppHost.settle(3000);
        DiagonalFrameDesignSelectActivity design = FramesHost.follow(DiagonalFrameDesignSelectActivity.class, 60000);
        AppHost.settle(2000);
        RecyclerView list = design.findViewById(R.id.listDesign);
        list.getChildAt(0).findViewById(R.id.btnTheme).performClick();
        DiagonalFrameOptionActivity option = FramesHost.follow(DiagonalFrameOptionActivity.class, 60000);
        AppHost.settle(2000);
        option.findViewById(R.id.layoutSize).performClick();
        FontSizeDialog sizes = (FontSizeDialog) ShadowDialog.getLatestDialog();
        sizes.findViewById(R.id.btnClose).performClick();
        assertFalse(sizes.selected); // closed by its X: no size picked
        option.findViewById(R.id.layoutWidth).performClick();
        option.findViewById(R.id.layoutMat).performClick();
        assertEquals("48,000원", ((TextView) option.findViewById(R.id.txtDiscountPrice)).getText().toString());
        option.findViewById(R.id.btnMake).performClick();
        DiagonalSelectImageActivity picker = FramesHost.follow(DiagonalSelectImageActivity.class, 60000);
        AppHost.settle(3000);
        FramesHost.tap(picker.recyclerView, 3); // the oldest photo, the small one
        assertEquals("출력할수 없는 파일입니다.", ((TextView) AppHost.inDialog(R.id.txtComment, 10000)).getText().toString());
        assertEquals("권장 사이즈 : 2108X1567 이상", ((TextView) AppHost.inDialog(R.id.txtRecommendsize, 1000)).getText().toString());
        assertFalse(AppHost.inDialog(R.id.btnOK, 1000).isShown());
        FramesHost.clickInDialog(R.id.btnCancel, 1000);
        FramesHost.tap(picker.recyclerView, 1);
        DiagonalEditActivity edit = FramesHost.follow(DiagonalEditActivity.class, 60000);
        AppHost.settle(2000);
        edit.findViewById(R.id.imageOption).performClick();
        FramesHost.clickInDialog(R.id.layoutMat, 60000);
        FramesHost.clickInDialog(R.id.btnApply, 60000);
        AppHost.settle(4000);
        edit.findViewById(R.id.btnNext).performClick();
        FramesHost.clickInDialog(R.id.btnConfirm, 60000);
        CartActivity cart = FramesHost.follow(CartActivity.class, 60000);
        assertEquals(1, cart.items.size());
        assertEquals("원목사선액자 48,000원", AppHost.cartLine(cart));
        Bitmap saved = BitmapFactory.decodeFile(PageRenderer.getDiagonalFileName(cart.items.get(0).id));
        assertEquals(28, cart.items.get(0).productType);
        // the frame's picture: the design's wooden border around the photo
        assertEquals(Color.rgb(110, 70, 30), saved.getPixel(saved.getWidth() / 2, 25));
        assertEquals(200, Color.red(saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2)), 8);
        CartPaymentActivity payment = PaymentJobTest.cartToPayment(cart);
        View line = payment.itemContainer.getChildAt(0);
        assertEquals("원목사선액자", ((TextView) line.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("A3 / 매트", ((TextView) line.findViewById(R.id.txtBookType)).getText().toString());
        assertEquals("48,000원", ((TextView) line.findViewById(R.id.txtPriceValue)).getText().toString());
        payment.findViewById(R.id.txtApplyCoupon).performClick();
        CouponApplyActivity coupons = AppHost.open(AppHost.nextStarted(2000));
        AppHost.settle(1000);
        RadioGroup offered = coupons.findViewById(R.id.radioGroup);
        assertEquals(1, offered.getChildCount());
        assertEquals("적용안함", ((TextView) offered.getChildAt(0).findViewById(R.id.txtCouponName)).getText().toString());
    }
}
