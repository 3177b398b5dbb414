/*
 * Holds one in-memory DOM for an order document. The constructor builds the belrarel and book
 * elements, and each add call imports a deep copy of a page node into book, in call order. Any
 * save form serializes the whole document to the path. Adding can continue after a save, and
 * saving again rewrites the file with every page added so far.
 */
package app.belrarel;

import android.content.Context;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Builds an order's belrarel.xml: <belrarel><book> with one copy of each page node the
 * exporter adds </book></belrarel>. The add forms (addPage, upload, uploadNode, validate)
 * return false for a missing node, which the exporter reports as a missing design file; the
 * write forms (save, writeFile, uploadFile, finish) write the document to the given path.
 */
public class BelrarelWriter {
    public final Context context;
    public final Document document;
    /**
     * The book element that every page copy is appended to.
     */
    private final Element book;

    public BelrarelWriter(Context context) {
        this.context = context;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            // A parser configuration failure is rethrown unchecked, so construction either
            // finishes fully or throws.
            throw new IllegalStateException(e);
        }
        Element root = document.createElement("belrarel");
        document.appendChild(root);
        book = document.createElement("book");
        root.appendChild(book);
    }

    /** Adds a copy of the page node; false when there is none. */
    public boolean addPage(Node page) {
        if (page == null) return false;
        // importNode copies the node and its subtree into this document and leaves the source
        // untouched, because a DOM node cannot be appended across documents.
        book.appendChild(document.importNode(page, true));
        return true;
    }

    /**
     * Same as addPage; the String overload below saves the document instead.
     */
    public boolean upload(Node page) { return addPage(page); }
    public boolean uploadNode(Node page) { return addPage(page); }
    public boolean validate(Node page) { return addPage(page); }
    /**
     * Overload resolution picks this form for a String argument, so upload(path) writes the
     * document instead of adding a page.
     */
    public boolean upload(String path) { return save(path); }

    /** Writes the document to path (UTF-8, indented). */
    public boolean save(String path) {
        try {
            File parent = new File(path).getParentFile();
            // A path with no parent folder is written under its bare name; the result of mkdirs is
            // not checked, so a folder that cannot be made shows up as a failed open.
            if (parent != null) parent.mkdirs();
            OutputStream out = new FileOutputStream(path);
            try {
                Transformer t = TransformerFactory.newInstance().newTransformer();
                t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                t.setOutputProperty(OutputKeys.INDENT, "yes");
                // Serializes the whole document each time, so the file always holds every page
                // added so far.
                t.transform(new DOMSource(document), new StreamResult(out));
            } finally {
                // Closed even when the transform throws.
                out.close();
            }
            return true;
        } catch (IOException | TransformerException e) {
            // A failure to open, write or transform returns false for the caller to report.
            e.printStackTrace();
            return false;
        }
    }

    public boolean writeFile(String path) { return save(path); }
    public boolean uploadFile(String path) { return save(path); }
    public boolean finish(String path) { return save(path); }
}
