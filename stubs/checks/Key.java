// Stand-in for Tink (ChaCha20-Poly1305 key parsing) internals named under renamed packages: only the members the
// project calls.
package checks;

/** Tink's Key: the base type the key parser hands back (ChaChaKey). */
public class Key {
}
