/*
 * Handles the tap that turns push notifications on from the dialog's prompt: it saves
 * pushNotificationFlag as true in the dialog's preferences, hides the prompt, then launches
 * AlarmCheckCoroutine to send the new setting.
 */
package app.fcm;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;

import app.printsquare.JobLauncher;

import cf.Dispatchers;

import app.polaroid.CoroutineScopes;

public final class AcceptClickListener implements View.OnClickListener {

    public final FCMMessageDialog dialog;

    @Override
    public final void onClick(View view) {
        FCMMessageDialog dialog = this.dialog;
        SharedPreferences preferences = dialog.sharedPreferences;
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("pushNotificationFlag", true);
        // apply() updates the in-memory preferences at once, so AlarmCheckCoroutine, launched
        // below, reads true when it builds gcm_flag.
        editor.apply();
        editor.clear();
        LinearLayout notificationLayout = dialog.notificationLayout;
        notificationLayout.setVisibility(View.GONE);
        // report the new notification setting to the server in the background
        JobLauncher.launch(CoroutineScopes.scopeOn(Dispatchers.IO), null, 0, new AlarmCheckCoroutine(dialog, null), 3, null);
    }

    public AcceptClickListener(FCMMessageDialog dialog) {
        this.dialog = dialog;
    }
}
