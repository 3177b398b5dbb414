/*
 * Keeps sticker sets in a private SQLite database. STICKER_INFO holds one row per set, and
 * STICKER_ITEM_INFO holds each set's image file names, linked by stikeridx. After open(),
 * createTables makes any missing table and, when one had to be made, seeds seven bundled sets
 * numbered 1 to 7. getStickers returns every set, newest updatedate first, and fills each with its
 * file list through getStickerFiles. saveSticker replaces a set by removing it through
 * deleteSticker and inserting it again.
 */
package app.cart;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import app.model.RecentItem;
import util.ContentValuesHelper;
import app.cydavo.ListUtil;

public class StickerDbAdapter 
{
	public final Context context;	

	public static class StickerDbHelper extends SQLiteOpenHelper
	{
	    private static final String DATABASE_NAME = "PUBLOGPHOTO_STICKER";
	    private static final int DATABASE_VERSION = 1;

	    public StickerDbHelper(Context context)
	    {
	        super(context, DATABASE_NAME, null, DATABASE_VERSION);
	    }

	    @Override
	    public void onCreate(SQLiteDatabase db) 
	    {
	    	
	    }

	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	    {
	        Log.w("DownloadDbAdapter", "Upgrading database from version " + oldVersion + " to "
	                + newVersion + ", which will destroy all old data");
	        // Drops both tables. createTables then sees them missing and rebuilds and reseeds
	        // them.
	        db.execSQL("DROP TABLE IF EXISTS STICKER_INFO");
	        db.execSQL("DROP TABLE IF EXISTS STICKER_ITEM_INFO");
	    }        
	}

	public StickerDbHelper helper;
	public SQLiteDatabase database;

	public StickerDbAdapter(Context ctx) 
	{
		this.context = ctx;
	}

	public StickerDbAdapter open() 
	{
		helper = new StickerDbHelper(context);
		database = helper.getWritableDatabase();
		return this;
	}

	public void createTables()
	{
		// Ends true only when STICKER_INFO and STICKER_ITEM_INFO were both found; creating either
		// table turns seeding on.
		boolean exist	= false;
		
		Cursor cur = database.query(true, "sqlite_master", new String[] {
		"name" }, "name='STICKER_INFO'", null, null, null, null, null);

		if( cur.getCount() > 0 )
		{
			exist	= true;
		}
		else
		{
			String sql = " create table STICKER_INFO (idx integer primary key, name char(200), path char(200), updatedate long, version integer, firstfile char(200), islocal integer default 1 )";
			
			database.execSQL(sql);
		}
		
		cur.close();
		
		cur = database.query(true, "sqlite_master", new String[] {
				"name" }, "name='STICKER_ITEM_INFO'", null, null, null, null, null);
			
		if( cur.getCount() == 0 )
		{
			// idx autoincrements, so file rows keep insertion order, which getStickerFiles returns
			// by sorting on idx ascending.
			String sql = "create table STICKER_ITEM_INFO (idx integer primary key autoincrement,  stikeridx long,  filename char(255) )";
			
			database.execSQL(sql);
			
			// Seeding still runs if only this table was missing. The set rows with idx 1 to 7 then
			// meet existing primary keys, so insert returns -1 for those rows, while their file
			// rows are still added.
			exist	= false;
		}
		
		cur.close();
		
		// Seed the bundled sticker sets unless both tables already existed
		if( exist == false )
		{
			Vector<String>	sublist	= new Vector<String>();
			// Creation time in milliseconds. Each set reads the clock again, so a later set gets
			// an equal or larger updatedate. Under the descending sort in getStickers, later sets
			// come first unless the values tie.
			long today	= (new Date()).getTime();
			
			sublist.add("bear_01.png");	
			sublist.add("bear_02.png");	
			sublist.add("bear_03.png");	
			sublist.add("bear_04.png");	
			sublist.add("bear_05.png");	
			
			ContentValues cv = new ContentValues();
			
			cv.put("idx", 1);
			cv.put("name", "곰돌이");
			cv.put("path", "bear");
			cv.put("updatedate", today);
			cv.put("version", 1);
			// firstfile repeats the first name in the set's list, and every seeded set follows
			// this rule.
			cv.put("firstfile", "bear_01.png");
			cv.put("islocal", 1);
			
			database.insert("STICKER_INFO", null, cv);
			
			for(String s : sublist)
			{
				cv = new ContentValues();
				
				// stikeridx must equal the idx of the set row just inserted, or getStickerFiles
				// will not find these files.
				cv.put("stikeridx", 1);
				cv.put("filename", s);
				
				database.insert("STICKER_ITEM_INFO", null, cv);
			}
			
			// Mini
			
			sublist	= new Vector<String>();
			today	= (new Date()).getTime();
			
			sublist.add("mini_01.png");	
			sublist.add("mini_02.png");	
			sublist.add("mini_03.png");	
			sublist.add("mini_04.png");	
			sublist.add("mini_05.png");	
			
			cv = new ContentValues();
			
			cv.put("idx", 2);
			cv.put("name", "미니");
			cv.put("path", "mini");
			cv.put("updatedate", today);
			cv.put("version", 1);
			cv.put("firstfile", "mini_01.png");
			cv.put("islocal", 1);
			
			database.insert("STICKER_INFO", null, cv);
			
			for(String s : sublist)
			{
				cv = new ContentValues();
				
				cv.put("stikeridx", 2);
				cv.put("filename", s);
				
				database.insert("STICKER_ITEM_INFO", null, cv);
			}
			
			// Handwrite
			
			sublist	= new Vector<String>();
			today	= (new Date()).getTime();
			
			sublist.add("big_text_01_004.png");	
			sublist.add("big_text_02_011.png");	
			sublist.add("big_text_02_017.png");	
			sublist.add("txt_02_155.png");	
			sublist.add("txt_02_159.png");	
			
			cv = new ContentValues();
			
			cv.put("idx", 3);
			cv.put("name", "손글씨");
			cv.put("path", "handwrite");
			cv.put("updatedate", today);
			cv.put("version", 1);
			cv.put("firstfile", "big_text_01_004.png");
			cv.put("islocal", 1);
			
			database.insert("STICKER_INFO", null, cv);
			
			for(String s : sublist)
			{
				cv = new ContentValues();
				
				cv.put("stikeridx", 3);
				cv.put("filename", s);
				
				database.insert("STICKER_ITEM_INFO", null, cv);
			}
			
			// jeju
			
			sublist	= new Vector<String>();
			today	= (new Date()).getTime();
			
			sublist.add("icon_jeju_03.png");	
			sublist.add("icon_jeju_09.png");	
			sublist.add("icon_jeju_11.png");	
			sublist.add("icon_jeju_12.png");	
			sublist.add("icon_jeju_20.png");	
			
			cv = new ContentValues();
			
			cv.put("idx", 4);
			cv.put("name", "제주도여행");
			cv.put("path", "jeju");
			cv.put("updatedate", today);
			cv.put("version", 1);
			cv.put("firstfile", "icon_jeju_03.png");
			cv.put("islocal", 1);
			
			database.insert("STICKER_INFO", null, cv);
			
			for(String s : sublist)
			{
				cv = new ContentValues();
				
				cv.put("stikeridx", 4);
				cv.put("filename", s);
				
				database.insert("STICKER_ITEM_INFO", null, cv);
			}
			
			// text
			
			sublist	= new Vector<String>();
			today	= (new Date()).getTime();
			
			sublist.add("acc_029.png");	
			sublist.add("acc_031.png");	
			sublist.add("acc_036.png");	
			sublist.add("acc_037.png");	
			sublist.add("acc_070.png");	
			sublist.add("acc_071.png");	
			sublist.add("acc_072.png");	
			
			cv = new ContentValues();
			
			cv.put("idx", 5);
			cv.put("name", "텍스트");
			cv.put("path", "text");
			cv.put("updatedate", today);
			cv.put("version", 1);
			cv.put("firstfile", "acc_029.png");
			cv.put("islocal", 1);
			
			database.insert("STICKER_INFO", null, cv);
			
			for(String s : sublist)
			{
				cv = new ContentValues();
				
				cv.put("stikeridx", 5);
				cv.put("filename", s);
				
				database.insert("STICKER_ITEM_INFO", null, cv);
			}
			
			// pattern
			
			sublist	= new Vector<String>();
			today	= (new Date()).getTime();
			
			sublist.add("pattern_01.png");
			sublist.add("pattern_02.png");
			sublist.add("pattern_06.png");
			sublist.add("pattern_10.png");
			sublist.add("pattern_17.png");
			sublist.add("pattern_18..png");
			sublist.add("pattern_22.png");
			sublist.add("pattern_26.png");
			
			cv = new ContentValues();
			
			cv.put("idx", 6);
			cv.put("name", "패턴");
			cv.put("path", "pattern");
			cv.put("updatedate", today);
			cv.put("version", 1);
			cv.put("firstfile", "pattern_01.png");
			cv.put("islocal", 1);
			
			database.insert("STICKER_INFO", null, cv);
			
			for(String s : sublist)
			{
				cv = new ContentValues();
				
				cv.put("stikeridx", 6);
				cv.put("filename", s);
				
				database.insert("STICKER_ITEM_INFO", null, cv);
			}
			
			// The seventh set, idx 7, has the longest list at 15 files. In all, the seed writes 7
			// set rows and 5+5+5+5+7+8+15 = 50 file rows.
			sublist	= new Vector<String>();
			today	= (new Date()).getTime();
			
			sublist.add("fenralix_001.png");
			sublist.add("fenralix_002.png");
			sublist.add("fenralix_003.png");
			sublist.add("fenralix_004.png");
			sublist.add("fenralix_005.png");
			sublist.add("fenralix_006.png");
			sublist.add("fenralix_007.png");
			sublist.add("fenralix_008.png");
			sublist.add("fenralix_009.png");
			sublist.add("fenralix_010.png");
			sublist.add("fenralix_011.png");
			sublist.add("fenralix_012.png");
			sublist.add("fenralix_013.png");
			sublist.add("fenralix_014.png");
			sublist.add("fenralix_015.png");
			
			cv = new ContentValues();
			
			cv.put("idx", 7);
			cv.put("name", "퍼블이");
			cv.put("path", "fenralix");
			cv.put("updatedate", today);
			cv.put("version", 1);
			cv.put("firstfile", "fenralix_001.png");
			cv.put("islocal", 1);
			
			database.insert("STICKER_INFO", null, cv);
			
			for(String s : sublist)
			{
				cv = new ContentValues();
				
				cv.put("stikeridx", 7);
				cv.put("filename", s);
				
				database.insert("STICKER_ITEM_INFO", null, cv);
			}
		}
		
	}

	/**
	 * Reads every set row, newest updatedate first, and runs one extra query per set to attach its
	 * file names, so the cost grows with the number of sets.
	 */
	public ArrayList<RecentItem> getStickers()
	{
		String selection	= "";
		
		ArrayList<RecentItem> mData = new ArrayList<RecentItem>();
		Cursor cur = database.query("STICKER_INFO",
				new String[] { "idx", "name", "path", "updatedate", "version", "firstfile", "islocal" }, 
				selection, null, null, null, " updatedate desc");
		if (cur != null) 
		{
			cur.moveToFirst();
			for (int i = 0; i < cur.getCount(); i++) 
			{
				try
				{
					RecentItem re = new RecentItem();
					
					re.itemId			= cur.getInt(cur.getColumnIndex("idx"));
					re.title			= cur.getString(cur.getColumnIndex("name"));
					re.path				= cur.getString(cur.getColumnIndex("path"));
					re.lastOpened		= cur.getInt(cur.getColumnIndex("updatedate"));
					re.pageCount			= cur.getInt(cur.getColumnIndex("version"));
					re.thumbnail			= cur.getString(cur.getColumnIndex("firstfile"));
					// islocal lands in version and the version column in pageCount; saveSticker
					// writes pageCount back to version.
					re.version			= cur.getInt(cur.getColumnIndex("islocal"));
					// Runs while the outer cursor is still open. A throw here is caught with the
					// rest of the row and drops only this set from the result.
					re.tags	= getStickerFiles(re.itemId);
					
					mData.add(re);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				cur.moveToNext();
			}
			
			cur.close();
		}

		return mData;
	}
	
	/**
	 * Replaces set data.itemId: its old set row and file rows are deleted first, then the set row
	 * and one file row per tag are inserted in list order. No transaction wraps these steps. tags
	 * must not be null, or the loop throws after the set row has already been written.
	 */
	public void saveSticker(RecentItem data)
	{
		deleteSticker(data.itemId);
		
		ContentValues values = new ContentValues();

		values.put("idx",			data.itemId);
		values.put("name", 			data.title);
		// path with updatedate, and firstfile with islocal, are filled through
		// ContentValuesHelper.put rather than direct puts, so that helper decides what those
		// columns receive.
		ContentValuesHelper.put(values, "path", data.path, "updatedate");
		values.put("version", 			data.pageCount);
		ContentValuesHelper.put(values, "firstfile", data.thumbnail, 2, "islocal");

		// Insert it into the database.
		database.insert("STICKER_INFO", null, values);
		
		for(String code : data.tags)
		{
			values = new ContentValues();
			
			values.put("stikeridx", 	data.itemId);
			values.put("filename", 	code);
			
			database.insert("STICKER_ITEM_INFO", null, values);
		}
		
	}
	
	public void deleteSticker(int itemid)
	{
		// itemid is an int, so each concatenated where clause carries only a number. Removing the
		// file rows as well keeps no orphans under the old stikeridx.
		database.delete("STICKER_INFO", "idx=" + itemid, null);
		database.delete("STICKER_ITEM_INFO", "stikeridx=" + itemid, null);
	}
	
	/**
	 * Returns one set's file names in insertion order. An unknown id yields an empty Vector, never
	 * null.
	 */
	public Vector<String> getStickerFiles(int itemid)
	{
		Vector<String> mData = new Vector<String>();
		
		String selection	= ListUtil.concatInt("stikeridx = ", itemid);
		
		Cursor cur = database.query("STICKER_ITEM_INFO",
				new String[] { "filename" }, selection, null, null, null, " idx asc");
		if (cur != null) 
		{
			cur.moveToFirst();
			for (int i = 0; i < cur.getCount(); i++) 
			{
				try
				{
					mData.add(cur.getString(cur.getColumnIndex("filename")));
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				cur.moveToNext();
			}
			
			cur.close();
		}

		return mData;
	}
	
}
