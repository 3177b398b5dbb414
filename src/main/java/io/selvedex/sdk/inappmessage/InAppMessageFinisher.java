/*
 * Tears down a displayed in-app message on the thread that runs it. If the web view can be
 * detached from the activity's content view, it restores the earlier focus and keyboard and
 * destroys the web view. It then clears the manager's shown and inProgress flags and its view
 * factory, so another message can be shown. If detaching fails, nothing else happens.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.utils.CommonUtils;

public final class InAppMessageFinisher implements Runnable {

    public final InAppMessageViewWrapper viewWrapper;

    public final Activity activity;

    public InAppMessageFinisher(final InAppMessageViewWrapper viewWrapper,
                         final Activity activity) {
        this.viewWrapper = viewWrapper;
        this.activity = activity;
    }

    @Override
    public void run() {
        // removeFromParent returns false for a null activity, a null view, a missing content view
        // or an IllegalStateException, and in each of those cases the whole teardown is skipped.
        if (InAppMessageViewWrapper.removeFromParent(this.activity, this.viewWrapper.webView)) {
            // Restore focus to the previously focused view, if applicable
            if (CommonUtils.notNull(viewWrapper.previousFocusedView)) {
                AbxLog.d(
                        "Returning focus to previouslyFocusedView. View: "
                                + viewWrapper.previousFocusedView, true);
                viewWrapper.previousFocusedView.requestFocus();

                // Show the keyboard again if it was hidden for the message.
                if (viewWrapper.keyboardStateChanged) {
                    // keyboardStateChanged was set by the hideKeyboard result callback, and
                    // resetting it stops a later run from showing the keyboard again.
                    InAppMessageViewWrapper.showKeyboard(viewWrapper, this.activity);
                    viewWrapper.keyboardStateChanged = false;
                }
            }

            // Release the web view
            AbxLog.d("InAppMessageViewWrapper finishView", true);
            if (viewWrapper.webView != null) {
                // JavaScript is switched off and a blank page loaded before destroy, and nulling
                // the field makes LoadCompleteTask treat this wrapper as failed.
                viewWrapper.webView.getSettings().setJavaScriptEnabled(false);
                viewWrapper.webView.loadUrl("about:blank");

                viewWrapper.webView.removeAllViews();
                viewWrapper.webView.destroy();
                viewWrapper.webView = null;
            }
            // Reset the display state and clear the view factory reference.
            InAppMessageManager manager = InAppMessageManager.InstanceHolder.instance;
            // addToParent refuses to attach while shown is true, so clearing both flags reopens
            // the display path.
            manager.shown.set(false);
            manager.inProgress.set(false);

            if (CommonUtils.notNull(manager.inAppMessageViewFactory)) {
                manager.inAppMessageViewFactory.clear();
                manager.inAppMessageViewFactory = null;
            }
        }
    }
}
