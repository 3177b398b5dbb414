/*
 * Lets the user pick a phone-case design for the fixed phone size in phoneSize, then sends the
 * choice on to photo selection and photo setting. onCreate wires the buttons and starts
 * LoadCaseTask. That task fills photoList and caseList in the background. On the UI thread it then
 * picks the starting index, builds the caseNames labels and the selectedPhotos gallery entries,
 * and binds the gallery adapter. caseNames, caseList and selectedPhotos are built in the same
 * order, so currentIndex addresses all three. The Next button starts a photo picker with request
 * code 10, and a RESULT_OK reply forwards phoneSize and the current case id to
 * CydaVanPhotoSettingActivity.
 */
package fenralix.app.cydavan;

import imageloader.ImageLoader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

import app.model.BookData;
import app.model.BookmarkStore;
import app.model.ResourceItem;

import app.render.AppUtils;
import app.render.StoragePaths;

import app.cydavan.download.CacheEntry;
import app.cydavan.download.CaseGalleryAdapter;
import app.cydavan.download.SpinnerSelectListener;

import app.catalog3.CydaVanManager;

import imagetarget.ImageViewTarget;
import imagerequest.ImageRequestManager;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.photoprint.id.SelectMainDuplicationActivity;
import fenralix.app.utils.OneFlingGallery;

public class CydaVan9SelectActivity extends FenralixBaseActivity implements View.OnClickListener {
    public TextView caseNameView;
    public OneFlingGallery gallery;
    /**
     * ImageLoader singleton whose memory cache is cleared each time the screen is created.
     */
    public ImageLoader caseManager = ImageLoader.getInstance();
    public CaseGalleryAdapter caseAdapter;

    /**
     * Position in caseList, caseNames and selectedPhotos; it is set by the prev/next buttons,
     * selectCase and the starting-index logic in onPostExecute.
     */
    public int currentIndex = 0;
    public String[] caseNames;
    /**
     * Default for the "fromType" extra; 0 fails the "> 0" test, so a missing extra falls through
     * to findDefaultCaseIndex.
     */
    public static final int NO_INDEX;

    static {
        NO_INDEX = 0;
    }

    /**
     * Filled by addAll in doInBackground, so it is empty until the task finishes or if loading
     * throws.
     */
    public ArrayList<ResourceItem> caseList = new ArrayList<ResourceItem>();
    public ArrayList<CacheEntry> photoList = new ArrayList<CacheEntry>();
    /**
     * One entry per case, in caseList order; this list is handed to CaseGalleryAdapter, so gallery
     * position i shows case i.
     */
    public ArrayList<CacheEntry> selectedPhotos = new ArrayList<CacheEntry>();

    /**
     * Compared with CacheEntry.size, passed as the first BookData argument and forwarded as the
     * "phoneSize" extra.
     */
    public String phoneSize = "Note9s";

    /**
     * Back goes to restartHome(5) instead of the default finish, the same as btnBack.
     */
    public void onBackPressed() {
        this.restartHome(5);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnNext:
                // With no cases loaded, caseList.get(currentIndex) would throw, so Next is ignored
                // until loading has produced at least one case.
                if (caseList.isEmpty()) {
                    break;
                }
                // BookmarkStore.bookmarks is a static shared list; it is emptied each time before
                // the picker is launched.
                BookmarkStore.bookmarks.clear();
                Intent intent = new Intent(CydaVan9SelectActivity.this, SelectMainDuplicationActivity.class);
                // The photo count asked for equals the number of frames BookData builds for this
                // phone and case; a case layout with 3 frames passes IMG_COUNT 3.
                intent.putExtra("IMG_COUNT",
                        new BookData(phoneSize, caseList.get(currentIndex).itemId).imageFrames.size());
                intent.putExtra("CHANGE_PHOTO", false);
                intent.putExtra("MIN_WIDTH", 370);
                intent.putExtra("MIN_HEIGHT", 760);
                intent.putExtra("ALLOW_LOW", false);
                // Request code 10 is the only code onActivityResult acts on.
                startActivityForResult(intent, 10);
                break;
            case R.id.txtSelCase:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("스마트폰 케이스 디자인 선택");
                // Choosing an entry only moves the gallery selection; this handler does not set
                // currentIndex or the label itself.
                builder.setItems(caseNames, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (gallery != null) {
                            gallery.setSelection(which);
                        }
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                break;
            case R.id.btnGoPrevPage:
                // Stops at index 0; the gallery is scrolled so it matches the new index.
                if (currentIndex > 0) {
                    currentIndex--;
                    scrollGalleryTo(currentIndex);
                }
                break;
            case R.id.btnGoNextPage:
                // caseNames is null until loading finishes, so pressing this button before that
                // does nothing.
                if (caseNames != null && currentIndex < caseNames.length - 1) {
                    currentIndex++;
                    scrollGalleryTo(currentIndex);
                }
                break;
            case R.id.btnBack:
                this.restartHome(5);
                break;
            default:
                break;
        }
    }

    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.cydavan9_select);
        // Clear the memory and disk image caches
        this.caseManager.checkConfiguration();
        this.caseManager.clearMemoryCache(); // the shared image loader keeps no disk cache
        this.gallery = findViewById(R.id.gallery);
        this.gallery.setAlwaysDrawnWithCacheEnabled(true);
        this.caseNameView = findViewById(R.id.txtSelCase);
        this.caseNameView.setOnClickListener(this);
        findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
        findViewById(R.id.btnGoNextPage).setOnClickListener(this);
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        this.gallery.setOnItemSelectedListener(new SpinnerSelectListener(this));
        new LoadCaseTask().execute(new Void[0]);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picker results leave the screen as it is.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 10) {
            String selectedPhone = this.phoneSize;
            // Uses currentIndex as it stands when the picker returns, so the case is the one
            // selected when Next was pressed unless the index changed since.
            String selectedCase = this.caseList.get(currentIndex).itemId;
            // phoneSize is always the non-empty constant here, so in effect this only rejects a
            // null or empty case id.
            if (selectedPhone != null && !selectedPhone.equals("") && selectedCase != null && !selectedCase.equals("")) {
                Intent intent = new Intent(CydaVan9SelectActivity.this, CydaVanPhotoSettingActivity.class);
                intent.putExtra("phoneSize", selectedPhone);
                intent.putExtra("caseId", selectedCase);
                intent.putExtra("caseType", 1L);
                startActivity(intent);
                // The selection screen is finished so it is not left on the back stack behind
                // photo setting.
                finish();
            }
        }
    }

    /**
     * Linear search for the first case whose itemName contains "1매". It returns 0 when none
     * matches or the list is empty; for example, names [A, B 1매, C 1매] give 1.
     */
    public final int findDefaultCaseIndex() {
        int result = 0;
        for (int i = 0; i < this.caseList.size(); i++) {
            if (this.caseList.get(i).itemName.contains("1매")) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * Indexes at or past caseNames.length wrap to 0; for example, with 5 names selinx 7 becomes 0.
     * Negative values are not handled, and caseNames must already be filled by onPostExecute.
     */
    public final void selectCase(int selinx) {
        this.currentIndex = selinx;
        if (this.currentIndex >= this.caseNames.length) {
            this.currentIndex = 0;
        }
        this.caseNameView.setText(this.caseNames[this.currentIndex]);
    }

    /**
     * Does nothing when the gallery view is missing.
     */
    public final void scrollGalleryTo(int index) {
        if (this.gallery != null) {
            this.gallery.setSelection(index);
        }
    }

    /**
     * Each message reloads the loading_icon resource into imgLoading and posts itself again after
     * 100 ms, so once started it repeats until message 0 is removed in onPostExecute or imgLoading
     * is absent.
     */
    public Handler loadingHandler4 = new Handler() {
        public void handleMessage(Message message) {
            if (findViewById(R.id.imgLoading) == null) {
                return;
            }
            try {
                ImageViewTarget imageTarget = new ImageViewTarget(findViewById(R.id.imgLoading));
                ImageRequestManager.with(CydaVan9SelectActivity.this).load(R.raw.loading_icon).into(imageTarget);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            Log.e("LoadingImageHandler", "Cur Image index = 0");
            loadingHandler4.sendEmptyMessageDelayed(0, 100L);
        }
    };

    public class LoadCaseTask extends AsyncTask<Void, Void, Void> {
        public LoadCaseTask() {
        }

        public void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Exceptions are swallowed, so a failed load simply leaves one or both lists short or
         * empty, which onPostExecute then treats as invalid data.
         */
        public Void doInBackground(Void[] params) {
            try {
                CydaVan9SelectActivity.this.photoList.addAll(CydaVanManager.loadImageItems(CydaVan9SelectActivity.this));
                CydaVan9SelectActivity.this.caseList.addAll(CydaVanManager.loadThemes(CydaVan9SelectActivity.this, 1));
            } catch (Exception e) {
            }
            return null;
        }

        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            int selinx = 0;
            String selCaseId = null;
            // Start at the requested case when coming from another screen, else at the default one
            if (getIntent().getIntExtra("fromType", NO_INDEX) > 0
                    && (selCaseId = getIntent().getStringExtra("caseId")) != null) {
                int i = 0;
                while (i < caseList.size()) {
                    if (caseList.get(i).itemId.contains(selCaseId)) {
                        selinx = i;
                        break;
                    }
                    i++;
                }
                CydaVan9SelectActivity.this.currentIndex = selinx;
            } else {
                CydaVan9SelectActivity.this.currentIndex = findDefaultCaseIndex();
            }
            // At least one case and one photo entry are required; otherwise a toast is shown and
            // the app returns home. photoList is initialised at construction, so the null test
            // always passes.
            if (caseList.size() >= 1 && photoList != null && photoList.size() >= 1) {
                CydaVan9SelectActivity.this.caseNames = new String[CydaVan9SelectActivity.this.caseList.size()];
                int i = 0;
                // For each case, the full theme list is reloaded and searched by exact itemId. The
                // label is the text before the first "(" followed by "(사진", the frame count and
                // "매)". For example, "Clear(old)" with 3 frames becomes "Clear(사진3매)".
                while (i < caseList.size()) {
                    // Display name: the case name followed by its photo count
                    String caseId = CydaVan9SelectActivity.this.caseList.get(i).itemId;
                    ArrayList<ResourceItem> allCases = new ArrayList<ResourceItem>();
                    allCases.addAll(CydaVanManager.loadThemes(CydaVan9SelectActivity.this, 1));
                    ResourceItem caseItem = new ResourceItem();
                    for (ResourceItem candidate : allCases) {
                        if (candidate.itemId.equals(caseId)) {
                            caseItem = candidate;
                            break;
                        }
                    }
                    BookData caseData = new BookData(CydaVan9SelectActivity.this.phoneSize, caseId);
                    String caseName = "";
                    String[] nameParts = caseItem.itemName.split("\\(");
                    if (nameParts.length > 0) {
                        caseName = nameParts[0] + "(사진" + caseData.imageFrames.size() + "매)";
                    }
                    caseNames[i] = caseName;
                    i++;
                }
                // For each case, the first photoList entry with a matching size and content is
                // copied together with a sample path. That path is cydaVan9SamplePath, then what
                // AppUtils.getFileNameWithoutExtension returns for the entry's img, then ".png".
                // With no match, a fresh CacheEntry and an empty path are used.
                for (ResourceItem item : caseList) {
                    CacheEntry copy = new CacheEntry();
                    String phoneSize = CydaVan9SelectActivity.this.phoneSize;
                    String caseId = item.itemId;
                    CacheEntry caseCandidate = new CacheEntry();
                    Iterator<CacheEntry> candIterator = photoList.iterator();
                    while (candIterator.hasNext()) {
                        CacheEntry cand = candIterator.next();
                        if (cand.size.equals(phoneSize) && cand.content.equals(caseId)) {
                            caseCandidate = cand;
                            break;
                        }
                    }
                    phoneSize =CydaVan9SelectActivity.this.phoneSize;
                    caseId = item.itemId;
                    Iterator<CacheEntry> photoIterator = photoList.iterator();
                    String sampleFileName = "";
                    while (photoIterator.hasNext()) {
                        CacheEntry photo = photoIterator.next();
                        if (photo.size.equals(phoneSize) && photo.content.equals(caseId)) {
                            sampleFileName = String.format("%s%s%s", StoragePaths.cydaVan9SamplePath,
                                    AppUtils.getFileNameWithoutExtension(photo.img),".png");
                            break;
                        }
                    }
                    copy.copyFrom(caseCandidate, sampleFileName);
                    selectedPhotos.add(copy);
                }
                // The adapter is created on the first successful load and bound to selectedPhotos;
                // later runs only notify it of the changed list.
                if (caseAdapter == null) {
                    caseAdapter = new CaseGalleryAdapter(CydaVan9SelectActivity.this, CydaVan9SelectActivity.this.selectedPhotos);
                    CydaVan9SelectActivity.this.gallery.setAdapter(caseAdapter);
                } else {
                    caseAdapter.notifyDataSetChanged();
                }
                // Brings the label in line with the starting index and scrolls the gallery to that
                // index.
                CydaVan9SelectActivity.this.selectCase(CydaVan9SelectActivity.this.currentIndex);
                CydaVan9SelectActivity.this.scrollGalleryTo(CydaVan9SelectActivity.this.currentIndex);
            } else {
                Toast.makeText(CydaVan9SelectActivity.this, "폰케이스 정보가 유효하지 않습니다.", Toast.LENGTH_SHORT).show();
                CydaVan9SelectActivity.this.restartHome(5);
            }
            // Runs on both the success and failure branches, so the loading overlay is hidden and
            // the spinner loop is stopped either way.
            if(findViewById(R.id.layoutLoading)!=null)
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);
            loadingHandler4.removeMessages(0);
        }
    }
}
