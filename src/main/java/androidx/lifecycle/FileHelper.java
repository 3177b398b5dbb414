/*
 * Checks whether a path exists on the file system. fileExists and exists make the same check,
 * which is also true for folders.
 */
package androidx.lifecycle;

import java.io.File;

/** Whether a file is there. */
public class FileHelper {
    public static boolean fileExists(String path) {
        return exists(path);
    }

    public static boolean exists(String path) {
        return new File(path).exists();
    }
}
