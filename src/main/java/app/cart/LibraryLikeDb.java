/*
 * Opens the LIBRARY_LIKE database at version 1; onCreate builds no table, and on a version change
 * onUpgrade drops LIBRARY_LIKE without recreating it.
 */
package app.cart;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class LibraryLikeDb extends SQLiteOpenHelper {

	public LibraryLikeDb(Context context) {
		super(context, "PUBLOGPHOTO_LIBRARYLIKE", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w("PhotoFrameDbAdapter", "Upgrading database from version " + oldVersion + " to " + newVersion
				+ ", which will destroy all old data");
		db.execSQL("DROP TABLE IF EXISTS LIBRARY_LIKE");
	}
}
