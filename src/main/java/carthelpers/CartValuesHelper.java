/*
 * A static helper that fills a cart row's ContentValues.
 */
package carthelpers;

import android.content.ContentValues;

/** Puts a cart row's upload status and basket number into its values in one call. */
public class CartValuesHelper {

    public static void putStatusAndBasket(int status, ContentValues values, String statusKey, String basketKey, String basket) {
        // The caller picks both column keys; put replaces any value already stored under them.
        values.put(statusKey, Integer.valueOf(status));
        values.put(basketKey, basket);
    }
}
