/*
 * Holds photo frames in FRAME_INFO within its own SQLite file and seeds ten bundled 4x6 frames the
 * first time the table is created. open() sets db, and createTable() checks sqlite_master, creates
 * the table and seeds it. getFrames() then reads rows back as ProjectInfo objects, ordered by
 * updatedate.
 */
package app.cart;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.model.ProjectInfo;
import app.network.ColorProfileUtil;

import java.util.ArrayList;
import java.util.Date;

public class FrameDb {
	public static class FrameDbHelper extends SQLiteOpenHelper {
		public FrameDbHelper(Context context) {
			// Version 1; onUpgrade drops FRAME_INFO and onCreate builds nothing, so createTable()
			// is what recreates and reseeds the table.
			super(context, "PUBLOGPHOTO_PHOTOFRAME", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("PhotoFrameDbAdapter", "Upgrading database from version " + oldVersion + " to " + newVersion
					+ ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS FRAME_INFO");
		}
	}

	public FrameDbHelper dbHelper;
	public SQLiteDatabase db;
	public final Context context;

	public FrameDb(Context context) {
		this.context = context;
	}

	/**
	 * Requires open() first. Seeding runs only when this call created the table, so calling it
	 * again on an existing table inserts nothing.
	 */
	public void createTable() {
		boolean bInit = false;
		Cursor c = db.query(true, "sqlite_master", new String[] { "name" }, "name='FRAME_INFO'", null, null, null, null,
				null);
		if (0 == c.getCount()) {
			// idx is a plain integer primary key without autoincrement, so SQLite rejects a second
			// row carrying an idx that is already present.
			db.execSQL(" create table FRAME_INFO (idx integer primary key, name char(200), updatedate long, version integer, islocal integer default 1 )");
			bInit = true;
		}
		c.close();

		if (bInit == false)
			return;

		// The current time in milliseconds is the starting updatedate and is used directly only
		// for the first row, idx 33.
		Date d = new Date();
		long dt = d.getTime();

		ContentValues v = new ContentValues();
		// idx values are given explicitly: the ten seeds use 33, 24, 23, 15, 10, 7, 6, 4, 2 and 1,
		// each paired with a name holding the matching number.
		v.put("idx", 33);
		v.put("name", "4x6_frame_33");
		v.put("updatedate", dt);
		v.put("version", 1);
		v.put("islocal", 1);
		// Each insert's return value is carried into the next row's updatedate, so the seeded
		// dates form a chain whose values depend on ColorProfileUtil.insertAndGetTime. getFrames() sorts by
		// updatedate descending, so this chain decides the display order.
		dt = ColorProfileUtil.insertAndGetTime(db, "FRAME_INFO", null, v);

		ContentValues v24 = new ContentValues();
		v24.put("idx", 24);
		v24.put("name", "4x6_frame_24");
		v24.put("updatedate", dt);
		v24.put("version", 1);
		v24.put("islocal", 1);
		dt = ColorProfileUtil.insertAndGetTime(db, "FRAME_INFO", null, v24);

		ContentValues v23 = new ContentValues();
		v23.put("idx", 23);
		v23.put("name", "4x6_frame_23");
		v23.put("updatedate", dt);
		v23.put("version", 1);
		v23.put("islocal", 1);
		dt = ColorProfileUtil.insertAndGetTime(db, "FRAME_INFO", null, v23);

		ContentValues v15 = new ContentValues();
		v15.put("idx", 15);
		v15.put("name", "4x6_frame_15");
		v15.put("updatedate", dt);
		v15.put("version", 1);
		v15.put("islocal", 1);
		dt = ColorProfileUtil.insertAndGetTime(db, "FRAME_INFO", null, v15);

		ContentValues v10 = new ContentValues();
		v10.put("idx", 10);
		v10.put("name", "4x6_frame_10");
		v10.put("updatedate", dt);
		v10.put("version", 1);
		v10.put("islocal", 1);
		dt = ColorProfileUtil.insertAndGetTime(db, "FRAME_INFO", null, v10);

		ContentValues v7 = new ContentValues();
		v7.put("idx", 7);
		v7.put("name", "4x6_frame_07");
		v7.put("updatedate", dt);
		v7.put("version", 1);
		v7.put("islocal", 1);
		dt = ColorProfileUtil.insertAndGetTime(db, "FRAME_INFO", null, v7);

		ContentValues v6 = new ContentValues();
		v6.put("idx", 6);
		v6.put("name", "4x6_frame_06");
		v6.put("updatedate", dt);
		v6.put("version", 1);
		v6.put("islocal", 1);
		dt = ColorProfileUtil.insertAndGetTime(db, "FRAME_INFO", null, v6);

		ContentValues v4 = new ContentValues();
		v4.put("idx", 4);
		v4.put("name", "4x6_frame_04");
		v4.put("updatedate", dt);
		v4.put("version", 1);
		v4.put("islocal", 1);
		dt = ColorProfileUtil.insertAndGetTime(db, "FRAME_INFO", null, v4);

		ContentValues v2 = new ContentValues();
		v2.put("idx", 2);
		v2.put("name", "4x6_frame_02");
		v2.put("updatedate", dt);
		v2.put("version", 1);
		v2.put("islocal", 1);
		dt = ColorProfileUtil.insertAndGetTime(db, "FRAME_INFO", null, v2);

		ContentValues v1 = new ContentValues();
		v1.put("idx", 1);
		v1.put("name", "4x6_frame_01");
		v1.put("updatedate", dt);
		v1.put("version", 1);
		v1.put("islocal", 1);
		// The last seed uses a plain insert, so no time is carried past idx 1.
		db.insert("FRAME_INFO", null, v1);

	}

	/**
	 * Returns every row with idx in version, name in title, updatedate in lastModified, version in
	 * pageCount and islocal in scale. A row that throws while read is skipped and the cursor still
	 * advances; an empty table yields an empty list.
	 */
	public ArrayList<ProjectInfo> getFrames() {
		String where = "";
		ArrayList<ProjectInfo> list = new ArrayList<ProjectInfo>();

		Cursor c = db.query("FRAME_INFO", new String[] { "idx", "name", "updatedate", "version", "islocal" }, where, null,
				null, null, " updatedate desc");
		if (c != null) {
			c.moveToFirst();
			for (int i = 0; i < c.getCount(); i++) {
				try {
					ProjectInfo w = new ProjectInfo();
					w.version = c.getInt(c.getColumnIndex("idx"));
					w.title = c.getString(c.getColumnIndex("name"));
					w.lastModified = c.getInt(c.getColumnIndex("updatedate"));
					w.pageCount = c.getInt(c.getColumnIndex("version"));
					w.scale = c.getInt(c.getColumnIndex("islocal"));
					list.add(w);
				} catch (Exception e) {
					e.printStackTrace();
				}
				c.moveToNext();
			}
		}
		return list;
	}

	public FrameDb open() {
		dbHelper = new FrameDbHelper(context);
		db = dbHelper.getWritableDatabase();
		return this;
	}
}
