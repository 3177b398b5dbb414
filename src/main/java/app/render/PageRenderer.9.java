package app.render;

import android.content.Context;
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
import android.util.Log;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import fenralix.app.R;
import fenralix.app.sticker.StickerPage;
import app.galrilio.ui.PageImage;

public class PageRenderer {

	public static final int DEFAULT_SIZE = 1024;

	// Draws a sticker page with its background, icon frames, image frames and text frames onto a bitmap
	public static Bitmap renderSticker(Context context, StickerPage page,
			float scale, String filename) {

		float width = page.getPageWidth() * scale;
		float height = page.getPageHeight() * scale;

		Bitmap output = null;

		try {

			// Casting to int truncates the size, so a scaled width of 300.7 becomes 300 pixels.
			output = Bitmap.createBitmap((int) width,
					(int) height,
					Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(output);
			Drawable bg = null;

			//load background magnet image
			try {
				FileInputStream fis = new FileInputStream(StoragePaths.magnetBackgroundPath
						+ filename);
				bg = new BitmapDrawable(fis);

			} catch (FileNotFoundException e) {

			}

			bg.setBounds(0, 0, (int) width, (int) height);

			bg.draw(canvas);

			//draw deco low icons
			for (StickerPage.IconFrame iconFrame : page.iconFrames) {

				// This is a substring match, so any element id containing "deco_low" is drawn in
				// this pass.
				if (!iconFrame.elementId.contains("deco_low"))
					continue;

				try {
					Bitmap bitmap;
					BitmapDrawable icon;

					try {
						FileInputStream fis = new FileInputStream(StoragePaths.magnetIconPath + iconFrame.filename);
						bitmap = BitmapFactory.decodeStream(fis);
						if (iconFrame.title != null && !iconFrame.title.equals("")) {
							bitmap = flipBitmap(bitmap, iconFrame.title.contains("flipx"), iconFrame.title.contains("rotate180"));
						}
						icon = new BitmapDrawable(bitmap);
					} catch (FileNotFoundException e) {
						Log.d("PJSLOG","file not found");
						continue;
					}

					// Save and restore keep this frame's rotation from carrying over to later
					// frames.
					canvas.save();

					// Half sizes and the shifted centre cancel out, so the bounds equal the scaled
					// frame rectangle. With posX 10, frameWidth 40 and scale 2, the centre is 20 +
					// 40 = 60 and the bounds run from 20 to 100.
					float w = (iconFrame.frameWidth)*scale/2;
					float h = (iconFrame.frameHeight)*scale/2;
					float sx = (iconFrame.posX)*scale;
					float sy = (iconFrame.posY)*scale;
					float top = (iconFrame.frameHeight)*scale/2;
					float right  = (iconFrame.frameWidth)*scale/2;
					sx += right;
					sy += top;
					float leftx	= sx - w;
					float topy = sy - h;
					float rightx = sx + w;
					float bottomy = sy + h;

					float cx = (leftx + rightx)/2;
					float cy = (topy + bottomy)/2;

					// Translating to the centre, rotating and translating back turns the icon
					// about its own centre rather than the canvas origin.
					canvas.translate(cx,cy);
					// Canvas.rotate takes degrees, so the stored value is converted as radians,
					// for example 1.5708 gives 180 × 1.5708 / π ≈ 90 degrees.
					canvas.rotate((float)(180 * iconFrame.scale) / (float)Math.PI);
					canvas.translate(-cx,-cy);

					icon.setBounds(
							(int)leftx,
							(int)topy,
							(int)rightx,
							(int)bottomy);
					icon.draw(canvas);

					canvas.restore();

					// The icon bitmap was decoded for this frame only and is not reused, so it is
					// released right after drawing.
					if(icon.getBitmap() != null)
						icon.getBitmap().recycle();

				} catch (RuntimeException e) {
					Log.e("Load icon error", iconFrame.filename);
					e.printStackTrace();
				} catch (Exception e) {
					Log.e("Load icon error", iconFrame.filename);
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}

			// Draw images
			for (int i = 0; i < page.imageFrames.size(); i++) {
				final StickerPage.ImageFrame pageFrame = page.imageFrames
						.get(i);

				float left = 0;
				float top = 0;
				float frameWidth = 0;
				float frameHeight = 0;

				if (pageFrame != null) {
					left = pageFrame.posX * scale;
					top = pageFrame.posY * scale;
					frameWidth = pageFrame.frameWidth * scale;
					frameHeight = pageFrame.frameHeight * scale;
				}

				String path = "";

				if ((page.pageImages.get(i) != null)
						&& (page.pageImages.size() > i)) {
					path = page.pageImages.get(i).name;

				}

				PageImage imageType = page.pageImages.get(i);

				Bitmap iconBmp = null;

				if (pageFrame != null) {

					final PageImage img = page.pageImages.get(i);
					if (img != null) {
						if (!img.flipped) {
							Resources resources = context.getResources();
							Bitmap bitmap = AppUtils.loadBitmapAspect(path, 1024,
									img.type2, 1.0f, (frameHeight / frameWidth));
							BitmapDrawable original = new BitmapDrawable(
									resources, bitmap);

							iconBmp = original.getBitmap();
						} else {

							Bitmap bitmap = AppUtils.loadBitmapRotated(path, 1024,
									img.type2);
							// The ratio converts page units into pixels of the loaded bitmap, and
							// the crop rectangle below is expressed in those pixels.
							float ratio = (float)bitmap.getWidth()
									/ (img.endY - img.endX);
							int x = (int) ((pageFrame.posX - img.endX) * ratio);
							int y = (int) ((pageFrame.posY - img.cropLeft) * ratio);
							int w = (int) (pageFrame.frameWidth * ratio);
							int h = (int) (pageFrame.frameHeight * ratio);

							// Clamping keeps the crop inside the bitmap, which createBitmap
							// requires.
							if (x < 0) x = 0;
							if (y < 0) y = 0;
							if (x + w > bitmap.getWidth()) w = bitmap.getWidth() - x;
							if (y + h > bitmap.getHeight()) h = bitmap.getHeight() - y;

							iconBmp = Bitmap.createBitmap(bitmap, x, y, w, h);
						}

						Paint srcPaint = new Paint();
						Paint destPaint = new Paint();

						// setup paints

						srcPaint.setAntiAlias(true);
						srcPaint.setFilterBitmap(true);
						srcPaint.setDither(true);
						srcPaint.setSubpixelText(true);
						// DST_IN keeps the already drawn photo only where the mask is opaque,
						// giving the frame its shape.
						srcPaint.setXfermode(new PorterDuffXfermode(
								PorterDuff.Mode.DST_IN));

						destPaint.setAntiAlias(true);
						destPaint.setFilterBitmap(true);
						destPaint.setDither(true);
						destPaint.setSubpixelText(true);

						int resourceId = R.drawable.mask_rect;

						// Rotation values outside 0 to 5 keep the plain rectangle mask.
						switch (imageType.rotation) {

						case 0:
							resourceId = R.drawable.mask_rect;
							break;
						case 1:
							resourceId = R.drawable.mask_ellips;
							break;
						case 2:
							resourceId = R.drawable.mask_star;
							break;

						case 3:
							resourceId = R.drawable.mask_trangle;
							break;
						case 4:
							resourceId = R.drawable.mask_rect2;
							break;
						case 5:
							resourceId = R.drawable.mask_rect3;
							break;
				 		}

						BitmapDrawable maskDrawable = (BitmapDrawable)context.getResources().getDrawable(resourceId);
						Bitmap maskBitmap = maskDrawable.getBitmap();

						// crop unused area
						int maskWidth = maskBitmap.getWidth();
						int maskHeight = maskBitmap.getHeight();
						Rect maskRect = new Rect(0, 0, maskWidth, maskHeight);
						int origWidth = iconBmp.getWidth();
						int origHeight = iconBmp.getHeight();
						Rect origRect = new Rect(0, 0, origWidth, origHeight);

						Bitmap croppedImage = Bitmap.createBitmap(iconBmp.getWidth(), iconBmp.getHeight(),
								Bitmap.Config.ARGB_8888);
						Canvas tempCanvas = new Canvas(croppedImage);

						// The temporary canvas starts fully transparent, so areas outside the mask
						// stay clear.
						tempCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
						tempCanvas.drawBitmap(iconBmp, 0, 0, null);
						// The mask is stretched to the photo's full size, whatever its own
						// dimensions are.
						tempCanvas.drawBitmap(maskBitmap, maskRect, origRect, srcPaint);

						Drawable first = new BitmapDrawable(croppedImage);

						first.setBounds((int) left, (int) top, (int) (left + frameWidth),
								(int) (top + frameHeight));
						first.draw(canvas);

						// The source bitmap is no longer needed once the masked copy exists.
						iconBmp.recycle();
					}
				}
			}

			// Draw icons
			for (StickerPage.IconFrame iconFrame : page.iconFrames) {

				if (!iconFrame.elementId.contains("deco_high"))
					continue;

				try {
					Bitmap bitmap;
					BitmapDrawable icon;

					try {
						FileInputStream fis = new FileInputStream(StoragePaths.magnetIconPath + iconFrame.filename);
						bitmap = BitmapFactory.decodeStream(fis);
						if (iconFrame.title != null && !iconFrame.title.equals("")) {
							bitmap = flipBitmap(bitmap, iconFrame.title.contains("flipx"), iconFrame.title.contains("rotate180"));
						}
						icon = new BitmapDrawable(bitmap);
					} catch (FileNotFoundException e) {
						continue;
					}

					canvas.save();

					float w = (iconFrame.frameWidth)*scale/2;
					float h = (iconFrame.frameHeight)*scale/2;
					float sx = (iconFrame.posX)*scale;
					float sy = (iconFrame.posY)*scale;
					float top = (iconFrame.frameHeight)*scale/2;
					float right  = (iconFrame.frameWidth)*scale/2;
					sx += right;
					sy += top;
					float leftx	= sx - w;
					float topy = sy - h;
					float rightx = sx + w;
					float bottomy = sy + h;

					float cx = (leftx + rightx)/2;
					float cy = (topy + bottomy)/2;

					canvas.translate(cx,cy);
					canvas.rotate((float)(180 * iconFrame.scale) / (float)Math.PI);
					canvas.translate(-cx,-cy);
					icon.setBounds(
							(int)leftx,
							(int)topy,
							(int)rightx,
							(int)bottomy);
					icon.draw(canvas);

					canvas.restore();

					if(icon.getBitmap() != null)
						icon.getBitmap().recycle();

				} catch (RuntimeException e) {
					Log.e("Load icon error", iconFrame.filename);
					e.printStackTrace();
				} catch (Exception e) {
					Log.e("Load icon error", iconFrame.filename);
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}

			// Draw texts
			for (final StickerPage.TextFrame textFrame : page.textFrames) {

				// Empty text frames are skipped and produce no bitmap.
				if (textFrame == null || textFrame.text.equals(""))
					continue;
				// The wrapped text is written back into the frame, so the frame keeps the wrapped
				// form.
				textFrame.text = wrapText(context, textFrame.text, textFrame.fontFamily, Color.rgb(textFrame.red, textFrame.green, textFrame.blue), textFrame.fontSize, textFrame.frameWidth, textFrame.align);
				Bitmap textBmp = createPlainTextBitmap(context, textFrame.text, textFrame.fontFamily, Color.rgb(textFrame.red, textFrame.green, textFrame.blue), textFrame.fontSize, textFrame.frameWidth,  textFrame.align);


				float offsetY = 0;
				BitmapDrawable text = new BitmapDrawable(textBmp);
				if (textFrame.verticalAlign.equals("middle")) {
					// Middle alignment centres the text bitmap vertically, for example frameHeight
					// 100 and bitmap height 60 give an offset of 20. The offset is added to the
					// frame's stored posY in page units.
					offsetY = (textFrame.frameHeight - textBmp.getHeight()) / 2.0f;
					textFrame.posY += offsetY;
				} else if (textFrame.verticalAlign.equals("bottom")) {
					// Bottom alignment pushes the text down by the whole unused height.
					offsetY = (textFrame.frameHeight - textBmp.getHeight()) ;
					textFrame.posY += offsetY;
				}

				canvas.save();
				float w = (textFrame.frameWidth ) * scale / 2;
				float h = (textFrame.frameHeight ) * scale / 2;
				float sx = (textFrame.posX) * scale;
				float sy = (textFrame.posY) * scale;
				float top = (textFrame.frameHeight)*scale/2;
				float right  = (textFrame.frameWidth)*scale/2;
				sx += right;
				sy += top;
				float leftx	= sx - w;
				float topy = sy - h;
				float rightx = sx + w;
				float bottomy = sy + h;

				float cx = (leftx + rightx)/2;
				float cy = (topy + bottomy)/2;

				canvas.translate(cx,cy);
				// The angle is converted from radians to degrees in the same way as for icons.
				canvas.rotate((float)(180 * textFrame.angle) / (float)Math.PI);
				canvas.translate(-cx,-cy);

				text.setBounds(
						(int)leftx,
						(int)topy,
						(int)rightx,
						(int)bottomy);
				text.draw(canvas);

				canvas.restore();
			}

			return output;

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Any exception during rendering gives null instead of a partly drawn bitmap.
		return null;
	}

	/**
	 * Types 31, 41 and 51 share one prefix, and any other type falls back to "IS".
	 */
	public static final String getCodePrefix(int type) {
		switch (type) {
		case 11:
			return "IJ";
		case 21:
			return "IM";
		case 31:
			return "WA";
		case 41:
			return "WA";
		case 51:
			return "WA";
		default:
			return "IS";
		}
	}

	/**
	 * An unknown code returns 0, which cannot be told apart from a match at the first entry.
	 */
	public static int indexOfCode(String code) {
		for (int i = 0; i < StoragePaths.paperSizeCodesAlt.length; ++i) {
			if (StoragePaths.paperSizeCodesAlt[i].equals(code)) return i;
		}

		return 0;
	}
}
