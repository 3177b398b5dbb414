/*
 * Mirrors list moves and removals onto activity.pageNumbers, so the order PageManageDoneListener
 * returns matches the screen.
 */
package app.galrilio.layoutchange;

import android.view.View;

import app.draglist.ListMoveCallback;
import fenralix.app.R;
import fenralix.app.olddicabook.GalriLioPageManageActivity;

/**
 * 페이지 목록 이동 / 삭제 시 페이지 번호 목록을 갱신합니다.
 */
public class PageManageDragListener implements ListMoveCallback {
    public final GalriLioPageManageActivity activity;

    public PageManageDragListener(GalriLioPageManageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMove(int from, int to) {
        if (activity.pageNumbers.isEmpty()) return;
        // Removing and then inserting shifts the items in between: moving [1,2,3,4] from index 0
        // to 2 gives [2,3,1,4].
        Integer pageNum = activity.pageNumbers.remove(from);
        activity.pageNumbers.add(to, pageNum);
    }

    @Override
    public void onRemove(boolean moved, int index) {
        if (activity.pageNumbers.isEmpty()) return;
        // Only a removal with moved set to true deletes the entry and shows the add-page button.
        if (moved) {
            boolean alarmShown = activity.prefs.getBoolean("galrilio_pagedelete_alarm", true);
            View addBtn = activity.findViewById(R.id.btnAddPage);
            addBtn.setVisibility(View.VISIBLE);
            activity.pageNumbers.remove(index);
        }
    }
}
