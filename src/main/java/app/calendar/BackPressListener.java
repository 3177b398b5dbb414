/*
 * Forwards a click to the host activity's back-press handling, choosing the activity type by kind.
 * Kind 0 casts the host to the landscape calendar product screen and any other kind to the design
 * product screen, so a host that does not match its kind fails with ClassCastException only when
 * the view is tapped.
 */
package app.calendar;

import android.view.View;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.newcalendar.newcalendar_s8.CalendarS8_MakeProductLandscapeActivity;
import fenralix.app.output.designid.DesignIdMakeProductActivity;

public final class BackPressListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public BackPressListener(FenralixBaseActivity host, int kind) {
        this.kind = kind;
        this.target = host;
    }

    public final void onClick(View v) {
        switch (kind) {
            case 0: {
                CalendarS8_MakeProductLandscapeActivity activity =
                        (CalendarS8_MakeProductLandscapeActivity) target;
                activity.onBackPressed();
                return;
            }
            default: {
                DesignIdMakeProductActivity activity =
                        (DesignIdMakeProductActivity) target;
                activity.onBackPressed();
                return;
            }
        }
    }
}
