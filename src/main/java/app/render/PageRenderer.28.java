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
import java.util.Iterator;
import fenralix.app.apparel.PageLayout;
import fenralix.app.apparel.PageLayout.Frame;
import fenralix.app.apparel.PageLayout.IconFrame;
import fenralix.app.apparel.PageLayout.ImageFrame;
import fenralix.app.apparel.PageLayout.TextFrame;
import app.galrilio.ui.PageImage;

import fenralix.app.R;

/**
 * Renders a PageLayout into one ARGB_8888 bitmap: optional background first, then each frame in
 * list order, so later frames paint over earlier ones.
 */
public class PageRenderer {

	public static final float TEXT_RENDER_SCALE = 4f;

	/**
	 * Layout units are multiplied by dpiScale to get pixels. Returns null if anything outside a
	 * frame's own handler throws, including an exception from a text frame.
	 */
	public static Bitmap renderBitmap(Context context, PageLayout layout, float dpiScale, String basePath) {
		float width = layout.getWidth() * dpiScale;
		float height = layout.getHeight() * dpiScale;

		Bitmap bitmap = null;
		try {
			Bitmap.Config config = Bitmap.Config.ARGB_8888;
			bitmap = Bitmap.createBitmap((int)width, (int)height, config);
			Canvas canvas = new Canvas(bitmap);

			Drawable draw = null;
			try {
				// basePath is appended directly to the background directory; a missing file leaves
				// the background unpainted.
				draw = new BitmapDrawable(new FileInputStream(StoragePaths.apparelBackgroundPath + basePath));
			} catch (FileNotFoundException e) {
				/* ignore */
			}
			if (draw != null) {
				draw.setBounds(0, 0, (int)width, (int)height);
				draw.draw(canvas);
			}

			Iterator<Frame> frameIt = layout.frames.iterator();
			// Counts image frames only, so the n-th frame of kind 1 takes pageImages entry n
			// whatever the other frame kinds between them.
			int imageIndex = -1;
			
			while (frameIt.hasNext()) {
				Frame frame = frameIt.next();
				if (frame.kind == 1) {
					ImageFrame imageFrame = (ImageFrame) frame;
					
					imageIndex += 1;
					try {
						float imageX = imageFrame.left * dpiScale;
						float imageY = imageFrame.top * dpiScale;
						float imageWidth = imageFrame.width * dpiScale;
						float imageHeight = imageFrame.height * dpiScale;
						String imageFile = "";
						// The null check calls get() before the size check, so an index past the
						// end throws here and that image frame is skipped by the catch below.
						if (layout.pageImages.get(imageIndex) != null && layout.pageImages.size() > imageIndex) {
							imageFile = layout.pageImages.get(imageIndex).name;
						}
						PageImage pageImage = layout.pageImages.get(imageIndex);
						PageImage pImage = layout.pageImages.get(imageIndex);
						
						// The index was already advanced, so a null entry still uses up its slot.
						if (pImage == null)
							continue;
					
						Bitmap imageBitmap = null;
						if (!pImage.flipped) {
							Resources r = context.getResources();
							// The last argument is the frame's height/width ratio, e.g. a 200x100
							// frame passes 0.5.
							imageBitmap = AppUtils.loadBitmapAspect(imageFile, 1024, pImage.type2, 1f, ((float)imageHeight)/((float)imageWidth));
							BitmapDrawable imageDrawable = new BitmapDrawable(r, imageBitmap);
							imageBitmap = imageDrawable.getBitmap();
						} else {
							imageBitmap = AppUtils.loadBitmapRotated(imageFile, 1024, pImage.type2);
							// source pixels per layout unit
							float ratio = ((float)(imageBitmap.getWidth()))/(pImage.frameRight - pImage.frameLeft);
							int cropX = (int)((imageFrame.left - pImage.frameLeft) * ratio);
							int cropY = (int)((imageFrame.top - pImage.frameTop) * ratio);
							int cropWidth = (int)(imageFrame.width * ratio);
							int cropHeight = (int)(imageFrame.height * ratio);
							// Clamping keeps the crop inside the bitmap, since createBitmap throws
							// for a rectangle outside the source.
							if (cropX < 0)
								cropX = 0;
							if (cropY < 0)
								cropY = 0;
							if (cropX + cropWidth > imageBitmap.getWidth()) {
								cropWidth = imageBitmap.getWidth() - cropX;
							}
							if (cropY + cropHeight > imageBitmap.getHeight()) {
								cropHeight = imageBitmap.getHeight() - cropY;
							}
							imageBitmap = Bitmap.createBitmap(imageBitmap, cropX, cropY, cropWidth, cropHeight);
						}
						Paint paint = new Paint();
						Paint p = new Paint();
						paint.setAntiAlias(true);
						paint.setFilterBitmap(true);
						paint.setDither(true);
						paint.setSubpixelText(true);
						// DST_IN keeps the image pixels only where the mask is opaque, with the
						// mask's alpha applied.
						paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
						p.setAntiAlias(true);
						p.setFilterBitmap(true);
						p.setDither(true);
						p.setSubpixelText(true);

						int maskResource = R.drawable.mask_rect;
						if (pageImage.maskShape == 1)
							maskResource = R.drawable.mask_ellips;
						else if (pageImage.maskShape == 2)
							maskResource = R.drawable.mask_star;
						else if (pageImage.maskShape == 3)
							maskResource = R.drawable.mask_trangle;
						else if (pageImage.maskShape == 4)
							maskResource = R.drawable.mask_rect2;
						else if (pageImage.maskShape == 5)
							maskResource = R.drawable.mask_rect3;

						// The mask is stretched from its own size to the image's size, so any mask
						// fits any frame.
						Bitmap mask = ((BitmapDrawable)context.getResources().getDrawable(maskResource)).getBitmap();
						int src_width = mask.getWidth();
						int src_height = mask.getHeight();
						Rect src_r = new Rect(0, 0, src_width, src_height);
						int dst_width = imageBitmap.getWidth();
						int dst_height = imageBitmap.getHeight();
						Rect dst_r = new Rect(0, 0, dst_width, dst_height);
						final Bitmap combineBitmap = Bitmap.createBitmap(imageBitmap.getWidth(), imageBitmap.getHeight(), Bitmap.Config.ARGB_8888);
						Canvas tmpCanvas = new Canvas(combineBitmap);
						// Clearing first leaves pixels outside the mask fully transparent rather
						// than uninitialised.
						tmpCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

						tmpCanvas.drawBitmap(imageBitmap, 0, 0, null);
						tmpCanvas.drawBitmap(mask, src_r, dst_r, paint);
						BitmapDrawable imageDrawable = new BitmapDrawable(combineBitmap);
						imageDrawable.setBounds((int)imageX, (int)imageY, (int)(imageWidth + imageX), (int)(imageHeight + imageY));
						
						canvas.save();
						
						// px and py reduce to the frame centre, e.g. left 10, width 40 at scale 2
						// gives px = 60.
						float aw = imageFrame.width * dpiScale / 2, 
						ah = imageFrame.height * dpiScale / 2, 
						pw = aw + imageFrame.left * dpiScale, 
						ph = ah + imageFrame.top * dpiScale, 
						ar = pw + aw, 
						al = pw - aw, 
						ab = ph + ah, 
						at = ph - ah, 
						px = (ar + al) / 2f, 
						py = (ab + at) / 2f;
						canvas.translate(px, py);
						// angle is in radians; Canvas.rotate takes degrees.
						canvas.rotate((imageFrame.angle * 180f) / 3.1415927f);
						canvas.translate(-px, -py);

						imageDrawable.setBounds((int)al, (int)at, (int)ar, (int)ab);
						imageDrawable.draw(canvas);
						canvas.restore();

						// Only the loaded or cropped image is recycled; combineBitmap stays
						// referenced by the drawable drawn above.
						imageBitmap.recycle();
					} catch (Exception imageexcept) {
						imageexcept.printStackTrace();
					}
				} else if (frame.kind == 2) {
					try {
						IconFrame iconFrame = (IconFrame) frame;
						BitmapDrawable iconDrawable = null;
						try {
							Bitmap bitmap2 = BitmapFactory.decodeStream(new FileInputStream(
								StoragePaths.apparelIconPath + iconFrame.filename));
							// options is a free-form string; "flipx" and "rotate180" are tested as
							// substrings.
							if (iconFrame.options != null && !iconFrame.options.equals("")) {
								bitmap2 = flipBitmap(bitmap2, iconFrame.options.contains("flipx"), 
									iconFrame.options.contains("rotate180"));
							}
							iconDrawable = new BitmapDrawable(bitmap2);
						} catch (FileNotFoundException e) {
							Log.d("PJSLOG", "file not found");
							// A missing icon file skips just this frame.
							continue;
						}
						canvas.save();
						float aw = iconFrame.width * dpiScale / 2, 
						ah = iconFrame.height * dpiScale / 2, 
						pw = aw + iconFrame.left * dpiScale, 
						ph = ah + iconFrame.top * dpiScale, 
						ar = pw + aw, 
						al = pw - aw, 
						ab = ph + ah, 
						at = ph - ah, 
						px = (ar + al) / 2f, 
						py = (ab + at) / 2f;
						canvas.translate(px, py);
						canvas.rotate((iconFrame.angle * 180f) / 3.1415927f);
						canvas.translate(-px, -py);
						iconDrawable.setBounds((int)al, (int)at, (int)ar, (int)ab);
						iconDrawable.draw(canvas);
						canvas.restore();

						if (iconDrawable.getBitmap() != null) {
							iconDrawable.getBitmap().recycle();
						}
					} catch (RuntimeException runexcept) {
						runexcept.printStackTrace();
					} catch (Exception iconexcept) {
						iconexcept.printStackTrace();
					} catch (OutOfMemoryError memerror) {
						memerror.printStackTrace();
					}
				} else if (frame.kind == 3) {
					TextFrame textFrame = (TextFrame) frame;
					Drawable textDrawable;
					if (!textFrame.text.equals("")) {
						// Overwrites textFrame.text with the wrapped form, so the layout object is
						// changed by rendering.
						textFrame.text = wrapText(context,
							textFrame.text, 
							textFrame.fontName, 
							Color.rgb(textFrame.colorRed, textFrame.colorGreen, textFrame.colorBlue), 
							textFrame.fontSize, 
							textFrame.width, 
							textFrame.align);
						// Text is drawn at TEXT_RENDER_SCALE and then scaled down, e.g. a 400
						// px-wide render at scale 4 and dpiScale 1.5 becomes 150 px.
						Bitmap textBitmap = createScaledTextBitmap(context, 
							textFrame.text, 
							textFrame.fontName, 
							Color.rgb(textFrame.colorRed, textFrame.colorGreen, textFrame.colorBlue), 
							textFrame.fontSize, 
							textFrame.width, 
							textFrame.align, 
							TEXT_RENDER_SCALE);
						int scaledWidth = (int)((textBitmap.getWidth() / TEXT_RENDER_SCALE) * dpiScale);
						int scaledHeight = (int)((textBitmap.getHeight() / TEXT_RENDER_SCALE) * dpiScale);
						textBitmap = AppUtils.scaleBitmap(context, scaledWidth, scaledHeight, textBitmap, 0);
						// The frame's height is set to the rendered text height, so the layout
						// keeps the measured size after rendering.
						textFrame.height = textBitmap.getHeight() / dpiScale;
						textDrawable = new BitmapDrawable(textBitmap);

						if (textFrame.height * dpiScale < textBitmap.getHeight()) {
							textFrame.height = textBitmap.getHeight() / dpiScale;
						}

						if (textFrame.verticalAlign.equals("middle")) {
							// Because the height was just set from the bitmap, the offset computed
							// here is zero unless the height changed between these steps.
							textFrame.top = textFrame.top + (textFrame.height - textBitmap.getHeight() / dpiScale) / 2;
						} else if (textFrame.verticalAlign.equals("bottom")) {
							textFrame.top = textFrame.top + (textFrame.height - textBitmap.getHeight() / dpiScale);
						}

						canvas.save();
						
						float aw = textFrame.width * dpiScale / 2, 
							ah = textFrame.height * dpiScale / 2,
							pw = aw + textFrame.left * dpiScale,  
							ph = ah + textFrame.top * dpiScale, 
							ar = pw + aw, 
							al = pw - aw, 
							ab = ph + ah, 
							at = ph - ah, 
							px = (ar + al) / 2f, 
							py = (ab + at) / 2f;
						canvas.translate(px, py);
						canvas.rotate((textFrame.angle * 180f) / 3.1415927f);
						canvas.translate(-px, -py);
						
						textDrawable.setBounds((int)al, (int)at, (int)ar, (int)ab);
						textDrawable.draw(canvas);
						canvas.restore();
					}
				}
			}

			return (bitmap);
		} catch (Exception error) {
			error.printStackTrace();
		}

		return (null);
	}
	
	/**
	 * Returns an empty string for any number other than 1 or 2.
	 */
	public static String getPatternTag(int tagNo) {
		String tag = "";
		switch (tagNo) {
			case 1:
				tag = "8x8^H";
			break;
			
			case 2:
				tag = "8x8^S";
			break;
		}
		return (tag);
	}
	
	/**
	 * Returns an empty string for numbers outside 1 to 11.
	 */
	public static String getPatternLetter(int tagNo) {
		String letter = "";
		switch (tagNo) {
			case 1:
				letter = "S";
			break;
			
			case 2:
				letter = "H";
			break;
			
			case 3:
				letter = "H";
			break;
			
			case 4:
				letter = "S";
			break;
			
			case 5:
				letter = "H";
			break;
			
			case 6:
				letter = "H";
			break;
			
			case 7:
				letter = "S";
			break;
			
			case 8:
				letter = "H";
			break;
			
			case 9:
				letter = "S";
			break;
			
			case 10:
				letter = "H";
			break;
			
			case 11:
				letter = "S";
			break;
		}
		return (letter);
	}
}
