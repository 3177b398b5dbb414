/*
 * On any message, tells the main screen to load menu page 17; the message's contents are not read.
 */
package app.network;

import android.os.Handler;
import android.os.Message;

import fenralix.app.MainHomeActivity;

public class MainMessageHandler extends Handler {

    public final MainHomeActivity activity;

    public MainMessageHandler(MainHomeActivity mainHomeActivity) {
        this.activity = mainHomeActivity;
    }

    @Override
    public void handleMessage(Message message) {
        int i = MainHomeActivity.defaultPage;
        this.activity.loadMenuPage(17);
    }
}
