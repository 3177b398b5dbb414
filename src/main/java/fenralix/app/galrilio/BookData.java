/*
 * Serializable model of one photo book product and its options. It holds name/value pairs, cover
 * and extra attribute lists, price and size fields, fonts, title and maker text, and product
 * option lists. GalriLioSettingActivity reads coverItems to list the sizes it offers and to pick
 * the resource files for a new cover.
 */
package fenralix.app.galrilio;

import java.io.Serializable;
import java.util.ArrayList;

import app.model.ProductOption;

// 디카북의 정보를 담고 있는 모델
public class BookData implements Serializable {
		
	/**
	 * Plain name/value pair kept in nameValues.
	 */
	public static class NameValue implements Serializable {
		public String name;
		public String value;
	}
	
	/**
	 * One attribute entry. The settings screen only uses entries whose attrType is "cover". For
	 * those, attrValue is compared with PageRenderer.paperSizeCode of a size id. attrKey names a
	 * background file, and attrName, attrLabel and extraLayout name layout files that
	 * ResourceDownloadTask fetches.
	 */
	public static class BookAttribute implements Serializable {

		public String attrType;
		public String attrValue;
		public String attrText;
		public String attrName;
		public String attrKey;
		public String attrLabel;
		
		public String extraLayout;
		public String attrCode;
		
		public String attrDesc;
		public String attrImage;
		public String attrExtra;
	}
	
	public ArrayList<NameValue> nameValues = new ArrayList<NameValue>();
	
	/**
	 * Cover attributes; the settings screen scans this list for "cover" entries both to build its
	 * size list and to find the attribute to download.
	 */
	public ArrayList<BookAttribute> coverItems = new ArrayList<BookAttribute>();
	
	public ArrayList<BookAttribute> extraItems = new ArrayList<BookAttribute>();
	
	public String version = "";

	/**
	 * Product fields of the design-id and elderen product lists (book_type, book_group, size,
	 * origin_price, sale_price, need_img).
	 */
	public String bookType = "";
	public String bookGroup = "";
	public float size = 0;
	public String originPrice = "";
	public String salePrice = "";
	public String needImage = "";
	public String coverType;
	public String sizeName;
	
	public String bookCode = "";
	public String folder = "";
	public String description = "";
	public String coverPhoto;
	public String coverName;
	public String backgroundFile;
	public String layer;
	public String fontFace = "";
	public String fontStyle = "";
	public String fontColorName = "";
	public String thumbnail = "";
	
	public String paperName = "";
	public String sizeLabel = "";
	public String commentText = "";
	public int coverKind = 0;
	public int sizeType = 0;
	
	public boolean locked = false;
	
	public ProductOption settings = new ProductOption();
	
	public ArrayList<ProductOption> decoItems = new ArrayList<ProductOption>();
	public ArrayList<ProductOption> textItems = new ArrayList<ProductOption>();
	
	public String layout = "";
	public String frontImage = "";
	
	public int defaultWidth = 17;
	public int defaultHeight = 1;
	public int pageCount = 0;
	
	public float scale = 0;
	
	public String titleFont = "";
	public String titleLayout = "";
	public String titleColor = "";
	
	public String titleText;
	public String makerText;
}
