/*
 * Lays every adapter item out in one row and shifts the row by scrollX to scroll sideways. Each
 * layout pass drops all children and asks the adapter for fresh views, measuring each one at the
 * list's height. Children therefore line up with adapter positions from index 0. Gestures move
 * scrollX directly, or through scroller for flings, and computeScroll steps a fling each frame.
 * state moves between idle, touch scroll and fling, and the listener hears each change once.
 */
package fenralix.app.utils;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import app.render.HorizontalListTouchListener;

/**
 * A list that lays its adapter's views out side by side and scrolls sideways (the photo strips
 * and page thumbnails). Children are measured to the list's height; touches go through
 * gestureDetector (scroll, fling, tap = item click, long press = item long click).
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    public interface OnScrollStateChangedListener {
        enum ScrollState { SCROLL_STATE_IDLE, SCROLL_STATE_TOUCH_SCROLL, SCROLL_STATE_FLING }

        void onScrollStateChanged(ScrollState scrollState);
    }

    public final GestureDetector gestureDetector;
    private final Scroller scroller;
    private ListAdapter adapter;
    private int scrollX;
    /**
     * Largest allowed scrollX; it is unbounded until the first layout measures the content.
     */
    private int maxX = Integer.MAX_VALUE;
    private OnScrollStateChangedListener scrollListener;
    private OnScrollStateChangedListener.ScrollState state = OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE;

    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            // Invalidated data restarts at the left edge; a plain change keeps the offset and lets
            // onLayout clamp it.
            scrollX = 0;
            onChanged();
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A touch stops a running fling at once.
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Keeps parents from taking the gesture once it scrolls sideways.
                getParent().requestDisallowInterceptTouchEvent(true);
                setState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_TOUCH_SCROLL);
                // dx is positive when the finger moves left, which moves the content further
                // along.
                scrollTo(scrollX + (int) dx);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                setState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_FLING);
                // Velocity is negated, so a rightward fling (positive vx) scrolls back toward 0;
                // the end point stays within 0 to maxX.
                scroller.fling(scrollX, 0, (int) -vx, 0, 0, maxX, 0, 0);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A child index equals the adapter position, because onLayout adds one child per
                // item, in order.
                int i = childAt(e);
                if (i >= 0 && getOnItemClickListener() != null)
                    getOnItemClickListener().onItemClick(HorizontalListView.this, getChildAt(i), i, adapter.getItemId(i));
                return i >= 0;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                int i = childAt(e);
                if (i >= 0 && getOnItemLongClickListener() != null)
                    getOnItemLongClickListener().onItemLongClick(HorizontalListView.this, getChildAt(i), i, adapter.getItemId(i));
            }
        });
        setOnTouchListener(new HorizontalListTouchListener(this));
    }

    /**
     * Returns the index of the first child whose hit rectangle, in this view's coordinates, holds
     * the touch point, or -1.
     */
    private int childAt(MotionEvent e) {
        Rect r = new Rect();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).getHitRect(r);
            if (r.contains((int) e.getX(), (int) e.getY())) return i;
        }
        return -1;
    }

    private void setState(OnScrollStateChangedListener.ScrollState s) {
        // Only real changes reach the listener.
        if (s != state) {
            state = s;
            if (scrollListener != null) scrollListener.onScrollStateChanged(s);
        }
    }

    public void setOnScrollStateChangedListener(OnScrollStateChangedListener listener) {
        scrollListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = super.dispatchTouchEvent(ev);
        int action = ev.getActionMasked();
        // Lifting the finger ends touch scrolling. A fling still running reports idle later, from
        // computeScroll.
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished())
            setState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE);
        return handled;
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter newAdapter) {
        if (adapter != null) adapter.unregisterDataSetObserver(observer);
        adapter = newAdapter;
        if (adapter != null) adapter.registerDataSetObserver(observer);
        // A new adapter always starts at the left edge.
        scrollX = 0;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    /** Scrolls the strip so that x (in pixels from its start) is at its left edge. */
    public void scrollTo(int x) {
        // Clamped to 0..maxX: with maxX 200, 250 becomes 200 and -30 becomes 0. The layout pass
        // then moves the children.
        scrollX = Math.max(0, Math.min(x, maxX));
        requestLayout();
        invalidate();
    }

    @Override
    public void computeScroll() {
        // Each frame takes the scroller's next x and asks for another frame until it stops; the
        // first frame after that ends the fling state.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX());
            postInvalidateOnAnimation();
        } else if (state == OnScrollStateChangedListener.ScrollState.SCROLL_STATE_FLING) {
            setState(OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Children are never recycled: each pass calls getView with no convert view.
        removeAllViewsInLayout();
        if (adapter == null) return;
        int height = bottom - top;
        int x = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View child = adapter.getView(i, null, this);
            LayoutParams lp = child.getLayoutParams();
            if (lp == null) lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            addViewInLayout(child, -1, lp, true);
            // A positive set width is used exactly; wrap or match width lets the child choose its
            // own.
            int wSpec = lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(wSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            int w = child.getMeasuredWidth();
            // Each child goes at its running x minus scrollX, so it may lie partly or wholly off
            // screen.
            child.layout(x - scrollX, 0, x - scrollX + w, child.getMeasuredHeight());
            x += w;
        }
        // Ten 60-pixel items in a 400-pixel list make 600 pixels of content and maxX 200; content
        // narrower than the list gives 0.
        maxX = Math.max(0, x - (right - left));
        // If the data shrank below the current offset, the offset is clamped. The children were
        // already placed with the old offset, so another layout is posted to redo them.
        if (scrollX > maxX) {
            scrollX = maxX;
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }
}
