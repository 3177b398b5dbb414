package app.render;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.core.content.ContextCompat;
import book.BookDownloader;
import book.PageData;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import fenralix.app.R;
import fenralix.app.instagrambook.BookPage;
import fenralix.app.instagrambook.BookPage.Frame;
import fenralix.app.instagrambook.BookPage.PhotoItem;
import fenralix.app.instagrambook.BookPage.TextFrame;
import fenralix.app.instagrambook.InstagramBook;
import fenralix.app.instagrambook.InstagramBookCurlActivity;

public class PageRenderer {

	public static Bitmap mergeQrCode(Context context, Bitmap bitmap, String size, boolean isFlex) {
		try {
			double designLeft = 0;
			double designTop = 0;
			double qr_border_size_with_shadow = 9;

			// reference background size and QR code position for each book size
			double bg_target_width = 0;
			double bg_target_height = 0;
			double top_design = 0;
			double left_design = 0;
			// A non-flex size matching none of these branches keeps width and height at 0, so the
			// ratios divide by zero and produce infinity or NaN; the rectangle casts then collapse
			// to extreme ints rather than throwing.
			if (!isFlex) {
				// contains() checks run in order and the first match wins, so a size string
				// carrying two codes takes the earlier branch.
				if (size.contains("12x12^H")) {
					bg_target_width = 614;
					bg_target_height = 307;
					designLeft = 14.4;
					designTop = 283.6;
				} else if (size.contains("10x10^H")) {
					bg_target_width = 504;
					bg_target_height = 252;
					designLeft = 12.0;
					designTop = 231.0;
				} else if (size.contains("6x6^H") || size.contains("6x6^S")) {
					bg_target_width = 304;
					bg_target_height = 152;
					designLeft = 9.0;
					designTop = 134.0;
				} else if (size.contains("8x8^H") || size.contains("8x8^S")) {
					bg_target_width = 404;
					bg_target_height = 202;
					designLeft = 9.6;
					designTop = 183.4;
				} else if (size.contains("8x11^H") || size.contains("8x11^S")) {
					bg_target_width = 394;
					bg_target_height = 272;
					designLeft = 12.6;
					designTop = 250.39999999999998;
				} else if (size.contains("6x8^S") || size.contains("6x8^H")) {
					bg_target_width = 304;
					bg_target_height = 210;
					designLeft = 13.2;
					designTop = 190.1;
				} else if (size.contains("11x8^H")) {
					bg_target_width = 544;
					bg_target_height = 196;
					designLeft = 15.0;
					designTop = 174.0;
				} else if (size.contains("8x6^H") || size.contains("8x6^S")) {
					bg_target_width = 404;
					bg_target_height = 146;
					designLeft = 14.5;
					designTop = 124.0;
				}
			} else {
				if (size.contains("12x12^H")) {
					bg_target_width = 632;
					bg_target_height = 313;
					left_design = 278.5;
					top_design = 292.0;
				} else if (size.contains("10x10^H")) {
					bg_target_width = 540;
					bg_target_height = 258;
					left_design = 233.9;
					top_design = 238.2;
				} else if (size.contains("8x8^H")) {
					bg_target_width = 419;
					bg_target_height = 207;
					left_design = 174.8;
					top_design = 188.3;
				} else if (size.contains("8x8^S")) {
					bg_target_width = 410;
					bg_target_height = 206;
					left_design = 178.3;
					top_design = 187.3;
				} else if (size.contains("6x6^H")) {
					bg_target_width = 321;
					bg_target_height = 158;
					left_design = 127.1;
					top_design = 140.5;
				} else if (size.contains("6x6^S")) {
					bg_target_width = 310;
					bg_target_height = 156;
					left_design = 129.7;
					top_design = 138.4;
				} else if (size.contains("8x11^H")) {
					bg_target_width = 411;
					bg_target_height = 278;
					left_design = 168.1;
					top_design = 257.0;
				} else if (size.contains("8x11^S")) {
					bg_target_width = 400;
					bg_target_height = 276;
					left_design = 170.5;
					top_design = 255.0;
				} else if (size.contains("6x8^H")) {
					bg_target_width = 320;
					bg_target_height = 216;
					left_design = 125.19999999999999;
					top_design = 197.4;
				} else if (size.contains("6x8^S")) {
					bg_target_width = 310;
					bg_target_height = 214;
					left_design = 129.6;
					top_design = 196.5;
				} else if (size.contains("11x8^H")) {
					bg_target_width = 592;
					bg_target_height = 232;
					left_design = 258.6;
					top_design = 196.0;
				} else if (size.contains("8x6^H")) {
					bg_target_width = 445;
					bg_target_height = 210;
					left_design = 187.8;
					top_design = 162.3;
				} else if (size.contains("8x6^S")) {
					bg_target_width = 410;
					bg_target_height = 150;
					left_design = 179.7;
					top_design = 132.5;
				} else {
					bg_target_width = 443;
					bg_target_height = 250;
					left_design = 186.8;
					top_design = 209.8;
				}
			}

			// resize QR code image according 9x9
			double ratio = qr_border_size_with_shadow / bg_target_width;
			double qr_border_size = bitmap.getWidth() * ratio;

			double x_br_x_ratio = 0;
			double x_br_top_design = 0;
			// Design positions are given in reference units and scaled separately per axis. For
			// example, flex 12x12 left 278.5 on a 632-unit width with a 1264 px bitmap gives x =
			// 557.
			double x_b_x_ratio = left_design * (bitmap.getWidth())
					/ bg_target_width;
			double x_b_top_design = top_design * (bitmap.getHeight())
					/ bg_target_height;
			if (isFlex) {
				x_br_x_ratio = x_b_x_ratio;
				x_br_top_design = x_b_top_design;
			} else {
				x_br_x_ratio = designLeft * bitmap.getWidth()
						/ bg_target_width;
				x_br_top_design = designTop * bitmap.getHeight()
						/ bg_target_height;
			}

			Bitmap b_qrcode_view = null;
			{
				Drawable waterMark;
				// ======================merge code qr to
				// book===================
				waterMark = ContextCompat.getDrawable(context,
						R.drawable.barcode);

				if (waterMark != null) {
					b_qrcode_view = Bitmap.createBitmap(
							waterMark.getIntrinsicWidth(),
							waterMark.getIntrinsicHeight(),
							Bitmap.Config.ARGB_8888);
					Canvas canvas_watermark = new Canvas(
							b_qrcode_view);
					// determine the size of watermark image
					waterMark.setBounds(0, 0,
							canvas_watermark.getWidth(),
							canvas_watermark.getHeight());
					waterMark.draw(canvas_watermark);
				}

				Rect destRect;
				if (!isFlex)
				{
					// draw qrcode
					destRect = new Rect((int) x_br_x_ratio,
							(int) x_br_top_design,
							(int) (x_br_x_ratio + qr_border_size),
							(int) (x_br_top_design + qr_border_size));
					Log.d("GGGGGGGGGGGGG",
							"mergeQRCode: " + size + ": " + destRect.top
									+ "/" + destRect.bottom + "/" + destRect.left
									+ "/" + destRect.right);
				} else
				{
					// The flex rectangle reads the flex top directly; x_br_x_ratio equals
					// x_b_x_ratio here because of the isFlex copy above.
					destRect = new Rect((int) (x_br_x_ratio),
							(int) (x_b_top_design),
							(int) ((x_br_x_ratio) + qr_border_size),
							(int) ((x_b_top_design) + qr_border_size));
					Log.d("GGGGGGGGGGGGG",
							"mergeQRCode: " + size + ": " + destRect.top
									+ "/" + destRect.bottom + "/" + destRect.left
									+ "/" + destRect.right);
				}
				Bitmap bmOverlay = Bitmap.createBitmap(
						bitmap.getWidth(), bitmap.getHeight(),
						Bitmap.Config.ARGB_8888);

				Canvas canvas = new Canvas(bmOverlay);
				canvas.drawBitmap(bitmap, 0, 0, null);

				// If the barcode drawable is null, b_qrcode_view stays null and this throws; the
				// catch then returns the original bitmap without a QR code.
				canvas.drawBitmap(b_qrcode_view, null, destRect, null);
				return bmOverlay;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public static final Bitmap renderPage(Context context, InstagramBook book,
			BookPage page) {
		// The rendered bitmap is the right half of a two-page spread, which is why every frame x
		// below has width subtracted.
		float width = page.getPageWidth() / 2.0f;
		float height = page.getPageHeight();
		try {
			Bitmap bitmap = Bitmap.createBitmap((int) (width - 0.0f),
					(int) height, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(bitmap);
			Drawable bkg = null;
			
			String filename_bkg = String.format("background/%s",
					page.getBackgroundFilename());
			
			if (page.variant == 0) {
				InputStream is_bkg = context.getAssets()
						.open(filename_bkg);
				bkg = new BitmapDrawable(is_bkg);

			} else {
				// Downloaded variants read from storage; a missing file triggers one book download
				// and one retry, and a second miss escapes to the outer catch, which returns null.
				try {
					InputStream is_bkg = new FileInputStream(
							StoragePaths.instagramPath + filename_bkg);
					bkg = new BitmapDrawable(is_bkg);
				} catch (FileNotFoundException e) {
					new BookDownloader(context,
							book.bookTitle,
							page.xmlPath).downloadBook(context);
					InputStream is_bkg = new FileInputStream(
							StoragePaths.instagramPath + filename_bkg);
					bkg = new BitmapDrawable(is_bkg);
				}
			}

			// The background spans both halves of the spread, so its left edge is shifted one
			// half-page width off-canvas and only the right half lands on this bitmap.
			bkg.setBounds(-1 * (int) (width + 0.0f), 0, (int) (width - 0.0f),
					(int) height);
			bkg.draw(canvas);

			// draw each photo through its mask image
			for (int i = 0; i < page.imageFrames.size(); i++) {
				Frame frame = page.imageFrames.get(i);
				float x = 98, y = 79, w = 154, h = 153;

				if (frame != null) {
					x = frame.x - width;
					y = frame.y;
					w = frame.width;
					h = frame.height;

					// Frames close to the left edge are pulled 12 px further left and widened by
					// the same amount, then clamped at 0, so a frame at x = 5 becomes x = 0 with w
					// + 12.
					if (x < 20) {
						x = x - 12;
						w = w + 12;

						if (x < 0) {
							x = 0;
						}
					}
				}

				String photoUrl = "";
				if (page.photoData != null && page.photoData.size() > i) {
					photoUrl = page.photoData.get(i).filePath;
				}

				if (frame != null) {
					// resize photo frame to fit viewport
					int l = (int) x;
					int t = (int) y;
					int r = (int) (x + w);
					int b = (int) (y + h);

					Bitmap frameBit = null;
					// ==== crop to get a new frame
					if (!page.photoData.get(i).rotated) {
						Resources res = context.getResources();
						Bitmap photo1 = AppUtils.loadBitmapAspect(photoUrl,
								1024,
						 InstagramBookCurlActivity.pages.get(0).photoData.get(0).rotation,
								1.0f, h/w);
						 frameBit = new BitmapDrawable(res,photo1).getBitmap();
					} else {
						PageData pData = page.photoData.get(i);
						Bitmap photo1 = AppUtils.loadBitmapRotated(photoUrl,
								1024,
								pData.rotation);
						int bl = 0, bt = 0, bw = 0, bh = 0;
						// Crop values are in page units; ratio converts them to photo pixels.
						// Offsets are negated and clamped at 0, and width and height are trimmed
						// so the subset stays inside photo1, which createBitmap requires.
						float ratio = photo1.getWidth()
								/ (pData.cropRight - pData.cropLeft);
						bl = (int) (pData.cropLeft * -1 * ratio);
						bt = (int) (pData.cropTop * -1 * ratio);
						bw = (int) (w * ratio);
						bh = (int) (h * ratio);

						if (bl < 0)
							bl = 0;
						if (bt < 0)
							bt = 0;

						if (bl + bw > photo1.getWidth())
							bw = photo1.getWidth() - bl;

						if (bt + bh > photo1.getHeight())
							bh = photo1.getHeight() - bt;
						frameBit = Bitmap.createBitmap(photo1, bl, bt, bw, bh);
					}
					Paint paint_frame = new Paint();
					Paint paint_background = new Paint();

					paint_frame.setAntiAlias(true);
					paint_frame.setFilterBitmap(true);
					paint_frame.setDither(true);
					paint_frame.setSubpixelText(true);
					// DST_IN keeps the photo pixels only where the mask is opaque, so the mask
					// must be drawn after the photo on canvas1.
					paint_frame.setXfermode(new PorterDuffXfermode(
							android.graphics.PorterDuff.Mode.DST_IN));

					{
						paint_background.setAntiAlias(true);
						paint_background.setFilterBitmap(true);
						paint_background.setDither(true);
						paint_background.setSubpixelText(true);
					}

					int shape = page.photoData.get(i).shape;
					int ID_FRAME = R.drawable.mask_rect;
					{
						// Any shape outside 0 to 5 keeps the plain rectangle mask.
						if (shape == 0) {
							ID_FRAME = R.drawable.mask_rect;
						} else if (page.photoData.get(i).shape == 1) {
							ID_FRAME = R.drawable.mask_ellips;
						} else if (page.photoData.get(i).shape == 2) {
							ID_FRAME = R.drawable.mask_star;
						} else if (page.photoData.get(i).shape == 3) {
							ID_FRAME = R.drawable.mask_trangle;
						} else if (page.photoData.get(i).shape == 4) {
							ID_FRAME = R.drawable.mask_rect2;
						} else if (page.photoData.get(i).shape == 5) {
							ID_FRAME = R.drawable.mask_rect3;
						}
					}

					Drawable topImage = context.getResources().getDrawable(
							ID_FRAME);
					Bitmap b2 = ((BitmapDrawable) topImage).getBitmap();
					int widthTopImage = b2.getWidth();
					int heightTopImage = b2.getHeight();

					Rect rectTop = new Rect(0, 0, widthTopImage,
							heightTopImage);
					int widthBot = frameBit.getWidth();
					int heightBot = frameBit.getHeight();

					Rect rectBot = new Rect(0, 0, widthBot, heightBot);
					Bitmap output = Bitmap.createBitmap(frameBit.getWidth(),
							frameBit.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas1 = new Canvas(output);
					canvas1.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					
					{
						canvas1.drawBitmap(frameBit, 0, 0, null);
					}
					// The mask is stretched from its own size to the full cropped photo, so the
					// shape follows the frame's aspect ratio.
					canvas1.drawBitmap(b2, rectTop, rectBot, paint_frame);
					topImage = new BitmapDrawable(output);
					topImage.setBounds(l, t, r, b);
					topImage.draw(canvas);
					// frameBit can be recycled once output holds the masked copy.
					frameBit.recycle();
				}
			}

			Paint paint = new Paint();
			Typeface typeface;
			typeface = loadTypeface(book.fontName, context);
			paint.setTypeface(typeface);
			paint.setStrokeWidth(1);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(true);
			for (PhotoItem frame : page.photoItems) {
				try {
					int l = (int) (frame.x - (int) width);
					int t = (int) frame.y;
					int r = (int) (frame.x + frame.width - (int) width);
					int b = (int) (frame.y + frame.height);
					BitmapDrawable cover = null;
					// This one icon name always loads from assets, even for downloaded variants.
					if (frame.filename.equals("ico_01_107.png")
							|| page.variant == 0) {
						InputStream is_cover = context.getAssets().open(
								"icon/" + frame.filename);
						cover = new BitmapDrawable(is_cover);
					} else {
						try {
							InputStream is_cover = new FileInputStream(
									StoragePaths.instagramPath + "icon/"
											+ frame.filename);
							cover = new BitmapDrawable(is_cover);
						} catch (FileNotFoundException e) {
							new BookDownloader(context,
									book.bookTitle,
									page.xmlPath).downloadBook(context);
							InputStream is_cover = new FileInputStream(
									StoragePaths.instagramPath + "icon/"
											+ frame.filename);
							cover = new BitmapDrawable(is_cover);
						}
					}
					cover.setBounds(l, t, r, b);
					cover.draw(canvas);
					// Each icon bitmap is recycled right after drawing to limit memory across many
					// icons.
					if (cover.getBitmap() != null) cover.getBitmap().recycle();
				} catch (RuntimeException e) {
					Log.e("Load icon error", frame.filename);
					e.printStackTrace();
				} catch (Exception e) {
					Log.e("Load icon error", frame.filename);
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}

			{
				for (int i = 0; i < page.textFrames.size(); i++) {
					TextFrame frame = page.textFrames.get(i);

					// Only frame type 5 is rendered as text here; other types are skipped.
					if (frame.frameType == 5) {

						int paintColor = Color.rgb(frame.colorRed,
								frame.colorGreen, frame.colorBlue);
						Bitmap textBM = createTextBitmap(context, frame.text,
								frame.fontFamily, frame.fontName, paintColor,
								frame.fontSize, frame.width, frame.textAlign);

						// Text frames use the same half-spread offset as photos and icons.
						canvas.drawBitmap(textBM, frame.x - width, frame.y,
								paint);
					}
				}
			}
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	
}
