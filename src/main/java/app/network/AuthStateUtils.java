/*
 * Static helpers with no shared state, so they can be called in any order. Most pair a
 * ContentValues write, a database insert or a log call with starting a fresh StringBuilder or
 * reading a cursor value. The rest are a parity test, a one-character comparison and a label
 * lookup for an authentication state code.
 */
package app.network;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.Cursor;
import android.util.Log;

public final class AuthStateUtils {
    /**
     * Tests only the lowest bit, so 4 gives true, 7 gives false, and negative even values such as
     * -2 also give true.
     */
    public static boolean isEvenFlag(int i) {
        return (i & 1) == 0;
    }

    /**
     * The put and the read are independent: the value is stored under key str, while the returned
     * float comes from the cursor's current row, column str2.
     */
    public static Float putAndReadFloat(ContentValues contentValues, String str, Float f, Cursor cursor, String str2) {
        contentValues.put(str, f);
        return Float.valueOf(cursor.getFloat(cursor.getColumnIndex(str2)));
    }

    public static StringBuilder putStringAndBuild(ContentValues contentValues, String str, String str2, String str3) {
        contentValues.put(str, str2);
        return new StringBuilder().append(str3);
    }

    /** Inserts the row, then starts a builder with the given text (the next where clause). */
    public static StringBuilder saveRowAndStartWhere(SQLiteDatabase db, String table, String nullColumnHack, ContentValues values, String str) {
        db.insert(table, nullColumnHack, values);
        return new StringBuilder().append(str);
    }

    /**
     * Appends f and logs the whole builder at error level, then returns a new builder seeded with
     * str2 rather than the logged one.
     */
    public static StringBuilder appendAndLogFloat(StringBuilder sb, float f, String str, String str2) {
        sb.append(f);
        Log.e(str, sb.toString());
        return new StringBuilder().append(str2);
    }

    /**
     * Compares one character with the whole string, so a str longer than one character never
     * matches; an index outside the sequence throws.
     */
    public static boolean charAtEquals(CharSequence charSequence, int i, String str) {
        return Character.toString(charSequence.charAt(i)).equals(str);
    }

    public static String authStateName(int i) {
        // Codes 1 to 6 map to fixed labels; any other code, including 0, returns the text "null",
        // not a null reference.
        return i == 1 ? "UNINITIATED" : i == 2 ? "CHALLENGE_RECEIVED" : i == 3 ? "MSG_TYPE1_GENERATED" : i == 4 ? "MSG_TYPE2_RECEVIED" : i == 5 ? "MSG_TYPE3_GENERATED" : i == 6 ? "FAILED" : "null";
    }
}
