/*
 * Writes the loaded count over half of book.maxPages into the loading text, so count 4 with
 * maxPages 20 reads "(4/10)", and skips the update when the view or the shared page list is null.
 */
package fenralix.app.olddicabook;

import android.widget.TextView;

import fenralix.app.R;

public class ProgressTextUpdater implements Runnable{
	public final PageLoadCallback callback;

	public ProgressTextUpdater(PageLoadCallback callback, int count) {
		super();
		this.callback = callback;
		this.count = count;
	}

	public final int count;
	
	@Override
	public void run() {
		if(callback.activity.findViewById(R.id.txtLoading) != null && GalriLioEditActivity.pages != null){
			((TextView)callback.activity.findViewById(R.id.txtLoading))
			.setText("인화포토북 페이지를 배치하는 중입니다 ("+count+
					"/"+callback.activity.book.maxPages/2+")");
		}
	}
}
