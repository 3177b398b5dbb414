package app.render;
import android.content.Context;
import android.content.SharedPreferences;
import org.json.JSONException;
import org.json.JSONObject;

public class PageRenderer {




    /**
     * Looks up the discounted cover price for a cover_type code in the "fenralix_photo" preferences.
     * Returns 0 when the stored JSON is missing, malformed or lacks "discount_price", or when that
     * value is not a whole number, so callers cannot tell "free" from "unavailable".
     */
    public static int getCoverDiscountPrice(Context mContext, int cover_type) {
        int coverPrice = 0;
        SharedPreferences settings = mContext.getSharedPreferences("fenralix_photo", 0);
        try {

            JSONObject jsonObjectCover;

            // Codes 5 and 6 are not listed, so they, like any unknown code, fall to the default
            // and price as the key used for code 1.
            switch (cover_type) {
                case 1:
                    // A missing preference yields "{}", which parses to an empty object; the
                    // failure then surfaces at the "discount_price" lookup, not here.
                    jsonObjectCover = new JSONObject(settings.getString("dicahard88CoverPrice", "{}"));
                    break;
                case 2:
                    jsonObjectCover = new JSONObject(settings.getString("dicaleather88CoverPrice", "{}"));
                    break;
                case 3:
                    jsonObjectCover = new JSONObject(settings.getString("dicahard66CoverPrice", "{}"));
                    break;
                case 4:
                    jsonObjectCover = new JSONObject(settings.getString("dicaleather66CoverPrice", "{}"));
                    break;
                case 7:
                    jsonObjectCover = new JSONObject(settings.getString("dicahard75CoverPrice", "{}"));
                    break;
                case 8:
                    jsonObjectCover = new JSONObject(settings.getString("dicaleather75CoverPrice", "{}"));
                    break;
                case 9:
                    jsonObjectCover = new JSONObject(settings.getString("dicahard108CoverPrice", "{}"));
                    break;
                case 10:
                    jsonObjectCover = new JSONObject(settings.getString("dicaleather108CoverPrice", "{}"));
                    break;
                case 11:
                    jsonObjectCover = new JSONObject(settings.getString("dicahard1010CoverPrice", "{}"));
                    break;
                case 12:
                    jsonObjectCover = new JSONObject(settings.getString("dicaleather1010CoverPrice", "{}"));
                    break;
                case 13:
                    jsonObjectCover = new JSONObject(settings.getString("dicasoft88CoverPrice", "{}"));
                    break;
                case 14:
                    jsonObjectCover = new JSONObject(settings.getString("dicasoft66CoverPrice", "{}"));
                    break;
                case 15:
                    jsonObjectCover = new JSONObject(settings.getString("dicasoft75CoverPrice", "{}"));
                    break;
                case 16:
                    jsonObjectCover = new JSONObject(settings.getString("dicasoft108CoverPrice", "{}"));
                    break;
                case 17:
                    jsonObjectCover = new JSONObject(settings.getString("dicasoft1010CoverPrice", "{}"));
                    break;
                case 18:
                    jsonObjectCover = new JSONObject(settings.getString("dicasoft46CoverPrice", "{}"));
                    break;
                case 19:
                    jsonObjectCover = new JSONObject(settings.getString("dicasoft57CoverPrice", "{}"));
                    break;
                case 20:
                    jsonObjectCover = new JSONObject(settings.getString("dicasoftB5CoverPrice", "{}"));
                    break;
                case 21:
                    jsonObjectCover = new JSONObject(settings.getString("dicasoftA4CoverPrice", "{}"));
                    break;
                case 22:
                    jsonObjectCover = new JSONObject(settings.getString("probookleather1411CoverPrice", "{}"));
                    break;
                case 23:
                    jsonObjectCover = new JSONObject(settings.getString("probookleather1212CoverPrice", "{}"));
                    break;
                default:
                    jsonObjectCover = new JSONObject(settings.getString("dicahard88CoverPrice", "{}"));
                    break;
            }
            // The price is stored as a JSON string, not a number, and must parse as an int. For
            // example, "12000" gives 12000, while "12000.5" or "" throws and leaves 0.
            coverPrice = Integer.parseInt(jsonObjectCover.getString("discount_price"));


        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return coverPrice;
    }



}
