// Stand-in for Tink (ChaCha20-Poly1305 key parsing) internals named under renamed packages: only the members the
// project calls.
package app.printsquare;

import java.nio.charset.Charset;

public final class ChaChaSerialization {
    public static final ByteSequence typeUrlBytes = new ByteSequence(
            "type.googleapis.com/google.crypto.tink.ChaCha20Poly1305Key".getBytes(Charset.forName("UTF-8")));
}
