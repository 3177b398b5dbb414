package yd;

import android.content.Context;

/** Where a loader instance fetches from: the image loader fetches http(s) images itself. */
public class r {
    public final Context a;

    public r(Context context) {
        this.a = context;
    }
}
