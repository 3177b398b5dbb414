/*
 * Decides whether phone-case resources must be downloaded again, and reads the case catalog behind
 * that decision. needsUpdate fetches the case list XML and parses it with parseCaseList, which
 * also stores the list's top-level version in the static latestVersion. It then compares the list
 * with the stored version preference, with per-type case lists saved as JSON in preferences, and
 * finally with the case and asset files on disk. The saved product list is the one written by
 * saveCaseList. The path helpers give every downloader and reader the same file locations.
 */
package app.catalog3;

import android.content.Context;

import files.FileUtils;

import app.model.BookData;
import app.model.ProductItem;
import app.model.ResourceItem;
import app.cydavan.download.CacheEntry;
import app.printsquare.ArrayListFactory;
import app.render.AppUtils;
import app.render.StoragePaths;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CaseCatalog {

	/**
	 * Top-level version of the most recently parsed case list. It stays 0 until a list with a
	 * version element is read, and a later list without one leaves it unchanged.
	 */
	public static int latestVersion = 0;

	/**
	 * Returns true at the first check that fails and false only when all pass. The checks run in
	 * this order: the list version against PHONE_CASE_VERSION, hard (1) then bumper (2) case
	 * versions against the saved updated lists, then files for every saved product and case pair
	 * of each type.
	 */
	public static boolean needsUpdate(Context context) {
		AppUtils.getServerUrl(context);
		AppUtils.downloadFile("https://cdn.photoprint.example//download/mobilecover/mobilecover1.1.xml", CaseCatalog.getCaseListPath(context));

		// This parse must come before the version test because it is what assigns latestVersion.
		ArrayList<ResourceItem> currentCases = parseCaseList(context, 1);

		// For example, latestVersion 5 with a stored 4 means an update; equal or lower values fall
		// through to the per-item checks.
		if(latestVersion > AppUtils.getPrefInt(context, "PHONE_CASE_VERSION")) {
			return true;
		}

		ArrayList<ResourceItem> updatedCases = loadUpdatedCases(context, 1);

		if(updatedCases.size() < 1) {
			return true;
		}

		// Each current case must appear in the saved list with an identical version string, so
		// current A version 2 against saved A version 1 returns true. Saved entries missing from
		// the current list trigger nothing, and the inner loop has no break, so each duplicate
		// saved id is compared.
		for(ResourceItem item : currentCases) {
			boolean found = false;
			for(ResourceItem updated : updatedCases) {
				if(item.itemId.equals(updated.itemId)) {
					if(!item.version.equals(updated.version)) {
						return true;
					}
					found = true;
				}
			}

			//목록이 서로 다르다면???
			if(!found) {
				return true;
			}
		}

		updatedCases.clear();
		currentCases.clear();

		updatedCases = loadUpdatedCases(context, 2);

		if(updatedCases.size() < 1) {
			return true;
		}

		currentCases = parseCaseList(context, 2);

		for(ResourceItem item : currentCases) {
			boolean found = false;
			for(ResourceItem updated : updatedCases) {
				if(item.itemId.equals(updated.itemId)) {
					if(!item.version.equals(updated.version)) {
						return true;
					}
					found = true;
				}
			}

			//목록이 서로 다르다면???
			if(!found) {
				return true;
			}
		}

		// Every saved product of a type is paired with every case of that type. For example, 2
		// products and 3 cases mean up to 6 case files, plus their assets, are checked.
		ArrayList<ProductItem> products = CaseCatalog.loadSavedCases(context, 1);
		ArrayList<ResourceItem> cases = CaseCatalog.parseCaseList(context, 1);

		for(ProductItem product : products) {
			for(ResourceItem ri : cases) {
				String path = getCaseFilePath(product.size, ri.itemId);

				File file = new File(path);

				if (!FileUtils.exists(file)) {
					return true;	//파일이 없다면 다운로드 필요
				}

				// The backgrounds and icons listed by this BookData name asset files that must
				// also exist; any missing one returns true.
				BookData bookData = new BookData(product.size, ri.itemId);

				for(BookData.BookBackground bg : bookData.backgrounds) {
					File bgfile = new File(bg.getFullPath());
					if(!FileUtils.exists(bgfile)) {
						//파일이 없으면 다운로드 필요
						return true;
					}
				}

				for(BookData.BookIcon bi : bookData.icons) {
					File bifile = new File(bi.getFullPath());
					if(!FileUtils.exists(bifile)) {
						//파일이 없으면 다운로드 필요
						return true;
					}
				}
			}
		}

		products = CaseCatalog.loadSavedCases(context, 2);
		cases = CaseCatalog.parseCaseList(context, 2);

		for(ProductItem product : products) {
			for(ResourceItem ri : cases) {
				String path = getCaseFilePath(product.size, ri.itemId);

				File file = new File(path);

				if (!FileUtils.exists(file)) {
					return true;
				}

				BookData bookData = new BookData(product.size, ri.itemId);

				for(BookData.BookBackground bg : bookData.backgrounds) {
					File bgfile = new File(bg.getFullPath());
					if(!FileUtils.exists(bgfile)) {
						//파일이 없으면 다운로드 필요
						return true;
					}
				}

				for(BookData.BookIcon bi : bookData.icons) {
					File bifile = new File(bi.getFullPath());
					if(!FileUtils.exists(bifile)) {
						//파일이 없으면 다운로드 필요
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Reads the cached case list, downloading it first only when the file is absent. It returns
	 * the themes whose case_type matches type: 1 for m_case, 2 for t_case, 3 for all. Other
	 * case_type values leave the default type of a new ResourceItem. IO and parser errors are
	 * printed and the list built so far is returned; because the document is parsed whole before
	 * the loop, a malformed file yields an empty list.
	 */
	public static ArrayList<ResourceItem> parseCaseList(Context context, int type) {
		ArrayList<ResourceItem> caseList = new ArrayList<ResourceItem>();		//캐쉬로 저장된 xml을 읽어서 처리함
		String path = CaseCatalog.getCaseListPath(context);
		File file = new File(path);
		if(!file.exists()) {
			AppUtils.getServerUrl(context);
			AppUtils.downloadFile("https://cdn.photoprint.example//download/mobilecover/mobilecover1.1.xml", CaseCatalog.getCaseListPath(context));
		}

		InputStream is = null;
		try {
			is = new FileInputStream(CaseCatalog.getCaseListPath(context));
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(is);
			Element rootElement = doc.getDocumentElement();
			NodeList rootNodes = rootElement.getChildNodes();

			for(int i=0;i<rootNodes.getLength();i++) {
				if(rootNodes.item(i).getNodeType() == Node.ELEMENT_NODE && rootNodes.item(i).getNodeName().equals("version")) {
					// Version text that is not an integer throws NumberFormatException, which none
					// of the catch clauses handle.
					latestVersion = Integer.parseInt(rootNodes.item(i).getTextContent());
				}
				else if(rootNodes.item(i).getNodeType() == Node.ELEMENT_NODE && rootNodes.item(i).getNodeName().equals("theme")) {
					ResourceItem item = new ResourceItem();

					NodeList nodes = rootNodes.item(i).getChildNodes();
					for(int j=0;j<nodes.getLength();j++) {
						Node node = nodes.item(j);
						if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("id")) {
							item.itemId = node.getTextContent();
						}
						else if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("name")) {
							item.itemName = node.getTextContent();
						}
						else if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("path")) {
							item.path = node.getTextContent();
						}
						else if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("size")) {
							item.size = node.getTextContent();
						}
						else if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("version")) {
							item.version = node.getTextContent();
						}
						else if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("hot")) {
							item.hot = node.getTextContent();
						}
						else if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("desc")) {
							item.description = node.getTextContent();
						}
						else if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("case_type")) {
							if(node.getTextContent().equals("m_case")) {
								item.type = 1;
							} else if(node.getTextContent().equals("t_case")) {
								item.type = 2;
							}
						}
					}

					if(type == 3 || type == item.type)
						caseList.add(item);
				}
			}


		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}

		return caseList;
	}

	/**
	 * Finds the case by id among cases of the given type. The title is the part of its name before
	 * the first '(' plus the image frame count of the BookData for that size and id. For example,
	 * Clear (Hard) with 3 frames gives Clear (사진3매).
	 */
	public static String getCaseTitle(Context context, int type, String name, String size) {
		ArrayList<ResourceItem> cases = new ArrayList<ResourceItem>();
		cases.addAll(CaseCatalog.parseCaseList(context, type));

		ResourceItem c = new ResourceItem();

		for(ResourceItem ri : cases) {
			if(ri.itemId.equals(name)) {
				c = ri;
				break;
			}
		}

		BookData book = new BookData(size, name);

		String[] sp = c.itemName.split("\\(");

		// split drops trailing empty strings, so the else branch is taken only for a name made
		// solely of '(' characters.
		if(sp.length > 0) {
			return sp[0] + "(사진" + book.imageFrames.size() + "매)";
		}
		else return "";
	}

	public static String getImageListPath(Context context) {
		String samplePath = StoragePaths.samplePath;
		AppUtils.getServerUrl(context);
		return String.format("%s%s%s", samplePath, AppUtils.getFileNameWithoutExtension("https://cdn.photoprint.example//download/mobilecover/mobilecover_img.xml"),
				".xml");
	}

	/**
	 * needsUpdate downloads to this path and parseCaseList reads from it: mobileCoverPath, the
	 * server file name without extension, then .xml.
	 */
	public static String getCaseListPath(Context context) {
		String mobileCoverPath = StoragePaths.mobileCoverPath;
		AppUtils.getServerUrl(context);
		return String.format("%s%s%s", mobileCoverPath, AppUtils.getFileNameWithoutExtension("https://cdn.photoprint.example//download/mobilecover/mobilecover1.1.xml"), ".xml");
	}

	/**
	 * For example, size S and theme T give mobileCoverPath followed by S_T.xml.
	 */
	public static String getCaseFilePath(String size, String theme) {
		String path = String.format("%s%s%s%s%s", StoragePaths.mobileCoverPath, size, "_", theme, ".xml");
		return path;
	}

	// type : 1 - 하드, 2 - 범퍼, 3 - 전체
	public static ArrayList<ProductItem> loadSavedCases(Context context, int type) {
		// Keeps the saved products whose caseType equals type, or all of them for type 3. An empty
		// or null preference gives an empty list, and any parse exception is swallowed, returning
		// the products added before it.
		ArrayList<ProductItem> products = new ArrayList<ProductItem>();
		String saved = "";
		saved = AppUtils.getPrefString(context, "CASE_LIST_FROM_START");

		if(saved == null || saved.equals(""))
			return products;

		try {
			JSONArray jsons = new JSONArray(saved);
			for(int i=0;i<jsons.length();i++) {
				ProductItem product = new ProductItem(jsons.getJSONObject(i));
				if(type == 3 || product.caseType == type)
					products.add(product);
			}
		} catch(Exception e) {

		}

		return products;
	}

	/**
	 * Downloads the image list, then turns the img, content and size attributes of each img
	 * element into a CacheEntry. All three attributes are required: getNamedItem returns null for
	 * a missing one, and the resulting NullPointerException is not among the caught types.
	 */
	public static ArrayList<CacheEntry> loadImageList(Context context) {
		ArrayList<CacheEntry> imageList = ArrayListFactory.create(context);

		AppUtils.downloadFile("https://cdn.photoprint.example//download/mobilecover/mobilecover_img.xml", CaseCatalog.getImageListPath(context));

		InputStream is = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			is = new FileInputStream(CaseCatalog.getImageListPath(context));
			InputStream bis = new BufferedInputStream(is);
			Document doc = db.parse(bis);

			Element rootElement = doc.getDocumentElement();
			NodeList rootNodes = rootElement.getChildNodes();

			for(int i=0;i<rootNodes.getLength();i++) {
				Node node = rootNodes.item(i);
				if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("img")) {
					CacheEntry entry = new CacheEntry();

					entry.imageName = node.getAttributes().getNamedItem("img").getTextContent();
					entry.contentName = node.getAttributes().getNamedItem("content").getTextContent();
					entry.sizeName = node.getAttributes().getNamedItem("size").getTextContent();

					imageList.add(entry);
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}

		return imageList;
	}

	/**
	 * Only type 1 and type 2 have a preference key. Any other type, or an empty or null value,
	 * gives an empty list, and a parse error keeps the items read before it.
	 */
	public static ArrayList<ResourceItem> loadUpdatedCases(Context context, int type) {
		String saved = "";
		ArrayList<ResourceItem> list = new ArrayList<ResourceItem>();

		if(type == 1) {
			saved = AppUtils.getPrefString(context, "UPDATED_CASE_HARD_LIST");
		} else if(type == 2) {
			saved = AppUtils.getPrefString(context, "UPDATED_CASE_BUMPER_LIST");
		} else {
			saved = "";
		}

		if(saved == null || saved.equals(""))
			return list;

		try {
			JSONArray jsons = new JSONArray(saved);
			for(int i=0;i<jsons.length();i++) {
				list.add(new ResourceItem(jsons.getJSONObject(i)));
			}
		} catch(Exception e) {

		}

		return list;
	}

	public static void saveCaseList(Context context, JSONArray jsons) {
		AppUtils.setPrefString(context, "CASE_LIST_FROM_START", jsons.toString());
	}
}
