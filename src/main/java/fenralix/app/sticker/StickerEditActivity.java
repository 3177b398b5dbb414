/*
 * Drives the sticker editing screen, which shows a project's pages in a swipeable pager and lets
 * the user replace or edit the photo in a selected frame. The project and its pages live in static
 * fields that must be filled before onCreate; onCreate then picks a layout, title and buttons by
 * sticker.mode, builds the pager and shows the price. Photo changes go out to other activities
 * through startActivityForResult and come back in onActivityResult, which writes the result into
 * both the page and the matching stickerGroups row. SaveStickerTask renders the first page to PNG
 * and puts the project into the cart, and LoadPreviewTask opens the options dialog.
 */
package fenralix.app.sticker;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Vector;

import app.sticker2.StickerPagerAdapter;
import app.cart.CartStore;
import fenralix.app.FenralixBaseActivity;
import app.network.StringUtils;
import app.galrilio.ui.PageImage;
import app.print.PhotoInfo;
import app.config.PreviewInfo;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.CartMoveConfirmDialog;
import app.upload.LabeledConfirmDialog;
import app.upload.OkMessageDialog;
import app.upload.TinCaseOptionDialog;

import app.model.BookmarkStore;
import app.model.ItemDetail;

import fenralix.app.CartActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.general.PortOnePhotoSelectActivity;
import fenralix.app.sticker.smattok.SmarttokDesignSelectActivity;
import fenralix.app.sticker.tincase.StickerTincaseDesignSelectActivity;

/** 
 * 이미지 모양을 수정하고 여러페이지를 연속보여주는 액티비티
 * 
 * */
public class StickerEditActivity extends FenralixBaseActivity implements View.OnClickListener, View.OnTouchListener, ViewPager.OnPageChangeListener
{
	/**
	 * Static, so it outlives this activity; onCreate overwrites it with the intent's "optionlist"
	 * extra, and LoadPreviewTask later hands it to the options dialog.
	 */
	public static ArrayList<ItemDetail> optionList=new ArrayList<ItemDetail>();
	public boolean fromCart;
	public long orderId = 0;
	/**
	 * Shared static project: onCreate reads it from the "Sticker" extra only while it is null, and
	 * onBackPressed sets it back to null when the user leaves toward design selection.
	 */
	public static StickerProject sticker;
	/**
	 * Static list of pages shown by the pager. This class only reads and clears it, so it must
	 * already hold at least one page before onCreate, or the activity closes at once.
	 */
	public static Vector<StickerPage> pages;
	
	public ViewPager viewPager;
	/**
	 * Zero-based index of the shown page, kept in step by onPageSelected and used as the target
	 * for every photo change and result.
	 */
	public int currentPage = 0;
	public StickerPagerAdapter pagerAdapter;
	
	/** 페이지 이동 중복처리 차단용 */
	public boolean canNavigate = true;
	public ArrayList<BookData> allDesignInfo=new ArrayList<BookData>();

	public ArrayList<PreviewInfo> previewInfos = new ArrayList<PreviewInfo>();
	/**
	 * First entry of the "previewinfos" extra in mode 12. It stays null when that list is empty,
	 * and setupPager then builds no adapter.
	 */
	public PreviewInfo firstPreview;
	
	/**
	 * TRIM_MEMORY_UI_HIDDEN comes when the whole UI leaves the screen, so unsaved edits are
	 * written through SaveStickerTask unless the "edit_auto_save_check" preference is off. The
	 * preference defaults to true.
	 */
	@Override public void onTrimMemory(int level) {
		if(level==TRIM_MEMORY_UI_HIDDEN){
			SharedPreferences prefs = getSharedPreferences("fenralix_photo",MODE_PRIVATE);
			Boolean autoSave = prefs.getBoolean("edit_auto_save_check", true);
			if(autoSave){
				new SaveStickerTask().execute();
			}
		}
	}

	/** No pages or project to edit (for example after the app was restored): tell the user and close. */
	public void finishWithError() {
		Toast.makeText(this, "편집할 정보가 없습니다.", Toast.LENGTH_SHORT).show();
		finish();
	}

	/**
	 * Both static fields have to be set before this runs: sticker can come from the intent, but
	 * pages cannot, and an empty page list ends the activity through finishWithError.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(sticker==null){
			sticker = (StickerProject)getIntent().getSerializableExtra("Sticker");
		}
		// Mode 12 gets its own layout. Every findViewById below must therefore match ids in both
		// layouts.
		int properLayout = (sticker.mode==12)?R.layout.sticker_smarttok_edit:R.layout.sticker_edit;
		setContentView(properLayout);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		Intent i = this.getIntent();
		this.fromCart = i.getBooleanExtra("fromcart", false);
		allDesignInfo = (ArrayList<BookData>) i.getSerializableExtra("alldesignInfo");
		optionList = (ArrayList<ItemDetail>) i.getSerializableExtra("optionlist");
		viewPager = findViewById(R.id.viewpager);
		// Checked after setContentView so the error path still runs on a fully created window.
		if(pages==null||pages.size()<1||sticker==null){
			this.finishWithError();
			return;
		} 
		if(sticker.mode==12) {
			previewInfos = (ArrayList<PreviewInfo>) getIntent().getSerializableExtra("previewinfos");
			if(previewInfos.size()>0) firstPreview = previewInfos.get(0);
		}
		if(sticker.mode==5){
			((TextView)findViewById(R.id.txtDetailTitle)).setText("판스티커");
		} else if(sticker.mode==7){
			((TextView)findViewById(R.id.txtDetailTitle)).setText("타투스티커 편집");
		} else if(sticker.mode==8) {
			((TextView)findViewById(R.id.txtDetailTitle)).setText("카드스티커 편집");
		} else if(sticker.mode==9||
				sticker.mode==10||
				sticker.mode==11){
			// Tin-case modes 9 to 11 swap the save button for a next button and show the settings
			// button, which opens LoadPreviewTask.
			findViewById(R.id.btnSetting).setVisibility(View.VISIBLE);
			findViewById(R.id.btnMenuNext).setVisibility(View.VISIBLE);
			findViewById(R.id.btnMenuSave).setVisibility(View.GONE);
			
			((TextView)findViewById(R.id.txtDetailTitle)).setText("틴케이스 편집");
		}else if(sticker.mode == 12){
			findViewById(R.id.btnMenuNext).setVisibility(View.VISIBLE);
			findViewById(R.id.btnMenuSave).setVisibility(View.GONE);
			
			((TextView)findViewById(R.id.txtDetailTitle)).setText("스마트톡 편집");
		} else {
			((TextView)findViewById(R.id.txtDetailTitle)).setText("스티커 편집");
		}
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnSave).setOnClickListener(this);
		findViewById(R.id.btnMenuSave).setOnClickListener(this);
		findViewById(R.id.btnMenuNext).setOnClickListener(this);
		findViewById(R.id.btnGoNextPage).setOnClickListener(this);
		findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
		findViewById(R.id.btnPhotoChange).setOnClickListener(this);
		findViewById(R.id.btnPhotoEdit).setOnClickListener(this);
		findViewById(R.id.btnSetting).setOnClickListener(this);
		findViewById(R.id.btnGoNextPage).setPadding(0, 20, 5, 20);
		findViewById(R.id.btnGoPrevPage).setPadding(5, 20, 0, 20);
		
		
		setupPager();
		// Called by hand because ViewPager does not report the first page through onPageSelected.
		// Without it the page title and arrow buttons would stay in their layout defaults.
		onPageSelected(0);
		updateProductInfo();
	}

	/**
	 * Builds the fragment adapter with a page count taken from pages.size(). In mode 12 the
	 * adapter also receives firstPreview; when that is null, pagerAdapter stays null and
	 * refreshPages and the title handler skip their adapter updates.
	 */
	void setupPager() {
		// PagerAdapter 생성
		if(sticker.mode==12){
			if(firstPreview != null) {
				pagerAdapter = new StickerPagerAdapter(getSupportFragmentManager(), pages.size(), this, sticker, viewPager, firstPreview);
			}
		}else{
			pagerAdapter = new StickerPagerAdapter(getSupportFragmentManager(), pages.size(), this, sticker, viewPager);
		}
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(this);
		viewPager.setCurrentItem(currentPage);
	}



	@Override public void onPageScrolled(int arg0, float arg1, int arg2) {}
	@Override public void onPageScrollStateChanged(int arg0) {}
	/**
	 * Only records the index and posts to pageTitleHandler, so the title and button changes run
	 * later on the main looper instead of inside the pager callback.
	 */
	@Override public void onPageSelected(int newPos) {
		currentPage = newPos;
		pageTitleHandler.sendEmptyMessage(0);
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==RESULT_OK){
			// Request 15 comes back from the photo picker with a PhotoInfo. It becomes a new
			// PageImage, with its rotation read from the file's EXIF data.
			if(requestCode==15){
				StickerPage stickerPage;
				PageImage pageImage = new PageImage();
				
				PhotoInfo result = (PhotoInfo) data.getSerializableExtra("SelFile");
				if(result==null) return;
				if(pages.size() <= currentPage)return;
				stickerPage = pages.get(currentPage);
				pageImage.timestamp = result.timestamp;
				pageImage.name = result.path;
				pageImage.type2 = AppUtils.getExifRotation(pageImage.name);
				pageImage.imageWidth = result.width;
				pageImage.imageHeight = result.height;
				// index -1 means no frame is selected. Both this check and the stickerGroups size
				// check return before anything is written, so the page and its group never get out
				// of step.
				if(stickerPage.index==-1 || sticker.stickerGroups.size()<=currentPage) return;
				stickerPage.images.set(stickerPage.index, pageImage);
				// The same PageImage is placed in the group row at the same slot, so that saving
				// and the options dialog, which read stickerGroups, see the change.
				sticker.stickerGroups.get(currentPage).set(stickerPage.index,pages.get(currentPage).images.get(stickerPage.index));
					
			}else if(requestCode==17){
				PageImage stickerFile = (PageImage) data.getSerializableExtra("STICKER_FILE");
				if(stickerFile==null) return;
				if(pages.size()<=currentPage) return;
				if(sticker.stickerGroups.size()<=currentPage) return;
				StickerPage stickerPage = pages.get(currentPage);
				stickerPage.images.set(stickerPage.index, stickerFile);
				sticker.stickerGroups.get(currentPage).set(stickerPage.index,pages.get(currentPage).images.get(stickerPage.index));
				
			}else{
				return;
			}
			// Clears the frame selection after every accepted result. A page with several frames
			// therefore needs a new selection before the next change or edit.
			pages.get(currentPage).index = -1;
			refreshPages();
			
		}	
	}
	
	/**
	 * Passes the current project and page count to the adapter and redraws, then calls
	 * onPageSelected again so the title and arrows match the refreshed pages.
	 */
	private void refreshPages() {
		if(pagerAdapter!=null) {
			pagerAdapter.stickerConfig = sticker;
			pagerAdapter.count = pages.size();
			pagerAdapter.notifyDataSetChanged();
			onPageSelected(currentPage);
		}
	}

	/**
	 * Asks before leaving; the question text depends on where the user will go, which is the cart,
	 * the main page in mode 6, or design selection.
	 */
	@Override public void onBackPressed() {
		String message;

		if(fromCart)
			message = "편집을 취소하고\n장바구니로 이동하시겠습니까?";
		else if(sticker.mode==6)
			message = "편집을 취소하고\n메인페이지로 이동하시겠습니까?";
		else
			message = "편집을 취소하고\n디자인 선택으로 이동하시겠습니까?";
		final LabeledConfirmDialog dialog = new LabeledConfirmDialog(this, message, "예", "아니오");
		dialog.show();
		// The result is read from the dialog's confirmed flag when it closes, so closing it by any
		// means other than the yes button counts as a no.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override public void onDismiss(DialogInterface dialog) {
				try {
					LabeledConfirmDialog sd = (LabeledConfirmDialog) dialog;
					if(sd.confirmed){
						if(fromCart){
							Intent intent = new Intent(StickerEditActivity.this, CartActivity.class);
							startActivity(intent);
							finish();
							overridePendingTransition(0, 0);
						}
						else {
							// Mode 6 only finishes; the tin-case modes, mode 12 and all other
							// modes each open their own design-selection screen, passing the mode
							// as "Product".
							if(sticker.mode==6){
								finish();
							}else if(sticker.mode==9||
									sticker.mode==10||
									sticker.mode==11){
								Intent intent = new Intent(StickerEditActivity.this, StickerTincaseDesignSelectActivity.class);
								intent.putExtra("Product", sticker.mode);
								intent.putExtra("selcategorycode", "small");
								startActivity(intent);
								finish();
								overridePendingTransition(0, 0);
							}else if(sticker.mode == 12) {
								Intent intent = new Intent(StickerEditActivity.this, SmarttokDesignSelectActivity.class);
								intent.putExtra("Product", sticker.mode);
								startActivity(intent);
								finish();
								overridePendingTransition(0, 0);
							}
							else{
								Intent intent = new Intent(StickerEditActivity.this, StickerDesignSelectActivity.class);
								intent.putExtra("Product", sticker.mode);
								startActivity(intent);
								finish();
								overridePendingTransition(0, 0);
							}
							
							// The shared static state is reset only on this path away from the
							// cart, so the next editor starts empty. Leaving toward the cart keeps
							// it.
							sticker=null;
							pages.clear();
							BookmarkStore.bookmarks.clear();
						}
					}
				}catch (NullPointerException ce) {
					ce.printStackTrace();
				}
			}
		});
	}


	/**
	 * Builds the product line and price from the first photo entry, so sticker.photos must hold at
	 * least one element.
	 */
	void updateProductInfo() {
		String productName = PageRenderer.getStickerTypeName(sticker.mode);
		if(sticker.mode==7||sticker.mode==5||sticker.mode==8){
			// When fontFace already starts with a space only " /" is added, so both cases print
			// one space around the slash; for example a fontFace of " Bold" gives "Name / Bold".
			if(sticker.photos.get(0).fontFace.substring(0, 1).equals(" ")){
				productName = StringUtils.newBuilder(productName, " /").append(sticker.photos.get(0).fontFace).toString();
			}
			else{
				productName = StringUtils.newBuilder(productName, " / ").append(sticker.photos.get(0).fontFace).toString();
			}

		}else if(sticker.mode==9||
				sticker.mode==10||
				sticker.mode==11){
			// The tin-case colour is read from the description field: "whi" shows 화이트 and any
			// other value shows 실버.
			boolean isWilth = sticker.photos.get(0).description.equals("whi");
			productName = StringUtils.newBuilder(productName, " / ").append(PageRenderer.getStickerSizeLabel(sticker.mode)).append(isWilth ? " / 화이트" : " / 실버").toString();
		}
		((TextView)findViewById(R.id.tvProductName)).setText(productName);
		((TextView)findViewById(R.id.tvProductName)).setTextColor(getResources().getColor(R.color.black));

		DecimalFormat df = new DecimalFormat("#,##0");
		// The price is parsed from sizeName with Integer.valueOf, so a non-numeric value throws
		// here, and the result is stored in currentIndex. With format "#,##0", 12500 is shown as
		// "12,500원".
		sticker.currentIndex = Integer.valueOf(sticker.photos.get(0).sizeName);
		((TextView)findViewById(R.id.tvPrice)).setText(String.valueOf(df.format(sticker.currentIndex)+"원"));
		
	}

	@Override
	public void onClick(View v)
	{
		boolean tracingPercent;
		StickerPage stickerPage;
		// Read before the switch, so every button, including back and save, needs currentPage to
		// be inside pages.
		stickerPage = pages.get(currentPage);
		final Intent intent;
		switch (v.getId()){
		case R.id.btnBack:	onBackPressed(); break;
		case R.id.btnMenuSave:
		case R.id.btnMenuNext:
		case R.id.btnSave:		new SaveStickerTask().execute(); break;
		case R.id.btnPhotoChange:
			if(stickerPage.imageFrames.size()==0){
				Toast.makeText(StickerEditActivity.this, "변경할 사진이 없습니다.",Toast.LENGTH_LONG).show();
				return;
			} else if(stickerPage.imageFrames.size()==1){
				// A page with one frame selects it on its own; with several frames the user must
				// first tap one, which leaves index at -1 until then.
				stickerPage.index=0;
			}else if(stickerPage.index==-1){
				Toast.makeText(StickerEditActivity.this, "사진을 선택해주세요",Toast.LENGTH_LONG).show();
				return;
			}
			if(stickerPage.imageFrames.size()==1){
				stickerPage.index = 0;
			}
			String strSizeCode = PageRenderer.codeToStickerSize(sticker.mode);
			// The smallest acceptable photo size in pixels comes from a base of 150, the page size
			// and the chosen frame's width or height, scaled by the size code for the mode. It is
			// sent to the picker as MIN_WIDTH and MIN_HEIGHT.
			int minWidth = PageRenderer.computeScaledWidth(150, stickerPage.getPageWidth()
					, stickerPage.getPageHeight(), strSizeCode, stickerPage.imageFrames.get(stickerPage.index).frameWidth, PageRenderer.codeToStickerSize(sticker.mode));
			int minHeight = PageRenderer.computeScaledHeight(150, stickerPage.getPageWidth()
					, stickerPage.getPageHeight(), strSizeCode, stickerPage.imageFrames.get(stickerPage.index).frameHeight, PageRenderer.codeToStickerSize(sticker.mode));

			// The picker opens with no bookmarks left over from an earlier pick.
			BookmarkStore.bookmarks.clear();
			intent = new Intent(this, PortOnePhotoSelectActivity.class);
			intent.putExtra("ALLOW", true);
			intent.putExtra("MIN_WIDTH", minWidth);
			intent.putExtra("MIN_HEIGHT", minHeight);
			startActivityForResult(intent, 15);
			break;
		case R.id.btnPhotoEdit:
			if(stickerPage.imageFrames.size()==0){
				Toast.makeText(StickerEditActivity.this, "편집할 사진이 없습니다.",Toast.LENGTH_LONG).show();
				return;
			}else if(stickerPage.imageFrames.size()==1){
				stickerPage.index=0;
			}else if(stickerPage.index==-1){
				Toast.makeText(StickerEditActivity.this, "사진을 선택해주세요",Toast.LENGTH_LONG).show();
				return;
			}
			// A frame that has never had a photo cannot be edited, so the user is asked to place
			// one first.
			if(stickerPage.images.get(stickerPage.index)==null){
				Toast.makeText(this, "사진을 넣어주세요",Toast.LENGTH_LONG).show();
				return;
			}
			else{
				String sizeCode = PageRenderer.codeToStickerSize(sticker.mode);
				int minWidthp = PageRenderer.computeScaledWidth(150, stickerPage.getPageWidth()
						, stickerPage.getPageHeight(), sizeCode, stickerPage.imageFrames.get(stickerPage.index).frameWidth, PageRenderer.codeToStickerSize(sticker.mode));
				int minHeightp = PageRenderer.computeScaledHeight(150, stickerPage.getPageWidth()
						, stickerPage.getPageHeight(), sizeCode, stickerPage.imageFrames.get(stickerPage.index).frameHeight, PageRenderer.codeToStickerSize(sticker.mode));
			// The editor gets the current image together with the frame position and size, so it
			// can crop to the frame. The result comes back under request code 17.
			intent = new Intent(this, StickerPhotoEditActivity.class);
			intent.putExtra("STICKER_FILE", stickerPage.images.get(stickerPage.index));
			intent.putExtra("FRAME_LEFT", stickerPage.imageFrames.get(stickerPage.index).posX);
			intent.putExtra("FRAME_TOP", stickerPage.imageFrames.get(stickerPage.index).posY);
			intent.putExtra("FRAME_WIDTH", stickerPage.imageFrames.get(stickerPage.index).frameWidth);
			intent.putExtra("FRAME_HEIGHT", stickerPage.imageFrames.get(stickerPage.index).frameHeight);
			intent.putExtra("MIN_WIDTH", minWidthp);
			intent.putExtra("MIN_HEIGHT", minHeightp);
			intent.putExtra("IMAGE_MODE", 1);
			startActivityForResult(intent, 17);
			}
			break;
		case R.id.btnGoNextPage:
			// Debounce for the arrow buttons: canNavigate goes false here and resetNavHandler sets
			// it true again 100 ms later, so a double tap moves one page only.
			if(!canNavigate) return;
			canNavigate = false;
			// On the last page only a message is shown. The inner bounds check keeps
			// setCurrentItem inside the page range.
			tracingPercent = currentPage == (pages.size()-1);
			if(tracingPercent) {
				showMessage("마지막 페이지 입니다");
			} else {
				if(currentPage < pages.size()-1)
					viewPager.setCurrentItem(currentPage+1);
			}
			resetNavHandler.sendEmptyMessageDelayed(0, 100);
			break;
		case R.id.btnGoPrevPage:
			if(!canNavigate) return;
			canNavigate = false;
			// Mirror of the next-page case: on page 0 only a message is shown.
			tracingPercent = currentPage == 0;
			if(tracingPercent) {
				showMessage("첫 페이지 입니다");
			}
			else {
				if(currentPage > 0)
					viewPager.setCurrentItem(currentPage-1);
			}
			resetNavHandler.sendEmptyMessageDelayed(0, 100);
			break;
		case R.id.btnSetting :
			new LoadPreviewTask().execute();
			break;
		default: break;
		}
	}

	/** 페이지 네비게이션용 Handler */
	public Handler resetNavHandler = new Handler(){
		@Override public void handleMessage(Message msg){
			canNavigate = true;
		}
	};

	/** 페이지 타이틀 변경용 Handler */
	public Handler pageTitleHandler = new Handler(){
		// Titles count from one, so index 2 shows "3장". Both arrows are hidden when there is only
		// one page, and otherwise the back arrow is hidden on the first page and the next arrow on
		// the last.
		@Override public void handleMessage(Message msg) {
			//현재 페이지 타이틀을 갱신함
			TextView leftTitle = findViewById(R.id.txtLeftPageTitle);
			TextView rightTitle = findViewById(R.id.txtRightPageTitle);
			// Returns early on layouts that lack these title views.
			if( leftTitle == null || rightTitle == null){ return; }
			leftTitle.setVisibility(View.GONE);
			rightTitle.setVisibility(View.VISIBLE);
			rightTitle.setText((currentPage + 1) + "장");
			if( pages.size() == 1){
				leftTitle.setVisibility(View.GONE);
				rightTitle.setVisibility(View.GONE);
				findViewById(R.id.btnGoNextPage).setVisibility(View.GONE);
				findViewById(R.id.btnGoPrevPage).setVisibility(View.GONE);
			} else {
				findViewById(R.id.btnGoNextPage).setVisibility(View.VISIBLE);
				findViewById(R.id.btnGoPrevPage).setVisibility(View.VISIBLE);
			}
			//제일 첫 페이지라면 이전버튼을 제거
			if( currentPage == 0 ){
				findViewById(R.id.btnGoPrevPage).setVisibility(View.GONE);
			}
			else if (currentPage == (pages.size()-1)) { //제일 마지막 페이지라면 다음 버튼을 제거
				findViewById(R.id.btnGoNextPage).setVisibility(View.GONE);
			}
			if(pagerAdapter==null) return;
			// The adapter's enabled flag is off only while this refresh call runs and is turned
			// back on right after it.
			pagerAdapter.enabled = false;
			pagerAdapter.notifyDataSetChanged();
			pagerAdapter.enabled = true;
		}
	};

	/**
	 * Saving runs off the main thread; onPostExecute reads the two flags, set in doInBackground,
	 * to choose which dialog to show.
	 */
	public class SaveStickerTask extends AsyncTask<Void, Void, Void> {
		public final StickerEditActivity activity = StickerEditActivity.this;
		public boolean allFilled = true;
		public boolean saveFailed = false;
		@Override protected void onPreExecute() {
			super.onPreExecute();
			if(photoLoader!=null) photoLoader.show();
		}

		@Override protected Void doInBackground(Void... params) {
			try{
			// Any null image in any page stops the save before anything is rendered or written,
			// and onPostExecute then asks the user to fill the empty frames.
			for(int i = 0; i < pages.size(); i++){
				for(int j = 0; j < pages.get(i).images.size(); j++){
					if(pages.get(i).images.get(j) == null){
						allFilled = false;
						return null;
					}
				}
			}
			// Only the first page is rendered. Mode 12 renders at scale 5 and all other modes at
			// scale 1.
			Bitmap bm = PageRenderer.renderCompositeStickerPage(StickerEditActivity.this, pages.get(0), (sticker.mode==12)?5f:1f, sticker.mode);
			if(sticker.mode==9||
					sticker.mode==10||
					sticker.mode==11){
				// Tin-case modes also write a second bitmap, built from the description and font
				// colour, into the newStickerPath folder. Both files are named after createdAt.
				Bitmap tincaseBitmap = PageRenderer.createStickerBitmap(StickerEditActivity.this, bm, sticker.photos.get(0).description, sticker.mode, sticker.photos.get(0).fontColorName);
				File stickerFile = new File(String.format("%s%s.png", StoragePaths.newStickerPath, String.valueOf(sticker.createdAt)));
				FileOutputStream fos1 = new FileOutputStream(stickerFile);
				tincaseBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos1);
				tincaseBitmap.recycle();
				fos1.flush();
				fos1.close();
			}
			// For example, a createdAt of 1700 writes "1700.png" under stickerPath, so saving
			// again overwrites the same file.
			File stickerFile = new File(String.format("%s%s.png", StoragePaths.stickerPath, String.valueOf(sticker.createdAt)));
			FileOutputStream fos = new FileOutputStream(stickerFile);
			bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
			bm.recycle();
			fos.flush();
			fos.close();
			} catch (Exception e){
				e.printStackTrace();
				saveFailed = true;
				return null;
			}
			// This cart update runs only after rendering and file writing succeeded and the
			// empty-frame check has not returned.
			CartStore cart = new CartStore(StickerEditActivity.this);
			cart.open();
			// When editing from the cart, the entry for StickerMakeProductActivity.designSession
			// is updated; otherwise a new cart item is added.
			if(fromCart) cart.updateStickerCart(StickerEditActivity.this, StickerMakeProductActivity.designSession,  sticker);
			else cart.addStickerToCart(sticker);
			cart.dbHelper.close();
			return null;
		}

		@Override protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(photoLoader!=null) photoLoader.dismiss();
			// The loader is dismissed before the cancel check, so it closes even when the task was
			// cancelled.
			if(isCancelled()) return;
			else if(!allFilled) {
				OkMessageDialog dialog = new OkMessageDialog(StickerEditActivity.this, "빈사진틀이 있습니다.\n사진을 모두 채워주세요.");
				dialog.show();
				return;
			}
			else if(saveFailed) {
				OkMessageDialog dialog = new OkMessageDialog(StickerEditActivity.this, "저장에 실패했습니다.");
				dialog.show();
				return;
			}

			// Shown only when every check has passed; StickerEditEmptyPageHandler handles the
			// dismiss.
			Dialog dialog = new CartMoveConfirmDialog(StickerEditActivity.this, "장바구니에 저장이 완료되었습니다");
			dialog.show();
			dialog.setOnDismissListener(new StickerEditEmptyPageHandler(this));
		}
	}

	/**
	 * Returns false so touches are never consumed and go on to normal view handling.
	 */
	@Override public boolean onTouch(View arg0, MotionEvent arg1) {
		return false;
	}
	
	
/**
 * Gathers the project's id, its group rows and the first page's images, then shows
 * TinCaseOptionDialog with the option list.
 */
public class LoadPreviewTask extends AsyncTask<Void, Void, Void>{
	public final StickerEditActivity activity = StickerEditActivity.this;
	public ArrayList<PageImage> stickerList = new ArrayList<PageImage>();
	public ArrayList<ArrayList<PageImage>> stickerRows = new ArrayList<ArrayList<PageImage>>();
		@Override protected void onPreExecute() {
			if(photoLoader!=null) photoLoader.show();
		}
		
		@Override protected Void doInBackground(Void... params) {
			// This does no I/O: it only copies references from the shared static state and records
			// createdAt as orderId.
			orderId = sticker.createdAt;
			stickerRows = sticker.stickerGroups;
			stickerList = pages.get(0).images;	//사진파일 리스트
			return null;
		}

		@Override protected void onPostExecute(Void result) {
			if(isCancelled()) return;
			if(photoLoader!=null) photoLoader.dismiss();
			// The dialog starts with confirmed set to false and is given the project and option
			// list; StickerEditDismissHandler handles its result.
			final TinCaseOptionDialog dialog = new TinCaseOptionDialog(StickerEditActivity.this);
			dialog.order=sticker;
			dialog.confirmed=false;
			dialog.selections=optionList;
			dialog.setOnDismissListener(new StickerEditDismissHandler(this));
			dialog.show();
			
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.copyFrom(dialog.getWindow().getAttributes());
			lp.x = 0;
			// The dialog is anchored 310 dp above the bottom of the screen and spans its full
			// width; for example, with a 1920 px screen and 310 dp equal to 930 px, y is 990.
			lp.y = AppUtils.getScreenHeight(StickerEditActivity.this) - AppUtils.dipToPx(StickerEditActivity.this, 310);
			lp.width = AppUtils.getScreenWidth(StickerEditActivity.this);
			dialog.getWindow().setAttributes(lp);
		}
	}
	
}
