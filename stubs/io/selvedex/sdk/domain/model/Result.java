// Stand-in for the in-app messaging / tracking SDK (no registry serves it; its services are not rebuilt): only the members the copied SDK code calls.
package io.selvedex.sdk.domain.model;

/** Outcome of an SDK call: a Success or an Error. */
public abstract class Result<T> {
    public abstract boolean isSuccess();
}
