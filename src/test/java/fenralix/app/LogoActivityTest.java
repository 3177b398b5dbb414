package fenralix.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import pl.droidsonroids.gif.GifDrawable;

@RunWith(AppRunner.class)
public class LogoActivityTest {

    /** The launcher screen starts, plays its splash animation, and is ready to move on once it ends. */
    @Test
    public void launcherScreenPlaysSplashThenIsReady() {
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        assertNotNull(logo.findViewById(R.id.progressBar));
        Drawable splash = ((ImageView) logo.findViewById(R.id.gif_image)).getDrawable();
        assertTrue(splash instanceof GifDrawable);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(logo.navigationReady);
    }
}
