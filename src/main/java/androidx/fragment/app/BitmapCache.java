/*
 * Delegates to RowsAndBitmaps.clearRows, which deletes the matching rows right away and returns an
 * empty ContentValues for the replacement row.
 */
package androidx.fragment.app;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/** Deletes the table's rows that match where, and gives fresh values for the new row. */
public class BitmapCache {
    public static ContentValues deleteAndCreateValues(SQLiteDatabase db, String table, String where, String[] args) {
        return RowsAndBitmaps.clearRows(db, table, where, args);
    }
}
