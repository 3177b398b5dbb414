// Stand-in for library internals named under renamed packages by PolaroidUtils.kt: only the members it calls.
package app.services;

/** App-wide services; supplier tells the current size setting. */
public final class AppServices {
    public static final Supplier supplier = new Supplier();

    public static class Supplier {
        public long size;

        public Count size() {
            return new Count(size);
        }
    }
}
