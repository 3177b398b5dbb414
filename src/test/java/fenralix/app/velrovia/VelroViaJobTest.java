/*
 * Drives the big-print order flow under Robolectric with native graphics, starting from the home
 * screen's web bridge click code and following each activity that the previous one starts. The A1
 * test walks the design list, option screen, photo picker and editor into the cart, then checks
 * the cart line, the product type and pixels of the saved render. The A3 test checks that the
 * design list shows a single row and that this row opens with the A3 option. Each test makes its
 * photo folder through the temporary-folder rule, so each starts from its own photos.
 */
package fenralix.app.velrovia;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import app.render.PageRenderer;
import fenralix.app.AppRunner;
import fenralix.app.AppHost;
import fenralix.app.CartActivity;
import fenralix.app.FramesHost;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VelroViaJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * big_print_a1_make: the catalogue's download, the landscape design, the option screen's portrait and landscape
     * (each its design) and canvas with its price, a photo big enough for A1 at 150 dpi, the edit screen, in the cart
     * with its name and price.
     */
    @Test
    public void bigPrintGoesToTheCart() throws Exception {
        MainHomeActivity home = FramesHost.start(temp.newFolder("photos"), 2, 4500, 3000);
        home.new WebAppBridge().getClickData("big_print_a1_make");
        // The click code first shows a dialog before the catalogue's download, and the flow goes
        // on only once it is confirmed.
        FramesHost.clickInDialog(R.id.btnConfirm, 60000);
        AppHost.settle(3000);
        VelroViaDesignSelectActivity design = FramesHost.follow(VelroViaDesignSelectActivity.class, 60000);
        AppHost.settle(2000);
        RecyclerView list = design.findViewById(R.id.listDesign);
        list.getChildAt(0).findViewById(R.id.btnTheme).performClick();
        VelroViaOptionActivity option = FramesHost.follow(VelroViaOptionActivity.class, 60000);
        AppHost.settle(2000);
        // Each orientation swaps the design, seen in fontStyle: portrait gives h_simple, landscape
        // gives w_simple; landscape is clicked last, so it stays chosen for the rest of the flow.
        option.findViewById(R.id.layoutVertical).performClick();
        assertEquals("h_simple", option.designInfo.fontStyle);
        option.findViewById(R.id.layoutHorizontal).performClick();
        assertEquals("w_simple", option.designInfo.fontStyle);
        option.findViewById(R.id.layoutCanvas).performClick();
        // This canvas price is the one the cart line repeats below.
        assertEquals("38,000원", ((TextView) option.findViewById(R.id.txtDiscountPrice)).getText().toString());
        option.findViewById(R.id.btnMake).performClick();
        VelroViaSelectImageActivity picker = FramesHost.follow(VelroViaSelectImageActivity.class, 60000);
        AppHost.settle(3000);
        FramesHost.tap(picker.recyclerView, 1);
        VelroViaEditActivity edit = FramesHost.follow(VelroViaEditActivity.class, 60000);
        AppHost.settle(2000);
        // the design dialog, shown and closed twice: its image loader (a dispatcher thread each) is built once
        long loaders = 0;
        // The dispatcher threads are counted after the first close and again after the second;
        // equal counts mean reopening the dialog built no further Picasso loader.
        for (int shown = 0; shown < 2; shown++) {
            edit.findViewById(R.id.layoutDesignChangeMenu).performClick();
            edit.findViewById(R.id.layoutDesignChange).performClick();
            FramesHost.clickInDialog(R.id.btnClose, 60000);
            if (shown == 0) loaders = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count();
        }
        assertEquals(loaders, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count());
        edit.findViewById(R.id.btnNext).performClick();
        FramesHost.clickInDialog(R.id.btnConfirm, 60000);
        CartActivity cart = FramesHost.follow(CartActivity.class, 60000);
        assertEquals(1, cart.items.size());
        assertEquals("대형출력 - 빅프린트 심플 38,000원", AppHost.cartLine(cart));
        // The render's file path comes from the cart item's id, so this reads the picture saved
        // for that row.
        Bitmap saved = BitmapFactory.decodeFile(PageRenderer.velroViaFileName(cart.items.get(0).id));
        assertEquals(23, cart.items.get(0).productType);
        // the print's picture: the design's white border around the photo
        assertEquals(250, Color.green(saved.getPixel(saved.getWidth() / 2, 25)), 8);
        assertEquals(200, Color.red(saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2)), 8);
    }

    /** big_print_a3_make: only the server's A3 design shows, and it opens with the A3 option. */
    @Test
    public void a3PrintShowsItsOwnDesign() throws Exception {
        MainHomeActivity home = FramesHost.start(temp.newFolder("photos"), 2, 1200, 1600);
        home.new WebAppBridge().getClickData("big_print_a3_make");
        FramesHost.clickInDialog(R.id.btnConfirm, 60000);
        AppHost.settle(3000);
        VelroViaDesignSelectActivity design = FramesHost.follow(VelroViaDesignSelectActivity.class, 60000);
        AppHost.settle(2000);
        RecyclerView list = design.findViewById(R.id.listDesign);
        android.view.View shown = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows with a zero or negative layout height count as hidden; a second row with a
            // positive height fails the null check, so exactly one design must show.
            if (list.getChildAt(i).getLayoutParams().height > 0) {
                assertEquals(null, shown);
                shown = list.getChildAt(i);
            }
        }
        shown.findViewById(R.id.btnTheme).performClick();
        VelroViaOptionActivity option = FramesHost.follow(VelroViaOptionActivity.class, 60000);
        // Both the design's thumbnail field and the chosen product option must read A3.
        assertEquals("A3", option.designInfo.thumbnail);
        assertEquals("A3", option.productOption.name);
    }
}
