/*
 * Click listener that returns the event screen to the main screen through returnToMain, whichever
 * view was clicked.
 */
package app.network;

import android.view.View;

import fenralix.app.EventActivity;

public class EventCloseListener implements View.OnClickListener {
    public final EventActivity activity;

    public EventCloseListener(EventActivity eventActivity) {
        this.activity = eventActivity;
    }

    @Override
    public void onClick(View view) {
        EventActivity eventActivity = this.activity;
        int i = EventActivity.DEFAULT_WHERE;
        eventActivity.returnToMain();
    }
}
