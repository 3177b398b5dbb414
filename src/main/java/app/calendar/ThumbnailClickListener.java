/*
 * Handles a tap on a category thumbnail. It uses the category, theme and page indexes that
 * showCategory tagged on the view to set the dialog's selectedItem, then starts
 * DownloadSelectedTask, which fetches that page's files and closes the dialog.
 */
package app.calendar;

import android.view.View;

import fenralix.app.R;
import fenralix.app.newcalendar.CalendarTheme;

// 썸네일 선택
public class ThumbnailClickListener implements View.OnClickListener {
    public final BackgroundChangeDialog dialog;

    public ThumbnailClickListener(BackgroundChangeDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        int cIdx = (Integer) view.getTag(R.string.KEY_PARAM_1);
        int tIdx = (Integer) view.getTag(R.string.KEY_PARAM_2);
        int pIdx = (Integer) view.getTag(R.string.KEY_PARAM_3);

        CalendarTheme page = dialog.itemsByCategory.get(cIdx).get(tIdx);
        dialog.selectedItem = dialog.itemsByCategory.get(cIdx).get(tIdx).pages.get(pIdx);
        dialog.new DownloadSelectedTask().execute();
    }
}
