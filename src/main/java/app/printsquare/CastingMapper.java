/*
 * Passes its argument through unchanged, cast to PendingResult; any other non-null type throws
 * ClassCastException.
 */
package app.printsquare;

public final class CastingMapper
implements FutureTransform {
    public static final CastingMapper INSTANCE = new CastingMapper();

    @Override
    public final PendingResult apply(Object object) {
        return (PendingResult)object;
    }
}
