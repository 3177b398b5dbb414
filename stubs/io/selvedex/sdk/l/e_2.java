// Stand-in for the in-app messaging / tracking SDK (no registry serves it; its services are not rebuilt): only the members the copied SDK code calls.
package io.selvedex.sdk.l;

/** Request settings. */
public final class e_2 {
    /** HTTP request methods. */
    public enum a_2 {
        GET, POST
    }
}
