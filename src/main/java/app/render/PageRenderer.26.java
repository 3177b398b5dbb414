package app.render;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import book.BookDownloader;
import book.PageData;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Iterator;

import fenralix.app.R;
import fenralix.app.instagrambook.BookPage;
import fenralix.app.instagrambook.InstagramBook;
import fenralix.app.newphotobook.BookSpec;

/**
 * Builds a page image at 1/scale resolution, then places it on a larger canvas with a shadow drawn
 * on top; returns null when building the page fails or the final canvas cannot be made.
 */
public class PageRenderer {

    public static final Bitmap renderPageWithShadow(Context context, InstagramBook instagramBook, BookPage bookPage,
            float scale) {
        Bitmap pageBitmap;
        Bitmap shadowBitmap;
        int pageLeft;
        int pageTop;
        int pageRight;
        int pageBottom;
        int totalWidth;
        int totalHeight;
        try {
            int pageWidth = (int) (bookPage.getWidth() / scale);
            int pageHeight = (int) (bookPage.getHeight() / scale);
            // Halve the resolution on each out-of-memory failure
            try {
                pageBitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                // Each retry doubles the divisor, so the second try is half and the third a
                // quarter of the first size; for a 2000x1400 page at scale 1, that is 1000x700 and
                // then 500x350. The third attempt is not caught here and ends in the outer
                // handler, which returns null.
                scale *= 2.0F;
                pageWidth = (int) (bookPage.getWidth() / scale);
                pageHeight = (int) (bookPage.getHeight() / scale);
                try {
                    pageBitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError e2) {
                    e2.printStackTrace();
                    scale *= 2.0F;
                    pageWidth = (int) (bookPage.getWidth() / scale);
                    pageHeight = (int) (bookPage.getHeight() / scale);
                    pageBitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
                }
            }
            Canvas pageCanvas = new Canvas(pageBitmap);
            String backgroundPath = String.format("background/%s", bookPage.getBackgroundName());
            BitmapDrawable drawable;
            try {
                int pageType;
                // Only pages where variant is not 1 and pageType is neither 0 nor 2 decode the
                // background down-sampled to the page size; the rest decode it at full size from a
                // stream.
                if (bookPage.variant != 1 && (pageType = bookPage.pageType) != 0 && pageType != 2) {
                    Bitmap background = decodeSampledBitmap(StoragePaths.instagramPath + backgroundPath, pageWidth,
                            pageHeight);
                    drawable = new BitmapDrawable(background);
                } else {
                    FileInputStream stream = new FileInputStream(StoragePaths.instagramPath + backgroundPath);
                    drawable = new BitmapDrawable(stream);
                }
            } catch (FileNotFoundException e) {
                // A missing background triggers a template download and one more read of the same
                // path; if the file is still missing, the exception reaches the outer handler and
                // the method returns null.
                new BookDownloader(context, instagramBook.bookTitle, bookPage.getTemplateId()).downloadBook(context);
                Bitmap background = decodeSampledBitmap(StoragePaths.instagramPath + backgroundPath, pageWidth,
                        pageHeight);
                drawable = new BitmapDrawable(background);
            }
            drawable.setBounds(0, 0, pageWidth, pageHeight);
            drawable.draw(pageCanvas);
            // The background bitmap is freed right after drawing so that the photo frames below
            // have room to allocate.
            if (drawable.getBitmap() != null) {
                drawable.getBitmap().recycle();
            }
            Iterator<BookPage.ImageFrame> iterator = bookPage.imageFrames.iterator();
            int index = 0;
            while (iterator.hasNext()) {
                BookPage.ImageFrame frame = iterator.next();
                // Frames and pageData are matched by position, so pageData needs at least as many
                // entries as imageFrames, or get(index) throws and the whole render returns null.
                String imagePath = bookPage.pageData.get(index).filePath;
                PageData pageData = bookPage.pageData.get(index);
                if (!pageData.cropped) {
                    float frameX = frame.x;
                    int left = (int) (frameX / scale);
                    float frameY = frame.y;
                    int top = (int) (frameY / scale);
                    float frameWidth = frame.width;
                    int right = (int) ((frameX + frameWidth) / scale);
                    float frameHeight = frame.height;
                    int bottom = (int) ((frameY + frameHeight) / scale);
                    // Clamping keeps the frame inside the page bitmap; only the target rectangle
                    // is clamped, not the photo, so a frame partly off the page is squeezed rather
                    // than cut.
                    if (left < 0) {
                        left = 0;
                    }
                    if (top < 0) {
                        top = 0;
                    }
                    if (right > pageWidth) {
                        right = pageWidth;
                    }
                    if (bottom > pageHeight) {
                        bottom = pageHeight;
                    }
                    // Height over width of the frame in page units, passed on so the loaded photo
                    // matches the frame's shape; a zero-width frame gives infinity or NaN.
                    float aspect = frameHeight / frameWidth;
                    BitmapDrawable photoDrawable;
                    try {
                        Resources resources = context.getResources();
                        Bitmap photo = AppUtils.loadBitmapAspect(imagePath, 500, bookPage.pageData.get(index).rotation,
                                1.0F, aspect);
                        photoDrawable = new BitmapDrawable(resources, photo);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        Resources resources = context.getResources();
                        Bitmap photo = AppUtils.loadBitmapAspect(imagePath, 500, bookPage.pageData.get(index).rotation,
                                1.0F, aspect);
                        photoDrawable = new BitmapDrawable(resources, photo);
                    }
                    Bitmap photo = photoDrawable.getBitmap();
                    int maskId = bookPage.pageData.get(index).shape == 1 ? R.drawable.mask_ellips : R.drawable.mask_rect;
                    Bitmap mask = ((BitmapDrawable) context.getResources().getDrawable(maskId)).getBitmap();
                    // The mask is stretched to the photo's exact size so the DST_IN pass lines up
                    // pixel for pixel.
                    Bitmap scaledMask = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(),
                            Bitmap.Config.ARGB_8888);
                    Canvas maskCanvas = new Canvas(scaledMask);
                    maskCanvas.drawBitmap(mask, new Rect(0, 0, mask.getWidth(), mask.getHeight()),
                            new Rect(0, 0, photo.getWidth(), photo.getHeight()), null);
                    Bitmap masked = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas maskedCanvas = new Canvas(masked);
                    Matrix matrix = new Matrix();
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setFilterBitmap(true);
                    paint.setDither(true);
                    paint.setSubpixelText(true);
                    // DST_IN keeps the photo's pixels only where the mask is opaque and scales
                    // them by the mask's alpha, so the ellipse or rectangle shape becomes
                    // transparency in the masked bitmap.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                    // Clears the new bitmap to fully transparent before the photo is drawn, so no
                    // area outside the photo carries colour.
                    maskedCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                    maskedCanvas.drawBitmap(photo, matrix, null);
                    maskedCanvas.drawBitmap(scaledMask, 0.0F, 0.0F, paint);
                    drawable = new BitmapDrawable(masked);
                    drawable.setBounds(left, top, right, bottom);
                    drawable.draw(pageCanvas);
                    if (masked != null) {
                        masked.recycle();
                    }
                } else {
                    AppUtils.loadBitmapRotated(imagePath, 800, pageData.rotation);
                    float left = frame.x / scale;
                    float top = frame.y / scale;
                    float scaledWidth = frame.width / scale;
                    float scaledHeight = frame.height / scale;
                    Bitmap source = AppUtils.loadBitmapRotated(pageData.filePath, 800, pageData.rotation);
                    float sourceWidth = source.getWidth();
                    float cropRight = pageData.cropRight;
                    float cropLeft = pageData.cropLeft;
                    // Crop offsets are stored in frame units; ratio turns them into source pixels.
                    // For example, an 800 px wide source with cropLeft -50 and cropRight 350 gives
                    // ratio 2 and cropX 100.
                    float ratio = sourceWidth / (cropRight - cropLeft);
                    int cropX = (int) (cropLeft * -1.0F * ratio);
                    int cropY = (int) (pageData.cropTop * -1.0F * ratio);
                    // Multiplying by scale undoes the earlier division, so the crop size is the
                    // frame size in page units times ratio.
                    int cropWidth = (int) (scaledWidth * ratio * scale);
                    int cropHeight = (int) (ratio * scaledHeight * scale);
                    if (cropX < 0) {
                        cropX = 0;
                    }
                    if (cropY < 0) {
                        cropY = 0;
                    }
                    // Clamping keeps createBitmap inside the source, since a region past the edge
                    // would throw.
                    if (cropX + cropWidth > source.getWidth()) {
                        cropWidth = source.getWidth() - cropX;
                    }
                    if (cropY + cropHeight > source.getHeight()) {
                        cropHeight = source.getHeight() - cropY;
                    }
                    Bitmap cropped = Bitmap.createBitmap(source, cropX, cropY, cropWidth, cropHeight);
                    int maskId = bookPage.pageData.get(index).shape == 1 ? R.drawable.mask_ellips : R.drawable.mask_rect;
                    Bitmap mask = ((BitmapDrawable) context.getResources().getDrawable(maskId)).getBitmap();
                    Bitmap scaledMask = Bitmap.createBitmap(cropped.getWidth(), cropped.getHeight(),
                            Bitmap.Config.ARGB_8888);
                    Canvas maskCanvas = new Canvas(scaledMask);
                    maskCanvas.drawBitmap(mask, new Rect(0, 0, mask.getWidth(), mask.getHeight()),
                            new Rect(0, 0, cropped.getWidth(), cropped.getHeight()), null);
                    Bitmap masked = Bitmap.createBitmap(cropped.getWidth(), cropped.getHeight(),
                            Bitmap.Config.ARGB_8888);
                    Canvas maskedCanvas = new Canvas(masked);
                    Matrix matrix = new Matrix();
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    paint.setFilterBitmap(true);
                    paint.setDither(true);
                    paint.setSubpixelText(true);
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                    maskedCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                    maskedCanvas.drawBitmap(cropped, matrix, null);
                    maskedCanvas.drawBitmap(scaledMask, 0.0F, 0.0F, paint);
                    drawable = new BitmapDrawable(masked);
                    // Unlike the uncropped branch, these bounds are not clamped to the page size.
                    drawable.setBounds((int) left, (int) top, (int) (scaledWidth + left), (int) (scaledHeight + top));
                    drawable.draw(pageCanvas);
                    if (masked != null) {
                        masked.recycle();
                    }
                }
                index++;
            }
            for (BookPage.PhotoItem photoItem : bookPage.photoItems) {
                try {
                    float itemX = photoItem.x;
                    int left = (int) (itemX / scale);
                    float itemY = photoItem.y;
                    int top = (int) (itemY / scale);
                    int right = (int) ((itemX + photoItem.width) / scale);
                    int bottom = (int) ((itemY + photoItem.height) / scale);
                    try {
                        FileInputStream stream = new FileInputStream(
                                StoragePaths.instagramPath + "icon/" + photoItem.filename);
                        drawable = new BitmapDrawable(stream);
                    } catch (FileNotFoundException e) {
                        new BookDownloader(context, instagramBook.bookTitle, bookPage.getTemplateId())
                                .downloadBook(context);
                        FileInputStream stream = new FileInputStream(
                                StoragePaths.instagramPath + "icon/" + photoItem.filename);
                        drawable = new BitmapDrawable(stream);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                    drawable.setBounds(left, top, right, bottom);
                    drawable.draw(pageCanvas);
                    if (drawable.getBitmap() != null) {
                        drawable.getBitmap().recycle();
                    }
                } catch (Exception e) {
                    Log.e("Load icon error", "s_" + photoItem.filename);
                    e.printStackTrace();
                }
            }
            for (BookPage.TextFrame textFrame : bookPage.textFrames) {
                int textStyle = textFrame.textStyle;
                // Text styles 10, 3 and 4 are never drawn.
                if (textStyle != 10 && textStyle != 3) {
                    if (textStyle == 4) {
                        continue;
                    }
                    float width = textFrame.width;
                    float height = textFrame.height;
                    float x = textFrame.x;
                    float y = textFrame.y;
                    String text = textFrame.text;
                    int fontSize = textFrame.fontSize;
                    int red = textFrame.colorRed;
                    int green = textFrame.colorGreen;
                    int blue = textFrame.colorBlue;
                    String fontFamily = textFrame.fontFamily;
                    String fontName = textFrame.fontName;
                    Paint.Align align = textFrame.textAlign;
                    int frameType = textFrame.frameType;
                    String fontFace = "nanumgothic";
                    if (frameType == 5 || frameType == 6) {
                        fontFace = fontFamily;
                    } else if (frameType == 7) {
                        Log.w("GlobalFunction", "GlobalConst.TEXT_TYPE_AUTHOR" + textFrame.text);
                    } else if (frameType == 8) {
                        // The date frame gets the current date, which is also written back into
                        // the frame, so the page model changes as a side effect.
                        text = formatDate(new Date());
                        textFrame.text = text;
                    } else if (frameType == 11) {
                        fontFace = "nanumgothic";
                    } else {
                        fontFace = fontFamily;
                    }
                    Bitmap textBitmap = createTextBitmap(context, text, fontFace, fontName, Color.rgb(red, green, blue),
                            fontSize, width, align);
                    // Both comparisons have no effect on layout: text is always placed from the
                    // top of the frame. A null verticalAlign throws and makes the whole render
                    // return null.
                    if (!textFrame.verticalAlign.equals("middle")) {
                        textFrame.verticalAlign.equals("bottom");
                    }
                    // Frame type 6 is vertical text. It is laid out at the frame width, then
                    // turned 90 degrees, so its bitmap's width and height swap.
                    if (textFrame.frameType == 6) {
                        Matrix matrix = new Matrix();
                        matrix.postRotate(90.0F);
                        Bitmap rotated = Bitmap.createBitmap(textBitmap, 0, 0, textBitmap.getWidth(),
                                textBitmap.getHeight(), matrix, true);
                        textBitmap.recycle();
                        textBitmap = rotated;
                    }
                    Drawable textDrawable = new BitmapDrawable(textBitmap);
                    if (textFrame.frameType == 6) {
                        float halfWidth = width / 2.0F;
                        float centerX = x + halfWidth;
                        float halfHeight = height / 2.0F;
                        float centerY = y + halfHeight;
                        // The rotated bitmap is centred on the frame centre with width and height
                        // swapped, and moved 4 units left.
                        textDrawable.setBounds((int) ((centerX - halfHeight - 4.0F) / scale),
                                (int) ((centerY - halfWidth) / scale), (int) ((centerX + halfHeight - 4.0F) / scale),
                                (int) ((centerY + halfWidth) / scale));
                    } else {
                        float left = x / scale;
                        float top = y / scale;
                        // The height comes from the rendered text bitmap, not the frame, so long
                        // text can reach below the frame.
                        textDrawable.setBounds((int) left, (int) (top + 0.0F), (int) (width / scale + left),
                                (int) (textBitmap.getHeight() / scale + top + 0.0F));
                    }
                    textDrawable.draw(pageCanvas);
                    textBitmap.recycle();
                }
            }
            if (bookPage.pageType == 1) {
                int pageIndex = bookPage.pageIndex;
                if (pageIndex != 3 && pageIndex != 5 && pageIndex != 8 && pageIndex != 6) {
                    // The margins are fixed proportions of the page bitmap, so the layout keeps
                    // the same shape at any resolution. For example, a 1194 px wide page gives
                    // pageLeft 4, since 1194 / 597 * 2 = 4, and totalWidth 1194 + 4 + 2 = 1200.
                    pageLeft = (int) (pageBitmap.getWidth() / 597.0F * 2.0F);
                    pageTop = (int) (pageBitmap.getHeight() / 417.0F * 2.0F);
                    pageRight = pageBitmap.getWidth() + pageLeft;
                    pageBottom = pageBitmap.getHeight() + pageTop;
                    totalWidth = (int) (pageBitmap.getWidth() / 597.0F * 1.0F) + pageRight;
                    totalHeight = (int) (pageBitmap.getHeight() / 417.0F * 6.0F) + pageBottom;
                    shadowBitmap = AppUtils.decodeResourceScaled(context, R.drawable.photobook_cover_shadow, totalWidth,
                            totalHeight);
                } else {
                    pageLeft = (int) (pageBitmap.getWidth() / 597.0F * 2.0F);
                    pageRight = pageBitmap.getWidth() + pageLeft;
                    pageBottom = pageBitmap.getHeight() + 0;
                    totalWidth = pageRight + (int) (pageBitmap.getWidth() / 804.0F * 1.0F);
                    totalHeight = (int) (pageBitmap.getHeight() / 458.0F * 3.0F) + pageBottom;
                    shadowBitmap = AppUtils.decodeResourceScaled(context, R.drawable.photobook_cover_88_shadow,
                            totalWidth, totalHeight);
                    // These page indexes use the wider shadow and have no top margin.
                    pageTop = 0;
                }
            } else {
                int pageSize = instagramBook.pageSize;
                if (pageSize == 2) {
                    pageLeft = (int) (pageBitmap.getWidth() / 637.0F * 22.0F);
                    pageTop = (int) (pageBitmap.getHeight() / 437.0F * 11.0F);
                    pageRight = pageBitmap.getWidth() + pageLeft;
                    pageBottom = pageBitmap.getHeight() + pageTop;
                    totalWidth = (int) (pageBitmap.getWidth() / 637.0F * 26.0F) + pageRight;
                    totalHeight = (int) (pageBitmap.getHeight() / 437.0F * 19.0F) + pageBottom;
                } else if (pageSize == 7 || pageSize == 1 || pageSize == 9 || pageSize == 4) {
                    pageLeft = (int) (pageBitmap.getWidth() / 597.0F * 2.0F);
                    pageTop = (int) (pageBitmap.getHeight() / 417.0F * 1.0F);
                    pageRight = pageBitmap.getWidth() + pageLeft;
                    pageBottom = pageBitmap.getHeight() + pageTop;
                    totalWidth = (int) (pageBitmap.getWidth() / 597.0F * 1.0F) + pageRight;
                    totalHeight = (int) (pageBitmap.getHeight() / 417.0F * 6.0F) + pageBottom;
                } else if (pageSize == 6 || pageSize == 3 || pageSize == 5 || pageSize == 8) {
                    pageLeft = (int) (pageBitmap.getWidth() / 844.0F * 22.0F);
                    pageTop = (int) (pageBitmap.getHeight() / 427.0F * 13.0F);
                    pageRight = pageBitmap.getWidth() + pageLeft;
                    pageBottom = pageBitmap.getHeight() + pageTop;
                    totalWidth = (int) (pageBitmap.getWidth() / 844.0F * 22.0F) + pageRight;
                    totalHeight = (int) (pageBitmap.getHeight() / 427.0F * 14.0F) + pageBottom;
                } else {
                    // An unknown pageSize leaves a zero-sized canvas. createBitmap throws for
                    // that, the exception is caught in the second try block, and the method
                    // returns null.
                    totalWidth = 0;
                    pageTop = 0;
                    totalHeight = 0;
                    pageRight = 0;
                    pageBottom = 0;
                    pageLeft = 0;
                }
                int paperSize = instagramBook.pageSize;
                // These sizes take their shadow image from assets or the theme folder, picked by
                // the first page's settings; the others use the built-in resource. A failed read
                // means no shadow is drawn.
                if (paperSize == 2 || paperSize == 3 || paperSize == 5 || paperSize == 8 || paperSize == 6) {
                    String shadowName;
                    if (paperSize == 2) {
                        shadowName = String.format("shadow/photobook_paper_shadow_app%s.png",
                                instagramBook.pages.get(0).shadowSuffix);
                    } else {
                        shadowName = String.format("shadow/photobook_paper_88_shadow_app%s.png",
                                instagramBook.pages.get(0).shadowSuffix);
                    }
                    BitmapDrawable shadowDrawable;
                    try {
                        if (instagramBook.pages.get(0).fromAssets == 1) {
                            InputStream stream = context.getAssets().open("photobook/" + shadowName);
                            BufferedInputStream bufferedStream = new BufferedInputStream(stream);
                            shadowDrawable = new BitmapDrawable(bufferedStream);
                        } else {
                            FileInputStream stream = new FileInputStream(StoragePaths.themePath + shadowName);
                            shadowDrawable = new BitmapDrawable(stream);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        shadowDrawable = null;
                    }
                    shadowBitmap = shadowDrawable != null ? shadowDrawable.getBitmap() : null;
                } else {
                    shadowBitmap = null;
                    try {
                        shadowBitmap = BitmapFactory.decodeResource(context.getResources(),
                                R.drawable.photobook_paper_shadow);
                    } catch (OutOfMemoryError e) {
                        // Continue without the paper shadow
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Every variable used below has been assigned on each path that reaches here, because any
        // exception above has already returned.
        try {
            Bitmap result;
            try {
                result = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                // On out-of-memory, the canvas and all offsets are halved. The page bitmap is then
                // drawn smaller through its bounds, so it is not re-rendered. A second failure
                // returns null.
                totalWidth /= 2;
                totalHeight /= 2;
                pageLeft /= 2;
                pageTop /= 2;
                pageRight /= 2;
                pageBottom /= 2;
                result = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
            }
            Canvas resultCanvas = new Canvas(result);
            Drawable pageDrawable = new BitmapDrawable(pageBitmap);
            pageDrawable.setBounds(pageLeft, pageTop, pageRight, pageBottom);
            pageDrawable.draw(resultCanvas);
            // The shadow is drawn over the page and stretched to the full canvas, so it must be
            // mostly transparent where the page shows.
            if (shadowBitmap != null) {
                Drawable shadowDrawable = new BitmapDrawable(shadowBitmap);
                shadowDrawable.setBounds(0, 0, totalWidth, totalHeight);
                shadowDrawable.draw(resultCanvas);
            }
            // Both inputs are recycled before returning, so callers only own the result. The
            // shadow is recycled even when it came from decodeResourceScaled.
            if (shadowBitmap != null) {
                shadowBitmap.recycle();
            }
            if (pageBitmap != null) {
                pageBitmap.recycle();
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns offsetX of the last paper whose code matches, and only when the spec's size and kind
     * match the product type; otherwise 0. A non-numeric offsetX throws NumberFormatException.
     */
    public static int findItemValue(int productType, BookSpec bookSpec, String paperCode) {
        int value = 0;
        for (int index = 0; index < bookSpec.papers.size(); index++) {
            BookSpec.PaperSpec paperSpec = bookSpec.papers.get(index);
            if (bookSpec.size.equals(getSizeLabel4(productType)) && paperSpec.code.equals(paperCode)
                    && bookSpec.kind.equals(getPatternLetter(productType))) {
                value = Integer.valueOf(paperSpec.offsetX);
            }
        }
        return value;
    }
}
