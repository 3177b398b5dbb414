/*
 * Builds print preview bitmaps from a PhotoItem: the photo is loaded, turned upright, padded to
 * the cut aspect ratio for print type 2, scaled into a 600x800 box, and its stored crop rectangle
 * is mapped from full-size portrait pixels to preview pixels. The preview then gets an optional
 * date stamp, white border and black frame. createPreview draws everything inside the scaled image
 * and overlays a warning sign when the crop is too small for the chosen size, while
 * createPreviewCropped cuts out the crop and grows the bitmap to put the border outside it.
 * setCropCoordinates writes the default crop in the same portrait coordinates that both preview
 * methods divide back into preview pixels. rotateToPortrait (when it rotates) and padToAspect
 * recycle their input, so callers must keep only the returned bitmap.
 */
package app.printpreview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;

import app.model.PhotoItem;

import fenralix.app.R;

import app.render.AppUtils;
import app.render.PageRenderer;

public class PreviewBitmaps {

    /**
     * Rotates 90 degrees when the photo is wider than tall, or square with rotate set: 400x300
     * becomes 300x400. Otherwise the same object is returned, which callers test with equals to
     * learn whether a rotation happened.
     */
    public static Bitmap rotateToPortrait(Bitmap photo, boolean rotate) {
        if (photo.getHeight() <= photo.getWidth() && (photo.getHeight() != photo.getWidth() || rotate)) {
            Matrix matrix = new Matrix();
            matrix.postRotate(90);
            Bitmap rotated;
            try {
                rotated = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
            } catch (OutOfMemoryError out) {
                // fall back to the top-left quarter of the photo
                rotated = Bitmap.createBitmap(photo, 0, 0, photo.getWidth() / 2, photo.getHeight() / 2, matrix, true);
            }
            try {
                // The source is recycled only after the rotated copy exists, so the caller's
                // reference to it must not be used again.
                photo.recycle();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            photo = rotated;
        }
        return photo;
    }

    /**
     * Orientation does not matter: the shorter side is compared with the first minimum and the
     * longer with the second. A crop of 0,0,800,600 with cutType 1 becomes 600x800, and 600 >= 525
     * and 800 >= 750 give true. Any cutType outside 0 to 10 returns false.
     */
    public static boolean fitsPaperSize(float cropLeft, float cropTop, float cropRight, float cropBottom, int cutType) {
        float width = cropRight - cropLeft;
        float height = cropBottom - cropTop;
        if (width > height) {
            float temp = height;
            height = width;
            width = temp;
        }
        return cutType == 0 ? width >= 525 && height >= 600 :
                cutType == 1 ? (width >= 525) && (height >= 750) :
                        cutType == 2 ? width >= 600 && height >= 900 :
                                cutType == 3 ? width >= 600 && height >= 900 :
                                        cutType == 4 ? (width >= 750) && height >= 1050 :
                                                cutType == 5 ? width >= 900 && height >= 1200 :
                                                        cutType == 6 ? (width >= 1200) && (height >= 1500) :
                                                                cutType == 10 ? (width >= 1275) && (height >= 1650) :
                                                                        cutType == 7 ? (width >= 1500) && (height >= 2100) :
                                                                                cutType == 8 ? (width >= 1650) && (height >= 2100) :
                                                                                        cutType == 9 ? (width >= 1800) && (height >= 2550) : false;

    }

    /**
     * Same table as fitsPaperSize but 30 is added to each side first, so a crop that falls up to
     * 30 short still passes: 500x580 with cutType 0 gives 530 >= 525 and 610 >= 600, true here and
     * false in fitsPaperSize.
     */
    public static boolean fitsPaperSizeWithMargin(float cropLeft, float cropTop, float cropRight, float cropBottom, int cutType) {
        float width = cropRight - cropLeft;
        float height = cropBottom - cropTop;
        if (width > height) {
            float temp = height;
            height = width;
            width = temp;
        }
        return cutType == 0 ? width+30 >= 525 && height+30 >= 600 :
                cutType == 1 ? (width+30 >= 525) && (height+30 >= 750) :
                        cutType == 2 ? width+30 >= 600 && height+30 >= 900 :
                                cutType == 3 ? width+30 >= 600 && height+30 >= 900 :
                                        cutType == 4 ? (width+30 >= 750) && height+30 >= 1050 :
                                                cutType == 5 ? width+30 >= 900 && height+30 >= 1200 :
                                                        cutType == 6 ? (width+30 >= 1200) && (height+30 >= 1500) :
                                                                cutType == 10 ? (width+30 >= 1275) && (height+30 >= 1650) :
                                                                        cutType == 7 ? (width+30 >= 1500) && (height+30 >= 2100) :
                                                                                cutType == 8 ? (width+30 >= 1650) && (height+30 >= 2100) :
                                                                                        cutType == 9 ? (width+30 >= 1800) && (height+30 >= 2550) : false;

    }

    /**
     * Returns a new bitmap with aspect ratio h/w that holds the whole image centred, filled white
     * when cut is true and grey otherwise. A 300x400 image with w 4 and h 6 has ratio 1.33, not
     * above 1.5, so the output is 300x450 with the image at y 25 to 425. A 300x500 image (ratio
     * 1.67) gives 333x500 with the image at x 16.
     */
    public static Bitmap padToAspect(Bitmap image, float w, float h, boolean cut) {

        int oldw = image.getWidth();
        int oldh = image.getHeight();

        float ratio = (float) oldh / (float) oldw;
        int rw, rh;
        int lrboundary, tbboundary;
        if (ratio > h / w) {
            rw = (int) (oldh * w / h);
            lrboundary = oldh / 35;
            tbboundary = 0;
            rh = oldh;
        } else {
            rw = oldw;
            lrboundary = 0;
            tbboundary = oldw / 35;
            rh = (int) (oldw * h / w);
        }
        Canvas canvas = new Canvas();
        Paint paint = new Paint();
        Bitmap output = Bitmap.createBitmap(rw, rh, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(output);
        canvas.drawColor(cut ? Color.WHITE : Color.GRAY);
        Rect oldRect = new Rect(0, 0, oldw, oldh);
        Rect newRect = new Rect((rw - oldw) / 2, (rh - oldh) / 2, (rw + oldw) / 2, (rh + oldh) / 2);
        Rect cornerRect = new Rect(0, 0, rw, rh);

        canvas.drawBitmap(image, oldRect, newRect, paint);
        try {
            // The input is always recycled, and any exception from that is ignored.
            image.recycle();
        } catch (Exception e) {
        }
        return output;
    }

    public static Bitmap createPreview(Context context, PhotoItem photoItem, boolean applyOriginal) {
        // The preview is fitted inside this 600x800 box; these are pixel sizes, not densities.
        int xDPI = 600, yDPI = 800;
        float width;
        float height;
        // rotateWidth and rotateHeight are the original size in portrait orientation, the same
        // frame the stored crop coordinates use.
        boolean rotate = photoItem.width > photoItem.height ? true : false;
        int rotateWidth = rotate ? photoItem.height : photoItem.width;
        int rotateHeight = rotate ? photoItem.width : photoItem.height;

        // Mirrors the padding that padToAspect applies below, so the later ratios map to the
        // padded image: 3000x4000 with cut 4x6 gives 750 > 666.7, so rotateHeight becomes 4500.
        if (photoItem.printType == 2) {
            if ((float) rotateWidth / photoItem.cutWidth > (float) rotateHeight / photoItem.cutHeight) {
                rotateHeight = (int) ((float) rotateWidth * photoItem.cutHeight / photoItem.cutWidth);
            } else {
                rotateWidth = (int) ((float) rotateHeight * photoItem.cutWidth / photoItem.cutHeight);
            }
        }

        Bitmap loaded = AppUtils.loadBitmap(photoItem.path, 200);
        Bitmap photo = rotateToPortrait(loaded, rotate);
        // Only a rotated photo is a new object, so identity tells whether the date must be drawn
        // in rotated coordinates.
        boolean preRotated = true;
        if (photo.equals(loaded))
            preRotated = false;

        float cropLeft = photoItem.cropLeft;
        float cropRight = photoItem.cropRight;
        float cropBottom = photoItem.cropBottom;
        float cropTop = photoItem.cropTop;

        int photow = 0, photoh = 0;
        if (photoItem.printType == 2) {
            // pad the photo to the cut aspect ratio
            photow = photo.getWidth();
            photoh = photo.getHeight();
            photo = padToAspect(photo, photoItem.cutWidth, photoItem.cutHeight, true);
        }

        // Fits the photo into 600x800 keeping its ratio: a padded 300x450 photo has ratio 0.667,
        // below 0.75, so it becomes 533x800.
        if ((float) xDPI / yDPI > (float) photo.getWidth() / photo.getHeight()) {
            width = (float) photo.getWidth() / photo.getHeight() * yDPI;
            height = yDPI;
        } else {
            height = (float) photo.getHeight() / photo.getWidth() * xDPI;
            width = xDPI;
        }

        Bitmap printPhoto = null;
        try {
            printPhoto = Bitmap.createScaledBitmap(photo, (int) width, (int) height, true);
        } catch (OutOfMemoryError e) {
            // On OutOfMemoryError the unscaled photo is used; the ratios below read the real
            // bitmap size, not width and height.
            printPhoto = photo;
        }
        // Converts preview pixels to original pixels: rotateWidth 3000 over a 600-wide preview
        // gives 5.
        float xRatio = (float) rotateWidth / (float) printPhoto.getWidth();
        float yRatio = (float) rotateHeight / (float) printPhoto.getHeight();

        // The source is recycled only when scaling produced a different bitmap, so the one still
        // in use is never freed.
        if (!printPhoto.equals(photo)) {
            photo.recycle();
        }

        if (cropLeft == -1 || applyOriginal) {
            // centre a box of the cut aspect ratio in the preview
            float halfWidth, halfHeight;
            // The side that runs out first limits the box: a 600x800 preview with cut 4x6 gives
            // 150 > 133.3, so halfHeight is 400 and halfWidth 266.7, a crop of 33.3 to 566.7
            // across the full height.
            if (width / photoItem.cutWidth > height / photoItem.cutHeight) {
                halfHeight = height / 2;
                halfWidth = photoItem.cutWidth * halfHeight / photoItem.cutHeight;
            } else {
                halfWidth = width / 2;
                halfHeight = photoItem.cutHeight * halfWidth / photoItem.cutWidth;
            }
            cropLeft = width / 2 - halfWidth;
            cropRight = width / 2 + halfWidth;
            cropTop = height / 2 - halfHeight;
            cropBottom = height / 2 + halfHeight;
        } else {
            // A stored crop is in original portrait pixels, so dividing by the ratios brings it
            // into preview pixels.
            cropLeft = cropLeft / xRatio;
            cropRight = cropRight / xRatio;
            cropBottom = cropBottom / yRatio;
            cropTop = cropTop / yRatio;
        }

        // For print type 1 the preview is replaced by just the crop area: the scaled bitmap only
        // gives a crop-sized canvas, which the drawBitmap call then covers completely. The crop
        // values still refer to the uncropped preview.
        if (photoItem.printType == 1) {
            int cropWidth = (int) (cropRight - cropLeft);
            int cropHeight = (int) (cropBottom - cropTop);
            Bitmap cropped = Bitmap.createScaledBitmap(printPhoto, cropWidth, cropHeight, true);
            new Canvas(cropped).drawBitmap(printPhoto, new Rect((int) cropLeft, (int) cropTop, (int) cropRight, (int) cropBottom), new Rect(0, 0, cropWidth, cropHeight), null);
            printPhoto = cropped;
        }

        Canvas canvas = new Canvas(printPhoto);

        Paint black_bg = new Paint();
        black_bg.setARGB(128, 0, 0, 0);

        Log.e("Make Preview", "crop left=" + cropLeft + ", crop top = " + cropTop + ", crop right = " + cropRight + ", crop bottom = " + cropBottom);
        // The date is drawn only for date mode 1 with a non-empty takenDate.
        if (photoItem.dateMode == 1) {
            if (!photoItem.takenDate.equals("")) {
                Paint copyrightColor = new Paint();
                Typeface customFont = PageRenderer.loadTypeface("arial.ttf", context);
                copyrightColor.setTypeface(customFont);
                copyrightColor.setStrokeWidth(7);
                copyrightColor.setTextAlign(Paint.Align.RIGHT);
                copyrightColor.setTextSize(27);
                copyrightColor.setColor(Color.rgb(255, 255, 255));
                copyrightColor.setShadowLayer(1f, 2f, 2f, Color.rgb(95, 95, 95));
                // Margins are 4% of the crop width and height, and the text size is 96% of the
                // crop height divided by 25 and rounded: an 800-high crop gives 768 / 25 = 30.72,
                // so size 31.
                float textX = cropRight - cropLeft;
                float textY = cropBottom - cropTop;
                float font = (float) (textY * 0.96);
                float x = (float) (textX * 0.04);
                float y = (float) (textY * 0.04);
                // The photo was padded, so the margins are pushed inward by the padding band to
                // keep the date on the photo. With photow 300, photoh 400 and a 533x800 crop, 1.33
                // is not above 1.5, so yDiff = (800 - 710.7) / 2 = 44.7. Negative differences
                // count as 0.
                if (photoItem.printType == 2) {
                    float xDiff, yDiff;
                    if ((float) photoh / photow > textY / textX) {
                        xDiff = (textX - textY / photoh * photow) / 2;
                        yDiff = 0;
                    } else {
                        yDiff = (textY - textX / photow * photoh) / 2;
                        xDiff = 0;
                    }

                    x = x + (xDiff < 0 ? 0 : xDiff);
                    y = y + (yDiff < 0 ? 0 : yDiff);
                }
                float minValue = Math.min(font, font);
                copyrightColor.setTextSize((float) Math.round(minValue / 25));
                Rect bounds = new Rect();
                String text = photoItem.takenDate;
                copyrightColor.getTextBounds(text, 0, text.length(), bounds);
                // exactCenterY of the text bounds is negative above the baseline; its absolute
                // value, about half the text height, lifts the text off the margin.
                int height2 = Math.abs((int) bounds.exactCenterY());
                // After rotate(90) a point (a, b) lands at (-b, a), so the text is anchored at (x
                // + height2, height - y). That is the bottom-left area of the upright bitmap,
                // which is the original landscape photo's bottom-right corner. save and restore
                // keep the rotation from affecting later drawing.
                if (preRotated) {
                    canvas.save();
                    canvas.rotate(90);
                    canvas.drawText(text, printPhoto.getHeight() - y, (x + height2) * -1, copyrightColor);
                    canvas.restore();
                } else {
                    canvas.drawText(text, printPhoto.getWidth() - x, printPhoto.getHeight() - y - height2, copyrightColor);
                }
            }
        }

        // Each white line is stroked 3 times borderWidth thick and centred half a stroke in from
        // its edge, so the whole band lies inside the bitmap. cutWidth 4 gives a 12 px band drawn
        // at 6 px from each edge.
        if (photoItem.border == 1) {
            Paint borderColor = new Paint();
            borderColor.setColor(Color.WHITE);

            int borderWidth = photoItem.cutWidth < 5 ? 4 : photoItem.cutWidth < 8 ? 5 : 7;
            borderColor.setStrokeWidth(borderWidth * 3);

            canvas.drawLine(0, ((float) borderWidth * 3) / 2, printPhoto.getWidth(), ((float) borderWidth * 3) / 2, borderColor);
            canvas.drawLine(printPhoto.getWidth() - ((float) borderWidth * 3) / 2, 0, printPhoto.getWidth() - ((float) borderWidth * 3) / 2, printPhoto.getHeight(), borderColor);
            canvas.drawLine(0, printPhoto.getHeight() - ((float) borderWidth * 3) / 2, printPhoto.getWidth(), printPhoto.getHeight() - ((float) borderWidth * 3) / 2, borderColor);
            canvas.drawLine(((float) borderWidth * 3) / 2, 0, ((float) borderWidth * 3) / 2, printPhoto.getHeight(), borderColor);
        }

        // The preview crop is scaled back to original pixels and checked against sizeType with the
        // 30 px allowance. If it is too small, the disapprove_sign drawable is stretched to
        // 600x800 and drawn from the top-left. On OutOfMemoryError the preview is returned without
        // the sign.
        if (!fitsPaperSizeWithMargin(cropLeft * xRatio, cropTop * yRatio, cropRight * xRatio, cropBottom * yRatio, photoItem.sizeType)) {
            try {
                Bitmap checker = BitmapFactory.decodeResource(context.getResources(), R.drawable.disapprove_sign);
                Bitmap sign = Bitmap.createScaledBitmap(checker, xDPI, yDPI, false);
                canvas.drawBitmap(sign, 0, 0, null);
                sign.recycle();
                checker.recycle();
            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
            }
        }

        // A 2 px black frame is drawn on every edge, with or without the white border.
        Paint paintt = new Paint();
        paintt.setColor(Color.BLACK);
        paintt.setStrokeWidth(2);
        canvas.drawLine(0, 1, printPhoto.getWidth(), 1, paintt);
        canvas.drawLine(printPhoto.getWidth() - 2, 0, printPhoto.getWidth() - 2, printPhoto.getHeight(), paintt);
        canvas.drawLine(0, printPhoto.getHeight() - 1, printPhoto.getWidth(), printPhoto.getHeight() - 1, paintt);
        canvas.drawLine(2, 0, 2, printPhoto.getHeight(), paintt);

        return printPhoto;
    }

    /**
     * Writes a default crop in portrait coordinates, with the short side as width. Print type 1
     * gets the largest centred box of the cut ratio: 3000x4000 with cut 4x6 gives widthScale 750 >
     * heightScale 666.7, so the crop is 166.7 to 2833.3 across the full 4000 height. Other types
     * get a box from the origin that covers the whole photo: for the same photo 0..3000 by
     * 0..4500, matching the padded size createPreview computes.
     */
    public static void setCropCoordinates(PhotoItem p) {
        int longSide = p.width;
        int shortSide = p.height;
        if (shortSide >= longSide) {
            int temp = shortSide;
            shortSide = longSide;
            longSide = temp;
        }
        float photoLong = longSide;
        float photoShort = shortSide;
        float cutW = p.cutWidth;
        float widthScale = photoShort / cutW;
        float cutH = p.cutHeight;
        float heightScale = photoLong / cutH;

        if (p.printType == 1) {
            float halfWidth, halfHeight;
            if (widthScale > heightScale) {
                halfHeight = photoLong / 2;
                halfWidth = cutW * halfHeight / cutH;
            } else {
                halfWidth = photoShort / 2;
                halfHeight = cutH * halfWidth / cutW;
            }
            float centerX = photoShort / 2;
            float centerY = photoLong / 2;
            p.cropLeft = centerX - halfWidth;
            p.cropRight = centerX + halfWidth;
            p.cropTop = centerY - halfHeight;
            p.cropBottom = centerY + halfHeight;
        } else {
            float halfWidth, halfHeight;
            if (widthScale > heightScale) {
                halfWidth = photoShort / 2;
                halfHeight = cutH * halfWidth / cutW;
            } else {
                halfHeight = photoLong / 2;
                halfWidth = cutW * halfHeight / cutH;
            }
            p.cropLeft = 0.0f;
            p.cropRight = halfWidth * 2;
            p.cropTop = 0.0f;
            p.cropBottom = halfHeight * 2;
            Log.e("set crop cordinate", "width = " + shortSide + ", height=" + longSide + ", cropRight = " + p.cropRight + ", cropBottom = " + p.cropBottom);
        }
    }

    /**
     * Same loading, padding, scaling and crop mapping as createPreview, but loads with 256 instead
     * of 200 and places the date relative to the crop rectangle, because cutting happens
     * afterwards. For print type 1 the crop is cut out, and null is returned when it runs past the
     * bitmap. The border is added outside the image, its width is taken from sizeType, and no
     * warning sign is drawn.
     */
    public static Bitmap createPreviewCropped(Context context, PhotoItem p, boolean applyOriginal) {

        int xDPI = 600, yDPI = 800;
        float width;
        float height;
        boolean rotate = p.width > p.height ? true : false;
        int rotateWidth = rotate ? p.height : p.width;
        int rotateHeight = rotate ? p.width : p.height;

        if (p.printType == 2) {
            if ((float) rotateWidth / p.cutWidth > (float) rotateHeight / p.cutHeight) {
                rotateHeight = (int) ((float) rotateWidth * p.cutHeight / p.cutWidth);
            } else {
                rotateWidth = (int) ((float) rotateHeight * p.cutWidth / p.cutHeight);
            }
        }

        Bitmap loaded = AppUtils.loadBitmap(p.path, 256);
        Bitmap photo = rotateToPortrait(loaded, rotate);
        // true only when rotateToPortrait returned a new bitmap.
        boolean prerotated = photo.equals(loaded) ? false : true;

        float cropLeft = p.cropLeft;
        float cropRight = p.cropRight;
        float cropBottom = p.cropBottom;
        float cropTop = p.cropTop;
        int photow = 0, photoh = 0;

        if (p.printType == 2) {
            // pad the photo to the cut aspect ratio
            photow = photo.getWidth();
            photoh = photo.getHeight();
            photo = padToAspect(photo, p.cutWidth, p.cutHeight, true);
        }

        if ((float) xDPI / yDPI > (float) photo.getWidth() / photo.getHeight()) {
            width = (float) photo.getWidth() / photo.getHeight() * yDPI;
            height = yDPI;
        } else {
            height = (float) photo.getHeight() / photo.getWidth() * xDPI;
            width = xDPI;
        }

        Bitmap printPhoto = null;
        try {
            printPhoto = Bitmap.createScaledBitmap(photo, (int) width, (int) height, true);
        } catch (OutOfMemoryError e) {
            printPhoto = photo;
        }

        float xRatio = (float) rotateWidth / (float) printPhoto.getWidth();
        float yRatio = (float) rotateHeight / (float) printPhoto.getHeight();

        if (!printPhoto.equals(photo)) {
            photo.recycle();
        }

        // With no stored crop (cropLeft -1) or applyOriginal set, the centred box is used, as in
        // createPreview.
        if (cropLeft == -1 || applyOriginal) {
            // centre a box of the cut aspect ratio in the preview
            float halfWidth, halfHeight;
            if (width / p.cutWidth > height / p.cutHeight) {
                halfHeight = height / 2;
                halfWidth = p.cutWidth * halfHeight / p.cutHeight;
            } else {
                halfWidth = width / 2;
                halfHeight = p.cutHeight * halfWidth / p.cutWidth;
            }
            cropLeft = width / 2 - halfWidth;
            cropRight = width / 2 + halfWidth;
            cropTop = height / 2 - halfHeight;
            cropBottom = height / 2 + halfHeight;
        } else {
            cropLeft = cropLeft / xRatio;
            cropRight = cropRight / xRatio;
            cropBottom = cropBottom / yRatio;
            cropTop = cropTop / yRatio;
        }

        Canvas canvas = new Canvas(printPhoto);

        Log.e("Make Preview", "crop left=" + cropLeft + ", crop top = " + cropTop + ", crop right = " + cropRight + ", crop bottom = " + cropBottom);
        // Same text size and margins as createPreview, but measured from the crop rectangle's own
        // corner inside the full preview.
        if (p.dateMode == 1) {
            if (!p.takenDate.equals("")) {
                Paint copyrightColor = new Paint();
                Typeface customFont = PageRenderer.loadTypeface("arial.ttf", context);
                copyrightColor.setTypeface(customFont);
                copyrightColor.setStrokeWidth(7);
                copyrightColor.setTextAlign(Paint.Align.RIGHT);
                copyrightColor.setTextSize(27);
                copyrightColor.setColor(Color.rgb(255, 255, 255));
                copyrightColor.setShadowLayer(1f, 2f, 2f, Color.rgb(95, 95, 95));
                float textX = cropRight - cropLeft;
                float textY = cropBottom - cropTop;
                float font = (float) (textY * 0.96);
                float x = (float) (textX * 0.04);
                float y = (float) (textY * 0.04);
                if (p.printType == 2) {
                    float xDiff = 0;
                    float yDiff = 0;
                    if ((float) photoh / photow > textY / textX) {
                        xDiff = (textX - textY / photoh * photow) / 2;
                    } else {
                        yDiff = (textY - textX / photow * photoh) / 2;
                    }

                    x = x + (xDiff < 0 ? 0 : xDiff);
                    y = y + (yDiff < 0 ? 0 : yDiff);
                }
                float minValue = Math.min(font, font);
                copyrightColor.setTextSize((float) Math.round(minValue / 25));
                Rect bounds = new Rect();
                String text = p.takenDate;
                copyrightColor.getTextBounds(text, 0, text.length(), bounds);
                int height2 = Math.abs((int) bounds.exactCenterY());
                if (prerotated) {
                    canvas.save();
                    canvas.rotate(90);
                    // After rotate(90), (a, b) lands at (-b, a), so the anchor is (cropLeft + x +
                    // height2, cropBottom - y) on the unrotated bitmap.
                    canvas.drawText(text, cropBottom - y, (cropLeft + x + height2) * -1, copyrightColor);
                    canvas.restore();
                } else
                    canvas.drawText(text, cropRight - x, cropBottom - y - height2, copyrightColor);
            }
        }

        Bitmap assorted = null;
        int width1;
        int height1;
        // Print type 1 cuts the crop out of the preview; the other types keep the whole padded
        // preview.
        if (p.printType == 1) {
            int cropX = (int) cropLeft;
            int cropY = (int) cropTop;
            int cropW = (int) (cropRight - cropLeft);
            int cropH = (int) (cropBottom - cropTop);
            // Only the right and bottom overrun are checked; callers get null in that case and
            // must handle it. A 600-wide preview with crop 33 to 566 passes, since 33 + 533 <=
            // 600.
            if (cropX + cropW > printPhoto.getWidth() || cropY + cropH > printPhoto.getHeight()) {
                Log.e("Make Preview", "x=" + cropX + " y=" + cropY + " W=" + cropW + " H=" + cropH);
                return null;
            }
            assorted = Bitmap.createBitmap(printPhoto, cropX, cropY, cropW, cropH);

            width1 = assorted.getWidth();
            height1 = assorted.getHeight();
            // createBitmap can return the source itself when the subset is the whole bitmap, so it
            // is recycled only when a copy was made.
            if (printPhoto != assorted) {
                printPhoto.recycle();
                printPhoto = null;
            }

            // Without a border the image is returned as is, with no black frame either.
            if (p.border == 0) {
                return assorted;
            }
        } else {
            width1 = printPhoto.getWidth();
            height1 = printPhoto.getHeight();

            if (p.border == 0) {
                return printPhoto;
            }
        }

        //Create a new image bitmap and attach a brand new canvas to it

        Paint paintt = new Paint();
        paintt.setColor(Color.WHITE);

        // sizeType below 4 gives 4, below 6 or equal to 10 gives 5, and the rest 7. The band is
        // three times that, for example 15 px for sizeType 5.
        int borderWidth = p.sizeType < 4 ? 4 : p.sizeType < 6 || p.sizeType == 10 ? 5 : 7;
        paintt.setStrokeWidth(borderWidth * 3);

        // The output grows by one band on each side: width1 533 with a 15 px band gives 563.
        Bitmap bordered = Bitmap.createBitmap((int) (2 * ((float) borderWidth * 3) + width1), (int) (2 * ((float) borderWidth * 3) + height1), Bitmap.Config.ARGB_8888);
        Canvas canvas1 = new Canvas(bordered);
        Rect src = new Rect(0, 0, width1, height1);
        // src and dst are the same size, so the image is copied without scaling, offset by one
        // band.
        Rect dst = new Rect((int) ((float) borderWidth * 3), (int) ((float) borderWidth * 3), (int) (width1 + (float) borderWidth * 3), (int) (height1 + (float) borderWidth * 3));
        // The source is recycled once it has been copied into the bordered bitmap.
        if (p.printType == 1) {
            canvas1.drawBitmap(assorted, src, dst, null);
            if (assorted != null) {
                assorted.recycle();
            }
        } else {
            canvas1.drawBitmap(printPhoto, src, dst, null);
            if (printPhoto != null) {
                printPhoto.recycle();
            }
        }

        // Each line is centred half a band from the outer edge. The right line sits at 1.5 bands
        // plus width1: 22.5 + 533 = 555.5, which is 563 - 7.5.
        canvas1.drawLine(0, (float) borderWidth * 3 / 2, bordered.getWidth(), (float) borderWidth * 3 / 2, paintt);
        canvas1.drawLine(((float) borderWidth * 3 * 3 / 2) + width1, 0, ((float) borderWidth * 3 * 3 / 2) + width1, bordered.getHeight(), paintt);
        canvas1.drawLine(((float) borderWidth * 3) / 2, 0, ((float) borderWidth * 3) / 2, bordered.getHeight(), paintt);
        canvas1.drawLine(0, (float) borderWidth * 3 * 3 / 2 + height1, bordered.getWidth(), (float) borderWidth * 3 * 3 / 2 + height1, paintt);


        // A 2 px black outline at the outer edge of the bordered bitmap.
        Paint paintborder = new Paint();
        paintborder.setColor(Color.BLACK);
        paintborder.setStrokeWidth(2);
        canvas1.drawLine(1, 2, bordered.getWidth() - 1, 2, paintborder);
        canvas1.drawLine(bordered.getWidth() - 2, 1, bordered.getWidth() - 2, bordered.getHeight() - 1, paintborder);
        canvas1.drawLine(1, bordered.getHeight() - 2, bordered.getWidth() - 1, bordered.getHeight() - 2, paintborder);
        canvas1.drawLine(2, 0, 2, bordered.getHeight(), paintborder);
        return bordered;
    }
}
