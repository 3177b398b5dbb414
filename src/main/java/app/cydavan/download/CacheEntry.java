/*
 * Serializable record of one case image's identifiers and file names, all strings. Every field
 * starts empty rather than null. copyFrom turns a catalog entry into a gallery slot by copying all
 * fields while replacing fileName.
 */
package app.cydavan.download;

import java.io.Serializable;

/**
 * One phone case image of the case catalogs: the case and phone size it belongs to, its image
 * and content files. A gallery slot is a copy of a catalog entry with its sample image file.
 */
public class CacheEntry implements Serializable {
    public String caseId = "";
    public String phoneSize = "";
    public String content = "";
    public String contentName = "";
    public String fileName = "";
    public String imageName = "";
    public String img = "";
    public String size = "";
    public String sizeName = "";

    /** Takes over the other entry's fields, with fileName set to the given sample file. */
    public void copyFrom(CacheEntry other, String sampleFileName) {
        caseId = other.caseId;
        phoneSize = other.phoneSize;
        content = other.content;
        contentName = other.contentName;
        imageName = other.imageName;
        img = other.img;
        size = other.size;
        sizeName = other.sizeName;
        // Set last from the argument, so other's own fileName is never used.
        fileName = sampleFileName;
    }
}
