/*
 * Keeps the activity's addedPages list in step with moves and removals in the draggable page list.
 */
package app.galrilio.ui;

import app.draglist.ListMoveCallback;
import fenralix.app.galrilio.GalriLioPageManageActivity;
import android.view.View;

import fenralix.app.R;

public class PageManageDragListener implements ListMoveCallback {

    public final GalriLioPageManageActivity activity;

    public PageManageDragListener(GalriLioPageManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemMoved(int from, int to) {
        // A move removes the entry at from, by index since from is an int, and inserts it at to:
        // from 0 to 2 on [a, b, c] gives [b, c, a].
        if (activity.addedPages.isEmpty()) return;
        Integer moved = activity.addedPages.remove(from);
        activity.addedPages.add(to, moved);
    }

    @Override
    public void onItemRemoved(boolean confirmed, int position) {
        if (activity.addedPages.isEmpty()) return;
        // Only a confirmed removal drops the entry, and it shows the add-page button again.
        if (confirmed) {
            activity.prefs.getBoolean("galrilio_pagedelete_alarm", true);
            activity.findViewById(R.id.btnAddPage).setVisibility(View.VISIBLE);
            activity.addedPages.remove(position);
        }
    }

}
