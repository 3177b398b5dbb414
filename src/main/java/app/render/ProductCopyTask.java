/*
 * Inserts count copies of an order item into CartStore on a background thread. onPreExecute opens
 * the store and posts an ActivityTask with code 1 to the activity's UI thread. onPostExecute
 * closes the database and posts CartSendInfoRunnable. Both casts require the listener to be a
 * CartSignInListener.
 */
package app.render;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import app.cart.CartStore;
import app.model.OrderItem;
import app.network.CartSignInListener;
import app.network.CartSendInfoRunnable;
import app.ui.ActivityTask;

public class ProductCopyTask extends AsyncTask<Void, Void, Void> {
    public int mCount;
    public OrderItem mOrder;
    public CartStore mStore;
    public CopyTaskListener mListener;


    public interface CopyTaskListener {
    }

    public ProductCopyTask(CopyTaskListener listener, Context context, int count, OrderItem data) {
        WeakReference<Context> mContext = new WeakReference<>(context);
        mListener = listener;
        mCount = count;
        mOrder = data;
        mStore = new CartStore(mContext.get());
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
        if (mStore != null)
            mStore.open();

        if (mListener != null) {
            Activity activity = ((CartSignInListener) mListener).activity;
            activity.runOnUiThread(new ActivityTask(activity, 1));
        }
    }

    @Override
    public Void doInBackground(Void... unused) {
        // A count of zero or less inserts nothing. Each pass builds a new copy from the same
        // source item.
        for (int i = 0; i < mCount; i++) {
            OrderItem item = new OrderItem(mOrder);
            // reset identifying fields so the copy is stored as a new item
            item.productId = "";
            item.parentId = "";
            item.filePath = "";
            item.bestBook = 0;

            mStore.insertItem(item);
            // Insert comes before the update by itemKey, mirroring the order used by the HTML5
            // copy.
            mStore.updateItem(item.itemKey);
        }
        return null;
    }

    @Override
    public void onPostExecute(Void unused) {
        super.onPostExecute(unused);
        // The database is closed only here, after every insert in doInBackground has finished.
        if (mStore != null)
            mStore.dbHelper.close();

        if (mListener != null)
            ((CartSignInListener) mListener).activity.runOnUiThread(new CartSendInfoRunnable((CartSignInListener) mListener));
    }


}
