/*
 * Runs when the system dispatches window insets to the attached message view, and reaches that
 * view and its message through the ViewAttachTask held by the callback. Each side's margin is the
 * larger of the display cutout's safe inset and the system window inset, or just the system inset
 * when there is no cutout. Sticky banners get an extra 8 dp on the left, top and right, matching
 * the margins set in getLayoutParams. The insets object is handed back as received.
 */
package io.selvedex.sdk.inappmessage;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.display.DisplayUtils;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.utils.CommonUtils;

/** Applies the window insets as margins of the attached in-app message view. */
public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final ViewAttachCallback wrappedCallback;

    /**
     * The field is typed as the interface, but onApplyWindowInsets casts it back to
     * ViewAttachCallbackImpl, so it must be given that concrete type.
     */
    public InsetsListener(final ViewAttachTask.ViewAttachCallbackImpl callback) {
        wrappedCallback = callback;
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        // With null insets no wrapper is built, margins are left alone and null is returned.
        WindowInsetsWrapper wrapper = insets == null ? null : new WindowInsetsWrapper(insets);
        ViewAttachTask.ViewAttachCallbackImpl callback = (ViewAttachTask.ViewAttachCallbackImpl) wrappedCallback;
        if (!CommonUtils.isNull(wrapper)) {
            ViewAttachTask task = callback.task;
            View view = task.view;
            DfnInAppMessage inAppMessage = task.inAppMessage;

            final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

            // Only MarginLayoutParams can carry margins, and the FrameLayout.LayoutParams built by
            // getLayoutParams qualify.
            if (null != layoutParams && layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams marginLayoutParams;
                try {
                    marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
                }
                catch (Exception e) {
                    AbxLog.w(e, true);
                    return (WindowInsets) (wrapper != null ? wrapper.insets : null);
                }

                Context context = view.getContext();

                // Use the larger of the display cutout safe inset and the system window inset.
                int paddingLeft = (wrapper.getDisplayCutout() != null) ? Math.max(wrapper.getDisplayCutout().getSafeInsetLeft2(), wrapper.getSystemWindowInsetLeft()) : wrapper.getSystemWindowInsetLeft();
                int paddingTop = (wrapper.getDisplayCutout() != null) ? Math.max(wrapper.getDisplayCutout().getSafeInsetTop2(), wrapper.getSystemWindowInsetTop()) : wrapper.getSystemWindowInsetTop();
                int paddingRight = (wrapper.getDisplayCutout() != null) ? Math.max(wrapper.getDisplayCutout().getSafeInsetRight2(), wrapper.getSystemWindowInsetRight()) : wrapper.getSystemWindowInsetRight();
                int paddingBottom = (wrapper.getDisplayCutout() != null) ? Math.max(wrapper.getDisplayCutout().getSafeInsetBottom2(), wrapper.getSystemWindowInsetBottom()) : wrapper.getSystemWindowInsetBottom();

                // The bottom is left without the extra 8 dp, so a banner aligned to the bottom
                // sits directly on the bottom inset.
                if ("sticky_banner".equals(inAppMessage.getType())) {
                    paddingLeft += (int) DisplayUtils.dpToPx(context, 8.0f);
                    paddingTop += (int) DisplayUtils.dpToPx(context, 8.0f);
                    paddingRight += (int) DisplayUtils.dpToPx(context, 8.0f);
                }

                AbxLog.d("insets: " + paddingLeft + "/" + paddingTop + "/" + paddingRight + "/" + paddingBottom, true);
                marginLayoutParams.setMargins(paddingLeft, paddingTop, paddingRight, paddingBottom);
            }
            else {
                AbxLog.d("Not applying window insets.", true);
            }
        }
        // The same insets are returned, not consumed, so views further down still receive them.
        return (WindowInsets) (wrapper != null ? wrapper.insets : null);
    }
}
