/*
 * Receives page counts from progressHandler and posts the loading-text update to the UI thread.
 * When the count equals the number of pages, it sends message 2 to layoutHandler to show the grid.
 */
package fenralix.app.photobook;

import android.os.Handler;
import android.os.Message;

public class ProgressMessageCallback implements Handler.Callback {
	public final PhotoBookPageManageActivity activity;
	
	public ProgressMessageCallback(PhotoBookPageManageActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean handleMessage(Message msg) {
		int progress = msg.what;

		activity.runOnUiThread(new ProgressTextUpdater(this, progress));
		
		if(msg.what == PhotoBookCurlActivity.pages.size()) {
			activity.layoutHandler.sendEmptyMessage(2);
		}

		return false;
	}

}
