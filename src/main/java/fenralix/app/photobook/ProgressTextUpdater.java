/*
 * Writes the loading text on the UI thread: a prefix saying the photo book pages are being
 * arranged, then "(progress/". CountTextFormatter completes the text from the pages list and ")".
 * Nothing is written if the view or the page list is missing.
 */
package fenralix.app.photobook;

import android.widget.TextView;

import app.text.CountTextFormatter;

import fenralix.app.R;

public class ProgressTextUpdater implements Runnable {
	public final ProgressMessageCallback callback;
	public final int progress;
	
	public ProgressTextUpdater(ProgressMessageCallback callback, int progress) {
		this.callback = callback;
		this.progress = progress;
	}
	
	@Override
	public void run() {
		if(callback.activity.findViewById(R.id.txtLoading) != null && PhotoBookCurlActivity.pages != null) {
			TextView txtView = callback.activity.findViewById(R.id.txtLoading);
			StringBuilder tStart = new StringBuilder();
			tStart.append("포토북 페이지를 배치하는 중입니다 ");
			tStart.append("(");
			tStart.append(progress);
			tStart.append("/");
			
			CountTextFormatter.setCount(PhotoBookCurlActivity.pages, tStart, ")", txtView);
		}
	}

}
