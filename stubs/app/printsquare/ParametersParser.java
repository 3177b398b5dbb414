// Stand-in for Tink (ChaCha20-Poly1305 key parsing) internals named under renamed packages: only the members the
// project calls.
package app.printsquare;

import java.security.GeneralSecurityException;

import checks.Key;

public interface ParametersParser {
    Key parseParameters(KeySerialization serialization, SecretKeyAccess access) throws GeneralSecurityException;
}
