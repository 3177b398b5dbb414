/*
 * Keeps theme records in a SQLite table named THEME_INFO, mapping each BookSettings object to one
 * row. open() must run first, because every other method uses the database field it sets.
 * createOrUpgradeTable() then makes sure the table and its later-added columns exist, since the
 * helper's onCreate builds nothing. insertTheme() replaces any row with the same path and type.
 * getThemes() reads back the rows whose type code matches a page size label, newest first.
 */
package app.cart;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

import app.model.BookSettings;
import app.cydavo.ListUtil;
import app.render.PageRenderer;
import util.ContentValuesHelper;

public class ThemeDbAdapter {
    public final Context context;
    public DatabaseHelper dbHelper;
    public SQLiteDatabase database;

    /**
     * Schema version is 2. onCreate is empty, so the table comes only from createOrUpgradeTable().
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            super(context, "PUBLOGPHOTO_THEME", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("ThemeDbAdapter", "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            // After an upgrade the table is gone until createOrUpgradeTable() runs again on the
            // next open.
            db.execSQL("DROP TABLE IF EXISTS THEME_INFO");
        }
    }

    public ThemeDbAdapter(Context context) {
        this.context = context;
    }

    /**
     * Until this runs, database is null and every query method would throw a NullPointerException.
     * Returning this lets callers chain open() with the first query.
     */
    public ThemeDbAdapter open() {
        this.dbHelper = new DatabaseHelper(this.context);
        this.database = this.dbHelper.getWritableDatabase();
        return this;
    }

    public void deleteThemeByPath(String path, int type) {
        // The path is bound as a selection argument, while the int type is concatenated straight
        // into the where clause.
        this.database.delete("THEME_INFO", "path=? and type=" + type, new String[]{String.valueOf(path)});
    }

    /**
     * Deleting first leaves at most one row per path and type pair. An insert that hits an
     * existing idx primary key still fails, and SQLiteDatabase.insert reports that by returning
     * -1, not by throwing.
     */
    public void insertTheme(BookSettings theme) {
        deleteThemeByPath(theme.suffix, theme.maxLength);
        ContentValues values = new ContentValues();
        values.put("idx", Integer.valueOf(theme.colorIndex));
        values.put("category_code", theme.fontName);
        values.put("name", theme.prefix);
        ContentValuesHelper.put(values, "path", theme.suffix, "updatedate");
        values.put("version", Integer.valueOf(theme.lineSpacing));
        values.put("islocal", Integer.valueOf(theme.columns));
        values.put("islocaltwin", Integer.valueOf(theme.rows));
        values.put("hot", Integer.valueOf(theme.offsetX));
        // maxLength is stored as type, the same key deleteThemeByPath and getThemes filter on.
        values.put("type", Integer.valueOf(theme.maxLength));
        values.put("img_count", Integer.valueOf(theme.textSize));
        this.database.insert("THEME_INFO", null, values);
    }

    /**
     * Checks sqlite_master for the table. A fresh install gets the full schema. An existing table
     * only gets whichever of category_code, img_count and islocaltwin is missing, each with a
     * default so old rows stay readable.
     */
    public void createOrUpgradeTable() {
        Cursor mCursor = this.database.query(true, "sqlite_master", new String[]{"name"}, "name='THEME_INFO'", null, null, null, null, null);
        if (mCursor.getCount() == 0) {
            this.database.execSQL(" create table THEME_INFO (idx integer primary key, category_code char(200), name char(200), path char(200), type integer, updatedate long, version integer, hot integer, img_count integer, islocaltwin integer default 1, islocal integer default 1 )");
        } else {
            Log.d("TEST", "No Empty Theme Table.");
            boolean exist = PageRenderer.columnExists(this.database, "THEME_INFO", "category_code");
            Log.d("TEST", "exist=" + exist);
            if (!exist) {
                PageRenderer.addColumn(this.database, "THEME_INFO", "category_code", " char(200) DEFAULT baby");
            }
            boolean exist2 = PageRenderer.columnExists(this.database, "THEME_INFO", "img_count");
            Log.d("TEST", "exist=" + exist2);
            if (!exist2) {
                PageRenderer.addColumn(this.database, "THEME_INFO", "img_count", " integer DEFAULT 0");
            }
            boolean exist3 = PageRenderer.columnExists(this.database, "THEME_INFO", "islocaltwin");
            Log.d("TEST", "exist=" + exist3);
            if (!exist3) {
                PageRenderer.addColumn(this.database, "THEME_INFO", "islocaltwin", " integer DEFAULT 1");
            }
        }
        mCursor.close();
    }

    public ArrayList<BookSettings> getThemes(int type) {
        String sizeLabel = PageRenderer.getSizeLabel4(type);
        int sizeType = PageRenderer.sizeType;
        // Turns the size label into a type code: "6x6" or "8x8" gives 88, "10x10" gives 1010,
        // "12x12" gives 1212, and any other label gives 68. For example, "10x10" passes both
        // not-equal tests and builds "type=1010".
        String basicString = ListUtil.concatInt("type=", !sizeLabel.equals("6x6") && !sizeLabel.equals("8x8") && !sizeLabel.equals("8x8") ? sizeLabel.equals("10x10") ? 1010 : sizeLabel.equals("12x12") ? 1212 : 68 : 88);
        ArrayList<BookSettings> themes = new ArrayList<>();
        // Sorting by updatedate descending puts the most recently written themes first.
        Cursor cursor = this.database.query("THEME_INFO", new String[]{"idx", "category_code", "name", "path", "updatedate", "version", "islocal", "islocaltwin", "hot", "type", "img_count"}, basicString, null, null, null, " updatedate desc");
        if (cursor != null) {
            cursor.moveToFirst();
            // Each row is read inside its own try, so a bad row is logged and skipped while the
            // cursor still advances to the next one.
            for (int i = 0; i < cursor.getCount(); i++) {
                try {
                    BookSettings item = new BookSettings();
                    item.colorIndex = cursor.getInt(cursor.getColumnIndex("idx"));
                    item.fontName = cursor.getString(cursor.getColumnIndex("category_code"));
                    item.prefix = cursor.getString(cursor.getColumnIndex("name"));
                    item.suffix = cursor.getString(cursor.getColumnIndex("path"));
                    int mUpDate = cursor.getInt(cursor.getColumnIndex("updatedate"));
                    item.lineSpacing = cursor.getInt(cursor.getColumnIndex("version"));
                    item.columns = cursor.getInt(cursor.getColumnIndex("islocal"));
                    item.rows = cursor.getInt(cursor.getColumnIndex("islocaltwin"));
                    item.offsetX = cursor.getInt(cursor.getColumnIndex("hot"));
                    item.maxLength = cursor.getInt(cursor.getColumnIndex("type"));
                    item.textSize = cursor.getInt(cursor.getColumnIndex("img_count"));
                    themes.add(item);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        return themes;
    }
}
