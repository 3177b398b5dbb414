/*
 * When copying finishes, cancels the activity's HTML5 copy task, reloads the cart on the UI
 * thread, runs the copy-finished step and queues a one-time job that sends cart information.
 */
package app.network;

import android.os.AsyncTask;

import app.render.Html5CopyTask;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import fenralix.app.CartActivity;
import fenralix.app.worker.SendCartInfoWorker;

public class CartLogoutCallback implements Html5CopyTask.CopyDoneListener {

    public final CartActivity activity;

    public CartLogoutCallback(CartActivity cartActivity) {
        this.activity = cartActivity;
    }

    public void onCopyDone() {
        AsyncTask asyncTask = this.activity.html5CopyTask;
        if (asyncTask != null) {
            // Passing true interrupts the task if it is still running; a null task is skipped.
            asyncTask.cancel(true);
        }
        this.activity.runOnUiThread(new CartRefreshRunnable(this));
        CartActivity.onCopyFinished(this.activity);
        WorkManager.getInstance(this.activity.getApplicationContext()).enqueue(new OneTimeWorkRequest.Builder(SendCartInfoWorker.class).build());
    }
}
