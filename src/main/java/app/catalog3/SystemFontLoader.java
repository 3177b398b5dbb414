/*
 * Reads the server's font list from a cached copy of font.xml, downloading it once when the file
 * is missing, and turns each font element into a Settings entry in fonts. All work happens in the
 * constructor. Any failure to read or parse leaves the list empty or partly filled, and the error
 * is only printed.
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

import app.model.Settings;
import app.render.AppUtils;
import app.render.StoragePaths;

/**
 * The server's font list (font.xml, downloaded into the font folder when it is not there):
 * each font element gives a Settings entry with version = its id, path = its display name,
 * author = its file name on the server, mode = its version and brightness = its size in MB.
 */
public class SystemFontLoader {
    public static final String LIST_URL = "https://app.example//download/font/font.xml";

    public final ArrayList<Settings> fonts = new ArrayList<Settings>();
    /**
     * The same list object as fonts, not a copy.
     */
    public final ArrayList<Settings> fontList = fonts;

    public SystemFontLoader(Context context) {
        File local = new File(StoragePaths.fontPath + "font.xml");
        // An existing file is used as is, so this code never refreshes a cached list.
        if (!local.exists()) {
            local.getParentFile().mkdirs();
            AppUtils.downloadFile(LIST_URL, local.getPath());
        }
        try {
            InputStream in = new FileInputStream(local);
            Element root;
            try {
                // The inner finally closes the stream even when parsing throws.
                root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            } finally {
                in.close();
            }
            // Finds font elements at any depth, in document order.
            NodeList list = root.getElementsByTagName("font");
            for (int i = 0; i < list.getLength(); i++) {
                Element e = (Element) list.item(i);
                Settings s = new Settings();
                s.version = number(e.getAttribute("idx"));
                s.path = e.getAttribute("name");
                s.author = e.getAttribute("file");
                s.mode = number(e.getAttribute("version"));
                try {
                    s.brightness = Float.parseFloat(e.getAttribute("size"));
                } catch (NumberFormatException ignored) {
                    // size left at 0
                }
                fonts.add(s);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing attribute reads as an empty string, which fails to parse and gives 0 here.
     */
    private static int number(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
