/*
 * Handles a tap on a background thumbnail built by BackgroundChangeDialog.selectCategory. It reads
 * the category, theme and page indexes from the view's tags, stores that page as the dialog's
 * selectedPage and starts a DownloadBackgroundTask.
 */
package fenralix.app.newcalendar;

import android.view.View;

import fenralix.app.R;

public class BackgroundItemClickListener implements View.OnClickListener
{
    public final BackgroundChangeDialog dialog;

    public BackgroundItemClickListener(BackgroundChangeDialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View src) {
        int count = (Integer) src.getTag(R.string.KEY_PARAM_1);
        int found = (Integer) src.getTag(R.string.KEY_PARAM_2);
        int selected = (Integer) src.getTag(R.string.KEY_PARAM_3);
        CalendarTheme theme = dialog.categoryPages.get(count).get(found);
        dialog.selectedPage = dialog.categoryPages.get(count).get(found).pages.get(selected);

        // selectedPage is set first because the task reads it while downloading.
        dialog.new DownloadBackgroundTask().execute();
    }
}
