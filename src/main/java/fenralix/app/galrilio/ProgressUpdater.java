/*
 * Writes the page-layout progress into the loading text of the page-manage screen, skipping the
 * write when that view or the editor's page list is missing.
 */
package fenralix.app.galrilio;

import fenralix.app.olddicabook.GalriLioEditActivity;

import android.widget.TextView;

import fenralix.app.R;

public class ProgressUpdater implements Runnable {

	public final PageCountCallback pageCountCallback;
	public final int progress;

	public ProgressUpdater(PageCountCallback pageCountCallback, int progress) {
		this.pageCountCallback = pageCountCallback;
		this.progress = progress;
	}

	@Override
	public void run() {
		if( pageCountCallback.activity.findViewById( R.id.txtLoading) != null && GalriLioEditActivity.pages != null) {
			TextView text = pageCountCallback.activity.findViewById( R.id.txtLoading);

			// The total is half of maxPages, so for a 24-page book a progress of 5 ends the text
			// in (5/12).
			text.setText("인화포토북 페이지를 배치하는 중입니다 ("
					+ progress + "/" + pageCountCallback.activity.book.maxPages / 2 + ")");
		}
	}
}
