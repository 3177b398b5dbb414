/*
 * Lets the user pick photoCount photos for a diagonal frame, from the device gallery or from one
 * of four social sources, and then hands them to DiagonalEditActivity. rebuildList turns
 * photoIndexes into sectionItems: date headers plus photo rows for the gallery, or a flat list for
 * the other sources. updateAdapter shows these rows in a three-column grid. Taps, header toggles,
 * the select-all button and the zoom viewer all add or remove entries in the static
 * BookmarkStore.bookmarks, and each change marks or frees the matching slot in selectionGrid. Each
 * candidate is checked against its slot's size in photoSizes and against format, side and
 * file-size limits, and a dialog opens for failures. After each change updatePreview or
 * updateSelectedInfo redraws the view, and goToEdit orders the picks by slot, downloads missing
 * social originals and starts the editor.
 */
package fenralix.app.diagonal;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.CartAndText;
import androidx.fragment.app.WeekdaysAndRows;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.FaceCheckConfig;

import util.Preconditions;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.google.firebase.LayoutHelpers;

import drag.ItemDragListener;

import design.DesignUtil;
import app.download2.DiagonalOrder;
import app.download2.ProductOption;
import app.download2.ProductCatalog;

import app.upload.ConfirmDialog;
import app.upload.LabeledConfirmDialog;
import app.upload.LoadingDialog;
import app.upload.PhotoCheckDialog;
import app.upload.PhotoWarningDialog;

import files.FileUtils;

import measure.MeasureFormatter;

import app.printsquare.GraphApiClient;

import util.ContentValuesHelper;

import app.text.TextFormatter;
import items.ImageSize;
import items.ListItem;

import app.model.BookmarkStore;
import app.model.EntryList;

import http.RequestParam;

import book.ParcelAndListHelper;

import app.print.PhotoInfo;

import decoration.DividerDecoration;

import fenralix.app.R;
import fenralix.app.facebook.FacebookLoginActivity;
import fenralix.app.gallery.BaseHeaderAdapter;
import fenralix.app.gallery.ImageZoomViewerActivity;
import fenralix.app.google.GoogleSignInActivity;
import fenralix.app.instagram.InstagramLoginActivity;
import fenralix.app.kakao.NewKaKaoLoginActivity;
import fenralix.app.photoprint.PhotoCache;
import fenralix.app.photoprint.PhotoGalleryActivity;
import fenralix.app.utils.HorizontalListView;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;


import app.text.CountTextFormatter;
import bundle.BundleUtils;
import util.PathUtil;

import app.network.MiscUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Photo picker for a diagonal frame order. The user fills photoCount slots; the choices live in
 * the shared BookmarkStore.bookmarks list, and selectionGrid[page][slot] marks which slots are
 * taken. photoSizes holds the recommended pixel size of each slot in the same layout, so both must
 * keep the same shape.
 */
public class DiagonalSelectImageActivity extends PhotoGalleryActivity implements View.OnClickListener {

    /**
     * Read in onCreate for the page size and the first frame without a null check, so it must
     * already be set when the activity is created. updatePreview passes it to
     * PageRenderer.renderPage.
     */
    public static DiagonalDesignData printInfo;
    /**
     * Header row whose photos SelectImagesTask is working through. toggleSelection sets it before
     * starting the task, and the task reads its children list.
     */
    public ListItem<Integer> selectedSection;
    public TextView titleText;
    public LinearLayout galleryListLayout;
    public LinearLayout loadingLayout;
    public RelativeLayout imageLayout;
    public RelativeLayout subPhoneLayout;
    public RecyclerView recyclerView;
    public LinearLayout snsBottomLayout;
    public LinearLayout bottomLayout;
    /**
     * Number of candidates selectSequentially walks through. The select-all button sets it from
     * the source's count or the album size, and the auto-select branch recomputes it the same way.
     */
    public int itemCount;
    public RelativeLayout previewLayout;
    public RelativeLayout upDownButton;
    public ImageView previewImageView;

    /**
     * Each source code is both an index into BookmarkStore.sessions and the page value stored in a
     * bookmark. 0, sourceType's default, stands for the device gallery, which reads PhotoCache
     * instead of a session.
     */
    public int kakaoSource = 1;
    public int googleSource = 2;
    public int facebookSource = 3;
    public int instagramSource = 4;

    /**
     * Request codes for startActivityForResult. onActivityResult tells the zoom viewer and the
     * four login screens apart by these values, so they must stay distinct.
     */
    public int zoomRequestCode = 10;
    public int kakaoLoginRequest = 21;
    public int googleLoginRequest = 22;
    public int facebookLoginRequest = 23;
    public int instagramLoginRequest = 24;

    /**
     * Source shown now: 0 for the device gallery, otherwise one of the source codes above. Almost
     * every lookup branches on it to choose PhotoCache.items or the session's entries. A bookmark
     * only counts as selected in the grid when its page equals this value.
     */
    public int sourceType = 0;

    /**
     * Adapter data for the grid: header rows of type 1 and photo rows of type 2. In gallery mode a
     * photo row's sectionIndex points back at its header, and a header's children hold the row
     * indexes of its photos. Adapter positions and indexes into this list are the same numbers.
     */
    public List<ListItem<Integer>> sectionItems = new ArrayList<>();
    /**
     * Created once by updateAdapter; every later call only notifies it.
     */
    public BaseHeaderAdapter<ListItem<Integer>> photoAdapter;
    public PhotoCache.PhotoAlbum selectedGallery;
    /**
     * Album shown in gallery mode, or a negative value for all photos. loadGalleryList uses it to
     * re-open the same album after a reload.
     */
    public int selectedGalleryId;
    /**
     * Index passed to rebuildList. The sort dialog only offers 0 and 1, although rebuildList also
     * handles 2 and 3.
     */
    public int sortType = 0;//정렬방식 기본값 : 0 생성일 최신순
    public String[] sortNames = {"생성일 최신순", "생성일 오래된순"};

    /**
     * The order being built. onCreate reads its size, direction and photoCount, and updatePreview
     * reads its product fields. goToEdit appends the chosen photos to its photos list and passes
     * the whole object to the editor.
     */
    public DiagonalOrder diagonalFrame;

    /**
     * Indexes of the candidates in display order: into PhotoCache.items for the gallery, into the
     * session's entries otherwise. rebuildList sorts it in place, and selectSequentially and the
     * zoom viewer read it by position.
     */
    public ArrayList<Integer> photoIndexes = new ArrayList<>();

    /**
     * True while the rendered frame preview is shown, false while the strip of chosen photos is
     * shown instead. Each change of selection refreshes whichever of the two is visible.
     */
    public boolean previewExpanded = true;

    /**
     * True while the source menu covers the grid. The title and phone buttons read it to decide
     * whether a press opens or closes the menu.
     */
    public boolean snsMenuOpen = false;

    /**
     * One row per page and one ImageSize per slot, giving the width and height a photo is measured
     * against for that slot. onCreate builds a single row of photoCount entries, the same shape as
     * selectionGrid.
     */
    public ArrayList<ArrayList<ImageSize>> photoSizes = new ArrayList<>();
    /**
     * Position in photoIndexes that selectSequentially is checking. It moves on as each candidate
     * is accepted, skipped or answered in the warning dialog.
     */
    public int currentIndex = 0;

    /**
     * Cleared while a FileDownloadTask runs, so photo taps are ignored until that task's
     * onPostExecute sets it again.
     */
    public boolean clickEnabled = true;
    /**
     * Number of slots in the frame, taken from the order. With 1, the first accepted photo goes
     * straight to goToEdit and section headers lose their checkboxes.
     */
    public int photoCount;
    /**
     * Makes the first loadGalleryList pick the all-photos row.
     */
    public boolean firstLoad = true;
    /**
     * Set when a drag ends, so the long click raised by the same press is swallowed instead of
     * opening the zoom viewer.
     */
    public boolean longPressed = false;
    /**
     * Photos of selectedSection that SelectImagesTask has not checked yet. The next child it reads
     * is at children.size() - pendingCount.
     */
    public int pendingCount = 0;
    /**
     * When true, bulk selection stops asking and takes every photo that passes the limits. A
     * warning dialog's apply-to-all or checkbox choice sets it, and each finished run resets it.
     */
    public boolean autoSelect = false;
    /**
     * True until the first onResume. That resume follows onCreate, whose handlers already load the
     * photos, so it must not load them a second time.
     */
    public boolean resumed = true;

    /**
     * Starts at 24 * 4 = 96 images. Before each further load the scroll listener raises it to the
     * shown count plus 100.
     */
    public int maxInstagramCount = 24*4;	//단계적으로 안스타그램 이미지 호출 설정을 위한 변수
    /**
     * Guard that keeps the scroll listener from starting a second load while one is running.
     */
    public Boolean loadingInstagram = Boolean.FALSE;
    /**
     * Token passed to GraphApiClient. The scroll listener reads it from shared preferences before
     * it starts a load.
     */
    public String instagramSession = "";
    /**
     * Parallel lists: index i of the ids, urls, media urls, dates, heights and widths all describe
     * the same image. onPostExecute builds entry i from them, so every image kept must add one
     * value to all six lists.
     */
    public ArrayList<String> instagramIds = new ArrayList<>();
    public ArrayList<String> instagramUrls = new ArrayList<>();
    public ArrayList<String> instagramMediaUrls = new ArrayList<>();
    public ArrayList<String> instagramDates = new ArrayList<>();
    public ArrayList<Integer> instagramHeights = new ArrayList<>();
    public ArrayList<Integer> instagramWidths = new ArrayList<>();

    /**
     * Shared by every photo row. The first layout restores a visible row; the second collapses a
     * row whose photo is marked unavailable.
     */
    public final RecyclerView.LayoutParams itemLayoutParams;
    public final RecyclerView.LayoutParams hiddenLayoutParams;

    /**
     * Polls every 50 ms until imageLayout has been laid out with a positive width. It then loads
     * the photos and albums and removes the loading cover.
     */
    public final Handler widthCheckHandler;
    /**
     * Polls every 50 ms until PhotoGalleryActivity.loadedCount equals lastCount, then hands over
     * to widthCheckHandler. onCreate starts it.
     */
    public final Handler galleryWaitHandler;
    /**
     * Frame animation for the copying cover. FileDownloadTask starts it and removes its pending
     * message when the download is done.
     */
    public Handler applyingHandler;

    public DiagonalSelectImageActivity() {
        new Vector<>();
        itemLayoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);
        hiddenLayoutParams = new RecyclerView.LayoutParams(0, 0);

        widthCheckHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // A width of 0 means the layout pass has not run yet, so the check repeats in 50
                // ms instead of filling a grid that has not been measured.
                if (imageLayout.getWidth() <= 0) {
                    DiagonalSelectImageActivity.this.widthCheckHandler.sendEmptyMessageDelayed(0, 50);
                } else {
                    loadNewPhotos();
                    loadGalleryList();

                    loadingHandler.removeMessages(0);
                    loadingLayout.setVisibility(View.GONE);
                    showGalleryHelp();
                }

                return true;
            }
        });

        galleryWaitHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // While the two counters differ, this handler keeps waiting; the width check only
                // starts once they match.
                if (PhotoGalleryActivity.loadedCount != PhotoGalleryActivity.lastCount) {
                    DiagonalSelectImageActivity.this.galleryWaitHandler.sendEmptyMessageDelayed(0, 50);
                } else {
                    DiagonalSelectImageActivity.this.widthCheckHandler.sendEmptyMessage(0);
                }

                return true;
            }
        });

        applyingHandler = new Handler() {
            public int imageIndex = 0;

            @Override
            public void handleMessage(Message msg) {
                // The loop stops by itself once the imgApplying view is missing, because returning
                // here skips the reschedule at the end.
                if (findViewById(R.id.imgApplying) == null) return;

                // The index moves on before it is used, so the frames run copying_02 to copying_12
                // and then copying_01. That is twelve frames at 100 ms each, one full cycle every
                // 1.2 s.
                imageIndex++;
                if (imageIndex == 12) imageIndex = 0;

                switch (imageIndex) {
                    case 0:
                        ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_01);
                        break;
                    case 1:
                        ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_02);
                        break;
                    case 2:
                        ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_03);
                        break;
                    case 3:
                        ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_04);
                        break;
                    case 4:
                        ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_05);
                        break;
                    case 5:
                        ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_06);
                        break;
                    case 6:
                        ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_07);
                        break;
                    case 7:
                        ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_08);
                        break;
                    case 8:
                        ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_09);
                        break;
                    case 9:
                        ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_10);
                        break;
                    case 10:
                        ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_11);
                        break;
                    case 11:
                        ((ImageView) findViewById(R.id.imgApplying)).setImageResource(R.drawable.copying_12);
                        break;
                }

                // Reschedules itself every 100 ms until FileDownloadTask.onPostExecute removes
                // message 0.
                DiagonalSelectImageActivity.this.applyingHandler.sendEmptyMessageDelayed(0, 100);
            }
        };
    }


    /**
     * 인스타그램 이미지를 로드하는 Task
     */
    public class InstagramMediaLoadTask extends AsyncTask<URL, Integer, Long> {

        /**
         * Cleared on any exception in doInBackground. onPostExecute then shows the login error and
         * finishes the activity.
         */
        public boolean ok = true;
        /**
         * Created in onPreExecute inside a try, so it may still be null. onPostExecute only
         * dismisses it when it is not null.
         */
        public LoadingDialog ringProgressDialog = null;

        @Override
        public void onPreExecute() {
            // Set first so the scroll listener cannot start another load. onPostExecute clears it
            // only on the success path.
            loadingInstagram = true;
            try {
                ringProgressDialog = new LoadingDialog(DiagonalSelectImageActivity.this);

                ringProgressDialog.show();
            } catch (Exception ex) {}
        }

        @Override
        public Long doInBackground(URL... arg0) {
            try {
                int count = 0;
                ArrayList<RequestParam> param = new ArrayList<>();
                GraphApiClient client = new GraphApiClient(instagramSession);
                String text = "";

                param.add(new RequestParam("fields", "account_type,id,media_count,username"));

                // This first request only supplies media_count, which bounds the paging loop
                // below. An empty reply leaves count at 0, so the loop stops after its first pass.
                text = client.request("GET", "/me", param);

                if (!text.equals("")) {
                    JSONTokener t = new JSONTokener(text);
                    Object obj = t.nextValue();
                    JSONObject jo = (JSONObject) obj;
                    if (jo.has("id")) {
                        jo.getString("id");
                    }
                    if (jo.has("media_count")) {
                        count = jo.getInt("media_count");
                    }
                }

                param.clear();
                // Asks for up to 100 media per page, with child items included, so carousel albums
                // can be read without another request.
                param.add(new RequestParam("limit", String.valueOf(100)));
                param.add(new RequestParam("fields", "id,media_type,thumbnail_url,media_url,username,timestamp,children{id,media_url,media_type}"));

                text = new GraphApiClient(instagramSession).request("GET", "/me/media", param);
                // Line breaks are stripped before JSONTokener reads the reply. The loop does the
                // same for every page it fetches.
                text = text.replace("\n", "");
                text = text.replace("\r", "");
                boolean hasNext = false;

                do {
                    if (!text.equals("")) {
                        text = text.replace("\n", "");
                        text = text.replace("\r", "");

                        JSONObject jo = null;
                        // A reply that does not parse as a JSON object leaves jo null. Then no
                        // paging object is found, hasNext becomes false and the loop ends after
                        // this pass.
                        try {
                            JSONTokener t = new JSONTokener(text);
                            Object obj = t.nextValue();
                            jo = (JSONObject) obj;
                        } catch (Exception ex) {
                        }
                        JSONObject jpage = null;
                        if (jo != null)
                            jpage = jo.getJSONObject("paging");
                        // The next page is fetched now, before this page's data is read. text
                        // therefore already holds the following page when the loop condition tests
                        // it.
                        if (jpage != null && jpage.has("next")) {
                            hasNext = true;
                            String pagingUrl = jpage.getString("next");

                            text = AppUtils.getEucKrPage(DiagonalSelectImageActivity.this, pagingUrl);
                        } else {
                            hasNext = false;
                        }
                        JSONArray ja = null;
                        int number = 0;
                        if (jo != null) {
                            ja = jo.getJSONArray("data");
                            number = ja.length();
                        }

                        // Items are taken only while the total stays below maxInstagramCount, and
                        // both inner loops test the limit again so a page can be cut short.
                        // Example: with 90 images loaded and a limit of 96, at most 6 more are
                        // added from this page.
                        if ((instagramUrls.size() < maxInstagramCount)
                                && (ja != null)) {
                            for (int i = 0; (i < number)
                                    && (instagramUrls.size() < maxInstagramCount); i++) {
                                JSONObject jobj = ja.getJSONObject(i);
                                String id = jobj.getString("id");
                                // An id already loaded is skipped and the page read on. A
                                // repeat run therefore only adds items not yet seen.
                                if (instagramIds.contains(id)) {
                                    continue;
                                }
                                JSONObject jd = ja.getJSONObject(i);
                                // Only IMAGE items and the IMAGE children of CAROUSEL_ALBUM items
                                // are kept; all other media types are passed over.
                                if (jd.getString("media_type").equals("IMAGE")) {
                                    String url = jd
                                            .getString("media_url");
                                    // A url already in the list ends the scan of this page instead
                                    // of skipping just one item.
                                    if (instagramUrls.contains(url)) {
                                        break;
                                    }
                                    instagramUrls.add(url);
                                    // Width and height are found by decoding the whole image from
                                    // its url.
                                    Bitmap bitmap = BitmapFactory
                                            .decodeStream(new URL(url)
                                                    .openConnection().getInputStream());
                                    int width = bitmap.getWidth();
                                    instagramWidths.add(width);
                                    int height = bitmap.getHeight();
                                    instagramHeights.add(height);
                                    instagramMediaUrls.add(url);
                                    String str11 = jd.getString("timestamp");
                                    // The timestamp is parsed with its Z offset and formatted as
                                    // yyyy.MM.dd in the device's default time zone.
                                    Date timestamp = new SimpleDateFormat(
                                            "yyyy-MM-dd'T'HH:mm:ssZ")
                                            .parse(str11);
                                    String da = new SimpleDateFormat(
                                            "yyyy.MM.dd").format(timestamp);
                                    instagramDates.add(da);
                                    id = jd.getString("id");
                                    instagramIds.add(id);
                                } else if (jd.getString("media_type").equals("CAROUSEL_ALBUM")) {

                                    String str11 = jd.getString("timestamp");
                                    Date timestamp = new SimpleDateFormat(
                                            "yyyy-MM-dd'T'HH:mm:ssZ")
                                            .parse(str11);
                                    String date = new SimpleDateFormat(
                                            "yyyy.MM.dd").format(timestamp);
                                    // Ids for child images are built by appending "_" and the
                                    // child's position to cid for each child added, so every child
                                    // gets its own id in instagramIds.
                                    String cid = jd.getString("id");
                                    if (jd.has("children")) {
                                        JSONArray children = jd
                                                .getJSONObject("children")
                                                .getJSONArray("data");
                                        for (int j = 0; (j < children
                                                .length())
                                                && (instagramUrls.size() < maxInstagramCount); j++) {
                                            JSONObject child = children
                                                    .getJSONObject(j);
                                            child.getString("id");
                                            if (child.getString("media_type").equals("IMAGE")) {
                                                String url = child
                                                        .getString("media_url");
                                                if (instagramUrls.contains(url)) {
                                                    break;
                                                }
                                                instagramUrls.add(url);

                                                Bitmap bitmap = BitmapFactory
                                                        .decodeStream(new URL(
                                                                url)
                                                                .openConnection()
                                                                .getInputStream());
                                                int width = bitmap
                                                        .getWidth();
                                                instagramWidths.add(width);
                                                int height = bitmap
                                                        .getHeight();
                                                instagramHeights.add(height);
                                                instagramMediaUrls.add(url);

                                                instagramDates.add(date);

                                                cid = cid
                                                        + "_" + j;
                                                instagramIds.add(cid);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } while (instagramUrls.size() < maxInstagramCount
                        && instagramUrls.size() < count && hasNext && !text.equals(""));
            } catch (Exception ex) {
                ok = false;
                ex.printStackTrace();
            }
            // The return value is unused; results travel through the instagram lists and ok.
            return 0L;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
        }

        @Override
        public void onPostExecute(Long result) {
            try {
                if (ringProgressDialog != null) ringProgressDialog.dismiss();
                if (!ok) {

                    Toast.makeText(
                            DiagonalSelectImageActivity.this,
                            "인스타그램 로그인에 문제가 있습니다. "
                                    + "인스타그램에서  로그인 정보를 확인해주시기 바랍니다",
                            Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    if (instagramUrls == null) {
                        Log.d("Instagram", "No Photos Available");
                    } else {
                        // Session 4's entries are rebuilt as a whole from the lists, with entryId
                        // equal to the list index. The lists are only ever appended to, so an
                        // image keeps the same index and entryId across loads, and existing
                        // bookmarks keep pointing at the same image.
                        BookmarkStore.sessions.elementAt(4).entries.clear();
                        BookmarkStore.sessions.elementAt(4).count = instagramUrls.size();
                        for (int i = 0; i < instagramUrls.size(); i++) {
                            Log.d("Instagram", "URL:" + instagramUrls.get(i));
                            EntryList.ListEntry entry = new EntryList.ListEntry();
                            entry.entryId = i;
                            entry.path = instagramIds.get(i);
                            entry.url = instagramUrls.get(i);
                            entry.description = instagramMediaUrls.get(i);
                            entry.tag = instagramMediaUrls.get(i);
                            // File name for the local copy: the url up to '?', minus its first
                            // seven characters, with every '/' turned into '_'. updatePreview,
                            // goToEdit and the download paths join it to
                            // StoragePaths.snsSharePaths.
                            entry.label = entry.url
                                    .split("\\?")[0].substring(7).replace(
                                            "/", "_");

                            // imageUrl holds the extension: the text after the last '.' before
                            // '?'. For a path ending in name.jpg it is jpg, and the selection
                            // checks compare it with their list of formats.
                            String str[] = entry.url.split("\\?");
                            int index = str[0]
                                    .lastIndexOf(".");
                            entry.imageUrl = str[0]
                                    .substring(index + 1);
                            entry.width = instagramWidths.get(i);
                            entry.height = instagramHeights.get(i);

                            entry.title = instagramDates.get(i);
                            BookmarkStore.sessions.elementAt(instagramSource).entries.add(entry);
                        }
                        // The grid is rebuilt from all entries of the current source. For a social
                        // source, rebuildList(0) produces a flat list in entry order.
                        photoIndexes.clear();
                        for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++) photoIndexes.add(i);
                        rebuildList(0);
                        loadingInstagram = false;
                    }

                }
            } catch (Exception ex) {}
        }

        @Override
        public void onCancelled() {

        }
    }


    /**
     * Finds the row in sectionItems that shows the candidate at photoIndexes[position] by
     * comparing each photo row's data with that index. It returns 0 when no row matches, for
     * example for a photo left out as unavailable, and callers then read row 0's sectionIndex.
     */
    public final int findSectionIndex(int position) {
        int ret = 0;
        for (int i = 0; i < sectionItems.size(); i++) {
            ListItem<Integer> section = sectionItems.get(i);
            if (section.type == 2 && photoIndexes.get(position).intValue() == section.data.intValue()) {
                ret = i;
                break;
            }
        }
        return ret;
    }

    /**
     * On its first call it builds the grid adapter, the layout manager, and the click, long-click
     * and drag handling. Later calls only notify the adapter, whose binds read sectionItems and
     * the bookmark list directly. Both paths then redraw the preview when there is more than one
     * slot and add a scroll listener to the list.
     */
    public final void updateAdapter() {
        if (photoAdapter == null) {
            photoAdapter = new BaseHeaderAdapter<ListItem<Integer>>(sectionItems) {
                @Override
                public void convert(BaseViewHolder helper, ListItem<Integer> item) {
                    final int viewType = helper.getItemViewType();
                    switch (viewType) {
                        case 1: {
                            // A one-photo frame has no section-wide selection, so the header
                            // checkbox is hidden. Otherwise the checkbox shows item.checked as set
                            // by updateSectionChecked.
                            if (photoCount == 1) helper.getView(R.id.imgAll).setVisibility(View.GONE);
                            else
                                helper.setImageResource(R.id.imgAll,
                                        item.checked ? R.drawable.circle_check_on_new_1 : R.drawable.circle_check_off_new_1);
                            helper.setText(R.id.txt_header, item.title);
                            break;
                        }
                        case 2: {
                            int index = item.data;
                            Long photoId;
                            String imgPath;
                            Boolean checkValue;
                            // Gallery rows carry an index into PhotoCache.items and social rows an
                            // index into the session's entries. checkValue stays null for social
                            // entries, so they are never hidden.
                            if (sourceType == 0) {
                                PhotoCache.PhotoItem photo = PhotoCache.items.elementAt(index);
                                imgPath = "file://" + photo.path;
                                photoId = photo.id;
                                checkValue = photo.checked;
                            } else {
                                EntryList.ListEntry entry =
                                        BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(index);
                                imgPath = entry.tag;
                                photoId = entry.entryId;
                                checkValue = null;
                            }

                            // A row counts as selected only when a bookmark has the same id and a
                            // page equal to the current source, so the same id from another source
                            // does not mark it.
                            int selIdx = -1;
                            for (int i = 0; i < BookmarkStore.bookmarks.size(); i++) {
                                if (BookmarkStore.bookmarks.get(i).bookId.equals(photoId) && BookmarkStore.bookmarks.get(i).page == sourceType) {
                                    selIdx = i;
                                    break;
                                }
                            }

                            if (selIdx >= 0) {
                                helper.setVisible(R.id.iv_close, true);
                                helper.setVisible(R.id.iv_fill, true);
                            } else {
                                helper.setVisible(R.id.iv_close, false);
                                helper.setVisible(R.id.iv_fill, false);
                            }

                            // A gallery photo whose checked flag is false collapses to zero size,
                            // and the break leaves the switch before its image loads. Rows are
                            // recycled, so every row that stays visible gets the full layout
                            // params back below.
                            if (checkValue != null) {
                                if (!checkValue) {
                                    if (helper.itemView.getVisibility() == View.VISIBLE) {
                                        helper.itemView.setVisibility(View.GONE);
                                        helper.itemView.setLayoutParams(hiddenLayoutParams);
                                    }

                                    break;
                                }
                            }

                            helper.itemView.setVisibility(View.VISIBLE);
                            helper.itemView.setLayoutParams(itemLayoutParams);

                            imageLoader.displayImage(imgPath, (ImageView) helper.getView(R.id.iv_animal),
                                    displayOptions, null);

                            break;
                        }
                    }
                }

                @Override
                public void setup() {
                    // View type 1 is a date header and type 2 a photo; rebuildList creates rows
                    // with these numbers.
                    addItemType(1, R.layout.item_pinned_header);
                    addItemType(2, R.layout.item_data);
                }
            };

            // Three photos per row in a vertical grid.
            final int spanCount = 3;
            recyclerView.setLayoutManager(new GridLayoutManager(this, spanCount, RecyclerView.VERTICAL, false));
            recyclerView.addOnItemTouchListener(new OnItemClickListener() {
                @Override
                public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {}

                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, final int position) {
                    super.onItemClick(adapter, view, position);

                    int viewType = photoAdapter.getItemViewType(position);
                    switch (viewType) {
                        case 1: {
                            // Tapping a header selects or clears the whole section, except in a
                            // one-photo frame.
                            if (photoCount == 1) break;
                            toggleSelection(DiagonalSelectImageActivity.this, position);
                            break;
                        }
                        case 2: {
                            int index = photoAdapter.getData().get(position).data;
                            // Taps are ignored while a FileDownloadTask is saving a social image.
                            if (clickEnabled == false) return;

                            // At this point the bookmark is only a key, source plus id, for
                            // indexOf. Its slot and flagged fields are filled in when it is
                            // actually added.
                            final BookmarkStore.Bookmark bookmark = new BookmarkStore.Bookmark();
                            bookmark.page = sourceType;
                            EntryList.ListEntry entry = null;
                            PhotoCache.PhotoItem photo = null;
                            if (sourceType == 0) {
                                photo = PhotoCache.items.elementAt(index);
                                bookmark.bookId = photo.id;
                            } else {
                                entry = BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(index);
                                bookmark.bookId = entry.entryId;
                            }

                            // A negative result means the photo is not chosen yet and gets added;
                            // otherwise its bookmark is removed, so a tap toggles the photo.
                            int ss = BookmarkStore.indexOf(BookmarkStore.bookmarks, bookmark);
                            if (ss < 0) { // 선택되어 있지 않다면 추가
                                // A tap cannot choose more photos than there are slots; with
                                // photoCount already chosen, it only shows the count message.
                                if (BookmarkStore.bookmarks.size() == photoCount) {
                                    showMessage(photoCount + "장의 사진을 선택해 주십시오.");
                                    return;
                                }

                                int photoWidth = 0;
                                int photoHeight = 0;
                                if (photo != null) {
                                    // Dimensions are read lazily, and a side of 0 means they were
                                    // never loaded. The EXIF date is read into title at the same
                                    // time.
                                    if (photo.width == 0 || photo.height == 0) {
                                        photo.loadDimensions();
                                        photo.title = PageRenderer.readExifDate(photo.path);
                                    }
                                    photoWidth = photo.width;
                                    photoHeight = photo.height;
                                    // A photo stored landscape but rotated 90 or 270 degrees is
                                    // displayed portrait, so its sides are exchanged before the
                                    // size checks. Example: 4000 x 3000 with rotation 90 becomes
                                    // 3000 x 4000.
                                    int rotationAngle = AppUtils.getExifRotation(photo.path);
                                    if (90 == rotationAngle || 270 == rotationAngle) {
                                        if (photo.width > photo.height) {
                                            photoWidth = photo.height;
                                            photoHeight = photo.width;
                                        }
                                    }
                                }

                                String ext;
                                String filePath;
                                long fileSize;

                                if (bookmark.page == 0) {
                                    if (photo.width == 0 || photo.height == 0) {
                                        // A width or height of 0 means the size was never read.
                                        // The size is normally read above, before photoWidth and
                                        // photoHeight are copied.
                                        photo.loadDimensions();
                                        photo.title = PageRenderer.readExifDate(photo.path);
                                    }

                                    ext = photo.extension;
                                    filePath = photo.path;
                                    fileSize = photo.size;
                                } else {
                                    // Social entries use the sizes stored with the entry and a
                                    // file size of exactly 30 MB. That is not above the 30 MB
                                    // limit, so they never get the SIZE warning. Their image is
                                    // fetched to local storage in the background while the checks
                                    // run.
                                    photoWidth = entry.width;
                                    photoHeight = entry.height;
                                    ext = entry.imageUrl;
                                    String localPath = StoragePaths.snsSharePaths[bookmark.page] + entry.label;
                                    filePath = entry.description;
                                    new FileDownloadTask(entry.tag, PathUtil.concat(localPath, "_.jpg"))
                                            .execute();
                                    fileSize = 30 * 1024 * 1024;
                                }

                                // A negative side marks unreadable dimensions. The UNKNOWN
                                // extension then sends the photo to the PNG warning dialog.
                                if (photoWidth < 0 || photoHeight < 0)
                                    ext = "UNKNOWN";
                                boolean setBreak = false;
                                int freeRow = 0;
                                int freeSlot = 0;
                                // Finds the first free slot in row-major order. A tap is refused
                                // when every slot is taken, so one is free here as long as
                                // bookmarks and selectionGrid stay in step.
                                for (int i = 0; i < selectionGrid.size(); i++) {
                                    for (int j = 0; j < selectionGrid.get(i).size(); j++) {
                                        if (selectionGrid.get(i).get(j) == false) {
                                            freeRow = i;
                                            freeSlot = j;
                                            setBreak = true;
                                            break;
                                        }
                                    }
                                    if (setBreak)
                                        break;
                                }
                                final int pageRow = freeRow;
                                final int positionInPage = freeSlot;

                                // The slot's required size, shown in the dialog and compared with
                                // the photo's size.
                                int reqw = photoSizes.get(pageRow).get(positionInPage).width;
                                int reqh = photoSizes.get(pageRow).get(positionInPage).height;

                                PhotoCheckDialog confirm = new PhotoCheckDialog(DiagonalSelectImageActivity.this);
                                confirm.okVisible = false;
                                if (bookmark.page == 0)
                                    confirm.local = false;
                                else
                                    confirm.local = true;
                                confirm.recommendWidth = reqw;
                                confirm.recommendHeight = reqh;
                                confirm.photoWidth = photoWidth;
                                confirm.photoHeight = photoHeight;

                                final PhotoCache.PhotoItem _photo = photo;

                                // Runs when any warning dialog closes. Only a confirmed answer
                                // adds the photo, with flagged set to true, which updatePreview
                                // copies into PhotoInfo.hidden. Cancelling leaves the selection
                                // unchanged.
                                confirm.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        PhotoCheckDialog conf = (PhotoCheckDialog) dialog;
                                        if (conf.confirmed) {
                                            if (bookmark.page == 0)
                                                _photo.selected = true;

                                            bookmark.positionX = pageRow;
                                            bookmark.positionY = positionInPage;
                                            bookmark.flagged = true;
                                            BookmarkStore.bookmarks.add(bookmark);
                                            selectionGrid.get(pageRow).set(positionInPage, true);
                                            // In a one-photo frame the single pick goes straight
                                            // to the editor without refreshing the grid.
                                            if (photoCount == 1 && BookmarkStore.bookmarks.size() == 1) {
                                                goToEdit();
                                                return;
                                            }
                                            updateSectionChecked(sectionItems.get(position).sectionIndex);
                                            updateAdapter();
                                            if (!previewExpanded)
                                                updateSelectedInfo();
                                        }

                                    }
                                });

                                // Checks run in a fixed order and the first failure picks the
                                // dialog type: unsupported format gives PNG, a side over 13000
                                // gives HIGH, a file over 30 * 1024 * 1024 = 31457280 bytes gives
                                // SIZE, and a side below the slot's size gives LOW. Example: a
                                // small 2000 x 1500 jpg for a 2400 x 1800 slot gets LOW.
                                if (ext.toLowerCase()
                                        .equals("jpg")
                                        || ext.toLowerCase()
                                        .equals("jpeg")
                                        || ext.toLowerCase()
                                        .equals("png")
                                        || ext.toLowerCase()
                                        .equals("heic")
                                        || ext.toLowerCase()
                                        .equals("heif")) {
                                    if (photoWidth > 13000
                                            || photoHeight > 13000) {

                                        confirm.photoPaths.add(filePath);
                                        confirm.photoTypes.add("HIGH");
                                        confirm.hideCheckBox = true;
                                        confirm.show();
                                    } else {
                                        // 파일 사이즈가 30M 초과이면 경고창을 띄운다.
                                        if (fileSize > 30 * 1024 * 1024) {
                                            confirm.photoPaths.add(filePath);
                                            confirm.photoTypes.add("SIZE");
                                            confirm.hideCheckBox = true;
                                            confirm.show();
                                        } else {

                                            if (photoWidth < reqw
                                                    || photoHeight < reqh) {
                                                confirm.photoPaths.add(filePath);
                                                confirm.photoTypes.add("LOW");
                                                confirm.hideCheckBox = true;
                                                confirm.show();
                                            } else {

                                                // A photo that passes every check is added at once
                                                // with flagged false, into the free slot found
                                                // above.
                                                if (bookmark.page == 0)
                                                    photo.selected = true;

                                                bookmark.positionX = pageRow;
                                                bookmark.positionY = positionInPage;
                                                bookmark.flagged = false;
                                                BookmarkStore.bookmarks.add(bookmark);
                                                selectionGrid.get(pageRow).set(positionInPage, true);
                                                if (photoCount == 1 && BookmarkStore.bookmarks.size() == 1) {
                                                    goToEdit();
                                                    return;
                                                }
                                                updateSectionChecked(sectionItems.get(position).sectionIndex);
                                                updateAdapter();
                                                if (!previewExpanded)
                                                    updateSelectedInfo();
                                            }

                                        }

                                    }
                                } else {
                                    confirm.photoPaths.add(filePath);
                                    confirm.photoTypes.add("PNG");
                                    confirm.hideCheckBox = true;
                                    confirm.show();
                                }
                            } else {
                                // Removing a photo frees that bookmark's own slot, which need not
                                // be the last one, and the next addition fills that gap first.
                                BookmarkStore.Bookmark entryToRemove =
                                        BookmarkStore.bookmarks.get(ss);
                                // photo is set here: a bookmark only matches when its page equals
                                // sourceType, so page 0 means the gallery branch above ran.
                                if (entryToRemove.page == 0)
                                    photo.selected = false;
                                BookmarkStore.remove(BookmarkStore.bookmarks, entryToRemove);

                                selectionGrid.get(entryToRemove.positionX).set(entryToRemove.positionY, false);
                                if (photoCount == 1 && BookmarkStore.bookmarks.size() == 1) {
                                    goToEdit();
                                    return;
                                }
                                // position also indexes sectionItems, so its sectionIndex names
                                // this photo's header.
                                updateSectionChecked(sectionItems.get(position).sectionIndex);
                                updateAdapter();
                                if (!previewExpanded)
                                    updateSelectedInfo();
                            }
                            break;
                        }
                    }

                }

                @Override
                public void onItemLongClick(BaseQuickAdapter adapter, View view, int position) {
                    super.onItemLongClick(adapter, view, position);

                    int viewType = photoAdapter.getItemViewType(position);
                    if (viewType == 2) {
                        // A long click right after a drag-end toggle only clears the flag; any
                        // other long click opens the zoom viewer.
                        if (longPressed) {
                            longPressed = false;
                        } else {
                            int index = photoAdapter.getData().get(position).data;
                            if (sourceType == 0) {
                                PhotoCache.PhotoItem photo = PhotoCache.items.elementAt(index);
                                long photoId = photo.id;
                                // Makes sure the cached photo has its size and EXIF date before
                                // the viewer opens.
                                if (photo.width == 0 || photo.height == 0) {
                                    photo.loadDimensions();
                                    photo.title = PageRenderer.readExifDate(photo.path);
                                }
                            }

                            // The viewer gets the candidate list, the slot flags, the slot sizes
                            // and the chosen index. The slot flags it returns replace
                            // selectionGrid in onActivityResult.
                            Intent i = new Intent(DiagonalSelectImageActivity.this, ImageZoomViewerActivity.class);
                            i.putExtra("FromSNS", sourceType);
                            i.putExtra("IMG_COUNT", photoCount);
                            i.putExtra("ImageList", photoIndexes);
                            i.putExtra("SelectStatus", selectionGrid);
                            i.putExtra("MinWidHet", photoSizes);
                            i.putExtra("Sel", index);
                            i.putExtra("ALLOW_EXCEPTION", false);
                            startActivityForResult(i, zoomRequestCode);
                        }
                    }
                }
            });
            // When a drag ends, the section at the drag's end position is toggled, and longPressed
            // swallows the long click the same gesture raises.
            ItemDragListener itemDragListener = new ItemDragListener() {
                @Override
                public void onDragStarted(View view, int id, int position) {
                }

                @Override
                public void onDragEnded(View view, int id, int position) {
                    if (photoCount == 1) return;

                    longPressed = true;
                    toggleSelection(DiagonalSelectImageActivity.this, position);
                }
            };

            // Dividers are disabled; the builder carries the drag listener into the list.
            DividerDecoration.DividerBuilder dividerBuilder = new DividerDecoration.DividerBuilder(1);
            dividerBuilder.dividerId = R.drawable.divider;
            dividerBuilder.dividerEnabled = false;
            dividerBuilder.clickListener = itemDragListener;
            recyclerView.addItemDecoration(dividerBuilder.build());

            recyclerView.setAdapter(photoAdapter);

        } else {
            photoAdapter.notifyDataSetChanged();
        }

        if (photoCount > 1) updatePreview();
        // At the bottom of an Instagram list with more than 23 items, raises the load limit to the
        // shown count plus 100 and starts another load unless one is running. Example: 96 shown
        // gives a new limit of 196.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                if (!view.canScrollVertically(1)) {
                    if (sourceType == instagramSource && photoIndexes.size() > 23) {
                        SharedPreferences prefs =
                                getSharedPreferences("fenralix_photo", MODE_PRIVATE);

                        instagramSession = prefs.getString(
                                "account_instagram_session", "");

                        maxInstagramCount = photoIndexes.size() + 100;
                        if (loadingInstagram == false) {
                            new InstagramMediaLoadTask().execute();
                        }
                    }
                }
            }
        });
    }

    /**
     * Selects or clears a whole date section from its header at position. A checked header clears
     * every chosen child; an unchecked one starts SelectImagesTask over the children in order. The
     * children must be the rows right after the header, position + 1 to position + n, which is how
     * rebuildList lays them out.
     */
    public static void toggleSelection(DiagonalSelectImageActivity context, int position) {
        ListItem<Integer> header = context.photoAdapter.getData().get(position);
        // A header with no photos does nothing.
        if (header.children.size() == 0) {
            return;
        }

        if (header.checked) {
            header.checked = false;
            PhotoCache.PhotoItem photo = null;
            for (int i = 1; i <= header.children.size(); i++) {
                ListItem<Integer> item = context.photoAdapter.getData().get(position + i);
                int pIdx = item.data;

                long photoId;

                // photo keeps the value from a gallery child. It is only read when the bookmark's
                // page is 0, which means the current source is the gallery and this pass set it.
                if (context.sourceType == 0) {
                    photo = PhotoCache.items.elementAt(pIdx);
                    photoId = photo.id;
                } else {
                    EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(context.sourceType).entries.elementAt(pIdx);
                    photoId = entry.entryId;
                }

                Long id = photoId;
                int k;
                for (k = 0; k < BookmarkStore.bookmarks.size(); k++) {
                    if (BookmarkStore.bookmarks.get(k).bookId.equals(id) &&
                            BookmarkStore.bookmarks.get(k).page == context.sourceType) {
                        break;
                    }
                }
                // The search leaves k at the list size when nothing matches; -1 then marks the
                // photo as not chosen.
                if (k >= BookmarkStore.bookmarks.size())
                    k = -1;

                if (k >= 0) {
                    BookmarkStore.Bookmark removable = BookmarkStore.bookmarks.get(k);
                    if (removable.page == 0)
                        photo.selected = false;
                    BookmarkStore.remove(BookmarkStore.bookmarks, removable);
                    context.selectionGrid.get(removable.positionX).set(removable.positionY, false);
                    // The grid and the preview or strip are refreshed after each removal, and the
                    // grid once more after the loop.
                    context.updateAdapter();
                    if (!context.previewExpanded)
                        context.updateSelectedInfo();
                    else
                        context.updatePreview();
                }
            }
            context.updateAdapter();
        } else {
            // Adding from a header needs a free slot; with every slot filled it only shows the
            // message.
            if (BookmarkStore.bookmarks.size() == context.photoCount) {
                context.showMessage(context.photoCount + "장의 사진을 선택해 주십시오.");
            } else {
                if (BookmarkStore.bookmarks.size() < context.photoCount && header.children.size() != 0) {
                    context.selectedSection = header;
                    // pendingCount starts at the section's child count. The task reads child
                    // children.size() - pendingCount next, so it begins with the first child.
                    context.pendingCount = context.selectedSection.children.size();
                    context.autoSelect = false;
                    context.new SelectImagesTask().execute();
                }
            }
        }
    }

    /**
     * Renders the frame with the photos chosen so far. Slot i takes the first bookmark whose
     * positionY is i, or null when there is none; positionX is ignored because onCreate builds a
     * single row. The list is rendered as page 0 of the design file named by ProductCatalog and
     * shown in previewImageView.
     */
    public final void updatePreview() {

        ArrayList<PhotoInfo> photos = LayoutHelpers.newList();
        ArrayList<BookmarkStore.Bookmark> sel = LayoutHelpers.newList();
        for (int i = 0; i < photoCount; i++) {
            boolean b = false;
            for (int bi = 0; bi < BookmarkStore.bookmarks.size(); bi++) {
                BookmarkStore.Bookmark e = BookmarkStore.bookmarks.get(bi);
                if (e.positionY == i) {
                    b = true;
                    sel.add(e);
                    break;
                }
            }

            // Empty slots stay as null, so every later photo keeps its slot position.
            if (!b) sel.add(null);
        }

        for (int i = 0; i < sel.size(); i++) {
            if (sel.get(i) == null)
                photos.add(null);
            else {
                BookmarkStore.Bookmark e = sel.get(i);
                PhotoInfo pi = new PhotoInfo();
                // flagged is set on photos confirmed through a warning, and it is passed on as
                // hidden.
                pi.hidden = e.flagged;

                if (e.page == 0) {
                    PhotoCache.PhotoItem photo = PhotoCache.findItem(e.bookId);
                    if (photo.path != null)
                        pi.path = photo.path;
                    pi.timestamp = photo.id;
                    pi.fromSns = false;
                    pi.updateRotationAndSize();

                } else {
                    // A bookmark whose id lies past the end of the session's entries adds nothing
                    // to photos.
                    if (BookmarkStore.sessions.elementAt(e.page).entries.size() <= e.bookId.intValue()) continue;
                    EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(e.page).entries.elementAt(e.bookId.intValue());
                    // Social photos are rendered from the local copy: their source's share folder
                    // joined with the entry's label.
                    String localPath = StoragePaths.snsSharePaths[e.page] + entry.label;
                    if (localPath != null)
                        pi.path = localPath;
                    pi.timestamp = entry.entryId;
                    pi.fromSns = true;
                }

                photos.add(pi);
            }
        }


        String bookJson = ProductCatalog.getFileName(diagonalFrame.size, diagonalFrame.type,
                diagonalFrame.direction, diagonalFrame.option, this);

        Bitmap bitmap = PageRenderer.renderPage(0, DiagonalSelectImageActivity.this, printInfo, photos, bookJson,
                diagonalFrame.size, diagonalFrame.direction);

        // A null or recycled bitmap leaves the previous preview in place.
        if (bitmap != null && !bitmap.isRecycled())
            previewImageView.setImageBitmap(bitmap);
        previewImageView.setAdjustViewBounds(true);
        int padding = AppUtils.dipToPx(DiagonalSelectImageActivity.this, 35.0F);
        previewImageView.setPadding(padding, 0, padding, 0);
    }

    /**
     * Refreshes the strip of chosen photos and the count text that compares the chosen number with
     * photoCount. The strip adapter is built once with a remove handler; each call notifies it
     * and, 300 ms later, scrolls the strip using an item width of 80 dp.
     */
    public final void updateSelectedInfo() {
        final HorizontalListView list = findViewById(R.id.selPhotoListView);
        // Does nothing when the layout has no count view.
        if (findViewById(R.id.txtSelInfo) == null) return;

        if (BookmarkStore.bookmarks == null) return;
        TextView txtCount = findViewById(R.id.txtSelInfo);
        // The count text wraps the chosen count and photoCount in font tags of two colors.
        StringBuilder text = new StringBuilder("<font color='#ffc73c'>");
        TextFormatter.appendSize(BookmarkStore.bookmarks, text, "</font>장 / <font color='#ffffff'>");
        TextFormatter.setText(text, photoCount, "</font>장", txtCount);

        if (faceOptions == null) {
            // Removing a photo from the strip undoes its selection: the bookmark goes, its slot is
            // freed, and a gallery photo loses its selected mark. The grid and the strip are then
            // redrawn.
            View.OnClickListener removeClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BookmarkStore.Bookmark e = (BookmarkStore.Bookmark) v.getTag();
                    BookmarkStore.remove(BookmarkStore.bookmarks, e);
                    selectionGrid.get(e.positionX).set(e.positionY, false);
                    if (e.page == 0) {
                        PhotoCache.PhotoItem photo = PhotoCache.findItem(e.bookId);
                        photo.selected = false;
                        // listPosition is the photo's row in sectionItems as set by rebuildList;
                        // it is used only while that row still shows this photo.
                        int row = photo.orientation;
                        // If any of these tests fails, for example after the list was rebuilt for
                        // another album, the header refresh is skipped.
                        if (sourceType == 0 && row >= 0 && row < sectionItems.size() && sectionItems.get(row).type == 2
                                && sectionItems.get(row).value.intValue() == PhotoCache.items.indexOf(photo)) {
                            updateSectionChecked(sectionItems.get(row).sectionIndex);
                        }
                    } else {
                        Objects.requireNonNull(BookmarkStore.sessions.elementAt(e.page).entries.get(e.bookId.intValue()));
                    }
                    updateAdapter();
                    updateSelectedInfo();
                }
            };

            faceOptions = new FaceCheckConfig(this, removeClick, displayOptions, imageLoader);
            list.setAdapter(faceOptions);
        }

        faceOptions.notifyDataSetChanged();

        // Scrolls after 300 ms, using 80 dp as the width of one strip item.
        Handler hListScroll = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                int itemWidth = AppUtils.dipToPx(DiagonalSelectImageActivity.this, 80.0F);
                ContentValuesHelper.scrollToEnd(BookmarkStore.bookmarks, itemWidth, list);
                return true;
            }
        });
        hListScroll.sendEmptyMessageDelayed(0, 300);
    }

    /**
     * Sets a header's checked flag to whether every photo under it is chosen for the current
     * source. The scan stops at the first child without a bookmark, so num reaches the child count
     * only when all of them are chosen; a header with no children counts as checked. Example: with
     * 4 children and the third not chosen, the scan stops at num 2 and the flag becomes false.
     */
    public final void updateSectionChecked(int sectionIndex) {
        ListItem<Integer> section = sectionItems.get(sectionIndex);
        int num;
        for (num = 0; num < section.children.size(); num++) {
            ListItem<Integer> item = sectionItems.get(section.children.get(num));
            int pIdx = item.data;
            Long photoId = sourceType == 0 ? PhotoCache.items.elementAt(pIdx).id
                    : BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(pIdx).entryId;

            int k;
            for (k = 0; k < BookmarkStore.bookmarks.size(); k++) {
                if (BookmarkStore.bookmarks.get(k).bookId.equals(photoId) &&
                        BookmarkStore.bookmarks.get(k).page == sourceType) {
                    break;
                }
            }
            if (k >= BookmarkStore.bookmarks.size())
                k = -1;

            if (k < 0) {
                break;
            }
        }

        section.checked = num == section.children.size();
    }

    /**
     * Adds candidates from index onward, one at a time, until the candidates run out or every slot
     * is full. Each photo that passes every check is added and the method recurses for the next
     * index; the first photo that fails opens a PhotoWarningDialog, and the walk resumes when the
     * dialog closes. When autoSelect is true, a single pass instead adds every passing photo
     * without asking.
     */
    public final void selectSequentially(int index) {
        currentIndex = index;
        // Past the last candidate, or with every slot filled, only the refresh at the bottom runs.
        if (currentIndex < itemCount && BookmarkStore.bookmarks.size() < photoCount) {

            if (autoSelect) {
                // The bulk pass recounts the candidates and starts again from 0, not from index.
                // The contains check passes over photos that are already chosen.
                itemCount = sourceType != 0 ? BookmarkStore.sessions.elementAt(sourceType).count :
                        (selectedGalleryId < 0 ? PhotoCache.items.size() : PhotoCache.countItemsInAlbum(selectedGalleryId));

                for (int i = 0; i < itemCount && BookmarkStore.bookmarks.size() < photoCount; i++) {
                    BookmarkStore.Bookmark e = new BookmarkStore.Bookmark();

                    PhotoCache.PhotoItem photo = null;

                    int photoWidth;
                    int photoHeight;
                    String ext;
                    long fileSize;

                    if (sourceType == 0) {
                        // Sizes are taken as stored, without loading missing ones. A photo never
                        // measured has sides of 0, so it cannot meet a positive slot size.
                        photo = PhotoCache.items.elementAt(photoIndexes.get(i));
                        photoWidth = photo.width;
                        photoHeight = photo.height;
                        e.page = 0;
                        e.bookId = photo.id;
                        ext = photo.extension;
                        fileSize = photo.size;

                    } else {
                        EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(sourceType).entries.get(i);
                        photoWidth = entry.width;
                        photoHeight = entry.height;
                        e.page = sourceType;
                        e.bookId = entry.entryId;
                        ext = entry.imageUrl;
                        fileSize = 30 * 1024 * 1024;
                    }

                    // Only row 0 is searched here; if no slot were free, j would fall back to 0.
                    int j = 0;
                    for (; j < photoCount; j++) {
                        if (!selectionGrid.get(0).get(j))
                            break;
                    }
                    if (j >= photoCount)
                        j = 0;
                    int positionInPage = j;

                    int reqw = photoSizes.get(0).get(positionInPage).width;
                    int reqh = photoSizes.get(0).get(positionInPage).height;

                    if (!BookmarkStore.contains(BookmarkStore.bookmarks, e)) {
                        // turn the photo to the slot's orientation before comparing the sizes
                        if ((photoWidth <= photoHeight || reqw >= reqh)
                                && (photoWidth >= photoHeight || reqw <= reqh)) {
                            int temp = photoWidth;
                            photoWidth = photoHeight;
                            photoHeight = temp;
                        }

                        // Example: a 4000 x 3000 photo and a 1800 x 1200 slot are both landscape,
                        // so the sides are exchanged, and the test reads 4000 >= 1800 and 3000 >=
                        // 1200, so the photo is added. Photos that are too small or break a limit
                        // are passed over without a dialog, unlike on the one-at-a-time path.
                        if (photoHeight >= reqw
                                && photoWidth >= reqh
                                && (ext.toLowerCase().equals("jpg")
                                || ext.toLowerCase().equals("jpeg")
                                || ext.toLowerCase().equals("png")
                                || ext.toLowerCase().equals("heic")
                                || ext.toLowerCase().equals("heif"))
                                && photoHeight <= 13000
                                && photoWidth <= 13000
                                && fileSize <= 30 * 1024 * 1024) {
                            e.positionX = 0;
                            e.positionY = positionInPage;
                            BookmarkStore.bookmarks.add(e);
                            selectionGrid.get(0).set(positionInPage, true);

                            if (sourceType == 0) photo.selected = true;
                        }
                    }
                    // Updates the header of candidate i whether or not it was added.
                    updateSectionChecked(sectionItems.get(findSectionIndex(i)).sectionIndex);
                }
                updateAdapter();
                updateSelectedInfo();

                updateAdapter();
                if (previewExpanded) updatePreview();
                else updateSelectedInfo();

                // autoSelect is reset so the next run asks again.
                autoSelect = false;
                return;
            }
            BookmarkStore.Bookmark e = new BookmarkStore.Bookmark();

            PhotoCache.PhotoItem photo = null;

            int photoWidth;
            int photoHeight;
            String ext;
            String filePath;
            long fileSize;

            if (sourceType == 0) {
                // This path loads missing sizes first, unlike the bulk pass.
                photo = PhotoCache.items.elementAt(photoIndexes.get(currentIndex));
                e.bookId = photo.id;
                e.page = 0;
                if (photo.width == 0 || photo.height == 0) {
                    photo.loadDimensions();
                    photo.title = PageRenderer.readExifDate(photo.path);
                }
                photoWidth = photo.width;
                photoHeight = photo.height;

                ext = photo.extension;
                filePath = photo.path;
                fileSize = photo.size;
            } else {
                EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(sourceType).entries.get(currentIndex);
                e.bookId = entry.entryId;
                e.page = sourceType;
                photoWidth = entry.width;
                photoHeight = entry.height;
                ext = entry.imageUrl;
                // For social entries, filePath is the local copy, which the warning dialog shows.
                filePath = StoragePaths.snsSharePaths[e.page] + entry.label;
                fileSize = 30 * 1024 * 1024;
            }

            // Finds the first free slot in row-major order, staying at 0, 0 when none is free.
            int pageRow = 0;
            int positionInPage = 0;
            boolean setBreak = false;
            for (int i = 0; i < selectionGrid.size(); i++) {
                for (int j = 0; j < selectionGrid.get(i).size(); j++) {
                    if (!selectionGrid.get(i).get(j)) {
                        pageRow = i;
                        positionInPage = j;
                        setBreak = true;
                        break;
                    }
                }
                if (setBreak)
                    break;
            }

            int reqw = photoSizes.get(pageRow).get(positionInPage).width;
            int reqh = photoSizes.get(pageRow).get(positionInPage).height;

            PhotoWarningDialog confirm = new PhotoWarningDialog(this);
            confirm.remote = e.page != 0;

            if (!BookmarkStore.contains(BookmarkStore.bookmarks, e)) {
                // As on the tap path, only a photo turned by its EXIF rotation has its sides
                // exchanged before it is compared with the slot size.
                int rotationAngle = photo != null ? AppUtils.getExifRotation(photo.path) : 0;
                if ((90 == rotationAngle || 270 == rotationAngle) && photoWidth > photoHeight) {
                    int temp = photoHeight;
                    photoHeight = photoWidth;
                    photoWidth = temp;
                }

                // The checks run in a different order from the tap path: unsupported format gives
                // PNG, too small gives LOW, a side over 13000 gives HIGH, and a file over 30 MB
                // gives SIZE. Example: a 15000 x 10000 jpg for a 2400 x 1800 slot passes the size
                // test and gets HIGH.
                if (!(ext.toLowerCase()
                        .equals("jpg")
                        || ext.toLowerCase()
                        .equals("jpeg")
                        || ext.toLowerCase()
                        .equals("png")
                        || ext.toLowerCase()
                        .equals("heic")
                        || ext.toLowerCase()
                        .equals("heif"))) {

                    confirm.photoPaths.add(filePath);
                    confirm.photoTypes.add("PNG");
                } else {
                    if (photoWidth < reqw
                            || photoHeight < reqh) {
                        confirm.photoPaths.add(filePath);
                        confirm.photoTypes.add("LOW");
                    } else {
                        if (photoWidth > 13000
                                || photoHeight > 13000) {

                            confirm.photoPaths.add(filePath);
                            confirm.photoTypes.add("HIGH");
                        } else {
                            if (fileSize > 30 * 1024 * 1024) {
                                confirm.photoPaths.add(filePath);
                                confirm.photoTypes.add("SIZE");
                            } else {
                                if (e.page == 0) photo.selected = true;
                                // Like the other paths, the bookmark takes the first free slot,
                                // which is then marked in selectionGrid.
                                e.positionX = pageRow;
                                e.positionY = positionInPage;
                                BookmarkStore.bookmarks.add(e);
                                selectionGrid.get(pageRow).set(positionInPage, true);

                                // Updates this candidate's header before moving on.
                                updateSectionChecked(sectionItems.get(findSectionIndex(currentIndex)).sectionIndex);

                                // After an accepted photo the walk moves to the next candidate,
                                // ending with one refresh when the candidates run out or the slots
                                // fill. Each accepted photo adds one level of recursion, so a run
                                // of n accepted photos nests n calls.
                                currentIndex++;
                                if (currentIndex >= itemCount || BookmarkStore.bookmarks.size() >= photoCount) {
                                    autoSelect = false;
                                    updateAdapter();
                                    if (previewExpanded) updatePreview();
                                    else updateSelectedInfo();
                                    return;
                                }
                                selectSequentially(currentIndex);
                            }

                        }
                    }
                }
            } else {
                // A photo that is already chosen is skipped. The walk goes on to the next
                // candidate and updates the skipped photo's header.
                currentIndex++;
                if (currentIndex >= itemCount || BookmarkStore.bookmarks.size() >= photoCount) {
                    autoSelect = false;
                    updateAdapter();
                    if (previewExpanded) updatePreview();
                    else updateSelectedInfo();
                    return;
                }
                updateSectionChecked(sectionItems.get(findSectionIndex(currentIndex - 1)).sectionIndex);
                selectSequentially(currentIndex);
            }
            // Only a failed check gets here with a path in the dialog. After an accepted or
            // skipped photo, the recursive call has already done the rest.
            if (confirm.photoPaths.size() > 0) {
                confirm.show();
                confirm.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        PhotoWarningDialog conf = (PhotoWarningDialog) dialog;
                        // Cancel stops the walk where it is, and nothing is refreshed.
                        if (conf.cancelled)
                            return;
                        // The warned photo itself is not added: closing the dialog only moves past
                        // it. applyToAll switches the following call to the bulk pass.
                        updateSectionChecked(sectionItems.get(findSectionIndex(currentIndex)).sectionIndex);
                        currentIndex++;
                        if (conf.applyToAll)
                            autoSelect = true;
                        else
                            autoSelect = false;
                        if (currentIndex < itemCount && BookmarkStore.bookmarks.size() < photoCount) {
                            selectSequentially(currentIndex);
                            return;
                        }
                        autoSelect = false;
                        updateAdapter();
                        if (previewExpanded) updatePreview();
                        else updateSelectedInfo();
                    }
                });
            }
            return;
        }

        updateAdapter();
        if (previewExpanded) updatePreview();
        else updateSelectedInfo();
    }

    /**
     * The zoom viewer returns its slot flags, which replace selectionGrid. A login screen that
     * returns OK switches the grid to that source's entries. Results that are not OK are ignored.
     */
    @Override
    public void onActivityResult(int req, int result, Intent data) {
        if (result == RESULT_OK) {
            if (req == zoomRequestCode) {
                // In a one-photo frame, a pick made in the viewer opens the editor right away.
                if (photoCount == 1 && BookmarkStore.bookmarks.size() == 1) {
                    goToEdit();
                    return;
                }

                // Only the slot flags come back in the intent; the bookmarks are read from
                // BookmarkStore.
                selectionGrid = (ArrayList<ArrayList<Boolean>>) data.getSerializableExtra("SelectStatus");
                updateAdapter();
                if (!previewExpanded)
                    updateSelectedInfo();
            } else {
                // Each login branch repeats the source switch its button does in onClick. A
                // request code not listed here returns without rebuilding.
                if (req == kakaoLoginRequest) {
                    sourceType = kakaoSource;
                    titleText.setText("카카오스토리");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);
                    photoIndexes.clear();
                    for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++) photoIndexes.add(i);
                } else if (req == googleLoginRequest) {
                    sourceType = googleSource;
                    titleText.setText("구글드라이브");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);
                    photoIndexes.clear();
                    for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++) photoIndexes.add(i);
                } else if (req == facebookLoginRequest) {
                    sourceType = facebookSource;
                    titleText.setText("페이스북");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);
                    photoIndexes.clear();
                    for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++) photoIndexes.add(i);
                } else if (req == instagramLoginRequest) {
                    sourceType = instagramSource;
                    titleText.setText("인스타그램");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);
                    photoIndexes.clear();
                    for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++) photoIndexes.add(i);
                } else {
                    return;
                }
                // Rebuilt with sort 0, which gives a flat list in entry order for social sources.
                rebuildList(0);
            }
        }
    }

    /**
     * Asks before leaving. On yes it returns to design selection for the same frame size and
     * clears the static bookmark list, so the next visit starts with nothing chosen.
     */
    @Override
    public void onBackPressed() {
        Dialog cfm = new LabeledConfirmDialog(this, "편집을 취소하고\n디자인 선택으로 이동하시겠습니까?", "예", "아니오");
        cfm.show();
        cfm.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                LabeledConfirmDialog dlg = (LabeledConfirmDialog) arg0;
                if (dlg.confirmed) {
                    Intent i = new Intent(DiagonalSelectImageActivity.this, DiagonalFrameDesignSelectActivity.class);
                    i.putExtra("size", diagonalFrame.size);
                    startActivity(i);
                    finish();
                    overridePendingTransition(0, 0);
                    BookmarkStore.bookmarks.clear();
                }

            }
        });
    }



    /**
     * Reads the order, builds one row of photoCount free slots with their required sizes, wires
     * the views, and starts waiting for the gallery to finish loading. The grid is first filled by
     * widthCheckHandler, once the gallery is loaded and the layout measured.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_gallery);


        // The caller must pass the order as the DiagonalFrame extra; its photoCount fixes the
        // number of slots.
        diagonalFrame = (DiagonalOrder) getIntent().getSerializableExtra("DiagonalFrame");
        photoCount = diagonalFrame.photoCount;

        ArrayList<Boolean> b2 = new ArrayList<>();
        ArrayList<ImageSize> sz = new ArrayList<>();
        // Every pass computes the same size, since nothing in the loop body depends on k, so every
        // slot gets the same requirement.
        for (int k = 0; k < photoCount; k++) {
            b2.add(false);

            // The option whose bookSize equals the frame size supplies sizeInfo. If none matches,
            // size stays empty and the substring below throws.
            ArrayList<ProductOption> options = ProductCatalog.loadProductOptions(this, false);
            String size = "";
            for (int i = 0; i < options.size(); i++) {
                if (options.get(i).bookSize.equals(diagonalFrame.size))
                    size = options.get(i).sizeInfo;
            }

            // The last three characters are dropped and the rest is split on x: the first number
            // becomes h and the second w.
            String nums[] = size.substring(0, size.length() - 3).split("x");
            float h = Float.parseFloat(nums[0]);
            float w = Float.parseFloat(nums[1]);
            // Turns the two sides to the frame's direction. For width, h ends up as the larger or
            // equal side; for any other direction, as the smaller or equal one.
            if (diagonalFrame.direction.equals("width") ? !(h > w) : h > w) {
                float temp = h;
                h = w;
                w = temp;
            }
            StringBuilder sizeBuilder = new StringBuilder();
            MeasureFormatter.appendWithSeparator(h, 25.4, sizeBuilder, "x");
            String sizeText = MeasureFormatter.toSizeString(w, 25.4, sizeBuilder);

            int pgWid;
            int pgHet;
            // Width frames use the first frame's width and height as they are; other directions
            // exchange them.
            if (diagonalFrame.direction.equals("width")) {
                pgWid = PageRenderer.computeScaledWidth(150, printInfo.pageWidth(diagonalFrame.direction),
                        printInfo.pageHeight(diagonalFrame.direction), sizeText, printInfo.frames.get(0).width, sizeText);
                pgHet = PageRenderer.computeScaledHeight(150, printInfo.pageWidth(diagonalFrame.direction),
                        printInfo.pageHeight(diagonalFrame.direction), sizeText, printInfo.frames.get(0).height, sizeText);
            } else {
                pgWid = PageRenderer.computeScaledWidth(150, printInfo.pageWidth(diagonalFrame.direction),
                        printInfo.pageHeight(diagonalFrame.direction), sizeText, printInfo.frames.get(0).height, sizeText);
                pgHet = PageRenderer.computeScaledHeight(150, printInfo.pageWidth(diagonalFrame.direction),
                        printInfo.pageHeight(diagonalFrame.direction), sizeText, printInfo.frames.get(0).width, sizeText);
            }

            ImageSize is = new ImageSize();
            is.width = pgWid;
            is.height = pgHet;

            sz.add(is);
        }

        // selectionGrid and photoSizes each get one row, so index [0][k] in both refers to slot k.
        selectionGrid.add(b2);
        photoSizes.add(sz);

        titleText = findViewById(R.id.txtDetailTitle);
        titleText.setOnClickListener(this);
        findViewById(R.id.txtLeftPageTitle).setVisibility(View.INVISIBLE);
        findViewById(R.id.txtRightPageTitle).setVisibility(View.INVISIBLE);
        findViewById(R.id.btnGoPrevPage).setVisibility(View.INVISIBLE);
        findViewById(R.id.btnGoNextPage).setVisibility(View.INVISIBLE);
        galleryListLayout = findViewById(R.id.layoutList);
        loadingLayout = findViewById(R.id.layoutLoading);
        RelativeLayout newLoadingLayout = findViewById(R.id.layoutNewLoading);
        snsBottomLayout = findViewById(R.id.layoutSNSBottom);
        bottomLayout = findViewById(R.id.layoutBottom);
        LinearLayout layoutSelPhoto = findViewById(R.id.selPhotoList);
        ScrollView scrollGallery = findViewById(R.id.GalleryList);
        GridView gridView = findViewById(R.id.ImageGrid);
        subPhoneLayout = findViewById(R.id.layoutSubPhone);
        recyclerView = findViewById(R.id.recyclerView);
        imageLayout = findViewById(R.id.layoutImage);
        imageLayout.setVisibility(View.GONE);
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        findViewById(R.id.btnAllRemoveSelected).setOnClickListener(this);
        findViewById(R.id.btnAllSelect).setOnClickListener(this);
        findViewById(R.id.txtSortType).setOnClickListener(this);
        findViewById(R.id.btnSNSPhone).setOnClickListener(this);
        findViewById(R.id.btnSNSKakao).setOnClickListener(this);
        findViewById(R.id.btnSNSGoogle).setOnClickListener(this);
        findViewById(R.id.btnSNSFacebook).setOnClickListener(this);
        findViewById(R.id.btnSNSInstagram).setOnClickListener(this);
        previewLayout = findViewById(R.id.layoutPreview);
        previewLayout.setVisibility(View.GONE);
        upDownButton = findViewById(R.id.btnUpDownPreview);
        upDownButton.setVisibility(View.GONE);
        upDownButton.setOnClickListener(this);

        // A one-photo frame has no Next button, since its first pick opens the editor. Larger
        // frames hide the gallery panels and show the preview image instead.
        if (photoCount <= 1)
            findViewById(R.id.btnNext).setVisibility(View.GONE);
        else {
            findViewById(R.id.gallery).setVisibility(View.GONE);
            findViewById(R.id.layoutLeftPanel).setVisibility(View.GONE);
            findViewById(R.id.layoutRightPanel).setVisibility(View.GONE);
            previewImageView = findViewById(R.id.imgView);
            previewImageView.setVisibility(View.VISIBLE);
        }

        updateAdapter();
        updateSelectedInfo();
        if (photoCount > 1)
            updatePreview();

        // The grid stays under the loading cover until galleryWaitHandler, started below, sees the
        // gallery loaded.
        snsBottomLayout.setVisibility(View.GONE);
        subPhoneLayout.setVisibility(View.GONE);
        imageLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.btnAllSelect).setVisibility(View.GONE);
        galleryWaitHandler.sendEmptyMessageDelayed(0, 50);
        try {
            Vector<EntryList.ListEntry> session = BookmarkStore.sessions.elementAt(instagramSource).entries;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first onResume follows onCreate, whose handlers already load the photos. Later ones
        // reload, and rebuild the album list only when loadNewPhotos returns true.
        if (!resumed) {
            if (loadNewPhotos())
                loadGalleryList();

        } else resumed = false;
    }

    /**
     * Rebuilds the album menu: row 0 for all photos, then one row per PhotoCache album. Tapping a
     * row or its thumbnail filters photoIndexes to that album, switches to the gallery source and
     * rebuilds the grid in the current sort. During the build, one matching row is clicked to fill
     * the grid.
     */
    public final void loadGalleryList() {
        galleryListLayout.removeAllViews();

        int albumCount = PhotoCache.albums.size();

        LayoutInflater inflater = LayoutInflater.from(this);
        // There are albumCount + 1 rows: i == 0 is all photos, and each i >= 1 shows
        // albums.elementAt(i - 1).
        for (int i = 0; i < albumCount + 1; i++) {
            int galleryId;
            View convertView = inflater.inflate(R.layout.selgallery_item, null);
            if (i == 0) {
                TextView txtGalleryName = convertView.findViewById(R.id.txtGalleryName);
                txtGalleryName.setText("모든 사진");
                TextView txtTotalCount = convertView.findViewById(R.id.txtTotalCount);
                CountTextFormatter.setCount(PhotoCache.items, new StringBuilder(), "장", txtTotalCount);

                // The all-photos row borrows the first album's first photo as its thumbnail. Load
                // errors and out-of-memory errors are swallowed, so one bad thumbnail does not
                // stop the menu from being built.
                if (PhotoCache.albums.size() > 0) {
                    PhotoCache.PhotoAlbum gallery = PhotoCache.albums.elementAt(0);
                    try {
                        String photoPath = "file://" + PhotoCache.findItem(gallery.firstItemId).path;
                        imageLoader.displayImage(photoPath, (ImageView) convertView.findViewById(R.id.imgGalleryPhoto),
                                displayOptions, null);
                    } catch (Exception ex) {
                    } catch (OutOfMemoryError ex) {
                        ex.printStackTrace();
                    }
                }
                // -1 marks all photos; the click handlers test for a negative id.
                galleryId = -1;
            } else {
                PhotoCache.PhotoAlbum gallery = PhotoCache.albums.elementAt(i - 1);
                galleryId = gallery.albumId;
                TextView txtGalleryName = convertView.findViewById(R.id.txtGalleryName);
                txtGalleryName.setText(gallery.bucketName);
                TextView txtTotalCount = convertView.findViewById(R.id.txtTotalCount);
                TextFormatter.setText(new StringBuilder(), gallery.itemCount, "장", txtTotalCount);
                try {
                    String photoPath = "file://" + PhotoCache.findItem(gallery.firstItemId).path;
                    imageLoader.displayImage(photoPath, (ImageView) convertView.findViewById(R.id.imgGalleryPhoto),
                            displayOptions, null);
                } catch (Exception ex) {
                } catch (OutOfMemoryError ex) {
                    ex.printStackTrace();
                }
            }

            // The click handler reads the gallery id back from this tag.
            convertView.setTag(Integer.valueOf(galleryId));
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedGalleryId = (Integer) view.getTag();
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
                    snsBottomLayout.setVisibility(View.GONE);
                    if (selectedGalleryId >= 0) {
                        selectedGallery = PhotoCache.findAlbum(selectedGalleryId);
                        // An album that is no longer found leaves the current grid unchanged.
                        if (selectedGallery == null) return;
                        titleText.setText(selectedGallery.bucketName);
                    } else
                        titleText.setText("모든 사진");

                    photoIndexes.clear();
                    int itemSize = PhotoCache.items.size();
                    for (int k = 0; k < itemSize; k++) {
                        PhotoCache.PhotoItem photo = PhotoCache.items.elementAt(k);
                        // Keeps the PhotoCache index of each photo in the album, or of every photo
                        // for all photos; rebuildList then sorts and groups them.
                        if (selectedGalleryId < 0 || photo.albumId == selectedGalleryId) {
                            photoIndexes.add(k);
                        }
                    }
                    snsMenuOpen = false;
                    sourceType = 0;
                    recyclerView.scrollToPosition(0);
                    rebuildList(sortType);
                }
            });

            // The thumbnail's tag must hold the same Integer id, because its handler casts
            // view.getTag().
            MiscUtils.tagAndFindView(galleryId, convertView.findViewById(R.id.imgGalleryPhoto),
                    convertView, R.id.imgGalleryPhoto)
                    .setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedGalleryId = (Integer) view.getTag();
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.VISIBLE);
                    snsBottomLayout.setVisibility(View.GONE);
                    if (selectedGalleryId >= 0) {
                        selectedGallery = PhotoCache.findAlbum(selectedGalleryId);
                        if (selectedGallery == null) return;
                        titleText.setText(selectedGallery.bucketName);
                    } else
                        titleText.setText("모든 사진");

                    photoIndexes.clear();
                    int itemSize = PhotoCache.items.size();
                    for (int k = 0; k < itemSize; k++) {
                        PhotoCache.PhotoItem photo = PhotoCache.items.elementAt(k);
                        if (selectedGalleryId < 0 || photo.albumId == selectedGalleryId) {
                            photoIndexes.add(k);
                        }
                    }
                    snsMenuOpen = false;
                    sourceType = 0;
                    recyclerView.scrollToPosition(0);
                    rebuildList(sortType);
                }
            });

            // On the first build, or while all photos are selected, row 0 is clicked; otherwise
            // the row of the current album is clicked, which keeps that album after a reload.
            if ((firstLoad || selectedGalleryId < 0) && i == 0) {
                convertView.callOnClick();
                firstLoad = false;
            } else if (galleryId == selectedGalleryId) {
                convertView.callOnClick();
            }
            // No splitter under the last row.
            if (i == albumCount) {
                convertView.findViewById(R.id.layoutSplitter).setVisibility(View.GONE);
            }

            galleryListLayout.addView(convertView,
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Turns photoIndexes into sectionItems. For the gallery it sorts the photos and starts a new
     * header each time the date string changes; other sources get one flat photo row per entry. It
     * then refreshes the grid and shows either the preview or the chosen-photo strip.
     */
    public final void rebuildList(int sort) {
        sectionItems.clear();
        if (sourceType == 0) {
            // 0 sorts by date taken, newest first, and 1 oldest first; 2 and 3 do the same using
            // the date string.
            if (sort == 0) {
                Collections.sort(photoIndexes, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer a, Integer b) {
                        return PhotoCache.items.elementAt(b).dateTaken.compareTo(PhotoCache.items.elementAt(a).dateTaken);
                    }
                });
            } else if (sort == 1) {
                Collections.sort(photoIndexes, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer a, Integer b) {
                        return PhotoCache.items.elementAt(a).dateTaken.compareTo(PhotoCache.items.elementAt(b).dateTaken);
                    }
                });
            } else if (sort == 2) {
                Collections.sort(photoIndexes, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer a, Integer b) {
                        return PhotoCache.items.elementAt(b).date.compareTo(PhotoCache.items.elementAt(a).date);
                    }
                });
            } else {
                Collections.sort(photoIndexes, new Comparator<Integer>() {
                    @Override
                    public int compare(Integer a, Integer b) {
                        return PhotoCache.items.elementAt(a).date.compareTo(PhotoCache.items.elementAt(b).date);
                    }
                });
            }
            ListItem<Integer> currentSection = null;
            int currentSectionIndex = -1;
            String sectionTitle = "";
            String prevDtTm = "-1";
            int prevYear = 0;

            for (int i = 0; i < photoIndexes.size(); i++) {
                Boolean available = PhotoCache.items.elementAt(photoIndexes.get(i)).checked;
                // Photos whose checked flag is false are left out of the sections entirely, so
                // they have no row.
                if (available != null && !available) continue;
                String dtTm = PhotoCache.items.elementAt(photoIndexes.get(i)).date;
                // A new header starts only when the date string differs from the previous photo's,
                // so sections follow the sorted order; equal dates separated by other photos get
                // two headers.
                if (!prevDtTm.equals(dtTm)) {
                    // An empty date or 1970.1.1 counts as no date taken.
                    if (dtTm.equals("") || dtTm.equals("1970.1.1")) {
                        sectionTitle = "촬영일 없음";
                    } else {
                        int sepYear;
                        int sepMonth;
                        int sepDay;
                        // The date is split on '.' and then on '-'. If neither gives three parts,
                        // it is read from fixed positions 0-4, 5-7 and 8-10.
                        String[] dateSep = dtTm.split("\\.");
                        if (dateSep.length < 3)
                            dateSep = dtTm.split("-");

                        if (dateSep.length < 3) {
                            sepYear = Integer.valueOf(dtTm.substring(0, 4));
                            sepMonth = Integer.valueOf(dtTm.substring(5, 7));
                            sepDay = Integer.valueOf(dtTm.substring(8, 10));
                        } else {
                            sepYear = Integer.valueOf(dateSep[0]);
                            sepMonth = Integer.valueOf(dateSep[1]);
                            sepDay = Integer.valueOf(dateSep[2]);
                        }

                        String dayOfWeek = WeekdaysAndRows.appendWeekday(sepYear, sepMonth, sepDay,
                                new StringBuilder(), "요일");

                        // The year is shown only when it differs from the last dated header, so
                        // later sections in the same year show month, day and weekday alone.
                        if (prevYear == sepYear)
                            sectionTitle = String.format("%d월 %d일 %s", sepMonth, sepDay, dayOfWeek);
                        else
                            sectionTitle = String.format("%d년 %d월 %d일 %s", sepYear, sepMonth, sepDay, dayOfWeek);

                        prevYear = sepYear;
                    }
                    // Today and yesterday replace the formatted title.
                    if (dtTm.equals(PageRenderer.getCurrentDate()))
                        sectionTitle = "오늘";
                    else if (dtTm.equals(PageRenderer.getYesterdayDate()))
                        sectionTitle = "어제";

                    // Before a new header is added, the previous one gets its checked state from
                    // its finished children list.
                    if (currentSectionIndex != -1)
                        updateSectionChecked(currentSectionIndex);

                    // Header rows are ListItem(0, 1, title). Photo rows carry the PhotoCache
                    // index, type 2, the title and the header's row index.
                    currentSection = new ListItem<>(0, 1, sectionTitle);
                    sectionItems.add(currentSection);
                    currentSectionIndex = sectionItems.size() - 1;
                    prevDtTm = dtTm;
                }
                sectionItems.add(new ListItem<>(photoIndexes.get(i), 2, sectionTitle, currentSectionIndex));
                // The row index is kept in the photo's orientation field; the strip's remove
                // handler compares it with sectionItems to find this row.
                PhotoCache.items.elementAt(photoIndexes.get(i)).orientation = sectionItems.size() - 1;
                if (sectionTitle != null) {
                    // Registers the new row with the current header's children. sectionTitle is
                    // never null here, so this runs for every photo.
                    BundleUtils.addLastIndex(sectionItems, 1, currentSection.children);
                }
            }
        } else {
            // Social sources have no headers or date groups.
            for (int i = 0; i < photoIndexes.size(); i++) {
                sectionItems.add(new ListItem<>(photoIndexes.get(i), 2, ""));
            }
        }

        updateAdapter();
        // The toggle button shows up or down to match previewExpanded.
        if (previewExpanded) {
            previewLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.GONE);
            upDownButton.setBackgroundResource(R.drawable.btn_up);
            upDownButton.setVisibility(View.VISIBLE);
        } else {
            previewLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.VISIBLE);
            upDownButton.setBackgroundResource(R.drawable.btn_down);
            upDownButton.setVisibility(View.VISIBLE);
            updateSelectedInfo();
        }
        // A one-photo frame shows neither the preview nor the strip nor the toggle.
        if (photoCount == 1) {
            previewLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
            upDownButton.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the toolbar and source buttons. The cases that break instead of returning, clearing
     * all and collapsing the preview, go on to updateSelectedInfo at the end.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txtSortType: {
                AlertDialog.Builder builder;
                builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
                builder.setTitle("정렬방식선택");

                builder.setItems(sortNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The chosen row index becomes the sort type for later rebuilds.
                        sortType = i;
                        rebuildList(i);
                    }
                });

                builder.create().show();
                return;
            }
            case R.id.btnSNSPhone:
            case R.id.txtDetailTitle: {
                // A second press closes the menu. The gallery source reloads the album list, which
                // clicks the current album again; a social source re-runs its own button.
                if (snsMenuOpen == true) {
                    snsMenuOpen = false;

                    if (sourceType == 0) {
                        loadGalleryList();
                        return;
                    }
                    int viewId;
                    if (sourceType == kakaoSource) viewId = R.id.btnSNSKakao;
                    else if (sourceType == googleSource) viewId = R.id.btnSNSGoogle;
                    else if (sourceType == facebookSource) viewId = R.id.btnSNSFacebook;
                    else if (sourceType == instagramSource) viewId = R.id.btnSNSInstagram;
                    else return;
                    onClick(findViewById(viewId));
                    return;
                }
                // Opening the menu hides the grid and the preview and shows the source buttons.
                subPhoneLayout.setVisibility(View.VISIBLE);
                titleText.setText("모든 사진");
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_up);
                upDownButton.setVisibility(View.GONE);
                previewLayout.setVisibility(View.GONE);
                imageLayout.setVisibility(View.GONE);
                snsBottomLayout.setVisibility(View.VISIBLE);
                snsMenuOpen = true;
                return;
            }
            case R.id.btnAllSelect:
                // Select-all walks every candidate of the current source from the first, with one
                // dialog at a time unless the user chooses apply-to-all.
                int maxCount = sourceType != 0 ? BookmarkStore.sessions.elementAt(sourceType).count :
                        (selectedGalleryId < 0 ? PhotoCache.items.size() : PhotoCache.countItemsInAlbum(selectedGalleryId));
                itemCount = maxCount;
                autoSelect = false;
                selectSequentially(0);
                return;
            case R.id.btnAllRemoveSelected: {
                // Clears the selected mark on gallery photos before the bookmarks go. Only row 0
                // of selectionGrid is reset, matching the single row built in onCreate.
                for (BookmarkStore.Bookmark e : BookmarkStore.bookmarks) {
                    if (e.page == 0) {
                        PhotoCache.PhotoItem photoToCheck = PhotoCache.findItem(e.bookId);
                        photoToCheck.selected = false;
                    } else {
                        Objects.requireNonNull(BookmarkStore.sessions.elementAt(e.page).entries.elementAt(e.bookId.intValue()));
                    }
                }
                for (int i = 0; i < photoCount; i++)
                    selectionGrid.get(0).set(i, false);


                for (int i = 0; i < sectionItems.size(); i++) {
                    if (sectionItems.get(i).checked) {
                        sectionItems.get(i).checked = false;
                    }
                }
                autoSelect = false;
                BookmarkStore.bookmarks.clear();
                updateAdapter();
                break;
            }
            case R.id.btnUpDownPreview: {
                // Collapsing shows the strip, which the break below refreshes; expanding renders
                // the preview.
                if (previewExpanded) {
                    previewLayout.setVisibility(View.GONE);
                    bottomLayout.setVisibility(View.VISIBLE);
                    upDownButton.setBackgroundResource(R.drawable.btn_down);
                    previewExpanded = false;
                    break;
                }
                previewLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.GONE);
                upDownButton.setBackgroundResource(R.drawable.btn_up);
                previewExpanded = true;
                updatePreview();
                return;
            }
            case R.id.btnBack:
                onBackPressed();
                return;
            case R.id.btnNext: {
                // The editor needs exactly photoCount photos.
                if (BookmarkStore.bookmarks.size() != photoCount) {
                    String msg = photoCount + "장을 선택해 주십시오.";
                    new ConfirmDialog(DiagonalSelectImageActivity.this, msg).show();
                    return;
                }
                goToEdit();
                return;
            }
            case R.id.btnSNSKakao: {
                snsMenuOpen = false;
                // With a count of 0 the login screen opens, and onActivityResult then shows that
                // source's entries.
                if (BookmarkStore.sessions.elementAt(1).count == 0) {
                    Intent loginIntent = new Intent(DiagonalSelectImageActivity.this, NewKaKaoLoginActivity.class);
                    startActivityForResult(loginIntent, kakaoLoginRequest);
                    overridePendingTransition(0, 0);
                    return;
                }
                sourceType = kakaoSource;
                titleText.setText("카카오스토리");
                ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                imageLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.txtSortType).setVisibility(View.GONE);
                subPhoneLayout.setVisibility(View.GONE);
                snsBottomLayout.setVisibility(View.GONE);
                photoIndexes.clear();
                for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++) photoIndexes.add(i);
                rebuildList(0);
                return;
            }
            case R.id.btnSNSGoogle: {
                snsMenuOpen = false;
                if (BookmarkStore.sessions.elementAt(2).count == 0) {
                    Intent loginIntent = new Intent(DiagonalSelectImageActivity.this, GoogleSignInActivity.class);
                    startActivityForResult(loginIntent, googleLoginRequest);
                    overridePendingTransition(0, 0);
                } else {
                    sourceType = googleSource;
                    titleText.setText("구글드라이브");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);
                    photoIndexes.clear();
                    for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++) photoIndexes.add(i);
                    rebuildList(0);
                }

                return;
            }
            case R.id.btnSNSFacebook: {
                snsMenuOpen = false;
                if (BookmarkStore.sessions.elementAt(3).count == 0) {
                    Intent loginIntent = new Intent(DiagonalSelectImageActivity.this, FacebookLoginActivity.class);
                    startActivityForResult(loginIntent, facebookLoginRequest);
                    overridePendingTransition(0, 0);
                } else {
                    sourceType = facebookSource;
                    titleText.setText("페이스북");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);
                    photoIndexes.clear();
                    for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++) photoIndexes.add(i);
                    rebuildList(0);
                }
                return;
            }
            case R.id.btnSNSInstagram: {
                snsMenuOpen = false;
                if (BookmarkStore.sessions.elementAt(4).count == 0) {
                    Intent loginIntent = new Intent(DiagonalSelectImageActivity.this, InstagramLoginActivity.class);
                    startActivityForResult(loginIntent, instagramLoginRequest);
                    overridePendingTransition(0, 0);
                } else {
                    sourceType = instagramSource;
                    titleText.setText("인스타그램");
                    imageLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.txtSortType).setVisibility(View.GONE);
                    subPhoneLayout.setVisibility(View.GONE);
                    ((ImageView) findViewById(R.id.imageGallerySelect)).setImageResource(R.drawable.icon_blue_drop_down);
                    snsBottomLayout.setVisibility(View.GONE);
                    photoIndexes.clear();
                    for (int i = 0; i < BookmarkStore.sessions.elementAt(sourceType).entries.size(); i++) photoIndexes.add(i);
                    rebuildList(0);
                }
                return;
            }
            default:
                return;
        }
        updateSelectedInfo();
    }


    /**
     * Hands the selection to the editor. Social photos without a local copy are queued for
     * download, and the chosen photos are appended to diagonalFrame.photos in slot order. The
     * editor then opens at once, or after ImageDownloadTask has saved the queued files.
     */
    public void goToEdit() {
        final ArrayList<String> selectedPhotoDownLoadUrls = new ArrayList<>();
        final ArrayList<String> selectedPhotoPaths = new ArrayList<>();
        for (int i = 0; i < BookmarkStore.bookmarks.size(); i++) {
            BookmarkStore.Bookmark e = BookmarkStore.bookmarks.get(i);
            if (e.page == 0) continue;
            EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(e.page).entries.elementAt(e.bookId.intValue());
            // Only social photos whose local file, the share folder plus the label, is missing are
            // downloaded; gallery photos are read where they are.
            if (!FileUtils.exists(new File(StoragePaths.snsSharePaths[e.page] + entry.label))) {
                // queues the remote url and the local path it is saved to
                ParcelAndListHelper.appendAndCollect(CartAndText.addAndNewBuilder(selectedPhotoDownLoadUrls, entry.description).append(StoragePaths.snsSharePaths[e.page]),
                        entry.label, selectedPhotoPaths);
            }
        }
        // Slot order is rebuilt as in updatePreview, but over bookmarks.size() slots. Every caller
        // runs it with photoCount photos chosen, so the two counts agree.
        ArrayList<BookmarkStore.Bookmark> sel = LayoutHelpers.newList();
        for (int i = 0; i < BookmarkStore.bookmarks.size(); i++) {
            boolean b = false;
            for (int bi = 0; bi < BookmarkStore.bookmarks.size(); bi++) {
                BookmarkStore.Bookmark e = BookmarkStore.bookmarks.get(bi);
                if (e.positionY == i) {
                    b = true;
                    sel.add(e);
                    break;
                }
            }

            if (!b) sel.add(null);
        }

        for (int i = 0; i < sel.size(); i++) {
            // diagonalFrame.photos is appended to, so it must be empty on entry; ImageDownloadTask
            // clears it after a failed download.
            if (sel.get(i) == null)
                diagonalFrame.photos.add(null);
            else {
                PhotoInfo pi = new PhotoInfo();
                BookmarkStore.Bookmark e = sel.get(i);

                if (e.page == 0) {
                    PhotoCache.PhotoItem photo = PhotoCache.findItem(e.bookId);
                    pi.timestamp = photo.id;

                    pi.path = photo.path;
                    // Rotation comes from the file's EXIF data, while the sides are stored as they
                    // are in the file.
                    pi.rotation = AppUtils.getExifRotation(pi.path);
                    if (photo.width == 0 || photo.height == 0) {
                        photo.loadDimensions();
                        photo.title = PageRenderer.readExifDate(photo.path);
                    }
                    pi.width = photo.width;
                    pi.height = photo.height;

                } else {
                    EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(e.page).entries.get(e.bookId.intValue());
                    pi.timestamp = entry.entryId;
                    pi.path = StoragePaths.snsSharePaths[e.page] + entry.label;
                    pi.rotation = AppUtils.getExifRotation(entry.description);
                    pi.width = entry.width;
                    pi.height = entry.height;
                }

                diagonalFrame.photos.add(pi);
            }
        }

        if (selectedPhotoDownLoadUrls.size() > 0) {
            ImageDownloadTask task = new ImageDownloadTask();
            task.downloadUrls = selectedPhotoDownLoadUrls;
            task.filePaths = selectedPhotoPaths;
            task.execute();
        } else {
            // bookData is a static field of the editor, so it is filled before the editor starts.
            DiagonalEditActivity.bookData = diagonalFrame.buildBookData(DiagonalSelectImageActivity.this);
            Intent nextIntent = new Intent(DiagonalSelectImageActivity.this, DiagonalEditActivity.class);
            nextIntent.putExtra("DiagonalFrame", diagonalFrame);
            startActivity(nextIntent);
            finish();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Instagram이미지등을 다운로드하는 Task
     */
    public class ImageDownloadTask extends AsyncTask<Void, Object, Void> {

        /**
         * Counts the files actually written; onPostExecute compares it with filePaths.size() to
         * decide whether the editor opens.
         */
        public int downloadedCount;
        /**
         * filePaths[i] is where downloadUrls[i] is saved; goToEdit fills both lists in the same
         * order.
         */
        public ArrayList<String> filePaths = new ArrayList<>();
        public ArrayList<String> downloadUrls = new ArrayList<>();

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            downloadedCount = 0;
            if (findViewById(R.id.layoutLoading) != null)
                findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
        }

        @Override
        public Void doInBackground(Void... arg1) {
            // A failed download is logged and skipped. onPostExecute then keeps the editor closed.
            for (int i = 0; i < filePaths.size(); i++) {
                // The stream is read one byte at a time into a buffer that starts at 50 bytes and
                // doubles when full, and then exactly the bytes read are written. Example: a
                // 130-byte file grows the buffer to 100 at byte 51 and to 200 at byte 101, and 130
                // bytes are written.
                try {
                    URL u = new URL(downloadUrls.get(i));
                    File dstFile = new File(filePaths.get(i));
                    InputStream is = u.openConnection().getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(is);
                    Preconditions.notNegative(50, "Buffer capacity");

                    byte[] a2 = new byte[50];
                    int c2 = 0;
                    int j = bis.read();
                    while (j != -1) {
                        byte b = (byte) j;
                        int l = c2 + 1;
                        if (l > a2.length) {
                            byte[] b2 = new byte[Math.max(a2.length << 1, l)];
                            System.arraycopy(a2, 0, b2, 0, c2);
                            a2 = b2;
                        }
                        a2[c2] = b;
                        c2 = l;
                        j = bis.read();
                    }
                    FileOutputStream fos = new FileOutputStream(dstFile);
                    byte[] a3 = new byte[c2];

                    if (c2 > 0) System.arraycopy(a2, 0, a3, 0, c2);
                    fos.write(a3);
                    fos.close();

                    downloadedCount++;

                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (findViewById(R.id.layoutLoading) != null)
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            loadingHandler.removeMessages(0);

            // The editor opens only when every original has been saved locally. The photo list is
            // rebuilt by the next goToEdit call.
            if (downloadedCount < filePaths.size()) {
                diagonalFrame.photos.clear();
                Toast.makeText(DiagonalSelectImageActivity.this,
                        "사진을 내려받지 못했습니다. 다시 시도해 주십시오.", Toast.LENGTH_SHORT).show();
                return;
            }

            DiagonalEditActivity.bookData = diagonalFrame.buildBookData(DiagonalSelectImageActivity.this);
            Intent nextIntent = new Intent(DiagonalSelectImageActivity.this, DiagonalEditActivity.class);
            nextIntent.putExtra("DiagonalFrame", diagonalFrame);
            startActivity(nextIntent);

            finish();
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Instagram이미지등을 다운로드하는 Task
     */
    public class FileDownloadTask extends AsyncTask<Void, Void, Void> {

        /**
         * Remote image url, and the local file it is saved to.
         */
        public String url;
        public String path;

        public FileDownloadTask(String url, String path) {
            this.url = url;
            this.path = path;
        }

        @Override
        public void onPreExecute() {
            // Shows the copying cover with its animation and blocks photo taps until the file is
            // saved.
            if (findViewById(R.id.applyLayout) != null)
                findViewById(R.id.applyLayout).setVisibility(View.VISIBLE);
            applyingHandler.sendEmptyMessage(0);
            clickEnabled = false;
        }

        @Override
        public Void doInBackground(Void... arg1) {
            File f = new File(path);
            // An existing file is kept, so choosing the same social photo again does not download
            // it twice.
            if (!f.exists()) {
                AppUtils.downloadToFile(url, path);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (findViewById(R.id.applyLayout) != null)
                findViewById(R.id.applyLayout).setVisibility(View.GONE);
            applyingHandler.removeMessages(0);

            // Redraws the preview now that the file is saved; one-photo frames have no preview.
            if (photoCount > 1)
                updatePreview();
            clickEnabled = true;

        }
    }

    /**
     * Works through the photos of selectedSection after a header tap. doInBackground adds each
     * photo that passes the checks and stops at the first one that needs a LOW warning, leaving
     * pendingCount on it. onPostExecute shows that dialog, and its dismiss decrements pendingCount
     * and starts a new task for the rest. The chain ends when pendingCount reaches 0 or every slot
     * is full.
     */
    public class SelectImagesTask extends AsyncTask<Void, Void, Void> {
        public PhotoCheckDialog previewDialog;

        @Override
        public void onPreExecute() {
            findViewById(R.id.layoutLoading).setVisibility(View.VISIBLE);
            // Each task gets a fresh dialog. cacheEntry stays null unless a gallery photo needs a
            // warning, and onPostExecute shows the dialog only in that case.
            previewDialog = new PhotoCheckDialog(DiagonalSelectImageActivity.this);
            previewDialog.local = false;
            previewDialog.cacheEntry = null;
            previewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    PhotoCheckDialog conf = (PhotoCheckDialog) dialog;
                    // A confirmed photo is added, flagged, into the first free slot, and a ticked
                    // checkbox turns on autoSelect for the rest of the section.
                    if (conf.confirmed) {
                        int pageRow = 0;
                        int positionInPage = 0;

                        boolean setBreak = false;
                        for (int i = 0; i < selectionGrid.size(); i++) {
                            for (int j = 0; j < selectionGrid.get(i).size(); j++) {
                                if (!selectionGrid.get(i).get(j)) {
                                    pageRow = i;
                                    positionInPage = j;
                                    setBreak = true;
                                    break;
                                }
                            }
                            if (setBreak)
                                break;
                        }
                        PhotoCache.PhotoItem photoItem = conf.cacheEntry;
                        photoItem.selected = true;
                        BookmarkStore.Bookmark e = new BookmarkStore.Bookmark();
                        e.page = sourceType;
                        e.bookId = photoItem.id;
                        e.flagged = true;
                        e.positionX = pageRow;
                        e.positionY = positionInPage;

                        BookmarkStore.bookmarks.add(e);

                        selectionGrid.get(pageRow).set(positionInPage, true);
                        if (conf.checked)
                            autoSelect = true;
                        else
                            autoSelect = false;
                    }
                    // Confirmed or not, the warned photo is passed, and the next task goes on with
                    // the following child.
                    pendingCount--;
                    new SelectImagesTask().execute();
                }
            });
        }

        @Override
        public Void doInBackground(Void... voids) {

            // Nothing is added when every slot is already full.
            if (BookmarkStore.bookmarks.size() == photoCount)
                return null;
            while (pendingCount > 0) {
                ArrayList<Integer> children = selectedSection.children;
                // Example: with 5 children, pendingCount 5 reads children[0] and pendingCount 2
                // reads children[3].
                int childPos = children.get(children.size() - pendingCount);
                ListItem<Integer> item = photoAdapter.getData().get(childPos);
                int index = item.data;
                BookmarkStore.Bookmark e = new BookmarkStore.Bookmark();
                PhotoCache.PhotoItem photo = null;
                EntryList.ListEntry entry = null;
                e.page = sourceType;
                if (sourceType == 0) {
                    photo = PhotoCache.items.elementAt(index);
                    e.bookId = photo.id;

                } else {
                    entry = BookmarkStore.sessions.elementAt(sourceType).entries.elementAt(index);
                    e.bookId = entry.entryId;
                }

                // A photo that is already chosen is passed over.
                int ss = BookmarkStore.indexOf(BookmarkStore.bookmarks, e);
                if (ss < 0) { // 선택되어 있지 않다면 추가

                    int photoWidth = 0;
                    int photoHeight = 0;
                    String ext;
                    String filePath;
                    long fileSize;
                    if (photo != null) {
                        if (photo.width == 0 || photo.height == 0) {
                            photo.loadDimensions();
                            photo.title = PageRenderer.readExifDate(photo.path);
                        }
                        photoWidth = photo.width;
                        photoHeight = photo.height;
                        int rotation = AppUtils.getExifRotation(photo.path);
                        // Same EXIF side exchange as on the tap path: a landscape photo rotated 90
                        // or 270 degrees is measured as portrait.
                        if (90 == rotation || 270 == rotation) {
                            if (photo.width > photo.height) {
                                photoWidth = photo.height;
                                photoHeight = photo.width;
                            }
                        }
                    }

                    if (e.page == 0) {
                        ext = photo.extension;
                        filePath = photo.path;
                        fileSize = photo.size;
                    } else {
                        photoWidth = entry.width;
                        photoHeight = entry.height;
                        ext = entry.imageUrl;
                        String localPath = StoragePaths.snsSharePaths[e.page] + entry.label;
                        filePath = entry.description;
                        // Social photos have their copy fetched, as on the tap path.
                        new FileDownloadTask(entry.tag, PathUtil.concat(localPath, "_.jpg")).execute();
                        fileSize = 30 * 1024 * 1024;
                    }
                    if (photoWidth < 0 || photoHeight < 0)
                        ext = "UNKNOWN";

                    boolean setBreak = false;
                    int pageRow = 0;
                    int positionInPage = 0;
                    for (int i = 0; i < selectionGrid.size(); i++) {
                        for (int j = 0; j < selectionGrid.get(i).size(); j++) {
                            if (!selectionGrid.get(i).get(j)) {
                                setBreak = true;
                                positionInPage = j;
                                pageRow = i;
                                break;
                            }
                        }
                        if (setBreak)
                            break;
                    }

                    int reqw = photoSizes.get(pageRow).get(positionInPage).width;
                    int reqh = photoSizes.get(pageRow).get(positionInPage).height;


                    // With autoSelect on, photos in a supported format and within the side and
                    // file limits are added without asking. Too-small ones are flagged instead of
                    // warned about, and the rest are dropped.
                    if (autoSelect) {
                        if (!(ext.toLowerCase().equals("jpg")
                                || ext.toLowerCase().equals("jpeg")
                                || ext.toLowerCase().equals("png")
                                || ext.toLowerCase().equals("heic")
                                || ext.toLowerCase().equals("heif"))
                                || photoWidth > 13000
                                || photoHeight > 13000
                                || fileSize > 30 * 1024 * 1024) {
                            pendingCount--;
                        } else {
                            if (e.page == 0)
                                photo.selected = true;

                            if (photoWidth < reqw || photoHeight < reqh)
                                e.flagged = true;
                            e.positionX = pageRow;
                            e.positionY = positionInPage;
                            BookmarkStore.bookmarks.add(e);
                            selectionGrid.get(pageRow).set(positionInPage, true);

                            pendingCount--;
                            // Stops as soon as the last slot fills; the remaining children stay
                            // pending.
                            if (BookmarkStore.bookmarks.size() == photoCount)
                                return null;
                        }
                        continue;
                    }

                    // Without autoSelect, a supported photo that is large enough is added
                    // unflagged. A too-small one fills in the dialog and ends this pass without
                    // touching pendingCount, so the dismiss handler accounts for it.
                    if ((ext.toLowerCase().equals("jpg")
                            || ext.toLowerCase().equals("jpeg")
                            || ext.toLowerCase().equals("png")
                            || ext.toLowerCase().equals("heic")
                            || ext.toLowerCase().equals("heif"))
                            && photoWidth <= 13000
                            && photoHeight <= 13000
                            && fileSize <= 30 * 1024 * 1024) {

                        if (photoWidth < reqw || photoHeight < reqh) {
                            previewDialog.cacheEntry = photo;
                            previewDialog.recommendWidth = reqw;
                            previewDialog.recommendHeight = reqh;
                            previewDialog.photoWidth = photoWidth;
                            previewDialog.photoHeight = photoHeight;
                            previewDialog.photoPaths.add(filePath);
                            previewDialog.photoTypes.add("LOW");
                            // Returns with the warned photo still pending.
                            return null;
                        }

                        if (e.page == 0)
                            photo.selected = true;
                        if (photoWidth < reqw || photoHeight < reqh)
                            e.flagged = true;
                        e.positionX = pageRow;
                        e.positionY = positionInPage;
                        BookmarkStore.bookmarks.add(e);
                        selectionGrid.get(pageRow).set(positionInPage, true);
                        pendingCount--;
                        if (BookmarkStore.bookmarks.size() == photoCount)
                            return null;
                        continue;
                    }
                    // Unsupported or over-limit photos are dropped without a dialog.
                    pendingCount--;

                } else {
                    pendingCount--;
                }

            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            loadingHandler.removeMessages(0);

            // Shows the LOW warning prepared in the background; its dismiss starts the next task.
            if (previewDialog.cacheEntry != null)
                previewDialog.show();
            // Final refresh once the section is done or the frame is full. The checked state is
            // recomputed for the header of the section's first child.
            if (pendingCount == 0 || BookmarkStore.bookmarks.size() == photoCount) {
                autoSelect = false;
                updateSectionChecked(sectionItems.get(selectedSection.children.get(0)).sectionIndex);
                updateAdapter();
                updateSelectedInfo();
            }
        }
    }
}
