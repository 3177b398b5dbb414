/*
 * Forwards a builder, a delimiter and a suffix unchanged to CartAndText.append and returns its
 * string result.
 */
package io.selvedex.sdk.b;

import androidx.fragment.app.CartAndText;

/**
 * Static helper that forwards its three arguments to CartAndText.append.
 */
public final class StringConcat {

    public static String append(StringBuilder prefix, String delimiter, String suffix) {
        return CartAndText.append(prefix, delimiter, suffix);
    }

}
