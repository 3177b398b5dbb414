package app.render;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import model.ItemInfo;
import fenralix.app.dravelin.BookDocument;
import fenralix.app.dravelin.PageXmlEditor;
import fenralix.app.dravelin.PageXmlEditor.IconFrame;
import fenralix.app.dravelin.PageXmlEditor.ShapeFrame;
import fenralix.app.dravelin.PageXmlEditor.BaseFrame;
import fenralix.app.dravelin.PageXmlEditor.TextFrame;
import fenralix.app.photobook.PhotoBookRegistry;

import fenralix.app.R;

/**
 * Renders a page to a Bitmap
 *
 */
public class PageRenderer {

	/**
	 * Draws one page into a new bitmap scaled down by factor: background, low icons, photos, high
	 * icons, text, then the shadow overlay. Returns null if any step throws, or if the
	 * H-orientation cover path below has a zero border.
	 */
	public static final Bitmap renderPage(Context context, BookDocument book, PageXmlEditor page,
			PageXmlEditor firstPage, float factor) {
		// looks up the background text box; the result is not used
		for (int od = 0; od < page.textFrames.size() && page.textFrames.get(od).fenralixType != 5; od++) {
		}

		// Defaults to the inner hard-page overlay, which reserves a 28 by 10 page-unit border
		// around the page. Covers and other page styles use no border.
		String back = "hard_page.png";
		int left = 28;
		int top = 10;

		if (book.pageStyle == 1 && page.pageType == 1) {
			back = "hard_cover.png";
			left = 0;
			top = 0;
		} else if (book.pageStyle == 1) {
			back = "hard_page.png";
		} else if (book.pageStyle == 2 && page.pageType != 1) {
			back = "soft_page.png";
		} else if (book.pageStyle == 2) {
			back = "soft_cover.png";
			left = 0;
			top = 0;
		} else {
			left = 0;
			top = 0;
		}
		// All page units are divided by factor. For example, left 28 with factor 2 gives a 14px
		// inset on each side and xMargin 28px in total.
		int marginLeft = (int) (left / factor);
		int marginTop = (int) (top / factor);
		int xMargin = (int) (left * 2 / factor);
		int yMargin = (int) (top * 2 / factor);
		int w = (int) (page.getPageWidth() / factor);
		int h = (int) (page.getPageHeight() / factor);

		try {

			BitmapDrawable bgDrawable = null;
			// The canvas is the page plus the border on both sides. Every later drawing is offset
			// by marginLeft and marginTop to land inside that border.
			Bitmap bitmap = Bitmap.createBitmap(w + xMargin, h + yMargin, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// Inner hard pages get the first page's background behind their own, mirrored
			// horizontally.
			if (book.pageStyle == 1 && page.pageType != 1) {
				Bitmap bmp = decodeSampledBitmap(StoragePaths.dravelinBackgroundPath + firstPage.getBackgroundFilename(),
						w + xMargin, h + yMargin);
				float borderLeft = 0, borderTop = 0;
				// In H orientation, only the centred pageHeight by pageMargin region of the first
				// page is used, so the image is cropped to it first.
				if (getOrientationCode(book.pageStyle).equals("H")) {
					borderLeft = (float) (firstPage.getPageWidth() - book.pageHeight) / 2;
					borderTop = (float) (firstPage.getPageHeight() - book.pageMargin) / 2;
				}
				if (borderLeft != 0) {
					float bgRase = 0;
					// bgRase converts page units into pixels of the decoded background, so the
					// crop rectangle is expressed in bitmap pixels.
					if (firstPage.getPageWidth() / bmp.getWidth() > firstPage.getPageHeight() / bmp.getHeight()) {
						bgRase = firstPage.getPageWidth() / (float) bmp.getWidth();
					} else {
						bgRase = +firstPage.getPageHeight() / (float) bmp.getHeight();
					}
					Bitmap bmpBackground = Bitmap.createBitmap(bmp, (int) (borderLeft / bgRase),
							(int) (borderTop / bgRase), (int) (book.pageHeight / bgRase),
							(int) (book.pageMargin / bgRase));
					bmp = bmpBackground;
				}

				Bitmap res = Bitmap.createBitmap(w + xMargin, h + yMargin, Bitmap.Config.ARGB_8888);
				Canvas canvas1 = new Canvas(res);

				BitmapDrawable bd = new BitmapDrawable(bmp);
				bd.setBounds(0, 0, w + xMargin, h + yMargin);
				bd.draw(canvas1);

				Matrix flip = new Matrix();
				// A -1 x-scale around the centre mirrors the image left to right while keeping it
				// in place.
				flip.preScale(-1, 1, (int) (w + xMargin) / 2, (int) (h + yMargin) / 2);
				canvas.drawBitmap(res, flip, null);
			}
			String filePage = page.getBackgroundFilename();
			try {
				String checkBg = StoragePaths.dravelinBackgroundPath + filePage;
				// A missing page background is skipped silently. Only the mirrored layer and the
				// border remain.
				if (new File(checkBg).exists()) {
					FileInputStream fs = new FileInputStream(StoragePaths.dravelinBackgroundPath + filePage);
					bgDrawable = new BitmapDrawable(fs);
					bgDrawable.setBounds(marginLeft, marginTop, w + marginLeft, h + marginTop);
					bgDrawable.draw(canvas);
				}
			} catch (FileNotFoundException ex) {

			}

			// draw Icon
			for (IconFrame icon : page.pageIcons) {
				try {

					int lft = (int) (icon.left / factor);
					int tp = (int) (icon.top / factor);
					int rgt = (int) ((icon.left + icon.width) / factor);
					int bt = (int) ((icon.top + icon.height) / factor);
					try {
						String checkBg = StoragePaths.dravelinDecoPath + icon.iconFilename;
						if (new File(checkBg).exists()) {
							FileInputStream fs = new FileInputStream(StoragePaths.dravelinDecoPath + icon.iconFilename);
							bgDrawable = new BitmapDrawable(fs);
							bgDrawable.setBounds(lft + marginLeft, tp + marginTop, rgt + marginLeft, bt + marginTop);
							bgDrawable.draw(canvas);
						}
					} catch (FileNotFoundException ex) {

					}
					// Each icon bitmap is recycled right after drawing, because only the pixels
					// already on the canvas are needed.
					if (bgDrawable != null && bgDrawable.getBitmap() != null) {
						bgDrawable.getBitmap().recycle();
					}

				} catch (RuntimeException ex) {
					Log.e("Load icon error", icon.iconFilename);
					ex.printStackTrace();
				} catch (Exception ex) {
					Log.e("Load icon error", icon.iconFilename);
					ex.printStackTrace();
				} catch (OutOfMemoryError ex) {
					ex.printStackTrace();
				}

			}
			// Cover and extra icons are split by iconId. Those containing "low" go under the
			// photos, and those containing "high" are drawn after them.
			for (IconFrame icon : page.coverIcons) {
				if (!icon.iconId.contains("low")) {
					continue;
				}
				try {

					int lft = (int) (icon.left / factor);
					int tp = (int) (icon.top / factor);
					int rgt = (int) ((icon.left + icon.width) / factor);
					int bt = (int) ((icon.top + icon.height) / factor);
					try {
						String checkBg = StoragePaths.dravelinDecoPath + icon.iconFilename;
						if (new File(checkBg).exists()) {
							FileInputStream fs = new FileInputStream(StoragePaths.dravelinDecoPath + icon.iconFilename);
							bgDrawable = new BitmapDrawable(fs);
							bgDrawable.setBounds(lft + marginLeft, tp + marginTop, rgt + marginLeft, bt + marginTop);
							bgDrawable.draw(canvas);
						}
					} catch (FileNotFoundException ex) {

					}
					if (bgDrawable != null && bgDrawable.getBitmap() != null) {
						bgDrawable.getBitmap().recycle();
					}
				} catch (RuntimeException ex) {
					Log.e("Load icon error", icon.iconFilename);
					ex.printStackTrace();
				} catch (Exception ex) {
					Log.e("Load icon error", icon.iconFilename);
					ex.printStackTrace();
				} catch (OutOfMemoryError ex) {
					ex.printStackTrace();
				}
			}
			for (IconFrame icon : page.extraIcons) {
				if (!icon.iconId.contains("low")) {
					continue;
				}
				try {

					int lft = (int) (icon.left / factor);
					int tp = (int) (icon.top / factor);
					int rgt = (int) ((icon.left + icon.width) / factor);
					int bt = (int) ((icon.top + icon.height) / factor);
					try {
						String checkBg = StoragePaths.dravelinDecoPath + icon.iconFilename;
						if (new File(checkBg).exists()) {
							FileInputStream fs = new FileInputStream(StoragePaths.dravelinDecoPath + icon.iconFilename);
							bgDrawable = new BitmapDrawable(fs);
							bgDrawable.setBounds(lft + marginLeft, tp + marginTop, rgt + marginLeft, bt + marginTop);
							bgDrawable.draw(canvas);
						}
					} catch (FileNotFoundException ex) {

					}
					if (bgDrawable != null && bgDrawable.getBitmap() != null) {
						bgDrawable.getBitmap().recycle();
					}

				} catch (RuntimeException ex) {
					Log.e("Load icon error", icon.iconFilename);
					ex.printStackTrace();
				} catch (Exception ex) {
					Log.e("Load icon error", icon.iconFilename);
					ex.printStackTrace();
				} catch (OutOfMemoryError ex) {
					ex.printStackTrace();
				}
			}
			// draw Images
			BaseFrame imageFr;
			for (int i = 0; i < page.imageFrames.size(); i++) {
				imageFr = (ShapeFrame) page.imageFrames.get(i);
				// These fixed pixel values are used only when the frame entry is null. In that
				// case the photo is not drawn anyway.
				float imgLeft = 98, imgTop = 79, imgWidth = 154, imgHeight = 153;
				if (imageFr != null) {
					imgLeft = ((float) imageFr.left) / factor;
					imgTop = ((float) imageFr.top) / factor;
					imgWidth = ((float) imageFr.width) / factor;
					imgHeight = ((float) imageFr.height) / factor;
				}
				String filePath = "";
				int posImgItem = 1;
				// In imageMode 1, every frame shows the item at index 1. Otherwise frame i shows
				// item i.
				if (page.imageMode == 1) {
					posImgItem = 1;
				} else {
					posImgItem = i;
				}
				if (page.imageItems.get(posImgItem) != null && page.imageItems.size() > i) {
					filePath = page.imageItems.get(posImgItem).filePath;
				}

				if (imageFr != null && !filePath.equals("")) {
					ItemInfo iteminfo = page.imageItems.get(posImgItem);
					Bitmap bmImage;
					Paint paintImage = new Paint();
					Paint paintMask = new Paint();
					paintImage.setAntiAlias(true);
					paintImage.setFilterBitmap(true);
					paintImage.setDither(true);
					paintImage.setSubpixelText(true);
					paintMask.setAntiAlias(true);
					paintMask.setFilterBitmap(true);
					paintMask.setDither(true);
					paintMask.setSubpixelText(true);
					paintMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
					BitmapDrawable imgDrawable;
					int m = R.drawable.mask_rect;
					// Unlocked items are loaded to fit the frame's aspect ratio. Locked items are
					// loaded whole and then cut using their stored offsets.
					if (iteminfo != null && !iteminfo.locked) {
						Resources res = context.getResources();
						bmImage = AppUtils.loadBitmapAspect(filePath, 1024, iteminfo.mode, 1.0f,
								(float) imgHeight / imgWidth);
						imgDrawable = new BitmapDrawable(res, bmImage);
						bmImage = imgDrawable.getBitmap();
					} else {
						bmImage = AppUtils.loadBitmapRotated(filePath, 1024, iteminfo.mode);
						// The scale maps the stored offset span onto the loaded bitmap width. The
						// crop origin and size are multiplied by it to get pixels.
						float scaleBitmapWidth = ((float) bmImage.getWidth()) / ((float) iteminfo.offsetY - iteminfo.offsetX);
						int x = (int) (-1 * iteminfo.offsetX * scaleBitmapWidth);
						int y = (int) (-1 * iteminfo.cropLeft * scaleBitmapWidth);
						int width = (int) (imageFr.width * scaleBitmapWidth);
						int height = (int) (imageFr.height * scaleBitmapWidth);

						// crop the loaded bitmap to the frame
						if (x < 0) {
							x = 0;
						}
						if (y < 0) {
							y = 0;
						}
						if (x + width > bmImage.getWidth()) {
							width = bmImage.getWidth() - x;
						}
						if (y + height > bmImage.getHeight()) {
							height = bmImage.getHeight() - y;
						}

						bmImage = Bitmap.createBitmap(bmImage, x, y, width, height);
					}

					// iteminfo.index selects the mask shape. Any value outside 0 to 5 keeps the
					// rectangular mask.
					switch (iteminfo.index) {
					case 0:
						m = R.drawable.mask_rect; // Hinh chu nhat tron
						break;
					case 1:
						m = R.drawable.mask_ellips; // Hinh Ellips
						break;
					case 2:
						m = R.drawable.mask_star; // Hinh ngoi sao
						break;
					case 3:
						m = R.drawable.mask_trangle; // Hinh tam giac
						break;
					case 4:
						m = R.drawable.mask_rect2; // Hinh chu nhat vuong goc
						break;
					case 5:
						m = R.drawable.mask_rect3; // Hinh chu nhat min
						break;
					}
					Bitmap bitmapMask;
					Drawable dra = context.getResources().getDrawable(m);
					bitmapMask = ((BitmapDrawable) dra).getBitmap();
					int widthMask = bitmapMask.getWidth();
					int heightMask = bitmapMask.getHeight();
					Rect dstRectMask = new Rect(0, 0, widthMask, heightMask);
					int widthImg = bmImage.getWidth();
					int heightImg = bmImage.getHeight();
					Rect dstRectImg = new Rect(0, 0, widthImg, heightImg);
					Bitmap myBitmap = Bitmap.createBitmap(bmImage.getWidth(), bmImage.getHeight(),
							Bitmap.Config.ARGB_8888);
					Canvas mCanvas = new Canvas(myBitmap);

					// The image is drawn first and the mask second. DST_IN then keeps only the
					// image pixels where the mask is opaque, and reversing the order would break
					// the cut-out. The mask is stretched to the image size, so any mask resolution
					// works.
					mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					mCanvas.drawBitmap(bmImage, 0, 0, null);
					mCanvas.drawBitmap(bitmapMask, dstRectMask, dstRectImg, paintMask);

					bgDrawable = new BitmapDrawable(myBitmap);

					// When an item has a border colour (order above -1), the photo is inset 4px on
					// each side. This leaves room for the 4px stroke drawn below.
					if (iteminfo.order > -1) { // Ve hinh *Khung vien anh
						int frameWidth = 4;
						bgDrawable.setBounds((int) (imgLeft + frameWidth + marginLeft),
								(int) (imgTop + frameWidth + marginTop),
								(int) (imgWidth + imgLeft - frameWidth + marginLeft),
								(int) (imgHeight + imgTop - frameWidth + marginTop));
					} else {
						bgDrawable.setBounds((int) (imgLeft + marginLeft), (int) (imgTop + marginTop),
								(int) (imgWidth + imgLeft + marginLeft), (int) (imgHeight + imgTop + marginTop));
					}

					bgDrawable.draw(canvas);
					// Only the source photo is recycled. The masked copy is still referenced by
					// bgDrawable.
					bmImage.recycle();

					// A locked, ordered item gets a coloured outline. Its 4px stroke is centred
					// 2px inside the frame edge, so it covers exactly the 4px gap left around the
					// photo.
					if (iteminfo.locked && iteminfo.order > -1) {

						Paint paint = new Paint();
						Rect rectFrame = new Rect((int) imgLeft + marginLeft + 2, (int) imgTop + marginTop + 2,
								(int) (imgLeft + imgWidth + marginLeft) - 2,
								(int) (imgTop + imgHeight + marginTop) - 2);
						paint.setStyle(Paint.Style.STROKE);
						paint.setStrokeWidth(4);
						// order indexes PhotoBookRegistry.palette, so it must be a valid index
						// into that array.
						paint.setColor(PhotoBookRegistry.palette[iteminfo.order]);
						paint.setAntiAlias(true);
						// Shape index 1 is the ellipse mask, so its outline is an oval to match.
						if (page.imageItems.get(i).index == 1) {
							canvas.drawOval(new RectF(rectFrame), paint);
						} else {
							canvas.drawRect(rectFrame, paint);
						}
					}
				}
			}

			// Draw text frames
			Paint textPaint = new Paint();
			// Shared paint settings for text, but each frame's bitmap is built from that frame's
			// own font, colour and size.
			textPaint.setTypeface(loadTypeface(book.fontName, context));
			textPaint.setStrokeWidth(1);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setAntiAlias(true);

			// Draw Icon

			for (IconFrame icon : page.coverIcons) {
				if (!icon.iconId.contains("high")) {
					continue;
				}
				try {
					int lft = (int) (icon.left / factor);
					int tp = (int) (icon.top / factor);
					int rgt = (int) ((icon.left + icon.width) / factor);
					int bt = (int) ((icon.top + icon.height) / factor);
					try {
						String checkBg = StoragePaths.dravelinDecoPath + icon.iconFilename;
						if (new File(checkBg).exists()) {
							FileInputStream fs = new FileInputStream(StoragePaths.dravelinDecoPath + icon.iconFilename);
							bgDrawable = new BitmapDrawable(fs);
							bgDrawable.setBounds(lft + marginLeft, tp + marginTop, rgt + marginLeft, bt + marginTop);
							bgDrawable.draw(canvas);
						}
					} catch (FileNotFoundException ex) {

					}
					if (bgDrawable != null && bgDrawable.getBitmap() != null) {
						bgDrawable.getBitmap().recycle();
					}

				} catch (RuntimeException ex) {
					Log.e("Load icon error", icon.iconFilename);
					ex.printStackTrace();
				} catch (Exception ex) {
					Log.e("Load icon error", icon.iconFilename);
					ex.printStackTrace();
				} catch (OutOfMemoryError ex) {
					ex.printStackTrace();
				}
			}
			for (IconFrame icon : page.extraIcons) {
				if (!icon.iconId.contains("high")) {
					continue;
				}
				try {

					int lft = (int) (icon.left / factor);
					int tp = (int) (icon.top / factor);
					int rgt = (int) ((icon.left + icon.width) / factor);
					int bt = (int) ((icon.top + icon.height) / factor);
					try {
						String checkBg = StoragePaths.dravelinDecoPath + icon.iconFilename;
						if (new File(checkBg).exists()) {
							FileInputStream fs = new FileInputStream(StoragePaths.dravelinDecoPath + icon.iconFilename);
							bgDrawable = new BitmapDrawable(fs);
							bgDrawable.setBounds(lft + marginLeft, tp + marginTop, rgt + marginLeft, bt + marginTop);
							bgDrawable.draw(canvas);
						}
					} catch (FileNotFoundException ex) {

					}
					if (bgDrawable != null && bgDrawable.getBitmap() != null) {
						bgDrawable.getBitmap().recycle();
					}

				} catch (RuntimeException ex) {
					Log.e("Load icon error", icon.iconFilename);
					ex.printStackTrace();
				} catch (Exception ex) {
					Log.e("Load icon error", icon.iconFilename);
					ex.printStackTrace();
				} catch (OutOfMemoryError ex) {
					ex.printStackTrace();
				}
			}
			for (TextFrame textFr : page.textFrames) {
				// Empty or null frames are skipped. The text field must not be null.
				if (textFr == null || textFr.text.equals("")) {
					continue;
				}
				String strtitle = wrapText(context, textFr.text, textFr.fontName,
						Color.rgb(textFr.red, textFr.green, textFr.blue), textFr.fontSize, textFr.width, textFr.align);
				// The wrapped text is written back into the frame, so the page model now holds the
				// inserted line breaks.
				textFr.text = strtitle;
				Bitmap bmText = createMultilineTextBitmap(context, textFr.text, textFr.fontName,
						Color.rgb(textFr.red, textFr.green, textFr.blue), textFr.fontSize, textFr.width,
						textFr.lineHeight, textFr.align);
				Bitmap bmPage;
				// Rounded frames draw the text vertically centred on the rounded background, which
				// is stretched to the frame height.
				if (textFr.rounded) {
					String[] lines = textFr.text.split("\n");
					Drawable oldTitle = new BitmapDrawable(bmText);
					bmPage = Bitmap.createBitmap(bmText.getWidth(), (int) textFr.height, Bitmap.Config.ARGB_8888);
					Drawable textTitleBg = context.getResources().getDrawable(R.drawable.kids_text_round);
					Canvas canvasTitle = new Canvas(bmPage);
					textTitleBg.setBounds(0, 0, canvasTitle.getWidth(), canvasTitle.getHeight());
					textTitleBg.draw(canvasTitle);
					oldTitle.setBounds(0, (bmPage.getHeight() - bmText.getHeight()) / 2, bmPage.getWidth(),
							bmPage.getHeight() / 2 + bmText.getHeight() / 2);
					oldTitle.draw(canvasTitle);
				} else {
					bmPage = bmText;
				}
				// Type 6 frames and the "book_textbox_seneca" label are drawn rotated 90 degrees.
				// All other frames are drawn upright at their vertical alignment.
				if (textFr.fenralixType != 6 && !textFr.label.equals("book_textbox_seneca")) {
					float y = textFr.top;
					if (textFr.verticalAlign.equals("middle")) {
						// Middle alignment centres the text bitmap in the frame. For example, with
						// height 100 and a bitmap 40 high, the text starts 30 units lower.
						y += (textFr.height - bmPage.getHeight()) / 2.0f;
					} else if (textFr.verticalAlign.equals("bottom")) {
						y += textFr.height - bmPage.getHeight();
					}
					Drawable title = new BitmapDrawable(bmPage);
					title.setBounds((int) (textFr.left / factor + marginLeft), (int) (y / factor + marginTop),
							(int) (textFr.left / factor + textFr.width / factor + marginLeft),
							(int) (y / factor + bmPage.getHeight() / factor + marginTop));
					title.draw(canvas);
				} else {
					Matrix matrix = new Matrix();
					matrix.postRotate(90);
					Bitmap bmRotate = Bitmap.createBitmap(bmPage, 0, 0, bmPage.getWidth(), bmPage.getHeight(), matrix,
							true);
					Drawable username = new BitmapDrawable(bmRotate);
					// After rotation, the bitmap's width is its visual extent. The bounds are
					// centred on the frame's horizontal centre, with a span equal to the frame
					// width.
					username.setBounds(
							(int) ((textFr.left + textFr.width / 2.0f - bmRotate.getWidth() / 2) / factor + marginLeft),
							(int) ((textFr.top + bmRotate.getWidth() / 2 - textFr.width / 2.0f) / factor + marginTop),
							(int) ((textFr.left + textFr.width / 2.0f + bmRotate.getWidth() / 2) / factor + marginLeft),
							(int) ((textFr.top + bmRotate.getWidth() / 2 + textFr.width / 2.0f) / factor + marginTop));
					username.draw(canvas);
				}
			}

			// Everything except an H-orientation cover gets the shadow overlay that matches the
			// background type, stretched over the whole canvas, and returns here.
			if (!getOrientationCode(book.pageStyle).equals("H") || page.pageType != 1) {
				// Ve shadow
				Drawable frontDrawable = Drawable.createFromPath(StoragePaths.shadowPath + back);
				if (frontDrawable != null) {
					frontDrawable.setBounds(0, 0, (int) (w + xMargin), (int) (h + yMargin));
					frontDrawable.draw(canvas);
				}
				return bitmap;
			}

			// Special render type of DraveLin
			float borderLeft = 0, borderTop = 0;

			// An H-orientation cover keeps only the centred pageHeight by pageMargin part of the
			// rendered page, re-scaled and given its own shadow.
			if (getOrientationCode(book.pageStyle).equals("H")) {
				borderLeft = (float) (firstPage.getPageWidth() - book.pageHeight) / 2;
				borderTop = (float) (firstPage.getPageHeight() - book.pageMargin) / 2;
			}

			if (borderLeft != 0) {
				float bgRase = 0;
				if (firstPage.getPageWidth() / bitmap.getWidth() > firstPage.getPageHeight() / bitmap.getHeight()) {
					bgRase = firstPage.getPageWidth() / (float) bitmap.getWidth();
				} else {
					bgRase = +firstPage.getPageHeight() / (float) bitmap.getHeight();
				}
				Bitmap bmpBackground = Bitmap.createBitmap(bitmap, (int) (borderLeft / bgRase),
						(int) (borderTop / bgRase), (int) (book.pageHeight / bgRase),
						(int) (book.pageMargin / bgRase));

				Drawable bTmp = new BitmapDrawable(bmpBackground);

				// The output size is the cropped page area divided by factor, plus the same border
				// margins as the full page.
				Bitmap bmpFront = Bitmap.createBitmap((int) (book.pageHeight / factor) + xMargin,
						(int) (book.pageMargin / factor) + yMargin, Bitmap.Config.ARGB_8888);
				Canvas canvas1 = new Canvas(bmpFront);
				bTmp.setBounds(0, 0, (int) (book.pageHeight / factor) + xMargin,
						(int) (book.pageMargin / factor) + yMargin);
				bTmp.draw(canvas1);

				Drawable frontDrawable = Drawable.createFromPath(StoragePaths.shadowPath + back);
				if (frontDrawable != null) {
					frontDrawable.setBounds(0, 0, (int) (book.pageHeight / factor) + xMargin,
							(int) (book.pageMargin / factor) + yMargin);
					frontDrawable.draw(canvas1);
				}

				return bmpFront;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Reached only on an exception, or for an H cover whose border width is zero.
		return null;
	}

}
