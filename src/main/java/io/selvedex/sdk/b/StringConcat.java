package io.selvedex.sdk.b;

import androidx.fragment.app.b0_2;

/**
 * Static helper that forwards its three arguments to b0_2.c.
 */
public final class StringConcat {

    public static String append(StringBuilder prefix, String delimiter, String suffix) {
        return b0_2.c(prefix, delimiter, suffix);
    }

}
