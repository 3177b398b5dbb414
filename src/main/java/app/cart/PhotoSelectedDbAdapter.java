/*
 * Saves and restores a per-kind list of selected photo entries in a private SQLite database with
 * two tables: PHOTOSELECT_INFO holds one marker row per kind, and PHOTOSELECT_ID_INFO holds the
 * entries. saveSelection first calls deleteSelection so that a kind's earlier rows are replaced,
 * then writes the marker and one row per Bookmark. getSelection reads the entries back with the
 * same field mapping. open() must run first, since every method uses the database field it sets.
 */
package app.cart;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import app.model.BookmarkStore;
import app.cydavo.ListUtil;

public class PhotoSelectedDbAdapter 
{

	public final Context context;	

	public static class PhotoSelectedDbHelper extends SQLiteOpenHelper
	{
	    private static final String DATABASE_NAME = "PUBLOGPHOTO_PHOTO";
	    private static final int DATABASE_VERSION = 1;

	    public PhotoSelectedDbHelper(Context context)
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
	        Log.w("PhotoSelectedDbAdapter", "Upgrading database from version " + oldVersion + " to "
	                + newVersion + ", which will destroy all old data");
	        db.execSQL("DROP TABLE IF EXISTS PHOTOSELECT_INFO");
	        db.execSQL("DROP TABLE IF EXISTS PHOTOSELECT_ID_INFO");
	    }        
	}

	public PhotoSelectedDbHelper helper;
	public SQLiteDatabase database;

	public PhotoSelectedDbAdapter(Context ctx) 
	{
		this.context = ctx;
	}

	public PhotoSelectedDbAdapter open() 
	{
		helper = new PhotoSelectedDbHelper(context);
		database = helper.getWritableDatabase();
		return this;
	}

	public void deleteSelection(int kind)
	{
		// kind is an int, so the concatenated where clause holds only a number. Both tables are
		// cleared for that kind.
		database.delete("PHOTOSELECT_INFO", "type=" + kind, null);
		database.delete("PHOTOSELECT_ID_INFO", "product_type=" + kind, null);
	}
	
	public void saveSelection(ArrayList<BookmarkStore.Bookmark> items, int kind)
	{
		// Clearing first makes a save replace the kind's whole selection. No transaction wraps the
		// steps, so an insert that fails partway leaves only part of the set stored.
		deleteSelection(kind);
		
		ContentValues values	= new ContentValues();
		values.put("type", kind);
		database.insert("PHOTOSELECT_INFO", null, values);
		
		for(BookmarkStore.Bookmark data : items)
		{
			values	= new ContentValues();
			values.put("product_type", kind);
			// In this table, type holds the bookmark's page, while the kind goes in product_type.
			values.put("type", data.page);
			values.put("thumbids", data.bookId);
			// flagged is a boolean, which Android stores as 1 or 0; getSelection turns any value
			// above 0 back into true.
			values.put("islow", data.flagged);
			values.put("pageno", data.positionX);
			values.put("imageno", data.positionY);
			database.insert("PHOTOSELECT_ID_INFO", null, values);
		}
	}
	
	public ArrayList<BookmarkStore.Bookmark> getSelection(int kind)
	{
		// The filter is built from the product_type prefix and kind. No orderBy is given, so rows
		// come back in no declared order.
		String selection	= ListUtil.concatInt("product_type = ", kind);
		
		ArrayList<BookmarkStore.Bookmark> mData = new ArrayList<BookmarkStore.Bookmark>();
		Cursor cur = database.query("PHOTOSELECT_ID_INFO",
				new String[] { "type", "thumbids", "islow", "pageno", "imageno"}, 
				selection, null, null, null, null);
		if (cur != null) 
		{
			cur.moveToFirst();
			for (int i = 0; i < cur.getCount(); i++) 
			{
				try
				{
					BookmarkStore.Bookmark re = new BookmarkStore.Bookmark();
					
					re.page		= cur.getInt(cur.getColumnIndex("type"));
					// bookId is read with getLong, so ids beyond the int range survive the round
					// trip.
					re.bookId		= cur.getLong(cur.getColumnIndex("thumbids"));
					re.flagged		= cur.getInt(cur.getColumnIndex("islow")) > 0;
					re.positionX		= cur.getInt(cur.getColumnIndex("pageno"));
					re.positionY		= cur.getInt(cur.getColumnIndex("imageno"));
					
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
	
}
