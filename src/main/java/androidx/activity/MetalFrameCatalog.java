/*
 * Groups static helpers; the main part reads the metal frame catalog. root() makes sure a catalog
 * XML file is on the device, downloading it from CATALOG_URL into StoragePaths.metalFramePath only
 * when it is absent, then parses it. designs() and icons() turn its item elements into model
 * objects, and on any failure they return an empty or partial list. Prices travel separately:
 * savePrices stores the server's JSON array as a preference string, and price() scans that array
 * by size.
 */
package androidx.activity;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import app.model.BookResource;
import app.model.SimplePrice;
import app.model.StringPair;
import app.render.AppUtils;
import app.render.StoragePaths;

/**
 * Short shared helpers: an object's short name for toString, failed results, and the metal
 * frame catalog (its designs, icons and prices, kept under StoragePaths.metalFramePath).
 */
public class MetalFrameCatalog {

    static final String CATALOG_URL = "https://app.example//download/metalframe/";

    /** Appends the object's class name and identity, as toString starts with. */
    public static void appendIdentity(Object o, StringBuilder sb) {
        // Leaves the brace open, so the caller appends the fields and the closing brace.
        sb.append(o.getClass().getSimpleName()).append('{').append(Integer.toHexString(System.identityHashCode(o)));
    }

    /** A failed result holding the exception. */
    public static Object createFailure(Throwable th) {
        // Delegates to the Kotlin runtime's Result helpers, so the returned object is Kotlin's
        // failure wrapper.
        return kotlin.ResultKt.createFailure(th);
    }

    /** Throws the exception of a failed result. */
    public static void throwOnFailure(Object result) {
        kotlin.ResultKt.throwOnFailure(result);
    }

    /** Where a downloaded metal frame file is kept. */
    public static String localPath(String fileName) {
        return StoragePaths.metalFramePath + fileName;
    }

    /** Where the file of a catalog URL is kept (its file name under the metal frame folder). */
    public static String localPathOfUrl(String xmlName) {
        return localPath(AppUtils.getFileName(xmlName));
    }

    /**
     * An existing local file is parsed as it is and never downloaded again here; needsDownload
     * checks the same path for design.xml.
     */
    private static Element root(String fileName) throws Exception {
        File local = new File(localPath(fileName));
        if (!local.exists()) {
            // Creates the metal frame folder first, so the target path's folder exists before the
            // download.
            local.getParentFile().mkdirs();
            AppUtils.downloadFile(CATALOG_URL + fileName, local.getPath());
        }
        // If no file was produced, this throws, and the caller's catch returns its list as it
        // stands.
        InputStream in = new FileInputStream(local);
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            return doc.getDocumentElement();
        } finally {
            // The stream is closed whether parsing succeeds or throws.
            in.close();
        }
    }

    private static String attr(Element e, String name) {
        // A missing attribute becomes empty text rather than null, so the string fields of the
        // models are never null.
        return e.hasAttribute(name) ? e.getAttribute(name) : "";
    }

    /** The designs of the metal frame catalog (design.xml: item elements). */
    public static ArrayList<BookResource> designs(Context context) {
        ArrayList<BookResource> list = new ArrayList<BookResource>();
        try {
            NodeList items = root("design.xml").getElementsByTagName("item");
            for (int i = 0; i < items.getLength(); i++) {
                Element e = (Element) items.item(i);
                BookResource r = new BookResource();
                r.name = attr(e, "name");
                r.type = attr(e, "type");
                r.imageName = attr(e, "img");
                r.xmlName = attr(e, "xml");
                // The element's text content, not an attribute, holds the resource path.
                r.path = e.getTextContent();
                try {
                    // The numbers are parsed in order, so one bad value leaves that field and the
                    // later ones at 0. For example, a non-numeric version keeps the parsed id, but
                    // version and sort stay 0.
                    r.id = Integer.parseInt(attr(e, "id"));
                    r.version = Integer.parseInt(attr(e, "version"));
                    r.sort = Integer.parseInt(attr(e, "sort"));
                } catch (NumberFormatException ignored) {
                    // numbers left at 0
                }
                // The item is still added when its numbers failed to parse.
                list.add(r);
            }
        } catch (Exception e) {
            // Any read or parse failure ends the loop; the items already added are still returned.
            e.printStackTrace();
        }
        return list;
    }

    /** The icons of the catalog (icon/icon.xml: item elements, last update and path). */
    public static ArrayList<StringPair> icons(Context context) {
        ArrayList<StringPair> list = new ArrayList<StringPair>();
        try {
            NodeList items = root("icon.xml").getElementsByTagName("item");
            for (int i = 0; i < items.getLength(); i++) {
                Element e = (Element) items.item(i);
                StringPair p = new StringPair();
                // first holds the lastupdate attribute and second holds the element text.
                p.first = attr(e, "lastupdate");
                p.second = e.getTextContent();
                list.add(p);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /** Whether the catalog has to be downloaded first (its design list is not on the device). */
    public static boolean needsDownload(Context context) {
        // Only design.xml is checked; icon.xml is fetched separately by icons() when it is
        // missing.
        return !new File(localPath("design.xml")).exists();
    }

    /** Keeps the metal frame prices the server sent. */
    public static void savePrices(Context context, JSONArray prices) {
        // Replaces any earlier list as a whole under the metalFramePrice preference.
        AppUtils.setPrefString(context, "metalFramePrice", prices.toString());
    }

    /** The price entry of a frame type (its size, e.g. 8x10, as the start information's metal frame prices name it), or null. */
    public static SimplePrice price(Context context, String type) {
        try {
            // If the stored value does not parse as a JSON array, the catch below makes the result
            // null.
            JSONArray a = new JSONArray(AppUtils.getPrefString(context, "metalFramePrice"));
            for (int n = 0; n < a.length(); n++) {
                JSONObject o = a.getJSONObject(n);
                // The first entry whose size matches wins. A null type throws inside the try, so
                // it also ends in null.
                if (type.equals(o.optString("size"))) return new SimplePrice(o);
            }
        } catch (Exception e) {
            // no prices kept yet
        }
        return null;
    }
}
