/*
 * Collects named parts in two parallel lists and writes them as a multipart/form-data body under a
 * random boundary. The same instance must supply both the Content-Type header and the body,
 * because the boundary differs for each instance. Writing goes through the inner Multipart and
 * Body objects, which read the outer lists and mode.
 */
package multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

import content.AbstractDataSource;
import encoding.CharsetConstants;

/**
 * A multipart/form-data body. The mode is that of the form writer: 0 strict (each part also
 * names its transfer encoding), other values write only the disposition and type headers.
 */
public class FormBuilder {
    public static final int MODE_STRICT = 0;

    public final int mode;
    /**
     * A UUID without its dashes after four dashes gives a 36-character boundary that is unlikely
     * to appear inside part content.
     */
    public final String boundary = "----" + UUID.randomUUID().toString().replace("-", "");
    /**
     * names and parts are index-aligned, and addPart grows both together so they stay the same
     * length.
     */
    public final ArrayList<String> names = new ArrayList<>();
    public final ArrayList<AbstractDataSource> parts = new ArrayList<>();
    private final Multipart multipart = new Multipart();

    public FormBuilder(int mode) {
        this.mode = mode;
    }

    public void addPart(String name, AbstractDataSource part) {
        names.add(name);
        parts.add(part);
    }

    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    public Multipart getMultipart() {
        return multipart;
    }

    /** Writes the whole body. */
    public void writeTo(OutputStream out) throws IOException {
        multipart.body.writeTo(out, true);
    }

    public class Multipart {
        public final Body body = new Body();
    }

    public class Body {
        /** Writes every part between boundaries; without content, only the headers are written. */
        public void writeTo(OutputStream out, boolean writeContent) throws IOException {
            for (int i = 0; i < parts.size(); i++) {
                AbstractDataSource part = parts.get(i);
                StringBuilder head = new StringBuilder();
                head.append("--").append(boundary).append("\r\n");
                head.append("Content-Disposition: form-data; name=\"").append(names.get(i)).append('"');
                // The filename parameter is written only when the part has a name, so plain fields
                // leave it out.
                if (part.getName() != null) head.append("; filename=\"").append(part.getName()).append('"');
                head.append("\r\n");
                head.append("Content-Type: ").append(part.getMediaType()).append("\r\n");
                // For example, mode 1 writes only the disposition and type lines.
                if (mode == MODE_STRICT) head.append("Content-Transfer-Encoding: ").append(part.getEncoding()).append("\r\n");
                // This blank line ends the part's headers before its content.
                head.append("\r\n");
                out.write(head.toString().getBytes(CharsetConstants.DEFAULT));
                if (writeContent) part.writeTo(out);
                // A CRLF ends each part's content before the next boundary line.
                out.write("\r\n".getBytes(CharsetConstants.DEFAULT));
            }
            // The closing delimiter is the boundary followed by two dashes. It is written even
            // with no parts, so an empty form is just this line.
            out.write(("--" + boundary + "--\r\n").getBytes(CharsetConstants.DEFAULT));
            out.flush();
        }
    }
}
