/*
 * Hides the notification prompt for this dialog only; pushNotificationFlag is not written, so
 * onCreate shows the prompt again the next time the dialog opens.
 */
package app.fcm;

import android.view.View;
import android.widget.LinearLayout;

public final class RejectClickListener implements View.OnClickListener {
    public final FCMMessageDialog dialog;

    @Override
    public final void onClick(View view) {
        FCMMessageDialog dialog = this.dialog;
        LinearLayout notificationLayout = dialog.notificationLayout;
        notificationLayout.setVisibility(View.GONE);
    }

    public RejectClickListener(FCMMessageDialog dialog) {
        this.dialog = dialog;
    }
}
