// Stand-in for the in-app messaging / tracking SDK (no registry serves it; its services are not rebuilt): only the members the copied SDK code calls.
package io.selvedex.sdk.tracking;

/** Gives the SDK parts their shared objects. */
public interface ComponentFactory {
}
