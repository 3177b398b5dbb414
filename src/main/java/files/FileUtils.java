/*
 * Checks that a file is present before it is read. Every method asks File.exists, and isValidFile
 * also needs a length above zero.
 */
package files;

import java.io.File;

/** File checks used before reading a photo, design or layout file. */
public class FileUtils {

    public static boolean exists(File file) { return file.exists(); }

    public static boolean fileExists(File file) { return file.exists(); }

    /** Whether a (temporary copy of a) photo file is still there to be used. */
    public static boolean isTempFile(File file) { return file.exists(); }

    /**
     * A file of zero bytes fails here, though the other checks pass it.
     */
    public static boolean isValidFile(File file) { return file.exists() && file.length() > 0; }
}
