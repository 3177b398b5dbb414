/*
 * Keeps the photo frame catalog in static state shared by all callers. The constructor downloads
 * the frame list XML and parses it into fancyFrames and normalFrames, setting frameVersion and
 * frameSize. It then sets downloadNeeded if the stored frame version is older or any frame lacks
 * its height image or height XML on disk. reloadFrames re-parses the saved list without
 * downloading and without touching downloadNeeded. Nothing here sets downloadNeeded back to false,
 * so once true it stays true for later constructions.
 */
package app.catalog3;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import files.FileUtils;

import androidx.fragment.app.CartAndText;

import app.model.HeightMapInfo;
import app.printpreview.ViewUtils;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PhotoFrameCatalog {
	/**
	 * Each frame goes into one of these two lists according to its frame_type element.
	 */
	public static ArrayList<HeightMapInfo> fancyFrames = new ArrayList<HeightMapInfo>();
	public static ArrayList<HeightMapInfo> normalFrames = new ArrayList<HeightMapInfo>();

	/**
	 * Keeps its default of 1 until a list with a version element is parsed.
	 */
	public static int frameVersion = 1;
	public static String frameSize = "";

	public static boolean downloadNeeded = false;

	public PhotoFrameCatalog(Context context) {
		String path = CartAndText.append(ViewUtils.initBuilder(context), StoragePaths.printFramePath, "photoframe2.xml");
		// The frame directory must exist before the download writes the list into it.
		PageRenderer.ensureDirectory(StoragePaths.printFramePath);

		Log.i("init_photoframe", "https://cdn.photoprint.example/download/photoframe/photoframe2.xml, " + context);
		AppUtils.downloadFile("https://cdn.photoprint.example/download/photoframe/photoframe2.xml", path);

		File f = new File(path);

		// With no local list the constructor returns early, leaving the previous frames, version
		// and downloadNeeded as they were.
		if(!FileUtils.exists(f))
			return;

		// Clearing comes after the file check. A parser error therefore leaves both lists empty,
		// and a number error partway through leaves them partly filled.
		fancyFrames.clear();
		normalFrames.clear();

		InputStream is = null;
		try {
			is = new FileInputStream(new File(path));
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(is);
			Element rootElement = doc.getDocumentElement();
			NodeList rootNodes = rootElement.getChildNodes();

			// Only direct children of the root are examined, so photoframe elements outside a
			// framelist are ignored.
			for(int i=0;i<rootNodes.getLength();i++) {
				if(rootNodes.item(i).getNodeType() == Node.ELEMENT_NODE && rootNodes.item(i).getNodeName().equals("version")) {
					frameVersion = Integer.parseInt(rootNodes.item(i).getTextContent());
				}
				else if(rootNodes.item(i).getNodeType() == Node.ELEMENT_NODE && rootNodes.item(i).getNodeName().equals("size")) {
					frameSize = rootNodes.item(i).getTextContent();
				}
				else if(rootNodes.item(i).getNodeType() == Node.ELEMENT_NODE && rootNodes.item(i).getNodeName().equals("framelist")) {
					NodeList nodes = rootNodes.item(i).getChildNodes();
					for(int j=0;j<nodes.getLength();j++) {
						if(nodes.item(j).getNodeType() == Node.ELEMENT_NODE && nodes.item(j).getNodeName().equals("photoframe")) {
							HeightMapInfo frame = new HeightMapInfo();

							NodeList nodes2 = nodes.item(j).getChildNodes();
							for(int k=0;k<nodes2.getLength();k++) {
								Node node = nodes2.item(k);
								if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("id")) {
									frame.index = Integer.parseInt(node.getTextContent());
								}
								else if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("name")) {
									frame.folder = node.getTextContent();
								}
								else if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("path")) {
									// Keeps the piece after the first _i, up to any next _i, so
									// frame_i07 gives 07. Text without _i throws an
									// ArrayIndexOutOfBoundsException that no catch clause handles.
									frame.pageName = node.getTextContent().split("_i")[1];
								}
								else if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("size")) {
									frame.baseName = node.getTextContent();
								}
								else if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("originprice")) {
									// originprice is stored in width and price in height, both
									// parsed as integers.
									frame.width = Integer.parseInt(node.getTextContent());
								}
								else if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("price")) {
									frame.height = Integer.parseInt(node.getTextContent());
								}
								else if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("frame_type")) {
									// A frame joins a list only when its frame_type element is
									// read, so a frame without one is dropped. Fields that come
									// after frame_type still reach the same object, because the
									// list holds it by reference.
									if(node.getTextContent().equals("fancy_frame"))
										fancyFrames.add(frame);
									else
										normalFrames.add(frame);
								}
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

		// The stream is closed after parsing, also when a caught IO or parser exception ended it
		// early.
		if(is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		//새로운 정보가 있는데, height가 비어있다면 다운로드 필요
		SharedPreferences pref = context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
		// A missing PhotoFrame_Version counts as 0, so a list version of 1 or more needs a
		// download on first run. For example, a stored 2 and a list version of 3 set
		// downloadNeeded.
		int curVer = pref.getInt("PhotoFrame_Version", 0);

		if(curVer < frameVersion)
			downloadNeeded = true;

		// File checks run only if the version test passed, and they stop at the first frame
		// missing either file.
		if(!downloadNeeded) {
			for (HeightMapInfo info : fancyFrames) {
				// Both paths start with printFramePath, baseName and an underscore;
				// CartAndText.append adds pageName and the _height.png or _height.xml suffix.
				String path2 = CartAndText.append(new StringBuilder().append(StoragePaths.printFramePath).append(info.baseName).append("_"), info.pageName, "_height.png");
				String path3 = CartAndText.append(new StringBuilder().append(StoragePaths.printFramePath).append(info.baseName).append("_"), info.pageName, "_height.xml");
				if (!FileUtils.exists(new File(path2)) || !FileUtils.exists(new File(path3))) {
					downloadNeeded = true;
					break;
				}
			}
		}

		if(!downloadNeeded) {
			for (HeightMapInfo info : normalFrames) {
				String path2 = CartAndText.append(new StringBuilder().append(StoragePaths.printFramePath).append(info.baseName).append("_"), info.pageName, "_height.png");
				String path3 = CartAndText.append(new StringBuilder().append(StoragePaths.printFramePath).append(info.baseName).append("_"), info.pageName, "_height.xml");
				if (!FileUtils.exists(new File(path2)) || !FileUtils.exists(new File(path3))) {
					downloadNeeded = true;
					break;
				}
			}
		}
	}

	/**
	 * Uses the constructor's parsing rules on the already saved list. A missing file leaves the
	 * lists unchanged.
	 */
	public static void reloadFrames() {
		String path = CartAndText.append(new StringBuilder(), StoragePaths.printFramePath, "photoframe2.xml");
		File f = new File(path);
		if(!FileUtils.exists(f))
			return;

		fancyFrames.clear();
		normalFrames.clear();

		InputStream is = null;
		try {
			is = new FileInputStream(new File(path));
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(is);
			Element rootElement = doc.getDocumentElement();
			NodeList rootNodes = rootElement.getChildNodes();

			for(int i=0;i<rootNodes.getLength();i++) {
				if(rootNodes.item(i).getNodeType() == Node.ELEMENT_NODE && rootNodes.item(i).getNodeName().equals("version")) {
					frameVersion = Integer.parseInt(rootNodes.item(i).getTextContent());
				}
				else if(rootNodes.item(i).getNodeType() == Node.ELEMENT_NODE && rootNodes.item(i).getNodeName().equals("size")) {
					frameSize = rootNodes.item(i).getTextContent();
				}
				else if(rootNodes.item(i).getNodeType() == Node.ELEMENT_NODE && rootNodes.item(i).getNodeName().equals("framelist")) {
					NodeList nodes = rootNodes.item(i).getChildNodes();
					for(int j=0;j<nodes.getLength();j++) {
						if(nodes.item(j).getNodeType() == Node.ELEMENT_NODE && nodes.item(j).getNodeName().equals("photoframe")) {
							HeightMapInfo frame = new HeightMapInfo();

							NodeList nodes2 = nodes.item(j).getChildNodes();
							for(int k=0;k<nodes2.getLength();k++) {
								Node node = nodes2.item(k);
								if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("id")) {
									frame.index = Integer.parseInt(node.getTextContent());
								}
								else if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("name")) {
									frame.folder = node.getTextContent();
								}
								else if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("path")) {
									frame.pageName = node.getTextContent().split("_i")[1];
								}
								else if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("size")) {
									frame.baseName = node.getTextContent();
								}
								else if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("originprice")) {
									frame.width = Integer.parseInt(node.getTextContent());
								}
								else if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("price")) {
									frame.height = Integer.parseInt(node.getTextContent());
								}
								else if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("frame_type")) {
									if(node.getTextContent().equals("fancy_frame"))
										fancyFrames.add(frame);
									else
										normalFrames.add(frame);
								}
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

		if(is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
