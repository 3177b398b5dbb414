/*
 * Lets the user pick a phone model and a case design for one of two case types (1 and 2, shown as
 * two tabs), previewing each design in a gallery, then sends the choice to a photo picker.
 * LoadCaseDataTask loads the catalog off the UI thread. Its onPostExecute then picks starting
 * indices from the intent or from defaults and calls selectCaseType, selectPhone and selectCase in
 * that order. The fields caseType, phoneIndex and caseIndex are the shared selection state, and
 * lookups index the hard or bumper list chosen by caseType. When the picker returns under request
 * code 10, the selection is passed on to the photo setting screen.
 */
package fenralix.app.cydavan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.cydavan.download.CacheEntry;
import app.cydavan.download.CaseGalleryAdapter;
import app.cydavan.download.GallerySelectionListener;
import app.catalog3.CaseCatalog;
import app.render.AppUtils;
import app.render.StoragePaths;
import imageloader.ImageLoader;
import imagerequest.ImageRequestManager;
import imagetarget.ImageViewTarget;
import app.model.BookData;
import app.model.BookmarkStore;
import app.model.ProductItem;
import app.model.ResourceItem;

import java.text.DecimalFormat;
import java.util.ArrayList;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.photoprint.id.SelectMainDuplicationActivity;
import fenralix.app.utils.OneFlingGallery;

public class CydaVanSelectActivity extends FenralixBaseActivity implements View.OnClickListener {
    public static final int DEFAULT_INDEX = 0;
    /**
     * Selects which list pair is active: 1 means hardPhones/hardCases and 2 means
     * bumperPhones/bumperCases. Most methods branch on this field rather than taking the type as a
     * parameter.
     */
    public int caseType = 1;
    public ImageLoader imageCache = ImageLoader.getInstance();
    public OneFlingGallery caseGallery;
    public CaseGalleryAdapter caseGalleryAdapter;
    public TextView phoneNameLabel;
    public TextView caseNameLabel;
    /**
     * Display names are kept parallel by index to hardPhones and bumperPhones. The case name
     * arrays are rebuilt for the selected phone by buildCaseNames and stay null until then.
     */
    public String[] hardPhoneNames;
    public String[] bumperPhoneNames;
    public String[] hardCaseNames;
    public String[] bumperCaseNames;
    /**
     * Both indices point into the lists of the current caseType, so they must be remapped when the
     * type changes, as selectCaseType does.
     */
    public int phoneIndex = 0;
    public int caseIndex = 0;
    public ArrayList<ProductItem> hardPhones = new ArrayList<ProductItem>();
    public ArrayList<ResourceItem> hardCases = new ArrayList<ResourceItem>();
    public ArrayList<ProductItem> bumperPhones = new ArrayList<ProductItem>();
    public ArrayList<ResourceItem> bumperCases = new ArrayList<ResourceItem>();
    /**
     * casePhotos holds every photo entry from the catalog. visibleCasePhotos holds one entry per
     * case for the selected phone and is what the gallery shows.
     */
    public ArrayList<CacheEntry> casePhotos = new ArrayList<CacheEntry>();
    public ArrayList<CacheEntry> visibleCasePhotos = new ArrayList<CacheEntry>();

    /**
     * Animates the loading indicator: each message reloads the loading image and schedules the
     * next message 100 ms later. The loop runs until onPostExecute removes message 0 or the
     * loading view is gone.
     */
    public Handler loadingHandler6 = new Handler() {
        public void handleMessage(Message msg)
        {
            // Stops the loop without rescheduling once the layout no longer contains the loading
            // view.
            if (findViewById(R.id.imgLoading) == null)
                return;

            try
            {
                ImageView imgView = findViewById(R.id.imgLoading);
                ImageViewTarget target = new ImageViewTarget(imgView);
                ImageRequestManager.with(CydaVanSelectActivity.this).load(R.raw.loading_icon).into(target);

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            Log.e("LoadingImageHandler", "Cur Image index = " + 0);

            loadingHandler6.sendEmptyMessageDelayed(0, 100);
        }
    };

    /**
     * Loads the catalog off the UI thread, then, back on the UI thread, restores or defaults the
     * selection and builds the screen.
     */
    public class LoadCaseDataTask extends AsyncTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... voids) {
            // Exceptions are swallowed, so a failed load just leaves some lists empty. The size
            // checks in onPostExecute then send the user home.
            try {
                loadData(CydaVanSelectActivity.this);
            }
            catch (Exception e) {
            }
            return null;
        }

        @Override
        public void onPostExecute( Void voic) {
            super.onPostExecute(voic);

            // A positive fromType means the screen is reopened with an earlier selection, so the
            // phone and case are looked up from the extras.
            if(getIntent().getIntExtra("fromType", 0) > 0){
                String phoneSize = getIntent().getStringExtra("phoneSize");
                String caseId = getIntent().getStringExtra("caseId");

                // caseType must be set before the index searches, because both the loops below and
                // findGalaxyS5Index/findSingleCaseIndex read it to choose their list.
                caseType = getIntent().getIntExtra("caseType", 1);

                if(phoneSize != null && caseId != null){
                    // Phones match on exact size equality and cases on itemId containing caseId.
                    // When nothing matches, the index stays 0, the first entry.
                    int phoneIdx = 0;
                    if(caseType == 1){
                        for(int i = 0; i < hardPhones.size(); i++){
                            if(hardPhones.get(i).size.equals(phoneSize)){
                                phoneIdx = i;
                                break;
                            }
                        }
                    }
                    else{
                        for(int i = 0; i < bumperPhones.size(); i++){
                            if(bumperPhones.get(i).size.equals(phoneSize)){
                                phoneIdx = i;
                                break;
                            }
                        }
                    }

                    phoneIndex = phoneIdx;

                    int caseIdx = 0;
                    if(caseType == 1){
                        for(int i = 0; i < hardCases.size(); i++){
                            if(hardCases.get(i).itemId.contains(caseId)){
                                caseIdx = i;
                                break;
                            }
                        }
                    }
                    else{
                        for(int i = 0; i < bumperCases.size(); i++){
                            if(bumperCases.get(i).itemId.contains(caseId)){
                                caseIdx = i;
                                break;
                            }
                        }
                    }

                    caseIndex = caseIdx;
                }
                else {
                    // When either extra is missing, the defaults for the restored caseType are
                    // used instead.
                    phoneIndex = findGalaxyS5Index();
                    caseIndex = findSingleCaseIndex();
                }
            }
            else{
                caseType = getIntent().getIntExtra("caseType", 1);
                phoneIndex = findGalaxyS5Index();
                caseIndex = findSingleCaseIndex();
            }

            // Only the hard lists are checked here, so an empty bumper list is caught later in
            // selectCaseType, which then stays on the hard lists.
            if(hardPhones.size() < 1 || hardCases.size() < 1 || casePhotos == null || casePhotos.size() < 1){
                Toast.makeText(CydaVanSelectActivity.this, "폰케이스 정보가 유효하지 않습니다.", Toast.LENGTH_SHORT).show();
                restartHome(5);
            }
            else{
                // The order matters: selectCaseType with needReset true only styles the tabs,
                // selectPhone then builds the case names and the gallery, and selectCase needs
                // those name arrays to exist.
                selectCaseType(caseType, true);
                selectPhone(phoneIndex);
                selectCase(caseIndex);
            }

            if (findViewById(R.id.layoutLoading) != null)
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);//로딩화면을 감춘다
            // Ends the loading animation loop run by loadingHandler6.
            loadingHandler6.removeMessages(0);
        }
    }

    /**
     * 스마트폰 케이스 상품목록들을 얻는다.
     */
    public static void loadData(CydaVanSelectActivity instance) {
        // Runs on the background thread and writes the activity's lists directly. Because addAll
        // appends, calling it again on the same instance would add duplicate entries instead of
        // replacing them.
        instance.casePhotos.addAll(CaseCatalog.loadImageList(instance));

        instance.hardPhones.addAll(CaseCatalog.loadSavedCases(instance, 1));
        instance.hardCases.addAll(CaseCatalog.parseCaseList(instance, 1));
        instance.hardPhoneNames = new String[instance.hardPhones.size()];
        for (int i = 0; i < instance.hardPhones.size(); i++) {
            instance.hardPhoneNames[i] = instance.hardPhones.get(i).name;
        }

        instance.bumperPhones.addAll(CaseCatalog.loadSavedCases(instance, 2));
        instance.bumperCases.addAll(CaseCatalog.parseCaseList(instance, 2));
        instance.bumperPhoneNames = new String[instance.bumperPhones.size()];
        for (int i = 0; i < instance.bumperPhones.size(); i++) {
            // Bumper display names drop a fixed tag text from the product name, while the stored
            // ProductItem names keep it.
            instance.bumperPhoneNames[i] = instance.bumperPhones.get(i).name.replace("[터프]", "");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cydavan_select);

        imageCache.checkConfiguration();
        imageCache.clearMemoryCache(); // the shared image loader keeps no disk cache

        findViewById(R.id.btnTabHard).setOnClickListener(this);
        findViewById(R.id.btnTabBumper).setOnClickListener(this);
        caseGallery = findViewById(R.id.gallery);
        caseGallery.setAlwaysDrawnWithCacheEnabled(true);

        phoneNameLabel = findViewById(R.id.txtSelPhone);
        caseNameLabel = findViewById(R.id.txtSelCase);
        phoneNameLabel.setOnClickListener(this);
        caseNameLabel.setOnClickListener(this);

        findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
        findViewById(R.id.btnGoNextPage).setOnClickListener(this);
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        caseGallery.setOnItemSelectedListener(new GallerySelectionListener(this));

        //데이터 로딩 작업을 시작한다
        LoadCaseDataTask task = new LoadCaseDataTask();
        // Loading starts only after every view and listener is wired. The selection is not applied
        // until onPostExecute runs.
        task.execute();
    }

    /**
     * Switches the active tab to type. With needReset false, callers have already set caseType to
     * the new type, so the current indices still point into the old type's lists and are remapped
     * here. With needReset true, the indices are kept and only the tabs are styled.
     */
    public void selectCaseType(int type, boolean needReset) {
        int prevPhoneIndex = phoneIndex;
        int prevCaseIndex = caseIndex;
        if (!needReset) {
            // 이전 탭에서 선택한 기종과 케이스를 새 탭의 위치로 옮긴다.
            if (caseType == 1) {
                // An index that is out of range for the old lists ends the method before any
                // remapping or restyling.
                if (bumperPhones.size() <= phoneIndex) {
                    return;
                }
                if (bumperCases.size() <= caseIndex) {
                    return;
                }
                ProductItem bumperProduct = bumperPhones.get(phoneIndex);
                ResourceItem bumperCase = bumperCases.get(caseIndex);
                // Bumper values carry marks that hard values lack: "_t" is removed from the size
                // and every 't' character from itemId before a substring search. For example, size
                // "A_t" searches for hard sizes containing "A".
                phoneIndex = findPhoneIndex(hardPhones, bumperProduct.size.replace("_t", ""));
                caseIndex = findCaseIndex(hardCases, bumperCase.itemId.replace("t", ""));
            } else if (caseType == 2) {
                if (hardPhones.size() <= phoneIndex) {
                    return;
                }
                if (hardCases.size() <= caseIndex) {
                    return;
                }
                ProductItem hardProduct = hardPhones.get(phoneIndex);
                ResourceItem hardCase = hardCases.get(caseIndex);
                // Hard values are searched as substrings of bumper values, so a hard size "A"
                // finds the first bumper size that contains it, such as "A_t".
                phoneIndex = findPhoneIndex(bumperPhones, hardProduct.size);
                caseIndex = findCaseIndex(bumperCases, hardCase.itemId);
            } else {
                return;
            }
        }

        String errorMessage = "";
        // The tab is left unchanged when the target type has no data: caseType, which the callers
        // have already set to the new type, goes back to the other type, and the indices remapped
        // above go back to their previous values.
        if (caseType == 1 && (hardPhones.size() < 1 || hardCases.size() < 1)) {
            errorMessage = "하드케이스 정보가 없습니다.";
        } else if (caseType == 2 && (bumperPhones.size() < 1 || bumperCases.size() < 1)) {
            errorMessage = "터프케이스 정보가 없습니다.";
        }
        if (!"".equals(errorMessage)) {
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
            caseType = type == 1 ? 2 : 1;
            phoneIndex = prevPhoneIndex;
            caseIndex = prevCaseIndex;
            return;
        }

        // On success the chosen tab is highlighted and made unclickable, and the other tab is
        // re-enabled.
        caseType = type;
        if (type == 1) {
            ((TextView) findViewById(R.id.btnTabHard)).setClickable(false);
            ((TextView) findViewById(R.id.btnTabBumper)).setClickable(true);
            ((TextView) findViewById(R.id.btnTabHard)).setTextColor(Color.parseColor("#ff5014"));
            ((TextView) findViewById(R.id.btnTabHard)).setBackgroundResource(R.drawable.tab_btn);
            ((TextView) findViewById(R.id.btnTabBumper)).setBackgroundResource(R.drawable.tab_btn_h);
            ((TextView) findViewById(R.id.btnTabBumper)).setTextColor(Color.parseColor("#313431"));
        } else {
            ((TextView) findViewById(R.id.btnTabHard)).setClickable(true);
            ((TextView) findViewById(R.id.btnTabBumper)).setClickable(false);
            ((TextView) findViewById(R.id.btnTabHard)).setTextColor(Color.parseColor("#313431"));
            ((TextView) findViewById(R.id.btnTabHard)).setBackgroundResource(R.drawable.tab_btn_h);
            ((TextView) findViewById(R.id.btnTabBumper)).setBackgroundResource(R.drawable.tab_btn);
            ((TextView) findViewById(R.id.btnTabBumper)).setTextColor(Color.parseColor("#ff5014"));
        }
        // With needReset true the caller runs selectPhone and selectCase itself, so they are
        // skipped here.
        if (!needReset) {
            selectPhone(phoneIndex);
            selectCase(caseIndex);
        }
    }

    /**
     * Returns the first phone whose size contains productSize, or 0 when none does. An empty list
     * also gives 0, so callers rely on earlier non-empty checks.
     */
    public final int findPhoneIndex(ArrayList<ProductItem> phones, String productSize) {
        for (int i = 0; i < phones.size(); i++) {
            if (phones.get(i).size.contains(productSize)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Applies the same first-substring rule as findPhoneIndex to case itemIds.
     */
    public final int findCaseIndex(ArrayList<ResourceItem> cases, String itemId) {
        for (int i = 0; i < cases.size(); i++) {
            if (cases.get(i).itemId.contains(itemId)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Picks the default phone for a fresh start: the first phone of the current type whose name
     * contains a fixed model text, or 0 otherwise.
     */
    public final int findGalaxyS5Index() {
        if (caseType == 1) {
            for (int i = 0; i < hardPhones.size(); i++) {
                if (hardPhones.get(i).name.contains("갤럭시S5")) {
                    return i;
                }
            }
        } else {
            for (int i = 0; i < bumperPhones.size(); i++) {
                if (bumperPhones.get(i).name.contains("갤럭시S5")) {
                    return i;
                }
            }
        }

        return 0;
    }

    /**
     * Picks the default case for a fresh start: the first case of the current type whose itemName
     * contains a fixed marker text, or 0 otherwise.
     */
    public final int findSingleCaseIndex() {
        if (caseType == 1) {
            for (int i = 0; i < hardCases.size(); i++) {
                if (hardCases.get(i).itemName.contains("1매")) {
                    return i;
                }
            }
        } else {
            for (int i = 0; i < bumperCases.size(); i++) {
                if (bumperCases.get(i).itemName.contains("1매")) {
                    return i;
                }
            }
        }

        return 0;
    }

    /**
     * Makes index the current phone and shows its prices and name. It then rebuilds the case names
     * and the gallery, because case titles and preview photos depend on the phone's size.
     */
    public final void selectPhone(int index) {
        phoneIndex = index;
        // Prices are read at index before the bound check on the name arrays below, so index must
        // already be valid for the current type's phone list.
        String selectedTypePhoneSellingPrice = caseType == 1 ? hardPhones.get(index).sellingPrice : bumperPhones.get(index).sellingPrice;
        String selectedTypePhoneDiscountPrice = caseType == 1 ? hardPhones.get(index).discountPrice : bumperPhones.get(index).discountPrice;
        DecimalFormat formatter = new DecimalFormat("#,##0");
        double sellingPrice = 0;
        double discountPrice = 0;

        // Both values are parsed in one try, so a failed parse leaves that value and any later one
        // at 0. A zero value makes its label show the raw string instead. For example, "15000"
        // parses and is shown as "15,000" plus the currency suffix.
        try {
            sellingPrice = Double.parseDouble(selectedTypePhoneSellingPrice.trim());
            discountPrice = Double.parseDouble(selectedTypePhoneDiscountPrice.trim());
        }
        catch (Exception e) {
        }

        TextView originalPriceLabel = findViewById(R.id.txtOriginalPrice);
        originalPriceLabel.setText(sellingPrice != 0 ? formatter.format(sellingPrice) + "원" : selectedTypePhoneSellingPrice + "원");
        // The original price is drawn struck through, and the discount price follows it after an
        // arrow.
        originalPriceLabel.setPaintFlags(originalPriceLabel.getPaintFlags()
                | Paint.STRIKE_THRU_TEXT_FLAG);

        TextView sellingPriceLabel = findViewById(R.id.txtSellingPrice);
        sellingPriceLabel.setText(discountPrice != 0 ? "→" + formatter.format(discountPrice) + "원" : "→" + selectedTypePhoneDiscountPrice + "원");

        // 선택된 기종 이름을 표시한다.
        if (caseType == 1) {
            // An index past the names array falls back to the first phone instead of throwing.
            if (phoneIndex >= hardPhoneNames.length) {
                phoneIndex = 0;
            }
            phoneNameLabel.setText(hardPhoneNames[phoneIndex]);
        } else if (caseType == 2) {
            if (phoneIndex >= bumperPhoneNames.length) {
                phoneIndex = 0;
            }
            phoneNameLabel.setText(bumperPhoneNames[phoneIndex]);
        } else {
            return;
        }

        buildCaseNames();
        refreshGallery();
    }

    /**
     * Updates caseIndex and its label only; the gallery is moved separately through
     * setGalleryPosition. It needs the name array built by buildCaseNames.
     */
    public final void selectCase(int index) {
        caseIndex = index;
        if (caseType == 1) {
            // An out-of-range index resets caseIndex to 0, so the label shows the first case.
            if (index >= hardCaseNames.length) {
                caseIndex = 0;
            }
            caseNameLabel.setText(hardCaseNames[caseIndex]);
        } else if (caseType == 2) {
            if (index >= bumperCaseNames.length) {
                caseIndex = 0;
            }
            caseNameLabel.setText(bumperCaseNames[caseIndex]);
        }
    }

    public final void setGalleryPosition(int pos) {
        if (caseGallery != null) {
            caseGallery.setSelection(pos);
        }
    }

    /**
     * Builds the sample image path for the entry matching both size and case by swapping the
     * file's extension for ".png". For example, "a.jpg" becomes the sample path followed by
     * "a.png". Returns an empty string when no entry matches.
     */
    public final String getPhotoPath(String productSize, String caseId) {
        for (CacheEntry item : casePhotos) {
            if (item.sizeName.equals(productSize)
                    && item.contentName.equals(caseId)) {
                String path = item.imageName;
                return String.format("%s%s%s", StoragePaths.cydaVanSamplePath, AppUtils.getFileNameWithoutExtension(path), ".png");
            }
        }

        return "";
    }

    public final CacheEntry findPhotoItem(String productSize, String caseId) {
        for (CacheEntry item : casePhotos) {
            if (item.sizeName.equals(productSize)
                    && item.contentName.equals(caseId)) {
                return item;
            }
        }

        // Returning an empty entry instead of null lets refreshGallery add a placeholder for a
        // case that has no photo.
        return new CacheEntry();
    }

    /**
     * Rebuilds only the current type's case names, titled for the selected phone's size, so the
     * other type's array can stay stale until its tab is selected.
     */
    public final void buildCaseNames() {
        if (caseType == 1) {
            hardCaseNames = new String[hardCases.size()];
            for (int i = 0; i < hardCases.size(); i++) {

                hardCaseNames[i] = CaseCatalog.getCaseTitle(this, caseType, hardCases.get(i).itemId, hardPhones.get(phoneIndex).size);
            }
        } else if (caseType == 2) {
            bumperCaseNames = new String[bumperCases.size()];
            for (int i = 0; i < bumperCases.size(); i++) {
                bumperCaseNames[i] = CaseCatalog.getCaseTitle(this, caseType, bumperCases.get(i).itemId, bumperPhones.get(phoneIndex).size);
            }
        }
    }

    /**
     * Builds one gallery entry per case of the current type in list order, so a gallery position
     * equals a caseIndex.
     */
    public final void refreshGallery() {
        // The same list object is cleared and refilled rather than replaced. The adapter is
        // created once and only notified afterwards.
        visibleCasePhotos.clear();
        if (caseType == 1) {
            final ProductItem hardPhone = hardPhones.get(phoneIndex);
            for (final ResourceItem item : hardCases) {
                CacheEntry newItem = new CacheEntry();
                newItem.copyFrom(findPhotoItem(hardPhone.size, item.itemId), getPhotoPath(hardPhone.size, item.itemId));
                visibleCasePhotos.add(newItem);
            }
        } else {
            final ProductItem bumperPhone = bumperPhones.get(phoneIndex);
            for (final ResourceItem item : bumperCases) {
                CacheEntry newItem = new CacheEntry();
                newItem.copyFrom(findPhotoItem(bumperPhone.size, item.itemId), getPhotoPath(bumperPhone.size, item.itemId));
                visibleCasePhotos.add(newItem);
            }
        }
        if (caseGalleryAdapter == null) {
            caseGalleryAdapter = new CaseGalleryAdapter(this, visibleCasePhotos);
            caseGallery.setAdapter(caseGalleryAdapter);
        } else {
            caseGalleryAdapter.notifyDataSetChanged();
        }

        // Restores the gallery position to caseIndex after the contents change.
        setGalleryPosition(caseIndex);
    }

    /**
     * 사진을 고른 뒤 케이스 사진 설정화면으로 넘어간다.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result is handled; a cancelled picker leaves this screen as it is.
        if (resultCode != Activity.RESULT_OK) return;

        switch (requestCode)
        {
            // Request code 10 belongs to the photo picker started from btnNext.
            case 10:
            {
                String phoneSize = null;
                String caseId = null;

                if(caseType == 1){
                    phoneSize = hardPhones.get(phoneIndex).size;
                    caseId = hardCases.get(caseIndex).itemId;
                }
                else if(caseType == 2){
                    phoneSize = bumperPhones.get(phoneIndex).size;
                    caseId = bumperCases.get(caseIndex).itemId;
                }

                if(phoneSize != null && !phoneSize.equals("") && caseId != null && !caseId.equals("")){
                    //케이스 사진 설정화면을 펼친다.
                    Intent intent = new Intent(this, CydaVanPhotoSettingActivity.class );

                    intent.putExtra("phoneSize", phoneSize);
                    intent.putExtra("caseId", caseId);
                    // caseType is sent as a long extra, so the receiving screen has to read it as
                    // a long.
                    intent.putExtra("caseType", (long) caseType);

                    startActivity(intent);
                    // This screen is finished, so it is no longer on the back stack beneath the
                    // photo setting screen.
                    finish();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back calls restartHome with 5 instead of the default back behaviour.
        restartHome(5);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnTabHard : {
                // caseType is set before the call because the remapping branch of selectCaseType
                // reads the new type from this field.
                if (caseType != 1) {
                    caseType = 1;
                    selectCaseType(caseType, false);
                }
            }
            break;

            case R.id.btnTabBumper : {
                if (caseType != 2) {
                    caseType = 2;
                    selectCaseType(caseType, false);
                }
            }
            break;

            case R.id.txtSelPhone : {
                //select phone
                AlertDialog.Builder phoneSelectorDialog = new AlertDialog.Builder(this);
                phoneSelectorDialog.setTitle("스마트폰 케이스 기종 선택");
                // The item chosen in the dialog is an index into the current type's phone list.
                phoneSelectorDialog.setItems(caseType == 1 ? hardPhoneNames : bumperPhoneNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int index) {
                        selectPhone(index);
                    }
                });
                AlertDialog alert = phoneSelectorDialog.create();
                alert.show();
            }
            break;

            case R.id.txtSelCase : {
                //select case
                AlertDialog.Builder caseSelectorDialog = new AlertDialog.Builder(this);
                caseSelectorDialog.setTitle("스마트폰 케이스 디자인 선택");
                caseSelectorDialog.setItems(caseType == 1 ? hardCaseNames : bumperCaseNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int index) {
                        // Choosing a design only moves the gallery; caseIndex is not updated here.
                        if (caseGallery != null) {
                            caseGallery.setSelection(index);
                        }
                    }
                });
                AlertDialog alert = caseSelectorDialog.create();
                alert.show();
            }
            break;

            case R.id.btnGoPrevPage : {
                // caseIndex is changed before the gallery moves and is kept between 0 and the last
                // index of the current case names.
                if (caseIndex > 0) {
                    setGalleryPosition(--caseIndex);
                }
            }
            break;

            case R.id.btnGoNextPage : {
                if (caseIndex < (caseType == 1 ? hardCaseNames.length - 1 : bumperCaseNames.length - 1)) {
                    setGalleryPosition(++caseIndex);
                }
            }
            break;

            case R.id.btnBack : {
                restartHome(5);
            } break;

            case R.id.btnNext : {
                // Clears the shared bookmark store before a new photo selection starts.
                BookmarkStore.bookmarks.clear();

                int minPhotoCount = 0;
                if(caseType == 1){
                    ProductItem phoneVo = hardPhones.get(phoneIndex);
                    ResourceItem caseVo = hardCases.get(caseIndex);
                    BookData bookData = new BookData(phoneVo.size, caseVo.itemId);
                    // The number of image frames in the chosen phone and case layout becomes the
                    // photo count passed to the picker.
                    minPhotoCount = bookData.imageFrames.size();
                }
                else if(caseType == 2){
                    ProductItem phoneVo = bumperPhones.get(phoneIndex);
                    ResourceItem caseVo = bumperCases.get(caseIndex);
                    BookData bookData = new BookData(phoneVo.size, caseVo.itemId);
                    minPhotoCount = bookData.imageFrames.size();
                }

                Intent intent = new Intent(this, SelectMainDuplicationActivity.class);
                intent.putExtra("IMG_COUNT", minPhotoCount);                                 //최소 사진개수
                intent.putExtra("CHANGE_PHOTO", false);
                intent.putExtra("MIN_WIDTH", 370);
                intent.putExtra("MIN_HEIGHT", 760);
                intent.putExtra("ALLOW_LOW", false);
                // The picker's result returns to onActivityResult under request code 10.
                startActivityForResult(intent, 10);
            }
        }
    }
}
