package app.polaroid;

import android.content.Context;

import cf.z;

/** Short shared helpers: a job scope for a dispatcher, and the polaroid catalog's update check. */
public class w9_2 {

    /** A scope whose jobs run on the given dispatcher. */
    public static z a(final Object dispatcher) {
        return new z() {
            @Override
            public String toString() {
                return "scope(" + dispatcher + ")";
            }
        };
    }

    /** Whether the polaroid product data has to be downloaded again. */
    public static boolean l(Context context) {
        return PolaroidUtils.isProductInfoOutdated(context);
    }
}
