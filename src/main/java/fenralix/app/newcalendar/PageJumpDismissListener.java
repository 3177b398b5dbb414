/*
 * Handles the cart-move confirmation closing after CalendarEditActivity saves. A confirmation
 * opens CartActivity and finishes the editor without animation. A refusal scans the static pages
 * list for the first page with index 1 or 8 that holds a null photo, then offers to jump there.
 * Accepting that offer sets viewPager to the page's position.
 */
package fenralix.app.newcalendar;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;

import app.upload.CartMoveConfirmDialog;
import app.upload.LabeledConfirmDialog;

public class PageJumpDismissListener implements DialogInterface.OnDismissListener
{
    public final CalendarEditActivity.SaveCalendarTask host;

    public PageJumpDismissListener(CalendarEditActivity.SaveCalendarTask host)
    {
        this.host = host;
    }

    @Override
    public void onDismiss(DialogInterface arg0)
    {
        // Assumes the dismissed dialog is a CartMoveConfirmDialog; another type makes the cast
        // throw.
        if(!((CartMoveConfirmDialog)arg0).confirmed)
        {
            int emptyIndex = -1;
            // Only index 1 and 8 pages are checked, and the scan stops at the first match. With
            // pages [index 8 full, index 1 with a null photo], emptyIndex is 1.
            for(int i = 0; i< CalendarEditActivity.pages.size(); i++)
            {
                boolean bExist = false;
                for(int j = 0; j< CalendarEditActivity.pages.get(i).photos.size(); j++)
                {
                    if(CalendarEditActivity.pages.get(i).index == 1 || CalendarEditActivity.pages.get(i).index == 8)
                    {
                        if(CalendarEditActivity.pages.get(i).photos.get(j) == null)
                        {
                            bExist = true;
                            break;
                        }
                    }
                }
                if(bExist)
                {
                    emptyIndex = i;
                    break;
                }
            }
            if(emptyIndex != -1)
            {
                LabeledConfirmDialog dialog = new LabeledConfirmDialog(host.activity, "\ube48\uc0ac\uc9c4\ud2c0\uc774 \uc788\uc2b5\ub2c8\ub2e4.\n\ud574\ub2f9 \ud398\uc774\uc9c0\ub85c \uc774\ub3d9\ud560\uae4c\uc694?", "\uc608", "\uc544\ub2c8\uc624");
                // A final copy of the index, so the anonymous listener can use it.
                final int pageIndex = emptyIndex;
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        if(((LabeledConfirmDialog)arg0).confirmed) {
                            host.activity.viewPager.setCurrentItem(pageIndex);
                        }
                    }
                });
                dialog.show();
            }
            // Refusing the cart move keeps the editor open, whether or not a jump was offered.
            return;
        }

        Intent intent = new Intent(host.activity, CartActivity.class);
        host.activity.startActivity(intent);

        host.activity.finish();
        // Zero animations replace the default finish transition.
        host.activity.overridePendingTransition(0, 0);
    }
}
