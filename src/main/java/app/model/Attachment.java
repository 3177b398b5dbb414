/*
 * Serializable record of an attachment's path, display name and MIME type.
 */
package app.model;

import java.io.Serializable;

public class Attachment implements Serializable {
    public String path;
    public String name = "";
    public String mimeType = "";
}
