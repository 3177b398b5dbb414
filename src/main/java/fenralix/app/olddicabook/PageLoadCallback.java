/*
 * Receives load-progress counts on the activity's progressHandler, posts a ProgressTextUpdater for
 * each one, and sends stage 2 once a count equals the shared page count.
 */
package fenralix.app.olddicabook;

import android.os.Handler;
import android.os.Message;

public class PageLoadCallback implements Handler.Callback {
	public final GalriLioPageManageActivity activity;

	public PageLoadCallback(GalriLioPageManageActivity a){
		activity = a;
	}

	@Override
	public boolean handleMessage(Message msg) {
		int count = 0;
		count = msg.what;
		
		
		activity.runOnUiThread(new ProgressTextUpdater(this, count) );
		
		
		if(msg.what == GalriLioEditActivity.pages.size()){
			// 로딩완료
			activity.stageHandler.sendEmptyMessage(2);
		}
		
		return false;
	}


}
