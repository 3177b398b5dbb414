package picasso;

import android.content.Context;

/** Where a Picasso instance fetches from: the image loader fetches http(s) images itself. */
public class OkHttp3Downloader {
    public final Context context;

    public OkHttp3Downloader(Context context) {
        this.context = context;
    }
}
