/*
 * Static helpers: small lookups that map codes 1 to 3 to fixed numbers and a ratio calculation.
 * The rest are one-liners that insert a row and step a cursor, wrap one long in ContentValues, tag
 * a view, join strings and set an XML attribute's text.
 */
package app.network;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import org.w3c.dom.Node;

public final class MiscUtils {
    /**
     * Maps 1 to 3, 2 to 1 and 3 to 2; any other code throws a NullPointerException.
     */
    public static int toRotationIndex(int i) {
        if (i == 1) {
            return 3;
        }
        if (i == 2) {
            return 1;
        }
        if (i == 3) {
            return 2;
        }
        throw null;
    }

    /**
     * Codes 1 and 2 give 96 and 384, and code 3 gives -1. The Large variant below differs only in
     * giving 512 for code 2, and both throw a NullPointerException for other codes.
     */
    public static int toDensityDpi(int i) {
        if (i == 1) {
            return 96;
        }
        if (i == 2) {
            return 384;
        }
        if (i == 3) {
            return -1;
        }
        throw null;
    }

    public static int toDensityDpiLarge(int i) {
        if (i == 1) {
            return 96;
        }
        if (i == 2) {
            return 512;
        }
        if (i == 3) {
            return -1;
        }
        throw null;
    }

    public static float scaleRatio(float f, float f2, float f3, float f4) {
        // Works left to right: 10, 4, 3, 2 gives 10 / 4 = 2.5, times 3 = 7.5, over 2 = 3.75. A
        // zero divisor yields infinity or NaN instead of throwing.
        return (f / f2) * f3 / f4;
    }

    public static int insertAndAdvance(SQLiteDatabase sQLiteDatabase, String str, String str2, ContentValues contentValues, Cursor cursor, int i, int i2) {
        sQLiteDatabase.insert(str, str2, contentValues);
        cursor.moveToNext();
        // Returns the sum of the two ints whatever the insert or the cursor move did.
        return i2 + i;
    }

    public static ContentValues buildSingleValue(String str, Long l) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(str, l);
        return contentValues;
    }

    public static View tagAndFindView(int i, View view, View view2, int i2) {
        view.setTag(Integer.valueOf(i));
        // The tag goes on the first view while the lookup searches the second, so the two can be
        // different views.
        return view2.findViewById(i2);
    }

    public static String joinThree(String str, String str2, String str3) {
        return str + str2 + str3;
    }

    public static void setAttributeText(Node node, String str, String str2) {
        // Throws NullPointerException when the node has no attribute map or no attribute with that
        // name.
        node.getAttributes().getNamedItem(str).setTextContent(str2);
    }
}
