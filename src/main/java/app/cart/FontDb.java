/*
 * Manages a font table in its own SQLite file. open() creates the helper and sets db,
 * createTable() creates FONT_INFO and seeds two bundled fonts on first creation, and getFonts()
 * reads the rows back as Settings objects. Both createTable() and getFonts() use db, so open()
 * must come first.
 */
package app.cart;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.model.Settings;
import app.network.ColorProfileUtil;

import java.util.ArrayList;
import java.util.Date;

public class FontDb {
	public static class FontDbHelper extends SQLiteOpenHelper {
		public FontDbHelper(Context context) {
			// Version 1; on a version change onUpgrade only drops FONT_INFO, and createTable() is
			// what rebuilds and reseeds it.
			super(context, "PUBLOGPHOTO_FONT", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("FontDbAdapter", "Upgrading database from version " + oldVersion + " to " + newVersion
					+ ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS FONT_INFO");
		}
	}

	public FontDbHelper dbHelper;
	public SQLiteDatabase db;
	public final Context context;

	public FontDb(Context context) {
		this.context = context;
	}

	public void createTable() {
		boolean bInit = false;
		Cursor c = db.query(true, "sqlite_master", new String[] { "name" }, "name='FONT_INFO'", null, null, null, null,
				null);
		if (0 == c.getCount()) {
			db.execSQL(" create table FONT_INFO (idx integer primary key, name char(200), path char(200), updatedate long, version integer, islocal integer default 1 )");
			bInit = true;
		}
		c.close();

		// Seeds two fonts only when the table was just created. The first insert's return value
		// becomes the second row's updatedate, so the two rows depend on what
		// ColorProfileUtil.insertAndGetTime returns.
		if (bInit) {
			Date d = new Date();
			ContentValues v = new ContentValues();
			v.put("idx", 2);
			v.put("name", "Arial");
			v.put("path", "arial");
			long dt = d.getTime();
			v.put("updatedate", dt);
			v.put("version", 1);
			v.put("islocal", 1);
			dt = ColorProfileUtil.insertAndGetTime(db, "FONT_INFO", null, v);

			ContentValues v2 = new ContentValues();
			v2.put("idx", 1);
			v2.put("name", "나눔고딕");
			v2.put("path", "nanumgothic");
			v2.put("updatedate", dt);
			v2.put("version", 1);
			v2.put("islocal", 1);
			db.insert("FONT_INFO", null, v2);
		}
	}

	/**
	 * Reads every row, highest updatedate first, copying name into path, path into author, version
	 * into mode and islocal into quality. The empty where string applies no filter, and a row
	 * whose read throws is skipped.
	 */
	public ArrayList<Settings> getFonts() {
		String where = "";
		ArrayList<Settings> list = new ArrayList<Settings>();

		Cursor c = db.query("FONT_INFO", new String[]{"idx", "name", "path", "updatedate", "version", "islocal"}, where,
				null, null, null, " updatedate desc");

		if (c != null) {
			c.moveToFirst();
			for (int i = 0; i < c.getCount(); i++) {
				try {
					Settings w = new Settings();
					w.version = c.getInt(c.getColumnIndex("idx"));
					// The row with idx 3 is left out. The cursor is moved here because continue
					// bypasses the moveToNext at the bottom of the loop, which would otherwise
					// leave the cursor on this row.
					if (w.version == 3) {
						c.moveToNext();
						continue;
					}
					w.path = c.getString(c.getColumnIndex("name"));
					w.author = c.getString(c.getColumnIndex("path"));
					w.updatedAt = c.getInt(c.getColumnIndex("updatedate"));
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

	public FontDb open() {
		dbHelper = new FontDbHelper(context);
		db = dbHelper.getWritableDatabase();
		return this;
	}

}
