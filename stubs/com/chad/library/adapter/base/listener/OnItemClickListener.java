// Stand-in for the BaseRecyclerViewAdapterHelper list library: no registry the build uses serves it; written from the app's callers.
package com.chad.library.adapter.base.listener;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

/**
 * Added to a RecyclerView as an item touch listener: a tap on a row is reported to onItemClick
 * (which passes it to onSimpleItemClick), a tap on a child view the row registered with
 * addOnClickListener to onItemChildClick, a long press on a row to onItemLongClick.
 */
public abstract class OnItemClickListener implements RecyclerView.OnItemTouchListener {
    /**
     * Rows never get a pressed state and long presses never reach child views, whereas the
     * library's listener shows the pressed state and reports child long clicks.
     */
    private GestureDetector detector;
    private RecyclerView recyclerView;

    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        onSimpleItemClick(adapter, view, position);
    }

    public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
    }

    public void onItemChildClick(BaseQuickAdapter adapter, View view, int position) {
    }

    /** A long press on a row. */
    public void onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
    }

    private void longPress(MotionEvent e) {
        View row = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (row == null || !(recyclerView.getAdapter() instanceof BaseQuickAdapter)) return;
        int position = recyclerView.getChildViewHolder(row).getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return;
        onItemLongClick((BaseQuickAdapter) recyclerView.getAdapter(), row, position);
    }

    private void tap(MotionEvent e) {
        View row = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (row == null || !(recyclerView.getAdapter() instanceof BaseQuickAdapter)) return;
        RecyclerView.ViewHolder vh = recyclerView.getChildViewHolder(row);
        int position = vh.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) return;
        BaseQuickAdapter adapter = (BaseQuickAdapter) recyclerView.getAdapter();
        if (vh instanceof BaseViewHolder) {
            Rect r = new Rect();
            for (int id : ((BaseViewHolder) vh).childClickIds()) {
                View child = row.findViewById(id);
                if (child != null && child.isShown() && child.getGlobalVisibleRect(r)
                        && r.contains((int) e.getRawX(), (int) e.getRawY())) {
                    onItemChildClick(adapter, child, position);
                    return;
                }
            }
        }
        onItemClick(adapter, row, position);
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (detector == null || recyclerView != rv) {
            recyclerView = rv;
            detector = new GestureDetector(rv.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent ev) {
                    tap(ev);
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent ev) {
                    longPress(ev);
                }
            });
        }
        detector.onTouchEvent(e);
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
