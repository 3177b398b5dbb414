// Stand-in for Tink (ChaCha20-Poly1305 key parsing) internals named under renamed packages: only the members the
// project calls.
package app.printsquare;

import java.security.GeneralSecurityException;

import checks.Key;

/** A ChaCha20-Poly1305 key: 32 secret bytes, an output prefix variant and an optional key id. */
public class ChaChaKey extends Key {
    public final ChaChaVariant variant;
    public final SecretBytes keyBytes;
    public final Integer idRequirement;

    private ChaChaKey(ChaChaVariant variant, SecretBytes keyBytes, Integer idRequirement) {
        this.variant = variant;
        this.keyBytes = keyBytes;
        this.idRequirement = idRequirement;
    }

    public static ChaChaKey create(ChaChaVariant variant, SecretBytes keyBytes, Integer idRequirement)
            throws GeneralSecurityException {
        if (keyBytes.bytes.length != 32) {
            throw new GeneralSecurityException("ChaCha20Poly1305 key must be 32 bytes");
        }
        // An id given with NO_PREFIX passes here; Tink's ChaCha20Poly1305Key.create throws for it.
        if (variant != ChaChaVariant.NO_PREFIX && idRequirement == null) {
            throw new GeneralSecurityException("A key with a prefix needs an id");
        }
        return new ChaChaKey(variant, keyBytes, idRequirement);
    }
}
