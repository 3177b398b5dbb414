package app.model;

import java.io.Serializable;

import org.json.JSONObject;

public class BookPrice implements Serializable {
	private static final long serialVersionUID = 1L;
	public double sellingPrice = 0;
	public double discountPrice = 0;
	public double eventPrice = 0;
	/** The price charged: the discount price. */
	public double price = 0;
	
	public BookPrice(JSONObject info) {
		try {
			// The type, size and cover are not needed for the prices; a missing one does not keep
			// them from being read.
			info.optString("book_type");
			info.optString("size");
			info.optString("cover");
			sellingPrice = info.getDouble("selling_price");
			discountPrice = info.getDouble("discount_price"); // 할인가	
			price = discountPrice;
			// event_price is optional and stays 0 when absent.
			if (info.has("event_price")) {
				eventPrice = info.getDouble("event_price"); // 이벤트가	
			}
			// Checked only for presence; if missing, the exception comes after the prices are
			// already set.
			info.getDouble("page_price");
			info.getString("print_type");
			
		} catch (Exception e) {	}
	}

	public double getPrice()
	{
		return price;
	}

	public double getDiscountPrice()
	{
		return discountPrice; 
	}

	public double getEventPrice()
	{
		return eventPrice; 
	}
}
