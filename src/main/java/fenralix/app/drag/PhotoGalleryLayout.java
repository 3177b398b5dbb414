/*
 * A FrameLayout that adds only the public activeView field, so the drag controller can treat it as
 * its drag layer. The Context-and-AttributeSet constructor is the one layout inflation calls.
 */
package fenralix.app.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Base of the sticker editor's drag layer: holds the sticker view that is active during a drag,
 * which StickerDragController clears when the drag ends.
 */
public class PhotoGalleryLayout extends FrameLayout implements StickerDragController.StickerDragLayer2 {

    public View activeView;

    public PhotoGalleryLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
