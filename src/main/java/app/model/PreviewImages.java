/*
 * Holds the Gson-mapped width, height and link of a preview image, with value equality and hashing
 * over all three nullable fields.
 */
package app.model;
import com.google.gson.annotations.SerializedName;

import com.google.gson.annotations.SerializedName;
import kotlin.jvm.internal.Intrinsics;

public final class PreviewImages {
    @SerializedName("width")
    private Integer width = null;
    @SerializedName("height")
    private Integer height = null;
    @SerializedName("link")
    private String link = null;

    public PreviewImages(Integer width, Integer height, String link, int mask) {
    }

    public PreviewImages() {
        this(null, null, null, 7);
    }

    public final Integer getHeight() {
        return height;
    }

    public final String getLink() {
        return link;
    }

    public final Integer getWidth() {
        return width;
    }

    @Override
    public String toString() {
        return "PreviewImages(width=" + width + ", height=" + height + ", link=" + link + ')';
    }

    @Override
    public int hashCode() {
        // Null fields hash as 0, and the fields are combined with factor 31 in declaration order.
        // Example: width 2, height 3 and link null give (2 * 31 + 3) * 31 + 0 = 2015.
        int result = width == null ? 0 : width.hashCode();
        result = result * 31 + (height == null ? 0 : height.hashCode());
        result = result * 31 + (link == null ? 0 : link.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PreviewImages)) return false;
        PreviewImages o = (PreviewImages) other;
        // Intrinsics.areEqual treats two nulls as equal and otherwise uses equals, so two
        // instances with all fields null are equal.
        if (!Intrinsics.areEqual(width, o.width)) return false;
        if (!Intrinsics.areEqual(height, o.height)) return false;
        if (!Intrinsics.areEqual(link, o.link)) return false;
        return true;
    }
}
