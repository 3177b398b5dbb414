// Stand-in for the in-app messaging / tracking SDK (no registry serves it; its services are not rebuilt): only the members the copied SDK code calls.
package io.selvedex.sdk.inappview;

import android.app.Activity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.selvedex.sdk.dispatcher.MessageDispatcher;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.inappmessage.InAppMessageFinisher;
import io.selvedex.sdk.inappmessage.InAppMessageHolder;
import io.selvedex.sdk.inappmessage.InAppMessageStore;
import io.selvedex.sdk.inappmessage.InAppMessageViewWrapper;
import io.selvedex.sdk.view.InAppMessageViewController;
import io.selvedex.sdk.view.InAppMessageWebView;

/** Builds the web view of a message, shows it in the activity and closes it. */
public class InAppMessageViewFactory extends InAppMessageHolder {
    public final InAppMessageStore messageStore;
    public InAppMessageViewWrapper viewWrapper;

    public InAppMessageViewFactory(InAppMessageStore messageStore, MessageDispatcher dispatcher) {
        super(dispatcher);
        this.messageStore = messageStore;
    }

    @Override
    public void show(final Activity activity, final DfnInAppMessage message, final boolean notStickyX2) {
        this.inAppMessage = message;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                viewWrapper = new InAppMessageViewWrapper(message, new InAppMessageViewController.InAppMessageViewCallback() {
                });
                viewWrapper.webView = new InAppMessageWebView(activity);
                viewWrapper.webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        store.dispatch(url);
                        return true;
                    }
                });
                String html = message.getHtml();
                viewWrapper.webView.loadDataWithBaseURL(null, html == null ? "" : html, "text/html", "UTF-8", null);
                viewWrapper.showInAppMessage(activity, message, notStickyX2, "show");
            }
        });
    }

    @Override
    public void close(Activity activity) {
        if (viewWrapper != null) {
            activity.runOnUiThread(new InAppMessageFinisher(viewWrapper, activity));
        }
    }
}
