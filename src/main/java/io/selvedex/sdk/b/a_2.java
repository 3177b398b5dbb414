package io.selvedex.sdk.b;

import androidx.fragment.app.CartAndText;

/**
 * Static helper that forwards its three arguments to CartAndText.append.
 */
public final class a_2 {

    public static String a(StringBuilder prefix, String delimiter, String suffix) {
        return CartAndText.append(prefix, delimiter, suffix);
    }

}
