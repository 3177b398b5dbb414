/*
 * Lets the user choose which Instagram photos from a date range go into a photo book. onCreate
 * fills the grid from cached entries of the BookmarkStore session at index 4. PhotoLoadTask pages
 * through the signed-in account's Graph API media and appends to six parallel lists: ids, URLs,
 * thumbnails, dates, widths and heights. onPostExecute joins those lists index by index into
 * entries and filters them into photos. PhotoAdapter draws photos and toggles ids in selectedTags,
 * which holds the photos to leave out. Next accepts only 20 to 96 remaining photos and hands them
 * to InstagramBookMakeProcessActivity.
 */
package fenralix.app.instagrambook;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import imageloader.ImageLoader;

import app.model.BookmarkStore;
import app.model.EntryList;
import app.printsquare.GraphApiClient;
import app.render.AppUtils;
import app.upload.LoadingDialog;
import app.upload.OkMessageDialog;

import book.ThemeEntry;
import book.ThemeInfo;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import http.RequestParam;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

/**
 * Acts as its own click listener for the Back and Next buttons, which are registered in onCreate.
 */
public class InstagramBookPhotoSelectActivity extends FenralixBaseActivity implements View.OnClickListener {
    public GridView imageGrid;
    public PhotoAdapter adapter;
    /**
     * Side length in pixels of each square grid cell, computed in onCreate and read by
     * PhotoAdapter.getView.
     */
    public int columnWidth;
    /**
     * Cap on how many items PhotoLoadTask collects. It starts at 96, the most that Next accepts,
     * and the scroll listener raises it while the task reads it on every item.
     */
    public int maxPhotos = 96;

    public ImageLoader imageLoader3 = ImageLoader.getInstance();
    /**
     * Compared as strings with dates formatted yyyy.MM.dd, so range checks rely on both sides
     * using that zero-padded form, which sorts in date order.
     */
    public String startDate = "", endDate = "";
    /**
     * Entries shown in the grid and passed to the next screen, rebuilt by onCreate and again by
     * onPostExecute.
     */
    public ArrayList<EntryList.ListEntry> photos = new ArrayList<EntryList.ListEntry>();
    /**
     * Path ids of photos the user tapped to exclude; Next subtracts their count and removes the
     * matching entries.
     */
    public ArrayList<String> selectedTags = new ArrayList<String>();

    public boolean showComment = false;
    public ThemeInfo themeInfo;
    public ThemeEntry configInfo;
    public int coverId;

    /**
     * Set in onPreExecute and cleared only on onPostExecute's success path, so the scroll listener
     * never starts a second task while one is marked running.
     */
    public boolean loading = false;
    /**
     * Access token handed to every GraphApiClient that PhotoLoadTask creates.
     */
    public String session = "";
    /**
     * These six lists are parallel: onPostExecute reads index i of each for one item, so every
     * append in doInBackground must reach all of them.
     */
    public ArrayList<String> photoIds = new ArrayList<String>();
    public ArrayList<String> photoUrls = new ArrayList<String>();
    public ArrayList<String> thumbUrls = new ArrayList<String>();
    public ArrayList<String> photoDates = new ArrayList<String>();
    public ArrayList<Integer> photoHeights = new ArrayList<Integer>();
    public ArrayList<Integer> photoWidths = new ArrayList<Integer>();
    /**
     * Every loaded item before the date and extension filter that produces photos.
     */
    public ArrayList<EntryList.ListEntry> allPhotos = new ArrayList<EntryList.ListEntry>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sns_photo_select_main);

        // Each new screen starts with no photos excluded.
        selectedTags.clear();
        Intent intIn = getIntent();

        startDate = intIn.getStringExtra("StartDate");
        endDate = intIn.getStringExtra("EndDate");
        themeInfo = (ThemeInfo) intIn.getSerializableExtra("themeInfo");
        configInfo = (ThemeEntry) intIn.getSerializableExtra("configInfo");
        showComment = intIn.getBooleanExtra("comment", false);
        // The cover id defaults to 1 when the extra is missing, and it is passed on both when
        // going back and when going forward.
        coverId = intIn.getIntExtra("Cover", 1);

        imageGrid = findViewById(R.id.ImageGrid);

        imageGrid.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // load more once the end of the grid is reached
                if (firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount > 23) {
                    maxPhotos = totalItemCount + 100;
                    // onScroll fires many times while scrolling, and this flag keeps those calls
                    // from starting overlapping tasks.
                    if (!loading) {
                        new PhotoLoadTask().execute();
                    }
                }
            }
        });

        session = intIn.getStringExtra("session");

        // The parallel lists are emptied together so their indexes stay aligned when they are
        // refilled below.
        photos.clear();
        photoUrls.clear();
        photoIds.clear();
        thumbUrls.clear();
        photoWidths.clear();
        photoHeights.clear();
        photoDates.clear();

        java.util.List<EntryList.ListEntry> fenralixContents = BookmarkStore.sessions.elementAt(4).entries;

        for (EntryList.ListEntry entry : fenralixContents) {
            // Keeps an entry only if its date string lies within start and end inclusive and its
            // imageUrl, which holds the file extension, is jpg, jpeg or png.
            if (entry.url.compareTo(startDate) >= 0 && entry.url.compareTo(endDate) <= 0) {
                if (entry.imageUrl.equals("jpg") || entry.imageUrl.equals("jpeg") || entry.imageUrl.equals("png")) {
                    photos.add(entry);

                    // Cached entries supply description as both the full and the thumbnail URL.
                    photoUrls.add(entry.description);
                    photoIds.add(entry.path);
                    thumbUrls.add(entry.description);
                    photoWidths.add(entry.width);
                    photoHeights.add(entry.height);
                    photoDates.add(entry.url);
                }
            }
        }

        // The session count is set to all cached entries, not just the filtered ones.
        BookmarkStore.sessions.elementAt(4).count = BookmarkStore.sessions.elementAt(4).entries.size();

        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);

        Display activityDisplay = getWindowManager().getDefaultDisplay();
        int width = activityDisplay.getWidth();
        int spacingPx = this.getResources().getDimensionPixelSize(R.dimen.grid_item_spacing);
        int colCount = this.getResources().getInteger(R.integer.grid_col_count);
        // Leaves one spacing gap on each side of every column. For example, a width of 1080,
        // spacing of 8 and 3 columns give 1080 - 4*8 = 1048, and integer division gives 349 per
        // column.
        int adjustedWidth = width - ((colCount + 1) * spacingPx);
        columnWidth = adjustedWidth / colCount;

        // The adapter is null on first creation, so the grid gets a new adapter here.
        if (adapter == null) {
            adapter = new PhotoAdapter();
            imageGrid.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }

        // The Handler is created on the UI thread, so its callback may show a Toast directly.
        Handler msgHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // If the cached session still has no entries half a second after start, its count
                // is reset to 0 and the user is told the Instagram photos could not be fetched.
                if (BookmarkStore.sessions.elementAt(4).entries.size() == 0) {
                    BookmarkStore.sessions.elementAt(4).count = 0;
                    Toast.makeText(InstagramBookPhotoSelectActivity.this, "인스타그램에서 사진을 가져오지 못했습니다.\n잠시 후 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
                }

                return true;
            }
        });
        msgHandler.sendEmptyMessageDelayed(0, 500);
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, the option screen is reopened with the cover, theme and
        // config so the user can change settings. The dates are not passed back.
        super.onBackPressed();

        Intent subIntent;
        subIntent = new Intent(InstagramBookPhotoSelectActivity.this, InstagramBookOptionSelectActivity.class);
        subIntent.putExtra("Cover", coverId);
        subIntent.putExtra("themeInfo", themeInfo);
        subIntent.putExtra("configInfo", configInfo);
        startActivity(subIntent);
        finish();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.btnNext:
                // Counts only the photos not excluded. For example, 110 loaded with 20 excluded
                // leaves 90, which passes both bounds.
                if (photos.size() - selectedTags.size() < 20) {
                    new OkMessageDialog(this, "사진 개수가 부족합니다.\n\n최소 20장의 사진이 필요합니다.\n기간 설정을 변경하거나 추가사진을\n등록하신후 제작해 주세요.").show();
                } else if (photos.size() - selectedTags.size() > 96) {
                    new OkMessageDialog(this, "사진 개수가 너무 많습니다.\n\n최대 96장을 초과할 수 없습니다.\n기간 설정을 변경하거나 제외할 포스트\n를 선택하신 후에 제작해 주세요.").show();
                } else {

                    // drop the photos the user excluded
                    for (String remId : selectedTags)
                        for (EntryList.ListEntry remPhoto : photos)
                            if (remId.equals(remPhoto.path)) {
                                // The break ends the for-each right after the removal, so the
                                // iterator is never advanced over the changed list, which would
                                // throw ConcurrentModificationException. Only the first photo with
                                // that path is removed.
                                photos.remove(remPhoto);
                                break;
                            }

                    intent = new Intent(InstagramBookPhotoSelectActivity.this, InstagramBookMakeProcessActivity.class);
                    // The list travels through the Serializable overload of putExtra, so its
                    // entries must be serializable.
                    intent.putExtra("photo_List", photos);
                    intent.putExtra("StartDate", startDate);
                    intent.putExtra("EndDate", endDate);
                    intent.putExtra("themeInfo", themeInfo);
                    intent.putExtra("configInfo", configInfo);
                    intent.putExtra("comment", showComment);
                    intent.putExtra("Cover", coverId);

                    startActivity(intent);
                    finish();
                    // Passing 0 for both animations switches screens without a transition.
                    overridePendingTransition(0, 0);
                }
                break;
            case R.id.btnBack:
                // Back goes through the same path as the hardware back key.
                onBackPressed();
                break;
        }
    }

    /**
     * Adapts photos to grid cells. Each cell shows a thumbnail and an overlay that marks the photo
     * as excluded.
     */
    public class PhotoAdapter extends BaseAdapter {
        public LayoutInflater inflater;

        public PhotoAdapter() {
            inflater = (LayoutInflater) InstagramBookPhotoSelectActivity.this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            // getView reads photos by position directly rather than going through getItem.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            View view2;
            if (view == null) {
                // New cells are inflated without a parent and given square layout params, so every
                // cell is columnWidth on each side.
                view2 = inflater.inflate(R.layout.selphoto_item, null);
                view2.setLayoutParams(new GridView.LayoutParams(columnWidth,
                        columnWidth));
            } else {
                view2 = view;
            }

            // Rebinding must set the overlay both ways, because a recycled view may still show the
            // previous photo's state.
            EntryList.ListEntry photoId = photos.get(position);

            String photoIdStr = photoId.path;

            if (selectedTags.contains(photoIdStr))
                view2.findViewById(R.id.disImage).setVisibility(View.VISIBLE);
            else
                view2.findViewById(R.id.disImage).setVisibility(View.GONE);

            try {
                // Loads the entry's extra field, its thumbnail URL, into the cell. An
                // OutOfMemoryError is printed and the cell keeps whatever image it had.
                imageLoader3.displayImage(photoId.extra,
                        ((ImageView) view2.findViewById(R.id.thumbImage)), displayOptions, null);

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            // The tag holds the bound photo's id, and the listener is reset on every bind, so a
            // tap on a recycled cell toggles the photo it currently shows.
            view2.setTag(photoIdStr);
            view2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String photoStr = (String) v.getTag();

                    if (selectedTags.contains(photoStr)) {
                        selectedTags.remove(photoStr);
                        v.findViewById(R.id.disImage).setVisibility(View.GONE);
                    } else {
                        selectedTags.add(photoStr);
                        v.findViewById(R.id.disImage).setVisibility(View.VISIBLE);
                    }

                }
            });

            return view2;
        }
    }

    /*
     * Background Async task to load user photos
     */
    public class PhotoLoadTask extends AsyncTask<URL, Integer, Long> {
        /**
         * Cleared by any exception in doInBackground, and onPostExecute then closes the screen.
         */
        public boolean success = true;
        public LoadingDialog progressDialog = null;

        @Override
        public void onPreExecute() {
            // Set on the UI thread before the background work starts, so scroll callbacks that
            // follow see it.
            loading = true;
            try {
                // Any failure to show the loading dialog is ignored and the load still runs.
                progressDialog = new LoadingDialog(InstagramBookPhotoSelectActivity.this);
                progressDialog.show();
            } catch (Exception e) {
            }
        }

        /**
         * getting photos
         */
        @Override
        public Long doInBackground(URL... urls) {
            // Makes two kinds of requests. The /me request gives media_count, which bounds paging,
            // and the /me/media pages supply the items.
            try {
                int insta_count = 0;
                //doing Json Parse
                ArrayList<RequestParam> arParams = new ArrayList<RequestParam>();
                GraphApiClient gClient = new GraphApiClient(session);
                arParams.add(new RequestParam("fields", "account_type,id,media_count,username"));

                // An empty response leaves insta_count at 0, so the paging loop runs only one
                // pass.
                String nextUrl = gClient.request("GET", "/me", arParams);

                if (!nextUrl.equals("")) {
                    JSONObject meObj = (JSONObject) new JSONTokener(nextUrl)
                            .nextValue();
                    if (meObj.has("id")) {
                        meObj.getString("id");
                    }
                    if (meObj.has("media_count")) {
                        insta_count = meObj.getInt("media_count");
                    }
                }


                arParams.clear();
                // Asks for up to 100 items per page. since and until take the range dates with
                // dots turned into dashes, so yyyy.MM.dd becomes yyyy-MM-dd.
                arParams.add(new RequestParam("limit", String.valueOf(100)));
                String startDt = startDate.replace(".", "-");
                String endDt = endDate.replace(".", "-");

                arParams.add(new RequestParam("fields", "id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}"));
                arParams.add(new RequestParam("since", startDt));
                arParams.add(new RequestParam("until", endDt));

                GraphApiClient fClient = new GraphApiClient(session);
                nextUrl = fClient.request("GET", "/me/media", arParams);
                nextUrl = nextUrl.replace("\n", "");
                nextUrl = nextUrl.replace("\r", "");

                Boolean hasNext = false;
                // Each pass parses one page. It continues while fewer than maxPhotos and fewer
                // than media_count items are held and a next page exists. For example, with
                // maxPhotos 96 and media_count 250, paging goes on until 96 items are collected or
                // the pages run out.
                do {
                    hasNext = false;
                    if (!nextUrl.equals("")) {
                        nextUrl = nextUrl.replace("\n", "");
                        nextUrl = nextUrl.replace("\r", "");

                        JSONObject photosObj = null;
                        // Text that is not a JSON object leaves photosObj null, which means no
                        // items and no next page, so the loop ends.
                        try {
                            photosObj = (JSONObject) new JSONTokener(nextUrl).nextValue();
                        } catch (Exception le) {
                            photosObj = null;
                        }

                        JSONObject pagingObj = null;
                        if (photosObj != null) {
                            // getJSONObject throws when a page has no paging object, and that
                            // exception ends the whole load through the outer catch.
                            pagingObj = photosObj.getJSONObject("paging");
                        }

                        JSONArray photoObjects = null;

                        if (pagingObj != null && pagingObj.has("next")) {
                            hasNext = true;
                            nextUrl = pagingObj.getString("next");
                            // The next link is passed to AppUtils.getEucKrPage, and its result
                            // becomes the text parsed on the following pass.
                            nextUrl = AppUtils.getEucKrPage(InstagramBookPhotoSelectActivity.this, nextUrl);

                        } else
                            hasNext = false;


                        int photoLimit = 0;
                        if (photosObj != null) {
                            photoObjects = photosObj.getJSONArray("data");
                            photoLimit = photoObjects.length();
                        }

                        // Items are taken only while the lists hold fewer than maxPhotos, so one
                        // page can fill the cap partway through.
                        if (photoUrls.size() < maxPhotos && photoObjects != null) {

                            for (int i = 0;
                                 i < photoLimit
                                            && photoUrls.size() < (maxPhotos);
                                 i++) {
                                String photoID = photoObjects.getJSONObject(i)
                                        .getString("id");

                                // An id already in photoIds is skipped and the rest of the page still
                                // examined, so a reload with a raised limit adds the items not loaded before.
                                if (photoIds.contains(photoID))
                                    continue;

                                JSONObject photoObj = photoObjects.getJSONObject(i);

                                String media_type = photoObj.getString("media_type");
                                String photoUrl = "";
                                String timestamp = "";
                                if (media_type.equals("IMAGE")) {
                                    photoUrl = photoObj.getString("media_url");
                                    // A URL that is already held ends the scan of the whole page,
                                    // not just this item.
                                    if (photoUrls.contains(photoUrl))
                                        break;
                                    // The URL is appended before the download. If decodeStream
                                    // returns null for data it cannot read, getWidth throws, the
                                    // outer catch records failure and the screen is closed.
                                    photoUrls.add(photoUrl);

                                    // The full image is downloaded only to measure its width and
                                    // height.
                                    URL imageUrl = new URL(photoUrl);
                                    URLConnection conn = imageUrl
                                            .openConnection();
                                    InputStream inputStream = conn.getInputStream();
                                    Bitmap defaultBitmap = BitmapFactory
                                            .decodeStream(inputStream);
                                    int bitMapWidth = defaultBitmap.getWidth();
                                    photoWidths.add(bitMapWidth);

                                    int bitMapHeight = defaultBitmap.getHeight();
                                    photoHeights.add(bitMapHeight);

                                    thumbUrls.add(photoUrl);
                                    timestamp = photoObj.getString("timestamp");

                                    // Reformats the API timestamp, which has a numeric zone
                                    // offset, into yyyy.MM.dd so it compares with startDate and
                                    // endDate.
                                    String patternStr = "yyyy-MM-dd'T'HH:mm:ssZ";
                                    SimpleDateFormat pattern = new SimpleDateFormat(
                                            patternStr);
                                    Date date = pattern.parse(timestamp);
                                    SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy.MM.dd");
                                    String timestamp2 = sdfNow.format(date);

                                    photoDates.add(timestamp2);
                                    photoID = photoObj.getString("id");
                                    photoIds.add(photoID);

                                } else if (media_type.equals("CAROUSEL_ALBUM")) {
                                    // An album's timestamp is reused as the date of every image
                                    // child.
                                    timestamp = photoObj.getString("timestamp");
                                    String patternStr = "yyyy-MM-dd'T'HH:mm:ssZ";
                                    SimpleDateFormat pattern = new SimpleDateFormat(
                                            patternStr);
                                    Date date = pattern.parse(timestamp);
                                    SimpleDateFormat sdfNow = new SimpleDateFormat("yyyy.MM.dd");
                                    String timestamp2 = sdfNow.format(date);
                                    photoID = photoObj.getString("id");

                                    if (photoObj.has("children")) {//CAROUSEL_ALBUM media
                                        JSONObject childObj = photoObj.getJSONObject("children");

                                        JSONArray childArray = childObj.getJSONArray("data");

                                        // Takes only IMAGE children, stops at maxPhotos, and ends
                                        // this album's children at the first URL already held.
                                        for (int ca = 0; ca < childArray.length() && photoUrls.size() < (maxPhotos); ca++) {
                                            JSONObject caroPhoto = childArray.getJSONObject(ca);
                                            caroPhoto.getString("id");
                                            media_type = caroPhoto.getString("media_type");
                                            if (media_type.equals("IMAGE")) {
                                                photoUrl = caroPhoto.getString("media_url");
                                                if (photoUrls.contains(photoUrl))
                                                    break;
                                                photoUrls.add(photoUrl);

                                                URL cimageUrl = new URL(photoUrl);
                                                URLConnection cconn = cimageUrl
                                                        .openConnection();
                                                InputStream cinputStream = cconn.getInputStream();
                                                Bitmap cdefaultBitmap = BitmapFactory
                                                        .decodeStream(cinputStream);
                                                int cBitMapWidth = cdefaultBitmap.getWidth();
                                                photoWidths.add(cBitMapWidth);

                                                int cBitMapHeight = cdefaultBitmap.getHeight();
                                                photoHeights.add(cBitMapHeight);

                                                photoUrl = caroPhoto.getString("media_url");
                                                thumbUrls.add(photoUrl);
                                                photoDates.add(timestamp2);
                                                // child ids are derived from the album id
                                                photoID = photoID + "_" + ca;
                                                photoIds.add(photoID);

                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } while (photoUrls.size() < (maxPhotos) && photoUrls.size() < insta_count && hasNext);

            } catch (Exception e) {
                // Any failure, including JSON, network, decode or date parsing, lands here.
                // Whatever was appended before it stays in the lists.
                success = false;
                e.printStackTrace();
            }
            // The result value is not read by onPostExecute, which relies on success instead.
            return 0L;
        }

        @Override
        public void onProgressUpdate(Integer... args) {
        }

        @Override
        public void onPostExecute(Long result) {
            try {
                // The dialog is dismissed before any outcome so it never outlives the task.
                if (progressDialog != null)
                    progressDialog.dismiss();

                // On failure, a message about the Instagram login is shown and the screen closes.
                if (success == false) {
                    Toast.makeText(
                            InstagramBookPhotoSelectActivity.this,
                            "인스타그램 로그인에 문제가 있습니다. 인스타그램에서  로그인 정보를 확인해주시기 바랍니다",
                            Toast.LENGTH_SHORT).show();
                    finish();
                } else if (photoUrls == null) {
                    Log.d("Instagram", "No Photos Available");

                } else {
                    // Rebuilds every entry from scratch, so items loaded by earlier tasks are
                    // included again at their current indexes.
                    allPhotos.clear();

                    for (int i = 0; i < photoUrls.size(); i++) {
                        Log.d("Instagram", "URL:" + photoUrls.get(i));
                        EntryList.ListEntry cellEntry = new EntryList.ListEntry();
                        cellEntry.entryId = i;
                        cellEntry.path = photoIds.get(i);
                        cellEntry.description = photoUrls.get(i);
                        cellEntry.extra = thumbUrls.get(i);

                        cellEntry.tag = thumbUrls.get(i);
                        cellEntry.label = cellEntry.description.split("\\?")[0].substring(7).replace("/", "_");

                        String fileUrl[] = cellEntry.description.split("\\?");
                        // The extension is the text after the last dot of the URL before '?'.
                        // Without a dot, lastIndexOf gives -1 and the whole string is taken, which
                        // fails the filter below.
                        String ext = fileUrl[0].substring((fileUrl[0].lastIndexOf(".") + 1));
                        cellEntry.imageUrl = ext;
                        cellEntry.width = photoWidths.get(i);
                        cellEntry.height = photoHeights.get(i);
                        cellEntry.url = photoDates.get(i);

                        allPhotos.add(cellEntry);
                    }

                    // The cached entries from onCreate are dropped, and only freshly loaded items
                    // that pass the date and extension filter remain.
                    photos.clear();

                    for (EntryList.ListEntry entry : allPhotos)
                        if (entry.url.compareTo(startDate) >= 0 && entry.url.compareTo(endDate) <= 0) {
                            if (entry.imageUrl.equals("jpg") || entry.imageUrl.equals("jpeg") || entry.imageUrl.equals("png")) {
                                photos.add(entry);
                            }
                        }

                    // Either attaches a new adapter or tells the existing one that photos changed,
                    // so the grid redraws.
                    if (adapter == null) {
                        adapter = new PhotoAdapter();
                        imageGrid.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                    // Cleared only here, so the scroll listener may start the next load once this
                    // one has succeeded.
                    loading = false;
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void onCancelled() {

        }
    }
}
