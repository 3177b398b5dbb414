/*
 * Fetches an XML file list in the constructor and fills downloadList with one entry per file
 * element. AppUtils.openUrlStream supplies the stream. A DOM parser reads it with DOCTYPE
 * declarations disabled where the parser supports that, then walks the root's downloadfiles
 * children and their file children. IO, parser-setup and XML errors are printed, and the list
 * keeps whatever entries were added before the error.
 */
package app.cydavo;

import android.content.Context;

import androidx.fragment.app.ImageHelper;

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
import app.render.StoragePaths;

import fenralix.app.galrilio.ItemList;

public class DownloadListLoader {

    /**
     * Set once in the constructor to the address that is fetched.
     */
    public String url;

    /**
     * Filled in document order. Each file's version attribute becomes order and its element text
     * becomes label.
     */
    public ItemList downloadList = new ItemList();

    public DownloadListLoader(Context context) {

        StringBuilder builder = new StringBuilder();
        AppUtils.getServerUrl(context);
        // The result of getServerUrl is not used; the URL is fixed host + cydavoDownloadPath +
        // "download.asp".
        url = ImageHelper.buildString(builder.append("https://server.example/"), StoragePaths.cydavoDownloadPath, "download.asp");

        InputStream istream = null;
        try {
            istream = AppUtils.openUrlStream(url);

            // Cleared only after the stream call returns, so an exception from openUrlStream skips
            // the clear. A null stream leaves the list empty.
            downloadList.items.clear();
            if (null != istream) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                try {
                    // Rejecting DOCTYPE keeps the parser from processing DTDs and external
                    // entities in the downloaded XML.
                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException e) {
                    // Parser does not support this feature; keep its defaults
                }
                DocumentBuilder parser = factory.newDocumentBuilder();
                org.w3c.dom.Document dom = parser.parse(istream);
                Element pl = dom.getDocumentElement();
                NodeList children = pl.getChildNodes();
                int nChildLen = children.getLength();
                // Only direct children of the root named downloadfiles are read, and text nodes
                // are skipped. Several downloadfiles blocks all append to the same list.
                for (int i = 0; i < nChildLen; i++) {
                    if (children.item(i).getNodeType() == Node.ELEMENT_NODE && children.item(i).getNodeName().equals("downloadfiles")) {
                        Element elem = (Element) children.item(i);
                        // Parsed only as a check; the values are not kept
                        Integer.parseInt(elem.getAttribute("total"));
                        Float.parseFloat(elem.getAttribute("size"));
                        NodeList files = children.item(i).getChildNodes();
                        int nFilesLen = files.getLength();
                        for (int j = 0; j < nFilesLen; j++) {
                            if (files.item(j).getNodeType() == Node.ELEMENT_NODE && files.item(j).getNodeName().equals("file")) {
                                Element f = (Element) files.item(j);
                                ItemList.ListEntry entry = new ItemList.ListEntry();
                                // A missing or non-numeric version makes parseInt throw
                                // NumberFormatException. None of the catches below handle it, so
                                // it leaves the constructor.
                                entry.order = Integer.parseInt(f.getAttribute("version"));
                                entry.label = f.getTextContent();
                                downloadList.items.add(entry);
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
        // The close runs after the catch blocks, so it also happens after a handled exception.
        if (null != istream) {
            try {
                istream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
