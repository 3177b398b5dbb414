/*
 * Shows one editable sticker page inside a ViewPager and turns touches on it into edits of the
 * page model. onCreateView inflates the page and posts a delayed message to redrawHandler.
 * reloadPage then frees the previous bitmaps, takes the current page from the static page list of
 * the editing activity chosen by the project mode, and fits the page's design size into the
 * measured container. It then draws the page through drawMagnetPage (mode 13) or through
 * drawPortraitPage plus buildLayout. Taps arrive through handleItemTap, handleEmptyText and
 * openTextEditor, which start picker or editor activities for result. The geometry update methods
 * write view-pixel changes back into the model and redraw the whole page.
 */
package fenralix.app.sticker;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Backgrounds;
import androidx.appcompat.widget.DownloadAndMeasure;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.config.PreviewInfo;
import app.sticker.ControlSticker;
import app.upload.LabeledConfirmDialog;
import app.sticker2.StickerRemoveListener;
import logging.Logger;
import app.galrilio.ui.PageImage;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Vector;

import app.model.BookmarkStore;

import fenralix.app.R;
import fenralix.app.drag.StickerDragController;
import fenralix.app.drag.StickerDragLayer;
import fenralix.app.drag.StickerImageCell;
import fenralix.app.general.InputTextLandActivity;
import fenralix.app.general.LandOnePhotoSelectActivity;
import fenralix.app.general.PortOnePhotoSelectActivity;
import fenralix.app.magnet.MagnetEditActivity;
import fenralix.app.stick.TextNewEditView;

public class StickerEditPageFragment extends Fragment {
	/**
	 * View IDs of the photo cells in the sticker_N_1 layouts, indexed by image frame position.
	 * buildLayout and releaseBitmaps look up cell i as imageCellIds[i], so a page can have at most
	 * 50 image frames.
	 */
	public static final int[] imageCellIds = { R.id.image_cell1,
		R.id.image_cell2, R.id.image_cell3, R.id.image_cell4,
		R.id.image_cell5, R.id.image_cell6, R.id.image_cell7,
		R.id.image_cell8, R.id.image_cell9, R.id.image_cell10,
		R.id.image_cell11, R.id.image_cell12, R.id.image_cell13,
		R.id.image_cell14, R.id.image_cell15,
		R.id.image_cell16, R.id.image_cell17, R.id.image_cell18,
		R.id.image_cell19, R.id.image_cell20,
		R.id.image_cell21, R.id.image_cell22, R.id.image_cell23,
		R.id.image_cell24, R.id.image_cell25,
		R.id.image_cell26, R.id.image_cell27, R.id.image_cell28,
		R.id.image_cell29, R.id.image_cell30,
		R.id.image_cell31, R.id.image_cell32, R.id.image_cell33,
		R.id.image_cell34, R.id.image_cell35,
		R.id.image_cell36, R.id.image_cell37, R.id.image_cell38,
		R.id.image_cell39, R.id.image_cell40,
		R.id.image_cell41, R.id.image_cell42, R.id.image_cell43,
		R.id.image_cell44, R.id.image_cell45,
		R.id.image_cell46, R.id.image_cell47, R.id.image_cell48,
		R.id.image_cell49, R.id.image_cell50 };

	/**
	 * Left spacer views, one per cell, in the same order as imageCellIds; buildLayout weights each
	 * by the frame's posX.
	 */
	public static final int[] imgLeftIds = { R.id.imgLeft1,
		R.id.imgLeft2, R.id.imgLeft3, R.id.imgLeft4,
		R.id.imgLeft5, R.id.imgLeft6, R.id.imgLeft7,
		R.id.imgLeft8, R.id.imgLeft9, R.id.imgLeft10,
		R.id.imgLeft11, R.id.imgLeft12, R.id.imgLeft13,
		R.id.imgLeft14, R.id.imgLeft15,
		R.id.imgLeft16, R.id.imgLeft17, R.id.imgLeft18,
		R.id.imgLeft19, R.id.imgLeft20,
		R.id.imgLeft21, R.id.imgLeft22, R.id.imgLeft23,
		R.id.imgLeft24, R.id.imgLeft25,
		R.id.imgLeft26, R.id.imgLeft27, R.id.imgLeft28,
		R.id.imgLeft29, R.id.imgLeft30,
		R.id.imgLeft31, R.id.imgLeft32, R.id.imgLeft33,
		R.id.imgLeft34, R.id.imgLeft35,
		R.id.imgLeft36, R.id.imgLeft37, R.id.imgLeft38,
		R.id.imgLeft39, R.id.imgLeft40,
		R.id.imgLeft41, R.id.imgLeft42, R.id.imgLeft43,
		R.id.imgLeft44, R.id.imgLeft45,
		R.id.imgLeft46, R.id.imgLeft47, R.id.imgLeft48,
		R.id.imgLeft49, R.id.imgLeft50 };

	/**
	 * Top spacer views, one per cell, in the same order as imageCellIds; buildLayout weights each
	 * by the frame's posY.
	 */
	public static final int[] imgTopIds = { R.id.imgTop1,
		R.id.imgTop2, R.id.imgTop3, R.id.imgTop4,
		R.id.imgTop5, R.id.imgTop6, R.id.imgTop7,
		R.id.imgTop8, R.id.imgTop9, R.id.imgTop10,
		R.id.imgTop11, R.id.imgTop12, R.id.imgTop13,
		R.id.imgTop14, R.id.imgTop15,
		R.id.imgTop16, R.id.imgTop17, R.id.imgTop18,
		R.id.imgTop19, R.id.imgTop20,
		R.id.imgTop21, R.id.imgTop22, R.id.imgTop23,
		R.id.imgTop24, R.id.imgTop25,
		R.id.imgTop26, R.id.imgTop27, R.id.imgTop28,
		R.id.imgTop29, R.id.imgTop30,
		R.id.imgTop31, R.id.imgTop32, R.id.imgTop33,
		R.id.imgTop34, R.id.imgTop35,
		R.id.imgTop36, R.id.imgTop37, R.id.imgTop38,
		R.id.imgTop39, R.id.imgTop40,
		R.id.imgTop41, R.id.imgTop42, R.id.imgTop43,
		R.id.imgTop44, R.id.imgTop45,
		R.id.imgTop46, R.id.imgTop47, R.id.imgTop48,
		R.id.imgTop49, R.id.imgTop50 };

	/**
	 * Per-cell views that buildLayout weights by the frame's width, in the same order as
	 * imageCellIds.
	 */
	public static final int[] layoutRightIds = { R.id.layoutRight1,
		R.id.layoutRight2, R.id.layoutRight3,
		R.id.layoutRight4, R.id.layoutRight5,
		R.id.layoutRight6, R.id.layoutRight7,
		R.id.layoutRight8, R.id.layoutRight9,
		R.id.layoutRight10, R.id.layoutRight11,
		R.id.layoutRight12, R.id.layoutRight13,
		R.id.layoutRight14, R.id.layoutRight15,
		R.id.layoutRight16, R.id.layoutRight17,
		R.id.layoutRight18, R.id.layoutRight19,
		R.id.layoutRight20, R.id.layoutRight21,
		R.id.layoutRight22, R.id.layoutRight23,
		R.id.layoutRight24, R.id.layoutRight25,
		R.id.layoutRight26, R.id.layoutRight27,
		R.id.layoutRight28, R.id.layoutRight29,
		R.id.layoutRight30, R.id.layoutRight31,
		R.id.layoutRight32, R.id.layoutRight33,
		R.id.layoutRight34, R.id.layoutRight35,
		R.id.layoutRight36, R.id.layoutRight37,
		R.id.layoutRight38, R.id.layoutRight39,
		R.id.layoutRight40, R.id.layoutRight41,
		R.id.layoutRight42, R.id.layoutRight43,
		R.id.layoutRight44, R.id.layoutRight45,
		R.id.layoutRight46, R.id.layoutRight47,
		R.id.layoutRight48, R.id.layoutRight49,
		R.id.layoutRight50};

	public StickerDragController dragController; // 이미지 드래그 컨트롤러
	public RelativeLayout containerLayout;
	public RelativeLayout rootLayout; // 페이지 내 미리보기로 출력되는 모든 객체가 들어가는조상 레이아웃
	public RelativeLayout effectLayout;
	public ImageView transImage; // tattoo 일 경우 출력되는 tattoo 배경 유사투명화용 반투명 이미지 뷰
	public ImageView bgImage; // 전체 배경을 출력할 이미지 뷰
	public ImageView effectImage;
	public ImageView iconImage; // 리소스 이미지를 출력할 이미지 뷰 (Hi영역)
	public ImageView lowIconImage; // 리소스 이미지를 출력할 이미지 뷰 (Lo영역)
	/**
	 * The background drawable and the bitmap it wraps are set by the draw methods and recycled by
	 * releaseBitmaps before the next draw.
	 */
	public Drawable bgDrawable;
	public Bitmap bgBitmap;
	/**
	 * Both overlay bitmaps are created in reloadPage at the parent's laid-out size on every
	 * reload, so each reload replaces the previous pair after releaseBitmaps has recycled it.
	 */
	public Bitmap highIconBitmap; // iconImage에 출력할 그리기용 캔버스.
	public Bitmap lowIconBitmap; // lowIconImage에 출력할 그리기용 캔버스.
	public FrameLayout capturedLayout;
	public TextNewEditView multiTouchView; // 이미지 편집 작업을 담당할 멀티터치 컨트롤러
	/**
	 * Reassigned from the activity's static page list on each reloadPage and null until the first
	 * successful reload.
	 */
	public StickerPage stickerPage; // 현재 출력해야할 페이지
	public StickerProject stickerConfig;	//프로젝트 (스티커)
	/**
	 * reloadPage clamps this to the last page when the list has shrunk below it.
	 */
	public int pageIndex;
	public Context context;		// 필요할 때마다 참조할 수 있도록 액티비티의 컨텍스트를 참조변수로 가지고 있어야 함.
	public View rootView;		// 액티비티 외에 최상위 레이아웃을 이용하기 위한 레퍼런스 변수
	public ViewPager viewPager;	// 스와이프 전략 콘트롤을 위해서 컨트롤의 레퍼런스를 가지고 있어야 함

	/**
	 * Copied into selectedCell.selectionState at the end of a successful reloadPage and then reset
	 * to 0; deselectCell also zeroes it so that no state is restored.
	 */
	public int savedFlag = 0;

	/**
	 * Index into stickerPage.elements; -1 means nothing is selected, and the edit and delete
	 * buttons do nothing in that state.
	 */
	public int selectedItemIndex = -1; // 산술연산 가능한 값으로 사용되는 인덱스인 만큼 -1을 기본값으로
	public float defaultTextSize = 12;

	/**
	 * Preview size in view pixels. It is fixed by the first reloadPage that gets a positive width
	 * and is reused afterwards; onDestroyView does not reset it.
	 */
	public float pageWidth = 0;
	public float pageHeight = 0;

	/**
	 * Set equal to the design size by captureBaseSize and passed with it to
	 * DownloadAndMeasure.lessScaledDifference.
	 */
	public float baseWidth = 0;

	public float baseHeight = 0;

	public float designWidth = 0;

	public float designHeight = 0;

	/**
	 * A fragment created through this constructor has no context, project or pager set, and
	 * reloadPage dereferences stickerConfig.
	 */
	public StickerEditPageFragment() {
	}

	/**
	 * Keeps the context, page position, project and pager that the drawing and tap code read
	 * later. The previewInfo argument is not stored.
	 */
	@SuppressLint("ValidFragment")
	public StickerEditPageFragment(Context context, int pageIndex, StickerProject sticker,ViewPager vp,
			PreviewInfo previewInfo) {
		this.context = context;
		this.pageIndex = pageIndex;
		this.stickerConfig = sticker;
		this.viewPager = vp;
	}

	@SuppressLint("ValidFragment")
	public StickerEditPageFragment(Context context, int pageIndex, StickerProject sticker,ViewPager vp) {
		this.context = context;
		this.pageIndex = pageIndex;
		this.stickerConfig = sticker;
		this.viewPager = vp;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflated with attachToRoot false because the fragment machinery adds the returned view
		// to the container itself.
		rootLayout = (RelativeLayout) inflater.inflate(R.layout.sticker_edit_page, container,
				false);

		bgImage = rootLayout.findViewById(R.id.imvBg);
		transImage = rootLayout.findViewById(R.id.imvTrans);
		effectImage = rootLayout.findViewById(R.id.imvPageEffect);
		capturedLayout = rootLayout
				.findViewById(R.id.captured_layout);
		containerLayout = rootLayout
				.findViewById(R.id.lyContainer);
		effectLayout = rootLayout
				.findViewById(R.id.lyPageEffect);
		iconImage = rootLayout.findViewById(R.id.imvIcon);
		lowIconImage = rootLayout
				.findViewById(R.id.imvIcon_low);
		final LinearLayout layoutBase = rootLayout
				.findViewById(R.id.captured_layout_base);
		multiTouchView = rootLayout
				.findViewById(R.id.viewMultitouch);
		final LinearLayout textControlBar = rootLayout
				.findViewById(R.id.lyTextControlBar);

		RelativeLayout btntextedit =
				rootLayout.findViewById(R.id.btnTextEdit);
		// Opens the text editor only when something is selected; the element at selectedItemIndex
		// must be a text frame.
		btntextedit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(selectedItemIndex != -1){
					openTextEditor(selectedItemIndex);
				}
			}
		});
		RelativeLayout btntextdel =
				rootLayout.findViewById(R.id.btnTextDel);
		// Asks for confirmation before a text box is removed. The dismiss listener built with this
		// fragment acts on the dialog's outcome, so nothing is changed here.
		btntextdel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (selectedItemIndex != -1 ) {
					// This bound uses the size of textFrames, while selectedItemIndex is set from
					// positions in elements.
					if (stickerPage.textFrames.size()> selectedItemIndex ) {
						// 텍스트 삭제
						Dialog box = new LabeledConfirmDialog(context,"글상자를 삭제하시겠습니까?","삭제","취소");
						box.show();
						box.setOnDismissListener(new StickerRemoveListener(StickerEditPageFragment.this));
					}
				}
			}
		});

		// 레이아웃 크기가 정해진 뒤에 페이지를 그린다.
		redrawHandler.sendEmptyMessageDelayed(0, 100);
		// rootView and rootLayout reference the same inflated layout.
		rootView = rootLayout;
		return rootView;
	}

	@Override
	public void onDestroyView() {
		releaseBitmaps();

		viewWidth = 0;
		viewHeight = 0;

		super.onDestroyView();
	}

	/**
	 * Recycles the bitmap only when the image holds a BitmapDrawable with a bitmap. It does not
	 * detach it, so callers clear the ImageView afterwards.
	 */
	public static void recycleImage(ImageView iv) {
		Drawable d = iv.getDrawable();

		if (d instanceof BitmapDrawable) {
			final Bitmap bmp = ((BitmapDrawable) d).getBitmap();
			if (bmp != null) {
				bmp.recycle();
			}
		}
	}

	/**
	 * Clears the selection in both the fragment and the page model (stickerPage.index holds the
	 * photo ordinal).
	 */
	public void clearSelection() {
		this.selectedItemIndex = -1;
		this.stickerPage.index = -1;

		// Requires the hosting context to be a MagnetEditActivity; any other host makes this cast
		// throw.
		MagnetEditActivity mea = (MagnetEditActivity) context;
		mea.showLandscapeBar();
	}

	/**
	 * Static, so it is shared by every page fragment. After handleEmptyText opens the editor once
	 * it is false, and nothing in this class sets it back to true.
	 */
	public static boolean textEditArmed = true;

	/**
	 * Returns true when element i is a kind 3 text frame whose text is null or empty, and false
	 * for an index past the end, any other kind, or non-empty text. For example, with four
	 * elements, i = 4 returns false at once. The editor opens only while textEditArmed is set, so
	 * a later empty tap still returns true without opening anything.
	 */
	public boolean handleEmptyText(int i) { //비어있는 텍스트면 편집기를 연다.
		if (i >= stickerPage.elements.size()) return false;		// 인덱스 상한 체크
		if (stickerPage.elements.get(i).kind != 3) return false;
		// 텍스트가 있으면 false
		if (((StickerPage.TextFrame) stickerPage.elements.get(i)).text != null
				&& ((StickerPage.TextFrame) stickerPage.elements.get(i)).text.length() >= 1) {
			return false;
		}
		Log.w("isEmptyText", "" + i);

		// The flag is cleared before the editor opens so that a second tap on an empty box does
		// not start another editor activity.
		if (textEditArmed) {
			textEditArmed = false;
			openTextEditor(i);
		}
		return true;
	}


	/**
	 * Records the tapped element and reconfigures the host activity's bars according to the
	 * element's kind. An index at or beyond elements.size() is still stored as the selection, but
	 * nothing else happens.
	 */
	public void handleItemTap(int tappedItemIdx) {
		this.selectedItemIndex = tappedItemIdx;
		// The photo ordinal is cleared first; only the kind 1 branch sets it again.
		stickerPage.index = -1;

		if (this.selectedItemIndex < stickerPage.elements.size()) {
			final StickerPage.PageElement pa = stickerPage.elements.get(this.selectedItemIndex);
			if (pa.kind == 3) {
				// For text frames other than layoutType 12, any selected photo cell is deselected
				// by hiding the second child of its FrameLayout and forgetting it.
				if(((StickerPage.TextFrame)pa).layoutType != 12){
					stickerPage.getPageWidth();
					stickerPage.getPageHeight();

					if( this.selectedCell != null ){
						((FrameLayout)this.selectedCell.getParent()).getChildAt(1).setVisibility(View.GONE);
						this.selectedCell.selectionState = 0;
						this.selectedCell = null;
					}
				}

				MagnetEditActivity mea = (MagnetEditActivity) context;
				mea.showTextBar();

			} else if (pa.kind == 2) {
				// Icon elements get the bottom edit bar with rotate and flip buttons, and the text
				// edit button is hidden.
				MagnetEditActivity mea = (MagnetEditActivity) context;
				mea.findViewById(R.id.layoutEditTextBottom).setVisibility(View.VISIBLE);
				mea.findViewById(R.id.layoutLandscape).setVisibility(View.GONE);
				mea.findViewById(R.id.btnIconRotate180).setVisibility(View.VISIBLE);
				mea.findViewById(R.id.btnIconFlipx).setVisibility(View.VISIBLE);
				mea.findViewById(R.id.btnTextEdit).setVisibility(View.GONE);

			} else if( pa.kind == 1 ){

				// For a photo frame the ordinal among kind 1 elements is worked out, and an empty
				// slot opens a photo picker. For example, in elements [text, photo, icon, photo],
				// tapping the second photo gives ordinal 1.
				StickerPage.PageElement memoryFrame = (StickerPage.ImageFrame)pa;

				// 사진 요소들 중에서 몇 번째 사진인지 찾는다.
				int imageIndex = -1;
				// This finds the photo's ordinal among kind 1 elements. That ordinal is the index
				// into images and is stored in stickerPage.index.
				for( int i=0; i<stickerPage.elements.size(); i++ ){
					StickerPage.PageElement element = stickerPage.elements.get(i);
					if( element.kind == 1 ){	//사진이다.
						imageIndex++;
						if( element.equals(memoryFrame) ){
							stickerPage.index = imageIndex;
							break;
						}
					}
				}

				// If images is shorter than the ordinal, get throws, the catch below prints it,
				// and no picker opens.
				try{
					// 사진이 비어 있으면 사진 선택 화면을 연다.
					if (imageIndex != -1 && (PageImage)stickerPage.images.get(imageIndex) == null)	{

						// The print-size string comes from the first photo's thumbnail field in
						// mode 13 and from PageRenderer.codeToStickerSize for other modes.
						String newSp_1;
						if(stickerConfig.mode == 13 )newSp_1 = this.stickerConfig.photos.get(0).thumbnail;
						else newSp_1 = PageRenderer.codeToStickerSize(this.stickerConfig.mode);

						// The minimum pixel size the frame needs is sent to the picker as
						// MIN_WIDTH and MIN_HEIGHT so that the picker knows the required
						// resolution.
						int requiredWidth = PageRenderer.computeScaledWidth(150, stickerPage.getPageWidth(), stickerPage.getPageHeight(), newSp_1, memoryFrame.frameWidth, newSp_1);
						int requiredHeight = PageRenderer.computeScaledHeight(150, stickerPage.getPageWidth(), stickerPage.getPageHeight(), newSp_1, memoryFrame.frameHeight, newSp_1);

						// The static bookmark list is cleared before a new pick starts.
						BookmarkStore.bookmarks.clear();
						Intent in = new Intent( this.context,  PortOnePhotoSelectActivity.class);

						// Mode 13 uses the landscape picker and other modes use the portrait
						// picker.
						if(this.stickerConfig.mode == 13 ) in = new Intent( this.context,  LandOnePhotoSelectActivity.class);

						in.putExtra("ALLOW", true);
			  			in.putExtra("MIN_WIDTH", requiredWidth );
			  			in.putExtra("MIN_HEIGHT", requiredHeight );

			  			FragmentActivity activity;
			  			if(this.stickerConfig.mode == 13 ) {
			  				activity = getActivity();
			  				StickerProject project = MagnetEditActivity.photobook;
			  			} else {
			  				activity = getActivity();
			  				StickerProject project = StickerEditActivity.sticker;
			  			}
			  			// Started from the activity, so request code 15 arrives in the activity's
			  			// onActivityResult and not in this fragment's.
			  			activity.startActivityForResult( in, 15 );
					}
				}catch(Exception e){
					e.printStackTrace();
				}

				((MagnetEditActivity) this.context).showLandscapeBar();
				// A photo tap ends here after the landscape bar has been shown, whether or not a
				// picker was opened.
				return;
			}
		}
	}


	/**
	 * Starts the text editor for the element at tappedItemIdx, which must be a TextFrame or the
	 * casts throw. Text frames with layoutType 12 are skipped entirely.
	 */
	public void openTextEditor(int tappedItemIdx) {
		// Puts the pager into fake-drag mode before the editor activity opens.
		viewPager.beginFakeDrag();

		if(((StickerPage.TextFrame)stickerPage.elements.get(tappedItemIdx)).layoutType != 12){

			Intent it;
			it = new Intent(this.context, InputTextLandActivity.class);

			// The text box with element ID book_textbox_seneca is flagged isTitle with enter
			// false. Other boxes may get isMaker, isPhone (layoutType 14) or isAddress (layoutType
			// 13), and all of them get enter true.
			if((((StickerPage.TextFrame)stickerPage.elements.get(tappedItemIdx)).elementId).equals("book_textbox_seneca")){
				it.putExtra("isTitle", true);
				it.putExtra("enter", false);
			}else{

				if((((StickerPage.TextFrame)stickerPage.elements.get(tappedItemIdx)).elementId).equals("book_textbox_writer")){
					it.putExtra("isMaker", true);

				} else if((((StickerPage.TextFrame)stickerPage.elements.get(tappedItemIdx)).layoutType == 14) ){
					it.putExtra("isPhone", true);
				} else if((((StickerPage.TextFrame)stickerPage.elements.get(tappedItemIdx)).layoutType == 13) ){
					it.putExtra("isAddress", true);
				}
				it.putExtra("enter", true);
			}
			it.putExtra("isWidth",true);
			it.putExtra("width",((StickerPage.TextFrame)stickerPage.elements.get(tappedItemIdx)).alignmentMode);
			it.putExtra("idx", tappedItemIdx);
			// A null text is sent as an empty string, and each carriage return becomes a newline.
			it.putExtra("strText",((StickerPage.TextFrame)stickerPage.elements.get(tappedItemIdx)).text == null ? "" : ((StickerPage.TextFrame)stickerPage.elements.get(tappedItemIdx)).text.replaceAll("\\r", "\n"));
			it.putExtra("strFont",((StickerPage.TextFrame)stickerPage.elements.get(tappedItemIdx)).fontFamily);
			it.putExtra("fontSize",((StickerPage.TextFrame)stickerPage.elements.get(tappedItemIdx)).fontSize);
			// Alignment is encoded as CENTER 0 and LEFT 1; any other alignment, including RIGHT,
			// is 2.
			if(((StickerPage.TextFrame)stickerPage.elements.get(tappedItemIdx)).align == Paint.Align.CENTER ){
				it.putExtra("textAlign", 0);
			} else if(((StickerPage.TextFrame)stickerPage.elements.get(tappedItemIdx)).align == Paint.Align.LEFT){
				it.putExtra("textAlign", 1);
			} else{
				it.putExtra("textAlign", 2);
			}

			// The stored red, green and blue ints are packed into one opaque color.
			it.putExtra("fontColor", Color.
					rgb(
							((StickerPage.TextFrame)stickerPage.elements.get(tappedItemIdx)).red,
							((StickerPage.TextFrame)stickerPage.elements.get(tappedItemIdx)).green,
							((StickerPage.TextFrame)stickerPage.elements.get(tappedItemIdx)).blue));

			FragmentActivity activity = getActivity();
			MagnetEditActivity asd = (MagnetEditActivity) this.context;
			StickerProject project = MagnetEditActivity.photobook;

			// Request code 21, together with the idx extra, lets the activity's result handler
			// find the element that was edited.
			activity.startActivityForResult(
					it, 21);
		}

	}


	/**
	 * Any message triggers a full reloadPage. It is used for the delayed first draw and for
	 * retries until the container has a size. The no-argument Handler binds to the looper of the
	 * thread that creates the fragment.
	 */
	public Handler redrawHandler = new Handler() {
	    @Override
		public void handleMessage(Message message){
			reloadPage();
		}
	};

	/**
	 * 미리보기에 사용한 비트맵들을 일괄해서 메모리 해제한다.
	 */
	public void releaseBitmaps() {
		// Backgrounds are cleared and bitmaps recycled for each ImageView before its image is set
		// to null, so the view no longer references the recycled pixels.
		Backgrounds.clear(bgImage);
		recycleImage(bgImage);
		if(bgDrawable !=null ){
			if (((BitmapDrawable) bgDrawable).getBitmap() != null)	((BitmapDrawable) bgDrawable).getBitmap().recycle();
			bgDrawable.setCallback(null);
			if( bgBitmap != null ){
				bgBitmap.recycle();
				bgBitmap = null;
			}
		}
		bgImage.setImageBitmap(null);
		Backgrounds.clear(effectImage);
		recycleImage(effectImage);
		effectImage.setImageBitmap(null);

		Backgrounds.clear(iconImage);
		recycleImage(iconImage);
		iconImage.setImageBitmap(null);
		if (highIconBitmap != null)
			highIconBitmap.recycle();
		highIconBitmap = null;

		Backgrounds.clear(lowIconImage);
		recycleImage(lowIconImage);
		lowIconImage.setImageBitmap(null);
		if (lowIconBitmap != null)
			lowIconBitmap.recycle();
		lowIconBitmap = null;

		// The count comes from the page that is still assigned; inside reloadPage this runs before
		// the new page is chosen, so the cells of the previous build are the ones freed.
		final int cellCount = (stickerPage != null
				&& stickerPage.imageFrames != null ? stickerPage.imageFrames.size() : 0);

		for (int i = 0; i < cellCount; i++) {
			FrameLayout fl = rootLayout
					.findViewById(imageCellIds[i]);
			if (fl == null)
				continue;

			// The first child of each cell FrameLayout is the StickerImageCell that buildLayout
			// filled.
			StickerImageCell mcc = (StickerImageCell) fl.getChildAt(0);
			if (mcc.sourceBitmap != null)
				mcc.sourceBitmap.recycle();
			mcc.setImageBitmap(null);

		}
		// Both calls only request a collection after the large bitmaps have been dropped.
		System.gc();
		Runtime.getRuntime().gc();
	}


	/**
	 * View pixels per design unit. reloadPage sets it, and the draw and geometry update methods
	 * use it to convert between model and screen coordinates.
	 */
	public float scale = 1.0f;
	/**
	 * The container size is measured once and kept across reloads until onDestroyView sets it back
	 * to 0.
	 */
	public float viewWidth = 0.0f;
	public float viewHeight = 0.0f;

	/**
	 * Copies the page's design size into designWidth and designHeight and then into baseWidth and
	 * baseHeight, so base and design sizes are equal.
	 */
	public void captureBaseSize() {
		float pageBaseWidth = stickerPage.getPageWidth();
		float pageBaseHeight = stickerPage.getPageHeight();
		designWidth = pageBaseWidth;
		designHeight = pageBaseHeight;

		baseWidth = designWidth + 0 ;
		baseHeight = designHeight + 0;

	}

	/**
	 * 전체 배경을 출력할 이미지 뷰의 크기 및 배경그림을 잡아 놓는다.
	 */
	public void reloadPage() {

		// The old bitmaps are freed before any new ones are allocated, so two full sets of page
		// bitmaps never exist at the same time.
		releaseBitmaps();

		// 일시적으로 스티커가 제대로 로딩되지 않은 경우를 대비한 예외 처리
		Vector<StickerPage> pages;
        // Mode 13 reads MagnetEditActivity.pages and other modes read StickerEditActivity.pages.
        // An empty or missing list returns without drawing and without scheduling a retry. For
        // example, three pages with pageIndex 5 clamp the index to 2.
        if(stickerConfig.mode == 13 ){
            if(MagnetEditActivity.pages == null ||MagnetEditActivity.pages.size() < 1 ) return;
            if(pageIndex >= MagnetEditActivity.pages.size()) pageIndex = MagnetEditActivity.pages.size()-1;
            pages = MagnetEditActivity.pages;
        }else{
            if(StickerEditActivity.pages == null || StickerEditActivity.pages.size() < 1 ) return;
            if(pageIndex >= StickerEditActivity.pages.size()) pageIndex = StickerEditActivity.pages.size()-1;
            pages = StickerEditActivity.pages;
        }
        stickerPage = pages.get(pageIndex);

		View parent = rootLayout.findViewById(R.id.captured_layout_parent);

		captureBaseSize();

		// Both values are zero before the first measurement and after onDestroyView. A container
		// that has not been laid out yet reports 0, which leaves them zero.
		if( viewHeight ==0 && viewWidth ==0 ){
			viewWidth = containerLayout.getWidth() ;
			viewHeight  = containerLayout.getHeight();
		}

		// Without a positive width, control falls past this block to the 100 ms retry at the end.
		// That retry is also reached when nl is not positive, and it repeats until both conditions
		// hold.
		if (viewWidth > 0) {
	        LinearLayout.LayoutParams rlparam = (LinearLayout.LayoutParams) containerLayout.getLayoutParams();
	        LinearLayout.LayoutParams rlparamtemp = (LinearLayout.LayoutParams) effectLayout.getLayoutParams();

			// The page is fitted inside the container while keeping its aspect ratio. For example,
			// a 1000x1500 design has k1 = 1.5. A 1080x1800 view has a ratio of 1.67, which is at
			// least 1.5, so the page is 1080x1620 with scale 1.08. A 1080x1400 view has a ratio of
			// 1.30, so the page is 933x1400 with scale 0.933.
			float k1 = designHeight / designWidth;

	        if (viewHeight / viewWidth >= k1) {
	            rlparam.width = rlparamtemp.width = (int) viewWidth;
	            rlparam.height = rlparamtemp.height = (int) (viewWidth * k1); //높이
	            scale = viewWidth / designWidth;
	        } else {
	            rlparam.height = rlparamtemp.height = (int) viewHeight;
	            rlparam.width = rlparamtemp.width = (int) (viewHeight / k1); //너비
	            scale = viewHeight / designHeight;
	        }

			// The container and the effect layout get the same size, so the overlay sits exactly
			// over the page.
			containerLayout.setLayoutParams(rlparam);
			effectLayout.setLayoutParams(rlparamtemp);

			float parentWidth = parent.getWidth();
			// nl and nt are computed from the parent's current size with the design size, the base
			// size and the scale.
			float nl = DownloadAndMeasure.lessScaledDifference(designWidth, baseWidth, scale, parentWidth - scale * 0.0f);
			float parentHeight = parent.getHeight();
			float nt = DownloadAndMeasure.lessScaledDifference(designHeight, baseHeight, scale, parentHeight - scale * 0.0f);

			//이 부분이 페이지 배율이 변할 때 실행되는 곳
			if (nl > 0) {
				// 처음 계산된 크기를 계속 사용한다.
				if (pageWidth == 0) {
					// The first usable size is kept for all later reloads, so the preview keeps
					// its size even if the parent's measured size changes.
					pageWidth = nl;
					pageHeight = nt;
				} else {
					nt = pageHeight;
					nl = pageWidth;
				}

				// The parent is fitted to the page's aspect ratio inside nl by nt. For example,
				// with nl 900, nt 1000 and hwRatio 1.5, 1000/900 = 1.11 is below 1.5, so the
				// height is 1000 and the width is 666.
				LinearLayout.LayoutParams rlparams = (LinearLayout.LayoutParams) parent.getLayoutParams();
				float hwRatio = stickerPage.getPageHeight() / stickerPage.getPageWidth();

				if (nt / nl >= hwRatio) {
					rlparams.width = (int) nl;
					rlparams.height = (int) (nl * hwRatio);
				} else {
					rlparams.height = (int) nt;
					rlparams.width = (int) (nt / hwRatio);
				}
				parent.setLayoutParams(rlparams);

				// Both overlays are ARGB_8888, which is 4 bytes per pixel, so a 666x1000 parent
				// costs about 2.7 MB for each of the two bitmaps.
				highIconBitmap = Bitmap.createBitmap(rlparams.width,
						rlparams.height, Bitmap.Config.ARGB_8888);
				lowIconBitmap = Bitmap.createBitmap(rlparams.width,
						rlparams.height, Bitmap.Config.ARGB_8888);

				// The draw methods need the overlay bitmaps and the new scale, which is why they
				// run after the sizes above are fixed.
				if (this.stickerConfig.mode == 13 ) {
					drawMagnetPage();
				}	else{
					drawPortraitPage();
				}

				// Only non-magnet pages get the inflated photo-cell layout. Mode 13 pages add
				// their photos as stickers in drawMagnetPage, so here the multi-touch view only
				// gets its pager and editor references.
				if(this.stickerConfig.mode != 13 ){
					buildLayout();
				}else{
					//마그넷 일 경우
					multiTouchView.viewPager = this.viewPager;
					multiTouchView.stickerEditor = this;
				}

				// The overlay is loaded last so that its bounds use the pageWidth and pageHeight
				// fixed above.
				loadPreviewOverlay();

				// Restores the state that was saved for the selected cell; buildLayout has already
				// moved selectedCell onto the newly built cell with the same tag.
				if (this.selectedCell != null) {
					this.selectedCell.selectionState = savedFlag;
					savedFlag = 0;
				}
				return;
			}
		}
		// 아직 크기를 알 수 없으면 잠시 후 다시 시도한다.
		redrawHandler.sendEmptyMessageDelayed(0,100);
	}

	/**
	 * Mode 12 uses a bundled preview drawable. Mode 13 loads a downloaded overlay whose file name
	 * comes from the first photo's thumbnail size. Any other mode, or any failure, leaves
	 * effectImage as it is.
	 */
	public void loadPreviewOverlay() {
		try {
			Drawable d = null;
			if(this.stickerConfig.mode == 12){
				try {
					d = getResources().getDrawable(R.drawable.smarttok_preview);
				} catch (Exception ex) {
					d = getResources().getDrawable(R.drawable.smarttok_preview);
				}
			}else if(this.stickerConfig.mode == 13){
		        // Each side is multiplied by 10 and truncated. For example, a thumbnail of "5.5x8"
		        // gives the name 55x80_magnet_form.png. Text without an "x" gives a single part,
		        // and no overlay is set.
		        String[] sp = this.stickerConfig.photos.get(0).thumbnail.split("x");
				if (sp.length > 1) {
					String overlayFileName = String.format("%dx%d_magnet_form.png",
							Integer.valueOf((int) (Float.parseFloat(sp[0]) * 10)),
							Integer.valueOf((int) (Float.parseFloat(sp[1]) * 10)));
					d = Drawable.createFromPath(
							StoragePaths.MAGNET_DOWNLOAD_ROOT + overlayFileName);
				}
			}
	        // Drawable.createFromPath returns null when the file cannot be decoded, and that case
	        // is skipped here.
	        if(d!=null){
		        d.setBounds(0, 0, (int) (pageWidth ), (int) (pageHeight));
		        effectImage.setImageDrawable(d);
	        }
		} catch (Exception ex) {
		}

	}

	/**
	 * Rebuilds the photo cells: it removes the previous drag layer, inflates the sticker_N_1
	 * layout that matches the number of image frames, positions the cells by layout weights, and
	 * binds each cell to its image or to a blank placeholder. Counts of 0 or more than 50 inflate
	 * nothing.
	 */
	public final void buildLayout() {
        int paramLen = capturedLayout.getChildCount();
        // Drag layer children left by an earlier build are removed so that repeated reloads do not
        // stack layouts.
        for(int i=0; i<paramLen; i++){
			if (capturedLayout.getChildAt(i).getId() == R.id.drag_layer) {
				capturedLayout.removeViewAt(i);
			}
		}

		int volume = stickerPage.imageFrames.size();
		// 999 marks "no layout", which is the case when the frame count has no matching case.
		int resId = 999;
		switch (volume) {

		case 1:
			resId = R.layout.sticker_1_1;
			break;
		case 2:
			resId = R.layout.sticker_2_1;
			break;
		case 3:
			resId = R.layout.sticker_3_1;
			break;
		case 4:
			resId = R.layout.sticker_4_1;
			break;
		case 5:
			resId = R.layout.sticker_5_1;
			break;
		case 6:
			resId = R.layout.sticker_6_1;
			break;
		case 7:
			resId = R.layout.sticker_7_1;
			break;
		case 8:
			resId = R.layout.sticker_8_1;
			break;
		case 9:
			resId = R.layout.sticker_9_1;
			break;
		case 10:
			resId = R.layout.sticker_10_1;
			break;
		case 11:
			resId = R.layout.sticker_11_1;
			break;
		case 12:
			resId = R.layout.sticker_12_1;
			break;
		case 13:
			resId = R.layout.sticker_13_1;
			break;
		case 14:
			resId = R.layout.sticker_14_1;
			break;
		case 15:
			resId = R.layout.sticker_15_1;
			break;
		case 16:
			resId = R.layout.sticker_16_1;
			break;
		case 17:
			resId = R.layout.sticker_17_1;
			break;
		case 18:
			resId = R.layout.sticker_18_1;
			break;
		case 19:
			resId = R.layout.sticker_19_1;
			break;
		case 20:
			resId = R.layout.sticker_20_1;
			break;
		case 21:
			resId = R.layout.sticker_21_1;
			break;
		case 22:
			resId = R.layout.sticker_22_1;
			break;
		case 23:
			resId = R.layout.sticker_23_1;
			break;
		case 24:
			resId = R.layout.sticker_24_1;
			break;
		case 25:
			resId = R.layout.sticker_25_1;
			break;
		case 26:
			resId = R.layout.sticker_26_1;
			break;
		case 27:
			resId = R.layout.sticker_27_1;
			break;
		case 28:
			resId = R.layout.sticker_28_1;
			break;
		case 29:
			resId = R.layout.sticker_29_1;
			break;
		case 30:
			resId = R.layout.sticker_30_1;
			break;
		case 31:
			resId = R.layout.sticker_31_1;
			break;
		case 32:
			resId = R.layout.sticker_32_1;
			break;
		case 33:
			resId = R.layout.sticker_33_1;
			break;
		case 34:
			resId = R.layout.sticker_34_1;
			break;
		case 35:
			resId = R.layout.sticker_35_1;
			break;
		case 36:
			resId = R.layout.sticker_36_1;
			break;
		case 37:
			resId = R.layout.sticker_37_1;
			break;
		case 38:
			resId = R.layout.sticker_38_1;
			break;
		case 39:
			resId = R.layout.sticker_39_1;
			break;
		case 40:
			resId = R.layout.sticker_40_1;
			break;
		case 41:
			resId = R.layout.sticker_41_1;
			break;
		case 42:
			resId = R.layout.sticker_42_1;
			break;
		case 43:
			resId = R.layout.sticker_43_1;
			break;
		case 44:
			resId = R.layout.sticker_44_1;
			break;
		case 45:
			resId = R.layout.sticker_45_1;
			break;
		case 46:
			resId = R.layout.sticker_46_1;
			break;
		case 47:
			resId = R.layout.sticker_47_1;
			break;
		case 48:
			resId = R.layout.sticker_48_1;
			break;
		case 49:
			resId = R.layout.sticker_49_1;
			break;
		case 50:
			resId = R.layout.sticker_50_1;
			break;
		}
		if (resId != 999) {
			// With a non-null root, inflate attaches the layout and returns the root itself, so v
			// is capturedLayout and the lookups below search the whole captured layout.
			View v = LayoutInflater.from(context).inflate(resId, capturedLayout);
			v.setVisibility(View.VISIBLE);

			// 사진 칸의 위치와 크기를 레이아웃 가중치로 지정한다.
			for (int i = 0; i < volume; i++) {
				View leftView = v.findViewById(imgLeftIds[i]);
				View rightView = v.findViewById(layoutRightIds[i]);
				View topView = v.findViewById(imgTopIds[i]);
				View blueView = v.findViewById(imageCellIds[i]);

				// Horizontal weights use a 1200-unit scale and vertical weights an 1800-unit
				// scale, so the spacers and the cell divide each row and column in proportion to
				// the page. For example, with a page width of 600, posX 150 and frameWidth 300,
				// the left weight is 150/600*1200 + 1 = 301 and the right weight is 600.
				setWeight(leftView, stickerPage.imageFrames.get(i).posX / stickerPage.getPageWidth() * 1200.0f + 1.0f);
				setWeight(rightView, stickerPage.imageFrames.get(i).frameWidth / stickerPage.getPageWidth() * 1200.0f);
				setWeight(topView, stickerPage.imageFrames.get(i).posY / stickerPage.getPageHeight() * 1800.0f);
				setWeight(blueView, stickerPage.imageFrames.get(i).frameHeight / stickerPage.getPageHeight() * 1800.0f);
			}
			// One drag controller is kept for the fragment's lifetime and rebound to each new drag
			// layer.
			if (dragController == null) {
				dragController = new StickerDragController(context);
			}

			// The drag layer comes from the layout that was just inflated, so the previous layer
			// removed above is not picked up again.
			StickerDragLayer dl = rootLayout
					.findViewById(R.id.drag_layer);
			dl.setDragController(dragController);
			dl.setPager(viewPager);
			dragController.dragLayer = dl;

            int navLen2 = stickerPage.imageFrames.size();
			// Cell i binds to imageFrames.get(i) and to images.get(i).
			for (int i = 0; i < navLen2; i++) {

				FrameLayout fl = rootLayout
						.findViewById(imageCellIds[i]);
				final StickerImageCell mcc = (StickerImageCell) fl.getChildAt(0);
				// 드래그 컨트롤러 등록
				mcc.setDragController(dragController);
				// 페이지가 뷰페이저 통해서 출력되기 때문에 반드시 문맥 뷰페이저를 등록하도록..
				mcc.setViewPager(viewPager);

				// images is padded with null so that get(i) is valid for every cell. A null
				// entry means the cell is empty.
				if (i >= stickerPage.images.size()) {
					// images is padded with null so that get(i) is valid for every cell.
					stickerPage.images.add(null);
				}

				if (stickerPage.images.get(i) != null) {

					// In mode 12, rotation is forced to 0, so a nonzero shapeType on the frame is
					// the only way to get a non-rectangular mask.
					if(stickerConfig.mode == 12 )stickerPage.images.get(i).rotation = 0 ;

					PageImage temp = stickerPage.images.get(i);
					StickerPage.ImageFrame tempSticker = stickerPage.imageFrames.get(i);
					// The cell border is 3 dp wide and inset by half its width.
					mcc.borderWidth = PageRenderer.dpToPx(mcc.context, 3.0f);
					mcc.borderInset = (int) (mcc.borderWidth / 2.0f);
					mcc.sticker = temp;

					int type2 = temp.type2;

					// Decoded with rotation applied through type2; the source bitmap is kept on
					// the cell so that releaseBitmaps can recycle it.
					mcc.sourceBitmap = AppUtils.loadBitmapRotated(temp.name,
							512, type2);
					mcc.setImageBitmap(mcc.sourceBitmap);

					mcc.pageFragment = this;
					int sourceWidth = mcc.sourceBitmap.getWidth();
					int sourceHeight = mcc.sourceBitmap.getHeight();
					mcc.stickerInfo = tempSticker;

					// A nonzero shapeType on the frame overwrites the image's rotation, and
					// rotation is then used to pick the mask: 1 ellipse, 2 star, 3 triangle, 4 to
					// 6 the other rect masks, and any other nonzero value mask_rect.
					if (tempSticker.shapeType != 0)
						temp.rotation = tempSticker.shapeType;
					if (temp.rotation != 0) {
						if (temp.rotation == 1) {
							mcc.maskResId = R.drawable.mask_ellips;
						} else if (temp.rotation == 2) {
							mcc.maskResId = R.drawable.mask_star;
						} else if (temp.rotation == 3) {
							mcc.maskResId = R.drawable.mask_trangle;
						} else if (temp.rotation == 4) {
							mcc.maskResId = R.drawable.mask_rect2;
						} else if (temp.rotation == 5) {
							mcc.maskResId = R.drawable.mask_rect3;
						} else if (temp.rotation == 6) {
							mcc.maskResId = R.drawable.mask_rect4;
						}else{
							mcc.maskResId = R.drawable.mask_rect;
						}
					} else {
						mcc.maskResId = R.drawable.mask_rect;
					}

					// The mask bitmap is taken from the resource drawable, so it belongs to the
					// resource system; this code never recycles it.
					mcc.maskBitmap = ((BitmapDrawable)mcc.getResources().getDrawable(mcc.maskResId)).getBitmap();

					// 페인트를 이용하여 마스크 적용
					mcc.maskPaint.setAntiAlias(true);
					mcc.maskPaint.setFilterBitmap(true);
					mcc.maskPaint.setDither(true);
					mcc.maskPaint.setSubpixelText(true);

					// DST_IN keeps the photo's pixels only where the mask is opaque, which cuts
					// the photo to the mask's shape.
					mcc.maskPaint.setXfermode(new PorterDuffXfermode(
							PorterDuff.Mode.DST_IN));

					mcc.bitmapPaint.setAntiAlias(true);
					mcc.bitmapPaint.setFilterBitmap(true);
					mcc.bitmapPaint.setDither(true);
					mcc.bitmapPaint.setSubpixelText(true);

					String sp;

					// The size string comes from the first photo's thumbnail in mode 13 and from
					// codeToStickerSize otherwise, the same rule handleItemTap uses.
					if(this.stickerConfig.mode == 13){
						sp = this.stickerConfig.photos.get(0).thumbnail;
					}else{
						sp = PageRenderer.codeToStickerSize(this.stickerConfig.mode);
					}

					//이미지 크기가 필요한 판형 크기보다 작은 경우 표시 되는 부분
					int requiredWidth = PageRenderer.computeScaledWidth(150, stickerPage.getPageWidth(), stickerPage.getPageHeight(), sp, stickerPage.imageFrames.get(i).frameWidth, sp);
					int requiredHeight = PageRenderer.computeScaledHeight(150, stickerPage.getPageWidth(), stickerPage.getPageHeight(), sp, stickerPage.imageFrames.get(i).frameHeight, sp);

					int curWidth = stickerPage.images.get(i).imageWidth;
					int curHeight = stickerPage.images.get(i).imageHeight;

					// The third child of the cell FrameLayout is the low-resolution warning. It
					// stays hidden only when both sides meet the minimum; for example, with
					// 800x600 required, a 1000x500 image shows it.
					if (curWidth >= requiredWidth
							&& curHeight >= requiredHeight) {
						((RelativeLayout) fl.getChildAt(2)).setVisibility(View.GONE);
					} else {
						((RelativeLayout) fl.getChildAt(2)).setVisibility(View.VISIBLE);
					}

				} else {
					// An empty cell gets a grey background and a blank placeholder and is marked
					// locked.
					Drawable no = context.getResources().getDrawable(R.drawable.blank1);
					mcc.setBackgroundColor(0xFFB5B5B5);
					mcc.setScaleType(ImageView.ScaleType.FIT_CENTER);
					mcc.setImageDrawable(no);
					mcc.locked = true;
				}
				// 선택되어 있던 칸은 새로 만든 칸으로 선택을 옮긴다.
				if(this.selectedCell != null){
					// The old cell's tag still holds its frame index from the previous build, so
					// the selection moves to the new cell at the same position, and the old cell's
					// state is cleared.
					if( ((Integer)this.selectedCell.getTag()).intValue() == i ){
						this.selectedCell.selectionState = 0;
						this.selectedCell = mcc;
					}
				}
				// The tag is set after the comparison above so that the new cell carries its index
				// for later rebuilds and for the click listener.
				mcc.setTag(Integer.valueOf(i));

				// Clicks on every cell, filled or empty, go to a listener that is given this
				// fragment.
				mcc.setOnClickListener( new StickerCellPhotoSelectListener(this) );

			}

		}

		// Set on every build path so that the multi-touch view can reach the pager and this
		// fragment.
		multiTouchView.viewPager = this.viewPager;
		multiTouchView.stickerEditor = this;


	}

	/**
	 * The photo cell that is currently selected. Its parent's second child is the view shown or
	 * hidden with the selection.
	 */
	public StickerImageCell selectedCell = null;


    /**
     * Zeroing savedFlag here stops the next reloadPage from restoring any selection state.
     */
    public void deselectCell() {
		if(this.selectedCell != null){
			this.selectedCell.selectionState = 0;
			savedFlag = 0;
			((FrameLayout)this.selectedCell.getParent()).getChildAt(1).setVisibility(View.GONE);
			this.selectedCell = null;
		}
	}



	/**
	 * The view must have LinearLayout.LayoutParams, or the cast throws. Setting the params again
	 * makes the parent lay the view out again.
	 */
	public final void setWeight(View v, float weight) {
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) v
				.getLayoutParams();
		param.weight = weight;
		v.setLayoutParams(param);
	}

	/**
	 * Applies a view-space move and resize of the icon at elements index stickerCount to the
	 * model. Only a null element returns early; an element of another kind makes the cast throw.
	 * The scale parameter is stored on the icon, while this.scale converts pixels to design units.
	 */
	public void updateDecoGeometry(float left, float top, float width,
			float height, float scale, int stickerCount) {
		StickerPage.IconFrame pad = (StickerPage.IconFrame) stickerPage.elements.get(stickerCount + 0);

		if (pad == null)
			return;

		// 크기 변화는 중심을 기준으로 반영한다.
        pad.posX -= (((width / this.scale) - pad.frameWidth)/2.0f);
        // The position is shifted by half the size change so that resizing keeps the icon's centre
        // in place.
        pad.posY -= (((height / this.scale) - pad.frameHeight)/2.0f);

		// For example, with this.scale 2, frameWidth 100, width 260 and left 10: the new width is
		// 130, posX first moves by -(130-100)/2 = -15, then by 10/2 = +5, so the net change is
		// -10.
		pad.frameWidth = width / this.scale;
		pad.frameHeight = height / this.scale;
		pad.posX += left / this.scale;
		pad.posY += top / this.scale;
		pad.scale = scale;

		this.reloadPage();
	}

	/**
	 * Applies a move, a height change and a rotation to the text frame at elements index
	 * stickerCount. The width is not changed here. Every change is followed by a full reloadPage.
	 */
	public void updateTextGeometry(float left, float top, float height,
			float angle, int stickerCount) {
		StickerPage.TextFrame pa = (StickerPage.TextFrame) stickerPage.elements.get(stickerCount );

		if (pa == null)
			return;

		float maxWidth = designWidth;
		float maxHeight = designHeight;

		// The angle is stored as given; only the position and height are converted from view
		// pixels to design units.
		pa.angle = angle;
		float frameHeight = height / scale;
		pa.frameHeight = frameHeight;
		float frameWidth = pa.frameWidth;
		pa.posX = pa.posX + ( left / scale );
		pa.posY = pa.posY + ( top / scale );

		// 글상자가 페이지 가장자리에서 8 안쪽에 머물도록 한다.
		if (pa.posX < 8.0f) {
			pa.posX = 8.0f;
		}
		if (pa.posY < 8.0f) {
			pa.posY = 8.0f;
		}
		// The far-edge clamps run last. For example, with designWidth 1000, frameWidth 300 and
		// posX 750, the box would end at 1050, which is beyond 992, so posX becomes 692. A box
		// wider than the page minus 16 therefore ends up with posX below 8.
		if (pa.posX + frameWidth > maxWidth - 8.0f) {
			pa.posX = maxWidth - 8.0f - frameWidth;
		}
		if (pa.posY + frameHeight > maxHeight - 8.0f) {
			pa.posY = maxHeight - 8.0f - frameHeight;
		}

		this.reloadPage();
	}


	/**
	 * 스티커 페이지의 배경, 장신구, 글상자를 그린다.
	 */
	public void drawPortraitPage() {
		// transImage is visible only in mode 7 and hidden in every other mode.
		if (this.stickerConfig.mode == 7) {
			transImage.setVisibility(View.VISIBLE);
		} else {
			transImage.setVisibility(View.GONE);
		}
		try {
			String filename = stickerPage.getBackgroundFileName();
			String srcFile = StoragePaths.STICKER_P_BG_PATH + filename;
            if (this.stickerConfig.mode == 13) {
                srcFile = StoragePaths.MAGNET_BG_PATH +this.stickerConfig.title;
            }

			// The background is decoded at a quarter of the preview size and then stretched to the
			// full pageWidth by pageHeight bounds. Any failure leaves the page without a
			// background.
			bgBitmap = PageRenderer.decodeSampledBitmap(srcFile,
					(int)pageWidth/4, (int)pageHeight/4);
			bgDrawable = new BitmapDrawable(bgBitmap);
			bgDrawable.setBounds(0, 0, (int) pageWidth, (int) pageHeight);
			bgImage.setImageDrawable(bgDrawable);

		} catch (Exception ex) {
		}

		// Low icons are painted into lowIconBitmap, which is shown under the other layers by
		// lowIconImage.
		Canvas c2 = new Canvas(lowIconBitmap);

		// In mode 13, the selected item index is remembered when an entity is selected so that the
		// selection can be restored after the entities are rebuilt.
		int preSelectIndex = -1;

		//마그넷의 경우.
		if(this.stickerConfig.mode == 13){
			if(multiTouchView.selectedEntity!=null){
				preSelectIndex = selectedItemIndex;
			}
		}

		multiTouchView.invalidate();
		// All multi-touch entities are discarded and added again below, so entity order follows
		// this method's drawing order.
		multiTouchView.entities.clear();
		BitmapDrawable d2 = null;
		// i counts icons added to the multi-touch view across both loops. Their indexes start
		// after the text frames, because texts use indexes 0 to textFrames.size()-1.
		int i = 0;
		// 아래쪽 장신구: 마그넷은 멀티터치뷰에 등록하고, 그 외에는 Lo영역에 그린다.
		for (StickerPage.IconFrame tempIcon : stickerPage.iconFrames) {
			try {
				// The first pass handles only deco_low and layout_deco_low icons; the second pass
				// handles the high ones.
				if (!tempIcon.elementId.equals("deco_low") && !tempIcon.elementId.equals("layout_deco_low")) continue;

				int xPos = (int) (tempIcon.posX * scale);
				int yPos = (int) (tempIcon.posY * scale);
				// frameWidth and frameHeight here are the right and bottom edges in view pixels,
				// not sizes. For example, posX 10, width 50 and scale 2 give xPos 20, a right edge
				// of 120, and a decode width of 100.
				int frameWidth = (int) ((tempIcon.posX + tempIcon.frameWidth) * scale);
				int frameHeight = (int) ((tempIcon.posY + tempIcon.frameHeight) * scale);
				Bitmap b = null;

				try {
					if(this.stickerConfig.mode == 13 ){
						b = PageRenderer.decodeSampledBitmap(
								StoragePaths.MAGNET_ICON_PATH + tempIcon.filename,
								frameWidth - xPos, frameHeight - yPos);
						if(tempIcon.title != null && !tempIcon.title.equals("") ){
							// The title is read as flags: "flipx" mirrors the icon and "rotate180"
							// turns it, and both may apply.
							b = PageRenderer.flipBitmap(b, tempIcon.title.contains("flipx"), tempIcon.title.contains("rotate180"));
						}
						BitmapDrawable d = new BitmapDrawable(b);
						this.multiTouchView.addStickerWithButtons(getActivity(), d, true, false, xPos, yPos, tempIcon.frameWidth * this.scale, tempIcon.frameHeight * this.scale, tempIcon.scale, stickerPage.textFrames.size() + i);
						i++;
						continue;
					}
					b = PageRenderer.decodeSampledBitmap(
							StoragePaths.STICKER_P_ICON_PATH + tempIcon.filename,
							frameWidth - xPos, frameHeight - yPos);
					d2 = new BitmapDrawable(b);
				} catch (OutOfMemoryError o) {
					o.printStackTrace();
				}

				// Once drawn, the pixels are in the low canvas, so the decoded bitmap can be
				// recycled straight away.
				d2.setBounds(xPos, yPos, frameWidth, frameHeight);
				d2.draw(c2);
				if (d2.getBitmap() != null)
					d2.getBitmap().recycle();
				if( b != null ) b.recycle() ;

			} catch (Exception ex) {
				// A failure on one icon is logged with its file name and the loop goes on with the
				// next icon.
				Logger.logError(android.support.v4.media.TextAndTotals.newBuilder("s_"), tempIcon.filename, "Load icon error", ex);
			}
		}

		Canvas c1 = new Canvas(highIconBitmap);
		BitmapDrawable d1 = null;
		// 위쪽 장신구: 마그넷은 멀티터치뷰에 등록하고, 그 외에는 Hi영역에 그린다.
		for (StickerPage.IconFrame tempIcon : stickerPage.iconFrames) {
			try {
				// Same steps as the low pass, but painted into highIconBitmap.
				if (!tempIcon.elementId.equals("deco_high") && !tempIcon.elementId.equals("layout_deco_high")) continue;

				int xPos = (int) (tempIcon.posX * scale);
				int yPos = (int) (tempIcon.posY * scale);
				int frameWidth = (int) ((tempIcon.posX + tempIcon.frameWidth) * scale);
				int frameHeight = (int) ((tempIcon.posY + tempIcon.frameHeight) * scale);
				Bitmap b = null;

				try {
					if(this.stickerConfig.mode == 13 ){
						b = PageRenderer.decodeSampledBitmap(
								StoragePaths.MAGNET_ICON_PATH + tempIcon.filename,
								frameWidth - xPos, frameHeight - yPos);
						if(tempIcon.title != null && !tempIcon.title.equals("") ){
							b = PageRenderer.flipBitmap(b, tempIcon.title.contains("flipx"), tempIcon.title.contains("rotate180"));
						}
						BitmapDrawable d = new BitmapDrawable(b);
						this.multiTouchView.addStickerWithButtons(getActivity(), d, true, false, xPos, yPos, tempIcon.frameWidth * this.scale, tempIcon.frameHeight * this.scale, tempIcon.scale, stickerPage.textFrames.size() + i);
						i++;
						continue;
					}
					b = PageRenderer.decodeSampledBitmap(
							StoragePaths.STICKER_P_ICON_PATH + tempIcon.filename,
							frameWidth - xPos, frameHeight - yPos);
					d1 = new BitmapDrawable(b);
				} catch (OutOfMemoryError o) {
					o.printStackTrace();
				}

				d1.setBounds(xPos, yPos, frameWidth, frameHeight);
				d1.draw(c1);
				if (d1.getBitmap() != null )
					d1.getBitmap().recycle();
				if( b != null ) b.recycle();

			} catch (Exception ex) {
				Logger.logError(android.support.v4.media.TextAndTotals.newBuilder("s_"), tempIcon.filename, "Load icon error", ex);
			}
		}


		// 스티커 종류별 인덱스 이미지를 Hi영역에 그린다.
		if(this.stickerConfig.mode == 5){
			// Modes 5, 8, 7 and 9 to 11 each stretch their own index image, if the file exists,
			// over the whole high overlay.
			if(new File(StoragePaths.CUSTOM_STICKER_INDEX_PATH).exists()){
				try {
			    	int tempWidth = this.highIconBitmap.getWidth() ;
			    	int tempHeight= this.highIconBitmap.getHeight() ;
			        Bitmap bmp = PageRenderer.decodeSampledBitmap(StoragePaths.CUSTOM_STICKER_INDEX_PATH, tempWidth+0, tempHeight+0);
			        BitmapDrawable dr2 = new BitmapDrawable(bmp);
		            dr2.setBounds(0, 0, tempWidth, tempHeight);
		            dr2.draw(c1);
		        	if( dr2.getBitmap() != null) {
						dr2.getBitmap().recycle();
					}
					if( bmp != null ) {
						bmp.recycle();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e1) {
					e1.printStackTrace();
				}
			}
		} else if(this.stickerConfig.mode == 8){
			if(new File(StoragePaths.CARD_STICKER_INDEX_PATH).exists()){
				try {
			    	int tempWidth = this.highIconBitmap.getWidth() ;
			    	int tempHeight= this.highIconBitmap.getHeight() ;
			        Bitmap bmp = PageRenderer.decodeSampledBitmap(StoragePaths.CARD_STICKER_INDEX_PATH, tempWidth+0, tempHeight+0);
			        BitmapDrawable dr2 = new BitmapDrawable(bmp);
		            dr2.setBounds(0, 0, tempWidth, tempHeight);
					dr2.draw(c1);
					if( dr2.getBitmap() != null) {
						dr2.getBitmap().recycle();
					}
					if( bmp != null ) {
						bmp.recycle();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e1) {
					e1.printStackTrace();
				}
			}
		} else if(this.stickerConfig.mode == 7){
			if(new File(StoragePaths.TATTOO_STICKER_INDEX_PATH).exists()){
				try {
			    	int tempWidth = this.highIconBitmap.getWidth() ;
			    	int tempHeight= this.highIconBitmap.getHeight() ;
			        Bitmap bmp = PageRenderer.decodeSampledBitmap(StoragePaths.TATTOO_STICKER_INDEX_PATH, tempWidth+0, tempHeight+0);
			        BitmapDrawable dr2 = new BitmapDrawable(bmp);
		            dr2.setBounds(0, 0, tempWidth, tempHeight);
		            dr2.draw(c1);
		        	if( dr2.getBitmap() != null) {
						dr2.getBitmap().recycle();
					}
					if( bmp != null ) {
						bmp.recycle();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e1) {
					e1.printStackTrace();
				}
			}
		} else if(this.stickerConfig.mode == 10 || this.stickerConfig.mode == 9 || this.stickerConfig.mode == 11){
			if(new File(StoragePaths.TINCASE_STICKER_INDEX_PATH).exists()){
				try {
			    	int tempWidth = this.highIconBitmap.getWidth() ;
			    	int tempHeight= this.highIconBitmap.getHeight() ;
			        Bitmap bmp = PageRenderer.decodeSampledBitmap(StoragePaths.TINCASE_STICKER_INDEX_PATH, tempWidth+0, tempHeight+0);
			        BitmapDrawable dr2 = new BitmapDrawable(bmp);
		            dr2.setBounds(0, 0, tempWidth, tempHeight);
		            dr2.draw(c1);
		        	if( dr2.getBitmap() != null) {
						dr2.getBitmap().recycle();
					}
					if( bmp != null ) {
						bmp.recycle();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e1) {
					e1.printStackTrace();
				}
			}
		}

		// 글상자를 비트맵으로 만들어 멀티터치뷰에 등록한다.
		try{
			// Each text frame is rendered to a bitmap and added as a movable sticker whose index
			// is its position in textFrames.
			for( int textIndex=0; textIndex<stickerPage.textFrames.size(); textIndex++ ){
				StickerPage.TextFrame tempTxt = stickerPage.textFrames.get(textIndex);
				float txtBoxWidth = tempTxt.frameWidth;
				// Frames with zero or negative width are skipped and get no sticker.
				if(0 >= txtBoxWidth)continue;
				float txtBoxHeight = tempTxt.frameHeight;
				float leftMargin = 0f + tempTxt.posX;
				float topMargin = 0f + tempTxt.posY;
				String message = tempTxt.text;
				int fontSize = tempTxt.fontSize;
				int red = tempTxt.red;
				int green = tempTxt.green;
				int blue = tempTxt.blue;
				String fontName = tempTxt.fontFamily;
				Paint.Align align = tempTxt.align;

				// Only book_textbox_seneca keeps its stored vertical alignment; every other box is
				// set to top.
				if(!tempTxt.elementId.equals("book_textbox_seneca")){
					tempTxt.verticalAlign = "top";
				}

				// layoutType 8 replaces the text with the current date and stores it back in the
				// model. Types 7, 8 and 11 force the nanumgothic font.
				if(tempTxt.layoutType == 5 || tempTxt.layoutType == 6){
					tempTxt.text = message;
				}else if(tempTxt.layoutType == 7){
					tempTxt.text = message;
					fontName = "nanumgothic";
					Log.w("PB_PageFrag", "GlobalConst.TEXT_TYPE_AUTHOR" + tempTxt.text);
				}else if(tempTxt.layoutType == 8){
					fontName = "nanumgothic";
					message = PageRenderer.formatDate(new Date());
					tempTxt.text = message;
				}else if(tempTxt.layoutType == 11){
					fontName = "nanumgothic";
				}

				int colorInt = Color.rgb(red, green, blue);
				// The text is wrapped to the box width and rendered at a factor of 4, then scaled
				// down to a quarter times the page scale. For example, a 1200x400 render at scale
				// 0.9 becomes 270x90 pixels.
				String modifiedText = PageRenderer.wrapText(context, message,
						fontName, colorInt, fontSize, txtBoxWidth, align);

				Bitmap bm = PageRenderer.createScaledTextBitmap(context,
						modifiedText, fontName, colorInt, fontSize, txtBoxWidth,
						align, 4.0f);
				Bitmap bm2 = AppUtils.scaleBitmap(context, (int) (bm.getWidth() / 4.0f * scale),
						(int) (bm.getHeight() / 4.0f * scale), bm, 0);

				// A box shorter than the rendered text grows to fit; the new height is converted
				// back to design units.
				if ((txtBoxHeight*scale)  < bm2.getHeight()) {
					txtBoxHeight = bm2.getHeight()/this.scale;
				}

				// For example, a box of 100 units with a rendered height of 45 px at scale 0.9 (50
				// units) gets 25 units added to the top for middle, or 50 for bottom.
				if(tempTxt.verticalAlign.equals("middle")){
					topMargin += (txtBoxHeight - bm2.getHeight() / this.scale) / 2.0f;
				}else if(tempTxt.verticalAlign.equals("bottom")){
					topMargin += txtBoxHeight - bm2.getHeight() / this.scale;
				}

				// 글상자가 페이지보다 지나치게 커지지 않도록 제한한다.
				float pageW = stickerPage.getPageWidth();
				float pageH = stickerPage.getPageHeight();
				// The clamped width and height are written back into the model, so later reloads
				// start from the limited values.
				if (txtBoxWidth > pageW * 0.9) {
					txtBoxWidth = 0.9f * pageW;
				}
				tempTxt.frameWidth = txtBoxWidth;
				if (txtBoxHeight > pageH * 0.95) {
					txtBoxHeight = pageH * 0.95f;
				}
				tempTxt.frameHeight = txtBoxHeight;

				BitmapDrawable textDrawable = new BitmapDrawable(bm2);
				// Text stickers are added with editing buttons at the scaled position, sized to
				// the rendered bitmap and rotated by the stored angle.
				this.multiTouchView.addStickerWithButtons(getActivity(), textDrawable, false, true, leftMargin * this.scale, topMargin * this.scale, bm2.getWidth(), bm2.getHeight(), tempTxt.angle, textIndex);
			}

			// After the rebuild, the entity whose index matches the earlier selection is
			// selected again.
			if (this.stickerConfig.mode == 13 && preSelectIndex != -1) {
				// The whole list is searched and the last entity with a matching index is the one
				// selected.
				for (int k = 0; k < multiTouchView.entities.size(); k++) {
					ControlSticker entity = (ControlSticker) multiTouchView.entities.get(k);
					if (preSelectIndex == entity.index) {
						multiTouchView.selectedEntity = entity;
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		// The overlays are set only after all painting is done, so each ImageView shows the
		// finished bitmap.
		iconImage.setImageBitmap(highIconBitmap);
		lowIconImage.setImageBitmap(lowIconBitmap);
	}

	/**
	 * Adds every page element to the multi-touch view in elements order: icons and text frames as
	 * stickers with buttons, and photos as masked stickers or blank placeholders. The selection is
	 * then restored.
	 */
	public void drawMagnetPage() {
		if (this.stickerConfig.mode == 7) {
			transImage.setVisibility(View.VISIBLE);
		} else {
			transImage.setVisibility(View.GONE);
		}


		try {
            String filename = stickerPage.getBackgroundFileName();
            String srcFile = StoragePaths.STICKER_P_BG_PATH + filename;
            if (this.stickerConfig.mode == 13) {
                srcFile = StoragePaths.MAGNET_BG_PATH +this.stickerConfig.title;
            }

			// The background is loaded the same way as in drawPortraitPage.
			bgBitmap = PageRenderer.decodeSampledBitmap(srcFile,
					(int)pageWidth/4, (int)pageHeight/4);
			bgDrawable = new BitmapDrawable(bgBitmap);
			bgDrawable.setBounds(0, 0, (int) pageWidth, (int) pageHeight);
			bgImage.setImageDrawable(bgDrawable);

		} catch (Exception ex) {
		}

		new Canvas(lowIconBitmap);

		int selectedIndex = -1;

		//마그넷의 경우.
		if(this.stickerConfig.mode == 13){
			// Restoring the selection needs both a selected entity and a valid selected index.
			if(multiTouchView.selectedEntity!=null && selectedItemIndex != -1){
				selectedIndex =  selectedItemIndex;
			}
		}

		multiTouchView.invalidate();
		multiTouchView.entities.clear();
		// imageIndex counts photo elements and so indexes stickerPage.images in parallel.
		int imageIndex = 0;
		// orderIndex is the sticker index given to each element. It also advances for a zero-width
		// text frame that adds no sticker, so it tracks the element's position in elements.
		int orderIndex = 0;


		// The coordinates below are in view pixels; frameWidth and frameHeight here are the right
		// and bottom edges.
		for (StickerPage.PageElement tempIcon : stickerPage.elements) {

			int xPos = (int) (tempIcon.posX * this.scale);
	    	int yPos = (int) (tempIcon.posY * this.scale);
	    	int frameWidth = (int) ((tempIcon.posX + tempIcon.frameWidth) * scale);
	    	int frameHeight = (int) ((tempIcon.posY + tempIcon.frameHeight) * scale);

	    	if(tempIcon.kind ==2){
	    		StickerPage.IconFrame iconFrame = (StickerPage.IconFrame) tempIcon;
	    		Bitmap b = PageRenderer.decodeSampledBitmap(StoragePaths.MAGNET_ICON_PATH+iconFrame.filename, frameWidth - xPos, frameHeight - yPos);
				String title = iconFrame.title;

				if(title != null && !title.equals("") ){
					b = PageRenderer.flipBitmap(b, iconFrame.title.contains("flipx"), iconFrame.title.contains("rotate180"));
				}

				BitmapDrawable d = new BitmapDrawable(b);
				this.multiTouchView.addStickerWithButtons(getActivity(), d, true, false, xPos, yPos, iconFrame.frameWidth * this.scale, iconFrame.frameHeight * this.scale, iconFrame.scale, orderIndex);
				orderIndex++;
			} else if (tempIcon.kind == 3) {
				StickerPage.TextFrame tempTxt = (StickerPage.TextFrame)tempIcon;
				float txtBoxWidth = tempTxt.frameWidth;
				// Text is rendered exactly as in drawPortraitPage.
				if(!(txtBoxWidth <= 0)) {
					float txtBoxHeight = tempTxt.frameHeight;
					float leftMargin = tempTxt.posX + 0f;
					float topMargin = 0f + tempTxt.posY;
					String message = tempTxt.text;
					int fontSize = tempTxt.fontSize;
					int red = tempTxt.red;
					int green = tempTxt.green;
					int blue = tempTxt.blue;
					String fontName = tempTxt.fontFamily;
					Paint.Align align = tempTxt.align;

					if(!tempTxt.elementId.equals("book_textbox_seneca")){
						tempTxt.verticalAlign = "top";
					}

					if(tempTxt.layoutType == 5 || tempTxt.layoutType == 6){
						tempTxt.text = message;
					}else if(tempTxt.layoutType == 7){
						tempTxt.text = message;
						Log.w("PB_PageFrag",
								android.support.v4.media.TextAndTotals.newBuilder("GlobalConst.TEXT_TYPE_AUTHOR").append(tempTxt.text)
								.toString());
						fontName = "nanumgothic";
					}else if(tempTxt.layoutType == 8){
						message = PageRenderer.formatDate(new Date());
						tempTxt.text = message;
						fontName = "nanumgothic";
					}else if(tempTxt.layoutType == 11){
						fontName = "nanumgothic";
					}

					int colorInt = Color.rgb(red, green, blue);
					String modifiedText = PageRenderer.wrapText(context, message,
							fontName, colorInt, fontSize, txtBoxWidth, align);

					Bitmap bm = PageRenderer.createScaledTextBitmap(context,
							modifiedText, fontName, colorInt, fontSize, txtBoxWidth,
							align, 4.0f);
					Bitmap bm2 = AppUtils.scaleBitmap(context, (int) (bm.getWidth() / 4.0f * scale),
							(int) (bm.getHeight() / 4.0f * scale), bm, 0);

					if ((txtBoxHeight*scale)  < bm2.getHeight()) {
						txtBoxHeight = bm2.getHeight()/this.scale;
					}

					if(tempTxt.verticalAlign.equals("middle")){
						topMargin += (txtBoxHeight - bm2.getHeight() / this.scale) / 2.0f;
					}else if(tempTxt.verticalAlign.equals("bottom")){
						topMargin += txtBoxHeight - bm2.getHeight() / this.scale;
					}

					// 글상자가 페이지보다 지나치게 커지지 않도록 제한한다.
					float pageW = stickerPage.getPageWidth();
					float pageH = stickerPage.getPageHeight();
					if (txtBoxWidth > pageW * 0.9) {
						txtBoxWidth = 0.9f * pageW;
					}
					tempTxt.frameWidth = txtBoxWidth;
					if (txtBoxHeight > pageH * 0.95) {
						txtBoxHeight = pageH * 0.95f;
					}
					tempTxt.frameHeight = txtBoxHeight;

					BitmapDrawable textDrawable = new BitmapDrawable(bm2);
					this.multiTouchView.addStickerWithButtons(getActivity(), textDrawable, false, true, leftMargin * this.scale, this.scale * topMargin, bm2.getWidth(), bm2.getHeight(), tempTxt.angle, orderIndex);
				}
				orderIndex++;
			} else if( tempIcon.kind == 1 ){
				//사진
				StickerPage.PageElement memoryFrame = (StickerPage.ImageFrame) tempIcon;
				// The photo's bounds are converted from design units to view pixels.
				float photoLeft = memoryFrame.posX * this.scale;
				float photoTop = memoryFrame.posY * this.scale;
				float photoWidth = memoryFrame.frameWidth * this.scale;
				float photoHeight = memoryFrame.frameHeight * this.scale;

				String fileName;
				// A missing or null image gives an empty file name and a blank placeholder below.
				if (stickerPage.images.size() > imageIndex && stickerPage.images.get(imageIndex) != null) {
					fileName = stickerPage.images.get(imageIndex).name;
				} else {
					fileName = "";
				}
				PageImage imagePage = stickerPage.images.size() > imageIndex ? stickerPage.images.get(imageIndex) : null;
				PageImage temppageImage = imagePage;

				// An empty photo slot is still added as a sticker and still advances both
				// counters, so later photos keep their indexes.
				if (temppageImage == null) {
					Drawable blank = context.getResources().getDrawable(R.drawable.blank1);
					this.multiTouchView.addSticker(getActivity(), blank, photoLeft, photoTop, photoWidth, photoHeight, orderIndex);
					orderIndex++;
					imageIndex++;
				} else {
					Bitmap currentBitmap;
					String sp;

					// An image that is not flipped is loaded at the frame's aspect ratio,
					// photoHeight divided by photoWidth.
					if(  !temppageImage.flipped ){
						Resources resources = context.getResources();
						sp = "";
						Bitmap loaded = AppUtils.loadBitmapAspect(fileName,
								1024, temppageImage.type2, 1.0f, photoHeight / photoWidth);
						currentBitmap = new BitmapDrawable(resources, loaded).getBitmap();
					}else{
						// 저장된 영역만큼 잘라낸다.
						sp = "";
						// A flipped image is cropped using the stored endX, endY and cropLeft
						// values, measured in design units, and then converted to bitmap pixels.
						Bitmap loaded = AppUtils.loadBitmapRotated(fileName,
								1024, temppageImage.type2);

						float loadedWidth = loaded.getWidth();
						float endY = temppageImage.endY;
						float endX = temppageImage.endX;
						// For example, a loaded width of 1000 with endX 100 and endY 600 gives 2
						// px per unit, so posX 150 maps to x 100 and frameWidth 200 maps to 400
						// px.
						float minerWidth = loadedWidth / (endY - endX);

						int newXPos = (int) ((memoryFrame.posX - endX)*minerWidth);
						int newYPos = (int) ((memoryFrame.posY - temppageImage.cropLeft)*minerWidth);

						int scaleWidth = (int) ((memoryFrame.frameWidth)*minerWidth);
						int scaleHeight = (int) ((memoryFrame.frameHeight)*minerWidth);

						// 예외 상황에 대한 라인 연산 처리
						if(newXPos < 0) newXPos = 0;
						if(newYPos < 0) newYPos = 0;
						// The crop is clamped into the loaded bitmap so that createBitmap gets a
						// valid region.
						if(newXPos + scaleWidth > loaded.getWidth()){
							scaleWidth = loaded.getWidth() - newXPos;
						}
						if(newYPos + scaleHeight > loaded.getHeight()){
							scaleHeight = loaded.getHeight() - newYPos;
						}

						// Creates the bitmap from the clamped region of the loaded image.
						currentBitmap = Bitmap.createBitmap(loaded,newXPos,newYPos,scaleWidth,scaleHeight);
	 				}

					// New paints are set up for each photo with the same flags as the photo cells.
					final Paint maskPaint = new Paint();
					final Paint bitmapPaint = new Paint();

	                maskPaint.setAntiAlias(true);
					maskPaint.setFilterBitmap(true);
					maskPaint.setDither(true);
					maskPaint.setSubpixelText(true);

					maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

	                bitmapPaint.setAntiAlias(true);
					bitmapPaint.setFilterBitmap(true);
					bitmapPaint.setDither(true);
					bitmapPaint.setSubpixelText(true);

					// The mask follows rotation: 1 ellipse, 2 star, 3 triangle, 4 and 5 the other
					// rect masks. Here 6 and above, and 0, use mask_rect.
					int maskResId = R.drawable.mask_rect;
					if (imagePage.rotation != 0) {
						if (imagePage.rotation == 1) {
							maskResId = R.drawable.mask_ellips;
						} else if (imagePage.rotation == 2) {
							maskResId = R.drawable.mask_star;
						} else if (imagePage.rotation == 3) {
							maskResId = R.drawable.mask_trangle;
						} else if (imagePage.rotation == 4) {
							maskResId = R.drawable.mask_rect2;
						} else if (imagePage.rotation == 5) {
							maskResId = R.drawable.mask_rect3;
						}
					}
					final Bitmap maskBitmap = ((BitmapDrawable)context.getResources()
							.getDrawable(maskResId)).getBitmap();

					final int maskWidth = maskBitmap.getWidth();
					final int maskHeight = maskBitmap.getHeight();

					final Rect srcRect = new Rect(0, 0, maskWidth, maskHeight);
					int originWidth = currentBitmap.getWidth();
					int originHeight = currentBitmap.getHeight();
					final Rect destRect = new Rect(0, 0, originWidth, originHeight);

					// The photo is copied into a fresh transparent bitmap, and the mask is then
					// stretched over its full size and applied with DST_IN.
					Bitmap originBitmap = Bitmap.createBitmap(
							currentBitmap.getWidth(), currentBitmap.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(originBitmap);
					canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					canvas.drawBitmap(currentBitmap, 0,0, null);

					canvas.drawBitmap(maskBitmap, srcRect, destRect, maskPaint);

	                // The size string is empty except in mode 13, where it is the first photo's
	                // thumbnail.
	                if(this.stickerConfig.mode == 13)
	                sp = this.stickerConfig.photos.get(0).thumbnail;

					int requiredWidth = PageRenderer
					.computeScaledWidth(
									150,
											stickerPage.getPageWidth(),
											stickerPage.getPageHeight(),
											sp,
											memoryFrame.frameWidth,
									sp);

					int requiredHeight = PageRenderer
					.computeScaledHeight(
									150,
											stickerPage.getPageWidth(),
											stickerPage.getPageHeight(),
											sp, memoryFrame.frameHeight,
											sp);

					// These are the image's stored pixel dimensions, compared with the minimum
					// that the frame needs.
					int imageW = temppageImage.imageWidth;
	      			int imageH = temppageImage.imageHeight;

	      			// 해상도가 부족하면 경고 아이콘을 가운데에 그린다.
					if (imageW < requiredWidth
							|| imageH < requiredHeight) {

						// The alert icon is read from the assets. The drawable comes from the
						// first stream, and the second decode is only checked for null and then
						// recycled.
						try {
							AssetManager mg = context.getAssets();
							InputStream srcIs = mg.open("utils/low_dimension_alert.png");
							BufferedInputStream srcBis = new BufferedInputStream(srcIs);

							final Drawable alertDrawable = new BitmapDrawable(srcBis);
							Bitmap alertBitmap = BitmapFactory.decodeStream(mg.open("utils/low_dimension_alert.png"));
							// The icon is a quarter of the shorter side and centred. For example,
							// an 800x600 bitmap gives 150, with left 325 and top 225.
							float minSize;
							if(originBitmap.getWidth() > originBitmap.getHeight()){
								minSize = originBitmap.getHeight()/4;
							} else {
								minSize = originBitmap.getWidth()/4;
							}

							if(alertBitmap != null){
								int left = (int) ((originBitmap.getWidth()/2)-(minSize/2));
								int top = (int) ((originBitmap.getHeight()/2)-(minSize/2));

								alertDrawable.setBounds(left, top, (int) (left+minSize), (int) (top+minSize));
								alertDrawable.draw(canvas);

								alertBitmap.recycle();
							}

						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					// The composited bitmap becomes a sticker at the photo's view-pixel bounds.
					Drawable originDrawable = new BitmapDrawable(originBitmap);
					originDrawable.setBounds((int)photoLeft, (int)photoTop, (int)(photoWidth + photoLeft), (int)(photoHeight + photoTop));
					this.multiTouchView.addSticker(getActivity(), originDrawable, photoLeft, photoTop, photoWidth, photoHeight, orderIndex);

					orderIndex++;
					imageIndex++;
					// The source bitmap is recycled after its pixels are copied into originBitmap.
					currentBitmap.recycle();
				}
			}
		}

		// In mode 13 the remembered index selects the entity at that position and reruns
		// handleItemTap to restore the bars. Any failure clears the selection.
		if(this.stickerConfig.mode == 13 ){

        	if (selectedIndex != -1) {
        		try{
            		// The selection is looked up by position in entities, which matches orderIndex
            		// only when every element added a sticker.
            		ControlSticker gg = (ControlSticker) multiTouchView.entities.get(selectedIndex);
            		multiTouchView.selectedEntity = gg;
            		this.handleItemTap(selectedIndex);
				} catch (Exception ex) {
					multiTouchView.selectedEntity = null;
					this.selectedItemIndex = -1;
				}
			}
		}
	}

}
