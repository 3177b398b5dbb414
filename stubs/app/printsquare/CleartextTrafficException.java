// Stand-in for media/utility library internals named under renamed packages: only the members the project calls.
package app.printsquare;

import java.io.IOException;

/** Plain HTTP was refused by the network security policy. */
public class CleartextTrafficException extends ErrorMappingException {
    public CleartextTrafficException(IOException cause, RequestSpec spec) {
        super("Cleartext HTTP traffic not permitted", cause, spec, 2007, 1);
    }
}
