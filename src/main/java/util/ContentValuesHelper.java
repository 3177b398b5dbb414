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
        Log.d(tag, message + value);
    }

    public static void b(String message, String value, String tag) {
        log(message, value, tag);
    }

    /** Puts the value under key and the current time under dateKey. */
    public static void put(ContentValues values, String key, String value, String dateKey) {
        values.put(key, value);
        values.put(dateKey, System.currentTimeMillis());
    }

    /** Puts the value under key and the number under numberKey. */
    public static void put(ContentValues values, String key, String value, int number, String numberKey) {
        values.put(key, value);
        values.put(numberKey, number);
    }

    public static void putEntry(ContentValues v, String k, String val, String d) { put(v, k, val, d); }
    public static void putPathAndDate(ContentValues v, String k, String val, String d) { put(v, k, val, d); }
    public static void putPathInfo(ContentValues v, String k, String val, String d) { put(v, k, val, d); }
    public static void putWithUpdateDate(ContentValues v, String k, String val, String d) { put(v, k, val, d); }

    public static void putCountAndType(int count, ContentValues values, String countKey, int type, String typeKey) {
        values.put(countKey, count);
        values.put(typeKey, type);
    }

    public static void putInts(int a, ContentValues values, String keyA, int b, String keyB, int c, String keyC) {
        values.put(keyA, a);
        values.put(keyB, b);
        values.put(keyC, c);
    }

    public static void putVersion(int c, ContentValues v, String ck, int t, String tk) { putCountAndType(c, v, ck, t, tk); }
    public static void putTypedValues(int c, ContentValues v, String ck, int t, String tk) { putCountAndType(c, v, ck, t, tk); }

    public static void scrollToEnd(List<?> items, int itemWidth, HorizontalListView list) {
        list.scrollTo(items.size() * itemWidth);
    }

    public static void applyImages(List<?> i, int w, HorizontalListView l) { scrollToEnd(i, w, l); }
    public static void bindSelection(List<?> i, int w, HorizontalListView l) { scrollToEnd(i, w, l); }
    public static void fitListWidth(List<?> i, int w, HorizontalListView l) { scrollToEnd(i, w, l); }
    public static void fitWidth(List<?> i, int w, HorizontalListView l) { scrollToEnd(i, w, l); }
    public static void refreshStrip(List<?> i, int w, HorizontalListView l) { scrollToEnd(i, w, l); }
    public static void refreshThumbnails(List<?> i, int w, HorizontalListView l) { scrollToEnd(i, w, l); }
    public static void resizeList(List<?> i, int w, HorizontalListView l) { scrollToEnd(i, w, l); }
    public static void resizeThumbnails(List<?> i, int w, HorizontalListView l) { scrollToEnd(i, w, l); }
    public static void scrollToLast(List<?> i, int w, HorizontalListView l) { scrollToEnd(i, w, l); }
    public static void showItems(List<?> i, int w, HorizontalListView l) { scrollToEnd(i, w, l); }
    public static void updateThumbnails(List<?> i, int w, HorizontalListView l) { scrollToEnd(i, w, l); }
}
