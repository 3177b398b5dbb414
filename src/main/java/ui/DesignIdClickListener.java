/*
 * Handles a tap on a design thumbnail: the two view tags give the category and item index, that
 * cover item becomes the dialog's selection, and a download task starts for it.
 */
package ui;

import android.view.View;

import fenralix.app.R;
import fenralix.app.galrilio.BookData;

/**
 * 디자인 변경 다이얼로그 클릭 리스너
 */
public class DesignIdClickListener implements View.OnClickListener {
	public final DesignIdDialog dialog;

	public DesignIdClickListener(DesignIdDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		int i = (Integer)v.getTag(R.string.KEY_PARAM_1);
		int k = (Integer)v.getTag(R.string.KEY_PARAM_2);
		BookData selectBookData = dialog.categories.get(i);
		dialog.selectedItem = dialog.categories.get(i).coverItems.get(k);
		dialog.new DownloadTask().execute();
	}
}
