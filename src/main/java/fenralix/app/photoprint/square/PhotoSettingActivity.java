package fenralix.app.photoprint.square;

import util.GridLayoutUtils;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.printsquare.PrintSquareUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import app.model.BookMeta;
import app.model.BookParser;
import app.model.BookPrice;
import app.model.BookmarkStore;
import app.model.ContentItem;
import app.model.EntryList;
import app.model.OrderItem;
import app.model.StringPair;

import app.print.PhotoInfo;

import app.cart.CartStore;

import app.printsquare2.CartRedirectListener;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.CartSavedDialog;
import app.upload.ChangeImageCountDialog;
import app.upload.LoadingDialog;
import app.upload.OkMessageDialog;
import app.upload.PhotoPrintOptionDialog;

import app.text.TextFormatter;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.CartActivity;
import fenralix.app.R;
import fenralix.app.photoprint.PhotoCache;
import fenralix.app.photoprint.id.PhotoEditActivity;
import fenralix.app.photoprint.id.SelectMainActivity;

/**
 * 정사각형 사진 설정 화면 Activity.
 *
 * - 선택된 사진 목록을 정사각형 레이아웃으로 배치하고 미리보기를 렌더링한다.
 * - 유광/무광 여부(finishType), 보정 여부(correctionEnabled)를 설정할 수 있다.
 * - 디자인 저장 시 장바구니 DB에 저장하고 미리보기 이미지를 파일로 남긴다.
 * - 배경 이미지, 아이콘, XML 설정 파일을 로컬에 없으면 내려받는다.
 */
public class PhotoSettingActivity extends FenralixBaseActivity implements OnClickListener {

    // 장바구니 저장 시 함께 전달되는 주문 정보
    public static OrderItem printSession;

    // XML에서 파싱한 정사각형 디자인 정보
    public BookParser squareDesign;

    // 후공정 선택값 (0=무광, 1=유광)
    public int finishType = 1;

    // 자동 보정 사용 여부
    public int correctionEnabled = 1;
    // 현재 작업 중인 사진 목록 (정사각형 영역 순서와 대응)
    public ArrayList<PhotoInfo> photoList = new ArrayList<PhotoInfo>();
    // 저장된 장바구니 항목 ID (0이면 신규, 1 이상이면 기존 항목 수정)
    public long savedProjectId = 0;

    // 이전 화면에서 전달받은 사이즈 인덱스
    public int sizeIndex = 0;

    // 미리보기 렌더링 배율 (원본 픽셀 -> 화면 픽셀)
    public float previewScale = 1.0f;

    // 현재 선택된 사진 프레임 인덱스 (-1이면 선택 없음)
    public int selectedIndex = -1;

    // 현재 선택된 프레임에 하이라이트가 적용된 상태인지 여부
    public boolean selectionHighlighted = false;

    // 이전 화면에서 전달받은 상품 정보
    public ContentItem productInfo;

    // 상품 가격 (장바구니 저장 시 사용)
    public int price=0;

    public ImageView previewImage;                    // 미리보기 이미지
    public RelativeLayout imageFrame;

    // 사진 프레임 타일 클릭 리스너
    // 클릭 시 tag(인덱스)를 읽어 selectedIndex에 반영하고 테두리 하이라이트를 토글한다.
    public OnClickListener  imageClickListner = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag must be a String holding an integer. Any other value fails the cast or the
            // parse.
            int index = Integer.parseInt((String) view.getTag());
            // Tapping a different frame resets the highlight flag, so that frame is highlighted
            // fresh rather than toggled off.
            if( index != selectedIndex ) {
                selectionHighlighted = false;
                selectedIndex = index;
            }
            // 선택된 사진은 새로운 border 붙이고, 나머지 사진들은 초기화
            for (int i = 0; i < imageFrame.getChildCount(); i++) {

                // Child index is compared directly with selectedIndex. This assumes imageFrame
                // holds only the frame tap views, added in frame order.
                if( i == selectedIndex ) {
                    if(!selectionHighlighted){
                        imageFrame.getChildAt(i).setBackgroundResource(R.drawable.border_red_select_h);
                        selectionHighlighted = true;
                    }else{
                        imageFrame.getChildAt(i).setBackgroundResource(R.drawable.border_red_select);
                        selectionHighlighted = false;
                        selectedIndex = -1;
                    }


                }else {
                    imageFrame.getChildAt(i).setBackgroundResource(R.drawable.border_red_select);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.print_wallet_photo_settng);

        Intent incomingIntent = getIntent();
        savedProjectId = incomingIntent.getLongExtra("key_param1", 0);
        sizeIndex = incomingIntent.getIntExtra("key_param2", 0);
        productInfo = (ContentItem) incomingIntent.getSerializableExtra("key_param3");
        finishType = incomingIntent.getIntExtra("key_param4", 1);
        correctionEnabled = incomingIntent.getIntExtra("key_param5", 1);
        // Without productInfo the screen closes here, before ResourceLoadTask, which reads
        // productInfo, is started.
        if (productInfo == null) {
            Toast.makeText(this, "잘못된 사진입니다.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        String sizeLabel = "4x4";
        // Indexes outside 0..4 keep the default "4x4" label.
        switch (sizeIndex) {
            case 0: sizeLabel = "4x4";  break;
            case 1: sizeLabel = "5x5";  break;
            case 2: sizeLabel = "6x6";  break;
            case 3: sizeLabel = "11x11";  break;
            case 4: sizeLabel = "12x12";  break;
        }
        TextView txtDetailTitle = findViewById(R.id.txtDetailTitle);
        txtDetailTitle.setText("정사각형사진 " + sizeLabel);
        //상단 이동,  이전(포토 사이즈 선택화면) , 다음
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);

        //미리보기 화면
        previewImage = findViewById(R.id.ivPhoto);

        //하단 메뉴 버튼들
        findViewById(R.id.btnBottomPreview).setOnClickListener(this);
        findViewById(R.id.btnBottomEdit).setOnClickListener(this);
        findViewById(R.id.btnBottomNext).setOnClickListener(this);
        findViewById(R.id.imgChangeSetting).setOnClickListener(this);

        //후공정 무/유광선택 , 보정 선택- 미리보기 아래 톱니바퀴 이미지(imgChangeSetting)-> 팝업 메뉴
        ImageView btnSetting = findViewById(R.id.imgChangeSetting);
        btnSetting.setVisibility(ImageView.VISIBLE);

        new ResourceLoadTask().execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every branch below reads data and selectedIndex, which are only meaningful after a
        // successful result.
        if (resultCode != RESULT_OK) return;


        if (requestCode == 10) { //---- 사진보정후 데이터처리-----//
             PhotoInfo  edtePic =(PhotoInfo)  data.getSerializableExtra("key_param1");
            if( edtePic == null ) {
                return;
            }
            //편집된 사진으로 선택된 프레임의 사진 교체
            photoList.set(selectedIndex, edtePic);
            //편집화면에서 변경내용 미리보기로
            new PreviewRenderTask().execute();
        }else if (requestCode == 11) {// 사진 선택 화면에서 돌아온 결과
            PhotoInfo edtePic =  (PhotoInfo) data.getSerializableExtra("SelFile");
            if( edtePic == null ) {
                return;
            }
            //방금 선택한 사진 -> 프레임 크기에 맞춰 crop 영역 계산
            edtePic.updateRotationAndSize();
            edtePic.computeCropRect(squareDesign.frames.get(selectedIndex).width, squareDesign.frames.get(selectedIndex).height);
           //변경된 사진 -> 기존 리스트 사진 대체
            if( selectedIndex < photoList.size() ) {
                photoList.set(selectedIndex, edtePic);
            } else {
                photoList.add(edtePic);
            }
            //변경내용 미리보기로
            new PreviewRenderTask().execute();
        }else if (requestCode == 12) {// 선택 사진 목록 전체를 다시 구성
            // The list is rebuilt only when there is at least one bookmark per frame.
            // buildPhotoList indexes frames by bookmark position.
            if (BookmarkStore.bookmarks == null || squareDesign.frames == null ){
                return;
            }else if( BookmarkStore.bookmarks.size() < squareDesign.frames.size() ) {
                return;
            }
            buildPhotoList();
            //변경내용 미리보기로
            new PreviewRenderTask().execute();
        }


    }
    //==========================================================================================//
    //선택 정보(BookmarkStore.bookmarks) 기반으로
    //실제 PhotoInfo 객체를 생성하여 photoList에 추가한다.
    public final void buildPhotoList() {
        photoList.clear();

        // The album cache is loaded lazily. findItem below looks photos up in it.
        if( PhotoCache.items == null || PhotoCache.items.size() < 1 ) {
            PhotoCache.loadAlbums(this);
        }

        // 북마크 기반으로 PhotoInfo 객체 조립
        for (int i = 0; i < BookmarkStore.bookmarks.size(); i++) {
            BookmarkStore.Bookmark bookmark = BookmarkStore.bookmarks.get(i);
            PhotoInfo entryItem = new PhotoInfo();
            // page 0: PhotoCache에서 파일 경로 조회
            if (bookmark.page == 0) {
                PhotoCache.PhotoItem mediaItem = PhotoCache.findItem(bookmark.bookId);
                if (mediaItem.path != null) {
                    entryItem.path = mediaItem.path;
                }
                entryItem.timestamp = mediaItem.id;
            } else {
                // 그 외: 세션 목록의 항목과 저장 경로로 파일 경로 구성
                EntryList.ListEntry localEntry = BookmarkStore.sessions.elementAt(bookmark.page).entries
                        .elementAt(bookmark.bookId.intValue());
                String photoPath = StoragePaths.snsSharePaths[bookmark.page] + localEntry.label;
                if ( photoPath != null) {
                    entryItem.path = photoPath;
                }
                entryItem.timestamp = localEntry.entryId;
            }
            //사진 크기, 회전, 프레임에 맞춘 crop 영역 계산
            entryItem.updateRotationAndSize();
            entryItem.computeCropRect(
                    squareDesign.frames.get(i).width, squareDesign.frames.get(i).height);
            photoList.add(entryItem);
        }

    }

    @Override
    public void onBackPressed() {
        // 장바구니에서 들어왔으면 CartActivity로, 신규로 들어왔으면 ProductSquareSelectActivity로 돌아가기
        if( savedProjectId > 0 ) {
            Intent _Intent = new Intent(PhotoSettingActivity.this, CartActivity.class);
            startActivity(_Intent);
            finish();
            overridePendingTransition(0, 0);
        }else {
            Intent _Intent = new Intent(PhotoSettingActivity.this, ProductSquareSelectActivity.class);

            _Intent.putExtra("key_param1", true);
            _Intent.putExtra("key_param2", sizeIndex);
            _Intent.putExtra("key_param3", productInfo);
            startActivity(_Intent);
            finish();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnBack :
                onBackPressed();
                break;
            case R.id.btnNext: {
                saveDesign();
                break;
            }
            case R.id.btnBottomPreview: { // 포토선택
                launchPhotoSelect();
                break;
            }
            case R.id.btnBottomEdit : { // 사진편집하기
                if( squareDesign == null ) {
                    return;
                }
                // The upper check uses '>' rather than '>=', so selectedIndex equal to the frame
                // count passes this test.
                if( squareDesign.frames.size() != 1 &&
                        (selectedIndex < 0 || selectedIndex > squareDesign.frames.size() )){
                    Toast.makeText(this, "사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
                    return;
                }

                if( squareDesign.frames.size() == 1 ) {
                    selectedIndex =0;
                }
                if( selectedIndex >= photoList.size() ) {
                    launchPhotoSelect();
                    return;
                }

                   //선택된 photoInfo를 편집하기 페이지로 넘기기
                   Intent _Intent = new Intent(PhotoSettingActivity.this, PhotoEditActivity.class);
                   _Intent.putExtra("key_param1", photoList.get(selectedIndex));
                   startActivityForResult(_Intent, 10);
                break;
            }
            case R.id.btnBottomNext: {  //  다음
                saveDesign();
                break;
            }
            case R.id.imgChangeSetting: { // 후공정 무유광, 보정 설정 , 톱니바퀴 그림
                // Each dialog toggle starts from the current int flag; any value above 0 counts as
                // on.
                final PhotoPrintOptionDialog printOption = new PhotoPrintOptionDialog(PhotoSettingActivity.this, correctionEnabled > 0, finishType > 0);
                printOption.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // The dialog result is written back as 1 or 0. refreshPrice compares these
                        // values with == 1, so only those two values are kept.
                        if (printOption.upperPaper) {
                            finishType = 1;
                        }else {
                            finishType = 0;
                        }

                        if (printOption.brightOn) {
                            correctionEnabled = 1;
                        } else {
                            correctionEnabled = 0;
                        }
                        refreshPrice(PhotoSettingActivity.this);
                    }
                });
                printOption.show();
                break;
            }
            default :
                break;
        }

    }

    // 하단 '포토선택' 버튼 클릭 시 SelectMainActivity를 실행하여 선택된 프레임의 사진을 교체할 사진 선택 화면을 표시한다.
    public final void launchPhotoSelect() {
        if( squareDesign == null ) {
            return;
        }
        // 프레임이 여러 개인데 선택된 프레임이 없으면 알림 메시지를 표시하고 진행하지 않는다.
        // 프레임이 1개이면 자동으로 첫 번째 프레임을 선택한다.
        if( squareDesign.frames.size() != 1 &&
                (selectedIndex < 0 || selectedIndex > squareDesign.frames.size() )){
            Toast.makeText(this, "사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
            return;
        }
        if( squareDesign.frames.size() == 1 ) {
            selectedIndex =0;
        }
        // Bookmarks are cleared so that SelectMainActivity starts empty for a single-photo
        // replacement. This is the IMG_COUNT of 1 below.
        BookmarkStore.bookmarks.clear();
        Intent intent = new Intent(PhotoSettingActivity.this, SelectMainActivity.class);
        intent.putExtra("IMG_COUNT",1); // 선택할 사진 개수
        intent.putExtra("CHANGE_PHOTO",true); // 교체 사진 설정
        intent.putExtra("TYPE_PRODUCT",3); // 상품 유형
        startActivityForResult(intent, 11);
    }


    // 사진 수가 프레임 수와 맞으면 장바구니에 저장하고, 아니면 사진 개수 안내창을 띄운다.
    public final void saveDesign(){
        //사진 갯수와 정사각형 틀 갯수 일치하는지 검사
        if( photoList.size() == squareDesign.frames.size() ) {
            new SaveDesignTask().execute();
        }else {
            final ChangeImageCountDialog dialog = new ChangeImageCountDialog(this);
            // 안내창에서 취소하지 않았으면 사진 선택 화면으로 이동
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (!dialog.cancelled) {
                        launchPhotoSelect();
                    }
                }
            });
            dialog.show();
        }


    }
    // UI가 숨겨질 때 자동 저장 설정이 켜져 있으면 저장한다.
    @Override
    public void onTrimMemory(int level) {
        // Saving on UI_HIDDEN runs saveDesign while the screen is in the background. Auto-save is
        // on unless the preference is explicitly false.
        if( level == TRIM_MEMORY_UI_HIDDEN ) {
            boolean autoSave = getSharedPreferences("fenralix_photo", MODE_PRIVATE).getBoolean("edit_auto_save_check", true);
            if( autoSave && squareDesign != null ) {
                saveDesign();
            }
        }
    }
    // SaveDesignTask 작업이 완료되면 저장 완료 메시지를 표시하고,
    // 메시지 창이 닫히면 PhotoSettingDismissListener가 처리한다.

    public class SaveDesignTask extends AsyncTask<Void, Void, Void> {
        public LoadingDialog progressDialog = null;

        @Override
        public Void doInBackground(Void... params) {
            // 장바구니 DB에 저장
            CartStore  cartStore = new CartStore(PhotoSettingActivity.this);
            cartStore.open();
            // saveCartItem returns the item ID. Storing it in savedProjectId makes later saves
            // update the same cart item and names the preview file below.
            savedProjectId = cartStore.saveCartItem(PhotoSettingActivity.this, printSession, savedProjectId, 3, sizeIndex, finishType, correctionEnabled, productInfo, new BookMeta(), photoList, price);
            cartStore.dbHelper.close();

            // 이미지 렌더링 후 파일로 저장
            try {
                Bitmap printBitmap = PageRenderer.renderStickerPage( 3, squareDesign, photoList );

                // 800px보다 큰 이미지는 축소
                if (Math.max(printBitmap.getWidth() , printBitmap.getHeight()) > 800) {
                    printBitmap = AppUtils.resizeBitmap( printBitmap,800);
                }
                // The file name depends on the ID just returned. For that reason the DB save must
                // come before rendering.
                File file = new File(PageRenderer.getPrintProductFileName(savedProjectId));
                FileOutputStream out = new FileOutputStream(file);
                printBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
            } catch(Exception err) {
                err.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // progressDialog is created in onPreExecute, so it is non-null here.
            progressDialog.dismiss();
            progressDialog = null;
            // After dismissing the loader, a cancelled task shows no confirmation.
            if( isCancelled() ) {
                return;
            }

            final CartSavedDialog dialog = new CartSavedDialog(PhotoSettingActivity.this,"장바구니에 저장이 완료되었습니다");
            dialog.show();
            dialog.setOnDismissListener(new PhotoSettingDismissListener(PhotoSettingActivity.this));
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if( progressDialog != null ) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            progressDialog = new LoadingDialog(PhotoSettingActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    // ResourceLoadTask는 선택된 상품의 XML, 배경 이미지, 아이콘 파일을 로컬에 없으면 내려받고,
    // BookParser로 디자인 설정을 파싱한 결과를 squareDesign 변수에 저장한다.
    public class ResourceLoadTask extends AsyncTask<Void, Void, Void> {
        //이미지 다운로드해서 저장해 놓고, 다시 뽑아쓰도록 하자.
        @Override
        public Void doInBackground(Void... params) {
            try
            {
                //XML의 로컬 저장 경로
                String cornerPath = PrintSquareUtils.localXmlPath(productInfo.xmlUrl);
                File file = new File(cornerPath);
                //로컬에 XML 파일이 존재하지 않을 경우, 다운로드
               if (file.exists() == false) {
                  AppUtils.downloadFile(productInfo.xmlUrl, cornerPath);
                }
                //파일파싱해서  이미지, 글자 정사각형 영역 구축
                squareDesign = new BookParser(cornerPath);

                // 배경 이미지 파일 다운로드
                for(int i=0; i < squareDesign.backgrounds.size(); i++) {
                    BookParser.BackgroundEntry thisEntry = squareDesign.backgrounds.get( i );
                    String bgPath = thisEntry.resolvePath( 3 );
                    // Backgrounds without a local path for mode 3 are skipped.
                    if( AppUtils.isNullOrEmpty( bgPath )) {
                        continue;
                    }
                    AppUtils.getServerUrl(PhotoSettingActivity.this);
                    String bgUrl = String.format( "%s%s%s%s",
                            "https://files.squareprint.example//download/square/", productInfo.contentPath, "/background/", thisEntry.fileName);
                    //파일 다운로드
                    AppUtils.downloadFile( bgUrl, bgPath);
                }

                //icon xml 다운로드    아이콘 리스트
                AppUtils.getServerUrl(PhotoSettingActivity.this);
                String iconListPath = PrintSquareUtils.localXmlPath( "https://files.squareprint.example//download/square/icon/icon.xml");
                File iconListFile = new File(iconListPath);
                // The icon list is fetched only if it is not already cached locally.
                if(iconListFile.exists() == false) {
                    AppUtils.getServerUrl(PhotoSettingActivity.this);
                    AppUtils.downloadFile( "https://files.squareprint.example//download/square/icon/icon.xml", iconListPath);
                }
                ArrayList<StringPair> iconLists = PrintSquareUtils.loadIconItems(PhotoSettingActivity.this);
                //디자인에 사용된 아이콘 파일 처리
                for(int i=0; i < squareDesign.icons.size(); i++) {


                    BookParser.IconEntry thisEntry = squareDesign.icons.get( i );
                    String iconFilePath = null;
                    String groupKey = "";
                    int icoIdx = -1;
                    // icon.xml의 파일명과 아이콘 파일명 매칭
                    for(int j=0; j < iconLists.size(); j++) {
                        if( thisEntry.fileName.equals( iconLists.get(j).second )) {
                            groupKey = iconLists.get(j).first;
                            icoIdx = j;
                            break;
                        }
                    }
                    // An unmatched icon gets an empty group.
                    if ( icoIdx <0 ) {
                        System.out.println("등록되지 않은 아이콘이 있습니다.");
                        groupKey = "";
                        thisEntry.group = groupKey; // 미분류
                    }else if( groupKey != null ) {
                        thisEntry.group = groupKey;
                    }


                    iconFilePath = thisEntry.resolvePath( 3 );
                    if( AppUtils.isNullOrEmpty( iconFilePath ) == false ) {
                        AppUtils.getServerUrl(PhotoSettingActivity.this);
                        String iconUrl = String.format("%s%s%s%s",
                                "https://files.squareprint.example//download/square/",productInfo.contentPath,"/background/", thisEntry.fileName);
                        AppUtils.downloadFile( iconUrl, thisEntry.resolvePath( 3 ));
                    }
                }


            }
            catch( Exception err )
            {
                err.printStackTrace();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            return null;
        }
        @Override
        public void onPreExecute() {
            super.onPreExecute();

            // 로딩창 띄우기
            if( photoLoader != null ) {
                photoLoader.show();
            }
        }
        // 리소스 준비가 끝난 상태. 가격을 표시하고 디자인 크기에 맞춰 미리보기 뷰 크기 설정
        // 후에 PreviewRenderTask 실행으로 미리보기 갱신
        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if( squareDesign == null ) {
                if( photoLoader != null ) {
                    photoLoader.dismiss();
                }
                Toast.makeText(PhotoSettingActivity.this, "디자인 정보를 불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            //가격정보 갱신
            refreshPrice(PhotoSettingActivity.this);

           // Available width is the screen width minus 38dp. Available height also subtracts the
           // status bar, 175dp and another 38dp. These two values are the upper bounds for the
           // preview box.
           float width = (float) AppUtils.getScreenWidth(PhotoSettingActivity.this) - AppUtils.dipToPx(PhotoSettingActivity.this, 38.0f);
            float height = (float) (AppUtils.getScreenHeight(PhotoSettingActivity.this) - AppUtils.getStatusBarHeight(PhotoSettingActivity.this) - AppUtils.dipToPx(PhotoSettingActivity.this, 175.0f)) - AppUtils.dipToPx(PhotoSettingActivity.this, 38.0f);
            // The design's aspect ratio, height over width, decides which screen side limits the
            // preview. If the available box is taller than the design, the width stays and the
            // height shrinks; otherwise the height stays and the width shrinks.
            float ratio = squareDesign.pageHeight / squareDesign.pageWidth;
            if( height / width > ratio ) {
                height = width * ratio;
            }else {
                width = height / ratio;
            }


            //미리보기 및 이미지 프레임 크기 , gravity.center
            previewScale = width / squareDesign.pageWidth; // 화면에서 보일 비율을 구한다.

            RelativeLayout imgFrame = findViewById(R.id.reFrame);
            RelativeLayout.LayoutParams fm = (RelativeLayout.LayoutParams)imgFrame.getLayoutParams();
            fm.width = (int) width;
            fm.height = (int) height;
            imgFrame.setLayoutParams(fm);
            // For an existing cart item, photos come from the cart DB rather than from bookmarks.
            if(savedProjectId > 0){ //장바구니에서 들어온 경우

                //장바구니 DB에서 사진 정보 읽기
                CartStore cartStore = new CartStore(PhotoSettingActivity.this);

                cartStore.open();

                photoList.clear();  //photoList변수 기존 내용 모두 삭제하고
                photoList = cartStore.loadPrintFiles(savedProjectId);  //장바구니 DB에서 포토정보 읽어 온다
                cartStore.dbHelper.close();

                BookmarkStore.bookmarks.clear();


                boolean restore = true; //사진 복구가 완벽한지 체크
                // The restore check fails as soon as any stored photo has isTempFile() false. The
                // user is then sent to the cart to remove the item.
                for( PhotoInfo mediaEntry : photoList ){
                      if( mediaEntry.isTempFile() == false ){
                          restore = false;
                          break;
                      }
                }

                //사진을 찾지 못했다면 안내창 표시
                if( restore == false ){
                    final OkMessageDialog dialog = new OkMessageDialog(PhotoSettingActivity.this, "정사각형사진인화에 사용할 이미지가 삭제되었거나 이동되어 정사각형사진을 사용하실수 없습니다.\n장바구니에 있는 정사각형사진인화를 삭제하시고 새롭게 편집해 주십시오.");
                   dialog.setOnDismissListener(new CartRedirectListener(PhotoSettingActivity.this));
                    dialog.show();
                }

            }else { // 새롭게 주문하기
                //선택한 사진으로 목록 구성
                buildPhotoList();
            }

            imageFrame =  findViewById(R.id.reImageFrame);
            // With exactly one frame, no tap targets are added. In that case the edit and
            // photo-select buttons force selectedIndex to 0 instead.
            if (squareDesign.frames.size() != 1) {
                for (int i = 0; i < squareDesign.frames.size(); i++) {
                    BookParser.FrameEntry frame = squareDesign.frames.get(i);
                    ImageView frameView = new ImageView(PhotoSettingActivity.this);
                    // 각각 이미지들 선택 하는 imageview를 만들어서 부착한다.
                    imageFrame.addView(frameView);
                    RelativeLayout.LayoutParams fm2 = (RelativeLayout.LayoutParams) frameView.getLayoutParams();
                    fm2.width = (int) (frame.width * previewScale);
                    fm2.height = (int) (frame.height * previewScale);
                    fm2.leftMargin = (int) (frame.x * previewScale);
                    fm2.topMargin = (int) (frame.y * previewScale);
                    // The loop index is passed as the grid position. The tap listener reads each
                    // child's String tag back as its frame index, so child order must match
                    // squareDesign.frames order.
                    GridLayoutUtils.setLayoutAndTag(frameView,fm2,i);

                    frameView.setOnClickListener(imageClickListner);
                }
            }

            // 화면에 표시
            new PreviewRenderTask().execute();
        }
    }

    // PreviewRenderTask 는 PageRenderer 이용해서 photolist객체를 해석해서 출력 이미지를 만들어 낸다
    public class PreviewRenderTask extends AsyncTask<Void, Void, Void>{
        public Bitmap previewBitmap = null;

        @Override
        public Void doInBackground(Void... params){
            try
            {
                previewBitmap = PageRenderer.renderStickerPage(3,squareDesign, photoList);
            }
            catch( Exception err )
            {
                err.printStackTrace();
            }catch(OutOfMemoryError e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // photoLoader is shown in onPreExecute of both tasks and dismissed only here. The
            // resource task's loader therefore stays until the first preview finishes.
            if( photoLoader != null ) {
                photoLoader.dismiss();
            }
            // A null or recycled bitmap from a failed render keeps the previous preview.
            if( previewBitmap != null && previewBitmap.isRecycled() == false ){
                previewImage.setImageBitmap(previewBitmap);
            }
        }

        @Override
        public void onPreExecute(){  //로딩창 띄우기 -> 처리 끝나면 로딩창을 닫는다.
            super.onPreExecute();
            if( photoLoader != null ) {
                photoLoader.show();
            }
        }
    }

    // refreshPrice는 상품 가격 정보를 화면에 표시하는 공통 메서드이다.
    // finishType(유광/무광 후공정), correctionEnabled(자동보정) 상태와 가격을 표시한다.
    public static void refreshPrice(PhotoSettingActivity activity){
        StringBuilder costFilter = new StringBuilder();
        costFilter.append(activity.finishType == 1 ? "유광" : "무광");
        costFilter.append(activity.correctionEnabled == 1 ? " / 보정" : " / 보정안함");

        TextView tvProductName = activity.findViewById( R.id.tvProductName );
        DecimalFormat df = TextFormatter.showWithFormat(tvProductName, costFilter.toString(), "#,##0");
        // 가격 정보 읽어오기, 없으면 화면 종료
        BookPrice priceSet = PrintSquareUtils.findPhotoPrice(activity, activity.productInfo.contentId );
        // With no price for the content ID the screen closes. The price fields are left unchanged.
        if (priceSet == null ) {
            activity.finish();
        }else {
                // The discounted price is stored as an int; any fractional part is dropped. This
                // is the value passed to saveCartItem.
                activity.price  = (int) priceSet.discountPrice;

                TextView tvPrice = activity.findViewById( R.id.tvPrice );

                StringBuilder sb = new StringBuilder();
                tvPrice.setText(sb.append(df.format(priceSet.discountPrice) ).append("원" ).toString());

            }
    }
}
