/*
 * Parses a layout XML file into a page size and lists of background images, photo frames and
 * icons, then fetches any missing background and icon files into the banner folder. The path
 * constructor walks the root's book elements, then each book's page elements, then each page's
 * children, and appends one entry per matching child. I/O and parser errors are printed and
 * swallowed, so the object keeps whatever was collected before the failure. Before any download,
 * each file's path must resolve inside the banner folder, which isInsideBannerFolder checks. The
 * no-arg constructor builds an empty layout with the same title, subtitle and stats defaults.
 */
package app.model;

import android.content.Context;

import app.print.PhotoInfo;
import app.render.AppUtils;
import app.render.StoragePaths;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import fenralix.app.galrilio.BookData;

/*
 * 디카북 레이아웃 파일 관련 정보를 저장하기 위한 자료구조.
 */
public class BookLayout implements Serializable {
	/**
	 * Both stay 0 when the file has no book/page element or parsing fails before one; with several
	 * page elements, the last one parsed wins.
	 */
	public float pageWidth;			// 페이지 너비
	public float pageHeight;			// 페이지 높이
	
	public ArrayList<BackgroundImage> backgrounds = new ArrayList<BackgroundImage>();	// 배경 이미지 목록
	/**
	 * Frames from every page accumulate here in document order, and frameCount is taken from this
	 * size once parsing ends.
	 */
	public ArrayList<ImageFrame> frames = new ArrayList<ImageFrame>();			// 사진 넣는 곳 틀 목록
	public ArrayList<IconImage> icons = new ArrayList<IconImage>();		// 아이콘 이미지 목록
	
	/**
	 * Starts empty and the constructors clear it again, so a new layout never carries cart items.
	 */
	public ArrayList<PhotoInfo> cartItems = new ArrayList<PhotoInfo>();
	
	/**
	 * Holds frames.size() as it was at construction; it is not updated if frames changes later.
	 */
	public int frameCount;
	public String title;
	public String subtitle;
	
	/**
	 * Both constructors give this a new BookData.
	 */
	public BookData stats;
	
	/**
	 * Path this layout was parsed from; the no-arg constructor leaves it null.
	 */
	public String source;
	
	/**
	 * Inner, non-static class, so each instance keeps a reference to its BookLayout; size and
	 * position are copied straight from the XML attributes.
	 */
	public class BackgroundImage implements Serializable {
		private static final long serialVersionUID = 1L;
		public String fileName;	// 파일명
		public float width;			// 너비
		public float height;		// 높이
		public float positionX;	// x 좌표
		public float positionY;	// y 좌표
		
		public BackgroundImage() {
			fileName = "";
			width = 0;
			height = 0;
			positionX = 0;
			positionY = 0;
		}
		/**
		 * Plain concatenation with no separator added; the path constructor passes the result to
		 * isInsideBannerFolder before checking or downloading the file.
		 */
		public String getPath() {
			return StoragePaths.xBannerPath + fileName;
		}
	}
	
	/**
	 * Holds geometry only, with no file; one is created for each imageFrame element.
	 */
	public class ImageFrame implements Serializable {
		private static final long serialVersionUID = 1L;
		public float width;			// 너비
		public float height;		// 높이
		public float positionX;	// x 좌표
		public float positionY;	// y 좌표
		
		public ImageFrame() {
			width = 0;
			height = 0;
			positionX = 0;
			positionY = 0;
		}
	}
	
	/**
	 * Built from image elements whose src is res:icon; its file is fetched from the icon download
	 * directory rather than the background one.
	 */
	public class IconImage implements Serializable {
		private static final long serialVersionUID = 1L;
		public String fileName;		// 파일명
		public float width;			// 너비
		public float height;		// 높이
		public float positionX;	// x 좌표
		public float positionY;	// y 좌표
		
		public IconImage() {
			fileName = "";
			width = 0;
			height = 0;
			positionX = 0;
			positionY = 0;
		}
		public String getPath() {
			return StoragePaths.xBannerPath + fileName;
		}
	}
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Expects a root element whose book children hold page elements; context is used only in the
	 * calls to AppUtils.getServerUrl made before each download.
	 */
	public BookLayout(String filePath, Context context) {
		this.pageWidth = 0;
		this.pageHeight = 0;
		
		// 디카북 레이아웃 파일을 파싱합니다.
		FileInputStream inputStream = null;
		try {
			inputStream = new FileInputStream(filePath);
			// Only direct children of the document element are scanned, and only elements named
			// book are entered.
			NodeList rootChildNodes = DocumentBuilderFactory
					.newInstance()
					.newDocumentBuilder()
					.parse(inputStream)
					.getDocumentElement()
					.getChildNodes();
			for (int i = 0; i < rootChildNodes.getLength(); i++) {
				if(rootChildNodes.item(i).getNodeType() == Node.ELEMENT_NODE && rootChildNodes.item(i).getNodeName().equals("book")) {
					NodeList rootChildChildNodes = rootChildNodes.item(i).getChildNodes();
					for(int j = 0; j < rootChildChildNodes.getLength(); j++) {
						if(rootChildChildNodes.item(j).getNodeType() == Node.ELEMENT_NODE && rootChildChildNodes.item(j).getNodeName().equals("page")) {
							// getNamedItem gives null for a missing attribute, which then throws
							// NullPointerException, and Float.parseFloat throws
							// NumberFormatException on bad text; neither is caught here, so both
							// escape the constructor.
							this.pageWidth = Float.parseFloat(rootChildChildNodes.item(j).getAttributes().getNamedItem("width").getTextContent());
							this.pageHeight = Float.parseFloat(rootChildChildNodes.item(j).getAttributes().getNamedItem("height").getTextContent());
							NodeList rootChildChildChildNodes = rootChildChildNodes.item(j).getChildNodes();
							for(int k = 0; k < rootChildChildChildNodes.getLength(); k++) {
								Node node = rootChildChildChildNodes.item(k);
								switch(node.getNodeType()) {
								case Node.ELEMENT_NODE:
									if(node.getNodeName().equals("image")) {
										// src is compared exactly: res:background and res:icon
										// create entries, and any other src value is ignored.
										if(node.getAttributes().getNamedItem("src").getTextContent().equals("res:background")) {
											BackgroundImage bg = new BackgroundImage();
											bg.fileName = node.getAttributes().getNamedItem("filename").getTextContent();
											bg.width = Float.parseFloat(node.getAttributes().getNamedItem("width").getTextContent());
											bg.height = Float.parseFloat(node.getAttributes().getNamedItem("height").getTextContent());
											bg.positionX = Float.parseFloat(node.getAttributes().getNamedItem("x").getTextContent());
											bg.positionY = Float.parseFloat(node.getAttributes().getNamedItem("y").getTextContent());
											this.backgrounds.add(bg);
										} else if(node.getAttributes().getNamedItem("src").getTextContent().equals("res:icon")) {
											IconImage icon = new IconImage();
											icon.fileName = node.getAttributes().getNamedItem("filename").getTextContent();
											icon.width = Float.parseFloat(node.getAttributes().getNamedItem("width").getTextContent());
											icon.height = Float.parseFloat(node.getAttributes().getNamedItem("height").getTextContent());
											icon.positionX = Float.parseFloat(node.getAttributes().getNamedItem("x").getTextContent());
											icon.positionY = Float.parseFloat(node.getAttributes().getNamedItem("y").getTextContent());
											this.icons.add(icon);
										}
									} else if(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("imageFrame")) {
										ImageFrame frame = new ImageFrame();
										frame.width = Float.parseFloat(node.getAttributes().getNamedItem("width").getTextContent());
										frame.height = Float.parseFloat(node.getAttributes().getNamedItem("height").getTextContent());
										frame.positionX = Float.parseFloat(node.getAttributes().getNamedItem("x").getTextContent());
										frame.positionY = Float.parseFloat(node.getAttributes().getNamedItem("y").getTextContent());
										this.frames.add(frame);
									}
									break;
								// Whitespace text between elements and every other node type are
								// ignored.
								case Node.TEXT_NODE:
								default:
									break;
								}
							}
						}
					}
				}
			}
		} catch (IOException e) {
			// Only printed, not rethrown: the constructor still runs the steps below with the
			// lists filled so far.
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} finally {
			// 파일 스트림을 닫습니다.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		long currentTime = System.currentTimeMillis();
		// For example, two imageFrame elements on one page and one on another give a frameCount of
		// 3.
		this.frameCount = this.frames.size();		// 틀의 개수 저장
		this.cartItems.clear();
		this.title = "출력 + 거치대";
		this.subtitle = "PET용지";
		this.source = filePath;
		
		// 배경 이미지 파일을 다운로드 받는다.
		for (int i=0; i<this.backgrounds.size(); i++) {
			BackgroundImage bg = this.backgrounds.get(i);
			// Entries whose resolved path falls outside the banner folder are skipped, so they are
			// neither checked for existence nor downloaded.
			if (!isInsideBannerFolder(bg.getPath())) {
				continue;
			}
			// Only missing files are fetched; a file already present is reused as is.
			if (!(new File(bg.getPath())).exists())	 {
				AppUtils.getServerUrl(context);
				// The remote name is fileName appended to the server's background directory, and
				// the local target is getPath().
				AppUtils.downloadFile("https://files.example//download/xbanner_s2/background/" + bg.fileName, bg.getPath());
			}
		}
		
		// 아이콘 이미지 파일을 다운로드 받는다.
		for (int i=0; i<this.icons.size(); i++) {
			IconImage icon = this.icons.get(i);
			if (!isInsideBannerFolder(icon.getPath())) {
				continue;
			}
			if (!(new File(icon.getPath())).exists())	 {
				AppUtils.getServerUrl(context);
				// Same as for backgrounds, but from the server's icon directory.
				AppUtils.downloadFile("https://files.example//download/xbanner_s2/icon/" + icon.fileName, icon.getPath());
			}
		}
		
		this.stats = new BookData();
	}
	
	/**
	 * Returns true only when path, once canonical, lies strictly below the banner folder; any
	 * IOException gives false, so the entry is skipped.
	 */
	private static boolean isInsideBannerFolder(String path) {
		try {
			// Appending a dummy name and taking its parent gives the folder itself: an xBannerPath
			// of /data/banner/ yields /data/banner, while /data/banner without the slash would
			// yield /data.
			File baseDir = new File(StoragePaths.xBannerPath + "x").getAbsoluteFile().getParentFile();
			if (baseDir == null) {
				return false;
			}
			String base = baseDir.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				// The trailing separator stops a sibling such as /data/banner2/f from matching the
				// base /data/banner.
				base = base + File.separator;
			}
			String target = new File(path).getCanonicalPath();
			// For example, /data/banner/../etc/f canonicalizes to /data/etc/f and fails the prefix
			// test; the length test rejects the folder itself.
			return target.startsWith(base) && target.length() > base.length();
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * No parsing and no downloads: the lists stay empty, the page size and frameCount are 0, and
	 * source is null.
	 */
	public BookLayout() {
		long currentTime = System.currentTimeMillis();
		this.frameCount = this.frames.size();		// 틀의 개수 저장
		this.cartItems.clear();
		this.title = "출력 + 거치대";
		this.subtitle = "PET용지";
		
		this.stats = new BookData();
	}
}
