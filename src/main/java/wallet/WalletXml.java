/*
 * Downloads and caches wallet XML catalogues, turns them into lists of icon pairs and theme items,
 * and decides whether cached theme data is out of date. It also rewrites a page-layout XML with
 * placed photos and thumbnails, parses ISO-8601-style date strings, and stores or reads photo
 * prices as JSON in preferences. Every cached file is located through getXmlPath, so the download,
 * parse and existence checks for one URL all use the same local path. needsThemeUpdate runs
 * loadThemes and then getUpdateVersion, which downloads wallet.xml again, and compares both with
 * the JSON product list held in preferences. savePhotoPrice and getPhotoPrice share one preference
 * key, so a price lookup only finds data after a save.
 */
package wallet;

import files.FileUtils;

import android.content.Context;

import androidx.lifecycle.NodeAndFile;

import app.model.BookPrice;
import app.model.ContentItem;
import app.model.StringPair;
import app.print.PhotoInfo;
import app.render.AppUtils;
import app.render.StoragePaths;
import app.render.UploadUtils;
import app.upload.UploadDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.SimpleTimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import dateparse.DateStringReader;
import dateparse.DateTimeBuilder;

import common.AppServices;
import common.StringUtils;

import validation.Preconditions;

import datetime.DateParseException;
import datetime.DateTime;

import org.json.JSONArray;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import services.ServiceHolder;
import services.ServiceInterface;
import services.ServiceRegistry;

/**
 * Handles loading and parsing of XML data for wallet related information.  Provides
 * functionality to load icon and theme metadata and to update local pages with photo information.
 */
public class WalletXml implements ServiceInterface {
    /**
     * The single shared instance; getAppConfig is the only instance method, and every other member
     * is static.
     */
    public static final WalletXml instance = new WalletXml();

    /**
     * Reads the cached XML that getXmlPath gives for url and walks root > book > page >
     * imageFrame. Each frame, in document order across all books and pages, takes the next
     * PhotoInfo from photoInfos and gets an image element and a thumbnail element. The result is
     * written to targetFilePath. photoInfos needs at least as many entries as there are frames,
     * and each frame needs numeric width, height, x and y attributes.
     */
    public static void writePageXml(String targetFilePath, String photoId, String url, ArrayList photoInfos) {
        String xmlString;
        FileInputStream localXmlFile = null;
        try {
            localXmlFile = new FileInputStream(getXmlPath(url));
            Document parsedDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(localXmlFile);
            NodeList rootElementChildren = parsedDocument.getDocumentElement().getChildNodes();
            // One counter for the whole document, so the n-th frame anywhere gets photo n and file
            // number n, not a per-page number.
            int photoInfoIndex = 0;
            int rootIndex = 0;
            while (true) {
                if (rootIndex >= rootElementChildren.getLength()) {
                    break;
                }
                // Only direct element children of the root named "book" are searched; any other
                // node is passed over.
                if (rootElementChildren.item(rootIndex).getNodeType() == Node.ELEMENT_NODE && rootElementChildren.item(rootIndex).getNodeName().equals("book")) {
                    NodeList bookChildren = rootElementChildren.item(rootIndex).getChildNodes();
                    for (int bookIndex = 0; bookIndex < bookChildren.getLength(); ++bookIndex) {
                        if (bookChildren.item(bookIndex).getNodeType() == Node.ELEMENT_NODE && bookChildren.item(bookIndex).getNodeName().equals("page")) {
                            NodeList pageNodes = bookChildren.item(bookIndex).getChildNodes();
                            for (int pageIndex = 0; pageIndex < pageNodes.getLength(); ++pageIndex) {
                                Node pageNode = pageNodes.item(pageIndex);
                                if (pageNode.getNodeType() == Node.ELEMENT_NODE && pageNode.getNodeName().equals("imageFrame")) {
                                    // A missing attribute makes getNamedItem return null and this
                                    // line throw, and none of the catch clauses below handle that
                                    // exception.
                                    float frameWidth = Float.parseFloat(pageNode.getAttributes().getNamedItem("width").getTextContent());
                                    float frameHeight = Float.parseFloat(pageNode.getAttributes().getNamedItem("height").getTextContent());
                                    float frameX = Float.parseFloat(pageNode.getAttributes().getNamedItem("x").getTextContent());
                                    float frameY = Float.parseFloat(pageNode.getAttributes().getNamedItem("y").getTextContent());
                                    // If there are more frames than photos, get throws
                                    // IndexOutOfBoundsException, which also escapes this method.
                                    PhotoInfo photoInfo = (PhotoInfo) photoInfos.get(photoInfoIndex);
                                    Element imageElement = parsedDocument.createElement("image");
                                    // The name is zero-padded to four digits before the
                                    // lower-cased extension, e.g. index 3 with extension "JPG"
                                    // gives "pp_0003.jpg"; src on the next line repeats the same
                                    // name so the two stay in step.
                                    imageElement.setAttribute("filename", "pp_" + String.format("%04d.", new Object[]{photoInfoIndex}) + photoInfo.getFileExtension().toLowerCase(Locale.ENGLISH));
                                    imageElement.setAttribute("src", UploadUtils.buildUploadUrl("https://files.example/uploads/", UploadDialog.folder) + "pp_" + String.format("%04d.", new Object[]{photoInfoIndex}) + photoInfo.getFileExtension().toLowerCase(Locale.ENGLISH));
                                    imageElement.setAttribute("src-width", Integer.toString(photoInfo.getWidth()));
                                    imageElement.setAttribute("src-height", Integer.toString(photoInfo.getHeight()));
                                    // Scale makes the cropped span exactly fill the frame, e.g.
                                    // frame width 200 with cropLeft 100 and cropRight 500 gives
                                    // 0.5. A zero-width crop gives an infinite float scale, not an
                                    // exception.
                                    float cropScaleX = frameWidth / (photoInfo.cropRight - photoInfo.cropLeft);
                                    float cropScaleY = frameHeight / (photoInfo.cropBottom - photoInfo.cropTop);
                                    // The whole oriented image is scaled by the crop factor, so
                                    // the parts outside the crop spill past the frame; with the
                                    // numbers above, an oriented width of 800 becomes 400.
                                    float scaledWidth = photoInfo.getOrientedWidth() * cropScaleX;
                                    float scaledHeight = photoInfo.getOrientedHeight() * cropScaleY;
                                    // Shifts the image left and up by the scaled crop origin so
                                    // the crop corner lands on the frame corner, e.g. frameX 10
                                    // with cropLeft 100 at scale 0.5 gives x = 10 - 50 = -40.
                                    float offsetX = frameX - (photoInfo.cropLeft * cropScaleX);
                                    float offsetY = frameY - (photoInfo.cropTop * cropScaleY);
                                    imageElement.setAttribute("x", Float.toString(offsetX));
                                    imageElement.setAttribute("y", Float.toString(offsetY));
                                    imageElement.setAttribute("width", Float.toString(scaledWidth));
                                    imageElement.setAttribute("height", Float.toString(scaledHeight));
                                    imageElement.setAttribute("angle", "0.0");
                                    // Only 90, 180 and 270 map to rotate values; 0 or any other
                                    // angle writes "none".
                                    if (photoInfo.rotation != 0) {
                                        if (photoInfo.rotation == 90) {
                                            imageElement.setAttribute("rotate-flip", "rotate90");
                                        } else if (photoInfo.rotation == 180) {
                                            imageElement.setAttribute("rotate-flip", "rotate180");
                                        } else if (photoInfo.rotation == 270) {
                                            imageElement.setAttribute("rotate-flip", "rotate270");
                                        } else {
                                            imageElement.setAttribute("rotate-flip", "none");
                                        }
                                    } else {
                                        imageElement.setAttribute("rotate-flip", "none");
                                    }
                                    imageElement.setAttribute("align", "stretch");
                                    imageElement.setAttribute("filter", "color:none");
                                    // The image is appended after any children the frame already
                                    // has, and the thumbnail follows it.
                                    pageNode.appendChild(imageElement);
                                    Element thumbnailElement = parsedDocument.createElement("thumbnail");
                                    // The pre-increment is the only place the counter moves. It
                                    // makes thumbnails 1-based while image files stay 0-based,
                                    // e.g. the first frame gets pp_0000.* and
                                    // "<photoId>thumbnail/01_preview.jpg".
                                    Object[] thumbnailArgs = new Object[]{photoId, "thumbnail/", ++photoInfoIndex, "jpg"};
                                    // The thumbnail path goes in as a CDATA section, not as an
                                    // attribute.
                                    thumbnailElement.appendChild(parsedDocument.createCDATASection(String.format("%s%s%02d_preview.%s", thumbnailArgs)));
                                    pageNode.appendChild(thumbnailElement);
                                }
                            }
                        }
                    }
                }
                ++rootIndex;
            }
            Transformer transformer;
            TransformerFactory factory = TransformerFactory.newInstance();
            try {
                transformer = factory.newTransformer();
            } catch (TransformerConfigurationException e) {
                e.printStackTrace();
                transformer = null;
            }
            // The serializer leaves out the declaration because a fixed UTF-8 declaration is
            // prepended by hand below.
            transformer.setOutputProperty("omit-xml-declaration", "yes");
            transformer.setOutputProperty("indent", "yes");
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            DOMSource source = new DOMSource(parsedDocument);
            try {
                // A transform failure is only logged, and the code goes on to write whatever the
                // writer holds.
                transformer.transform(source, result);
            } catch (TransformerException e) {
                e.printStackTrace();
            }
            // Declaration and body are joined so the target file starts with an explicit UTF-8
            // declaration.
            xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + writer.toString();
        } catch (IOException e) {
            e.printStackTrace();
            xmlString = null;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            xmlString = null;
        } catch (SAXException e) {
            e.printStackTrace();
            xmlString = null;
        }
        // The input stream is closed here, outside the try, so it is closed whether or not parsing
        // worked.
        if (localXmlFile != null) {
            try {
                localXmlFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (xmlString == null) {
            return;
        }
        try {
            File targetFile = new File(targetFilePath);
            // An existing file is opened for overwrite, not append, so the previous contents are
            // fully replaced.
            if (!FileUtils.exists(targetFile)) {
                targetFile.createNewFile();
            }
            FileOutputStream fileOutputStream = new FileOutputStream(targetFile);
            fileOutputStream.write(xmlString.getBytes());
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads YYYY[-MM[-DD[Thh[:mm[:ss[.f]]][Z|±hh[:mm]]]]] left to right. Each part after the year
     * is optional and only read if the one before it was present. Parts missing from the string
     * are never set on the builder. Each readNumber call is given an upper limit, and every format
     * error throws DateParseException with code 5. A null or empty string is rejected at once.
     */
    public static DateTime parseDateTime(String dateTime) throws DateParseException {
        if (dateTime == null || dateTime.length() == 0) {
            throw new DateParseException("Empty convert-string", 5);
        }
        DateTimeBuilder dateTimeBuilder = new DateTimeBuilder();
        if (dateTime.length() != 0) {
            DateStringReader dateStringReader = new DateStringReader(dateTime);
            int hours = 0;
            // A leading minus marks a negative year; the same first-character test is repeated
            // when the year is stored, so "-0044" stores -44.
            if (dateStringReader.charAt(0) == '-') {
                dateStringReader.skip();
            }
            int parsedValue = dateStringReader.readNumber("Invalid year in date string", 9999);
            // After the year only '-' or the end of the string is allowed; "2020/01" fails here.
            if (dateStringReader.hasNext() && dateStringReader.current() != '-') {
                throw new DateParseException("Invalid date string, after year", 5);
            }
            dateTimeBuilder.setYear(dateStringReader.charAt(0) == '-' ? -parsedValue : parsedValue);
            if (dateStringReader.hasNext()) {
                dateStringReader.skip();
                int parsedMonth = dateStringReader.readNumber("Invalid month in date string", 12);
                if (dateStringReader.hasNext() && dateStringReader.current() != '-') {
                    throw new DateParseException("Invalid date string, after month", 5);
                }
                dateTimeBuilder.setMonth(parsedMonth);
                if (dateStringReader.hasNext()) {
                    dateStringReader.skip();
                    int parsedDay = dateStringReader.readNumber("Invalid day in date string", 31);
                    // Date and time must be joined by 'T'; the parts before it are only split by
                    // '-'.
                    if (dateStringReader.hasNext() && dateStringReader.current() != 'T') {
                        throw new DateParseException("Invalid date string, after day", 5);
                    }
                    dateTimeBuilder.setDay(parsedDay);
                    if (dateStringReader.hasNext()) {
                        dateStringReader.skip();
                        // No separator check follows the hour; the next character is checked
                        // further on, which allows forms like "T10Z" with no minutes.
                        int parsedHour = dateStringReader.readNumber("Invalid hour in date string", 23);
                        dateTimeBuilder.setHour(parsedHour);
                        if (dateStringReader.hasNext()) {
                            if (dateStringReader.current() == ':') {
                                dateStringReader.skip();
                                int parsedMinute = dateStringReader.readNumber("Invalid minute in date string", 59);
                                if (dateStringReader.hasNext() && dateStringReader.current() != ':' && dateStringReader.current() != 'Z' && dateStringReader.current() != '+' && dateStringReader.current() != '-') {
                                    throw new DateParseException("Invalid date string, after minute", 5);
                                }
                                dateTimeBuilder.setMinute(parsedMinute);
                            }
                            if (dateStringReader.hasNext()) {
                                if (dateStringReader.hasNext() && dateStringReader.current() == ':') {
                                    dateStringReader.skip();
                                    int parsedSecond = dateStringReader.readNumber("Invalid whole seconds in date string", 59);
                                    if (dateStringReader.hasNext() && dateStringReader.current() != '.' && dateStringReader.current() != 'Z' && dateStringReader.current() != '+' && dateStringReader.current() != '-') {
                                        throw new DateParseException("Invalid date string, after whole seconds", 5);
                                    }
                                    dateTimeBuilder.setSecond(parsedSecond);
                                    if (dateStringReader.current() == '.') {
                                        dateStringReader.skip();
                                        // Remembers where the fraction starts so the digit count
                                        // can be found once readNumber moves the position on.
                                        int fractionStartIndex = dateStringReader.position;
                                        int parsedNanoseconds = dateStringReader.readNumber("Invalid fractional seconds in date string", 999999999);
                                        if (dateStringReader.hasNext() && dateStringReader.current() != 'Z' && dateStringReader.current() != '+' && dateStringReader.current() != '-') {
                                            throw new DateParseException("Invalid date string, after fractional second", 5);
                                        }
                                        // Scale the fraction to exactly nine digits (nanoseconds)
                                        int digitsLength;
                                        // Scales the fraction to exactly nine digits so it is in
                                        // nanoseconds. For example ".25" has 2 digits and is
                                        // multiplied by 10 seven times, giving 250000000.
                                        for (digitsLength = dateStringReader.position - fractionStartIndex; digitsLength > 9; --digitsLength) {
                                            parsedNanoseconds /= 10;
                                        }
                                        while (digitsLength < 9) {
                                            parsedNanoseconds *= 10;
                                            ++digitsLength;
                                        }
                                        dateTimeBuilder.setNanoSecond(parsedNanoseconds);
                                    }
                                } else if (dateStringReader.current() != 'Z' && dateStringReader.current() != '+' && dateStringReader.current() != '-') {
                                    throw new DateParseException("Invalid date string, after time", 5);
                                }
                                if (dateStringReader.hasNext()) {
                                    int sign;
                                    int minutes;
                                    // 'Z' sets sign to 0, so the offset worked out below is zero
                                    // whatever the hours hold.
                                    if (dateStringReader.current() == 'Z') {
                                        dateStringReader.skip();
                                        minutes = 0;
                                        sign = 0;
                                    } else if (dateStringReader.hasNext()) {
                                        if (dateStringReader.current() == '+') {
                                            sign = 1;
                                        } else {
                                            if (dateStringReader.current() != '-') {
                                                throw new DateParseException("Time zone must begin with 'Z', '+', or '-'", 5);
                                            }
                                            sign = -1;
                                        }
                                        dateStringReader.skip();
                                        // hours is declared at the top with 0 so the 'Z' and
                                        // no-zone paths can share the offset formula below.
                                        hours = dateStringReader.readNumber("Invalid time zone hour in date string", 23);
                                        if (dateStringReader.hasNext()) {
                                            if (dateStringReader.current() != ':') {
                                                throw new DateParseException("Invalid date string, after time zone hour", 5);
                                            }
                                            dateStringReader.skip();
                                            minutes = dateStringReader.readNumber("Invalid time zone minute in date string", 59);
                                        } else {
                                            minutes = 0;
                                        }
                                    } else {
                                        minutes = 0;
                                        sign = 0;
                                    }
                                    // Offset in milliseconds is (minutes*60000 + hours*3600000) *
                                    // sign. For example "+05:30" gives 19800000, and "-08" gives
                                    // -28800000. The zone has an empty ID.
                                    SimpleTimeZone timeZone = new SimpleTimeZone((minutes * 60 * 1000 + hours * 3600 * 1000) * sign, "");
                                    dateTimeBuilder.setTimeZone(timeZone);
                                    // Nothing may follow the time zone; "Z1" is rejected here.
                                    if (dateStringReader.hasNext()) {
                                        throw new DateParseException("Invalid date string, extra chars at end", 5);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The builder itself is returned as the DateTime, with only the parts that were read set
        // on it.
        return dateTimeBuilder;
    }

    /**
     * Encodes string with the named charset. A null string is rejected by Preconditions, and a
     * null or empty charset name throws IllegalArgumentException. An unknown charset name does not
     * throw; the platform default encoding is used.
     */
    public static byte[] toBytes(String string, String string2) {
        Preconditions.checkNotNull(string, "Input");
        if (string2 == null) {
            throw new IllegalArgumentException("Charset may not be null");
        }
        if (StringUtils.isEmpty(string2)) {
            throw new IllegalArgumentException("Charset may not be empty");
        }
        try {
            return string.getBytes(string2);
        } catch (UnsupportedEncodingException localEx) {
            return string.getBytes();
        }
    }

    /**
     * Uses the cached icon.xml, downloading it only if no local copy exists. Each root "icon"
     * element's child "item" with type="icon" becomes a StringPair: first holds the lastupdate
     * attribute, second holds the element text. On read or parse failure the pairs collected so
     * far are returned, which may be an empty list.
     */
    public static ArrayList loadIcons(Context context) {
        AppUtils.getServerUrl(context);
        ArrayList icons = new ArrayList();
        String url = "https://content.example//download/wallet/icon/icon.xml";
        String localPath = getXmlPath(url);
        // An existing local file is reused as is; this method never fetches it again.
        if (!NodeAndFile.exists(localPath)) {
            AppUtils.downloadFile(url, localPath);
        }
        try {
            FileInputStream localXmlFile = new FileInputStream(localPath);
            Element rootElement = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(localXmlFile).getDocumentElement();
            NodeList rootNodes = rootElement.getChildNodes();
            for (int i = 0; i < rootNodes.getLength(); ++i) {
                if (rootNodes.item(i).getNodeType() == Node.ELEMENT_NODE && rootNodes.item(i).getNodeName().equals("icon")) {
                    NodeList iconChildren = rootNodes.item(i).getChildNodes();
                    for (int j = 0; j < iconChildren.getLength(); ++j) {
                        if (iconChildren.item(j).getNodeType() == Node.ELEMENT_NODE && iconChildren.item(j).getNodeName().equals("item")) {
                            // Each item must carry both a type and a lastupdate attribute, or the
                            // attribute lookup yields null and the call throws.
                            if (iconChildren.item(j).getAttributes().getNamedItem("type").getTextContent().equals("icon")) {
                                StringPair pair = new StringPair();
                                String lastUpdate = iconChildren.item(j).getAttributes().getNamedItem("lastupdate").getTextContent();
                                if (lastUpdate != null) {
                                    pair.first = lastUpdate;
                                }
                                String localPathOrUrl = iconChildren.item(j).getTextContent();
                                if (localPathOrUrl != null) {
                                    pair.second = localPathOrUrl;
                                }
                                icons.add(pair);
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
        return icons;
    }

    /**
     * Uses the cached wallet.xml, downloading it only if it is missing, and turns each root
     * "theme" element into a ContentItem. Child tags fill the matching fields, and unknown tags
     * are skipped. On read or parse failure the themes collected so far are returned.
     */
    public static ArrayList loadThemes(Context context) {
        AppUtils.getServerUrl(context);
        ArrayList themes = new ArrayList();
        String url = "https://content.example//download/wallet/wallet.xml";
        String localPath = getXmlPath(url);
        if (!NodeAndFile.exists(localPath)) {
            AppUtils.downloadFile(url, localPath);
        }
        try {
            FileInputStream localXmlFile = new FileInputStream(localPath);
            Element rootElement = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(localXmlFile).getDocumentElement();
            NodeList rootNodes = rootElement.getChildNodes();
            for (int i = 0; i < rootNodes.getLength(); ++i) {
                if (rootNodes.item(i).getNodeType() == Node.ELEMENT_NODE && rootNodes.item(i).getNodeName().equals("theme")) {
                    ContentItem theme = new ContentItem();
                    NodeList themeNodes = rootNodes.item(i).getChildNodes();
                    for (int j = 0; j < themeNodes.getLength(); ++j) {
                        Node childNode = themeNodes.item(j);
                        if (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equals("id")) {
                            String textContent = childNode.getTextContent();
                            if (textContent != null) {
                                theme.contentId = textContent;
                            }
                        } else if (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equals("name")) {
                            String textContent = childNode.getTextContent();
                            if (textContent != null) {
                                theme.contentName = textContent;
                            }
                        } else if (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equals("path")) {
                            String pathText = childNode.getTextContent();
                            if (pathText != null) {
                                theme.contentPath = pathText;
                            }
                        } else if (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equals("size")) {
                            // size and hot are parsed as numbers, and a non-numeric value throws
                            // NumberFormatException out of this method, as that exception is not
                            // caught.
                            double size = Double.parseDouble(childNode.getTextContent());
                            theme.contentSize = size;
                        } else if (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equals("version")) {
                            String version = childNode.getTextContent();
                            if (version != null) {
                                theme.contentVersion = version;
                            }
                        } else if (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equals("hot")) {
                            int hotVal = Integer.parseInt(childNode.getTextContent());
                            theme.hotness = hotVal;
                        } else if (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equals("desc")) {
                            String desc = childNode.getTextContent();
                            if (desc != null) {
                                theme.description = desc;
                            }
                        } else if (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equals("img")) {
                            String imgUrl = childNode.getTextContent();
                            if (imgUrl != null) {
                                theme.imageUrl = imgUrl;
                            }
                        } else if (childNode.getNodeType() == Node.ELEMENT_NODE && childNode.getNodeName().equals("xml")) {
                            String xmlUrl = childNode.getTextContent();
                            if (xmlUrl != null) {
                                theme.xmlUrl = xmlUrl;
                            }
                        }
                    }
                    // A theme is added even when some child tags are absent; those fields keep the
                    // values ContentItem starts with.
                    themes.add(theme);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
        return themes;
    }

    /**
     * Returns true when the cached theme data must be refreshed and false only if every check
     * passes. It loads the current themes, may download wallet.xml again through getUpdateVersion,
     * and compares both with the JSON product list and version saved in preferences.
     */
    public static boolean needsThemeUpdate(Context context) {
        ArrayList themes = new ArrayList();
        ArrayList cachedThemes = new ArrayList();
        themes.addAll(loadThemes(context));
        ArrayList cachedProducts = new ArrayList();
        String jsonString = AppUtils.getPrefString(context, "norveVex_updated_product_info");
        // Bad JSON is silently dropped, leaving the cached list short or empty; an empty list then
        // forces true below.
        if (!(jsonString == null || jsonString.equals(""))) {
            try {
                JSONArray jsonArray = new JSONArray(jsonString);
                for (int i = 0; i < jsonArray.length(); i++) {
                    cachedProducts.add(new ContentItem(jsonArray.getJSONObject(i), 1));
                }
            } catch (Exception ex) {
            }
        }
        cachedThemes.addAll(cachedProducts);
        // getUpdateVersion downloads wallet.xml again and falls back to "0" if it can't read a
        // version.
        String updateVersion = getUpdateVersion(context);
        String savedVersion = AppUtils.getPrefString(context, "norveVex_updated_product_info_version");
        if (savedVersion == "") {
            return true;
        }
        float updatedVersion;
        float oldVersion;
        try {
            // The versions are compared as floats, so "1.0" and "1" count as equal, while a value
            // that can't be parsed forces an update.
            updatedVersion = Float.parseFloat(updateVersion);
            oldVersion = Float.parseFloat(savedVersion);
        } catch (Exception ex) {
            return true;
        }
        if (updatedVersion != oldVersion) {
            return true;
        }
        if (cachedThemes.size() <= 0) {
            return true;
        }
        // A different number of themes and cached products is enough to force an update before any
        // ids are compared.
        if (cachedThemes.size() != themes.size()) {
            return true;
        }
        // Each current theme must appear in the cache with the same contentVersion. Every cached
        // entry with a matching id is checked, so one mismatch among duplicates is enough to
        // return true.
        Iterator productIterator = themes.iterator();
        while (productIterator.hasNext()) {
            ContentItem product = (ContentItem) productIterator.next();
            boolean found = false;
            Iterator cachedIterator = cachedThemes.iterator();
            while (true) {
                if (!cachedIterator.hasNext()) {
                    break;
                }
                ContentItem cachedProduct = (ContentItem) cachedIterator.next();
                if (product.contentId.equals(cachedProduct.contentId)) {
                    if (!product.contentVersion.equals(cachedProduct.contentVersion)) {
                        return true;
                    }
                    found = true;
                }
            }
            if (!found) {
                return true;
            }
            // A theme also counts as stale if its own layout XML, found through
            // getXmlPath(xmlUrl), is not on disk.
            if (!NodeAndFile.exists(getXmlPath(product.xmlUrl))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the value supplied by the shared services instance.
     */
    @Override
    public Object getAppConfig() {
        ServiceRegistry registry = ServiceHolder.instance;
        return AppServices.instance.get().getConfigValue();
    }

    /**
     * Reads the JSON array saved by savePhotoPrice and returns a BookPrice built from the first
     * object whose "size" string equals the argument. It returns null when nothing matches and
     * also on any failure, such as a missing preference, malformed JSON or an object without
     * "size"; such failures are swallowed.
     */
    public static BookPrice getPhotoPrice(Context context, String printSpecBookIdLong) {
        try {
            JSONArray jsonArray = new JSONArray(AppUtils.getPrefString(context, "norveVexPhotoPrice"));
            for (int i = 0; i < jsonArray.length(); i++) {
                if (printSpecBookIdLong.equals(jsonArray.getJSONObject(i).getString("size"))) {
                    BookPrice bookPrice = new BookPrice(jsonArray.getJSONObject(i));
                    return bookPrice;
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Unlike the loaders, this calls downloadFile on every call before reading the file. It
     * returns the text of the first root child named update_version, or "0" if none is found or
     * reading fails.
     */
    public static String getUpdateVersion(Context context) {
        AppUtils.getServerUrl(context);
        ArrayList themes = new ArrayList();
        String url = "https://content.example//download/wallet/wallet.xml";
        String localPath = getXmlPath(url);
        AppUtils.downloadFile(url, localPath);
        try {
            FileInputStream localXmlFile = new FileInputStream(localPath);
            Element rootElement = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(localXmlFile).getDocumentElement();
            NodeList rootNodes = rootElement.getChildNodes();
            for (int i = 0; i < rootNodes.getLength(); ++i) {
                // No node-type check is needed, as text and comment nodes have names like "#text"
                // and can't match.
                if (rootNodes.item(i).getNodeName().equals("update_version")) {
                    return rootNodes.item(i).getTextContent();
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
     * Maps a URL to walletPhotoPath + the file name without its extension + ".xml". No separator
     * is added, so walletPhotoPath must end with one. URLs with the same file name in different
     * folders share one cache file.
     */
    public static String getXmlPath(String url) {
        String filename = AppUtils.getFileNameWithoutExtension(url);
        return String.format("%s%s%s", new Object[]{StoragePaths.walletPhotoPath, filename, ".xml"});
    }

    /**
     * Stores the array's string form under the key getPhotoPrice reads, replacing any earlier
     * list.
     */
    public static void savePhotoPrice(Context context, JSONArray priceArray) {
        AppUtils.setPrefString(context, "norveVexPhotoPrice", priceArray.toString());
    }
}
