package yd;

import android.content.Context;

/** Where a loader instance fetches from: the image loader fetches http(s) images itself. */
public class Downloader {
    public final Context context;

    public Downloader(Context context) {
        this.context = context;
    }
}
