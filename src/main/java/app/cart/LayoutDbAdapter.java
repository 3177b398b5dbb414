/*
 * Stores page-layout templates in a local SQLite database and reads them back as ReadingState
 * objects, each with a list of Region rectangles. The adapter must be opened before use, and
 * createTables must run before any query. The helper's onCreate builds nothing, so createTables is
 * the only code here that creates the two tables and seeds the built-in layouts. One LAYOUT_INFO
 * row holds the scalar fields of a layout. Each of its regions becomes one LAYOUT_IMAGE_INFO row
 * linked by layoutidx. insertLayout writes both parts, getLayouts and getLayoutImages join them on
 * read, and deleteLayout removes both parts.
 */
package app.cart;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import app.printsquare.RCTextView;

import app.cydavo.ListUtil;

import java.util.ArrayList;

import app.model.ReadingState;
import app.model.ReadingState.Region;

public class LayoutDbAdapter
{

   /**
    * Used as a column name in both tables: in LAYOUT_INFO it is the primary key, taken from
    * ReadingState.currentPage, and in LAYOUT_IMAGE_INFO it is an autoincrement key that fixes the
    * order in which regions are read back.
    */
   public static final String KEY_IDX = "idx";
   /**
    * LAYOUT_INFO columns. insertLayout and getLayouts map them as follows: name to bookId, type to
    * scrollMode, updatedate to lastOpened and version to pageScale. islocal is written from the
    * scale argument of insertLayout and is read back into pageCount.
    */
   public static final String KEY_LAYOUT_INFO_NAME = "name";
   public static final String KEY_LAYOUT_INFO_TYPE = "type";
   public static final String KEY_LAYOUT_INFO_UPDATEDATE = "updatedate";
   public static final String KEY_LAYOUT_INFO_VERSION = "version";
   public static final String KEY_LAYOUT_INFO_ISLOCAL = "islocal";

   /**
    * LAYOUT_IMAGE_INFO columns. layoutidx holds the LAYOUT_INFO idx of the owning layout. left and
    * top hold Region.left and Region.top, while width and height hold Region.right and
    * Region.bottom as given, with no arithmetic in either direction.
    */
   public static final String KEY_LAYOUT_IMAGE_INFO_LAYOUT_IDX = "layoutidx";
   public static final String KEY_LAYOUT_IMAGE_INFO_LEFT = "left";
   public static final String KEY_LAYOUT_IMAGE_INFO_TOP = "top";
   public static final String KEY_LAYOUT_IMAGE_INFO_WIDTH = "width";
   public static final String KEY_LAYOUT_IMAGE_INFO_HEIGHT = "height";


   private static final String TAG = "LayoutDbAdapter";
   /**
    * Both fields are null until open() runs, and every query, insert and delete method
    * dereferences db without a check.
    */
   public DatabaseHelper dbHelper;
   public SQLiteDatabase db;


   private static final String DATABASE_NAME = "PUBLOGPHOTO_LAYOUT";
   /**
    * Raising this number makes the next getWritableDatabase call run onUpgrade, which drops both
    * tables; the next createTables call then rebuilds them and reseeds.
    */
   private static final int   DATABASE_VERSION = 1;

   private static final String TABLE_NAME_LAYOUT_INFO = "LAYOUT_INFO";
   private static final String TABLE_NAME_LAYOUT_IMAGE_INFO = "LAYOUT_IMAGE_INFO";



   /**
    * Passes the database name and version to SQLiteOpenHelper; the platform decides, from the
    * stored version, whether onCreate or onUpgrade runs when the database is first opened.
    */
   public static class DatabaseHelper extends SQLiteOpenHelper
   {

      public DatabaseHelper(Context context)
      {
         super(context, DATABASE_NAME, null, DATABASE_VERSION);
      }

      /**
       * The schema is not built here. A freshly created database file has no tables until
       * createTables is called on the opened adapter.
       */
      @Override
      public void onCreate(SQLiteDatabase db)
      {
      }

      /**
       * Drops both tables and does not recreate them, so after an upgrade the tables exist again
       * only once createTables runs; that call finds both tables missing and seeds the defaults
       * again.
       */
      @Override
      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
      {
         Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
               + newVersion + ", which will destroy all old data");
         // IF EXISTS is needed because onCreate creates nothing, so either table may be absent
         // when an upgrade happens.
         db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_LAYOUT_INFO);
         db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_LAYOUT_IMAGE_INFO);
      }
   }

   /**
    * Kept only so open() can build the helper later; the constructor itself does not touch the
    * database.
    */
   public final Context context;

   public LayoutDbAdapter(Context ctx)
   {
      this.context = ctx;
   }

   // Opens the writable database through the helper, creating it if needed.
   public LayoutDbAdapter open()
   {
      // A new helper is built on every call and replaces the one held in dbHelper.
      dbHelper = new DatabaseHelper(context);
      // getWritableDatabase is where the platform creates the file or runs onUpgrade; it throws
      // SQLiteException if the database cannot be opened for writing.
      db = dbHelper.getWritableDatabase();

      // Returning the adapter allows chained setup, for example new LayoutDbAdapter(ctx).open()
      // followed by createTables().
      return this;
   }


   /**
    * Removes a layout by its idx in two separate deletes: first the LAYOUT_INFO row, then every
    * region row whose layoutidx matches. An idx with no rows makes both deletes affect zero rows
    * and does not fail.
    */
   public void deleteLayout(int idx){
	   // idx is an int joined straight into the where clause, so no quoting or selection arguments
	   // are needed.
	   db.delete(TABLE_NAME_LAYOUT_INFO, KEY_IDX + "=" + idx, null);
	   db.delete(TABLE_NAME_LAYOUT_IMAGE_INFO, KEY_LAYOUT_IMAGE_INFO_LAYOUT_IDX + "=" + idx, null);
   }

   /**
    * Writes one layout: a LAYOUT_INFO row keyed by book.currentPage, then one LAYOUT_IMAGE_INFO
    * row per entry of book.regions, all pointing back to that key. scale is stored in the islocal
    * column.
    */
   public void insertLayout(ReadingState book, int scale){
	   // currentPage serves as the key for both tables, so it must be unique among stored layouts
	   // for getLayoutImages to return only this layout's regions.
	   int bookIdx = book.currentPage;
	   ContentValues values = new ContentValues();
	   values.put(KEY_IDX, bookIdx);
	   values.put(KEY_LAYOUT_INFO_NAME, book.bookId);
	   values.put(KEY_LAYOUT_INFO_TYPE, book.scrollMode);
	   values.put(KEY_LAYOUT_INFO_UPDATEDATE, book.lastOpened);
	   values.put(KEY_LAYOUT_INFO_VERSION, book.pageScale);
	   // The scale argument, not a field of book, fills islocal. getLayouts later reads it into
	   // pageCount, so insertLayout(book, 1) comes back with pageCount 1.
	   values.put(KEY_LAYOUT_INFO_ISLOCAL, scale);
	   // SQLiteDatabase.insert returns -1 and logs rather than throwing when the row cannot be
	   // added, for example on an idx already present. The return value is not checked, so the
	   // region loop below runs in either case.
	   db.insert(TABLE_NAME_LAYOUT_INFO, null, values);

	   // Region rows receive autoincrement keys in list order. Because getLayoutImages sorts by
	   // that key, a list [a, b, c] is read back as [a, b, c].
	   for(ReadingState.Region image : book.regions){
		   // A fresh ContentValues per region keeps keys from the layout row or the previous
		   // region out of this insert.
		   values = new ContentValues();
		   values.put(KEY_LAYOUT_IMAGE_INFO_LAYOUT_IDX, bookIdx);
		   values.put(KEY_LAYOUT_IMAGE_INFO_LEFT, image.left);
		   values.put(KEY_LAYOUT_IMAGE_INFO_TOP, image.top);
		   // right goes into the width column and bottom into the height column; getLayoutImages
		   // reverses exactly this mapping, so the four values round-trip unchanged.
		   values.put(KEY_LAYOUT_IMAGE_INFO_WIDTH, image.right);
		   values.put(KEY_LAYOUT_IMAGE_INFO_HEIGHT, image.bottom);
		   db.insert(TABLE_NAME_LAYOUT_IMAGE_INFO, null, values);
	   }

   }


   // Creates missing tables; seeds the default layouts unless both tables already existed.
   public void createTables(){


	   // Checks sqlite_master, SQLite's own catalog, for a table named LAYOUT_INFO; the cursor
	   // count is 1 when the table exists and 0 when it does not.
	   Cursor cursor = db.query(true, "sqlite_master", new String[]{"name"}, "name='" + TABLE_NAME_LAYOUT_INFO + "'", null, null, null, null, null);
	   // bTable ends up 1 only when both tables already existed; either creation path leaves it at
	   // 0, and 0 is the condition for seeding.
	   int bTable = cursor.getCount() > 0 ? 1 : 0;

	   if(bTable == 0){
		   // idx is a plain integer primary key with no autoincrement, so every insert must supply
		   // it; insertLayout always does, from currentPage. The version and islocal defaults of 1
		   // apply only when an insert omits those columns, and insertLayout never omits them.
		   db.execSQL(" create table "+ TABLE_NAME_LAYOUT_INFO +" ("+ KEY_IDX +" integer primary key, "
				   + KEY_LAYOUT_INFO_NAME +" char(200), "
				   + KEY_LAYOUT_INFO_TYPE +" integer , "
				   + KEY_LAYOUT_INFO_UPDATEDATE +" long, "
				   + KEY_LAYOUT_INFO_VERSION +" integer default 1, "
				   + KEY_LAYOUT_INFO_ISLOCAL +" integer default 1 )");
	   }
	   cursor.close();

	   // Same catalog lookup for the region table; the cursor is reused after the first one is
	   // closed.
	   cursor = db.query(true, "sqlite_master", new String[]{"name"}, "name='" + TABLE_NAME_LAYOUT_IMAGE_INFO + "'", null, null, null, null, null);
	   if(cursor.getCount() == 0){
		   // Here idx is autoincrement, so region rows get increasing keys in insertion order;
		   // getLayoutImages relies on that order.
		   db.execSQL("create table "+TABLE_NAME_LAYOUT_IMAGE_INFO+" ("+ KEY_IDX +" integer primary key autoincrement,  "
				   + KEY_LAYOUT_IMAGE_INFO_LAYOUT_IDX +" long,  "
				   + KEY_LAYOUT_IMAGE_INFO_LEFT +" integer,  "
				   + KEY_LAYOUT_IMAGE_INFO_TOP +" integer,  "
				   + KEY_LAYOUT_IMAGE_INFO_WIDTH +" integer,  "
				   + KEY_LAYOUT_IMAGE_INFO_HEIGHT +" integer )");
		   // Creating the region table forces seeding even when LAYOUT_INFO already existed.
		   bTable = 0;
	   }
	   cursor.close();

	   // Seeding runs when at least one table was just created. After onUpgrade drops both, both
	   // are recreated here and seeded again; when both already exist, nothing is inserted.
	   if(bTable == 0){
		   seedLayouts();
	   }



   }

   /**
    * Returns the regions of one layout, in insertion order, by reading LAYOUT_IMAGE_INFO rows
    * whose layoutidx equals idx.
    */
   public ArrayList<ReadingState.Region> getLayoutImages(int idx){

		// ListUtil.concatInt receives the column prefix and idx and produces the selection string;
		// no selection arguments are passed to the query.
		String whereClause = ListUtil.concatInt(KEY_LAYOUT_IMAGE_INFO_LAYOUT_IDX + " = ", idx);

		ArrayList<ReadingState.Region> images = new ArrayList<ReadingState.Region>();
		// Only the four coordinate columns are fetched. Sorting by the autoincrement idx returns
		// regions in the order insertLayout wrote them.
		Cursor c = db.query(TABLE_NAME_LAYOUT_IMAGE_INFO, new String[] {
				KEY_LAYOUT_IMAGE_INFO_LEFT,
				KEY_LAYOUT_IMAGE_INFO_TOP,
				KEY_LAYOUT_IMAGE_INFO_WIDTH,
				KEY_LAYOUT_IMAGE_INFO_HEIGHT

				}, whereClause, null, null, null, " " + KEY_IDX + " asc");

		// With a null cursor the method skips reading and returns the empty list.
		if(c != null){

			// On an empty result moveToFirst simply returns false, and the loop below runs zero
			// times because getCount is 0.
			c.moveToFirst();
			// The loop runs getCount times and advances with moveToNext at the end of each pass,
			// including a pass whose row threw, so one failing row does not stop the remaining
			// rows.
			for(int i = 0; i < c.getCount(); i++ )
			{
				try{
					ReadingState.Region photo = new ReadingState.Region();
					// Each getColumnIndex lookup resolves against the projection above, so all
					// four names are present in the cursor.
					photo.left = c.getInt(c.getColumnIndex(KEY_LAYOUT_IMAGE_INFO_LEFT));
					photo.top = c.getInt(c.getColumnIndex(KEY_LAYOUT_IMAGE_INFO_TOP));
					// The width column is read into right and the height column into bottom, the
					// inverse of insertLayout.
					photo.right = c.getInt(c.getColumnIndex(KEY_LAYOUT_IMAGE_INFO_WIDTH));
					photo.bottom = c.getInt(c.getColumnIndex(KEY_LAYOUT_IMAGE_INFO_HEIGHT));


					images.add(photo);
				}catch(Exception e)
				{
					// A row that throws is printed and left out of the result; the rows after it
					// are still read.
					e.printStackTrace();
				}

				c.moveToNext();
			}
			// The cursor is closed only inside the null guard, since there is nothing to close
			// otherwise.
			c.close();
		}

		// Never null: callers get an empty list when the layout has no regions or the cursor was
		// null.
		return images;
	}

   /**
    * Returns stored layouts with their regions attached, newest updatedate first, filtered to one
    * type when type is positive.
    */
   public ArrayList<ReadingState> getLayouts(int type){

   		// An empty selection makes SQLiteDatabase.query add no WHERE clause, so a type of 0 or
   		// below returns every layout, while type 3 returns only rows with type 3.
   		String whereClause = "";
   		if(type > 0)
   			whereClause = ListUtil.concatInt(KEY_LAYOUT_INFO_TYPE + " = ", type);

   		ArrayList<ReadingState> layouts = new ArrayList<ReadingState>();
   		// Sorting by updatedate descending puts the largest stored lastOpened value first; rows
   		// with equal values have no defined relative order.
   		Cursor c = db.query(TABLE_NAME_LAYOUT_INFO, new String[] {
   				KEY_IDX,
   				KEY_LAYOUT_INFO_NAME,
   				KEY_LAYOUT_INFO_TYPE,
   				KEY_LAYOUT_INFO_UPDATEDATE,
   				KEY_LAYOUT_INFO_VERSION,
   				KEY_LAYOUT_INFO_ISLOCAL

   				}, whereClause, null, null, null, " " + KEY_LAYOUT_INFO_UPDATEDATE + " desc");

   		if(c != null){

   			c.moveToFirst();
   			for(int i = 0; i < c.getCount(); i++ )
   			{
   				try{
   					ReadingState layout = new ReadingState();
   					// idx comes back as currentPage and is then reused as the key for the region
   					// lookup below.
   					layout.currentPage = c.getInt(c.getColumnIndex(KEY_IDX));
   					layout.bookId = c.getString(c.getColumnIndex(KEY_LAYOUT_INFO_NAME));
   					layout.scrollMode = c.getInt(c.getColumnIndex(KEY_LAYOUT_INFO_TYPE));
   					// The updatedate column is declared long and is read here with getInt.
   					layout.lastOpened = c.getInt(c.getColumnIndex(KEY_LAYOUT_INFO_UPDATEDATE));
   					layout.pageScale = c.getInt(c.getColumnIndex(KEY_LAYOUT_INFO_VERSION));
   					// islocal, which insertLayout fills from its scale argument, lands in
   					// pageCount.
   					layout.pageCount = c.getInt(c.getColumnIndex(KEY_LAYOUT_INFO_ISLOCAL));
   					// Runs a second query per layout while the outer cursor is still open, so
   					// reading N layouts issues N + 1 queries on the same database.
   					layout.regions = getLayoutImages(layout.currentPage);

   					layouts.add(layout);
   				}catch(Exception e)
   				{
   					// A failing row is printed and skipped; the layouts already read and those
   					// that follow are still returned.
   					e.printStackTrace();
   				}

   				c.moveToNext();
   			}
   			c.close();
   		}

   		// Never null; empty when the table has no matching rows or the cursor was null.
   		return layouts;
   	}

	// Fills the tables with the built-in layouts.
	public void seedLayouts()
	{
		// A single ReadingState is shared by every block below. Each block overwrites currentPage,
		// scrollMode and bookId, builds its regions and passes everything to
		// RCTextView.addRegionAndInsert. The object that call returns becomes the layout the next
		// block modifies.
		ReadingState layout = new ReadingState();
		// currentPage becomes the LAYOUT_INFO primary key when stored. The seed keys (1, 2, 5, 6,
		// 7, 9, …) are not contiguous, but each must stay distinct from the others and from any
		// row already in the table.
		layout.currentPage = 1;
		// In every block of this method, scrollMode equals the number of Region objects that block
		// builds: 1 here, up to 8 in the last block. getLayouts filters on this value.
		layout.scrollMode = 1;
		layout.bookId = "layout01_01";
		Region region = new Region();
		region.left = 155;
		region.top = 235;
		region.right = 892;
		region.bottom = 1330;
		// The arguments are the layout's region list, the new region, this adapter, the layout
		// itself and 1, the same final argument insertLayout takes as scale. The result is
		// assigned back to layout for the next block.
		layout = RCTextView.addRegionAndInsert(layout.regions, region, this,  layout , 1);

		// lastOpened and pageScale are never set in this method, so each entry carries whatever
		// the shared object already holds. insertLayout always writes them, so the column defaults
		// never apply.
		layout.currentPage = 2;
		layout.scrollMode = 1;
		layout.bookId = "layout01_02";
		region = new Region();
		region.left = 97;
		region.top = 108;
		region.right = 1006;
		region.bottom = 1125;
		layout =  RCTextView.addRegionAndInsert(layout.regions, region, this , layout, 1);

		layout.currentPage = 5;
		layout.scrollMode = 1;
		layout.bookId = "layout01_06";
		region = new Region();
		region.left = 28;
		region.top = 28;
		region.right = 1144;
		region.bottom = 1772;
		layout = RCTextView.addRegionAndInsert(layout.regions, region, this , layout, 1);

		layout.currentPage = 6;
		layout.scrollMode = 1;
		layout.bookId = "layout01_07";
		region = new Region();
		region.left = 0;
		region.top = 0;
		region.right = 1200;
		region.bottom = 1363;
		layout =  RCTextView.addRegionAndInsert(layout.regions, region, this , layout, 1);

		layout.currentPage = 7;
		layout.scrollMode = 1;
		layout.bookId = "layout01_08";
		region = new Region();
		region.left = 0;
		region.top = 438;
		region.right = 1200;
		region.bottom = 1363;
		layout = RCTextView.addRegionAndInsert(layout.regions, region, this , layout, 1);

		layout.currentPage = 9;
		// Two-region blocks add the first region to layout.regions directly and hand only the last
		// region to the helper; every multi-region block below follows that pattern.
		layout.scrollMode = 2;
		layout.bookId = "layout02_01";
		region = new Region();
		region.left = 40;
		region.top = 40;
		region.right = 1120;
		region.bottom = 1070;
		// Added before the helper call, so this region precedes the one passed as an argument.
		layout.regions.add(region);

		region = new Region();
		region.left = 40;
		region.top = 1148;
		region.right = 1120;
		region.bottom = 612;
		layout =  RCTextView.addRegionAndInsert(layout.regions, region, this , layout, 1);

		layout.currentPage = 10;
		layout.scrollMode = 2;
		layout.bookId = "layout02_02";
		region = new Region();
		region.left = 40;
		region.top = 40;
		region.right = 1120;
		region.bottom = 612;
		layout.regions.add(region);

		region = new Region();
		region.left = 40;
		region.top = 692;
		region.right = 1120;
		region.bottom = 1070;
		layout =  RCTextView.addRegionAndInsert(layout.regions, region, this , layout, 1);

		layout.currentPage = 11;
		layout.scrollMode = 2;
		layout.bookId = "layout02_03";
		Region region1 = new Region();
		Region region2 = new Region();
		region1.left = 0;
		region1.top = 0;
		region1.right = 1200;
		region1.bottom = 900;

		region2.left = 0;
		region2.top = 900;
		region2.right = 1200;
		region2.bottom = 900;
		// region1 is added directly and region2 is passed to the helper, the same pattern as the
		// blocks above.
		layout.regions.add(region1);
		layout =  RCTextView.addRegionAndInsert(layout.regions, region2, this , layout, 1);

		layout.currentPage = 12;
		layout.scrollMode = 2;
		layout.bookId = "layout02_07";
		region1 = new Region();
		region2 = new Region();
		region1.left = 28;
		region1.top = 28;
		region1.right = 588;
		region1.bottom = 1744;

		region2.left = 614;
		region2.top = 28;
		region2.right = 588;
		region2.bottom = 1744;
		layout.regions.add(region1);
		layout =  RCTextView.addRegionAndInsert(layout.regions, region2, this , layout, 1);

		layout.currentPage = 13;
		layout.scrollMode = 2;
		layout.bookId = "layout02_08";
		region1 = new Region();
		region2 = new Region();
		region1.left = 40;
		region1.top = 40;
		region1.right = 1121;
		region1.bottom = 841;

		region2.left = 40;
		region2.top = 920;
		region2.right = 1121;
		region2.bottom = 842;
		layout.regions.add(region1);
		layout =  RCTextView.addRegionAndInsert(layout.regions, region2, this , layout, 1);

		// Three-region blocks start here with currentPage 18; region1 and region2 are added
		// directly and region3 goes to the helper.
		layout.currentPage = 18;
		layout.scrollMode = 3;
		layout.bookId = "layout03_01";
		region1 = new Region();
		region2 = new Region();
		// region3 is declared once here and reassigned with new Region() in each later block, so
		// no block shares a Region instance with an earlier one.
		Region region3 = new Region();
		region1.left = 0;
		region1.top = 0;
		region1.right = 1200;
		region1.bottom = 900;

		region2.left = 0;
		region2.top = 900;
		region2.right = 600;
		region2.bottom = 900;

		region3.left = 600;
		region3.top = 900;
		region3.right = 600;
		region3.bottom = 900;

		layout.regions.add(region1);
		layout.regions.add(region2);
		layout =  RCTextView.addRegionAndInsert(layout.regions, region3, this , layout, 1);

		layout.currentPage = 19;
		layout.scrollMode = 3;
		layout.bookId = "layout03_08";
		region1 = new Region();
		region2 = new Region();
		region3 = new Region();
		region1.left = 28;
		region1.top = 28;
		region1.right = 1144;
		region1.bottom = 1300;

		region2.left = 28;
		region2.top = 1356;
		region2.right = 558;
		region2.bottom = 416;

		region3.left = 614;
		region3.top = 1356;
		region3.right = 558;
		region3.bottom = 416;

		layout.regions.add(region1);
		layout.regions.add(region2);
		layout =  RCTextView.addRegionAndInsert(layout.regions, region3, this , layout, 1);

		layout.currentPage = 20;
		layout.scrollMode = 3;
		layout.bookId = "layout03_10";
		region1 = new Region();
		region2 = new Region();
		region3 = new Region();
		region1.left = 28;
		region1.top = 28;
		region1.right = 1144;
		region1.bottom = 562;

		region2.left = 28;
		region2.top = 618;
		region2.right = 1144;
		region2.bottom = 562;

		region3.left = 28;
		region3.top = 1208;
		region3.right = 1144;
		region3.bottom = 562;

		layout.regions.add(region1);
		layout.regions.add(region2);
		layout =  RCTextView.addRegionAndInsert(layout.regions, region3, this , layout, 1);

		layout.currentPage = 21;
		layout.scrollMode = 3;
		layout.bookId = "layout03_11";
		region1 = new Region();
		region2 = new Region();
		region3 = new Region();
		region1.left = 28;
		region1.top = 28;
		region1.right = 559;
		region1.bottom = 856;

		region2.left = 28;
		region2.top = 912;
		region2.right = 559;
		region2.bottom = 860;

		region3.left = 615;
		region3.top = 28;
		region3.right = 557;
		region3.bottom = 1744;

		layout.regions.add(region1);
		layout.regions.add(region2);
		layout =  RCTextView.addRegionAndInsert(layout.regions, region3, this , layout, 1);

		layout.currentPage = 22;
		layout.scrollMode = 3;
		layout.bookId = "layout03_12";
		region1 = new Region();
		region2 = new Region();
		region3 = new Region();
		region1.left = 28;
		region1.top = 28;
		region1.right = 1144;
		region1.bottom = 635;

		region2.left = 28;
		region2.top = 691;
		region2.right = 559;
		region2.bottom = 1081;

		region3.left = 615;
		region3.top = 691;
		region3.right = 557;
		region3.bottom = 1081;

		layout.regions.add(region1);
		layout.regions.add(region2);
		layout =  RCTextView.addRegionAndInsert(layout.regions, region3, this , layout, 1);

		// Four-region blocks start here with currentPage 31; the first three are added directly
		// and region4 is passed to the helper.
		layout.currentPage = 31;
		layout.scrollMode = 4;
		layout.bookId = "layout04_01";
		region1 = new Region();
		region2 = new Region();
		region3 = new Region();
		Region region4 = new Region();
		region1.left = 0;
		region1.top = 0;
		region1.right = 600;
		region1.bottom = 460;

		region2.left = 0;
		region2.top = 460;
		region2.right = 600;
		region2.bottom = 445;

		region3.left = 600;
		region3.top = 0;
		region3.right = 600;
		region3.bottom = 905;

		region4.left = 0;
		region4.top = 900;
		region4.right = 1200;
		region4.bottom = 900;

		layout.regions.add(region1);
		layout.regions.add(region2);
		layout.regions.add(region3);
		layout =  RCTextView.addRegionAndInsert(layout.regions, region4, this , layout, 1);

		layout.currentPage = 32;
		layout.scrollMode = 4;
		layout.bookId = "layout04_07";
		region1 = new Region();
		region2 = new Region();
		region3 = new Region();
		region4 = new Region();
		region1.left = 28;
		region1.top = 28;
		region1.right = 558;
		region1.bottom = 858;

		region2.left = 612;
		region2.top = 28;
		region2.right = 558;
		region2.bottom = 858;

		region3.left = 28;
		region3.top = 913;
		region3.right = 558;
		region3.bottom = 858;

		region4.left = 612;
		region4.top = 913;
		region4.right = 558;
		region4.bottom = 858;

		layout.regions.add(region1);
		layout.regions.add(region2);
		layout.regions.add(region3);
		layout =  RCTextView.addRegionAndInsert(layout.regions, region4, this , layout, 1);

		layout.currentPage = 33;
		layout.scrollMode = 4;
		layout.bookId = "layout04_08";
		region1 = new Region();
		region2 = new Region();
		region3 = new Region();
		region4 = new Region();
		region1.left = 28;
		region1.top = 28;
		region1.right = 558;
		region1.bottom = 1080;

		region2.left = 616;
		region2.top = 28;
		region2.right = 558;
		region2.bottom = 636;

		region3.left = 28;
		region3.top = 1134;
		region3.right = 558;
		region3.bottom = 636;

		region4.left = 616;
		region4.top = 692;
		region4.right = 558;
		region4.bottom = 1080;

		layout.regions.add(region1);
		layout.regions.add(region2);
		layout.regions.add(region3);
		layout =  RCTextView.addRegionAndInsert(layout.regions, region4, this , layout, 1);

		layout.currentPage = 34;
		layout.scrollMode = 4;
		layout.bookId = "layout04_10";
		region1 = new Region();
		region2 = new Region();
		region3 = new Region();
		region4 = new Region();
		region1.left = 28;
		region1.top = 28;
		region1.right = 558;
		region1.bottom = 1744;

		region2.left = 614;
		region2.top = 28;
		region2.right = 558;
		region2.bottom = 559;

		region3.left = 614;
		region3.top = 615;
		region3.right = 558;
		region3.bottom = 572;

		region4.left = 614;
		region4.top = 1215;
		region4.right = 558;
		region4.bottom = 557;

		layout.regions.add(region1);
		layout.regions.add(region2);
		layout.regions.add(region3);
		layout =  RCTextView.addRegionAndInsert(layout.regions, region4, this , layout, 1);

		layout.currentPage = 35;
		layout.scrollMode = 4;
		layout.bookId = "layout04_12";
		region1 = new Region();
		region2 = new Region();
		region3 = new Region();
		region4 = new Region();
		region1.left = 28;
		region1.top = 28;
		region1.right = 349;
		region1.bottom = 636;

		region2.left = 405;
		region2.top = 28;
		region2.right = 767;
		region2.bottom = 636;

		region3.left = 28;
		region3.top = 692;
		region3.right = 748;
		region3.bottom = 1080;

		region4.left = 804;
		region4.top = 692;
		region4.right = 368;
		region4.bottom = 1080;

		layout.regions.add(region1);
		layout.regions.add(region2);
		layout.regions.add(region3);
		layout =  RCTextView.addRegionAndInsert(layout.regions, region4, this , layout, 1);

		// Five-region blocks start here with currentPage 43, using the same pattern with region5
		// as the helper argument.
		layout.currentPage = 43;
		layout.scrollMode = 5;
		layout.bookId = "layout05_01";
		region1 = new Region();
		region2 = new Region();
		region3 = new Region();
		region4 = new Region();
		Region region5 = new Region();
		region1.left = 0;
		region1.top = 0;
		region1.right = 600;
		region1.bottom = 460;

		region2.left = 600;
		region2.top = 0;
		region2.right = 600;
		region2.bottom = 460;

		region3.left = 0;
		region3.top = 460;
		region3.right = 600;
		region3.bottom = 445;

		region4.left = 600;
		region4.top = 460;
		region4.right = 600;
		region4.bottom = 445;

		region5.left = 0;
		region5.top = 900;
		region5.right = 1200;
		region5.bottom = 900;

		layout.regions.add(region1);
		layout.regions.add(region2);
		layout.regions.add(region3);
		layout.regions.add(region4);
		layout =  RCTextView.addRegionAndInsert(layout.regions, region5, this , layout, 1);

		layout.currentPage = 44;
		layout.scrollMode = 5;
		layout.bookId = "layout05_03";
		region1 = new Region();
		region2 = new Region();
		region3 = new Region();
		region4 = new Region();
		region5 = new Region();
		region1.left = 40;
		region1.top = 40;
		region1.right = 539;
		region1.bottom = 425;

		region2.left = 620;
		region2.top = 40;
		region2.right = 539;
		region2.bottom = 425;

		region3.left = 40;
		region3.top = 507;
		region3.right = 1120;
		region3.bottom = 786;

		region4.left = 40;
		region4.top = 1335;
		region4.right = 539;
		region4.bottom = 425;

		region5.left = 620;
		region5.top = 1335;
		region5.right = 539;
		region5.bottom = 425;

		layout.regions.add(region1);
		layout.regions.add(region2);
		layout.regions.add(region3);
		layout.regions.add(region4);
		layout =  RCTextView.addRegionAndInsert(layout.regions, region5, this , layout, 1);

		layout.currentPage = 45;
		layout.scrollMode = 5;
		layout.bookId = "layout05_07";
		region1 = new Region();
		region2 = new Region();
		region3 = new Region();
		region4 = new Region();
		region5 = new Region();
		region1.left = 40;
		region1.top = 40;
		region1.right = 759;
		region1.bottom = 623;

		region2.left = 836;
		region2.top = 40;
		region2.right = 324;
		region2.bottom = 1059;

		region3.left = 40;
		region3.top = 701;
		region3.right = 324;
		region3.bottom = 1059;

		region4.left = 401;
		region4.top = 701;
		region4.right = 398;
		region4.bottom = 398;

		region5.left = 401;
		region5.top = 1138;
		region5.right = 759;
		region5.bottom = 623;

		layout.regions.add(region1);
		layout.regions.add(region2);
		layout.regions.add(region3);
		layout.regions.add(region4);
		layout =  RCTextView.addRegionAndInsert(layout.regions, region5, this , layout, 1);

		layout.currentPage = 46;
		layout.scrollMode = 5;
		layout.bookId = "layout05_15";
		region1 = new Region();
		region2 = new Region();
		region3 = new Region();
		region4 = new Region();
		region5 = new Region();
		region1.left = 28;
		region1.top = 28;
		region1.right = 558;
		region1.bottom = 556;

		region2.left = 614;
		region2.top = 28;
		region2.right = 558;
		region2.bottom = 856;

		region3.left = 28;
		region3.top = 612;
		region3.right = 558;
		region3.bottom = 575;

		region4.left = 28;
		region4.top = 1215;
		region4.right = 558;
		region4.bottom = 575;

		region5.left = 614;
		region5.top = 912;
		region5.right = 558;
		region5.bottom = 860;

		layout.regions.add(region1);
		layout.regions.add(region2);
		layout.regions.add(region3);
		layout.regions.add(region4);
		layout =  RCTextView.addRegionAndInsert(layout.regions, region5, this , layout, 1);

		layout.currentPage = 47;
		layout.scrollMode = 5;
		layout.bookId = "layout05_16";
		region1 = new Region();
		region2 = new Region();
		region3 = new Region();
		region4 = new Region();
		region5 = new Region();
		region1.left = 28;
		region1.top = 28;
		region1.right = 398;
		region1.bottom = 556;

		region2.left = 454;
		region2.top = 28;
		region2.right = 718;
		region2.bottom = 556;

		region3.left = 28;
		region3.top = 612;
		region3.right = 748;
		region3.bottom = 1160;

		region4.left = 804;
		region4.top = 612;
		region4.right = 368;
		region4.bottom = 570;

		region5.left = 804;
		region5.top = 1210;
		region5.right = 368;
		region5.bottom = 562;

		layout.regions.add(region1);
		layout.regions.add(region2);
		layout.regions.add(region3);
		layout.regions.add(region4);
		layout =  RCTextView.addRegionAndInsert(layout.regions, region5, this , layout, 1);

		// Six-region blocks start here with currentPage 59; region6 is introduced for the helper
		// argument.
		layout.currentPage = 59;
		layout.scrollMode = 6;
		layout.bookId = "layout06_01";
		region1 = new Region();
		region2 = new Region();
		region3 = new Region();
		region4 = new Region();
		region5 = new Region();
		Region region6 = new Region();
		region1.left = 0;
		region1.top = 0;
		region1.right = 600;
		region1.bottom = 600;

		region2.left = 600;
		region2.top = 0;
		region2.right = 600;
		region2.bottom = 600;

		region3.left = 0;
		region3.top = 600;
		region3.right = 600;
		region3.bottom = 600;

		region4.left = 600;
		region4.top = 600;
		region4.right = 600;
		region4.bottom = 600;

		region5.left = 0;
		region5.top = 1200;
		region5.right = 600;
		region5.bottom = 600;

		region6.left = 600;
		region6.top = 1200;
		region6.right = 600;
		region6.bottom = 600;

		layout.regions.add(region1);
		layout.regions.add(region2);
		layout.regions.add(region3);
		layout.regions.add(region4);
		layout.regions.add(region5);
		layout =  RCTextView.addRegionAndInsert(layout.regions, region6, this , layout, 1);

		layout.currentPage = 60;
		layout.scrollMode = 6;
		layout.bookId = "layout06_03";
		region1 = new Region();
		region2 = new Region();
		region3 = new Region();
		region4 = new Region();
		region5 = new Region();
		region6 = new Region();
		region1.left = 40;
		region1.top = 40;
		region1.right = 705;
		region1.bottom = 548;

		region2.left = 789;
		region2.top = 40;
		region2.right = 371;
		region2.bottom = 548;

		region3.left = 40;
		region3.top = 626;
		region3.right = 540;
		region3.bottom = 548;

		region4.left = 620;
		region4.top = 626;
		region4.right = 540;
		region4.bottom = 548;

		region5.left = 40;
		region5.top = 1212;
		region5.right = 371;
		region5.bottom = 548;

		region6.left = 455;
		region6.top = 1212;
		region6.right = 705;
		region6.bottom = 548;

		layout.regions.add(region1);
		layout.regions.add(region2);
		layout.regions.add(region3);
		layout.regions.add(region4);
		layout.regions.add(region5);
		layout =  RCTextView.addRegionAndInsert(layout.regions, region6, this , layout, 1);

		layout.currentPage = 61;
		layout.scrollMode = 6;
		layout.bookId = "layout06_07";
		region1 = new Region();
		region2 = new Region();
		region3 = new Region();
		region4 = new Region();
		region5 = new Region();
		region6 = new Region();
		region1.left = 40;
		region1.top = 40;
		region1.right = 419;
		region1.bottom = 839;

		region2.left = 504;
		region2.top = 40;
		region2.right = 656;
		region2.bottom = 385;

		region3.left = 504;
		region3.top = 468;
		region3.right = 656;
		region3.bottom = 411;

		region4.left = 40;
		region4.top = 921;
		region4.right = 656;
		region4.bottom = 385;

		region5.left = 40;
		region5.top = 1349;
		region5.right = 656;
		region5.bottom = 411;

		region6.left = 741;
		region6.top = 921;
		region6.right = 419;
		region6.bottom = 839;

		layout.regions.add(region1);
		layout.regions.add(region2);
		layout.regions.add(region3);
		layout.regions.add(region4);
		layout.regions.add(region5);
		layout =  RCTextView.addRegionAndInsert(layout.regions, region6, this , layout, 1);

		layout.currentPage = 62;
		layout.scrollMode = 6;
		layout.bookId = "layout06_09";
		region1 = new Region();
		region2 = new Region();
		region3 = new Region();
		region4 = new Region();
		region5 = new Region();
		region6 = new Region();
		region1.left = 28;
		region1.top = 28;
		region1.right = 558;
		region1.bottom = 858;

		region2.left = 614;
		region2.top = 28;
		region2.right = 558;
		region2.bottom = 858;

		region3.left = 28;
		region3.top = 914;
		region3.right = 558;
		region3.bottom = 414;

		region4.left = 614;
		region4.top = 914;
		region4.right = 558;
		region4.bottom = 414;

		region5.left = 28;
		region5.top = 1356;
		region5.right = 558;
		region5.bottom = 416;

		region6.left = 614;
		region6.top = 1356;
		region6.right = 558;
		region6.bottom = 416;

		layout.regions.add(region1);
		layout.regions.add(region2);
		layout.regions.add(region3);
		layout.regions.add(region4);
		layout.regions.add(region5);
		layout =  RCTextView.addRegionAndInsert(layout.regions, region6, this , layout, 1);

		layout.currentPage = 63;
		layout.scrollMode = 6;
		layout.bookId = "layout06_10";
		region1 = new Region();
		region2 = new Region();
		region3 = new Region();
		region4 = new Region();
		region5 = new Region();
		region6 = new Region();
		region1.left = 28;
		region1.top = 28;
		region1.right = 359;
		region1.bottom = 559;

		region2.left = 415;
		region2.top = 28;
		region2.right = 364;
		region2.bottom = 559;

		region3.left = 807;
		region3.top = 28;
		region3.right = 365;
		region3.bottom = 559;

		region4.left = 28;
		region4.top = 615;
		region4.right = 751;
		region4.bottom = 1157;

		region5.left = 807;
		region5.top = 615;
		region5.right = 365;
		region5.bottom = 561;

		region6.left = 807;
		region6.top = 1204;
		region6.right = 365;
		region6.bottom = 568;

		layout.regions.add(region1);
		layout.regions.add(region2);
		layout.regions.add(region3);
		layout.regions.add(region4);
		layout.regions.add(region5);
		layout =  RCTextView.addRegionAndInsert(layout.regions, region6, this , layout, 1);

		// Seven-region blocks start here with currentPage 69; region7 is the helper argument.
		layout.currentPage = 69;
		layout.scrollMode = 7;
		layout.bookId = "layout07_01";
		region1 = new Region();
		region2 = new Region();
		region3 = new Region();
		region4 = new Region();
		region5 = new Region();
		region6 = new Region();
		Region region7 = new Region();
		region1.left = 0;
		region1.top = 0;
		region1.right = 600;
		region1.bottom = 600;

		region2.left = 600;
		region2.top = 0;
		region2.right = 600;
		region2.bottom = 600;

		region3.left = 0;
		region3.top = 600;
		region3.right = 600;
		region3.bottom = 600;

		region4.left = 600;
		region4.top = 600;
		region4.right = 600;
		region4.bottom = 600;

		region5.left = 0;
		region5.top = 1200;
		region5.right = 400;
		region5.bottom = 600;

		region6.left = 400;
		region6.top = 1200;
		region6.right = 400;
		region6.bottom = 600;

		region7.left = 800;
		region7.top = 1200;
		region7.right = 400;
		region7.bottom = 600;

		layout.regions.add(region1);
		layout.regions.add(region2);
		layout.regions.add(region3);
		layout.regions.add(region4);
		layout.regions.add(region5);
		layout.regions.add(region6);
		layout =  RCTextView.addRegionAndInsert(layout.regions, region7, this , layout, 1);

		layout.currentPage = 70;
		layout.scrollMode = 7;
		layout.bookId = "layout07_02";
		region1 = new Region();
		region2 = new Region();
		region3 = new Region();
		region4 = new Region();
		region5 = new Region();
		region6 = new Region();
		region7 = new Region();
		region1.left = 40;
		region1.top = 40;
		region1.right = 1120;
		region1.bottom = 588;

		region2.left = 40;
		region2.top = 667;
		region2.right = 351;
		region2.bottom = 527;

		region3.left = 427;
		region3.top = 667;
		region3.right = 351;
		region3.bottom = 527;

		region4.left = 811;
		region4.top = 667;
		region4.right = 351;
		region4.bottom = 527;

		region5.left = 40;
		region5.top = 1233;
		region5.right = 351;
		region5.bottom = 527;

		region6.left = 427;
		region6.top = 1233;
		region6.right = 351;
		region6.bottom = 527;

		region7.left = 811;
		region7.top = 1233;
		region7.right = 351;
		region7.bottom = 527;

		layout.regions.add(region1);
		layout.regions.add(region2);
		layout.regions.add(region3);
		layout.regions.add(region4);
		layout.regions.add(region5);
		layout.regions.add(region6);
		layout =  RCTextView.addRegionAndInsert(layout.regions, region7, this , layout, 1);

		layout.currentPage = 71;
		layout.scrollMode = 7;
		layout.bookId = "layout07_03";
		region1 = new Region();
		region2 = new Region();
		region3 = new Region();
		region4 = new Region();
		region5 = new Region();
		region6 = new Region();
		region7 = new Region();
		region1.left = 40;
		region1.top = 40;
		region1.right = 1120;
		region1.bottom = 839;

		region2.left = 40;
		region2.top = 920;
		region2.right = 347;
		region2.bottom = 282;

		region3.left = 424;
		region3.top = 920;
		region3.right = 347;
		region3.bottom = 422;

		region4.left = 813;
		region4.top = 920;
		region4.right = 347;
		region4.bottom = 562;

		region5.left = 40;
		region5.top = 1235;
		region5.right = 347;
		region5.bottom = 562;

		region6.left = 424;
		region6.top = 1377;
		region6.right = 347;
		region6.bottom = 384;

		region7.left = 813;
		region7.top = 1520;
		region7.right = 347;
		region7.bottom = 240;

		layout.regions.add(region1);
		layout.regions.add(region2);
		layout.regions.add(region3);
		layout.regions.add(region4);
		layout.regions.add(region5);
		layout.regions.add(region6);
		layout =  RCTextView.addRegionAndInsert(layout.regions, region7, this , layout, 1);

		layout.currentPage = 72;
		layout.scrollMode = 7;
		layout.bookId = "layout07_04";
		region1 = new Region();
		region2 = new Region();
		region3 = new Region();
		region4 = new Region();
		region5 = new Region();
		region6 = new Region();
		region7 = new Region();
		region1.left = 40;
		region1.top = 40;
		region1.right = 751;
		region1.bottom = 566;

		region2.left = 829;
		region2.top = 40;
		region2.right = 331;
		region2.bottom = 566;

		region3.left = 40;
		region3.top = 648;
		region3.right = 332;
		region3.bottom = 504;

		region4.left = 410;
		region4.top = 648;
		region4.right = 380;
		region4.bottom = 504;

		region5.left = 829;
		region5.top = 648;
		region5.right = 331;
		region5.bottom = 504;

		region6.left = 40;
		region6.top = 1194;
		region6.right = 331;
		region6.bottom = 566;

		region7.left = 410;
		region7.top = 1194;
		region7.right = 751;
		region7.bottom = 566;

		layout.regions.add(region1);
		layout.regions.add(region2);
		layout.regions.add(region3);
		layout.regions.add(region4);
		layout.regions.add(region5);
		layout.regions.add(region6);
		layout =  RCTextView.addRegionAndInsert(layout.regions, region7, this , layout, 1);

		layout.currentPage = 73;
		layout.scrollMode = 7;
		layout.bookId = "layout07_09";
		region1 = new Region();
		region2 = new Region();
		region3 = new Region();
		region4 = new Region();
		region5 = new Region();
		region6 = new Region();
		region7 = new Region();
		region1.left = 28;
		region1.top = 28;
		region1.right = 371;
		region1.bottom = 562;

		region2.left = 427;
		region2.top = 28;
		region2.right = 354;
		region2.bottom = 857;

		region3.left = 809;
		region3.top = 28;
		region3.right = 363;
		region3.bottom = 857;

		region4.left = 28;
		region4.top = 618;
		region4.right = 371;
		region4.bottom = 565;

		region5.left = 28;
		region5.top = 1211;
		region5.right = 371;
		region5.bottom = 561;

		region6.left = 427;
		region6.top = 913;
		region6.right = 354;
		region6.bottom = 859;

		region7.left = 809;
		region7.top = 913;
		region7.right = 363;
		region7.bottom = 859;

		layout.regions.add(region1);
		layout.regions.add(region2);
		layout.regions.add(region3);
		layout.regions.add(region4);
		layout.regions.add(region5);
		layout.regions.add(region6);
		layout =  RCTextView.addRegionAndInsert(layout.regions, region7, this , layout, 1);

		// Eight-region blocks start here with currentPage 79; region8 is the last region passed to
		// the helper in this method.
		layout.currentPage = 79;
		layout.scrollMode = 8;
		layout.bookId = "layout08_01";
		region1 = new Region();
		region2 = new Region();
		region3 = new Region();
		region4 = new Region();
		region5 = new Region();
		region6 = new Region();
		region7 = new Region();
		Region region8 = new Region();
		region1.left = 0;
		region1.top = 0;
		region1.right = 600;
		region1.bottom = 450;

		region2.left = 600;
		region2.top = 0;
		region2.right = 600;
		region2.bottom = 450;

		region3.left = 0;
		region3.top = 450;
		region3.right = 600;
		region3.bottom = 450;

		region4.left = 600;
		region4.top = 450;
		region4.right = 600;
		region4.bottom = 450;

		region5.left = 0;
		region5.top = 900;
		region5.right = 600;
		region5.bottom = 450;

		region6.left = 600;
		region6.top = 900;
		region6.right = 600;
		region6.bottom = 450;

		region7.left = 0;
		region7.top = 1350;
		region7.right = 600;
		region7.bottom = 450;

		region8.left = 600;
		region8.top = 1350;
		region8.right = 600;
		region8.bottom = 450;

		layout.regions.add(region1);
		layout.regions.add(region2);
		layout.regions.add(region3);
		layout.regions.add(region4);
		layout.regions.add(region5);
		layout.regions.add(region6);
		layout.regions.add(region7);
		layout =  RCTextView.addRegionAndInsert(layout.regions, region8, this , layout, 1);

		layout.currentPage = 80;
		layout.scrollMode = 8;
		layout.bookId = "layout08_02";
		region1 = new Region();
		region2 = new Region();
		region3 = new Region();
		region4 = new Region();
		region5 = new Region();
		region6 = new Region();
		region7 = new Region();
		region8 = new Region();
		region1.left = 40;
		region1.top = 40;
		region1.right = 419;
		region1.bottom = 839;

		region2.left = 504;
		region2.top = 40;
		region2.right = 392;
		region2.bottom = 385;

		region3.left = 930;
		region3.top = 40;
		region3.right = 230;
		region3.bottom = 385;

		region4.left = 504;
		region4.top = 468;
		region4.right = 656;
		region4.bottom = 411;

		region5.left = 40;
		region5.top = 921;
		region5.right = 656;
		region5.bottom = 411;

		region6.left = 40;
		region6.top = 1376;
		region6.right = 230;
		region6.bottom = 385;

		region7.left = 304;
		region7.top = 1376;
		region7.right = 392;
		region7.bottom = 385;

		region8.left = 741;
		region8.top = 921;
		region8.right = 419;
		region8.bottom = 839;

		layout.regions.add(region1);
		layout.regions.add(region2);
		layout.regions.add(region3);
		layout.regions.add(region4);
		layout.regions.add(region5);
		layout.regions.add(region6);
		layout.regions.add(region7);
		layout =  RCTextView.addRegionAndInsert(layout.regions, region8, this , layout, 1);

		layout.currentPage = 81;
		layout.scrollMode = 8;
		layout.bookId = "layout08_04";
		region1 = new Region();
		region2 = new Region();
		region3 = new Region();
		region4 = new Region();
		region5 = new Region();
		region6 = new Region();
		region7 = new Region();
		region8 = new Region();
		region1.left = 40;
		region1.top = 40;
		region1.right = 1120;
		region1.bottom = 404;

		region2.left = 40;
		region2.top = 480;
		region2.right = 347;
		region2.bottom = 282;

		region3.left = 40;
		region3.top = 794;
		region3.right = 347;
		region3.bottom = 526;

		region4.left = 424;
		region4.top = 480;
		region4.right = 347;
		region4.bottom = 423;

		region5.left = 424;
		region5.top = 937;
		region5.right = 347;
		region5.bottom = 385;

		region6.left = 813;
		region6.top = 480;
		region6.right = 347;
		region6.bottom = 526;

		region7.left = 813;
		region7.top = 1039;
		region7.right = 347;
		region7.bottom = 282;

		region8.left = 40;
		region8.top = 1356;
		region8.right = 1120;
		region8.bottom = 404;

		layout.regions.add(region1);
		layout.regions.add(region2);
		layout.regions.add(region3);
		layout.regions.add(region4);
		layout.regions.add(region5);
		layout.regions.add(region6);
		layout.regions.add(region7);
		layout =  RCTextView.addRegionAndInsert(layout.regions, region8, this , layout, 1);

		layout.currentPage = 82;
		layout.scrollMode = 8;
		layout.bookId = "layout08_08";
		region1 = new Region();
		region2 = new Region();
		region3 = new Region();
		region4 = new Region();
		region5 = new Region();
		region6 = new Region();
		region7 = new Region();
		region8 = new Region();
		region1.left = 28;
		region1.top = 28;
		region1.right = 351;
		region1.bottom = 563;

		region2.left = 28;
		region2.top = 619;
		region2.right = 351;
		region2.bottom = 568;

		region3.left = 28;
		region3.top = 1215;
		region3.right = 351;
		region3.bottom = 557;

		region4.left = 407;
		region4.top = 28;
		region4.right = 369;
		region4.bottom = 857;

		region5.left = 407;
		region5.top = 913;
		region5.right = 369;
		region5.bottom = 859;

		region6.left = 804;
		region6.top = 28;
		region6.right = 368;
		region6.bottom = 563;

		region7.left = 804;
		region7.top = 619;
		region7.right = 368;
		region7.bottom = 568;

		region8.left = 804;
		region8.top = 1215;
		region8.right = 368;
		region8.bottom = 557;

		layout.regions.add(region1);
		layout.regions.add(region2);
		layout.regions.add(region3);
		layout.regions.add(region4);
		layout.regions.add(region5);
		layout.regions.add(region6);
		layout.regions.add(region7);
		layout =  RCTextView.addRegionAndInsert(layout.regions, region8, this , layout, 1);

		// The final block, with key 83, differs from all the others: it adds all eight regions
		// itself and writes through insertLayout instead of the helper.
		layout.currentPage = 83;
		layout.scrollMode = 8;
		layout.bookId = "layout08_10";
		region1 = new Region();
		region2 = new Region();
		region3 = new Region();
		region4 = new Region();
		region5 = new Region();
		region6 = new Region();
		region7 = new Region();
		region8 = new Region();
		region1.left = 28;
		region1.top = 28;
		region1.right = 351;
		region1.bottom = 635;

		region2.left = 28;
		region2.top = 691;
		region2.right = 351;
		region2.bottom = 1081;

		region3.left = 407;
		region3.top = 28;
		region3.right = 369;
		region3.bottom = 635;

		region4.left = 407;
		region4.top = 691;
		region4.right = 369;
		region4.bottom = 1081;

		region5.left = 804;
		region5.top = 28;
		region5.right = 368;
		region5.bottom = 415;

		region6.left = 804;
		region6.top = 471;
		region6.right = 368;
		region6.bottom = 415;

		region7.left = 804;
		region7.top = 914;
		region7.right = 368;
		region7.bottom = 415;

		region8.left = 804;
		region8.top = 1357;
		region8.right = 368;
		region8.bottom = 415;

		layout.regions.add(region1);
		layout.regions.add(region2);
		layout.regions.add(region3);
		layout.regions.add(region4);
		layout.regions.add(region5);
		layout.regions.add(region6);
		layout.regions.add(region7);
		// region8 is added here rather than passed to a helper, so the list holds all eight
		// regions when it is written.
		layout.regions.add(region8);

		// The scale of 1 is stored in islocal, matching the final argument every helper call above
		// passes; this row's regions get layoutidx 83.
		insertLayout(layout, 1);

	}
}
