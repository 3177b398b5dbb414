package app.model;

import java.io.Serializable;

import org.json.JSONObject;

public class SimplePrice implements Serializable {
	private static final long serialVersionUID = 1L;
	public double discountPrice = 0;
	
	public SimplePrice(JSONObject info) {
		try {
			// The other lookups only check that the keys exist; any missing key, including
			// discount_price, leaves discountPrice at 0 with no error.
			info.getString("book_type");
			info.getString("size");
			info.getString("cover");
			info.getDouble("selling_price");
			discountPrice = info.getDouble("discount_price"); // 할인가	
		} catch (Exception e) {	}
	}

	public double getDiscountPrice()
	{
		return discountPrice; 
	}
}
