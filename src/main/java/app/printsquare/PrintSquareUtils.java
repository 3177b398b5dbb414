/*
 * Collects unrelated static helpers and two interface callbacks in one class. The largest group
 * manages the print-square XML files that are cached under StoragePaths.squarePhotoPath, with
 * paths built by localXmlPath: it loads the theme catalog and the icon list, reads the feed's
 * update version, decides whether stored product info is stale, and rewrites a page layout with
 * uploaded images. Separate helpers pick ad unit IDs by regex, store and look up photo prices in
 * string preferences, and build or intercept coroutine continuations. Others read a
 * transport-stream timestamp, compare Bundles deeply and parse serialized key parameters.
 */
package app.printsquare;

import android.content.Context;
import android.os.Bundle;

import app.model.BookPrice;
import app.model.ContentItem;
import app.model.StringPair;
import app.print.PhotoInfo;
import app.render.AppUtils;
import app.render.StoragePaths;
import app.render.UploadUtils;
import app.upload.UploadDialog;
import ads.AdsClient;
import ads.ListenerTask;
import checks.Key;
import androidx.fragment.app.UrlAndPrefixNames;
import androidx.lifecycle.NodeAndFile;
import common.EqualityUtils;
import kotlin.coroutines.jvm.internal.BaseContinuationImpl;
import continuations.InterceptedContinuation;
import coroutine.impl.ContextBlockCoroutine;
import coroutine.impl.ReceiverBlockCoroutine;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import enums.EnumValues;
import functions.BiResultConsumer;
import services.AdServices;
import files.FileUtils;
import util.PathUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.annotation.ParametersAreNonnullByDefault;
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
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Implements ObjectConsumer through accept and ParametersParser through parseParameters. The class
 * has no instance fields, so any instance behaves the same.
 */
@ParametersAreNonnullByDefault
public class PrintSquareUtils implements ObjectConsumer, ParametersParser {
	/**
	 * Both shared instances are separate but stateless, so either one can be passed where an
	 * ObjectConsumer or ParametersParser is expected.
	 */
	public static final PrintSquareUtils INSTANCE = new PrintSquareUtils();
	public static final PrintSquareUtils secondaryInstance = new PrintSquareUtils();

	/**
	 * Throws IllegalStateException, not IllegalArgumentException, when the condition is false,
	 * with str as the message.
	 */
	public static void checkArgument(boolean z, String str) {
		if (!z) {
			throw new IllegalStateException(str);
		}
	}

	public static final IndexedFactory defaultFactory = new IndexedFactory(1);

	/**
	 * Maps a remote URL to its local cache file: squarePhotoPath, then the URL's file name without
	 * extension, then ".xml". Every loader below calls it, so one remote name always maps to one
	 * local file.
	 */
	public static String localXmlPath(String url)
	{
		String single_fname = AppUtils.getFileNameWithoutExtension(url);
		String path = String.format("%s%s%s", StoragePaths.squarePhotoPath, single_fname, ".xml");
		return path;
	}

	/**
	 * Reads the layout cached for remote_url, adds an image and a thumbnail under every imageFrame
	 * in book/page order, and writes the result to local_xml_path. upload_file_list must hold at
	 * least one PhotoInfo per imageFrame, in the same order. Every imageFrame also needs width,
	 * height, x and y attributes.
	 */
	public static void writeImageFrameXml(
			String local_xml_path,
			String upload_folder,
			String remote_url,
			ArrayList<PhotoInfo> upload_file_list) {
		FileInputStream fin = null;
		String output = null;
		try {
			// The source is always the cached copy for remote_url; local_xml_path is used only as
			// the output target.
			fin = new FileInputStream(localXmlPath(remote_url));
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = builder.parse(fin);
			Element root = doc.getDocumentElement();
			NodeList bookList = root.getChildNodes();
			// fileIdx is never reset between pages or books, so frames are numbered in document
			// order across the whole file.
			int i = 0, j = 0, k = 0, fileIdx = 0;
			for (i = 0; i < bookList.getLength(); i++) {
				if (bookList.item(i).getNodeType() == Node.ELEMENT_NODE) {
					if (bookList.item(i).getNodeName().equals("book")) {
						NodeList pageList = bookList.item(i).getChildNodes();
						for (j = 0; j < pageList.getLength(); j++) {
							if (pageList.item(j).getNodeType() == Node.ELEMENT_NODE) {
								if (pageList.item(j).getNodeName().equals("page")) {
									NodeList contentList = pageList.item(j).getChildNodes();
									for (k = 0; k < contentList.getLength(); k++) {
										Node content = contentList.item(k);
										if (content.getNodeType() == Node.ELEMENT_NODE) {
											if (content.getNodeName().equals("imageFrame")) {
												float w = Float.parseFloat(content.getAttributes().getNamedItem("width").getTextContent());
												float h = Float.parseFloat(content.getAttributes().getNamedItem("height").getTextContent());
												float x = Float.parseFloat(content.getAttributes().getNamedItem("x").getTextContent());
												float y = Float.parseFloat(content.getAttributes().getNamedItem("y").getTextContent());
												PhotoInfo image = upload_file_list.get(fileIdx);
												Element image_el = doc.createElement("image");
												// Example: fileIdx 3 with extension "JPG" gives
												// "pp_0003.jpg"; lowercasing with the English locale
												// keeps this stable on every device locale.
												image_el.setAttribute("filename", String.format("pp_%04d.%s", fileIdx, image.getFileExtension()).toLowerCase(Locale.ENGLISH));
												// The src URL is built from the static
												// UploadDialog.folder, not from the upload_folder
												// parameter, which is only used for the thumbnail
												// path.
												String upload_url = UploadUtils.getUploadUrl("https://storage.example/PhotoStorage/", UploadDialog.folder);
												String final_url = upload_url + String.format("pp_%04d.%s", fileIdx, image.getFileExtension()).toLowerCase(Locale.ENGLISH);
												image_el.setAttribute("src", final_url);
												image_el.setAttribute("src-width", Integer.toString(image.getWidth()));
												image_el.setAttribute("src-height", Integer.toString(image.getHeight()));
												// The scale fits the cropped region exactly into the
												// frame. Example: frame width 100 with cropLeft 50
												// and cropRight 250 gives scale 0.5, so an oriented
												// width of 400 becomes 200.
												float scalef_x = w / (image.cropRight - image.cropLeft);
												float scalef_y = h / (image.cropBottom - image.cropTop);
												float img_w = image.getOrientedWidth() * scalef_x;
												float img_h = image.getOrientedHeight() * scalef_y;
												// Shifts the full image so the crop's top-left
												// corner lands on the frame origin. With x=10,
												// cropLeft 50 and scale 0.5, the image x is 10 - 25
												// = -15.
												image_el.setAttribute("x", Float.toString(x - image.cropLeft * scalef_x));
												image_el.setAttribute("y", Float.toString(y - image.cropTop * scalef_y));
												image_el.setAttribute("width", Float.toString(img_w));
												image_el.setAttribute("height", Float.toString(img_h));
												image_el.setAttribute("angle", "0.0");
												// Only exact multiples of 90 between 0 and 270 get a
												// rotation value; any other angle falls back to
												// "none".
												switch (image.rotation) {
													case 0:
														image_el.setAttribute("rotate-flip", "none");
														break;
													case 90:
														image_el.setAttribute("rotate-flip", "rotate90");
														break;
													case 180:
														image_el.setAttribute("rotate-flip", "rotate180");
														break;
													case 270:
														image_el.setAttribute("rotate-flip", "rotate270");
														break;
													default:
														image_el.setAttribute("rotate-flip", "none");
												}
												image_el.setAttribute("align", "stretch");
												image_el.setAttribute("filter", "color:none");
												content.appendChild(image_el);
												Element thumbnail_el = doc.createElement("thumbnail");
												// The pre-increment numbers thumbnails from 1 while
												// images start at 0. The first frame gets pp_0000
												// and "01_preview.jpg", and the increment also
												// advances to the next PhotoInfo.
												thumbnail_el.appendChild(doc.createCDATASection(String.format("%s%s%02d_preview.%s", upload_folder, "thumbnail/", (++fileIdx), "jpg")));
												content.appendChild(thumbnail_el);
											}
										}
									}
								}
							}
						}
					}
				}
			}
			Transformer transformer = null;
			try {
				transformer = TransformerFactory.newInstance().newTransformer();
			} catch (TransformerConfigurationException e1) {
				e1.printStackTrace();
			}
			// The transformer's own declaration is suppressed because a fixed UTF-8 declaration is
			// prepended to the output below.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StringWriter writer = new StringWriter();
			StreamResult result = new StreamResult(writer);
			DOMSource source = new DOMSource(doc);
			try {
				transformer.transform(source, result);
			} catch (TransformerException e) {
				e.printStackTrace();
			}
			output = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + writer.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		// The stream is closed after both success and a caught parse error, because the checked
		// exceptions above are all swallowed before this point.
		if (fin != null) {
			try {
				fin.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// If parsing failed, output is still null and the existing file at local_xml_path is left
		// untouched.
		if (output == null) {
			return;
		}
		try {
			File file = new File(local_xml_path);
			if (!FileUtils.exists(file)) {
				file.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(output.getBytes());
			fos.close();
		} catch(IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * Builds one ContentItem per top-level theme element in the cached catalog, downloading the
	 * catalog only when no local copy exists, so a stale copy is reused. Unknown child tags are
	 * ignored, and a repeated tag overwrites the earlier value. A size or hot value that is not
	 * numeric throws NumberFormatException out of the method. IO and parse errors return whatever
	 * items were collected so far.
	 */
	public static ArrayList<ContentItem> loadSquareThemes(Context context)
	{
		String serverUrl = AppUtils.getServerUrl(context);
		ArrayList<ContentItem> items = new ArrayList<ContentItem>();
		String url = "https://app.example//download/square/square.xml";
		String path = localXmlPath(url);
		if (NodeAndFile.exists(path) == false) {
			AppUtils.downloadFile(url, path);
		}
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(path);
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = builder.parse(fin);
			Element root = doc.getDocumentElement();
			NodeList temp = root.getChildNodes();
			for (int i = 0; i < temp.getLength(); i++) {
				if (temp.item(i).getNodeType() == Node.ELEMENT_NODE) {
					if (temp.item(i).getNodeName().equals("theme")) {
						ContentItem item = new ContentItem();
						NodeList l = temp.item(i).getChildNodes();
						for (int j = 0; j < l.getLength(); j++) {
							Node e = l.item(j);
							if (e.getNodeType() == Node.ELEMENT_NODE &&
									e.getNodeName().equals("category_no")) {
								String s = e.getTextContent();
								if (s != null)
									item.categoryNo = s;
							}else if (e.getNodeType() == Node.ELEMENT_NODE &&
									e.getNodeName().equals("category_name")) {
								String s = e.getTextContent();
								if (s != null)
									item.categoryName = s;
							} else if (e.getNodeType() == Node.ELEMENT_NODE &&
									e.getNodeName().equals("id")) {
								String s = e.getTextContent();
								if (s != null)
									item.contentId = s;
							} else if (e.getNodeType() == Node.ELEMENT_NODE &&
									e.getNodeName().equals("name")) {
								String s = e.getTextContent();
								if (s != null)
									item.contentName = s;
							} else if (e.getNodeType() == Node.ELEMENT_NODE &&
									e.getNodeName().equals("path")) {
								String s = e.getTextContent();
								if (s != null)
									item.contentPath = s;
							} else if (e.getNodeType() == Node.ELEMENT_NODE &&
									e.getNodeName().equals("size")) {
								double s = Double.parseDouble(e.getTextContent());
								item.contentSize = s;
							} else if (e.getNodeType() == Node.ELEMENT_NODE &&
									e.getNodeName().equals("version")) {
								String s = e.getTextContent();
								if (s != null)
									item.contentVersion = s;
							} else if (e.getNodeType() == Node.ELEMENT_NODE &&
									e.getNodeName().equals("hot")) {
								int s = Integer.parseInt(e.getTextContent());
								item.hotness = s;
							} else if (e.getNodeType() == Node.ELEMENT_NODE &&
									e.getNodeName().equals("desc")) {
								String s = e.getTextContent();
								if (s != null)
									item.description = s;
							} else if (e.getNodeType() == Node.ELEMENT_NODE &&
									e.getNodeName().equals("img")) {
								String s = e.getTextContent();
								if (s != null)
									item.imageUrl = s;
							} else if (e.getNodeType() == Node.ELEMENT_NODE &&
									e.getNodeName().equals("xml")) {
								String s = e.getTextContent();
								if (s != null)
									item.xmlUrl = s;
							}
						}
						// Every theme is added even if it has none of the known children, so
						// fields may stay at their defaults.
						items.add(item);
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

		return items;
	}

	/**
	 * Unlike loadSquareThemes, this always downloads the catalog first, which also refreshes the
	 * cached file the theme loader reads.
	 */
	public static String loadUpdateVersion(Context context) {
		String serverUrl = AppUtils.getServerUrl(context);
		ArrayList<ContentItem> items = new ArrayList<ContentItem>();
		String url = "https://app.example//download/square/square.xml";
		String path = localXmlPath(url);
		AppUtils.downloadFile(url, path);
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(path);
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = builder.parse(fin);
			Element root = doc.getDocumentElement();
			NodeList temp = root.getChildNodes();
			for (int i = 0; i < temp.getLength(); i++) {
				// Returns the text of the first direct child named update_version. The node type
				// is not checked, because text nodes never carry that name.
				if (temp.item(i).getNodeName().equals("update_version")) {
					return temp.item(i).getTextContent();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		// "0" covers both a missing update_version element and any caught IO or parse failure.
		return "0";
	}

	/**
	 * Returns one StringPair per item child of each top-level icon element whose type attribute is
	 * "icon". first is the lastupdate attribute and second is the item's text. Items without type
	 * or lastupdate attributes throw NullPointerException, because getNamedItem returns null for
	 * them.
	 */
	public static ArrayList<StringPair> loadIconItems(Context context)
	{
		String serverUrl = AppUtils.getServerUrl(context);
		ArrayList<StringPair> items = new ArrayList<StringPair>();
		String url = "https://app.example//download/square/icon/icon.xml";
		String path = localXmlPath(url);
		if (NodeAndFile.exists(path) == false) {
			AppUtils.downloadFile(url, path);
		}
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(path);
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document doc = builder.parse(fin);
			Element root = doc.getDocumentElement();
			NodeList temp = root.getChildNodes();
			for (int i = 0; i < temp.getLength(); i++) {
				if (temp.item(i).getNodeType() == Node.ELEMENT_NODE) {
					if (temp.item(i).getNodeName().equals("icon")) {
						NodeList l = temp.item(i).getChildNodes();
						for (int j = 0; j < l.getLength(); j++) {
							if (l.item(j).getNodeType() == Node.ELEMENT_NODE &&
									l.item(j).getNodeName().equals("item") &&
									l.item(j).getAttributes().getNamedItem("type").getTextContent().equals("icon")) {
								StringPair item = new StringPair();
								String date = l.item(j).getAttributes().getNamedItem("lastupdate").getTextContent();
								if (date != null)
									item.first = date;
								String itemPath = l.item(j).getTextContent();
								if (itemPath != null)
									item.second = itemPath;
								items.add(item);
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

		return items;
	}


	/**
	 * Returns true as soon as any sign of staleness is found. Checks run in this order: stored
	 * info missing or unreadable, feed version differs from the stored version, count of S12x12
	 * themes differs, a theme has no stored match or a different contentVersion, or its XML is not
	 * cached locally. Returns false only when every check passes.
	 */
	static public boolean needsProductUpdate(final Context context)
	{
		ArrayList<ContentItem> items = new ArrayList<ContentItem>();
		ArrayList<ContentItem> filtered = new ArrayList<ContentItem>();
		ArrayList<ContentItem> updated_items = new ArrayList<ContentItem>();
		items.addAll(loadSquareThemes(context));

		ArrayList<ContentItem> updated_items_own = new ArrayList<ContentItem>();
		String pref_name = "printSquare_updated_product_info";
		String info = AppUtils.getPrefString(context, pref_name);
		// A malformed stored JSON array is ignored silently; entries parsed before the error are
		// kept.
		if (info != null && !info.equals("")) {
			try {
				JSONArray tmp = new JSONArray(info);
				for(int i = 0; i < tmp.length(); i++)
				{
					updated_items_own.add(new ContentItem(tmp.getJSONObject(i), 3));
				}
			} catch (Exception ex) {
			}
		}
		updated_items.addAll(updated_items_own);
		// Called after loadSquareThemes, so the themes may come from the older cached catalog
		// before this download refreshes it.
		String loaded_version = loadUpdateVersion(context);

		String pref_update_version = "printSquare_updated_product_info_version";
		String loaded_update_version = AppUtils.getPrefString(context, pref_update_version);

		if(loaded_update_version == ""){
			return true;
		}

		float f_stored_version = -1.0f;
		float f_loaded_version = -1.0f;
		try {
			f_stored_version = Float.parseFloat(loaded_version);
			f_loaded_version = Float.parseFloat(loaded_update_version);
		} catch (Exception e) {
			return true;
		}
		// Versions are compared as floats, so "1.0" and "1" count as equal, while an unparseable
		// value on either side counts as needing an update.
		if(f_loaded_version != f_stored_version)
			return true;

		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).categoryNo.equals("S12x12")) {
				ContentItem item = items.get(i).copy();
				filtered.add(item);
			}
		}

		// An empty stored list always means an update. Otherwise the counts must match. Example: 3
		// stored items against 4 S12x12 themes returns true.
		if(updated_items.size() > 0) {
			if(updated_items.size() != filtered.size()){
				return true;

			}
		}
		else
		{
			return true;
		}

		// Matching uses both contentId and categoryNo, and only the first stored match per theme
		// is checked.
		for(ContentItem item : filtered){
			boolean foundMatch = false;
			for(ContentItem updated_item : updated_items){
				if(item.contentId.equals(updated_item.contentId) && item.categoryNo.equals(updated_item.categoryNo)){
					if(!item.contentVersion.equals(updated_item.contentVersion)){
						return true;
					}
					foundMatch = true;
					break;
				}
			}
			if (!foundMatch)
			{
				return true;
			}
			// Even with matching versions, a theme whose layout XML is not in the local cache
			// forces an update.
			String xml_file_path_local = localXmlPath(item.xmlUrl);
			if(!NodeAndFile.exists(xml_file_path_local)){
				return true;
			}
		}

		return false;
	}

	/**
	 * Looks up the array stored under adType and returns the effective_ad_unit_id of the first
	 * mapping whose including patterns match adUnitId and whose excluding patterns do not. Returns
	 * "" for null settings, no mapping or no match. Example: including ["banner"] and excluding
	 * ["banner_test"] select "banner_top" but not "banner_test_1".
	 */
	public static String findEffectiveAdUnitId(JSONObject mediaSettings, String adUnitId, String adType)
	{
		if (mediaSettings == null)
			return "";
		JSONArray effectiveMappings = mediaSettings.optJSONArray(adType);
		if (effectiveMappings != null) {
			for (int i = 0; i < effectiveMappings.length(); i++) {
				JSONObject mapping = effectiveMappings.optJSONObject(i);
				if (mapping != null) {
					JSONArray includedPatterns = mapping.optJSONArray("including");
					JSONArray excludedPatterns = mapping.optJSONArray("excluding");
					// A missing including array never matches, so that mapping is skipped. A
					// missing excluding array excludes nothing.
					if (matchesAnyRegex(includedPatterns, adUnitId) && !matchesAnyRegex(excludedPatterns, adUnitId))
					{
						return mapping.optString("effective_ad_unit_id", "");
					}
				}
			}
		}
		return "";
	}

	/**
	 * Reports whether any pattern in the array matches the start of the input. lookingAt anchors
	 * only at the beginning, so "ad" matches "ad_top" but not "top_ad".
	 */
	public static boolean matchesAnyRegex(JSONArray patterns,String pattern)
	{
		if (patterns == null || pattern == null)
			return false;
		for (int i = 0; i < patterns.length(); i++) {
			String set_string = patterns.optString(i);
			try {
				// A flag read from AdsClient makes every pattern case-insensitive. Patterns are
				// compiled again on each call.
				Pattern compiledPattern = ((Boolean) AdsClient.instance.flagReader.get(AdFlags.regexCaseInsensitive)).booleanValue() ? Pattern.compile(set_string, Pattern.CASE_INSENSITIVE) : Pattern.compile(set_string);
				if(compiledPattern.matcher(pattern).lookingAt())
					return true;
			} catch (PatternSyntaxException patternSyntaxException) {
				// An invalid pattern is reported to the crash reporter and skipped, so the
				// remaining patterns are still tried.
				AppState appState = AdServices.instance.appState;
				CrashReporter.forContext(appState.context, appState.versionInfo).report(patternSyntaxException, "RtbAdapterMap.hasAtleastOneRegexMatch");
			}
		}
		return false;
	}

	/**
	 * Returns the first price entry whose "size" equals size_name, from the list that
	 * savePhotoPrices stored. Returns null when nothing matches or when the stored preference is
	 * missing or not a JSON array.
	 */
	public static BookPrice findPhotoPrice(Context context, String size_name)
	{
		try {
			JSONArray items = new JSONArray(AppUtils.getPrefString(context, "printSquarePhotoPrice"));
			for (int i = 0; i < items.length(); i++) {
				String temp = items.getJSONObject(i).getString("size");
				if(size_name.equals(temp)) {
					return new BookPrice(items.getJSONObject(i));
				}
			}
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Overwrites the whole stored price list that findPhotoPrice reads back.
	 */
	public static void savePhotoPrices(Context context, JSONArray prices)
	{
		AppUtils.setPrefString(context, "printSquarePhotoPrice", prices.toString());
	}

	/**
	 * Returns the intercepted form of an InterceptedContinuation, asking the context's interceptor
	 * only the first time. Any other continuation is returned unchanged. When there is no
	 * interceptor, or it returns null, the continuation itself is cached, so later calls skip the
	 * lookup.
	 */
	public static final Continuation intercepted(Continuation continuation) {
		Intrinsics.checkNotNullParameter(continuation, "<this>");
		InterceptedContinuation impl;
		if (continuation instanceof InterceptedContinuation) {
			impl = (InterceptedContinuation) continuation;
		} else {
			impl = null;
		}
		if (impl != null) {
			continuation = impl.intercepted;
			if (continuation == null) {
				// Ask the context's interceptor once and cache the result
				CoroutineContext context = impl.context;
				Intrinsics.checkNotNull(context);
				ContinuationInterceptor interceptor = context.get(ContinuationInterceptor.Key);
				if (interceptor == null || (continuation = interceptor.interceptContinuation(impl)) == null) {
					continuation = impl;
				}
				impl.intercepted = continuation;
			}
		}
		return continuation;
	}

	/**
	 * Builds a continuation that runs block with receiver and reports to completion, without going
	 * through the interceptor. Compiled suspend lambdas create their own continuation. Other
	 * blocks are wrapped, and the lighter wrapper is chosen when completion's context is the empty
	 * context.
	 */
	public static final Continuation createCoroutineUnintercepted(BiResultConsumer block, Object receiver, Continuation completion) {
		Intrinsics.checkNotNullParameter(block, "<this>");
		Intrinsics.checkNotNullParameter(completion, "completion");
		Continuation continuation;
		if (block instanceof BaseContinuationImpl) {
			continuation = ((BaseContinuationImpl) block).create(receiver, completion);
		} else {
			CoroutineContext context = completion.getContext();
			continuation = context == EmptyCoroutineContext.INSTANCE ? new ReceiverBlockCoroutine(completion, block, receiver) : new ContextBlockCoroutine(completion, context, block, receiver);
		}
		return continuation;
	}

	/**
	 * Only restores the current thread's interrupt flag when th is an InterruptedException. It
	 * returns normally in every case and throws nothing.
	 */
	public static void rethrowIfInterrupted(Throwable th) {
		if (th instanceof InterruptedException) {
			Thread.currentThread().interrupt();
		}
	}

	// Reads the 33-bit PCR base from a TS packet's adaptation field
	public static long readPcrTimestamp(ParsableBytes packet, int packetStart, int pcrPid) {
		// The packet's read position is moved to packetStart and left after the last byte read.
		// Every failed check returns the same sentinel, one above Long.MIN_VALUE, which callers
		// must treat as no timestamp.
		packet.setPosition(packetStart);
		if (packet.bytesLeft() < 5) {
			return -9223372036854775807L;
		}
		int header = packet.readInt();
		if ((8388608 & header) != 0) {
			return -9223372036854775807L;
		}
		// Bits 8 to 20 of the 4-byte header form the 13-bit ID, and it must equal pcrPid.
		if (((header >> 8) & 8191) != pcrPid) {
			return -9223372036854775807L;
		}
		// Needs the header bit 32 set, a length byte of at least 7 with 7 bytes left, and bit 16
		// set in the flags byte. The && order matters: each read runs only after the previous
		// check passes.
		if (((header & 32) != 0) && packet.readUnsignedByte() >= 7 && packet.bytesLeft() >= 7 && (packet.readUnsignedByte() & 16) == 16) {
			byte[] pcrBytes = new byte[6];
			System.arraycopy(packet.data, packet.position, pcrBytes, 0, 6);
			packet.position += 6;
			// Builds a 33-bit value from 4 whole bytes shifted by 25, 17, 9 and 1 (b3 + b3 doubles
			// it) plus the top bit of the fifth byte. Example: pcrBytes[0]=1 and the rest 0 gives
			// 1 << 25 = 33554432. The sixth byte copied is skipped but not used.
			return ((((pcrBytes[0] & 255L) << 25) | ((pcrBytes[1] & 255L) << 17) | ((pcrBytes[2] & 255L) << 9) | ((pcrBytes[3] & 255L) + (pcrBytes[3] & 255L)) | ((pcrBytes[4] & 255L) >> 7)));
		}
		return -9223372036854775807L;
	}

	/**
	 * Attaches a ListenerTask, built from the task and a TaskLogger tagged with str, to the task
	 * on the direct executor, so the listener runs on the thread that completes the task.
	 */
	public static void bindTask(ListenableTask task, String str) {
		TaskLogger logger = new TaskLogger(str);
		TaskExecutor executor = TaskExecutors.direct;
		task.addListener(new ListenerTask(task, logger, 3), executor);
	}

	/**
	 * Throws IllegalStateException with a message built from str followed by " is null".
	 */
	public static <T> void checkNotNull(T obj, String str) {
		if (obj == null) {
			throw new IllegalStateException(PathUtil.concat(str, " is null"));
		}
	}

	/**
	 * Deep equality for Bundles: same key set, nested Bundles compared recursively, arrays
	 * compared by length and element, and other values compared with equals.
	 */
	public static boolean bundlesEqual(Bundle a, Bundle b) {
		// Two null bundles are equal; a single null is not.
		if (a == null || b == null) {
			return (a == null) == (b == null);

		}

		// Matching sizes plus every key of a being in b means the key sets are identical, so b's
		// keys need no separate pass.
		if (a.size() != b.size()) {
			return false;
		}

		for (String key : a.keySet()) {
			if (!b.containsKey(key)) {
				return false;
			}

			Object valueA = a.get(key);
			Object valueB = b.get(key);

			// Handle nulls explicitly
			if (valueA == null || valueB == null) {
				// A key mapped to null equals only a key mapped to null in the other bundle.
				if (valueA != valueB) {
					return false;
				}
				continue;
			}

			// Recursion has no depth limit, so a Bundle that contains itself would not terminate.
			if (valueA instanceof Bundle) {
				if (!(valueB instanceof Bundle) || !bundlesEqual((Bundle) valueA, (Bundle) valueB)) {
					return false;
				}
			} else if (valueA.getClass().isArray()) {
				// Works for both primitive and object arrays through reflection. Array.get boxes
				// primitive elements before EqualityUtils compares them.
				if (!valueB.getClass().isArray() ||
						Array.getLength(valueA) != Array.getLength(valueB)) {
					return false;
				}

				// Compare array elements
				for (int i = 0; i < Array.getLength(valueA); i++) {
					Object elemA = Array.get(valueA, i);
					Object elemB = Array.get(valueB, i);
					if (!EqualityUtils.equal(elemA, elemB)) {
						return false;
					}
				}
			} else {
				if (!valueA.equals(valueB)) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Casts target to Invokable and calls invoke. Any other type throws ClassCastException.
	 */
	@Override
	public void accept(Object target) {
		((Invokable) target).invoke();
	}

	/**
	 * Turns a serialized ChaCha20-Poly1305 key into a ChaChaKey. The type URL is checked first,
	 * then the proto version, then the output prefix is mapped to a variant. The SecretKeyAccess
	 * argument is not consulted.
	 */
	@Override
	public Key parseParameters(KeySerialization serializedParameters, SecretKeyAccess ignored) throws GeneralSecurityException {

		ByteSequence typeUtil = ChaChaSerialization.typeUrlBytes;
		ProtoKeySerialization serialization = (ProtoKeySerialization) serializedParameters;
		// A different type URL throws IllegalArgumentException, not GeneralSecurityException, so
		// callers catching only the latter will not see it.
		if (!serialization.typeUrl.equals("type.googleapis.com/google.crypto.tink.ChaCha20Poly1305Key")) {
			throw new IllegalArgumentException("Wrong type URL in call to ChaCha20Poly1305Parameters.parseParameters");
		}

		try {
			ChaChaKeyProto format = ChaChaKeyProto.parseFrom(serialization.value, ExtensionRegistry.empty);
			// Any proto version other than 0 is rejected before the prefix or key bytes are read.
			if (format.getVersion() != 0) {
				throw new GeneralSecurityException("Only version 0 keys are accepted");
			}

			int outputPrefixType = serialization.outputPrefixType;
			int prefixOrdinal = EnumValues.ordinal(outputPrefixType);
			ChaChaVariant variant;
			// The ordinal maps as 1 to TINK, 2 and 4 to CRUNCHY, and 3 to NO_PREFIX. Any other
			// value throws, with the prefix type's name in the message.
			if (prefixOrdinal != 1) {
				if (prefixOrdinal != 2) {
					if (prefixOrdinal == 3) {
						variant = ChaChaVariant.NO_PREFIX;
					} else {
						if (prefixOrdinal != 4) {
							throw new GeneralSecurityException("Unable to parse OutputPrefixType: "
									+ UrlAndPrefixNames.outputPrefixName(outputPrefixType));
						}
						variant = ChaChaVariant.CRUNCHY;
					}
				} else {
					variant = ChaChaVariant.CRUNCHY;
				}
			} else {
				variant = ChaChaVariant.TINK;
			}

			// The ID requirement is passed through unchanged from the serialization together with
			// the raw key bytes.
			return ChaChaKey.create(variant, SecretBytes.copyFrom(format.getKeyValue().toByteArray()), serialization.idRequirement);


		} catch (InvalidProtoException exception) {
			// A proto parse failure is rethrown as GeneralSecurityException without the original
			// cause attached.
			throw new GeneralSecurityException("Parsing ChaCha20Poly1305Key failed");
		}
	}
}
