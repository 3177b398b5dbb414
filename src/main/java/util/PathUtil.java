/*
 * All two-string helpers do the same bare concatenation and add no separator. buildPath with dir/
 * and a.xml gives dir/a.xml, but dir and a.xml give dira.xml, and a null side becomes the text
 * null. resolve with one argument returns its input unchanged.
 */
package util;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import app.render.AppUtils;

/**
 * Path and text joining helpers: the two-string forms return first + second (a folder and a file
 * name, a URL and a file name, a text and its suffix). The download forms append the file name to
 * the folder in the builder and fetch the URL into that file.
 */
public class PathUtil {

    public static String join(String a, String b) { return a + b; }
    public static String concat(String a, String b) { return a + b; }
    public static String combine(String a, String b) { return a + b; }
    public static String combinePath(String a, String b) { return a + b; }
    public static String resolve(String a, String b) { return a + b; }
    public static String resolvePath(String a, String b) { return a + b; }
    public static String joinPath(String a, String b) { return a + b; }
    public static String buildPath(String a, String b) { return a + b; }
    public static String d(String a, String b) { return a + b; }
    public static String withSuffix(String a, String b) { return a + b; }
    public static String appendSuffix(String a, String b) { return a + b; }
    public static String withPrefix(String a, String b) { return a + b; }
    public static String buildHtml(String a, String b) { return a + b; }
    public static String getFilePath(String a, String b) { return a + b; }

    /** A path as it is given (already complete). */
    public static String resolve(String path) { return path; }

    /** Whether the node is an element whose attribute has the given value. */
    public static boolean attributeEquals(Node node, String attribute, String value) {
        // Any node that is not an Element gives false, and a null value never matches.
        return node instanceof Element && ((Element) node).getAttribute(attribute).equals(value);
    }

    /** Appends fileName to the folder in folder, downloads url into that file; returns its path. */
    public static String downloadTo(StringBuilder folder, String fileName, String url) {
        // The folder builder keeps the appended name, so another call on the same builder would
        // extend this path; each call needs a builder holding only the folder.
        String path = folder.append(fileName).toString();
        AppUtils.downloadFile(url, path);
        return path;
    }
}
