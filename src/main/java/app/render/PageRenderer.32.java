package app.render;

import android.content.Context;
import android.content.SharedPreferences;
import org.json.JSONException;
import org.json.JSONObject;

// Maps cover types to their code strings, looks up cover prices from saved preferences
// and builds photo button image paths.
public class PageRenderer {

	/**
	 * Types outside 1 to 18, including 0 and negatives, fall back to "paper"; codes from 11 up are
	 * the "c" variants of the types 2 to 9 colours.
	 */
	public static String getCoverCode(int type) {
        String str = "paper";
        switch(type) {
            case 1:
                str = "form";
                break;
            case 2:
                str = "blk";
                break;
            case 3:
                str = "whi";
                break;
            case 4:
                str = "brn";
                break;
            case 5:
                str = "wal";
                break;
            case 6:
                str = "ivy";
                break;
            case 7:
                str = "svr";
                break;
            case 8:
                str = "chy";
                break;
            case 9:
                str = "woo";
                break;
            case 10:
                str = "canvas";
                break;
            case 11:
                str = "cblk";
                break;
            case 12:
                str = "cwhi";
                break;
            case 13:
                str = "cbrn";
                break;
            case 14:
                str = "cwal";
                break;
            case 15:
                str = "civy";
                break;
            case 16:
                str = "csvr";
                break;
            case 17:
                str = "cchy";
                break;
            case 18:
                str = "cwoo";
                break;
        }
        return str;
    }

	/**
	 * Returns 0 when the saved entry is missing, is not JSON, lacks "discount_price" or holds a
	 * non-integer, because both catch blocks swallow the error and leave price unchanged.
	 */
	public static int getCoverPrice(Context context, int cover, int page) {
        int price = 0;
        SharedPreferences fenralix = context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
        try {
            // Cover type 2 uses the soft cover price; every other type uses the hard cover price.
            if (cover == 2) {
                JSONObject jo = new JSONObject(fenralix.getString("Kidssoft88CoverPrice", "{}"));
                price = Integer.parseInt(jo.getString("discount_price"));
                // A 48-page book replaces the stored discount price with a fixed amount, and this
                // only happens after the lookup succeeds; a failed parse still returns 0 even for
                // 48 pages.
                if (page == 48) {
                    price = 13200;
                }
            } else {
                JSONObject jo = new JSONObject(fenralix.getString("Kidshard88CoverPrice", "{}"));
                price = Integer.parseInt(jo.getString("discount_price"));
                if (page == 48) {
                    price = 13700;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return price;
    }

	/**
	 * For example id 5 gives skinPath followed by "photobtn_5.png"; skinPath must already end with
	 * a separator.
	 */
	public static String getPhotoButtonImage(long id) {
        return String.format("%s%s.png", StoragePaths.skinPath, "photobtn_" + id);
    }
}
