/*
 * Forwards to DownloadAndMeasure.download, which wraps folder in a new builder for
 * PathUtil.downloadTo.
 */
package androidx.appcompat.widget;

/** Downloads url into folder + fileName. */
public class FileDownloader {
    public static String download(String folder, String fileName, String url) {
        return DownloadAndMeasure.download(folder, fileName, url);
    }
}
