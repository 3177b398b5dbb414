/*
 * Keeps a WindowInsets typed as Object and casts it back on every read. The four inset getters
 * pass the system-window values straight through, and getDisplayCutout wraps a cutout in
 * DisplayCutoutCompat.
 */
package io.selvedex.sdk.inappmessage;

import android.os.Build;
import android.view.WindowInsets;

/** Reads window insets. */
public final class WindowInsetsWrapper {
    /**
     * Every getter casts this to WindowInsets, and the constructor only accepts that type.
     */
    public final Object insets;

    public WindowInsetsWrapper(WindowInsets insets) {
        this.insets = insets;
    }

    /** The display cutout, or null without one (or before API 28). */
    public DisplayCutoutCompat getDisplayCutout() {
        // WindowInsets.getDisplayCutout exists only from API 28, so older devices get null here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return null;
        Object cutout = ((WindowInsets) insets).getDisplayCutout();
        return cutout == null ? null : new DisplayCutoutCompat(cutout);
    }

    public int getSystemWindowInsetLeft() {
        return ((WindowInsets) insets).getSystemWindowInsetLeft();
    }

    public int getSystemWindowInsetTop() {
        return ((WindowInsets) insets).getSystemWindowInsetTop();
    }

    public int getSystemWindowInsetRight() {
        return ((WindowInsets) insets).getSystemWindowInsetRight();
    }

    public int getSystemWindowInsetBottom() {
        return ((WindowInsets) insets).getSystemWindowInsetBottom();
    }
}
