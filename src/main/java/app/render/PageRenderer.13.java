package app.render;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
import app.galrilio.ui.Book;
import app.galrilio.ui.PageImage;
import fenralix.app.galrilio.PageLayout;
import fenralix.app.photobook.PhotoBookRegistry;

import fenralix.app.R;

public class PageRenderer {
    public static final int DEFAULT_SIZE = 1024;

    /**
     * Renders a cover page into a new bitmap scaled down by bmpRatio, then returns only the right
     * half of the spread, padded by a small border and overlaid with a cover tile image. Any
     * exception thrown while rendering is caught and turned into a null return, so callers must
     * handle null.
     */
    public final static Bitmap createCoverBitmap(Context context, Book book, PageLayout page, float bmpRatio) {
        // looks up the first text frame of type 5; the index is not used afterwards
        int iconFrameId = 0;
        for (; iconFrameId<page.textFrames.size(); ++iconFrameId) {
            if (page.textFrames.get(iconFrameId).frameType == 5) break;
        }

        int marginX = 0;
        int marginY = 0;

        // Margins are applied only when layoutMode is 2, the cover code is "H" and layoutKind is
        // 1. They are added to every frame position in page units before scaling, and the same
        // margins are cropped off again before the final half is taken.
        if( book.layoutMode == 2 && getCoverTypeCode(page.productType).equals("H") && page.layoutKind == 1) {
            if( paperSizeCode(page.productType).equals("10x8^H") ) {
                marginX = marginY = 42;
            } else {
                marginX = 42;
                marginY = 56;
            }
        }

        // Output size is the page size divided by bmpRatio, truncated to whole pixels. For
        // example, a 2048 by 1600 page with a ratio of 2.0 gives a 1024 by 800 bitmap.
        // Bitmap.createBitmap throws if either size comes out as zero, and the catch below then
        // returns null.
        int width = (int)( ((float) page.getPageWidth()) / (float)bmpRatio);
        int height = (int)( ((float) page.getPageHeight()) / (float)bmpRatio);

        Bitmap img = null;
        try {

            img = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            final Canvas canvas = new Canvas(img);
            final Rect rect = new Rect();


            String filePath = "";
            String filePath2 = "";

            // Special covers take their background name from book.version and bookId. All other
            // covers use the page's own background file.
            if ( isSpecialCover(book.version) ) {
                filePath = "leather_cover_" + getPaperSizeName(book.version) + "_"+book.bookId+".jpg";
            } else {
                filePath = page.getBackgroundFile();
            }

            // Only covers whose code is "L" and that are not special get a second layer,
            // filePath2, drawn over the background. In every other case filePath2 stays empty.
            if( !getCoverTypeCode(page.productType).equals("L") || isSpecialCover(page.productType) ) {
                if ( isSpecialCover(page.productType) ) {
                    filePath = StoragePaths.galrilioV2ShadowPath + filePath;
                } else {
                    filePath = StoragePaths.galrilioV2BackgroundPath + filePath;
                }
            } else {
                filePath = StoragePaths.galrilioV2ShadowPath + filePath;
                if ( isSupportedType(page.productType) ) {
                    filePath2 = StoragePaths.galrilioV2ShadowPath + "leather_cover_icon_" + page.coverCode + "_10x10.png";
                } else {
                    filePath2 = StoragePaths.galrilioV2ShadowPath + "leather_cover_icon_" + page.coverCode + "_" + getPaperSizeName(page.productType) + ".png";
                }
            }

            BitmapDrawable bd = null;
            try
            {
                // A missing background file is skipped without any message, which leaves the
                // canvas transparent at that point.
                if(new File(filePath).exists()) {
                    FileInputStream inputStream = new FileInputStream(filePath);
                    bd = new BitmapDrawable(inputStream);
                    rect.set(0, 0, width, height);
                    bd.setBounds(rect);
                    bd.draw(canvas);
                }

                // The icon layer is stretched over the full bitmap, the same as the background, so
                // its artwork must already be laid out at page size.
                if (!filePath2.equals("")) {
                    if(new File(filePath2).exists()) {
                        FileInputStream inputStream2 = new FileInputStream(filePath2);
                        bd = new BitmapDrawable(inputStream2);
                        rect.set(0, 0, width, height);
                        bd.setBounds(rect);
                        bd.draw(canvas);
                    }
                }
            }
            catch (FileNotFoundException e)
            {

            }

            // Drawing order decides stacking: plain icon frames, then low decorations, then
            // photos, then high decorations, then text. Each later layer covers the earlier ones,
            // so reordering these loops changes what sits on top.
            for (int j = 0; j< page.iconFrames.size(); ++j) {
                PageLayout.IconFrame frame = page.iconFrames.get(j);
                // Icon frames are converted to pixels the same way as the page. For example, left
                // 100 with a margin of 42 and a ratio of 2.0 gives pixel (100+42)/2 = 71.
                int left = (int) (((float)frame.left + marginX) / (float)bmpRatio);
                int top = (int) (((float)frame.top + marginY) / (float)bmpRatio);
                int right = (int) (((float)frame.left + frame.width + marginX ) / (float)bmpRatio);
                int bottom = (int) (((float)frame.top + frame.height + marginY ) / (float)bmpRatio);
                rect.set(left, top, right, bottom);
                // Any error in one icon, including OutOfMemoryError, is logged and that icon is
                // skipped, so the remaining icons and the cover are still produced.
                try {
                    try {
                        if (new File(StoragePaths.galrilioV2DecoPath + frame.iconFile).exists()) {
                            FileInputStream inputStream = new FileInputStream(StoragePaths.galrilioV2DecoPath + frame.iconFile);
                            bd = new BitmapDrawable(inputStream);
                            bd.setBounds(rect);
                            bd.draw(canvas);
                        }
                    } catch (FileNotFoundException e) {

                    }
                    if( bd != null) {
                        if(bd.getBitmap() != null) bd.getBitmap().recycle();
                    }
                } catch (RuntimeException e) {
                    Log.e("Load icon error", frame.iconFile);
                    e.printStackTrace();
                } catch(Exception e){
                    Log.e("Load icon error", frame.iconFile);
                    e.printStackTrace();
                } catch (OutOfMemoryError o) {
                    o.printStackTrace();
                }
            }

            for (int j = 0; j< page.frameIcons.size(); ++j) {
                PageLayout.IconFrame frame = page.frameIcons.get(j);
                // This pass draws only the low decoration ids. The "deco_high" and
                // "layout_deco_high" ids are drawn in a later pass, after the photos.
                if( frame.iconId.equals("deco_low") || frame.iconId.equals("layout_deco_low") ) {
                    int left = (int) (((float)frame.left + marginX) / (float)bmpRatio);
                    int top = (int) (((float)frame.top + marginY) / (float)bmpRatio);
                    int right = (int) (((float)frame.left + frame.width + marginX) / (float)bmpRatio);
                    int bottom = (int) (((float)frame.top + frame.height + marginY) / (float)bmpRatio);
                    rect.set(left, top, right, bottom);
                    try {
                        try {
                            File file = new File(StoragePaths.galrilioV2DecoPath + frame.iconFile);
                            // In layoutMode 1 the existence check and the open both use
                            // galrilioDecoPath instead of the V2 path. The check and the open must
                            // point at the same directory.
                            if ( book.layoutMode == 1) {
                                file = new File(StoragePaths.galrilioDecoPath + frame.iconFile);
                            }
                            if (file.exists()) {
                                FileInputStream inputStream = new FileInputStream(StoragePaths.galrilioV2DecoPath + frame.iconFile);
                                if ( book.layoutMode == 1) {
                                    inputStream = new FileInputStream(StoragePaths.galrilioDecoPath + frame.iconFile);
                                }
                                bd = new BitmapDrawable(inputStream);
                                bd.setBounds(rect);
                                bd.draw(canvas);
                            }
                        } catch (FileNotFoundException e) {

                        }
                        if( bd != null) {
                            if(bd.getBitmap() != null) bd.getBitmap().recycle();
                        }
                    } catch (RuntimeException e) {
                        Log.e("Load icon error", frame.iconFile);
                        e.printStackTrace();
                    } catch(Exception e){
                        Log.e("Load icon error", frame.iconFile);
                        e.printStackTrace();
                    } catch (OutOfMemoryError o) {
                        o.printStackTrace();
                    }

                }
            }

            for (int j = 0; j< page.layoutIcons.size(); ++j) {
                PageLayout.IconFrame frame = page.layoutIcons.get(j);
                // layoutIcons uses only the plain "deco_low" id, unlike frameIcons, which also
                // accepts "layout_deco_low".
                if( frame.iconId.equals("deco_low") ) {
                    int left = (int) (((float)frame.left + marginX) / (float)bmpRatio);
                    int top = (int) (((float)frame.top + marginY) / (float)bmpRatio);
                    int right = (int) (((float)frame.left + frame.width + marginX) / (float)bmpRatio);
                    int bottom = (int) (((float)frame.top + frame.height + marginY) / (float)bmpRatio);
                    rect.set(left, top, right, bottom);
                    try {
                        try {
                            File file = new File(StoragePaths.galrilioV2DecoPath + frame.iconFile);
                            if ( book.layoutMode == 1) {
                                file = new File(StoragePaths.galrilioDecoPath + frame.iconFile);
                            }
                            if (file.exists()) {
                                FileInputStream inputStream = new FileInputStream(StoragePaths.galrilioV2DecoPath + frame.iconFile);
                                if ( book.layoutMode == 1) {
                                    inputStream = new FileInputStream(StoragePaths.galrilioDecoPath + frame.iconFile);
                                }
                                bd = new BitmapDrawable(inputStream);
                                bd.setBounds(rect);
                                bd.draw(canvas);
                            }
                        } catch (FileNotFoundException e) {

                        }
                        if( bd != null) {
                            if(bd.getBitmap() != null) bd.getBitmap().recycle();
                        }
                    } catch (RuntimeException e) {
                        Log.e("Load icon error", frame.iconFile);
                        e.printStackTrace();
                    } catch(Exception e){
                        Log.e("Load icon error", frame.iconFile);
                        e.printStackTrace();
                    } catch (OutOfMemoryError o) {
                        o.printStackTrace();
                    }

                }
            }

            // Draw Images
            for (int i = 0; i < page.imageFrames.size(); ++i) {
                float left = 98.0f;
                float top = 79.0f;
                float destWidth = 154.0f;
                float destHeight = 153.0f;

                PageLayout.ImageFrame frame = (PageLayout.ImageFrame) page.imageFrames.get(i);
                if (frame != null) {
                    left = (frame.left + marginX) / bmpRatio;
                    top = (frame.top + marginY) / bmpRatio;
                    destWidth = frame.width / bmpRatio;
                    destHeight = frame.height / bmpRatio;
                }

                String imagePath = "";
                // Photos are matched to frames by list index. If pageImages is shorter, or its
                // entry at that index is null, imagePath stays empty and the frame is not drawn.
                if (page.pageImages.size() > i && page.pageImages.get(i) != null) {
                    imagePath = page.pageImages.get(i).name;
                }

                if (frame != null && !imagePath.equals("")) {
                    Bitmap bp = null;
                    PageImage pageImg = page.pageImages.get(i);
                    if( pageImg != null && pageImg.flipped ) {
                        bp = AppUtils.loadBitmapRotated(imagePath, (int) (1024.0f), pageImg.type2);
                        // In the flipped branch, the scale is the loaded bitmap width divided by
                        // (endY - endX) in page units. The frame box is then mapped into bitmap
                        // pixels using that scale. For example, a 1024-pixel-wide bitmap over a
                        // span of 512 gives a scale of 2.0, so a frame width of 100 becomes 200
                        // pixels.
                        float wScale = (float) bp.getWidth() / (pageImg.endY - pageImg.endX) ;
                        int boxLeft = (int)(( frame.left - pageImg.endX) *wScale);
                        int boxTop = (int) ( ( frame.top - pageImg.cropLeft ) * wScale);
                        int boxWidth = (int)  ( frame.width * wScale);
                        int boxHeight = (int) ( frame.height * wScale );

                        // The crop box is clamped to the bitmap because Bitmap.createBitmap throws
                        // when the region goes outside the source. Clamping does not fix a width
                        // or height of zero or less; that case throws, and the method then returns
                        // null.
                        if (boxLeft < 0) boxLeft = 0;
                        if (boxTop < 0) boxTop = 0;
                        if (boxLeft + boxWidth > bp.getWidth()) boxWidth = bp.getWidth() - boxLeft;
                        if (boxTop + boxHeight > bp.getHeight()) boxHeight = bp.getHeight() - boxTop;
                        bp = Bitmap.createBitmap(bp, boxLeft, boxTop, boxWidth, boxHeight);
                    } else if( pageImg != null && pageImg.loaded ) {
                        bp = AppUtils.loadBitmapRotated(imagePath, (int)(1024.0f), pageImg.type2);

                        // When the rotation type2 is 90 or 270 degrees, the image's height is the
                        // side that runs along the loaded bitmap's width, so it is used as the
                        // reference size for the scale.
                        float wSize = pageImg.type2 % 180 == 0 ? pageImg.imageWidth : pageImg.imageHeight;
                        float wScale = (float)bp.getWidth() / wSize;
                        int boxLeft = (int)(pageImg.filter.left * wScale);
                        int boxTop = (int) (pageImg.filter.top * wScale);
                        int boxWidth = (int)  (( pageImg.filter.rotation - pageImg.filter.left ) * wScale);
                        int boxHeight = (int) (( pageImg.filter.alpha - pageImg.filter.top ) * wScale);

                        if (boxLeft < 0) boxLeft = 0;
                        if (boxTop < 0) boxTop = 0;
                        if (boxLeft + boxWidth > bp.getWidth()) boxWidth = bp.getWidth() - boxLeft;
                        if (boxTop + boxHeight > bp.getHeight()) boxHeight = bp.getHeight() - boxTop;
                        bp = Bitmap.createBitmap(bp, boxLeft, boxTop, boxWidth, boxHeight);
                    } else {
                        // Photos that are neither flipped nor loaded are loaded already fitted to
                        // the frame's height-to-width ratio, so no crop box is needed for them.
                        bp = new BitmapDrawable(context.getResources(), AppUtils.loadBitmapAspect(
                                imagePath, (int) (1024.0f), pageImg.type2,1.0f, destHeight / destWidth))
                                .getBitmap();
                    }

                    Paint paint = new Paint();
                    Paint paint2 = new Paint();
                    paint.setAntiAlias(true);
                    paint.setFilterBitmap(true);
                    paint.setDither(true);
                    paint.setSubpixelText(true);
                    // DST_IN keeps the photo's pixels only where the mask is opaque. The mask is
                    // stretched from its own size (mrect) to the photo's size (brect), so one mask
                    // fits any frame shape.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

                    paint2.setAntiAlias(true);
                    paint2.setFilterBitmap(true);
                    paint2.setDither(true);
                    paint2.setSubpixelText(true);

                    int maskImageId = R.drawable.mask_rect;
                    // The image's rotation field selects the mask shape. Values from 1 to 5 choose
                    // a shaped mask; any other value keeps the plain rectangle.
                    if( page.pageImages.get(i).rotation != 0) {
                        if( page.pageImages.get(i).rotation == 1 ) maskImageId = R.drawable.mask_ellips;
                        else if ( page.pageImages.get(i).rotation == 2 ) maskImageId = R.drawable.mask_star;
                        else if ( page.pageImages.get(i).rotation == 3 ) maskImageId = R.drawable.mask_trangle;
                        else if ( page.pageImages.get(i).rotation == 4 ) maskImageId = R.drawable.mask_rect2;
                        else if ( page.pageImages.get(i).rotation == 5 ) maskImageId = R.drawable.mask_rect3;
                    }
                    Bitmap mask = ((BitmapDrawable) context.getResources().getDrawable(maskImageId)).getBitmap();
                    Rect mrect = new Rect(0,0, mask.getWidth(), mask.getHeight());
                    Rect brect = new Rect(0,0, bp.getWidth(), bp.getHeight());

                    Bitmap mbp = Bitmap.createBitmap(bp.getWidth(), bp.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas mcanvas = new Canvas(mbp);
                    // The scratch bitmap is cleared first so that the area outside the mask ends
                    // up fully transparent after DST_IN is applied.
                    mcanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR  );
                    mcanvas.drawBitmap( bp, 0, 0, null);
                    mcanvas.drawBitmap(mask, mrect, brect, paint);

                    bd = new BitmapDrawable(mbp);
                    // When a crop index is set, the photo is inset by 4 pixels on each side to
                    // make room for the colored outline drawn below.
                    if ( pageImg.cropIndex > -1 ) {
                        float shiftSize = 4;
                        bd.setBounds((int) (left + shiftSize), (int) (top + shiftSize), (int) (destWidth + left - shiftSize), (int) (destHeight + top - shiftSize));
                    } else {
                        bd.setBounds((int) left, (int) top, (int) (destWidth + left), (int) (destHeight + top));
                    }
                    bd.draw(canvas);
                    bp.recycle();

                    // The outline rectangle is inset by 2 pixels and stroked 4 pixels wide. A
                    // stroke is centered on its path, so it covers pixels 0 to 4 from the frame
                    // edge, which exactly fills the 4-pixel inset left around the photo.
                    if ( pageImg.flipped && pageImg.cropIndex > -1 ) {
                        Paint pt = new Paint();
                        Rect rt = new Rect( (int) left + 2, (int) top + 2, (int) (left + destWidth) - 2, (int) (top + destHeight) - 2);
                        pt.setStyle(Paint.Style.STROKE);
                        pt.setStrokeWidth(4);
                        // cropIndex is used directly as an index into the palette, so it must be
                        // less than the palette length.
                        pt.setColor(PhotoBookRegistry.palette[pageImg.cropIndex]);
                        pt.setAntiAlias(true);
                        // Rotation 1, the ellipse mask, gets an oval outline so the outline
                        // follows the mask shape. Every other shape gets a rectangle.
                        if ( page.pageImages.get(i).rotation == 1 ) {
                            RectF rct = new RectF(rt);
                            canvas.drawOval(rct, pt);
                        } else {
                            canvas.drawRect(rt, pt);
                        }
                    }
                }
            }

            Paint paint = new Paint();
            paint.setTypeface(loadTypeface(book.fontName,context));
            paint.setStrokeWidth(1);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);

            for (int j = 0; j< page.frameIcons.size(); ++j) {
                PageLayout.IconFrame frame = page.frameIcons.get(j);
                if( frame.iconId.equals("deco_high") ||  frame.iconId.equals("layout_deco_high") ) {
                    int left = (int) (((float)frame.left + marginX) / (float)bmpRatio);
                    int top = (int) (((float)frame.top + marginY) / (float)bmpRatio);
                    int right = (int) (((float) frame.left + frame.width + marginX) / (float)bmpRatio);
                    int bottom = (int) (((float) frame.top + frame.height + marginY) / (float)bmpRatio);
                    rect.set(left, top, right, bottom);
                    try {
                        try {
                            File file = new File(StoragePaths.galrilioV2DecoPath + frame.iconFile);
                            if ( book.layoutMode == 1) {
                                file = new File(StoragePaths.galrilioDecoPath + frame.iconFile);
                            }
                            if (file.exists()) {
                                FileInputStream inputStream = new FileInputStream(StoragePaths.galrilioV2DecoPath + frame.iconFile);
                                if ( book.layoutMode == 1) {
                                    inputStream = new FileInputStream(StoragePaths.galrilioDecoPath + frame.iconFile);
                                }
                                bd = new BitmapDrawable(inputStream);
                                bd.setBounds(rect);
                                bd.draw(canvas);
                            }
                        } catch (FileNotFoundException e) {

                        }
                        if( bd != null) {
                            if(bd.getBitmap() != null) bd.getBitmap().recycle();
                        }
                    } catch (RuntimeException e) {
                        Log.e("Load icon error", frame.iconFile);
                        e.printStackTrace();
                    } catch(Exception e){
                        Log.e("Load icon error", frame.iconFile);
                        e.printStackTrace();
                    } catch (OutOfMemoryError o) {
                        o.printStackTrace();
                    }

                }
            }

            for (int j = 0; j< page.layoutIcons.size(); ++j) {
                PageLayout.IconFrame frame = page.layoutIcons.get(j);
                if( frame.iconId.equals("deco_high") ) {
                    int left = (int) (((float)frame.left + marginX) / (float)bmpRatio);
                    int top = (int) (((float)frame.top + marginY) / (float)bmpRatio);
                    int right = (int) (((float) frame.left + frame.width + marginX) / (float)bmpRatio);
                    int bottom = (int) (((float) frame.top + frame.height + marginY) / (float)bmpRatio);
                    rect.set(left, top, right, bottom);
                    try {
                        try {
                            File file = new File(StoragePaths.galrilioV2DecoPath + frame.iconFile);
                            if ( book.layoutMode == 1) {
                                file = new File(StoragePaths.galrilioDecoPath + frame.iconFile);
                            }
                            if (file.exists()) {
                                FileInputStream inputStream = new FileInputStream(StoragePaths.galrilioV2DecoPath + frame.iconFile);
                                if ( book.layoutMode == 1) {
                                    inputStream = new FileInputStream(StoragePaths.galrilioDecoPath + frame.iconFile);
                                }
                                bd = new BitmapDrawable(inputStream);
                                bd.setBounds(rect);
                                bd.draw(canvas);
                            }
                        } catch (FileNotFoundException e) {

                        }
                        if( bd != null) {
                            if(bd.getBitmap() != null) bd.getBitmap().recycle();
                        }
                    } catch (RuntimeException e) {
                        Log.e("Load icon error", frame.iconFile);
                        e.printStackTrace();
                    } catch(Exception e){
                        Log.e("Load icon error", frame.iconFile);
                        e.printStackTrace();
                    } catch (OutOfMemoryError o) {
                        o.printStackTrace();
                    }

                }
            }

            // Draw Texts
            for (int j = 0; j<page.textFrames.size(); ++j) {
                PageLayout.TextFrame frame = page.textFrames.get(j);
                // Null frames, empty texts and the "book_textbox_seneca" frame are not drawn.
                if( (frame != null) && !frame.text.equals("") && !frame.frameId.equals("book_textbox_seneca") ) {
                    // The wrapped text is written back into the frame, which changes the shared
                    // PageLayout. The same wrapping parameters are then used to render the text
                    // bitmap.
                    frame.text = wrapText(context, frame.text, frame.fontFamily, Color.rgb(frame.colorRed, frame.colorGreen, frame.colorBlue), frame.fontSize, frame.width, frame.textAlign);

                    Bitmap bp = createPlainTextBitmap(context, frame.text, frame.fontFamily, Color.rgb(frame.colorRed, frame.colorGreen, frame.colorBlue), frame.fontSize, frame.width, frame.textAlign);
                    bd = new BitmapDrawable(bp);

                    // Vertical alignment is applied by moving frame.top itself. "bottom" moves the
                    // text down by the frame height minus the text bitmap height. Because this
                    // changes the frame, rendering the same page a second time shifts the text
                    // again.
                    if (!frame.verticalAlign.equals("middle")) {
                        if (frame.verticalAlign.equals("bottom")) {
                            frame.top += (frame.height - bp.getHeight());
                        }
                    } else {
                        frame.top = androidx.activity.result.d_2.a(frame.height, bp.getHeight(), 2.0f, frame.top);
                    }

                    // Text bounds use the frame width but the bitmap's own height, both scaled by
                    // bmpRatio and offset by the margins like every other frame.
                    bd.setBounds((int) (((float)frame.left + marginX) / (float)bmpRatio), (int) (((float)frame.top + marginY) / (float)bmpRatio),
                            (int) ((float)frame.width / (float)bmpRatio + ((float)frame.left + marginX) / (float)bmpRatio), (int) (bp.getHeight() / (float)bmpRatio + ((float)frame.top + marginY) / (float)bmpRatio));
                    bd.draw(canvas);
                }
            }

            // The tile name is chosen by cover type code and book.version, and "hard_page.png" is
            // kept for any combination not listed. Special covers replace whatever was chosen.
            String coverFTileName =  "hard_page.png";

            if (getCoverTypeCode(book.version).equals("H")) {
                if ( isSupportedType(book.version) ) {
                    coverFTileName = "basket_galrilio_cover_hard_10x10.png";
                } else if (book.version == 9) { // 10*8 hard
                    coverFTileName = "basket_galrilio_cover_hard_10x8.png";
                } else if (book.version == 7) { // 7*5 hard
                    coverFTileName = "basket_galrilio_cover_hard_7x5.png";
                }
            } else if (getCoverTypeCode(book.version).equals("S")) {
                if (isSupportedType(book.version)) {
                    coverFTileName = "basket_galrilio_cover_soft_10x10.png";
                } else if (book.version == 16) {
                    coverFTileName = "basket_galrilio_cover_soft_10x8.png";
                } else if (book.version == 15) {
                    coverFTileName = "basket_galrilio_cover_soft_7x5.png";
                } else if (book.version == 18) {
                    coverFTileName = "basket_simplebook_cover_soft_4x6.png";
                } else if (book.version == 19) {
                    coverFTileName = "basket_simplebook_cover_soft_5x7.png";
                } else if (book.version == 20) {
                    coverFTileName = "basket_simplebook_cover_soft_B5.png";
                } else if (book.version == 21) {
                    coverFTileName = "basket_simplebook_cover_soft_A4.png";
                }
            } else {
                if ( isSupportedType(book.version) ) {
                    coverFTileName = "basket_galrilio_cover_leather_10x10.png";
                } else if (book.version == 10) {
                    coverFTileName = "basket_galrilio_cover_leather_10x8.png";
                } else if (book.version == 8) {
                    coverFTileName = "basket_galrilio_cover_leather_7x5.png";
                }
            }

            if ( isSpecialCover(book.version) ) {
                coverFTileName = "basket_probook_cover_" + getPaperSizeName(book.version) + ".png";
            }


            Bitmap bp;

            // In layoutMode 1, only the right half of the full page is copied to the left of the
            // result. For example, a page width of 2048 at a ratio of 2.0 gives w = 512, and the
            // source rectangle runs from x = 512 to 1024.
            if (book.layoutMode == 1) {
                // The border is 5 page units in pixels, so it is 5 at a ratio of 1.0 and 2 at a
                // ratio of 2.0. It adds that many transparent pixels to the right and bottom
                // edges.
                int border = (int)( 5 / bmpRatio);
                int w = (int) (page.getPageWidth() / bmpRatio) / 2;
                int h = (int) (page.getPageHeight() / bmpRatio);

                bp = Bitmap.createBitmap(w+border, h+border, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bp);

                c.drawBitmap(img, new Rect(w, 0, w * 2, h), new Rect(0, 0, w, h), null);
            } else {
                // In other modes, the margins added earlier are cropped away first, and then the
                // right half of what remains is taken.
                Bitmap b0 = Bitmap.createBitmap(img, (int)( marginX / (float)bmpRatio), (int)( marginY / (float)bmpRatio),
                        (int)(img.getWidth() - marginX*2  / bmpRatio), (int)(img.getHeight() - marginY*2  / (float)bmpRatio) );
                int border = (int)( 5 / bmpRatio);
                int w = b0.getWidth() / 2;
                int h = b0.getHeight();

                bp = Bitmap.createBitmap(w+border, h+border, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bp);

                c.drawBitmap(b0, new Rect(w, 0, w * 2, h), new Rect(0, 0, w, h), null);

            }


            String shadowPath = StoragePaths.galrilioV2ShadowPath + coverFTileName ;
            // The cover tile is stretched over the whole result, including the border. If the file
            // is missing, createFromPath returns null and the result is returned without the tile.
            Drawable shadowImage = Drawable.createFromPath(shadowPath);

            if(shadowImage != null) {
                shadowImage.setBounds(0, 0, bp.getWidth(), bp.getHeight());
                shadowImage.draw(new Canvas(bp));
            }

            return bp;

        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }


}
