/*
 * Supplies the provider's data field, reading it on each get call rather than at construction.
 */
package app.printsquare;

public final class MetadataSupplier
implements ValueSupplier {
    public final MetadataProvider metadata;

    public MetadataSupplier(MetadataProvider metadata) {
        this.metadata = metadata;
    }

    @Override
    public final Object get() {
        return this.metadata.data;
    }
}
