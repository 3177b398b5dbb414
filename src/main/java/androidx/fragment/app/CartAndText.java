/*
 * Static helpers used while filling cart rows and while building strings and paths.
 */
package androidx.fragment.app;

import android.content.ContentValues;
import android.content.Context;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import app.cart.CartStore;

/** Short shared helpers: cart rows, strings from their parts, the cart database, placeholders. */
public class CartAndText {

    /** Puts value under key and hands back the list's element at index (the next photo to store). */
    public static Object putAndGet(int value, ContentValues values, String key, ArrayList<?> list, int index) {
        values.put(key, value);
        // The put runs before the get, so an out-of-range index throws after values already holds
        // the key.
        return list.get(index);
    }

    public static String concat(String a, String b, String c, String d) {
        return a + b + c + d;
    }

    public static String append(StringBuilder sb, String a, String b) {
        // Returns the whole builder text, including anything it held before.
        return sb.append(a).append(b).toString();
    }

    /** Adds the item to the list and starts a builder for the next path. */
    public static <T> StringBuilder addAndNewBuilder(ArrayList<T> list, T item) {
        list.add(item);
        // The returned builder is empty; the list holds the caller's item reference.
        return new StringBuilder();
    }

    /** The cart database, opened. */
    public static CartStore openCartStore(Context context) {
        // Builds a new CartStore on each call and opens it; nothing is cached here.
        return new CartStore(context).open();
    }

    public static void setDrawable(Context context, int resId, ImageView view) {
        // ContextCompat resolves the drawable for the context's theme across API levels.
        view.setImageDrawable(ContextCompat.getDrawable(context, resId));
    }
}
