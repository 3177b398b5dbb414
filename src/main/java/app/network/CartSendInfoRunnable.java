/*
 * At the end of a product copy, reloads the cart list that matches the current mode, cancels the
 * product copy task, runs the copy-finished step and queues a one-time cart-info job.
 */
package app.network;

import android.os.AsyncTask;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import fenralix.app.CartActivity;
import fenralix.app.worker.SendCartInfoWorker;

public final class CartSendInfoRunnable implements Runnable {

    public final CartSignInListener holder;

    public CartSendInfoRunnable(CartSignInListener cartSignInListener) {
        this.holder = cartSignInListener;
    }

    @Override
    public final void run() {
        // The multi-delivery checkbox picks which list reloads, so the reload stays in the mode
        // the checkbox shows.
        if (this.holder.activity.multiDeliveryCheckBox.isChecked()) {
            this.holder.activity.loadMultiDeliveryCart();
        } else {
            this.holder.activity.loadCart();
        }
        AsyncTask asyncTask = this.holder.activity.productCopyTask;
        if (asyncTask != null) {
            asyncTask.cancel(true);
        }
        CartActivity.onCopyFinished(this.holder.activity);
        WorkManager.getInstance(this.holder.activity.getApplicationContext()).enqueue(new OneTimeWorkRequest.Builder(SendCartInfoWorker.class).build());
    }
}
