/*
 * Sets the loading label to the prefix, the count and half of maxPages, so count 7 with maxPages
 * 40 reads (7/20). It does nothing if the label or the editor page list is gone.
 */
package fenralix.app.galrilio.probook;

import android.widget.TextView;

import fenralix.app.R;
import fenralix.app.olddicabook.GalriLioEditActivity;
import app.render.PageRenderer;

public class PageCountUpdater implements Runnable {
    public final PageCountCallback callback;
    public final int count;

    public PageCountUpdater(PageCountCallback callback, int count) {
        this.callback = callback;
        this.count = count;
    }

    @Override
    public void run() {
        if (callback.activity.findViewById(R.id.txtLoading) != null
                && GalriLioEditActivity.pages != null) {
            // Special-cover versions swap the prefix on the shared callback, so later updates keep
            // the new prefix.
            if (PageRenderer.isSpecialCover(callback.activity.bookData.version)) {
                callback.message = "프로포토북 페이지를 배치하는 중입니다 ";
            }
            ((TextView) callback.activity.findViewById(R.id.txtLoading)).setText(
                    callback.message + "(" + count + "/" + callback.activity.bookData.maxPages / 2 + ")"
            );
        }
    }
}
