package io.selvedex.sdk.b;

import androidx.fragment.app.b0_2;

/**
 * Static helper that forwards its three arguments to b0_2.c.
 */
public final class a_2 {

    public static String a(StringBuilder prefix, String delimiter, String suffix) {
        return b0_2.c(prefix, delimiter, suffix);
    }

}
