/*
 * Reads the theme list from a cached theme.xml, downloading it once when missing, and fills
 * categories, themes and filteredThemes in the constructor. The given size code is reduced to a
 * number the same way as each theme's size attribute. A theme goes into filteredThemes when the
 * two numbers are equal. A read or parse error is printed and leaves the lists as far as they had
 * been filled.
 */
package app.catalog3;

import android.content.Context;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import app.model.Attachment;
import app.model.BookSettings;
import app.render.AppUtils;
import app.render.StoragePaths;

/**
 * The photo book theme list (theme.xml, downloaded into the theme folder when it is not there):
 * category elements become categories, theme elements themes. In a theme entry suffix is the
 * theme's folder name, name its title, maxLength its book size code (68, 88, ...), version its version
 * and note its category; they are also set under the theme table's fields (id, hot and img_count too).
 * filteredThemes holds the themes of the size asked for.
 */
public class ThemeLoader {
    public static final String LIST_URL = "https://app.example//download/theme/theme.xml";

    public final ArrayList<Attachment> categories = new ArrayList<Attachment>();
    public final ArrayList<BookSettings> themes = new ArrayList<BookSettings>();
    public final ArrayList<BookSettings> filteredThemes = new ArrayList<BookSettings>();

    public ThemeLoader(Context context, String sizeCode) {
        File local = new File(StoragePaths.themePath + "theme.xml");
        if (!local.exists()) {
            local.getParentFile().mkdirs();
            AppUtils.downloadFile(LIST_URL, local.getPath());
        }
        // Stays -1 when the code does not parse, and the filter below then accepts every theme.
        int size = -1;
        try {
            // Removing the x lets both forms match, for example 6x8 and 68 both give 68. A null
            // code throws here and also leaves -1.
            size = Integer.parseInt(sizeCode.replace("x", ""));
        } catch (Exception e) {
            // no size: every theme fits
        }
        try {
            InputStream in = new FileInputStream(local);
            Element root;
            try {
                root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            } finally {
                in.close();
            }
            // Categories and themes are collected separately at any depth, so a theme links to its
            // category only through the category attribute kept in note.
            NodeList cats = root.getElementsByTagName("category");
            for (int i = 0; i < cats.getLength(); i++) {
                Element e = (Element) cats.item(i);
                Attachment a = new Attachment();
                a.name = e.getAttribute("name");
                a.path = e.getAttribute("path");
                categories.add(a);
            }
            NodeList list = root.getElementsByTagName("theme");
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                BookSettings t = new BookSettings();
                t.suffix = e.getAttribute("path");
                t.name = e.getAttribute("name");
                t.note = e.getAttribute("category");
                t.maxLength = number(e.getAttribute("size"));
                t.version = number(e.getAttribute("version"));
                // the fields under which the theme table (ThemeDbAdapter) keeps a theme
                t.colorIndex = number(e.getAttribute("id"));
                t.fontName = t.note;
                t.prefix = t.name;
                t.lineSpacing = t.version;
                t.offsetX = number(e.getAttribute("hot"));
                t.textSize = number(e.getAttribute("img_count"));
                themes.add(t);
                // Every theme goes into themes, and filteredThemes receives the same objects, not
                // copies.
                if (size < 0 || t.maxLength == size) filteredThemes.add(t);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Strips x like the size code above and gives 0 for missing or non-numeric values, so such a
     * theme never matches a positive size.
     */
    private static int number(String s) {
        try {
            return Integer.parseInt(s.replace("x", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
