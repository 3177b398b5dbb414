/*
 * Keeps PhotoCache in step with the device image store for the gallery screen. reloadPhotos(0)
 * clears the cache and opens a shared static cursor sorted newest first, and reads it in chunks
 * across calls. reloadPhotos with any other type carries on from where that cursor stopped.
 * loadNewPhotos runs its own query, adds photos not yet cached, drops cached photos the store no
 * longer returns along with their bookmarks and grid marks, and resets the counters. The static
 * fields latestId, lastCount, loadedCount and cursor carry state between these calls and across
 * instances.
 */
package fenralix.app.photoprint;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import app.model.BookmarkStore;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.MainApplication;
import fenralix.app.gallery.GalleryHelpActivity;
import adapter.FaceCheckConfig;

public class PhotoGalleryActivity extends FenralixBaseActivity {

    /**
     * Id of the first row of the latest query; together with lastCount it lets loadNewPhotos
     * detect that nothing changed.
     */
    public static long latestId = -1;

    /**
     * When true, only rows whose extension is jpg, jpeg, png, heic or heif are cached.
     */
    public boolean onlyImageFormats = true;

    /**
     * Row count of the last query; reloadPhotos treats the cursor as fully read once loadedCount
     * reaches it.
     */
    public static int lastCount;

    /**
     * Cursor rows consumed so far, including rows that were skipped.
     */
    public static int loadedCount;

    /**
     * Stays open between reloadPhotos calls so that a later call resumes at its current row.
     */
    public static Cursor cursor;

	public FaceCheckConfig faceOptions = null;

    /**
     * Selection marks indexed by a bookmark's positionX and then its positionY.
     */
    public ArrayList<ArrayList<Boolean>> selectionGrid = new ArrayList<ArrayList<Boolean>>();

    /**
     * Returns false only when the store looks unchanged; otherwise it returns true, also after an
     * exception.
     */
    public boolean loadNewPhotos(){
        try{
            // Column order fixes the indexes read below: 0 id, 1 bucket id, 2 date taken, 3 path,
            // 4 folder name, 5 size, 6 width, 7 height, 8 date modified, 9 date added.
            String[] projection = new String[]{ MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.DATE_TAKEN,
                    MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.DATE_ADDED};

            Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");

            int count = cursor.getCount();
            ArrayList<String> albumList = new ArrayList<String>();

            // albumList mirrors PhotoCache.albums index for index, so a position found in it is
            // also the album's position in the vector.
            for(int i = 0; i < PhotoCache.albums.size(); i++)
                albumList.add(PhotoCache.albums.get(i).bucketId);

            // Gathers every id the store returns, filtered or not, so the pass after the loop can
            // tell which cached photos are gone.
            ArrayList<String> itemList = new ArrayList<String>();

            PhotoCache.PhotoAlbum ai;

            int n = 0;
            while(cursor.moveToNext()){
                n++;
                long id = cursor.getInt(0);
                String sid = String.valueOf(id);
                itemList.add(sid);

                // Only the first, newest row is compared: the same id and the same row count as
                // last time mean nothing changed, so the method stops early.
                if(n == 1){
                    if(latestId == id){
                        if(lastCount == count){
                            cursor.close();
                            return false;
                        }
                    }
                    latestId = id;
                }

                // Photos already cached are recorded in itemList only; their item and album are
                // not touched.
                if(PhotoCache.albumIds.contains(sid)){
                    continue;
                }

                PhotoCache.PhotoItem item = new PhotoCache.PhotoItem();
                item.id = cursor.getInt(0);
                item.size = cursor.getLong(5);

                String path = cursor.getString(3);
                if(path.toLowerCase().endsWith("heic") || path.toLowerCase().endsWith("heif")){
                    continue;
                }

                String folder = cursor.getString(4);
                String bucketId = cursor.getString(1);
                Long date = cursor.getLong(2);
                // A zero date taken falls back to date modified, then to date added; both are in
                // seconds, so 1,000 becomes 1,000,000 ms.
                if(date == 0){
                    try{
                        date = cursor.getLong(8) * 1000;
                    }catch (Exception err){
                        err.printStackTrace();
                        try{
                            date = cursor.getLong(9) * 1000;
                        }catch (Exception err2){
                            err2.printStackTrace();
                        }
                    }
                }
                int w = cursor.getInt(6);
                int h = cursor.getInt(7);

                //크기가 0인 항목과 이미지가 아닌 항목을 제외
                if(item.size <= 0 || !item.setPath(path, folder)){
                    continue;
                }
                else{
                    if(onlyImageFormats){
                        if(!item.extension.toLowerCase().equals("jpg") &&
                                !item.extension.toLowerCase().equals("jpeg") &&
                                !item.extension.toLowerCase().equals("png") &&
                                !item.extension.toLowerCase().equals("heic") &&
                                !item.extension.toLowerCase().equals("heif") )
                            continue;
                    }
                }

                int aid = -1;
                // A bucket not seen yet gets a new album whose albumId is the bucket id parsed as
                // an int. A bucket id that is not a valid int throws and ends the whole pass
                // through the outer catch.
                if(albumList.contains(bucketId) == false){
                    PhotoCache.PhotoAlbum album = new PhotoCache.PhotoAlbum();
                    album.albumId = Integer.parseInt(bucketId);
                    album.bucketId = bucketId;
                    album.bucketName = item.folder;
                    album.firstItemId = item.id;
                    album.itemCount = 1;
                    if(PhotoCache.albums == null)
                        PhotoCache.albums = new Vector<PhotoCache.PhotoAlbum>();

                    PhotoCache.albums.add(album);
                    // Adding to albumList right after albums keeps their indexes aligned for the
                    // lookup below.
                    albumList.add(bucketId);
                    aid = Integer.parseInt(bucketId);
                }
                else{
                    int index = albumList.indexOf(bucketId);
                    aid = PhotoCache.albums.get(index).albumId;
                    PhotoCache.albums.get(index).itemCount++;
                }

                item.albumId = aid;
                Date dd = new Date(date);
                item.date = android.text.format.DateFormat.format("yyyy.MM.dd", dd).toString();
                item.dateTaken = date;
                item.width = w;
                item.height = h;
                item.selectedCount = 0;

                PhotoCache.items.add(item);
                PhotoCache.albumIds.add(String.valueOf(item.id));

            }
            cursor.close();

            // Removes each cached photo the store no longer returns. A selected photo first loses
            // its page-0 bookmarks: one when selectedCount is 0, otherwise selectedCount of them,
            // each round taking the first remaining match.
            for(int i = 0; i < PhotoCache.items.size(); i++) {
                if(itemList.contains(String.valueOf(PhotoCache.items.get(i).id)) == false){
                    PhotoCache.PhotoItem item = PhotoCache.items.get(i);
                    if(item.selected){
                        Long id = item.id;
                        if(item.selectedCount == 0){
                            int index = -1;
                            for(int k = 0; k < BookmarkStore.bookmarks.size(); k++){
                                if(BookmarkStore.bookmarks.get(k).bookId.equals(id) && BookmarkStore.bookmarks.get(k).page == 0){
                                    index = k;
                                    break;
                                }
                            }
                            if(index != -1){
                                BookmarkStore.Bookmark bookmark = BookmarkStore.bookmarks.get(index);
                                // An empty grid is left alone; otherwise the removed bookmark's
                                // cell is cleared.
                                if(selectionGrid.size() > 0)
                                    selectionGrid.get(bookmark.positionX).set(bookmark.positionY, false);
                                BookmarkStore.remove(BookmarkStore.bookmarks, bookmark);
                            }
                        }
                        else{
                            for(int k = 0; k < item.selectedCount; k++){
                                int index = -1;
                                for(int m = 0; m < BookmarkStore.bookmarks.size(); m++){
                                    if(BookmarkStore.bookmarks.get(m).bookId.equals(id) && BookmarkStore.bookmarks.get(m).page == 0){
                                        index = m;
                                        break;
                                    }
                                }
                                if(index != -1){
                                    BookmarkStore.Bookmark bookmark = BookmarkStore.bookmarks.get(index);
                                    if(selectionGrid.size() > 0)
                                        selectionGrid.get(bookmark.positionX).set(bookmark.positionY, false);
                                    BookmarkStore.remove(BookmarkStore.bookmarks, bookmark);
                                }
                            }
                        }
                    }

                    // The item is removed only when its album is found, and i steps back because
                    // remove shifts the next item into slot i.
                    ai = PhotoCache.findAlbum(item.albumId);
                    if(ai !=null){
                        ai.itemCount--;
                        PhotoCache.items.remove(i);
                        i--;
                    }
                }
            }

            MainApplication.getInstance().restartScope();

            // Setting both counts to the new row count makes a following reloadPhotos with a
            // non-zero type return at once.
            lastCount = count;
            loadedCount = count;
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        return true;
    }

    public void showGalleryHelp(){
        SharedPreferences settings = getSharedPreferences("fenralix_photo", Activity.MODE_PRIVATE);
        boolean toShow = settings.getBoolean("gallery_help", true);
        if(toShow){
            Intent intent = new Intent(getApplicationContext(), GalleryHelpActivity.class);
            startActivity(intent);
        }
    }
    /**
     * type 0 rebuilds the cache from a new query, and any other type reads on from the shared
     * cursor. synchronized keeps two calls on the same instance from advancing the cursor
     * together.
     */
    public synchronized boolean reloadPhotos(int type) {
        try{
            // A continuation returns true at once when every row was already read.
            if(type != 0 )
                if(loadedCount == lastCount)
                    return true;

            ArrayList<String> albumList = new ArrayList<String>();

            if(type == 0){
                // A full reload empties all three caches before querying, so rows from the
                // previous query can't linger.
                PhotoCache.albums.clear();
                PhotoCache.items.clear();
                PhotoCache.albumIds.clear();

                String[] projection = new String[]{ MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.DATE_TAKEN,
                                                        MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.SIZE,
                                                        MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.DATE_MODIFIED};

                cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");

                lastCount = cursor.getCount();
                loadedCount = 0;
            }
            else{
                for(int i = 0; i < PhotoCache.albums.size(); i++)
                    albumList.add(PhotoCache.albums.get(i).bucketId);
            }
            // a fresh load stops 2000 rows before the end; later calls read on to the end
            int bookmarkCount = 0;
            if(type == 0){
                // With 5,000 rows the first call stops when loadedCount hits 3,000 and the next
                // call reads rows 3,001 to 5,000. With 1,500 rows everything is read in one call.
                // Exactly 2,000 gives a limit of 0, which loadedCount never equals after its first
                // increment, so that load also reads every row.
                if(lastCount >= 2000)
                    bookmarkCount = lastCount - 2000;
                else
                    bookmarkCount = lastCount;
            }
            else
                bookmarkCount = lastCount;

            // A continuation needs a cursor left open by an earlier full reload; without one it
            // returns false.
            if(cursor == null || cursor.isClosed())
                return false;

            while (cursor.moveToNext()){
                if(cursor.isAfterLast())
                    break;

                loadedCount++;

                PhotoCache.PhotoItem item = new PhotoCache.PhotoItem();
                item.id = cursor.getInt(0);
                item.size = cursor.getLong(5);

                String path = cursor.getString(3);
                if(path.toLowerCase().endsWith("heic") || path.toLowerCase().endsWith("heif")){
                    continue;
                }

                String folder = cursor.getString(4);
                String bucketId = cursor.getString(1);
                Long date = 0L;

                if(!cursor.isNull(2))
                    date = cursor.getLong(2);

                // A null date taken stays 0 and, like any value not above 0, is replaced by date
                // modified in seconds times 1,000.
                if(date <= 0){
                    date = cursor.getLong(8) * 1000;
                }

                int w = cursor.getInt(6);
                int h = cursor.getInt(7);

                // The first row of a full load is the newest one, and it is kept for loadNewPhotos
                // to compare against.
                if (loadedCount == 1)
                    latestId = item.id;

                //크기가 0인 항목과 이미지가 아닌 항목을 제외
                if(item.size <= 0){
                    if(loadedCount == bookmarkCount)
                        break;
                    continue;
                }
                else if(!item.setPath(path, folder)){
                    if(loadedCount == bookmarkCount)
                        break;
                    continue;
                }
                else{
                    if(onlyImageFormats){
                        if(!item.extension.toLowerCase().equals("jpg") &&
                                !item.extension.toLowerCase().equals("jpeg") &&
                                !item.extension.toLowerCase().equals("png") &&
                                !item.extension.toLowerCase().equals("heic") &&
                                !item.extension.toLowerCase().equals("heif") ){
                            if(loadedCount == bookmarkCount)
                                break;
                            continue;
                        }
                    }
                }

                int aid = -1;
                if(albumList.contains(bucketId) == false){
                    PhotoCache.PhotoAlbum album = new PhotoCache.PhotoAlbum();
                    // Here albumId is the 1-based row number of the album's first photo, not the
                    // parsed bucket id that loadNewPhotos uses.
                    album.albumId = loadedCount;
                    album.bucketId = bucketId;
                    album.bucketName = item.folder;
                    album.firstItemId = item.id;
                    album.itemCount = 1;
                    if(PhotoCache.albums == null)
                        PhotoCache.albums = new Vector<PhotoCache.PhotoAlbum>();
                    PhotoCache.albums.add(album);
                    albumList.add(bucketId);
                    aid = loadedCount;
                }
                else{
                    int index = albumList.indexOf(bucketId);
                    // When the index is out of range, the item keeps albumId -1.
                    if(PhotoCache.albums.size() > index){
                        aid = PhotoCache.albums.get(index).albumId;
                        PhotoCache.albums.get(index).itemCount++;
                    }
                }

                item.albumId = aid;
                Date dd = new Date(date);
                item.date = android.text.format.DateFormat.format("yyyy.MM.dd", dd).toString();
                item.dateTaken = date;
                item.width = w;
                item.height = h;
                item.selectedCount = 0;

                PhotoCache.items.add(item);
                PhotoCache.albumIds.add(String.valueOf(item.id));

                if(loadedCount == bookmarkCount)
                    break;
            }

            // A partial chunk leaves the cursor open for the next call; it is closed only after
            // the last row.
            if(lastCount == loadedCount)
                cursor.close();

            MainApplication.getInstance().restartScope();

        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return true;
    }

}
