/*
 * An immutable pair of a MIME type string and an optional Charset. toString produces the form used
 * in a Content-Type header.
 */
package mime;

import java.nio.charset.Charset;

/** A MIME type with its charset, if it has one ("text/plain; charset=euc-kr"). */
public class MediaType {
    /**
     * BINARY has no charset, so its toString is just the type.
     */
    public static final MediaType BINARY = new MediaType("application/octet-stream", null);

    public final String mimeType;
    public final Charset charset;

    public MediaType(String mimeType, Charset charset) {
        this.mimeType = mimeType;
        this.charset = charset;
    }

    public static MediaType create(String mimeType, Charset charset) {
        return new MediaType(mimeType, charset);
    }

    @Override
    public String toString() {
        // For example, "text/plain" with UTF-8 gives "text/plain; charset=UTF-8", using the
        // charset's canonical name.
        return charset == null ? mimeType : mimeType + "; charset=" + charset.name();
    }
}
