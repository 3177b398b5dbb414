// Stand-in for Tink (ChaCha20-Poly1305 key parsing) internals named under renamed packages: only the members the
// project calls.
package enums;

public final class EnumValues {
    /** The ordinal of an enum value stored as its number: the numbers are the ordinals. */
    public static int ordinal(int value) {
        return value;
    }
}
