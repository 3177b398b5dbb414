/*
 * Lays out and draws one editable book page from the page model held at
 * DraveLinEditActivity.pages[pageIndex]. layoutPage frees the previous pass's bitmaps, fits the
 * page into its container while keeping its aspect ratio, and derives pageScale from the fitted
 * size. It then has drawPageContents paint the background, the decoration layers and the text into
 * bitmaps and stickers, and finally inflates a 1-, 2- or 3-cell layout and loads each photo cell
 * with its picture and shape mask. Until the views have a measured size, layoutPage keeps posting
 * itself through refreshHandler every 100 ms. moveTextBox, positionBorder and rotateSelectedImage
 * change the model or the selected cell and rely on pageScale, sourceWidth and sourceHeight from
 * the last successful pass.
 */
package fenralix.app.dravelin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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

import androidx.appcompat.widget.Backgrounds;
import androidx.appcompat.widget.DownloadAndMeasure;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.Date;

import app.background.TextGuideDialog;
import logging.Logger;
import app.model.PlacedImage;
import app.dravelin.ui.RotateClickListener;
import app.dravelin.ui.RotateLeftClickListener;
import app.dravelin.ui.RotateRightClickListener;
import app.dravelin.ui.ZoomInClickListener;
import app.dravelin.ui.ZoomOutClickListener;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import fenralix.app.R;
import fenralix.app.drag.DragController;
import fenralix.app.drag.DraveLinDragLayer;
import fenralix.app.drag.DraveLinImageCell;
import fenralix.app.stick.TextEditView;

/**
 * One page of the kids-book editor; lays out the page container, background, decoration layers,
 * photo cells and text stickers from the page model at DraveLinEditActivity.pages[pageIndex].
 */
public class DraveLinPageFragment extends Fragment
{
	/**
	 * Index into DraveLinEditActivity.pages; layoutPage reads the page model from this slot on
	 * every pass.
	 */
	public int pageIndex;
	/**
	 * Book-wide settings read during layout: pageStyle picks the orientation code and effect
	 * sizes, and pageHeight and pageMargin serve as the source width and height of a cover page in
	 * "H" orientation.
	 */
	public BookDocument bookData;
	public Context context;
	public ViewPager viewPager;
	public ImageView backgroundImage;
	public Bitmap coverBitmap = null;
	public Bitmap mirrorBitmap = null;
	public ImageView iconImage;
	public ImageView iconImageLow;
	public Bitmap iconBitmap;
	public Bitmap iconBitmapLow;

	public ImageView pageEffectImage;
	public ImageView pageEffectImageLow;
	public RelativeLayout pageEffectLayout;
	public RelativeLayout pageEffectLayoutLow;

	/**
	 * Static, so it is shared by every page fragment: once promptIfEmptyText clears it, no page
	 * shows the text help or opens text input from that path again, because nothing in this class
	 * sets it back to true.
	 */
	public static boolean canShowTextHelp = true;
	public RelativeLayout pageContainer;
	public LinearLayout capturedLayoutBase;

	/**
	 * Parallel view-id tables indexed by frame number: entry k of each table belongs to image
	 * frame k. Each table has 24 entries, but layoutPage only inflates layouts for 1 to 3 frames.
	 */
	public static final int[] imageCellIds = { R.id.image_cell1, R.id.image_cell2,
			R.id.image_cell3, R.id.image_cell4, R.id.image_cell5, R.id.image_cell6,
			R.id.image_cell7, R.id.image_cell8, R.id.image_cell9,
			R.id.image_cell10, R.id.image_cell11, R.id.image_cell12,
			R.id.image_cell13, R.id.image_cell14, R.id.image_cell15,
			R.id.image_cell16, R.id.image_cell17, R.id.image_cell18,
			R.id.image_cell19, R.id.image_cell20, R.id.image_cell21,
			R.id.image_cell22, R.id.image_cell23, R.id.image_cell24 };
	public static final int[] imgLeftIds = { R.id.imgLeft1, R.id.imgLeft2,
			R.id.imgLeft3, R.id.imgLeft4, R.id.imgLeft5, R.id.imgLeft6,
			R.id.imgLeft7, R.id.imgLeft8, R.id.imgLeft9, R.id.imgLeft10,
			R.id.imgLeft11, R.id.imgLeft12, R.id.imgLeft13, R.id.imgLeft14,
			R.id.imgLeft15, R.id.imgLeft16, R.id.imgLeft17, R.id.imgLeft18,
			R.id.imgLeft19, R.id.imgLeft20, R.id.imgLeft21, R.id.imgLeft22,
			R.id.imgLeft23, R.id.imgLeft24 };
	public static final int[] imgTopIds = { R.id.imgTop1, R.id.imgTop2, R.id.imgTop3,
			R.id.imgTop4, R.id.imgTop5, R.id.imgTop6, R.id.imgTop7,
			R.id.imgTop8, R.id.imgTop9, R.id.imgTop10, R.id.imgTop11,
			R.id.imgTop12, R.id.imgTop13, R.id.imgTop14, R.id.imgTop15,
			R.id.imgTop16, R.id.imgTop17, R.id.imgTop18, R.id.imgTop19,
			R.id.imgTop20, R.id.imgTop21, R.id.imgTop22, R.id.imgTop23,
			R.id.imgTop24 };
	public static final int[] layoutRightIds = { R.id.layoutRight1, R.id.layoutRight2,
			R.id.layoutRight3, R.id.layoutRight4, R.id.layoutRight5,
			R.id.layoutRight6, R.id.layoutRight7, R.id.layoutRight8,
			R.id.layoutRight9, R.id.layoutRight10, R.id.layoutRight11,
			R.id.layoutRight12, R.id.layoutRight13, R.id.layoutRight14,
			R.id.layoutRight15, R.id.layoutRight16, R.id.layoutRight17,
			R.id.layoutRight18, R.id.layoutRight19, R.id.layoutRight20,
			R.id.layoutRight21, R.id.layoutRight22, R.id.layoutRight23,
			R.id.layoutRight24 };

	public PageXmlEditor pageData;

	/**
	 * Carried into selectedCell.touchAction at the end of layoutPage and then reset to 0. A value
	 * of 1 shows the control bar, 2 draws the resize border, and any other value hides both.
	 */
	public int pendingTagState = 0;

	public ImageView resizeBorderImage;
	public LinearLayout controlBar;
	public LinearLayout changePhotoButton;
	public LinearLayout rotateLeftButton;
	public LinearLayout rotateRightButton;
	public LinearLayout zoomInButton;
	public LinearLayout zoomOutButton;
	public LinearLayout initButton;

	/**
	 * Rotates the selected cell's bitmap by degrees and records the new angle. Requires
	 * selectedCell to be non-null and to hold a BitmapDrawable, because of the unchecked cast. If
	 * the rotation runs out of memory, a toast is shown and the old bitmap stays, but the refit
	 * and the angle update below still run.
	 */
	public void rotateSelectedImage(int degrees)
	{
		Drawable imageDrawable = this.selectedCell.getDrawable();
		BitmapDrawable bitmapDrawable = (BitmapDrawable)imageDrawable;
		Bitmap bitmap = bitmapDrawable.getBitmap();
		if (bitmap == null)
			return;

		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();

		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);

		try {
			Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
			// The source bitmap is recycled only after createBitmap has succeeded, so on
			// OutOfMemoryError the cell keeps a usable image.
			bitmapDrawable.getBitmap().recycle();
			bitmapDrawable.setCallback(null);

			DraveLinImageCell imgCell = this.selectedCell;
			Matrix currentImageMatrix = imgCell.getImageMatrix();
			imgCell.setImageBitmap(rotatedBitmap);
			// Putting the previous image matrix back keeps the user's pan and zoom until
			// fitImageToView recomputes it below.
			imgCell.setImageMatrix(currentImageMatrix);
			imgCell.imageWidth = rotatedBitmap.getWidth();
			imgCell.imageHeight = rotatedBitmap.getHeight();
		} catch (OutOfMemoryError e) {
			Toast.makeText(context, "메모리 부족으로 인해 사진을 회전할수 없습니다.", Toast.LENGTH_SHORT).show();
		}

		DraveLinImageCell imgCell = this.selectedCell;
		imgCell.setImageMatrix(imgCell.imageMatrix);
		imgCell.fitImageToView();
		// savedMatrix is synced with the refitted matrix so that the next drag or zoom starts from
		// the fitted position.
		imgCell.savedMatrix.set(imgCell.imageMatrix);
		imgCell.updatePageState();

		imgCell = this.selectedCell;
		// Keeps the angle below 360: a mode of 270 rotated by 90 gives 360 % 360 = 0. Java's %
		// keeps the sign, so rotating mode 0 by -90 stores -90.
		int newRotation = imgCell.mode + degrees;
		imgCell.mode = newRotation;
		imgCell.mode = newRotation % 360;
		imgCell.updatePageState();
	}

	/**
	 * Retries positionBorder from the message queue while the selected cell still has zero width
	 * or height.
	 */
	public Handler toolbarHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			positionBorder();
		}
	};

	/**
	 * Posted 100 ms after onCreateView and again by layoutPage whenever the container or the cell
	 * area has not been measured yet.
	 */
	public Handler refreshHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			layoutPage();
		}
	};

	/**
	 * Full rebuild of the page. Call it on the UI thread after onCreateView, because it reads
	 * pageRoot, the layout containers and textEditView without null checks.
	 */
	public void layoutPage()
	{
		// Frees the bitmaps of the previous pass first. It uses the old pageData to find the photo
		// cells, so it has to run before pageData is reassigned below.
		releaseBitmaps();

		if (DraveLinEditActivity.pages == null || DraveLinEditActivity.pages.size() < 1)
			return;

		// The model is read again on every pass, so changes made to it through moveTextBox or
		// other methods show up after a relayout.
		pageData = DraveLinEditActivity.pages.get(pageIndex);

		View capturedLayoutParent = this.pageRoot
				.findViewById(R.id.captured_layout_parent);

		float pageW = pageData.getPageWidth();
		float pageH = pageData.getPageHeight();

		// A cover page (mode 1) in "H" orientation uses the book's pageHeight and pageMargin as
		// its drawable area instead of the model's own page size. In both branches the origin
		// equals the source size, so the right and bottom padding set below comes out as zero.
		if (pageData.mode == 1
				&& PageRenderer.getOrientationCode(bookData.pageStyle).equals("H")) {
			sourceWidth = bookData.pageHeight;
			sourceHeight = bookData.pageMargin;
			pageOriginX = sourceWidth + 0;
			pageOriginY = sourceHeight + 0;
		} else {
			sourceWidth = pageW;
			sourceHeight = pageH;
			pageOriginX = pageW + 0;
			pageOriginY = pageH + 0;
		}

		// The container size is captured once and then kept; onDestroyView zeroes it so that the
		// next view gets measured again.
		if (this.containerHeight == 0.0F && this.containerWidth == 0.0F) {
			this.containerWidth = this.pageContainer.getWidth();
			this.containerHeight = this.pageContainer.getHeight();
		}

		if (this.containerWidth <= 0.0F) {
			// 아직 레이아웃 크기 미계산 — 다음 사이클에서 재시도
			this.refreshHandler.sendEmptyMessageDelayed(0, 100);
			return;
		}

		LinearLayout.LayoutParams containerParams =
				(LinearLayout.LayoutParams)this.pageContainer.getLayoutParams();
		LinearLayout.LayoutParams effectLayoutParams =
				(LinearLayout.LayoutParams)this.pageEffectLayout.getLayoutParams();
		LinearLayout.LayoutParams effectLayoutLowParams =
				(LinearLayout.LayoutParams)this.pageEffectLayoutLow.getLayoutParams();

		// Aspect fit of the page into the container. With a 1000x800 container (ratio 0.8) and a
		// 1200x900 page (ratio 0.75), 0.8 >= 0.75, so the width is 1000, the height is 750 and
		// pageScale is 1000/1200, about 0.833. With a 1000x600 container, the height is 600, the
		// width is 800 and pageScale is 600/900, about 0.667.
		float page_ratio = sourceHeight / sourceWidth;
		float container_ratio = containerHeight / containerWidth;

		if (container_ratio >= page_ratio) {
			containerParams.width = (int)containerWidth;
			effectLayoutParams.width = (int)containerWidth;
			effectLayoutLowParams.width = (int)containerWidth;
			containerParams.height = (int)(containerWidth * page_ratio);
			effectLayoutParams.height = (int)(containerWidth * page_ratio);
			effectLayoutLowParams.height = (int)(containerWidth * page_ratio);
			pageScale = containerWidth / sourceWidth;
		} else {
			containerParams.width = (int)(containerHeight / page_ratio);
			effectLayoutParams.width = (int)(containerHeight / page_ratio);
			effectLayoutLowParams.width = (int)(containerHeight / page_ratio);
			containerParams.height = (int)containerHeight;
			effectLayoutParams.height = (int)containerHeight;
			effectLayoutLowParams.height = (int)containerHeight;
			pageScale = containerHeight / sourceHeight;
		}

		this.pageContainer.setLayoutParams(containerParams);
		this.capturedLayoutBase.setPadding(
				(int)(0.0F * pageScale),
				(int)(0.0F * pageScale),
				(int)((sourceWidth - pageOriginX) * pageScale),
				(int)((sourceHeight - pageOriginY) * pageScale));

		// density converts the dp extras of the page-effect layer into pixels; at density 2, 19.5
		// dp adds 39 px and 7 dp adds 14 px.
		float density = this.context.getResources().getDisplayMetrics().density;

		// Only the pageStyle 1 branch also enlarges the low effect layer. A cover page with a
		// pageStyle other than 2 keeps the effect layouts at the container size.
		if (pageData.mode == 1) {
			ImageView effectImage;
			if (bookData.pageStyle == 2) {
				effectLayoutParams.width = (int)(8.0F * density + effectLayoutParams.width);
				effectLayoutParams.height = (int)(6.0F * density + effectLayoutParams.height);
				this.pageEffectLayout.setLayoutParams(effectLayoutParams);
				effectImage = this.pageEffectImage;
				effectImage.getLayoutParams();
			}
		} else if (bookData.pageStyle == 1) {
			effectLayoutParams.width = (int)(effectLayoutParams.width + density * 19.5D);
			effectLayoutParams.height = (int)(effectLayoutParams.height + density * 7.0F);
			this.pageEffectLayout.setLayoutParams(effectLayoutParams);
			this.pageEffectImage.getLayoutParams();
			effectLayoutLowParams.width = (int)(effectLayoutLowParams.width + density * 19.5D);
			effectLayoutLowParams.height = (int)(effectLayoutLowParams.height + density * 7.0F);
			this.pageEffectLayoutLow.setLayoutParams(effectLayoutLowParams);
			this.pageEffectImageLow.getLayoutParams();
		} else {
			effectLayoutParams.width = (int)(density * 19.5D + effectLayoutParams.width);
			effectLayoutParams.height = (int)(density * 7.0F + effectLayoutParams.height);
			this.pageEffectLayout.setLayoutParams(effectLayoutParams);
			this.pageEffectImage.getLayoutParams();
		}

		float lyTop_w = DownloadAndMeasure.lessScaledDifference(sourceWidth, pageOriginX, pageScale,
				capturedLayoutParent.getWidth() - pageScale * 0.0F);
		float lyTop_h = DownloadAndMeasure.lessScaledDifference(sourceHeight, pageOriginY, pageScale,
				capturedLayoutParent.getHeight() - pageScale * 0.0F);

		// 뷰가 아직 측정 전이면 크기가 0 — 레이아웃 건너뛰고 다음 사이클에서 재시도
		if (!(lyTop_w > 0.0F)) {
			this.refreshHandler.sendEmptyMessageDelayed(0, 100);
			return;
		}

		// The pixel size of the cell area is cached on the first successful pass, and later passes
		// reuse it. Text moves and reloads therefore lay out against the same box even if the
		// parent's measured size changes.
		float old_lyTop_w = this.pageWidthPx;
		float old_lyTop_h = this.pageHeightPx;
		if (old_lyTop_w == 0.0F) {
			old_lyTop_w = lyTop_w;
			this.pageWidthPx = lyTop_w;
			old_lyTop_h = lyTop_h;
			this.pageHeightPx = lyTop_h;
		} else {
			lyTop_w = old_lyTop_w;
			lyTop_h = old_lyTop_h;
		}

		LinearLayout.LayoutParams lyTopParams = (LinearLayout.LayoutParams)capturedLayoutParent.
				getLayoutParams();

		// Same aspect fit as above, applied to capturedLayoutParent inside the cached box.
		float page_ratio_cell = sourceHeight / sourceWidth;
		float container_ratio_cell = old_lyTop_h / old_lyTop_w;
		if (container_ratio_cell >= page_ratio_cell) {
			lyTopParams.width = (int)old_lyTop_w;
			lyTopParams.height = (int)(old_lyTop_w * page_ratio_cell);
		} else {
			lyTopParams.height = (int)old_lyTop_h;
			lyTopParams.width = (int)(old_lyTop_h / page_ratio_cell);
		}
		capturedLayoutParent.setLayoutParams(lyTopParams);

		// These are the two decoration layers that drawPageContents paints into: iconBitmapLow for
		// the lower layer and iconBitmap for the upper one. Each uses 4 bytes per pixel, so an
		// 800x600 layer takes about 1.9 MB.
		this.iconBitmap = Bitmap.createBitmap(lyTopParams.width, lyTopParams.height,
				Bitmap.Config.ARGB_8888);
		this.iconBitmapLow = Bitmap.createBitmap(lyTopParams.width, lyTopParams.height,
				Bitmap.Config.ARGB_8888);

		// This has to come after pageScale, pageWidthPx and both layer bitmaps are set, because
		// drawPageContents scales everything with them.
		drawPageContents();

		float lyOffsetX;
		lyOffsetX = 0.0F;
		float lyOffsetY = lyOffsetX;

		// Shifts model coordinates so that the cover area is centred in the model page. A model
		// width of 1200 with a book pageHeight of 1000 gives an offset of (1200-1000)/2 = 100.
		if (pageData.mode == 1
				&& PageRenderer.getOrientationCode(bookData.pageStyle).equals("H")) {
			lyOffsetX = (pageData.getPageWidth() - bookData.pageHeight) / 2.0F;
			lyOffsetY = (pageData.getPageHeight() - bookData.pageMargin) / 2.0F;
		}

		// Drops any drag-layer view left from an earlier inflation before the cell layout is added
		// again.
		int count = this.capturedLayout.getChildCount();
		for (int i = 0; i < count; i++) {
			View v = this.capturedLayout.getChildAt(i);
			if (v.getId() == R.id.drag_layer)
				this.capturedLayout.removeViewAt(i);
		}

		int cellCount = pageData.imageFrames.size();
		View inflatedView = null;
		// -999 marks a frame count without a layout (0 or more than 3). In that case no cells are
		// inflated, but the text and selection handling below still runs.
		int layoutResId = -999;

		if (cellCount == 1)
			layoutResId = R.layout.dravelin_1_1;
		else if (cellCount == 2)
			layoutResId = R.layout.dravelin_2_1;
		else if (cellCount == 3)
			layoutResId = R.layout.dravelin_3_1;

		if (layoutResId != -999) {
			inflatedView = LayoutInflater.from(this.context).inflate(layoutResId,
					this.capturedLayout);
			inflatedView.setVisibility(View.VISIBLE);

			for (int k = 0; k < cellCount; k++)
			{
				View imgLeftView = inflatedView.findViewById(imgLeftIds[k]);
				View layoutRightView = inflatedView.findViewById(layoutRightIds[k]);
				View imgTopView = inflatedView.findViewById(imgTopIds[k]);
				View cellView = inflatedView.findViewById(imageCellIds[k]);

				// Cells are placed with LinearLayout weights: 1200 units across the source width
				// and 1800 units down its height. With sourceWidth 600, a left of 150 and a width
				// of 300, the spacer weight is 150/600*1200+1 = 301 and the cell weight is 600.
				// With sourceHeight 900, a top of 300 and a height of 450, the weights are 600 and
				// 900.
				setWeight(imgLeftView, ((pageData.imageFrames.get(k).left - lyOffsetX)
						/ sourceWidth * 1200.0F + 1.0F));
				setWeight(layoutRightView, pageData.imageFrames.get(k).width
						/ sourceWidth * 1200.0F);
				setWeight(imgTopView, ((pageData.imageFrames.get(k).top - lyOffsetY)
						/ sourceHeight * 1800.0F));
				setWeight(cellView, pageData.imageFrames.get(k).height
						/ sourceHeight * 1800.0F);
			}

			// The DragController is kept across passes, while the drag layer is looked up again
			// because it was just inflated anew.
			if (this.dragController == null)
				this.dragController = new DragController(this.context);
			this.dragLayer = this.pageRoot.findViewById(R.id.drag_layer);
			this.dragLayer.setDragController(this.dragController);
			this.dragLayer.setPager(this.viewPager);
			this.dragController.dragLayer = this.dragLayer;

			int pageFrameCount = pageData.imageFrames.size();

			for (int c = 0; c < pageFrameCount; c++)
			{
				FrameLayout frameLayout =
						pageRoot.findViewById(imageCellIds[c]);
				DraveLinImageCell imgCell = (DraveLinImageCell)frameLayout.getChildAt(0);
				imgCell.setDragController(this.dragController);
				imgCell.setViewPager(this.viewPager);

				// Pads the photo list with null so that index c exists. A null slot renders as an
				// empty placeholder cell.
				if (c >= pageData.pages.size())
					pageData.pages.add(null);

				// With contentType 1, every cell reads photo slot 1 instead of its own index.
				int effectiveIndex = c;
				if (pageData.contentType == 1)
					effectiveIndex = 1;

				if (pageData.pages.get(effectiveIndex) != null)
				{
					PlacedImage data =
							pageData.pages.get(effectiveIndex);
					PageXmlEditor.ShapeFrame shapeFrame =
							pageData.imageFrames.get(c);
					// The border stroke is 3 dp and the inset is half of it; at density 2 that
					// gives a stroke of 6 px and an inset of 3 px.
					imgCell.borderInset = (int)((imgCell.strokeWidth =
							PageRenderer.dpToPx(imgCell.context, 3.0F)) / 2.0F);

					imgCell.pageState = data;
					imgCell.mode = data.mode;
					int highThreshold = 500;

					// Decodes the stored file with a size threshold of 500 and the photo's stored
					// rotation, which also becomes the cell's mode.
					Bitmap bitmap = AppUtils.loadBitmapRotated(data.filePath, highThreshold, data.mode);
					imgCell.setImageBitmap(bitmap);

					imgCell.pageFragment = this;
					imgCell.imageWidth = bitmap.getWidth();
					imgCell.imageHeight = bitmap.getHeight();
					imgCell.pageLayout = shapeFrame;

					// A non-zero frame shape overrides the shape saved with the photo; shape 0
					// keeps the photo's own index.
					if (shapeFrame.shapeType != 0)
						data.index = shapeFrame.shapeType;

					int maskRes;
					// Maps the shape index to a mask drawable; any index outside 0 to 5 falls back
					// to the plain rectangle mask.
					if (data.index == 0)
						maskRes = R.drawable.mask_rect;
					else if (data.index == 1)
						maskRes = R.drawable.mask_ellips;
					else if (data.index == 2)
						maskRes = R.drawable.mask_star;
					else if (data.index == 3)
						maskRes = R.drawable.mask_trangle;
					else if (data.index == 4)
						maskRes = R.drawable.mask_rect2;
					else if (data.index == 5)
						maskRes = R.drawable.mask_rect3;
					else
						maskRes = R.drawable.mask_rect;
					imgCell.maskResource = maskRes;

					BitmapDrawable maskDrawable =
							(BitmapDrawable)imgCell.getResources().getDrawable(
							imgCell.maskResource);
					imgCell.displayBitmap = maskDrawable.getBitmap();
					imgCell.bitmapPaint.setAntiAlias(true);
					imgCell.bitmapPaint.setFilterBitmap(true);
					imgCell.bitmapPaint.setDither(true);
					imgCell.bitmapPaint.setSubpixelText(true);
					// With PorterDuff DST_IN, the drawn photo is kept only where the mask bitmap
					// is opaque, which clips the photo to the mask shape.
					imgCell.bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
					imgCell.alphaPaint.setAntiAlias(true);
					imgCell.alphaPaint.setFilterBitmap(true);
					imgCell.alphaPaint.setDither(true);
					imgCell.alphaPaint.setSubpixelText(true);

					// Minimum source resolution before the low-resolution hint is hidden. Cover
					// pages compute it from the frame size; other pages need 960x960 for the
					// listed content types and 784x662 otherwise. For example, an 800x700 photo
					// passes 784x662 but fails 960x960.
					int requiredWidth = 960;
					int requiredHeight;

					RelativeLayout photoHintLayout;
					if (pageData.mode == 1) {
						requiredWidth = PageRenderer.computeScaledWidth(150, pageData.getPageWidth() / 2.0F, pageData.getPageHeight(), "8x8", pageData.imageFrames.get(c).width, "8x8");
						requiredHeight = PageRenderer.computeScaledHeight(150, pageData.getPageWidth() / 2.0F, pageData.getPageHeight(), "8x8", pageData.imageFrames.get(c).height, "8x8");
					} else {

						if ((pageData.contentType == 1 && effectiveIndex == 0)
								|| (pageData.contentType == 2 && effectiveIndex == 1)
								|| pageData.contentType == 4) {
							requiredHeight = 960;
						} else {
							requiredWidth = 784;
							requiredHeight = 662;
						}
					}

					int imgW = pageData.pages.get(effectiveIndex).width;
					int imgH = pageData.pages.get(effectiveIndex).height;

					if (imgW >= requiredWidth && imgH >= requiredHeight) {
						// Child 1 of each cell frame is the hint overlay; on mode 2 pages it stays
						// hidden even for small photos.
						photoHintLayout = (RelativeLayout)frameLayout.getChildAt(1);
						photoHintLayout.setVisibility(View.GONE);
					} else {
						photoHintLayout = (RelativeLayout)frameLayout.getChildAt(1);
						if (pageData.mode != 2)
							photoHintLayout.setVisibility(View.VISIBLE);
						else
							photoHintLayout.setVisibility(View.GONE);
					}
				}
				else
				{
					Drawable photoDrawable;
					int backgroundColor;
					// Empty cells show a placeholder fitted to the cell: empty_image on mode 2
					// pages, and blank1 on a grey 0xFFB5B5B5 background otherwise.
					if (pageData.mode == 2) {
						photoDrawable = this.context.getResources().getDrawable(
								R.drawable.empty_image);
						backgroundColor = 0xFFFFFF;
					} else {
						photoDrawable = this.context.getResources().getDrawable(
								R.drawable.blank1);
						backgroundColor = 0xFFB5B5B5;
					}
					imgCell.setBackgroundColor(backgroundColor);
					imgCell.setScaleType(ImageView.ScaleType.FIT_CENTER);
					imgCell.setImageDrawable(photoDrawable);
					imgCell.drawDefault = true;
				}

				// Selection survives a relayout: the old selected view is matched to the new cell
				// by its frame-index tag, its touchAction is cleared, and the new view takes its
				// place.
				if (this.selectedCell != null) {
					if (((Integer)this.selectedCell.getTag()).intValue() == c) {
						this.selectedCell.touchAction = 0;
						this.selectedCell = imgCell;
					}
				}

				// The tag holds the frame index, and the selection match above depends on it.
				imgCell.setTag(Integer.valueOf(c));
				imgCell.setOnClickListener(new PhotoCellClickListener(this));
			}
		}

		this.textEditView.viewPager = this.viewPager;
		this.textEditView.kidsGomLayer = this;

		// Restores the interaction state requested through pendingTagState onto the (possibly
		// replaced) selected cell. Child 2 of the cell's frame is the overlay that gets toggled.
		if (this.selectedCell != null) {
			this.selectedCell.touchAction = this.pendingTagState;
			this.pendingTagState = 0;

			if (this.selectedCell.touchAction == 1) {
				((FrameLayout)this.selectedCell.getParent()).getChildAt(2).setVisibility(View.VISIBLE);
				((FrameLayout)this.selectedCell.getParent()).getChildAt(2).setVisibility(View.VISIBLE);
				updateControlBar();
				this.resizeBorderImage.setVisibility(View.GONE);
			} else {

				View resizeBorderView = ((FrameLayout)this.selectedCell.
						getParent()).getChildAt(2);
				if (this.selectedCell.touchAction == 2) {
					resizeBorderView.setVisibility(View.VISIBLE);
					((FrameLayout)this.selectedCell.getParent()).getChildAt(2).setVisibility(View.GONE);
					this.controlBar.setVisibility(View.GONE);
					positionBorder();
				} else {
					resizeBorderView.setVisibility(View.GONE);
					this.controlBar.setVisibility(View.GONE);
					this.resizeBorderImage.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Requires the view to have LinearLayout params; the layout params are set again so the new
	 * weight takes effect in the next layout.
	 */
	public final void setWeight(View v, float weight)
	{
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)v.getLayoutParams();
		params.weight = weight;
		v.setLayoutParams(params);
	}

	/**
	 * Shows the control bar, then narrows it by page mode: mode 1 also shows the change-photo
	 * button, modes 2 and 3 hide the whole bar, and mode 7 hides only the change-photo button.
	 */
	public final void updateControlBar()
	{
		this.controlBar.setVisibility(View.VISIBLE);

		if (pageData.mode == 1) {
			this.changePhotoButton.setVisibility(View.VISIBLE);
			return;
		}

		if ((pageData.mode == 2) || (pageData.mode == 3)) {
			this.controlBar.setVisibility(View.GONE);
		} else if (pageData.mode == 7) {
			this.changePhotoButton.setVisibility(View.GONE);
		}
	}

	public Bitmap backgroundBitmap;
	public Drawable backgroundDrawable;

	public RelativeLayout pageRoot;
	public LinearLayout borderContainer;
	public DragController dragController;
	public DraveLinDragLayer dragLayer;
	/**
	 * The origin and source size are in model units for the current pass; pageScale converts model
	 * units into screen pixels.
	 */
	public float pageOriginX = 0.0F;
	public float pageOriginY = 0.0F;
	public float sourceWidth = 0.0F;
	public float sourceHeight = 0.0F;

	/** Gap between the left and right page and the smallest cell size that DragController keeps (as PhotoBookPageFragment). */
	public float gutterWidth = 0.0F;
	public float minCellSize = 50.0F;

	public float frameMarginX = 12.0F;
	public float frameMarginY = 15.0F;

	/**
	 * Cached pixel size of the cell area from the first successful pass. Its quarter is also the
	 * decode target for the background, cover and mirror bitmaps.
	 */
	public float pageWidthPx = 0.0F;
	public float pageHeightPx = 0.0F;

	public View rootView;

	public float pageScale = 1.0F;
	public float containerWidth = 0.0F;
	public float containerHeight = 0.0F;

	public Bitmap borderBitmap = null;
	public FrameLayout capturedLayout;

	/**
	 * The currently selected photo cell, or null. Matched by its tag, it is carried over to the
	 * newly inflated cell on each relayout.
	 */
	public DraveLinImageCell selectedCell = null;
	public TextEditView textEditView;

	/**
	 * Stores what layoutPage needs. When the framework recreates the fragment it uses the
	 * no-argument constructor, which leaves context, bookData and viewPager null and pageIndex at
	 * 0.
	 */
	@SuppressLint("ValidFragment")
	public DraveLinPageFragment(Context paramContext, int paramInt, BookDocument paramBookData, ViewPager paramViewPager)
	{
		this.context = paramContext;
		this.pageIndex = paramInt;
		this.bookData = paramBookData;
		this.viewPager = paramViewPager;

	}

	/**
	 * Requires a BitmapDrawable, because the cast is unchecked; only a non-null bitmap is
	 * recycled.
	 */
	public static void recycleDrawable(Drawable paramDrawable)
	{
		Bitmap localBitmap = ((BitmapDrawable)paramDrawable).getBitmap();
		if (localBitmap != null)
			localBitmap.recycle();
	}

	/**
	 * Recycles the bitmap only when the view holds a BitmapDrawable; other drawables and an empty
	 * view are ignored.
	 */
	public static void recycleImage(ImageView imageView)
	{
		Drawable imageDrawable = imageView.getDrawable();
		if ((imageDrawable instanceof BitmapDrawable)) {
			Bitmap bitmap = ((BitmapDrawable)imageDrawable).getBitmap();
			if (bitmap != null)
				bitmap.recycle();
		}
	}

	public DraveLinPageFragment()
	{
	}

	/**
	 * Opens the text input screen prefilled from text frame idx. The title frame gets isTitle true
	 * and enter false, and alignment is sent as 0 for CENTER, 1 for LEFT and 2 for anything else.
	 * Request code 21 routes the result to the hosting activity's onActivityResult.
	 */
	public void startTextInput(int idx)
	{
		Intent intent = new Intent(this.context, fenralix.app.general.InputTextLandActivity.class);
		if (pageData.textFrames.get(idx).frameId.equals("book_textbox_seneca")) {
			intent.putExtra("isTitle", true);
			intent.putExtra("enter", false);
		} else {
			intent.putExtra("enter", true);
		}

		intent.putExtra("idx", idx);
		intent.putExtra("strText", pageData.textFrames.get(idx).text);
		intent.putExtra("strFont", pageData.textFrames.get(idx).fontName);
		intent.putExtra("fontSize", pageData.textFrames.get(idx).fontSize);
		if (pageData.textFrames.get(idx).align == Paint.Align.CENTER) {
			intent.putExtra("textAlign", 0);
		} else if (pageData.textFrames.get(idx).align == Paint.Align.LEFT) {
			intent.putExtra("textAlign", 1);
		} else {
			intent.putExtra("textAlign", 2);
		}
		intent.putExtra("fontColor", Color.rgb(pageData.textFrames.get(idx).red, pageData.textFrames.get(idx).green, pageData.textFrames.get(idx).blue));

		this.getActivity().startActivityForResult(intent, 21);
	}

	/**
	 * Picks the page-effect overlay image: on cover pages bookIndex 1 gives hard_cover and 2 gives
	 * soft_cover, on other pages bookIndex 2 gives soft_page, and everything else uses hard_page.
	 * Any decode exception is swallowed, so the result is whatever coverBitmap held before, which
	 * is null right after releaseBitmaps.
	 */
	public Bitmap loadCoverBitmap()
	{
		String filename = "hard_page.png";

		if (pageData.mode == 1) {
			if (pageData.bookIndex == 1)
				filename = "hard_cover.png";
			else if (pageData.bookIndex == 2)
				filename = "soft_cover.png";
		} else {
			if (pageData.bookIndex == 2)
				filename = "soft_page.png";
		}

		try {
			coverBitmap = PageRenderer.decodeSampledBitmap(
					StoragePaths.shadowPath + filename,
					(int)pageWidthPx / 4, (int)pageHeightPx / 4);
		} catch (Exception e) {
		}
		return coverBitmap;
	}

	/**
	 * Produces a quarter-size, horizontally mirrored copy of the first page's background, cropped
	 * to the cover area. It only does this on a non-cover page in "H" orientation and returns null
	 * otherwise.
	 */
	public Bitmap buildMirrorBitmap()
	{
		if (pageData.mode == 1
				|| !PageRenderer.getOrientationCode(bookData.pageStyle).equals("H"))
			return null;

		Bitmap bgQuarter = Bitmap.createBitmap(
				(int)pageWidthPx / 4, (int)pageHeightPx / 4,
				Bitmap.Config.ARGB_8888);
		Canvas bgCanvas = new Canvas(bgQuarter);
		Bitmap fullBg = PageRenderer.decodeSampledBitmap(
				StoragePaths.dravelinBackgroundPath
						+ DraveLinEditActivity.pages.get(0).getBackgroundFilename(),
				(int)pageWidthPx / 4, (int)pageHeightPx / 4);

		float lyOffsetX = 0.0F, lyOffsetY = 0.0F;
		if (PageRenderer.getOrientationCode(bookData.pageStyle).equals("H")) {
			lyOffsetX = (DraveLinEditActivity.pages.get(0).getPageWidth() - bookData.pageHeight) / 2.0F;
			lyOffsetY = (DraveLinEditActivity.pages.get(0).getPageHeight() - bookData.pageMargin) / 2.0F;
		}
		if (lyOffsetX != 0.0F) {
			// Uses the larger of the model-to-bitmap ratios for width and height. With a 1200x900
			// model and a 300x225 background, both ratios are 4, so an offset of 100 becomes 25 px
			// and a pageHeight of 1000 becomes a crop width of 250 px.
			float ratio = (DraveLinEditActivity.pages.get(0).getPageWidth()
						/ fullBg.getWidth()
					> DraveLinEditActivity.pages.get(0).getPageHeight()
						/ fullBg.getHeight())
					? DraveLinEditActivity.pages.get(0).getPageWidth() / fullBg.getWidth()
					: DraveLinEditActivity.pages.get(0).getPageHeight() / fullBg.getHeight();
			int ox = (int)(lyOffsetX / ratio);
			int oy = (int)(lyOffsetY / ratio);
			int cw = (int)(bookData.pageHeight / ratio);
			int ch = (int)(bookData.pageMargin / ratio);
			fullBg = Bitmap.createBitmap(fullBg, ox, oy, cw, ch);
		}

		Bitmap bgSnap = Bitmap.createBitmap(
				(int)pageWidthPx / 4, (int)pageHeightPx / 4,
				Bitmap.Config.ARGB_8888);
		Canvas snapCanvas = new Canvas(bgSnap);
		Drawable snapDrawable = new BitmapDrawable(fullBg);
		snapDrawable.setBounds(0, 0, (int)pageWidthPx / 4, (int)pageHeightPx / 4);
		snapDrawable.draw(snapCanvas);

		// 배경을 가로 반전 후 bgQuarter에 그린다
		Matrix mirror = new Matrix();
		// The pivot at pageWidthPx/8 is half the quarter-size width, so x maps to pageWidthPx/4 -
		// x: on a 200 px wide bitmap, pixel 0 lands at 200 and pixel 200 lands at 0, which keeps
		// the image in bounds.
		mirror.preScale(-1, 1, pageWidthPx / 8.0f, pageHeightPx / 8.0f);
		bgCanvas.drawBitmap(bgSnap, mirror, null);

		return bgQuarter;
	}

	/**
	 * Goes straight to text input when the activity's enabled flag is false or when the
	 * HELP_WRITETEXT1 preference is false. Otherwise it shows TextGuideDialog and opens input with
	 * the dialog's guideState once it is dismissed. Every path clears enabled before input opens,
	 * and the context must be a DraveLinEditActivity because of the cast.
	 */
	public void showTextHelpThenInput(final int idx)
	{
		if (!((DraveLinEditActivity) this.context).enabled) {
			((DraveLinEditActivity) this.context).enabled = false;
			startTextInput(idx);
			return;
		}
		SharedPreferences pref = this.context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
		boolean showHelp = pref.getBoolean("HELP_WRITETEXT1", true);
		if (!showHelp) {
			((DraveLinEditActivity) this.context).enabled = false;
			startTextInput(idx);
			return;
		}
		final TextGuideDialog dlg = new TextGuideDialog(this.context);
		dlg.guideState = idx;
		dlg.show();
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				((DraveLinEditActivity) DraveLinPageFragment.this.context).enabled = false;
				int result = ((TextGuideDialog)dialog).guideState;
				startTextInput(result);
			}
		});
	}

	/**
	 * Returns true for a null or empty frame text and false otherwise. Help or input is triggered
	 * only while the shared canShowTextHelp flag is still set.
	 */
	public boolean promptIfEmptyText(int idx)
	{
		if (pageData.textFrames.get(idx).text != null) {
			if (pageData.textFrames.get(idx).text.length() < 1) {
				Log.w("isEmptyText", "" + idx);
				if (canShowTextHelp) {
					canShowTextHelp = false;
					showTextHelpThenInput(idx);
				}
				return true;
			}
			return false;
		}
		Log.w("isEmptyText", "" + idx);
		if (canShowTextHelp) {
			canShowTextHelp = false;
			showTextHelpThenInput(idx);
		}
		return true;
	}

	/**
	 * Moves a text frame by a screen-pixel delta, keeps it inside one page of a two-page spread,
	 * and relayouts. Type 6 frames, noMove frames and the title frame are not moved, but the page
	 * is still relaid out.
	 */
	public void moveTextBox(float deltaScreenX, float deltaScreenY, int textIdx)
	{
		PageXmlEditor.TextFrame textItem = pageData.textFrames.get(textIdx);
		float frameW = sourceWidth;
		float frameH = sourceHeight;
		float lyOffsetX;
		float lyOffsetY;
		lyOffsetX = 0.0F;
		lyOffsetY = 0.0F;

		if (pageData.mode == 1
				&& PageRenderer.getOrientationCode(bookData.pageStyle).equals("H")) {
			lyOffsetX = (pageData.getPageWidth() - bookData.pageHeight) / 2.0F;
			lyOffsetY = (pageData.getPageHeight() - bookData.pageMargin) / 2.0F;
		}
		if (textItem.fenralixType != 6
				&& !textItem.noMove
				&& !textItem.frameId.equals("book_textbox_seneca"))
		{
			// 좌/우 페이지 판정은 이동 전 위치 기준
			float oldLeft = textItem.left;
			// Screen pixels are converted into model units: at pageScale 0.5, a 40 px drag moves
			// the frame 80 units.
			float moveX = deltaScreenX / pageScale;
			float moveY = deltaScreenY / pageScale;
			textItem.left = textItem.left + moveX;
			textItem.top  = textItem.top  + moveY;

			// The side is chosen from the centre before the move. With frameW 600, width 200 and
			// oldLeft 450, the centre is 550 < 600, so the frame is on the left page; moving left
			// to 520 gives a right edge of 720 > 600, so left is clamped back to 400.
			if (textItem.width / 2.0F + (oldLeft - lyOffsetX)
					< frameW)
			{
				if (textItem.left - lyOffsetX < 0.0F)
					textItem.left = (0.0F + lyOffsetX);
				if (textItem.top - lyOffsetY < 0.0F)
					textItem.top = (0.0F + lyOffsetY);
				if (textItem.left - lyOffsetX + textItem.width > frameW)
					textItem.left =
						(textItem.left
								- (textItem.left - lyOffsetX + textItem.width - frameW));
				if (textItem.top - lyOffsetY + textItem.height > frameH)
					textItem.top =
						(textItem.top
								- (textItem.top - lyOffsetY + textItem.height - frameH));
			} else {
				// Right-page frames are kept between frameW and 2*frameW horizontally and inside
				// the page height vertically.
				if (textItem.left - lyOffsetX < frameW)
					textItem.left = (frameW + lyOffsetX);
				if (textItem.top - lyOffsetY < 0.0F)
					textItem.top = (0.0F + lyOffsetY);
				if (textItem.left - lyOffsetX + textItem.width > frameW * 2.0F)
					textItem.left =
						(textItem.left
								- (textItem.left
										- lyOffsetX
										+ textItem.width
										- frameW * 2.0F));
				if (textItem.top - lyOffsetY + textItem.height > frameH)
					textItem.top =
						(textItem.top
								- (textItem.top - lyOffsetY + textItem.height - frameH));
			}
			layoutPage();
			return;
		}
		layoutPage();
	}

	/**
	 * Clears and recycles every bitmap this fragment created or displayed, then nulls the
	 * references. It needs the view fields bound, so it can only run between onCreateView and the
	 * end of onDestroyView.
	 */
	public void releaseBitmaps()
	{
		// 배경 bitmap: ImageView → Drawable → Bitmap 체인 해제
		Backgrounds.clear(this.backgroundImage);
		recycleImage(this.backgroundImage);
		if (this.backgroundDrawable != null) {
			if (((BitmapDrawable)backgroundDrawable).getBitmap() != null)
				((BitmapDrawable)backgroundDrawable).getBitmap().recycle();
			this.backgroundDrawable.setCallback(null);
			if (this.backgroundBitmap != null) {
				this.backgroundBitmap.recycle();
				this.backgroundBitmap = null;
			}
		}
		this.backgroundImage.setImageBitmap(null);

		// 페이지 효과/미러 bitmap — Bitmap.recycle() + ImageView clear
		Backgrounds.clear(this.pageEffectImage);
		recycleImage(this.pageEffectImage);
		this.pageEffectImage.setImageBitmap(null);
		Backgrounds.clear(this.pageEffectImageLow);
		recycleImage(this.pageEffectImageLow);
		this.pageEffectImageLow.setImageBitmap(null);

		if (coverBitmap != null) { coverBitmap.recycle(); }
		coverBitmap = null;
		if (mirrorBitmap != null) { mirrorBitmap.recycle(); }
		mirrorBitmap = null;

		Backgrounds.clear(this.iconImage);
		recycleImage(this.iconImage);
		this.iconImage.setImageBitmap(null);
		if (this.iconBitmap != null) { this.iconBitmap.recycle(); }
		this.iconBitmap = null;

		Backgrounds.clear(this.iconImageLow);
		recycleImage(this.iconImageLow);
		this.iconImageLow.setImageBitmap(null);
		if (this.iconBitmapLow != null) { this.iconBitmapLow.recycle(); }
		this.iconBitmapLow = null;

		Backgrounds.clear(this.resizeBorderImage);
		recycleImage(this.resizeBorderImage);
		this.resizeBorderImage.setImageBitmap(null);
		if (this.borderBitmap != null) { this.borderBitmap.recycle(); }
		this.borderBitmap = null;

		// 포토셀 bitmap 회수
		int cellCount = (pageData != null && pageData.imageFrames != null) ? pageData.imageFrames.size() : 0;
		for (int i = 0; i < cellCount; i++) {
			FrameLayout frame = this.pageRoot.findViewById(imageCellIds[i]);
			if (frame == null) continue;
			DraveLinImageCell cell = (DraveLinImageCell)frame.getChildAt(0);
			if (cell.imageBitmap != null) { cell.imageBitmap.recycle(); }
			cell.setImageBitmap(null);
		}
		System.gc();
		Runtime.getRuntime().gc();
	}

	/**
	 * Paints the background, both decoration layers, the page-effect overlays and all text frames
	 * for the current pass. It expects pageScale, pageWidthPx, iconBitmap and iconBitmapLow to
	 * have been set by layoutPage.
	 */
	public void drawPageContents()
	{
		float lyOffsetX;
		lyOffsetX = 0.0F;
		float lyOffsetY = lyOffsetX;

		if (pageData.mode == 1
				&& PageRenderer.getOrientationCode(bookData.pageStyle).equals("H")) {
			lyOffsetX = (pageData.getPageWidth() - bookData.pageHeight) / 2.0F;
			lyOffsetY = (pageData.getPageHeight() - bookData.pageMargin) / 2.0F;
		}

		try
		{
			String bgFile = pageData.getBackgroundFilename();

			// Cleared first, so that a decode failure leaves no drawable from an earlier page to
			// be shown.
			backgroundDrawable = null;

			// Decoded at a quarter of the cached page size to save memory.
			backgroundBitmap = PageRenderer.decodeSampledBitmap(
					StoragePaths.dravelinBackgroundPath + bgFile,
					(int)pageWidthPx / 4, (int)pageHeightPx / 4);
			backgroundDrawable = new BitmapDrawable(backgroundBitmap);

			// On an "H" cover the background is cropped to the cover area, using the same
			// larger-ratio rule as buildMirrorBitmap.
			if (lyOffsetX != 0.0F) {
				float ratio;
				if (pageData.getPageWidth()
						/ backgroundBitmap.getWidth()
						> pageData.getPageHeight()
						/ backgroundBitmap.getHeight())
				{
					ratio = pageData.getPageWidth()
							/ backgroundBitmap.getWidth();
				} else {
					ratio = pageData.getPageHeight()
							/ backgroundBitmap.getHeight();
				}

				int offsetX = (int)(lyOffsetX / ratio);
				int offsetY = (int)(lyOffsetY / ratio);
				int pageW = (int)(bookData.pageHeight / ratio);
				int pageH = (int)(bookData.pageMargin / ratio);
				Bitmap bgBitmap = Bitmap.createBitmap(backgroundBitmap,
						offsetX, offsetY, pageW, pageH);
				backgroundDrawable = new BitmapDrawable(bgBitmap);
			}

			if (backgroundDrawable != null) {
				backgroundDrawable.setBounds(0, 0, (int)pageWidthPx, (int)pageHeightPx);
				backgroundImage.setImageDrawable(backgroundDrawable);
			}
		} catch (Exception e) {
		}

		Canvas lowCanvas = new Canvas(iconBitmapLow);

		// First low-layer pass: every page icon, whatever its id, decoded at a quarter of its
		// target size and stretched into its rect. Model coordinates map to pixels as (x - offset)
		// * pageScale, so a left of 300, a width of 120 and pageScale 0.5 give a rect from 150 to
		// 210.
		for (PageXmlEditor.IconFrame iconFrame : pageData.pageIcons) {
			try {
				int left = (int)((iconFrame.left - lyOffsetX) * pageScale);
				int top = (int)((iconFrame.top - lyOffsetY) * pageScale);
				int right = (int)((iconFrame.left - lyOffsetX + iconFrame.width) * pageScale);
				int bottom = (int)((iconFrame.top - lyOffsetY + iconFrame.height) * pageScale);
				try {
					Bitmap decoBitmap = PageRenderer.decodeSampledBitmap(
							StoragePaths.dravelinDecoPath + iconFrame.iconFilename,
							(right - left) / 4, (bottom - top) / 4);
					BitmapDrawable decoDrawable = new BitmapDrawable(decoBitmap);
					decoDrawable.setBounds(left, top, right, bottom);
					decoDrawable.draw(lowCanvas);
					if (decoBitmap != null) { decoBitmap.recycle(); }
					recycleDrawable(decoDrawable);
					if (decoDrawable.getBitmap() != null) {
						decoDrawable.getBitmap().recycle();
						decoDrawable.setCallback(null);
					}
				} catch (OutOfMemoryError oom) {
					releaseBitmaps();
					oom.printStackTrace();
				}
			} catch (Exception e) {
				Logger.logError(android.support.v4.media.TextAndTotals.newBuilder("s_"), iconFrame.iconFilename, "Load icon error", e);
			}
		}

		BitmapDrawable lowExtraDrawable = null;
		// Extra icons whose id contains "low" are drawn on the low layer at full target size.
		// Extra icons with neither "low" nor "high" in their id are never drawn.
		for (PageXmlEditor.IconFrame iconFrame : pageData.extraIcons) {
			try {
				if (!iconFrame.iconId.contains("low"))
					continue;
				int left = (int)((iconFrame.left - lyOffsetX) * pageScale);
				int top = (int)((iconFrame.top - lyOffsetY) * pageScale);
				int right = (int)((iconFrame.left - lyOffsetX + iconFrame.width) * pageScale);
				int bottom = (int)((iconFrame.top - lyOffsetY + iconFrame.height) * pageScale);

				Bitmap decoBitmap = null;
				try {
					decoBitmap = PageRenderer.decodeSampledBitmap(
							StoragePaths.dravelinDecoPath + iconFrame.iconFilename,
							right - left, bottom - top);
					lowExtraDrawable = new BitmapDrawable(decoBitmap);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
				lowExtraDrawable.setBounds(left, top, right, bottom);
				lowExtraDrawable.draw(lowCanvas);
				if (lowExtraDrawable.getBitmap() != null)
					lowExtraDrawable.getBitmap().recycle();
				if (decoBitmap != null)
					decoBitmap.recycle();
			} catch (Exception e) {
				Logger.logError(android.support.v4.media.TextAndTotals.newBuilder("s_"), iconFrame.iconFilename, "Load icon error", e);
			}

		}

		BitmapDrawable lowIconDrawable = null;
		// Page icons whose id contains "low" are drawn a second time, now decoded at full target
		// size.
		for (PageXmlEditor.IconFrame iconFrame : pageData.pageIcons) {
			try {
				if (!iconFrame.iconId.contains("low"))
					continue;
				int left = (int)((iconFrame.left - lyOffsetX) * pageScale);
				int top = (int)((iconFrame.top - lyOffsetY) * pageScale);
				int right = (int)((iconFrame.left - lyOffsetX + iconFrame.width) * pageScale);
				int bottom = (int)((iconFrame.top - lyOffsetY + iconFrame.height) * pageScale);

				Bitmap decoBitmap = null;
				try {
					decoBitmap = PageRenderer.decodeSampledBitmap(
							StoragePaths.dravelinDecoPath + iconFrame.iconFilename,
							right - left, bottom - top);
					lowIconDrawable = new BitmapDrawable(decoBitmap);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
				lowIconDrawable.setBounds(left, top, right, bottom);
				lowIconDrawable.draw(lowCanvas);
				if (lowIconDrawable.getBitmap() != null)
					lowIconDrawable.getBitmap().recycle();
				if (decoBitmap != null)
					decoBitmap.recycle();
			} catch (Exception e) {
				Logger.logError(android.support.v4.media.TextAndTotals.newBuilder("s_"), iconFrame.iconFilename, "Load icon error", e);
			}

		}


		// lowCanvas is detached once all low-layer drawing is done.
		if (lowCanvas != null) {
			// Detaches the canvas so iconBitmapLow is no longer the target of any drawing before
			// it is shown.
			lowCanvas.setBitmap(null);
			lowCanvas = null;
		}

		// The cover overlay goes to the upper effect view and the mirrored background to the lower
		// one; either stays empty when its builder returns null.
		coverBitmap = loadCoverBitmap();
		if (coverBitmap != null)
			pageEffectImage.setImageBitmap(coverBitmap);

		mirrorBitmap = buildMirrorBitmap();
		if (mirrorBitmap != null)
			pageEffectImageLow.setImageBitmap(mirrorBitmap);

		// The upper layer gets the extra icons and page icons whose id contains "high", plus the
		// text frames that are drawn directly onto it further down.
		Canvas highCanvas = new Canvas(iconBitmap);
		BitmapDrawable highExtraDrawable = null;
		for (PageXmlEditor.IconFrame iconFrame : pageData.extraIcons) {
			try {
				if (!iconFrame.iconId.contains("high"))
					continue;
				int left = (int)((iconFrame.left - lyOffsetX) * pageScale);
				int top = (int)((iconFrame.top - lyOffsetY) * pageScale);
				int right = (int)((iconFrame.left - lyOffsetX + iconFrame.width) * pageScale);
				int bottom = (int)((iconFrame.top - lyOffsetY + iconFrame.height) * pageScale);

				Bitmap decoBitmap = null;
				try {
					decoBitmap = PageRenderer.decodeSampledBitmap(
							StoragePaths.dravelinDecoPath + iconFrame.iconFilename,
							right - left, bottom - top);
					highExtraDrawable = new BitmapDrawable(decoBitmap);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
				highExtraDrawable.setBounds(left, top, right, bottom);
				highExtraDrawable.draw(highCanvas);
				if (highExtraDrawable.getBitmap() != null)
					highExtraDrawable.getBitmap().recycle();
				if (decoBitmap != null)
					decoBitmap.recycle();
			} catch (Exception e) {
				Logger.logError(android.support.v4.media.TextAndTotals.newBuilder("s_"), iconFrame.iconFilename, "Load icon error", e);
			}

		}

		BitmapDrawable highIconDrawable = null;
		for (PageXmlEditor.IconFrame iconFrame : pageData.pageIcons) {
			try {
				if (!iconFrame.iconId.contains("high"))
					continue;
				int left = (int)((iconFrame.left - lyOffsetX) * pageScale);
				int top = (int)((iconFrame.top - lyOffsetY) * pageScale);
				int right = (int)((iconFrame.left - lyOffsetX + iconFrame.width) * pageScale);
				int bottom = (int)((iconFrame.top - lyOffsetY + iconFrame.height) * pageScale);

				Bitmap decoBitmap = null;
				try {
					decoBitmap = PageRenderer.decodeSampledBitmap(
							StoragePaths.dravelinDecoPath + iconFrame.iconFilename,
							right - left, bottom - top);
					highIconDrawable = new BitmapDrawable(decoBitmap);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
				highIconDrawable.setBounds(left, top, right, bottom);
				highIconDrawable.draw(highCanvas);
				if (highIconDrawable.getBitmap() != null)
					highIconDrawable.getBitmap().recycle();
				if (decoBitmap != null)
					decoBitmap.recycle();
			} catch (Exception e) {
				Logger.logError(android.support.v4.media.TextAndTotals.newBuilder("s_"), iconFrame.iconFilename, "Load icon error", e);
			}

		}
		// Stickers from the previous pass are dropped, so each text frame is added exactly once
		// per pass, with its frame index j.
		this.textEditView.invalidate();
		this.textEditView.entities.clear();

		for (int j = 0; j < pageData.textFrames.size(); ++j)
		{
			PageXmlEditor.TextFrame textItem = pageData.textFrames.get(j);
			float itemWidth = textItem.width;
			float itemHeight = textItem.height;
			float lyWidth = textItem.left;
			float lyHeight = textItem.top;
			String displayText = textItem.text;
			int fontSize = textItem.fontSize;
			int red = textItem.red;
			int green = textItem.green;
			int blue = textItem.blue;
			String itemFontName = textItem.fontName;
			Paint.Align alignment = textItem.align;
			int lineHeight = textItem.spacing;
			int itemTextType = textItem.fenralixType;
			String fontName = "nanumgothic";

			// Font choice: types 5 and 6 and any type not named below use the frame's font. Types
			// 7, 8 and 11 keep nanumgothic, and type 8 also replaces its text with the current
			// date.
			if ((itemTextType != 5) && (itemTextType != 6)) {
				if (itemTextType == 7) {
					textItem.text = displayText;
					Log.w("PB_PageFrag", android.support.v4.media.TextAndTotals.newBuilder("GlobalConst.TEXT_TYPE_AUTHOR").append(textItem.text).toString());
				} else if (itemTextType == 8) {
					displayText = PageRenderer.formatDate(new Date());
					textItem.text = displayText;
				} else if (itemTextType != 11) {
					fontName = itemFontName;
				}
			}
			else {
				textItem.text = displayText;
				fontName = itemFontName;
			}

			// An empty title frame shows the txt_title2 placeholder, scaled down to the frame
			// width when wider (400x100 into a 300-unit frame at scale 1 gives 300x75) and centred
			// on the frame centre.
			if ((displayText != null) && (displayText.length() < 1) && (textItem.frameId.equals("book_textbox_seneca")))

			{
				BitmapDrawable localDrawable1 = (BitmapDrawable)getResources().getDrawable(R.drawable.txt_title2);

				Bitmap localBitmap5 = localDrawable1.getBitmap();
				if (localBitmap5.getWidth() > itemWidth * pageScale) {
					localBitmap5 = AppUtils.scaleBitmap(
							context,
							(int)(pageScale * itemWidth),
							(int)(localBitmap5.getHeight()
									* pageScale
									* itemWidth
									/ localBitmap5.getWidth()),
									localBitmap5, 0);
				}
				localDrawable1 = new BitmapDrawable(localBitmap5);
				this.textEditView.addDrawableSticker(
						this.getActivity(), localDrawable1, false,
						(itemWidth / 2.0F + (lyWidth - lyOffsetX))
								* pageScale
								- localBitmap5.getWidth() / 2,
								(itemHeight / 2.0F + (lyHeight - lyOffsetY))
										* pageScale
										- localBitmap5.getHeight() / 2,
								localBitmap5.getWidth(), localBitmap5.getHeight(), j);

				continue;
			}

			// Real text is rendered when the text is null or non-empty, for type 7, and for the
			// title frame; any other empty frame gets the date or text placeholder in the else
			// branch.
			if ((displayText == null)
					|| (displayText.length() >= 1)
					|| (textItem.fenralixType == 7)
					|| (textItem.frameId.equals("book_textbox_seneca")))
			{
				int itemColor = Color.rgb(red, green, blue);
				String wrappedText = PageRenderer.wrapText(this.context, displayText, fontName, itemColor, fontSize, itemWidth, alignment);
				String[] lines;
				// Truncates to three lines, cutting the last three characters of the third line
				// and appending "..." (for example "abcdefgh" becomes "abcde..."), and writes the
				// result back into the model.
				if (textItem.initialHeight_unused) {

					lines = wrappedText.split("\n");
					if (lines.length > 3) {
						wrappedText = "";
						for (int lineIdx = 0; lineIdx < 3; ++lineIdx) {
							wrappedText = wrappedText + (lineIdx == 2 ? lines[lineIdx].substring(0, Math.max(0, lines[lineIdx].length() - 3)) + "..." : new StringBuilder().append(lines[lineIdx]).append("\n").toString());

						}

					}

					textItem.text = wrappedText;
				}

				// Text is rendered at model size and then scaled by pageScale into screen pixels.
				Bitmap localBitmap8 = PageRenderer.createMultilineTextBitmap(this.context, wrappedText, fontName, itemColor, fontSize, itemWidth, lineHeight, alignment);

				// The rounded background is 40 model pixels taller than the text. For a 100 px
				// text bitmap at pageScale 0.5, the scaled text is 50 px, the background 140*0.5 =
				// 70 px, and the text sits between 10 and 60.
				int roundedHeight = textItem.rounded ? localBitmap8.getHeight() + 40 : 0;
				Bitmap localBitmap9 = AppUtils.scaleBitmap(
						this.context,
						(int)(localBitmap8.getWidth() * pageScale),
						(int)(localBitmap8.getHeight() * pageScale),
						localBitmap8, 0);


				if (textItem.rounded) {
					BitmapDrawable textDrawable = new BitmapDrawable(localBitmap9);

					Bitmap roundedBitmap = Bitmap.createBitmap(
							localBitmap9.getWidth(),
							(int)(roundedHeight * pageScale), Bitmap.Config.ARGB_8888);

					Drawable localDrawable2 = getResources().getDrawable(R.drawable.kids_text_round);
					Canvas localCanvas2 = new Canvas(roundedBitmap);
					localDrawable2.setBounds(0, 0, localCanvas2.getWidth(), localCanvas2.getHeight());
					localDrawable2.draw(localCanvas2);
					int innerTop = (roundedBitmap.getHeight() - localBitmap9.getHeight()) / 2;
					int roundedWidth = roundedBitmap.getWidth();
					int halfRoundedHeight = roundedBitmap.getHeight() / 2;
					textDrawable.setBounds(0, innerTop, roundedWidth, localBitmap9.getHeight() / 2 + halfRoundedHeight);
					textDrawable.draw(localCanvas2);

					// Keeps the frame's bottom edge fixed while its height becomes the rounded
					// background's height in model units.
					lyHeight = itemHeight - roundedBitmap.getHeight() / pageScale + lyHeight;
					textItem.top = lyHeight;
					itemHeight = roundedBitmap.getHeight() / pageScale;
					textItem.height = itemHeight;
					localBitmap9 = roundedBitmap;

				}

				if (!textItem.frameId.equals("book_textbox_seneca")) {
					// Non-title frames shrink to the rendered height. With a 200-unit frame and
					// 120 units of text, "middle" moves the top down by 40 and "bottom" by 80,
					// while "top" leaves it in place.
					if (textItem.verticalAlign.equals("middle")) {
						lyHeight = lyHeight + (itemHeight - localBitmap9.getHeight() / pageScale) / 2.0F;
						textItem.top = lyHeight;
						itemHeight = localBitmap9.getHeight() / pageScale;
						textItem.height = itemHeight;
					} else if (textItem.verticalAlign.equals("bottom")) {
						lyHeight = lyHeight + (itemHeight - localBitmap9.getHeight() / pageScale);
						textItem.top = lyHeight;
						itemHeight = localBitmap9.getHeight() / pageScale;
						textItem.height = itemHeight;
					}

					// Keeps the frame inside one half of the spread, with a 51-unit side margin
					// and a width of at most half minus 102. For frameW 1200 the width cap is 498,
					// left-half frames stay between 51 and 549, and right-half frames stay between
					// 651 and 1149.
					float frameW = sourceWidth;
					float frameH = sourceHeight;
					float itemLeft = textItem.left;
					float itemCenterX = itemWidth / 2.0F + itemLeft;
					float itemTop = textItem.top;
					float halfFrameW = frameW / 2.0F;
					float maxItemWidth = halfFrameW - 102.0F;
					if (itemWidth > maxItemWidth)
						itemWidth = maxItemWidth;
					textItem.width = itemWidth;
					textItem.height = itemHeight;

					float relativeLeft = itemLeft - lyOffsetX;
					if (itemCenterX < halfFrameW)
					{
						if (relativeLeft < 51.0F)
							textItem.left = (lyOffsetX + 51.0F);
						float rightEdge = textItem.left - lyOffsetX + itemWidth;
						float maxRight = halfFrameW - 51.0F;
						if (rightEdge > maxRight)
							textItem.left = maxRight - itemWidth + lyOffsetX;
					} else {
						float minLeft = halfFrameW + 51.0F;
						if (relativeLeft < minLeft)
							textItem.left = (minLeft + lyOffsetX);
						float rightEdge = textItem.left - lyOffsetX + itemWidth;
						float maxRight = frameW - 51.0F;
						if (rightEdge > maxRight)
							textItem.left = maxRight - itemWidth + lyOffsetX;
					}
					lyWidth = textItem.left;

					// The bottom is clamped to 25.5 units above the page edge before the top is
					// clamped to 51 units, so the top limit wins when a frame is too tall for
					// both.
					float maxBottom = frameH - 25.5F;
					if (itemTop - lyOffsetY + itemHeight > maxBottom) {
						lyHeight = maxBottom - itemHeight + lyOffsetY;
						textItem.top = lyHeight;
					}
					if (textItem.top - lyOffsetY < 51.0F) {
						lyHeight = lyOffsetY + 51.0F;
						textItem.top = lyHeight;
					}

				} else {
					// The title frame never shrinks; it only grows its local height when the
					// rendered text is taller than the frame.
					if (itemHeight < localBitmap9.getHeight() / pageScale) {

						itemHeight = localBitmap9.getHeight() / pageScale;

						if (textItem.verticalAlign.equals("middle")) {
							lyHeight = lyHeight + (itemHeight - localBitmap9.getHeight() / pageScale) / 2.0F;
						} else if (textItem.verticalAlign.equals("bottom")) {
							lyHeight = lyHeight + (itemHeight - localBitmap9.getHeight() / pageScale);
						}
						textItem.top = lyHeight;
					}

				}

				// The title text is turned by 90 degrees, and its unrotated bitmap is recycled.
				if (textItem.frameId.equals("book_textbox_seneca")) {
					Matrix localMatrix = new Matrix();
					localMatrix.postRotate(90);
					Bitmap localBitmap10 = Bitmap.createBitmap(
							localBitmap9, 0, 0,
							localBitmap9.getWidth(),
							localBitmap9.getHeight(),
							localMatrix, true);
					localBitmap9.recycle();
					localBitmap9 = localBitmap10;
				}

				Drawable localDrawable3 = new BitmapDrawable(localBitmap9);

				if (!textItem.frameId.equals("book_textbox_seneca")) {
					// Author, date and type 11 frames, and every frame on mode 2 or 3 pages, are
					// drawn straight into the upper layer and cannot be edited as stickers; all
					// other frames become stickers.
					if ((textItem.fenralixType == 11)
							|| (textItem.fenralixType == 8)
							|| (textItem.fenralixType == 7)
							|| (pageData.mode == 2)
							|| (pageData.mode == 3)) {
						localDrawable3.setBounds(
								(int)((lyWidth - lyOffsetX) * pageScale),
								(int)((lyHeight - lyOffsetY) * pageScale),
								(int)(((lyWidth - lyOffsetX) * pageScale + localBitmap9.getWidth())),
								(int)(((lyHeight - lyOffsetY) * pageScale + localBitmap9.getHeight())));
						localDrawable3.draw(highCanvas);
					} else {
						this.textEditView.addDrawableSticker(
								this.getActivity(), localDrawable3,
								false, (lyWidth - lyOffsetX) * pageScale, (lyHeight - lyOffsetY)
								* pageScale, localBitmap9.getWidth(), localBitmap9.getHeight(), j);
					}
				} else {
					// Positions the rotated title around the frame centre, using half of
					// itemHeight because the rotated bitmap's width and height are swapped.
					this.textEditView.addDrawableSticker(
							this.getActivity(), localDrawable3, false, (lyWidth - lyOffsetX + itemWidth / 2.0F)
							* pageScale - itemHeight / 2.0F, (lyHeight - lyOffsetY - itemWidth / 2.0F - 4.0F)
							* pageScale + itemHeight / 2.0F, localBitmap9.getWidth(), localBitmap9.getHeight(), j);
				}

			} else {
				// Placeholder for an empty text frame: the date image for type 10 and the text
				// image otherwise, scaled down to the frame width and centred on the frame.
				Bitmap localBitmap7 = null;
				BitmapDrawable localBitmapDrawable7;
				if (textItem.fenralixType == 10)
					localBitmapDrawable7 = (BitmapDrawable)getResources().getDrawable(R.drawable.date);
				else {
					localBitmapDrawable7 = (BitmapDrawable)getResources().getDrawable(R.drawable.text);
				}
				localBitmap7 = localBitmapDrawable7.getBitmap();

				if (localBitmap7.getWidth() > itemWidth * pageScale) {
					localBitmap7 = AppUtils.scaleBitmap(
							this.context,
							(int)(pageScale * itemWidth),
							(int)(localBitmap7.getHeight() * pageScale
									* itemWidth / localBitmap7.getWidth()),
									localBitmap7, 0);
				}
				BitmapDrawable localBitmapDrawable8 = new BitmapDrawable(localBitmap7);
				this.textEditView.addDrawableSticker(
						this.getActivity(), localBitmapDrawable8, false,
						(itemWidth / 2.0F + (lyWidth - lyOffsetX)) * pageScale
						- localBitmap7.getWidth() / 2, (itemHeight / 2.0F + (lyHeight - lyOffsetY))
						* pageScale
						- localBitmap7.getHeight() / 2, localBitmap7.getWidth(), localBitmap7.getHeight(), j);
			}

		}

		// The layers are attached only after all drawing has finished, replacing the views' old
		// bitmaps, which releaseBitmaps already cleared.
		this.iconImage.setImageBitmap(this.iconBitmap);
		this.iconImageLow.setImageBitmap(this.iconBitmapLow);

	}

	/**
	 * Binds the page views and button listeners, hides the edit-frame button, and defers the first
	 * layoutPage by 100 ms, since no size has been measured when this returns.
	 */
	@Override
	public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
	{
		this.pageRoot = (RelativeLayout)paramLayoutInflater.inflate(R.layout.calendar_edit_page, paramViewGroup, false);
		RelativeLayout localRelativeLayout =
				this.pageRoot.findViewById(R.id.ly_bg);

		this.backgroundImage = this.pageRoot.findViewById(R.id.imvBg);
		this.pageEffectImage = this.pageRoot.findViewById(R.id.imvPageEffect);
		this.pageEffectImageLow = this.pageRoot.findViewById(R.id.imvPageEffect_low);
		this.controlBar = this.pageRoot.findViewById(R.id.lyControlBar);
		this.changePhotoButton = this.pageRoot.findViewById(R.id.btnChangePhoto);
		this.rotateLeftButton = this.pageRoot.findViewById(R.id.btnRotate1);
		this.rotateRightButton = this.pageRoot.findViewById(R.id.btnRotate2);
		this.zoomInButton = this.pageRoot.findViewById(R.id.btnZoomIn);
		this.zoomOutButton = this.pageRoot.findViewById(R.id.btnZoomOut);
		this.initButton = this.pageRoot.findViewById(R.id.btnInit);
		((LinearLayout)this.pageRoot.findViewById(
				R.id.btnEditFrame)).setVisibility(View.GONE);
		this.capturedLayout = this.pageRoot.findViewById(R.id.captured_layout);
		this.pageContainer = this.pageRoot.findViewById(R.id.lyContainer);
		this.pageEffectLayout = this.pageRoot.findViewById(R.id.lyPageEffect);
		this.pageEffectLayoutLow = this.pageRoot.findViewById(R.id.lyPageEffect_low);
		this.iconImage = this.pageRoot.findViewById(R.id.imvIcon);
		this.iconImageLow = this.pageRoot.findViewById(R.id.imvIcon_low);
		this.capturedLayoutBase = this.pageRoot.findViewById(R.id.captured_layout_base);
		this.borderContainer = this.pageRoot.findViewById(R.id.borderContainer);
		this.resizeBorderImage = this.pageRoot.findViewById(R.id.imvResizeBorder);
		this.textEditView = this.pageRoot.findViewById(R.id.viewMultitouch);

		this.changePhotoButton.setOnClickListener(new ChangePhotoClickListener(this));
		this.zoomInButton.setOnClickListener(new ZoomInClickListener(this));
		this.zoomOutButton.setOnClickListener(new ZoomOutClickListener(this));
		this.initButton.setOnClickListener(new RotateClickListener(this));
		this.rotateLeftButton.setOnClickListener(new RotateLeftClickListener(this));
		this.rotateRightButton.setOnClickListener(new RotateRightClickListener(this));

		this.refreshHandler.sendEmptyMessageDelayed(0, 100);

		this.rootView = this.pageRoot;
		return this.rootView;
	}



	/**
	 * Draws the resize outline around the selected cell, retrying through toolbarHandler while the
	 * cell is still unmeasured.
	 */
	public void positionBorder()
	{
		if (this.selectedCell == null)
			return;

		if ((this.selectedCell.getWidth() == 0)
				|| (this.selectedCell.getHeight() == 0)) {
			toolbarHandler.sendEmptyMessageDelayed(0, 100L);
			return;
		}

		int[] location = new int[2];
		this.selectedCell.getLocationOnScreen(location);
		int absX = location[0];
		int absY = location[1];

		DraveLinImageCell cell = this.selectedCell;
		borderBitmap = cell.dragController.createOutlineBitmap(
				cell.getWidth(), this.selectedCell.getHeight());

		this.pageContainer.getLocationOnScreen(location);
		int containerX = location[0];
		int containerY = location[1];


		// The padding places the outline at the cell's offset inside pageContainer, moved back by
		// bubbleRadius: a cell at screen x 340, a container at x 100 and a radius of 20 give a
		// left padding of 220.
		this.borderContainer.setPadding(
				(absX - containerX) - this.selectedCell.dragController.bubbleRadius,
				(absY - containerY) - this.selectedCell.dragController.bubbleRadius, 0, 0);

		this.resizeBorderImage.setImageBitmap(borderBitmap);
		this.resizeBorderImage.setVisibility(View.VISIBLE);
	}

	@Override
	public void onCreate(Bundle paramBundle)
	{
		super.onCreate(paramBundle);
	}

	@Override
	public void onDestroyView() {
		// Bitmaps are released before super.onDestroyView while the view fields are still bound,
		// because releaseBitmaps reads them without null checks.
		releaseBitmaps();
		// 재진입 시 크기 재계산 필요
		containerWidth = 0.0F;
		containerHeight = 0.0F;
		super.onDestroyView();
	}

}
