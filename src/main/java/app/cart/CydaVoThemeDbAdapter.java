/*
 * Stores theme records in the CYDAVO_THEME_INFO table of a private SQLite database and maps each
 * row to and from a ReaderSettings object. A caller opens the adapter, which builds the helper and
 * a writable handle. It then runs ensureTable so the table exists and has every column the queries
 * name. getTheme and getThemes read rows through the shared database field, and saveTheme writes
 * one row keyed by idx. The column-to-field pairings are spread over these three methods, so a
 * change to one mapping has to be carried into the others.
 */
package app.cart;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.fragment.app.RowsAndBitmaps;

import java.util.ArrayList;

import app.model.ReaderSettings;
import app.cydavo.ValueUtil;
import app.render.PageRenderer;

/**
 * Thin wrapper over one SQLite file holding the CYDAVO_THEME_INFO table. Call open() before any
 * query and ensureTable() before the first read or write, since the helper never creates the table
 * itself.
 */
public class CydaVoThemeDbAdapter 
{
	/**
	 * Kept only so open() can build the helper later; the constructor does no database work.
	 */
	public final Context context;	

	public static class ThemeDbHelper extends SQLiteOpenHelper
	{
	    private static final String DATABASE_NAME = "PUBLOGPHOTO_THEME";
	    /**
	     * Version 2: a file already stored at version 1 goes through onUpgrade on the next open()
	     * and loses its theme rows.
	     */
	    private static final int DATABASE_VERSION = 2;

	    public ThemeDbHelper(Context context)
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
	        Log.w("CydaVoThemeDbAdapter", "Upgrading database from version " + oldVersion + " to "
	                + newVersion + ", which will destroy all old data");
	        // Only drops the table. ensureTable then finds no sqlite_master entry and recreates it
	        // with the full current schema.
	        db.execSQL("DROP TABLE IF EXISTS CYDAVO_THEME_INFO");
	    }        
	}

	/**
	 * Both stay null until open(); close() uses helper, and ensureTable, getTheme, getThemes and
	 * saveTheme use database.
	 */
	public ThemeDbHelper helper;
	public SQLiteDatabase database;

	public CydaVoThemeDbAdapter(Context ctx) 
	{
		this.context = ctx;
	}

	public CydaVoThemeDbAdapter open() 
	{
		helper = new ThemeDbHelper(context);
		// Can run the helper's onCreate or onUpgrade before it returns, so call ensureTable after
		// this.
		database = helper.getWritableDatabase();
		return this;
	}

	public void close() 
	{
		// Closing the helper also closes the handle held in database, so the adapter must be
		// opened again before any further query.
		helper.close();
	}

	public void ensureTable()
	{
		// Looks the table up in sqlite_master. A count of zero means it was never made or
		// onUpgrade dropped it.
		Cursor cur = database.query(true, "sqlite_master", new String[] {
		"name" }, "name='CYDAVO_THEME_INFO'", null, null, null, null, null);

		if( cur.getCount() == 0 )
		{
			// A fresh table gets every column at once, so the checks in the else branch only
			// matter for files made with an older schema.
			String sql = " create table CYDAVO_THEME_INFO (idx integer primary key, name char(200), path char(200), code char(200), type char(200), cover char(200), version integer, theme_version integer, config_version integer, hot integer, page integer, ic_type integer, status integer default 0, islocal integer default 0 )";
			
			database.execSQL(sql);
		}
		else
		{
			Log.d("TEST", "No Empty Theme Table.");
			
			// 필드 있는지 확인
			boolean exist		= PageRenderer.columnExists(database, "CYDAVO_THEME_INFO", "ic_type");
			Log.d("TEST", "exist=" + exist);
			
			if( !exist )
			{
				// An older table that lacks ic_type, theme_version or config_version gains each
				// missing one with default 0, so existing rows read 0 there. The three checks are
				// independent: a table missing only config_version gets just that column.
				PageRenderer.addColumn(database, "CYDAVO_THEME_INFO", "ic_type", " integer DEFAULT 0");
			}
			
			exist	= PageRenderer.columnExists(database, "CYDAVO_THEME_INFO", "theme_version");
			Log.d("TEST", "exist=" + exist);
			
			if( !exist )
			{
				PageRenderer.addColumn(database, "CYDAVO_THEME_INFO", "theme_version", " integer DEFAULT 0");
			}
			
			exist	= PageRenderer.columnExists(database, "CYDAVO_THEME_INFO", "config_version");
			Log.d("TEST", "exist=" + exist);
			
			if( !exist )
			{
				PageRenderer.addColumn(database, "CYDAVO_THEME_INFO", "config_version", " integer DEFAULT 0");
			}
		}
		
		// Closed after either branch, since the query is needed only for its row count.
		cur.close();
	}
	
	/**
	 * Returns the theme whose idx equals itemid. idx is the primary key, so at most one row
	 * matches. When none does, the caller gets a new ReaderSettings with its default values rather
	 * than null. Unlike getThemes, this method does not copy theme_version and config_version into
	 * the result, so lineSpacing and margin keep their defaults.
	 */
	public ReaderSettings getTheme(int itemid)
	{
		String selection	= ValueUtil.concatWithNumber("idx='", itemid, "'");
		
		ReaderSettings mData = new ReaderSettings();
		Cursor cur = database.query("CYDAVO_THEME_INFO",
				new String[] { "idx", "name", "path", "code", "type", "cover", "version", "theme_version", "config_version", "hot", "page", "ic_type", "status", "islocal" }, 
				selection, null, null, null, " hot asc");
		if (cur != null) 
		{
			cur.moveToFirst();
			for (int i = 0; i < cur.getCount(); i++) 
			{
				try
				{
					ReaderSettings re = new ReaderSettings();
					
					re.layoutMode			= cur.getInt(cur.getColumnIndex("idx"));
					re.theme			= cur.getString(cur.getColumnIndex("name"));
					re.fontName			= cur.getString(cur.getColumnIndex("path"));
					re.language			= cur.getString(cur.getColumnIndex("code"));
					re.encoding			= cur.getString(cur.getColumnIndex("type"));
					re.lastBookPath		= cur.getString(cur.getColumnIndex("cover"));
					re.fontSize		= cur.getInt(cur.getColumnIndex("version"));
					re.brightness		= cur.getInt(cur.getColumnIndex("hot"));
					re.zoomLevel		= cur.getInt(cur.getColumnIndex("page"));
					re.volume			= cur.getInt(cur.getColumnIndex("ic_type"));
					re.scrollSpeed		= cur.getInt(cur.getColumnIndex("islocal"));
					re.autoPlay		= cur.getInt(cur.getColumnIndex("status"));
					
					// A row whose read throws is logged and skipped, and mData keeps the value it
					// had before.
					mData	= re;
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				cur.moveToNext();
			}
		}

		return mData;
	}
	
	/**
	 * Lists every theme with the given cover and ic_type, ordered by hot ascending (hot ends up in
	 * brightness). Both values are bound as arguments rather than pasted into the SQL, so any
	 * cover text is matched literally.
	 */
	public ArrayList<ReaderSettings> getThemes(int ictype, String cover)
	{
		String selection	= "cover=? and ic_type=?";
		String[] selectionArgs	= new String[] { String.valueOf(cover), String.valueOf(ictype) };
		
		ArrayList<ReaderSettings> mData = new ArrayList<ReaderSettings>();
		Cursor cur = database.query("CYDAVO_THEME_INFO",
				new String[] { "idx", "name", "path", "code", "type", "cover", "version", "theme_version", "config_version", "hot", "page", "ic_type", "status", "islocal" }, 
				selection, selectionArgs, null, null, " hot asc");
		if (cur != null) 
		{
			cur.moveToFirst();
			for (int i = 0; i < cur.getCount(); i++) 
			{
				try
				{
					ReaderSettings re = new ReaderSettings();
					
					re.layoutMode			= cur.getInt(cur.getColumnIndex("idx"));
					re.theme			= cur.getString(cur.getColumnIndex("name"));
					re.fontName			= cur.getString(cur.getColumnIndex("path"));
					re.language			= cur.getString(cur.getColumnIndex("code"));
					re.encoding			= cur.getString(cur.getColumnIndex("type"));
					re.lastBookPath		= cur.getString(cur.getColumnIndex("cover"));
					re.fontSize		= cur.getInt(cur.getColumnIndex("version"));
					re.lineSpacing		= cur.getInt(cur.getColumnIndex("theme_version"));
					re.margin		= cur.getInt(cur.getColumnIndex("config_version"));
					re.brightness		= cur.getInt(cur.getColumnIndex("hot"));
					re.zoomLevel		= cur.getInt(cur.getColumnIndex("page"));
					re.volume			= cur.getInt(cur.getColumnIndex("ic_type"));
					re.scrollSpeed		= cur.getInt(cur.getColumnIndex("islocal"));
					re.autoPlay		= cur.getInt(cur.getColumnIndex("status"));
					
					
					// Keeps a row only if its stored cover equals the argument as a Java string.
					// If cover is null, String.valueOf binds the text "null" and this call throws
					// inside the try. Each matched row is then logged and skipped, and the list
					// comes back empty.
					if( cover.equals(re.lastBookPath) )
					{
						mData.add(re);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

				cur.moveToNext();
			}
		}

		return mData;
	}
	
	/**
	 * Stores one theme keyed by idx = data.layoutMode. The ContentValues come from RowsAndBitmaps.a with this
	 * table and idx filter; the fields set below override whatever it supplied.
	 */
	public void saveTheme(ReaderSettings data)
	{
		// SQLiteDatabase.insert returns -1 rather than throwing when idx already exists, so if a
		// row with this idx is still present when the insert runs, the save has no effect.
		ContentValues values	= RowsAndBitmaps.clearRows
				(database, "CYDAVO_THEME_INFO", 
					ValueUtil.concatWithNumber("idx='", data.layoutMode, "'"), null);
		
		// These pairs are the inverse of getThemes: theme_version is stored from lineSpacing,
		// config_version from margin, islocal from scrollSpeed and status from autoPlay.
		values.put("idx", 					data.layoutMode);
		values.put("name", 					data.theme);
		values.put("path", 					data.fontName);
		values.put("code", 					data.language);
		values.put("type", 					data.encoding);
		values.put("cover", 				data.lastBookPath);
		values.put("version", 				data.fontSize);
		values.put("theme_version", 		data.lineSpacing);
		values.put("config_version", 		data.margin);
		values.put("hot", 					data.brightness);
		values.put("page", 					data.zoomLevel);
		values.put("ic_type", 				data.volume);
		values.put("islocal", 				data.scrollSpeed);
		values.put("status", 				data.autoPlay);

		// Insert it into the database.
		database.insert("CYDAVO_THEME_INFO", null, values);
	}
	
}
