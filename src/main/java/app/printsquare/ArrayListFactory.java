/*
 * Hands out new, empty ArrayLists. The Context arguments are never read, and every call returns a
 * separate list.
 */
package app.printsquare;

import android.content.Context;

import java.util.ArrayList;

/** New empty lists for the catalog loaders to fill. */
public class ArrayListFactory<T> {
    /**
     * Each instance has its own list.
     */
    public final ArrayList<T> items = new ArrayList<T>();

    public ArrayListFactory(Context context) {
    }

    public static <T> ArrayList<T> create(Context context) {
        return new ArrayList<T>();
    }

    public static <T> ArrayList<T> createList(Context context) {
        return new ArrayList<T>();
    }

    public static <T> ArrayList<T> newList(Context context) {
        return new ArrayList<T>();
    }
}
