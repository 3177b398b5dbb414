// Stand-in for the in-app messaging / tracking SDK (no registry serves it; its services are not rebuilt): only the members the copied SDK code calls.
package io.selvedex.sdk.z;

import java.io.Closeable;

/** Stream helpers. */
public final class d_2 {
    /** Closes quietly. */
    public static void a(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Exception ignored) {
        }
    }
}
