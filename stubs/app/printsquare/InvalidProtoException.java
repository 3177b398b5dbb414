// Stand-in for Tink (ChaCha20-Poly1305 key parsing) internals named under renamed packages: only the members the
// project calls.
package app.printsquare;

/** A serialized message could not be read. */
public class InvalidProtoException extends Exception {
    public InvalidProtoException(String message) {
        super(message);
    }
}
