// Stand-in for the in-app messaging / tracking SDK (no registry serves it; its services are not rebuilt): only the members the copied SDK code calls.
package io.selvedex.sdk.domain.model;

/** The value of a result that carries none. */
public final class Empty {
    public static final Empty INSTANCE = new Empty();

    private Empty() {
    }
}
