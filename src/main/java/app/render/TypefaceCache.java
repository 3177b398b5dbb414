/*
 * A process-wide map from string keys to Typeface objects. Hashtable synchronizes each individual
 * call.
 */
package app.render;

import android.graphics.Typeface;

import java.util.Hashtable;

public class TypefaceCache {
    public static final Hashtable<String, Typeface> typefaces = new Hashtable<>();
}
