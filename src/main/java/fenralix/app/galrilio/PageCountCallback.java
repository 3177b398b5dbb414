/*
 * Receives progress messages for the page-manage screen, passes each count to ProgressUpdater on
 * the UI thread, and asks for the main layout once the count equals the editor's page count.
 */
package fenralix.app.galrilio;

import fenralix.app.olddicabook.GalriLioEditActivity;

import android.os.Handler;
import android.os.Message;

public class PageCountCallback implements Handler.Callback
{
	public final GalriLioPageManageActivity activity;

	public PageCountCallback(GalriLioPageManageActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public boolean handleMessage(Message msg) {
		int i = msg.what;
		activity.runOnUiThread(new ProgressUpdater(this, i));

		if( msg.what == GalriLioEditActivity.pages.size())
			activity.visibilityHandler.sendEmptyMessage(2);

		// Returning false also lets Handler.handleMessage run, which progressHandler does not
		// override.
		return false;
	}


}
