/*
 * Button with a title and an action string that callers can only read; Gson fills the fields
 * through the SerializedName keys, since no constructor or setter sets them.
 */
package app.model;
import com.google.gson.annotations.SerializedName;

import com.google.gson.annotations.SerializedName;
import kotlin.jvm.internal.Intrinsics;

public final class ExtraButton {
    @SerializedName("title")
    private String title = null;

    @SerializedName("action")
    private String action = null;

    public final String getAction() {
        return action;
    }

    public final String getTitle() {
        return title;
    }

    /**
     * Value equality on title and action; areEqual treats two nulls as equal.
     */
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ExtraButton)) return false;
        ExtraButton b = (ExtraButton) other;
        if (!Intrinsics.areEqual(title, b.title)) return false;
        return Intrinsics.areEqual(action, b.action);
    }

    /**
     * Matches equals: title's hash times 31 plus action's hash, with null counting as 0, so a
     * button with both values null hashes to 0.
     */
    public int hashCode() {
        String t = title;
        String a = action;
        return ((t == null ? 0 : t.hashCode()) * 31) + (a == null ? 0 : a.hashCode());
    }

    public String toString() {
        return "ExtraButtons(title=" + title
                + ", action=" + action
                + ')';
    }
}
