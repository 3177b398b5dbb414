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
import android.net.Uri;
import android.util.Log;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import app.model.BookPage;
import app.model.ImageItem2;
import app.model.PageLoader;
import app.model.Project;
import app.model.Settings;
import app.print.PhotoInfo;
import app.cart.FontDb;
import app.cart.FontNewDb;
import app.cydavan.download.AntiAliasPaint;
import fenralix.app.R;
import fenralix.app.quanezo.QuaneZoData;
import fenralix.app.photobook.PhotoBookCurlActivity;

public class PageRenderer {

	/**
	 * Renders the right half of a two-page spread into a bitmap that is half the page width. Page
	 * coordinates are shifted left by half the width, so anything in the left half lands at
	 * negative x and is clipped. Returns null if any step outside the per-sticker loop throws.
	 */
	public static final Bitmap renderPageBitmap(Context context, Project project, BookPage page) {
        Canvas canvas = null;
        Bitmap bp = null;

        Paint paintPrice = null;

        // Text frame of type 5; falls back to the last frame when none matches.
        BookPage.TextFrame tm = null;
        // If no frame has type 5, tm is left as the last frame in the list. It stays null only
        // when the list is empty, and then no text is drawn.
        for (int i = 0; i < page.textFrames.size(); i++) {
            tm = page.textFrames.get(i);
            if (tm.frameType == 5) {
                break;
            }
        }

        try {
            // Width is truncated by the int cast, so a page width of 1001 gives a 500-pixel
            // bitmap.
            bp = Bitmap.createBitmap((int) (page.getWidth() / 2.0f), (int) (page.getHeight()), Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bp);

            String backgroundImageUrl = String.format("background/%s", page.getBackgroundFileName());


            Drawable d;
            // Source 1 reads backgrounds from the bundled assets. Any other source reads from the
            // theme folder on storage.
            if (page.source == 1) {
                InputStream is = context.getAssets().open(backgroundImageUrl);
                d = new BitmapDrawable(is);
            } else {
                String src;
                FileInputStream inputStream;
                try {
                    src = StoragePaths.themePath + backgroundImageUrl;
                    inputStream = new FileInputStream(src);
                    d = new BitmapDrawable(inputStream);
                } catch (FileNotFoundException fe){
                    new PageLoader(context, project.title, page.xmlPath).downloadBackground();
                    src = StoragePaths.themePath + backgroundImageUrl;
                    inputStream = new FileInputStream(src);
                    d = new BitmapDrawable(inputStream);
                }
            }

            // The bounds span the full page width starting at minus half the width, so only the
            // right half of the background is drawn onto the half-width canvas.
            d.setBounds(-(int) (page.getWidth() / 2.0f), 0, (int) (page.getWidth() / 2.0f), (int) (page.getHeight()));
            d.draw(canvas);

            for (int i = 0; i < page.imageFrames.size(); i++) {
                BookPage.ImageFrame pos = page.imageFrames.get(i);
                float x, y, width, height;

                if (pos != null) {
                    x = pos.left - (page.getWidth() / 2.0f);
                    y = pos.top;
                    width = pos.width;
                    height = pos.height;
                    // For "S" layouts, a frame that starts within 20 pixels of the fold is moved
                    // 12 pixels left and widened by 12, with x clamped at 0. For example, x=5
                    // becomes x=0 and the width grows by 12.
                    if (getPatternLetter(project.layoutType).equals("S")) {
                        if(x < 20) {
                            x = x - 12;
                            width = width + 12;
                            if( x < 0) {
                                x = 0;
                            }
                        }
                    }
                } else {
                    x = 98;
                    y = 79;
                    width = 154;
                    height = 153;
                }

                String path = "";
                ArrayList<ImageItem2> imageItems = page.imageItems;
                // A frame with no matching item keeps an empty path. However, the lookups below
                // still index imageItems by i, so the lists are expected to be the same length.
                if (imageItems != null && imageItems.size() > i)
                    path = page.imageItems.get(i).filePath;
                if (pos != null) {
                    int x1 = (int) x;
                    int y1 = (int) y;
                    int x2 = (int) (x + width);
                    int y2 = (int) (y + height);

                    Bitmap original;
                    if (!page.imageItems.get(i).locked) {
                        Resources res = context.getResources();
                        // The crop mode comes from the first item of the first page of the open
                        // book, not from this item. The last argument is the frame's aspect ratio
                        // as height over width.
                        Bitmap b = AppUtils.loadBitmapAspect(path, 1024, PhotoBookCurlActivity.pages.get(0).imageItems.get(0).mode, 1f, height / width);
                        Drawable bd = new BitmapDrawable(res, b);
                        original = ((BitmapDrawable) bd).getBitmap();
                    } else {
                        ImageItem2 mo = page.imageItems.get(i);
                        Bitmap b = AppUtils.loadBitmapRotated(path, 1024, mo.mode);
                        // coff converts layout units to bitmap pixels. For example, a 2000-pixel
                        // bitmap with offsetX=-100 and offsetY=900 gives 2000/1000 = 2.0. If
                        // offsetY equals offsetX, the division is by zero.
                        float coff = b.getWidth() / (mo.offsetY - mo.offsetX);

                        int offxscaled = (int) (mo.offsetX * -1 * coff);
                        // The vertical offset is taken from cropLeft, not from an offset field.
                        int offyscaled = (int) (mo.cropLeft * -1 * coff);
                        int widthcropped = (int) (width * coff);
                        int heightcropped = (int) (height * coff);

                        // Clamping keeps the crop rectangle inside b. Without it, createBitmap
                        // throws IllegalArgumentException.
                        if (offxscaled < 0)
                            offxscaled = 0;
                        if (offyscaled < 0)
                            offyscaled = 0;
                        if (offxscaled + widthcropped > b.getWidth())
                            widthcropped = b.getWidth() - offxscaled;
                        if (offyscaled + heightcropped > b.getHeight())
                            heightcropped = b.getHeight() - offyscaled;
                        original = Bitmap.createBitmap(b, offxscaled, offyscaled, widthcropped, heightcropped);
                    }

                    Paint paint = new Paint();
                    Paint p2 = new Paint();

                    paint.setAntiAlias(true);
                    paint.setFilterBitmap(true);
                    paint.setDither(true);
                    paint.setSubpixelText(true);
                    // DST_IN keeps the photo's pixels only where the mask is opaque. This is how
                    // the frame shape is cut out.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

                    p2.setAntiAlias(true);
                    p2.setFilterBitmap(true);
                    p2.setDither(true);
                    p2.setSubpixelText(true);

                    // Values outside 0 to 5 fall back to the plain rectangle mask.
                    int idMask = 0;
                    if (page.imageItems.get(i).index == 0) {
                        idMask = R.drawable.mask_rect;
                    } else if (page.imageItems.get(i).index == 1) {
                        idMask = R.drawable.mask_ellips;
                    } else if (page.imageItems.get(i).index == 2) {
                        idMask = R.drawable.mask_star;
                    } else if (page.imageItems.get(i).index == 3) {
                        idMask = R.drawable.mask_trangle;
                    } else if (page.imageItems.get(i).index == 4) {
                        idMask = R.drawable.mask_rect2;
                    } else if (page.imageItems.get(i).index == 5) {
                        idMask = R.drawable.mask_rect3;
                    } else {
                        idMask = R.drawable.mask_rect;
                    }

                    BitmapDrawable dd = (BitmapDrawable) context.getResources().getDrawable(idMask);
                    Bitmap mask = dd.getBitmap();

                    int iwidth = mask.getWidth();
                    int iheight = mask.getHeight();
                    Rect src = new Rect(0, 0, iwidth, iheight);

                    int owidth = original.getWidth();
                    int oheight = original.getHeight();
                    Rect dest = new Rect(0, 0, owidth, oheight);

                    Bitmap resultImage = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas cc = new Canvas(resultImage);

                    // The new bitmap is cleared first, so the areas outside the mask stay fully
                    // transparent.
                    cc.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    cc.drawBitmap(original, 0, 0, null);
                    // The mask is stretched over the whole photo. The photo must be drawn before
                    // the mask, because DST_IN masks whatever is already on the canvas.
                    cc.drawBitmap(mask, src, dest, paint);

                    BitmapDrawable result = new BitmapDrawable(resultImage);
                    result.setBounds(x1, y1, x2, y2);
                    result.draw(canvas);
                    // Only the source bitmap is recycled. The masked copy is recycled nowhere in
                    // this method.
                    original.recycle();
                }
            }


            paintPrice = new Paint();
            paintPrice.setTypeface(loadTypeface(project.fontName, context));

            paintPrice.setStrokeWidth(1);
            paintPrice.setTextAlign(Paint.Align.CENTER);
            paintPrice.setStyle(Paint.Style.FILL);
            paintPrice.setAntiAlias(true);



            // Sticker failures are caught per sticker, including OutOfMemoryError, so one bad icon
            // is skipped and the rest of the page still renders.
            for (BookPage.ImageElement sticker_str : page.images2) {

                try {
                    int max = (int) (page.getWidth() / 2.0f);
                    int offx1 = (int) (sticker_str.left - max);
                    int offy1 = (int) sticker_str.top;
                    int offx2 = (int) (sticker_str.left + sticker_str.width - max);
                    int offy2 = (int) (sticker_str.top + sticker_str.height);

                    BitmapDrawable d1;
                    String stickerUri;
                    String src1 = "";
                    // This file is always read from the assets, even for pages whose theme lives
                    // on storage.
                    boolean fixed = sticker_str.filename.equals("ico_01_107.png") ? true : false;
                    if(fixed ||page.source == 1){
                        stickerUri = "background/" + sticker_str.filename;
                        InputStream ims = context.getAssets().open(stickerUri);
                        d1 = new BitmapDrawable(ims);

                    }else{
                        src1 = StoragePaths.themePath+"background/"+sticker_str.filename;
                        InputStream is = null;
                        try {
                            is = new FileInputStream(src1);
                        } catch (FileNotFoundException e) {
                            // The download is retried once. A second FileNotFoundException is
                            // caught by the loop's handler, and only that sticker is skipped.
                            new PageLoader(context, project.title, page.xmlPath).downloadBackground();
                            is = new FileInputStream(src1);
                        }

                        d1 = new BitmapDrawable(is);

                    }


                    d1.setBounds(offx1, offy1, offx2, offy2);
                    d1.draw(canvas);
                    // The sticker bitmap is recycled right after drawing to free memory before the
                    // next one is decoded.
                    if(d1.getBitmap()!=null){
                        d1.getBitmap().recycle();
                    }
                } catch (RuntimeException e){
                    Log.e("Load icon error", sticker_str.filename);
                    e.printStackTrace();
                } catch (Exception e){
                    Log.e("Load icon error", sticker_str.filename);
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }

            if (tm != null) {
                // The wrapped text is stored back into project.directory as a side effect.
                // Repeated renders therefore wrap text that has already been wrapped.
                Bitmap bmpText = createPlainTextBitmap(context, project.directory = wrapText(context, project.directory, tm.fontName, Color
                        .rgb(tm.red, tm.green, tm.blue), tm.fontSize, tm.width, tm.align), tm.fontName, Color.rgb(
                                                               tm.red, tm.green, tm.blue), tm.fontSize, tm.width, tm.align);

                canvas.drawBitmap(bmpText, tm.left - (page.getWidth() / 2.0f), tm.top, paintPrice);

            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return bp;
    }

	/**
	 * Drawing order is backgrounds, then photos, then icons, so icons always sit on top. All
	 * layout values are multiplied by scale. Returns null on any exception or when memory runs
	 * out.
	 */
	public static Bitmap renderQuaneZoBitmap(QuaneZoData quaneZoData, ArrayList<PhotoInfo> photoInfos, float scale) {
		AntiAliasPaint paint = new AntiAliasPaint();

		try {
			int width = (int) (quaneZoData.pageWidth * scale);
			int height = (int) (quaneZoData.pageHeight * scale);

			Bitmap resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(resultBitmap);

			for (int i = 0; i < quaneZoData.backgrounds.size(); i++) {
				QuaneZoData.BackgroundImage bgImage = quaneZoData.backgrounds.get(i);
				float imageX = bgImage.posX * scale;
				float imageY = bgImage.posY * scale;
				float imageWidth = bgImage.width * scale;
				float imageHeight = bgImage.height * scale;

				Bitmap image = AppUtils.loadBitmap(bgImage.getFilePath(), 2048);
				// Backgrounds that fail to load are skipped rather than aborting the render.
				if (image != null) {
					Rect sourceRect = new Rect(0, 0, image.getWidth(), image.getHeight());
					Rect destRect = new Rect((int) imageX, (int) imageY,
							(int) (imageX + imageWidth), (int) (imageY + imageHeight));
					canvas.drawBitmap(image, sourceRect, destRect, paint);
					image.recycle();
				}
			}

			for (int i = 0; i < quaneZoData.frames.size(); i++) {
				QuaneZoData.ImageFrame frame = quaneZoData.frames.get(i);
				float frameX = frame.posX * scale;
				float frameY = frame.posY * scale;
				float frameWidth = frame.width * scale;
				float frameHeight = frame.height * scale;

				// Frames beyond the number of photos are left empty. Extra photos are ignored.
				if (i < photoInfos.size()) {
					PhotoInfo photoInfo = photoInfos.get(i);
					Bitmap original = AppUtils.loadBitmapRotated(photoInfo.path, 2048, photoInfo.rotation);

					// One factor is used for both axes. This assumes the decoded bitmap keeps the
					// aspect ratio of the oriented photo.
					float widthLimit = (float)original.getWidth() / (float)photoInfo.getOrientedWidth();

					int srcLeft = (int) (photoInfo.cropLeft * widthLimit);
					int srcTop = (int) (photoInfo.cropTop * widthLimit);
					int cropWidth = (int) ((photoInfo.cropRight - photoInfo.cropLeft) * widthLimit);
					int cropHeight = (int) ((photoInfo.cropBottom - photoInfo.cropTop) * widthLimit);

					// Clamping keeps sourceRect inside the bitmap, so drawBitmap never reads past
					// its edges.
					if (srcLeft < 0) srcLeft = 0;
					if (srcTop < 0) srcTop = 0;
					if (srcLeft + cropWidth > original.getWidth()) {
						cropWidth = original.getWidth() - srcLeft;
					}
					if (srcTop + cropHeight > original.getHeight()) {
						cropHeight = original.getHeight() - srcTop;
					}

					Rect sourceRect = new Rect(srcLeft, srcTop, srcLeft + cropWidth, srcTop + cropHeight);
					Rect destRect = new Rect((int) frameX, (int) frameY,
							(int) (frameX + frameWidth), (int) (frameY + frameHeight));
					canvas.drawBitmap(original, sourceRect, destRect, paint);
					original.recycle();
				}
			}

			for (int i = 0; i < quaneZoData.icons.size(); i++) {
				QuaneZoData.IconImage icon = quaneZoData.icons.get(i);
				float imageX = icon.posX * scale;
				float imageY = icon.posY * scale;
				float imageWidth = icon.width * scale;
				float imageHeight = icon.height * scale;

				Bitmap image = AppUtils.loadBitmap(icon.getFilePath(), 2048);
				if (image != null) {
					Rect sourceRect = new Rect(0, 0, image.getWidth(), image.getHeight());
					Rect destRect = new Rect((int) imageX, (int) imageY,
							(int) (imageX + imageWidth), (int) (imageY + imageHeight));
					canvas.drawBitmap(image, sourceRect, destRect, paint);
					image.recycle();
				}
			}

			return resultBitmap;

		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}




	/**
	 * Returns true when any listed entry reports "heif" or "heic", case-insensitively. It also
	 * returns true when reading fails, so unreadable files are treated as HEIF.
	 */
	public static boolean containsHeif(Uri intentUri){
		boolean containheif = false;
		try {
			File file = new File(intentUri.getPath());
			List<i4.b_2> list = (List<i4.b_2>) v3.c_2.a(file).b;
			for(i4.b_2 c : list){
				if(c.l().equalsIgnoreCase("heif")||c.l().equalsIgnoreCase("heic")){
					containheif = true;
					break;
				}
			}
		}catch(Exception e){
			return true;
		}
		return containheif;
	}



	/**
	 * The lookup and insert happen under a lock on the cache map, so concurrent callers never load
	 * the same font twice. A name that matches nothing returns null, and the null is not cached,
	 * so the databases are searched again on the next call.
	 */
	public static Typeface loadTypeface(String typefaceName, Context context) {
        synchronized (TypefaceCache.typefaces) {
            Typeface tf = null;
            if (TypefaceCache.typefaces.containsKey(typefaceName)) {
                tf = TypefaceCache.typefaces.get(typefaceName);
            } else {
                try {
                    // These two built-in fonts are loaded from the assets but never cached, so
                    // they are recreated on every call.
                    if (typefaceName.equals("nanumgothic.ttf")) {
                        tf = Typeface.createFromAsset(context.getAssets(), "font/" + "nanumgothic.ttf");
                    } else if (typefaceName.equals("arial.ttf")) {
                        tf = Typeface.createFromAsset(context.getAssets(), "font/" + "arial.ttf");
                    } else {

                        // A ".ttf" suffix is stripped before matching, and the cache key becomes
                        // the bare name. A later lookup using the ".ttf" name therefore misses the
                        // cache.
                        if (typefaceName.contains(".ttf"))
                            typefaceName = typefaceName.substring(0, typefaceName.length() - 4);
                        FontDb db  = new FontDb(context);
                        db.open();
                        ArrayList<Settings> fontFile = db.getFontList();
                        db.dbHelper.close();

                        FontNewDb db2 = new FontNewDb(context);
                        db2.open();
                        ArrayList<Settings> fontFile2 = db2.getFontList();
                        // This closes db again rather than db2.
                        db.dbHelper.close();
                        fontFile.addAll(fontFile2);

                        for (Settings fl : fontFile) {
                            if (fl.name.equals(typefaceName) || AppUtils.getFileNameWithoutExtension(fl.language).equals(typefaceName)) {
                                // Quality 10 marks a font that has been downloaded to fontPath.
                                // Any other value is loaded from the bundled assets.
                                if (fl.quality == 10) {
                                    tf = Typeface.createFromFile(StoragePaths.fontPath + typefaceName + ".ttf");
                                } else {
                                    tf = Typeface.createFromAsset(context.getAssets(), "font/" + typefaceName + ".ttf");
                                }
                                TypefaceCache.typefaces.put(typefaceName, tf);
                                return tf;
                            }
                        }

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            return tf;
        }
    }

}
