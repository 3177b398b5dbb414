/*
 * Appends a base address and a separator to the caller's builder and returns that same builder for
 * more appends; the context is not used.
 */
package aj;

import android.content.Context;

/** Builds the order server's addresses: the base address, then the separator the path follows. */
public final class DesignTaskArgs {
    private DesignTaskArgs() {
    }

    public static StringBuilder appendUrl(Context context, StringBuilder sb, String baseUrl, String separator) {
        sb.append(baseUrl).append(separator);
        return sb;
    }
}
