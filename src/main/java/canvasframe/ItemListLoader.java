/*
 * Downloads an XML list in the constructor and fills itemList from it, so the object is ready to
 * read as soon as it is built. The stream comes from AppUtils.openUrlStream and is parsed into a
 * DOM. Only element children named file inside top-level downloadfiles elements become entries.
 * I/O and parser failures are printed and swallowed, and the stream is closed in every case.
 */
package canvasframe;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.render.AppUtils;
import fenralix.app.galrilio.ItemList;

/**
 * Reads the canvas frame's download.asp: each file element of downloadfiles becomes an entry whose
 * label is the file name and order its version. A list that cannot be read stays empty.
 */
public class ItemListLoader {

    public String url;
    /**
     * Created empty up front, so callers get an empty list rather than null when the download or
     * the parse fails.
     */
    public ItemList itemList = new ItemList();

    public ItemListLoader(Context context) {
        AppUtils.getServerUrl(context);
        url = "https://files.example//download/canvas/download.asp";
        InputStream istream = null;
        try {
            // A null stream skips parsing entirely, which leaves the list empty.
            istream = AppUtils.openUrlStream(url);
            if (istream != null) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Any document that carries a DOCTYPE is rejected: the parser throws a
                // SAXException, and the catch below prints it.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder parser = factory.newDocumentBuilder();
                NodeList children = parser.parse(istream).getDocumentElement().getChildNodes();
                for (int i = 0; i < children.getLength(); i++) {
                    // Only direct children of the root are scanned, and text nodes such as
                    // whitespace between tags are skipped. If there are several downloadfiles
                    // elements, all of them add entries, in document order.
                    if (children.item(i).getNodeType() != Node.ELEMENT_NODE || !children.item(i).getNodeName().equals("downloadfiles")) continue;
                    NodeList files = children.item(i).getChildNodes();
                    for (int j = 0; j < files.getLength(); j++) {
                        if (files.item(j).getNodeType() == Node.ELEMENT_NODE && files.item(j).getNodeName().equals("file")) {
                            Element f = (Element) files.item(j);
                            ItemList.ListEntry entry = new ItemList.ListEntry();
                            // The version attribute must be a decimal integer; for example
                            // version="3" gives order 3.
                            entry.order = Integer.parseInt(f.getAttribute("version"));
                            entry.label = f.getTextContent();
                            itemList.items.add(entry);
                        }
                    }
                }
            }
        } catch (IOException | ParserConfigurationException | SAXException e) {
            e.printStackTrace();
        } finally {
            // Runs whether parsing succeeded or not; a failure to close is only printed.
            if (istream != null) {
                try {
                    istream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
