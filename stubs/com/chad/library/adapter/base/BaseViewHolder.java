// Stand-in for the BaseRecyclerViewAdapterHelper list library: no registry the build uses serves it; written from the app's callers.
package com.chad.library.adapter.base;

import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedHashSet;

/** A row's views, found once by id, with setters for the usual bindings. */
public class BaseViewHolder extends RecyclerView.ViewHolder {
    private final SparseArray<View> views = new SparseArray<View>();
    private final LinkedHashSet<Integer> childClickIds = new LinkedHashSet<Integer>();

    public BaseViewHolder(View view) {
        super(view);
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int id) {
        View v = views.get(id);
        if (v == null) {
            v = itemView.findViewById(id);
            views.put(id, v);
        }
        return (T) v;
    }

    public BaseViewHolder setText(int id, CharSequence text) {
        ((TextView) getView(id)).setText(text);
        return this;
    }

    public BaseViewHolder setText(int id, int textRes) {
        ((TextView) getView(id)).setText(textRes);
        return this;
    }

    public BaseViewHolder setImageResource(int id, int res) {
        ((ImageView) getView(id)).setImageResource(res);
        return this;
    }

    public BaseViewHolder setVisible(int id, boolean visible) {
        getView(id).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        return this;
    }

    public BaseViewHolder setGone(int id, boolean visible) {
        getView(id).setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    /** The ids given to addOnClickListener, for the click listener. */
    public java.util.Set<Integer> childClickIds() {
        return childClickIds;
    }

    /** Clicks on this child view are reported as item child clicks. */
    public BaseViewHolder addOnClickListener(int id) {
        // Only records the id; the library also makes the child clickable and sets its click
        // listener, while here OnItemClickListener hit-tests the recorded ids.
        childClickIds.add(id);
        return this;
    }
}
