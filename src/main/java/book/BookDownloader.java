/*
 * Reads a book layout XML file from local storage, keeps the first page's background image node
 * and its other image nodes, then fetches those files from the server into local background and
 * icon folders. The constructor does all the parsing, so downloadBook must be called after it on
 * the same instance, and downloadBook empties the collected state when it finishes. Each file name
 * is checked with isInsideDirectory before any download. Each accepted file is fetched once
 * directly and once more through a DownloadTask that runs on a background thread.
 */
package book;

import android.content.Context;
import android.os.AsyncTask;

import app.cydavo.ListUtil;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BookDownloader {
    /**
     * Image nodes of the first page other than the background, in document order; cleared at the
     * end of downloadBook.
     */
    public ArrayList<BookImage> images = new ArrayList<>();
    public Node firstPage = null;
    public Node background = null;
    public String bookCode = "01";
    public String xmlPath = "";

    /**
     * Only the first book element under the root and the first page element inside it are used;
     * later books and pages are never read. If parsing throws one of the caught exceptions, the
     * error is printed and the fields keep whatever was set before the failure.
     */
    public BookDownloader(Context context, String bookCode, String xmlPath) {
        this.xmlPath = xmlPath;
        this.bookCode = bookCode;
        try {
            images.clear();
            background = null;
            firstPage = null;
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new FileInputStream(this.xmlPath));
            NodeList nodeList = doc.getDocumentElement().getChildNodes();
            Node currentNode;
            for (int i = 0; i < nodeList.getLength(); i++) {
                currentNode = nodeList.item(i);
                if (currentNode.getNodeType() == Node.ELEMENT_NODE && currentNode.getNodeName().equals("book")) {
                    NodeList bookChildren = currentNode.getChildNodes();
                    for (int j = 0; j < bookChildren.getLength(); j++) {
                        Node bookChild = bookChildren.item(j);
                        if (bookChild.getNodeType() == Node.ELEMENT_NODE && bookChild.getNodeName().equals("page")) {
                            firstPage = bookChild;
                            break;
                        }
                    }
                    break;
                }
            }
            NodeList pageChildren = firstPage.getChildNodes();
            for (int i = 0; i < pageChildren.getLength(); i++) {
                currentNode = pageChildren.item(i);
                if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
                    if (currentNode.getNodeName().equals("image")) {
                        String src = currentNode.getAttributes().getNamedItem("src").getTextContent();
                        // An image whose src is exactly "res:background" is held apart; if several
                        // match, the last one wins.
                        if (src.equals("res:background")) background = currentNode;
                        else images.add(new BookImage(currentNode));
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the background, then every icon, using the filename attribute of each node. Any
     * exception ends the method quietly, and in that case the fields are not cleared.
     */
    public void downloadBook(Context context) {
        try {
            AppUtils.getServerUrl(context);
            String bgUrlDir = "https://app100.photobook.example//download/snsbook/instagram/" + bookCode + "/background/";
            String bgDir = StoragePaths.instagramPath + "background/";
            PageRenderer.ensureDirectory(bgDir);
            String bgName = null;
            if(background != null) {
                bgName = background.getAttributes().getNamedItem("filename").getTextContent();
            }
            DownloadTask task;
            // Names that resolve outside bgDir are rejected; for example "../x.png" under
            // ".../background/" canonicalizes to the parent folder and is skipped.
            if (isInsideDirectory(bgDir, bgDir + bgName)) {
                AppUtils.downloadFile(bgUrlDir + bgName, bgDir + bgName);
                task = new DownloadTask();
                task.url = bgUrlDir + bgName;
                task.localPath = bgDir + bgName;
                task.execute();
            }
            AppUtils.getServerUrl(context);
            bgDir = StoragePaths.instagramPath + "icon/";
            PageRenderer.ensureDirectory(bgDir);
            // Icons all go to one shared icon folder, and bookCode plays no part in their URL.
            for (BookImage nextImage : images) {
                bgName = nextImage.fileName;
                // A name that escapes the icon folder is skipped silently, and the loop moves on
                // to the next image.
                if (!isInsideDirectory(bgDir, bgDir + bgName)) continue;
                task = new DownloadTask();
                task.url = "https://app100.photobook.example//download/snsbook/instagram/icon/" + bgName;
                task.localPath = bgDir + bgName;
                task.execute();
                AppUtils.downloadFile("https://app100.photobook.example//download/snsbook/instagram/icon/" + bgName, bgDir + bgName);
            }
            // Because the state is cleared here, a second call on the same instance fetches no
            // icons until a new BookDownloader is built.
            firstPage = null;
            images.clear();
            background = null;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * Returns true only when path, after resolving "..", "." and symbolic links, lies strictly
     * beneath dir. Example: dir "/s/icon/" gives base "/s/icon", so "/s/icon/a.png" passes, while
     * "/s/icon" itself and "/s/iconx/a.png" fail because the separator is required. An IOException
     * during canonicalization counts as outside.
     */
    private static boolean isInsideDirectory(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * url and localPath must be assigned before execute(), since doInBackground reads them on the
     * worker thread; an AsyncTask can be executed only once, so each file gets a new task.
     */
    public class DownloadTask extends AsyncTask<Void, Void, Void> {
        public String url;
        public String localPath;
        protected void onPreExecute() {}

        protected Void doInBackground(Void... unused) {
            AppUtils.downloadFile(url, localPath);
            return null;
        }

        protected void onPostExecute(Void result) {}
    }

    /**
     * If a node lacks x, y, width or height, getNamedItem returns null and the next call throws; a
     * non-numeric value throws NumberFormatException. Neither exception is among those the
     * BookDownloader constructor catches, so the error escapes from it.
     */
    public class BookImageBase implements Serializable {
        public Node node = null;
        public BookImageBase(Node node) {
            float temp;
            this.node = node;
            // Geometry is parsed only so that malformed attributes fail here
            String tempString = this.node.getAttributes().getNamedItem("x").getTextContent();
            temp = Float.parseFloat(tempString);
            tempString = this.node.getAttributes().getNamedItem("y").getTextContent();
            temp = Float.parseFloat(tempString);
            tempString = this.node.getAttributes().getNamedItem("width").getTextContent();
            temp = Float.parseFloat(tempString);
            tempString = this.node.getAttributes().getNamedItem("height").getTextContent();
            temp = Float.parseFloat(tempString);
        }
    }

    public class BookImage extends BookImageBase {
        public String fileName;
        public BookImage(Node node) {
            super(node);
            // fileName is the name from which downloadBook builds both the URL and the local path.
            fileName = ListUtil.getAttributeText(node, "filename");
        }
    }
}
