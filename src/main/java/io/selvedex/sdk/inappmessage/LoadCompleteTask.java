/*
 * Completes the display of a loaded in-app message. addToParent attached the web view as
 * invisible, and this task makes it visible and relayouts it. The task then takes focus and, for
 * full_screen and modal types, hides the soft keyboard. It finishes by setting the manager's
 * inProgress to false and shown to true. If the wrapper's web view has already been destroyed and
 * nulled, for example by InAppMessageFinisher, both flags are cleared instead and nothing is
 * shown.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.view.View;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.utils.CommonUtils;

/**
 * Makes the loaded web view visible, requests focus for it and marks the in-app message as
 * shown.
 */
public final class LoadCompleteTask implements Runnable {

    /**
     * View that contains any state managers or managed views.
     */
    public final InAppMessageViewWrapper viewWrapper;

    /**
     * Constructor for the final runnable state to show an in-app message.
     *
     * @param viewWrapper An object that contains the state of the
     *                    InAppMessageWebView view.
     */
    public LoadCompleteTask(final InAppMessageViewWrapper viewWrapper) {
        this.viewWrapper = viewWrapper;
    }

    @Override
    public void run() {
        AbxLog.d("InAppMessageViewWrapper loadComplete", true);

        // Clearing shown as well as inProgress leaves the manager free to try another message.
        if (CommonUtils.isNull(this.viewWrapper.webView)) {
            AbxLog.e("InAppMessageViewWrapper loadComplete failed. ", true);
            InAppMessageManager manager = InAppMessageManager.InstanceHolder.instance;
            manager.inProgress.set(false);
            manager.shown.set(false);
            return;
        }

        // The view was added with INVISIBLE in addToParent; invalidate and requestLayout make it
        // redraw and remeasure with its final layout params.
        viewWrapper.webView.setVisibility(View.VISIBLE);
        viewWrapper.webView.invalidate();
        viewWrapper.webView.requestLayout();

        InAppMessageManager manager = InAppMessageManager.InstanceHolder.instance;
        // The activity may be null; hideKeyboard then returns early, as it also does when no view
        // had focus.
        Activity activity = manager.getActivity();
        final View webView = viewWrapper.webView;

        if (!CommonUtils.isNull(this.viewWrapper.inAppMessage.getType())) {
            String messageType = this.viewWrapper.inAppMessage.getType();
            // full_screen and modal behave the same. sticky_banner takes focus but leaves the
            // keyboard up, and an unknown type gets neither focus nor keyboard handling.
            switch (messageType) {
                case "full_screen":
                    try {
                        webView.setFocusableInTouchMode(true);
                        webView.requestFocus();
                    } catch (Exception exception) {
                        AbxLog.e("Caught exception while setting view to focusable in touch mode and requesting focus.", exception, true);
                    }
                    // The keyboard result arrives asynchronously and sets keyboardStateChanged,
                    // which InAppMessageFinisher reads to reopen the keyboard.
                    viewWrapper.hideKeyboard(activity);
                    break;
                case "modal":
                    try {
                        webView.setFocusableInTouchMode(true);
                        webView.requestFocus();
                    } catch (Exception exception) {
                        AbxLog.e("Caught exception while setting view to focusable in touch mode and requesting focus.", exception, true);
                    }
                    viewWrapper.hideKeyboard(activity);
                    break;
                case "sticky_banner":
                    try {
                        webView.setFocusableInTouchMode(true);
                        webView.requestFocus();
                    } catch (Exception exception) {
                        AbxLog.e("Caught exception while setting view to focusable in touch mode and requesting focus.", exception, true);
                    }
                    break;
                default:
                    break;
            }
        } else {
            // Without a message type, only request focus.
            try {
                // A null type still takes focus but never hides the keyboard.
                webView.setFocusableInTouchMode(true);
                webView.requestFocus();
            } catch (Exception exception) {
                AbxLog.e("Caught exception while setting view to focusable in touch mode and requesting focus.", exception, true);
            }
        }

        // Focus errors are caught above, so these flags are always set once the web view exists.
        manager.inProgress.set(false);
        manager.shown.set(true);
    }
}
