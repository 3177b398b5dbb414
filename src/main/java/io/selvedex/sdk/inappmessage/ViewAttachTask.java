/*
 * Runnable run once a message view is in its parent. It sets an insets listener whose callback
 * points back at this task, asks the view to dispatch insets, and then posts LoadCompleteTask on
 * the view. Because of that post, showing the view happens in a later pass of the view's message
 * queue rather than inside run. The nested callback holds only the task reference, and the public
 * fields of the task carry the activity, view and message.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.DfnInAppMessage;

/**
 * Runs once the message view is added to its parent: applies the window insets as margins and then
 * shows the view (LoadCompleteTask).
 */
public final class ViewAttachTask implements Runnable {
    public final Activity activity;
    public final View view;
    public final ViewGroup parent;
    public final DfnInAppMessage inAppMessage;
    public final InAppMessageViewWrapper viewWrapper;
    public final String source;
    public final boolean isRetry;

    public ViewAttachTask(Activity activity, View view, ViewGroup parent, DfnInAppMessage inAppMessage,
                          InAppMessageViewWrapper viewWrapper, String source, boolean isRetry) {
        this.activity = activity;
        this.view = view;
        this.parent = parent;
        this.inAppMessage = inAppMessage;
        this.viewWrapper = viewWrapper;
        this.source = source;
        this.isRetry = isRetry;
    }

    @Override
    public void run() {
        // The source text appears only in this debug line.
        AbxLog.d("attached in-app message view, source: " + source, true);
        // The listener has to be in place before requestApplyInsets, or the dispatch that call
        // requests would not reach it.
        view.setOnApplyWindowInsetsListener(new InsetsListener(new ViewAttachCallbackImpl(this)));
        view.requestApplyInsets();
        view.post(new LoadCompleteTask(viewWrapper));
    }

    /** The callback the insets listener reads the view and message from. */
    public static final class ViewAttachCallbackImpl implements ViewAttachCallback {
        public final ViewAttachTask task;

        public ViewAttachCallbackImpl(ViewAttachTask task) {
            this.task = task;
        }
    }
}
