/*
 * Keeps book themes in INSTAGRAMBOOK_THEME_INFO, mapping rows to ThemeInfo objects. saveTheme()
 * replaces any row with the same idx, getThemesByType() lists one type ordered by hot, and close()
 * releases the helper. All of these depend on open() having set db and dbHelper.
 */
package app.cart;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import book.ThemeInfo;

import java.util.ArrayList;

public class InstagramBookDb {
	public static class InstagramBookDbHelper extends SQLiteOpenHelper {

		public InstagramBookDbHelper(Context context) {
			// Version 2: a file at version 1 reaches onUpgrade, which drops the theme table and
			// recreates nothing.
			super(context, "PUBLOGPHOTO_THEME", null, 2);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("InstagramBook", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS INSTAGRAMBOOK_THEME_INFO");
		}
	}

	public InstagramBookDbHelper dbHelper;
	public SQLiteDatabase db;
	public final Context context;

	public InstagramBookDb(Context context) {
		this.context = context;
	}
	
	public void deleteTheme(int idx) {
		String where = "idx='" + idx + "'";
		db.delete("INSTAGRAMBOOK_THEME_INFO", where, null);
	}

	/**
	 * Deletes by id before inserting, so saving the same id twice leaves one row holding the
	 * latest values. order is stored in islocal and columns in status, the same pairing
	 * getThemesByType() reads back.
	 */
	public void saveTheme(ThemeInfo w) {
		deleteTheme(w.id);

		ContentValues v2 = new ContentValues();
		v2.put("idx", w.id);
		v2.put("name", w.name);
		v2.put("path", w.path);
		v2.put("type", w.type);
		v2.put("size", w.size);
		v2.put("version", w.version);
		v2.put("hot", w.hot);
		v2.put("islocal", w.order);
		v2.put("status", w.columns);
		db.insert("INSTAGRAMBOOK_THEME_INFO", null, v2);
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Rows come back in ascending hot order, with size read as a float. type is compared again in
	 * Java after the SQL filter before a row is listed, and a row that throws while read is
	 * skipped.
	 */
	public ArrayList<ThemeInfo> getThemesByType(String type) {
		String where = "type=?";
		ArrayList<ThemeInfo> list = new ArrayList<ThemeInfo>();

		Cursor c = db.query("INSTAGRAMBOOK_THEME_INFO", new String[] { "idx", "name", "path", "type", "size", "version", "hot", "status", "islocal" },
				where, new String[] { String.valueOf(type) }, null, null, " hot asc");

		if (c != null) {
			c.moveToFirst();
			for (int i = 0; i < c.getCount(); i++) {

				try {
					ThemeInfo w = new ThemeInfo();
					w.id = c.getInt(c.getColumnIndex("idx"));
					w.name = c.getString(c.getColumnIndex("name"));
					w.path = c.getString(c.getColumnIndex("path"));
					w.type = c.getString(c.getColumnIndex("type"));
					w.version = c.getInt(c.getColumnIndex("version"));
					w.size = c.getFloat(c.getColumnIndex("size"));
					w.hot = c.getInt(c.getColumnIndex("hot"));
					w.order = c.getInt(c.getColumnIndex("islocal"));
					w.columns = c.getInt(c.getColumnIndex("status"));
					if (type.equals(w.type))
						list.add(w);
				} catch (Exception e) {
					e.printStackTrace();
				}
				c.moveToNext();
			}
		}
		return list;
	}

	public InstagramBookDb open() {
		dbHelper = new InstagramBookDbHelper(context);
		db = dbHelper.getWritableDatabase();
		return this;
	}

}
