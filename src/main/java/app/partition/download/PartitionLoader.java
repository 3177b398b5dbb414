/*
 * Keeps local copies of remote partition XML catalogs and turns them into model lists for the app.
 * Each catalog URL maps to one file under StoragePaths.partitionPhotoPath through localXmlPath, so
 * downloads and parsers always agree on where a catalog lives. loadIcons and loadPartitions
 * download only when no local copy exists, loadServerVersion always downloads partition.xml again,
 * and loadThemes waits for FrameSyncTask to refresh frame.xml and its images before parsing it.
 * isPartitionOutdated compares the parsed partition list and the server version with a JSON
 * snapshot and version kept in preferences. writeFrameImages rewrites a layout XML by filling
 * every imageFrame with an image and a thumbnail element, and two price helpers store and search a
 * JSON array in preferences.
 */
package app.partition.download;

import android.content.Context;
import android.os.AsyncTask;

import androidx.lifecycle.NodeAndFile;

import util.PathUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import files.FileUtils;

import app.model.BookMeta;
import app.model.BookPrice;
import app.model.ContentItem;
import app.model.StringPair;

import app.print.PhotoInfo;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.render.UploadUtils;

import app.upload.UploadDialog;

/**
 * Holds no state: every member is static, and the public constructor adds nothing.
 */
public class PartitionLoader {
    public PartitionLoader() {

    }

    /**
     * Reads the cached layout for xmlUrl and fills each imageFrame found under book/page with an
     * image element and a thumbnail element. It then serialises the whole DOM and writes it to
     * strSavePath. alPhoto is used in document order, so the nth frame takes alPhoto.get(n), and
     * the list must hold at least as many photos as there are frames. IO and parse failures are
     * printed, and strSavePath is then left untouched because strText stays null.
     */
    public static void writeFrameImages(String strSavePath, String productFolder, String xmlUrl, ArrayList<PhotoInfo> alPhoto) {
        FileInputStream fis = null;
        String strText = null;
        try {
            // Parses the file that localXmlPath derives from the URL, not the URL itself, so the
            // layout must already be on disk.
            String xmlPath = localXmlPath(xmlUrl);
            fis = new FileInputStream(xmlPath);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(fis);
            Element root = document.getDocumentElement();

            NodeList nList = root.getChildNodes();
            // nImageCount both indexes alPhoto and numbers the output files. It advances only
            // inside the thumbnail format, after both image names are built, so image names are
            // zero-based and thumbnail numbers are one-based for the same frame.
            int nImageCount = 0;

            // Visits only book elements that are direct children of the root, their direct page
            // children and those pages' direct imageFrame children; frames nested any deeper are
            // not filled.
            for (int i = 0; i < nList.getLength(); i++) {
                if (nList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    if (nList.item(i).getNodeName().equals("book")) {
                        NodeList pagelist = nList.item(i).getChildNodes();
                        for (int j = 0; j < pagelist.getLength(); j++) {
                            if (pagelist.item(j).getNodeType() == Node.ELEMENT_NODE) {
                                if (pagelist.item(j).getNodeName().equals("page")) {
                                    NodeList frameList = pagelist.item(j).getChildNodes();
                                    for (int k = 0; k < frameList.getLength(); k++) {
                                        Node node = frameList.item(k);
                                        if (node.getNodeType() == Node.ELEMENT_NODE
                                                && node.getNodeName().equals("imageFrame")) {
                                            // Frame geometry comes from attributes. A missing
                                            // attribute makes getNamedItem return null, and
                                            // non-numeric text throws NumberFormatException;
                                            // neither is caught by the handlers below, so either
                                            // one ends the method.
                                            float width = Float.parseFloat(node.getAttributes().getNamedItem("width").getTextContent());
                                            float height = Float.parseFloat(node.getAttributes().getNamedItem("height").getTextContent());
                                            float x = Float.parseFloat(node.getAttributes().getNamedItem("x").getTextContent());
                                            float y = Float.parseFloat(node.getAttributes().getNamedItem("y").getTextContent());
                                            PhotoInfo photoInfo = alPhoto.get(nImageCount);

                                            Element image = document.createElement("image");
                                            // Example: the third frame (nImageCount 2) with
                                            // extension "JPG" gives "pp_0002.jpg"; the format
                                            // string carries the dot. Locale.ENGLISH keeps
                                            // lower-casing the same on every device locale.
                                            image.setAttribute("filename", "pp_" + String.format("%04d.",nImageCount) + photoInfo.getFileExtension().toLowerCase(Locale.ENGLISH));
                                            // Appends the same pp_ file name to the upload URL
                                            // built from UploadDialog.folder, so src and filename
                                            // always name the same file.
                                            image.setAttribute("src", UploadUtils.buildUploadUrl("https://files.example/uploads/", UploadDialog.folder) + "pp_" + String.format("%04d.",nImageCount) + photoInfo.getFileExtension().toLowerCase(Locale.ENGLISH));
                                            // Records the photo's size as given by getWidth and
                                            // getHeight, apart from any crop or orientation.
                                            image.setAttribute("src-width", Integer.toString(photoInfo.getWidth()));
                                            image.setAttribute("src-height", Integer.toString(photoInfo.getHeight()));

                                            // Scale the whole photo so that its crop rectangle fills the frame
                                            float scaleX = width / (photoInfo.cropRight - photoInfo.cropLeft);
                                            // Worked example: frame x 10 and width 200, crop from
                                            // 100 to 500 gives scaleX = 200 / 400 = 0.5. A crop of
                                            // zero width or height divides by zero and yields
                                            // Infinity or NaN in float arithmetic.
                                            float scaleY = height / (photoInfo.cropBottom - photoInfo.cropTop);
                                            // The whole oriented photo is scaled by the same
                                            // factor. With an oriented width of 1000, imageWidth
                                            // is 500, so the 400-pixel crop becomes 200 units and
                                            // exactly spans the frame.
                                            float imageWidth = scaleX * photoInfo.getOrientedWidth();
                                            float imageHeight = scaleY * photoInfo.getOrientedHeight();
                                            // Shifts the image left and up by the scaled crop
                                            // origin so that the crop corner lands on the frame
                                            // corner. Continuing the example, offsetX = 10 - 0.5 *
                                            // 100 = -40, and the crop's right edge falls at -40 +
                                            // 0.5 * 500 = 210, which equals x + width.
                                            float offsetX = x - scaleX * photoInfo.cropLeft;
                                            float offsetY = y - scaleY * photoInfo.cropTop;
                                            image.setAttribute("x", Float.toString(offsetX));
                                            image.setAttribute("y", Float.toString(offsetY));
                                            image.setAttribute("width", Float.toString(imageWidth));
                                            image.setAttribute("height", Float.toString(imageHeight));

                                            // The angle is always zero; the photo's rotation is
                                            // given only through rotate-flip.
                                            image.setAttribute("angle", "0.0");
                                            // default comes before case 0, so any rotation other
                                            // than 90, 180 or 270 (for example -90 or 360) falls
                                            // through and is written as "none".
                                            switch (photoInfo.rotation) {
                                                default:
                                                case 0:
                                                    image.setAttribute("rotate-flip", "none");
                                                    break;
                                                case 90:
                                                    image.setAttribute("rotate-flip", "rotate90");
                                                    break;
                                                case 180:
                                                    image.setAttribute("rotate-flip", "rotate180");
                                                    break;
                                                case 270:
                                                    image.setAttribute("rotate-flip", "rotate270");
                                                    break;
                                            }
                                            // Every image gets the same align and filter values,
                                            // whatever the photo.
                                            image.setAttribute("align", "stretch");
                                            image.setAttribute("filter", "color:none");
                                            // The image is appended as a child of the imageFrame,
                                            // after any children the frame already has.
                                            node.appendChild(image);

                                            Element thumnail = document.createElement("thumbnail");
                                            // ++nImageCount runs before formatting, so the first
                                            // frame gets "01". Example: productFolder "p/" gives
                                            // "p/thumbnail/01_preview.jpg". %02d pads only to two
                                            // digits, so frame 100 gets "100". The CDATA section
                                            // stores the path as raw text.
                                            thumnail.appendChild(document.createCDATASection(String.format("%s%s%02d_preview.%s", productFolder, "thumbnail/", ++nImageCount, "jpg")));
                                            node.appendChild(thumnail);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            Transformer trf = null;
            try {
                TransformerFactory trfFactory = TransformerFactory.newInstance();
                trf = trfFactory.newTransformer();
            } catch (TransformerConfigurationException e) {
                e.printStackTrace();
            }

            // The declaration is left out here because a fixed one that declares UTF-8 is
            // prepended below.
            trf.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            trf.setOutputProperty(OutputKeys.INDENT, "yes");

            StringWriter output = new StringWriter();
            StreamResult xmlOutput = new StreamResult(output);
            DOMSource source = new DOMSource(document);
            try {
                trf.transform(source, xmlOutput);
            } catch (TransformerException e) {
                e.printStackTrace();
            }
            strText = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + output.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }

        // Closes the input stream after parsing, whether parsing succeeded or failed.
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // A failed read or parse produced no text, so any existing output file is kept as it is.
        if (strText == null) {
            return;
        }

        try {
            File saveFile = new File(strSavePath);
            // Creates the file when it is absent. The FileOutputStream below then truncates any
            // existing content, so the file holds only the new XML.
            if (!FileUtils.exists(saveFile)) {
                saveFile.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(saveFile);
            // getBytes uses the platform default charset, which on Android is UTF-8 and matches
            // the declaration added above.
            fos.write(strText.getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns one StringPair per item element of type "icon" under the root's icon elements: first
     * holds the lastupdate attribute and second holds the item's text. icon.xml is downloaded only
     * when no local copy exists, so a cached copy is reused as it is. On an IO or parse failure
     * the pairs collected so far are returned, which may be none.
     */
    public static ArrayList<StringPair> loadIcons(Context context) {
        AppUtils.getServerUrl(context);
        ArrayList<StringPair> alIcon = new ArrayList<>();

        String xmlUrl = "https://app.example//download/partition/icon/icon.xml";
        String localXml = localXmlPath(xmlUrl);
        // Downloads only when the file is absent; the file is never refreshed here once it exists.
        if (!NodeAndFile.exists(localXml)) {
            AppUtils.downloadFile(xmlUrl, localXml);
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(localXml);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(fis);
            Element root = document.getDocumentElement();
            NodeList nList = root.getChildNodes();
            for (int i = 0; i < nList.getLength(); i++) {
                if (nList.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    if (nList.item(i).getNodeName().equals("icon")) {
                        NodeList itemList = nList.item(i).getChildNodes();

                        for (int j = 0; j < itemList.getLength(); j++) {
                            // Every item element must carry a type attribute; without one,
                            // getNamedItem returns null and the call throws, which none of the
                            // handlers below catch.
                            if (itemList.item(j).getNodeType() == Node.ELEMENT_NODE
                                    && itemList.item(j).getNodeName().equals("item")
                                    && itemList.item(j).getAttributes().getNamedItem("type").getTextContent().equals("icon")) {
                                StringPair strTmpPair = new StringPair();

                                String updateValue = itemList.item(j).getAttributes().getNamedItem("lastupdate").getTextContent();
                                if (updateValue != null) {
                                    strTmpPair.first = updateValue;
                                }

                                // getTextContent joins all descendant text, so any whitespace
                                // around the path inside the element becomes part of the value.
                                String iconPath = itemList.item(j).getTextContent();
                                if (iconPath != null) {
                                    strTmpPair.second = iconPath;
                                }

                                // Pairs are added in document order.
                                alIcon.add(strTmpPair);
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

        return alIcon;
    }

    /**
     * Brings a local catalog (params[1]) up to date with a remote one (params[0]) on a background
     * thread. When no local copy exists it simply downloads one. Otherwise it reads the local
     * version, opens the remote catalog, reads its version and fetches every theme image that is
     * missing or empty on disk. Only after that does it replace the local catalog, and only when
     * the remote version is higher.
     */
    public static class FrameSyncTask extends AsyncTask<String, Void, Void> {
        /**
         * The PathUtil argument is not stored; loadThemes passes null.
         */
        public FrameSyncTask(PathUtil anonymous) {
        }

        @Override
        public Void doInBackground(String... params) {
            // Expects exactly two parameters in this order: the source URL, then the destination
            // path.
            String strSourceXmlPath = params[0];
            String strDestXmlPath = params[1];

            if (new File(strDestXmlPath).exists()) {
                FileInputStream fisDestXML = null;
                InputStream inputSourceXML = null;

                try {
                    fisDestXML = new FileInputStream(strDestXmlPath);
                    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder dBuilder = null;
                    dBuilder = dbFactory.newDocumentBuilder();

                    Document docDest = dBuilder.parse(fisDestXML);
                    // Stays 0 when the local file has no version element, so any remote catalog
                    // with a positive version then replaces it.
                    int destVersion = 0;
                    NodeList nodeDests = docDest.getDocumentElement().getChildNodes();
                    for (int i = 0; i < nodeDests.getLength(); i++) {
                        Node node = nodeDests.item(i);
                        if (node.getNodeType() == Node.ELEMENT_NODE
                                && node.getNodeName().equals("version")) {
                            // Reads the first version element only. Non-integer text throws
                            // NumberFormatException, which is not caught here.
                            destVersion = Integer.parseInt(node.getTextContent());
                            break;
                        }
                    }

                    // Only a null stream is handled. In that case sourceVersion stays 0, no image
                    // is checked, and the comparison below cannot start a download, so the local
                    // catalog is kept.
                    inputSourceXML = AppUtils.openUrlStream(strSourceXmlPath);

                    int sourceVersion = 0;
                    if (inputSourceXML != null) {
                        DocumentBuilderFactory sourceDBFactory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder sourceDBuilder = sourceDBFactory.newDocumentBuilder();
                        Document docSource = sourceDBuilder.parse(inputSourceXML);
                        NodeList nodeSources = docSource.getDocumentElement().getChildNodes();
                        for (int j = 0; j < nodeSources.getLength(); j++) {
                            Node srcnode = nodeSources.item(j);
                            if (srcnode.getNodeType() == Node.ELEMENT_NODE
                                    && srcnode.getNodeName().equals("version")) {
                                sourceVersion = Integer.parseInt(srcnode.getTextContent());
                                break;
                            }
                        }

                        // Check Image File Exist
                        for (int i = 0; i < nodeSources.getLength(); i++) {
                            Node theme = nodeSources.item(i);
                            if (theme.getNodeType() == Node.ELEMENT_NODE
                                    && theme.getNodeName().equals("theme")) {
                                NodeList allTheme = theme.getChildNodes();
                                for (int j = 0; j < allTheme.getLength(); ++j) {
                                    Node node_item = allTheme.item(j);
                                    if (node_item.getNodeType() == Node.ELEMENT_NODE
                                            && node_item.getNodeName().equals("img")) {
                                        String strFileURL = node_item.getTextContent();
                                        String strFileName = AppUtils.getFileName(strFileURL);
                                        // Only a bare file name is accepted, so the path built by
                                        // prefixBasePath stays directly inside partitionPhotoPath.
                                        // Names that are empty, "." or "..", or that contain a
                                        // slash or a backslash, are skipped.
                                        if (!isPlainFileName(strFileName)) {
                                            continue;
                                        }
                                        String strSavePath = prefixBasePath(strFileName);
                                        File saveFile = new File(strSavePath);
                                        // A file of zero length counts as an incomplete download
                                        // and is fetched again.
                                        if (!saveFile.exists() || saveFile.length() == 0) {
                                            AppUtils.downloadFile(strFileURL, strSavePath);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Uses a strict integer comparison: equal versions keep the local file, and a
                    // lower remote version never replaces a newer local one.
                    if (destVersion < sourceVersion) {
                        AppUtils.downloadFile(strSourceXmlPath, strDestXmlPath);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (ParserConfigurationException e) {
                    e.printStackTrace();
                } catch (SAXException e) {
                    e.printStackTrace();
                }
            } else {
                // With no local copy there is no version to compare, so the remote catalog is
                // downloaded without checks.
                AppUtils.downloadFile(strSourceXmlPath, strDestXmlPath);
            }
            return null;
        }
    }

    /**
     * Makes sure the photo directory exists, syncs frame.xml through FrameSyncTask and waits for
     * it, then parses each root-level theme into a BookMeta. Child elements map as follows:
     * category_no to author, category_name to description, id to title, name to coverPath, hot to
     * pageCount, desc to tag, img to subtitle and price to scale. Elements a theme lacks leave the
     * matching fields at their BookMeta defaults.
     */
    public static ArrayList<BookMeta> loadThemes(Context context) {
        AppUtils.getServerUrl(context);
        ArrayList<BookMeta> alThemes = new ArrayList<>();

        // The directory must exist before the sync task saves the catalog and images into it.
        PageRenderer.ensureDirectory(StoragePaths.partitionPhotoPath);

        String xmlUrl = "https://app.example//download/partition/frame.xml";
        final String localXml = localXmlPath(xmlUrl);

        FrameSyncTask frameSyncTask = new FrameSyncTask(null);
        try {
            // get() blocks the calling thread until doInBackground returns, so the parse below
            // sees the synced file. A failure or interruption is printed, and parsing goes on with
            // whatever file is on disk.
            frameSyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, xmlUrl, localXml).get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(localXml);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(fis);
            Element rootNode = document.getDocumentElement();
            NodeList child = rootNode.getChildNodes();

            for (int i = 0; i < child.getLength(); i++) {
                if (child.item(i).getNodeType() == Node.ELEMENT_NODE
                        && child.item(i).getNodeName().equals("theme")) {
                    BookMeta meta = new BookMeta();
                    NodeList allTheme = child.item(i).getChildNodes();

                    for (int j = 0; j < allTheme.getLength(); ++j) {
                        Node node_item = allTheme.item(j);
                        if (node_item.getNodeType() == Node.ELEMENT_NODE
                                && node_item.getNodeName().equals("category_no")) {
                            String value = node_item.getTextContent();
                            if (value != null) {
                                meta.author = value;
                            }
                        } else if (node_item.getNodeType() == Node.ELEMENT_NODE
                                && node_item.getNodeName().equals("category_name")) {
                            String value = node_item.getTextContent();
                            if (value != null) {
                                meta.description = value;
                            }
                        } else if (node_item.getNodeType() == Node.ELEMENT_NODE
                                && node_item.getNodeName().equals("id")) {
                            String value = node_item.getTextContent();
                            if (value != null) {
                                meta.title = value;
                            }
                        } else if (node_item.getNodeType() == Node.ELEMENT_NODE
                                && node_item.getNodeName().equals("name")) {
                            String value = node_item.getTextContent();
                            if (value != null) {
                                meta.coverPath = value;
                            }
                        } else if (node_item.getNodeType() == Node.ELEMENT_NODE
                                && node_item.getNodeName().equals("hot")) {
                            // hot must be integer text. NumberFormatException is not among the
                            // caught exceptions, so bad text ends the method with that exception.
                            meta.pageCount = Integer.parseInt(node_item.getTextContent());
                        } else if (node_item.getNodeType() == Node.ELEMENT_NODE
                                && node_item.getNodeName().equals("desc")) {
                            String value = node_item.getTextContent();
                            if (value != null) {
                                meta.tag = value;
                            }
                        } else if (node_item.getNodeType() == Node.ELEMENT_NODE
                                && node_item.getNodeName().equals("img")) {
                            String value = node_item.getTextContent();
                            if (value != null) {
                                meta.subtitle = value;
                            }
                        } else if (node_item.getNodeType() == Node.ELEMENT_NODE
                                && node_item.getNodeName().equals("price")) {
                            String value = node_item.getTextContent();
                            if (value == null) {
                                // Moves on to the next child element; it skips only this price.
                                continue;
                            }
                            // Price text that cannot be parsed is ignored, and scale keeps its
                            // previous value.
                            try {
                                meta.scale = Double.parseDouble(value);
                            } catch (Exception e) {
                            }
                        }
                    }
                    // Each theme is added after all its children are read, so the list follows
                    // document order.
                    alThemes.add(meta);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
        return alThemes;
    }

    /**
     * Parses each root-level theme in partition.xml into a ContentItem. The file is downloaded
     * only when it is missing. loadServerVersion always downloads the same file again, so after a
     * call to it this method reads the fresh copy.
     */
    public static ArrayList<ContentItem> loadPartitions(Context context) {
        AppUtils.getServerUrl(context);
        ArrayList<ContentItem> alPartitions = new ArrayList<>();
        String xmlUrl = "https://app.example//download/partition/partition.xml";
        String localXml = localXmlPath(xmlUrl);

        if (!NodeAndFile.exists(localXml)) {
            AppUtils.downloadFile(xmlUrl, localXml);
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(localXml);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(fis);
            Element rootNode = document.getDocumentElement();
            NodeList child = rootNode.getChildNodes();

            for (int i = 0; i < child.getLength(); i++) {
                if (child.item(i).getNodeType() == Node.ELEMENT_NODE
                        && child.item(i).getNodeName().equals("theme")) {
                    ContentItem item = new ContentItem();
                    NodeList allTheme = child.item(i).getChildNodes();

                    for (int j = 0; j < allTheme.getLength(); ++j) {
                        Node node_item = allTheme.item(j);
                        if (node_item.getNodeType() == Node.ELEMENT_NODE
                                && node_item.getNodeName().equals("category_no")) {
                            String value = node_item.getTextContent();
                            if (value != null) {
                                item.categoryNo = value;
                            }
                        } else if (node_item.getNodeType() == Node.ELEMENT_NODE
                                && node_item.getNodeName().equals("category_name")) {
                            String value = node_item.getTextContent();
                            if (value != null) {
                                item.categoryName = value;
                            }
                        } else if (node_item.getNodeType() == Node.ELEMENT_NODE
                                && node_item.getNodeName().equals("id")) {
                            String value = node_item.getTextContent();
                            if (value != null) {
                                item.contentId = value;
                            }
                        } else if (node_item.getNodeType() == Node.ELEMENT_NODE
                                && node_item.getNodeName().equals("name")) {
                            String value = node_item.getTextContent();
                            if (value != null) {
                                item.contentName = value;
                            }
                        } else if (node_item.getNodeType() == Node.ELEMENT_NODE
                                && node_item.getNodeName().equals("path")) {
                            String value = node_item.getTextContent();
                            if (value != null) {
                                item.contentPath = value;
                            }
                        } else if (node_item.getNodeType() == Node.ELEMENT_NODE
                                && node_item.getNodeName().equals("size")) {
                            // size and hot are parsed without a guard. Bad numbers throw runtime
                            // exceptions that the handlers below do not catch.
                            item.contentSize = Double.parseDouble(node_item.getTextContent());
                        } else if (node_item.getNodeType() == Node.ELEMENT_NODE
                                && node_item.getNodeName().equals("version")) {
                            String value = node_item.getTextContent();
                            if (value != null) {
                                item.contentVersion = value;
                            }
                        } else if (node_item.getNodeType() == Node.ELEMENT_NODE
                                && node_item.getNodeName().equals("hot")) {
                            item.hotness = Integer.parseInt(node_item.getTextContent());
                        } else if (node_item.getNodeType() == Node.ELEMENT_NODE
                                && node_item.getNodeName().equals("desc")) {
                            String value = node_item.getTextContent();
                            if (value != null) {
                                item.description = value;
                            }
                        } else if (node_item.getNodeType() == Node.ELEMENT_NODE
                                && node_item.getNodeName().equals("img")) {
                            String value = node_item.getTextContent();
                            if (value != null) {
                                item.imageUrl = value;
                            }
                        } else if (node_item.getNodeType() == Node.ELEMENT_NODE
                                && node_item.getNodeName().equals("xml")) {
                            String value = node_item.getTextContent();
                            if (value != null) {
                                item.xmlUrl = value;
                            }
                        }
                    }
                    // Items are added in document order, and fields with no matching element stay
                    // at their defaults.
                    alPartitions.add(item);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
        return alPartitions;
    }

    /**
     * Returns true when the cached partition data no longer matches the snapshot kept in
     * preferences. The list is read from the cached partition.xml before loadServerVersion
     * downloads it again, so localData reflects the file as it was cached before this call.
     */
    public static boolean isPartitionOutdated(Context context) {
        ArrayList<ContentItem> localData = new ArrayList<>();
        ArrayList<ContentItem> updatedData = new ArrayList<>();
        localData.addAll(loadPartitions(context));

        ArrayList<ContentItem> tmpData = new ArrayList<>();
        // The snapshot is stored as a JSON array string. Malformed JSON is silently dropped,
        // leaving the list empty (or holding the items parsed before the error), and an empty list
        // later returns true.
        String localUpdateData = AppUtils.getPrefString(context, "printPartition_updated_product_info");
        if (localUpdateData != null && !localUpdateData.equals("")) {
            try {
                JSONArray jArray = new JSONArray(localUpdateData);
                for (int j = 0; j < jArray.length(); j++) {
                    ContentItem item = new ContentItem(jArray.getJSONObject(j), 4);
                    tmpData.add(item);
                }
            } catch (Exception e) {
            }
        }

        updatedData.addAll(tmpData);

        // Downloads partition.xml again as a side effect and returns its update_version, or "0" on
        // failure.
        String remoteVersion = loadServerVersion(context);
        String localVersion = AppUtils.getPrefString(context, "printPartition_updated_product_info_version");
        if (localVersion == "") {
            return true;
        }

        float nLocalVersion = 0.0f;
        float nRemoteVersion = 0.0f;
        try {
            // nLocalVersion is parsed from remoteVersion and nRemoteVersion from localVersion.
            // Only their equality is tested below, so the result does not depend on which is
            // which. Example: "1.2" and "1.20" both parse to 1.2 and count as equal. A null or
            // non-numeric value returns true.
            nLocalVersion = Float.parseFloat(remoteVersion);
            nRemoteVersion = Float.parseFloat(localVersion);
        } catch (Exception e) {
            return true;
        }

        if (nLocalVersion != nRemoteVersion) return true;
        if (updatedData.size() <= 0) return true;
        // Equal sizes are needed so that every snapshot entry can be matched by the loop below.
        if (updatedData.size() != localData.size()) return true;

        // Each cached item must find a snapshot entry with the same contentId and categoryNo. A
        // version mismatch returns true at once. A matching id in another category keeps the
        // search going, and finding no entry at all also returns true.
        for (final ContentItem contentItem : localData) {
            boolean hasId = false;
            for (ContentItem tmpItem : updatedData) {
                if (contentItem.contentId.equals(tmpItem.contentId)) {
                    if (contentItem.categoryNo.equals(tmpItem.categoryNo)) {
                        if(!contentItem.contentVersion.equals(tmpItem.contentVersion)) {
                            return true;
                        } else {
                            hasId = true;
                        }
                        break;
                    }
                }
            }
            if(!hasId) return true;
            // The item's own XML must already be cached at the path localXmlPath gives for its
            // xmlUrl; otherwise the data counts as outdated.
            if(!NodeAndFile.exists(localXmlPath(contentItem.xmlUrl))) return true;
        }
        // Reached only when versions, counts, every id, category and version, and every item's XML
        // file all agree.
        return false;
    }

    /**
     * Joins the strings with no separator between them, so the result lies inside the directory
     * only if partitionPhotoPath ends with one.
     */
    public static String prefixBasePath(String strName) {
        return String.format("%s%s", StoragePaths.partitionPhotoPath, strName);
    }

    /**
     * Returns true only for a non-empty name that is neither "." nor ".." and contains no slash or
     * backslash.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0;
    }

    /**
     * Returns a BookPrice for the first stored entry whose "size" string equals strSize. Example:
     * for a stored [{"size":"4x6",...}] and strSize "4x6", it is built from that object. Missing
     * or malformed preferences, a null strSize or no match all return null, because every
     * exception is swallowed.
     */
    public static BookPrice findPhotoPrice(Context context, String strSize) {
        try {
            JSONArray jArray = new JSONArray(AppUtils.getPrefString(context, "printPartitionPhotoPrice"));
            for (int j = 0; j < jArray.length(); j++) {
                if(strSize.equals(jArray.getJSONObject(j).getString("size"))) {
                    return new BookPrice(jArray.getJSONObject(j));
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Always downloads partition.xml first and overwrites the cached copy that loadPartitions
     * reads. It then returns the text of the first root child named update_version. Text nodes are
     * named "#text", so only elements can match even without a node-type check. Returns "0" when
     * no such element exists or reading fails.
     */
    public static String loadServerVersion(Context context) {
        AppUtils.getServerUrl(context);

        String xmlUrl = "https://app.example//download/partition/partition.xml";
        String localXml = localXmlPath(xmlUrl);

        AppUtils.downloadFile(xmlUrl, localXml);

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(localXml);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(fis);
            Element rootNode = document.getDocumentElement();
            NodeList child = rootNode.getChildNodes();

            for (int i = 0; i < child.getLength(); i++) {
                if (child.item(i).getNodeName().equals("update_version")) {
                    return child.item(i).getTextContent();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
        return "0";
    }

    /**
     * Uses the name returned by AppUtils.getFileNameWithoutExtension as the cache key and appends
     * ".xml" under partitionPhotoPath. URLs whose names agree therefore share one local file, and
     * the URL's host and directories play no part.
     */
    public static String localXmlPath(String xmlUrl) {
        String str = AppUtils.getFileNameWithoutExtension(xmlUrl);
        return String.format("%s%s%s", StoragePaths.partitionPhotoPath, str, ".xml");
    }

    /**
     * Stores the whole array as one string under the key findPhotoPrice reads, replacing any
     * earlier list.
     */
    public static void savePhotoPrices(Context context, JSONArray result) {
        AppUtils.setPrefString(context, "printPartitionPhotoPrice", result.toString());
    }
}
