/*
 * Builds a Runnable that shows a short toast on the activity held by the given CartLogoutCallback.
 * It is posted to that activity's UI thread and shows the passed message, or a fixed fallback text
 * when the message is null.
 */
package app.ui;

import android.widget.Toast;

import app.network.CartLogoutCallback;

/** Runs on the UI thread of the cart screen and shows a message (kind 1: a failure message). */
public class ActivityMessageTask implements Runnable {
    public final CartLogoutCallback callback;
    public final String message;
    public final int kind;

    public ActivityMessageTask(CartLogoutCallback callback, String message, int kind) {
        this.callback = callback;
        this.message = message;
        this.kind = kind;
    }

    @Override
    public void run() {
        Toast.makeText(callback.activity, message == null ? "복사하지 못했습니다." : message, Toast.LENGTH_SHORT).show();
    }
}
