/*
 * Wraps ResourcesCompat.getFont so that callers pass only a context and a font resource id.
 */
package font;

import android.content.Context;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

/** Loads a bundled font (res/font) as a Typeface; null when it cannot be read. */
public class FontLoader {

    public static Typeface getFont(Context context, int fontResId) {
        return ResourcesCompat.getFont(context, fontResId);
    }
}
