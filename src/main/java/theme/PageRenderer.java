/*
 * Draws a calendar cover or a single calendar page from a PageTemplate onto an ARGB_8888 bitmap,
 * then places that bitmap inside a larger shadow composite, which is what both public methods
 * return. drawCover builds its own kind 1 template from AppSettings and uses only the first photo
 * of the passed page. drawPage draws the passed template itself, dividing all sizes by a scale
 * divisor. Both load backgrounds and icons by appending template file names to backgroundDir() and
 * iconDir(), and both pick the standard or mini shadow by whether layoutType is 11. A failure
 * while drawing generally ends in a null result, and each intermediate bitmap is recycled as soon
 * as it has been drawn into the next one.
 */
package theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

import app.model.AppSettings;
import app.model.PlacedImage;
import app.model.PageTemplate;
import app.model.PageTemplate.ImageEntry;
import app.model.PageTemplate.ImageFrameEntry;
import app.model.PageTemplate.TextFrame;
import app.render.AppUtils;
import render.GraphicsUtils;
import app.render.StoragePaths;

import fenralix.app.R;

import fenralix.app.photobook.PhotoBookRegistry;

// Renders calendar covers and pages (background, photo frames, icons, texts)
// into a bitmap, composited onto the calendar shadow.
public class PageRenderer {
    // Renders the cover (kind 1) using the template built from the settings and the
    // first photo of the source page.
    public static final Bitmap drawCover(Context ct, AppSettings set, PageTemplate source) {
        // The template comes from the settings' version, folder and year range, so the passed
        // source template only supplies its photos and its layoutType.
        PageTemplate temp = new PageTemplate(ct, 1, set.version, set.folder, set.minYear, set.maxYear);

        ImageFrameEntry imageFrame = null;
        // Only the first image frame and the first text frame of the cover template are used; any
        // further frames are ignored.
        if (temp.imageFrames.size() > 0) imageFrame = temp.imageFrames.get(0);

        TextFrame title = null;
        if (temp.textFrames.size() > 0) title = temp.textFrames.get(0);

        Bitmap output = null;

        // Picture-frame geometry, with defaults when the template has no image frame.
        float pictureX = 98f;
        float pictureY = 79f;
        float pictureWidth = 154f;
        float pictureHeight = 153f;
        if (imageFrame != null) {
            // Frame values are used unscaled (multiplied by 1), so the cover always renders at the
            // template's own size.
            pictureX = imageFrame.posX * 1f;
            pictureY = imageFrame.posY * 1f;
            pictureWidth = imageFrame.width * 1f;
            pictureHeight = imageFrame.height * 1f;
        }

        // The canvas matches the template size; covers have no scale divisor, unlike drawPage.
        int canvasWidth = (int) (temp.getWidth() * 1f);
        int canvasHeight = (int) (temp.getHeight() * 1f);

        String imagePath = "";
        // With no source photos the path stays empty, but the photo block below is then skipped as
        // well, so the empty path is never loaded.
        if (source.imageItems != null && source.imageItems.size() > 0) {
            imagePath = source.imageItems.get(0).filePath;
        }

        try {
            output = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            // Background image fills the cover.
            int innerX1 = 0, innerY1 = 0;
            int innerX2 = canvasWidth, innerY2 = canvasHeight;
            try {
                // A missing background file makes the whole cover return null before anything else
                // is drawn.
                FileInputStream fis = new FileInputStream(backgroundDir() + temp.getBackgroundFileName());
                BitmapDrawable d = new BitmapDrawable(fis);
                d.setBounds(innerX1, innerY1, innerX2, innerY2);
                d.draw(canvas);
            } catch (FileNotFoundException ffe) {
                return null;
            }

            // The customer's photo in the cover picture frame.
            if (imageFrame != null && source.imageItems != null && source.imageItems.size() > 0) {
                // The frame rectangle is truncated to ints; e.g. x 98.0 with width 154.0 spans 98
                // to 252.
                int cropX1 = (int) pictureX, cropY1 = (int) pictureY;
                int cropX2 = (int) (pictureX + pictureWidth);
                int cropY2 = (int) (pictureY + pictureHeight);
                if (!source.imageItems.get(0).locked) {
                    // An unlocked photo is requested with a 1024 limit and the frame's width and
                    // height as the aspect, then stretched into the frame rectangle. The decoded
                    // bitmap is recycled right after drawing.
                    BitmapDrawable pd = new BitmapDrawable(ct.getResources(), AppUtils.loadBitmapAspect(imagePath, 1024, source.imageItems.get(0).mode, pictureWidth, pictureHeight));
                    Bitmap pb = pd.getBitmap();
                    pd.setBounds(cropX1, cropY1, cropX2, cropY2);
                    pd.draw(canvas);
                    if (pb != null) pb.recycle();
                } else {
                    PlacedImage item = source.imageItems.get(0);
                    // A locked photo uses a source rectangle stored on the item: left from
                    // cropRight, top from opacity, right from cropBottom and bottom from
                    // brightness, all truncated to ints. That region of the rotated image, loaded
                    // with an 800 limit, is mapped onto the frame.
                    canvas.drawBitmap(
                            AppUtils.loadBitmapRotated(imagePath, 800, item.mode),
                            new Rect((int) item.cropRight, (int) item.opacity, (int) item.cropBottom, (int) item.brightness),
                            new Rect(cropX1, cropY1, cropX2, cropY2),
                            null);
                }
            }

            // Cover decorative icons.
            for (ImageEntry p : temp.images) {
                // Inside this loop a missing icon file returns null from drawCover as a whole. Any
                // other exception or OutOfMemoryError for an icon is logged, and the loop
                // continues with the next icon.
                try {
                    int px1 = (int) (p.posX * 1f);
                    int py1 = (int) (p.posY * 1f);
                    int px2 = (int) (p.posX * 1f + p.width * 1f);
                    int py2 = (int) (p.posY * 1f + p.height * 1f);
                    BitmapDrawable pd = null;
                    try {
                        pd = new BitmapDrawable(new FileInputStream(iconDir() + p.fileName));
                    } catch (FileNotFoundException ffe) {
                        return null;
                    }
                    pd.setBounds(px1, py1, px2, py2);
                    pd.draw(canvas);
                    // Each icon bitmap is recycled as soon as it has been drawn onto the cover.
                    if (pd.getBitmap() != null) pd.getBitmap().recycle();
                } catch (RuntimeException rex) {
                    Log.e("Load icon error", p.fileName);
                    rex.printStackTrace();
                } catch (Exception ex) {
                    Log.e("Load icon error", p.fileName);
                    ex.printStackTrace();
                } catch (OutOfMemoryError oe) {
                    oe.printStackTrace();
                }
            }

            // Cover title in the chosen font.
            Paint paint = new Paint();
            paint.setTypeface(GraphicsUtils.loadTypeface(set.fontName, ct));
            paint.setStrokeWidth(1);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            if (title != null) {
                paint.setColor(Color.rgb(title.colorR, title.colorG, title.colorB));
                paint.setTextSize(title.fontSize * 1f);
                // The branch decides the final text size, overriding the line above: the nanumpen
                // font gets 4 points more, so fontSize 20 draws at 24; every other font draws at
                // fontSize.
                if (set.fontName.equals("nanumpen")) {
                    paint.setTextSize((title.fontSize + 4) * 1f);
                } else {
                    paint.setTextSize(title.fontSize * 1f);
                }
                Log.e("cover title font size", "" + title.fontSize);
                // With center alignment, x is the frame's horizontal center and y, the frame's
                // vertical center, becomes the text baseline. E.g. posX 100 with width 200 gives x
                // 200.
                int titleX = (int) (title.width * 1f / 2f + title.posX * 1f);
                int titleY = (int) (title.height * 1f / 2f + title.posY * 1f);
                canvas.drawText(set.name, titleX, titleY, paint);
            }

            // Shadow overlay, chosen by the layout type.
            Bitmap shadow = null;
            int shadowCropWidth = canvasWidth;
            int shadowCropHeight = canvasHeight;
            int x1 = 0, y1 = 0, x2 = 0, y2 = 0;
            // Layout 11 uses the standard shadow at 671x477 and squeezes the cover into 6,12 to
            // 619,451. Every other layout uses the mini shadow at 345x384 with the cover at 5,5 to
            // 305,362. The cover template's own size does not change these numbers.
            if (source.layoutType == 11) {
                int fixedWidth = 619 - 6;
                int fixedHeight = 451 - 12;
                shadowCropWidth = (int) (671f * 1f);
                shadowCropHeight = (int) (477f * 1f);
                shadow = AppUtils.decodeResourceSampled(ct, R.drawable.calendar_shadow_standard, shadowCropWidth, shadowCropHeight);
                x1 = (int) (6f * 1f);
                y1 = (int) (12f * 1f);
                x2 = x1 + fixedWidth;
                y2 = y1 + fixedHeight;
            } else {
                int fixedWidth = 305 - 5;
                int fixedHeight = 362 - 5;
                shadowCropWidth = (int) (345f * 1f);
                shadowCropHeight = (int) (384f * 1f);
                shadow = AppUtils.decodeResourceSampled(ct, R.drawable.calendar_shadow_mini, shadowCropWidth, shadowCropHeight);
                x1 = (int) (5f * 1f);
                y1 = (int) (5f * 1f);
                x2 = x1 + fixedWidth;
                y2 = y1 + fixedHeight;
            }

            // Shadow comp bitmap (half-size fallback on OOM).
            Bitmap shadowComp = null;
            try {
                shadowComp = Bitmap.createBitmap(shadowCropWidth, shadowCropHeight, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError oom) {
                oom.printStackTrace();
                // Halving every size and corner keeps the proportions: the standard layout becomes
                // 335x238 with the cover at 3,6 to 309,225. A second OutOfMemoryError is an Error
                // rather than an Exception, so the outer catch does not stop it and it leaves
                // drawCover.
                shadowCropWidth /= 2; shadowCropHeight /= 2;
                x1 /= 2; y1 /= 2; x2 /= 2; y2 /= 2;
                shadowComp = Bitmap.createBitmap(shadowCropWidth, shadowCropHeight, Bitmap.Config.ARGB_8888);
            }
            Canvas shadowCanvas;
            shadowCanvas = new Canvas(shadowComp);
            {
                // The cover is drawn first and the shadow afterwards over the whole composite, so
                // the shadow image paints on top of the cover's edges.
                BitmapDrawable pd = new BitmapDrawable(output);
                pd.setBounds(x1, y1, x2, y2);
                pd.draw(shadowCanvas);
            }
            if (shadow != null) {
                BitmapDrawable shd = new BitmapDrawable(shadow);
                shd.setBounds(0, 0, shadowCropWidth, shadowCropHeight);
                shd.draw(shadowCanvas);
            }

            if (shadow != null) shadow.recycle();
            // The cover bitmap is recycled only after it has been drawn into the composite, which
            // becomes the result.
            if (output != null) output.recycle();
            output = shadowComp;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any Exception raised during drawing yields null instead of a partial bitmap.
            output = null;
        }

        return output;
    }

    // Renders one page at the given scale (the page size is divided by it).
    public static final Bitmap drawPage(Context ct, AppSettings set, int index, PageTemplate source, float scale) {
        Bitmap output = null;

        try {
            Log.e("load page", "load page = " + index);
            // On OOM the scale is doubled and kept for the rest of the page.
            int curPageWidth = (int) (source.getWidth() / scale);
            int curPageHeight = (int) (source.getHeight() / scale);

            Bitmap pageBitmap = null;
            // Sizes are divided by scale; e.g. with scale 2 a 690x500 template gives a 345x250
            // bitmap. The first OutOfMemoryError raises scale to 2x and the second to 4x; a third
            // is not caught and leaves the method. Later code tests scale == 1f for font sizes,
            // borders and line spacing, so a call at scale 1 that falls back uses the reduced-size
            // rules.
            try {
                pageBitmap = Bitmap.createBitmap(curPageWidth, curPageHeight, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
                scale *= 2f;
                curPageWidth = (int) (source.getWidth() / scale);
                curPageHeight = (int) (source.getHeight() / scale);
                try {
                    pageBitmap = Bitmap.createBitmap(curPageWidth, curPageHeight, Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError ex2) {
                    ex2.printStackTrace();
                    scale *= 2f;
                    curPageWidth = (int) (source.getWidth() / scale);
                    curPageHeight = (int) (source.getHeight() / scale);
                    pageBitmap = Bitmap.createBitmap(curPageWidth, curPageHeight, Bitmap.Config.ARGB_8888);
                }
            }

            Canvas canvas = new Canvas(pageBitmap);

            // Background, downsampled to the page bitmap size. The drawable is reused
            // by the image frames and icons below.
            BitmapDrawable drawable = null;
            // The background is skipped when its file name is null or empty, which leaves the page
            // transparent under the frames.
            if (source.getBackgroundFileName() != null && !source.getBackgroundFileName().equals("")) {
                Bitmap bitmap = GraphicsUtils.decodeSampledBitmap(backgroundDir() + source.getBackgroundFileName(), curPageWidth, curPageHeight);
                drawable = new BitmapDrawable(bitmap);
                drawable.setBounds(0, 0, curPageWidth, curPageHeight);
                drawable.draw(canvas);
                // The background bitmap is recycled right after drawing. The drawable variable
                // only serves as a holder and is reassigned by the frames and icons.
                if (drawable.getBitmap() != null) drawable.getBitmap().recycle();
            }

            // Image frames, one photo per frame in order.
            int idx = 0;
            for (ImageFrameEntry p : source.imageFrames) {
                // Frames and photos are paired by position, with frame n taking imageItems[n].
                // imageItems must therefore hold at least as many entries as imageFrames;
                // otherwise the index error reaches the outer catch and the page returns null.
                String path = source.imageItems.get(idx).filePath;

                PlacedImage item = source.imageItems.get(idx);
                if (item.locked == false) {
                    // Frame corners are divided by scale and then clamped to the page bitmap, so a
                    // frame that runs past an edge is cut there before the photo is fitted.
                    int x1 = (int) (p.posX / scale);
                    int y1 = (int) (p.posY / scale);
                    int x2 = (int) ((p.posX + p.width) / scale);
                    int y2 = (int) ((p.posY + p.height) / scale);

                    if (x1 < 0) x1 = 0;
                    if (y1 < 0) y1 = 0;
                    if (x2 > curPageWidth) x2 = curPageWidth;
                    if (y2 > curPageHeight) y2 = curPageHeight;

                    Bitmap pb;
                    if (source.clipToFrame) {
                        // Fit the whole photo inside the frame, keeping its aspect; retry once on OOM.
                        try {
                            // The OutOfMemoryError handler repeats the same 400-limited load once;
                            // a second failure leaves the method.
                            drawable = new BitmapDrawable(ct.getResources(), AppUtils.loadBitmapRotated(path, 400, source.imageItems.get(idx).mode));
                        } catch (OutOfMemoryError ex) {
                            ex.printStackTrace();
                            drawable = new BitmapDrawable(ct.getResources(), AppUtils.loadBitmapRotated(path, 400, source.imageItems.get(idx).mode));
                        }

                        pb = drawable.getBitmap();
                        if (pb != null) {
                            // The fit compares photo-to-frame ratios, h for height and w for
                            // width. The larger ratio decides which side fills the frame, and the
                            // other side is centered with equal margins. E.g. a 200x100 frame with
                            // a 400x100 photo gives w 2 and h 1, so the drawn height is 100/2 = 50
                            // and 25 pixels come off top and bottom, leaving 200x50.
                            float h1 = pb.getHeight();
                            int w2 = (y2 - y1);
                            float h = h1 / w2;
                            float w1 = pb.getWidth();
                            w2 = (x2 - x1);
                            float w = w1 / w2;

                            if (w > h) {
                                int oriWidth = (int) ((pb.getHeight() / w));
                                int wx = ((y2 - y1) - oriWidth) / 2;
                                y2 = y2 - wx;
                                y1 = y1 + wx;
                            } else {
                                // Here the photo is relatively taller: a 200x100 frame with a
                                // 100x200 photo gives h 2, so the drawn width is 100/2 = 50 and 75
                                // pixels come off each side.
                                int oriHeight = (int) ((pb.getWidth() / h));
                                int hx = ((x2 - x1) - oriHeight) / 2;
                                x1 = x1 + hx;
                                x2 = x2 - hx;
                            }

                            // When a border color is chosen, the fitted rectangle is first filled
                            // with that palette color. The photo rectangle then shrinks by 6
                            // pixels per side at scale 1, or by 3 otherwise, so the color shows as
                            // a band around the photo.
                            if (source.borderColorIndex > -1) {
                                Paint paint = new Paint();
                                Rect rect = new Rect(x1, y1, x2, y2);
                                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                                if (scale == 1f) paint.setStrokeWidth(3);
                                else paint.setStrokeWidth(4);
                                paint.setColor(PhotoBookRegistry.palette[source.borderColorIndex]);
                                canvas.drawRect(rect, paint);
                                if (scale == 1f) {
                                    x1 += 6; y1 += 6;
                                    x2 -= 6; y2 -= 6;
                                } else {
                                    x1 += 3; y1 += 3;
                                    x2 -= 3; y2 -= 3;
                                }
                            }
                        }
                    } else {
                        // Crop the photo to the frame's aspect ratio; retry once on OOM.
                        float fw = 1f;
                        // Without clipping, the photo is loaded at the frame's height-to-width
                        // ratio and stretched over the whole clamped frame; e.g. a 300x200 frame
                        // passes 1 and 0.667. This branch draws no border.
                        float fh = (p.height * 1f) / (p.width * 1f);
                        try {
                            drawable = new BitmapDrawable(ct.getResources(), AppUtils.loadBitmapAspect(path, 500, source.imageItems.get(idx).mode, fw, fh));
                        } catch (OutOfMemoryError ex) {
                            ex.printStackTrace();
                            drawable = new BitmapDrawable(ct.getResources(), AppUtils.loadBitmapAspect(path, 500, source.imageItems.get(idx).mode, fw, fh));
                        }
                        pb = drawable.getBitmap();
                    }
                    drawable.setBounds(x1, y1, x2, y2);
                    drawable.draw(canvas);
                    // Each photo bitmap is recycled right after it is drawn.
                    if (pb != null) pb.recycle();
                } else {
                    // Locked item drawn with its own source and target rects.
                    Bitmap bitmap = AppUtils.loadBitmapRotated(path, 800, item.mode);
                    {
                        Paint paint = new Paint();
                        // Locked photos ignore the frame geometry. The target rectangle comes from
                        // rotation, scaleY, scaleX and skewX divided by scale, and the source
                        // rectangle from cropRight, opacity, cropBottom and brightness, as in the
                        // cover's locked case.
                        int x1 = (int) (item.rotation / scale);
                        int y1 = (int) (item.scaleY / scale);
                        int x2 = (int) (item.scaleX / scale);
                        int y2 = (int) (item.skewX / scale);
                        // Unlike unlocked photos, a locked photo gets a border only when
                        // clipToFrame is also set; the inset is the same 6 or 3 pixels.
                        if (source.borderColorIndex > -1 && source.clipToFrame) {
                            Rect rect = new Rect(x1, y1, x2, y2);
                            paint.setStyle(Paint.Style.FILL_AND_STROKE);
                            if (scale == 1f) paint.setStrokeWidth(3);
                            else paint.setStrokeWidth(4);
                            paint.setColor(PhotoBookRegistry.palette[source.borderColorIndex]);
                            canvas.drawRect(rect, paint);

                            if (scale == 1f) {
                                x1 += 6; y1 += 6;
                                x2 -= 6; y2 -= 6;
                            } else {
                                x1 += 3; y1 += 3;
                                x2 -= 3; y2 -= 3;
                            }
                        }
                        int ws1 = (int) item.cropRight;
                        int ws2 = (int) item.opacity;
                        int we1 = (int) item.cropBottom;
                        int we2 = (int) item.brightness;
                        // Only the target rectangle is scaled; the source rectangle stays in the
                        // pixels of the image as loaded with the 800 limit.
                        canvas.drawBitmap(bitmap, new Rect(ws1, ws2, we1, we2), new Rect(x1, y1, x2, y2), null);
                    }
                    if (bitmap != null) bitmap.recycle();
                }

                idx++;
            }

            // Decorative icons.
            for (ImageEntry p : source.images) {
                try {
                    // Icons are positioned like frames, divided by scale, but they are not clamped
                    // to the page.
                    int px1 = (int) (p.posX / scale);
                    int py1 = (int) (p.posY / scale);
                    int px2 = (int) ((p.posX + p.width) / scale);
                    int py2 = (int) ((p.posY + p.height) / scale);

                    try {
                        // A missing icon throws FileNotFoundException, which the surrounding catch
                        // logs with an s_ prefix before moving on to the next icon. Unlike on the
                        // cover, it does not abort the page.
                        drawable = new BitmapDrawable(new FileInputStream(iconDir() + p.fileName));
                    } catch (OutOfMemoryError oe) {
                        oe.printStackTrace();
                    }
                    drawable.setBounds(px1, py1, px2, py2);
                    drawable.draw(canvas);
                    if (drawable.getBitmap() != null) drawable.getBitmap().recycle();
                } catch (Exception ex) {
                    Log.e("Load icon error", "s_" + p.fileName);
                    ex.printStackTrace();
                }
            }

            // Page texts.
            Paint paint = new Paint();
            paint.setTypeface(GraphicsUtils.loadTypeface(set.fontName, ct));
            paint.setStrokeWidth(1);
            paint.setTextAlign(Paint.Align.CENTER);
            if (scale == 1f) paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);

            // Template color 1 marks a cover-style page showing the calendar name from the
            // settings; any other value shows the page's own text.
            if (source.color == 1) {
                // Cover-type page: the title in every text frame.
                if (source.textFrames.size() > 0) {
                    String string2;
                    int tx, ty, ff;
                    for (TextFrame t : source.textFrames) {
                        string2 = set.name;
                        // An empty name draws nothing in any frame.
                        if (!string2.equals("")) {
                            paint.setColor(Color.rgb(t.colorR, t.colorG, t.colorB));
                            // At reduced scale, size 11 becomes 7 and every other size drops by 5,
                            // so 14 becomes 9; nanumpen then adds 4, giving 13.
                            if (scale == 1f) ff = t.fontSize;
                            else ff = t.fontSize == 11 ? 7 : t.fontSize - 5;
                            if (set.fontName.equals("nanumpen")) {
                                paint.setTextSize(ff + 4);
                            } else {
                                paint.setTextSize(ff);
                            }
                            // For text type 6 the canvas is rotated 90 degrees around the frame
                            // center. The baseline is pushed down by half the text height so the
                            // glyphs center on that point, and save and restore keep the rotation
                            // off later drawing.
                            if (t.textType == 6) {
                                // Vertical text: rotated around the frame center.
                                tx = (int) (((t.posX + (t.width / 2f)) / scale));
                                ty = (int) (((t.posY + (t.height / 2f)) / scale));
                                Rect bounds = new Rect();
                                paint.getTextBounds(set.name, 0, set.name.length(), bounds);
                                canvas.save();
                                canvas.rotate(90f, tx, ty);
                                canvas.drawText(set.name, tx, ty + bounds.height() / 2, paint);
                                canvas.restore();
                                Log.e("Vertical Text", "x=" + tx + ",y=" + ty + ",Scale=" + scale);
                            } else {
                                tx = ((int) (((t.posX + (t.width / 2f)) / scale)));
                                ty = ((int) (((t.posY + (t.height / 2f)) / scale)));
                                canvas.drawText(set.name, tx, ty, paint);
                            }
                        }
                    }
                }
            } else {
                // Only the first text frame is painted, with the page's text.
                int tx, ty, ff;
                for (int i = 0; i < source.textFrames.size(); i++) {
                    // Only index 0 runs, so text frames after the first are never painted in this
                    // branch.
                    if (i > 0) break;

                    paint.setTypeface(GraphicsUtils.loadTypeface(set.fontName, ct));
                    TextFrame t = source.textFrames.get(i);
                    String string1 = t.text;
                    String string2 = source.text;
                    String string3 = source.font;
                    // For color 3 the font becomes nanumgothic.ttf except in text type 5 frames,
                    // which keep the page's font. Either way, the typeface set from the settings
                    // two lines above is always replaced.
                    if (source.color == 3 && t.textType != 5) string3 = "nanumgothic.ttf";
                    paint.setTypeface(GraphicsUtils.loadTypeface(string3, ct));
                    Log.e("Write Text", string2);
                    if (!string2.equals("")) {
                        paint.setColor(Color.rgb(t.colorR, t.colorG, t.colorB));
                        // At scale 1 the frame size is kept, except that 8 becomes 6 for color 3.
                        // Other scales map 16 to 9, 13 to 7 and 8 to 4, and leave any other size
                        // unchanged.
                        if (scale == 1f) {
                            ff = t.fontSize;
                            if (source.color == 3) { if (ff == 8) ff = 6; }
                        } else {
                            if (t.fontSize == 16) { ff = 9; }
                            else if (t.fontSize == 13) { ff = 7; }
                            else if (t.fontSize == 8) { ff = 4; }
                            else { ff = t.fontSize; }
                        }
                        // The match is on any font name containing nanumpen, so a name with a file
                        // extension still gets the extra 4 points.
                        if (string3.contains("nanumpen")) {
                            paint.setTextSize(ff + 4);
                        } else {
                            paint.setTextSize(ff);
                        }

                        paint.setTextAlign(t.align);
                        // The anchor follows the frame's alignment (left edge, right edge or
                        // center) and always sits at the vertical center. E.g. posX 40 and width
                        // 100 at scale 2 give x 20, 70 or 45.
                        if (t.align == Paint.Align.LEFT) {
                            tx = ((int) ((t.posX / scale)));
                            ty = ((int) (((t.posY + (t.height / 2f)) / scale)));
                        } else if (t.align == Paint.Align.RIGHT) {
                            tx = ((int) (((t.posX + t.width) / scale)));
                            ty = ((int) (((t.posY + (t.height / 2f)) / scale)));
                        } else {
                            tx = ((int) (((t.posX + (t.width / 2f)) / scale)));
                            ty = ((int) (((t.posY + (t.height / 2f)) / scale)));
                        }

                        // Text counts as multi-line when splitting on newline or on carriage
                        // return gives more than one piece; newline is tried first.
                        if (string2.split("\n").length <= 1 && string2.split("\r").length <= 1) {
                            canvas.drawText(string2, tx, ty, paint);
                        } else {
                            // Multi-line text, one line below the other.
                            String[] strings = string2.split("\n").length > 1 ? string2.split("\n") : string2.split("\r");
                            // Every line uses the same x and starts at the anchor's y, then moves
                            // down a fixed step: 10 or 5 for color 3, and 20 or 12 for other
                            // colors, the larger step at scale 1. E.g. three lines at scale 1 with
                            // another color sit at y, y+20 and y+40.
                            for (int k = 0; k < strings.length; k++) {
                                canvas.drawText(strings[k], tx, ty, paint);

                                if (source.color == 3) {
                                    if (scale == 1f) ty += 10;
                                    else ty += 5;
                                } else {
                                    if (scale == 1f) ty += 20;
                                    else ty += 12;
                                }
                            }
                        }
                    }
                }
            }

            // Shadow overlay, chosen by the layout type.
            Bitmap shadow = null;
            int shadowCropWidth = curPageWidth;
            int shadowCropHeight = curPageHeight;
            int x1 = 0, y1 = 0, x2 = 0, y2 = 0;
            if (source.layoutType == 11) {
                // The shadow geometry matches the cover's but is divided by scale: at scale 2 the
                // standard layout gives a 335x238 composite with the page at 3,6 to 309,225.
                shadowCropWidth = (int) (671 / scale);
                shadowCropHeight = (int) (477 / scale);
                shadow = AppUtils.decodeResourceSampled(ct, R.drawable.calendar_shadow_standard, shadowCropWidth, shadowCropHeight);
                x1 = ((int) ((6 / scale)));
                y1 = ((int) ((12 / scale)));
                x2 = ((int) ((619 / scale)));
                y2 = ((int) ((451 / scale)));
            } else {
                shadowCropWidth = (int) (345 / scale);
                shadowCropHeight = (int) (384 / scale);
                shadow = AppUtils.decodeResourceSampled(ct, R.drawable.calendar_shadow_mini, shadowCropWidth, shadowCropHeight);
                x1 = ((int) ((5 / scale)));
                y1 = ((int) ((5 / scale)));
                x2 = ((int) ((305 / scale)));
                y2 = ((int) ((362 / scale)));
            }

            // Shadow comp bitmap (half-size fallback on OOM).
            Bitmap shadowComp = null;
            try {
                shadowComp = Bitmap.createBitmap(shadowCropWidth, shadowCropHeight, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
                // The half-size fallback keeps the proportions; a second OutOfMemoryError is not
                // caught and leaves the method.
                shadowCropWidth /= 2; shadowCropHeight /= 2;
                x1 /= 2; y1 /= 2; x2 /= 2; y2 /= 2;
                shadowComp = Bitmap.createBitmap(shadowCropWidth, shadowCropHeight, Bitmap.Config.ARGB_8888);
            }

            {
                Canvas shadowCanvas = new Canvas(shadowComp);
                // The page is squeezed into the inner rectangle, and the shadow is then painted
                // over the whole composite.
                BitmapDrawable pictureBitmap = new BitmapDrawable(pageBitmap);
                pictureBitmap.setBounds(x1, y1, x2, y2);
                pictureBitmap.draw(shadowCanvas);
                if (shadow != null) {
                    BitmapDrawable d2 = new BitmapDrawable(shadow);
                    d2.setBounds(0, 0, shadowCropWidth, shadowCropHeight);
                    d2.draw(shadowCanvas);
                }
            }

            if (shadow != null) shadow.recycle();
            // The page bitmap is recycled only after it has been drawn into the composite, which
            // becomes the returned bitmap.
            if (pageBitmap != null) pageBitmap.recycle();
            pageBitmap = shadowComp;
            shadowComp = null;
            output = pageBitmap;
        } catch (Exception ex) {
            ex.printStackTrace();
            output = null;
        }

        return output;
    }

    /**
     * Template file names are appended directly to these folders under StoragePaths.calendarPath;
     * a background named name resolves to calendarPath + bg/ + name.
     */
    public static final String backgroundDir() { return StoragePaths.calendarPath + "bg/"; }
    public static final String iconDir() { return StoragePaths.calendarPath + "icon/"; }

}
