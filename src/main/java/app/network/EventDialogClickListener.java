/*
 * Dialog button listener that calls returnToMain for any button index, so every button of the
 * dialog leads back to the main screen.
 */
package app.network;

import android.content.DialogInterface;

import fenralix.app.EventActivity;

public class EventDialogClickListener implements DialogInterface.OnClickListener {
    public final EventActivity activity;

    public EventDialogClickListener(EventActivity eventActivity) {
        this.activity = eventActivity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        EventActivity eventActivity = this.activity;
        int i2 = EventActivity.DEFAULT_WHERE;
        eventActivity.returnToMain();
    }
}
