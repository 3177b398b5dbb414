/*
 * Carries one progress percentage from DownloadTask to the dialog's percent label. run posts to
 * the dialog's handler so the TextView is updated on that handler's thread, with the float
 * truncated to an int first, e.g. 33.9 shows 33.
 */
package app.download2;

import android.widget.TextView;

import app.text.TextFormatter;

import fenralix.app.R;

public class PercentUpdater implements Runnable
{
    public final DownloadDialog dialog;
    public final float percent;

    public PercentUpdater(DownloadDialog dialog, float percent)
    {
        this.dialog = dialog;
        this.percent = percent;
    }

    @Override
    public void run()
    {
        dialog.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                TextView percentLabel = dialog.findViewById(R.id.txtPercentValue);
                TextFormatter.setText(new StringBuilder(), (int) PercentUpdater.this.percent, "%", percentLabel);
            }
        });
    }
}
