/*
 * Data class for a message, bound by Gson through SerializedName. All fields start null. title and
 * body change through setters or Gson binding, while data has no setter. equals, hashCode and
 * toString all use the same three fields, so equal instances also hash alike.
 */
package app.model;

import com.google.gson.annotations.SerializedName;
import androidx.core.util.ObjectsCompat;

/**
 * Message with a title, a body and optional PromoData. Its fields are bound by the SerializedName
 * names "body", "data" and "title".
 */
public final class Notification {
    @SerializedName("body")
    private String body;
    @SerializedName("data")
    private PromoData data;
    @SerializedName("title")
    private String title;

    public Notification() {
        this(null, null, null, 7);
    }

    public Notification(String title, String body, PromoData data, int mask) {
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setTitle(String str) {
        this.title = str;
    }

    public final String getBody() {
        return this.body;
    }

    public final void setBody(String str) {
        this.body = str;
    }

    public final PromoData getData() {
        return this.data;
    }

    /**
     * Returns true at once for the same instance and false for null or any non-Notification;
     * otherwise it compares field by field.
     */
    public boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof Notification)) {
                return false;
            }
            Notification other = (Notification) obj;
            // Two notifications are equal when all three fields match under ObjectsCompat.equals.
            return ObjectsCompat.equals(this.title, other.title) && ObjectsCompat.equals(this.body, other.body) && ObjectsCompat.equals(this.data, other.data);
        } else {
            return true;
        }
    }

    public int hashCode() {
        // Combines the three hashes with the usual multiplier 31, counting null as 0. Example:
        // title a (hash 97) with null body and null data gives (97*31+0)*31+0 = 93217.
        int result = ((((this.title == null ? 0 : this.title.hashCode()) * 31) + (this.body == null ? 0 : this.body.hashCode())) * 31) + (this.data == null ? 0 : this.data.hashCode());
        return result;
    }

    public String toString() {
        return "Notification(title=" + this.title + ", body=" + this.body + ", data=" + this.data + ')';
    }
}
