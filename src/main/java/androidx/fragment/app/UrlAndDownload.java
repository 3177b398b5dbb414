/*
 * Builder-based joiners for server URLs, plus a download wrapper; the context parameters are not
 * used.
 */
package androidx.fragment.app;

import android.content.Context;

/** Short shared helpers: URLs and paths from their parts, appended to the builder. */
public class UrlAndDownload {
    public static String appendUrl(Context context, StringBuilder sb, String server, String folder, String file) {
        return sb.append(server).append(folder).append(file).toString();
    }

    public static String appendTwo(Context context, StringBuilder sb, String server, String folder) {
        // Returns the whole builder text, so anything already in sb comes first.
        return sb.append(server).append(folder).toString();
    }

    /** Downloads url into folder as fileName; returns the path. */
    public static String download(StringBuilder sb, String folder, String fileName, String url) {
        // Unlike DownloadAndMeasure.download, this extends the caller's builder with folder, so
        // the builder still holds that text afterwards.
        return util.PathUtil.downloadTo(sb.append(folder), fileName, url);
    }
}
