// Stand-in for the com.morako drag-sortable grid library (no registry serves it): lays its children out in rows and
// lets the user long-press one and drag it to a new place, or onto the delete zone.
package com.morako.ui.dragablegrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import app.draglist.ListMoveCallback;

public class DraggableGridView extends ViewGroup {
    /** Gaps between cells and the grid's origin, in pixels. */
    public int horizontalSpacing = 10, verticalSpacing = 10;
    public float offsetX = 0, offsetY = 0;
    /** Leading and trailing children that stay in place (not dragged, not dropped on). */
    public int startOffset = 0, endOffset = 0;
    /** With fixedMode 1 the child at fixedIndex stays in place too. */
    public int fixedMode = 0, fixedIndex = -1;
    public float fixedX = -1, fixedY = -1;
    /** Book details the screens hand over; this grid keeps them for its owner. */
    public int bookVersion, bookKind, currentPageIndex, itemCount, itemValue;
    /** Short names some screens use: P = bookVersion, S = startOffset, T = endOffset, U = extra cover value. */
    public int P, S, T, U;

    private ListMoveCallback listener;
    private DeleteDropZoneView deleteZone;
    private boolean deleteEnabled = false;

    /** A library-wide switch that the photo-order screens clear before they fill their grid; this stand-in keeps no behaviour on it. */
    public static boolean libraryFlag = true;

    private int dragIndex = -1;
    private float downX, downY, lastX, lastY;
    private boolean dragging = false;
    private final Runnable longPress = new Runnable() {
        @Override
        public void run() {
            startDrag();
        }
    };

    public DraggableGridView(Context context) {
        super(context);
        setChildrenDrawingOrderEnabled(true);
    }

    public DraggableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChildrenDrawingOrderEnabled(true);
    }

    public void setOnRearrangeListener(ListMoveCallback listener) {
        this.listener = listener;
    }

    public void setDeleteZone(DeleteDropZoneView zone) {
        this.deleteZone = zone;
    }

    /** Allows dropping items on the delete zone from now on. */
    public void enableDeleteZone() {
        deleteEnabled = true;
        requestLayout();
        invalidate();
    }

    public void refreshLayout() { enableDeleteZone(); }

    public void relayout() { enableDeleteZone(); }

    public void p() { enableDeleteZone(); }

    private int leading() { return Math.max(startOffset, S); }

    private int trailing() { return Math.max(endOffset, T); }

    private boolean isMovable(int index) {
        if (index < leading() || index >= getChildCount() - trailing()) return false;
        return !(fixedMode == 1 && index == fixedIndex);
    }

    private int cellWidth() {
        int w = 0;
        for (int i = 0; i < getChildCount(); i++) w = Math.max(w, getChildAt(i).getMeasuredWidth());
        return Math.max(w, 1);
    }

    private int cellHeight() {
        int h = 0;
        for (int i = 0; i < getChildCount(); i++) h = Math.max(h, getChildAt(i).getMeasuredHeight());
        return Math.max(h, 1);
    }

    private int columns(int width) {
        int usable = width - (int) offsetX - getPaddingLeft() - getPaddingRight();
        return Math.max(1, (usable + horizontalSpacing) / (cellWidth() + horizontalSpacing));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED || width == 0) {
            width = getResources().getDisplayMetrics().widthPixels;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams lp = child.getLayoutParams();
            int cw = lp != null && lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
            int ch = lp != null && lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(cw, ch);
        }
        int cols = columns(width);
        int rows = (getChildCount() + cols - 1) / cols;
        int height = (int) offsetY + getPaddingTop() + getPaddingBottom()
                + rows * cellHeight() + Math.max(0, rows - 1) * verticalSpacing;
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cols = columns(r - l);
        int cw = cellWidth(), ch = cellHeight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int x = getPaddingLeft() + (int) offsetX + (i % cols) * (cw + horizontalSpacing);
            int y = getPaddingTop() + (int) offsetY + (i / cols) * (ch + verticalSpacing);
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
    }

    /** The dragged child is drawn last, above the others. */
    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        if (dragIndex < 0 || dragIndex >= childCount) return i;
        if (i == childCount - 1) return dragIndex;
        return i >= dragIndex ? i + 1 : i;
    }

    private int indexAt(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (x >= c.getLeft() && x < c.getRight() && y >= c.getTop() && y < c.getBottom()) return i;
        }
        return -1;
    }

    private void startDrag() {
        int index = indexAt(downX, downY);
        if (index < 0 || !isMovable(index)) return;
        dragIndex = index;
        dragging = true;
        getParent().requestDisallowInterceptTouchEvent(true);
        View c = getChildAt(index);
        c.setScaleX(1.1f);
        c.setScaleY(1.1f);
        c.setAlpha(0.8f);
        if (deleteZone != null && deleteEnabled) deleteZone.setVisibility(VISIBLE);
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = lastY = ev.getY();
                removeCallbacks(longPress);
                postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(ev.getX() - downX, ev.getY() - downY)
                        > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    removeCallbacks(longPress);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPress);
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = lastY = ev.getY();
                removeCallbacks(longPress);
                postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    if (Math.hypot(ev.getX() - downX, ev.getY() - downY)
                            > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                        removeCallbacks(longPress);
                    }
                    return true;
                }
                View c = getChildAt(dragIndex);
                c.setTranslationX(c.getTranslationX() + ev.getX() - lastX);
                c.setTranslationY(c.getTranslationY() + ev.getY() - lastY);
                lastX = ev.getX();
                lastY = ev.getY();
                if (deleteZone != null && deleteEnabled) {
                    deleteZone.setHighlighted(deleteZone.containsScreenPoint((int) ev.getRawX(), (int) ev.getRawY()));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPress);
                if (dragging) drop(ev, ev.getActionMasked() == MotionEvent.ACTION_UP);
                return true;
        }
        return super.onTouchEvent(ev);
    }

    private void drop(MotionEvent ev, boolean released) {
        int from = dragIndex;
        View c = getChildAt(from);
        c.setTranslationX(0);
        c.setTranslationY(0);
        c.setScaleX(1f);
        c.setScaleY(1f);
        c.setAlpha(1f);
        dragging = false;
        dragIndex = -1;
        boolean deleted = released && deleteZone != null && deleteEnabled
                && deleteZone.containsScreenPoint((int) ev.getRawX(), (int) ev.getRawY());
        if (deleteZone != null) {
            deleteZone.setHighlighted(false);
            deleteZone.setVisibility(GONE);
        }
        int to = released ? indexAt(ev.getX(), ev.getY()) : -1;
        if (deleted) {
            removeViewAt(from);
            if (listener != null) {
                listener.removeItem(true, from);
                listener.onItemRemoved(true, from);
                listener.onRemove(true, from);
                listener.onItemSettled(true, from);
            }
        } else if (to >= 0 && to != from && isMovable(to)) {
            removeViewAt(from);
            addView(c, to);
            if (listener != null) {
                listener.moveItem(from, to);
                listener.onItemMoved(from, to);
                listener.onMove(from, to);
                listener.removeItem(false, to);
                listener.onItemRemoved(false, to);
                listener.onRemove(false, to);
                listener.onItemSettled(true, to);
            }
        } else if (listener != null) {
            listener.removeItem(false, from);
            listener.onItemRemoved(false, from);
            listener.onRemove(false, from);
            listener.onItemSettled(false, from);
        }
        requestLayout();
        invalidate();
    }
}
