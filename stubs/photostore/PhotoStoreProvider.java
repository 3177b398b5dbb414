/*
 * Stand-in for the device's MediaStore images provider (the host's part, not the app's): the image files of one
 * folder (system property "photos"), kept in an in-memory SQLite table with the MediaStore columns, so that the
 * app's queries (projection, selection, sort order) run as written. Tests and the start command register it under
 * the "media" authority, as the device's own provider is.
 */
package photostore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

public class PhotoStoreProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT,"
                + " _size INTEGER, mime_type TEXT, width INTEGER, height INTEGER, orientation INTEGER,"
                + " datetaken INTEGER, date_added INTEGER, date_modified INTEGER, bucket_id TEXT,"
                + " bucket_display_name TEXT)");
        db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, image_id INTEGER, _data TEXT, kind INTEGER,"
                + " width INTEGER, height INTEGER)");
        File[] photos = new File(System.getProperty("photos", "photos")).listFiles();
        if (photos == null) return true;
        Arrays.sort(photos);
        for (File photo : photos) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(photo.getPath(), bounds);
            if (bounds.outWidth <= 0) continue;
            File folder = photo.getAbsoluteFile().getParentFile();
            ContentValues row = new ContentValues();
            row.put("_data", photo.getAbsolutePath());
            row.put("_display_name", photo.getName());
            row.put("title", photo.getName().replaceFirst("\\.[^.]*$", ""));
            row.put("_size", photo.length());
            row.put("mime_type", bounds.outMimeType);
            row.put("width", bounds.outWidth);
            row.put("height", bounds.outHeight);
            // Always 0; MediaStore takes orientation from the image's EXIF data.
            row.put("orientation", 0);
            row.put("datetaken", photo.lastModified());
            // Taken from the file's modification time; MediaStore records when the file was added.
            row.put("date_added", photo.lastModified() / 1000);
            row.put("date_modified", photo.lastModified() / 1000);
            row.put("bucket_id", String.valueOf(folder.getPath().toLowerCase().hashCode()));
            row.put("bucket_display_name", folder.getName());
            long id = db.insert("images", null, row);
            ContentValues thumb = new ContentValues();
            thumb.put("image_id", id);
            thumb.put("_data", photo.getAbsolutePath());
            // Each thumbnail row is the full image file at full size, unlike MediaStore's scaled
            // thumbnails.
            thumb.put("kind", 1);
            thumb.put("width", bounds.outWidth);
            thumb.put("height", bounds.outHeight);
            db.insert("thumbnails", null, thumb);
        }
        return true;
    }

    /** content://media/external/images/media[/ID] and content://media/external/images/thumbnails[/ID]. */
    private static String table(Uri uri) {
        return uri.getPathSegments().contains("thumbnails") ? "thumbnails" : "images";
    }

    private static boolean hasId(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (hasId(uri)) {
            String[] args = selectionArgs == null ? new String[0] : selectionArgs;
            selectionArgs = Arrays.copyOf(args, args.length + 1);
            selectionArgs[args.length] = String.valueOf(ContentUris.parseId(uri));
            selection = (selection == null ? "" : "(" + selection + ") AND ") + "_id = ?";
        }
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = db.query(table(uri), new String[]{"_data"}, "_id = ?",
                new String[]{String.valueOf(ContentUris.parseId(uri))}, null, null, null)) {
            if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            // The mode is ignored and the file always opens read-only, where MediaStore honours
            // write modes.
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Every single item is reported as image/jpeg whatever its mime_type column holds;
        // MediaStore gives the item's own type.
        return hasId(uri) ? "image/jpeg" : "vnd.android.cursor.dir/image";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }
}
