package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.display.DisplayUtils;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.view.InAppMessageViewController;
import io.selvedex.sdk.view.InAppMessageWebView;

/** InAppMessageViewWrapper class. */
public final class InAppMessageViewWrapper {

    /** InAppMessage web view */
    public InAppMessageWebView webView;

    /** InAppMessage instance */
    public final DfnInAppMessage inAppMessage;

    /** Used for callback */
    public final ViewWrapperListener viewCallback;

    /** Previously focused view */
    public View previousFocusedView = null;

    /** Whether the keyboard was hidden when the message was shown */
    public boolean keyboardStateChanged = false;

    /**
     * Class Constructor
     *
     * @param inAppMessage InAppMessage instance
     * @param viewCallback Used for view callback.
     */
    public InAppMessageViewWrapper(
            final DfnInAppMessage inAppMessage,
            final InAppMessageViewController.InAppMessageViewCallback viewCallback) {
        this.inAppMessage = inAppMessage;
        this.viewCallback = viewCallback;
    }

    /**
     * Attaches a {@link InAppMessageWebView} to the specified {@link ViewGroup}.
     * <p>
     *     If the webView has an existing parent, the view is removed from that parent first. If it
     *     still has a parent afterwards, or a message is already shown, the attach is cancelled.
     *
     * @param activity Activity used to build the layout parameters.
     * @param parentViewGroup The resulting parent of the specified {@link InAppMessageWebView} instance.
     * @param webView The web view containing in-app message data.
     * @param inAppMessage In-app message to display.
     * @param isRetry If the current attempt was a retry
     * @param source caller
     * */
    public void addToParent(final Activity activity,
                     final ViewGroup parentViewGroup,
                     final InAppMessageWebView webView,
                     DfnInAppMessage inAppMessage,
                     boolean isRetry,
                     final String source) {

        AbxLog.d("adding inAppMessageView to parentViewGroup", true);

        try {
            // The web view is first detached from the target parent, then from any other parent. A
            // View with a parent cannot be added again without throwing.
            parentViewGroup.removeView(webView);
            if (CommonUtils.notNull(webView.getParent())) {
                AbxLog.d("view's parent is removed. because view already has a parent.", true);
                ((ViewGroup)webView.getParent()).removeView(webView);
            }

            // if inAppMessageView has a parent, inAppMessageView attach cancel.
            if (CommonUtils.notNull(webView.getParent())) {
                AbxLog.d("view already has a parent", true);
                // Every early exit clears inProgress so another message can be attempted. Without
                // this the manager would stay stuck in progress.
                InAppMessageManager.InstanceHolder.instance.inProgress.set(false);
                return;
            }

            // Nothing to do if a message is already shown.
            InAppMessageManager manager = InAppMessageManager.InstanceHolder.instance;
            // This checks the manager's shown flag so two messages are never displayed at once.
            if (manager.shown.get()) {
                AbxLog.d("InAppMessage is already shown", true);
                manager.inProgress.set(false);
                return;
            }

            // The view stays invisible until LoadCompleteTask makes it visible, so a partly loaded
            // page is never shown.
            webView.setVisibility(View.INVISIBLE);
            parentViewGroup.addView(webView, getLayoutParams(activity));

            // Posting defers the rest of the attach until after the view has been added and laid
            // out by the parent.
            parentViewGroup.post(new ViewAttachTask(activity, webView, parentViewGroup, inAppMessage, this, source, isRetry));
        }
        catch (Exception e) {
            // On any failure inProgress is cleared so the manager can try again.
            AbxLog.e("addInAppMessageViewToViewGroup failed. ", e, true);
            InAppMessageManager.InstanceHolder.instance.inProgress.set(false);
        }
    }

    /**
     * Attaches the {@code InAppMessageWebView} instance to its intended parent view. If the parent
     * has no height yet, a {@link ViewTreeObserver.OnGlobalLayoutListener} attaches the view once
     * the parent has been laid out.
     *
     * @param activity Activity associated with new WebView.
     * @param inAppMessage In-app message to display.
     * @param isRetry If the current attempt was a recursive retry
     * @param source caller
     */
    public void showInAppMessage(final Activity activity,
                          final DfnInAppMessage inAppMessage,
                          final boolean isRetry,
                          final String source) {
        // Action can not proceed if the webView instance is null
        if (CommonUtils.isNull(this.webView)) {
            AbxLog.d("view is null", true);
            InAppMessageManager.InstanceHolder.instance.inProgress.set(false);
            return;
        }

        ViewGroup parentViewGroup = null;
        final Window parentWindow = activity.getWindow();


        if (CommonUtils.isNull(parentWindow)) {
            AbxLog.d("parentWindow is null", true);
        }
        else {
            final View parentDecorView = parentWindow.getDecorView();
            if (CommonUtils.isNull(parentDecorView)) {
                AbxLog.d("parentDecorView is null", true);
            }
            else {
                // Messages are placed inside the activity's content frame, not the whole decor
                // view.
                parentViewGroup = parentDecorView.findViewById(android.R.id.content);
            }
        }

        // Action can not proceed if the parent view group is null
        if (parentViewGroup == null) {
            AbxLog.d("parentViewGroup is null", true);
            InAppMessageManager.InstanceHolder.instance.inProgress.set(false);
            return;
        }

        // Logs how many children the content frame has before the message is added.
        AbxLog.d("parentViewGroup : " + parentViewGroup.getChildCount(), true);

        // Track the previously focused view in order to restore focus when the in-app
        // message is closed.
        previousFocusedView = activity.getCurrentFocus();

        // If the root view still has a height of 0, add a global layout listener that attaches
        // the in-app message in `onGlobalLayout`.
        if (parentViewGroup.getHeight() == 0) {
            final ViewTreeObserver parentViewTreeObserver = parentViewGroup.getViewTreeObserver();

            // observer alive 상태에서 addOnGlobalLayoutListener 호출해야함.
            if (parentViewTreeObserver.isAlive()) {
                final ViewGroup currentParentViewGroup = parentViewGroup;
                parentViewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (CommonUtils.isNull(currentParentViewGroup)) {
                            AbxLog.d("parentViewGroup is null", true);
                            InAppMessageManager.InstanceHolder.instance.inProgress.set(false);
                            return;
                        }

                        if (CommonUtils.isNull(webView)) {
                            AbxLog.d("contentView is null", true);
                            InAppMessageManager.InstanceHolder.instance.inProgress.set(false);
                            return;
                        }

                        AbxLog.d("Detected root view height of " + currentParentViewGroup.getHeight() + " in onGlobalLayout isRetry : " + isRetry, true);
                        // The view is removed first so addToParent starts from a detached view.
                        currentParentViewGroup.removeView(webView);
                        addToParent(activity, currentParentViewGroup, webView, inAppMessage, isRetry, source);

                        // The listener removes itself after one attach, so later layout passes do
                        // not add the message again.
                        currentParentViewGroup.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }
        }
        // The parent view already has a height greater than 0.
        else {
            AbxLog.d("Detected root view height of " + parentViewGroup.getHeight() + " in normal isRetry : " + isRetry, true);
            // The parent already has a height, so the message is attached immediately.
            addToParent(activity, parentViewGroup, this.webView, inAppMessage, isRetry, source);
        }
    }

    /**
     * Hides the soft keyboard of the previously focused view and records whether it was hidden.
     */
    public void hideKeyboard(Activity activity) {
        // Without a focused view there is no window token to hide the keyboard from.
        if (previousFocusedView == null) {
            // We don't have a previously focused view, so there is nothing to do
            return;
        }

        if (CommonUtils.isNull(activity)) {
            return;
        }

        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (CommonUtils.isNull(imm)) {
            return;
        }

        // hideSoftInputFromWindow reports its result asynchronously. keyboardStateChanged is set
        // later, from the callback, not during this call.
        imm.hideSoftInputFromWindow(previousFocusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS, new ResultReceiver(null) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                // Both results count as changed, so the finisher will try to show the keyboard
                // again when the message closes.
                if (resultCode == InputMethodManager.RESULT_UNCHANGED_HIDDEN || resultCode == InputMethodManager.RESULT_HIDDEN) {
                    keyboardStateChanged = true;
                }
            }
        });
    }

    /**
     * Requests the keyboard for the view that had focus before the message. The request is only
     * implicit, so the system may decline it.
     */
    public static void showKeyboard(InAppMessageViewWrapper viewWrapper, Activity activity) {
        if (CommonUtils.isNull(activity)) {
            return;
        }

        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (CommonUtils.isNull(imm)) {
            return;
        }

        imm.showSoftInput(viewWrapper.previousFocusedView, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Removes the {@link InAppMessageWebView} instance from its parent view.
     *
     * @param activity Activity whose content view holds the web view.
     * @param view The {@link InAppMessageWebView} instance to remove.
     */
    public static boolean removeFromParent(final Activity activity, final InAppMessageWebView view) {
        // If the parent activity does not exist, the {@link InAppMessageWebView} currently
        // displayed will be unable to be removed.
        if (CommonUtils.isNull(activity)) {
            AbxLog.d("activity is null", true);
            return false;
        }

        if (CommonUtils.isNull(view)) {
            AbxLog.d("view is null", true);
            return false;
        }

        ViewGroup parentViewGroup = null;
        final Window parentWindow = activity.getWindow();

        if (CommonUtils.isNull(parentWindow)) {
            AbxLog.d("parentWindow is null", true);
        }
        else {
            final View parentDecorView = parentWindow.getDecorView();
            if (CommonUtils.isNull(parentDecorView)) {
                AbxLog.d("parentDecorView is null", true);
            }
            else {
                parentViewGroup = parentDecorView.findViewById(android.R.id.content);
            }
        }

        // Action can not proceed if the parent view group is null
        if (CommonUtils.isNull(parentViewGroup)) {
            AbxLog.d("parentView is null", true);
            return false;
        }
        else {
            try {
                parentViewGroup.removeView(view);
                AbxLog.d("Removed view: " + view + "\nfrom parent: " + parentViewGroup + "\n" + activity, true);
                return true;
            }
            catch (IllegalStateException exception) {
                AbxLog.e(exception, true);
            }
        }

        return false;
    }

    /**
     * Retrieves the {@link FrameLayout.LayoutParams} for the in-app message based on its type
     * and position.
     *
     * @param activity Current activity to retrieve layout parameters for.
     * @return LayoutParams to use to align the in-app message.
     */
    public FrameLayout.LayoutParams getLayoutParams(final Activity activity) {
        // Default Parameters : message type full_screen
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);

        if (CommonUtils.isNull(inAppMessage)) {
            AbxLog.d("getLayoutParams inAppMessage is null", true);
            return layoutParams;
        }

        // Only apply default parameters if the current in-app message type is null.
        if (CommonUtils.isNull(inAppMessage.getType())) {
            AbxLog.d("getLayoutParams inAppMessageType is null", true);
            return layoutParams;
        }

        final String type = inAppMessage.getType();
        if ("sticky_banner".equals(type)) {
            // A sticky banner is 98dp tall with 8dp margins. On a density of 2.0, for example,
            // that is 196px tall with 16px margins.
            layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    (int) DisplayUtils.dpToPx(activity, 98.0f)
            );
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            layoutParams.rightMargin = (int)DisplayUtils.dpToPx(activity, 8.0f);
            layoutParams.leftMargin = (int)DisplayUtils.dpToPx(activity, 8.0f);
            layoutParams.topMargin = (int)DisplayUtils.dpToPx(activity, 8.0f);

            // Only apply alignment preference if the specified vertical alignment value is neither
            // null nor empty.
            layoutParams.gravity = Gravity.TOP;
            String stickyBannerAlign = inAppMessage.getPosition();
            if (!CommonUtils.isNullOrEmpty(stickyBannerAlign)) {
                layoutParams.gravity = (stickyBannerAlign.equals("top") ? Gravity.TOP : Gravity.BOTTOM);
                AbxLog.d("getLayoutParams inAppMessageType stickyBannerAlign : " + stickyBannerAlign, true);
            }
        }
        return layoutParams;
    }
}
