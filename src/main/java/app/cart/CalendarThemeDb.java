/*
 * Keeps a SQLite table of calendar themes and seeds it with two default themes whose asset files
 * are copied to device storage. Callers run open() first, which sets db, then createTable().
 * createTable() creates CAL_THEME_INFO when sqlite_master lacks it, and runs populateDefaults()
 * when the table is new or a shared-preferences flag is unset. getThemesByType() reads rows of one
 * type back as ItemInfo objects.
 */
package app.cart;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.model.ItemInfo;
import app.cydavo.XmlValues;
import app.render.StoragePaths;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class CalendarThemeDb {
	public static class CalendarThemeDbHelper extends SQLiteOpenHelper {
		public CalendarThemeDbHelper(Context context) {
			// Version 2: opening a file built at an older version triggers onUpgrade, which drops
			// the table; onCreate adds nothing, so the table only comes back through
			// createTable().
			super(context, "PUBLOGPHOTO_CAL_THEME", null, 2);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("CalendarThemeDbAdapter", "Upgrading database from version " + oldVersion + " to " + newVersion
					+ ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS CAL_THEME_INFO");
		}
	}

	/**
	 * Copies the asset folders, inserts the two theme rows, then sets ADD_CALENDAR_TEMPLATE, so
	 * the flag is written only after the rows are in. If the table already holds rows, these two
	 * are added again under new autoincrement idx values rather than replacing the old ones.
	 */
	public void populateDefaults() {
		copyAssetDir("calendar/desk/animal/xml", StoragePaths.calendarPath + "desk/sd_app_animal/xml");
		copyAssetDir("calendar/mini/simple/xml", StoragePaths.calendarPath + "mini/mn_app_simple/xml");
		copyAssetDir("calendar/bg", StoragePaths.calendarPath + "bg/");
		copyAssetDir("calendar/icon", StoragePaths.calendarPath + "icon/");

		ContentValues v = new ContentValues();
		v.put("name", "애니멀 패밀리");
		XmlValues.putPair(v, "path", "sd_app_animal", 2, "version");
		v.put("type", "desk");
		db.insert("CAL_THEME_INFO", null, v);

		ContentValues v2 = new ContentValues();
		v2.put("name", "심플 스토리");
		XmlValues.putPair(v2, "path", "mn_app_simple", 2, "version");
		v2.put("type", "mini");
		db.insert("CAL_THEME_INFO", null, v2);

		SharedPreferences pref = context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = pref.edit();
		ed.putBoolean("ADD_CALENDAR_TEMPLATE", true);
		ed.commit();
	}

	public final Context context;
	public SQLiteDatabase db;
	public CalendarThemeDbHelper dbHelper;

	public CalendarThemeDb(Context context) {
		this.context = context;
	}

	/**
	 * Streams one asset to dstFile in 1024-byte chunks through a buffered stream. Any failure,
	 * such as srcFile naming a folder rather than a file, is logged and the method returns without
	 * rethrowing.
	 */
	public final void copyAssetFile(String srcFile, String dstFile) {
		AssetManager assetManager = context.getAssets();

		InputStream in = null;
		OutputStream out = null;
		BufferedOutputStream out2 = null;
		try {
			Log.i("tag", "copyFile() " + srcFile);
			in = assetManager.open(srcFile);
			out = new FileOutputStream(dstFile);
			out2 = new BufferedOutputStream(out);
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out2.write(buffer, 0, read);
			}
			in.close();
			out2.flush();
			out.flush();
		} catch (Exception e) {
			Log.e("tag", "Exception in copyFile() of " + dstFile);
			Log.e("tag", "Exception in copyFile() " + e.toString());
			return;
		}
		try {
			out.close();
		} catch (Exception e) {
		}
		try {
			out2.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Copies each entry directly under srcDir as a single file into dstDir, creating dstDir and
	 * its parents first. Nested folders are not descended into. An IOException from listing is
	 * logged and nothing is copied.
	 */
	public final void copyAssetDir(String srcDir, String dstDir) {
		String fileList[] = null;
		AssetManager assetManager = context.getAssets();
		try {
			Log.i("tag", "copyFileOrDir() " + srcDir);
			fileList = assetManager.list(srcDir);
			String path = dstDir;
			Log.i("tag", "path=" + path);
			File dir = new File(path);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			Log.i("tag", "could not create dir " + path);
			for (int i = 0; i < fileList.length; ++i) {

				copyAssetFile(srcDir + "/" + fileList[i], path + "/" + fileList[i]);
			}
		} catch (IOException e) {
			Log.e("tag", "I/O Exception", e);
		}
	}

	/**
	 * Needs open() first, since it uses db. The sqlite_master lookup does the work onCreate leaves
	 * undone. Seeding runs on a freshly created table, for example after onUpgrade dropped it, and
	 * also when the flag is missing although the table exists.
	 */
	public void createTable() {
		boolean bInit = false;
		Cursor c = db.query(true, "sqlite_master", new String[] { "name" }, "name='CAL_THEME_INFO'", null, null, null,
				null, null);
		if (0 == c.getCount()) {
			db.execSQL(" create table CAL_THEME_INFO (idx integer primary key autoincrement, name char(200), path char(200), type char(200), version integer  )");
			bInit = true;
		}
		c.close();
		{
			SharedPreferences pref = context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
			if (bInit || pref.getBoolean("ADD_CALENDAR_TEMPLATE", false) == false)
				populateDefaults();
		}
	}

	/**
	 * Returns rows whose type equals the argument in ascending idx order, with path stored in
	 * thumbnail and type in category. A row that throws while read is skipped but the cursor still
	 * advances; no match gives an empty list.
	 */
	public ArrayList<ItemInfo> getThemesByType(String type) {
		String where;
		ArrayList<ItemInfo> list = new ArrayList<ItemInfo>();

		where = "type=?";
		Cursor c = db.query("CAL_THEME_INFO", new String[] { "idx", "name",
				"path", "version", "type" }, where, new String[] { String.valueOf(type) }, null, null, " idx asc");

		if (c != null) {
			c.moveToFirst();
			for (int i = 0; i < c.getCount(); i++) {
				try {
					ItemInfo w = new ItemInfo();
					c.getInt(c.getColumnIndex("idx"));
					w.name = c.getString(c.getColumnIndex("name"));
					w.thumbnail = c.getString(c.getColumnIndex("path"));
					w.version = c.getInt(c.getColumnIndex("version"));
					w.category = c.getString(c.getColumnIndex("type"));
					list.add(w);
				} catch (Exception e) {
					e.printStackTrace();
				}
				c.moveToNext();
			}
		}
		return list;
	}

	public CalendarThemeDb open() {
		dbHelper = new CalendarThemeDbHelper(context);
		db = dbHelper.getWritableDatabase();
		return this;
	}
}
