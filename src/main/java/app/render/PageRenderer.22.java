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
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import help.PhotoBookData;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import app.model.ImageItem2;
import fenralix.app.R;
import fenralix.app.newphotobook.PhotoBookPage;
import fenralix.app.photobook.PhotoBookRegistry;

public class PageRenderer {

    /**
     * Renders one photobook page to a bitmap at scale 1/dpi. Layers are drawn in a fixed order:
     * optional mirrored background, page background, page icons, "low" layout and deco icons,
     * images, "high" layout and deco icons, text, then the shadow overlay. Changing the order
     * changes what covers what. Returns null if any exception escapes the drawing steps.
     */
    public static final Bitmap renderPage2(Context context, PhotoBookData book, PhotoBookPage page, PhotoBookPage orig, float dpi) {
        for (int i = 0; i < page.textFrames.size() && page.textFrames.get(i).frameType != 5; ++i) {}
        // The border is 28 by 10 units on each side. It is scaled by dpi with the page, so at dpi
        // 2 it becomes 14 by 5 px, and the bitmap grows by 28 by 10 px in total.
        int x = 28;
        int y = 10;
        String imagePath = null;

        if (page.pageType == 1) {
            if(getPatternLetter(page.bookPage).equals("H")){
                if(isOtherType(page.bookPage))
                	imagePath = "hard_cover.png";
                else
                	imagePath = "hard_cover_h.png";
            }else{
                if(isOtherType(page.bookPage))
                	imagePath = "soft_cover.png";
                else
                	imagePath = "soft_cover_h.png";
            }
            // covers are drawn without a border
            x = 0;
            y = 0;
        }
        else {
            if(getPatternLetter(page.bookPage).equals("H")){
                if(isOtherType(page.bookPage))
                	imagePath = "hard_page.png";
                else
                	imagePath = "hard_page_h.png";
            }else{
                if(isOtherType(page.bookPage))
                	imagePath = "soft_page.png";
                else
                	imagePath = "soft_page_h.png";
            }
        }
        // xTop1/yTop1 is the top-left offset where page content starts. wBottom1/hBottom1 is the
        // total border added to the bitmap size, so content sits centered with an equal margin on
        // both sides. For covers all four are 0.
        int xTop1 = (int)(x / dpi);
        int yTop1 = (int)(y / dpi);
        int wBottom1 = (int)(x * 2 / dpi);
        int hBottom1 = (int)(y * 2 / dpi);
        float pageWidthPx = page.getPageWidth() / dpi;
        float pageHeightPx = page.getPageHeight() / dpi;

        try
        {
            // The bitmap holds the scaled page plus the border on both sides. Every draw below
            // adds xTop1/yTop1 so it lands inside that border.
            int width = (int)(pageWidthPx) + wBottom1;
            int height = (int)(pageHeightPx) + hBottom1;

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            // get qrcode path name
            String qrName = getCardSpecName(book.pagesPerSpread);

            // For "H" books, non-cover pages first get a mirrored copy of the orig background
            // underneath the page's own background. Covers get their "H" treatment at the end
            // instead.
            if(getPatternLetter(book.pagesPerSpread).equals("H") && page.pageType != 1){
                Bitmap temp_bitmap = decodeSampledBitmap(StoragePaths.photobookBackgroundPath + orig.getBackgroundName(), width, height);
                Bitmap bgbitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas bg_canvas = new Canvas(bgbitmap);
                boolean small = true;
                float x2=0, y2=0;

                if(getPatternLetter(book.pagesPerSpread).equals("H")){
                    // x2/y2 is the top-left of a marginLeft by marginTop region centered in orig.
                    // For example, width 1000 with marginLeft 600 gives x2 = 200.
                    x2 = (orig.getPageWidth() - book.marginLeft) / 2.0f;
                    y2 = (orig.getPageHeight() - book.marginTop) / 2.0f;
                }

                // When x2 is 0 the whole background is used uncropped.
                if(x2 != 0){
                    if(orig.getPageWidth() / temp_bitmap.getWidth() > orig.getPageHeight() / temp_bitmap.getHeight())
                        small = false;

                    // The scale fits orig to the bitmap by the limiting side. The crop rectangle
                    // is then converted from page units into source-bitmap pixels by dividing by
                    // that scale.
                    float the_scale = small ? (float) orig.getPageHeight() / temp_bitmap.getHeight() : (float) orig.getPageWidth() / temp_bitmap.getWidth();
                    temp_bitmap = Bitmap.createBitmap(temp_bitmap, (int)(x2 / the_scale), (int)(y2 / the_scale), (int)(book.marginLeft / the_scale), (int)(book.marginTop / the_scale));
                }

                Drawable bgDrawable = new BitmapDrawable(temp_bitmap);
                bgDrawable.setBounds(0, 0, width, height);
                bgDrawable.draw(bg_canvas);
                // mirror the background horizontally around the page center
                Matrix mirror = new Matrix();
                // cx/cy is the center of the full bitmap, border included. Scaling by -1 around cx
                // flips left to right without shifting the image off the canvas.
                float cx = (int)(wBottom1 + pageWidthPx) / 2, cy = (int)(hBottom1 + pageHeightPx) / 2;
                mirror.preScale(-1, 1, cx, cy);
                canvas.drawBitmap(bgbitmap, mirror, null);
            }
            // background
            String str = page.getBackgroundName();
            BitmapDrawable drawable = null;
            try {
                // A missing background file leaves the border area and page transparent, or shows
                // only the mirrored layer, rather than failing the render.
                if(new File(StoragePaths.photobookBackgroundPath + str).exists()) {
                    FileInputStream inputStream = new FileInputStream(StoragePaths.photobookBackgroundPath + str);
                    drawable = new BitmapDrawable(inputStream);
                    // The background fills exactly the page area inside the border.
                    drawable.setBounds(xTop1, yTop1, (int)pageWidthPx + xTop1, (int)pageHeightPx + yTop1);
                    drawable.draw(canvas);
                }
            } catch (FileNotFoundException e) {}

            // Page icons are drawn whatever their id. Layout and deco icons are split by "low" and
            // "high" in their id, so they end up below or above the images.
            for(PhotoBookPage.IconFrame item : page.pageIcons){
                try{
                    // Icon bounds are converted from page units to pixels as left/top and
                    // right/bottom edges. They are not width/height.
                    int x1 = (int)(item.left / dpi);
                    int y1 = (int)(item.top / dpi);
                    int wBottom = (int)((item.left + item.width) / dpi);
                    int hBottom = (int)((item.top + item.height) / dpi);

                    try {
                        if(new File(StoragePaths.photobookDecoPath + item.filename).exists()) {
                            FileInputStream fis = new FileInputStream(StoragePaths.photobookDecoPath + item.filename);
                            drawable = new BitmapDrawable(fis);
                            drawable.setBounds(x1+xTop1, y1+yTop1, wBottom+xTop1, hBottom+yTop1);
                            drawable.draw(canvas);
                        }
                    }
                    catch(FileNotFoundException e){ }
                    // Once drawn onto the canvas, the pixels live in bitmap, so the decoded icon
                    // bitmap is recycled to free memory before the next icon.
                    if(drawable != null){
                        if(drawable.getBitmap() != null)
                            drawable.getBitmap().recycle();
                    }
                }
                catch(OutOfMemoryError e) { e.printStackTrace(); }
                catch(RuntimeException e) { Log.e("Load icon error", item.filename); e.printStackTrace(); }
                catch(Exception e) { Log.e("Load icon error", item.filename); e.printStackTrace(); }
            }

            // Only ids containing "low" are drawn here, beneath the images. The matching "high"
            // pass runs after the images.
            for(PhotoBookPage.IconFrame item : page.layoutIcons){
                if(!item.id.contains("low")) continue;
                try{
                    int x1 = (int)(item.left / dpi);
                    int y1 = (int)(item.top / dpi);
                    int wBottom = (int)((item.left + item.width) / dpi);
                    int hBottom = (int)((item.top + item.height) / dpi);
                    try {
                        if(new File(StoragePaths.photobookDecoPath + item.filename).exists()) {
                            FileInputStream fis = new FileInputStream(StoragePaths.photobookDecoPath + item.filename);
                            drawable = new BitmapDrawable(fis);
                            drawable.setBounds(x1+xTop1, y1+yTop1, wBottom+xTop1, hBottom+yTop1);
                            drawable.draw(canvas);
                        }
                    }
                    catch(FileNotFoundException e){ }
                    if(drawable != null){
                        if(drawable.getBitmap() != null)
                            drawable.getBitmap().recycle();
                    }
                }
                catch(OutOfMemoryError e) { e.printStackTrace(); }
                catch(RuntimeException e) { Log.e("Load icon error", item.filename); e.printStackTrace(); }
                catch(Exception e) { Log.e("Load icon error", item.filename); e.printStackTrace(); }
            }

            for(PhotoBookPage.IconFrame item : page.decoIcons){
                if(!item.id.contains("low")) continue;
                try{
                    int x1 = (int)(item.left / dpi);
                    int y1 = (int)(item.top / dpi);
                    int wBottom = (int)((item.left + item.width) / dpi);
                    int hBottom = (int)((item.top + item.height) / dpi);
                    try {
                        if(new File(StoragePaths.photobookDecoPath + item.filename).exists()) {
                            FileInputStream fis = new FileInputStream(StoragePaths.photobookDecoPath + item.filename);
                            drawable = new BitmapDrawable(fis);
                            drawable.setBounds(x1+xTop1, y1+yTop1, wBottom+xTop1, hBottom+yTop1);
                            drawable.draw(canvas);
                        }
                    }
                    catch(FileNotFoundException e){ }
                    if(drawable != null){
                        if(drawable.getBitmap() != null)
                            drawable.getBitmap().recycle();
                    }
                }
                catch(OutOfMemoryError e) { e.printStackTrace(); }
                catch(RuntimeException e) { Log.e("Load icon error", item.filename); e.printStackTrace(); }
                catch(Exception e) { Log.e("Load icon error", item.filename); e.printStackTrace(); }
            }

            // image
            for(int i = 0; i < page.imageFrames.size(); ++i){
                PhotoBookPage.Frame frame = (PhotoBookPage.ImageFrame)page.imageFrames.get(i);
                float xTop = 98.0f;
                float yTop = 79.0f;
                float wBottom = 154.0f;
                float hBottom = 153.0f;
                if(frame != null){
                    xTop = frame.left / dpi;
                    yTop = frame.top / dpi;
                    wBottom = frame.width / dpi;
                    hBottom = frame.height / dpi;
                }
                // An empty fileName, meaning no image item at this index or a null one, leaves the
                // frame blank.
                String fileName = page.imageItems.size() > i && page.imageItems.get(i) != null ?
                        page.imageItems.get(i).filePath : "";
                if(frame != null && !fileName.equals("")){
                    ImageItem2 item = page.imageItems.get(i);
                    Bitmap imageBitmap;
                    // Locked items are cropped from the source using the stored offsets. ran
                    // converts page units to source pixels, based on the span offsetY - offsetX
                    // mapping to the full bitmap width.
                    if(item != null && item.locked){
                        Bitmap temp_bitmap = AppUtils.loadBitmapRotated(fileName, 1024, item.mode);
                        float ran = temp_bitmap.getWidth() / ((float)item.offsetY - item.offsetX);
                        int x1 = (int)(((float)frame.left - item.offsetX) * ran);
                        int y1 = (int)(((float)frame.top - item.cropTop) * ran);
                        int x2 = (int)(frame.width * ran);
                        int y2 = (int)(frame.height * ran);

                        // The crop is clamped to the decoded bitmap so createBitmap does not throw
                        // for frames that reach past the image edge.
                        if(x1 < 0) x1 = 0;
                        if(y1 < 0) y1 = 0;
                        if(x1 + x2 > temp_bitmap.getWidth()) x2 = temp_bitmap.getWidth() - x1;
                        if(y1 + y2 > temp_bitmap.getHeight()) y2 = temp_bitmap.getHeight() - y1;
                        imageBitmap = Bitmap.createBitmap(temp_bitmap, x1, y1, x2, y2);
                    }
                    else if(item != null && item.flipped){
                        Bitmap temp_bitmap = AppUtils.loadBitmapRotated(fileName, 1024, item.mode);
                        // When the image is rotated 90 or 270 degrees its stored width and height
                        // swap, so the height is used to match the decoded bitmap's width.
                        float temp = (item.mode % 180) == 0 ? item.width : item.height;
                        float ran = temp_bitmap.getWidth() / temp;
                        int x1 = (int)(item.filter.width * ran);
                        int y1 = (int)(item.filter.height * ran);
                        int x2 = (int)((item.filter.rotation - item.filter.width) * ran);
                        int y2 = (int)((item.filter.alpha - item.filter.height) * ran);

                        if(x1 < 0) x1 = 0;
                        if(y1 < 0) y1 = 0;
                        if(x1 + x2 > temp_bitmap.getWidth()) x2 = temp_bitmap.getWidth() - x1;
                        if(y1 + y2 > temp_bitmap.getHeight()) y2 = temp_bitmap.getHeight() - y1;
                        imageBitmap = Bitmap.createBitmap(temp_bitmap, x1, y1, x2, y2);
                    }
                    else{
                        // Unlocked, unflipped images are loaded to the frame's aspect ratio
                        // (height / width) so they fill the frame without a separate crop.
                        float ran = hBottom / wBottom;
                        Resources resources = context.getResources();
                        Bitmap temp_bitmap = AppUtils.loadBitmapAspect(fileName, 1024, item.mode, 1.0f, ran);
                        imageBitmap = new BitmapDrawable(resources, temp_bitmap).getBitmap();
                    }

                    Paint paint = new Paint();
                    Paint destPaint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setFilterBitmap(true);
                    paint.setDither(true);
                    paint.setSubpixelText(true);
                    // DST_IN keeps image pixels only where the mask is opaque. This gives the
                    // image the mask's shape.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

                    destPaint.setAntiAlias(true);
                    destPaint.setFilterBitmap(true);
                    destPaint.setDither(true);
                    destPaint.setSubpixelText(true);

                    int resId = R.drawable.mask_rect;
                    // item.index selects the mask shape. Any other value keeps the rectangle mask.
                    switch (item.index){
                        case 0: resId = R.drawable.mask_rect; break;
                        case 1: resId = R.drawable.mask_ellips; break;
                        case 2: resId = R.drawable.mask_star; break;
                        case 3: resId = R.drawable.mask_trangle; break;
                        case 4: resId = R.drawable.mask_rect2; break;
                        case 5: resId = R.drawable.mask_rect3; break;
                    }

                    Bitmap mask = ((BitmapDrawable)context.getResources().getDrawable(resId)).getBitmap();
                    int x3=mask.getWidth(), h3=mask.getHeight();
                    Rect r3 = new Rect(0, 0, x3, h3);

                    x3= imageBitmap.getWidth();
                    h3= imageBitmap.getHeight();
                    Rect r2= new Rect(0, 0, x3, h3 );
                    Bitmap shapeBmp = Bitmap.createBitmap(imageBitmap.getWidth(), imageBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvasforshape = new Canvas(shapeBmp);
                    canvasforshape.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    canvasforshape.drawBitmap(imageBitmap, 0, 0, null);
                    // The mask is stretched from its own size (r3) to the image size (r2), so any
                    // mask resolution works.
                    canvasforshape.drawBitmap(mask, r3, r2, paint);
                    drawable = new BitmapDrawable(shapeBmp);

                    // Items with order > -1 are inset by bw = 4 px on each side. This leaves room
                    // for the 4 px colored border drawn below.
                    int bw= 4;

                    if(item.order > -1)
                        drawable.setBounds((int)(xTop + bw + xTop1), (int)(yTop + bw + yTop1),
                                (int)(wBottom + xTop - bw + xTop1), (int)(hBottom + yTop - bw + yTop1));
                    else
                        drawable.setBounds((int)(xTop + xTop1), (int)(yTop + yTop1),
                                (int)(wBottom + xTop + xTop1), (int)(hBottom + yTop + yTop1));
                    // Only the masked copy is drawn after this point, so the source image can be
                    // recycled right away.
                    drawable.draw(canvas);
                    imageBitmap.recycle();

                    // in case of picture in frame for rendering
                    if(item.locked && item.order > -1){
                        Paint borderPaint = new Paint();
                        // The rectangle is inset 2 px so the 4 px stroke, centered on its edge,
                        // covers exactly the 4 px gap left by the image inset.
                        Rect rectFrame = new Rect((int)xTop + xTop1 + 2, (int)yTop + yTop1 + 2,
                            (int)(xTop + wBottom + xTop1) - 2, (int)(yTop + hBottom + yTop1) - 2);
                        borderPaint.setStyle(Paint.Style.STROKE);
                        borderPaint.setStrokeWidth(4);
                        borderPaint.setColor(PhotoBookRegistry.palette[item.order]);
                        borderPaint.setAntiAlias(true);
                        // Ellipse-masked images (index 1) get an oval border to match their shape.
                        // All others get a rectangle.
                        if(page.imageItems.get(i).index == 1){
                            RectF rectfOval = new RectF(rectFrame);
                            canvas.drawOval(rectfOval, borderPaint);
                        }else{
                            canvas.drawRect(rectFrame, borderPaint);
                        }
                    }
                }
            }

            // set fonts usage
            Typeface yTypeface = loadTypeface(book.fontName, context);
            Paint paint = new Paint();
            paint.setTypeface(yTypeface);
            paint.setStrokeWidth(1);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);

            // "high" layout and deco icons are drawn after the images so they overlap the photos.
            for(PhotoBookPage.IconFrame item : page.layoutIcons){
                if(!item.id.contains("high"))continue;
                try{
                    int x1 = (int)(item.left / dpi);
                    int y1 = (int)(item.top / dpi);
                    int wBottom = (int)((item.left + item.width) / dpi);
                    int hBottom = (int)((item.top + item.height) / dpi);

                    try {
                        if(new File(StoragePaths.photobookDecoPath + item.filename).exists()) {
                            FileInputStream fis = new FileInputStream(StoragePaths.photobookDecoPath + item.filename);
                            drawable = new BitmapDrawable(fis);
                            drawable.setBounds(x1+xTop1, y1+yTop1, wBottom+xTop1, hBottom+yTop1);
                            drawable.draw(canvas);
                        }
                    }
                    catch(FileNotFoundException e){ }
                    if(drawable != null){
                        if(drawable.getBitmap() != null)
                            drawable.getBitmap().recycle();
                    }
                }
                catch(OutOfMemoryError e) { e.printStackTrace(); }
                catch(RuntimeException e) { Log.e("Load icon error", item.filename); e.printStackTrace(); }
                catch(Exception e) { Log.e("Load icon error", item.filename); e.printStackTrace(); }
            }

            for(PhotoBookPage.IconFrame item : page.decoIcons){
                if(!item.id.contains("high"))continue;
                try{
                    int x1 = (int)(item.left / dpi);
                    int y1 = (int)(item.top / dpi);
                    int wBottom = (int)((item.left + item.width) / dpi);
                    int hBottom = (int)((item.top + item.height) / dpi);

                    try {
                        if(new File(StoragePaths.photobookDecoPath + item.filename).exists()) {
                            FileInputStream fis = new FileInputStream(StoragePaths.photobookDecoPath + item.filename);
                            drawable = new BitmapDrawable(fis);
                            drawable.setBounds(x1+xTop1, y1+yTop1, wBottom+xTop1, hBottom+yTop1);
                            drawable.draw(canvas);
                        }
                    }
                    catch(FileNotFoundException e){ }
                    if(drawable != null){
                        if(drawable.getBitmap() != null)
                            drawable.getBitmap().recycle();
                    }
                }
                catch(OutOfMemoryError e) { e.printStackTrace(); }
                catch(RuntimeException e) { Log.e("Load icon error", item.filename); e.printStackTrace(); }
                catch(Exception e) { Log.e("Load icon error", item.filename); e.printStackTrace(); }
            }

            for(PhotoBookPage.TextFrame frame : page.textFrames){
                // Null or empty text frames are skipped, since there is nothing to render.
                if(frame == null || frame.text.equals("")) continue;
                int paintFontSize = frame.fontSize;

                if(frame.id.equals("book_textbox_seneca")){
                    String sQRCodeSize = getSizeLabel4(page.bookPage);
                    String sInnerSize = isOtherType(page.bookPage) ? getSizeLabel4(3) : getSizeLabel4(2);
                    String[] innerSize = sInnerSize.split("x");
                    String[] QRCodeSize = sQRCodeSize.split("x");
                    Float.parseFloat(QRCodeSize[0]);
                    Float.parseFloat(QRCodeSize[1]);
                    Float.parseFloat(innerSize[0]);
                    Float.parseFloat(innerSize[1]);
                }else{
                    paintFontSize = frame.fontSize;
                }

                // The wrapped text is written back into frame.text. Later renders of the same page
                // object start from the already wrapped text.
                Bitmap temp_bitmap = createMultilineTextBitmap(context,
                    frame.text = wrapText(context, frame.text, frame.fontName, Color.rgb(frame.red, frame.green, frame.blue), paintFontSize, frame.width, frame.textAlign),
                    frame.fontName, Color.rgb(frame.red, frame.green, frame.blue),
                    paintFontSize, frame.width, frame.lineHeight, frame.textAlign);

                // Ordinary frames are drawn upright at their position. The height comes from the
                // rendered text bitmap, so it follows the number of wrapped lines.
                if(frame.frameType != 6 && !frame.id.equals("book_textbox_seneca")){
                    float yTop = frame.top / dpi;
                    drawable = new BitmapDrawable(temp_bitmap);
                    drawable.setBounds((int)(frame.left / dpi + xTop1), (int)(yTop + yTop1),
                        (int)(frame.width / dpi + frame.left / dpi + xTop1),  (int)(temp_bitmap.getHeight() / dpi + yTop + yTop1));
                    // On pageType 3, frames with id "book_textbox_writer" or an empty id are laid
                    // out but not drawn.
                    if(!(page.pageType == 3 && (
                        frame.id.equals("book_textbox_writer") || frame.id.equals("")))){
                        drawable.draw(canvas);
                    }
                }else{
                    // frameType 6 and "book_textbox_seneca" frames are rotated 90 degrees. After
                    // rotation, the bitmap's width equals the text's original height.
                    Matrix mtx = new Matrix();
                    mtx.postRotate(90);
                    temp_bitmap = Bitmap.createBitmap(temp_bitmap, 0, 0, temp_bitmap.getWidth(), temp_bitmap.getHeight(), mtx, true);
                    drawable = new BitmapDrawable(temp_bitmap);
                    // The rotated text is centered on the frame's horizontal center, and its
                    // vertical span is frame.width long.
                    float x1 = (frame.left + frame.width / 2.0f - temp_bitmap.getWidth() / 2) / dpi;
                    float y1 = (frame.top + temp_bitmap.getWidth() / 2 - frame.width / 2.0f) / dpi;
                    float wBottom = (frame.left + frame.width / 2.0f + temp_bitmap.getWidth() / 2) / dpi;
                    float hBottom = (frame.top + temp_bitmap.getWidth() / 2 + frame.width / 2.0f) / dpi;
                    drawable.setBounds((int)(x1 + xTop1), (int)(y1 + yTop1), (int)(wBottom + xTop1), (int)(hBottom + yTop1));
                    drawable.draw(canvas);
                }
            }

            orig.getPageWidth();
            orig.getPageHeight();

            // For "H" covers, the fully rendered page is cropped to the centered marginLeft by
            // marginTop region. It is redrawn into a new bitmap with the border, given the shadow,
            // and merged with the QR code.
            if(getPatternLetter(book.pagesPerSpread).equals("H") && page.pageType == 1){
                boolean small = true;
                float x2=0, y2=0;

                if(getPatternLetter(book.pagesPerSpread).equals("H")){
                    x2 = (orig.getPageWidth() - book.marginLeft) / 2.0f;
                    y2 = (orig.getPageHeight() - book.marginTop) / 2.0f;
                }

                if(x2 != 0){
                    if(orig.getPageWidth()  / bitmap.getWidth() > orig.getPageHeight() / bitmap.getHeight())
                        small = false;

                    float the_scale = small ? (float) orig.getPageHeight() / bitmap.getHeight() : (float) orig.getPageWidth() / bitmap.getWidth();
                    Bitmap cropped = Bitmap.createBitmap(bitmap, (int)(x2 / the_scale), (int)(y2 / the_scale), (int)(book.marginLeft / the_scale), (int)(book.marginTop / the_scale));
                    Drawable coverDrawable = new BitmapDrawable(cropped);
                    float coverWidth = book.marginLeft / dpi;
                    float coverHeight = book.marginTop / dpi;
                    // The cover bitmap is sized to the margin region plus the border, not to the
                    // full page.
                    Bitmap pageBitmap = Bitmap.createBitmap((int)coverWidth + wBottom1, (int)coverHeight + hBottom1, Bitmap.Config.ARGB_8888);
                    Canvas coverCanvas = new Canvas(pageBitmap);
                    int right = (int)(coverWidth + wBottom1);
                    int bottom = (int)(coverHeight + hBottom1);
                    coverDrawable.setBounds(0, 0, right, bottom);
                    coverDrawable.draw(coverCanvas);
                    Drawable shadow = Drawable.createFromPath(StoragePaths.photobookShadowPath + imagePath);
                    if(shadow != null){
                        shadow.setBounds(0, 0, right, bottom);
                        shadow.draw(coverCanvas);
                    }
                    return mergeQrCode(context, pageBitmap, qrName, true);
                }
                // An "H" cover with x2 of 0, meaning page width equals marginLeft, produces no
                // bitmap.
                return null;
            }

            // The shadow overlay is chosen by cover or page, H or not, and by isOtherType. It
            // spans the whole bitmap including the border. A missing shadow file is ignored.
            Drawable shadow = Drawable.createFromPath(StoragePaths.photobookShadowPath + imagePath);
            if(shadow != null){
                shadow.setBounds(0, 0, (int)(pageWidthPx + wBottom1), (int)(pageHeightPx + hBottom1));
                shadow.draw(canvas);
            }

            // Only pageType 3 and covers (pageType 1) get a QR code merged in. The last argument
            // is true only for covers.
            if(page.pageType == 3){
                return mergeQrCode(context, bitmap, qrName, false);
            }
            if(page.pageType == 1){
                return mergeQrCode(context, bitmap, qrName, true);
            }
            return bitmap;
        }
        catch(Exception e) { e.printStackTrace(); }
        // Reached when any step above threw. Callers must handle a null bitmap.
        return null;
    }
}
