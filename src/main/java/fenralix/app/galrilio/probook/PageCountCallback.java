/*
 * Turns each progress count into a loading-text update run on the UI thread. When the count equals
 * the editor page count minus one, it sends step 2 to stepHandler, which ends the loading screen.
 */
package fenralix.app.galrilio.probook;

import android.os.Handler;
import android.os.Message;

import fenralix.app.olddicabook.GalriLioEditActivity;

public class PageCountCallback implements Handler.Callback {
    public final GalriLioPageManageActivity activity;
    public String message;

    public PageCountCallback(GalriLioPageManageActivity activity) {
        this.activity = activity;
        message = "인화포토북 페이지를 배치하는 중입니다 ";
    }

    @Override
    public boolean handleMessage(Message msg) {
        final int count = msg.what;
        this.activity.runOnUiThread(new PageCountUpdater(this, count));
        if (msg.what == GalriLioEditActivity.pages.size() - 1) {
            this.activity.stepHandler.sendEmptyMessage(2);
        }
        return false;
    }
}
