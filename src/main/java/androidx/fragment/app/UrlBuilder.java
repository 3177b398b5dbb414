/*
 * Appends server, folder and file to the caller's builder and returns the whole text. buildUrl
 * makes the same call, and the context is not used.
 */
package androidx.fragment.app;

import android.content.Context;

/** server + folder + file, appended to the builder. */
public class UrlBuilder {
    public static String build(Context context, StringBuilder sb, String server, String folder, String file) {
        return sb.append(server).append(folder).append(file).toString();
    }

    public static String buildUrl(Context context, StringBuilder sb, String server, String folder, String file) {
        return build(context, sb, server, folder, file);
    }
}
