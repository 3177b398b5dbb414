/*
 * Handles a tap on a preview image. It reads the category, theme and page indices that
 * showCategory stored as tags and makes that page the dialog's selectedItem.
 */
package app.calendar;

import android.view.View;

import fenralix.app.R;
import fenralix.app.newcalendar.CalendarTheme;

public class PreviewClickListener implements View.OnClickListener {
    public final DesignChangeDialog dialog;

    public PreviewClickListener(DesignChangeDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        int themeIndex = (int) v.getTag(R.string.KEY_PARAM_1);
        int itemIndex = (int) v.getTag(R.string.KEY_PARAM_2);
        int pageIndex = (int) v.getTag(R.string.KEY_PARAM_3);

        CalendarTheme item = dialog.pages.get(themeIndex).get(itemIndex);
        dialog.selectedItem = dialog.pages.get(themeIndex).get(itemIndex).pages.get(pageIndex);
        // A new task instance is needed on each tap, because an AsyncTask can execute only once.
        // The task downloads the selected files and then closes the dialog.
        dialog.new DownloadTask().execute();
    }
}
