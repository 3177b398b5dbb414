/*
 * Holds one order row for Gson: each private field carries the JSON key it maps to, and the class
 * offers only setters. Every field starts with a non-null default (empty strings, zeros and a new
 * BookProduct), so a record serialized before any setter is called still writes every key. Setters
 * store the argument as given, so passing null replaces the default, and with Gson's default
 * settings that key is then left out of the output.
 */
package app.model;

import com.google.gson.annotations.SerializedName;

/**
 * Order model whose fields map to JSON keys via SerializedName. product starts as an empty
 * BookProduct, but setProduct accepts null.
 */
public class CartInfoRecord {
	/**
	 * Gson matches on the SerializedName value, not the Java name, so renaming a field keeps the
	 * JSON unchanged, while editing the string changes the wire format.
	 */
	@SerializedName("order_no")
	private String orderNo = "";
	@SerializedName("basket_no")
	private String basketNo = "";
	@SerializedName("server_no")
	private int serverNo = 0;
	@SerializedName("action")
	private String action = "";
	@SerializedName("coupon_price")
	private int couponPrice = 0;
	/**
	 * The date is kept as a plain string, and no format is checked.
	 */
	@SerializedName("date")
	private String date = "";
	@SerializedName("coupon_uid")
	private int couponUid = 0;
	@SerializedName("coupon_type")
	private int couponType = 0;
	@SerializedName("order_count")
	private int orderCount = 0;
	@SerializedName("product")
	private BookProduct product = new BookProduct();

	/**
	 * Sets the 작업.
	 * 
	 * @param action
	 *            the new 작업
	 */
	public void setAction(String action) {
		this.action = action;
	}

	/**
	 * Sets the 바스켓 번호.
	 * 
	 * @param basketNo
	 *            the new 바스켓 번호
	 */
	public void setBasketNo(String basketNo) {
		this.basketNo = basketNo;
	}

	/**
	 * Sets the coupon price.
	 * 
	 * @param couponPrice
	 *            the new coupon price
	 */
	public void setCouponPrice(int couponPrice) {
		this.couponPrice = couponPrice;
	}

	/**
	 * Sets the coupon type.
	 * 
	 * @param couponType
	 *            the new coupon type
	 */
	public void setCouponType(int couponType) {
		this.couponType = couponType;
	}

	/**
	 * Sets the Coupon_uid.
	 * 
	 * @param couponUid
	 *            the new coupon uid
	 */
	public void setCouponUid(int couponUid) {
		this.couponUid = couponUid;
	}

	/**
	 * Sets the date.
	 * 
	 * @param date
	 *            the new date
	 */
	public void setDate(String date) {
		this.date = date;
	}

	/**
	 * Sets the order count.
	 * 
	 * @param orderCount
	 *            the new order count
	 */
	public void setOrderCount(int orderCount) {
		this.orderCount = orderCount;
	}

	/**
	 * Sets the 주문번호.
	 * 
	 * @param orderNo
	 *            the new 주문번호
	 */
	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	/**
	 * Sets the 상품.
	 * 
	 * @param product
	 *            the new 상품
	 */
	public void setProduct(BookProduct product) {
		this.product = product;
	}

	/**
	 * 서버번호 설정
	 * 
	 * @param serverNo
	 *            서버번호
	 */
	public void setServerNo(int serverNo) {
		this.serverNo = serverNo;
	}

}
