/*
 * Wraps a display cutout object and exposes its four safe insets in a form callable on any API
 * level: each getter returns the platform inset on Android P (API 28) and later, and 0 below it.
 * Equality, hash code and string form all delegate to the wrapped object, so two wrappers compare
 * equal exactly when their cutouts do, including when both are null.
 */
package io.selvedex.sdk.inappmessage;

import android.os.Build;
import android.view.DisplayCutout;

import textutil.StringBuilderUtils;

/**
 * DisplayCutoutCompat
 */
public final class DisplayCutoutCompat {
    /**
     * Held as a plain Object and cast to DisplayCutout only inside an API 28 check, so code below
     * P never reads it as a cutout; it may be null, which equals, hashCode and toString all
     * handle.
     */
    public final Object cutout;

    public DisplayCutoutCompat(Object displayCutout) {
        this.cutout = displayCutout;
    }

    //========================================================================================================================================================================
    // INNER ACCESSOR
    //========================================================================================================================================================================

    /**
     * getSafeInsetBottom2
     *
     * @return safe insets. 28 미만에서는 0을 반환
     */
    public final int getSafeInsetBottom2() {
        // For example, on API 27 this returns 0 whatever the wrapped object is; on API 28 or
        // higher the object must be a DisplayCutout or the cast fails.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? ((DisplayCutout) this.cutout).getSafeInsetBottom() : 0;
    }

    /**
     * getSafeInsetLeft2
     *
     * @return safe insets. 28 미만에서는 0을 반환
     */
    public final int getSafeInsetLeft2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? ((DisplayCutout) this.cutout).getSafeInsetLeft() : 0;
    }

    /**
     * getSafeInsetRight2
     *
     * @return safe insets. 28 미만에서는 0을 반환
     */
    public final int getSafeInsetRight2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? ((DisplayCutout) this.cutout).getSafeInsetRight() : 0;
    }

    /**
     * getSafeInsetTop2
     *
     * @return safe insets. 28 미만에서는 0을 반환
     */
    public final int getSafeInsetTop2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? ((DisplayCutout) this.cutout).getSafeInsetTop() : 0;
    }


    //========================================================================================================================================================================
    // BASIC
    //========================================================================================================================================================================

    /**
     * equals
     *
     * @param obj Object
     * @return object가 같으면 true, 다르면 false
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj != null && this.getClass() == obj.getClass()) {
            final DisplayCutoutCompat other = (DisplayCutoutCompat) obj;
            // Two wrappers around null are equal, which matches hashCode returning 0 for a null
            // cutout.
            if (this.cutout == null) {
                return other.cutout == null;
            } else {
                return this.cutout.equals(other.cutout);
            }
        } else {
            return false;
        }
    }

    /**
     * hashCode
     *
     * @return int hashcode
     */
    @Override
    public final int hashCode() {
        return this.cutout == null ? 0 : this.cutout.hashCode();
    }

    /**
     * toString
     *
     * @return toString
     */
    @Override
    public final String toString() {
        return StringBuilderUtils.appendAndBuild(new StringBuilder("DisplayCutoutCompat{"), this.cutout, "}");
    }
}
