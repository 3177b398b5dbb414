package app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Book product model whose fields map to JSON keys via SerializedName. The JSON key sailed_price
 * is mapped to salePrice. There are setters only, and unlike ContentItem they accept null.
 */
public class BookProduct {
	@SerializedName("book_no")
	private long bookNo = 0;
	@SerializedName("name")
	private String name = "";
	@SerializedName("book_content")
	private String content = "";
	@SerializedName("book_cover")
	private String cover = "";
	@SerializedName("book_size")
	private String size = "";
	@SerializedName("book_type")
	private String type = "";
	@SerializedName("other")
	private String other = "";
	@SerializedName("album_id")
	private String albumId = "";
	@SerializedName("page_count")
	private int pageCount = 0;
	@SerializedName("page_type")
	private int pageType = 0;
	@SerializedName("price")
	private int price = 0;
	@SerializedName("photo_count")
	private int photoCount = 0;
	@SerializedName("sailed_price")
	private int salePrice = 0;
	@SerializedName("copy")
	private int copy = 0;

	/**
	 * Sets the album id.
	 * 
	 * @param albumId
	 *            the new album id
	 */
	public void setAlbumId(String albumId) {
		this.albumId = albumId;
	}

	/**
	 * Sets the content.
	 * 
	 * @param content
	 *            the new content
	 */
	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * Sets the cover.
	 * 
	 * @param cover
	 *            the new cover
	 */
	public void setCover(String cover) {
		this.cover = cover;
	}

	/**
	 * Sets the book no.
	 * 
	 * @param bookNo
	 *            the new book no
	 */
	public void setBookNo(long bookNo) {
		this.bookNo = bookNo;
	}

	/**
	 * Sets the 크기.
	 * 
	 * @param size
	 *            the new 크기
	 */
	public void setSize(String size) {
		this.size = size;
	}

	/**
	 * Sets the type.
	 * 
	 * @param type
	 *            the new type
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Sets the copy.
	 * 
	 * @param copy
	 *            the new copy
	 */
	public void setCopy(int copy) {
		this.copy = copy;
	}

	/**
	 * 이름 설정
	 * 
	 * @param name
	 *            이름
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 기타 설정
	 * 
	 * @param other
	 *            기타 값
	 */
	public void setOther(String other) {
		this.other = other;
	}

	/**
	 * 페이지수 설정
	 * 
	 * @param pageCount
	 *            페이지수
	 */
	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	/**
	 * 페이지타입 설정
	 * 
	 * @param pageType
	 *            타입
	 */
	public void setPageType(int pageType) {
		this.pageType = pageType;
	}

	/**
	 * 사진수 설정
	 * 
	 * @param photoCount
	 *            사진수
	 */
	public void setPhotoCount(int photoCount) {
		this.photoCount = photoCount;
	}

	/**
	 * 가격 설정
	 * 
	 * @param price
	 *            가격
	 */
	public void setPrice(int price) {
		this.price = price;
	}

	/**
	 * 할인가격 설정
	 * 
	 * @param salePrice
	 *            할인가격
	 */
	public void setSalePrice(int salePrice) {
		this.salePrice = salePrice;
	}
}
