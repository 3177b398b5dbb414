/*
 * Each message received moves auto edit on by one page when both getAutoFlag and canAutoEdit are
 * set and pageList still has a later page. In every other case it calls finishAutoEdit(100).
 */
package help;

import android.os.Handler;
import android.os.Message;

import fenralix.app.newphotobook.PhotoBookEditActivity;

// Moves auto edit on to the next page, or finishes it after the last page.
public class PageFlipHandler extends Handler {

    public final PhotoBookEditActivity activity;

    public PageFlipHandler(PhotoBookEditActivity photoBookEditActivity) {
        this.activity = photoBookEditActivity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (this.activity.getAutoFlag && this.activity.canAutoEdit) {
            // With five pages, currentPage 3 becomes 4 and the title shows 5. At 4 the last page
            // has been reached, so auto edit finishes.
            if (this.activity.currentPage < PhotoBookEditActivity.pageList.size() - 1) {
                this.activity.currentPage++;
                this.activity.dlIndex = 0;
                this.activity.autoEditTitle.setText(String.valueOf(this.activity.currentPage + 1));
                this.activity.autoEditPage(1);
                return;
            }
            this.activity.finishAutoEdit(100);
            return;
        }
        this.activity.finishAutoEdit(100);
    }
}
