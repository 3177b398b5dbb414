/*
 * Builds a photobook automatically from the photos in BookmarkStore.bookmarks, while an animated
 * preview cycles those photos and server tips. The work runs as a chain of AsyncTasks, each
 * starting the next from onPostExecute and advancing the progress bar: tips, page count, grouping
 * photos into spreads and fetching a layout per spread size, downloading resources, and placing
 * the cover, prolog and epilog photos. A title entered by the user starts a second chain that
 * picks a theme from the title, loads backgrounds, crops photos around detected faces and renders
 * preview PNGs. The tasks share the activity's fields (pageGroups, outputBook, photobook,
 * bookData) and stop at their next check once finished is set, while completed pauses the two
 * Handler loops between the chains.
 */
package fenralix.app.airophotobook;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.util.SparseArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.DownloadAndMeasure;

import vision.Frame;

import common.LayoutInfo;
import util.PathUtil;

import vision.Face;
import vision.FaceDetector;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.network.ColorProfileUtil;

import gh.ResultDismissListener;
import gh.TitleInputFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.model.BookmarkStore;
import app.model.EntryList;
import app.model.Bounds;
import app.model.PlacedImage;
import fenralix.app.galrilio.ItemList;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.galrilio.BookData.BookAttribute;
import fenralix.app.galrilio.BookElement;
import fenralix.app.newphotobook.PhotoBookPage;
import fenralix.app.newphotobook.PhotobookFormConfigLoader;
import fenralix.app.photoprint.PhotoCache;
import fenralix.app.utils.CircleProgressbar;

import help.FileListLoader;
import help.PhotoBookData;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.CartConfirmDialog;
import app.upload.OkMessageDialog;

import app.galrilio.ui.BookInfo;

public class AiroMakePhotobookActivity extends FenralixBaseActivity implements View.OnClickListener {
    public ImageView robotImage;
    public LinearLayout bottomLayout;
    public CircleProgressbar progressBar;
    public AnimationDrawable robotAnimation;
    /**
     * Product code read from the launching Intent, 3 when absent. It selects the card spec and
     * cover type through PageRenderer and becomes photobook.pagesPerSpread.
     */
    public int productType;
    public PhotoBookData photobook;
    public AiroConfigLoader bookData;
    public PhotobookFormConfigLoader photobookConfigLoader;
    /**
     * Book page count returned by the server in PageCountTask, or -1 when the request or its
     * parsing failed. spreadCount is this value halved with integer division, so 25 pages give 12
     * spreads.
     */
    public int pageCount;
    public int spreadCount;
    public String title;
    public FaceDetector faceDetector;
    /**
     * Set once the screen is leaving: back confirmed, destroyed, a failed stage, or the editor
     * opening. Each task's onPostExecute checks it before starting the next stage, and the longer
     * background loops poll it so they can return early.
     */
    public boolean finished = false;
    /**
     * True after the first chain has ended and the title is awaited, and again after the previews
     * are rendered. Both Handler loops stop reposting while it is set; onClick clears it and posts
     * them again.
     */
    public boolean completed = false;
    /**
     * Rotation position shared by the two Handlers: imageRotateHandler advances it and
     * messageHandler reuses it to pick a tip. It starts at -1, so the first rotation step lands on
     * 0.
     */
    public int msgIndex = -1;
    /**
     * The four preview ImageViews filled by imageRotateHandler. maskViewIds are overlays that are
     * shown when a chain finishes and hidden while the title is being processed.
     */
    public int[] photoViewIds = { R.id.imagePhoto1, R.id.imagePhoto2, R.id.imagePhoto3, R.id.imagePhoto4 };
    public int[] maskViewIds = { R.id.layoutPhoto1Mask, R.id.layoutPhoto2Mask, R.id.layoutPhoto3Mask, R.id.layoutPhoto4Mask };
    /**
     * Cover style under construction. ResourceDownloadTask rebuilds it with coverItems in the
     * order cover, prolog, one page per spread, epilog. LayoutMatchTask and LayoutLoadTask write
     * background keys into those positions by index.
     */
    public BookData outputBook = new BookData();
    /**
     * One entry per selected photo, skipping bookmark 0, which CoverSetupTask places on the front
     * cover.
     */
    public ArrayList<PhotoEntry> photoEntries = new ArrayList<>();
    /**
     * Photos per spread. Spread i ends up at coverItems index i+2 and at bookmark positionX i+2.
     * LayoutArrangeTask repeats its passes until no spread holds exactly one photo, and only sizes
     * 1 to 6 are counted when layouts are requested.
     */
    public ArrayList<ArrayList<PhotoEntry>> pageGroups = new ArrayList<>();
    /**
     * Products grouped by theme category in LayoutMatchTask, in the order of
     * photobookConfigLoader.themeCategories.
     */
    public ArrayList<ArrayList<BookData>> groupedBooks = new ArrayList<>();
    /**
     * Alternative covers for the current product, meaning the card spec matches and attrText is
     * not "1". BookBuildTask fills it and renders one preview per entry, and openEditorHandler
     * passes it to the editor as the CoverList extra.
     */
    public ArrayList<BookAttribute> coverList = new ArrayList<>();

    // Cycles the selected photos through the four preview slots.
    public Handler imageRotateHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Each message advances msgIndex by one with wraparound and fills the four slots from
            // the bookmarks after it, also wrapping. With 6 bookmarks and msgIndex 4, the slots
            // show bookmarks 5, 0, 1 and 2. The handler reposts itself every 2 seconds until
            // finished or completed is set.
            if (!finished && !completed) {
                if (++msgIndex > BookmarkStore.bookmarks.size() - 1) {
                    msgIndex = 0;
                }
                int index = msgIndex;
                for (int i = 0; i < photoViewIds.length; i++) {
                    index++;
                    if (index > BookmarkStore.bookmarks.size() - 1) {
                        index = 0;
                    }
                    // A bookmark with page 0 refers to a PhotoCache item looked up by bookId and
                    // shown from its local path. Any other page selects a session in
                    // BookmarkStore.sessions, where bookId is the index of the entry whose tag is
                    // loaded. A null result leaves that slot showing its previous image.
                    if (BookmarkStore.bookmarks.get(index).page == 0) {
                        PhotoCache.PhotoItem item = PhotoCache.findItem(BookmarkStore.bookmarks.get(index).bookId);
                        if (item != null) {
                            imageLoader.displayImage("file://" + item.path, (ImageView) findViewById(photoViewIds[i]),
                                    displayOptions, null);
                        }
                    } else {
                        EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(BookmarkStore.bookmarks.get(index).page)
                                .entries.elementAt(BookmarkStore.bookmarks.get(index).bookId.intValue());
                        if (entry != null) {
                            imageLoader.displayImage(entry.tag, (ImageView) findViewById(photoViewIds[i]),
                                    displayOptions, null);
                        }
                    }
                }
                imageRotateHandler.sendEmptyMessageDelayed(0, 2000L);
            }
        }
    };

    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Shows a tip every 5 seconds, chosen by msgIndex modulo the tip count so it advances
            // with the photo rotation. With 3 tips and msgIndex 7 it shows tip 1. TipLoadTask
            // posts the first message only after the tips are parsed.
            if (!finished && !completed) {
                TextView view = findViewById(R.id.txtAiroMsg);
                ArrayList<AiroConfigLoader.Tip> tips = bookData.tips;
                // The tip follows the rotation index modulo the tip count. Nothing is shown
                // while no tip is loaded.
                if (tips.isEmpty()) {
                    // Returning here also skips the repost, so the tip loop stays stopped until
                    // onClick posts it again.
                    return;
                }
                view.setText(tips.get(msgIndex % tips.size()).text);
                messageHandler.sendEmptyMessageDelayed(0, 5000L);
            }
        }
    };

    public Handler openEditorHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Hands the finished book to AiroPortraitEditActivity. It marks the activity finished
            // so the loops stop, copies the cover style into innerStyle, publishes photobook
            // through the editor's static currentBook field, and passes coverList as an extra.
            finished = true;
            Intent i = new Intent(AiroMakePhotobookActivity.this, AiroPortraitEditActivity.class);

            // innerStyle takes its version, folder and font settings from coverStyle, so both
            // styles describe the same theme.
            photobook.innerStyle.version = photobook.coverStyle.version;
            photobook.innerStyle.folder = photobook.coverStyle.folder;
            photobook.innerStyle.fontStyle = photobook.coverStyle.fontStyle;
            photobook.innerStyle.fontColorName = photobook.coverStyle.fontColorName;

            // Each cover attribute is copied field by field into a new BookAttribute, so the
            // editor can change innerStyle items without altering the coverStyle objects. The
            // copies are appended to whatever innerStyle.coverItems already holds.
            for (int j = 0; j < photobook.coverStyle.coverItems.size(); j++) {
                BookAttribute attr = photobook.coverStyle.coverItems.get(j);
                BookAttribute attr_inner = new BookAttribute();
                attr_inner.attrType = attr.attrType;
                attr_inner.attrValue = attr.attrValue;
                attr_inner.attrText = attr.attrText;
                attr_inner.attrKey = attr.attrKey;
                attr_inner.attrName = attr.attrName;
                attr_inner.attrLabel = attr.attrLabel;
                attr_inner.extraLayout = attr.extraLayout;
                attr_inner.attrImage = attr.attrImage;
                photobook.innerStyle.coverItems.add(attr_inner);
            }

            AiroPortraitEditActivity.currentBook = photobook;
            i.putExtra("CoverList", coverList);
            // finish runs before startActivity, and overridePendingTransition(0, 0) suppresses the
            // transition animation.
            AiroMakePhotobookActivity.this.finish();
            AiroMakePhotobookActivity.this.startActivity(i);
            AiroMakePhotobookActivity.this.overridePendingTransition(0, 0);
        }
    };

    // Moves photos out of spreads holding more than five, starting after the given index.
    public static void rebalancePages(AiroMakePhotobookActivity activity, int start) {
        ArrayList<ArrayList<PhotoEntry>> pageGroups = activity.pageGroups;
        // Walks the spreads from last to first. A spread after start with more than five photos
        // first shifts the range start+1..i-1 one place earlier: spread start+2 merges into
        // start+1 and spread i-1 is left empty. It then moves its first overflow photos into that
        // empty spread.
        for (int i = pageGroups.size() - 1; i >= 0; i--) {
            if (i > start && pageGroups.get(i).size() > 5 && i != 0) {
                // With start -1, the spreads [2],[3],[],[7] become [5],[],[],[7] after the shift,
                // and then [5],[],[2],[5].
                for (int j = 0; j < i - 1; j++) {
                    if (j > start) {
                        for (int k = 0; k < pageGroups.get(j + 1).size(); k++) {
                            pageGroups.get(j).add(pageGroups.get(j + 1).get(k));
                        }
                        pageGroups.get(j + 1).clear();
                    }
                }

                // The overflow is the size minus 5, except that a spread of exactly 6 is split in
                // half. A spread of 6 leaves 3 and 3, a spread of 8 moves 3 and keeps 5, and a
                // spread of 9 moves 4 and keeps 5.
                int overCount = pageGroups.get(i).size() - 5;
                if (overCount == 1) {
                    overCount = pageGroups.get(i).size() / 2;
                }

                for (int k = 0; k < overCount; k++) {
                    pageGroups.get(i - 1).add(pageGroups.get(i).get(0));
                    pageGroups.get(i).remove(0);
                }
            }
        }
    }

    /**
     * Static accessors that the inner tasks use to read activity state.
     */
    public static ArrayList<BookAttribute> getCoverList(AiroMakePhotobookActivity activity) {
        return activity.coverList;
    }

    public static FaceDetector getFaceDetector(AiroMakePhotobookActivity activity) {
        return activity.faceDetector;
    }

    public static boolean isFinished(AiroMakePhotobookActivity activity) {
        return activity.finished;
    }

    public static int getProductType(AiroMakePhotobookActivity activity) {
        return activity.productType;
    }

    public static void ensureReady(AiroMakePhotobookActivity activity, LayoutInfo info) {
    }

    /**
     * One selected photo. index is its position in BookmarkStore.bookmarks. Photos sharing a
     * groupKey are placed in the same spread by the first grouping pass in LayoutArrangeTask.
     */
    public class PhotoEntry {
        public int index;
        public String groupKey;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_airo_make_photobook);
        Intent i = getIntent();
        // Product defaults to 3 when the launching Intent does not carry it.
        productType = i.getIntExtra("Product", 3);
        // The face detector is built once, without tracking and with mode and landmark type 0, and
        // PageRenderTask reuses it for every photo.
        FaceDetector.Builder builder = new FaceDetector.Builder(this);
        builder.trackingEnabled = false;
        builder.setMode(0);
        builder.setLandmarkType(0);
        faceDetector = builder.build();
        robotImage = findViewById(R.id.imageRobot);
        bottomLayout = findViewById(R.id.layoutBottom);
        progressBar = findViewById(R.id.circleProgressbar);

        // The title field uses TitleInputFilter. The OK button routes to onClick, which validates
        // the title and starts the second chain.
        TitleInputFilter titleInputFilter = new TitleInputFilter(this);
        ((EditText) findViewById(R.id.editTitle)).setFilters(new InputFilter[]{titleInputFilter});
        findViewById(R.id.txtTitleOk).setOnClickListener(this);

        final int width = getWindowManager().getDefaultDisplay().getWidth();
        final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bottomLayout.getLayoutParams();

        // The bottom strip is a quarter of the screen width minus 50dp. If dpToPx gives 150px for
        // 50dp on a 1080px screen, the height is (1080-150)/4 = 232px.
        int fsize = width - PageRenderer.dpToPx(this, 50.0F);
        lp.height = fsize / 4;
        bottomLayout.setLayoutParams(lp);

        robotImage.setBackgroundResource(R.drawable.airo_animation);
        robotAnimation = (AnimationDrawable) robotImage.getBackground();
        // setOneShot(false) makes the robot animation loop until CoverSetupTask stops it.
        robotAnimation.setOneShot(false);
        robotAnimation.start();

        findViewById(R.id.layoutCircleProgress).setVisibility(View.VISIBLE);
        findViewById(R.id.layoutTitle).setVisibility(View.GONE);
        findViewById(R.id.layoutFinish).setVisibility(View.GONE);

        // The photo rotation starts at once, before any network work; the tip loop waits for
        // TipLoadTask.
        imageRotateHandler.sendEmptyMessage(0);
        // bookData must exist before the first task runs, because every task reads its URLs and
        // lists.
        bookData = new AiroConfigLoader(this, productType);
        (new TipLoadTask()).execute();
    }

    @Override
    public void onBackPressed() {
        Dialog dialog = new CartConfirmDialog(this, "포토북 만들기를 취소하고\n메인으로 이동하시겠습니까?");
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Only a confirmed dialog cancels. The shared selection in BookmarkStore.bookmarks
                // is cleared and finished stops the running stage. Dismissing without confirming
                // leaves the work going.
                if (((CartConfirmDialog) dialogInterface).confirmed) {
                    BookmarkStore.bookmarks.clear();
                    finished = true;
                    AiroMakePhotobookActivity.this.finish();
                    AiroMakePhotobookActivity.this.overridePendingTransition(0, 0);
                }
            }
        });
        dialog.show();
    }

    @Override
    public void onDestroy() {
        // Setting finished lets running tasks and Handler loops stop at their next check rather
        // than keep updating this activity.
        finished = true;
        super.onDestroy();
    }

    /**
     * First stage: parses the tip XML at bookData.tipPath and appends one Tip per tip_info child
     * of the root element.
     */
    public class TipLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... voids) {
            AiroConfigLoader loader = bookData;
            InputStream stream = null;
            try {
                stream = AppUtils.openStream(loader.tipPath);
                if (stream != null) {
                    // Only direct children of the document element are read, so nested tip_info
                    // elements and non-element nodes are skipped. An I/O or XML error is printed,
                    // and the chain continues with whatever tips were added.
                    NodeList childNodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream)
                            .getDocumentElement().getChildNodes();
                    for (int i = 0; i < childNodes.getLength(); i++) {
                        if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE
                                && childNodes.item(i).getNodeName().equals("tip_info")) {
                            Element element = (Element) childNodes.item(i);
                            AiroConfigLoader.Tip tip = loader.new Tip();
                            Integer.valueOf(element.getAttribute("fixed")).intValue();
                            Integer.valueOf(element.getAttribute("sort")).intValue();
                            // The element's whole text content becomes the tip text.
                            tip.text = element.getTextContent();
                            loader.tips.add(tip);
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }
            // The stream is closed after the try block whether or not parsing succeeded, as long
            // as it was opened.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            // The tip loop starts only here, so messageHandler first runs once the tips are in.
            if (!finished) {
                messageHandler.sendEmptyMessage(0);
                progressBar.setPercent(10);
                (new PageCountTask()).execute();
            }
        }
    }

    /**
     * Second stage: asks the server how many book pages the selected photos need.
     */
    public class PageCountTask extends AsyncTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... voids) {
            AiroConfigLoader loader = bookData;
            // Bookmark 0 is left out of the count, matching LayoutArrangeTask. With 41 bookmarks,
            // the request appends 40 to bookData.pageUrl.
            int photoCount = BookmarkStore.bookmarks.size() - 1;
            int result = -1;
            try {
                String response = AppUtils.getHttpsPage(loader.context, loader.pageUrl + photoCount);
                if (response != null) {
                    JSONObject jsonObject = new JSONObject(response);
                    // Only a result_msg of success sets the count. Any other message, a null
                    // response or an exception keeps -1.
                    if (jsonObject.getString("result_msg").equals("success")) {
                        result = jsonObject.getInt("book_page");
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            pageCount = result;
            // Spreads are half the pages with integer division, so 24 pages give 12 spreads.
            spreadCount = pageCount / 2;
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            if (!finished) {
                // A negative count means the request failed, so the activity closes instead of
                // arranging photos.
                if (pageCount < 0) {
                    finished = true;
                    finish();
                } else {
                    progressBar.setPercent(20);
                    (new LayoutArrangeTask()).execute();
                }
            }
        }
    }

    /**
     * Third stage: sorts the photos, distributes them into spreadCount spreads by group key, and
     * reshapes the spreads until none holds a single photo. It then asks the server for layout
     * names for each spread size.
     */
    public class LayoutArrangeTask extends AsyncTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... voids) {
            // The loop starts at 1 because bookmark 0 is the cover photo that CoverSetupTask
            // places.
            for (int i = 1; i < BookmarkStore.bookmarks.size(); i++) {
                PhotoEntry entry = new PhotoEntry();
                entry.index = i;

                BookmarkStore.Bookmark bookmark = BookmarkStore.bookmarks.get(i);
                // Local photos group by their title, falling back to the date when the title is
                // null or empty. Session entries group by url, or by an empty key when the url is
                // empty.
                if (bookmark.page == 0) {
                    PhotoCache.PhotoItem item = PhotoCache.findItem(bookmark.bookId);
                    if (item.title != null && !item.title.isEmpty()) {
                        entry.groupKey = item.title;
                    } else {
                        entry.groupKey = item.date;
                    }
                } else {
                    EntryList.ListEntry listEntry = BookmarkStore.sessions.elementAt(bookmark.page).entries
                            .elementAt(bookmark.bookId.intValue());
                    if (!listEntry.url.isEmpty()) {
                        entry.groupKey = listEntry.url;
                    } else {
                        entry.groupKey = "";
                    }
                }

                photoEntries.add(entry);
            }

            // PhotoEntryComparator decides the order. The loop below puts photos with equal keys
            // in the same spread only when they are adjacent in this order.
            Collections.sort(photoEntries, new PhotoEntryComparator(this));

            pageGroups.clear();
            for (int i = 0; i < spreadCount; i++) {
                pageGroups.add(new ArrayList<PhotoEntry>());
            }

            // Group photos with the same key into the same spread, filling from the back
            String groupName = photoEntries.get(photoEntries.size() - 1).groupKey;
            int pageIndex = pageGroups.size() - 1;
            // Walking backwards, each key change moves to the previous spread, and ++i cancels the
            // loop's i-- so the same photo is revisited and added there; add(0, ...) keeps the
            // sort order inside a spread. Keys A,A,B,B,B in 3 spreads give [], [A,A], [B,B,B].
            // Once spread 0 is reached, all remaining keys pile into it.
            for (int i = photoEntries.size() - 1; i >= 0; i--) {
                if (!photoEntries.get(i).groupKey.equals(groupName)) {
                    groupName = photoEntries.get(i).groupKey;
                    if (pageIndex != 0) {
                        pageIndex--;
                    }
                    ++i;
                } else {
                    pageGroups.get(pageIndex).add(0, photoEntries.get(i));
                }
            }

            // Each pass merges single-photo spreads, splits spreads over five and fills empty
            // ones. The pass repeats while any spread still has exactly one photo, and a set
            // finished flag ends the task early.
            int cnt = 1;
            while (cnt != 0) {
                if (finished) {
                    return null;
                }

                // Merge spreads holding a single photo into a neighbour
                for (int i = pageGroups.size() - 1; i >= 0; i--) {
                    // A lone photo in spread 0 moves to the front of spread 1. Otherwise spread
                    // i-1 is merged into the front of spread i, and the loop below shifts every
                    // earlier spread one place later, leaving spread 0 empty. At i=2,
                    // [2],[3],[1],[4] becomes [],[2],[4],[4].
                    if (pageGroups.get(i).size() == 1) {
                        if (i == 0) {
                            pageGroups.get(1).add(0, pageGroups.get(0).get(0));
                            pageGroups.get(0).clear();
                        } else {
                            for (int j = pageGroups.get(i - 1).size() - 1; j >= 0; j--) {
                                pageGroups.get(i).add(0, pageGroups.get(i - 1).get(j));
                            }
                            pageGroups.get(i - 1).clear();
                        }

                        for (int j = i - 2; j >= 0; j--) {
                            for (int k = pageGroups.get(j).size() - 1; k >= 0; k--) {
                                pageGroups.get(j + 1).add(0, pageGroups.get(j).get(k));
                            }
                            pageGroups.get(j).clear();
                        }
                    }
                }

                // Passing start -1 lets every spread take part in the over-five split.
                rebalancePages(AiroMakePhotobookActivity.this, -1);

                // This pass runs only when spread 0 has more than five photos. For each oversized
                // spread i, it looks for the first later pair j<k whose sizes add up to at most 5.
                if (pageGroups.get(0).size() > 5) {
                    for (int i = 0; i < pageGroups.size(); i++) {
                        if (pageGroups.get(i).size() > 5) {
                            int next = i + 1;
                            int target = -1;
                            boolean found = false;
                            // Look for two later spreads that fit together in one
                            for (int j = i + 1; j < pageGroups.size() - 1; j++) {
                                for (int k = j + 1; k < pageGroups.size(); k++) {
                                    if (pageGroups.get(k).size() + pageGroups.get(j).size() < 6) {
                                        target = k;
                                        found = true;
                                        break;
                                    }
                                }
                                if (found) {
                                    break;
                                }
                            }
                            // When such a pair is found, every spread from i+1 to k-1 is emptied
                            // into the front of spread k. rebalancePages(activity, i) then touches
                            // only spreads after i. Finally the overflow of spread i moves from
                            // its end to spread i+1, so 8 photos keep 5 and send 3.
                            if (found) {
                                for (int j = target - 1; j > i; j--) {
                                    for (int k = pageGroups.get(j).size() - 1; k >= 0; k--) {
                                        pageGroups.get(target).add(0, pageGroups.get(j).get(k));
                                    }
                                    pageGroups.get(j).clear();
                                }
                                rebalancePages(AiroMakePhotobookActivity.this, i);
                                int overCount = pageGroups.get(i).size() - 5;
                                if (overCount == 1) {
                                    overCount = pageGroups.get(i).size() / 2;
                                }
                                for (int k = 0; k < overCount; k++) {
                                    pageGroups.get(next).add(pageGroups.get(i).get(pageGroups.get(i).size() - 1));
                                    pageGroups.get(i).remove(pageGroups.get(i).size() - 1);
                                }
                            }
                        }
                    }
                }

                // maxPage is the largest spread, taking the last one on a tie because >= is used.
                // emptyFlag records whether any spread is empty.
                int maxPage = 0;
                boolean emptyFlag = false;
                for (int i = 0; i < pageGroups.size(); i++) {
                    if (pageGroups.get(i).size() == 0) {
                        emptyFlag = true;
                    }

                    if (pageGroups.get(i).size() >= pageGroups.get(maxPage).size()) {
                        maxPage = i;
                    }
                }

                // Fill empty spreads by splitting the largest one
                while (emptyFlag) {
                    // Spreads 0..maxPage-1 shift one place earlier, which merges spread 1 into
                    // spread 0 and empties spread maxPage-1. That spread then takes the first
                    // half, rounded down, of the largest spread. [],[2],[6] becomes [2],[],[6] and
                    // then [2],[3],[3].
                    for (int i = 0; i < maxPage - 1; i++) {
                        for (int j = 0; j < pageGroups.get(i + 1).size(); j++) {
                            pageGroups.get(i).add(pageGroups.get(i + 1).get(j));
                        }
                        pageGroups.get(i + 1).clear();
                    }

                    int leftCount = pageGroups.get(maxPage).size() / 2;
                    for (int i = 0; i < leftCount; i++) {
                        pageGroups.get(maxPage - 1).add(pageGroups.get(maxPage).get(0));
                        pageGroups.get(maxPage).remove(0);
                    }

                    // Both flags are recomputed after each split, and the loop repeats until no
                    // spread is empty.
                    emptyFlag = false;

                    for (int i = 0; i < pageGroups.size(); i++) {
                        if (pageGroups.get(i).size() == 0) {
                            emptyFlag = true;
                        }

                        if (pageGroups.get(i).size() >= pageGroups.get(maxPage).size()) {
                            maxPage = i;
                        }
                    }
                }

                // The outer pass repeats when the reshaping left a spread with one photo. For
                // example, [],[3] becomes [1],[2] after halving.
                cnt = 0;

                for (int i = 0; i < pageGroups.size(); i++) {
                    if (pageGroups.get(i).size() == 1) {
                        cnt = 1;
                        break;
                    }
                }
            }

            // countArr[n-1] counts the spreads that hold n photos, for n from 1 to 6; other sizes
            // are not counted. The six counts fill the placeholders of bookData.layoutUrl in that
            // order.
            int[] countArr = new int[6];
            for (int i = 0; i < pageGroups.size(); i++) {
                switch (pageGroups.get(i).size()) {
                    case 1: ++countArr[0]; break;
                    case 2: ++countArr[1]; break;
                    case 3: ++countArr[2]; break;
                    case 4: ++countArr[3]; break;
                    case 5: ++countArr[4]; break;
                    case 6: ++countArr[5]; break;
                    default: break;
                }
            }

            AiroConfigLoader loader = bookData;
            String url = String.format(loader.layoutUrl, countArr[0], countArr[1], countArr[2], countArr[3], countArr[4], countArr[5]);

            String response = null;
            try {
                response = AppUtils.getHttpsPage(loader.context, url);
                if (response != null) {
                    JSONObject jsonObject = new JSONObject(response);
                    String result = jsonObject.getString("result_msg");
                    // On success, six lists are created, one per photo count. Each layout_data
                    // object adds its name plus .xml to the list of the first lay1..lay6 key it
                    // has, so an object with lay3 goes into list 2. Objects with none of those
                    // keys are ignored.
                    if (result.equals("success")) {
                        for (int i = 0; i < 6; i++) {
                            loader.layoutLists.add(new ArrayList<String>());
                        }
                        JSONArray layouts = jsonObject.getJSONArray("layout_data");
                        ArrayList<String> currentLayout;
                        for (int i = 0; i < layouts.length(); i++) {
                            jsonObject = layouts.getJSONObject(i);
                            if (jsonObject.has("lay1")) {
                                currentLayout = loader.layoutLists.get(0);
                                currentLayout.add(jsonObject.getString("lay1") + ".xml");
                            } else if (jsonObject.has("lay2")) {
                                currentLayout = loader.layoutLists.get(1);
                                currentLayout.add(jsonObject.getString("lay2") + ".xml");
                            } else if (jsonObject.has("lay3")) {
                                currentLayout = loader.layoutLists.get(2);
                                currentLayout.add(jsonObject.getString("lay3") + ".xml");
                            } else if (jsonObject.has("lay4")) {
                                currentLayout = loader.layoutLists.get(3);
                                currentLayout.add(jsonObject.getString("lay4") + ".xml");
                            } else if (jsonObject.has("lay5")) {
                                currentLayout = loader.layoutLists.get(4);
                                currentLayout.add(jsonObject.getString("lay5") + ".xml");
                            } else if (jsonObject.has("lay6")) {
                                currentLayout = loader.layoutLists.get(5);
                                currentLayout.add(jsonObject.getString("lay6") + ".xml");
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // An I/O or JSON error clears layoutLists, so onPostExecute treats the stage as
                // failed.
                e.printStackTrace();
                loader.layoutLists.clear();
            } catch (JSONException e) {
                e.printStackTrace();
                loader.layoutLists.clear();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            if (!finished) {
                // An empty layoutLists closes the activity; otherwise the resources are downloaded
                // next.
                if (bookData.layoutLists.isEmpty()) {
                    finished = true;
                    finish();
                } else {
                    progressBar.setPercent(30);
                    (new ResourceDownloadTask()).execute();
                }
            }
        }
    }

    /**
     * Fourth stage: loads the book configuration, assembles outputBook.coverItems, and downloads
     * the layout and background files they refer to that are not yet on disk.
     */
    public class ResourceDownloadTask extends AsyncTask<Void, Integer, Void> {

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... params) {
            bookData.loadConfig();
            outputBook = new BookData();
            // outputBook starts with fixed style values. LayoutMatchTask may later replace its
            // font fields with those of a matched product.
            outputBook.version = "H";
            outputBook.folder = "square";
            outputBook.fontStyle = "airo_photobook";
            outputBook.fontFace = "아이로";
            outputBook.fontColorName = "simple";

            ArrayList<BookAttribute> outputList = new ArrayList<>();

            BookAttribute frontItem;
            // The front cover is the first bookItem whose attrValue is this product's card spec
            // name and whose attrText parses to 1. BookBuildTask later collects the other covers
            // of that spec as alternatives.
            for (int i = 0; i < bookData.bookItems.size(); i++) {
                frontItem = bookData.bookItems.get(i);
                if (frontItem.attrValue.equals(PageRenderer.getCardSpecName(productType))
                        && Integer.parseInt(frontItem.attrText) == 1) {
                    outputList.add(bookData.bookItems.get(i));
                    break;
                }
            }

            // Only the first prolog item is used, and it lands at index 1.
            for (int i = 0; i < bookData.bookItems.size(); i++) {
                if (bookData.bookItems.get(i).attrType.equals("prolog")) {
                    outputList.add(bookData.bookItems.get(i));
                    break;
                }
            }

            BookAttribute page = null;
            // Each spread gets the next unused layout name for its photo count: the name is read
            // from list size-1 and then removed, so two 3-photo spreads get the first and second
            // names of list 2. attrKey stays empty here until LayoutMatchTask or LayoutLoadTask
            // fills it with a background. attrText is the 1-based spread number.
            for (int i = 0; i < pageGroups.size(); i++) {
                page = new BookAttribute();
                page.attrType = "page";
                page.attrName = bookData.layoutLists.get(pageGroups.get(i).size() - 1).get(0);
                bookData.layoutLists.get(pageGroups.get(i).size() - 1).remove(0);
                page.attrKey = "";
                page.attrLabel = "";
                page.extraLayout = "";
                page.attrText = String.valueOf(i + 1);
                outputList.add(page);
            }

            // The first epilog item goes last, so its index is coverItems.size() - 1, which
            // CoverSetupTask uses as the epilog's positionX.
            for (int i = 0; i < bookData.bookItems.size(); i++) {
                if (bookData.bookItems.get(i).attrType.equals("epilog")) {
                    outputList.add(bookData.bookItems.get(i));
                    break;
                }
            }

            outputBook.coverItems = outputList;

            // max is the progress denominator for the downloads below.
            int max = ColorProfileUtil.sizeTimesOffset(bookData.bookItems, 2, outputList.size());

            String layoutPath = StoragePaths.photobookLayoutPath;
            PageRenderer.ensureDirectory(layoutPath);
            String backgroundPath = StoragePaths.photobookBackgroundPath;
            PageRenderer.ensureDirectory(backgroundPath);

            int cnt = 0;

            File file;
            // Each cover item's layout file is fetched unless its name is empty or the file
            // already exists. Each item counts one progress step.
            for (int i = 0; i < outputBook.coverItems.size(); i++) {
                if (finished) {
                    return null;
                }

                String layoutName = outputBook.coverItems.get(i).attrName;
                file = new File(PathUtil.join(layoutPath, layoutName));
                if (!layoutName.isEmpty() && !file.exists()) {
                    AppUtils.isNetworkAvailable(AiroMakePhotobookActivity.this);

                    DownloadAndMeasure.download(layoutPath, layoutName, "https://files.photobook.example//download/photobook_s8/layout/" + layoutName);
                }

                if (isCancelled()) {
                    return null;
                }

                publishProgress(1, ++cnt, max);
            }
            // Each bookItem then counts two steps: its layout file (attrName) and its background
            // file (attrKey). Each download is skipped when the name is empty or the file is
            // already present.
            for (int i = 0; i < bookData.bookItems.size(); i++) {
                if (finished) {
                    return null;
                }

                String layoutName = bookData.bookItems.get(i).attrName;
                file = new File(PathUtil.join(layoutPath, layoutName));
                if (!layoutName.isEmpty() && !file.exists()) {
                    AppUtils.isNetworkAvailable(AiroMakePhotobookActivity.this);

                    DownloadAndMeasure.download(layoutPath, layoutName, "https://files.photobook.example//download/photobook_s8/layout/" + layoutName);
                }

                if (isCancelled()) {
                    return null;
                }

                publishProgress(1, ++cnt, max);

                String fileName = bookData.bookItems.get(i).attrKey;
                file = new File(PathUtil.join(backgroundPath, fileName));
                if (!fileName.isEmpty() && !file.exists()) {
                    AppUtils.isNetworkAvailable(AiroMakePhotobookActivity.this);

                    DownloadAndMeasure.download(backgroundPath, fileName, "https://files.photobook.example//download/photobook_s8/background/" + fileName);
                }

                if (isCancelled()) {
                    return null;
                }

                publishProgress(1, ++cnt, max);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            // Maps cnt/max onto 30 to 90 percent with integer arithmetic. For 10 of 40, 10*60/40 =
            // 15, shown as 45.
            int percent = (values[1] * 60) / values[2];
            progressBar.setPercent(percent + 30);
        }

        @Override
        public void onPostExecute(Void aVoid) {
            if (!finished) {
                // The stage reports 80 percent before CoverSetupTask starts.
                progressBar.setPercent(80);

                (new CoverSetupTask()).execute();
            }
        }
    }

    /**
     * Fifth stage: places photos on the cover, prolog, epilog and spreads. It writes into the
     * bookmarks positionX, which is the coverItems index, and positionY, which is the slot.
     */
    public class CoverSetupTask extends AsyncTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... voids) {
            // Bookmark 0 takes the first slot of coverItems index 0, the front cover.
            BookmarkStore.bookmarks.get(0).positionX = 0;
            BookmarkStore.bookmarks.get(0).positionY = 0;

            // The prolog (positionX 1) gets new bookmarks copying the first photo of spreads 9, 8,
            // 7 and 6 into slots 0 to 3, so at least ten non-empty spreads are needed. The new
            // bookmarks are appended after the originals, so PhotoEntry indexes still point at the
            // right photos.
            BookmarkStore.Bookmark bookmark = new BookmarkStore.Bookmark();
            bookmark.page = BookmarkStore.bookmarks.get(pageGroups.get(9).get(0).index).page;
            bookmark.bookId = BookmarkStore.bookmarks.get(pageGroups.get(9).get(0).index).bookId;
            bookmark.positionX = 1;
            bookmark.positionY = 0;
            BookmarkStore.bookmarks.add(bookmark);

            bookmark = new BookmarkStore.Bookmark();
            bookmark.page = BookmarkStore.bookmarks.get(pageGroups.get(8).get(0).index).page;
            bookmark.bookId = BookmarkStore.bookmarks.get(pageGroups.get(8).get(0).index).bookId;
            bookmark.positionX = 1;
            bookmark.positionY = 1;
            BookmarkStore.bookmarks.add(bookmark);

            bookmark = new BookmarkStore.Bookmark();
            bookmark.page = BookmarkStore.bookmarks.get(pageGroups.get(7).get(0).index).page;
            bookmark.bookId = BookmarkStore.bookmarks.get(pageGroups.get(7).get(0).index).bookId;
            bookmark.positionX = 1;
            bookmark.positionY = 2;
            BookmarkStore.bookmarks.add(bookmark);

            bookmark = new BookmarkStore.Bookmark();
            bookmark.page = BookmarkStore.bookmarks.get(pageGroups.get(6).get(0).index).page;
            bookmark.bookId = BookmarkStore.bookmarks.get(pageGroups.get(6).get(0).index).bookId;
            bookmark.positionX = 1;
            bookmark.positionY = 3;
            BookmarkStore.bookmarks.add(bookmark);

            // The epilog (positionX coverItems.size() - 1) gets copies of the first photo of
            // spreads 0 to 3 in slots 0 to 3.
            bookmark = new BookmarkStore.Bookmark();
            bookmark.page = BookmarkStore.bookmarks.get(pageGroups.get(0).get(0).index).page;
            bookmark.bookId = BookmarkStore.bookmarks.get(pageGroups.get(0).get(0).index).bookId;
            bookmark.positionX = outputBook.coverItems.size() - 1;
            bookmark.positionY = 0;
            BookmarkStore.bookmarks.add(bookmark);

            bookmark = new BookmarkStore.Bookmark();
            bookmark.page = BookmarkStore.bookmarks.get(pageGroups.get(1).get(0).index).page;
            bookmark.bookId = BookmarkStore.bookmarks.get(pageGroups.get(1).get(0).index).bookId;
            bookmark.positionX = outputBook.coverItems.size() - 1;
            bookmark.positionY = 1;
            BookmarkStore.bookmarks.add(bookmark);

            bookmark = new BookmarkStore.Bookmark();
            bookmark.page = BookmarkStore.bookmarks.get(pageGroups.get(2).get(0).index).page;
            bookmark.bookId = BookmarkStore.bookmarks.get(pageGroups.get(2).get(0).index).bookId;
            bookmark.positionX = outputBook.coverItems.size() - 1;
            bookmark.positionY = 2;
            BookmarkStore.bookmarks.add(bookmark);

            bookmark = new BookmarkStore.Bookmark();
            bookmark.page = BookmarkStore.bookmarks.get(pageGroups.get(3).get(0).index).page;
            bookmark.bookId = BookmarkStore.bookmarks.get(pageGroups.get(3).get(0).index).bookId;
            bookmark.positionX = outputBook.coverItems.size() - 1;
            bookmark.positionY = 3;
            BookmarkStore.bookmarks.add(bookmark);

            // Each photo in spread i is placed at positionX i+2, matching that spread's page entry
            // in coverItems, and its order within the spread becomes its slot.
            for (int i = 0; i < pageGroups.size(); i++) {
                for (int j = 0; j < pageGroups.get(i).size(); j++) {
                    BookmarkStore.bookmarks.get(pageGroups.get(i).get(j).index).positionX = i + 2;
                    BookmarkStore.bookmarks.get(pageGroups.get(i).get(j).index).positionY = j;
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            if (!finished) {
                progressBar.setPercent(100);
                for (int i = 0; i < maskViewIds.length; i++) {
                    findViewById(maskViewIds[i]).setVisibility(View.VISIBLE);
                }
                // completed stops both Handler loops, and the robot animation stops. The title
                // layout is shown, and the chain waits for onClick.
                completed = true;
                robotAnimation.stop();
                findViewById(R.id.layoutCircleProgress).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutTitle).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutFinish).setVisibility(View.GONE);
                findViewById(R.id.layoutCircleCenter).setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.imageMsg)).setImageResource(R.drawable.white_circle_admiration_mark);
                ((TextView) findViewById(R.id.txtMsg)).setText("포토북 구성이 완료되었습니다.\n주문 전 미리보기를 꼭 확인해주세요.");
            }
        }
    }

    /**
     * Second-chain stage after LayoutMatchTask: fetches page backgrounds and builds the
     * PhotoBookData. It then downloads the cover's files and fills pageItemGroups with one
     * PlacedImage list per page, based on the bookmark positions.
     */
    public class LayoutLoadTask extends AsyncTask<Void, Integer, Void> {

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... voids) {
            AiroConfigLoader loader = bookData;
            // The request asks for two pages per spread, so 12 spreads append 24 to backgroundUrl.
            // A success replaces backgrounds; otherwise the old list is kept.
            int spreadPages = pageGroups.size() * 2;
            String url = loader.backgroundUrl + spreadPages;
            try {
                String layoutResult = AppUtils.getHttpsPage(loader.context, url);
                if (layoutResult != null) {
                    JSONObject jsonObject = new JSONObject(layoutResult);
                    if (jsonObject.getString("result_msg").equals("success")) {
                        loader.backgrounds.clear();
                        JSONArray layouts = jsonObject.getJSONArray("background_data");
                        for (int j = 0; j < layouts.length(); j++) {
                            JSONObject item = layouts.getJSONObject(j);
                            loader.backgrounds.add(item.getString("background"));
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // An empty key on the first spread is what remains when LayoutMatchTask matched no
            // product. In that case spreads at coverItems index j take backgrounds[j-2], in order.
            if (outputBook.coverItems.get(2).attrKey.isEmpty()) {
                for (int j = 2; j < outputBook.coverItems.size() - 1; j++) {
                    outputBook.coverItems.get(j).attrKey = bookData.backgrounds.get(j - 2);
                }
            }

            // photobook takes productType as pagesPerSpread and outputBook as its cover style. The
            // title comes from onClick.
            photobook = new PhotoBookData();
            photobook.pagesPerSpread = productType;
            photobook.coverStyle = outputBook;
            photobook.coverText = outputBook.fontStyle;
            photobook.backText = outputBook.fontFace;
            photobook.backCoverImage = outputBook.fontStyle;
            photobook.maxPages = ColorProfileUtil.sizeTimesOffset(pageGroups, 2, 2);
            photobook.currentPageIndex = 0;
            photobook.title = title;
            photobook.doubleSided = true;

            int max = outputBook.coverItems.size();
            String backgroundPath = StoragePaths.photobookBackgroundPath;
            String layoutPath = StoragePaths.photobookLayoutPath;
            PageRenderer.ensureDirectory(backgroundPath);

            int cnt = 0;

            File file;
            // Backgrounds are fetched for every cover item, but a layout only for item 0, whose
            // name LayoutMatchTask may have replaced after ResourceDownloadTask's downloads.
            for (int j = 0; j < outputBook.coverItems.size(); j++) {
                String fileName = outputBook.coverItems.get(j).attrKey;
                file = new File(PathUtil.join(backgroundPath, fileName));
                if (!fileName.isEmpty() && !file.exists()) {
                    AppUtils.isNetworkAvailable(AiroMakePhotobookActivity.this);

                    DownloadAndMeasure.download(backgroundPath, fileName, "https://files.photobook.example//download/photobook_s8/background/" + fileName);
                }

                if (finished) {
                    return null;
                }

                if (j == 0) {
                    String layoutName = outputBook.coverItems.get(j).attrName;
                    file = new File(PathUtil.join(layoutPath, layoutName));
                    if (!layoutName.isEmpty() && !file.exists()) {
                        AppUtils.isNetworkAvailable(AiroMakePhotobookActivity.this);

                        DownloadAndMeasure.download(layoutPath, layoutName, "https://files.photobook.example//download/photobook_s8/layout/" + layoutName);
                    }

                    if (finished) {
                        return null;
                    }
                }

                publishProgress(1, ++cnt, max);
            }

            // One item list is built per book page. Index 0 is the cover with one slot and index 1
            // the prolog with four. The index equal to PageGroups.count(maxPages, 2, 2, 2) is the
            // epilog with four, and every other index l uses the size of spread l-2.
            photobook.pageItemGroups.clear();
            for (int l = 0; l < androidx.appcompat.widget.PageGroups.count(photobook.maxPages, 2, 2, 3); l++) {
                ArrayList<PlacedImage> items = com.google.firebase.LayoutHelpers.newList();

                int size;
                if (l == 0) {
                    size = 1;
                } else if (l == 1) {
                    size = 4;
                } else if (l == androidx.appcompat.widget.PageGroups.count(photobook.maxPages, 2, 2, 2)) {
                    size = 4;
                } else {
                    size = pageGroups.get(l - 2).size();
                }

                for (int j = 0; j < size; j++) {
                    PlacedImage imageItem = new PlacedImage();
                    // A slot takes the first bookmark whose positionX and positionY match it. A
                    // slot with no match adds nothing, so later photos move up one place in the
                    // list.
                    for (int m = 0; m < BookmarkStore.bookmarks.size(); m++) {
                        BookmarkStore.Bookmark bookmark = BookmarkStore.bookmarks.get(m);
                        if (bookmark.positionX != l || bookmark.positionY != j) {
                            continue;
                        }
                        int height;
                        // Local photos take their timestamp, path, size and EXIF rotation from the
                        // PhotoCache item. Session entries take their file from snsSharePaths for
                        // that session plus the entry label, and read the rotation from the entry
                        // description.
                        if (bookmark.page == 0) {
                            PhotoCache.PhotoItem item = PhotoCache.findItem(bookmark.bookId);
                            imageItem.timestamp = item.id;
                            imageItem.filePath = item.path;
                            imageItem.mode = AppUtils.getExifRotation(imageItem.filePath);
                            imageItem.width = item.width;
                            height = item.height;
                        } else {
                            EntryList.ListEntry entry = BookmarkStore.sessions.elementAt(bookmark.page).entries
                                    .get(bookmark.bookId.intValue());
                            imageItem.timestamp = entry.entryId;
                            imageItem.filePath = StoragePaths.snsSharePaths[bookmark.page] + entry.label;
                            imageItem.mode = AppUtils.getExifRotation(entry.description);
                            imageItem.width = entry.width;
                            height = entry.height;
                        }
                        imageItem.height = height;
                        items.add(imageItem);
                        break;
                    }
                }
                photobook.pageItemGroups.add(items);
            }
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            // Maps progress onto 5 to 10 percent: 3 of 6 items gives 3*5/6 = 2, shown as 7.
            int percent = (values[1] * 5) / values[2];
            progressBar.setPercent(percent + 5);
        }

        @Override
        public void onPostExecute(Void aVoid) {
            if (!finished) {
                progressBar.setPercent(10);
                (new PageRenderTask()).execute();
            }
        }
    }

    /**
     * Builds the editor pages and fits each photo to its frame around the detected faces,
     * downloading the decorations and backgrounds each page needs.
     */
    public class PageRenderTask extends AsyncTask<Void, Integer, Void> {

        public Void preparePages() {
            int max;
            String strResult;
            int cnt;
            String backgroundPath;
            String decoPath;
            try {
                // When PageRenderer.getCoverTypeCode gives H, the cover margins come from the
                // first cover range whose kind matches the card spec name.
                if (PageRenderer.getCoverTypeCode(photobook.pagesPerSpread).equals("H")) {
                    for (BookElement element : photobookConfigLoader.coverRanges) {
                        if (PageRenderer.getCardSpecName(photobook.pagesPerSpread).equals(element.kind)) {
                            photobook.marginLeft = element.posX;
                            photobook.marginTop = element.posY;
                            break;
                        }
                    }
                }

                decoPath = StoragePaths.photobookDecoPath;
                PageRenderer.ensureDirectory(decoPath);
                // Decoration files named by attrLabel are fetched unless already present, and
                // cancellation ends the method.
                for (int i = 0; i < photobook.coverStyle.coverItems.size(); i++) {
                    String fileName = photobook.coverStyle.coverItems.get(i).attrLabel;
                    File file = new File(decoPath + fileName);
                    if (!fileName.isEmpty() && !file.exists()) {
                        AppUtils.isNetworkAvailable(AiroMakePhotobookActivity.this);

                        AppUtils.downloadFile("https://files.photobook.example//download/photobook_s8/deco/" + fileName, decoPath + fileName);
                    }

                    if (isCancelled()) {
                        return null;
                    }
                }

                PageRenderer.ensureDirectory(StoragePaths.textPath);
                // The text box definition is downloaded once and then reused while the file
                // exists.
                if (!new File(StoragePaths.textBoxFilePath).exists()) {
                    AppUtils.isNetworkAvailable(AiroMakePhotobookActivity.this);

                    AppUtils.downloadFile("https://files.photobook.example//download/textbox/horizontal_11pt.xml", StoragePaths.textBoxFilePath);
                }

                // buildPages creates the editor page list, published through
                // AiroPortraitEditActivity.pageList. Each page then receives, in slot order, the
                // PlacedImages collected for it in LayoutLoadTask.
                AiroPortraitEditActivity.pageList = photobook.buildPages(AiroMakePhotobookActivity.this, true);

                for (int pageIndex = 0; pageIndex < photobook.pages.size(); pageIndex++) {
                    for (int itemIndex = 0; itemIndex < photobook.pageItemGroups.get(pageIndex).size(); itemIndex++) {
                        AiroPortraitEditActivity.pageList.get(pageIndex).items.add(photobook.pageItemGroups.get(pageIndex).get(itemIndex));
                    }
                }

                // The title goes into the text frame with id book_textbox_seneca, on the cover
                // only.
                for (int i = 0; i < AiroPortraitEditActivity.pageList.get(0).textFrames.size(); i++) {
                    if (AiroPortraitEditActivity.pageList.get(0).textFrames.get(i).id.equals("book_textbox_seneca")) {
                        AiroPortraitEditActivity.pageList.get(0).textFrames.get(i).text = photobook.title;
                        break;
                    }
                }

                backgroundPath = StoragePaths.photobookBackgroundPath;
                String layoutPath = StoragePaths.photobookLayoutPath;
                PageRenderer.ensureDirectory(backgroundPath);
                PageRenderer.ensureDirectory(layoutPath);

                // max counts one step per page plus one per decoration, sticker, layout icon and
                // photo, matching the steps published in the loop below.
                max = AiroPortraitEditActivity.pageList.size();
                for (int i = 0; i < AiroPortraitEditActivity.pageList.size(); i++) {
                    PhotoBookPage page = AiroPortraitEditActivity.pageList.get(i);
                    max = max + page.decoIcons.size() + page.stickers.size() + page.layoutIcons.size() + page.items.size();
                }

                strResult = "";
                cnt = 0;
            } catch (Exception e) {
                // Any failure before rendering is logged to Crashlytics and ends the stage;
                // onPostExecute still starts BookBuildTask.
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                return null;
            }

            try {
                for (int mi = 0; mi < AiroPortraitEditActivity.pageList.size(); mi++) {
                    strResult = strResult + "페이수" + AiroPortraitEditActivity.pageList.size() + "\\n";
                    PhotoBookPage bookPage = AiroPortraitEditActivity.pageList.get(mi);
                    String fileName = bookPage.getBackgroundName();
                    // For each page, the background and each decoration, sticker and layout icon
                    // file are fetched when missing. Each of them counts one progress step.
                    if (!new File(backgroundPath + fileName).exists()) {
                        AppUtils.isNetworkAvailable(AiroMakePhotobookActivity.this);

                        AppUtils.downloadFile("https://files.photobook.example//download/photobook_s8/background/" + fileName, backgroundPath + fileName);
                    }

                    publishProgress(1, ++cnt, max);

                    if (isFinished(AiroMakePhotobookActivity.this)) {
                        return null;
                    }

                    for (int j = 0; j < bookPage.decoIcons.size(); j++) {
                        fileName = bookPage.decoIcons.get(j).filename;
                        if (!new File(decoPath + fileName).exists()) {
                            AppUtils.isNetworkAvailable(AiroMakePhotobookActivity.this);

                            AppUtils.downloadFile("https://files.photobook.example//download/photobook_s8/deco/" + fileName, decoPath + fileName);
                        }

                        publishProgress(2, ++cnt, max);

                        if (isFinished(AiroMakePhotobookActivity.this)) {
                            return null;
                        }
                    }

                    for (int j = 0; j < bookPage.stickers.size(); j++) {
                        fileName = bookPage.stickers.get(j).text;
                        if (!new File(decoPath + fileName).exists()) {
                            AppUtils.isNetworkAvailable(AiroMakePhotobookActivity.this);

                            AppUtils.downloadFile("https://files.photobook.example//download/photobook_s8/deco/" + fileName, decoPath + fileName);
                        }

                        publishProgress(2, ++cnt, max);

                        if (isFinished(AiroMakePhotobookActivity.this)) {
                            return null;
                        }
                    }

                    for (int j = 0; j < bookPage.layoutIcons.size(); j++) {
                        fileName = bookPage.layoutIcons.get(j).filename;
                        if (!new File(decoPath + fileName).exists()) {
                            AppUtils.isNetworkAvailable(AiroMakePhotobookActivity.this);

                            AppUtils.downloadFile("https://files.photobook.example//download/photobook_s8/deco/" + fileName, decoPath + fileName);
                        }

                        publishProgress(3, ++cnt, max);

                        if (isFinished(AiroMakePhotobookActivity.this)) {
                            return null;
                        }
                    }

                    for (int j = 0; j < bookPage.items.size(); j++) {
                        if (isFinished(AiroMakePhotobookActivity.this)) {
                            return null;
                        }
                        PlacedImage item = bookPage.items.get(j);
                        // Slots without a file still count a step, so the progress can reach its
                        // total.
                        if (item == null || item.filePath == null || item.filePath.isEmpty()) {
                            publishProgress(4, ++cnt, max);
                            continue;
                        }

                        strResult = "photoboofile:" + item.filePath;
                        // The photo is loaded rotated by item.mode, with 256 passed to
                        // loadBitmapRotated. Its width and height go into frame.a.a and frame.a.b
                        // for detection.
                        Bitmap bitmap = AppUtils.loadBitmapRotated(item.filePath, 256, item.mode);
                        if (bitmap == null) {
                            strResult = "get bitmap failed.path:" + item.filePath;
                            publishProgress(4, ++cnt, max);
                            continue;
                        }

                        Frame frame = new Frame(null);
                        int bitmapWidth = bitmap.getWidth();
                        int bitmapHeight = bitmap.getHeight();
                        frame.b = bitmap;
                        frame.a.a = bitmapWidth;
                        frame.a.b = bitmapHeight;
                        if (frame.b == null) {
                            throw new IllegalStateException("Missing image data.  Call either setBitmap or setImageData to specify the image");
                        }
                        // Detection runs on the reduced bitmap, and the result is used only when
                        // at least one face is found.
                        SparseArray<Face> faces = getFaceDetector(AiroMakePhotobookActivity.this).detect(frame);
                        if (isFinished(AiroMakePhotobookActivity.this)) {
                            return null;
                        }

                        int targetWidth;
                        int targetHeight;
                        // For 90 and 270 degree modes the stored width and height swap, so
                        // targetWidth follows the rotated image.
                        if (item.mode % 180 == 0) {
                            targetWidth = item.width;
                            targetHeight = item.height;
                        } else {
                            targetWidth = item.height;
                            targetHeight = item.width;
                        }
                        // dw scales detector coordinates from the small bitmap up to full size. A
                        // photo 4000 wide decoded at 256 wide gives 15.625, so a face at x 100
                        // maps to 1562.5. Negative face positions are clamped to 0.
                        float dw = (float) targetWidth / bitmap.getWidth();
                        float imageWidth = targetWidth;
                        float imageHeight = targetHeight;
                        // filter.left and filter.top hold the full image size. Without faces only
                        // these two are set, and the crop fields keep their earlier values.
                        item.filter.left = imageWidth;
                        item.filter.top = imageHeight;
                        if (faces.size() > 0) {
                            // Center the crop on the detected faces
                            float midX = 0.0F;
                            float midY = 0.0F;
                            for (int r = 0; r < faces.size(); r++) {
                                Face face = faces.valueAt(r);
                                float ioff1 = face.getPosition().x * dw;
                                float ioff2 = face.getPosition().y * dw;
                                if (ioff1 < 0.0F) {
                                    ioff1 = 0.0F;
                                }
                                if (ioff2 < 0.0F) {
                                    ioff2 = 0.0F;
                                }
                                Bounds bounds = new Bounds(ioff1, ioff2, face.getWidth() * dw, face.getHeight() * dw);
                                item.filter.items.add(bounds);
                                // Each face adds its left plus half of bounds.right to midX, and
                                // its top plus half of bounds.bottom to midY. The sums are then
                                // averaged over the faces to give the point the crop centres on.
                                midX += bounds.right / 2.0F + bounds.left;
                                midY += bounds.bottom / 2.0F + bounds.top;
                            }
                            midX = midX / item.filter.items.size();
                            midY = midY / item.filter.items.size();
                            if (bookPage.imageFrames.size() <= j) {
                                // no frame for this image: leave the rest of this page
                                break;
                            }
                            float frameWidth = bookPage.imageFrames.get(j).width;
                            float frameHeight = bookPage.imageFrames.get(j).height;
                            float ratio = frameWidth / frameHeight;
                            float zoom;
                            // A frame narrower than the photo keeps the full height and crops the
                            // width to ratio × height around midX. filter.width holds the crop's
                            // left and filter.rotation its right, shifted back inside the image
                            // when they overflow. For a 4000×3000 photo in a 100×100 frame, the
                            // crop is 3000 wide; with midX 500, the left of -1000 becomes 0, the
                            // right 3000, and zoom is 30.
                            if (ratio < imageWidth / imageHeight) {
                                item.filter.height = 0.0F;
                                item.filter.alpha = imageHeight;
                                float cropWidth = ratio * imageHeight;
                                float cropLeft = midX - cropWidth / 2.0F;
                                item.filter.width = cropLeft;
                                float cropRight = item.filter.rotation = cropLeft + cropWidth;
                                if (cropLeft < 0.0F) {
                                    item.filter.width = 0.0F;
                                    item.filter.rotation = cropWidth;
                                } else if (cropRight > imageWidth) {
                                    item.filter.rotation = imageWidth;
                                    item.filter.width = imageWidth - cropWidth;
                                }
                                zoom = imageHeight / frameHeight;
                            } else {
                                // A frame at least as wide as the photo keeps the full width and
                                // crops the height to width / ratio around midY. filter.height
                                // holds the crop top and filter.alpha the bottom, clamped the same
                                // way. zoom is image pixels per frame unit.
                                item.filter.width = 0.0F;
                                item.filter.rotation = imageWidth;
                                float cropHeight = imageWidth / ratio;
                                float cropTop = midY - cropHeight / 2.0F;
                                item.filter.height = cropTop;
                                float cropBottom = item.filter.alpha = cropTop + cropHeight;
                                if (cropTop < 0.0F) {
                                    item.filter.height = 0.0F;
                                    item.filter.alpha = cropHeight;
                                } else if (cropBottom > imageHeight) {
                                    item.filter.alpha = imageHeight;
                                    item.filter.height = imageHeight - cropHeight;
                                }
                                zoom = imageWidth / frameWidth;
                            }
                            // drawLeft and drawTop place the whole photo so that the crop's
                            // top-left corner lands on the frame's corner. With zoom 30 and a crop
                            // left of 600, the photo starts 20 units left of posX.
                            item.drawLeft = bookPage.imageFrames.get(j).posX - item.filter.width / zoom;
                            item.drawTop = bookPage.imageFrames.get(j).posY - item.filter.height / zoom;
                            float frameBottom = bookPage.imageFrames.get(j).posY + bookPage.imageFrames.get(j).height;
                            item.drawBottom = androidx.activity.result.SpanMath.offset(imageHeight, item.filter.alpha, zoom, frameBottom);
                            float frameRight = bookPage.imageFrames.get(j).posX + bookPage.imageFrames.get(j).width;
                            item.drawRight = androidx.activity.result.SpanMath.offset(imageWidth, item.filter.rotation, zoom, frameRight);
                            // flipped is set only on items cropped around faces.
                            item.flipped = true;
                            bookPage.items.set(j, item);
                        }
                        // The decoded bitmap is recycled once its size and faces have been used,
                        // and the photo counts one step.
                        bitmap.recycle();
                        publishProgress(4, ++cnt, max);
                    }
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                return null;
            }
        }

        @Override
        public Void doInBackground(Void... params) {
            preparePages();
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            // Maps onto 10 to 80 percent: 35 of 70 steps gives 35, shown as 45.
            int percent = (values[1] * 70) / values[2];
            progressBar.setPercent(10 + percent);
        }

        @Override
        public void onPostExecute(Void aVoid) {
            // BookBuildTask starts even when preparePages ended early on an exception, as long as
            // the activity is not finished.
            if (!finished) {
                (new BookBuildTask()).execute();
            }
        }

        @Override
        public void onPreExecute() {
        }
    }

    /**
     * Final stage: downloads the shadow files and renders preview PNGs into the Airo preview
     * folder, one per alternative cover and one per book page. It then shows the finish view.
     */
    public class BookBuildTask extends AsyncTask<Void, Integer, Void> {

        @Override
        public void onPreExecute() {
        }

        public Void renderPreviews() {
            int cnt;
            int max;
            String previewFilePath;
            String coverLayout;
            String coverBackground;
            try {
                previewFilePath = StoragePaths.photobookPreviewAiroPath;
                PageRenderer.ensureDirectory(previewFilePath);
                File previewFolder = new File(previewFilePath);
                String[] fileNames = previewFolder.list();

                // Previews from an earlier run are deleted first, so the folder holds only this
                // book's files.
                for (int i = 0; i < fileNames.length; i++) {
                    File file = new File(previewFolder, fileNames[i]);
                    file.delete();
                }

                getCoverList(AiroMakePhotobookActivity.this).clear();
                // coverList is rebuilt from the bookItems of this product's card spec, except
                // those whose attrText is "1".
                for (int i = 0; i < bookData.bookItems.size(); i++) {
                    BookAttribute attr = bookData.bookItems.get(i);
                    if (attr.attrValue.equals(PageRenderer.getCardSpecName(getProductType(AiroMakePhotobookActivity.this)))
                            && !attr.attrText.equals("1")) {
                        getCoverList(AiroMakePhotobookActivity.this).add(attr);
                    }
                }

                ItemList shadows = new FileListLoader(AiroMakePhotobookActivity.this, photobook.pagesPerSpread, "01").shadowList;

                String shadowFilePath = StoragePaths.photobookShadowPath;
                PageRenderer.ensureDirectory(shadowFilePath);
                // max counts the pages, the alternative covers and the shadows, each rendered or
                // checked once.
                max = AiroPortraitEditActivity.pageList.size() + getCoverList(AiroMakePhotobookActivity.this).size()
                        + shadows.items.size();

                SharedPreferences prefs = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
                cnt = 0;
                for (int i = 0; i < shadows.items.size(); i++) {
                    String fileName = shadows.items.get(i).label;
                    File shadowFile = new File(shadowFilePath + fileName);

                    // A shadow is downloaded when it is missing, or when its stored version is
                    // below the item's order; the stored version is the int saved under its file
                    // name, 0 if none. The new order is then saved with commit, so the next run
                    // skips the file.
                    if (prefs.getInt(fileName, 0) < shadows.items.get(i).order || !shadowFile.exists()) {
                        AppUtils.isNetworkAvailable(AiroMakePhotobookActivity.this);

                        AppUtils.downloadFile("https://files.photobook.example//download/photobook_s8/download/" + fileName, shadowFilePath + fileName);

                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt(fileName, shadows.items.get(i).order);
                        editor.commit();
                    }

                    publishProgress(4, ++cnt, max);

                    if (isFinished(AiroMakePhotobookActivity.this)) {
                        return null;
                    }
                }

                // The cover's memo and title are read before the alternative covers are rendered,
                // and later go to loadLayout and loadPage when the front cover preview is built.
                coverLayout = AiroPortraitEditActivity.pageList.get(0).memo;
                coverBackground = AiroPortraitEditActivity.pageList.get(0).title;
                String backgroundPath = StoragePaths.photobookBackgroundPath;
                String decoPath = StoragePaths.photobookDecoPath;

                // Render one preview for each alternative cover
                for (int i = 0; i < getCoverList(AiroMakePhotobookActivity.this).size(); i++) {
                    String previewFile = previewFilePath + photobook.createTime + "_cover_" + (i + 1) + ".png";
                    BookAttribute cover = getCoverList(AiroMakePhotobookActivity.this).get(i);
                    // The page from copy3 loads this cover's layout and background. Its items
                    // field, though, is set to the cover's own list, so the trimming and null
                    // padding below also change pageList.get(0).items.
                    PhotoBookPage page = AiroPortraitEditActivity.pageList.get(0).copy3();
                    page.items = AiroPortraitEditActivity.pageList.get(0).items;
                    page.layoutType = 1;
                    page.loadLayout(cover.attrName, cover.attrLabel);
                    page.loadPage(cover.attrKey);
                    for (int j = 0; j < page.textFrames.size(); j++) {
                        if (page.textFrames.get(j).id.equals("book_textbox_seneca")) {
                            page.textFrames.get(j).text = photobook.title;
                            break;
                        }
                    }
                    // With several image frames, the single photo is kept last, the earlier slots
                    // are padded with nulls, and the cover bookmark's slot moves to the last
                    // frame: 3 frames give [null, null, photo] and positionY 2. With one frame,
                    // only the last photo is kept and the slot is 0.
                    if (page.imageFrames.size() > 1) {
                        int removeCount = page.items.size() - 1;
                        for (int j = 0; j < removeCount; j++) {
                            page.items.remove(0);
                        }
                        for (int j = 0; j < page.imageFrames.size() - 1; j++) {
                            page.items.add(0, null);
                        }
                        for (int j = 0; j < BookmarkStore.bookmarks.size(); j++) {
                            BookmarkStore.Bookmark bookmark = BookmarkStore.bookmarks.get(j);
                            if (bookmark.positionX == 0) {
                                bookmark.positionY = page.imageFrames.size() - 1;
                                break;
                            }
                        }
                    } else {
                        if (page.items.size() > 1) {
                            int removeCount = page.items.size() - 1;
                            for (int j = 0; j < removeCount; j++) {
                                page.items.remove(0);
                            }
                        }
                        for (int j = 0; j < BookmarkStore.bookmarks.size(); j++) {
                            BookmarkStore.Bookmark bookmark = BookmarkStore.bookmarks.get(j);
                            if (bookmark.positionX == 0) {
                                bookmark.positionY = 0;
                                break;
                            }
                        }
                    }
                    for (int j = 0; j < page.items.size(); j++) {
                        if (isFinished(AiroMakePhotobookActivity.this)) {
                            return null;
                        }
                        // The crop is computed the same face-centred way as in PageRenderTask,
                        // from the face bounds saved there. Empty slots and photos without faces
                        // are left as they are, and no draw position is computed for these
                        // previews.
                        PlacedImage item = page.items.get(j);
                        if (item != null && item.filePath != null && !item.filePath.isEmpty()) {
                            int targetWidth;
                            int targetHeight;
                            if (item.mode % 180 == 0) {
                                targetWidth = item.width;
                                targetHeight = item.height;
                            } else {
                                targetWidth = item.height;
                                targetHeight = item.width;
                            }
                            float imageWidth = targetWidth;
                            item.filter.left = imageWidth;
                            float imageHeight = targetHeight;
                            item.filter.top = imageHeight;
                            if (item.filter.items.size() > 0) {
                                float sumX = 0.0F;
                                float sumY = 0.0F;
                                for (int k = 0; k < item.filter.items.size(); k++) {
                                    Bounds bounds = item.filter.items.get(k);
                                    sumX += bounds.right / 2.0F + bounds.left;
                                    sumY += bounds.bottom / 2.0F + bounds.top;
                                }
                                float midX = sumX / item.filter.items.size();
                                float midY = sumY / item.filter.items.size();
                                float ratio = page.imageFrames.get(j).width / page.imageFrames.get(j).height;
                                if (ratio < imageWidth / imageHeight) {
                                    item.filter.height = 0.0F;
                                    item.filter.alpha = imageHeight;
                                    float cropWidth = imageHeight * ratio;
                                    float cropLeft = midX - cropWidth / 2.0F;
                                    item.filter.width = cropLeft;
                                    float cropRight = item.filter.rotation = cropLeft + cropWidth;
                                    if (cropLeft < 0.0F) {
                                        item.filter.width = 0.0F;
                                        item.filter.rotation = cropWidth;
                                    } else if (cropRight > imageWidth) {
                                        item.filter.rotation = imageWidth;
                                        item.filter.width = imageWidth - cropWidth;
                                    }
                                } else {
                                    item.filter.width = 0.0F;
                                    item.filter.rotation = imageWidth;
                                    float cropHeight = imageWidth / ratio;
                                    float cropTop = midY - cropHeight / 2.0F;
                                    item.filter.height = cropTop;
                                    float cropBottom = item.filter.alpha = cropTop + cropHeight;
                                    if (cropTop < 0.0F) {
                                        item.filter.height = 0.0F;
                                        item.filter.alpha = cropHeight;
                                    } else if (cropBottom > imageHeight) {
                                        item.filter.alpha = imageHeight;
                                        item.filter.height = imageHeight - cropHeight;
                                    }
                                }
                                item.flipped = true;
                                page.items.set(j, item);
                            }
                        }
                    }
                    // Missing background, decoration, sticker and layout icon files are fetched
                    // before rendering.
                    String backgroundName = page.getBackgroundName();
                    if (!new File(backgroundPath + backgroundName).exists()) {
                        AppUtils.isNetworkAvailable(AiroMakePhotobookActivity.this);
                        AppUtils.downloadFile("https://files.photobook.example//download/photobook_s8/background/" + backgroundName, backgroundPath + backgroundName);
                    }
                    if (isCancelled()) {
                        return null;
                    }
                    for (int j = 0; j < page.decoIcons.size(); j++) {
                        String fileName = page.decoIcons.get(j).filename;
                        if (!new File(decoPath + fileName).exists()) {
                            AppUtils.isNetworkAvailable(AiroMakePhotobookActivity.this);
                            AppUtils.downloadFile("https://files.photobook.example//download/photobook_s8/deco/" + fileName, decoPath + fileName);
                        }
                        if (isCancelled()) {
                            return null;
                        }
                    }
                    for (int j = 0; j < page.stickers.size(); j++) {
                        String fileName = page.stickers.get(j).text;
                        if (!new File(decoPath + fileName).exists()) {
                            AppUtils.isNetworkAvailable(AiroMakePhotobookActivity.this);
                            AppUtils.downloadFile("https://files.photobook.example//download/photobook_s8/deco/" + fileName, decoPath + fileName);
                        }
                        if (isCancelled()) {
                            return null;
                        }
                    }
                    for (int j = 0; j < page.layoutIcons.size(); j++) {
                        String fileName = page.layoutIcons.get(j).filename;
                        if (!new File(decoPath + fileName).exists()) {
                            AppUtils.isNetworkAvailable(AiroMakePhotobookActivity.this);
                            AppUtils.downloadFile("https://files.photobook.example//download/photobook_s8/deco/" + fileName, decoPath + fileName);
                        }
                        if (isCancelled()) {
                            return null;
                        }
                    }
                    // A failed render or write is logged and skipped, and the step still counts.
                    try {
                        Bitmap bitmap = PageRenderer.renderPage(AiroMakePhotobookActivity.this, photobook, page,
                                AiroPortraitEditActivity.pageList.get(0), 1.0F);
                        File file = new File(previewFile);
                        FileOutputStream fw = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fw);
                        fw.flush();
                        fw.close();
                        bitmap.recycle();
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    publishProgress(0, ++cnt, max);
                }
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                return null;
            }

            try {
                // Render the previews of the book pages themselves
                for (int i = 0; i < AiroPortraitEditActivity.pageList.size(); i++) {
                    String previewFile;
                    // Page 0 is saved as _cover_0, alongside the alternative covers numbered from
                    // 1. Later pages are saved as _page_ plus their index.
                    if (i == 0) {
                        previewFile = previewFilePath + photobook.createTime + "_cover_" + i + ".png";
                    } else {
                        previewFile = previewFilePath + photobook.createTime + "_page_" + i + ".png";
                    }
                    // The front cover reloads the saved layout, using the first alternative
                    // cover's attrLabel, and the saved background. It then gets the same slot
                    // adjustment as above. Here the nulls are also inserted into
                    // photobook.pageItemGroups.get(0), so the book's cover group keeps the cover's
                    // slot order.
                    if (i == 0) {
                        PhotoBookPage cover = AiroPortraitEditActivity.pageList.get(0);
                        cover.layoutType = 1;
                        cover.loadLayout(coverLayout, getCoverList(AiroMakePhotobookActivity.this).get(i).attrLabel);
                        cover.loadPage(coverBackground);
                        for (int j = 0; j < cover.textFrames.size(); j++) {
                            if (cover.textFrames.get(j).id.equals("book_textbox_seneca")) {
                                cover.textFrames.get(j).text = photobook.title;
                                break;
                            }
                        }
                        if (cover.imageFrames.size() > 1) {
                            int removeCount = cover.items.size() - 1;
                            for (int j = 0; j < removeCount; j++) {
                                cover.items.remove(0);
                            }
                            for (int j = 0; j < cover.imageFrames.size() - 1; j++) {
                                photobook.pageItemGroups.get(0).add(0, null);
                                cover.items.add(0, null);
                            }
                            for (int j = 0; j < BookmarkStore.bookmarks.size(); j++) {
                                BookmarkStore.Bookmark bookmark = BookmarkStore.bookmarks.get(j);
                                if (bookmark.positionX == 0) {
                                    bookmark.positionY = cover.imageFrames.size() - 1;
                                    break;
                                }
                            }
                        } else {
                            if (cover.items.size() > 1) {
                                int removeCount = cover.items.size() - 1;
                                for (int j = 0; j < removeCount; j++) {
                                    cover.items.remove(0);
                                }
                            }
                            for (int j = 0; j < BookmarkStore.bookmarks.size(); j++) {
                                BookmarkStore.Bookmark bookmark = BookmarkStore.bookmarks.get(j);
                                if (bookmark.positionX == 0) {
                                    bookmark.positionY = 0;
                                    break;
                                }
                            }
                        }
                        for (int j = 0; j < cover.items.size(); j++) {
                            if (isFinished(AiroMakePhotobookActivity.this)) {
                                return null;
                            }
                            PlacedImage item = cover.items.get(j);
                            if (item == null || item.filePath == null || item.filePath.isEmpty()) {
                                continue;
                            }
                            int targetWidth;
                            int targetHeight;
                            if (item.mode % 180 == 0) {
                                targetWidth = item.width;
                                targetHeight = item.height;
                            } else {
                                targetWidth = item.height;
                                targetHeight = item.width;
                            }
                            float imageWidth = targetWidth;
                            item.filter.left = imageWidth;
                            float imageHeight = targetHeight;
                            item.filter.top = imageHeight;
                            if (item.filter.items.size() <= 0) {
                                continue;
                            }
                            float sumX = 0.0F;
                            float sumY = 0.0F;
                            for (int k = 0; k < item.filter.items.size(); k++) {
                                Bounds bounds = item.filter.items.get(k);
                                sumX += bounds.right / 2.0F + bounds.left;
                                sumY += bounds.bottom / 2.0F + bounds.top;
                            }
                            float midX = sumX / item.filter.items.size();
                            float midY = sumY / item.filter.items.size();
                            float frameWidth = cover.imageFrames.get(j).width;
                            float frameHeight = cover.imageFrames.get(j).height;
                            float ratio = frameWidth / frameHeight;
                            float zoom;
                            if (ratio < imageWidth / imageHeight) {
                                item.filter.height = 0.0F;
                                item.filter.alpha = imageHeight;
                                float cropWidth = ratio * imageHeight;
                                float cropLeft = midX - cropWidth / 2.0F;
                                item.filter.width = cropLeft;
                                float cropRight = item.filter.rotation = cropLeft + cropWidth;
                                if (cropLeft < 0.0F) {
                                    item.filter.width = 0.0F;
                                    item.filter.rotation = cropWidth;
                                } else if (cropRight > imageWidth) {
                                    item.filter.rotation = imageWidth;
                                    item.filter.width = imageWidth - cropWidth;
                                }
                                zoom = imageHeight / frameHeight;
                            } else {
                                item.filter.width = 0.0F;
                                item.filter.rotation = imageWidth;
                                float cropHeight = imageWidth / ratio;
                                float cropTop = midY - cropHeight / 2.0F;
                                item.filter.height = cropTop;
                                float cropBottom = item.filter.alpha = cropTop + cropHeight;
                                if (cropTop < 0.0F) {
                                    item.filter.height = 0.0F;
                                    item.filter.alpha = cropHeight;
                                } else if (cropBottom > imageHeight) {
                                    item.filter.alpha = imageHeight;
                                    item.filter.height = imageHeight - cropHeight;
                                }
                                zoom = imageWidth / frameWidth;
                            }
                            // Unlike the alternative previews, the front cover also gets its draw
                            // position from the crop and zoom.
                            item.drawLeft = cover.imageFrames.get(j).posX - item.filter.width / zoom;
                            item.drawTop = cover.imageFrames.get(j).posY - item.filter.height / zoom;
                            float frameBottom = cover.imageFrames.get(j).posY + cover.imageFrames.get(j).height;
                            item.drawBottom = androidx.activity.result.SpanMath.offset(imageHeight, item.filter.alpha, zoom, frameBottom);
                            float frameRight = cover.imageFrames.get(j).posX + cover.imageFrames.get(j).width;
                            item.drawRight = androidx.activity.result.SpanMath.offset(imageWidth, item.filter.rotation, zoom, frameRight);
                            item.flipped = true;
                            cover.items.set(j, item);
                        }
                    }
                    try {
                        Bitmap bitmap = PageRenderer.renderPage(AiroMakePhotobookActivity.this, photobook,
                                AiroPortraitEditActivity.pageList.get(i), AiroPortraitEditActivity.pageList.get(0), 1.0F);
                        File file = new File(previewFile);
                        FileOutputStream fw = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fw);
                        fw.flush();
                        fw.close();
                        bitmap.recycle();
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    publishProgress(0, ++cnt, max);
                }
                FileListLoader loader = new FileListLoader(AiroMakePhotobookActivity.this, photobook.pagesPerSpread, "11");
                ensureReady(AiroMakePhotobookActivity.this, loader.layoutInfo);
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                return null;
            }
        }

        @Override
        public Void doInBackground(Void... voids) {
            renderPreviews();
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            // Maps onto 80 to 100 percent: 5 of 20 steps gives 5, shown as 85.
            int percent = (values[1] * 20) / values[2];
            progressBar.setPercent(percent + 80);
        }

        @Override
        public void onPostExecute(Void aVoid) {
            if (!finished) {
                for (int i = 0; i < maskViewIds.length; i++) {
                    findViewById(maskViewIds[i]).setVisibility(View.VISIBLE);
                }
                // completed stops the Handler loops again. The reminder dialog's dismiss listener
                // receives this activity.
                completed = true;
                findViewById(R.id.layoutCircleProgress).setVisibility(View.GONE);
                findViewById(R.id.layoutTitle).setVisibility(View.GONE);
                findViewById(R.id.layoutFinish).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.imageMsg)).setImageResource(R.drawable.white_circle_admiration_mark);
                ((TextView) findViewById(R.id.txtMsg)).setText("포토북 구성이 완료되었습니다.\n주문 전 미리보기를 꼭 확인해주세요.");

                Dialog dialog2 = new OkMessageDialog(AiroMakePhotobookActivity.this, "얼굴 등 중요 부위가 잘리진 않는지\n미리보기를 꼭 확인해 주세요.\n");
                dialog2.setOnDismissListener(new ResultDismissListener(AiroMakePhotobookActivity.this));
                dialog2.show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The title must be non-empty and at most 25 by PrefsAndText.textLength. A rejected title
        // shows a toast, and nothing starts.
        if (v.getId() == R.id.txtTitleOk) {
            String msg = null;
            if ((((EditText) findViewById(R.id.editTitle)).getText().toString().isEmpty())) {
                msg = "포토북의 제목을 입력해주세요.";
            } else {
                if (androidx.appcompat.widget.PrefsAndText.textLength((EditText) findViewById(R.id.editTitle)) > 25) {
                    msg = "최대 한글 25자/50byte까지 입력가능합니다.";
                } else {
                    // An accepted title hides the masks and the keyboard, resets the progress to
                    // 0, and starts the second chain with LayoutMatchTask.
                    title = ((EditText) findViewById(R.id.editTitle)).getText().toString();
                    for (int i = 0; i < maskViewIds.length; i++) {
                        findViewById(maskViewIds[i]).setVisibility(View.GONE);
                    }

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(((EditText) findViewById(R.id.editTitle)).getWindowToken(), 0);
                    findViewById(R.id.layoutCircleProgress).setVisibility(View.VISIBLE);
                    findViewById(R.id.layoutTitle).setVisibility(View.GONE);
                    findViewById(R.id.layoutCircleCenter).setVisibility(View.VISIBLE);
                    progressBar.setPercent(0);

                    ((ImageView) findViewById(R.id.imageRobot)).setBackgroundColor(Color.parseColor("#35365A"));
                    ((ImageView) findViewById(R.id.imageRobot)).setImageResource(R.drawable.airo_background_icon);
                    ((TextView) findViewById(R.id.txtAiroMsg)).setText("아이로가 제목에 어울리는 배경을\n그려 넣고 있습니다.");
                    ((ImageView) findViewById(R.id.imageMsg)).setImageResource(R.drawable.white_triangle_warning);
                    ((TextView) findViewById(R.id.txtMsg)).setText("완료될 때까지 앱을 종료하거나\n네트워크를 중단하지 마십시오");
                    (new LayoutMatchTask()).execute();

                    // completed is cleared and both Handler loops are posted again, because they
                    // stopped reposting while it was set.
                    completed = false;

                    messageHandler.sendEmptyMessageDelayed(0, 2000);
                    imageRotateHandler.sendEmptyMessageDelayed(0, 2000);
                    return;
                }
            }
            Toast.makeText(AiroMakePhotobookActivity.this, msg, Toast.LENGTH_SHORT).show();
            return;
        }
    }

    /**
     * Picks a theme from the title and writes that theme's fonts and background keys into
     * outputBook.
     */
    public class LayoutMatchTask extends AsyncTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
        }

        @Override
        public Void doInBackground(Void... voids) {
            photobookConfigLoader = new PhotobookFormConfigLoader(AiroMakePhotobookActivity.this, productType);

            groupedBooks.clear();
            // Each product is grouped under the theme category whose id equals its fontColorName,
            // and takes that category's pages as textItems.
            for (BookInfo category : photobookConfigLoader.themeCategories) {
                ArrayList<BookData> groupBooks = new ArrayList<>();
                for (BookData book : photobookConfigLoader.products) {
                    if (category.id.equals(book.fontColorName)) {
                        book.textItems = category.pages;
                        groupBooks.add(book);
                    }
                }

                groupedBooks.add(groupBooks);
            }

            // Pick the product whose tags appear earliest in the title
            int matchIndex = 4096;
            // Each space-separated tag, with # removed, is searched for in the title. The product
            // whose tag occurs at the smallest index wins, and on a tie the earlier product stays
            // because the test is strict. For the title "summer beach" with tags #beach and
            // #summer, beach is at 7 and summer at 0, so the summer product is chosen.
            int matchPos = -1;
            for (int i = 0; i < photobookConfigLoader.products.size(); i++) {
                BookData product = photobookConfigLoader.products.get(i);
                if (product.titleText != null && !product.titleText.isEmpty()) {
                    String[] titleElements = product.titleText.split(" ");
                    for (int j = 0; j < titleElements.length; j++) {
                        String itemName = titleElements[j];
                        if (itemName.isEmpty()) {
                            continue;
                        }

                        if (itemName.contains("#")) {
                            itemName = itemName.replace("#", "");
                        }
                        String titleText = title;
                        // Lowercasing applies only to strings made solely of ASCII letters.
                        // "Beach" becomes beach, but "Beach Trip" keeps its case because of the
                        // space.
                        if (Pattern.matches("^[a-zA-Z]*$", titleText)) {
                            titleText = titleText.toLowerCase();
                        }
                        if (Pattern.matches("^[a-zA-Z]*$", itemName)) {
                            itemName = itemName.toLowerCase();
                        }

                        if (titleText.contains(itemName) && matchIndex > titleText.indexOf(itemName)) {
                            matchIndex = titleText.indexOf(itemName);
                            matchPos = i;
                        }
                    }
                }
            }
            // With no match, outputBook keeps its defaults and empty page keys, which
            // LayoutLoadTask then fills from the server backgrounds.
            if (matchPos != -1) {
                BookData product = photobookConfigLoader.products.get(matchPos);
                outputBook.fontFace = product.fontFace;
                outputBook.fontColorName = product.fontColorName;
                outputBook.fontStyle = product.fontStyle;
                outputBook.titleText = product.titleText;
                ArrayList<String> pages = new ArrayList<>();
                // The product's cover for this card spec sets the front cover's layout and
                // background. The prolog and epilog take only background keys, and the page keys
                // are collected in order.
                for (int j = 0; j < product.coverItems.size(); j++) {
                    if (product.coverItems.get(j).attrType.equals("cover")
                            && PageRenderer.getCardSpecName(productType).equals(product.coverItems.get(j).attrValue)) {
                        outputBook.coverItems.get(0).attrName = product.coverItems.get(j).attrName;
                        outputBook.coverItems.get(0).attrKey = product.coverItems.get(j).attrKey;
                    }
                    if (product.coverItems.get(j).attrType.equals("prolog")) {
                        outputBook.coverItems.get(1).attrKey = product.coverItems.get(j).attrKey;
                    }
                    if (product.coverItems.get(j).attrType.equals("page")) {
                        pages.add(product.coverItems.get(j).attrKey);
                    }
                    if (product.coverItems.get(j).attrType.equals("epilog")) {
                        outputBook.coverItems.get(outputBook.coverItems.size() - 1).attrKey = product.coverItems.get(j).attrKey;
                    }
                }

                int pageIndex = 0;
                // Page backgrounds repeat cyclically over the spreads, so 3 keys across 5 spreads
                // give k1, k2, k3, k1, k2.
                for (int j = 2; j < outputBook.coverItems.size() - 1; j++) {
                    outputBook.coverItems.get(j).attrKey = pages.get(pageIndex);
                    pageIndex++;
                    if (pageIndex >= pages.size()) {
                        pageIndex = 0;
                    }
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            if (!finished) {
                progressBar.setPercent(5);
                (new LayoutLoadTask()).execute();
            }
        }
    }
}
