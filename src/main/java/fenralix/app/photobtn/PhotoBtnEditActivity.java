/*
 * Edits a photo-button product before it goes into the cart. onCreate reads a PhotoBook from the
 * intent, fits a scaled preview frame to the screen and, for multi-slot designs, places one
 * tappable ImageView per frame. The photos list runs parallel to photoBtn.frames, so index i fills
 * frame i. Tapping a slot sets selectedIndex, which the change and edit buttons act on. The child
 * screens' results replace entries in photos and rerun PreviewTask, which renders the composite
 * bitmap off the UI thread. saveOrProceed runs SaveTask only when every frame has a photo;
 * SaveTask writes the cart tables and a PNG thumbnail, then offers to open the cart.
 */
package fenralix.app.photobtn;

import util.GridLayoutUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import analytics.AnalyticsTracker;

import app.printsquare.PriceFormatter;

import app.print.PhotoInfo;

import fenralix.app.FenralixBaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import app.model.OrderItem;
import app.model.PhotoBook;
import app.model.BookmarkStore;

import fenralix.app.CartActivity;
import fenralix.app.R;
import fenralix.app.photoprint.PhotoCache;
import fenralix.app.photoprint.id.PhotoEditActivity;
import fenralix.app.photoprint.id.SelectMainActivity;

import app.cart.CartStore;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import design.DesignUtil;
import design.PermanentCloseListener;
import design.CloseListener;
import design.PhotoPageFragment;
import design.PageChangeListener;
import design.SaveNoticeDismissListener;

import app.upload.OkMessageDialog;
import app.upload.WaitingDialog;
import app.upload.CartMoveConfirmDialog;
import app.upload.LoadingDialog;
import app.upload.ChangeImageCountDialog;

public class PhotoBtnEditActivity	extends FenralixBaseActivity
	implements View.OnClickListener
{

	/**
	 * Static order data read by SaveTask only when the screen was opened from the cart; its upload
	 * fields are copied back into the cart row on save.
	 */
	public static OrderItem photoBtnRef = null ; 		// 원본 포토버튼 주문데이터  
	
	/**
	 * Photos in slot order. Entry i is cropped to photoBtn.frames.get(i), and SaveTask writes one
	 * file row per entry.
	 */
	public		ArrayList<PhotoInfo>	photos = new ArrayList<PhotoInfo>() ;
	public PhotoBook photoBtn ;			// 변경 처리되는 주문데이터
	
	/**
	 * Values below 1 make SaveTask insert a new cart row. SaveTask then stores the new id here, so
	 * later saves update that row and the cached image is named after it.
	 */
	public		long		cartIdx = 0 ;	
	public		ImageView		photoView ;
	public		ViewPager		viewPager ;
	public		RelativeLayout		frameLayout ; 
	/**
	 * Pixels per page unit. These are set in onCreate from the sized preview frame and used to
	 * place each slot view.
	 */
	public		float	scaleX = 1.0f ;
	public		float	scaleY = 1.0f ;
	/**
	 * Option labels, two or three depending on the category name; the length decides whether
	 * OptionDialog shows its third choice.
	 */
	public		String[]	optionNames ;
	/**
	 * Option confirmed in OptionDialog. It is copied into photoBtn.currentIndex whenever that
	 * dialog is dismissed.
	 */
	public		int		optionIndex ;
	/**
	 * -1 means no slot is selected; photoClickListener resets it to -1 when the selected slot is
	 * tapped again.
	 */
	public		int				selectedIndex = -1;			// 선택된 사진 인덱스
	/**
	 * True while the slot at selectedIndex shows the highlighted border, so a second tap on it can
	 * deselect.
	 */
	public		boolean			selectedFlag = false;		
	public		boolean			fromCart = false ;
	/**
	 * Shown and dismissed by each PreviewTask, so the screen stays blocked until a preview is
	 * drawn.
	 */
	public		WaitingDialog progressDialog ;
	
	/**
	 * Handles results from the child screens and ignores any non-OK result. Request code 10
	 * returns an edited PhotoInfo from PhotoEditActivity, 11 returns a newly picked photo from
	 * SelectMainActivity, and 12 rebuilds the list from the bookmark store. Each accepted path
	 * ends by rerunning PreviewTask.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode != Activity.RESULT_OK)
			return;
		
		if (requestCode == 10) {
			// 사진 조절 최종완료 후
			PhotoInfo photo = (PhotoInfo)data.getSerializableExtra("key_param1");
			if (photo != null) {
				// The index was fixed when the edit screen was launched, so the edited photo
				// replaces the one it came from.
				photos.set(selectedIndex, photo) ;
				
				new PreviewTask().execute() ;
			}
		}
		else if (requestCode == 11) {
			// 새로운 사진 선택 후
			PhotoInfo photo = (PhotoInfo)data.getSerializableExtra("SelFile");
			if (photo != null) {
				// A freshly picked photo has no size or crop yet. Its rotation and size are read
				// first, then a crop is fitted to the selected slot's width and height.
				photo.updateRotationAndSize() ;
				photo.computeCropRect( this.photoBtn.frames.get(selectedIndex).width, this.photoBtn.frames.get(selectedIndex).height ) ;
				// When the list is shorter than the slot index, the photo is appended rather than
				// set.
				if (selectedIndex < photos.size())
					photos.set(selectedIndex, photo);
				else
					photos.add(photo);
		
				new PreviewTask().execute() ;
			}
		}
		else if (requestCode == 12) {
			// The list is rebuilt only when the store holds at least one entry per frame;
			// otherwise the current photos stay.
			if ( BookmarkStore.bookmarks != null && BookmarkStore.bookmarks.size() >= this.photoBtn.frames.size() ) {
				// 선택한 사진이 필요한 갯수 이상이면 사진 목록을 다시 만든다 
				buildPhotoList() ;
				new PreviewTask().execute() ;
			}
		}
	}


	@Override
	public void onClick(View view)
	{
		int id = view.getId() ;
		switch (id) {
			case R.id.btnBack:
				onBackPressed();
				break;
				
			case R.id.ivSetting:
			{
				// The dialog keeps its own pending choice. The dismiss listener applies
				// optionIndex whether or not the user confirmed, so closing the dialog reapplies
				// the previous value.
				Dialog dlg = new OptionDialog(PhotoBtnEditActivity.this) ;
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						photoBtn.currentIndex = optionIndex ;
						// sizeType holds the price looked up for the thumbnail size and option.
						// updateTitleAndPrice shows it, and SaveTask stores it as saleprice.
						photoBtn.settings.sizeType = DesignUtil.getPrice(PhotoBtnEditActivity.this, photoBtn.settings.thumbnail, optionIndex) ;
						updateTitleAndPrice() ;
					}});
				dlg.show() ;
			}
			break ;

			case R.id.btnBottomPreview:			// 사진바꾸기
				changePhoto() ;
				break ;

			case R.id.btnBottomEdit: 				// 사진편집
				if ( photoBtn == null )
					return ;

				// A design with one frame needs no selection, so index 0 is used directly.
				if (photoBtn.frames.size() != 1) {
					if (selectedIndex < 0 || selectedIndex > photoBtn.frames.size()) {
						Toast.makeText(PhotoBtnEditActivity.this, "사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
						return;
					}
				}
				else {
					selectedIndex = 0 ;
				}

				// The edited photo comes back under request code 10.
				Intent extra = new Intent(PhotoBtnEditActivity.this, PhotoEditActivity.class);
				extra.putExtra("key_param1", photos.get(selectedIndex));
				startActivityForResult(extra, 10);
				break ;

			case R.id.btnBottomNext:				// 넘어가기
			case R.id.btnNext:						// 상단 넘어가기
				// Both next buttons share the save path, which may ask for more photos first.
				saveOrProceed() ;
				break ;
		}
	}
	
	
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_btn_edit);

		// fromCart decides where back navigation goes and which upload fields SaveTask writes.
		fromCart = getIntent().getBooleanExtra("From_Cart", false) ;
		cartIdx = getIntent().getLongExtra("key_param1", 0) ;			// 장바구니인덱스 : 0이면 새롭게 만들기 

		this.photoBtn = (PhotoBook) getIntent().getSerializableExtra("photoBtn");
		// Without a PhotoBook nothing can be laid out, so the screen leaves before any view is set
		// up.
		if ( this.photoBtn == null ) {
			Toast.makeText(this, "잘못된 사진입니다.", Toast.LENGTH_SHORT).show() ;
			onBackPressed() ;
			return ;
		}

		if ( progressDialog == null ) {
			progressDialog = new WaitingDialog(this) ;						// 화면이 열릴 때 막았다가 미리보기 이미지 나올 때 푼다 
		}

		viewPager = findViewById(R.id.viewpager);

		// Bind guidepopup close buttons
		findViewById(R.id.txtPermantlyClose).setOnClickListener(new PermanentCloseListener(this));
		findViewById(R.id.ivClose).setOnClickListener(new CloseListener(this));

		// 뷰페이저 2개 만들기 
		PhotoPagerAdapter adapter = new PhotoPagerAdapter(getSupportFragmentManager());
		Fragment fragment1 = new PhotoPageFragment() ;
		Fragment fragment2 = new PhotoPageFragment() ;

		Bundle bundle1 = new Bundle();
		bundle1.putInt("page", 1);
		fragment1.setArguments(bundle1);

		Bundle bundle2 = new Bundle();
		bundle2.putInt("page", 2);
		fragment2.setArguments(bundle2);

		adapter.fragments.add(fragment1);
		adapter.fragments.add(fragment2);
		viewPager.setAdapter(adapter);
		viewPager.setOffscreenPageLimit(2);
		viewPager.addOnPageChangeListener(new PageChangeListener(this, new int[]{R.id.ivPage1, R.id.ivPage2}));

		((TextView)findViewById(R.id.txtDetailTitle)).setText("포토버튼") ;
		
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);
		findViewById(R.id.ivSetting).setOnClickListener(this);
		
		photoView = findViewById(R.id.ivPhoto) ;
		frameLayout = findViewById(R.id.reImageFrame) ;
		
		findViewById(R.id.btnBottomPreview).setOnClickListener(this) ;
		findViewById (R.id.btnBottomEdit).setOnClickListener(this) ;
		findViewById (R.id.btnBottomNext).setOnClickListener(this);
		
		// 상품명과 가격 표시 
		updateTitleAndPrice() ;
		
		/**************************************************************************
		 * 미리보기 출력사이즈, 버튼 디자인 크기 변화시키기 
		 * 1. 기기의 화면 크기를 구한다 
		 * 2. 기본 레이아웃 크기를 조정하고 
		 * 3. 사진 디자인 영역 크기를 가로/세로 비율에 맞춘다.
		 **************************************************************************/
		float screenWidth = (float) AppUtils.getScreenWidth(this) - AppUtils.dipToPx(this, 38.0f) ;
		// The preview box is the screen width minus 38dp, and the screen height minus the status
		// bar, 175dp and another 38dp.
		float screenHeight = (float) (AppUtils.getScreenHeight(this) - AppUtils.getStatusBarHeight(this) - 
				 						AppUtils.dipToPx(this, 175.0f)) - AppUtils.dipToPx(this, 38.0f) ;

		float pageWidth = this.photoBtn.pageWidth ;
		float pageHeight = this.photoBtn.pageHeight ;

		// thumbnail has the form "WxH". For example, "3x4" gives frameW 3 and frameH 4. Anything
		// without two numeric parts throws here.
		String[] size = this.photoBtn.settings.thumbnail.split("x");
		float frameW = Float.parseFloat(size[0]);
		float frameH = Float.parseFloat(size[1]);

		float posX = 10.0f ;
		float posY;
		float posX2;
		float posY2;
		
		// Align middle
		if (frameW <= frameH) {
			posY2 = pageHeight - 10.0f;
			posX = (pageWidth - (posY2 - 10.0f) * frameW / frameH) / 2.0f;
			posX2 = pageWidth - posX;
			posY = 10.0f;
		}
		else {
			// Landscape case; posX keeps its initial 10. For a 100x100 page and a 4x3 frame, posX2
			// is 90, the height is 60, posY is 20 and posY2 is 80.
			posX2 = pageWidth - 10.0f;
			posY = (pageHeight - (posX2 - 10.0f) * frameH / frameW) / 2.0f;
			posY2 = pageHeight - posY;
		}

		float imageW, imageH, paddingW, paddingH;
		
		float ratio = pageHeight / pageWidth ;

		// Fits the page inside the preview box. When the box is relatively taller than the page,
		// width is the limit. Example: box 1000x1500 and page 100x100 give ratio 1; since 1.5 > 1,
		// imageW and imageH are both 1000.
		if (screenHeight / screenWidth > ratio) {
			imageW = screenWidth ;
			imageH = (screenWidth * ratio) ;
		}
		else {
			imageW = (screenHeight / ratio) ;
			imageH = screenHeight ;
		}

		// Convert margin to current screen ratio
		paddingW = imageW / pageWidth ;
		// Pixels per page unit. Continuing the example, 1000/100 = 10 on both axes.
		paddingH = imageH / pageHeight ;

		// Continuing with the 3x4 frame, the icon's left is 200, width 600, top 100 and height 800
		// in pixels.
		float imageIconLeft = posX * paddingW ;
		float imageIconWidth = posX2 * paddingW - imageIconLeft ;
		float imageIconTop = posY * paddingH ;
		float imageIconHeight = posY2 * paddingH - imageIconTop ;

		// Horizontal padding is 24% of the left offset, and the vertical margin scales it by the
		// icon's aspect. In the example, padding is 48 and the ratio is 800/600, so footerMargin
		// is 64. That yields a 696x928 frame with margins of 152 left and 36 top.
		float padding = 0.24f * imageIconLeft ;
		float stMarginRatio = imageIconHeight / imageIconWidth ;
		float footerMargin = stMarginRatio * padding ;

		RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams)frameLayout.getLayoutParams() ;
		float frameWidth = padding * 2.0f + imageIconWidth ;
		imageParams.width = (int)(frameWidth) ;
		float frameHeight = 2.0f * footerMargin + imageIconHeight ;
		imageParams.height = (int)(frameHeight) ;
		imageParams.leftMargin = (int)(imageIconLeft - padding) ;
		imageParams.topMargin = (int)(imageIconTop - footerMargin) ;

		// Example: 696/100 gives scaleX 6.96, which turns each frame's page coordinates into
		// pixels.
		scaleX = frameWidth / this.photoBtn.pageWidth ;
		scaleY = frameHeight / this.photoBtn.pageHeight ;

		/******************************************************
		 * 미리보기 출력 윈도우 사이즈 : reFrame 총표시 크기 조절
		 ******************************************************/
		RelativeLayout reFrame = findViewById(R.id.reFrame) ;
		// The outer frame is sized to the fitted page rectangle, 1000x1000 in the example.
		RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams)reFrame.getLayoutParams() ;
		relativeParams.width = (int)( imageW ) ;
		relativeParams.height = (int)(imageH);
		reFrame.setLayoutParams(relativeParams) ;

		/******************************************************
		* 미리보기 창에 보여줄 프레임 틀을 생성하고 좌표 매핑 
		******************************************************/
		if ( this.photoBtn.frames.size() != 1 ) {
			ImageView imageView = null;
			for (int i = 0; i < this.photoBtn.frames.size(); i++) {
				PhotoBook.PhotoFrame frame = this.photoBtn.frames.get(i);

				float itemWidth = frame.width;
				float itemHeight = frame.height;
				float itemX = frame.posX;
				float itemY = frame.posY;

				imageView = new ImageView(this);
				frameLayout.addView(imageView);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)imageView.getLayoutParams() ;
				params.width = (int)(itemWidth  * scaleX) ;
				params.height = (int)(itemHeight * scaleY) ;
				params.leftMargin = (int)(itemX * scaleX) ;
				params.topMargin = (int)(itemY * scaleY) ;

				// photoClickListener reads this tag back as a String and parses it to the slot
				// index.
				GridLayoutUtils.setLayoutAndTag(imageView, params, i);

				imageView.setOnClickListener(photoClickListener);
			}
		}

		// 장바구니에서 열린 경우 편집에 사용할 이미지가 남아 있는지 확인 
		if ( this.cartIdx > 0 )
		{
			boolean missingFile = false;
			photos = photoBtn.visibleFrame;
			for (PhotoInfo p : photos)
			{
				if (!p.isTempFile())
				{
					missingFile = true;
					break;
				}
			}
			if (missingFile)
			{
				Dialog dlg = new OkMessageDialog(this, "편집에 사용할 이미지가 삭제되었거나 이동되었습니다.\n장바구니에 있는 포토버튼을 삭제하시고 새롭게 편집해 주십시오.");
				dlg.setOnDismissListener(new SaveNoticeDismissListener(this));
				dlg.show();
			}
		}
		else {
			// A new item gets its photos from visibleFrame, each cropped to its frame.
			buildPhotoList();
		}

		// Preview generation
		new PreviewTask().execute();
		
		
		/*****************************************************
		 * 사진옵션 체크하기  
		 *****************************************************/
		if ( this.photoBtn.settings.fontColorName.substring(0, 2).equals("대형") == true ) {
			this.optionNames = new String[3] ;
		}
		else {
			this.optionNames = new String[2];
		}
		
		optionNames[0] = StoragePaths.mountButtonOptions[0] ;
		optionNames[1] = StoragePaths.mountButtonOptions[1] ;
		if ( this.photoBtn.settings.fontColorName.substring(0, 2).equals("대형") == true ) {
				optionNames[2] = StoragePaths.mountButtonOptions[2] ;
		}
		
		// The dialog starts from the product's current option.
		this.optionIndex = this.photoBtn.currentIndex ;

	}

	// 선택된 사진 이미지 테두리 표시 수정 
	public View.OnClickListener photoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int index = Integer.parseInt((String)v.getTag()) ;

			// Switching slots resets the flag, so the loop below highlights the new slot instead
			// of toggling it off.
			if ( index != selectedIndex) {
				selectedFlag = false;
				selectedIndex = index ;
			}

			for (int i = 0; i < frameLayout.getChildCount(); i++) {
				if (i == selectedIndex) {
					if (selectedFlag==false) {
						frameLayout.getChildAt(i).setBackgroundResource(R.drawable.border_red_select_h);
						selectedFlag = true;
					}
					else {
						frameLayout.getChildAt(i).setBackgroundResource(R.drawable.border_red_select);
						selectedFlag = false;
						selectedIndex = -1;
					}

				} else
					frameLayout.getChildAt(i).setBackgroundResource(R.drawable.border_red_select);
			}
		}
	} ;

	
	// 사진 이미지 변경하기 
	public final void changePhoto()
	{
		/***********************************************************************
		 * 사진바꾸기  
		 * 변경할 사진이 선택되지 않았으면 사진을 선택해주세요 메시지를 보여준다 
		 **********************************************************************/
		if ( this.photoBtn == null )
			return ;

		// Uses the same selection check as the edit button; with one frame, index 0 is used.
		if (this.photoBtn.frames.size() != 1) {
			if (selectedIndex < 0 || selectedIndex > this.photoBtn.frames.size()) {
				Toast.makeText(this, "사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		else {
			selectedIndex = 0 ;
		}

		/********************************************************
		 * 사진최소사이즈 보여주기 
		 ********************************************************/
		float fWidth = 0.0f ;
		float fHeight = 0.0f ;
		// The minimum size comes from the largest width and the largest height across all frames,
		// which may be different frames.
		for ( int i = 0 ; i < this.photoBtn.frames.size() ; i++ ) {
			if ( this.photoBtn.frames.get(i).width > fWidth )
				fWidth = this.photoBtn.frames.get(i).width ;
			
			if ( this.photoBtn.frames.get(i).height > fHeight )
				fHeight = this.photoBtn.frames.get(i).height ;
		}
		
		// The shared bookmark list is cleared before the picker opens. The picker is asked for one
		// image in change mode, and its result arrives as request code 11.
		BookmarkStore.bookmarks.clear();
		Intent intent = new Intent(this, SelectMainActivity.class);
		intent.putExtra("IMG_COUNT" , 1) ;
		intent.putExtra("CHANGE_PHOTO" , true) ;
		// For example, a largest frame of 100x150 asks for 210 and 315 before roundToTen adjusts
		// them.
		intent.putExtra("MIN_WIDTH" , AppUtils.roundToTen((int) (fWidth * 2.1))) ;			// 기존 사진보다 마진을 높임 
		intent.putExtra("MIN_HEIGHT", AppUtils.roundToTen((int) (fHeight * 2.1))) ;
		startActivityForResult(intent, 11);
	}
	
	
	
	public final void saveOrProceed()
	{
		// Saving needs exactly one photo per frame. Otherwise ChangeImageCountDialog opens, and
		// unless it was cancelled, its dismissal opens the photo picker. onTrimMemory also calls
		// this.
		if ( photos.size() == this.photoBtn.frames.size() ) {
			new SaveTask().execute();
		}
		else {
			Dialog dlg = new ChangeImageCountDialog(this) ;
			dlg.setOnDismissListener(new DisMissProcess()) ;
			dlg.show() ;
		}
	}

	class DisMissProcess implements DialogInterface.OnDismissListener {
		@Override
		public void onDismiss(DialogInterface dialog) {
			ChangeImageCountDialog dlg = (ChangeImageCountDialog)dialog ;
			if ( dlg.cancelled == false )
				changePhoto();
		}
	}
	

	/**
	 * Loads the album cache if it is empty, then refills photos from visibleFrame, cropping entry
	 * i to frame i. visibleFrame must not be longer than frames.
	 */
	public final void buildPhotoList()
	{
		photos.clear();

		if (PhotoCache.items == null || PhotoCache.items.size() < 1)
			PhotoCache.loadAlbums(this);

		for ( int i = 0 ; i < this.photoBtn.visibleFrame.size() ; i++ ) {
			PhotoInfo photo = this.photoBtn.visibleFrame.get(i);

			photo.updateRotationAndSize() ;
			photo.computeCropRect( this.photoBtn.frames.get(i).width, this.photoBtn.frames.get(i).height ) ;
			photos.add(photo);
		}
	}

	public final void updateTitleAndPrice()
	{
		// The product line reads as the category name, a slash, then the option label at
		// currentIndex.
		String color = photoBtn.settings.fontColorName;
		((TextView)findViewById(R.id.tvProductName)).setText(color + " / " + StoragePaths.mountButtonOptions[photoBtn.currentIndex]);
		((TextView) findViewById(R.id.tvProductName)).setTextColor(getResources().getColor(R.color.black));

		// The "#,##0" pattern groups thousands, so a price of 12000 formats as 12,000 before the
		// won suffix is added.
		DecimalFormat commaFormatter = new DecimalFormat("#,##0");
		
		((TextView)findViewById(R.id.tvPrice)).setText(PriceFormatter.format(commaFormatter, photoBtn.settings.sizeType, new StringBuilder(), "원"));
	}

	@Override
	public void onBackPressed() {

		// From the cart, this returns to CartActivity with no transition animation; otherwise it
		// returns to the design selection screen. Both paths finish this activity.
		if(fromCart){
			startActivity(new Intent(this, CartActivity.class)) ;
			finish();
			overridePendingTransition(0,0);
		}
		else{
			startActivity(new Intent(this, PhotoBtnDesignSelectActivity.class)) ;
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		
		SharedPreferences pref = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
		
		String photoBtnGuidePK = pref.getString("PhotoBtnGuide", "");
		
		// The guide overlay stays visible until the "PhotoBtnGuide" preference holds any non-empty
		// value.
		if(photoBtnGuidePK.isEmpty()){
			findViewById(R.id.layoutGuide).setVisibility(View.VISIBLE);
		}
		else{
			findViewById(R.id.layoutGuide).setVisibility(View.GONE);
		}
	}

	@Override
	public void onTrimMemory(int level)
	{
		// Acts only when the UI is hidden and the auto-save preference (default true) is on. Even
		// then, saveOrProceed may show the photo-count dialog instead of saving.
		if (level != TRIM_MEMORY_UI_HIDDEN)
			return;
		
		SharedPreferences pref = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
		Boolean autoSave = Boolean.valueOf(pref.getBoolean("edit_auto_save_check", true));
		if (!autoSave)
			return;
		
		saveOrProceed();
	}


	/**
	 * Holds a pending choice in selectedOption. Only the confirm button copies it to optionIndex,
	 * and the third row is hidden when there are two options.
	 */
	public class OptionDialog	extends Dialog
	{
		public int selectedOption = 0 ;  
		
		public OptionDialog(Context context)
		{
			super(context);
			selectedOption = optionIndex ;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dlg_photobtn_option);
			
			if ( optionNames.length == 2 ) {
				findViewById(R.id.layoutMir).setVisibility(View.GONE) ;
			}
			
			updateSelection() ;


			findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					OptionDialog.this.dismiss() ;
				}});
			

			findViewById(R.id.layoutPin).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					selectedOption = 0 ;
					updateSelection() ;
				}});

			findViewById(R.id.layoutMag).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					selectedOption = 1 ;
					updateSelection() ;
				}});
			

			findViewById(R.id.layoutMir).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					selectedOption = 2 ;
					updateSelection() ;
				}});

			
			findViewById(R.id.txtConfirm).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view)
				{
					PhotoBtnEditActivity.this.optionIndex = selectedOption ;
					OptionDialog.this.dismiss() ;
				}});
			
		}
		
		/**
		 * Shows exactly one of the three selection markers. Values other than 0 to 2 leave the
		 * markers unchanged.
		 */
		public void updateSelection()
		{
			switch ( selectedOption ) {
				case 0 :
					findViewById(R.id.layoutPinSelect).setVisibility(View.VISIBLE) ;
					findViewById(R.id.layoutMagSelect).setVisibility(View.GONE) ;
					findViewById(R.id.layoutMirSelect).setVisibility(View.GONE) ;
					break ;
					
				case 1 :
					findViewById(R.id.layoutPinSelect).setVisibility(View.GONE) ;
					findViewById(R.id.layoutMagSelect).setVisibility(View.VISIBLE) ;
					findViewById(R.id.layoutMirSelect).setVisibility(View.GONE) ;
					break ;
					
				case 2 :
					findViewById(R.id.layoutPinSelect).setVisibility(View.GONE) ;
					findViewById(R.id.layoutMagSelect).setVisibility(View.GONE) ;
					findViewById(R.id.layoutMirSelect).setVisibility(View.VISIBLE) ;
					break ;
				}
		}
	}
	

	
	public class SaveTask extends AsyncTask<Void, Void, Void> {
		PhotoBtnEditActivity getActivity() {
			return PhotoBtnEditActivity.this;
		}

		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			
			// Any earlier loading dialog is closed before a non-cancelable one is shown for the
			// save.
			if (dialog != null)
				dialog.dismiss();
			
			dialog = new LoadingDialog(PhotoBtnEditActivity.this);
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		public Void doInBackground(Void... params) {
			SQLiteOpenHelper dbHelper = new CartStore.DbHelper(PhotoBtnEditActivity.this);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.enableWriteAheadLogging();

			long idx = cartIdx;
			// A new item gets a CART_INFO row with count 1. The id returned by insert keys every
			// row written below, and an add-to-cart event is logged with the price.
			if (idx < 1) {
				// 새 장바구니 항목 생성
				ContentValues cartValues = new ContentValues();
				cartValues.put("count", Integer.valueOf(1));
				cartValues.put("type", Integer.valueOf(15));
				idx = db.insert("CART_INFO", null, cartValues);

				int price = photoBtn.settings.sizeType;
				Bundle bundle = new Bundle();
				bundle.putString("content_type", "product");
				bundle.putString("content_id", "P0");
				bundle.putString("currency", "KRW");
				AnalyticsTracker.newLogger(PhotoBtnEditActivity.this).impl.logEvent("Addtocart", price, bundle);
			} else if (fromCart) {
				// Reopened from the cart: the upload status and the three upload fields are
				// restored from a sanitized copy of photoBtnRef.
				OrderItem ref = PageRenderer.sanitizeSettings(PhotoBtnEditActivity.this, photoBtnRef);
				ContentValues cartValues = new ContentValues();
				cartValues.put("upload_status", Integer.valueOf(ref.uploadStatus));
				cartValues.put("basket_no", ref.nameText);
				cartValues.put("server_no", ref.phoneText);
				cartValues.put("url_path", ref.addressText);
				db.update("CART_INFO", cartValues, "idx=" + idx, null);
			} else {
				// 업로드 정보 초기화
				ContentValues cartValues = new ContentValues();
				// An existing item not opened from the cart has its upload state reset to 0 and
				// empty strings.
				cartValues.put("upload_status", Integer.valueOf(0));
				cartValues.put("basket_no", "");
				cartValues.put("server_no", "");
				cartValues.put("url_path", "");
				db.update("CART_INFO", cartValues, "idx=" + idx, null);
			}

			// The old rows for this cart id are deleted first, so saving again replaces the
			// product and file rows instead of duplicating them.
			db.delete("PHOTOBTN_INFO", "cartidx =" + idx, null);
			ContentValues values = new ContentValues();
			values.put("cartidx", Long.valueOf(idx));
			values.put("size", photoBtn.settings.thumbnail);
			values.put("category_code", photoBtn.settings.fontColorName);
			values.put("option", Integer.valueOf(photoBtn.currentIndex));
			values.put("paper", photoBtn.paperType);
			values.put("saleprice", Integer.valueOf(photoBtn.settings.sizeType));
			values.put("xml", photoBtn.xmlPath);
			values.put("photocnt", Integer.valueOf(photoBtn.frameCount));
			values.put("book_content", photoBtn.settings.fontStyle);
			db.insert("PHOTOBTN_INFO", null, values);

			db.delete("PHOTOBTN_FILE", "cartidx =" + idx, null);
			// One row per photo, in list order. The crop values fill both the image* and crop*
			// columns, the nine matrix values are stored one per column, and flipped is stored as
			// isedit.
			for (int i = 0; i < photos.size(); i++) {
				ContentValues fileValues = new ContentValues();
				fileValues.put("cartidx", Long.valueOf(idx));
				fileValues.put("thumbnailId", Long.valueOf(photos.get(i).timestamp));
				fileValues.put("filepath", photos.get(i).path);
				fileValues.put("rotation", photos.get(i).rotation);
				fileValues.put("imageleft", photos.get(i).cropLeft);
				fileValues.put("imageright", photos.get(i).cropRight);
				fileValues.put("imagetop", photos.get(i).cropTop);
				fileValues.put("imagebottom", photos.get(i).cropBottom);
				fileValues.put("cropleft", photos.get(i).cropLeft);
				fileValues.put("cropright", photos.get(i).cropRight);
				fileValues.put("croptop", photos.get(i).cropTop);
				fileValues.put("cropbottom", photos.get(i).cropBottom);
				fileValues.put("matrixvalue0", photos.get(i).matrix[0]);
				fileValues.put("matrixvalue1", photos.get(i).matrix[1]);
				fileValues.put("matrixvalue2", photos.get(i).matrix[2]);
				fileValues.put("matrixvalue3", photos.get(i).matrix[3]);
				fileValues.put("matrixvalue4", photos.get(i).matrix[4]);
				fileValues.put("matrixvalue5", photos.get(i).matrix[5]);
				fileValues.put("matrixvalue6", photos.get(i).matrix[6]);
				fileValues.put("matrixvalue7", photos.get(i).matrix[7]);
				fileValues.put("matrixvalue8", photos.get(i).matrix[8]);
				fileValues.put("isedit", Boolean.valueOf(photos.get(i).flipped));
				db.insert("PHOTOBTN_FILE", null, fileValues);
			}
			// Keeping the id here makes the next save update this cart row instead of inserting
			// another.
			cartIdx = idx;
			dbHelper.close();
			
			// Cached image
			try {
				// The composite is redrawn from the saved photos and scaled so its longest side is
				// at most 800. Any failure here is printed and does not undo the database writes.
				Bitmap bitmap = PageRenderer.composeCardBitmap(photoBtn, photos);
				if (Math.max(bitmap.getWidth(), bitmap.getHeight()) > 800)
					bitmap = AppUtils.resizeBitmap(bitmap, 800);
				
				File file = new File(PageRenderer.getPhotoButtonImage(cartIdx));
				FileOutputStream fos = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos); // jpg일 경우 투명도 빠짐
				fos.flush();
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		
		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// Closes the loading dialog. If the task was not cancelled, it shows the save
			// confirmation, whose dismissal is handled by CartRedirectListener.
			dialog.dismiss();
			dialog = null;
			
			if (!isCancelled()) {
				Dialog dlg = new CartMoveConfirmDialog(PhotoBtnEditActivity.this, "장바구니에 저장이 완료되었습니다");
				dlg.show();
				dlg.setOnDismissListener(new CartRedirectListener(this));
			}
		}
		
		public LoadingDialog dialog = null;
	}
	
	/**
	 * Renders the composite card off the UI thread. OutOfMemoryError is caught too, so a failed
	 * render leaves the previous preview in place.
	 */
	public class PreviewTask extends AsyncTask<Void, Void , Void> {
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			if ( progressDialog != null )
				progressDialog.show() ;
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				bitmap = PageRenderer.composeCardBitmap(photoBtn, photos);
			} catch (Exception ex) {
				ex.printStackTrace();
			} catch(OutOfMemoryError err ) {
				err.printStackTrace();
			}
			return null ;
		}

		@Override
		public void onPostExecute(Void param) {
			super.onPostExecute(param);
			if ( progressDialog != null )
				progressDialog.dismiss() ;
			
			// The image is set only when rendering produced a usable bitmap.
			if(bitmap != null && !bitmap.isRecycled())
				photoView.setImageBitmap(bitmap);
		}
		
		public Bitmap bitmap = null ;
	}
	
	
	/**
	 * Pages come straight from the fragments list, which onCreate fills before setting the
	 * adapter.
	 */
	public class PhotoPagerAdapter extends FragmentPagerAdapter
	{
		public final ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		private final ArrayList<String> fragmentTitles = new ArrayList<String>();

		public PhotoPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}
		
		@Override
		public int getCount()
		{
			return this.fragments.size();
		}

		@Override
		public Fragment getItem(int position)
		{
			return this.fragments.get(position);
		}
		
	}	
}
