/*
 * Record mapped by Gson from JSON keys, with value-style equals, hashCode and toString over all
 * seven fields. Getters expose five of the fields; createDate and dynamicLink are visible outside
 * only through equals, hashCode and toString.
 */
package app.model;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import com.google.gson.annotations.SerializedName;
import kotlin.jvm.internal.Intrinsics;

public final class PromoData {

    @SerializedName("create_date")
    private String createDate;

    @SerializedName("isSaved")
    private String saved;

    @SerializedName("EffectiveDate")
    private String effectiveDate;

    /**
     * Starts non-null, built with three null arguments and 7; because Gson uses the no-argument
     * constructor, a body without previewImages keeps this default.
     */
    @SerializedName("previewImages")
    private PreviewImages previewImages = new PreviewImages(null, null, null, 7);

    /**
     * Starts as an empty list for the same reason; hashCode uses it without a null check.
     */
    @SerializedName("extraButtons")
    private ArrayList<ExtraButton> extraButtons = new ArrayList<>();

    @SerializedName("type")
    private String type = null;

    @SerializedName("dynamic_link")
    private String dynamicLink;

    /**
     * Field initializers run before this body, so previewImages and extraButtons keep their
     * defaults; the four fields set here are already null by default.
     */
    public PromoData() {
        saved = null;
        createDate = null;
        effectiveDate = null;
        dynamicLink = null;
    }

    public final String getEffectiveDate() {
        return effectiveDate;
    }

    public final ArrayList<ExtraButton> getExtraButtons() {
        return extraButtons;
    }

    public final PreviewImages getPreviewImages() {
        return previewImages;
    }

    public final String getType() {
        return type;
    }

    public final String getSaved() {
        return saved;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof PromoData)) return false;
        PromoData p = (PromoData) other;
        if (!Intrinsics.areEqual(saved, p.saved)) return false;
        if (!Intrinsics.areEqual(createDate, p.createDate)) return false;
        if (!Intrinsics.areEqual(effectiveDate, p.effectiveDate)) return false;
        if (!Intrinsics.areEqual(previewImages, p.previewImages)) return false;
        if (!Intrinsics.areEqual(extraButtons, p.extraButtons)) return false;
        if (!Intrinsics.areEqual(type, p.type)) return false;
        return Intrinsics.areEqual(dynamicLink, p.dynamicLink);
    }

    /**
     * Folds the fields in equals order with a multiplier of 31, counting null as 0, so equal
     * objects hash equally.
     */
    public int hashCode() {
        String s = saved;
        int h = (s == null ? 0 : s.hashCode()) * 31;
        String c = createDate;
        h = (h + (c == null ? 0 : c.hashCode())) * 31;
        String e = effectiveDate;
        h = (h + (e == null ? 0 : e.hashCode())) * 31;
        PreviewImages p = previewImages;
        h = (h + (p == null ? 0 : p.hashCode())) * 31;
        h = (h + extraButtons.hashCode()) * 31;
        String t = type;
        h = (h + (t == null ? 0 : t.hashCode())) * 31;
        String d = dynamicLink;
        return h + (d == null ? 0 : d.hashCode());
    }

    public String toString() {
        return "Data(isSaved=" + saved
                + ", createDate=" + createDate
                + ", effectiveDate=" + effectiveDate
                + ", previewImages=" + previewImages
                + ", extraButtons=" + extraButtons
                + ", type=" + type
                + ", dynamicLink=" + dynamicLink
                + ')';
    }
}
