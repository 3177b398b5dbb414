// Stand-in for library internals named under renamed packages by PolaroidUtils.kt: only the members it calls.
package app.services;

/** A count read as a long. */
public class Count {
    public final long value;

    public Count(long value) {
        this.value = value;
    }

    public long longValue() {
        return value;
    }
}
