package fenralix.app.diagonal;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import app.render.PageRenderer;
import fenralix.app.AppHost;
import fenralix.app.AppRunner;
import fenralix.app.CartActivity;
import fenralix.app.FramesHost;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;

@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiagonalFrameJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** diagonal_make: the catalogue's download, design, option, one photo, the edit screen, saved in the cart. */
    @Test
    public void diagonalFrameGoesToTheCart() throws Exception {
        MainHomeActivity home = FramesHost.start(temp.newFolder("photos"), 2, 1200, 1600);
        home.new WebAppBridge().getClickData("diagonal_make");
        FramesHost.clickInDialog(R.id.btnConfirm, 60000);
        AppHost.settle(3000);
        DiagonalFrameDesignSelectActivity design = FramesHost.follow(DiagonalFrameDesignSelectActivity.class, 60000);
        AppHost.settle(2000);
        RecyclerView list = design.findViewById(R.id.listDesign);
        list.getChildAt(0).findViewById(R.id.btnTheme).performClick();
        DiagonalFrameOptionActivity option = FramesHost.follow(DiagonalFrameOptionActivity.class, 60000);
        AppHost.settle(2000);
        option.findViewById(R.id.btnMake).performClick();
        DiagonalSelectImageActivity picker = FramesHost.follow(DiagonalSelectImageActivity.class, 60000);
        AppHost.settle(3000);
        FramesHost.tap(picker.recyclerView, 1);
        // the photo is small for the print: its warning, and the choice to use it still
        FramesHost.clickInDialog(R.id.btnOK, 60000);
        DiagonalEditActivity edit = FramesHost.follow(DiagonalEditActivity.class, 60000);
        AppHost.settle(2000);
        edit.findViewById(R.id.btnNext).performClick();
        FramesHost.clickInDialog(R.id.btnConfirm, 60000);
        CartActivity cart = FramesHost.follow(CartActivity.class, 60000);
        assertEquals(1, cart.items.size());
        Bitmap saved = BitmapFactory.decodeFile(PageRenderer.getDiagonalFileName(cart.items.get(0).id));
        assertEquals(28, cart.items.get(0).productType);
        // the frame's picture: the design's wooden border around the photo
        assertEquals(Color.rgb(110, 70, 30), saved.getPixel(saved.getWidth() / 2, 25));
        assertEquals(200, Color.red(saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2)), 8);
    }
}
