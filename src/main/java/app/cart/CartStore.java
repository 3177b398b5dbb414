/*
 * Keeps a shopping cart in one SQLite database. TABLES lists every table, and DbHelper creates any
 * missing ones whenever the database opens writable; open() must run before any other method
 * because all of them go through db. Each cart entry is a CART_INFO row whose type says which
 * product table holds its product. Whole-product records go through saveRecord and putInCart, and
 * products with photos through saveCartProduct into NAME_INFO and NAME_FILE; line() then writes
 * the row's title and price. loadItems turns every CART_INFO row back into an OrderItem, taking a
 * missing title and price from the product's INFO row through infoLine.
 */
package app.cart;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;

import java.util.ArrayList;

import app.model.AppSettings;
import app.model.BookMeta;
import app.model.ContentGroup;
import app.model.ContentItem;
import app.model.ImageItem;
import app.model.MediaItem;
import app.model.OrderItem;
import app.print.PhotoInfo;

/**
 * The cart database. CART_INFO holds one row per cart entry (type = product code, photobookidx =
 * the product record it points at); each product keeps its record in its own table (CALENDAR,
 * STICKER, ..., or NAME_INFO with its photos in NAME_FILE, keyed by cartidx). Callers also run
 * their own SQL on {@link #db}. A product record is kept as its JSON (column data) with its class
 * name (column kind), so the loaders hand back the object that was saved.
 */
public class CartStore {

    public static final String DATABASE_NAME = "fenralix_cart.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which only reruns the create statements,
     * so new tables appear but existing tables keep their columns and rows.
     */
    public static final int DATABASE_VERSION = 1;

    /**
     * Every statement uses "if not exists", so running the whole list again on an existing
     * database only adds the tables that are missing. Most columns have no declared type, which is
     * why the queries below cast their bound string arguments to integer. clearCart reads each
     * table's name back out of these strings, so each must keep the form "create table if not
     * exists NAME (".
     */
    static final String[] TABLES = {
            "create table if not exists HTML5 ([idx] integer primary key autoincrement, [status], [data], [kind], [cartidx], [size], [name], [item_key], [thumbnail])",
            "create table if not exists ALUMINUM_FILE ([idx] integer primary key autoincrement, [back_xml], [basket_no], [book_content], [cartidx], [count], [cropbottom], [cropleft], [cropright], [croptop], [data], [deco_xml], [design_name], [direction], [filepath], [imagebottom], [imageleft], [imageright], [imagetop], [isedit], [kind], [layout_xml], [matrixvalue0], [matrixvalue1], [matrixvalue2], [matrixvalue3], [matrixvalue4], [matrixvalue5], [matrixvalue6], [matrixvalue7], [matrixvalue8], [option], [photocnt], [price], [rotation], [server_no], [size], [status], [thumbnailId], [type], [upload_status], [url_path])",
            "create table if not exists ALUMINUM_INFO ([idx] integer primary key autoincrement, [back_xml], [basket_no], [book_content], [cartidx], [count], [data], [deco_xml], [design_name], [direction], [kind], [layout_xml], [option], [photocnt], [price], [server_no], [size], [name], [status], [type], [upload_status], [url_path])",
            "create table if not exists CALENDAR ([idx] integer primary key autoincrement, [cartidx], [data], [kind], [status], [type])",
            "create table if not exists CARDSLEEVE ([idx] integer primary key autoincrement, [cartidx], [data], [kind], [status], [type])",
            "create table if not exists CANVASFRAME_FILE ([idx] integer primary key autoincrement, [basket_no], [book_content], [book_size], [cartidx], [count], [cropbottom], [cropleft], [cropright], [croptop], [data], [design_name], [filepath], [imagebottom], [imageleft], [imageright], [imagetop], [isedit], [kind], [matrixvalue0], [matrixvalue1], [matrixvalue2], [matrixvalue3], [matrixvalue4], [matrixvalue5], [matrixvalue6], [matrixvalue7], [matrixvalue8], [paper_type], [photocnt], [producttype], [rotation], [saleprice], [server_no], [size], [status], [thumbnailId], [type], [upload_status], [url_path], [xml])",
            "create table if not exists CANVASFRAME_INFO ([idx] integer primary key autoincrement, [basket_no], [book_content], [book_size], [cartidx], [count], [data], [design_name], [kind], [paper_type], [photocnt], [producttype], [saleprice], [server_no], [size], [option], [name], [status], [type], [upload_status], [url_path], [xml])",
            "create table if not exists CART_INFO ([idx] integer primary key autoincrement, [basket_no], [cartidx], [caseid], [casetype], [count], [covertype], [cropbottom], [cropleft], [cropright], [croptop], [data], [filepath], [imagebottom], [imageleft], [imageright], [imagetop], [isedit], [kind], [matrixvalue0], [matrixvalue1], [matrixvalue2], [matrixvalue3], [matrixvalue4], [matrixvalue5], [matrixvalue6], [matrixvalue7], [matrixvalue8], [option], [papertype], [phonesize], [photobookidx], [price], [printsize], [rotation], [server_no], [size], [name], [status] integer default 0, [tag], [thumbnailId], [type], [upload_status], [url_path])",
            "create table if not exists CYDAVAN_FILE ([idx] integer primary key autoincrement, [basket_no], [cartidx], [caseid], [casetype], [count], [cropbottom], [cropleft], [cropright], [croptop], [data], [filepath], [imagebottom], [imageleft], [imageright], [imagetop], [isedit], [kind], [matrixvalue0], [matrixvalue1], [matrixvalue2], [matrixvalue3], [matrixvalue4], [matrixvalue5], [matrixvalue6], [matrixvalue7], [matrixvalue8], [phonesize], [rotation], [server_no], [status], [thumbnailId], [type], [upload_status], [url_path])",
            "create table if not exists CYDAVAN_INFO ([idx] integer primary key autoincrement, [basket_no], [cartidx], [casetype], [data], [kind], [server_no], [status], [type], [upload_status], [url_path])",
            "create table if not exists CYDAVO_FILE ([idx] integer primary key autoincrement, [basket_no], [cartidx], [count], [covertype], [cropbottom], [cropleft], [cropright], [croptop], [data], [filepath], [imagebottom], [imageleft], [imageright], [imagetop], [isedit], [kind], [matrixvalue0], [matrixvalue1], [matrixvalue2], [matrixvalue3], [matrixvalue4], [matrixvalue5], [matrixvalue6], [matrixvalue7], [matrixvalue8], [rotation], [server_no], [sizetype], [status], [themeidx], [thumbnailId], [type], [upload_status], [url_path])",
            "create table if not exists CYDAVO_INFO ([idx] integer primary key autoincrement, [basket_no], [cartidx], [count], [covertype], [data], [kind], [server_no], [sizetype], [option], [name], [status], [themeidx], [type], [upload_status], [url_path])",
            "create table if not exists DRAVELIN ([idx] integer primary key autoincrement, [cartidx], [data], [kind], [status], [type])",
            "create table if not exists Diagonal_FILE ([idx] integer primary key autoincrement, [back_xml], [basket_no], [book_content], [cartidx], [count], [cropbottom], [cropleft], [cropright], [croptop], [data], [deco_xml], [design_name], [direction], [filepath], [imagebottom], [imageleft], [imageright], [imagetop], [isedit], [kind], [layout_xml], [matrixvalue0], [matrixvalue1], [matrixvalue2], [matrixvalue3], [matrixvalue4], [matrixvalue5], [matrixvalue6], [matrixvalue7], [matrixvalue8], [option], [photocnt], [price], [rotation], [server_no], [size], [status], [thumbnailId], [type], [upload_status], [url_path])",
            "create table if not exists Diagonal_INFO ([idx] integer primary key autoincrement, [back_xml], [basket_no], [book_content], [cartidx], [count], [data], [deco_xml], [design_name], [direction], [kind], [layout_xml], [option], [photocnt], [price], [server_no], [size], [name], [status], [type], [upload_status], [url_path])",
            "create table if not exists ELDEREN_FILE ([idx] integer primary key autoincrement, [basket_no], [book_content], [cartidx], [cropbottom], [cropleft], [cropright], [croptop], [data], [filepath], [imagebottom], [imageleft], [imageright], [imagetop], [isedit], [kind], [matrixvalue0], [matrixvalue1], [matrixvalue2], [matrixvalue3], [matrixvalue4], [matrixvalue5], [matrixvalue6], [matrixvalue7], [matrixvalue8], [name], [output], [paper], [photocnt], [rotation], [saleprice], [server_no], [size], [status], [thumbnailId], [type], [upload_status], [url_path], [xml])",
            "create table if not exists ELDEREN_INFO ([idx] integer primary key autoincrement, [basket_no], [book_content], [cartidx], [count], [data], [kind], [name], [output], [paper], [photocnt], [saleprice], [server_no], [size], [option], [status], [type], [upload_status], [url_path], [xml])",
            "create table if not exists FCM_MESSAGE ([id] text primary key, [message_data] text, [is_read] integer default 0, [data] text, [kind] text, [status] integer, [cartidx] integer)",
            "create table if not exists GALRILIO ([idx] integer primary key autoincrement, [cartidx], [data], [kind], [status])",
            "create table if not exists INSTAGRAMBOOK ([idx] integer primary key autoincrement, [cartidx], [data], [kind], [status], [type])",
            "create table if not exists LONGSTICKER ([idx] integer primary key autoincrement, [cartidx], [data], [kind], [status], [type])",
            "create table if not exists MASK_FILE ([idx] integer primary key autoincrement, [basket_no], [book_content], [book_size], [book_size_name], [book_type], [cartidx], [color], [color_name], [cropbottom], [cropleft], [cropright], [croptop], [data], [direction], [direction_name], [display_info], [filepath], [imagebottom], [imageleft], [imageright], [imagetop], [isedit], [kind], [layout_xml], [matrixvalue0], [matrixvalue1], [matrixvalue2], [matrixvalue3], [matrixvalue4], [matrixvalue5], [matrixvalue6], [matrixvalue7], [matrixvalue8], [photocnt], [positionCode], [price], [rotation], [server_no], [status], [thumbnailId], [upload_status], [url_path], [xml])",
            "create table if not exists MASK_INFO ([idx] integer primary key autoincrement, [basket_no], [book_content], [book_size], [book_size_name], [book_type], [cartidx], [color], [color_name], [data], [direction], [direction_name], [display_info], [kind], [layout_xml], [photocnt], [positionCode], [price], [server_no], [option], [name], [type], [status], [upload_status], [url_path], [xml])",
            "create table if not exists METALFRAME_FILE ([idx] integer primary key autoincrement, [basket_no], [cartidx], [count], [cropbottom], [cropleft], [cropright], [croptop], [data], [filepath], [imagebottom], [imageleft], [imageright], [imagetop], [isedit], [kind], [matrixvalue0], [matrixvalue1], [matrixvalue2], [matrixvalue3], [matrixvalue4], [matrixvalue5], [matrixvalue6], [matrixvalue7], [matrixvalue8], [name], [path], [rotation], [server_no], [sizetype], [status], [thumbnailId], [type], [upload_status], [url_path], [xml])",
            "create table if not exists METALFRAME_INFO ([idx] integer primary key autoincrement, [id], [basket_no], [cartidx], [count], [data], [kind], [name], [path], [server_no], [sizetype], [option], [status], [type], [upload_status], [url_path], [xml])",
            "create table if not exists OUTPUT ([idx] integer primary key autoincrement, [cartidx], [data], [kind], [status], [type])",
            "create table if not exists PHOTOBOOK ([idx] integer primary key autoincrement, [cartidx], [data], [kind], [status])",
            "create table if not exists PHOTOBTN_FILE ([idx] integer primary key autoincrement, [basket_no], [book_content], [cartidx], [category_code], [cropbottom], [cropleft], [cropright], [croptop], [data], [filepath], [imagebottom], [imageleft], [imageright], [imagetop], [isedit], [kind], [matrixvalue0], [matrixvalue1], [matrixvalue2], [matrixvalue3], [matrixvalue4], [matrixvalue5], [matrixvalue6], [matrixvalue7], [matrixvalue8], [option], [paper], [photocnt], [rotation], [saleprice], [server_no], [size], [status], [thumbnailId], [upload_status], [url_path], [xml])",
            "create table if not exists PHOTOBTN_INFO ([idx] integer primary key autoincrement, [basket_no], [book_content], [cartidx], [category_code], [count], [data], [kind], [option], [paper], [photocnt], [saleprice], [server_no], [size], [name], [status], [type], [upload_status], [url_path], [xml])",
            "create table if not exists PHOTOCARD ([idx] integer primary key autoincrement, [cartidx], [data], [kind], [status], [type])",
            "create table if not exists PHOTOFRAME_FILE ([idx] integer primary key autoincrement, [basket_no], [book_content], [book_size], [cartidx], [data], [filepath], [isedit], [kind], [paper_type], [photocnt], [producttype], [saleprice], [server_no], [size], [status], [upload_status], [url_path], [xml])",
            "create table if not exists PHOTOFRAME_INFO ([idx] integer primary key autoincrement, [basket_no], [book_content], [book_size], [cartidx], [data], [kind], [paper_type], [photocnt], [producttype], [saleprice], [server_no], [size], [option], [name], [type], [status], [upload_status], [url_path], [xml])",
            "create table if not exists PRINTFRAME_FILE ([idx] integer primary key autoincrement, [basket_no], [cartidx], [count], [cropbottom], [cropleft], [cropright], [croptop], [data], [filepath], [imagebottom], [imageleft], [imageright], [imagetop], [isedit], [kind], [matrixvalue0], [matrixvalue1], [matrixvalue2], [matrixvalue3], [matrixvalue4], [matrixvalue5], [matrixvalue6], [matrixvalue7], [matrixvalue8], [papertype], [printsize], [rotation], [server_no], [status], [thumbnailId], [type], [upload_status], [url_path])",
            "create table if not exists PRINTFRAME_INFO ([idx] integer primary key autoincrement, [cartidx], [data], [kind], [status], [type], [upload_status])",
            "create table if not exists PRINT_PRODUCT ([idx] integer primary key autoincrement, [cartidx], [data], [kind], [status])",
            "create table if not exists QUANEZO_FILE ([idx] integer primary key autoincrement, [basket_no], [book_content], [bright], [cartidx], [cropbottom], [cropleft], [cropright], [croptop], [data], [filepath], [imagebottom], [imageleft], [imageright], [imagetop], [isedit], [kind], [matrixvalue0], [matrixvalue1], [matrixvalue2], [matrixvalue3], [matrixvalue4], [matrixvalue5], [matrixvalue6], [matrixvalue7], [matrixvalue8], [name], [paper], [photocnt], [rotation], [saleprice], [server_no], [size], [status], [thumbnailId], [upload_status], [url_path], [xml])",
            "create table if not exists QUANEZO_INFO ([idx] integer primary key autoincrement, [basket_no], [book_content], [bright], [cartidx], [count], [data], [kind], [name], [paper], [photocnt], [saleprice], [server_no], [size], [option], [status], [type], [upload_status], [url_path], [xml])",
            "create table if not exists SEARCH_HISTORY ([id] integer primary key autoincrement, [key_word] text, [data] text, [kind] text, [status] integer, [cartidx] integer)",
            "create table if not exists STICKER ([idx] integer primary key autoincrement, [cartidx], [data], [kind], [status], [type])",
            "create table if not exists STICKER_FILE ([idx] integer primary key autoincrement, [basket_no], [bordercolor], [cartidx], [cropbottom], [cropleft], [cropright], [croptop], [data], [design_bookcontent], [design_name], [filepath], [framebottom], [frameleft], [frameright], [frametop], [frametype], [imagebottom], [imageleft], [imageright], [imagetop], [isedit], [kind], [matrixvalue0], [matrixvalue1], [matrixvalue2], [matrixvalue3], [matrixvalue4], [matrixvalue5], [matrixvalue6], [matrixvalue7], [matrixvalue8], [pagecnt], [photobookidx], [photobookpageidx], [photocnt], [prdtype], [rotation], [saleprice], [server_no], [status], [thumbnailId], [upload_status], [url_path])",
            "create table if not exists TRANSPHOTOCARD ([idx] integer primary key autoincrement, [cartidx], [data], [kind], [status], [type])",
            "create table if not exists TUMBLER_FILE ([idx] integer primary key autoincrement, [basket_no], [book_content], [cartidx], [category_code], [cropbottom], [cropleft], [cropright], [croptop], [data], [filepath], [imagebottom], [imageleft], [imageright], [imagetop], [isedit], [kind], [matrixvalue0], [matrixvalue1], [matrixvalue2], [matrixvalue3], [matrixvalue4], [matrixvalue5], [matrixvalue6], [matrixvalue7], [matrixvalue8], [name], [option], [paper], [photocnt], [rotation], [saleprice], [server_no], [size], [status], [thumbnailId], [upload_status], [url_path], [xml])",
            "create table if not exists TUMBLER_INFO ([idx] integer primary key autoincrement, [basket_no], [book_content], [cartidx], [category_code], [count], [data], [kind], [name], [option], [paper], [photocnt], [saleprice], [server_no], [size], [status], [type], [upload_status], [url_path], [xml])",
            "create table if not exists VALLALIX ([idx] integer primary key autoincrement, [cartidx], [data], [kind], [status])",
            "create table if not exists VELROVIA_FILE ([idx] integer primary key autoincrement, [back_xml], [basket_no], [book_content], [cartidx], [count], [cropbottom], [cropleft], [cropright], [croptop], [data], [deco_xml], [design_name], [direction], [filepath], [imagebottom], [imageleft], [imageright], [imagetop], [isedit], [kind], [layout_xml], [matrixvalue0], [matrixvalue1], [matrixvalue2], [matrixvalue3], [matrixvalue4], [matrixvalue5], [matrixvalue6], [matrixvalue7], [matrixvalue8], [option], [photocnt], [price], [rotation], [server_no], [size], [status], [thumbnailId], [type], [upload_status], [url_path])",
            "create table if not exists VELROVIA_INFO ([idx] integer primary key autoincrement, [back_xml], [basket_no], [book_content], [cartidx], [count], [data], [deco_xml], [design_name], [direction], [kind], [layout_xml], [option], [photocnt], [price], [server_no], [size], [name], [status], [type], [upload_status], [url_path])",
            "create table if not exists XBANNER_FILE ([idx] integer primary key autoincrement, [basket_no], [book_content], [cartidx], [count], [cropbottom], [cropleft], [cropright], [croptop], [data], [filepath], [imagebottom], [imageleft], [imageright], [imagetop], [isedit], [kind], [matrixvalue0], [matrixvalue1], [matrixvalue2], [matrixvalue3], [matrixvalue4], [matrixvalue5], [matrixvalue6], [matrixvalue7], [matrixvalue8], [output], [paper], [photocnt], [rotation], [saleprice], [server_no], [size], [status], [thumbnailId], [type], [upload_status], [xml])",
            "create table if not exists XBANNER_INFO ([idx] integer primary key autoincrement, [basket_no], [book_content], [cartidx], [count], [data], [kind], [output], [paper], [photocnt], [saleprice], [server_no], [size], [option], [name], [url_path], [status], [type], [upload_status], [xml])"
    };

    /**
     * Used to build the helper in open() and passed on to the price lookups in PageRenderer and
     * the catalogs.
     */
    public final Context context;
    /**
     * Null until open() runs; close() closes it but leaves the field set.
     */
    public DbHelper dbHelper;
    /**
     * Public so callers can run their own SQL on it; it stays null until open(), so every method
     * here that queries or writes needs open() to have run first.
     */
    public SQLiteDatabase db;
    /**
     * One Gson instance serializes every record; the JSON in data follows the fields of the saved
     * class, and fromJson rebuilds the class named in kind.
     */
    private final Gson gson = new Gson();

    /**
     * Only keeps the context; no database work happens until open().
     */
    public CartStore(Context context) {
        this.context = context;
    }

    /** Opens the database for writing. */
    public CartStore open() {
        // getWritableDatabase runs onCreate on a new file and onOpen every time, and onOpen
        // re-creates any missing tables; returning this lets a caller chain open() onto the
        // constructor.
        dbHelper = new DbHelper(context);
        db = dbHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        // The null check lets close() run even when open() never did.
        if (dbHelper != null) dbHelper.close();
    }

    /**
     * Binds the fixed file name and version; the null argument selects the default cursor factory.
     */
    public static class DbHelper extends SQLiteOpenHelper {
        public DbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /**
         * Runs all of TABLES in order on a brand-new database.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String sql : TABLES) db.execSQL(sql);
        }

        /**
         * Only reruns the create statements: no table is dropped or altered, so an upgrade keeps
         * every cart row.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onCreate(db);
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            // The creation repeats on every writable open, so a table added to TABLES appears in a
            // database made earlier at the same version. A read-only database is skipped because
            // create statements cannot run on it.
            if (!db.isReadOnly()) onCreate(db);
        }
    }

    /**
     * The same statements as onCreate, run on the already open db; open() must come first.
     */
    public void createOrUpgradeTables() {
        for (String sql : TABLES) db.execSQL(sql);
    }

    // ---- generic record storage -------------------------------------------------------------

    private String toJson(Object o) {
        // A null record stores SQL NULL in data, which fromJson later turns back into null.
        return o == null ? null : gson.toJson(o);
    }

    /**
     * The cast to T is unchecked: the caller gets whatever class kind names, so asking for the
     * wrong type fails only where the result is used. A kind whose class cannot be found gives
     * null, and so does a null kind or null data.
     */
    @SuppressWarnings("unchecked")
    private <T> T fromJson(String kind, String json) {
        if (kind == null || json == null) return null;
        try {
            return (T) gson.fromJson(json, Class.forName(kind));
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Finds the CART_INFO row of the given type that points at a product record, or -1. */
    public long findCartRow(int type, long productIdx) {
        // The cast makes the string arguments compare as numbers: type and photobookidx have no
        // declared type, so a bound text '8' would not equal a stored integer 8. Example:
        // findCartRow(21, 1234) matches the row with type 21 and photobookidx 1234.
        Cursor c = db.query("CART_INFO", new String[]{"idx"}, "type = cast(? as integer) and photobookidx = cast(? as integer)",
                new String[]{String.valueOf(type), String.valueOf(productIdx)}, null, null, null);
        try {
            // Only the first match is returned; no order clause is given, so if several rows point
            // at one record, which of them comes first is not set.
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    /** Inserts a CART_INFO row (count 1) when cartIdx is below 1; returns the row's idx. */
    public long ensureCartRow(long cartIdx, int type, int price) {
        // A cart row id of 1 or more is taken as an existing row and is not checked. Its price
        // changes only when price is 0 or more, so -1 means leave the price as it is.
        if (cartIdx >= 1) {
            if (price >= 0) {
                ContentValues v = new ContentValues();
                v.put("price", price);
                db.update("CART_INFO", v, "idx = ?", new String[]{String.valueOf(cartIdx)});
            }
            return cartIdx;
        }
        // Example: ensureCartRow(0, 3, 15000) inserts type 3, count 1, upload_status 0 and price
        // 15000 and returns the new idx. db.insert returns -1 when the insert fails, and that -1
        // is passed on.
        ContentValues v = new ContentValues();
        v.put("type", type);
        v.put("count", 1);
        v.put("upload_status", 0);
        if (price >= 0) v.put("price", price);
        return db.insert("CART_INFO", null, v);
    }

    /** Writes a product record into table, keyed by idx (its own id); status 1 marks it as in the cart. */
    public long saveRecord(String table, long idx, Object record) {
        // Every save writes data, kind and status together, so a stored record always carries the
        // class name needed to read it back.
        ContentValues v = new ContentValues();
        v.put("data", toJson(record));
        v.put("kind", record == null ? null : record.getClass().getName());
        v.put("status", 1);
        // With a positive idx the row is first updated in place. update returns the number of rows
        // changed, so 0 means no such row yet and the code falls through to insert.
        if (idx > 0 && db.update(table, v, "idx = ?", new String[]{String.valueOf(idx)}) > 0) return idx;
        // Inserting with the explicit idx keeps the product's own id (from recordId) as the row
        // key, so later saves and findCartRow find it under the same number. With idx 0 or less,
        // SQLite picks the next autoincrement id.
        if (idx > 0) v.put("idx", idx);
        return db.insert(table, null, v);
    }

    /**
     * Reads one record by its row idx; returns null when there is no row or when fromJson cannot
     * rebuild it.
     */
    public <T> T loadRecord(String table, long idx) {
        Cursor c = db.query(table, new String[]{"kind", "data"}, "idx = ?", new String[]{String.valueOf(idx)}, null, null, null);
        try {
            return c.moveToFirst() ? this.<T>fromJson(c.getString(0), c.getString(1)) : null;
        } finally {
            c.close();
        }
    }

    /** Saves a product into NAME_INFO (one row) and its photos into NAME_FILE, both under cartIdx. */
    public long saveCartProduct(String name, long cartIdx, int type, Object info, ArrayList<?> files, int price) {
        // The cart row is made or reused first so that every INFO and FILE row can be keyed by its
        // idx.
        cartIdx = ensureCartRow(cartIdx, type, price);
        String[] key = {String.valueOf(cartIdx)};
        // Old INFO rows of this cart row are deleted before the insert, so each cart row keeps at
        // most one INFO row however often it is saved.
        db.delete(name + "_INFO", "cartidx = cast(? as integer)", key);
        ContentValues v = new ContentValues();
        v.put("cartidx", cartIdx);
        v.put("type", type);
        v.put("data", toJson(info));
        v.put("kind", info == null ? null : info.getClass().getName());
        v.put("upload_status", 0);
        db.insert(name + "_INFO", null, v);
        // Photos are replaced only when a list is given: null keeps the rows already saved, while
        // an empty list deletes them all.
        if (files != null) {
            db.delete(name + "_FILE", "cartidx = cast(? as integer)", key);
            for (Object f : files) {
                ContentValues fv = new ContentValues();
                fv.put("cartidx", cartIdx);
                fv.put("data", toJson(f));
                fv.put("kind", f == null ? null : f.getClass().getName());
                // For a PhotoInfo, the path is also copied into the filepath column; other photo
                // classes exist only in the JSON.
                if (f instanceof PhotoInfo) fv.put("filepath", ((PhotoInfo) f).path);
                db.insert(name + "_FILE", null, fv);
            }
        }
        // Returns the cart row idx, which a caller that passed 0 needs for later loads and for
        // line().
        return cartIdx;
    }

    /**
     * Reads the INFO row written by saveCartProduct, found by the cart row idx rather than by its
     * own idx.
     */
    public <T> T loadCartProduct(String name, long cartIdx) {
        Cursor c = db.query(name + "_INFO", new String[]{"kind", "data"}, "cartidx = cast(? as integer)",
                new String[]{String.valueOf(cartIdx)}, null, null, null);
        try {
            return c.moveToFirst() ? this.<T>fromJson(c.getString(0), c.getString(1)) : null;
        } finally {
            c.close();
        }
    }

    public <T> ArrayList<T> loadCartFiles(String name, long cartIdx) {
        ArrayList<T> list = new ArrayList<T>();
        // Ordered by idx, so the photos come back in the order saveCartProduct inserted them.
        Cursor c = db.query(name + "_FILE", new String[]{"kind", "data"}, "cartidx = cast(? as integer)",
                new String[]{String.valueOf(cartIdx)}, null, null, "idx");
        try {
            while (c.moveToNext()) {
                T item = this.<T>fromJson(c.getString(0), c.getString(1));
                // Rows that cannot be rebuilt (null data, an unknown class) are dropped rather
                // than added as null, so the list can be shorter than the number of rows.
                if (item != null) list.add(item);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /** Saves a whole-product record (CALENDAR, STICKER, ...) and links a CART_INFO row of the type to it. */
    private long putInCart(String table, int type, long productIdx, Object record, int price) {
        // saveRecord returns the record's idx: the product id when recordId gave one, otherwise a
        // new autoincrement id.
        long idx = saveRecord(table, productIdx, record);
        long row = findCartRow(type, idx);
        // With no row yet, a new cart row is made that points at the record through photobookidx,
        // so saving the same product again finds this row instead of adding a second one.
        if (row < 1) {
            ContentValues v = new ContentValues();
            v.put("type", type);
            v.put("count", 1);
            v.put("photobookidx", idx);
            v.put("upload_status", 0);
            if (price >= 0) v.put("price", price);
            row = db.insert("CART_INFO", null, v);
        } else if (price >= 0) {
            ContentValues v = new ContentValues();
            v.put("price", price);
            db.update("CART_INFO", v, "idx = ?", new String[]{String.valueOf(row)});
        }
        return row;
    }


    /** The product's own id (the first of createdAt, createdTime, createTime, lastModified that it has set); 0 if none. */
    static long recordId(Object o) {
        // Returns 0 for null. saveRecord then inserts under a new autoincrement id, and because
        // recordId still gives 0 the next time, a product with none of these fields set gets a new
        // record and a new cart row on each save.
        if (o == null) return 0;
        // The names are tried in this order and the first non-zero number wins. Example: createdAt
        // 0 and createdTime 5 give 5.
        for (String name : new String[]{"createdAt", "createdTime", "createTime", "lastModified"}) {
            try {
                // getField finds public fields only, inherited ones included; a missing or
                // non-public field throws, and the next name is tried.
                java.lang.reflect.Field f = o.getClass().getField(name);
                Object v = f.get(o);
                // Any Number type counts (int, long, Long and so on); a field holding a non-number
                // or 0 is skipped.
                if (v instanceof Number && ((Number) v).longValue() != 0) return ((Number) v).longValue();
            } catch (Exception e) {
                // the product has no such field: try the next name
            }
        }
        return 0;
    }

    /** Sets the price of the newest cart row. */
    public void savePrice(int price) {
        // The newest cart row is the one with the highest idx, normally the row just inserted.
        // With an empty table the subquery gives null and nothing is updated.
        db.execSQL("update CART_INFO set price = ? where idx = (select max(idx) from CART_INFO)", new Object[]{price});
    }

    public void addCartPrice(int price) {
        // ifnull treats a row with no price yet as 0. Example: a null price plus 3000 becomes
        // 3000, and a price of 12000 plus 3000 becomes 15000.
        db.execSQL("update CART_INFO set price = ifnull(price, 0) + ? where idx = (select max(idx) from CART_INFO)", new Object[]{price});
    }

    /**
     * Only writes to the Android log; nothing is stored.
     */
    public void logAddToCart(int price) {
        android.util.Log.i("CartStore", "add to cart, price " + price);
    }

    /**
     * The same log line, with the item's text in place of the price.
     */
    public void logAddToCart(String item) {
        android.util.Log.i("CartStore", "add to cart, item " + item);
    }

    // ---- whole-product records --------------------------------------------------------------

    public void addBook(fenralix.app.instagrambook.InstagramBook book) { instagramLine(putInCart("INSTAGRAMBOOK", 8, recordId(book), book, -1), book); }
    /**
     * Unlike addBook, an update never inserts a cart row: the record is saved, and the line is
     * rewritten only when a type 8 row already points at it.
     */
    public void updateBook(fenralix.app.instagrambook.InstagramBook book) {
        saveRecord("INSTAGRAMBOOK", recordId(book), book);
        long row = findCartRow(8, recordId(book));
        if (row >= 1) instagramLine(row, book);
    }

    /** The instagram book's line: the title its cover screen asks for, and its price as its cover screen and editor compute it (the cover's discount price, one page price for each two photos past 24). */
    private void instagramLine(long row, fenralix.app.instagrambook.InstagramBook book) {
        // Example: photoTotal 30 gives extra 6, so three page prices are added. 25 gives extra 1,
        // and 1 / 2 is 0 in integer division, so nothing is added; 24 or fewer also adds nothing.
        int extra = book.photoTotal - 24;
        line(row, book.dateLine, app.render.PageRenderer.getDiscountPrice2(context, book.pageSize)
                + (extra > 0 ? app.render.PageRenderer.getBookPrice(context, book.pageSize) * (extra / 2) : 0));
    }

    /** The kids book's line: its title (else its kind) and its cover price by cover and pages, as its edit screen prices a book put in the cart. */
    public void insertDraveLin(fenralix.app.dravelin.BookDocument book) {
        // The "/n" sequences are removed before use; a null title, or one that is empty once they
        // are removed, takes the fixed default title. The cart type is 11.
        line(putInCart("DRAVELIN", 11, recordId(book), book, -1), book.title == null || book.title.replace("/n", "").isEmpty() ? "키즈곰곰북" : book.title.replace("/n", ""),
                app.render.PageRenderer.getCoverPrice(context, book.pageStyle, book.fontSize));
    }
    /**
     * Saves the record only; the cart row's title and price stay as they were.
     */
    public void updateDraveLin(Object book) { saveRecord("DRAVELIN", recordId(book), book); }

    /** The output's line: its kind as the payment page names it, and the price its edit screen shows (offset). */
    public void saveOutput(app.layoutchange.DesignState output) {
        // getCutlineType maps the design type to the kind string compared below; design type 22
        // ignores it and takes its own fixed title.
        String kind = app.render.PageRenderer.getCutlineType(output.designType);
        // For other design types the title is a prefix added when dualPage is set, followed by the
        // title for slogan, poster or postcard, or a general title for any other kind. The price
        // comes from offset, and the cart type is 18.
        line(putInCart("OUTPUT", 18, recordId(output), output, -1), output.designType == 22 ? "디자인 증명사진" : (output.dualPage ? "방수" : "")
                + (kind.equals("slogan") ? "종이슬로건" : kind.equals("poster") ? "포스터" : kind.equals("postcard") ? "포토엽서" : "출력"), output.offset);
    }

    /**
     * Saves the record without touching any cart row.
     */
    public void saveStickerBook(Object sticker) { saveRecord("STICKER", recordId(sticker), sticker); }
    /** The sticker's line: its kind and the price its edit screen shows (currentIndex). */
    public void addStickerToCart(fenralix.app.sticker.StickerProject sticker) {
        // The cart type is 21; the title comes from getStickerTypeName for the sticker's mode.
        line(putInCart("STICKER", 21, recordId(sticker), sticker, -1), app.render.PageRenderer.getStickerTypeName(sticker.mode), sticker.currentIndex);
    }
    /**
     * Saves the record, then copies the item's upload settings onto the type 21 row that points at
     * it; the title and price are left alone.
     */
    public void updateStickerCart(Context context, OrderItem item, fenralix.app.sticker.StickerProject sticker) {
        saveRecord("STICKER", recordId(sticker), sticker);
        updateCartRow(item, 21, recordId(sticker));
    }

    /**
     * Saves the record only; the cart row comes from addLongStickerToCart, with cart type 30.
     */
    public void saveLongSticker(Object sticker) { saveRecord("LONGSTICKER", recordId(sticker), sticker); }
    /** The long sticker's line: its sale price from the design list, kept in stickerCount. */
    public void addLongStickerToCart(app.sticker.ui.ProjectState sticker) { line(putInCart("LONGSTICKER", 30, recordId(sticker), sticker, -1), "롱포토 스티커", sticker.stickerCount); }

    /**
     * Saves the card's record in TRANSPHOTOCARD without adding a cart row.
     */
    public void savePhotoBook(Object card) { saveRecord("TRANSPHOTOCARD", recordId(card), card); }
    /** The transparent photo card's line: the option's sale price the card keeps (cardCount). */
    public void syncCartInfo(app.photocard.model.PhotoCardProject card) {
        // Runs only when no type 25 row points at the card yet, so a second call neither saves the
        // record again nor rewrites the line.
        if (findCartRow(25, recordId(card)) < 1) line(putInCart("TRANSPHOTOCARD", 25, recordId(card), card, -1), "투명포토카드", card.cardCount);
    }

    /** The old calendar's line: its name, and its price by its kind (11 standard, 33 mini) as its select screen shows it. */
    public void saveCalendar(AppSettings calendar) {
        // Old calendars are cart type 4 and new ones (insertOrder) are type 9, both in the
        // CALENDAR table.
        line(putInCart("CALENDAR", 4, recordId(calendar), calendar, -1), calendar.name, app.render.PageRenderer.getCalendarPrice(context, calendar.version, 1));
    }
    /** A new calendar's cart line: its product's name, and its price (an S8 calendar keeps its own, others the start info's by product and paper). */
    public void insertOrder(app.calendar.ui.CalendarProject calendar, boolean landscape) {
        // An S8 template takes its price from style; any other template asks getCalendarPrice with
        // cardType and layout.
        line(putInCart("CALENDAR", 9, recordId(calendar), calendar, -1), app.render.PageRenderer.getItemTitle(calendar.cardType),
                "S8".equals(calendar.templateCode) ? calendar.style : app.render.PageRenderer.getCalendarPrice(context, calendar.cardType, calendar.layout));
    }
    /**
     * Edits in place: the record is rewritten, and the type 9 row that points at it takes the
     * item's upload settings.
     */
    public void saveCart(Context context, OrderItem item, Object calendar, boolean landscape) {
        saveRecord("CALENDAR", recordId(calendar), calendar);
        updateCartRow(item, 9, recordId(calendar));
    }

    /**
     * Reads by the CALENDAR row idx, which is the record id that recordId gave when the calendar
     * was saved.
     */
    public <T> T loadPhotoBook(long idx) { return loadRecord("CALENDAR", idx); }

    /** The calendars kept in the CALENDAR table; status -1 lists all, else those with that status. */
    public ArrayList<AppSettings> listPhotoBooks(int status) {
        ArrayList<AppSettings> list = new ArrayList<AppSettings>();
        // -1 is the one value meaning all rows; any other status is matched after casting it to
        // integer. Newest rows come first.
        Cursor c = status == -1
                ? db.query("CALENDAR", new String[]{"kind", "data"}, null, null, null, null, "idx desc")
                : db.query("CALENDAR", new String[]{"kind", "data"}, "status = cast(? as integer)", new String[]{String.valueOf(status)}, null, null, "idx desc");
        try {
            while (c.moveToNext()) {
                // Rows that cannot be rebuilt are skipped.
                AppSettings s = fromJson(c.getString(0), c.getString(1));
                if (s != null) list.add(s);
            }
        } finally {
            c.close();
        }
        return list;
    }

    /**
     * The cart type is 10; galrilioLine fills in the title and price.
     */
    public void addGalrilioToCart(app.galrilio.ui.Book book) { galrilioLine(putInCart("GALRILIO", 10, recordId(book), book, -1), book); }
    public void updateCart(Context context, OrderItem item, app.galrilio.ui.Book book) {
        saveRecord("GALRILIO", recordId(book), book);
        updateCartRow(item, 10, recordId(book));
        // The row is looked up again after the update so the line is rewritten on the row that
        // points at the record; if there is none, row is -1 and line() changes nothing.
        galrilioLine(findCartRow(10, recordId(book)), book);
    }

    /** A galrilio book's line: its name as the payment page gives it (else its kind), and its price as its page manager counts it (cover, and one page price a spread over 16 pages, 30 for the pro book). */
    private void galrilioLine(long row, app.galrilio.ui.Book book) {
        int version = book.version;
        // Simple books and special covers take fixed titles; other books use bookName with "/n"
        // removed, and a name that is blank after trimming falls back to a default title.
        String name = app.render.PageRenderer.isSimpleBook(version) ? "심플북" : app.render.PageRenderer.isSpecialCover(version) ? "프로포토북" : book.bookName.replace("/n", "");
        // calculatePrice gets the page count, -30 for a special cover or -16 otherwise, the page
        // price for the version, 2, and the cover discount price.
        line(row, name.trim().isEmpty() ? "인화포토북" : name, pricing.LayoutCalculator.calculatePrice(book.maxPages, app.render.PageRenderer.isSpecialCover(version) ? -30 : -16,
                app.render.PageRenderer.getPagePrice(context, version), 2, app.render.PageRenderer.getCoverDiscountPrice(context, version)));
    }

    /** A book edited from its cart row (item) is saved in place; a new book (no item) is put in the cart. */
    public void updatePhotobookWithItem(Object book, OrderItem item, Context context) {
        // The pages are rebuilt only for a PhotoBookData while PhotoBookEditActivity.pageList is
        // set; that list is static, so it holds whatever the editor last left there.
        if (book instanceof help.PhotoBookData && fenralix.app.newphotobook.PhotoBookEditActivity.pageList != null) {
            // the book's pages as its editor shows them (handed over in PhotoBookEditActivity.pageList): text, layout, background, photos
            ((help.PhotoBookData) book).pages.clear();
            for (fenralix.app.newphotobook.PhotoBookPage page : fenralix.app.newphotobook.PhotoBookEditActivity.pageList) ((help.PhotoBookData) book).pages.add(page.toPageData());
        }
        // No item means a new book: it gets its cart row (type 12) and its line here, and the
        // method returns before the in-place save below.
        if (item == null) {
            long row = putInCart("PHOTOBOOK", 12, recordId(book), book, -1);
            if (book instanceof help.PhotoBookData) {
                // the book's title (else its default one, else its kind) and its price from the start info, as the payment screen shows them
                help.PhotoBookData b = (help.PhotoBookData) book;
                // The kind joins getPatternTag with a hardcover or a softcover suffix, chosen by
                // whether getPatternLetter returns "H".
                String kind = app.render.PageRenderer.getPatternTag(b.pagesPerSpread) + (app.render.PageRenderer.getPatternLetter(b.pagesPerSpread).equals("H") ? "하드커버 포토북" : "소프트커버 포토북");
                line(row, !b.title.isEmpty() ? b.title.replace("/n", "") : !b.defaultTitle.isEmpty() ? b.defaultTitle : kind,
                        app.render.PageRenderer.getBookPrice(context, b.pagesPerSpread, b.currentPageIndex));
            }
            return;
        }
        // For an existing book, the record is rewritten under the same id and the cart row keeps
        // its title and price; only the upload settings are copied from the item.
        saveRecord("PHOTOBOOK", recordId(book), book);
        updateCartRow(item, 12, recordId(book));
    }

    /** The name sticker's line: the sheet's price from the size list, kept in pageCount. */
    public void addVallaLixToCart(fenralix.app.vallalix.VallaLixDesign design) { line(putInCart("VALLALIX", 27, recordId(design), design, -1), "네임스티커", design.pageCount); }
    /** A sheet made anew (no cart line to edit, item null) gets its cart line; one edited from the cart keeps its own. */
    public void syncVallaLixInCart(Context context, OrderItem item, fenralix.app.vallalix.VallaLixDesign design) {
        // A new sheet goes through addVallaLixToCart, which also saves the record, so nothing more
        // is needed here.
        if (item == null) {
            addVallaLixToCart(design);
            return;
        }
        saveRecord("VALLALIX", recordId(design), design);
        updateCartRow(item, 27, recordId(design));
    }

    /** Copies an order's upload settings onto its cart row (found by type and product record). */
    private void updateCartRow(OrderItem item, int type, long productIdx) {
        // Without an item there is nothing to copy.
        if (item == null) return;
        ContentValues v = new ContentValues();
        // OrderItem keeps these columns under other names: basket_no in nameText, server_no in
        // phoneText and url_path in addressText, the same mapping that loadItems reads back.
        v.put("upload_status", item.uploadStatus);
        v.put("basket_no", item.nameText);
        v.put("server_no", item.phoneText);
        v.put("url_path", item.addressText);
        // Every row of this type that points at the record is updated, not only the first.
        db.update("CART_INFO", v, "type = cast(? as integer) and photobookidx = cast(? as integer)", new String[]{String.valueOf(type), String.valueOf(productIdx)});
    }

    /** A photo book bought from the home screen's web pages: cart row of type 1 with its info text. */
    public void addPhotobookToCart(long idx, int price, int paperCode, String info) {
        // The row is written directly rather than through putInCart, so calling this twice with
        // one idx adds two rows.
        ContentValues v = new ContentValues();
        v.put("type", 1);
        v.put("count", 1);
        v.put("photobookidx", idx);
        v.put("price", price);
        v.put("papertype", paperCode);
        // info is stored as plain text with no kind, so loadItems hands it back in bookInfo rather
        // than rebuilding an OrderItem.
        v.put("data", info);
        v.put("upload_status", 0);
        db.insert("CART_INFO", null, v);
    }

    /**
     * Works like addPhotobookToCart, with type 31 and the caller's kind. loadItems parses data as
     * JSON only when kind names OrderItem, so any other kind also comes back as bookInfo.
     */
    public void addHtml5ItemToCart(long idx, int price, int paperCode, String info, String kind) {
        ContentValues v = new ContentValues();
        v.put("type", 31);
        v.put("count", 1);
        v.put("photobookidx", idx);
        v.put("price", price);
        v.put("papertype", paperCode);
        v.put("data", info);
        v.put("kind", kind);
        v.put("upload_status", 0);
        db.insert("CART_INFO", null, v);
    }

    /** The home screen's card sleeve (cart type 32, shown from ProductConfigLoader's first product): its record, kept under the time it was added. */
    public void addCardSleeveToCart(long idx, fenralix.app.galrilio.BookData product) {
        // Keeps only the digits of sizeName: "12,000" gives 12000, and a name with no digits gives
        // an empty string.
        String salePrice = product.sizeName == null ? "" : product.sizeName.replaceAll("[^0-9]", "");
        // An empty digit string passes -1 so that putInCart leaves the price unset; the record is
        // stored under the caller's idx, not under recordId.
        putInCart("CARDSLEEVE", 32, idx, product, salePrice.isEmpty() ? -1 : Integer.parseInt(salePrice));
    }

    // ---- products kept as NAME_INFO / NAME_FILE ---------------------------------------------

    // each frame's cart line: the title and the price that the payment screen shows for it
    public long saveAluminumCart(long cartIdx, app.quasaria.CartItem frame, ArrayList<?> photos) { return line(saveCartProduct("ALUMINUM", cartIdx, 24, frame, photos, -1), "알루미늄액자", frame.copies); }
    public long saveCanvasFrame(long cartIdx, order.CanvasFrameOrder frame, ArrayList<?> photos) {
        frame.salePrice = frame.product.sellingPrice; // the price its edit screen shows, which the payment page reads
        // salePrice is set before saving so that the stored JSON and the line both carry it; the
        // cart type is 20.
        return line(saveCartProduct("CANVASFRAME", cartIdx, 20, frame, photos, -1), "캔버스 액자", frame.salePrice);
    }
    /**
     * Both fields are set before saveCartProduct so the stored JSON matches the line's title and
     * price; the cart type is 13.
     */
    public long savePhotoFrame(long cartIdx, app.photoframe.PhotoFrameOrder frame, ArrayList<?> photos) {
        // the payment page names the frame by its type and prices it by price: the product (the menu's code, kept
        // in quantity) and the design's price that its edit screen shows
        frame.frameType = frame.quantity;
        frame.price = frame.book.sizeType;
        return line(saveCartProduct("PHOTOFRAME", cartIdx, 13, frame, photos, -1), app.render.PageRenderer.getFrameTypeLabel(frame.frameType) + "액자", frame.price);
    }
    public long saveVelroviaCart(long cartIdx, app.velrovia.support.VelroViaDraft draft, ArrayList<?> photos) {
        // The cart type is 23; the title is a fixed prefix followed by product.fontFace, and the
        // price is pageCount.
        return line(saveCartProduct("VELROVIA", cartIdx, 23, draft, photos, -1), "대형출력 - " + draft.product.fontFace, draft.pageCount);
    }
    /**
     * The cart type is 29; the line is titled by mask.code.displayInfo and priced by mask.price.
     */
    public long saveCartItem(long cartIdx, fenralix.app.mask.MaskData mask, ArrayList<?> photos) { return line(saveCartProduct("MASK", cartIdx, 29, mask, photos, -1), mask.code.displayInfo, mask.price); }
    /**
     * The cart type is 28, with a fixed title and frame.price.
     */
    public long saveDiagonal(long cartIdx, app.download2.DiagonalOrder frame, ArrayList<?> photos) { return line(saveCartProduct("Diagonal", cartIdx, 28, frame, photos, -1), "원목사선액자", frame.price); }

    /** Sets a cart line's title and unit price (CART_INFO name and price). */
    private long line(long cartIdx, String title, int price) {
        // A cartIdx with no matching row, such as -1 from a failed insert, matches nothing, and
        // the update then does nothing.
        db.execSQL("update CART_INFO set name = ?, price = ? where idx = ?", new Object[]{title, price, cartIdx});
        // Returning the idx lets callers wrap line() around saveCartProduct and putInCart in one
        // expression.
        return cartIdx;
    }
    public long saveCydaVan(long cartIdx, int caseType, Object info, ArrayList<?> photos, int price) {
        // caseType is set on the BookData before saving, so the JSON carries it as well.
        if (info instanceof app.model.BookData) ((app.model.BookData) info).caseType = caseType;
        long idx = line(saveCartProduct("CYDAVAN", cartIdx, 3, info, photos, price), "폰케이스", price);
        // saveCartProduct writes only cartidx, type, data, kind and upload_status, so casetype is
        // set on the INFO row afterwards. The price goes both to the cart row and into the line.
        db.execSQL("update CYDAVAN_INFO set casetype = ? where cartidx = ?", new Object[]{caseType, idx});
        return idx;
    }

    /** Photo prints: the print options go on the cart row, the photos into PRINTFRAME_FILE. */
    public long saveCartItem(Context context, OrderItem item, long cartIdx, int type, int productType, int glossy,
                             int correction, ContentItem product, BookMeta meta, ArrayList<?> photos, int price) {
        // A null product skips the field copies but is still saved, as a null record.
        if (product != null) {
            // the cart lists a split print by these: kind of print, size, gloss, retouch, product and frame
            product.printType = type;
            product.sizeType = productType;
            product.glossy = glossy;
            product.retouch = correction;
            product.paper.code = product.contentId;
            product.paper.name = product.contentName;
            if (meta != null) {
                // a partition frame theme: id, name and its image
                product.frame.code = meta.title;
                product.frame.name = meta.coverPath;
                product.frame.color = meta.subtitle;
            }
        }
        // a split print's cart line is type 5, named by its kind of print (0 ID photo, 1 wallet, 2 polaroid, 3 square, 4 partition) as the payment page names it
        cartIdx = line(saveCartProduct("PRINTFRAME", cartIdx, 5, product, photos, price), new String[]{"증명사진인화", "지갑사진인화", "폴라로이드사진인화", "정사각형사진인화", "분할사진인화"}[type], price);
        // The print options also go onto the cart row: glossy into papertype, correction into
        // option and productType into size.
        ContentValues v = new ContentValues();
        v.put("papertype", glossy);
        v.put("option", correction);
        v.put("size", productType);
        db.update("CART_INFO", v, "idx = ?", new String[]{String.valueOf(cartIdx)});
        // the print's product record, as the coupon and order screens read it: kind of print, size, product and frame theme
        app.model.BookState state = new app.model.BookState();
        state.selectedPage = type;
        state.selectedItem = productType;
        if (product != null) state.layout = product;
        if (meta != null) state.meta = meta;
        if (photos != null) state.downloads = (ArrayList<PhotoInfo>) photos;
        // Because the cart idx is the key, later saves of the same cart row update this record
        // instead of adding another.
        saveRecord("PRINT_PRODUCT", cartIdx, state);
        // The item learns the cart row's idx, which matters when it came in with 0 and a row was
        // just created.
        if (item != null) item.id = cartIdx;
        return cartIdx;
    }

    /**
     * Rebuilds the PRINTFRAME_FILE rows from their JSON, in insertion order.
     */
    public ArrayList<PhotoInfo> loadPrintFiles(long cartIdx) { return loadCartFiles("PRINTFRAME", cartIdx); }
    /** The inch frame's photo (cart type 2): PhotoFrameSelectActivity's PRINTFRAME_FILE row, by its own mapping of columns to fields; null if none. */
    public MediaItem loadPrintFrame(long cartIdx) {
        // The newest photo comes first, and only that first row is read.
        Cursor c = db.query("PRINTFRAME_FILE", null, "cartidx = cast(? as integer)", new String[]{String.valueOf(cartIdx)}, null, null, "idx desc");
        try {
            if (!c.moveToFirst()) return null;
            MediaItem p = new MediaItem();
            // The column names do not match the fields: the image edges carry position and scale,
            // the crop edges carry rotation, pivot and alpha, the rotation column carries type,
            // and isedit 1 means selected.
            p.timestamp = c.getLong(c.getColumnIndex("thumbnailId"));
            p.filePath = c.getString(c.getColumnIndex("filepath"));
            p.type = c.getInt(c.getColumnIndex("rotation"));
            p.posX = c.getFloat(c.getColumnIndex("imageleft"));
            p.posY = c.getFloat(c.getColumnIndex("imageright"));
            p.scaleX = c.getFloat(c.getColumnIndex("imagetop"));
            p.scaleY = c.getFloat(c.getColumnIndex("imagebottom"));
            p.rotation = c.getFloat(c.getColumnIndex("cropleft"));
            p.pivotX = c.getFloat(c.getColumnIndex("cropright"));
            p.pivotY = c.getFloat(c.getColumnIndex("croptop"));
            p.alpha = c.getFloat(c.getColumnIndex("cropbottom"));
            for (int i = 0; i < 9; i++) p.matrix[i] = c.getFloat(c.getColumnIndex("matrixvalue" + i));
            p.selected = c.getInt(c.getColumnIndex("isedit")) == 1;
            return p;
        } finally {
            c.close();
        }
    }
    /**
     * Rebuilds the CYDAVAN photos from their JSON, in insertion order.
     */
    public ArrayList<ImageItem> loadCydaVanFiles(long cartIdx) { return loadCartFiles("CYDAVAN", cartIdx); }
    /** The photo pack (CydaVoPhotoSettingActivity's CYDAVO_INFO / _FILE columns): cover type, size, theme and photos. */
    public ContentGroup loadCydaVo(long cartIdx) {
        // Reads the plain columns, not the JSON: covertype goes to name, sizetype to label and
        // themeidx to order. Returns null when the cart row has no INFO row.
        Cursor c = infoColumns("CYDAVO", cartIdx, "covertype", "sizetype", "themeidx");
        if (c == null) return null;
        ContentGroup pack = new ContentGroup();
        pack.name = c.getString(0);
        pack.label = c.getString(1);
        pack.order = c.getInt(2);
        c.close();
        // The photos also come from the FILE columns, not from the JSON.
        pack.items = photoColumns("CYDAVO", cartIdx);
        return pack;
    }


    // ---- product loaders (a cart row's product: by the row's idx, or by its product record idx) ----

    public <T> T loadAluminumCart(long idx) { return loadCartProduct("ALUMINUM", idx); }
    /**
     * Loaders that go through loadCartProduct take the cart row idx; those that go through
     * loadRecord take the product record idx, which is photobookidx on the cart row.
     */
    public <T> T loadCanvasFrame(long idx) { return loadCartProduct("CANVASFRAME", idx); }
    public <T> T loadCard(long idx) { return loadRecord("PHOTOCARD", idx); }
    public <T> T loadDiagonalCart(long idx) { return loadCartProduct("Diagonal", idx); }
    public <T> T loadDraveLin(long idx) { return loadRecord("DRAVELIN", idx); }
    /**
     * Returns only the option text of the cart row's ELDEREN INFO row, chosen by the rule in
     * infoRow.
     */
    public InfoRow getEldeRen(long idx, Context context) { return infoRow("ELDEREN", idx); }
    /** The elderen mug (EldeRenEditActivity's ELDEREN_INFO / _FILE columns): its design, options and photos, as a book and as the order writer's album. */
    @SuppressWarnings("unchecked")
    public <T> T loadElderenInfo(long idx, Context context) {
        // The column order fixes the positions read below, from size at 0 to name at 7.
        Cursor c = infoColumns("ELDEREN", idx, "size", "output", "paper", "saleprice", "xml", "photocnt", "book_content", "name");
        if (c == null) return null;
        // Filled by hand from plain columns rather than from the JSON in data.
        model.AlbumRecord mug = new model.AlbumRecord();
        mug.cacheStore.thumbnail = c.getString(0);
        mug.bookId = c.getString(1);
        mug.bookTitle = c.getString(2);
        mug.cacheStore.salePrice = c.getString(3);
        mug.path = c.getString(4);
        mug.frameCount = c.getInt(5);
        mug.cacheStore.fontStyle = c.getString(6);
        mug.cacheStore.fontFace = c.getString(7);
        c.close();
        mug.photos = photoColumns("ELDEREN", idx);
        return (T) mug;
    }
    /**
     * Record-idx loaders return null when there is no record or its class cannot be found.
     */
    public <T> T getInstagramBook(long idx) { return loadRecord("INSTAGRAMBOOK", idx); }
    public <T> T getLongPhotoProject(long idx) { return loadRecord("LONGSTICKER", idx); }
    public <T> T loadMaskInfo(long idx) { return loadCartProduct("MASK", idx); }
    // the metal frame, x-banner and tumbler edit screens keep their rows as plain columns: read back so

    /** The metal frame (MetalFramePhotoSettingActivity's METALFRAME_INFO / _FILE columns): its design, size code and photos. */
    @SuppressWarnings("unchecked")
    public <T> T loadMetalframeInfo(long idx) {
        // id is read as an int and sizetype as a float; both columns are untyped, so the Cursor
        // converts whatever was stored.
        Cursor c = infoColumns("METALFRAME", idx, "id", "name", "xml", "path", "type", "sizetype");
        if (c == null) return null;
        app.model.DocumentState frame = new app.model.DocumentState();
        frame.options.id = c.getInt(0);
        frame.options.name = c.getString(1);
        frame.options.xmlName = c.getString(2);
        frame.options.path = c.getString(3);
        frame.options.type = c.getString(4);
        frame.sizeType = c.getFloat(5);
        c.close();
        frame.images = photoColumns("METALFRAME", idx);
        return (T) frame;
    }

    /** The x-banner (XbannerEditActivity's XBANNER_INFO / _FILE columns): its size, output, paper, price, layout and photos. */
    @SuppressWarnings("unchecked")
    public <T> T loadXBannerProduct(long idx) {
        // saleprice lands in stats.sizeType as an int; the column order fixes the positions read
        // below.
        Cursor c = infoColumns("XBANNER", idx, "size", "output", "paper", "saleprice", "xml", "photocnt", "book_content");
        if (c == null) return null;
        app.model.BookLayout banner = new app.model.BookLayout();
        banner.stats.thumbnail = c.getString(0);
        banner.title = c.getString(1);
        banner.subtitle = c.getString(2);
        banner.stats.sizeType = c.getInt(3);
        banner.source = c.getString(4);
        banner.frameCount = c.getInt(5);
        banner.stats.fontStyle = c.getString(6);
        c.close();
        banner.cartItems = photoColumns("XBANNER", idx);
        return (T) banner;
    }

    /** The tumbler (TumblerEditActivity's TUMBLER_INFO / _FILE columns): its options, layout and photos. */
    @SuppressWarnings("unchecked")
    public <T> T loadTumblerProduct(long idx, Context context) {
        // Nine columns, read back by position 0 to 8 in this order.
        Cursor c = infoColumns("TUMBLER", idx, "size", "category_code", "option", "paper", "name", "saleprice", "xml", "photocnt", "book_content");
        if (c == null) return null;
        app.model.TumblerBook tumbler = new app.model.TumblerBook();
        tumbler.settings.thumbnail = c.getString(0);
        tumbler.settings.version = c.getString(1);
        tumbler.currentIndex = c.getInt(2);
        tumbler.paperType = c.getString(3);
        tumbler.settings.fontFace = c.getString(4);
        tumbler.settings.sizeType = c.getInt(5);
        tumbler.xmlPath = c.getString(6);
        tumbler.frameCount = c.getInt(7);
        tumbler.settings.fontStyle = c.getString(8);
        c.close();
        tumbler.visibleFrame = photoColumns("TUMBLER", idx);
        return (T) tumbler;
    }

    /** The NAME_INFO row of a cart row, on the given columns; null (closed) if there is none. */
    private Cursor infoColumns(String name, long cartIdx, String... columns) {
        // Only the first matching row is used.
        Cursor c = db.query(name + "_INFO", columns, "cartidx = cast(? as integer)", new String[]{String.valueOf(cartIdx)}, null, null, null);
        // The cursor is returned still open and on its first row; the caller reads by the
        // positions of the columns it asked for and must close it.
        if (c.moveToFirst()) return c;
        c.close();
        return null;
    }

    /** The photos of NAME_FILE in their slot order, as the edit screens write them (imageleft/right: scale, imagetop/bottom: offset). */
    private ArrayList<PhotoInfo> photoColumns(String name, long cartIdx) {
        ArrayList<PhotoInfo> list = new ArrayList<PhotoInfo>();
        // All columns are fetched so that getColumnIndex can find each one by name; rows are
        // ordered by idx, as the photos were inserted.
        Cursor c = db.query(name + "_FILE", null, "cartidx = cast(? as integer)", new String[]{String.valueOf(cartIdx)}, null, null, "idx");
        while (c.moveToNext()) {
            PhotoInfo p = new PhotoInfo();
            p.timestamp = c.getLong(c.getColumnIndex("thumbnailId"));
            p.path = c.getString(c.getColumnIndex("filepath"));
            p.rotation = c.getInt(c.getColumnIndex("rotation"));
            // isedit 1 means flipped; any other value means not flipped.
            p.flipped = c.getInt(c.getColumnIndex("isedit")) == 1;
            p.scaleX = c.getFloat(c.getColumnIndex("imageleft"));
            p.scaleY = c.getFloat(c.getColumnIndex("imageright"));
            p.offsetX = c.getFloat(c.getColumnIndex("imagetop"));
            p.offsetY = c.getFloat(c.getColumnIndex("imagebottom"));
            p.cropLeft = c.getFloat(c.getColumnIndex("cropleft"));
            p.cropRight = c.getFloat(c.getColumnIndex("cropright"));
            p.cropTop = c.getFloat(c.getColumnIndex("croptop"));
            p.cropBottom = c.getFloat(c.getColumnIndex("cropbottom"));
            // matrixvalue0 to matrixvalue8 fill the nine matrix entries in order.
            for (int i = 0; i < 9; i++) p.matrix[i] = c.getFloat(c.getColumnIndex("matrixvalue" + i));
            list.add(p);
        }
        c.close();
        return list;
    }
    public <T> T getPhotoBook(long idx) { return loadRecord("PHOTOBOOK", idx); }
    /** The photo button (PhotoBtnEditActivity's PHOTOBTN_INFO / _FILE columns): its options, layout and photos. */
    @SuppressWarnings("unchecked")
    public <T> T loadPhotoBtn(long idx, Context context) {
        // saleprice is at position 4 here and goes into settings.sizeType.
        Cursor c = infoColumns("PHOTOBTN", idx, "size", "category_code", "option", "paper", "saleprice", "xml", "photocnt", "book_content");
        if (c == null) return null;
        app.model.PhotoBook button = new app.model.PhotoBook();
        button.settings.thumbnail = c.getString(0);
        button.settings.fontColorName = c.getString(1);
        button.currentIndex = c.getInt(2);
        button.paperType = c.getString(3);
        button.settings.sizeType = c.getInt(4);
        button.xmlPath = c.getString(5);
        button.frameCount = c.getInt(6);
        button.settings.fontStyle = c.getString(7);
        c.close();
        button.visibleFrame = photoColumns("PHOTOBTN", idx);
        return (T) button;
    }
    public <T> T getPhotoCardProject(long idx) { return loadRecord("TRANSPHOTOCARD", idx); }
    /**
     * Keyed by the cart row idx, as saveCartItem stores it.
     */
    public <T> T loadPrintProduct(long idx) { return loadRecord("PRINT_PRODUCT", idx); }
    /** The 4-cut print (QuaneZoPhotoSettingActivity's QUANEZO_INFO / _FILE columns): its design file, options and photos. */
    @SuppressWarnings("unchecked")
    public <T> T loadQuanezoCart(long idx, Context context) {
        // size is read as a float into book.scale, and paper and bright are read as int flags.
        Cursor c = infoColumns("QUANEZO", idx, "size", "paper", "bright", "saleprice", "xml", "photocnt", "book_content", "name");
        if (c == null) return null;
        fenralix.app.quanezo.QuaneZoData quanezo = new fenralix.app.quanezo.QuaneZoData();
        quanezo.book.scale = c.getFloat(0);
        quanezo.paperFlag = c.getInt(1);
        quanezo.borderFlag = c.getInt(2);
        quanezo.book.sizeType = c.getInt(3);
        quanezo.fileName = c.getString(4);
        quanezo.frameCount = c.getInt(5);
        quanezo.book.fontStyle = c.getString(6);
        quanezo.book.fontFace = c.getString(7);
        c.close();
        quanezo.items = photoColumns("QUANEZO", idx);
        return (T) quanezo;
    }
    /**
     * The split print's product as saveCartItem stored it in PRINTFRAME_INFO, found by the cart
     * row idx.
     */
    public <T> T getSplitPrint(long idx) { return loadCartProduct("PRINTFRAME", idx); }
    public <T> T getStickerProject(long idx) { return loadRecord("STICKER", idx); }
    public InfoRow getTumbler(long idx, Context context) { return infoRow("TUMBLER", idx); }

    /** The option chosen for a cart product, as its NAME_INFO row keeps it (option, else name). */
    public static class InfoRow {
        /**
         * Nested so that callers read row.option.name; the name starts as the empty string.
         */
        public static class Option {
            public String name = "";
        }

        /**
         * Final and never null, so a missing INFO row still gives an option whose name is empty.
         */
        public final Option option = new Option();
    }

    private InfoRow infoRow(String name, long cartIdx) {
        InfoRow row = new InfoRow();
        Cursor c = db.query(name + "_INFO", new String[]{"option", "name"}, "cartidx = cast(? as integer)", new String[]{String.valueOf(cartIdx)}, null, null, null);
        try {
            // option wins when it is not null, otherwise name is used; when both are null the name
            // stays empty.
            if (c.moveToFirst()) row.option.name = !c.isNull(0) ? c.getString(0) : c.isNull(1) ? "" : c.getString(1);
        } finally {
            c.close();
        }
        return row;
    }
    public <T> T loadVallaLix(long idx) { return loadRecord("VALLALIX", idx); }
    public <T> T loadVelroViaCart(long idx) { return loadCartProduct("VELROVIA", idx); }
    public <T> T loadCartInfo(long idx) { return loadRecord("GALRILIO", idx); }
    public <T> T loadCoverDesign(long idx) { return loadRecord("OUTPUT", idx); }

    /**
     * Calls updatePhotobookWithItem with no item, so the book is always handled as a new cart
     * entry (or reuses the row already pointing at its record).
     */
    public void saveBook(Object book, Object state, Context context) { updatePhotobookWithItem(book, null, context); }
    /** The photo card's line: the option's sale price the card keeps (sizeType). */
    public void savePhotoCard(cards.CardInfo card) { line(putInCart("PHOTOCARD", 26, recordId(card), card, -1), "포토카드", card.sizeType); }

    /** Keeps the copied HTML5 product (its click data and thumbnail time) until its cart row is stored. */
    public void addThumbnail(long time, int size, String itemKey, String data, String name) {
        // The thumbnail time doubles as the row idx, the primary key, so each time can be stored
        // only once.
        ContentValues v = new ContentValues();
        v.put("idx", time);
        v.put("size", size);
        v.put("item_key", itemKey);
        v.put("data", data);
        v.put("name", name);
        // Status 0 marks the product as copied but not yet in the cart; updateItem moves it to 1.
        v.put("status", 0);
        db.insert("HTML5", null, v);
    }

    /** Marks the HTML5 products of an item key as stored in the cart. */
    public void updateItem(String itemKey) {
        // Every row that shares the item key moves to status 1.
        ContentValues v = new ContentValues();
        v.put("status", 1);
        db.update("HTML5", v, "item_key = ?", new String[]{itemKey});
    }

    // ---- cart rows ----------------------------------------------------------------------------

    /**
     * Every cart row as an order item (newest first): a row saved from an order item (kind OrderItem) comes back
     * as that item; a product made on the web keeps its ^-separated cart data in bookInfo.
     */
    public ArrayList<OrderItem> loadItems() {
        ArrayList<OrderItem> items = new ArrayList<OrderItem>();
        // The column list fixes the positions read below: 0 idx, 1 type, 2 count, 3 price, 4
        // photobookidx, 5 upload_status, 6 to 8 the upload references, 9 kind, 10 data, 11 tag, 12
        // name, 13 printsize, 14 papertype.
        Cursor c = db.query("CART_INFO", new String[]{"idx", "type", "count", "price", "photobookidx", "upload_status", "basket_no", "server_no", "url_path", "kind", "data", "tag", "name", "printsize", "papertype"},
                null, null, null, null, "idx desc");
        try {
            while (c.moveToNext()) {
                // Only a kind equal to OrderItem's class name is parsed as JSON; rows of product
                // records (kind null on CART_INFO) and web rows with their own kind fall to the
                // branch below.
                OrderItem item = OrderItem.class.getName().equals(c.getString(9)) ? this.<OrderItem>fromJson(c.getString(9), c.getString(10)) : null;
                if (item == null) {
                    item = new OrderItem();
                    // data then holds plain text, such as the info string from addPhotobookToCart.
                    if (!c.isNull(10)) item.bookInfo = c.getString(10);
                }
                // Column values override whatever the JSON held, so an id or price written into
                // the JSON before the row was saved or changed does not matter.
                item.id = c.getLong(0);
                item.productType = c.getInt(1);
                item.sortOrder = c.getInt(2);
                // width carries the price and sortOrder the count, the same fields that insertItem
                // and saveCartInfo write.
                item.width = c.getInt(3);
                item.productRowId = c.getLong(4);
                item.uploadStatus = c.getInt(5);
                item.nameText = c.isNull(6) ? "" : c.getString(6);
                item.phoneText = c.isNull(7) ? "" : c.getString(7);
                item.addressText = c.isNull(8) ? "" : c.getString(8);
                item.tagText = c.isNull(11) ? "" : c.getString(11);
                if (!c.isNull(12)) item.title = c.getString(12);
                // the row's size and paper, on the fields the order screens keep them in (photoSize in categoryCode, paperType in libraryId)
                if (!c.isNull(13)) item.categoryCode = c.getInt(13);
                if (!c.isNull(14)) item.libraryId = c.getInt(14);
                // Rows without a title (those whose screens never called line()) get a title and a
                // price from infoLine.
                if (item.title == null || item.title.isEmpty()) infoLine(item);
                items.add(item);
            }
        } finally {
            c.close();
        }
        return items;
    }

    /**
     * The products whose edit screen puts its cart row in by hand, with no name or price on it: their line takes the
     * price those screens computed and keep in their NAME_INFO row (saleprice; the metal frame's by its design type,
     * as its screen shows it; the inch frame's by its frame and library picture; the photo pack's by its cover and size), named as the payment page names the type.
     */
    private static final String[][] INFO_LINES = {{"14", "XBANNER", "미니배너"}, {"15", "PHOTOBTN", "포토버튼"}, {"16", "ELDEREN", "포토머그컵"},
            {"19", "QUANEZO", "인생컷"}, {"22", "TUMBLER", "텀블러"}};

    private void infoLine(OrderItem item) {
        // Type 6 is the metal frame: its title comes from the size name and its price from the
        // catalog entry for its design type; with no INFO row, neither changes.
        if (item.productType == 6) {
            app.model.DocumentState frame = loadMetalframeInfo(item.id);
            app.model.SimplePrice price = frame == null ? null : androidx.activity.MetalFrameCatalog.price(context, frame.options.type);
            if (frame != null) item.title = "메탈액자 " + app.render.PageRenderer.getMetalSizeName(frame.sizeType);
            if (price != null) item.width = (int) price.discountPrice;
            return;
        }
        if (item.productType == 2) {
            // the inch frame: its frame (printsize) and library picture (papertype) priced as its select screen adds them
            app.model.HeightMapInfo frame = item.findPreviewEntry();
            // A libraryId of 0 or less means there is no library picture.
            app.model.LayerInfo picture = item.libraryId > 0 ? app.catalog3.PhotoFrameLibrary.findLibrary(item.libraryId) : null;
            // Without a preview entry, the row keeps its empty title and its stored price.
            if (frame == null) return;
            item.title = frame.baseName + " inch";
            // Example: frame.height 20000 and a picture width of 5000 give 25000; a missing
            // picture, or a width of 0, adds nothing.
            item.width = frame.height + (picture != null && picture.width > 0 ? picture.width : 0);
            return;
        }
        // the photo pack: its pack price (the price list's discount price by its cover and size, as its select screen computes it)
        if (item.productType == 7 || item.productType == 17) {
            item.title = item.productType == 17 ? "아이첼린지 포토팩" : "포토팩";
            // The title is set even when no INFO row is found, but the price then stays as stored.
            Cursor c = infoColumns("CYDAVO", item.id, "covertype", "sizetype");
            if (c == null) return;
            item.width = app.render.PageRenderer.getPackDiscountPrice(context, c.getString(0), c.getString(1));
            c.close();
            return;
        }
        // Types 14, 15, 16, 19 and 22 take their fixed title and the INFO row's saleprice; the
        // types are distinct, so at most one entry matches.
        for (String[] line : INFO_LINES) {
            if (item.productType != Integer.parseInt(line[0])) continue;
            Cursor c = infoColumns(line[1], item.id, "saleprice");
            // With no INFO row, the item keeps no title and its stored price.
            if (c == null) return;
            item.title = line[2];
            item.width = c.getInt(0);
            c.close();
        }
    }

    /** Stores an order item (from a web order) as a cart row; its id becomes the row's idx. */
    public void insertItem(OrderItem item) {
        // The JSON is taken before the insert, so it holds the item's old id; loadItems replaces
        // that with the row idx in any case.
        ContentValues v = new ContentValues();
        v.put("type", item.productType);
        v.put("count", item.sortOrder);
        v.put("price", item.width);
        v.put("photobookidx", item.productRowId);
        v.put("upload_status", item.uploadStatus);
        v.put("data", toJson(item));
        v.put("kind", OrderItem.class.getName());
        // Set to -1 if the insert fails.
        item.id = db.insert("CART_INFO", null, v);
    }

    /** Stores an order item in its cart row; a new item (id below 1) gets a new row first. */
    public void saveCartInfo(OrderItem item) {
        // Price -1 leaves the price alone here, because it is written just below.
        item.id = ensureCartRow(item.id, item.productType, -1);
        ContentValues v = new ContentValues();
        v.put("count", item.sortOrder);
        v.put("price", item.width);
        // The title is fixed print text with one of two suffixes, chosen by whether libraryId is
        // 1.
        v.put("name", "사진인화 " + (item.libraryId == 1 ? " (유광)" : " (무광)"));
        // The id is set before the JSON is taken, so the stored item carries its own row idx.
        v.put("data", toJson(item));
        v.put("kind", OrderItem.class.getName());
        db.update("CART_INFO", v, "idx = ?", new String[]{String.valueOf(item.id)});
    }

    /**
     * Uses the same column mapping as updateCartRow, but finds the row by the item's own idx.
     */
    public void updateUploadProgress(OrderItem item) {
        ContentValues v = new ContentValues();
        v.put("upload_status", item.uploadStatus);
        v.put("basket_no", item.nameText);
        v.put("server_no", item.phoneText);
        v.put("url_path", item.addressText);
        db.update("CART_INFO", v, "idx = ?", new String[]{String.valueOf(item.id)});
    }

    /** Keeps the cart report already sent for a row (its tag, "create" once reported). */
    public void updateLoggedState(OrderItem item) {
        // Writes only the tag column.
        ContentValues v = new ContentValues();
        v.put("tag", item.tagText);
        db.update("CART_INFO", v, "idx = ?", new String[]{String.valueOf(item.id)});
    }

    /** Rows whose upload has not finished (upload_status below 2). */
    public int countPending() {
        // A null upload_status counts as 0, so rows never uploaded are pending; 2 or more counts
        // as finished.
        Cursor c = db.rawQuery("select count(*) from CART_INFO where ifnull(upload_status, 0) < 2", null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * Counts the messages whose is_read is 0 or null.
     */
    public int countUnreadMessages() {
        Cursor c = db.rawQuery("select count(*) from FCM_MESSAGE where ifnull(is_read, 0) = 0", null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * Puts every row back to not uploaded and clears its upload references, so countPending then
     * counts every row.
     */
    public void resetCartUploadStatus() {
        db.execSQL("update CART_INFO set upload_status = 0, basket_no = null, server_no = null, url_path = null");
    }

    public void clearCart() {
        for (String sql : TABLES) {
            // The name is the text between the fixed prefix and the next space; for the first
            // statement that is HTML5.
            String table = sql.substring("create table if not exists ".length(), sql.indexOf(' ', "create table if not exists ".length()));
            // Messages and search history survive; every cart and product table has its rows
            // deleted, but the tables themselves are kept.
            if (!table.equals("FCM_MESSAGE") && !table.equals("SEARCH_HISTORY")) db.delete(table, null, null);
        }
    }

    /** The searches kept on the device, newest first. */
    public java.util.List<app.model.SearchHistory> loadSearchHistory() {
        ArrayList<app.model.SearchHistory> list = new ArrayList<app.model.SearchHistory>();
        // Newest first, by id.
        Cursor c = db.query("SEARCH_HISTORY", new String[]{"id", "key_word"}, null, null, null, null, "id desc");
        try {
            while (c.moveToNext()) list.add(new app.model.SearchHistory(c.getInt(0), c.getString(1)));
        } finally {
            c.close();
        }
        return list;
    }
}
