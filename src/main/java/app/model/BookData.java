/*
 * Loads a book template from an XML file during construction and keeps its page size plus lists of
 * background images, icon images and image frames. The constructor picks a folder (a separate one
 * for "Note9s"), parses the whole document, then walks root, book, page and image or imageFrame
 * elements, turning each match into an inner-class object. Backgrounds and icons later resolve
 * their file through getFullPath. I/O and parse failures are printed and leave every list empty
 * and the page size at zero.
 */
package app.model;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.render.StoragePaths;

public class BookData implements Serializable {
    /**
     * Filled in document order from image elements whose src is res:background, across every book
     * and page element.
     */
    public ArrayList<BookBackground> backgrounds = new ArrayList();
    public String bookCode = "";
    public String bookName = "";

    /**
     * Non-static inner class, so each instance keeps a reference to its BookData, and serializing
     * one also serializes the enclosing BookData; instances are created only inside the
     * constructor here.
     */
    public class BookBackground implements Serializable {
        public String fileName = "";
        public float width = 0.0f;
        public float height = 0.0f;
        public float posX = 0.0f;
        public float posY = 0.0f;

        /**
         * Plain concatenation of the base path and fileName with no separator added; it uses
         * bookBasePath even when the XML itself was read from the Note9s folder.
         */
        public String getFullPath() {
            return StoragePaths.bookBasePath + this.fileName;
        }
    }

    /**
     * Same shape as BookBackground, but filled from image elements whose src is res:icon.
     */
    public class BookIcon implements Serializable {
        public String fileName = "";
        public float width = 0.0f;
        public float height = 0.0f;
        public float posX = 0.0f;
        public float posY = 0.0f;

        public String getFullPath() {
            return StoragePaths.bookBasePath + this.fileName;
        }
    }

    public class BookFrame implements Serializable {
        public float width = 0.0f;
        public float height = 0.0f;
        public float posX = 0.0f;
        public float posY = 0.0f;
    }
    /**
     * Taken from the width and height of the page element; with several page elements the last one
     * read wins.
     */
    public float pageHeight = 0.0f;
    public ArrayList<BookIcon> icons = new ArrayList();
    public ArrayList<BookFrame> imageFrames = new ArrayList();
    public float pageWidth = 0.0f;
    public String xmlPath = "";
    /** Phone case kind kept with the case in the cart (1 = hard case, else tough case). */
    public int caseType;

    public BookData(String bookName, String bookCode) {
        this.bookName = bookName;
        this.bookCode = bookCode;
        // Built from the parts bookName, "_", bookCode and ".xml", and stored as xmlPath before
        // the folder is chosen, so xmlPath holds only the file name.
        String xmlName = androidx.fragment.app.CartAndText.concat(bookName, "_", bookCode, ".xml");
        this.xmlPath = xmlName;
        String xmlFilePath = androidx.fragment.app.CartAndText.append(new StringBuilder(), StoragePaths.bookBasePath, xmlName);
        // Exact, case-sensitive match: only the book name Note9s reads its XML from cydaVan9Path,
        // and every other name uses bookBasePath.
        if (this.bookName.equals("Note9s")) {
            xmlFilePath = androidx.fragment.app.CartAndText.append(new StringBuilder(), StoragePaths.cydaVan9Path, this.xmlPath);
        }
        // Declared outside the try so the stream can be closed after the catch blocks; it stays
        // null if opening the file fails.
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(xmlFilePath);
            // The whole file is parsed before any element is read, so a malformed document throws
            // before any list changes.
            NodeList childNodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(fileInputStream).getDocumentElement().getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                // Only elements: this skips text and whitespace nodes between tags.
                if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE && childNodes.item(i).getNodeName().equals("book")) {
                    NodeList childNodes2 = childNodes.item(i).getChildNodes();
                    for (int j = 0; j < childNodes2.getLength(); j++) {
                        // Each page element overwrites pageWidth and pageHeight and appends its
                        // children to the same shared lists, so the pages are merged rather than
                        // kept apart.
                        if (childNodes2.item(j).getNodeType() == Node.ELEMENT_NODE && childNodes2.item(j).getNodeName().equals("page")) {
                            this.pageWidth = Float.parseFloat(childNodes2.item(j).getAttributes().getNamedItem("width").getTextContent());
                            this.pageHeight = Float.parseFloat(childNodes2.item(j).getAttributes().getNamedItem("height").getTextContent());
                            NodeList childNodes3 = childNodes2.item(j).getChildNodes();
                            for (int k = 0; k < childNodes3.getLength(); k++) {
                                Node nodeItem = childNodes3.item(k);
                                if (nodeItem.getNodeType() == Node.ELEMENT_NODE && nodeItem.getNodeName().equals("image")) {
                                    // The src attribute selects the list, and an image with any
                                    // other src is skipped. A missing attribute makes getNamedItem
                                    // return null; that NullPointerException, like a
                                    // NumberFormatException from an unparsable number, is not
                                    // caught and leaves the constructor.
                                    if (nodeItem.getAttributes().getNamedItem("src").getTextContent().equals("res:background")) {
                                        BookBackground bookBackground = new BookBackground();
                                        bookBackground.fileName = nodeItem.getAttributes().getNamedItem("filename").getTextContent();
                                        bookBackground.width = Float.parseFloat(nodeItem.getAttributes().getNamedItem("width").getTextContent());
                                        bookBackground.height = Float.parseFloat(nodeItem.getAttributes().getNamedItem("height").getTextContent());
                                        bookBackground.posX = Float.parseFloat(nodeItem.getAttributes().getNamedItem("x").getTextContent());
                                        bookBackground.posY = Float.parseFloat(nodeItem.getAttributes().getNamedItem("y").getTextContent());
                                        this.backgrounds.add(bookBackground);
                                    } else {
                                        if (nodeItem.getAttributes().getNamedItem("src").getTextContent().equals("res:icon")) {
                                            BookIcon bookIcon = new BookIcon();
                                            bookIcon.fileName = nodeItem.getAttributes().getNamedItem("filename").getTextContent();
                                            bookIcon.width = Float.parseFloat(nodeItem.getAttributes().getNamedItem("width").getTextContent());
                                            bookIcon.height = Float.parseFloat(nodeItem.getAttributes().getNamedItem("height").getTextContent());
                                            bookIcon.posX = Float.parseFloat(nodeItem.getAttributes().getNamedItem("x").getTextContent());
                                            bookIcon.posY = Float.parseFloat(nodeItem.getAttributes().getNamedItem("y").getTextContent());
                                            this.icons.add(bookIcon);
                                        }
                                    }
                                } else {
                                    // Frames are matched only by element name, so their src
                                    // attribute is never read.
                                    if (nodeItem.getNodeType() == Node.ELEMENT_NODE && nodeItem.getNodeName().equals("imageFrame")) {
                                        BookFrame bookFrame = new BookFrame();
                                        bookFrame.width = Float.parseFloat(nodeItem.getAttributes().getNamedItem("width").getTextContent());
                                        bookFrame.height = Float.parseFloat(nodeItem.getAttributes().getNamedItem("height").getTextContent());
                                        bookFrame.posX = Float.parseFloat(nodeItem.getAttributes().getNamedItem("x").getTextContent());
                                        bookFrame.posY = Float.parseFloat(nodeItem.getAttributes().getNamedItem("y").getTextContent());
                                        this.imageFrames.add(bookFrame);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Failures are only printed; all of them arise before the walk starts, so nothing has
            // been filled.
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
        // Reached both after a normal parse and after a caught failure, closing the stream
        // whenever it was opened.
        if (fileInputStream != null) {
            try {
                fileInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
