/*
 * Immutable triple of an offset, a length and the LoadingDialog entry they refer to.
 */
package app.photo;

import app.upload.LoadingDialog;

public final class ResourceRef {
    public final int offset;
    public final int length;
    public final LoadingDialog entry;

    public ResourceRef(int offset, int length, LoadingDialog entry) {
        this.offset = offset;
        this.length = length;
        this.entry = entry;
    }
}
