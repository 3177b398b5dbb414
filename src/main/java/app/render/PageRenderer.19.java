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
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import app.model.ImageItem2;
import help.PhotoBookData;
import fenralix.app.newphotobook.PhotoBookPage;
import fenralix.app.photobook.PhotoBookRegistry;

import fenralix.app.R;

/**
 * Renders one page of a spread into a bitmap, drawing layers in a fixed order: background, page
 * icons, "low" layout and deco icons, photos, "high" layout and deco icons, then text. Moving a
 * loop changes what covers what. The finished spread is then cropped to its right half.
 */
public class PageRenderer {

    public static final int DEFAULT_SIZE;

    /**
     * Page coordinates are divided by scale to get pixels. A page width of 2000 at scale 4 gives a
     * 500 px bitmap. Any Exception, including a failed crop or a missing mask, makes the whole
     * call return null.
     */
    public static final Bitmap renderPage(Context context, PhotoBookData photobookData, PhotoBookPage pageData, float scale) {

        // Stops at the first text frame of type 5; the position is not used
        for (int i = 0; i < pageData.textFrames.size() && pageData.textFrames.get(i).frameType != 5; i++) {
        }

        float scaledWidth = pageData.getPageWidth() / scale;
        float scaledHeight = pageData.getPageHeight() / scale;
        Bitmap bitmap = null;
        Canvas canvas  = null;
        Drawable background;
        BitmapDrawable pageIcon;
        BitmapDrawable layoutIcon;
        BitmapDrawable decoIcon;

        try {
            // The float sizes are truncated, so 499.9 becomes 499 px. A size of 0 makes
            // createBitmap throw, and the method then returns null.
            bitmap = Bitmap.createBitmap((int)scaledWidth, (int)scaledHeight, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            String name = pageData.getBackgroundName();

            background = null;
            try {
                // If the background file is missing, nothing is drawn and the page stays
                // transparent.
                if (new File(StoragePaths.photobookBackgroundPath + name).exists()) {
                    FileInputStream is = new FileInputStream(StoragePaths.photobookBackgroundPath + name);
                    background = new BitmapDrawable(is);
                    background.setBounds(0, 0, (int) scaledWidth, (int) scaledHeight);
                    background.draw(canvas);
                }
             } catch (FileNotFoundException empty) {
            }

            // Page icons are drawn with no "low"/"high" filter, so they always sit directly above
            // the background.
            for (PhotoBookPage.IconFrame f : pageData.pageIcons) {

                pageIcon = null;
                try{
                    float iconLeft = f.left / scale;
                    float iconTop = f.top / scale;
                    float iconRight = (f.left + f.width) / scale;
                    float iconBottom = (f.top + f.height) / scale;

                    try {
                        if (new File(StoragePaths.photobookDecoPath + f.filename).exists()) {
                            FileInputStream fis = new FileInputStream(StoragePaths.photobookDecoPath + f.filename);
                            pageIcon = new BitmapDrawable(fis);
                            pageIcon.setBounds((int) iconLeft, (int) iconTop, (int) iconRight, (int) iconBottom);
                            pageIcon.draw(canvas);
                        }
                    } catch (FileNotFoundException empty) {
                    }

                    if (pageIcon != null) {
                        if(pageIcon.getBitmap() != null){
                            // The pixels are already copied into the page bitmap by draw(), so
                            // each icon bitmap is freed at once. This keeps only one decoded icon
                            // in memory at a time.
                            pageIcon.getBitmap().recycle();
                        }

                    }
                } catch(RuntimeException e) {
                    Log.e("Load icon error", f.filename);
                    e.printStackTrace();
                } catch(Exception e) {
                    Log.e("Load icon error", f.filename);
                    e.printStackTrace();
                }  catch(OutOfMemoryError e){
                    e.printStackTrace();
                }
            }

            for (PhotoBookPage.IconFrame f : pageData.layoutIcons) {

                layoutIcon = null;
                // Only ids containing "low" are drawn here, beneath the photos. Ids with "high"
                // are drawn after the photos. An id containing neither is never drawn.
                if (!f.id.contains("low"))
                    continue;

                 try{
                        float iconLeft = f.left / scale;
                        float iconTop = f.top / scale;
                        float iconRight = (f.left + f.width) / scale;
                        float iconBottom = (f.top + f.height) / scale;
                        try {
                            if (new File(StoragePaths.photobookDecoPath + f.filename).exists()) {
                                FileInputStream fis = new FileInputStream(StoragePaths.photobookDecoPath + f.filename);
                                layoutIcon = new BitmapDrawable(fis);
                                layoutIcon.setBounds((int) iconLeft, (int) iconTop, (int) iconRight, (int) iconBottom);
                                layoutIcon.draw(canvas);
                            }
                        } catch (FileNotFoundException empty) {
                        }

                        if (layoutIcon != null) {
                            if(layoutIcon.getBitmap() != null){
                                layoutIcon.getBitmap().recycle();
                            }

                        }
                 } catch(RuntimeException e) {
                        Log.e("Load icon error", f.filename);
                        e.printStackTrace();
                 } catch(Exception e) {
                        Log.e("Load icon error", f.filename);
                        e.printStackTrace();
                 }  catch(OutOfMemoryError e){
                        e.printStackTrace();
                }
            }

            for (PhotoBookPage.IconFrame f : pageData.decoIcons) {

                decoIcon = null;
                if (!f.id.contains("low"))
                    continue;

                 try{
                     float iconLeft = f.left / scale;
                     float iconTop = f.top / scale;
                     float iconRight = (f.left + f.width) / scale;
                     float iconBottom = (f.top + f.height) / scale;
                     try {
                         if (new File(StoragePaths.photobookDecoPath + f.filename).exists()) {
                             FileInputStream fis = new FileInputStream(StoragePaths.photobookDecoPath + f.filename);
                             decoIcon = new BitmapDrawable(fis);
                             decoIcon.setBounds((int) iconLeft, (int) iconTop, (int) iconRight, (int) iconBottom);
                             decoIcon.draw(canvas);
                         }
                     } catch (FileNotFoundException empty) {
                     }

                     if (decoIcon != null) {
                         if(decoIcon.getBitmap() != null){
                             decoIcon.getBitmap().recycle();
                         }

                     }
                 } catch(RuntimeException e) {
                     Log.e("Load icon error", f.filename);
                     e.printStackTrace();
                 } catch(Exception e) {
                     Log.e("Load icon error", f.filename);
                     e.printStackTrace();
                 }  catch(OutOfMemoryError e){
                     e.printStackTrace();
                 }

            }

            for (int i = 0; i < pageData.imageFrames.size(); i++) {

                PhotoBookPage.ImageFrame f = pageData.imageFrames.get(i);
                // These defaults survive only when the frame is null, and a null frame is never
                // drawn below.
                float photoLeft = 98;
                float photoTop = 79;
                float photoHeight = 153;
                float photoWidth = 154;

                if (f!=null) {

                    photoLeft = f.left / scale;
                    photoTop = f.top / scale;
                    photoWidth = f.width / scale;
                    photoHeight = f.height / scale;
                }

                String imgName = "";
                if (pageData.imageItems.size() > i)
                    imgName = (pageData.imageItems.get(i) == null) ? "" : pageData.imageItems.get(i)
                            .filePath;

                Bitmap photo = null;
                // A photo is drawn only when its frame exists and its item has a non-empty file
                // path. Frames past the end of imageItems get an empty name and are skipped.
                if (f!=null && !imgName.equals("")) {

                    ImageItem2 item = pageData.imageItems.get(i);
                    if (item != null && item.locked == true) {

                        photo = ImageLoader.loadBitmapRotated(imgName,1024, item.mode);
                        // The scale factor maps page units into loaded-bitmap pixels. For example,
                        // a 1024 px photo with offsetY - offsetX = 512 gives ov = 2. Then a frame
                        // left of 100 with offsetX 50 gives cropLeft = 100.
                        final float ov = (float) photo.getWidth() / (item.offsetY - item.offsetX);
                        int cropLeft = (int) ((f.left - item.offsetX) * ov);
                        int cropTop = (int) ((f.top - item.cropLeft) * ov);
                        int cropWidth = (int) (f.width * ov);
                        int cropHeight = (int) (f.height * ov);

                        // The clamps keep the crop rectangle inside the loaded photo. Without
                        // them, createBitmap throws IllegalArgumentException and the whole page
                        // comes back null. A crop lying fully outside can still leave a width of 0
                        // or less.
                        if(cropLeft < 0)
                            cropLeft = 0;
                        if(cropTop < 0)
                            cropTop = 0;
                        if(cropLeft + cropWidth > photo.getWidth())
                            cropWidth = photo.getWidth() - cropLeft;
                        if(cropTop + cropHeight > photo.getHeight())
                            cropHeight = photo.getHeight() - cropTop;

                        photo = Bitmap.createBitmap(photo, cropLeft, cropTop, cropWidth, cropHeight);
                    } else if (item != null && item.flipped == true) {

                        photo = ImageLoader.loadBitmapRotated(imgName,1024, item.mode);
                        final float ov;
                        // For modes 90 or 270 the loaded bitmap is rotated, so its width matches
                        // the item's height. That is why the divisor switches. For example, a 1024
                        // px wide bitmap from an item with height 2048 gives ov = 0.5.
                        if(item.mode%180 == 0){
                            ov = (float) photo.getWidth() / item.width;
                        }else{
                            ov = (float) photo.getWidth() / item.height;
                        }

                        // The crop rectangle runs from (filter.width, filter.height) to
                        // (filter.rotation, filter.alpha), measured in item units and scaled by
                        // ov.
                        int cropLeft = (int) (item.filter.width * ov);
                        int cropTop = (int) (item.filter.height * ov);
                        int cropWidth = (int) ((item.filter.rotation - item.filter.width) * ov);
                        int cropHeight = (int) ((item.filter.alpha - item.filter.height) * ov);

                        if(cropLeft < 0)
                            cropLeft = 0;
                        if(cropTop < 0)
                            cropTop = 0;
                        if(cropLeft + cropWidth > photo.getWidth())
                            cropWidth = photo.getWidth() - cropLeft;
                        if(cropTop + cropHeight > photo.getHeight())
                            cropHeight = photo.getHeight() - cropTop;

                        photo = Bitmap.createBitmap(photo, cropLeft, cropTop, cropWidth, cropHeight);
                    } else {
                        // The photo is loaded already fitted to the frame's height/width ratio.
                        // For example, a 150×300 frame asks for a 2:1 tall image.
                        final float ratio = photoHeight / photoWidth;
                        Resources res = context.getResources();
                        photo = ImageLoader.loadBitmapAspect(imgName,1024, item.mode, 1, ratio);
                        photo = new BitmapDrawable(res, photo).getBitmap();
                    }

                    Paint xferPaint = new Paint();
                    Paint paint = new Paint();
                    xferPaint.setAntiAlias(true);
                    xferPaint.setFilterBitmap(true);
                    xferPaint.setDither(true);
                    xferPaint.setSubpixelText(true);
                    // DST_IN keeps photo pixels only where the mask is opaque, scaled by the
                    // mask's alpha. This cuts the photo to the mask shape.
                    xferPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                    paint.setAntiAlias(true);
                    paint.setFilterBitmap(true);
                    paint.setDither(true);
                    paint.setSubpixelText(true);

                    // Any index outside 0 to 5 keeps the plain rectangle mask.
                    int idMask = R.drawable.mask_rect;
                    if (pageData.imageItems.get(i).index == 0)
                        idMask = R.drawable.mask_rect;
                    else if (pageData.imageItems.get(i).index == 1)
                        idMask = R.drawable.mask_ellips;
                    else if (pageData.imageItems.get(i).index == 2)
                        idMask = R.drawable.mask_star;
                    else if (pageData.imageItems.get(i).index == 3)
                        idMask = R.drawable.mask_trangle;
                    else if (pageData.imageItems.get(i).index == 4)
                        idMask = R.drawable.mask_rect2;
                    else if (pageData.imageItems.get(i).index == 5)
                        idMask = R.drawable.mask_rect3;

                    BitmapDrawable bitmapDrawable = (BitmapDrawable) context.getResources().getDrawable(idMask);
                    Bitmap mask = bitmapDrawable.getBitmap();
                    // The whole mask is stretched over the whole photo, so the mask shape follows
                    // the photo's aspect ratio.
                    Rect rectFrom = new Rect(0, 0, mask.getWidth(), mask.getHeight());
                    Rect rectTo = new Rect(0, 0, photo.getWidth(), photo.getHeight());

                    Bitmap bitmapResult = null;
                    bitmapResult = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(bitmapResult);
                    // The new bitmap is cleared to fully transparent first, so areas the mask
                    // removes stay see-through on the page.
                    c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    c.drawBitmap(photo, 0, 0, null);
                    c.drawBitmap(mask, rectFrom, rectTo, xferPaint);

                    Drawable dr = new BitmapDrawable(bitmapResult);

                    // Items with an order of 0 or more are inset 4 px on each side. This leaves
                    // room for the coloured outline drawn below.
                    if(pageData.imageItems.get(i).order > -1 ){
                        dr.setBounds((int) (photoLeft + 4), (int) (photoTop + 4),
                                (int) (photoLeft + photoWidth - 4), (int) (photoTop + photoHeight - 4));
                    }else{
                        dr.setBounds((int) photoLeft, (int) photoTop, (int) (photoLeft + photoWidth),
                                (int) (photoTop + photoHeight));
                    }
                    dr.draw(canvas);

                    // Only the source photo is freed here. The masked copy is what the page holds.
                    photo.recycle();

                    // An outline is drawn only for locked items with an order of 0 or more.
                    if(pageData.imageItems.get(i).locked  && pageData.imageItems.get(i).order > -1){

                        Paint strokePaint = new Paint();
                        // A 4 px stroke centred 2 px inside the frame covers the band from the
                        // frame edge to 4 px in. This exactly fills the inset left by the photo
                        // bounds.
                        Rect strokeRect = new Rect((int) photoLeft + 2, (int) photoTop + 2,
                                (int) (photoLeft + photoWidth) - 2, (int) (photoTop + photoHeight) - 2);
                        strokePaint.setStyle(Paint.Style.STROKE);
                        strokePaint.setStrokeWidth(4);
                        // The order value indexes the palette, so it must be below the palette
                        // length, or an exception ends the render with null.
                        strokePaint.setColor(PhotoBookRegistry.palette[pageData.imageItems.get(i).order]);
                        strokePaint.setAntiAlias(true);

                        // Index 1 uses the ellipse mask, so its outline is an oval to match. All
                        // other shapes get a rectangle.
                        if (pageData.imageItems.get(i).index == 1 ) {

                            RectF oval = new RectF(strokeRect);
                            canvas.drawOval(oval, strokePaint);

                        }else
                            canvas.drawRect(strokeRect, strokePaint);
                    }

                }
            }

            Paint text_Paint = new Paint();
            // One typeface from the book's font name is set on this paint. Text frames pass their
            // own font names to the text helpers.
            Typeface face = loadTypeface(photobookData.fontName, context);

            text_Paint.setTypeface(face);
            text_Paint.setStrokeWidth(1);
            text_Paint.setTextAlign(Paint.Align.CENTER);
            text_Paint.setStyle(Paint.Style.FILL);
            text_Paint.setAntiAlias(true);

            // This second pass draws "high" layout icons, which go above the photos but below the
            // text.
            for (PhotoBookPage.IconFrame f : pageData.layoutIcons) {
                layoutIcon = null;
                if (!f.id.contains("high"))
                    continue;

                 try{
                        float iconLeft = f.left / scale;
                        float iconTop = f.top / scale;
                        float iconRight = (f.left + f.width) / scale;
                        float iconBottom = (f.top + f.height) / scale;

                        try {
                            if (new File(StoragePaths.photobookDecoPath + f.filename).exists()) {
                                FileInputStream fis = new FileInputStream(StoragePaths.photobookDecoPath + f.filename);
                                layoutIcon = new BitmapDrawable(fis);
                                layoutIcon.setBounds((int) iconLeft, (int) iconTop, (int) iconRight, (int) iconBottom);
                                layoutIcon.draw(canvas);
                            }
                        } catch (FileNotFoundException empty) {
                        }

                        if (layoutIcon != null) {
                            if(layoutIcon.getBitmap() != null){
                                layoutIcon.getBitmap().recycle();
                            }

                        }
                 } catch (RuntimeException e) {
                        Log.e("Load icon error", f.filename);
                        e.printStackTrace();
                 } catch(Exception e) {
                        Log.e("Load icon error", f.filename);
                        e.printStackTrace();
                 } catch(OutOfMemoryError e){
                        e.printStackTrace();
                }
            }

            // Deco icons marked "high" follow the high layout icons, so deco covers layout at this
            // level.
            for (PhotoBookPage.IconFrame f : pageData.decoIcons) {
                decoIcon = null;
                if (!f.id.contains("high"))
                    continue;

                try{
                    float iconLeft = f.left / scale;
                    float iconTop = f.top / scale;
                    float iconRight = (f.left + f.width) / scale;
                    float iconBottom = (f.top + f.height) / scale;
                    try {
                        if (new File(StoragePaths.photobookDecoPath + f.filename).exists()) {
                            FileInputStream fis = new FileInputStream(StoragePaths.photobookDecoPath + f.filename);
                            decoIcon = new BitmapDrawable(fis);
                            decoIcon.setBounds((int) iconLeft, (int) iconTop, (int) iconRight, (int) iconBottom);
                            decoIcon.draw(canvas);
                        }
                    } catch (FileNotFoundException empty) {
                    }

                    if (decoIcon != null) {
                        if(decoIcon.getBitmap() != null){
                            decoIcon.getBitmap().recycle();
                        }

                    }
                } catch (RuntimeException e) {
                    Log.e("Load icon error", f.filename);
                    e.printStackTrace();
                } catch(Exception e) {
                    Log.e("Load icon error", f.filename);
                    e.printStackTrace();
                } catch(OutOfMemoryError e){
                    e.printStackTrace();
                }
            }

            for (PhotoBookPage.TextFrame f : pageData.textFrames) {

                if (f != null) {
                    if (f.text != null && !f.text.equals("") && !f.text.equals("")) {

                        // Frames with this id are never drawn on any page.
                        if (f.id.equals("book_textbox_seneca"))
                            continue;

                        String titleText = wrapText(context,
                                f.text,
                                f.fontName,
                                Color.rgb( f.red, f.green , f.blue),
                                f.fontSize,
                                f.width,
                                f.textAlign);

                        // The wrapped text is written back into the frame. Rendering the same page
                        // again wraps text that already has its line breaks.
                        f.text = titleText;

                        Bitmap bitmap2 = createMultilineTextBitmap(context,
                                f.text,
                                f.fontName,
                                Color.rgb( f.red, f.green , f.blue),
                                f.fontSize,
                                f.width,
                                f.lineHeight,
                                f.textAlign);

                        // The text bitmap height is set by the wrapped line count. Vertical
                        // alignment is derived from that height.
                        Drawable drawable2 = new BitmapDrawable(bitmap2);

                        if(f.verticalAlign.equals("middle")){
                            // f.top is changed in the page data itself, so each new render shifts
                            // the text again. For example, with a height of 100 and a 40 px
                            // bitmap, "middle" adds 30 each time.
                            f.top = f.top + (f.height - bitmap2.getHeight())/2;
                        }else if(f.verticalAlign.equals("bottom")){
                            f.top = f.top + (f.height - bitmap2.getHeight());
                        }


                        float textTop = f.top;
                        float textLeft = f.left;
                        drawable2.setBounds((int) (textLeft / scale), (int) (textTop / scale),
                                (int) (textLeft / scale + f.width / scale), (int) (textTop / scale
                                        + bitmap2.getHeight() / scale));

                        // On book page 3, writer frames and frames with an empty id are skipped.
                        // This happens only after f.text and f.top have already been changed.
                        if (pageData.bookPage == 3 && (f.id.equals("book_textbox_writer") || f.id.equals("")))
                            continue;

                        drawable2.draw(canvas);
                    }
                }
            }

            float bezel;
            float marginUpper;
            // For "H" spreads, the margins are split evenly around the page. For example, a page
            // width of 2000 with marginLeft 200 gives bezel = 900. Other patterns crop with no
            // margins.
            if (getPatternLetter( photobookData.pagesPerSpread).equals("H")) {
                bezel = (pageData.getPageWidth() - photobookData.marginLeft) / 2;
                marginUpper = (pageData.getPageHeight() - photobookData.marginTop) / 2;
            } else {
                marginUpper = 0;
                bezel = 0;
            }

            int centerWidth = (int) pageData.getPageWidth() / 2;
            int pageHeight = (int) pageData.getPageHeight();
            int widthRect;
            int heightRect;
            if (getPatternLetter( photobookData.pagesPerSpread).equals("H")) {
                // The extra 8 units are trimmed from the crop width on "H" spreads only.
                widthRect = (int) (centerWidth - bezel - 8);
                heightRect = (int) (pageHeight - marginUpper * 2);
            } else {
                heightRect = pageHeight;
                widthRect = centerWidth;
            }
            getPatternLetter( photobookData.pagesPerSpread).equals("H");

            // This is always 0, so the result bitmap is exactly width by height.
            int centerX = (int) ( 0/scale);
            int width = (int) (widthRect / scale);
            int height = (int) (heightRect / scale);
            int srcLeft = (int) (centerWidth / scale);
            float srcTop = marginUpper / scale;

            // Copy the right half of the spread, without the margins, into the result
            Bitmap result = Bitmap.createBitmap(width + centerX, centerX + height, Bitmap.Config.ARGB_8888);
            Canvas canvasResult = new Canvas(result);
            // The source rectangle starts at the page centre and stops short of the right edge by
            // the bezel. Vertically it runs between the top and bottom margins. The drawBitmap
            // call scales it to fill the result.
            Rect rectFrom = new Rect(srcLeft, (int) srcTop, (int) (srcLeft * 2 - bezel / scale),
                    (int) ((int) (pageHeight / scale) - srcTop));
            Rect rectTo = new Rect(0, 0, width, height);
            canvasResult.drawBitmap(bitmap, rectFrom, rectTo, null);

            // The full-page bitmap is only a source for this crop, and the caller receives only
            // the cropped result.
            return result;

        } catch (Exception e) {

            e.printStackTrace();
            return null;
        }
    }

}
