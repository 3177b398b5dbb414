/*
 * Holds an ad's banner and target URL, filled by Gson from the adsBanner and adsUrl keys. It gives
 * the pair value equality, a matching hash and a readable string form.
 */
package app.model;

import androidx.core.util.ObjectsCompat;

public final class AdsInfo {

    @com.google.gson.annotations.SerializedName(value = "adsBanner")
    private String adsBanner = "";
    @com.google.gson.annotations.SerializedName(value = "adsUrl")
    private String adsUrl = "";

    public final String getAdsBanner() {
        return this.adsBanner;
    }

    public final String getAdsUrl() {
        return this.adsUrl;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AdsInfo)) {
            return false;
        }
        AdsInfo adsInfo = (AdsInfo) other;
        // Fields are compared with ObjectsCompat.equals rather than equals().
        if (!ObjectsCompat.equals(this.adsBanner, adsInfo.adsBanner)) {
            return false;
        }
        if (!ObjectsCompat.equals(this.adsUrl, adsInfo.adsUrl)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the two string hashes as banner*31 + url, which keeps it consistent with
        // equals: objects whose strings are equal get equal hashes. With both fields empty the
        // result is 0.
        return (this.adsBanner.hashCode() * 31) + this.adsUrl.hashCode();
    }

    @Override
    public String toString() {
        // Output takes the form Ads(adsBanner=<banner>, adsUrl=<url>).
        StringBuilder sb = new StringBuilder();
        sb.append("Ads(adsBanner=");
        sb.append(this.adsBanner);
        sb.append(", adsUrl=");
        sb.append(this.adsUrl);
        sb.append(')');
        return sb.toString();
    }
}
