/*
 * Builds the product list from a base list plus the products read from a local config.xml in the
 * card sleeve folder, or refreshes that file from the server. With update set, the file is
 * downloaded and the base list is returned without parsing, so new content shows up on the next
 * call without update. Otherwise the XML is parsed with DOM, and each product element under the
 * root's product list elements becomes one BookData. Its child tag text is copied into fields and
 * its item elements are collected as attributes. Read and parse errors are caught and logged, and
 * the list is returned either way.
 */
package app.product;

import android.content.Context;

import app.common.ParamHolder;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import fenralix.app.galrilio.BookData;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

/**
 * 제품 구성 설정 파일 로더
 *
 * config.xml 에서 제품 목록을 파싱하여
 * BookData 리스트로 변환합니다.
 */
public class ProductConfigLoader {

    /**
     * config.xml 파싱 또는 서버 다운로드를 수행한다.
     *
     * @param context 컨텍스트
     * @param update  true면 서버에서 새 config.xml 다운로드
     * @return BookData 리스트
     */
    public static ArrayList<BookData> loadProducts(Context context, boolean update) {
        // Parsed products are appended after whatever this base list already holds.
        ArrayList<BookData> result = ParamHolder.createProductList(context);

        // config.xml 로컬 경로
        String cardsDir   = StoragePaths.cardSleeveFolderPath;
        String configPath = cardsDir + "config.xml";
        // Makes sure the folder exists before the download writes into it or the file is opened.
        PageRenderer.ensureDirectory(cardsDir); // 디렉터리 보장

        if (update) {
            // 서버에서 최신 config.xml 다운로드
            AppUtils.downloadFile("https://app100.example//download/cardsleeve_s1/config.asp", configPath);
            // Returns without parsing, even the file just downloaded.
            return result;
        }

        try {
            // A missing file throws FileNotFoundException, an IOException, which the catch below
            // turns into returning the base list.
            FileInputStream fis = new FileInputStream(configPath);
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // DOCTYPE(외부 엔티티) 선언 차단
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
                // 지원하지 않는 파서는 기본 설정으로 진행
            }
            // The whole document is parsed before any product is added, so a malformed file adds
            // none.
            Document doc = factory.newDocumentBuilder().parse(fis);

            // Only direct children of the root are scanned, so list elements nested deeper are not
            // found; several list elements are read in document order.
            NodeList rootChildren = doc.getDocumentElement().getChildNodes();
            for (int i = 0; i < rootChildren.getLength(); i++) {
                // Only element children named fenralix_product_list are read; text and whitespace
                // nodes between tags are skipped.
                if (rootChildren.item(i).getNodeType() != Node.ELEMENT_NODE) continue;
                if (!rootChildren.item(i).getNodeName().equals("fenralix_product_list")) continue;

                NodeList productList = rootChildren.item(i).getChildNodes();
                for (int j = 0; j < productList.getLength(); j++) {
                    // A fresh attribute list is made for each child node, so products never share
                    // one.
                    ArrayList<BookData.BookAttribute> coverItems = new ArrayList<>();
                    coverItems.clear();

                    if (productList.item(j).getNodeType() != Node.ELEMENT_NODE) continue;
                    if (!productList.item(j).getNodeName().equals("product")) continue;

                    NodeList productFields = productList.item(j).getChildNodes();
                    // Fields whose tags are absent keep BookData's defaults, and when a tag
                    // repeats, the last one's text wins.
                    BookData book = new BookData();

                    for (int k = 0; k < productFields.getLength(); k++) {
                        if (productFields.item(k).getNodeType() == Node.ELEMENT_NODE
                                && productFields.item(k).getNodeName().equals("book_type")) {
                            book.version = productFields.item(k).getTextContent();

                        } else if (productFields.item(k).getNodeType() == Node.ELEMENT_NODE
                                && productFields.item(k).getNodeName().equals("book_size")) {
                            book.thumbnail = productFields.item(k).getTextContent();

                        } else if (productFields.item(k).getNodeType() == Node.ELEMENT_NODE
                                && productFields.item(k).getNodeName().equals("book_cover")) {
                            productFields.item(k).getTextContent();

                        } else if (productFields.item(k).getNodeType() == Node.ELEMENT_NODE
                                && productFields.item(k).getNodeName().equals("name")) {
                            book.fontFace = productFields.item(k).getTextContent();

                        } else if (productFields.item(k).getNodeType() == Node.ELEMENT_NODE
                                && productFields.item(k).getNodeName().equals("pattern")) {
                            book.makerText = productFields.item(k).getTextContent();

                        } else if (productFields.item(k).getNodeType() == Node.ELEMENT_NODE
                                && productFields.item(k).getNodeName().equals("book_content")) {
                            book.fontStyle = productFields.item(k).getTextContent();

                        } else if (productFields.item(k).getNodeType() == Node.ELEMENT_NODE
                                && productFields.item(k).getNodeName().equals("origin_price")) {
                            book.originPrice = productFields.item(k).getTextContent();

                        } else if (productFields.item(k).getNodeType() == Node.ELEMENT_NODE
                                && productFields.item(k).getNodeName().equals("sale_price")) {
                            book.sizeName = productFields.item(k).getTextContent();

                        } else if (productFields.item(k).getNodeType() == Node.ELEMENT_NODE
                                && productFields.item(k).getNodeName().equals("item")) {
                            BookData.BookAttribute attr = new BookData.BookAttribute();
                            Element elem = (Element) productFields.item(k);
                            // getAttribute returns an empty string, not null, when the attribute
                            // is missing.
                            attr.attrType   = elem.getAttribute("type");
                            attr.attrImage  = elem.getAttribute("thumb");
                            // Attributes keep document order, so three item tags give a coverItems
                            // list of size three.
                            coverItems.add(attr);
                        }
                    }

                    book.coverItems = coverItems;
                    result.add(book);
                }
            }

            fis.close();

        } catch (IOException | ParserConfigurationException | SAXException e) {
            // Failures are logged and not rethrown, so the caller gets the list either way.
            e.printStackTrace();
        }

        return result;
    }
}
