/*
 * Turns each thumbnail progress message (msg.what) into a loading-text update on the UI thread,
 * and asks layoutHandler to reveal the grid when the value equals the last page index.
 */
package fenralix.app.newphotobook;

import android.os.Handler;
import android.os.Message;

public class PageMessageCallback implements Handler.Callback {
	public final PhotoBookPageManageActivity activity;

	public PageMessageCallback(PhotoBookPageManageActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean handleMessage(Message msg) {
		int curProgress = msg.what;
		
		activity.runOnUiThread(new ProgressTextUpdater(this, curProgress));

		if (msg.what == (PhotoBookEditActivity.pageList.size()-1) ) {
			activity.layoutHandler.sendEmptyMessage(2);
		}
		return false;
	}
}
