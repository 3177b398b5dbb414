package app.model;

import java.io.Serializable;

import org.json.JSONObject;

public class SimplePrice implements Serializable {
	private static final long serialVersionUID = 1L;
	public double discountPrice = 0;
	
	public SimplePrice(JSONObject info) {
		try {
			// The type, size and cover are not needed for the price; a missing selling_price or
			// discount_price leaves discountPrice at 0 with no error.
			info.optString("book_type");
			info.optString("size");
			info.optString("cover");
			info.getDouble("selling_price");
			discountPrice = info.getDouble("discount_price"); // 할인가	
		} catch (Exception e) {	}
	}

	public double getDiscountPrice()
	{
		return discountPrice; 
	}
}
