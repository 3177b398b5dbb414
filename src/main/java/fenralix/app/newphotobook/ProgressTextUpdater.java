/*
 * Writes a count/total loading message into txtLoading, where total is maxPages / 2 - 1 and the
 * count is capped at that total. For example, maxPages 24 gives a total of 11, and a progress of
 * 13 shows 11/11. It does nothing if the text view or the shared page list is missing.
 */
package fenralix.app.newphotobook;

import android.widget.TextView;

import fenralix.app.R;

public class ProgressTextUpdater implements Runnable {
	public final PageMessageCallback callback;
	public final int progress;

	public ProgressTextUpdater(PageMessageCallback callback, int progress) {
		this.callback = callback;
		this.progress = progress;
	}

	@Override
	public void run() {
		if (callback.activity.findViewById(R.id.txtLoading) != null) {
			if (PhotoBookEditActivity.pageList == null) {
				return;
			}

			if (progress > (PhotoBookPageManageActivity.photoBook.maxPages / 2) - 1) {
				((TextView) callback.activity.findViewById(R.id.txtLoading)).setText("포토북 페이지를 배치하는 중입니다 " + "(" + ((PhotoBookPageManageActivity.photoBook.maxPages / 2) - 1) + "/" + ((PhotoBookPageManageActivity.photoBook.maxPages / 2) - 1) + ")");
			} else {
				((TextView) callback.activity.findViewById(R.id.txtLoading)).setText("포토북 페이지를 배치하는 중입니다 " + "(" + progress + "/" + ((PhotoBookPageManageActivity.photoBook.maxPages / 2) - 1) + ")");
			}
		}
	}
}
