/*
 * Two identical static factories; each call returns a new, empty, mutable ArrayList.
 */
package com.google.firebase;

import java.util.ArrayList;

/** New empty lists. */
public class ListFactory {
    public static <T> ArrayList<T> newArrayList() {
        return new ArrayList<T>();
    }

    public static <T> ArrayList<T> newList() {
        return new ArrayList<T>();
    }
}
