/*
 * Steps the old editor's automatic editing forward one page per message while both autoEditing and
 * autoEditStopped are set; otherwise, or after the last page, it calls finishAutoEditAfter(100).
 */
package app.galrilio.ui;

import android.os.Handler;
import android.os.Message;

import fenralix.app.olddicabook.GalriLioEditActivity;

public class SlideShowHandler extends Handler {
    public final GalriLioEditActivity activity;

    public SlideShowHandler(GalriLioEditActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (activity.autoEditing && activity.autoEditStopped) {
            // Advance to next page if not on last page.
            if (activity.currentPage < GalriLioEditActivity.pages.size() - 1) {
                activity.currentPage++;
                // The page's counter restarts, the label shows the one-based page number, and
                // runAutoEditStep(1) is then called for the new page.
                activity.processedCount = 0;
                activity.autoEditPageText.setText(String.valueOf(activity.currentPage + 1));
                activity.runAutoEditStep(1);
            } else {
                activity.finishAutoEditAfter(100);
            }
        } else {
            activity.finishAutoEditAfter(100);
        }
    }
}
