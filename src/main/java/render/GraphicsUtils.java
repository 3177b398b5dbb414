/*
 * Pass-through wrappers: both methods return PageRenderer's result unchanged and add no checks or
 * caching, so their behaviour on bad paths or names is PageRenderer's.
 */
package render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import app.render.PageRenderer;

/** The page renderer's bitmap and font loading under the names the calendar renderer uses. */
public class GraphicsUtils {
    public static Bitmap decodeSampledBitmap(String path, int reqW, int reqH) {
        return PageRenderer.decodeSampledBitmap(path, reqW, reqH);
    }

    public static Typeface loadTypeface(String name, Context context) {
        return PageRenderer.loadTypeface(name, context);
    }
}
