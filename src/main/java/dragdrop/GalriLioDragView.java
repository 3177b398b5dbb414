/*
 * A DragView subclass that adds nothing: its constructor passes every argument unchanged to
 * DragView, so it draws and moves exactly as DragView does.
 */
package dragdrop;

import android.content.Context;
import android.graphics.Bitmap;

/** The floating drag view under the name one drag controller uses for it. */
public class GalriLioDragView extends DragView {
    public GalriLioDragView(Context context, Bitmap bitmap, int registrationX, int registrationY,
              int left, int top, int width, int height) {
        super(context, bitmap, registrationX, registrationY, left, top, width, height);
    }
}
