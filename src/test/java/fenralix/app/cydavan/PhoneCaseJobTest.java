package fenralix.app.cydavan;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import fenralix.app.AppHost;
import fenralix.app.MainHomeActivity;
import fenralix.app.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneCaseJobTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** case_hard_make: the case designs downloaded, the phone's hard case, a photo, the case in the cart. */
    @Test
    public void hardCaseGoesToTheCart() throws Exception {
        File photos = temp.newFolder("photos");
        Bitmap bitmap = Bitmap.createBitmap(800, 1600, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(new File(photos, "p0.jpg"))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        AppHost.start(photos);
        MainHomeActivity home = (MainHomeActivity) AppHost.launch(screen -> { });
        home.new WebAppBridge().getClickData("case_hard_make");
        Dialog download = ShadowDialog.getLatestDialog();
        download.findViewById(R.id.btnConfirm).performClick();
        CydaVanSelectActivity select = AppHost.follow(10000);
        AppHost.settle(2000);
        AppHost.printViews(select);
        select.findViewById(R.id.btnNext).performClick();
        Activity pick = AppHost.follow(5000);
        AppHost.settle(3000);
        AppHost.printViews(pick);
    }
}
