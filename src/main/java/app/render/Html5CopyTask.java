/*
 * Copies an HTML5 order item into the cart count times by driving a hidden WebView. doInBackground
 * builds a copy URL from the item's caret-separated bookInfo, and onPostExecute loads it. The page
 * then calls getClickData through the javascriptAccessor bridge. Each such call saves a thumbnail
 * image, inserts a fresh copy of the item into CartStore and lowers count. Once count reaches
 * zero, the listener's onCopyDone runs.
 */
package app.render;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

import app.cart.CartStore;
import app.model.OrderItem;
import app.network.CartLogoutCallback;
import app.ui.ActivityMessageTask;
import fenralix.app.CartActivity;

public class Html5CopyTask extends AsyncTask<Void, Void, Void> {
    public static final int INITIAL_COUNT = 0;

    public int count;
    public OrderItem orderDetail;
    public CartStore store;
    public CopyDoneListener listener;
    public WeakReference<Context> context;
    public WeakReference<WebView> webView;
    private WebView heldWebView;
    public String url = "";

    public interface CopyDoneListener {
    }

    public Html5CopyTask(CopyDoneListener listener, Context context, int count, OrderItem data) {
        this.context = new WeakReference<>(context);
        // The strong field keeps the WebView alive while the rest of the class reaches it only
        // through the weak reference.
        heldWebView = new WebView(context);
        webView = new WeakReference<>(heldWebView);
        this.listener = listener;
        this.count = count;
        this.orderDetail = data;
        // The store is created here but only opened in onPreExecute.
        store = new CartStore(this.context.get());
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onPreExecute() {
        super.onPreExecute();

        if (webView != null) {
            WebView wv = webView.get();
            WebSettings ws = wv.getSettings();
            ws.setJavaScriptEnabled(true);
            // Script on the loaded page reaches getClickData under the name javascriptAccessor.
            wv.addJavascriptInterface(new JsClickBridge(), "javascriptAccessor");
            wv.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // After each finished load the same URL is requested again while copies
                    // remain. This stops once getClickData has lowered count to zero.
                    if (count > 0) {
                        view.loadUrl(url);
                    }
                }
            });
        }

        if (store != null) {
            store.open();
        }
    }

    @Override
    public Void doInBackground(Void... voids) {
        try {
            // The split pattern escapes the caret because split takes a regular expression. Index
            // 3 is the type, 1 the order number and 2 the server. For "a^123^srv^typ" the query
            // becomes book_type=typ&book_order_no=123&book_server=srv. With fewer than four parts
            // the index exception is caught, and url stays "".
            String[] bookParts = orderDetail.bookInfo.split("\\^");
            url = String.format("https://app100.printshop.example/service_s7/pcms/app.process.asp?mode=copy&book_type=%s&book_order_no=%s&book_server=%s", bookParts[3], bookParts[1], bookParts[2]);
            Log.d("CopyHTML5Products", "doInBackground: " + url);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Nothing is loaded when no copies were requested.
        if (count > 0) {
            WebView wv = webView.get();
            wv.loadUrl(url);
            Log.d("CopyHTML5Products", "loading Url: " + url);
        }
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
        if (store != null) {
            // On cancel, only the store's database helper is closed.
            store.dbHelper.close();
        }
    }

    public class JsClickBridge {
        @JavascriptInterface
        public void getClickData(String data) {
            Log.d("CopyHTML5Products", "getClickData: " + data);
            String[] parts = data.split("\\^");
            // More than nine parts are required for the thumbnail and its size, since parts[9] is
            // read below.
            if (parts.length > 9) {
                // Once count has reached zero, further callbacks from the page are ignored.
                if (count > 0) {
                    String thumb = parts[8];
                    // The same millisecond value names the PNG file and is passed to addThumbnail,
                    // which ties the two together.
                    long time = System.currentTimeMillis();
                    //Export thumbnail as an image

                    final String path = String.format("%s%s.png", StoragePaths.keyringPath, String.valueOf(time));
                    // Writes parts[8] as an image file named after the timestamp under the keyring
                    // path.
                    AppUtils.saveImage(thumb, path);
                    try {
                        // The copy is built from the order item this task was given, not from the
                        // page data.
                        OrderItem item = new OrderItem(orderDetail);
                        // A non-numeric parts[9] throws NumberFormatException. That ends up in the
                        // catch below, which cancels the copy and reports the message.
                        int size = Integer.parseInt(parts[9]);

                        // reset identifying fields so the copy is stored as a new item
                        item.productId = "";
                        item.parentId = "";
                        item.filePath = "";
                        item.bestBook = 0;

                        //add the thumbnail
                        store.addThumbnail(time, size, item.itemKey, data, parts[1]);
                        // The item is inserted first and then updated by its itemKey, in that
                        // order.
                        store.insertItem(item);
                        store.updateItem(item.itemKey);

                        // The decrement happens before the comparison. The listener is therefore
                        // told exactly once, on the call that takes count from 1 to 0. The cast
                        // requires the listener to be a CartLogoutCallback.
                        if (--count == 0) {
                            if (listener != null)
                                ((CartLogoutCallback) listener).onCopyDone();
                        }
                    } catch (Exception se) {
                        se.printStackTrace();
                        if (listener != null) {
                            String message = se.getMessage();
                            CartLogoutCallback callback = (CartLogoutCallback) listener;
                            AsyncTask task = callback.activity.html5CopyTask;
                            if (task != null) {
                                task.cancel(true);
                            }
                            // JavascriptInterface calls do not arrive on the main thread, so the
                            // message is posted to the activity's UI thread with code 1 before the
                            // copy is marked finished.
                            callback.activity.runOnUiThread(new ActivityMessageTask(callback, message, 1));
                            CartActivity.onCopyFinished(callback.activity);
                        }
                    }
                }
            }
        }
    }
}
