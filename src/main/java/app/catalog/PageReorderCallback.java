/*
 * Keeps the page manage activity's newPageNumbers list in step with drag-list moves and removals.
 * The list then holds the page numbers in their new order, ready to be returned when editing is
 * done.
 */
package app.catalog;

import android.view.View;

import fenralix.app.R;
import fenralix.app.galrilio.probook.GalriLioPageManageActivity;

import app.draglist.ListMoveCallback;

public class PageReorderCallback implements ListMoveCallback {
    public final GalriLioPageManageActivity activity;

    public PageReorderCallback(GalriLioPageManageActivity galriLioPageManageActivity) {
        this.activity = galriLioPageManageActivity;
    }

    @Override
    public void moveItem(int i, int i2) {
        if (this.activity.newPageNumbers.isEmpty()) {
            return;
        }
        // Because i is an int, this uses the index overload of remove. Moving from 0 to 2 turns
        // [1,2,3] into [2,3,1].
        Integer remove = this.activity.newPageNumbers.remove(i);
        this.activity.newPageNumbers.add(i2, remove);
    }

    @Override
    public void removeItem(boolean z, int i) {
        if (this.activity.newPageNumbers.isEmpty()) {
            return;
        }
        // The entry is removed only when z is true, and the add-page button becomes visible again.
        if (z) {
            this.activity.prefs.getBoolean("galrilio_pagedelete_alarm", true);
            this.activity.findViewById(R.id.btnAddPage).setVisibility(View.VISIBLE);
            this.activity.newPageNumbers.remove(i);
        }
    }
}
