/*
 * Loads theme and skin configuration from XML files on the server. The constructor derives typeKey
 * and seasonKey from the config value and fills both theme lists at once. loadSkinSets relies on
 * those two keys, while getRangeWidth builds its own key from the config it is given. Every method
 * opens a fresh stream, parses it with DOM and walks only the root's direct children; on I/O or
 * parse errors it prints the trace and keeps whatever it has collected so far.
 */
package book;

import android.content.Context;

import app.cydavo.PageData;
import app.printpreview.ViewUtils;
import app.render.AppUtils;
import app.render.PageRenderer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ThemeCatalog {
    /**
     * Every theme in the file, in document order; themesOfType holds the subset whose type equals
     * typeKey, sharing the same ThemeInfo objects.
     */
    public ArrayList<ThemeInfo> themes = new ArrayList<>();
    public ArrayList<ThemeInfo> themesOfType = new ArrayList<>();
    /**
     * Holds the cover type code from getCoverTypeCode2, the second half of the skin set key.
     */
    public String seasonKey = "";
    /**
     * Holds the size label from getSizeLabel3; it selects themesOfType and is the first half of
     * the skin set key.
     */
    public String typeKey = "";

    public ThemeCatalog(Context context, int config) {
        this.seasonKey = PageRenderer.getCoverTypeCode2(config);
        this.typeKey = PageRenderer.getSizeLabel3(config);
        AppUtils.getServerUrl(context);
        InputStream inputStream = null;
        try {
            // The theme file name is fixed, so config does not change which themes are fetched,
            // only which ones go into themesOfType.
            inputStream = AppUtils.openUrlStream("https://app100.photobook.example//download/snsbook/instagram/" + "instagram" + "_season1" + ".xml");
            if (inputStream != null) {
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
                NodeList nodes = doc.getDocumentElement().getChildNodes();
                Node node;
                for(int i = 0; i < nodes.getLength(); i++) {
                    node = nodes.item(i);
                    if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("theme")) {
                        ThemeInfo info = new ThemeInfo();
                        NodeList children = nodes.item(i).getChildNodes();
                        for(int j = 0; j < children.getLength(); j++) {
                            Node child = children.item(j);
                            // Unlisted child elements are ignored, and a repeated element
                            // overwrites the earlier value. A non-numeric id, size, version or hot
                            // throws NumberFormatException, which none of the catch blocks handle,
                            // so it leaves the constructor.
                            if(child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("id")) info.id = Integer.parseInt(child.getTextContent());
                            else if(child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("name")) info.name = child.getTextContent();
                            else if(child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("path")) info.path = child.getTextContent();
                            else if(child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("type")) info.type = child.getTextContent();
                            else if(child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("size")) info.size = Float.parseFloat(child.getTextContent());
                            else if(child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("version")) info.version = Integer.parseInt(child.getTextContent());
                            else if(child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("hot")) info.hot = Integer.parseInt(child.getTextContent());
                            else if(child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals("desc")) info.description = child.getTextContent();
                        }
                        themes.add(info);
                        // A theme without a type element keeps the empty default, so it lands in
                        // themesOfType only when typeKey is also empty.
                        if(info.type.equals(this.typeKey)) themesOfType.add(info);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
        // Closing after the try means an opened stream is also closed when a caught parse error
        // occurred.
        if(inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns how much wider the cover is at the given range than at the first listed range, read
     * from the cover_range element whose id equals the key. The first range_info with a range at
     * or above the requested value decides the result, so entries are expected in ascending order.
     * Example: entries (10, 100), (20, 110) and (30, 125) give 0 for range 5, 10 for range 15 and
     * 25 for range 30. Range 40 matches none and yields 0, as does a file that cannot be read.
     */
    public float getRangeWidth(int config, int range, Context context) {
        // The key joins the size label and the cover type code with "^" in the same order
        // loadSkinSets uses, appended to the builder from ViewUtils.initBuilder.
        String key = ViewUtils.initBuilder(context).append(PageRenderer.getSizeLabel3(config)).append("^").append(PageRenderer.getCoverTypeCode2(config)).toString();
        InputStream inputStream2 = null;
        try {
            inputStream2 = AppUtils.openUrlStream("https://app100.photobook.example//download/snsbook/instagram/" + "config" + "_season1" + ".xml");
            if (inputStream2 != null) {
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream2);
                NodeList nodes = doc.getDocumentElement().getChildNodes();
                int firstRange = 0;
                float base = 0;
                Node node;
                Element e;
                for(int i = 0; i < nodes.getLength(); i++) {
                    node = nodes.item(i);
                    if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("cover_range") && ((Element) nodes.item(i)).getAttribute("id").equals(key)) {
                        NodeList children = nodes.item(i).getChildNodes();
                        for(int j = 0; j < children.getLength(); j++) {
                            if(children.item(j).getNodeType() == Node.ELEMENT_NODE && children.item(j).getNodeName().equals("range_info")) {
                                e = (Element) children.item(j);
                                int existingRange = Integer.parseInt(e.getAttribute("range"));
                                float existingWidth = Float.parseFloat(e.getAttribute("width"));
                                float existingHeight = Float.parseFloat(e.getAttribute("height"));
                                // The first range entry is the baseline width
                                if(firstRange == 0) {
                                    firstRange = existingRange;
                                    base = existingWidth;
                                }
                                if(range <= existingRange) return existingWidth - base;
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
        if(inputStream2 != null) {
            try {
                inputStream2.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Returns one ThemeEntry per skinset whose id contains typeKey + "^" + seasonKey, each holding
     * a PageData for every skin child. The list is empty if the file cannot be fetched or parsed.
     * Because the match is a substring test, the pattern "T^C" also accepts an id such as "xT^C2".
     */
    public ArrayList loadSkinSets(Context context) {
        AppUtils.getServerUrl(context);
        ArrayList data = new ArrayList();
        data.clear();
        InputStream inputStream = null;
        try {
            inputStream = AppUtils.openUrlStream("https://app100.photobook.example//download/snsbook/instagram/" + "config" + "_season1" + ".xml");
            if (inputStream != null) {
                Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inputStream);
                NodeList nodes = doc.getDocumentElement().getChildNodes();
                String keyPattern = this.typeKey + "^" + this.seasonKey;
                Node node;
                String id;
                Element e;
                ThemeEntry group;
                for (int i = 0; i < nodes.getLength(); i++) {
                    node = nodes.item(i);
                    if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("skinset")) {
                        id = ((Element) nodes.item(i)).getAttribute("id");
                        if (id.contains(keyPattern)) {
                            group = new ThemeEntry();
                            group.key = id;
                            NodeList children = nodes.item(i).getChildNodes();
                            for (int j = 0; j < children.getLength(); j++) {
                                if (children.item(j).getNodeType() == Node.ELEMENT_NODE && children.item(j).getNodeName().equals("skin")) {
                                    e = (Element) children.item(j);
                                    // The skin's type, sample and xml attributes go into title,
                                    // description and tag; an absent attribute yields "" from DOM
                                    // getAttribute.
                                    PageData pd = new PageData();
                                    pd.title = e.getAttribute("type");
                                    pd.description = e.getAttribute("sample");
                                    pd.tag = e.getAttribute("xml");
                                    group.photos.add(pd);
                                }
                            }
                            data.add(group);
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
        if(inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return data;
    }
}
