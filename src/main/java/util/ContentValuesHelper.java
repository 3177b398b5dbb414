/*
 * Static helpers with no state; each put writes two keys into the same ContentValues and replaces
 * values already under those keys.
 */
package util;

import android.content.ContentValues;
import android.util.Log;

import java.util.List;

import fenralix.app.utils.HorizontalListView;

/**
 * Short shared helpers: cart and catalog row values, log lines, and scrolling the selected-photo
 * strip to its end (count * item width) once a photo is added.
 */
public class ContentValuesHelper {

    public static void log(String message, String value, String tag) {
        // Logs at debug level, with message and value joined and no separator between them.
        Log.d(tag, message + value);
    }

    /** Puts the value under key and the current time under dateKey. */
    public static void put(ContentValues values, String key, String value, String dateKey) {
        values.put(key, value);
        // Stored as milliseconds since the epoch, taken at the time of the call.
        values.put(dateKey, System.currentTimeMillis());
    }

    /** Puts the value under key and the number under numberKey. */
    public static void put(ContentValues values, String key, String value, int number, String numberKey) {
        values.put(key, value);
        values.put(numberKey, number);
    }

    /**
     * The count comes before the ContentValues in this method's arguments.
     */
    public static void putCountAndType(int count, ContentValues values, String countKey, int type, String typeKey) {
        values.put(countKey, count);
        values.put(typeKey, type);
    }

    public static void scrollToEnd(List<?> items, int itemWidth, HorizontalListView list) {
        // The offset is count times width, so 5 photos of 120px scroll to 600.
        list.scrollTo(items.size() * itemWidth);
    }
}
