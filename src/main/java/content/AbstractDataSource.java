/*
 * An abstract base whose subclasses supply the content. The media type is fixed at construction
 * and exposed both as a final field and through getMediaType.
 */
package content;

import java.io.IOException;
import java.io.OutputStream;

import mime.MediaType;

/** One part of a multipart form: its media type, its bytes, their size and transfer encoding, and a file name if any. */
public abstract class AbstractDataSource {
    public final MediaType mediaType;

    protected AbstractDataSource(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public abstract void writeTo(OutputStream out) throws IOException;

    public abstract long getSize();

    public abstract String getEncoding();

    public abstract String getName();
}
