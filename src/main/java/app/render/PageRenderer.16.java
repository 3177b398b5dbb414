package app.render;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Iterator;
import app.galrilio.ui.Book;
import app.galrilio.ui.PageImage;
import shape.CropRect;
import fenralix.app.galrilio.PageLayout;
import fenralix.app.photobook.PhotoBookRegistry;

import fenralix.app.R;

/**
 * Renders one page into a bitmap, scaled down by displayScale and padded on every side so the
 * shadow frame has room.
 */
public class PageRenderer {
	public static final int SHARED_CONSTANT;

	// Vẽ ảnh một trang: nền, trang trí, ảnh trong khung, chữ và khung bóng
	public static final Bitmap renderPage(Context context, Book book, PageLayout layout,
			PageLayout backgroundLayout, float displayScale) {
		Bitmap bitmap;
		Canvas canvas;
		Iterator<PageLayout.IconFrame> i;
		int i2;
		String imageName;
		String bitmapPath;
		for (int i3 = 0; i3 < layout.textFrames.size() && layout.textFrames.get(i3).frameType != 5; i3++) {
		}
		int marginX = 0, marginY = 0;
		// Only a book of type 2 whose page is of kind 1 with an "H" cover gets margins. They are
		// in layout units and are added to every decoration, photo and text position below, but
		// not to the overlay icons or the page background.
		if (book.bookType == 2 && getCoverTypeCode(layout.productType).equals("H") && layout.pageKind == 1) {
			if (paperSizeCode(layout.productType).equals("10x8^H")) {
				marginY = 42;
			} else {
				marginY = 56;
			}
			marginX=42;
		}
		// Chọn ảnh khung bóng và lề mở rộng theo loại bìa
		int extendY = 7;
		int extendX;
		String imagePath = "hard_page_10x10.png";
		// Pages of kind 1 choose a cover frame; every other kind chooses a page frame. The padding
		// differs by cover type and version.
		if (layout.pageKind == 1) {
			if (getCoverTypeCode(book.version).equals("H")) {
				if (isSupportedType(book.version)) {
					imagePath = "hard_cover_";
					imagePath=imagePath + getPaperSizeName2(layout.productType);
					imagePath= imagePath + ".png";
					extendX = 10;
					extendY = 10;
				} else if (book.version == 9) {
					imagePath = "hard_cover_10x8.png";
					extendX = 10;
					extendY = 10;
				} else if (book.version == 7) {
					imagePath = "hard_cover_7x5.png";
					extendX = 8;
					extendY = 8;
				} else {
					extendX = 28;
					extendY = 10;
				}
			} else if (getCoverTypeCode(book.version).equals("S")) {
				if (isSupportedType(book.version)) {
					imagePath = "soft_cover_";
					imagePath =imagePath+getPaperSizeName2(layout.productType);
					imagePath= imagePath + ".png";
					extendX = 10;
					extendY = 10;
				} else if (book.version == 16) {
					imagePath = "soft_cover_10x8.png";
					extendX = 10;
					extendY = 10;
				} else if (book.version == 15) {
					imagePath = "soft_cover_7x5.png";
					extendX = 8;
					extendY = 8;
				} else {
					extendX = 28;
					extendY = 10;
				}
			} else if (isSpecialCover(book.version)) {
				// With an empty imagePath the shadow lookup further down points at the directory
				// itself. That decode yields no drawable, so no frame is drawn for this cover.
				imagePath = "";
				extendX = 28;
				extendY = 10;
			} else if (isSupportedType(book.version)) {
				imagePath = "leather_cover_icon_";
				imagePath =imagePath+layout.styleCode;
				imagePath =imagePath+ "_10x10.png";
				extendX = 0;
				extendY = 0;
			} else {
				imagePath = "leather_cover_icon_";
				imagePath =imagePath+layout.styleCode;
				imagePath =imagePath+"_";
				imagePath =imagePath+getPaperSizeName2(layout.productType);
				imagePath =imagePath+".png";
				extendX = 0;
				extendY = 0;
			}
		} else if (getCoverTypeCode(book.version).equals("H")) {
			if (isSupportedType(book.version)) {
				extendX = 28;
				extendY = 10;
			} else if (book.version == 9) {
				extendX = 28;
				extendY = 10;
				imagePath = "hard_page_10x8.png";
			} else if (book.version == 7) {
				// This branch leaves extendY at its default of 7.
				extendX = 18;
				imagePath = "hard_page_7x5.png";
			} else {
				extendX = 28;
				extendY = 10;
			}
		} else if (getCoverTypeCode(book.version).equals("S")) {
			if (isSupportedType(book.version)) {
				extendX = 28;
				extendY = 10;
				imagePath = "soft_page_10x10.png";
			} else if (book.version == 16) {
				extendX = 28;
				extendY = 10;
				imagePath = "soft_page_10x8.png";
			} else if (book.version == 15) {
				extendX = 18;
				imagePath = "soft_page_7x5.png";
			} else {
				extendX = 28;
				extendY = 10;
			}
		} else {
			if (isSupportedType(book.version)) {
				imagePath = "leather_page_";
				imagePath =imagePath+ expandColorCode(book.coverColor);
				imagePath =imagePath+ "_10x10.png";
			} else {
				imagePath = "leather_page_";
				imagePath =imagePath+expandColorCode(book.coverColor);
				imagePath =imagePath+ "_";
				imagePath =imagePath+getPaperSizeName2(book.version);
				imagePath =imagePath+ ".png";
			}
			// This overrides the leather page frame with a per-page file. The page number must
			// parse as an int, or the NumberFormatException aborts the whole render with null.
			if (isSpecialCover(layout.productType) && layout.pageKind != 1) {
				imagePath = "page_" + getPaperSizeName2(layout.productType) + "_" + Integer.parseInt(book.pageNumber)
						+ ".png";
			}
			extendX = 28;
			extendY = 10;
		}
		// Padding is split evenly around the page: offset is one side and sizeExtend is both
		// sides. For example, extendX 28 at displayScale 2 gives offsetX 14 and sizeExtendX 28.
		int offsetX = (int) (((float) extendX) / displayScale );
		int offsetY = (int) (((float) extendY) / displayScale);
		int sizeExtendX = (int) ((((float) extendX) * 2.0f) / displayScale);
		int sizeExtendY = (int) ((((float) extendY) * 2.0f) / displayScale);
		float bitmapWidth = ((float) layout.getPageWidth()) / displayScale ;
		float bitmapHeight = ((float) layout.getPageHeight()) / displayScale;
		try {
			// Canvas size = scaled page plus both paddings, e.g. a 1000-unit page at scale 2 with
			// extendX 28 gives 500 + 28 = 528 px.
			bitmap = Bitmap.createBitmap((int) (bitmapWidth) + sizeExtendX, ((int) (bitmapHeight)) + sizeExtendY,
					Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
			// On a hard cover's inner pages the facing page's background is painted first,
			// mirrored, so it shows through where the page's own background leaves gaps.
			if (book.bookType == 2 && getCoverTypeCode(book.version).equals("H") && layout.pageKind != 1) {
				// Nền của trang đối diện, lật ngang
				Bitmap localBitmap = decodeSampledBitmap(
						StoragePaths.galrilioV2BackgroundPath + backgroundLayout.getBackgroundFile(),
						(int) (bitmapWidth) + sizeExtendX, ((int) (bitmapHeight)) + sizeExtendY);
				// When margins are in use, the decoded background is cropped by the margin first.
				// displayScaleEx converts layout units to decoded pixels along the axis the bitmap
				// was reduced more on.
				if (marginX != 0) {
					float postDecoHeight;
					float frameHeight;
					if (backgroundLayout.getPageWidth() / localBitmap.getWidth() > backgroundLayout.getPageHeight()
							/ localBitmap.getHeight()) {
						postDecoHeight = layout.getPageWidth();
						frameHeight = (float) localBitmap.getWidth();
					} else {
						postDecoHeight = layout.getPageHeight();
						frameHeight = (float) localBitmap.getHeight();
					}
					// For example, a page width of 1000 over a decoded width of 500 gives
					// displayScaleEx 2, so marginX 42 crops 21 px off each side.
					float displayScaleEx = postDecoHeight / frameHeight;
					localBitmap = Bitmap.createBitmap(localBitmap, (int) (((float) marginX) / displayScaleEx),
							(int) (((float) marginY) / displayScaleEx),
							(int) ((((float) layout.getPageWidth()) - (((float) marginX) * 2.0f)) / displayScaleEx),
							(int) ((((float) layout.getPageHeight()) - (((float) marginY) * 2.0f)) / displayScaleEx));
				}
				Bitmap bgBitmap = Bitmap.createBitmap((int) (bitmapWidth) + sizeExtendX,
						((int) (bitmapHeight)) + sizeExtendY, Bitmap.Config.ARGB_8888);
				Canvas canvas3 = new Canvas(bgBitmap);
				Drawable drawable = new BitmapDrawable(localBitmap);
				drawable.setBounds(0, 0, (int) (bitmapWidth) + sizeExtendX,
						((int) (bitmapHeight)) + sizeExtendY);
				drawable.draw(canvas3);
				// preScale(-1, 1) around the canvas centre mirrors the background left to right
				// without shifting it.
				Matrix matrix = new Matrix();
				matrix.preScale(-1.0f, 1.0f, (((int) (((float) sizeExtendX + bitmapWidth) )) / 2),
						(((int) (((float) sizeExtendY + bitmapHeight) )) / 2));
				canvas.drawBitmap(bgBitmap, matrix, null);
			}
			imageName = layout.getBackgroundFile();
			// Leather covers of kind 1 take their background from the shadow directory. Special
			// covers also replace the file name with one built from the paper size and the book
			// id.
			if (layout.pageKind == 1 && getCoverTypeCode(layout.productType).equals("L")) {
				String shadowDir;
				if(book.bookType == 1){
					shadowDir = StoragePaths.galrilioShadowPath;
				}else{
					shadowDir = StoragePaths.galrilioV2ShadowPath;
				}
				if (isSpecialCover(book.version)) {
					imageName = "leather_cover_";
					imageName= imageName +getPaperSizeName2(book.version);
					imageName= imageName+ "_";
					imageName = imageName+book.bookId;
					imageName= imageName+ ".jpg";
					bitmapPath =StoragePaths.galrilioV2ShadowPath;
				} else {
					bitmapPath = StoragePaths.galrilioV2ShadowPath;
				}
			} else if(book.bookType == 1){
				bitmapPath =StoragePaths.galrilioBackgroundPath;
			}else{
				bitmapPath = StoragePaths.galrilioV2BackgroundPath;
			}
			String file = bitmapPath +imageName;
			BitmapDrawable drawable = null;
			try {
				// A missing background file is skipped and the rest of the page still renders.
				if (new File(file).exists()) {
					FileInputStream bitmapStream = new FileInputStream(file);
					drawable = new BitmapDrawable(bitmapStream);
					drawable.setBounds(offsetX, offsetY, offsetX+((int) (bitmapWidth)),
							offsetY+ ((int) (bitmapHeight)));
					// Special cover pages stretch the background over the padding as well, not
					// just the page area.
					if (isSpecialCover(book.version) && layout.pageKind == 1) {
						drawable.setBounds(0, 0, ((int) (bitmapWidth)) + sizeExtendX,
								((int) (bitmapHeight)) + sizeExtendY);
					}
					drawable.draw(canvas);
				}
			} catch (FileNotFoundException e3) {
				drawable = null;
			}
			// Biểu tượng lớp phủ; với bìa đặc biệt dùng ảnh bìa của người dùng
			i = layout.overlayIcons.iterator();
			while (i.hasNext()) {
				PageLayout.IconFrame iconFrame = i.next();
				try {
					// For special covers the icon stands for the user's cover image, so its frame
					// is recomputed here and the fields of iconFrame are changed in place.
					if (isSpecialCover(book.version) && layout.pageKind == 1) {
						try {
							// When the book has no source size, it is filled from the icon's own
							// size. The values are written back to book, so later renders reuse
							// them.
							if (book.sourceWidth == null || book.sourceHeight == null || book.sourceWidth.equals("")
									|| book.sourceHeight.equals("")) {
								book.sourceHeight = String.format("%f", iconFrame.height);
								book.sourceWidth = String.format("%f", iconFrame.width);
							}
							// Layout mode "2" pins the image to the bottom-right corner. Every
							// other mode centres it and derives its height from the source aspect
							// ratio. For example, a width of 300 with a source of 600x400 gives
							// height 200.
							if (book.layoutMode.equals("2")) {
								iconFrame.left = layout.getPageWidth() - iconFrame.width;
								iconFrame.top = layout.getPageHeight() - iconFrame.height;
							} else {
								float halfWidth = layout.getPageWidth() / 2.0f;
								float halfWidth2 = layout.getPageWidth() / 2.0f;
								float width = iconFrame.width;
								iconFrame.left = androidx.activity.result.d_2.a(halfWidth2, width, 2.0F, halfWidth);
								iconFrame.height = width / Float.parseFloat(book.sourceWidth)
										* Float.parseFloat(book.sourceHeight);
								iconFrame.top = (layout.getPageHeight() - iconFrame.height) / 2.0f;
							}
						} catch (Exception e4) {
							e4.printStackTrace();
						}
					}
					// Frame edges are converted to canvas pixels and then shifted by the padding
					// offset when drawn.
					int left = (int) (iconFrame.left / displayScale );
					int top = (int) (iconFrame.top / displayScale );
					int right = (int) ((iconFrame.left + iconFrame.width) / displayScale );
					int bottom = (int) ((iconFrame.top + iconFrame.height) / displayScale );
					try {
						// The cover number must parse as an int. A failure is caught by the outer
						// handler, which logs it and skips only this icon.
						if (isSpecialCover(book.version) && layout.pageKind == 1) {
							iconFrame.iconFile = "coverfrom_" + String.format("%d", Integer.parseInt(book.coverNumber)) + "_"
									+ book.coverSuffix + ".png";
						}
						bitmapPath = StoragePaths.galrilioV2DecoPath;
						file = bitmapPath + iconFrame.iconFile;
						if (book.bookType == 1) {
							file = StoragePaths.galrilioDecoPath + iconFrame.iconFile;
						}
						if (new File(file).exists()) {
							if (book.bookType == 1) {
								FileInputStream decoStream = new FileInputStream(StoragePaths.galrilioDecoPath + iconFrame.iconFile);
								drawable = new BitmapDrawable(decoStream);
							} else {
								FileInputStream decoStream = new FileInputStream(StoragePaths.galrilioV2DecoPath + iconFrame.iconFile);
								drawable = new BitmapDrawable(decoStream);
							}
							drawable.setBounds(left + offsetX, top + offsetY, right + offsetX, bottom + offsetY);
							drawable.draw(canvas);
						}
					} catch (FileNotFoundException e4) {
					}
					// The bitmap is recycled right after drawing to free memory before the next
					// decoration is decoded.
					if (drawable != null) {
						if (drawable.getBitmap() != null) {
							drawable.getBitmap().recycle();
						}
					}
				} catch (RuntimeException e5) {
					Log.e("Load icon error", iconFrame.iconFile);
					e5.printStackTrace();
				} catch (Exception e6) {
					Log.e("Load icon error", iconFrame.iconFile);
					e6.printStackTrace();
				} catch (OutOfMemoryError e7) {
					e7.printStackTrace();
				}
			}
			// Trang trí lớp dưới
			i = layout.iconFrames.iterator();
			while (i.hasNext()) {
				PageLayout.IconFrame iconFrame = i.next();
				if (iconFrame.iconId.equals("deco_low") || iconFrame.iconId.equals("layout_deco_low")) {
					try {
						int left = (int) ((iconFrame.left + ((float) marginX)) / displayScale );
						int top = (int) ((iconFrame.top + ((float) marginY)) / displayScale);
						int right = (int) ((((iconFrame.left + iconFrame.width) + ((float) marginX)) / displayScale));
						int bottom = (int) ((((iconFrame.top + iconFrame.height) + ((float) marginY)) / displayScale));
						try {
							bitmapPath =StoragePaths.galrilioV2DecoPath;
							file = bitmapPath + iconFrame.iconFile;
							if(book.bookType == 1) {
								file = StoragePaths.galrilioDecoPath + iconFrame.iconFile;
							}
							if(new File(file).exists()) {
								if (book.bookType == 1) {
									FileInputStream decoStream = new FileInputStream(StoragePaths.galrilioDecoPath + iconFrame.iconFile);
									drawable = new BitmapDrawable(decoStream);
								} else{
									FileInputStream decoStream = new FileInputStream(StoragePaths.galrilioV2DecoPath + iconFrame.iconFile);
									drawable = new BitmapDrawable(decoStream);
								}
								drawable.setBounds(left + offsetX, top + offsetY, right + offsetX, bottom + offsetY);
								drawable.draw(canvas);
							}
						} catch (FileNotFoundException e4) {
						}
						if (drawable != null) {
							if (drawable.getBitmap() != null) {
								drawable.getBitmap().recycle();
							}
						}
					} catch (RuntimeException e8) {
						Log.e("Load icon error", iconFrame.iconFile);
						e8.printStackTrace();
					} catch (Exception e9) {
						Log.e("Load icon error", iconFrame.iconFile);
						e9.printStackTrace();
					} catch (OutOfMemoryError e10) {
						e10.printStackTrace();
					}
				}
			}
			i = layout.frameIcons.iterator();
			while (i.hasNext()) {
				PageLayout.IconFrame iconFrame = i.next();
				if (iconFrame.iconId.equals("deco_low")) {
					try {
						int left = (int) ((iconFrame.left + ((float) marginX)) / displayScale );
						int top = (int) ((iconFrame.top + ((float) marginY)) / displayScale);
						int right = (int) ((((iconFrame.left + iconFrame.width) + ((float) marginX)) / displayScale));
						int bottom = (int) ((((iconFrame.top + iconFrame.height) + ((float) marginY)) / displayScale));
						try {
							bitmapPath =StoragePaths.galrilioV2DecoPath;
							file = bitmapPath + iconFrame.iconFile;
							if(book.bookType == 1) {
								file = StoragePaths.galrilioDecoPath + iconFrame.iconFile;
							}
							if(new File(file).exists()) {
								if (book.bookType == 1) {
									FileInputStream decoStream = new FileInputStream(StoragePaths.galrilioDecoPath + iconFrame.iconFile);
									drawable = new BitmapDrawable(decoStream);
								} else{
									FileInputStream decoStream = new FileInputStream(StoragePaths.galrilioV2DecoPath + iconFrame.iconFile);
									drawable = new BitmapDrawable(decoStream);
								}
								drawable.setBounds(left + offsetX, top + offsetY, right + offsetX, bottom + offsetY);
								drawable.draw(canvas);
							}
						} catch (FileNotFoundException e4) {
						}
						if (drawable != null) {
							if (drawable.getBitmap() != null) {
								drawable.getBitmap().recycle();
							}
						}
					} catch (RuntimeException e8) {
						Log.e("Load icon error", iconFrame.iconFile);
						e8.printStackTrace();
					} catch (Exception e9) {
						Log.e("Load icon error", iconFrame.iconFile);
						e9.printStackTrace();
					} catch (OutOfMemoryError e10) {
						e10.printStackTrace();
					}
				}
			}
			// Ảnh trong khung, cắt theo mặt nạ
			i2 = 0;
			while (i2 < layout.imageFrames.size()) {
				PageLayout.Frame frame = (PageLayout.ImageFrame) layout.imageFrames.get(i2);
				float offsetLeft = 98.0f;
				float offsetTop = 79.0f;
				float frameWidth = 154.0f;
				float frameHeight = 153.0f;
				if (frame != null) {
					offsetLeft = (frame.left + ((float) marginX)) / displayScale;
					offsetTop = (frame.top + ((float) marginY)) / displayScale;
					frameWidth = frame.width / displayScale;
					frameHeight = frame.height / displayScale;
				}
				// A frame with no matching or named image is left empty. Photos are paired with
				// frames by index.
				if (layout.pageImages.size() > i2 && layout.pageImages.get(i2) != null) {
					imageName =  layout.pageImages.get(i2).name;
				} else {
					imageName = "";
				}
				if (frame != null && !imageName.equals("")) {
					PageImage iconImageBitmap = layout.pageImages.get(i2);
					Bitmap bitmap_rotate;
					// For flipped images the crop comes from the image's endX, endY and cropLeft
					// fields. The scale is the loaded width divided by (endY - endX), and negative
					// offsets are clamped to 0.
					if (iconImageBitmap != null && iconImageBitmap.flipped ) {
						Bitmap sourceBitmap = ImageLoader.loadBitmapRotated(imageName, 1024, iconImageBitmap.type2);
						float hp2 = sourceBitmap.getWidth();
						float cropStart = iconImageBitmap.endX;
						float displayScaleEx = hp2 / (iconImageBitmap.endY - cropStart);
						int offsetXEx = (int) ((frame.left - cropStart) * displayScaleEx);
						int offsetYEx = (int) ((frame.top - iconImageBitmap.cropLeft) * displayScaleEx);
						int hFrameEx = (int) (frame.width * displayScaleEx);
						int vFrameEx = (int) (frame.height * displayScaleEx);
						if (offsetXEx < 0) {
							offsetXEx = 0;
						}
						if (offsetYEx < 0) {
							offsetYEx = 0;
						}
						bitmap_rotate = Bitmap.createBitmap(sourceBitmap, offsetXEx, offsetYEx,
								offsetXEx + hFrameEx > sourceBitmap.getWidth() ? sourceBitmap.getWidth() - offsetXEx : hFrameEx,
								offsetYEx + vFrameEx > sourceBitmap.getHeight() ? sourceBitmap.getHeight() - offsetYEx : vFrameEx);
					} else if (iconImageBitmap != null && iconImageBitmap.loaded) {
						Bitmap sourceBitmap = ImageLoader.loadBitmapRotated(imageName, 1024,iconImageBitmap.type2);
						float displayScaleEx;
						// type2 is passed as the rotation to the loader. When it is not a multiple
						// of 180, the loaded width corresponds to the stored height, so the scale
						// divides by imageHeight.
						if (iconImageBitmap.type2 % 180 == 0) {
							displayScaleEx = iconImageBitmap.imageWidth;
						} else {
							displayScaleEx = iconImageBitmap.imageHeight;
						}
						displayScaleEx = sourceBitmap.getWidth()/ displayScaleEx;
						CropRect crop = iconImageBitmap.filter;
						float cropLeft = crop.left;
						int offsetXEx = (int) (cropLeft * displayScaleEx);
						float cropTop = crop.top;
						int offsetYEx = (int) (cropTop * displayScaleEx);
						int hFrameEx = (int) ((crop.right - cropLeft) * displayScaleEx);
						int vFrameEx = (int) ((crop.bottom - cropTop) * displayScaleEx);
						// The crop is clamped to the loaded bitmap, since createBitmap throws if
						// the region falls outside the source.
						if (offsetXEx < 0) {
							offsetXEx = 0;
						}
						if (offsetYEx < 0) {
							offsetYEx = 0;
						}
						if (offsetXEx + hFrameEx > sourceBitmap.getWidth()) {
							hFrameEx = sourceBitmap.getWidth() - offsetXEx;
						}
						if (offsetYEx + vFrameEx > sourceBitmap.getHeight()) {
							vFrameEx = sourceBitmap.getHeight() - offsetYEx;
						}
						bitmap_rotate = Bitmap.createBitmap(sourceBitmap, offsetXEx, offsetYEx, hFrameEx, vFrameEx);
					} else {
						// Images not yet cropped are loaded to fit the frame's aspect ratio,
						// height over width.
						bitmap_rotate = new BitmapDrawable(context.getResources(), ImageLoader.loadBitmapAspect(imageName, 1024, iconImageBitmap.type2, 1f , frameHeight  / frameWidth )).getBitmap();
					}
					Paint paint = new Paint();
					Paint extraPaint = new Paint();
					paint.setAntiAlias(true);
					paint.setFilterBitmap(true);
					paint.setDither(true);
					paint.setSubpixelText(true);
					// DST_IN keeps the photo's pixels only where the mask is opaque. The mask is
					// stretched to the photo size, which shapes the photo.
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
					extraPaint.setAntiAlias(true);
					extraPaint.setFilterBitmap(true);
					extraPaint.setDither(true);
					extraPaint.setSubpixelText(true);
					// The rotation field selects the mask shape, values 0 to 5. Any other value
					// keeps the rectangle.
					int resourceMask = R.drawable.mask_rect;
					if (layout.pageImages.get(i2).rotation == 0) {
						resourceMask = R.drawable.mask_rect;
					} else if (layout.pageImages.get(i2).rotation == 1) {
						resourceMask = R.drawable.mask_ellips;
					} else if (layout.pageImages.get(i2).rotation == 2) {
						resourceMask = R.drawable.mask_star;
					} else if (layout.pageImages.get(i2).rotation == 3) {
						resourceMask = R.drawable.mask_trangle;
					} else if (layout.pageImages.get(i2).rotation == 4) {
						resourceMask = R.drawable.mask_rect2;
					} else if (layout.pageImages.get(i2).rotation == 5) {
						resourceMask = R.drawable.mask_rect3;
					}
					Bitmap iconMaskBitmap = ((BitmapDrawable) context.getResources().getDrawable(resourceMask)).getBitmap();
					Rect srcRectBitmap = new Rect(0, 0, iconMaskBitmap.getWidth(), iconMaskBitmap.getHeight());
					Rect dstRectBitmap = new Rect(0, 0, bitmap_rotate.getWidth(), bitmap_rotate.getHeight());
					Bitmap mutablePicture = Bitmap.createBitmap(bitmap_rotate.getWidth(), bitmap_rotate.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas buildingCanvas = new Canvas(mutablePicture);
					buildingCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
					buildingCanvas.drawBitmap(bitmap_rotate, 0.0f, 0.0f, null);
					buildingCanvas.drawBitmap(iconMaskBitmap, srcRectBitmap, dstRectBitmap, paint);
					drawable = new BitmapDrawable(mutablePicture);
					// A cropIndex of 0 or more insets the photo by 4 px. Flipped images with an
					// index also get a 4 px outline, 2 px inside the frame, in the palette colour
					// at that index.
					if (iconImageBitmap.cropIndex > -1) {
						float indent = 4;
						drawable.setBounds((int) (offsetLeft + indent + offsetX), (int) (offsetTop + indent + offsetY),
								(int) (frameWidth + offsetLeft - indent + offsetX), (int) (frameHeight + offsetTop - indent + offsetY));
					} else {
						drawable.setBounds((int) (offsetLeft + offsetX), (int) (offsetTop + offsetY),
								(int) (frameWidth + offsetLeft + offsetX), (int) (frameHeight + offsetTop + offsetY));
					}
					drawable.draw(canvas);
					bitmap_rotate.recycle();
					if (iconImageBitmap.flipped && iconImageBitmap.cropIndex > -1) {
						Paint rectPaint = new Paint();
						Rect rect = new Rect(((int) offsetLeft) + offsetX + 2, ((int) offsetTop) + offsetY + 2,
								((int) (offsetLeft + frameWidth + offsetX)) - 2,
								((int) (offsetTop + frameHeight + offsetY)) - 2);
						rectPaint.setStyle(Paint.Style.STROKE);
						rectPaint.setStrokeWidth(4.0f);
						rectPaint.setColor(PhotoBookRegistry.palette[iconImageBitmap.cropIndex]);
						rectPaint.setAntiAlias(true);
						// The ellipse mask (value 1) gets an oval outline; every other shape gets
						// a rectangle.
						if (layout.pageImages.get(i2).rotation == 1) {
							canvas.drawOval(new RectF(rect), rectPaint);
						} else {
							canvas.drawRect(rect, rectPaint);
						}
					}
				}
				i2++;
			}
			// tp is configured here but is not passed to the text helpers below.
			Typeface TF = loadTypeface(book.fontName, context);
			Paint tp = new Paint();
			tp.setTypeface(TF);
			tp.setStrokeWidth(1.0f);
			tp.setTextAlign(Paint.Align.CENTER);
			tp.setStyle(Paint.Style.FILL);
			tp.setAntiAlias(true);
			// Trang trí lớp trên
			i = layout.iconFrames.iterator();
			while (i.hasNext()) {
				PageLayout.IconFrame iconFrame = i.next();
				if (iconFrame.iconId.equals("deco_high" )|| iconFrame.iconId.equals("layout_deco_high")) {
					try {
						int left = (int) ((iconFrame.left + ((float) marginX)) / displayScale );
						int top = (int) ((iconFrame.top + ((float) marginY)) / displayScale );
						int right = (int) ((((iconFrame.left + iconFrame.width) + ((float) marginX)) / displayScale));
						int bottom = (int) ((((iconFrame.top + iconFrame.height) + ((float) marginY)) / displayScale));
						try {
							bitmapPath = StoragePaths.galrilioV2DecoPath;
							file = bitmapPath + iconFrame.iconFile;
							if (book.bookType == 1) {
								file = StoragePaths.galrilioDecoPath + iconFrame.iconFile;
							}
							if(new File(file).exists()) {
								if (book.bookType == 1) {
									FileInputStream decoStream = new FileInputStream(StoragePaths.galrilioDecoPath + iconFrame.iconFile);
									drawable = new BitmapDrawable(decoStream);
								} else {
									FileInputStream decoStream = new FileInputStream(StoragePaths.galrilioV2DecoPath + iconFrame.iconFile);
									drawable = new BitmapDrawable(decoStream);
								}
								drawable.setBounds(left + offsetX, top + offsetY, right + offsetX, bottom + offsetY);
								drawable.draw(canvas);
							}
						} catch (FileNotFoundException e11) {
						}
						if (drawable != null) {
							if (drawable.getBitmap() != null) {
								drawable.getBitmap().recycle();
							}
						}
					} catch (RuntimeException e12) {
						Log.e("Load icon error", iconFrame.iconFile);
						e12.printStackTrace();
					} catch (Exception e13) {
						Log.e("Load icon error", iconFrame.iconFile);
						e13.printStackTrace();
					} catch (OutOfMemoryError e14) {
						e14.printStackTrace();
					}
				}
			}
			i = layout.frameIcons.iterator();
			while (i.hasNext()) {
				// frameIcons only take "deco_high" here; the "layout_deco_high" id is matched only
				// in iconFrames.
				PageLayout.IconFrame iconFrame = i.next();
				if (!iconFrame.iconId.equals("deco_high")) {
					continue;
				}
				try {
					int left = (int) ((iconFrame.left + ((float) marginX)) / displayScale);
					int heightDraw = (int) ((iconFrame.top + ((float) marginY)) / displayScale );
					int widthDraw = (int) ((((iconFrame.left + iconFrame.width) + ((float) marginX)) / displayScale) );
					int bottom = (int) ((((iconFrame.top + iconFrame.height) + ((float) marginY)) / displayScale));
					try {
						String dp = StoragePaths.galrilioV2DecoPath;
						String file1 = dp + iconFrame.iconFile;
						if(book.bookType == 1) {
							file1 = StoragePaths.galrilioDecoPath + iconFrame.iconFile;
						}

						if (new File(file1).exists()) {
							if (book.bookType == 1) {
								FileInputStream decoStream = new FileInputStream(
										StoragePaths.galrilioDecoPath + iconFrame.iconFile);
								drawable = new BitmapDrawable(decoStream);
							} else {
								FileInputStream decoStream = new FileInputStream(
										StoragePaths.galrilioV2DecoPath + iconFrame.iconFile);
								drawable = new BitmapDrawable(decoStream);
							}
							drawable.setBounds(left + offsetX, heightDraw + offsetY, widthDraw + offsetX, bottom + offsetY);
							drawable.draw(canvas);
						}
					} catch (FileNotFoundException e15) {
					}
					if (drawable != null) {
						if (drawable.getBitmap() != null) {
							drawable.getBitmap().recycle();
						}
					}
				} catch (RuntimeException e16) {
					Log.e("Load icon error", iconFrame.iconFile);
					e16.printStackTrace();
				} catch (Exception e17) {
					Log.e("Load icon error", iconFrame.iconFile);
					e17.printStackTrace();
				} catch (OutOfMemoryError e18) {
					e18.printStackTrace();
				}
			}
			// Chữ; khung dọc (loại 6) và khung gáy được xoay 90 độ
			for (PageLayout.TextFrame textFrame : layout.textFrames) {
				String text;
				int textSize;
				if (textFrame != null) {
					// Empty text is skipped. Wrapped text is written back to the frame, so the
					// layout keeps the wrapped form after rendering.
					if (!textFrame.text.equals("")) {
						textSize = textFrame.fontSize;
						if (textFrame.frameId.equals("book_textbox_seneca")) {
							String paperSize = getPaperSizeName2(layout.productType);
							String[] sizes = getPaperSizeName2(1).split("x");
							String[] paperSizes = paperSize.split("x");
							float widthPaper = Float.parseFloat(paperSizes[0]);
							float heightPaper = Float.parseFloat(paperSizes[1]);
							float widthNormal = Float.parseFloat(sizes[0]);
							float heightNormal = Float.parseFloat(sizes[1]);
						} else {
							textSize = textFrame.fontSize;
						}
						text = wrapText(context, textFrame.text, textFrame.fontFamily,
								Color.rgb(textFrame.colorRed, textFrame.colorGreen, textFrame.colorBlue), textSize,
								textFrame.width, textFrame.textAlign);
						textFrame.text = text;
						Bitmap textBitmap = createPlainTextBitmap(context, text, textFrame.fontFamily,
								Color.rgb(textFrame.colorRed, textFrame.colorGreen, textFrame.colorBlue), textSize,
								textFrame.width, textFrame.textAlign);
						Drawable drawTest;
						// Vertical frames (type 6) and the spine text box are rotated 90 degrees.
						// The rotated bitmap is placed centred on the frame's horizontal midpoint.
						if (textFrame.frameType == 6 || textFrame.frameId.equals("book_textbox_seneca")) {
							Matrix matrix = new Matrix();
							matrix.postRotate(90.0f);
							Bitmap rotatedBitmap = Bitmap.createBitmap(textBitmap, 0, 0,
									textBitmap.getWidth(), textBitmap.getHeight(), matrix, true);
							drawTest = new BitmapDrawable(rotatedBitmap);
							float centerX = textFrame.width / 2.0f + textFrame.left;
							int halfWidth = rotatedBitmap.getWidth() / 2;
							int xRC = (int) ((centerX - halfWidth + ((float) marginX)) / displayScale + offsetX);
							int tRC = (int) ((textFrame.top + rotatedBitmap.getWidth() / 2 - textFrame.width / 2.0f
									+ ((float) marginY)) / displayScale + offsetY);
							int wRC = (int) ((textFrame.width / 2.0f + textFrame.left
									+ rotatedBitmap.getWidth() / 2 + ((float) marginX)) / displayScale + offsetX);
							int hRC = (int) ((textFrame.width / 2.0f + (textFrame.top
									+ rotatedBitmap.getWidth() / 2) + ((float) marginY)) / displayScale + offsetY);
							drawTest.setBounds(xRC, tRC, wRC, hRC);
							drawTest.draw(canvas);
						} else {
							float departY = textFrame.top;
							// The text block is pushed up so its bottom stays 7.5 units above the
							// page bottom. The top is then clamped to 15, which wins if the text
							// is too tall for both.
							if (((float) textBitmap.getHeight()) + departY > (((float) layout.getPageHeight())
									- 7.5f )) {
								departY = (((float) layout.getPageHeight()) - 7.5f )
										- ((float) textBitmap.getHeight());
							}
							if (departY < 15.0f) {
								departY = 15.0f;
							}
							drawTest = new BitmapDrawable(textBitmap);
							float textLeft = (textFrame.left + ((float) marginX)) / displayScale;
							float textTop = (departY + ((float) marginY)) / displayScale;
							drawTest.setBounds(
									(int) (textLeft + offsetX),
									(int) (textTop + offsetY),
									(int) (textFrame.width / displayScale + textLeft + offsetX),
									(int) (textBitmap.getHeight() / displayScale + textTop + offsetY));
							drawTest.draw(canvas);
						}
					}
				}
			}
			// Khung bóng phủ lên toàn trang
			String shadowPath = StoragePaths.galrilioV2ShadowPath;
			if (book.bookType == 1) {
				shadowPath = StoragePaths.galrilioShadowPath;
			}
			// createFromPath returns null when the frame file is missing or undecodable, and then
			// no frame is drawn.
			Drawable dr = Drawable.createFromPath(shadowPath + imagePath);
			if (dr != null) {
				// The shadow frame covers the whole bitmap including the padding, so it sits above
				// every earlier layer.
				dr.setBounds(0, 0, (int) (bitmapWidth + sizeExtendX), (int) (bitmapHeight + sizeExtendY));
				dr.draw(canvas);
			}
			// Bìa cứng: cắt bỏ phần viền ngoài theo khổ giấy
			if (book.bookType == 2 && getCoverTypeCode(layout.productType).equals("H") && layout.pageKind == 1) {
				int cX, cY, cW, cH;
				if (getPaperSizeName2(layout.productType).equals("10x10")) {
					cX = 42 * bitmap.getWidth() / 1068;
					cY = 50 * bitmap.getHeight() / 580;
					cW = 984 * bitmap.getWidth() / 1068;
					cH = 480 * bitmap.getHeight() / 580;
				} else if (getPaperSizeName2(layout.productType).equals("8x8")) {
					cX = 33 * bitmap.getWidth() / 1037;
					cY = 44 * bitmap.getHeight() / 562;
					cW = 971 * bitmap.getWidth() / 1037;
					cH = 474 * bitmap.getHeight() / 562;
				} else if (getPaperSizeName2(layout.productType).equals("6x6")) {
					cX = 42 * bitmap.getWidth() / 1029;
					cY = 56 * bitmap.getHeight() / 562;
					cW = 945 * bitmap.getWidth() / 1029;
					cH = 450 * bitmap.getHeight() / 562;
				} else if (getPaperSizeName2(layout.productType).equals("10x8")) {
					cX = (42 * bitmap.getWidth()) / 1068;
					cY = (50 * bitmap.getHeight()) / 484;
					cW = (984 * bitmap.getWidth()) / 1068;
					cH = (384 * bitmap.getHeight()) / 484;
				} else {
					cX = (42 * bitmap.getWidth()) / 1068;
					cY = (48 * bitmap.getHeight()) / 444;
					cW = (984 * bitmap.getWidth()) / 1068;
					cH = (348 * bitmap.getHeight()) / 444;
				}
				return Bitmap.createBitmap(bitmap, cX, cY, cW, cH);
			}
			return bitmap;
		} catch (Exception e19) {
			e19.printStackTrace();
			return null;
		}
	}
}
