/*
 * Edits one page of a photo book inside a ViewPager. It sizes the page to the free screen space
 * and renders decorations into a back bitmap and a front bitmap. It inflates a layout whose image
 * cells are placed by LinearLayout weights, and turns the page's text frames into stickers on a
 * multitouch view. refreshLayout is the central rebuild: onCreateView schedules it through
 * refreshHandler, and moveTextBox and text deletion call it again after changing pageData. Each
 * rebuild first calls recycleBitmaps, so bitmaps held in fields last only until the next refresh.
 * Page data comes from the static GalriLioEditActivity.pages, shared by every page fragment.
 */
package fenralix.app.galrilio;

import fenralix.app.olddicabook.GalriLioEditActivity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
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
import androidx.viewpager.widget.ViewPager;

import java.util.Date;
import java.util.Vector;

import app.galrilio.ui.Book;
import app.galrilio.ui.PageImage;
import app.galrilio.ui.PageItem;
import app.upload.LabeledConfirmDialog;
import help.InputTextGuideDialog;
import logging.Logger;
import fenralix.app.R;
import fenralix.app.drag.GalriLioDragController;
import fenralix.app.drag.GalriLioDragLayer;
import fenralix.app.drag.GalriLioImageCell;
import fenralix.app.general.InputTextLandActivity;
import fenralix.app.stick.TextEditView;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

public class GalriLioPageFragment extends Fragment {

	
	/**
	 * Index j in this array and the three that follow refers to the same image frame j.
	 * refreshLayout and recycleBitmaps look up cell j with imageCellIds[j]. There are 24 entries,
	 * but refreshLayout chooses a layout for at most 12 frames.
	 */
	public static final int imageCellIds[] = {
		R.id.image_cell1,
		R.id.image_cell2,
		R.id.image_cell3,
		R.id.image_cell4,
		R.id.image_cell5,
		R.id.image_cell6,
		R.id.image_cell7,
		R.id.image_cell8,
		R.id.image_cell9,
		R.id.image_cell10,
		R.id.image_cell11,
		R.id.image_cell12,
		R.id.image_cell13,
		R.id.image_cell14,
		R.id.image_cell15,
		R.id.image_cell16,
		R.id.image_cell17,
		R.id.image_cell18,
		R.id.image_cell19,
		R.id.image_cell20,
		R.id.image_cell21,
		R.id.image_cell22,
		R.id.image_cell23,
		R.id.image_cell24
	};
	
	/**
	 * Spacer before cell j. refreshLayout gives it a weight proportional to the frame's left
	 * position plus leftOffset.
	 */
	public static final int imgLeftIds[] = {
		R.id.imgLeft1,
		R.id.imgLeft2,
		R.id.imgLeft3,
		R.id.imgLeft4,
		R.id.imgLeft5,
		R.id.imgLeft6,
		R.id.imgLeft7,
		R.id.imgLeft8,
		R.id.imgLeft9,
		R.id.imgLeft10,
		R.id.imgLeft11,
		R.id.imgLeft12,
		R.id.imgLeft13,
		R.id.imgLeft14,
		R.id.imgLeft15,
		R.id.imgLeft16,
		R.id.imgLeft17,
		R.id.imgLeft18,
		R.id.imgLeft19,
		R.id.imgLeft20,
		R.id.imgLeft21,
		R.id.imgLeft22,
		R.id.imgLeft23,
		R.id.imgLeft24,
	};
	
	/**
	 * Spacer above cell j. refreshLayout gives it a weight proportional to the frame's top
	 * position plus topOffset.
	 */
	public static final int imgTopIds[] = {
		R.id.imgTop1,
		R.id.imgTop2,
		R.id.imgTop3,
		R.id.imgTop4,
		R.id.imgTop5,
		R.id.imgTop6,
		R.id.imgTop7,
		R.id.imgTop8,
		R.id.imgTop9,
		R.id.imgTop10,
		R.id.imgTop11,
		R.id.imgTop12,
		R.id.imgTop13,
		R.id.imgTop14,
		R.id.imgTop15,
		R.id.imgTop16,
		R.id.imgTop17,
		R.id.imgTop18,
		R.id.imgTop19,
		R.id.imgTop20,
		R.id.imgTop21,
		R.id.imgTop22,
		R.id.imgTop23,
		R.id.imgTop24,
	};
	
	/**
	 * Entry j receives a weight from the frame's width, not from a right margin. See the setWeight
	 * call for imgRightView in refreshLayout.
	 */
	public static final int layoutRightIds[] = {
		R.id.layoutRight1,
		R.id.layoutRight2,
		R.id.layoutRight3,
		R.id.layoutRight4,
		R.id.layoutRight5,
		R.id.layoutRight6,
		R.id.layoutRight7,
		R.id.layoutRight8,
		R.id.layoutRight9,
		R.id.layoutRight10,
		R.id.layoutRight11,
		R.id.layoutRight12,
		R.id.layoutRight13,
		R.id.layoutRight14,
		R.id.layoutRight15,
		R.id.layoutRight16,
		R.id.layoutRight17,
		R.id.layoutRight18,
		R.id.layoutRight19,
		R.id.layoutRight20,
		R.id.layoutRight21,
		R.id.layoutRight22,
		R.id.layoutRight23,
		R.id.layoutRight24,
	};
	
	// Set by the four-argument constructor; null when the fragment is created
	// through the no-argument constructor.
	public Context context;
	/**
	 * Index into GalriLioEditActivity.pages. refreshLayout lowers it to the last valid index when
	 * the page list has shrunk.
	 */
	public int pageIndex;
	/**
	 * Supplies the paper items used for cover offsets, plus the version, cover number and source
	 * sizes that renderPages reads for special covers.
	 */
	public Book bookInfo;
	
	/**
	 * Leaves context, bookInfo and viewPager null. refreshLayout and the click handlers
	 * dereference all three, so a page only works after the four-argument constructor.
	 */
	public GalriLioPageFragment() {
	}
	
	/**
	 * Passes state through a non-default constructor instead of arguments; the annotation silences
	 * the lint check for that.
	 */
	@SuppressLint("ValidFragment")
	public GalriLioPageFragment(Context context, int pageIndex, Book bookInfo, ViewPager viewPager) {
		this.context = context;
		this.pageIndex = pageIndex;
		this.bookInfo = bookInfo;
		this.viewPager = viewPager;
	}
	
	public ViewPager viewPager;
	/**
	 * Static, so it is shared by every page fragment. handleEmptyText clears it the first time it
	 * meets an empty text frame, so its automatic editor launch happens at most once across all
	 * pages.
	 */
	public static boolean helpPending = true;
	
	public View rootView;
	public RelativeLayout pageRoot;
	public RelativeLayout containerLayout;
	public ImageView bgImage;
	public ImageView pageEffectImage;
	public ImageView pageEffectLowImage;
	public RelativeLayout pageEffectLayout;
	public RelativeLayout pageEffectLowLayout;
	/**
	 * The PageLayout currently shown. refreshLayout replaces it on every rebuild. recycleBitmaps
	 * reads its frame count before the replacement.
	 */
	public PageLayout pageData;
	public ImageView iconImage;
	public ImageView iconLowImage;
	public Drawable bgDrawable;
	/**
	 * Decoded in renderPages and wrapped by bgDrawable. recycleBitmaps frees it only when
	 * bgDrawable is non-null.
	 */
	public Bitmap bgBitmap;
	public Bitmap iconBitmap = null;
	public Bitmap mirroredBitmap = null;
	/**
	 * Allocated in refreshLayout at the panel's pixel size and drawn by renderPages. iconImage
	 * shows the front one and iconLowImage the back one. Both are recycled and nulled at the start
	 * of every refresh.
	 */
	public Bitmap frontBitmap;
	public Bitmap backBitmap;
	public FrameLayout capturedLayout;
	public LinearLayout capturedLayoutBase;
	public LinearLayout borderContainer;
	public ImageView resizeBorderImage;
	public Bitmap resizeBorderBitmap = null;
	public TextEditView multitouchView;
	/**
	 * Copied into selectedImage.selectedState at the end of a successful refresh, then reset to 0.
	 */
	public int pendingSelection = 0;
	
	public LinearLayout textControlBar;
	public LinearLayout totalContainer;
	public GalriLioDragController dragController;
	public GalriLioDragLayer dragLayer;
	
	public float defaultMargin = 12f;
	public float defaultPadding = 15f;
	/**
	 * Captured once, from the first positive calcWidth, and never reset here. The later decodes
	 * request half of this size. For example, 800 gives a 400-wide request.
	 */
	public float initialWidth = 0f;
    public float initialHeight = 0f;
    /**
     * refreshLayout sets these equal to pageWidth and pageHeight, so the right and bottom padding
     * computed from their difference comes out as zero.
     */
    public float baseWidth = 0f;
    public float baseHeight = 0f;
    public float pageWidth = 0f;
	public float pageHeight = 0f;
    /**
     * Non-zero only for the hard-cover first page. Text frames, decorations and image-cell weights
     * then add it to their stored positions.
     */
    public float leftOffset = 0f;
    public float topOffset = 0f;
    
    /**
     * Places the resize outline over selectedImage. If the cell has not been measured yet (zero
     * width or height), it re-posts itself every 100 ms. It stops when selectedImage becomes null.
     */
    public Handler locateHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (selectedImage != null) {
				if (selectedImage.getWidth() != 0 && selectedImage.getHeight() != 0) {
					
					// Get the selected image cell's screen position.
					int[] screenCoords = new int[2];
					selectedImage.getLocationOnScreen(screenCoords);
					int screenX = screenCoords[0];
					int screenY = screenCoords[1];

					// The outline bitmap comes from the cell's drag controller at the cell's
					// current pixel size. The old outline is not recycled here; recycleBitmaps
					// frees it on the next refresh.
					resizeBorderBitmap = selectedImage.dragController.createOutlineBitmap(selectedImage.getWidth(), selectedImage.getHeight());
					
					// Get the container's screen position for offset calculation.
					containerLayout.getLocationOnScreen(screenCoords);
					int containerScreenX = screenCoords[0];
					int containerScreenY = screenCoords[1];
					
					// Position the resize border overlay using screen coordinates minus container offset.
				    borderContainer.setPadding(
				    		screenX - containerScreenX - selectedImage.dragController.bubbleRadius, 
				    		screenY - containerScreenY - selectedImage.dragController.bubbleRadius,
				    		0, 
				    		0
				    	);
				    resizeBorderImage.setImageBitmap(resizeBorderBitmap);
				    resizeBorderImage.setVisibility(View.VISIBLE);
				} else {
					locateHandler.sendEmptyMessageDelayed(0,100);
				}
			}
		}
    };
    
    public Handler refreshHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Runs the full rebuild on the handler's thread. It is the target of the 100 ms
			// retries.
			refreshLayout();
		}
    };
    
    /**
     * Rebuilds the whole page from GalriLioEditActivity.pages: it frees the old bitmaps, sizes
     * the page to the free space, renders the front and back bitmaps, inflates the image-cell
     * layout and attaches the drag controller. While the container is still unmeasured it posts
     * itself again after 100 ms.
     */
    public void refreshLayout() {
    	
    	// Hide the text controls
    	hideTextControls();
    	
    	// Recycle all bitmaps before rebuilding.
    	recycleBitmaps();
    	
    	// Nothing to show until the edit activity has loaded its pages.
    	Vector<PageLayout> bookPages = GalriLioEditActivity.pages;
    	// Bitmaps and text controls have already been cleared at this point, so an empty page list
    	// leaves the page blank rather than stale.
    	if (bookPages == null || bookPages.size() < 1) return;
    	
    	// Example: with 5 pages and pageIndex 7, the index becomes 4 and the last page is shown.
    	if (pageIndex >= GalriLioEditActivity.pages.size()) {
    		pageIndex = GalriLioEditActivity.pages.size() - 1;
    	}
    	
    	pageData = GalriLioEditActivity.pages.get(pageIndex);
    	
    	// Calculate padding/margins.
    	int bottomMarginPx;
    	// Left and right margins are always 35dp. Only the top and bottom margins depend on the
    	// branch below.
    	leftMargin = rightMargin = PageRenderer.dpToPx(context, 35f);
    	// For a hard cover on page index 0, the paper item whose path matches the product's size
    	// code supplies the offsets. If no item matches, the previous offsets stay.
    	if(PageRenderer.getCoverTypeCode(pageData.productType).equals("H") && pageIndex == 0) {
    		for(int i=0;i<bookInfo.pageItems.size();i++){
    			PageItem pageItem = bookInfo.pageItems.get(i);
				if(pageItem.path.equals(PageRenderer.paperSizeCode(pageData.productType))) {
					// The item size is divided by 25.4 and multiplied by 72, the
					// millimetre-to-point conversion. Example: width 10 gives 10 / 25.4 * 72 ≈
					// 28.35.
					leftOffset = (float)((float)pageItem.width / 25.4) * 72;
					topOffset = (float)((float)pageItem.height / 25.4) * 72;
    				break;
    			}
    		}
    		
    		topMargin = PageRenderer.dpToPx(context, 26f);
    		bottomMarginPx = PageRenderer.dpToPx(context, 21f);
    	} else {
    		leftOffset = 0f;
    		topOffset = 0f;
    		
    		topMargin = PageRenderer.dpToPx(context, 50f);
    		bottomMarginPx = PageRenderer.dpToPx(context, 45f);
    	}
    	bottomMargin = bottomMarginPx;
    	
    	// Get page dimensions and type.
    	float pageWidthVal = pageData.getPageWidth();
    	float pageHeightVal = pageData.getPageHeight();
    	int pageKind = pageData.pageType;
    	this.pageWidth = pageWidthVal;
		this.pageHeight = pageHeightVal;
    	this.baseWidth = pageWidthVal + 0f;
		this.baseHeight = pageHeightVal + 0f;
    	
		// Free space is the container minus the margins and another 30dp. Example: 1200px wide
		// with 35dp margins at density 2 gives 1200 - 70 - 70 - 60 = 1000.
		this.availableWidth = (totalContainer.getWidth() - leftMargin - rightMargin - PageRenderer.dpToPx(context, 30f));
		this.availableHeight = (totalContainer.getHeight() - topMargin - bottomMargin - PageRenderer.dpToPx(context, 30f));
		
    	// Lay out only once the container has a width; otherwise retry after 100 ms.
    	if(this.availableWidth > 0)
    	{
    		LinearLayout.LayoutParams containerParams = (LinearLayout.LayoutParams)containerLayout.getLayoutParams();
    		LinearLayout.LayoutParams pageEffectParams = (LinearLayout.LayoutParams)pageEffectLayout.getLayoutParams();
    		LinearLayout.LayoutParams pageEffectLowParams = (LinearLayout.LayoutParams)pageEffectLowLayout.getLayoutParams();
    		// The page is fitted to the free box while keeping its aspect ratio. Example: page
    		// 600x600 in 1000x800 gives pageRatio 1 and availableRatio 0.8. The height branch is
    		// taken, giving 800x800 and a scale of 800/600 ≈ 1.33 pixels per page unit.
    		float pageRatio = this.pageHeight/this.pageWidth;
			float availableRatio = this.availableHeight/this.availableWidth;
			if(availableRatio >= pageRatio) {
				containerParams.width = (int)this.availableWidth;
				pageEffectLowParams.width = containerParams.width;
				pageEffectParams.width = containerParams.width;
				containerParams.height = (int)(pageRatio * this.availableWidth);
				pageEffectLowParams.height = containerParams.height;
				pageEffectParams.height = containerParams.height;
				this.scale = this.availableWidth/this.pageWidth;
			} else {
				containerParams.height = (int)this.availableHeight;
				pageEffectLowParams.height = containerParams.height;
				pageEffectParams.height = containerParams.height;
				containerParams.width = (int)(this.availableHeight/pageRatio);
				pageEffectLowParams.width = containerParams.width;
				pageEffectParams.width = containerParams.width;
				this.scale = this.availableHeight/this.pageHeight;
			}
    		containerLayout.setLayoutParams(containerParams);
			capturedLayoutBase.invalidate();
			capturedLayoutBase.requestLayout();
			// With baseWidth equal to pageWidth, all four paddings evaluate to 0.
			capturedLayoutBase.setPadding((int)(0f*this.scale), (int)(0f*this.scale), (int)((this.pageWidth - this.baseWidth)*this.scale), (int)((this.pageHeight - this.baseHeight)*this.scale));
    		
			// The page-effect layers extend past the page by a margin that depends on the cover type and size.
    		float density = context.getResources().getDisplayMetrics().density;
    		// For pageType 1 with a cover code other than H or S, pageEffectParams is not applied,
    		// so the effect layer keeps its previous params.
    		if(pageData.pageType == 1) {
				if(!PageRenderer.getCoverTypeCode(pageData.productType).equals("H")) {
					if (PageRenderer.getCoverTypeCode(pageData.productType).equals("S")) {
						pageEffectLayout.setLayoutParams(pageEffectParams);
					}
				} else {
					if (!PageRenderer.isSupportedType(pageData.productType)) {
						if (PageRenderer.getPaperSizeName2(pageData.productType).equals("10x8")) {
							pageEffectParams.width = (int) (12 * density + pageEffectParams.width);
							pageEffectParams.height = (int) (density * 8 + pageEffectParams.height);
						} else {
							pageEffectParams.width = (int) (20 * density + pageEffectParams.width);
							pageEffectParams.height = (int) (density * 16 + pageEffectParams.height);
						}
					}
					pageEffectLayout.setLayoutParams(pageEffectParams);
				}
			} else if(PageRenderer.getCoverTypeCode(pageData.productType).equals("H")) {
				if (PageRenderer.isSupportedType(pageData.productType)) {
					pageEffectParams.width = (int) (16 * density + pageEffectParams.width);
					pageEffectParams.height = (int) (10 * density + pageEffectParams.height);
					pageEffectLayout.setLayoutParams(pageEffectParams);
					
					pageEffectLowParams.width = (int) (12 * density + pageEffectLowParams.width);
					pageEffectLowParams.height = (int) (density * 9 + pageEffectLowParams.height);
				} else {
					if (PageRenderer.getPaperSizeName2(pageData.productType).equals("10x8")) {
						pageEffectParams.width = (int) (21 * density + pageEffectParams.width);
						pageEffectParams.height = (int) (8 * density + pageEffectParams.height);
						pageEffectLayout.setLayoutParams(pageEffectParams);
						
						pageEffectLowParams.width = (int) (17 * density + pageEffectLowParams.width);
						pageEffectLowParams.height = (int) (density * 6 + pageEffectLowParams.height);
					} else {
						pageEffectParams.width = (int) (22 * density + pageEffectParams.width);
						pageEffectParams.height = (int) (9 * density + pageEffectParams.height);
						pageEffectLayout.setLayoutParams(pageEffectParams);
						
						pageEffectLowParams.width = (int) (18 * density + pageEffectLowParams.width);
						pageEffectLowParams.height = (int) (density * 7 + pageEffectLowParams.height);
					}
				}
				// Only the hard-cover, non-pageType-1 branch resizes the lower effect layer.
				pageEffectLowLayout.setLayoutParams(pageEffectLowParams);
			} else {
				pageEffectParams.width = (int) (15.5 * density + pageEffectParams.width);
		    	pageEffectParams.height = (int) (density * 5.5 + pageEffectParams.height);
				pageEffectLayout.setLayoutParams(pageEffectParams);
			}
    		
			View panel = pageRoot.findViewById(R.id.captured_layout_parent);
    		
			float borderWidth = 0*this.scale;
    		float width = (this.availableWidth - borderWidth);
			// calcWidth and calcHeight come from DownloadAndMeasure. A non-positive calcWidth
			// skips the whole panel setup and ends in the retry.
			float calcWidth = DownloadAndMeasure.lessScaledDifference(this.pageWidth, this.baseWidth, this.scale, width);
			float height = (this.availableHeight - borderWidth);
			float calcHeight = DownloadAndMeasure.lessScaledDifference(this.pageHeight, this.baseHeight, this.scale, height);
			if(calcWidth > 0) {
				// Only the first usable measurement is kept. Later refreshes decode backgrounds
				// and icons against this same size.
				if (this.initialWidth == 0) {
					this.initialWidth = calcWidth;
					this.initialHeight = calcHeight;
				}
	            LinearLayout.LayoutParams panelParams = (LinearLayout.LayoutParams)panel.getLayoutParams();
	            float panelRatio = this.pageData.getPageHeight()/this.pageData.getPageWidth();
	            float calcRatio = calcHeight/calcWidth;
	            // Second aspect fit, this time of the captured panel inside calcWidth by
	            // calcHeight. It uses the same comparison as the container fit above.
	            if(calcRatio >= panelRatio) {
					panelParams.width = (int)calcWidth;
					panelParams.height = (int)(calcWidth * panelRatio);
				} else {
					panelParams.height = (int)calcHeight;
					panelParams.width = (int)(calcHeight / panelRatio);
				}
	            
	            panel.invalidate();
				panel.requestLayout();
				
				panel.setLayoutParams(panelParams);
	            
	            // The bitmaps are created after the panel params are computed so they match its
	            // pixel size. renderPages needs both to exist before it draws.
	            frontBitmap = Bitmap.createBitmap(panelParams.width, panelParams.height, Bitmap.Config.ARGB_8888);
	            backBitmap = Bitmap.createBitmap(panelParams.width, panelParams.height, Bitmap.Config.ARGB_8888);

	            // Render the decorative icons, background, and effects into
	            // the front and back bitmaps.
	            renderPages();
	        	
	            // Remove any previously added drag layer before adding a new one.
	            int childCount = capturedLayout.getChildCount();
	            for (int i = 0; i < childCount; i++) {
	    			if (capturedLayout.getChildAt(i).getId() == R.id.drag_layer) {
	    				capturedLayout.removeViewAt(i);
	    			}
	    		}

	        	// A page with 1 to 12 image frames gets the matching layout. Any other count,
	        	// including 0, skips inflation and the cell setup, but the text view wiring below
	        	// still runs.
	        	int imgCount = pageData.imageFrames.size();
	        	int galrilioLayoutId;
	        	switch (imgCount) {
	        	case 1:
	        		galrilioLayoutId = R.layout.galrilio_1_1;
	        		break;
	        	case 2:
	        		galrilioLayoutId = R.layout.galrilio_2_1;
	        		break;
	        	case 3:
	        		galrilioLayoutId = R.layout.galrilio_3_1;
	        		break;
	        	case 4:
	        		galrilioLayoutId = R.layout.galrilio_4_1;
	        		break;
	        	case 5:
	        		galrilioLayoutId = R.layout.galrilio_5_1;
	        		break;
	        	case 6:
	        		galrilioLayoutId = R.layout.galrilio_6_1;
	        		break;
	        	case 7:
	        		galrilioLayoutId = R.layout.galrilio_7_1;
	        		break;
	        	case 8:
	        		galrilioLayoutId = R.layout.galrilio_8_1;
	        		break;
	        	case 9:
	        		galrilioLayoutId = R.layout.galrilio_9_1;
	        		break;
	        	case 10:
	        		galrilioLayoutId = R.layout.galrilio_10_1;
	        		break;
	        	case 11:
	        		galrilioLayoutId = R.layout.galrilio_11_1;
	        		break;
	        	case 12:
	        		galrilioLayoutId = R.layout.galrilio_12_1;
	        		break;
	        	default:
	        		galrilioLayoutId = -999;
	        		break;
	        	}
	    		if(galrilioLayoutId != -999) {
	    			// With a root and no attach flag, inflate attaches the layout to
	    			// capturedLayout and returns capturedLayout itself. The lookups below
	    			// therefore search the whole captured layout.
	    			View galrilioLayout = LayoutInflater.from(context).inflate(galrilioLayoutId, capturedLayout);
	    			galrilioLayout.setVisibility(View.VISIBLE);
	    			
	        		for (int j = 0; j < imgCount; j++) {
						View imgLeftView = galrilioLayout.findViewById(imgLeftIds[j]);
						View imgRightView = galrilioLayout.findViewById(layoutRightIds[j]);
						View imgTopView = galrilioLayout.findViewById(imgTopIds[j]);
						View imgView = galrilioLayout.findViewById(imageCellIds[j]);
						
						// Weights are proportional page fractions. Example: left 100 on a page 600
						// wide, with leftOffset 0, gives 100/600 * 1200 + 1 = 201. Width 300 gives
						// 600. Vertical weights use a scale of 1800 instead of 1200.
						setWeight(imgLeftView, (pageData.imageFrames.get(j).left + leftOffset) / pageData.getPageWidth() * 1200f + 1);
						setWeight(imgRightView, pageData.imageFrames.get(j).width / pageData.getPageWidth() * 1200f);
						setWeight(imgTopView, (pageData.imageFrames.get(j).top + topOffset) / pageData.getPageHeight() * 1800f);
						setWeight(imgView, pageData.imageFrames.get(j).height / pageData.getPageHeight() * 1800f);
					}
	    		
	    			// Attach the drag controller; create one if it does not exist yet.
					if (dragController == null) {
		    			dragController = new GalriLioDragController(context);
		            }

					dragLayer = pageRoot.findViewById(R.id.drag_layer);
	    	        dragLayer.setDragController(dragController);
	    	        dragLayer.setPager(viewPager);
	    	        dragController.dragLayer = dragLayer;
	    			
		            // Set up the image cell of each image frame.
		            imgCount = pageData.imageFrames.size();
		            
					// Binds each inflated cell to its frame's photo, or to a grey placeholder when
					// there is none.
					for (int i = 0; i < imgCount; i++) {
						FrameLayout imageFrame = pageRoot.findViewById(imageCellIds[i]);
						GalriLioImageCell imageCell = (GalriLioImageCell)imageFrame.getChildAt(0);
						
						imageCell.setDragController(dragController);
						imageCell.setViewPager(viewPager);
						
						// Pads pageData.images with nulls so that index i is always valid. This
						// changes the shared page data, not only the view.
						if(i >= pageData.images.size()) {
							pageData.images.add(null);
						}
						if (pageData.images.get(i) != null) {
							
							PageImage img = pageData.images.get(i);
							PageLayout.ImageFrame frame = pageData.imageFrames.get(i);

							// The cell border is 3dp, and tagIndex gets half of it in pixels.
							// Example: at density 2, the border is 6 and tagIndex is 3.
							imageCell.borderWidth = PageRenderer.dpToPx(imageCell.context, 3f);
							imageCell.tagIndex = (int) (imageCell.borderWidth/2f);
							imageCell.pageImage = img;
							int photoType = img.type2;
							imageCell.sourceBitmap = AppUtils.loadBitmapRotated(img.name, 512, photoType);
							imageCell.setImageBitmap(imageCell.sourceBitmap);
							imageCell.galriLioFragment = this;

							// Cache source image dimensions.
							imageCell.maskWidth = imageCell.sourceBitmap.getWidth();
							imageCell.maskHeight = imageCell.sourceBitmap.getHeight();

							imageCell.pageInfo = frame;
							imageCell.initPaints();

							String paperSizeName = pageData.pageType == 1 ? PageRenderer.getPaperSizeName2(bookInfo.version) : "10x10";
							float pageWidth = pageData.getFrameWidth()/2;
				        	float pageHeight = pageData.getFrameHeight();

				       		// PageRenderer computes the pixel size the frame needs at the given
				       		// value of 150. A photo smaller than either result shows the guide
				       		// button, which is the frame's third child; otherwise that child is
				       		// hidden.
				       		int reqwidth = PageRenderer.computeScaledWidth(150, pageWidth, pageHeight, paperSizeName, pageData.imageFrames.get(i).width, PageRenderer.getPaperSizeName2(bookInfo.version));

				       		pageWidth = pageData.getFrameWidth()/2;
				        	pageHeight = pageData.getFrameHeight();
					        int reqheight = PageRenderer.computeScaledHeight(150, pageWidth, pageHeight, paperSizeName, pageData.imageFrames.get(i).height, PageRenderer.getPaperSizeName2(bookInfo.version));
					        
					        int imgWidth = pageData.images.get(i).imageWidth;
					        int imgHeight = pageData.images.get(i).imageHeight;
		        			if(imgWidth < reqwidth || imgHeight < reqheight) {
			        			RelativeLayout photoLargeGuideBtn = (RelativeLayout)imageFrame.getChildAt(2);
			        			photoLargeGuideBtn.setVisibility(View.VISIBLE);
							} else {
								RelativeLayout photoLargeGuideBtn = (RelativeLayout)imageFrame.getChildAt(2);
			        			photoLargeGuideBtn.setVisibility(View.GONE);
							}
		        			
						} else {
							// A frame without a photo gets the blank drawable, centred on a grey
							// background, with plainMode set.
							Resources resources = context.getResources();
							Drawable blankDrawable = resources.getDrawable(R.drawable.blank1);
							imageCell.setBackgroundColor(0xFFb5b5b5);
							imageCell.setScaleType(ImageView.ScaleType.FIT_CENTER);
							imageCell.setImageDrawable(blankDrawable);
							imageCell.plainMode = true;
						}
						
						// Move the selection to the re-created cell at the same index.
						if (selectedImage != null && (Integer) selectedImage.getTag() == i) {
							selectedImage.selectedState = 0;
							selectedImage = imageCell;
						}
						
						imageCell.setTag(Integer.valueOf(i));
						// Each cell gets a new click listener bound to this fragment. Its tag is
						// the frame index used by the selection match above.
						imageCell.setOnClickListener(new ImageCellClickListener(this));
					}
				}
				multitouchView.viewPager = viewPager;
				multitouchView.galriLioLayer = this;
				
				// Restores the selection state that was saved before the rebuild, then clears the
				// saved value so it applies only once.
				if (selectedImage != null) {
					selectedImage.selectedState = pendingSelection;
					pendingSelection = 0;
				}
				return;
			}
    	}
    	refreshHandler.sendEmptyMessageDelayed(0,100);
    }
    
    /**
     * The view must sit in a LinearLayout, or the cast fails. Sibling weights share the parent's
     * space, so only their ratios matter.
     */
    public final void setWeight(View view, float weight) {
    	LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
    	params.weight = weight;
    	view.setLayoutParams(params);
    }
    
    /**
     * Recomputed on every refreshLayout from dp values and the page type.
     */
    public int leftMargin = 0;
	public int topMargin = 0;
	public int rightMargin = 0;
	public int bottomMargin = 0;
	/**
	 * Pixels per page unit, set by the aspect fit in refreshLayout. moveTextBox divides screen
	 * deltas by it, and renderPages multiplies page coordinates by it.
	 */
	public float scale = 1.0f;
	public float availableWidth = 0.0f;
	public float availableHeight = 0.0f;
	/**
	 * selectedImage is the image cell currently selected. selectedIndex is the selected text frame
	 * index, or -1 when no text is selected.
	 */
	public GalriLioImageCell selectedImage = null;
	public int selectedIndex = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only inflates the page and caches its views here. The first layout is deferred by 100 ms
		// through refreshHandler, and refreshLayout keeps retrying until totalContainer has a
		// size.
		pageRoot = (RelativeLayout) inflater.inflate(R.layout.galrilio_edit_page, container, false);
		RelativeLayout lyBg = pageRoot.findViewById(R.id.ly_bg);
		bgImage = pageRoot.findViewById(R.id.imvBg);
		pageEffectImage = pageRoot.findViewById(R.id.imvPageEffect);
		pageEffectLowImage = pageRoot.findViewById(R.id.imvPageEffect_low);
		pageEffectLowLayout = pageRoot.findViewById(R.id.lyPageEffect_low);
		capturedLayout = pageRoot.findViewById(R.id.captured_layout);

		containerLayout = pageRoot.findViewById(R.id.lyContainer);
		pageEffectLayout = pageRoot.findViewById(R.id.lyPageEffect);
		
		iconImage = pageRoot.findViewById(R.id.imvIcon);
		iconLowImage = pageRoot.findViewById(R.id.imvIcon_low);
		capturedLayoutBase = pageRoot.findViewById(R.id.captured_layout_base);
		
		borderContainer = pageRoot.findViewById(R.id.borderContainer);
		resizeBorderImage = pageRoot.findViewById(R.id.imvResizeBorder);
		multitouchView = pageRoot.findViewById(R.id.viewMultitouch);
		
		totalContainer = pageRoot.findViewById(R.id.lyTotalContainer);
		
		textControlBar = pageRoot.findViewById(R.id.lyTextControlBar);
		RelativeLayout btnTextEdit = pageRoot.findViewById(R.id.btnTextEdit);
		btnTextEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Editing needs a selected text frame. hideTextControls resets selectedIndex to
				// -1, which disables the button until selectText runs again.
				if (selectedIndex != -1) {
					showTextHelpThenEdit(selectedIndex);
				}
			}
		});
		
		RelativeLayout btnTextDel = pageRoot.findViewById(R.id.btnTextDel);
		btnTextDel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Deletion is refused on pageType 1 and for an index beyond the text frames. The
				// frame is removed only when the confirmation dialog reports confirmed, and the
				// page is then rebuilt.
				if (pageData.pageType != 1 && selectedIndex != -1 && pageData.textFrames.size() > selectedIndex) {
					Dialog dialog = new LabeledConfirmDialog(context, "글상자를 삭제하시겠습니까?", "삭제", "취소");
					dialog.show();
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						public void onDismiss(DialogInterface dialogInterface) {
							if (((LabeledConfirmDialog)dialogInterface).confirmed) {
								pageData.textFrames.remove(selectedIndex);
								refreshLayout();
							}
						}
					});
				}
			}
		});
		
		refreshHandler.sendEmptyMessageDelayed(0, 100);
		
		rootView = pageRoot;
		return rootView;
	}

	@Override
	public void onDestroyView() {
		
		// Releases the bitmaps. Zeroing availableWidth makes the next refreshLayout recompute the
		// size before it lays anything out.
		recycleBitmaps();

		availableWidth = 0f;
		availableHeight = 0f;
		
		super.onDestroyView();
	}

	/**
	 * Casts without checking the type, so the drawable must be a BitmapDrawable. The bitmap stays
	 * referenced by the drawable after it is recycled.
	 */
	public static void recycleDrawable(Drawable drawable) {
		Bitmap cachedBitmap = ((BitmapDrawable) drawable).getBitmap();
	    if (cachedBitmap != null) {
	    	cachedBitmap.recycle();
	    }
	}
	
	/**
	 * Drawables that are not BitmapDrawable are left alone.
	 */
	public static void recycleImageBitmap(ImageView imageView) {
		Drawable drawable = imageView.getDrawable();
		if (drawable instanceof BitmapDrawable) {
			Bitmap b = ((BitmapDrawable) drawable).getBitmap();
			if (b != null) {
				b.recycle();
			}
		}
	}
	
	/**
	 * Passes the frame's text, font, size, width, alignment and colour as extras. Alignment maps
	 * CENTER to 0, LEFT to 1 and anything else to 2. Colour is packed from the RGB fields. The
	 * result returns to the hosting activity under request code 21.
	 */
	public void openTextEditor(int i) {
		Intent intent = new Intent(context, InputTextLandActivity.class);
		// The book_textbox_seneca frame is flagged as a title and does not allow the enter key;
		// every other frame allows it.
		if (pageData.textFrames.get(i).frameId.equals("book_textbox_seneca")) {
			intent.putExtra("isTitle", true);
			intent.putExtra("enter", false);
		} else {
			intent.putExtra("enter", true);
		}
		intent.putExtra("isWidth", true);
		intent.putExtra("width", pageData.textFrames.get(i).width);
		
		intent.putExtra("idx", i);
		intent.putExtra("strText", pageData.textFrames.get(i).text);
		intent.putExtra("strFont", pageData.textFrames.get(i).fontFamily);
		intent.putExtra("fontSize", pageData.textFrames.get(i).fontSize);
		if (pageData.textFrames.get(i).textAlign == Paint.Align.CENTER) {
			intent.putExtra("textAlign", 0);
		} else if (pageData.textFrames.get(i).textAlign == Paint.Align.LEFT) {
			intent.putExtra("textAlign", 1);
		} else {
			intent.putExtra("textAlign", 2);
		}
		intent.putExtra("fontColor", Color.rgb(pageData.textFrames.get(i).colorRed, pageData.textFrames.get(i).colorGreen, pageData.textFrames.get(i).colorBlue));
		getActivity().startActivityForResult(intent, 21);
	}
	
	public void hideTextControls() {
		// Cleared before the bar is hidden. Without a selection index, the edit and delete buttons
		// do nothing.
		selectedIndex = -1;
		textControlBar.setVisibility(View.GONE);
	}
	
	/**
	 * Picks a shadow image name from pageType, cover type code and support type, then decodes it
	 * at half of the initial size. Example: hard cover, pageType not 1, unsupported type, size
	 * name 8x8 gives "hard_page_8x8.png".
	 */
	public Bitmap loadIconBitmap() {
		// pageType 1 special covers have no effect image, and null leaves pageEffectImage empty.
		if (pageData.pageType == 1 && PageRenderer.isSpecialCover(pageData.productType)) {
			return null;
		}
		String iconFile;
		int col = pageData.pageType;
		boolean isHardCover = PageRenderer.getCoverTypeCode(pageData.productType).equals("H");
		
		if(col == 1) {
			if(isHardCover) {
				iconFile = "hard_cover_"+PageRenderer.getPaperSizeName2(pageData.productType)+".png";
			} else if(PageRenderer.getCoverTypeCode(pageData.productType).equals("S")) {
				iconFile = "soft_cover_"+PageRenderer.getPaperSizeName2(pageData.productType)+".png";
			} else {
				if (PageRenderer.isSupportedType(pageData.productType)) {
					iconFile = "leather_cover_icon_"+pageData.colorName+"_10x10.png";
				} else {
					iconFile = "leather_cover_icon_"+pageData.colorName+"_"+PageRenderer.getPaperSizeName2(pageData.productType)+".png";
				}
			}
		} else {
			if(isHardCover) {
				if (PageRenderer.isSupportedType(pageData.productType)) {
					iconFile = "hard_page_10x10.png";
				} else {
					iconFile = "hard_page_"+PageRenderer.getPaperSizeName2(pageData.productType)+".png";
				}
			} else {
				if(PageRenderer.getCoverTypeCode(pageData.productType).equals("S")) {
					if (PageRenderer.isSupportedType(pageData.productType)) {
						iconFile = "soft_page_10x10.png";
					} else {
						iconFile = "soft_page_"+PageRenderer.getPaperSizeName2(pageData.productType)+".png";
					}
				} else {
					if (PageRenderer.isSupportedType(pageData.productType)) {
						iconFile = "leather_page_"+PageRenderer.expandColorCode(pageData.colorName)+"_10x10.png";
					} else {
						iconFile = "leather_page_"+PageRenderer.expandColorCode(pageData.colorName)+"_"+PageRenderer.getPaperSizeName2(pageData.productType)+".png";
					}
					// For special covers this overrides the leather page name with a file numbered
					// by bookInfo.pageNumber. parseInt throws if that string is not numeric.
					if (PageRenderer.isSpecialCover(pageData.productType) && pageData.pageType != 1) {
						iconFile = "page_"+PageRenderer.getPaperSizeName2(pageData.productType)+"_"+Integer.parseInt(bookInfo.pageNumber)+".png";
		    		}
				}
			}
		}
		
		try {
			// Decode failures are only printed. The field, already nulled by recycleBitmaps, is
			// then returned as it stands.
			iconBitmap = PageRenderer.decodeSampledBitmap(StoragePaths.galrilioV2ShadowPath+iconFile, (int)initialWidth / 2, (int)initialHeight / 2);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return iconBitmap;
	}
	
	/**
	 * Only hard covers off pageType 1 get a result. The background of page 0 is drawn at half the
	 * initial size and flipped horizontally about the bitmap's centre. Example: initialWidth 800
	 * gives a 400-wide bitmap with its pivot at x 200.
	 */
	public Bitmap buildMirroredBitmap() {
		if(pageData.pageType != 1 && PageRenderer.getCoverTypeCode(pageData.productType).equals("H")) {
			Bitmap mirroredBitmap = Bitmap.createBitmap((int)initialWidth / 2, (int)initialHeight / 2, Bitmap.Config.ARGB_8888);
			Canvas mirroredCanvas = new Canvas(mirroredBitmap);
			
			String bgImage = GalriLioEditActivity.pages.get(0).getBackgroundFile();
			Bitmap bitmap = PageRenderer.decodeSampledBitmap(StoragePaths.galrilioV2BackgroundPath+bgImage, (int)initialWidth / 2, (int)initialHeight / 2);
			
			Bitmap pageBitmap = Bitmap.createBitmap((int)initialWidth / 2, (int)initialHeight / 2, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(pageBitmap);
			
			Drawable d = new BitmapDrawable(bitmap);
			d.setBounds(0, 0, (int)initialWidth / 2, (int)initialHeight / 2);
			d.draw(canvas);
			
			Matrix matrix = new Matrix();
			matrix.preScale(-1, 1, initialWidth / 4, initialHeight / 4);
			mirroredCanvas.drawBitmap(pageBitmap, matrix, null);
			
			return mirroredBitmap;
		} else {
			return null;
		}
	}

	/**
	 * Shows the text-writing help once if it is enabled, then opens the text editor.
	 */
	public void showTextHelpThenEdit(final int position) {
		// Requires context to be the GalriLioEditActivity. The guide dialog appears only while the
		// activity flag is on and the stored HELP_WRITETEXT1 preference is true, which is its
		// default.
		GalriLioEditActivity activity = (GalriLioEditActivity)context;
		if (activity.showTextHelp && context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).getBoolean("HELP_WRITETEXT1", true)) {
			InputTextGuideDialog inputTextGuideDialog = new InputTextGuideDialog(context);
			inputTextGuideDialog.position = position;
			inputTextGuideDialog.show();
			inputTextGuideDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Both paths do the same three things: they begin a fake drag on the pager,
					// clear the activity's help flag and open the editor. In the dialog path this
					// happens on dismiss, using the position stored in the dialog.
					viewPager.beginFakeDrag();
					((GalriLioEditActivity)context).showTextHelp = false;
					openTextEditor(((InputTextGuideDialog)dialog).position);
				}
			});
		} else {
			viewPager.beginFakeDrag();
			((GalriLioEditActivity)context).showTextHelp = false;
			openTextEditor(position);
		}
	}

	/**
	 * Return true if the text frame at index has no text, and handle the one-shot help popup if not yet shown.
	 */
	public boolean handleEmptyText(int index) {
		// A null or zero-length text counts as empty. Only the first empty frame seen while
		// helpPending is set opens the editor; later ones just return true.
		if (pageData.textFrames.get(index).text == null || pageData.textFrames.get(index).text.length() < 1) {
			Log.w("isEmptyText", index+"");
			if (helpPending) {
				helpPending = false;
				showTextHelpThenEdit(index);
			}
			return true;
		}
		return false;
	}

	/**
	 * Moves a text frame by the given screen delta and keeps it inside its half of the spread.
	 */
	public void moveTextBox(float deltaX, float deltaY, int position) {
		// This local initialWidth hides the field and holds half the page width, that is one side
		// of the spread. Screen deltas are divided by scale to become page units.
		PageLayout.TextFrame textFrame = pageData.textFrames.get(position);
		float initialWidth = pageData.getPageWidth() / 2.0f; 
		float initialHeight = pageData.getPageHeight();
		
		// Type-6, locked and spine title frames cannot be moved.
		if (textFrame.frameType == 6 
			|| textFrame.locked
			|| textFrame.frameId.equals("book_textbox_seneca")
		) {
            refreshLayout();

			return;
		}
		
		// The frame is moved first and then clamped. Which half it belongs to is judged by its
		// centre: left plus half its width.
		float movedLeft = textFrame.left + deltaX / scale;
		textFrame.left = movedLeft;
		float movedTop = textFrame.top + deltaY / scale;
		textFrame.top = movedTop;
		
		float width = textFrame.width;
		float height = textFrame.height;
		
		if ((width / 2.0f) + movedLeft < initialWidth) {
			// Left-half bounds: left is at least 10% of the half width, and top at least 9% of the
			// page height. Example: half width 300 and height 600 give a minimum left of 30 and a
			// minimum top of 54.
			if (movedLeft < initialWidth * 0.1) {
				textFrame.left = 0.1f * initialWidth;
			}
			if (movedTop < 0.09f * initialHeight) {
				textFrame.top = 0.09f * initialHeight;
			}
			if (textFrame.left + width > initialWidth) {
				textFrame.left = com.google.firebase.LayoutHelpers.keepInside(textFrame.left, width, initialWidth, textFrame.left);
			}
			// Pulls the frame up so its bottom sits 9% above the page bottom. Example: height 600,
			// frame height 100 and top 500 give a top of 600 - 54 - 100 = 446.
			if (textFrame.top + height + 0.09f * initialHeight > initialHeight) {
				textFrame.top = textFrame.top - (height + textFrame.top - initialHeight + 0.09f * initialHeight);
			}
		} else {
			// Right-half bounds: left is at least the half width, and the right edge stays 10% of
			// the half width inside the page. Example: half width 300, width 100, left 560 gives
			// 560 - (660 - 600 + 30) = 470.
			if (movedLeft < initialWidth) {
				textFrame.left = initialWidth;
			}
			if (movedTop < 0.09f * initialHeight) {
				textFrame.top = 0.09f * initialHeight;
			}
			
			if (textFrame.left + width + (0.1f * initialWidth) > 2.0f * initialWidth) {
				textFrame.left = textFrame.left - (textFrame.left + width - 2.0f * initialWidth + 0.1f * initialWidth);
			}
			if (textFrame.top + height + 0.09f * initialHeight > initialHeight) {
				textFrame.top = textFrame.top - (height + textFrame.top - initialHeight + 0.09f * initialHeight);
			}
		}
		
		int pageKind = pageData.pageType;
		// pageType 2 keeps the frame at least 51 units right of the centre. pageType 3 keeps its
		// right edge at least 51 units left of the centre.
		if (pageKind == 2 && textFrame.left < initialWidth + 51.0f) {
			textFrame.left = initialWidth + 51.0f;
		}
		if (pageKind == 3 && textFrame.left + width + 51.0f > initialWidth) {
			textFrame.left = textFrame.left - (width + textFrame.left + 51.0f - initialWidth);
		}
		// The selection is dropped and the page rebuilt, so the frame is redrawn at its clamped
		// position.
		hideTextControls();
		
		refreshLayout();
	}
	
	/**
	 * Frees every bitmap this fragment owns and clears the views that show them. It needs the
	 * views cached in onCreateView. It runs at the start of each refreshLayout, in onDestroyView
	 * and after an OutOfMemoryError in renderPages.
	 */
	public void recycleBitmaps() {
		Backgrounds.clear(bgImage);
		recycleImageBitmap(bgImage);
		
		if(bgDrawable != null) {
			if(((BitmapDrawable)bgDrawable).getBitmap() != null) {
				((BitmapDrawable)bgDrawable).getBitmap().recycle();
			}
			bgDrawable.setCallback(null);
			if(bgBitmap != null) {
				bgBitmap.recycle();
				bgBitmap = null;
			}
		}
		bgImage.setImageBitmap(null);
		
		Backgrounds.clear(pageEffectImage);
		recycleImageBitmap(pageEffectImage);
		pageEffectImage.setImageBitmap(null);
		
		if(iconBitmap != null) {
			iconBitmap.recycle();
		}
		iconBitmap = null;
		
		if(mirroredBitmap != null) {
			mirroredBitmap.recycle();
		}
		mirroredBitmap = null;
		
		Backgrounds.clear(iconImage);
		recycleImageBitmap(iconImage);
		iconImage.setImageBitmap(null);
		
		if(frontBitmap != null) {
			frontBitmap.recycle();
		}
		frontBitmap = null;
		
		Backgrounds.clear(iconLowImage);
		recycleImageBitmap(iconLowImage);
		iconLowImage.setImageBitmap(null);
		
		if(backBitmap != null) {
			backBitmap.recycle();
		}
		backBitmap = null;
		
		
		Backgrounds.clear(resizeBorderImage);
		recycleImageBitmap(resizeBorderImage);
		resizeBorderImage.setImageBitmap(null);
		
		if(resizeBorderBitmap != null) {
			resizeBorderBitmap.recycle();
		}
		resizeBorderBitmap = null;
		
		// Counts the cells of the page that is still current, before refreshLayout replaces
		// pageData. Each cell's source bitmap is recycled and its image cleared.
		int imgCount = 0;
		if(pageData != null && pageData.imageFrames != null) {
			imgCount = pageData.imageFrames.size();
		}
		for (int j = 0; j < imgCount; j++) {
			FrameLayout imageFrame = pageRoot.findViewById(imageCellIds[j]);
			if (imageFrame != null) {
				GalriLioImageCell imageCell = (GalriLioImageCell)imageFrame.getChildAt(0);
				Bitmap sourceBitmap = imageCell.sourceBitmap;
				if (sourceBitmap != null) {
					sourceBitmap.recycle();
				}
				imageCell.setImageBitmap(null);
			}
		}
		
		// Requests a collection after the mass recycle. Both calls ask the same runtime.
		System.gc();
		Runtime.getRuntime().gc();
	}
	
	public void selectText(int i) {
		// Selecting text cancels any image selection: the cell's second child and the resize
		// outline are hidden and its state reset to 0.
		selectedIndex = i;
		PageLayout.TextFrame frame = pageData.textFrames.get(i);
		pageData.getPageWidth();
		pageData.getPageHeight();
		if (selectedImage != null) {
			FrameLayout frameLayout = (FrameLayout)selectedImage.getParent();
			frameLayout.getChildAt(1).setVisibility(View.GONE);
			selectedImage.selectedState = 0;
			selectedImage = null;
			resizeBorderImage.setVisibility(View.GONE);
		}
		textControlBar.setVisibility(View.VISIBLE);
	}
	
    /**
     * Fills the page in drawing order. The background goes to bgImage. The back bitmap receives
     * icon frames, then low overlays, then low frame icons. The effect images are set next. The
     * front bitmap receives high overlays, high frame icons and fixed text. Editable text becomes
     * stickers. Needs scale, offsets and both bitmaps prepared by refreshLayout.
     */
    public void renderPages() {
    	// Load the background bitmap at the layout's target size.
		try {
    		String bgFile = pageData.getBackgroundFile();
    		// Leather covers on pageType 1 load from the shadow folder, and special covers also
    		// use a book-specific name. Every other page loads from the background folder.
    		if(pageData.pageType == 1 && PageRenderer.getCoverTypeCode(pageData.productType).equals("L")) {
        		if(PageRenderer.isSpecialCover(bookInfo.version)) {
        			bgFile = "leather_cover_"+PageRenderer.getPaperSizeName2(bookInfo.version)+"_"+bookInfo.bookId+".jpg";
        			bgBitmap = PageRenderer.decodeSampledBitmap(StoragePaths.galrilioV2ShadowPath+bgFile, (int)initialWidth / 2, (int)initialHeight / 2);
        		} else {
        			bgBitmap = PageRenderer.decodeSampledBitmap(StoragePaths.galrilioV2ShadowPath+bgFile, (int)initialWidth / 2, (int)initialHeight / 2);
        		}
			} else {
				bgBitmap = PageRenderer.decodeSampledBitmap(StoragePaths.galrilioV2BackgroundPath+bgFile, (int)initialWidth / 2, (int)initialHeight / 2);
			}
			
			bgDrawable = new BitmapDrawable(bgBitmap);
			// Bounds are set at full initial size although decoding asks for half, so the drawable
			// is stretched when drawn.
			bgDrawable.setBounds(0, 0, (int)initialWidth, (int)initialHeight);
			bgImage.setImageDrawable(bgDrawable);
        } catch (Exception e) {
        	
        }
		
		Canvas canvas = new Canvas(backBitmap);
		for (PageLayout.IconFrame icon : pageData.iconFrames) {
			try {
				// For special covers on pageType 1, icon geometry is rewritten in pageData before
				// drawing. Missing source sizes are filled from the icon's height and width, in
				// that order.
				if (PageRenderer.isSpecialCover(bookInfo.version) && pageData.pageType == 1) {
					try {
						
						if (bookInfo.sourceHeight == null || bookInfo.sourceWidth == null || bookInfo.sourceHeight.equals("") || bookInfo.sourceWidth.equals("")) {
							bookInfo.sourceWidth = String.format("%f", Float.valueOf(icon.height));
		    				bookInfo.sourceHeight = String.format("%f", Float.valueOf(icon.width));
						}
						
	    				// Layout mode 2 pins the icon to the page's bottom-right corner. The other
	    				// mode places it horizontally through SpanMath, sets its height from the
	    				// source size ratio and centres it vertically.
	    				if(bookInfo.layoutMode == 2) {
							icon.left = pageData.getPageWidth() - icon.width;
							icon.top = pageData.getPageHeight() - icon.height;
						} else {
							float halfPageWidth = pageData.getPageWidth() / 2f;
		    				icon.left = androidx.activity.result.SpanMath.offset(pageData.getPageWidth() / 2f, icon.width, 2.0f, halfPageWidth);
							
							icon.height = icon.width / Float.parseFloat(bookInfo.sourceHeight)*Float.parseFloat(bookInfo.sourceWidth);
							icon.top = (pageData.getPageHeight()-icon.height)/2;
						}
						
					} catch (Exception e) {
						e.printStackTrace();						
					}
					
    			}
				
				// Here leftOffset and topOffset are added after scaling. The overlay and frame
				// loops below add them before scaling.
				int iconLeft = (int)(icon.left * scale + leftOffset);
				int iconTop = (int)(icon.top * scale + topOffset);
				int iconRight = (int)((icon.left + icon.width) * scale + leftOffset);
				int iconBottom = (int)((icon.top + icon.height) * scale + topOffset);

				try {
					if (PageRenderer.isSpecialCover(bookInfo.version) && pageData.pageType == 1) {
						icon.iconFile = "coverfrom_" + String.format("%d", Integer.valueOf(Integer.parseInt(bookInfo.coverNumber))) + "_" + bookInfo.coverSuffix + ".png";
					}
					
					// The decode asks for half the destination size, and the drawable is then
					// stretched to the full bounds. Example: a 200x100 area requests 100x50.
					int reqImgcellWidth = (iconRight - iconLeft) / 2;
		    		int reqImgcellHeight = (iconBottom - iconTop) / 2;
		    		
		    		Bitmap loadedBitmap = PageRenderer.decodeSampledBitmap(StoragePaths.galrilioV2DecoPath + icon.iconFile, reqImgcellWidth, reqImgcellHeight);
		    		BitmapDrawable iconDrawable = new BitmapDrawable(loadedBitmap);
					iconDrawable.setBounds(iconLeft, iconTop, iconRight, iconBottom);
					iconDrawable.draw(canvas);
					// Drawing copied the pixels into backBitmap, so the decoded icon can be freed
					// at once.
					if (loadedBitmap != null) {
						loadedBitmap.recycle();
					}
					
					recycleDrawable(iconDrawable);
					if(iconDrawable.getBitmap() != null) {
						iconDrawable.getBitmap().recycle();
						iconDrawable.setCallback(null);
					}
				} catch (OutOfMemoryError ex) {
        			recycleBitmaps();
        			ex.printStackTrace();
        		}
			} catch (Exception e) {
        		Logger.logError(new StringBuilder("s_"), icon.iconFile, "Load icon error", e);
        	}
    	}	
		
		BitmapDrawable overlayLowDrawable = null;
		for (PageLayout.IconFrame icon : pageData.overlayIcons) {
			try {
				// Only icons whose iconId marks the low layer are drawn onto the back bitmap here.
				// The high ones are drawn later onto the front bitmap.
				if(icon.iconId.equals("deco_low") || icon.iconId.equals("layout_deco_low")) {
					int iconLeft = (int)((icon.left+leftOffset) * scale);
					int iconTop = (int)((icon.top+topOffset) * scale);
					int iconRight = (int)((icon.left+icon.width+leftOffset) * scale);
					int iconBottom = (int)((icon.top+icon.height+topOffset) * scale);
	
					Bitmap loadedBitmap = null;
					
	        		try {
	        			// The decode request matches the destination size in pixels, unlike the
	        			// half-size request used for icon frames.
	        			loadedBitmap = PageRenderer.decodeSampledBitmap(StoragePaths.galrilioV2DecoPath + icon.iconFile, (iconRight - iconLeft), (iconBottom - iconTop));
	        			overlayLowDrawable = new BitmapDrawable(loadedBitmap);
	        		} catch(OutOfMemoryError e) {
	        			e.printStackTrace();
	        		}
	        		
	        		overlayLowDrawable.setBounds(iconLeft, iconTop, iconRight, iconBottom);
	        		overlayLowDrawable.draw(canvas);
	        		if(overlayLowDrawable.getBitmap() != null) overlayLowDrawable.getBitmap().recycle();
					if(loadedBitmap != null) loadedBitmap.recycle();
				}
        	} catch (Exception e) {
        		Logger.logError(new StringBuilder("s_"), icon.iconFile, "Load icon error", e);
        	}
    	}	
		
		BitmapDrawable frameLowDrawable = null;
		for (PageLayout.IconFrame icon : pageData.frameIcons) {
			try {
				if(icon.iconId.equals("layout_deco_low") || icon.iconId.equals("deco_low")) {
					int iconLeft = (int)((icon.left+leftOffset) * scale);
					int iconTop = (int)((icon.top+topOffset) * scale);
					int iconRight = (int)((icon.left+icon.width+leftOffset) * scale);
					int iconBottom = (int)((icon.top+icon.height+topOffset) * scale);
					
					Bitmap loadedBitmap = null;
					
	        		try {
	        			loadedBitmap = PageRenderer.decodeSampledBitmap(StoragePaths.galrilioV2DecoPath + icon.iconFile, (iconRight - iconLeft), (iconBottom - iconTop));
	        			frameLowDrawable = new BitmapDrawable(loadedBitmap);
	        		} catch(OutOfMemoryError e) {
	        			e.printStackTrace();
	        		}
	        		
	        		frameLowDrawable.setBounds(iconLeft, iconTop, iconRight, iconBottom);
	        		frameLowDrawable.draw(canvas);
	        		if(frameLowDrawable.getBitmap() != null) frameLowDrawable.getBitmap().recycle();
					if(loadedBitmap != null) loadedBitmap.recycle();
				}
        	} catch (Exception e) {
        		Logger.logError(new StringBuilder("s_"), icon.iconFile, "Load icon error", e);
        	}
    	}
		
		// The back canvas is detached once all low-layer drawing is done.
		if (canvas != null) {
			// Detaches the back bitmap from its canvas before the variable is reused for the front
			// bitmap.
			canvas.setBitmap(null);
			canvas = null;
		}
		
		// The effect image is reloaded on every render because recycleBitmaps freed the previous
		// one.
		iconBitmap = loadIconBitmap();
		if(iconBitmap != null) {
			pageEffectImage.setImageBitmap(iconBitmap);
		}
		
		// The mirrored lower effect is used only for hard covers off pageType 1. Every other page
		// hides that layer.
		if(PageRenderer.getCoverTypeCode(pageData.productType).equals("H") && pageData.pageType != 1) {
			pageEffectLowImage.setVisibility(View.VISIBLE);
			mirroredBitmap = buildMirroredBitmap();
			if(mirroredBitmap != null) {
				pageEffectLowImage.setImageBitmap(mirroredBitmap);
			}
		} else {
			pageEffectLowImage.setVisibility(View.GONE);
		}
		
		canvas = new Canvas(frontBitmap);
		BitmapDrawable overlayHighDrawable = null;
		for (PageLayout.IconFrame icon : pageData.overlayIcons) {
			try {
				if(icon.iconId.equals("deco_high") || icon.iconId.equals("layout_deco_high")) {
					int iconLeft = (int)((icon.left+leftOffset) * scale);
					int iconTop = (int)((icon.top+topOffset) * scale);
					int iconRight = (int)((icon.left+icon.width+leftOffset) * scale);
					int iconBottom = (int)((icon.top+icon.height+topOffset) * scale);
	
					Bitmap loadedBitmap = null;
					
	        		try {
	        			loadedBitmap = PageRenderer.decodeSampledBitmap(StoragePaths.galrilioV2DecoPath + icon.iconFile, (iconRight - iconLeft), (iconBottom - iconTop));
	        			overlayHighDrawable = new BitmapDrawable(loadedBitmap);
	        		} catch(OutOfMemoryError e) {
	        			e.printStackTrace();
	        		}
	        		
	        		overlayHighDrawable.setBounds(iconLeft, iconTop, iconRight, iconBottom);
	        		overlayHighDrawable.draw(canvas);
					
	        		if(overlayHighDrawable.getBitmap() != null) overlayHighDrawable.getBitmap().recycle();
					if(loadedBitmap != null) loadedBitmap.recycle();
				}
        	} catch (Exception e) {
        		Logger.logError(new StringBuilder("s_"), icon.iconFile, "Load icon error", e);
        	}
    	}	
		
		BitmapDrawable frameHighDrawable = null;
		for (PageLayout.IconFrame icon : pageData.frameIcons) {
			try {
				if(icon.iconId.equals("layout_deco_high") || icon.iconId.equals("deco_high")) {
					int iconLeft = (int)((icon.left+leftOffset) * scale);
					int iconTop = (int)((icon.top+topOffset) * scale);
					int iconRight = (int)((icon.left+icon.width+leftOffset) * scale);
					int iconBottom = (int)((icon.top+icon.height+topOffset) * scale);
					
					Bitmap loadedBitmap = null;
					
	        		try {
	        			loadedBitmap = PageRenderer.decodeSampledBitmap(StoragePaths.galrilioV2DecoPath + icon.iconFile, (iconRight - iconLeft), (iconBottom - iconTop));
	        			frameHighDrawable = new BitmapDrawable(loadedBitmap);
	        		} catch(OutOfMemoryError e) {
	        			e.printStackTrace();
	        		}
	        		
	        		frameHighDrawable.setBounds(iconLeft, iconTop, iconRight, iconBottom);
	        		frameHighDrawable.draw(canvas);
	        		if(frameHighDrawable.getBitmap() != null) frameHighDrawable.getBitmap().recycle();
					if(loadedBitmap != null) loadedBitmap.recycle();
				}
        	} catch (Exception e) {
        		Logger.logError(new StringBuilder("s_"), icon.iconFile, "Load icon error", e);
        	}
    	}

		// Stickers are rebuilt from pageData.textFrames on every render. Each sticker carries its
		// frame index i, which links it back to the frame.
		multitouchView.invalidate();
		multitouchView.entities.clear();
		
		for (int i = 0; i < pageData.textFrames.size(); i++) {
			PageLayout.TextFrame textFrame = pageData.textFrames.get(i);
			float width = textFrame.width;
			float height = textFrame.height;
			float left = textFrame.left + leftOffset;
			float top = textFrame.top + topOffset;
			String strText = textFrame.text;
			int fontSize = textFrame.fontSize;
			int fontColorR = textFrame.colorRed;
			int fontColorG = textFrame.colorGreen;
			int fontColorB = textFrame.colorBlue;
			String strFont = textFrame.fontFamily;
			Paint.Align align = textFrame.textAlign;
			
			// Every frame except book_textbox_seneca is set to top vertical alignment before
			// rendering.
			if (!textFrame.frameId.equals("book_textbox_seneca")) {
				textFrame.verticalAlign = "top";
			} else {
				String paperSizeName = PageRenderer.getPaperSizeName2(pageData.productType);
            	String coverPaperSize;
            	if (PageRenderer.isSupportedType(pageData.productType)) {
            		coverPaperSize = PageRenderer.getPaperSizeName2(1);
            	} else {
            		coverPaperSize = PageRenderer.getPaperSizeName2(7);
            	}
            	
            	String[] coverNumbers = coverPaperSize.split("x");
            	String[] pageNumbers = paperSizeName.split("x");
            	float pagePaperWidth = Float.parseFloat(pageNumbers[0]);
            	float pagePaperHeight = Float.parseFloat(pageNumbers[1]);
            	float coverPaperWidth = Float.parseFloat(coverNumbers[0]);
            	float coverPaperHeight = Float.parseFloat(coverNumbers[1]);
			}
			
			int frameType = textFrame.frameType;
			// Types 5 and 6 keep their text. Type 7 keeps its text with a fixed font. Type 8 is
			// overwritten with today's formatted date. Type 11 only switches font.
			if (frameType == 5 || frameType == 6) {
				textFrame.text = strText;
			} else if (frameType == 7) {
				textFrame.text = strText;
				Log.w("PB_PageFrag", "GlobalConst.TEXT_TYPE_AUTHOR" + textFrame.text);
				strFont = "nanumgothic";
			} else if (frameType == 8) {
				strText = PageRenderer.formatDate(new Date());
				textFrame.text = strText;
				strFont = "nanumgothic";
			} else if (frameType == 11) {
				strFont = "nanumgothic";
			}

			Bitmap textBitmap;
			BitmapDrawable textDrawable;
			
			// There are three outcomes. An empty seneca frame gets a title placeholder. Non-empty
			// text, type 7, any seneca frame, or a fragment not attached to its activity gets
			// rendered text. Anything else gets a date or text placeholder.
			if (strText != null && strText.length() < 1
					&& textFrame.frameId.equals("book_textbox_seneca") && isAdded()) {
				// Empty spine title: show the title placeholder image.
				textBitmap = ((BitmapDrawable) requireActivity().getResources().getDrawable(R.drawable.txt_title2)).getBitmap();
				// Placeholders wider than the frame are shrunk to its pixel width with their
				// aspect ratio kept. Example: a 400x100 image in a 200px frame becomes 200x50.
				if (textBitmap.getWidth() > (width * scale)) {
					textBitmap = AppUtils.scaleBitmap(context, (int) (scale * width), (int) ((textBitmap.getHeight() * scale * width) / textBitmap.getWidth()), textBitmap, 0);
				}
				textDrawable = new BitmapDrawable(textBitmap);
			} else if ((strText != null && strText.length() >= 1) || frameType == 7
					|| textFrame.frameId.equals("book_textbox_seneca") || !isAdded()) {
				int color = Color.rgb(fontColorR, fontColorG, fontColorB);
				// Text is wrapped to the frame width in page units, rendered, and then scaled by
				// scale into screen pixels.
				strText = PageRenderer.wrapText(context, strText, strFont, color, fontSize, width, align);
				textBitmap = PageRenderer.createPlainTextBitmap(context, strText, strFont, color, fontSize, width, align);
				
				textBitmap = AppUtils.scaleBitmap(context, (int) (textBitmap.getWidth() * scale), (int) (textBitmap.getHeight() * scale), textBitmap, 0);
				if (!textFrame.frameId.equals("book_textbox_seneca")) {
					// A frame shorter than its rendered text grows to fit it, measured in page
					// units.
					if ((scale * height) < textBitmap.getHeight()) {
						height = textBitmap.getHeight() / scale;
					}
					if (textFrame.verticalAlign.equals("middle")) {
						top += (height - (textBitmap.getHeight() / scale)) / 2.0f;
					} else if (textFrame.verticalAlign.equals("bottom")) {
						top += height - (textBitmap.getHeight() / scale);
					}

					// Keep the frame inside its half of the spread with a 15pt margin.
					float fullWidth = pageData.getPageWidth();
					float fullHeight = pageData.getPageHeight();
					float frameLeft = textFrame.left;
					float centerX = width / 2.0f + (frameLeft + leftOffset);
					float frameTop = textFrame.top;
					float halfWidth = fullWidth / 2.0f;
					float innerHalfWidth = halfWidth - 15.0f;
					if (width > innerHalfWidth - leftOffset) {
						width = innerHalfWidth - leftOffset;
					}
					textFrame.width = width;
					float innerHeight = fullHeight - 15.0f;
					if (height > innerHeight - topOffset * 2.0f) {
						height = innerHeight - 2.0f * topOffset;
					}
					textFrame.height = height;
					float absoluteLeft = frameLeft + leftOffset;
					// Left-half frames keep their left edge at 15 or more and their right edge
					// before the inner limit. Right-half frames start at 315 or more when the full
					// width is 600.
					if (centerX < halfWidth) {
						if (absoluteLeft < leftOffset + 15.0f) {
							textFrame.left = 15.0f;
						}
						if (textFrame.left + width + leftOffset > innerHalfWidth) {
							textFrame.left = innerHalfWidth - width - leftOffset;
						}
					} else {
						float rightHalfStart = halfWidth + 15.0f;
						if (absoluteLeft < rightHalfStart) {
							textFrame.left = rightHalfStart - leftOffset;
						}
						float innerWidth = fullWidth - 15.0f;
						if (textFrame.left + width + leftOffset > innerWidth - leftOffset) {
							textFrame.left = innerWidth - width - 2.0f * leftOffset;
						}
					}
					left = textFrame.left + leftOffset;
					// The bottom is clamped, and then the top, so the top margin of 15 wins when
					// both apply.
					if (frameTop + height + topOffset > innerHeight - topOffset) {
						textFrame.top = innerHeight - height - 2.0f * topOffset;
						top = textFrame.top + topOffset;
					}
					if (textFrame.top + topOffset < topOffset + 15.0f) {
						textFrame.top = 15.0f;
						top = topOffset + 15.0f;
					}
				} else if ((scale * height) < textBitmap.getHeight()) {
					height = textBitmap.getHeight() / scale;
					if (textFrame.verticalAlign.equals("middle")) {
						top += (height - (textBitmap.getHeight() / scale)) / 2.0f;
					} else if (textFrame.verticalAlign.equals("bottom")) {
						top += height - (textBitmap.getHeight() / scale);
					}
				}

				// The seneca frame's text is rotated 90 degrees and the unrotated bitmap is freed.
				if (textFrame.frameId.equals("book_textbox_seneca")) {
					Matrix matrix = new Matrix();
					matrix.postRotate(90);

		            Bitmap rotatedBitmap = Bitmap.createBitmap(textBitmap, 0, 0, textBitmap.getWidth(), textBitmap.getHeight(), matrix, true);
		            textBitmap.recycle();
		            textBitmap = rotatedBitmap;
				}
				textDrawable = new BitmapDrawable(textBitmap);
				
				if (textFrame.frameId.equals("book_textbox_seneca")) {
					// For cover type S with one of the listed sizes, the sticker is shifted right
					// by 10% of the rotated bitmap's width. Example: a 60px-wide bitmap shifts by
					// 6px.
					float subTitleGapRatio = 0.0f;
					if (PageRenderer.getCoverTypeCode(pageData.productType).equals("S")) {
						if (PageRenderer.getPaperSizeName2(pageData.productType).equals("6x6")) {
							subTitleGapRatio = textBitmap.getWidth() * 0.1f;
						}
						if (PageRenderer.getPaperSizeName2(pageData.productType).equals("8x8")) {
							subTitleGapRatio = textBitmap.getWidth() * 0.1f;
						}
						if (PageRenderer.getPaperSizeName2(pageData.productType).equals("10x10")) {
							subTitleGapRatio = textBitmap.getWidth() * 0.1f;
						}
						if (PageRenderer.getPaperSizeName2(pageData.productType).equals("7x5")) {
							subTitleGapRatio = textBitmap.getWidth() * 0.1f;
						}
					}
					// The rotated title is centred on the frame's centre in pixels.
					multitouchView.addDrawableSticker(requireActivity(), textDrawable, false, subTitleGapRatio + ((width / 2.0f + left) * scale - textBitmap.getWidth() / 2), (height / 2.0f + top) * scale - textBitmap.getHeight() / 2, textBitmap.getWidth(), textBitmap.getHeight(), i);
				} else if (frameType != 11 && frameType != 8 && frameType != 7) {
					// Ordinary text is placed by its top-left corner. The three fixed types below
					// never become stickers.
					multitouchView.addDrawableSticker(requireActivity(), textDrawable, false, left * scale, top * scale, textBitmap.getWidth(), textBitmap.getHeight(), i);
				} else {
					// Fixed text types are drawn straight into the front bitmap.
					textDrawable.setBounds((int) (left * scale), (int) (top * scale), (int) ((left * scale) + textBitmap.getWidth()), (int) ((top * scale) + textBitmap.getHeight()));
					// Types 7, 8 and 11 are drawn directly into the front bitmap, so they cannot
					// be touched or moved.
					textDrawable.draw(canvas);
				}
				// Skips the shared centred sticker call at the end of the loop.
				continue;
			} else {
				// Empty text box: show the date or text placeholder image.
				Resources resources;
				int placeholderId;
				if (textFrame.frameType == 10) {
					resources = requireActivity().getResources();
					placeholderId = R.drawable.date;
				} else {
					resources = requireActivity().getResources();
					placeholderId = R.drawable.text;
				}
				textBitmap = ((BitmapDrawable) resources.getDrawable(placeholderId)).getBitmap();
				if (textBitmap.getWidth() > (width * scale)) {
					textBitmap = AppUtils.scaleBitmap(context, (int) (scale * width), (int) ((textBitmap.getHeight() * scale * width) / textBitmap.getWidth()), textBitmap, 0);
				}
				textDrawable = new BitmapDrawable(textBitmap);
				int pageKind = pageData.pageType;
				// Placeholders are added only on pageType 1, 2 or 3.
				if (pageKind != 1 && pageKind != 2 && pageKind != 3) {
					continue;
				}
			}
			// Centres the placeholder on the frame, with positions converted to pixels by scale.
			multitouchView.addDrawableSticker(requireActivity(), textDrawable, false, (width / 2.0f + left) * scale - textBitmap.getWidth() / 2, (height / 2.0f + top) * scale - textBitmap.getHeight() / 2, textBitmap.getWidth(), textBitmap.getHeight(), i);
		}
		
		// Only now do the views receive the finished bitmaps. Both are freed again at the next
		// refresh.
		iconImage.setImageBitmap(frontBitmap);
		iconLowImage.setImageBitmap(backBitmap);
	}

}
