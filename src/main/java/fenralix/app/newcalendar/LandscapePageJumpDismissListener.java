/*
 * Reacts when the cart-move confirmation closes after the landscape editor saves. If the user
 * confirmed, it opens CartActivity and finishes the editor without a transition animation. If not,
 * it searches CalendarEditLandscapeActivity.pages for the first page with index 1 or 8 that has a
 * null photo slot. When one exists, a second dialog asks whether to go there, and a confirmation
 * moves the pager to that page.
 */
package fenralix.app.newcalendar;

import android.content.DialogInterface;
import android.content.Intent;

import fenralix.app.CartActivity;

import app.upload.CartMoveConfirmDialog;
import app.upload.LabeledConfirmDialog;

public class LandscapePageJumpDismissListener implements DialogInterface.OnDismissListener
{
    public final CalendarEditLandscapeActivity.SaveCalendarTask host;

    public LandscapePageJumpDismissListener(CalendarEditLandscapeActivity.SaveCalendarTask host)
    {
        this.host = host;
    }

    @Override
    public void onDismiss(DialogInterface arg0)
    {
        // The cast requires this listener to be attached to a CartMoveConfirmDialog; any other
        // dialog type throws ClassCastException.
        if(!((CartMoveConfirmDialog)arg0).confirmed)
        {
            int emptyIndex = -1;
            // Pages with other index values are never reported, even with empty slots. For pages
            // [index 3 with a null photo, index 8 with a null photo], emptyIndex becomes 1.
            for(int i = 0; i< CalendarEditLandscapeActivity.pages.size(); i++)
            {
                boolean bExist = false;
                for(int j = 0; j< CalendarEditLandscapeActivity.pages.get(i).photos.size(); j++)
                {
                    if(CalendarEditLandscapeActivity.pages.get(i).index == 1 || CalendarEditLandscapeActivity.pages.get(i).index == 8)
                    {
                        if(CalendarEditLandscapeActivity.pages.get(i).photos.get(j) == null)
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
                // Copied into a final local so the inner listener can capture it.
                final int pageIndex = emptyIndex;
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        if(((LabeledConfirmDialog)arg0).confirmed) {
                            host.activity.pager.setCurrentItem(pageIndex);
                        }
                    }
                });
                dialog.show();
            }
            // The user stays in the editor whether or not an empty page was found.
            return;
        }

        Intent intent = new Intent(host.activity, CartActivity.class);
        host.activity.startActivity(intent);

        // Finishing and then calling overridePendingTransition(0, 0) suppresses the closing
        // animation.
        host.activity.finish();
        host.activity.overridePendingTransition(0, 0);
    }
}
