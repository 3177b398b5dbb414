package app.render;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.regex.Pattern;
import app.print.PhotoInfo;
import app.model.BookParser2;
import app.model.BookParser2.ParsedBackground;
import app.model.BookParser2.ParsedFrame;
import app.model.BookParser2.ParsedIcon;
import app.model.CartRequest;
import app.model.HeightMapInfo;
import app.model.MediaItem;
import app.model.SkinLoader;
import fenralix.app.R;
import fenralix.app.mask.MaskPage;
import fenralix.app.mask.MaskPage.BoundsInfo;
import fenralix.app.mask.MaskPage.FrameNode;
import app.cydavan.download.AntiAliasPaint;

/**
 * Bitmap rendering helpers and user/device info extraction.
 */
public class PageRenderer {

    public static final int DEFAULT_SIZE = 0;

    static {
        // The compiled pattern is not kept.
        Pattern.compile("[\ud83c\udf00-\ud83d\uddff]|[\ud83d\ude00-\ud83d\ude4f]|[\ud83d\ude80-\ud83d\udeff]|[\u2600-\u26ff]|[\u2700-\u27bf]");
    }

    // Scale from layout units to output pixels
    private static final float INTERACTIVE_PX_MULTIPLIER = 2.5f;

    /**
     * Renders the photo into the mask area and draws the frame PNG over it.
     */
    public static final Bitmap renderPhoto(Context context, HeightMapInfo heightInfo, MediaItem mediaItem) {
        SkinLoader loader = new SkinLoader(context, heightInfo);
        Bitmap resultBmp = null;
        try {
            try {
                // Returns null when the output bitmap cannot be allocated; any other failure later
                // in the method also yields null through the outer catch.
                resultBmp = Bitmap.createBitmap((int) loader.foregroundWidth, (int) loader.foregroundHeight, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError outOfMemoryError) {
                return null;
            }
            Canvas canvas = new Canvas(resultBmp);
            float f = loader.maskX;
            float f2 = loader.maskY;
            float f3 = loader.maskWidth;
            float f4 = loader.maskHeight;
            Bitmap loadBitmapRotated = AppUtils.loadBitmapRotated(mediaItem.filePath, 1000, mediaItem.type);
            BitmapDrawable bitmapDrawable = new BitmapDrawable(loadBitmapRotated);
            if (mediaItem.selected) {
                bitmapDrawable.setBounds((int) mediaItem.posX, (int) mediaItem.scaleX, (int) mediaItem.posY, (int) mediaItem.scaleY);
            } else {
                // Cover-fit: the photo is scaled by the smaller of its two ratios, so it fills the
                // mask and overflows on one axis, centred. For example, a 2000x1000 bitmap in a
                // 500x500 mask gives height 2 and width 4, so width2 is (2000/2 - 500)/2 = 250.
                // The bounds then become x-250 with width 1000, which is the image at half scale,
                // centred horizontally.
                float height = loadBitmapRotated.getHeight() / f4;
                float width = loadBitmapRotated.getWidth() / f3;
                if (width > height) {
                    float width2 = ((loadBitmapRotated.getWidth() / height) - f3) / 2.0f;
                    f -= width2;
                    f3 += width2 * 2.0f;
                } else {
                    float height2 = ((loadBitmapRotated.getHeight() / width) - f4) / 2.0f;
                    f2 -= height2;
                    f4 += height2 * 2.0f;
                }
                bitmapDrawable.setBounds((int) f, (int) f2, (int) (f + f3), (int) (f2 + f4));
            }
            bitmapDrawable.draw(canvas);
            // The pixels are already drawn into resultBmp, so the source bitmap can be released
            // before the frame PNG is decoded.
            loadBitmapRotated.recycle();
            // A missing or unreadable frame PNG is only logged, and the photo is still returned
            // without its frame.
            try {
                FileInputStream fileStream = new FileInputStream(StoragePaths.printFramePath + heightInfo.getPngFileName());
                BitmapDrawable bitmapDrawable2 = new BitmapDrawable(fileStream);
                Bitmap bitmap = bitmapDrawable2.getBitmap();
                // The frame always covers the whole foreground, so it is drawn after the photo to
                // sit on top of it.
                bitmapDrawable2.setBounds(0, 0, (int) loader.foregroundWidth, (int) loader.foregroundHeight);
                bitmapDrawable2.draw(canvas);
                if (bitmap != null) {
                    bitmap.recycle();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return resultBmp;
        } catch (Exception e2) {
            e2.printStackTrace();
            return null;
        }
    }

    /**
     * Extract user and device information from SharedPreferences and ConnectivityManager.
     */
    public static CartRequest buildUserInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("fenralix_photo", 0);
        CartRequest cartRequest = new CartRequest();
        cartRequest.setUserId(prefs.getString("autologin_userid", ""));
        cartRequest.setUserImei(prefs.getString("unique_id", ""));
        cartRequest.setAppVersion("9.0.7");
        cartRequest.setOs("android");
        cartRequest.setOsVersion(Build.VERSION.RELEASE);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService("connectivity");
        // Network types 0 and 1 are mobile and Wi-Fi. Mobile takes precedence when both are up,
        // and the field is empty when neither is.
        boolean mobileConnected = cm.getNetworkInfo(0).isConnectedOrConnecting();
        boolean wifiConnected = cm.getNetworkInfo(1).isConnectedOrConnecting();
        cartRequest.setNetwork(mobileConnected ? "mobile" : wifiConnected ? "wifi" : "");
        cartRequest.setSnsKey(prefs.getString("user_sns_key", ""));
        cartRequest.setSnsSite(prefs.getString("user_sns_site", ""));
        cartRequest.setSnsId(prefs.getString("user_sns_id", ""));
        return cartRequest;
    }

    /**
     * Renders a layout's backgrounds, photo frames and icons into a bitmap, then draws the basket overlay.
     */
    public static Bitmap renderLayout(Context ctx, BookParser2 layout, PhotoInfo photo, String params) {
        AntiAliasPaint paint = new AntiAliasPaint();
        Bitmap leftImage = null;
        try {
            // Layout units are scaled by 2.5, so a page 400 units wide gives a 1000 px bitmap.
            // Every position below uses the same factor to stay aligned.
            float outW = layout.pageWidth * INTERACTIVE_PX_MULTIPLIER;
            float outH = layout.pageHeight * INTERACTIVE_PX_MULTIPLIER;
            Bitmap resultBmp = Bitmap.createBitmap((int) outW, (int) outH, Bitmap.Config.ARGB_8888);
            Canvas resultCanvas = new Canvas(resultBmp);

            for (int i = 0; i < layout.backgrounds.size(); i++) {
                ParsedBackground bg = layout.backgrounds.get(i);
                float left = bg.positionX * INTERACTIVE_PX_MULTIPLIER;
                float top = bg.positionY * INTERACTIVE_PX_MULTIPLIER;
                float w = bg.width * INTERACTIVE_PX_MULTIPLIER;
                float h = bg.height * INTERACTIVE_PX_MULTIPLIER;
                Bitmap bgBmp = AppUtils.loadBitmap(bg.getPath(), 1024);
                if (bgBmp != null) {
                    resultCanvas.drawBitmap(bgBmp, new Rect(0, 0, bgBmp.getWidth(), bgBmp.getHeight()),
                            new Rect((int) left, (int) top, (int) (left + w), (int) (top + h)), paint);
                    bgBmp.recycle();
                }
            }

            for (int fi = 0; fi < layout.frames.size(); fi++) {
                ParsedFrame frame = layout.frames.get(fi);
                float frameLeft = frame.positionX;
                int clipLeft;
                int clipTop;
                int srcX;
                int srcY;

                if (photo == null) {
                    // With no photo, the whole placeholder resource is used as the crop, starting
                    // at 0,0.
                    leftImage = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.bg_no_image);
                    clipLeft = leftImage.getWidth();
                    clipTop = leftImage.getHeight();
                    srcX = 0;
                    srcY = 0;
                } else {
                    leftImage = AppUtils.loadBitmapRotated(photo.path, 1024, photo.rotation);
                    // Crop values are in oriented-photo coordinates, but the bitmap was decoded at
                    // most 1024 px, so they are rescaled. For example, a 4096 px wide photo loaded
                    // at 1024 gives 0.25, and cropLeft 400 becomes srcX 100.
                    float bitmapToPhotoRatio = ((float) leftImage.getWidth()) / photo.getOrientedWidth();
                    srcX = (int) (photo.cropLeft * bitmapToPhotoRatio);
                    srcY = (int) (photo.cropTop * bitmapToPhotoRatio);
                    clipLeft = (int) ((photo.cropRight - photo.cropLeft) * bitmapToPhotoRatio);
                    clipTop = (int) ((photo.cropBottom - photo.cropTop) * bitmapToPhotoRatio);
                }

                // Clamps the source rectangle to the decoded bitmap. A crop that ends up empty or
                // negative makes createBitmap throw, and the outer catch then returns null for the
                // whole layout.
                if (srcX < 0) {
                    srcX = 0;
                }
                if (srcY < 0) {
                    srcY = 0;
                }
                if (srcX + clipLeft > leftImage.getWidth()) {
                    clipLeft = leftImage.getWidth() - srcX;
                }
                if (srcY + clipTop > leftImage.getHeight()) {
                    clipTop = leftImage.getHeight() - srcY;
                }

                Bitmap croppedCanvas = Bitmap.createBitmap(clipLeft, clipTop, Bitmap.Config.ARGB_8888);
                new Canvas(croppedCanvas).drawBitmap(leftImage, new Rect(srcX, srcY, srcX + clipLeft, srcY + clipTop), new Rect(0, 0, clipLeft, clipTop), paint);
                // Only the cropped copy is used after this point.
                leftImage.recycle();

                int clipX = (int) (frameLeft * INTERACTIVE_PX_MULTIPLIER);
                int clipXEnd = (int) ((frameLeft + frame.width) * INTERACTIVE_PX_MULTIPLIER);
                int clipY = (int) (frame.positionY * INTERACTIVE_PX_MULTIPLIER);
                int clipYEnd = (int) ((frame.positionY + frame.height) * INTERACTIVE_PX_MULTIPLIER);
                // Only the start edges are clamped; the end edges are left as computed.
                if (clipX < 0) {
                    clipX = 0;
                }
                if (clipY < 0) {
                    clipY = 0;
                }
                if (layout.hasStroke && photo != null && croppedCanvas != null) {
                    // Centre-crops the photo to the frame's aspect ratio, keeping the axis with
                    // the smaller ratio whole. For example, an 800x400 crop in a 200x200 frame
                    // gives hRatio 2 and wRatio 4, so the width is cut to 400, starting at x 200.
                    float hRatio = ((float) croppedCanvas.getHeight()) / ((float) (clipYEnd - clipY));
                    float wRatio = ((float) croppedCanvas.getWidth()) / ((float) (clipXEnd - clipX));
                    if (wRatio > hRatio) {
                        croppedCanvas = Bitmap.createBitmap(croppedCanvas, (int) ((croppedCanvas.getWidth() - (((float) (clipXEnd - clipX)) * hRatio)) / 2.0f), 0, (int) (((float) (clipXEnd - clipX)) * hRatio), croppedCanvas.getHeight());
                    } else {
                        croppedCanvas = Bitmap.createBitmap(croppedCanvas, 0, (int) ((croppedCanvas.getHeight() - (((float) (clipYEnd - clipY)) * wRatio)) / 2.0f), croppedCanvas.getWidth(), (int) (((float) (clipYEnd - clipY)) * wRatio));
                    }
                    // The stroke shape is filled in the stroke colour over the full frame. The
                    // frame is then inset by strokeWidth, so only a ring of that colour stays
                    // visible around the photo.
                    if (layout.strokeWidth > 0.0f) {
                        Paint strokePaint = new Paint();
                        Rect strokeRect = new Rect(clipX, clipY, clipXEnd, clipYEnd);
                        strokePaint.setStyle(Paint.Style.FILL_AND_STROKE);
                        strokePaint.setStrokeWidth(2.0f);
                        strokePaint.setColor(layout.strokeColor);
                        // Shape type 1 is drawn as an oval; every other value is drawn as a
                        // rectangle, and the same rule picks the mask below.
                        if (layout.shapeType == 1) {
                            resultCanvas.drawOval(new RectF(strokeRect), strokePaint);
                        } else {
                            resultCanvas.drawRect(strokeRect, strokePaint);
                        }
                        clipX += (int) layout.strokeWidth;
                        clipY += (int) layout.strokeWidth;
                        clipXEnd -= (int) layout.strokeWidth;
                        clipYEnd -= (int) layout.strokeWidth;
                    }
                }

                if (croppedCanvas != null) {
                    int maskResId = R.drawable.mask_rect;
                    // The ellipse mask applies only to real photos; the placeholder always gets
                    // the rectangular mask.
                    if (photo != null && layout.shapeType == 1) {
                        maskResId = R.drawable.mask_ellips;
                    }
                    Bitmap maskBgBmp = ((BitmapDrawable) ctx.getResources().getDrawable(maskResId)).getBitmap();
                    // The mask resource is stretched to the crop size, so its alpha lines up pixel
                    // for pixel with the photo.
                    Bitmap maskBmp = Bitmap.createBitmap(croppedCanvas.getWidth(), croppedCanvas.getHeight(), Bitmap.Config.ARGB_8888);
                    new Canvas(maskBmp).drawBitmap(maskBgBmp, new Rect(0, 0, maskBgBmp.getWidth(), maskBgBmp.getHeight()), new Rect(0, 0, croppedCanvas.getWidth(), croppedCanvas.getHeight()), (Paint) null);

                    Bitmap clipMaskedBmp = Bitmap.createBitmap(croppedCanvas.getWidth(), croppedCanvas.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas maskedCanvas = new Canvas(clipMaskedBmp);
                    Matrix identityMatrix = new Matrix();
                    Paint maskPaint = new Paint();
                    maskPaint.setAntiAlias(true);
                    maskPaint.setFilterBitmap(true);
                    maskPaint.setDither(true);
                    maskPaint.setSubpixelText(true);
                    // DST_IN keeps the photo's pixels only where the mask is opaque. The photo
                    // must be drawn before the mask, or nothing is kept.
                    maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                    maskedCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                    maskedCanvas.drawBitmap(croppedCanvas, identityMatrix, (Paint) null);
                    maskedCanvas.drawBitmap(maskBmp, 0.0f, 0.0f, maskPaint);

                    BitmapDrawable maskedDrawable = new BitmapDrawable(clipMaskedBmp);
                    // The masked image is stretched into the frame rectangle, inset by the stroke
                    // when one was drawn.
                    maskedDrawable.setBounds(clipX, clipY, clipXEnd, clipYEnd);
                    maskedDrawable.draw(resultCanvas);
                    clipMaskedBmp.recycle();
                    clipMaskedBmp.recycle();
                    maskBmp.recycle();
                    maskBmp.recycle();
                }
            }

            // Icons are drawn last among the layout elements, so they sit above the backgrounds
            // and the photos.
            for (int ii = 0; ii < layout.icons.size(); ii++) {
                ParsedIcon icon = layout.icons.get(ii);
                float iLeft = icon.positionX * INTERACTIVE_PX_MULTIPLIER;
                float iTop = icon.positionY * INTERACTIVE_PX_MULTIPLIER;
                float iW = icon.width * INTERACTIVE_PX_MULTIPLIER;
                float iH = icon.height * INTERACTIVE_PX_MULTIPLIER;
                Bitmap iconBmp = AppUtils.loadBitmap(icon.getPath(), 512);
                if (iconBmp != null) {
                    resultCanvas.drawBitmap(iconBmp, new Rect(0, 0, iconBmp.getWidth(), iconBmp.getHeight()),
                            new Rect((int) iLeft, (int) iTop, (int) (iLeft + iW), (int) (iTop + iH)), paint);
                    iconBmp.recycle();
                }
            }

            try {
                resultBmp.getWidth();
                resultBmp.getHeight();
                // params is expected as "WxH". Unequal sides select the polaroid overlay and equal
                // sides the square one. If there are fewer than two parts, this block throws, and
                // the layout is returned without an overlay.
                String[] sizeParts = params.split("x");
                Paint drawPaint = new Paint();
                Paint bgPaint = new Paint();
                drawPaint.setAntiAlias(true);
                drawPaint.setFilterBitmap(true);
                drawPaint.setDither(true);
                drawPaint.setSubpixelText(true);
                // The overlay is applied with DST_IN, so its alpha trims the rendered page.
                drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                bgPaint.setAntiAlias(true);
                bgPaint.setFilterBitmap(true);
                bgPaint.setDither(true);
                bgPaint.setSubpixelText(true);

                int overlayResId;
                if (!sizeParts[0].equals(sizeParts[1])) {
                    overlayResId = R.drawable.basket_polaroid;
                } else {
                    overlayResId = R.drawable.basket_square;
                }
                Bitmap overlayBmp = ((BitmapDrawable) ctx.getResources().getDrawable(overlayResId)).getBitmap();
                Rect overlaySrcRect = new Rect(0, 0, overlayBmp.getWidth(), overlayBmp.getHeight());
                Rect overlayDstRect = new Rect(0, 0, (int) outW, (int) outH);
                Bitmap finalBmp = Bitmap.createBitmap((int) outW, (int) outH, Bitmap.Config.ARGB_8888);
                Canvas finalCanvas = new Canvas(finalBmp);
                finalCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                finalCanvas.drawBitmap(resultBmp, 0.0f, 0.0f, (Paint) null);
                finalCanvas.drawBitmap(overlayBmp, overlaySrcRect, overlayDstRect, drawPaint);
                BitmapDrawable finalDrawable = new BitmapDrawable(finalBmp);
                finalDrawable.setBounds(0, 0, (int) outW, (int) outH);
                // The trimmed copy is drawn back onto resultCanvas, which still holds the
                // untrimmed page beneath it.
                finalDrawable.draw(resultCanvas);
                if (finalBmp != null) {
                    finalBmp.recycle();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return resultBmp;
        } catch (OutOfMemoryError outOfMemoryError) {
            outOfMemoryError.printStackTrace();
            return null;
        } catch (Exception e2) {
            e2.printStackTrace();
            return null;
        }
    }

    /**
     * Render a masked image by overlaying photos onto a mask page.
     */
    public static Bitmap renderMaskedImage(int mode, Context ctx, MaskPage mask, ArrayList<PhotoInfo> photos, String params, String maskFileName) {
        int maxDimension;
        float sizeMultiplier;
        // Mode 0 renders a small preview at 0.25 scale with 512 px decodes. Any other mode renders
        // at 10x scale with 1024 px decodes.
        if (mode == 0) {
            sizeMultiplier = 0.25f;
            maxDimension = 512;
        } else {
            sizeMultiplier = 10.0f;
            maxDimension = 1024;
        }

        // params is '^'-separated. Parts 0 and 1 give the canvas size, parts 2 and 3 the x/y
        // offset of the mask area, and parts 4 and 5 the size of that area. With fewer than six
        // parts a parse or index exception occurs, and the method returns null.
        String[] paramParts = params.split("\\^");
        AntiAliasPaint paint = new AntiAliasPaint();

        try {
            Bitmap bitmap = Bitmap.createBitmap((int) (Float.parseFloat(paramParts[0]) * sizeMultiplier), (int) (Float.parseFloat(paramParts[1]) * sizeMultiplier), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            float areaWidth = Float.parseFloat(paramParts[0]) * sizeMultiplier;
            float areaHeight = Float.parseFloat(paramParts[1]) * sizeMultiplier;

            Bitmap maskBmp = AppUtils.loadBitmap(StoragePaths.maskDownloadPath + maskFileName, maxDimension);
            if (maskBmp != null) {
                canvas.drawBitmap(maskBmp, new Rect(0, 0, maskBmp.getWidth(), maskBmp.getHeight()),
                        new Rect(0, 0, (int) (areaWidth + 0.0f), (int) (areaHeight + 0.0f)), paint);
                maskBmp.recycle();
            }

            Paint sketchLinePaint = new Paint();
            sketchLinePaint.setColor(Color.parseColor("#b3b3b3"));
            if (mode == 0) {
                // In preview mode, a gray rectangle is drawn over the whole canvas after the mask,
                // covering it.
                canvas.drawRect(0.0f, 0.0f, 0.0f + areaWidth, 0.0f + areaHeight, sketchLinePaint);
            }

            int frameIndex = 0;
            while (true) {
                if (frameIndex >= mask.frames.size()) {
                    break;
                }
                BoundsInfo frame = (FrameNode) mask.frames.get(frameIndex);
                float offsetX = Float.parseFloat(paramParts[2]);
                float frameWidth = Float.parseFloat(paramParts[4]);
                float offsetY = Float.parseFloat(paramParts[3]);
                float frameHeight = Float.parseFloat(paramParts[5]);
                // Frame positions are normalised to the mask size, placed in the area, then
                // scaled. For example, frame.x 100 in a 400 wide mask, an area width of 200, an
                // offset of 10 and a multiplier of 0.25 give (50 + 10) * 0.25 = 15.
                float outW = ((frame.x / mask.getWidth() * Float.parseFloat(paramParts[4])) + Float.parseFloat(paramParts[2])) * sizeMultiplier;
                float outWidth = (frame.width / mask.getWidth() * Float.parseFloat(paramParts[4])) * sizeMultiplier;
                float outY = ((frame.y / mask.getHeight() * Float.parseFloat(paramParts[5])) + Float.parseFloat(paramParts[3])) * sizeMultiplier;
                float outHeight = (frame.height / mask.getHeight() * Float.parseFloat(paramParts[5])) * sizeMultiplier;
                PhotoInfo photoItem;
                // If there are fewer photos than frames, the loop ends here, so the remaining
                // frames get neither a photo nor a placeholder.
                if (frameIndex < photos.size()) {
                    photoItem = photos.get(frameIndex);
                } else {
                    break;
                }

                if (photoItem != null) {
                    if (photoItem.checked) {
                        // This changes the caller's PhotoInfo. Calling the method again on the
                        // same list appends the suffix a second time.
                        photoItem.path = photoItem.path + "_.jpg";
                    }
                    // When the file is missing, the frame is left as it is, with no placeholder
                    // drawn.
                    if ((new File(photoItem.path)).exists()) {
                        if (mode == 0) {
                            // Only the preview recomputes rotation and crop to fit this frame's
                            // size. Other modes use the crop already stored on the photo.
                            photoItem.updateRotationAndSize();
                            photoItem.computeCropRect(mask.frames.get(frameIndex).width, mask.frames.get(frameIndex).height);
                        }
                        Bitmap clipImage = AppUtils.loadBitmapRotated(photoItem.path, maxDimension, photoItem.rotation);
                        // Same rescale as in renderLayout: crop values in oriented-photo units are
                        // mapped onto the downsized bitmap.
                        float bitmapToPhotoRatio = ((float) clipImage.getWidth()) / photoItem.getOrientedWidth();
                        int srcX = (int) (photoItem.cropLeft * bitmapToPhotoRatio);
                        int srcY = (int) (photoItem.cropTop * bitmapToPhotoRatio);
                        int srcWidth = (int) ((photoItem.cropRight - photoItem.cropLeft) * bitmapToPhotoRatio);
                        int srcHeight = (int) ((photoItem.cropBottom - photoItem.cropTop) * bitmapToPhotoRatio);
                        // Clamps the source rectangle to the decoded bitmap before drawing.
                        if (srcX < 0) {
                            srcX = 0;
                        }
                        if (srcY < 0) {
                            srcY = 0;
                        }
                        if (srcX + srcWidth > clipImage.getWidth()) {
                            srcWidth = clipImage.getWidth() - srcX;
                        }
                        if (srcY + srcHeight > clipImage.getHeight()) {
                            srcHeight = clipImage.getHeight() - srcY;
                        }
                        canvas.drawBitmap(clipImage, new Rect(srcX, srcY, srcX + srcWidth, srcY + srcHeight), new Rect((int) outW, (int) outY, (int) (outW + outWidth), (int) (outY + outHeight)), paint);
                        clipImage.recycle();
                    }
                } else if (mode == 0) {
                    sketchLinePaint.setColor(Color.parseColor("#b3b3b3"));
                    canvas.drawRect((float) ((int) outW), (float) ((int) outY), (float) ((int) (outW + outWidth)), (float) ((int) (outY + outHeight)), sketchLinePaint);
                    // This rectangle has the same bounds as the previous one, so it is the colour
                    // that stays visible.
                    sketchLinePaint.setColor(Color.parseColor("#e6e6e6"));
                    canvas.drawRect((float) ((int) outW), (float) ((int) outY), (float) ((int) (outW + outWidth)), (float) ((int) (outY + outHeight)), sketchLinePaint);
                } else {
                    sketchLinePaint.setColor(Color.parseColor("#b5b5b5"));
                    canvas.drawRect((float) ((int) outW), (float) ((int) outY), (float) ((int) (outW + outWidth)), (float) ((int) (outY + outHeight)), sketchLinePaint);
                    Bitmap grayBmp = AppUtils.loadResourceBitmap(ctx, R.drawable.gray_blank_image, 512);
                    Rect graySrc = new Rect(0, 0, grayBmp.getWidth(), grayBmp.getHeight());
                    // Center a square placeholder inside the frame
                    if (outWidth > outHeight) {
                        outW = androidx.activity.result.d_2.a(outWidth, outHeight, 2.0f, outW);
                        // The placeholder is made square using the shorter side, and only the
                        // longer axis is shifted.
                        outWidth = outHeight;
                    } else {
                        outY = androidx.activity.result.d_2.a(outHeight, outWidth, 2.0f, outY);
                        outHeight = outWidth;
                    }
                    canvas.drawBitmap(grayBmp, graySrc, new Rect((int) outW, (int) outY, (int) (outW + outWidth), (int) (outY + outHeight)), paint);
                    grayBmp.recycle();
                }
                frameIndex++;
            }
            return bitmap;
        } catch (OutOfMemoryError outOfMemoryError) {
            outOfMemoryError.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
