// Stand-in for library internals named under renamed packages by PolaroidUtils.kt: only the members it calls.
package app.config;

/** Supplies a size value. */
public interface ValueSupplier<T> {
    Object size();
}
