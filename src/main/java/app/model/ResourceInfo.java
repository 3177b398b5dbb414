/*
 * Serializable resource record whose getters join StoragePaths.bookLayoutPath, the resource id,
 * "_" and a suffix.
 */
package app.model;

import java.io.Serializable;

import app.render.StoragePaths;

public class ResourceInfo implements Serializable {
    public String resourceId = "";

    public String largeSuffix = "";

    public String resourceName = "";
    public String smallSuffix = "0";

    public String hash = "";

    public String getPreviewUrl() {
        return StoragePaths.bookLayoutPath + this.resourceId + "_" + this.largeSuffix;
    }

    /**
     * The small suffix defaults to "0", so a fresh record with id "a" gives bookLayoutPath +
     * "a_0".
     */
    public String getThumbUrl() {
        return StoragePaths.bookLayoutPath + this.resourceId + "_" + this.smallSuffix;
    }

    public String resourceType = "";

}
