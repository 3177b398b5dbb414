/*
 * Advances an all-pages auto-edit run to the next page, or ends the run after 100 ms. It continues
 * only when autoEditing and autoEditStopped are both true, which FaceAutoDialog's all-pages button
 * sets. Each new page restarts at image index zero through runAutoEditStep(1).
 */
package app.galrilio.layoutchange;

import android.os.Handler;
import android.os.Message;

import fenralix.app.olddicabook.GalriLioEditActivity;

/**
 * Handles page advancement during auto-edit
 */
public class AutoAdvanceHandler extends Handler {

    public final GalriLioEditActivity activity;

    public AutoAdvanceHandler(GalriLioEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        // Unless auto-edit runs over all pages, just finish
        if (!activity.autoEditing || !activity.autoEditStopped) {
            activity.finishAutoEditAfter(100);
            return;
        }
        // With 3 pages, currentPage 1 moves to 2 and the label shows 3. When currentPage is
        // already 2 the run finishes.
        if (activity.currentPage < GalriLioEditActivity.pages.size() - 1) {
            activity.currentPage++;
            activity.processedCount = 0;
            activity.autoEditPageText.setText(String.valueOf(activity.currentPage + 1));
            activity.runAutoEditStep(1);
        } else {
            activity.finishAutoEditAfter(100);
        }
    }
}
