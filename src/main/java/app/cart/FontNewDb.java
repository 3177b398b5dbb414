/*
 * Stores font entries in FONT_NEW_INFO inside a separate SQLite file, mapping each row to and from
 * a Settings object. saveFont() replaces the row sharing an idcode, and getFonts() reads all rows
 * back. Both use db, which open() sets.
 */
package app.cart;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.model.Settings;

import java.util.ArrayList;

public class FontNewDb {
	public static class FontNewDbHelper extends SQLiteOpenHelper {
		public FontNewDbHelper(Context context) {
			super(context, "PUBLOGPHOTO_FONT_NEW", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("FontDbNewAdapter", "Upgrading database from version " + oldVersion + " to " + newVersion
					+ ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS FONT_NEW_INFO");
		}
	}

	public FontNewDbHelper dbHelper;
	public SQLiteDatabase db;
	public final Context context;

	public FontNewDb(Context context) {
		this.context = context;
	}

	/**
	 * Reads all rows with no ordering, so the order is whatever SQLite yields. code goes to theme,
	 * idcode to name, name to path, font_file to language, img_file to region, usefull to
	 * orientation, version to mode and islocal to quality.
	 */
	public ArrayList<Settings> getFonts() {
		String where = "";
		ArrayList<Settings> list = new ArrayList<Settings>();

		Cursor c = db.query("FONT_NEW_INFO", new String[] { "code", "idcode", "name", "version", "usefull",
				"font_file", "img_file", "islocal" }, where, null, null, null, null);

		if (c != null) {
			c.moveToFirst();
			for (int i = 0; i < c.getCount(); i++) {
				try {
					Settings w = new Settings();
					w.path = c.getString(c.getColumnIndex("name"));
					w.theme = c.getString(c.getColumnIndex("code"));
					w.name = c.getString(c.getColumnIndex("idcode"));
					w.language = c.getString(c.getColumnIndex("font_file"));
					w.region = c.getString(c.getColumnIndex("img_file"));
					w.orientation = c.getInt(c.getColumnIndex("usefull"));
					w.mode = c.getInt(c.getColumnIndex("version"));
					w.quality = c.getInt(c.getColumnIndex("islocal"));

					list.add(w);
				} catch (Exception e) {
					e.printStackTrace();
				}
				c.moveToNext();
			}
			c.close();
		}

		return list;
	}

	/**
	 * Works as an upsert keyed on idcode, taken from w.name: rows with that idcode are deleted,
	 * then one row is inserted using the same mapping getFonts() reads back. A failing delete is
	 * only printed, and the insert still runs.
	 */
	public void saveFont(Settings w) {
		String idcode = w.name;

		try {
			String where = "idcode=?";
			db.delete("FONT_NEW_INFO", where, new String[] { String.valueOf(idcode) });
		} catch (Exception e) {
			e.printStackTrace();
		}

		ContentValues v2 = new ContentValues();
		v2.put("code", w.theme);
		v2.put("idcode", w.name);
		v2.put("name", w.path);
		v2.put("font_file", w.language);
		v2.put("img_file", w.region);

		v2.put("version", w.mode);
		v2.put("usefull", w.orientation);
		v2.put("islocal", w.quality);

		db.insert("FONT_NEW_INFO", null, v2);
	}

	public FontNewDb open() {
		dbHelper = new FontNewDbHelper(context);
		db = dbHelper.getWritableDatabase();
		return this;
	}

}
