package g0.a_2;

import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Drawable helpers under the short name the print option screen calls: g() tints a drawable.
 */
public class b_2 {
    public static void g(Drawable drawable, int color) {
        DrawableCompat.setTint(drawable, color);
    }
}
