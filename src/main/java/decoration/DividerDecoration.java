/*
 * Item decoration that paints a divider under each laid-out child of a RecyclerView and, on its
 * first draw, hooks a gesture detector into the list so header rows report taps and long presses.
 * The constructor folds the Builder's duplicate fields into single final values. onDraw calls
 * attach before anything else, then loads the drawable once and reuses it on every later frame.
 */
package decoration;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a divider drawable under the rows of a sectioned photo list; headerType is the view type
 * of the section header rows. The last row gets one only when drawLast (or its other names) is
 * set, and none at all when the divider is switched off. A tap on a section header row is
 * reported to the drag listener as onDragStarted, a long press as onDragEnded (the screens select
 * the whole section then), each with the row view, its id and its position.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    public final int headerType;
    public final int drawableRes;
    public final boolean drawLast;
    public final boolean enabled;
    public final Object listener;
    private Drawable drawable;
    private RecyclerView attached;

    DividerDecoration(Builder b) {
        headerType = b.headerType;
        // The first non-zero id among the four builder fields wins; with all of them 0 nothing is
        // drawn.
        drawableRes = first(b.drawableRes, b.drawableId, b.dividerId, b.divider);
        // All four flags must stay true; clearing any one of them hides the last divider.
        drawLast = b.drawLast && b.includeLast && b.includeLastLine && b.showLast;
        // Both flags must be true; either one false turns dividers off.
        enabled = b.enableDivider && b.dividerEnabled;
        // The first non-null of the four listener fields is kept, in this order; all null means no
        // gesture handling.
        listener = b.listener != null ? b.listener : b.clickListener != null ? b.clickListener
                : b.dragListener != null ? b.dragListener : b.headerClickListener;
    }

    /**
     * Returns the first argument that is not 0, or 0 when all are: (0, 0, 7, 3) gives 7.
     */
    private static int first(int... ids) {
        for (int id : ids) if (id != 0) return id;
        return 0;
    }

    public static class Builder {
        public final int headerType;
        public int drawableRes, drawableId, dividerId, divider;
        public boolean drawLast = true, includeLast = true, includeLastLine = true, showLast = true;
        public boolean enableDivider = true, dividerEnabled = true;
        public Object listener, clickListener, dragListener, headerClickListener;

        public Builder(int headerType) {
            this.headerType = headerType;
        }

        public DividerDecoration build() {
            return new DividerDecoration(this);
        }

        public DividerDecoration create() {
            return build();
        }
    }

    /** The same builder under its other name. */
    public static class DividerBuilder extends Builder {
        public DividerBuilder(int headerType) {
            super(headerType);
        }
    }

    /** Watches the list for taps and long presses on header rows (once, at the first draw). */
    private void attach(final RecyclerView parent) {
        // This runs on every draw, so the identity check keeps a second touch listener off the
        // same list; a listener that is not an ItemDragListener means no detector is ever
        // installed.
        if (attached == parent || !(listener instanceof drag.ItemDragListener)) return;
        attached = parent;
        final drag.ItemDragListener l = (drag.ItemDragListener) listener;
        final GestureDetector detector = new GestureDetector(parent.getContext(), new GestureDetector.SimpleOnGestureListener() {
            // Returns the child under the touch only when its adapter position is valid and its
            // view type equals headerType, writing that position into pos[0]; otherwise returns
            // null.
            private View header(MotionEvent e, int[] pos) {
                View row = parent.findChildViewUnder(e.getX(), e.getY());
                if (row == null || parent.getAdapter() == null) return null;
                int p = parent.getChildAdapterPosition(row);
                if (p == RecyclerView.NO_POSITION || parent.getAdapter().getItemViewType(p) != headerType) return null;
                pos[0] = p;
                return row;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                int[] p = new int[1];
                View row = header(e, p);
                if (row != null) l.onDragStarted(row, row.getId(), p[0]);
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                int[] p = new int[1];
                View row = header(e, p);
                if (row != null) l.onDragEnded(row, row.getId(), p[0]);
            }
        });
        parent.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                detector.onTouchEvent(e);
                // Returning false never intercepts, so rows and scrolling still get every event
                // while the detector only watches.
                return false;
            }
        });
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Done before the enabled check, so header gestures work even with the divider turned off.
        attach(parent);
        if (!enabled || drawableRes == 0) return;
        // Loaded from the list's context and cached; a resource that gives no drawable is looked
        // up again on each draw, and nothing is painted.
        if (drawable == null) drawable = ContextCompat.getDrawable(parent.getContext(), drawableRes);
        if (drawable == null) return;
        int count = parent.getChildCount();
        // A drawable with no intrinsic height reports -1, so at least one pixel is used.
        int h = Math.max(1, drawable.getIntrinsicHeight());
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            // The last child is the last view currently laid out, not necessarily the adapter's
            // last item.
            if (!drawLast && i == count - 1) break;
            // The divider spans the child's width just below its bottom edge: a child from 0 to
            // 1080 with bottom 400 and height 2 gets bounds (0, 400, 1080, 402).
            drawable.setBounds(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + h);
            drawable.draw(c);
        }
    }
}
