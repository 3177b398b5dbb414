/*
 * Builds and redraws one editable page of a photo book shown inside a pager. refreshPage reads the
 * page's record from the activity's static page list and derives margins and a scale from the page
 * size. It sizes the container to the available view, paints background, shadow, icon and text
 * layers, then inflates a cell layout for the page's image frames and binds photos and masks to
 * those cells. Until the container and frame have a size, refreshPage reposts itself through
 * refreshHandler every 100 ms, and resizeHandler does the same for the selection border.
 * recycleBitmaps runs before each redraw and when the view is destroyed, so the bitmaps held in
 * fields are released.
 */
package fenralix.app.instagrambook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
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
import android.widget.Toast;

import androidx.appcompat.widget.DownloadAndMeasure;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import book.BookDownloader;
import book.ClearMaskListener;
import book.EditModeOffListener;
import book.EditModeOnListener;
import book.PageData;
import book.PhotoPickClickListener;
import book.PickImageListener;
import book.RotateLeftListener;
import book.RotateListener;
import book.RotateRightListener;
import book.Scale056Mask0Listener;
import book.Scale067Mask0Listener;
import book.Scale067Mask1Listener;
import book.Scale100Mask1Listener;
import book.Scale150Mask0Listener;
import book.Scale150Mask1Listener;
import book.ZoomInListener;
import book.ZoomOutListener;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import logging.Logger;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

import fenralix.app.R;
import fenralix.app.drag.InstagramBookDragController;
import fenralix.app.drag.InstagramBookImageCell;
import fenralix.app.drag.InstagramBookDragLayer;
import fenralix.app.stick.TextEditView;

/**
 * Page state is kept in public fields, and every button listener is constructed with this
 * fragment, so the listeners can read and change that state.
 */
public class PhotoBookEditFragment extends Fragment{
	public Context context;
	public int pageIndex;
	public InstagramBook bookConfig;
	/**
	 * When true, empty text frames get no placeholder sticker, ordinary text is painted into the
	 * page bitmap instead of being added as a movable sticker, and refreshPage applies no
	 * selection mode.
	 */
	public boolean readOnly=false;
	
	public Drawable bgDrawable;
	/**
	 * Transparent overlay at the measured frame size, recreated on each full refresh; icons and
	 * fixed text are painted into it and shown through iconImage.
	 */
	public Bitmap pageBitmap;
	/**
	 * Shadow overlay last shown in pageEffectImage, kept so recycleBitmaps can free it.
	 */
	public Bitmap tmpShadow=null;
	/**
	 * Bitmap behind the resize border, kept so recycleBitmaps can free it.
	 */
	public Bitmap tmpResize=null;
	public ViewPager viewPager;
	
	// 페이지 준비 후 선택된 셀에 적용할 모드
	public int pendingMode=0;
	
	public View rootView;
	
	public float pageGap=12.0f;
	public float minFrameSize=15.0f;
	
	// 페이지 왼쪽, 위쪽에 있는 안쪽 여백 크기
	public float offsetX=0.0f, offsetY=0.0f;
	
	// 왼쪽, 위쪽 여백을 더한 페이지 크기
	public float contentX=0.0f, contentY=0.0f;
	
	// 오른쪽, 아래쪽 여백까지 포함한 전체 페이지 크기
	public float totalWidth=0.0f , totalHeight=0.0f ;
	// 처음 계산된 페이지 영역 크기
	public float pageWidth=0.0f;
	/**
	 * pageWidth and pageHeight are taken from the first positive frame measurement and reused on
	 * later refreshes, so the frame size stays the same across redraws; the background is also
	 * decoded and bounded to this size.
	 */
	public float pageHeight=0.0f;
	
	public RelativeLayout pageRoot;
	public RelativeLayout containerLayout; // 전체 페이지 크기를 담고있는 레이아웃
	public ImageView backgroundImage;
	public ImageView pageEffectImage;
	public ImageView iconImage;
	/**
	 * Receives the inflated cell layout for the page's frame count.
	 */
	public FrameLayout capturedLayout;
	public LinearLayout capturedLayoutBase;
	public LinearLayout borderContainer;
	public ImageView resizeBorderImage;
	/**
	 * Holds the movable text stickers; its entities are cleared at the start of every text pass,
	 * so stickers are rebuilt rather than stacked.
	 */
	public TextEditView multiTouchView;
	
	/**
	 * controlBar is shown for selection mode 1 and frameBar for mode 2; refreshPage hides both for
	 * any other mode.
	 */
	public LinearLayout controlBar;
	public LinearLayout changePhotoButton;
	public LinearLayout rotate1Button;
	public LinearLayout rotate2Button;
	public LinearLayout zoomInButton;
	public LinearLayout zoomOutButton;
	public LinearLayout initButton;
	public LinearLayout editFrameButton;
	
	public LinearLayout frameBar;
	public LinearLayout rectButton;
	public LinearLayout rect2Button;
	public RelativeLayout rect3Button;
	public LinearLayout rect4Button;
	public LinearLayout ellipsButton;
	public RelativeLayout ellips2Button;
	public LinearLayout ellips3Button;
	public LinearLayout editPhotoButton;
	
	/**
	 * Created on the first refresh that inflates a cell layout, then reused and attached to each
	 * new drag layer and every cell.
	 */
	public InstagramBookDragController dragController;
	public InstagramBookDragLayer dragLayer;
	
	// 전체 이미지 크기를 담고 있는 레이아웃에 대한 페이지와 뷰 크기의 비율
	public float pageScale = 1.0f;
	/**
	 * viewWidth and viewHeight cache the container's size on the first refresh where both are
	 * still zero; onDestroyView resets them so a recreated view is measured again.
	 */
	public float viewWidth = 0.0f;
	public float viewHeight = 0.0f;
	
	// 크기 표시하는 테두리를 나타내기 위한 핸들러
	public Handler resizeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The no-argument Handler runs on the looper of the thread that constructed the
			// fragment; updateResizeBorder reposts here until the selected cell has a size.
			updateResizeBorder();
		}
	};
	
	/**
	 * Drives refreshPage: onCreateView posts the first message after 100 ms, refreshPage reposts
	 * while the container or frame has no size yet, and onDestroyView removes pending messages.
	 */
	public Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			refreshPage();
		}
	};
	
	/**
	 * This page's record from the activity's static page list, reassigned on each refresh;
	 * fitImageToCell and the text position corrections edit it in place.
	 */
	public BookPage pageData;
	/**
	 * Cell whose editing mode refreshPage reapplies; after a relayout it is swapped for the new
	 * cell with the same tag.
	 */
	public InstagramBookImageCell selectedCell=null;
	
	/**
	 * Used when the system recreates the fragment; onCreateView then fills in the context, index,
	 * mode, book and pager.
	 */
	public PhotoBookEditFragment() {
	}
	
	/**
	 * For every page other than index 0, pageGap (the spine gap of the cover spread) is zeroed.
	 */
	@SuppressLint("ValidFragment")
	public PhotoBookEditFragment(Context context, int index, InstagramBook bookConfig, ViewPager pager, boolean readonly) {
		this.context=context;
		this.pageIndex=index;
		this.bookConfig=bookConfig;
		this.viewPager=pager;
		this.readOnly=readonly;
		// Index and mode are also stored as arguments so a fragment rebuilt through the
		// no-argument constructor can read them back in onCreateView.
		Bundle args=new Bundle();
		args.putInt("pageIndex", index);
		args.putBoolean("readOnly", readonly);
		setArguments(args);
		
		if (index!=0)
			pageGap=0.0f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A fragment that the system recreates (rotation, process restore) comes from the
		// no-argument constructor: it takes its activity as the context, its page index and mode
		// from the arguments that the five-argument constructor set, and the book and pager from
		// the activity, which has set them up by now.
		if (context==null) {
			context=getActivity();
			pageIndex=getArguments().getInt("pageIndex");
			readOnly=getArguments().getBoolean("readOnly");
			bookConfig=((InstagramBookCurlActivity)context).book;
			viewPager=((InstagramBookCurlActivity)context).viewPager;
			if (pageIndex!=0)
				pageGap=0.0f;
		}
		// Inflated without attaching; the fragment manager adds the returned view to the container
		// itself.
		pageRoot=(RelativeLayout)inflater.inflate(R.layout.photobook_edit_page, container, false);
		RelativeLayout bgLayout=pageRoot.findViewById(R.id.ly_bg);
		
		backgroundImage=pageRoot.findViewById(R.id.imvBg);
		pageEffectImage=pageRoot.findViewById(R.id.imvPageEffect);
		capturedLayout=pageRoot.findViewById(R.id.captured_layout);
		containerLayout=pageRoot.findViewById(R.id.lyContainer);
		iconImage=pageRoot.findViewById(R.id.imvIcon);
		capturedLayoutBase=pageRoot.findViewById(R.id.captured_layout_base);
		borderContainer=pageRoot.findViewById(R.id.borderContainer);
		resizeBorderImage=pageRoot.findViewById(R.id.imvResizeBorder);
		multiTouchView=pageRoot.findViewById(R.id.viewMultitouch);

		controlBar=pageRoot.findViewById(R.id.lyControlBar);
		changePhotoButton=pageRoot.findViewById(R.id.btnChangePhoto);
		rotate1Button=pageRoot.findViewById(R.id.btnRotate1);
		rotate2Button=pageRoot.findViewById(R.id.btnRotate2);
		zoomInButton=pageRoot.findViewById(R.id.btnZoomIn);
		zoomOutButton=pageRoot.findViewById(R.id.btnZoomOut);
		initButton=pageRoot.findViewById(R.id.btnInit);
		editFrameButton=pageRoot.findViewById(R.id.btnEditFrame);
		// The frame-edit button starts hidden, and no code in this fragment makes it visible.
		editFrameButton.setVisibility(View.GONE);
		
		frameBar=pageRoot.findViewById(R.id.lyFrameBar);
		rectButton=pageRoot.findViewById(R.id.btnRect);
		rect2Button=pageRoot.findViewById(R.id.btnRect2);
		rect3Button=pageRoot.findViewById(R.id.btnRect3);
		rect4Button=pageRoot.findViewById(R.id.btnRect4);
		ellipsButton=pageRoot.findViewById(R.id.btnEllips);
		ellips2Button=pageRoot.findViewById(R.id.btnEllips2);
		ellips3Button=pageRoot.findViewById(R.id.btnEllips3);
		editPhotoButton=pageRoot.findViewById(R.id.btnEditPhoto);
		
		// Every listener receives this fragment, which gives it the public fields and methods
		// declared here; each new view gets new listeners.
		changePhotoButton.setOnClickListener(new PickImageListener(this));
		zoomInButton.setOnClickListener(new ZoomInListener(this));
		zoomOutButton.setOnClickListener(new ZoomOutListener(this));
		initButton.setOnClickListener(new RotateListener(this));
		rotate1Button.setOnClickListener(new RotateLeftListener(this));
		rotate2Button.setOnClickListener(new RotateRightListener(this));
		editFrameButton.setOnClickListener(new EditModeOnListener(this));
		editPhotoButton.setOnClickListener(new EditModeOffListener(this));
		rectButton.setOnClickListener(new ClearMaskListener(this));
		rect2Button.setOnClickListener(new Scale067Mask0Listener(this));
		rect3Button.setOnClickListener(new Scale150Mask0Listener(this));
		rect4Button.setOnClickListener(new Scale056Mask0Listener(this));
		ellipsButton.setOnClickListener(new Scale100Mask1Listener(this));
		ellips2Button.setOnClickListener(new Scale150Mask1Listener(this));
		ellips3Button.setOnClickListener(new Scale067Mask1Listener(this));
		
		// The first draw waits 100 ms so the container can be laid out; refreshPage retries at the
		// same interval until it has positive sizes.
		refreshHandler.sendEmptyMessageDelayed(0, 100);
		rootView = pageRoot;
		return rootView;
	}
	
	/**
	 * The four id tables run in parallel, entry i of each naming a part of cell i, with 24 entries
	 * each; refreshPage indexes them by frame number, so they must cover the largest layout it
	 * inflates, which holds 24 frames.
	 */
	public static final int imageCellIds[]={
		R.id.image_cell1,R.id.image_cell2,R.id.image_cell3,R.id.image_cell4,
		R.id.image_cell5,R.id.image_cell6,R.id.image_cell7,R.id.image_cell8,
		R.id.image_cell9,R.id.image_cell10,R.id.image_cell11,R.id.image_cell12,
		R.id.image_cell13,R.id.image_cell14,R.id.image_cell15,R.id.image_cell16,
		R.id.image_cell17,R.id.image_cell18,R.id.image_cell19,R.id.image_cell20,
		R.id.image_cell21,R.id.image_cell22,R.id.image_cell23,R.id.image_cell24};
		
	/**
	 * Left spacer of each cell, weighted by the frame's x offset.
	 */
	public static final int imgLeftIds[]={
		R.id.imgLeft1,R.id.imgLeft2,R.id.imgLeft3,R.id.imgLeft4,
		R.id.imgLeft5,R.id.imgLeft6,R.id.imgLeft7,R.id.imgLeft8,
		R.id.imgLeft9,R.id.imgLeft10,R.id.imgLeft11,R.id.imgLeft12,
		R.id.imgLeft13,R.id.imgLeft14,R.id.imgLeft15,R.id.imgLeft16,
		R.id.imgLeft17,R.id.imgLeft18,R.id.imgLeft19,R.id.imgLeft20,
		R.id.imgLeft21,R.id.imgLeft22,R.id.imgLeft23,R.id.imgLeft24};
		
	/**
	 * Top spacer of each cell, weighted by the frame's y offset.
	 */
	public static final int imgTopIds[]={
		R.id.imgTop1,R.id.imgTop2,R.id.imgTop3,R.id.imgTop4,
		R.id.imgTop5,R.id.imgTop6,R.id.imgTop7,R.id.imgTop8,
		R.id.imgTop9,R.id.imgTop10,R.id.imgTop11,R.id.imgTop12,
		R.id.imgTop13,R.id.imgTop14,R.id.imgTop15,R.id.imgTop16,
		R.id.imgTop17,R.id.imgTop18,R.id.imgTop19,R.id.imgTop20,
		R.id.imgTop21,R.id.imgTop22,R.id.imgTop23,R.id.imgTop24};
		
	/**
	 * Horizontal part of each cell, weighted by the frame's width.
	 */
	public static final int layoutRightIds[]={
		R.id.layoutRight1,R.id.layoutRight2,R.id.layoutRight3,R.id.layoutRight4,
		R.id.layoutRight5,R.id.layoutRight6,R.id.layoutRight7,R.id.layoutRight8,
		R.id.layoutRight9,R.id.layoutRight10,R.id.layoutRight11,R.id.layoutRight12,
		R.id.layoutRight13,R.id.layoutRight14,R.id.layoutRight15,R.id.layoutRight16,
		R.id.layoutRight17,R.id.layoutRight18,R.id.layoutRight19,R.id.layoutRight20,
		R.id.layoutRight21,R.id.layoutRight22,R.id.layoutRight23,R.id.layoutRight24};
		
	/**
	 * The params are cast to LinearLayout params, so v must sit inside a LinearLayout; setting
	 * them again asks for a new layout pass.
	 */
	public final void setLayoutWeight(View v, float weight) {
		LinearLayout.LayoutParams param=(LinearLayout.LayoutParams)v.getLayoutParams();
		param.weight=weight;
		v.setLayoutParams(param);
	}

	/**
	 * Reshapes a frame to the aspect ratio given by scale around its old center. The frame's
	 * longer side, capped by half the page width and by the page height, becomes the longer side
	 * of the new shape. The frame is then pushed back inside whichever half of the spread holds
	 * its center. Finally the frame is marked circular and the cell's photo record is marked
	 * unedited.
	 */
	public void fitImageToCell(InstagramBookImageCell cell,float scale) {
		// The tag is the frame index that refreshPage assigns, so it indexes both imageFrames and
		// pages.
		int cellIndex=(Integer) cell.getTag();
		BookPage.ImageFrame frameInfo = pageData.imageFrames.get(cellIndex);
		float pageHalfWidth=pageData.getPageWidth()/2.0f;
		float pageHeight=pageData.getPageHeight();
		float sizeT,sizeW,sizeH,adjustY,adjustX;
		if (frameInfo.width> frameInfo.height)
			sizeT=frameInfo.width;
		else
			sizeT= frameInfo.height;
		
		// These caps keep the reshaped frame no larger than one half of the spread and no taller
		// than the page.
		if ( sizeT > pageHalfWidth)
			sizeT=pageHalfWidth;
		
		if (sizeT > pageHeight) 
			sizeT=pageHeight;
		
		// scale is width over height: above 1 the width takes sizeT, otherwise the height does.
		// Example: a 300x200 frame with scale 0.67 keeps sizeT 300 and gets sizeH 300 and sizeW
		// 201.
		if (scale>1) {
			sizeW=sizeT;
			sizeH=sizeT / scale;
		} else {
			sizeH=sizeT;
			sizeW=sizeT * scale;
		}
		
		
		// The frame is re-centered on its old center: the 300x200 frame at (100,50) has center
		// (250,150), so x becomes 149.5 and y becomes 0.
		float centerX=frameInfo.x+frameInfo.width/2.0f;
		float centerY=frameInfo.y+frameInfo.height/2.0f;
		adjustX=centerX - sizeW/2.0f;
		adjustY=centerY - sizeH/2.0f;
		frameInfo.x=adjustX;
		frameInfo.y=adjustY;
		
		// A center left of pageHalfWidth keeps the frame within [0, pageHalfWidth]; otherwise it
		// stays within [pageHalfWidth, 2*pageHalfWidth]. Vertically it stays within [0,
		// pageHeight] in both cases, and the right-edge and bottom overflows are handed to
		// keepInside.
		if (centerX < pageHalfWidth) {
			if (frameInfo.x < 0f)
				frameInfo.x=0f;
				
			if (frameInfo.y < 0f)
				frameInfo.y=0f;
				
			if ((frameInfo.x + sizeW)> pageHalfWidth)
				frameInfo.x=com.google.firebase.LayoutHelpers.keepInside(frameInfo.x, sizeW, pageHalfWidth, frameInfo.x);
				
			if ((frameInfo.y + sizeH) > pageHeight)
				frameInfo.y=com.google.firebase.LayoutHelpers.keepInside(frameInfo.y, sizeH, pageHeight, frameInfo.y);
		} else {
			if (frameInfo.x < pageHalfWidth)
				frameInfo.x=pageHalfWidth;
				
			if (frameInfo.y < 0f)
				frameInfo.y=0f;
				
				
			if ((frameInfo.x + sizeW)> pageHalfWidth * 2)
				frameInfo.x=com.google.firebase.LayoutHelpers.keepInside(frameInfo.x, sizeW, pageHalfWidth * 2, frameInfo.x);
				
			if ((frameInfo.y + sizeH) > pageHeight)
				frameInfo.y=com.google.firebase.LayoutHelpers.keepInside(frameInfo.y, sizeH, pageHeight, frameInfo.y);
		}
		// The size is written only after the position clamps, which already use the new sizeW and
		// sizeH.
		frameInfo.width=sizeW;
		frameInfo.height=sizeH;
		frameInfo.circular=true;
 		PageData cellInfo= pageData.pages.get(cellIndex);
		cellInfo.edited=false;
	}
	
	/**
	 * Rebuilds every layer of the page from pageData in stages that each need layout. With no
	 * container size or no positive frame width, it reposts itself after 100 ms and returns, and
	 * the old bitmaps are already released by then. A full pass sets the container and frame sizes
	 * and paints the background, shadow, icon and text layers. It then inflates the cell layout
	 * for the frame count, binds images and masks to the cells, and reapplies the selected cell's
	 * mode.
	 */
	public void refreshPage() {
		// Releases the previous pass's bitmaps first, so each retry and redraw starts without
		// them.
		recycleBitmaps();
		
		// 에러 체크
		if (InstagramBookCurlActivity.pages==null || InstagramBookCurlActivity.pages.size()<1) {
			return;
		}
		
		float imageWidth,imageHeight;
		// The frame view whose size bounds the page drawing and the page bitmap.
		View tmpReel=pageRoot.findViewById(R.id.captured_layout_parent);
		LinearLayout tmpLayout=pageRoot.findViewById(R.id.btnChangePhoto);
		// The change-photo button is hidden on every refresh.
		tmpLayout.setVisibility(View.GONE);
		
		// pageIndex indexes the activity's static list, so it must be below that list's size.
		pageData = InstagramBookCurlActivity.pages.get(pageIndex);
		imageWidth=pageData.getPageWidth();
		imageHeight=pageData.getPageHeight();
		// Three cases set the margins: pages whose widthPx is not 1 use the book's page size, and
		// pages with widthPx 1 split on whether pageData.pageIndex is 1. Each case derives its
		// margins from ratios of the image size, so the margins grow with the page.
		if (pageData.widthPx!=1) {
			int pageSize=bookConfig.pageSize;
			// 그 밖의 크기는 이전 값을 그대로 사용한다.
			if (pageSize==1 || pageSize==3) {
				// Example: a 1688x854 image gives widthRatio 2, offsetX 46, offsetY 28, contentX
				// 1734, contentY 882, totalWidth 1781 and totalHeight 910.
				float widthRatio=imageWidth/844.0f;
				offsetX=23.0f*widthRatio;
				offsetY=imageHeight/427.0f*14.0f;
				contentX=imageWidth+offsetX;
				contentY=imageHeight+offsetY;
				totalWidth=widthRatio*23.5f+contentX;
				totalHeight=contentY+offsetY;
			}
		} else if (pageData.pageIndex!=1) {
			// Example: a 1194x916 image gives offsetX 4, contentX 1198, contentY 916, totalWidth
			// about 1199.49 and totalHeight 922.
			offsetX=imageWidth/597.0f*2.0f;
			offsetY=0.0f;
			contentX=offsetX+imageWidth;
			contentY=imageHeight+0.0f;
			totalWidth=imageWidth/804.0f*1.0f+contentX;
			totalHeight=imageHeight/458.0f*3.0f+contentY;
		} else {
			// Example: a 1194x834 image gives offsetX 4, offsetY 4, contentX 1198, contentY 838,
			// totalWidth 1200 and totalHeight 850.
			float widthRatio=imageWidth/597.0f;
			offsetX=widthRatio*2.0f;
			float heightRatio=imageHeight/417.0f;
			offsetY=2.0f*heightRatio;
			contentX=imageWidth+offsetX;
			contentY=imageHeight+offsetY;
			totalWidth=widthRatio*1.0f+contentX;
			totalHeight=heightRatio*6.0f+contentY;
		}
		
		// The container size is read once and cached; while the container is not laid out, both
		// values stay zero and the last else branch reposts.
		if (viewHeight==0 && viewWidth==0) {
			viewWidth=containerLayout.getWidth();
			viewHeight=containerLayout.getHeight();
		}
		
		float zoomRatio=0.0f;
		// Fits the total page aspect into the view: a relatively taller view is filled across,
		// otherwise it is filled down, and pageScale converts page units to pixels. Example: a
		// 1080x1200 view with a 1200x850 total gives zoomRatio about 0.708, width 1080, height 765
		// and pageScale 0.9.
		if (viewWidth > 0) {
			LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)containerLayout.getLayoutParams();
			zoomRatio=totalHeight/totalWidth;
			if (viewHeight/viewWidth >= zoomRatio) {
				params.width=(int)viewWidth;
				params.height=(int)(viewWidth*zoomRatio);
				pageScale = viewWidth / totalWidth;
			}
			else {
				params.height=(int)viewHeight;
				params.width=(int)(viewHeight/zoomRatio);
				pageScale= viewHeight / totalHeight;
			}
			
			containerLayout.setLayoutParams(params);
			// The padding turns the page margins into pixels, so the inner layout covers only the
			// content area; the right and bottom padding is the part of the total that lies beyond
			// the content.
			capturedLayoutBase.setPadding((int)(offsetX*pageScale), (int)(offsetY*pageScale),
				(int)((totalWidth-contentX)*pageScale),(int)((totalHeight-contentY)*pageScale));
			
			// Subtracts the scaled left and top margins from the frame view's current size.
			float inputWidth=tmpReel.getWidth()-offsetX*pageScale;
			float inputHeight=tmpReel.getHeight()-offsetY*pageScale;
			float frameWidth=DownloadAndMeasure.lessScaledDifference(totalWidth,contentX,pageScale,inputWidth);
			float frameHeight=DownloadAndMeasure.lessScaledDifference(totalHeight,contentY,pageScale,inputHeight);
			
			// Only the first positive measurement is stored; later passes replace the new
			// measurement with the stored one.
			if (frameWidth > 0) {
				if (pageWidth==0) {
					pageWidth=frameWidth;
					pageHeight=frameHeight;
				} else {
					frameWidth=pageWidth;
					frameHeight=pageHeight;
				}
				LinearLayout.LayoutParams rParams=(LinearLayout.LayoutParams)tmpReel.getLayoutParams();
				// Fits the frame to the page's own aspect ratio, the same way the container was
				// fitted to the total ratio.
				zoomRatio=pageData.getPageHeight()/pageData.getPageWidth();
				if (frameHeight/frameWidth >= zoomRatio) {
					rParams.width=(int)frameWidth;
					rParams.height=(int)(frameWidth*zoomRatio);
				} else {
					rParams.height=(int)frameHeight;
					rParams.width=(int)(frameHeight/zoomRatio);
				}
				tmpReel.setLayoutParams(rParams);
				
				// A freshly created ARGB_8888 bitmap is fully transparent, so only the icons and
				// fixed text painted below show over the background.
				pageBitmap = Bitmap.createBitmap(rParams.width, rParams.height, Bitmap.Config.ARGB_8888);
				
				BitmapDrawable drawable=null;
				try {
					String filePath=String.format("background/%s", pageData.getBackgroundFilename());
					bgDrawable=null;
					try {
						// Opening the stream only checks that the file exists; a
						// FileNotFoundException leads to the re-download branch.
						new FileInputStream(StoragePaths.instagramPath + filePath);
						
						Bitmap bgBitmap=PageRenderer.decodeSampledBitmap(StoragePaths.instagramPath + filePath, (int)pageWidth, (int)pageHeight);
						bgDrawable=new BitmapDrawable(bgBitmap);
					} catch (FileNotFoundException e) {
						// 파일이 없으면 책을 다시 내려받는다.
						BookDownloader downloader=new BookDownloader(context,bookConfig.bookTitle,pageData.xmlPath);
						// After the download call, the decode is tried once more; any exception
						// there falls to the outer catch, and the page is drawn without a
						// background.
						downloader.downloadBook(getActivity());
						
						Bitmap bgBitmap=PageRenderer.decodeSampledBitmap(StoragePaths.instagramPath + filePath, (int)pageWidth, (int)pageHeight);
						bgDrawable=new BitmapDrawable(bgBitmap);
					}
					
					if (bgDrawable!=null) {
						// Bounds use the stored page frame size rather than the bitmap's own size.
						bgDrawable.setBounds(0,0,(int)pageWidth,(int)pageHeight);
						backgroundImage.setImageDrawable(bgDrawable);
					}
					
				} catch (Exception e) {}
				// 페이지 효과 레이어용 shadowMask 생성
				Bitmap shadowMask=null;
				
				// Pages with widthPx 1 use a packaged shadow chosen by pageIndex and decoded to
				// the total page size. Other pages load a per-book shadow file when the page size
				// is 1, and a packaged one otherwise. A failed load leaves shadowMask null and the
				// effect layer empty.
				if (pageData.widthPx == 1) {
					if (pageData.pageIndex==1)
						shadowMask=AppUtils.decodeResourceSampled(getActivity(),R.drawable.photobook_cover_shadow, totalWidth, totalHeight);
					else
						shadowMask=AppUtils.decodeResourceSampled(getActivity(),R.drawable.photobook_cover_88_shadow, totalWidth, totalHeight);
				} else {
					if (bookConfig.pageSize==1) {
						// The shadow file name uses the book name of the first page in the list.
						String shadowPath= String.format("shadow/instabook_paper_86_shadow_app%s.png", InstagramBookCurlActivity.pages.get(0).bookName);
						try {
							FileInputStream is=new FileInputStream(StoragePaths.instagramPath + shadowPath);
							shadowMask = new BitmapDrawable(is).getBitmap();
						} catch (IOException e) {
							e.printStackTrace();
							shadowMask = null;
						}
					} else {
						try {
							shadowMask = BitmapFactory.decodeResource(context.getResources(), R.drawable.photobook_paper_shadow);
						} catch (OutOfMemoryError e) {
							shadowMask = null;
						}
					}
				}
				// Stored even when null, so recycleBitmaps frees exactly what is on screen.
				tmpShadow = shadowMask;
				if (shadowMask != null) {
					pageEffectImage.setImageBitmap(shadowMask);
				}
				
				Canvas canvas=new Canvas(pageBitmap);
				int left,top,right,bottom;
				
				// Icon rectangles are given in page units and scaled by pageScale. Each icon is
				// decoded, painted into pageBitmap and then recycled, since only the painted
				// pixels are kept. A missing file triggers a download and one retry, and any other
				// exception is logged for that icon while the loop goes on.
				for (BookPage.PhotoItem iconInfo : pageData.photoItems) {
					try {
						left=(int)(iconInfo.x*pageScale);
						top=(int)(iconInfo.y*pageScale);
						right=(int)((iconInfo.x+iconInfo.width)*pageScale);
						bottom=(int)((iconInfo.y+iconInfo.height)*pageScale);
						try {
							FileInputStream is=new FileInputStream(StoragePaths.instagramPath +"icon/"+iconInfo.filename);
							drawable=new BitmapDrawable(is);
						} catch (FileNotFoundException e) {
							BookDownloader downloader=new BookDownloader(context,bookConfig.bookTitle,pageData.xmlPath);
							downloader.downloadBook(getActivity());
							FileInputStream is=new FileInputStream(StoragePaths.instagramPath + "icon/" + iconInfo.filename);
							drawable=new BitmapDrawable(is);
						}catch (OutOfMemoryError e) {
							e.printStackTrace();
						}
						drawable.setBounds(left, top, right,bottom);
						drawable.draw(canvas);
						if (drawable.getBitmap() != null){
							drawable.getBitmap().recycle();
						}
					} catch (Exception e) {
						Logger.logError(new StringBuilder("s_"), iconInfo.filename, "Load icon error", e);
					}
				}
				
				// 본문 출력
				multiTouchView.entities.clear();
				for (int i=0; i < pageData.textFrames.size(); i++) {
				 	BookPage.TextFrame textInfo= pageData.textFrames.get(i);
					
					// 스타일 10, 3, 4 는 출력하지 않는다.
					switch(textInfo.textStyle) {
						case 10:
						case 3:
						case 4:
							continue;
					}
					
					float w= textInfo.width;
					float h= textInfo.height;
					float x= textInfo.x;
					float y= textInfo.y;
					
					String value= textInfo.text;
					int textSize= textInfo.fontSize;
					int colorR	=textInfo.colorRed;
					int colorG	=textInfo.colorGreen;
					int colorB	=textInfo.colorBlue;
					String tmpFontFamily= textInfo.fontFamily;
					String tmpFontName= textInfo.fontName;
					Paint.Align tmpAlign= textInfo.textAlign;
					
					// 잘못된 위치 보정
					if (textInfo.frameType != 6 && textInfo.frameType != 11) {
						float textboxCenter = w / 2.0f + x;
						float curPageCenter = pageData.getPageWidth() / 2.0f;
						float curPageHeight = pageData.getPageHeight();
						float firstFrameWidth = pageData.imageFrames.get(0).width;
						float photoSpace = 20.0f;
						float widthLimit = curPageCenter - firstFrameWidth - photoSpace * 2;
						
						if (w > widthLimit) {
							w = widthLimit;
						}
						textInfo.width = w;
						
						if (textboxCenter < curPageCenter) {
							if (textInfo.x < firstFrameWidth + photoSpace) {
								textInfo.x = firstFrameWidth + photoSpace;
							}
							
							if (textInfo.x + w > curPageCenter - photoSpace) {
								textInfo.x = curPageCenter - photoSpace - w;
							}
						} else {
							if (textInfo.x < curPageCenter + photoSpace) {
								textInfo.x = curPageCenter + photoSpace;
							}
							
							if (textInfo.x + w > curPageCenter * 2.0f - photoSpace) {
								textInfo.x = curPageCenter * 2.0f - photoSpace - w;
							}
						}
						x = textInfo.x;
						
						// Only the top of the box is clamped to [20, pageHeight-20]; its height is
						// not considered.
						if (textInfo.y < photoSpace) {
							textInfo.y = photoSpace;
						}
					
						if (textInfo.y > curPageHeight - photoSpace) {
							textInfo.y = curPageHeight - photoSpace;
						}
						y = textInfo.y;
					}
					
					// Types 7, 8 and 11 all switch to the nanumgothic family; type 8 also replaces
					// its text with the current date formatted by PageRenderer and writes that
					// text back into the frame.
					if (textInfo.frameType == 7) {
						Log.w("PB_PageFrag", "GlobalConst.TEXT_TYPE_AUTHOR" + textInfo.text);
						tmpFontFamily= "nanumgothic";
					} else if (textInfo.frameType == 8) {
						tmpFontFamily= "nanumgothic";
						value = textInfo.text = PageRenderer.formatDate(new Date());
					} else if (textInfo.frameType == 11) {
						tmpFontFamily= "nanumgothic";
					}
					
					// 빈 텍스트는 편집용 스티커로만 추가한다.
					if (value != null && value.length() < 1 
							&& textInfo.frameType != 7 
							&& textInfo.frameType != 6) {
						// An empty frame other than types 7 and 6 becomes a placeholder icon
						// sticker centered on the frame, and in read-only mode it is skipped
						// entirely.
						int drawableId= R.drawable.text;
						 if (readOnly)  
							 continue;
						if (textInfo.textStyle==10)
							drawableId= R.drawable.date;
						Bitmap scaledBitmap=((BitmapDrawable)getResources().getDrawable(drawableId)).getBitmap();
						
						// Example: a 200-pixel icon on a 150-unit frame at pageScale 0.9 becomes
						// 135 wide, with its height scaled by 135/200.
						if (scaledBitmap.getWidth() > pageScale * w) {
							scaledBitmap=AppUtils.scaleBitmap(context, (int)(pageScale * w), (int)(scaledBitmap.getHeight() * pageScale * w /scaledBitmap.getWidth() ),
								scaledBitmap, 0);
						}
						
						Drawable  textDrawable =new BitmapDrawable(scaledBitmap);
						
						// The position is the frame center in pixels minus half the icon size, and
						// the frame index i is passed along with the sticker.
						multiTouchView.addDrawableSticker(getActivity(), textDrawable, false, (w / 2.0f + x) * pageScale
								- scaledBitmap.getWidth() / 2, (h / 2.0f + y) * pageScale - scaledBitmap.getHeight() / 2, scaledBitmap.getWidth(), scaledBitmap.getHeight(), i);
						continue;
					}
					
					int color = Color.rgb(colorR, colorG, colorB);
					
					// The text is rendered at page size, wrapped to width w, and then scaled by
					// pageScale to screen size.
					Bitmap realSize = PageRenderer.createTextBitmap(context, value,
							tmpFontFamily, tmpFontName, color, textSize, w, tmpAlign);
					
					// 페이지 비율에 맞추어 bitmap 크기를 조정한다.
					Bitmap scaledBitmap = AppUtils.scaleBitmap(context,
							(int) (realSize.getWidth() * pageScale),
							(int) (realSize.getHeight() * pageScale), realSize, 0);
					switch (textInfo.verticalAlign) {
						case "top":
							break;
						case "middle":
							break;
						case "bottom":
							break;
					}
					
					// 본문을 세로로 쓸 경우
					if (textInfo.frameType == 6) {
						// Type 6 text is turned 90 degrees clockwise, and the unrotated copy is
						// recycled once the rotated one exists.
						Matrix defaultMatrix = new Matrix();
						defaultMatrix.postRotate(90);
					    Bitmap rotatedBitmap=Bitmap.createBitmap(scaledBitmap,0,0,scaledBitmap.getWidth(),scaledBitmap.getHeight(),defaultMatrix,true);
					    scaledBitmap.recycle();
					    scaledBitmap=rotatedBitmap;
					}
                    
					Drawable textDrawable=new BitmapDrawable(scaledBitmap);
					
					// The bounds swap width and height around the frame center and are shifted 4
					// units left. Example: a 100x40 frame at (0,0) with pageScale 1 gets bounds
					// (26,-30,66,70).
					if (textInfo.frameType == 6) {
						float centerX=x+w/2.0f;
						float centerY=y+h/2.0f;
						left=(int)((centerX-h/2.0f-4.0f)*pageScale);
						top=(int)((centerY-w/2.0f)*pageScale);
						right=(int)((centerX+h/2.0f-4.0f)*pageScale);
						bottom=(int)((centerY+w/2.0f)*pageScale);
						textDrawable.setBounds(left,top,right,bottom);
					}
					else if (textInfo.frameType!=11
							 && textInfo.frameType !=8
							 && textInfo.frameType !=7) {
						// Ordinary text becomes a movable sticker in edit mode and skips the
						// canvas; in read-only mode it is painted at the frame's top-left corner
						// at its scaled bitmap size.
						if (!readOnly) { 
							multiTouchView.addDrawableSticker(getActivity(), textDrawable, false, x*pageScale,y*pageScale + 0.0f, 
								scaledBitmap.getWidth(), scaledBitmap.getHeight(), i);
							continue;
						} else {
							left=(int)(x*pageScale);
							top=(int)(y*pageScale + 0.0f);
							right=(int)(x*pageScale+scaledBitmap.getWidth());
							bottom=(int)(y*pageScale+scaledBitmap.getHeight() + 0.0f);
							textDrawable.setBounds(left,top,right,bottom);
						}
					}
					else
					{
						// Types 7, 8 and 11 are painted into the page bitmap in both modes rather
						// than added as stickers.
						left=(int)(x*pageScale);
						top=(int)(y*pageScale + 0.0f);
						right=(int)(x*pageScale+scaledBitmap.getWidth());
						bottom=(int)(y*pageScale+scaledBitmap.getHeight() + 0.0f);
						textDrawable.setBounds(left,top,right,bottom);
					}
					textDrawable.draw(canvas);
				}
				
				// The finished overlay is assigned only after all drawing is done; the next
				// recycleBitmaps detaches and recycles this same bitmap.
				iconImage.setImageBitmap(pageBitmap);
				
				// 모든 자식뷰중 DragLayer를 제거한다.
				int childCount=capturedLayout.getChildCount();
				for (int i=0; i<childCount; i++) {
					if (capturedLayout.getChildAt(i).getId() == R.id.drag_layer)
						capturedLayout.removeViewAt(i);
				}
				// The layout file is chosen by frame count from 1 to 24; any other count inflates
				// nothing and leaves the cells unbound.
				int photoCount=pageData.imageFrames.size();
				int tmpLayoutId=-999;
				switch (photoCount) {
					case 1:
						tmpLayoutId=R.layout.instabook_1_1;
						break;
					case 2:
						tmpLayoutId=R.layout.instabook_2_1;
						break;	
					case 3:
						tmpLayoutId=R.layout.instabook_3_1;
						break;	
					case 4:
						tmpLayoutId=R.layout.instabook_4_1;
						break;	
					case 5:
						tmpLayoutId=R.layout.instabook_5_1;
						break;	
					case 6:
						tmpLayoutId=R.layout.instabook_6_1;
						break;	
					case 7:
						tmpLayoutId=R.layout.instabook_7_1;
						break;	
					case 8:
						tmpLayoutId=R.layout.instabook_8_1;
						break;	
					case 9:
						tmpLayoutId=R.layout.instabook_9_1;
						break;	
					case 10:
						tmpLayoutId=R.layout.instabook_10_1;
						break;	
					case 11:
						tmpLayoutId=R.layout.instabook_11_1;
						break;	
					case 12:
						tmpLayoutId=R.layout.instabook_12_1;
						break;	
					case 13:
						tmpLayoutId=R.layout.instabook_13_1;
						break;	
					case 14:
						tmpLayoutId=R.layout.instabook_14_1;
						break;	
					case 15:
						tmpLayoutId=R.layout.instabook_15_1;
						break;	
					case 16:
						tmpLayoutId=R.layout.instabook_16_1;
						break;	
					case 17:
						tmpLayoutId=R.layout.instabook_17_1;
						break;	
					case 18:
						tmpLayoutId=R.layout.instabook_18_1;
						break;	
					case 19:
						tmpLayoutId=R.layout.instabook_19_1;
						break;	
					case 20:
						tmpLayoutId=R.layout.instabook_20_1;
						break;	
					case 21:
						tmpLayoutId=R.layout.instabook_21_1;
						break;	
					case 22:
						tmpLayoutId=R.layout.instabook_22_1;
						break;	
					case 23:
						tmpLayoutId=R.layout.instabook_23_1;
						break;
					case 24:
						tmpLayoutId=R.layout.instabook_24_1;
						break;
				}
				
				// Inflating with a root attaches the layout and returns capturedLayout itself, so
				// the id lookups search the whole container.
				if (tmpLayoutId!=-999) {
					LayoutInflater factory=LayoutInflater.from(context);
					final View layoutView=factory.inflate(tmpLayoutId, capturedLayout);
					layoutView.setVisibility(View.VISIBLE);
					// The weights scale page units by 1200 across and 1800 down, so the spacers
					// and cells follow the frame's proportions. Example: a frame at x 250 with
					// width 500 on a 1000-wide page gives a left weight of 300 and a width weight
					// of 600.
					for(int i=0; i<photoCount; i++) {
						View imgLeft=layoutView.findViewById(imgLeftIds[i]);
						View imgRight=layoutView.findViewById(layoutRightIds[i]);
						View imgTop=layoutView.findViewById(imgTopIds[i]);
						View imgCell=layoutView.findViewById(imageCellIds[i]);
						
						setLayoutWeight(imgLeft, pageData.imageFrames.get(i).x / pageData.getPageWidth() * 1200);
						setLayoutWeight(imgRight, pageData.imageFrames.get(i).width / pageData.getPageWidth() * 1200);
						setLayoutWeight(imgTop, pageData.imageFrames.get(i).y / pageData.getPageHeight() * 1800);
						setLayoutWeight(imgCell, pageData.imageFrames.get(i).height / pageData.getPageHeight() * 1800);
					}
					
					// One controller lasts across redraws; each new drag layer and every cell is
					// attached to it.
					if (dragController == null) {
						dragController=new InstagramBookDragController(context);
					}
					dragLayer = pageRoot.findViewById(R.id.drag_layer);
					dragLayer.setDragController(dragController);
					dragLayer.setPager(viewPager);

					dragController.dragLayerHost=dragLayer;
					
					int wTmp=pageData.imageFrames.size();
					int hTmp=pageData.pages.size();
					// The first child of each slot's FrameLayout is the image cell. pages is
					// padded with null up to the frame count, so a frame without a photo record
					// gets the blank placeholder instead of failing on the index.
					for (int i=0; i<wTmp; i++) {
						FrameLayout parentCell=pageRoot.findViewById(imageCellIds[i]);
						InstagramBookImageCell imageCell=(InstagramBookImageCell)parentCell.getChildAt(0);
						imageCell.setDragController(dragController);
						imageCell.setViewPager(viewPager);
						
						if (i >= pageData.pages.size()) {
							pageData.pages.add(null);
						}
						
						if ( pageData.pages.get(i) != null) {
							PageData imageInfo= pageData.pages.get(i);
							BookPage.ImageFrame cellInfo= pageData.imageFrames.get(i);
							
							imageCell.strokeWidth=PageRenderer.dpToPx(imageCell.context, 3.0f);
							imageCell.inset=(int)(imageCell.strokeWidth/2.0f);
							
							imageCell.cellInfo=imageInfo;
							int imageRotate=(int) imageInfo.rotation;
							// Loads the photo turned by its stored rotation, with 500 passed as
							// the loader's size argument; a null result skips the mask and paint
							// setup.
							Bitmap imageBitmap = AppUtils.loadBitmapRotated(imageInfo.filePath, 500, imageRotate);
							imageCell.setImageBitmap(imageBitmap);
							
							if (imageBitmap != null) {
								imageCell.pageFragment = this;
								imageCell.origWidth=imageBitmap.getWidth();
								imageCell.origHeight=imageBitmap.getHeight();
								imageCell.pageInfo=cellInfo;
								// Shape codes 0 to 5 select a mask drawable, and any other value
								// falls back to the rectangle mask.
								int maskId= imageInfo.shape;
								if (maskId==0)
									imageCell.maskResId=R.drawable.mask_rect;
								else if (maskId==1)
									imageCell.maskResId=R.drawable.mask_ellips;
								else if (maskId==2)
									imageCell.maskResId=R.drawable.mask_star;
								else if (maskId==3)
									imageCell.maskResId=R.drawable.mask_trangle;
								else if (maskId==4)
									imageCell.maskResId=R.drawable.mask_rect2;
								else if (maskId==5)
									imageCell.maskResId=R.drawable.mask_rect3;
								else
									imageCell.maskResId=R.drawable.mask_rect;
								
								imageCell.sourceBitmap=((BitmapDrawable) imageCell.getResources().getDrawable(imageCell.maskResId)).getBitmap();
								imageCell.bitmapPaint.setAntiAlias(true);
								imageCell.bitmapPaint.setFilterBitmap(true);
								imageCell.bitmapPaint.setDither(true);
								imageCell.bitmapPaint.setSubpixelText(true);
								// With DST_IN, whatever this paint draws keeps the existing pixels
								// only where its own pixels are opaque.
								imageCell.bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
								imageCell.alphaPaint.setAntiAlias(true);
								imageCell.alphaPaint.setFilterBitmap(true);
								imageCell.alphaPaint.setDither(true);
								imageCell.alphaPaint.setSubpixelText(true);
							}
						} else {
							// A frame without a photo shows a white cell with the blank drawable
							// and sets plainMode.
							Drawable blankDrawable=context.getResources().getDrawable(R.drawable.blank);
							imageCell.setBackgroundColor(Color.WHITE);
							imageCell.setScaleType(ImageView.ScaleType.FIT_CENTER);
							imageCell.setImageDrawable(blankDrawable);
							imageCell.plainMode = true;
						}
						
						// When a relayout replaces the cells, the previously selected cell is
						// reset to mode 0 and the new cell in the same slot takes its place, so
						// the mode block below works on a live view.
						if (selectedCell != null && (Integer)selectedCell.getTag() == i) {
							selectedCell.interactionMode=0;
							selectedCell=imageCell;
						}
						
						// The tag is set after the selection check and is the frame index that
						// fitImageToCell and that check rely on.
						imageCell.setTag(Integer.valueOf(i));
						imageCell.setOnClickListener(new PhotoPickClickListener(this));
					}
					multiTouchView.viewPager=viewPager;
				}
				
				// Applies pendingMode once to the selected cell and resets it to 0, so a later
				// refresh without a new pendingMode returns the cell to mode 0. Mode 1 shows the
				// cell's second child and controlBar. Mode 2 hides that child, shows frameBar and
				// draws the resize border. Any other value hides the child and both bars.
				if (selectedCell !=null && !readOnly) {
					int targetMode=pendingMode;
					
					selectedCell.interactionMode=targetMode;
					pendingMode=0;
					
					if (targetMode==1) {
						((FrameLayout)selectedCell.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
						((FrameLayout)selectedCell.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
						controlBar.setVisibility(View.VISIBLE);
						frameBar.setVisibility(View.GONE);
					} else if (targetMode==2) {
						((FrameLayout)selectedCell.getParent()).getChildAt(1).setVisibility(View.VISIBLE);
						((FrameLayout)selectedCell.getParent()).getChildAt(1).setVisibility(View.GONE);
						frameBar.setVisibility(View.VISIBLE);
						controlBar.setVisibility(View.GONE);
						updateResizeBorder();
						// Mode 2 returns before the border is hidden, which keeps the border that
						// was just drawn.
						return;
					} else {
						((FrameLayout)selectedCell.getParent()).getChildAt(1).setVisibility(View.GONE);
						frameBar.setVisibility(View.GONE);
						controlBar.setVisibility(View.GONE);
					}
					resizeBorderImage.setVisibility(View.GONE);
				}
			}
			else{
				// No positive frame width yet, so the pass is retried after 100 ms.
				refreshHandler.sendEmptyMessageDelayed(0, 100);
				return;
			}
		}
		else{
			// The container has not been measured yet, so the pass is retried after 100 ms.
			refreshHandler.sendEmptyMessageDelayed(0, 100);
			return;
		}
	}
	
	/**
	 * Rotates the selected cell's bitmap by degree and swaps it in while keeping the view's image
	 * matrix. It then refits the image and stores the total rotation modulo 360 in the cell's
	 * photo record. A selected cell holding a BitmapDrawable is required. Example: a stored
	 * rotation of 270 plus 90 stores 0, and since Java's % keeps the sign, -90 from 0 stores -90.
	 */
	public void rotateSelectedImage(int degree) {
		BitmapDrawable drawable=(BitmapDrawable)selectedCell.getDrawable();
		Bitmap bmp = drawable.getBitmap();
		if (bmp == null) {
			return;
		}
		
		int rotateWidth=bmp.getWidth();
		int rotateHeight=bmp.getHeight();
		
		Matrix rotateMatrix=new Matrix();
		rotateMatrix.postRotate(degree);
		try {
			// The old bitmap is recycled only after the rotated copy has been created.
			Bitmap rotateBitmap=Bitmap.createBitmap(bmp,0,0,rotateWidth,rotateHeight,rotateMatrix,true);
			drawable.getBitmap().recycle();
			drawable.setCallback(null);
			InstagramBookImageCell imageView = selectedCell;
			// The view's current matrix is saved and set again after the bitmap swap, so the view
			// keeps the same matrix.
			Matrix bkMatrix=imageView.getImageMatrix();
			imageView.setImageBitmap(rotateBitmap);
			imageView.setImageMatrix(bkMatrix);
			// The original size is updated to the rotated dimensions, which swap for quarter
			// turns.
			imageView.origWidth=rotateBitmap.getWidth();
			imageView.origHeight=rotateBitmap.getHeight();
		} catch (OutOfMemoryError e) {
			Toast.makeText(context, "메모리 부족으로 인해 사진을 회전할수 없습니다.", Toast.LENGTH_SHORT).show();
		}
		
		// Reapplies the cell's own imageMatrix, fits it to the view, copies the result into
		// savedMatrix and syncs the cell data.
		selectedCell.setImageMatrix(selectedCell.imageMatrix);
		selectedCell.fitImageToView();
		selectedCell.savedMatrix.set(selectedCell.imageMatrix);
		selectedCell.syncCellInfo();
		
		// Updated after the refit; syncCellInfo runs again so the record carries the new rotation.
		selectedCell.cellInfo.rotation=(selectedCell.cellInfo.rotation + degree) % 360;
		selectedCell.syncCellInfo();
	}

	/**
	 * Draws the selection border over the selected cell. It builds a bitmap of the cell's size
	 * through the cell's drag handler, then pads borderContainer so the bitmap lands at the cell's
	 * screen position relative to containerLayout, pulled up and left by bubbleRadius. It retries
	 * every 100 ms until the cell has been laid out. Example: a cell at screen (300,500), a
	 * container at (40,200) and a radius of 12 give 248 left and 288 top padding.
	 */
	public void updateResizeBorder() {
		if (selectedCell == null)
			return;
		if (selectedCell.getWidth() == 0 || selectedCell.getHeight() == 0) {
			resizeHandler.sendEmptyMessageDelayed(0, 100);
			return;
		}
		
		int xy[]=new int[] {0,0};
		selectedCell.getLocationOnScreen(xy);
		int resizeX=xy[0];
		int resizeY=xy[1];
		tmpResize = selectedCell.dragHandler.createBubbleBitmap(selectedCell.getWidth(), selectedCell.getHeight());
		containerLayout.getLocationOnScreen(xy);
		int offsetX=xy[0];
		int offsetY=xy[1];
		borderContainer.setPadding(resizeX - offsetX - selectedCell.dragHandler.bubbleRadius, resizeY - offsetY - selectedCell.dragHandler.bubbleRadius, 0, 0);
		resizeBorderImage.setImageBitmap(tmpResize);
		resizeBorderImage.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Detaches each bitmap from its view before recycling it, so no view is left drawing a
	 * recycled bitmap: background, shadow, page overlay, resize border, then each cell's mask and
	 * image. The cell count comes from the current pageData, so this must run before pageData is
	 * replaced, as refreshPage does.
	 */
	public void recycleBitmaps() {
		backgroundImage.setImageDrawable(null);
		if (bgDrawable !=null && ((BitmapDrawable)bgDrawable).getBitmap() !=null)
			((BitmapDrawable)bgDrawable).getBitmap().recycle();
		
		pageEffectImage.setImageBitmap(null);
		if (tmpShadow != null) {
			tmpShadow.recycle();
		}
		tmpShadow=null;
		
		iconImage.setImageBitmap(null);
		if (pageBitmap != null) {
			pageBitmap.recycle();
		}
		pageBitmap=null;
		
		resizeBorderImage.setImageBitmap(null);
		if (tmpResize != null) {
			tmpResize.recycle();
		}
		tmpResize=null;
		
		int cellCount=0;
		
		// Before the first refresh pageData is null, so only the shared layers are cleared.
		if (pageData !=null && pageData.imageFrames !=null)
			cellCount=pageData.imageFrames.size();
		
		for (int i=0; i < cellCount; i++) {
			FrameLayout parentCell=pageRoot.findViewById(imageCellIds[i]);
			// A slot with no cell in the current layout is skipped.
			if (parentCell !=null) {
				InstagramBookImageCell imageCell=(InstagramBookImageCell)parentCell.getChildAt(0);
				
				if (imageCell.maskBitmap !=null)
					imageCell.maskBitmap.recycle();
				imageCell.setImageBitmap(null);
			}
		}
		
		// Asks the runtime to collect now that the references are dropped.
		System.gc();
	}
	
	/**
	 * Removes pending refresh and border messages first so neither runs against the destroyed
	 * view, then frees the bitmaps and clears the cached view size so the next view is measured
	 * again.
	 */
	@Override
	public void onDestroyView() {
		refreshHandler.removeCallbacksAndMessages(null);
		resizeHandler.removeCallbacksAndMessages(null);
		recycleBitmaps();
		viewWidth = 0.0f;
		viewHeight = 0.0f;
		super.onDestroyView();
	}
}
