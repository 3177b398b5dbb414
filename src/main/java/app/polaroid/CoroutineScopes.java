/*
 * Two small static helpers. scopeOn wraps a dispatcher in a CoroutineScope whose toString names
 * that dispatcher, and the outdated check simply forwards to PolaroidUtils.
 */
package app.polaroid;

import android.content.Context;

import cf.CoroutineScope;

/** Short shared helpers: a job scope for a dispatcher, and the polaroid catalog's update check. */
public class CoroutineScopes {

    /** A scope whose jobs run on the given dispatcher. */
    public static CoroutineScope scopeOn(final Object dispatcher) {
        return new CoroutineScope() {
            @Override
            public String toString() {
                // For a dispatcher whose toString is "io", this gives "scope(io)".
                return "scope(" + dispatcher + ")";
            }
        };
    }

    /** Whether the polaroid product data has to be downloaded again. */
    public static boolean isProductInfoOutdated(Context context) {
        return PolaroidUtils.isProductInfoOutdated(context);
    }
}
