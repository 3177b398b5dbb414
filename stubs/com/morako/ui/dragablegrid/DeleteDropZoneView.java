// Stand-in for the com.morako drag-sortable grid library (no registry serves it): the trash area a grid item is dropped on.
package com.morako.ui.dragablegrid;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/** Shown while an item is dragged (when deleting is enabled); shows the highlight drawable while the item is over it. */
public class DeleteDropZoneView extends View {
    private Drawable normalDrawable;
    private Drawable highlightDrawable;
    private boolean highlighted;

    public DeleteDropZoneView(Context context) {
        super(context);
    }

    public DeleteDropZoneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHighlightDeleteDrawable(Drawable drawable) {
        this.highlightDrawable = drawable;
    }

    /** True when the screen point lies inside this view. */
    boolean containsScreenPoint(int x, int y) {
        if (getVisibility() != VISIBLE) return false;
        int[] loc = new int[2];
        getLocationOnScreen(loc);
        return new Rect(loc[0], loc[1], loc[0] + getWidth(), loc[1] + getHeight()).contains(x, y);
    }

    void setHighlighted(boolean on) {
        if (on == highlighted) return;
        if (on) {
            normalDrawable = getBackground();
            if (highlightDrawable != null) setBackground(highlightDrawable);
        } else {
            setBackground(normalDrawable);
        }
        highlighted = on;
    }
}
