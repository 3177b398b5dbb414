/*
 * Holds one shared Charset, US-ASCII, in a class whose private constructor prevents instances.
 */
package encoding;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** The charset of multipart headers and of text parts that name none. */
public final class CharsetConstants {
    public static final Charset DEFAULT = StandardCharsets.US_ASCII;

    private CharsetConstants() {
    }
}
