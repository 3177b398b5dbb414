// Stand-in for Tink (ChaCha20-Poly1305 key parsing) internals named under renamed packages: only the members the
// project calls.
package app.printsquare;

/** An immutable run of bytes. */
public class ByteSequence {
    public final byte[] bytes;

    public ByteSequence(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public byte[] toByteArray() {
        return bytes.clone();
    }
}
