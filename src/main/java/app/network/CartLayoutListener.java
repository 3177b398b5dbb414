/*
 * On each layout pass, shows the cart's keyboard layout while the soft keyboard appears open and
 * hides it otherwise, comparing the visible window frame with the root height.
 */
package app.network;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.Objects;

import fenralix.app.CartActivity;

public final class CartLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final CartActivity activity;

    public CartLayoutListener(CartActivity cartActivity) {
        this.activity = cartActivity;
    }

    @Override
    public final void onGlobalLayout() {
        CartActivity cartActivity = this.activity;
        int i = CartActivity.defaultCode;
        Objects.requireNonNull(cartActivity);
        Rect rect = new Rect();
        cartActivity.rootLayout.getWindowVisibleDisplayFrame(rect);
        // Example: a 2000 px root with a visible bottom of 1200 px leaves 800 px hidden, over the
        // 300 px threshold, so the layout shows.
        int height = cartActivity.rootLayout.getRootView().getHeight();
        // A visible frame shrunk by more than 15% of the root height means the soft keyboard is open
        cartActivity.keyboardLayout.setVisibility((double) (height - rect.bottom) > ((double) height) * 0.15d ? View.VISIBLE : View.GONE);
    }
}
