/*
 * A serializable record of one font entry, filled from a font row and read by the font lists.
 * Strings start empty and numbers at 0, so a font with no row id, download size or installed flag
 * reads as 0.
 */
package app.model;

import java.io.Serializable;

/**
 * A font entry of the font lists (FONT_INFO and FONT_NEW_INFO rows, the app's built-in fonts):
 * path is its display name, author its file name on the server, language the local font file,
 * region its preview image; version is the row id, mode the font version, quality whether it is
 * kept on the device, volume whether it is installed, brightness the download size in MB.
 */
public class Settings implements Serializable {
    public String name = "";
    public String path = "";
    public String author = "";
    public String language = "";
    public String region = "";
    public String theme = "";
    public String remoteFile = "";
    public String remoteFileAlt = "";
    public int version;
    public int mode;
    public int quality;
    public int volume;
    public int orientation;
    public int updatedAt;
    public int kind;
    public int group;
    public int rank;
    public float brightness;
}
