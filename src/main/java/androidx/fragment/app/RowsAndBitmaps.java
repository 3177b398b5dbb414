/*
 * Static helpers for database rows, bitmaps read from files, and formatted labels.
 */
package androidx.fragment.app;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** Short shared helpers: clearing rows before they are written again, file bitmaps, number labels. */
public class RowsAndBitmaps {

    /** Deletes the table's rows that match where, and gives fresh values for the new row. */
    public static ContentValues clearRows(SQLiteDatabase db, String table, String where, String[] args) {
        // The rows are removed before the caller fills and inserts the returned values; a null
        // where deletes every row in the table.
        db.delete(table, where, args);
        return new ContentValues();
    }

    /** The bitmap of folder + file (null when it cannot be read). */
    public static Bitmap decodeFile(StringBuilder sb, String folder, String file) {
        // folder and file are joined with no separator added, so folder supplies any trailing
        // slash.
        return BitmapFactory.decodeFile(sb.append(folder).append(file).toString());
    }

    /** The formatted value, then the suffix, after what the builder holds. */
    public static String appendFormatted(String format, Object[] args, StringBuilder sb, String suffix) {
        // String.format uses the default locale; for example, "%d" with {3} and suffix "x" appends
        // "3x" after the builder's text.
        return sb.append(String.format(format, args)).append(suffix).toString();
    }
}
