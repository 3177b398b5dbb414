/*
 * Holds the gallery's photos and their albums in static lists shared by every caller in the
 * process. loadAlbums fills these lists from the device image store and groups each photo by its
 * folder path. PhotoGalleryActivity in this document fills the same lists but groups photos by
 * bucket id. An item refers to its album only through albumId, which findAlbum and
 * countItemsInAlbum resolve by a linear scan. loadAlbums does nothing once albums is non-empty,
 * whichever loader filled it.
 */
package fenralix.app.photoprint;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Vector;

import app.render.PageRenderer;

public class PhotoCache {
    /**
     * Albums in insertion order; the gallery activity builds a list of bucket ids in this same
     * order and uses its indexes to reach albums here.
     */
    public static Vector<PhotoAlbum> albums = new Vector<PhotoAlbum>();
    /**
     * The gallery activity adds each cached item's id here as a decimal string and checks
     * membership to skip photos it already loaded.
     */
    public static ArrayList<String> albumIds = new ArrayList<String>();
    /**
     * An item's albumId must equal some album's albumId for findAlbum and countItemsInAlbum to
     * pair them.
     */
    public static Vector<PhotoItem> items = new Vector<PhotoItem>();
    public static ArrayList<Long> itemIds = new ArrayList<Long>();

    /**
     * Which identity fields get set depends on the loader: loadAlbums sets folderPath and uses a
     * cursor position as albumId, while the gallery activity sets bucketId.
     */
    public static class PhotoAlbum{
        public int albumId = -1;

        /**
         * Starts at 1 when the album is created for its first photo, and goes up by one for each
         * further photo.
         */
        public int itemCount = 0;
        public String bucketId;
        public String bucketName;
        /**
         * Both loaders query newest first, so this is the newest photo seen for the album.
         */
        public long firstItemId;
        public String folderPath;
    }

    public static class PhotoItem{
        public long id;
        public String path;
        public String fileName;
        public String title;
        public String folder;
        public String date;
        /**
         * Milliseconds since the epoch as written by the gallery loaders; 0 until set.
         */
        public Long dateTaken = (long)0;
        public String extension;
        public Boolean checked;
        public boolean selected = false;
        /**
         * Number of page-0 bookmarks the gallery activity removes when this photo leaves the
         * store; 0 still removes one.
         */
        public int selectedCount = 0;
        public int orientation = -1;

        public long size = 0;
        /** EXIF data some pickers read when they load the photo's size. */
        public android.media.ExifInterface exif;
        public int albumId = -1;

        public int width = 0;
        public int height = 0;
        /** Decoded image kept by the select screen that had to read the size from the file. */
        public transient android.graphics.Bitmap bitmap;

        /**
         * Splits on '/' and takes the last segment as fileName and the one before it as folder, so
         * '/sdcard/DCIM/Camera/a.jpg' gives 'a.jpg', 'Camera' and 'jpg'. path is stored first, so
         * it stays set even when false comes back for fewer than two segments or a null path.
         */
        public boolean parsePath(String filePath){
            try{
                this.path = filePath;
                String[] p = path.split("\\/");
                if(p.length < 2)
                    return false;
                this.fileName = p[p.length - 1];
                this.folder = p[p.length - 2];
                // With no dot, lastIndexOf gives -1 and the extension becomes the whole file name.
                int k = this.fileName.lastIndexOf(".");
                this.extension = this.fileName.substring(k + 1);
            }
            catch(Exception ex){
                return false;
            }
            return true;
        }

        /**
         * Takes the folder from the caller and leaves fileName unset; the extension is cut from
         * the full path after its last dot, so a path with no dot yields the whole path. A null
         * path returns false.
         */
        public boolean setPath(String filePath, String folder){
            try{
                this.path = filePath;
                this.folder = folder;
                int k = this.path.lastIndexOf(".");
                this.extension = this.path.substring(k + 1);
            }
            catch(Exception ex){
                return false;
            }
            return true;
        }
        public void setChecked(boolean c){
            checked = c;
        }

        /**
         * inJustDecodeBounds reads only the image header and allocates no pixels; BitmapFactory
         * reports -1 for both sides when the file can't be decoded, and that is copied as is. A
         * thrown exception leaves the old size.
         */
        public void loadDimensions() {
            try{
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(this.path, options);
                width = options.outWidth;
                height = options.outHeight;
            }
            catch (Exception ex){

            }
        }
    }

    /**
     * Loads contents of gallery into cache.
     */
    public static boolean loadAlbums(Context context) {
        try{
            Uri uri;
            Cursor cursor;
            int column_index_id, column_index_data, column_index_data2;

            if(albums.size() > 0){
                return true;
            }

            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            String[] projection = { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE };


            // The context must be an Activity; any other type throws, and the catch below then
            // returns true with nothing loaded.
            cursor = ((Activity)context).getContentResolver().query(uri, projection, null,
                    null, "datetaken desc");

            // This is the only path that returns false.
            if(cursor == null)
                return false;

            column_index_id = cursor.getColumnIndex( MediaStore.MediaColumns._ID);
            column_index_data2 = cursor.getColumnIndex( MediaStore.MediaColumns.SIZE);
            column_index_data = cursor.getColumnIndex( MediaStore.MediaColumns.DATA);

            int cnt = cursor.getCount();
            for(int i = 0; i < cnt; i++){
                cursor.moveToPosition(i);
                cursor.getInt(column_index_id);

                PhotoCache.PhotoItem item = new PhotoCache.PhotoItem();
                item.id = cursor.getInt(column_index_id);
                item.size = cursor.getLong(column_index_data2);
                if(item.parsePath(cursor.getString(column_index_data)) == false)
                    continue;

                // bucket is the path up to the file name with its trailing slash, e.g.
                // '/sdcard/DCIM/Camera/', and it is the key that groups photos into albums.
                int k = item.path.lastIndexOf(item.fileName);
                String bucket = item.path.substring(0, k);

                int caid = -1;
                for(int m = 0; m < albums.size(); m++){
                    PhotoCache.PhotoAlbum bi = albums.elementAt(m);
                    if(bi.folderPath.equals(bucket)){
                        caid = bi.albumId;
                        bi.itemCount++;
                        break;
                    }
                }

                if( caid < 0 ){
                    PhotoCache.PhotoAlbum album = new PhotoCache.PhotoAlbum();
                    // The album id is the cursor row of its first photo: rows 0 '/a/x.jpg', 1
                    // '/b/y.jpg', 2 '/a/z.jpg' give album 0 with two items and album 1 with one.
                    album.albumId = i;
                    // When PageRenderer flags the folder as HEIC/HEIF, the photo is skipped whole:
                    // no album is made and the item is not added.
                    if(PageRenderer.getFileExtension(bucket).equals("heic") || PageRenderer.getFileExtension(bucket).equals("heif") || PageRenderer.containsHeif(Uri.parse("file://" + bucket)))
                        continue;
                    album.folderPath = bucket;
                    album.bucketName = item.folder;
                    album.firstItemId = item.id;
                    album.itemCount = 1;
                    if(PhotoCache.albums == null)
                        PhotoCache.albums = new Vector<PhotoCache.PhotoAlbum>();

                    PhotoCache.albums.add(album);
                    caid = album.albumId;
                }
                item.albumId = caid;
                PhotoCache.items.add(item);
            }
        }
        catch(Exception ex){
            // Any exception ends the scan but still returns true, leaving whatever was already
            // loaded in the cache.
            ex.printStackTrace();
        }

        return true;
    }

    /**
     * Counts the items actually cached rather than reading the album's itemCount.
     */
    public static int countItemsInAlbum(int albumId){
        int cnt = PhotoCache.items.size();
        int count = 0;
        for(int k = 0; k < cnt; k++){
            PhotoCache.PhotoItem item = PhotoCache.items.elementAt(k);
            if(item.albumId == albumId )
                count++;
        }
        return count;
    }

    public static PhotoCache.PhotoAlbum findAlbum(int albumId){
        int cnt = PhotoCache.albums.size();
        for(int k = 0; k < cnt; k++){
            PhotoCache.PhotoAlbum ai = PhotoCache.albums.elementAt(k);
            if(ai.albumId == albumId)
                return ai;
        }
        return null;
    }

    public static PhotoCache.PhotoItem findItem(long id){
        int cnt = PhotoCache.items.size();
        for(int k = 0; k < cnt; k++){
            PhotoCache.PhotoItem ai = PhotoCache.items.elementAt(k);
            if(ai.id == id)
                return ai;
        }
        return null;
    }

}
