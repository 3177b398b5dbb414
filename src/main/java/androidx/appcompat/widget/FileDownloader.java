package androidx.appcompat.widget;

/** Downloads url into folder + fileName. */
public class FileDownloader {
    public static String download(String folder, String fileName, String url) {
        return y0_2.d(folder, fileName, url);
    }
}
