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
import app.model.CydaVoLayout;
import app.model.CydaVoLayout.ParsedBackground;
import app.model.CydaVoLayout.ParsedFrame;
import app.model.CydaVoLayout.ParsedIcon;
import app.model.CartRequest;
import app.model.HeightMapInfo;
import app.model.MediaItem;
import app.model.SkinLoader;
import fenralix.app.R;
import fenralix.app.mask.MaskPage;
import fenralix.app.mask.MaskPage.BoundsInfo;
import fenralix.app.mask.MaskPage.FrameNode;
import app.cydavan.download.AntiAliasPaint;
import androidx.appcompat.widget.DownloadAndMeasure;
import androidx.lifecycle.NodeAndFile;
import app.model.BookTemplate;
import app.model.ReaderSettings;
import app.cydavo.PackInfo;
import fenralix.app.canvas.CanvasFrameTemplate;
import androidx.fragment.app.CartAndText;
import java.text.SimpleDateFormat;
import java.util.Date;
import app.velrovia.support.VelroViaDraft;
import app.download2.DiagonalOrder;
import app.calendar.ui.CalendarProject;
import order.CanvasFrameOrder;
import app.cart.CartStore;
import app.cart.CydaVoThemeDbAdapter;
import app.layoutchange.DesignState;
import help.PhotoBookData;
import app.model.AppSettings;
import app.model.BookLayout;
import app.model.BookParser;
import app.model.BookProduct;
import app.model.BookState;
import app.model.ContentGroup;
import app.model.DocumentState;
import app.model.OrderItem;
import app.model.CartInfoRecord;
import app.model.PhotoBook;
import app.model.TumblerBook;
import app.photoframe.PhotoFrameOrder;
import app.quasaria.CartItem;
import app.product.ProductConfigLoader;
import fenralix.app.galrilio.BookData;
import fenralix.app.quanezo.QuaneZoData;
import fenralix.app.instagrambook.InstagramBook;
import fenralix.app.dravelin.BookDocument;
import fenralix.app.mask.MaskData;
import fenralix.app.sticker.StickerProject;
import app.photocard.model.PhotoCardProject;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import app.cart.FontDb;
import app.cart.FontNewDb;
import fenralix.app.newphotoframe.PhotoFrame;
import java.text.Normalizer;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;
import app.model.PlacedImage;
import app.model.PageLoader;
import app.model.Project;
import app.model.Settings;
import fenralix.app.photobook.PhotoBookCurlActivity;
import androidx.core.content.ContextCompat;
import book.BookDownloader;
import book.PageData;
import fenralix.app.instagrambook.BookPage;
import fenralix.app.instagrambook.BookPage.Frame;
import fenralix.app.instagrambook.BookPage.PhotoItem;
import fenralix.app.instagrambook.BookPage.TextFrame;
import fenralix.app.instagrambook.InstagramBookCurlActivity;
import android.media.ExifInterface;
import java.io.IOException;
import app.galrilio.ui.PageImage;
import fenralix.app.photocard.PhotoCardPage;
import org.json.JSONException;
import org.json.JSONObject;
import fenralix.app.sticker.StickerPage;
import fenralix.app.sticker.StickerPage.IconFrame;
import fenralix.app.sticker.StickerPage.PageElement;
import fenralix.app.output.OutputBookPage;
import app.model.BookSettings;
import fenralix.app.diagonal.DiagonalDesignData;
import app.galrilio.ui.Book;
import fenralix.app.galrilio.PageLayout;
import fenralix.app.photobook.PhotoBookRegistry;
import android.content.res.AssetManager;
import java.io.BufferedInputStream;
import app.calendar.ui.PhotoEdit;
import fenralix.app.newcalendar.CalendarPage;
import java.util.Iterator;
import app.model.PageSpec;
import android.graphics.Bitmap.Config;
import app.model.ItemDetail;
import loader.AllDesignLoader;
import fenralix.app.sticker.StickerEditActivity;
import fenralix.app.newphotobook.PhotoBookPage;
import fenralix.app.transparentphotocard.PhotoCardLoader;
import fenralix.app.transparentphotocard.PhotoCardLoader.IconItem;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import java.util.Calendar;
import app.model.ImageItem;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.MediaStore;
import android.webkit.WebView;
import java.io.FileOutputStream;
import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.json.JSONArray;
import account.AccountHelper;
import fenralix.app.newphotobook.BookSpec;
import fenralix.app.aluminum.StickerLayout;
import fenralix.app.apparel.PageLayout.ImageFrame;
import fenralix.app.velrovia.VelroViaPageLoader;
import fenralix.app.dravelin.PageXmlEditor;
import app.model.PlacedImage;
import fenralix.app.dravelin.PageXmlEditor.ShapeFrame;
import fenralix.app.dravelin.PageXmlEditor.BaseFrame;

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
        SharedPreferences prefs = context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
        CartRequest cartRequest = new CartRequest();
        cartRequest.setUserId(prefs.getString("autologin_userid", ""));
        cartRequest.setUserImei(prefs.getString("unique_id", ""));
        cartRequest.setAppVersion("9.0.7");
        cartRequest.setOs("android");
        cartRequest.setOsVersion(Build.VERSION.RELEASE);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService("connectivity");
        // Network types 0 and 1 are mobile and Wi-Fi. Mobile takes precedence when both are up,
        // and the field is empty when neither is. A Wi-Fi-only device has no mobile network.
        boolean mobileConnected = cm.getNetworkInfo(0) != null && cm.getNetworkInfo(0).isConnectedOrConnecting();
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
    public static Bitmap renderLayout(Context ctx, CydaVoLayout layout, PhotoInfo photo, String params) {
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
                    maskedCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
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
                finalCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                finalCanvas.drawBitmap(resultBmp, 0.0f, 0.0f, (Paint) null);
                finalCanvas.drawBitmap(overlayBmp, overlaySrcRect, overlayDstRect, drawPaint);
                BitmapDrawable finalDrawable = new BitmapDrawable(finalBmp);
                finalDrawable.setBounds(0, 0, (int) outW, (int) outH);
                // The trimmed copy replaces the untrimmed page on resultCanvas, which is cleared
                // first so only the trimmed pixels stay.
                resultCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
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
                        outW = androidx.activity.result.SpanMath.offset(outWidth, outHeight, 2.0f, outW);
                        // The placeholder is made square using the shorter side, and only the
                        // longer axis is shifted.
                        outWidth = outHeight;
                    } else {
                        outY = androidx.activity.result.SpanMath.offset(outHeight, outWidth, 2.0f, outY);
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


    // 이미지들은 반드시 1024사이즈에 AutoRotation상태로 메모리에 얹어서 그림을 그려주면 좋다.
    public static Bitmap renderMaskPage(int pageNo, Context context, MaskPage mpage, ArrayList<PhotoInfo> pmlist, String txtLP, String maskfn, String leftOrRight, float adjustX) {
        // txtLP is '^'-separated; fields 0..5 are read below, so fewer than six fields throws
        // ArrayIndexOutOfBounds, caught at the bottom and returned as null. Fields 0 and 1 are the
        // page width and height, 2 and 3 the x and y of the content area, 4 and 5 its width and
        // height.
        String[] spl = txtLP.split("\\^");

        AntiAliasPaint paint = new AntiAliasPaint();
        try {
            //확장영역을 포함한 인쇄물에서 좌우 날개를 포함한 인쇄물의 크기와 x,y위치를 구했다
            float wp = Float.parseFloat(spl[4]);
            float hp = Float.parseFloat(spl[1]);
            float xp=0.0F, yp=0.0F;

            // For "L" the left margin is field 2 and adjustX is the right margin; any other value
            // mirrors this, taking the right margin as page width minus field 2 minus field 4,
            // with adjustX as the left margin. Only the exact string "L" selects the left branch.
            if(leftOrRight.equals("L")){
                xp = Float.parseFloat(spl[2]);
                yp = adjustX;
            }
            else{
                yp = Float.parseFloat(spl[0]) - Float.parseFloat(spl[2]) - Float.parseFloat(spl[4]);
                xp = adjustX;
            }

            // The output covers the content width plus both margins, so one page can carry part of
            // the neighbouring margin.
            float bookwidth = wp + xp + yp;
            float bookheight = hp;

            // Every length is multiplied by 25.4 to get pixels, so one unit in txtLP is 25.4 px.
            // For example, 8.0 × 10.0 gives an 203 × 254 bitmap after truncation to int.
            float devWith = bookwidth * 25.4F;
            float devHei = bookheight * 25.4F;
            Bitmap res = Bitmap.createBitmap((int) (devWith), (int) (devHei), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(res);

            //bg는 배경값의 비트맵이미지 src는 원본값에서의 복사할 영역값 dest는 복사될 캔버스의 영역값
            //오른쪽페이지에는 왼쪽페이지의 날개가 사라지고 왼쪽만 있고 왼쪽페이지에는 오른쪽페이지의 날개가 사라지고 오른쪽만 있다.

            float posWidth = Float.parseFloat(spl[0]) * 25.4F;
            float posHeight = Float.parseFloat(spl[1]) * 25.4F;

            float bgdst = 0.0F;

            // Source crop as fractions of the background's width. For example, with field 0 = 10,
            // field 2 = 1, xp = 1 and wp + xp + yp = 9, the crop starts at 0 and spans 90% of the
            // image width.
            float tposLeft= (Float.parseFloat(spl[2]) - xp) / Float.parseFloat(spl[0]);
            float tposWidth = (wp + xp + yp)/Float.parseFloat(spl[0]);

            //페이지의 x위치에서 왼쪽 날개의 너비만큼뺀값을 페이지의 너비로 나누어서 구한 비율값

            //페이지이미지의 영역을 가져온다. 단 leftOrRight에따라 반만 있을 수도있다.
            Bitmap bg = AppUtils.loadBitmap(StoragePaths.maskDownloadPath + maskfn, 1024);
            if(bg!=null) {
                // The background is stretched across the whole bitmap, so the aspect ratio is kept
                // only if the crop fraction matches the bitmap proportions.
                canvas.drawBitmap(bg, new Rect((int) (bg.getWidth() * tposLeft), 0, (int) (bg.getWidth() * tposLeft + bg.getWidth() * tposWidth), bg.getHeight()), new Rect(0, 0, (int) (devWith + bgdst), (int) (devHei + bgdst)), paint);
                bg.recycle();
            }

            // 배경만 미리 그리고
            Paint paintLine = new Paint();
            paintLine.setColor(Color.parseColor("#b3b3b3"));

            // Page 0 draws a grey sheet over the full page size, drawn after the background so it
            // covers it.
            if(pageNo == 0){
                canvas.drawRect(0.0F, 0.0F, posWidth + 0.0F, posHeight + 0.0F, paintLine);	//회색으로 썸네일
            }

            //포토이미지
            for(int i=0;i<mpage.frames.size();i++){
                MaskPage.BoundsInfo frame = mpage.frames.get(i);

                // Frame coordinates are relative to the mask page size. They are scaled into the
                // content area (fields 4 and 5) and shifted down by the content top (field 3). The
                // x shift by xp is added later, only where the frame is drawn.
                float x = (frame.x/mpage.getWidth()*Float.parseFloat(spl[4]))*25.4F;
                float w = (frame.width/mpage.getWidth()*Float.parseFloat(spl[4]))*25.4F;
                float y = ((frame.y/mpage.getHeight()*Float.parseFloat(spl[5])+Float.parseFloat(spl[3]))*25.4F);
                float h = (frame.height/mpage.getHeight()*Float.parseFloat(spl[5])*25.4F);

                // Frames past the end of pmlist stop the loop, so extra frames are left blank.
                if(i < pmlist.size()){
                    PhotoInfo ep = pmlist.get(i);
                    if(ep!=null){
                        // This changes ep.path on the shared PhotoInfo itself. Rendering the same
                        // list twice appends the suffix again each time.
                        if(ep.checked == true) ep.path += "_.jpg";
                        String tmppath = ep.path;
                        //삭제한후 등록된곳이 비어있는지 다시한번 검토한다.
                        if (new File(tmppath).exists()) {
                            // The crop is recomputed only for page 0. Other pages rely on rotation
                            // and crop values already stored on ep.
                            if(pageNo == 0){
                                ep.updateRotationAndSize();
                                ep.computeCropRect(mpage.frames.get(i).width, mpage.frames.get(i).height);
                            }
                            // 원본파일을 rotation해서 크롭하고 미리만들어진 각도사이즈에 맞게 붙여준다.
                            Bitmap eptmp = AppUtils.loadBitmapRotated(ep.path, 1024, ep.rotation);

                            // The crop is held in oriented-original coordinates. It is rescaled to
                            // the size of the decoded bitmap, which is capped at 1024 px.
                            float scale = (float)eptmp.getWidth() / ep.getOrientedWidth();
                            int lf = (int)(scale*ep.cropLeft);
                            int tp = (int)(scale*ep.cropTop);
                            int wth = (int)(scale*(ep.cropRight-ep.cropLeft));
                            int hgt = (int)(scale*(ep.cropBottom-ep.cropTop));
                            // Clamp the crop to the decoded bitmap so it never reaches outside the
                            // image.
                            if(lf<0) lf = 0;
                            if(tp<0) tp = 0;
                            if(lf+wth>eptmp.getWidth()) wth = eptmp.getWidth() - lf;
                            if(tp+hgt>eptmp.getHeight()) hgt = eptmp.getHeight() - tp;

                            // The margin offset is applied to x only here, just before drawing.
                            x += xp*25.4F;
                            Rect eprect = new Rect(lf, tp, lf + wth, tp + hgt);
                            Rect epsrcrect = new Rect((int)(x), (int)(y), (int)(x + w) , (int)(y + h));
                            canvas.drawBitmap(eptmp, eprect, epsrcrect, paint);

                            eptmp.recycle();
                        }
                    }
                    else{
                        // 사진이 없는 프레임은 회색 상자로 표시한다.
                        if(pageNo == 0){
                            paintLine.setColor(Color.parseColor("#b3b3b3"));
                            int l = (int)(x);
                            int t = (int)(y);
                            int r = (int)(x + w);
                            int b = (int)(y + h);
                            canvas.drawRect(l, t, r, b, paintLine);
                            paintLine.setColor(Color.parseColor("#e6e6e6"));
                            canvas.drawRect(l + 1, t + 1, r - 2, b - 2, paintLine);

                        }
                        else{
                            paintLine.setColor(Color.parseColor("#b5b5b5"));
                            x += xp*25.4F;
                            int l = (int)(x);
                            int t = (int)(y);
                            int r = (int)(x + w);
                            int b = (int)(y + h);
                            canvas.drawRect(l, t, r, b, paintLine);

                            Bitmap emptyimg = AppUtils.loadResourceBitmap(context, R.drawable.gray_blank_image, 512);
                            int bbb = emptyimg.getWidth();
                            int eee = emptyimg.getHeight();
                            canvas.drawBitmap(emptyimg, new Rect(0, 0, bbb, eee), new Rect(l, t, r, b), paint);
                            emptyimg.recycle();
                        }
                    }
                }
                else break;
            }

            //아이콘들
            for(int j=0;j<mpage.iconNodes.size();j++){
                MaskPage.ImageNode icon = mpage.iconNodes.get(j);
                // Only icons whose imageId contains "high" are drawn. All other icons are skipped.
                if(icon.imageId.contains("high")){	///현재 해상도보다 큰 이미지를 선택함

                    float xic = (icon.x*25.4F);
                    float yic = (icon.y*25.4F);
                    float wic = (icon.width*25.4F);
                    float hic = (icon.height*25.4F);

                    // 해당 아이콘을 꺼내와서 그려준다.
                    Bitmap iconimg = AppUtils.loadBitmap(StoragePaths.aluminumIconPath + icon.fileName, 1024);
                    if(iconimg!=null){
                        int w1 = iconimg.getWidth();
                        int h1 = iconimg.getHeight();
                        canvas.drawBitmap(iconimg, new Rect(0, 0, w1, h1), new Rect((int)(xic), (int)(yic), (int)(xic + wic), (int)(yic + hic)), paint);

                        iconimg.recycle();
                    }
                }
            }

            return res;
        }
        catch(OutOfMemoryError ome) {
            ome.printStackTrace();
            return null;
        }
        catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    // 페이지데이터 미리 로딩
    public static ArrayList<CydaVoLayout> loadPackResources(PackInfo cInfo, ReaderSettings set, ArrayList<CydaVoLayout> rtnlist, Context context) {
        AppUtils.getServerUrl(context);
        // 다운로드 서버주소
        String strPackUrl;
        // Volume 0 uses the cydavo folder and any other volume uses cydavo_ic. The local XML
        // folder follows the same choice.
        if (set.volume == 0)
            strPackUrl = "https://app100.example//download/cydavo/";
        else strPackUrl = "https://app100.example//download/cydavo_ic/";

        ArrayList<CydaVoLayout> ret = new ArrayList<>();

        String strUrl = "";
        String dstpath = "";
        String strPath = "";
        // 표지
        if (!cInfo.cover.tag.equals("")) {
            if (set.volume == 0) {
                strUrl = android.support.v4.media.TextAndTotals.newBuilder(strPackUrl).append(set.fontName).append("/xml/").append(cInfo.cover.tag).toString();
                dstpath = StoragePaths.cydavoXmlPath + cInfo.cover.tag;
            } else {
                strUrl = android.support.v4.media.TextAndTotals.newBuilder(strPackUrl).append(set.fontName).append("/xml/").append(cInfo.cover.tag).toString();
                dstpath = StoragePaths.cydavoIconXmlPath + cInfo.cover.tag;
            }

            strPath = dstpath;

            if (strPath != null) {
                // Already-present XML is not downloaded again, but backgrounds and icons are
                // re-downloaded on every call.
                boolean bRes = NodeAndFile.exists(strPath);
                if (!bRes)
                    AppUtils.downloadFile(strUrl, dstpath);
            }

            CydaVoLayout parsingHandler = new CydaVoLayout(strPath);
            // 여기서 선언된 배경이미지와 아이콘 이미지를 다운로드 받는다.
            // 이미지첨부
            for(CydaVoLayout.ParsedBackground bgInfo : parsingHandler.backgrounds) {
                String strBgPath = bgInfo.getPath();
                if(!AppUtils.isNullOrEmpty(strBgPath)) {
                    String strBgUrl = String.format("%s%s%s%s", strPackUrl, set.fontName, "/background/", bgInfo.fileName);
                    AppUtils.downloadFile(strBgUrl, strBgPath);
                }
            }
            // 아이콘첨부
            for(CydaVoLayout.ParsedIcon iconInfo : parsingHandler.icons) {
                String strIconPath = iconInfo.getPath();
                if(!AppUtils.isNullOrEmpty(strIconPath)) {
                    // Icon URLs leave out set.fontName, unlike the XML and background URLs.
                    String strIconUrl = String.format("%s%s%s", strPackUrl, "/icon/", iconInfo.fileName);
                    AppUtils.downloadFile(strIconUrl, strIconPath);
                }
            }

            rtnlist.add(parsingHandler);
        }

        // 썸네일 페이지
        if (!cInfo.thumbnail.tag.equals("")) {
            if (set.volume == 0) {
                strUrl = android.support.v4.media.TextAndTotals.newBuilder(strPackUrl).append(set.fontName).append("/xml/").append(cInfo.thumbnail.tag).toString();
                dstpath = StoragePaths.cydavoXmlPath + cInfo.thumbnail.tag;
            } else {
                strUrl = android.support.v4.media.TextAndTotals.newBuilder(strPackUrl).append(set.fontName).append("/xml/").append(cInfo.thumbnail.tag).toString();
                dstpath = StoragePaths.cydavoIconXmlPath + cInfo.thumbnail.tag;
            }
            strPath = dstpath;
            if (strPath != null) {
                boolean bRes = NodeAndFile.exists(strPath);
                if (!bRes)
                    AppUtils.downloadFile(strUrl, dstpath);
            }

            CydaVoLayout parsingHandler = new CydaVoLayout(strPath);
            // 여기서 선언된 배경이미지와 아이콘 이미지를 다운로드 받는다.
            // 이미지첨부
            for(CydaVoLayout.ParsedBackground bgInfo : parsingHandler.backgrounds) {
                String strBgPath = bgInfo.getPath();
                if(!AppUtils.isNullOrEmpty(strBgPath)) {
                    String strBgUrl = String.format("%s%s%s%s", strPackUrl, set.fontName, "/background/", bgInfo.fileName);
                    AppUtils.downloadFile(strBgUrl, strBgPath);
                }
            }
            // 아이콘첨부
            for(CydaVoLayout.ParsedIcon iconInfo : parsingHandler.icons) {
                String strIconPath = iconInfo.getPath();
                if(!AppUtils.isNullOrEmpty(strIconPath)) {
                    String strIconUrl = String.format("%s%s%s", strPackUrl, "/icon/", iconInfo.fileName);
                    AppUtils.downloadFile(strIconUrl, strIconPath);
                }
            }

            rtnlist.add(parsingHandler);
        }

        // 본문 페이지
        int tempi = 1;
        int cnt = 0;
        while (tempi != 0 && !cInfo.items.isEmpty()) {
            for (app.cydavo.SkinItem dInfo : cInfo.items) {
                if (set.volume == 0) {
                    dstpath = StoragePaths.cydavoXmlPath + dInfo.tag;
                } else {
                    dstpath = StoragePaths.cydavoIconXmlPath + dInfo.tag;
                }
                strPath = dstpath;
                if (strPath != null) {
                    boolean bRes = NodeAndFile.exists(strPath);
                    if (!bRes) {
                        strUrl = android.support.v4.media.TextAndTotals.newBuilder(strPackUrl).append(set.fontName).append("/xml/").append(dInfo.tag).toString();
                        AppUtils.downloadFile(strUrl, dstpath);
                    }
                }
                CydaVoLayout parsingHandler = new CydaVoLayout(strPath);

                // 여기서 선언된 배경이미지와 아이콘 이미지를 다운로드 받는다.
                // 이미지첨부
                for(CydaVoLayout.ParsedBackground bgInfo : parsingHandler.backgrounds) {
                    String strBgPath = bgInfo.getPath();
                    if(!AppUtils.isNullOrEmpty(strBgPath)) {
                        String strBgUrl = String.format("%s%s%s%s", strPackUrl, set.fontName, "/background/", bgInfo.fileName);
                        AppUtils.downloadFile(strBgUrl, strBgPath);
                    }
                }
                // 아이콘첨부
                for(CydaVoLayout.ParsedIcon iconInfo : parsingHandler.icons) {
                    String strIconPath = iconInfo.getPath();
                    if(!AppUtils.isNullOrEmpty(strIconPath)) {
                        String strIconUrl = String.format("%s%s%s", strPackUrl, "/icon/", iconInfo.fileName);
                        AppUtils.downloadFile(strIconUrl, strIconPath);
                    }
                }

                ret.add(parsingHandler);

                cnt++;
                // For example, zoomLevel 3 stops after 6 body pages.
                if (cnt >= set.zoomLevel * 2) {
                    tempi = 0;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Preview mode draws at a quarter of the template size and decodes images at up to 512 px.
     * Final mode draws at full size with up to 1024 px. strFtH is lowercased to form the fabric
     * file name.
     */
    public static Bitmap renderCanvasPreview(CanvasFrameTemplate template, ArrayList plist, String strFtH, boolean showPreview) {
        String strFt = strFtH.toLowerCase();

        float mglx = 0.0F;
        float mgly = 0.0F;
        int maxWidth = 1024;
        float scaleRatio = 1.0F;
        if(showPreview) {
            scaleRatio = 0.25F;
            maxWidth = 512;
        }

        AntiAliasPaint paint = new AntiAliasPaint();

        Bitmap res = null;
        int bitmapWidth;
        int bitmapHeight;
        float fbmpWidth;
        float fbmpHeight;
        try {
            // 미리보기용일때와 최종파일용일때의 크기가 다르다.
            fbmpWidth = DownloadAndMeasure.sumOver(template.getPageWidth(), 0.0F, 0.0F, scaleRatio);
            fbmpHeight = DownloadAndMeasure.sumOver(template.getPageHeight(), 0.0F, 0.0F, scaleRatio);
            bitmapWidth = (int)fbmpWidth;
            bitmapHeight = (int)fbmpHeight;
            res = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(res);

            float posLeft = mglx * scaleRatio;
            float posTop = mgly * scaleRatio;
            float posWidth = template.getPageWidth() * scaleRatio;
            float posHeight = template.getPageHeight() * scaleRatio;

            // 1. 면지이미지부터 그린다.
            Bitmap bg = AppUtils.loadBitmap(StoragePaths.canvasBackgroundPath + template.getBackgroundFilename(), maxWidth);
            if(bg!=null) {
                canvas.drawBitmap(bg, new Rect(0, 0, bg.getWidth(), bg.getHeight()), new Rect((int)(posLeft), (int)(posTop), (int)(posLeft + posWidth), (int)(posTop + posHeight)), paint);
                bg.recycle();
            }

            // 배경만 미리 그리고
            Paint paintLine = new Paint();
            paintLine.setColor(Color.parseColor("#b3b3b3"));
            // In preview the grey sheet covers the background drawn just before it.
            if(showPreview)
                canvas.drawRect(0.0F, 0.0F, fbmpWidth, fbmpHeight, paintLine);	//회색으로 썸네일

            // 2. 포토이미지 그리기
            for(int i=0;i<template.imageFrames.size();i++){
                float x = (template.imageFrames.get(i).x + mglx)*scaleRatio;
                float y = (template.imageFrames.get(i).y + mgly)*scaleRatio;
                float w = template.imageFrames.get(i).width*scaleRatio;
                float h = template.imageFrames.get(i).height*scaleRatio;

                if(i < plist.size()){
                    PhotoInfo ep = (PhotoInfo)plist.get(i);
                    //삭제한후 등록된곳이 비어있는지 다시한번 검토한다.
                    if(ep==null){
                        // 사진이 없는 프레임은 회색 상자로 표시한다.
                        paintLine.setColor(Color.parseColor("#b3b3b3"));
                        int l = (int)(x);
                        int t = (int)(y);
                        int r = (int)(x + w);
                        int b = (int)(y + h);
                        canvas.drawRect(l, t, r, b, paintLine);
                        paintLine.setColor(Color.parseColor("#e6e6e6"));
                        canvas.drawRect(l + 1, t + 1, r - 2, b - 2, paintLine);
                    }
                    else{
                        // This changes the shared path in the same way as in renderMaskPage.
                        if(ep.checked == true) ep.path += "_.jpg";
                        if (new File(ep.path).exists() == true) {
                            // The crop is recomputed only in preview mode. Final output uses the
                            // stored crop.
                            if(showPreview) {
                                ep.updateRotationAndSize();
                                ep.computeCropRect(template.imageFrames.get(i).width, template.imageFrames.get(i).height);
                            }
                            // 원본파일을 rotation해서 크롭하고 미리만들어진 각도사이즈에 맞게 붙여준다.
                            Bitmap eptmp = AppUtils.loadBitmapRotated(ep.path, maxWidth, ep.rotation);
                            float scale = (float)eptmp.getWidth() / ep.getOrientedWidth();
                            int lf = (int)(scale*ep.cropLeft);
                            int tp = (int)(scale*ep.cropTop);
                            int wth = (int)(scale*(ep.cropRight-ep.cropLeft));
                            int hgt = (int)(scale*(ep.cropBottom-ep.cropTop));
                            if(lf<0) lf = 0;
                            if(tp<0) tp = 0;
                            if(lf+wth>eptmp.getWidth()) wth = eptmp.getWidth() - lf;
                            if(tp+hgt>eptmp.getHeight()) hgt = eptmp.getHeight() - tp;

                            Rect eprect = new Rect(lf, tp, lf + wth, tp + hgt);
                            Rect epsrcrect = new Rect((int)x, (int)y, (int)(x + w) , (int)(y + h));
                            canvas.drawBitmap(eptmp, eprect, epsrcrect, paint);

                            eptmp.recycle();
                        }
                    }
                }
                else break;
            }

            //아이콘들
            for(int j=0;j<template.iconImages.size();j++){
                CanvasFrameTemplate.IconImage tmpImage = template.iconImages.get(j);
                float x = (tmpImage.x + 0)*scaleRatio;
                float y = (tmpImage.y + 0)*scaleRatio;
                float w = tmpImage.width*scaleRatio;
                float h = tmpImage.height*scaleRatio;

                Bitmap iconimg = AppUtils.loadBitmap(StoragePaths.canvasIconPath + tmpImage.filename, maxWidth);
                if(iconimg!=null){
                    canvas.drawBitmap(iconimg, new Rect(0, 0, iconimg.getWidth(), iconimg.getHeight()), new Rect((int)x, (int)y, (int)(x + w), (int)(y + h)), paint);
                    iconimg.recycle();
                }
            }

            // 모조 이미지를 전체 위에 덮어 그린다.
            Bitmap fabric =AppUtils.loadBitmap(StoragePaths.canvasDownloadPath + strFt, maxWidth);
            if(fabric!=null) {
                canvas.drawBitmap(fabric, new Rect(0, 0, fabric.getWidth(), fabric.getHeight()), new Rect(0, 0, bitmapWidth, bitmapHeight), paint);
                fabric.recycle();
            }
            return res;
        }
        catch(OutOfMemoryError ome) {
            ome.printStackTrace();
            return null;
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Renders at the template's own pixel size with layers in order: backgrounds, photos, icons.
     * There is no existence check or null check per photo, so a bad entry throws and the method
     * returns null.
     */
    public static Bitmap renderTemplate(final BookTemplate bookTemplate, ArrayList photoList) {
        AntiAliasPaint paint = new AntiAliasPaint();
        Bitmap res = null;
        try {
            res = Bitmap.createBitmap((int)(bookTemplate.width*1.0f), (int)(bookTemplate.height*1.0f), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(res);

            // 배경레이어 그리기
            for(int i=0;i<bookTemplate.backgrounds.size();i++){
                BookTemplate.BackgroundImage bgImgNode = bookTemplate.backgrounds.get(i);
                float x = bgImgNode.posX*1.0f;
                float y = bgImgNode.posY*1.0f;
                float w = bgImgNode.width*1.0f;
                float h = bgImgNode.height*1.0f;

                String bgImgPath = bgImgNode.getPath();
                Bitmap bg = AppUtils.loadBitmap(bgImgPath, 1024);
                if(bg!=null) {
                    canvas.drawBitmap(bg, new Rect(0, 0, bg.getWidth(), bg.getHeight()), new Rect((int)(x), (int)(y), (int)(x + w), (int)(y + h)), paint);
                    bg.recycle();
                }
            }

            // 이미지레이어 그리기
            for(int i=0;i<bookTemplate.imageFrames.size();i++) {
                BookTemplate.ImageFrame frameInfo = bookTemplate.imageFrames.get(i);
                float x = frameInfo.posX * 1.0f;
                float y = frameInfo.posY * 1.0f;
                float w = frameInfo.width * 1.0f;
                float h = frameInfo.height * 1.0f;

                // Photos beyond the frame count are ignored, and frames beyond the list are left
                // empty.
                if(i < photoList.size()) {
                    PhotoInfo ep = (PhotoInfo)photoList.get(i);
                    // 원본파일을 rotation해서 크롭하고 미리만들어진 각도사이즈에 맞게 붙여준다.
                    Bitmap eptmp = AppUtils.loadBitmapRotated(ep.path, 1024, ep.rotation);
                    float scale = (float)eptmp.getWidth() / ep.getOrientedWidth();
                    int lf = (int)(scale*ep.cropLeft);
                    int tp = (int)(scale*ep.cropTop);
                    int wth = (int)(scale*(ep.cropRight-ep.cropLeft));
                    int hgt = (int)(scale*(ep.cropBottom-ep.cropTop));
                    if(lf<0) lf = 0;
                    if(tp<0) tp = 0;
                    if(lf+wth>eptmp.getWidth()) wth = eptmp.getWidth() - lf;
                    if(tp+hgt>eptmp.getHeight()) hgt = eptmp.getHeight() - tp;

                    Rect eprect = new Rect(lf, tp, lf + wth, tp + hgt);
                    Rect epsrcrect = new Rect((int)x, (int)y, (int)(x + w) , (int)(y + h));
                    canvas.drawBitmap(eptmp, eprect, epsrcrect, paint);

                    eptmp.recycle();
                }
            }

            // 아이콘 레이어 그리기
            for(int i=0;i<bookTemplate.icons.size();i++) {
                BookTemplate.IconImage iconInfo = bookTemplate.icons.get(i);
                float x = iconInfo.posX * 1.0f;
                float y = iconInfo.posY * 1.0f;
                float w = iconInfo.width * 1.0f;
                float h = iconInfo.height * 1.0f;

                String iconPath = iconInfo.getPath();
                Bitmap iconimg = AppUtils.loadBitmap(iconPath, 512);
                if (iconimg != null) {
                    canvas.drawBitmap(iconimg, new Rect(0, 0, iconimg.getWidth(), iconimg.getHeight()), new Rect((int) x, (int) y, (int) (x + w), (int) (y + h)), paint);
                    iconimg.recycle();
                }
            }

            return res;
        } catch(OutOfMemoryError ome) {
            ome.printStackTrace();
        } catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 페이지 렌더링 (2.5배 스케일)
     */
    public static Bitmap renderStickerPage(int displayMode, BookParser metadata,
            ArrayList photoList) {
        AntiAliasPaint p = new AntiAliasPaint();
        Paint whitePaint = new AntiAliasPaint();

        try {
            // All layout values are in page units and are multiplied by 2.5 for output. A 288x240
            // page becomes a 720x600 bitmap.
            int bmpW = (int) (metadata.pageWidth * 2.5f);
            int bmpH = (int) (metadata.pageHeight * 2.5f);
            Bitmap canvasBmp = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(canvasBmp);

            // 모드 0: 흰색 배경
            if (displayMode == 0) {
                whitePaint.setStyle(Paint.Style.FILL);
                whitePaint.setColor(Color.WHITE);
                canvas.drawRect(new RectF(0, 0, (int) (metadata.pageWidth * 2.5f), (int) (metadata.pageHeight * 2.5f)), whitePaint);
            }

            // 배경 이미지 (2.5배)
            for (int i = 0; i < metadata.backgrounds.size(); i++) {
                BookParser.BackgroundEntry bg = metadata.backgrounds.get(i);

                float drawX = bg.posX * 2.5f;
                float drawY = bg.posY * 2.5f;
                float drawW = bg.width * 2.5f;
                float drawH = bg.height * 2.5f;

                String bgPath = bg.resolvePath(displayMode);
                Bitmap bgBmp = AppUtils.loadBitmap(bgPath, 1024);
                if (bgBmp != null) {
                    Rect src = new Rect(0, 0, bgBmp.getWidth(), bgBmp.getHeight());
                    Rect dst = new Rect((int) drawX, (int) drawY,
                                       (int) (drawX + drawW), (int) (drawY + drawH));
                    canvas.drawBitmap(bgBmp, src, dst, p);
                    // Each source bitmap is recycled right after it is drawn, so only one decoded
                    // image is held at a time besides the canvas.
                    bgBmp.recycle();
                }
            }

            // 프레임 렌더링 (1회 반복, 2.5배)
            for (int pass = 0; pass < 1; pass++) {
                for (int i = 0; i < metadata.frames.size(); i++) {
                    BookParser.FrameEntry frame = metadata.frames.get(i);

                    float drawX2 = frame.x * 2.5f;
                    float drawY2 = frame.y * 2.5f;
                    float drawW2 = frame.width * 2.5f;
                    float drawH2 = frame.height * 2.5f;

                    // 모드 0: 첫 번째 사진을 모든 프레임에, 그 외 모드: N번째 프레임 → N번째 사진
                    int photoIdx = (displayMode == 0) ? 0 : i;
                    // Breaking out of the loop, rather than continuing, stops frame drawing at the
                    // first frame without a photo. Icons are still drawn after it.
                    if (displayMode != 0 && photoIdx >= photoList.size()) {
                        break;
                    }

                    PhotoInfo photo = (PhotoInfo) photoList.get(photoIdx);
                    // A null entry leaves its frame showing the background only. The remaining
                    // frames are still processed.
                    if (photo != null) {
                        Bitmap origBmp = AppUtils.loadBitmapRotated(photo.path, 1024, photo.rotation);

                        // The crop rectangle is stored in oriented full-size photo units. This
                        // ratio converts it to the pixels of the downsampled bitmap, which is at
                        // most 1024 on a side. Example: an oriented width of 4096 with a 1024-wide
                        // load gives 0.25.
                        float scale = (float) origBmp.getWidth() / photo.getOrientedWidth();

                        int cropX = (int) (photo.cropLeft * scale);
                        int cropY = (int) (photo.cropTop * scale);
                        int cropW = (int) ((photo.cropRight - photo.cropLeft) * scale);
                        int cropH = (int) ((photo.cropBottom - photo.cropTop) * scale);

                        // The clamps keep the source rect inside the bitmap, so float rounding or
                        // an over-wide crop cannot read past the edge. The width and height are
                        // trimmed against the already clamped origin.
                        if (cropX < 0) cropX = 0;
                        if (cropY < 0) cropY = 0;
                        if (cropX + cropW > origBmp.getWidth()) cropW = origBmp.getWidth() - cropX;
                        if (cropY + cropH > origBmp.getHeight()) cropH = origBmp.getHeight() - cropY;

                        Rect srcRect = new Rect(cropX, cropY, cropX + cropW, cropY + cropH);
                        Rect dstRect = new Rect((int) drawX2, (int) drawY2,
                                               (int) (drawX2 + drawW2), (int) (drawY2 + drawH2));
                        // The crop is stretched into the frame without preserving its aspect
                        // ratio. The stored crop is expected to already match the frame's
                        // proportions.
                        canvas.drawBitmap(origBmp, srcRect, dstRect, p);
                        origBmp.recycle();
                    }
                }
            }

            // 아이콘 렌더링 (2.5배)
            for (int i = 0; i < metadata.icons.size(); i++) {
                BookParser.IconEntry icon = metadata.icons.get(i);

                float drawX3 = icon.posX * 2.5f;
                float drawY3 = icon.posY * 2.5f;
                float drawW3 = icon.width * 2.5f;
                float drawH3 = icon.height * 2.5f;

                String iconPath = icon.resolvePath(displayMode);
                Bitmap iconBmp = AppUtils.loadBitmap(iconPath, 512);
                if (iconBmp != null) {
                    Rect src = new Rect(0, 0, iconBmp.getWidth(), iconBmp.getHeight());
                    Rect dst = new Rect((int) drawX3, (int) drawY3,
                                       (int) (drawX3 + drawW3), (int) (drawY3 + drawH3));
                    canvas.drawBitmap(iconBmp, src, dst, p);
                    iconBmp.recycle();
                }
            }

            return canvasBmp;

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * This builds the share log record for one cart item. Its content text depends on productType,
     * and the item is marked as logged in the store before the record is returned.
     */
    public static CartInfoRecord buildShareRecord(OrderItem coupon, String sessionId,
            Context ctx, CartStore dao, String shareAction) {
        CartInfoRecord record = new CartInfoRecord();
        record.setOrderNo(sessionId);
        // A blank name becomes an empty string, so the basket number is never null.
        record.setBasketNo(isNonBlank(coupon.nameText) ? coupon.nameText : "");
        record.setServerNo(0);
        record.setCouponUid(coupon.extraFlagN0);

        // The timestamp uses the device's default time zone and locale at the moment the record is
        // built.
        SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateStr = dateFmt.format(new Date());

        record.setDate(dateStr);
        record.setOrderCount(coupon.sortOrder);
        record.setCouponPrice(0);
        record.setAction(shareAction);
        record.setCouponType(0);

        BookProduct product = new BookProduct();
        product.setBookNo(coupon.productRowId);
        product.setName("");
        product.setPageCount(coupon.priority);
        product.setPageType(coupon.libraryId);
        String sizeShare = coupon.getSizeText(dao, ctx);
        product.setSize(sizeShare);
        product.setPhotoCount(coupon.height);
        product.setAlbumId("" + coupon.productRowId);

        String productContent = "";
        // Each product type reads its own detail record and takes one text field from it as
        // content. Types not listed, and the placeholder types, get an empty string.
        switch (coupon.productType) {
            case 2:
                // Type 2 loads filter information for its side effects on the item. Its content
                // stays empty.
                coupon.loadFilterInfo();
                productContent = "";
                break;
            case 3:
                productContent = "";
                break;
            case 4:
            {
                CartStore sdb = CartAndText.openCartStore(ctx);
                // The library lookup is cached on the item, so repeated calls skip the database
                // read.
                if (coupon.cachedLibrary == null) {
                    coupon.cachedLibrary = sdb.loadPhotoBook(coupon.productRowId);
                }
                AppSettings lib = coupon.cachedLibrary;
                // In every branch the store's database is closed as soon as the detail object is
                // loaded. Only fields of that object are read afterwards.
                sdb.db.close();
                productContent = lib.owner;
            }
            break;
            case 5:
            {
                CartStore sdb = CartAndText.openCartStore(ctx);
                BookState pinfo = sdb.loadPrintProduct(coupon.id);
                sdb.db.close();
                // A selected page of 4 with both a meta name and a type appends the meta name. In
                // all other cases the content is the layout name with a trailing comma.
                if (pinfo.selectedPage == 4) {
                    if (pinfo.meta.name.equals("") || pinfo.meta.type.equals("")) {
                        productContent = pinfo.layout.name + ",";
                    } else {
                        productContent = pinfo.layout.name + "," + pinfo.meta.name;
                    }
                } else {
                    productContent = pinfo.layout.name + ",";
                }
            }
            break;
            case 6:
            {
                CartStore sdb = CartAndText.openCartStore(ctx);
                DocumentState pmfi = sdb.loadMetalframeInfo(coupon.id);
                sdb.db.close();
                productContent = pmfi.options.name + ",";
            }
            break;
            case 7:
            case 17:
            {
                CartStore sdb = CartAndText.openCartStore(ctx);
                ContentGroup ppi = sdb.loadCydaVo(coupon.id);
                sdb.db.close();
                // The theme lookup opens and closes its own helper. Its result is not used in the
                // content, which stays empty.
                CydaVoThemeDbAdapter themeAdapter = new CydaVoThemeDbAdapter(ctx);
                themeAdapter.open();
                themeAdapter.getTheme(ppi.order);
                themeAdapter.helper.close();

                productContent = "";
            }
            break;
            case 9:
            {
                CartStore sdb = CartAndText.openCartStore(ctx);
                CalendarProject cal_info = coupon.getCardInfo(sdb);
                sdb.db.close();
                productContent = cal_info.category;
            }
            break;
            case 10:
            {
                CartStore sdb = CartAndText.openCartStore(ctx);
                Book ti = coupon.getTemplateInfo(sdb);
                sdb.db.close();
                productContent = ti.coverTitle;
            }
            break;
            case 18:
            {
                CartStore sdb = CartAndText.openCartStore(ctx);
                DesignState gi = coupon.getGoodsInfo(sdb);
                sdb.db.close();
                productContent = gi.title;
            }
            break;
            case 11:
            {
                CartStore sdb = CartAndText.openCartStore(ctx);
                BookDocument ki = coupon.getKidsInfo(sdb);
                sdb.db.close();
                productContent = ki.title;
            }
            break;
            case 14:
            {
                CartStore sdb = CartAndText.openCartStore(ctx);
                BookLayout xinfo = sdb.loadXBannerProduct(coupon.id);
                sdb.db.close();
                productContent = xinfo.stats.fontStyle;
            }
            break;
            case 8:
            {
                CartStore sdb = CartAndText.openCartStore(ctx);
                InstagramBook ii = coupon.getInstaBookInfo(sdb);
                sdb.db.close();
                productContent = ii.periodLine;
            }
            break;
            case 13:
            {
                // Type 13 builds and opens its store directly instead of getting one from the
                // shared factory call used by the other branches.
                CartStore sdb = new CartStore(ctx);
                sdb.open();
                PhotoCardProject tinfo = coupon.getTransparentInfo(sdb);
                sdb.db.close();
                productContent = tinfo.content;
            }
            break;
            case 27:
                // Types 25, 26 and 27 use fixed code strings with a trailing comma and read no
                // store.
                productContent = "nstic01,";
                break;
            case 15:
            {
                CartStore sdb = CartAndText.openCartStore(ctx);
                PhotoBook p = sdb.loadPhotoBtn(coupon.id, ctx);
                sdb.db.close();
                productContent = p.settings.fontStyle;
            }
            break;
            case 16:
            {
                CartStore sdb = CartAndText.openCartStore(ctx);
                app.model.Book p = sdb.loadElderenInfo(coupon.id, ctx);
                sdb.db.close();
                productContent = p.cacheStore.fontStyle;
            }
            break;
            case 19:
            {
                CartStore sdb = CartAndText.openCartStore(ctx);
                QuaneZoData fcinfo = sdb.loadQuanezoCart(coupon.id, ctx);
                sdb.db.close();
                productContent = fcinfo.book.fontStyle;
            }
            break;
            case 20:
            {
                CartStore sdb = CartAndText.openCartStore(ctx);
                CanvasFrameOrder cfi = coupon.getPaperInfo(sdb);
                sdb.db.close();
                productContent = cfi.title;
            }
            break;
            case 21:
            {
                CartStore sdb = CartAndText.openCartStore(ctx);
                StickerProject pinfo = coupon.getStickerInfo(sdb);
                sdb.db.close();
                productContent = pinfo.photoNames.toString();
            }
            break;
            case 22:
            {
                CartStore sdb = CartAndText.openCartStore(ctx);
                TumblerBook come = sdb.loadTumblerProduct(coupon.id, ctx);
                sdb.db.close();
                productContent = come.settings.fontStyle;
            }
            break;
            case 23: {
                CartStore sdb = CartAndText.openCartStore(ctx);
                VelroViaDraft bpi = coupon.getCanvasInfo(sdb);
                sdb.db.close();
                productContent = bpi.memo;
            }
            break;
            case 0:
            case 1:
            case 36:
            case 35: {
                productContent = "";
                break;
            }
            case 12:
            {
                CartStore sdb = CartAndText.openCartStore(ctx);
                PhotoBookData pinfo = coupon.getProductInfo(sdb);
                sdb.db.close();
                productContent = pinfo.coverText;
            }
            break;
            case 24:
            {
                CartStore sdb = CartAndText.openCartStore(ctx);
                CartItem pinfo = coupon.getPrintInfo(sdb);
                sdb.db.close();
                productContent = pinfo.bookTitle;
            }
            break;
            case 25:
            {
                productContent = "trans01,";
            }
            break;
            case 26:
                productContent = "pcard01,";
                break;
            case 28:
            {
                CartStore sdb = CartAndText.openCartStore(ctx);
                DiagonalOrder bordDia = coupon.getBorderInfo(sdb);
                sdb.db.close();
                productContent = bordDia.designName;
            }
            break;
            case 29:
            {
                CartStore sdb = CartAndText.openCartStore(ctx);
                MaskData maskDia = sdb.loadMaskInfo(coupon.id);
                sdb.db.close();
                productContent = maskDia.layoutName;
            }
            break;
            case 30:
            {
                CartStore sdb = CartAndText.openCartStore(ctx);
                PhotoFrameOrder fifo = coupon.getFrameInfo(sdb);
                sdb.db.close();
                productContent = fifo.selectedContent;
            }
            break;
            case 32:
            {
                // Type 32 takes the font style of the first configured product. This branch needs
                // the product list to be non-empty.
                BookData code = ProductConfigLoader.loadProducts(ctx, false).get(0);
                productContent = code.fontStyle;
            }
            break;
            default:
                productContent = "";
                break;
        }

        product.setContent(productContent);
        product.setPrice(coupon.width);
        product.setSalePrice(0);

        product.setType(coupon.getTypeCode(ctx));
        product.setCover(coupon.getCodeSuffix(dao));
        product.setOther("");
        product.setCopy(0);

        // Updating the logged state has a side effect on the store, which happens every time a
        // record is built, even if the caller never sends it.
        dao.updateLoggedState(coupon);
        record.setProduct(product);
        return record;
    }

    /**
     * 액자 영역 크롭 렌더링 (2.5배 스케일)
     * displayMode 0, 1, 2 마다 크롭 영역이 다르며, 그 외 값은 크롭 없이 반환한다.
     * drawOverlay 가 true 이면 overlayPath 이미지를 결과 전체에 덧그린다.
     */
    public static Bitmap renderFramedPage(BookParser metadata,
            ArrayList photoList, boolean drawOverlay, String overlayPath, int displayMode) {
        AntiAliasPaint p = new AntiAliasPaint();

        try {
            float scale2x = 2.5f;
            float pageW = metadata.pageWidth * scale2x;
            float pageH = metadata.pageHeight * scale2x;

            Bitmap canvasBmp = Bitmap.createBitmap((int) pageW, (int) pageH, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(canvasBmp);

            // 배경 이미지 (2.5배)
            for (int i = 0; i < metadata.backgrounds.size(); i++) {
                BookParser.BackgroundEntry bg = metadata.backgrounds.get(i);
                float drawX = bg.posX * scale2x;
                float drawY = bg.posY * scale2x;
                float drawW = bg.width * scale2x;
                float drawH = bg.height * scale2x;

                // Backgrounds and icons always resolve with path variant 4 here, independent of
                // displayMode. displayMode only picks the crop window.
                String bgPath = bg.resolvePath(4);
                Bitmap bgBmp = AppUtils.loadBitmap(bgPath, 1024);
                if (bgBmp != null) {
                    Rect src = new Rect(0, 0, bgBmp.getWidth(), bgBmp.getHeight());
                    Rect dst = new Rect((int) drawX, (int) drawY, (int) (drawX + drawW), (int) (drawY + drawH));
                    canvas.drawBitmap(bgBmp, src, dst, p);
                    bgBmp.recycle();
                }
            }

            // 프레임 (사진) - 2.5배
            for (int i = 0; i < metadata.frames.size(); i++) {
                BookParser.FrameEntry frame = metadata.frames.get(i);

                float frameX = frame.x * scale2x;
                float frameY = frame.y * scale2x;
                float frameW = frame.width * scale2x;
                float frameH = frame.height * scale2x;

                if (i >= photoList.size())
                    break;

                PhotoInfo photo = (PhotoInfo) photoList.get(i);
                Bitmap origBmp = AppUtils.loadBitmapRotated(photo.path, 1024, photo.rotation);

                float origScale = (float) origBmp.getWidth() / photo.getOrientedWidth();

                int cropX = (int) (photo.cropLeft * origScale);
                int cropY = (int) (photo.cropTop * origScale);
                int cropW = (int) ((photo.cropRight - photo.cropLeft) * origScale);
                int cropH = (int) ((photo.cropBottom - photo.cropTop) * origScale);

                if (cropX < 0)
                    cropX = 0;
                if (cropY < 0)
                    cropY = 0;
                if (cropX + cropW > origBmp.getWidth())
                    cropW = origBmp.getWidth() - cropX;
                if (cropY + cropH > origBmp.getHeight())
                    cropH = origBmp.getHeight() - cropY;

                Rect srcRect = new Rect(cropX, cropY, cropX + cropW, cropY + cropH);
                Rect dstRect = new Rect((int) frameX, (int) frameY, (int) (frameX + frameW), (int) (frameY + frameH));

                canvas.drawBitmap(origBmp, srcRect, dstRect, p);
                origBmp.recycle();
            }

            // 아이콘 - 2.5배
            for (int i = 0; i < metadata.icons.size(); i++) {
                BookParser.IconEntry icon = metadata.icons.get(i);

                float iconX = icon.posX * scale2x;
                float iconY = icon.posY * scale2x;
                float iconW = icon.width * scale2x;
                float iconH = icon.height * scale2x;

                String iconPath = icon.resolvePath(4);
                Bitmap iconBmp = AppUtils.loadBitmap(iconPath, 512);
                if (iconBmp != null) {
                    Rect src = new Rect(0, 0, iconBmp.getWidth(), iconBmp.getHeight());
                    Rect dst = new Rect((int) iconX, (int) iconY, (int) (iconX + iconW), (int) (iconY + iconH));
                    canvas.drawBitmap(iconBmp, src, dst, p);
                    iconBmp.recycle();
                }
            }

            // ===== 액자 크롭 영역 (360x300 기준 좌표) =====
            float cropMinX, cropMinY, cropMaxX, cropMaxY;
            // Each mode has its own frame window, given in 360x300 reference coordinates. These
            // values must stay consistent with the overlay images drawn later.
            switch (displayMode) {
                case 0:
                    cropMinX = 36f; cropMinY = 52f; cropMaxX = 324f; cropMaxY = 250f;
                    break;
                case 1:
                    cropMinX = 32f; cropMinY = 46f; cropMaxX = 329f; cropMaxY = 255f;
                    break;
                case 2:
                    cropMinX = 34f; cropMinY = 33f; cropMaxX = 328f; cropMaxY = 268f;
                    break;
                default:
                    // Any mode other than 0, 1 or 2 returns the uncropped page bitmap. The overlay
                    // step is skipped for these modes, even when drawOverlay is true.
                    return canvasBmp; // 크롭 불필요
            }

            // 크롭 영역의 폭이 페이지 폭에 맞도록 확대
            float sculpt = pageW / (cropMaxX - cropMinX);
            // Each 360x300 coordinate is multiplied by sculpt. For mode 0 the crop is 324 - 36 =
            // 288 wide, so a 720-pixel page gives sculpt 2.5 and left 36 * 2.5 = 90.
            float left = cropMinX * sculpt;

            // 가장자리 여백 (세로 여백은 페이지 비율에 맞춤)
            float paddingX = 0.24f * left;
            float paddingY = pageH / pageW * paddingX;

            // The output always has the 360x300 reference proportions at scale sculpt. With sculpt
            // 2.5 it is 900x750, whatever size the page was.
            Bitmap finalBmp = Bitmap.createBitmap((int) (360.0f * sculpt), (int) (300.0f * sculpt), Bitmap.Config.ARGB_8888);
            Canvas cropCanvas = new Canvas(finalBmp);

            Rect srcCrop = new Rect(0, 0, canvasBmp.getWidth(), canvasBmp.getHeight());
            // The whole page is stretched into the padded crop box, not cut out of it. Drawing
            // outside the output bitmap is clipped by the Canvas, which leaves only the frame
            // window plus its margins.
            Rect dstCrop = new Rect((int) (left - paddingX), (int) (cropMinY * sculpt - paddingY),
                                   (int) (cropMaxX * sculpt + paddingX), (int) (cropMaxY * sculpt + paddingY));
            cropCanvas.drawBitmap(canvasBmp, srcCrop, dstCrop, p);
            // Recycling is safe here because the page has already been copied into finalBmp. After
            // this line only finalBmp may be returned.
            canvasBmp.recycle();

            // 오버레이 이미지를 결과 전체에 덧그림
            if (drawOverlay) {
                Bitmap overlayBmp = AppUtils.loadBitmap(overlayPath, 1024);
                if (overlayBmp != null) {
                    Rect src = new Rect(0, 0, overlayBmp.getWidth(), overlayBmp.getHeight());
                    Rect dest = new Rect(0, 0, finalBmp.getWidth(), finalBmp.getHeight());
                    cropCanvas.drawBitmap(overlayBmp, src, dest, p);
                    overlayBmp.recycle();
                }
            }

            return finalBmp;

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * This is the same composition at 1x scale, using the layer paths from Book. No white base is
     * drawn, so uncovered areas stay transparent.
     */
    public static Bitmap renderSimplePage(app.model.Book metadata, ArrayList photoList) {
        AntiAliasPaint p = new AntiAliasPaint();

        try {
            int bmpW = (int) (metadata.pageWidth * 1.0f);
            int bmpH = (int) (metadata.pageHeight * 1.0f);
            Bitmap canvasBmp = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(canvasBmp);

            for (int i = 0; i < metadata.backgrounds.size(); i++) {
                app.model.Book.BackgroundImage bg = metadata.backgrounds.get(i);

                float drawX = bg.posX * 1.0f;
                float drawY = bg.posY * 1.0f;
                float drawW = bg.width * 1.0f;
                float drawH = bg.height * 1.0f;

                String bgPath = bg.getLocalPath();
                Bitmap bgBmp = AppUtils.loadBitmap(bgPath, 1024);
                if (bgBmp != null) {
                    Rect src = new Rect(0, 0, bgBmp.getWidth(), bgBmp.getHeight());
                    Rect dst = new Rect((int) drawX, (int) drawY,
                                       (int) (drawX + drawW), (int) (drawY + drawH));
                    canvas.drawBitmap(bgBmp, src, dst, p);
                    bgBmp.recycle();
                }
            }

            for (int i = 0; i < metadata.frames.size(); i++) {
                app.model.Book.ImageFrame frame = metadata.frames.get(i);

                float frameX = frame.x * 1.0f;
                float frameY = frame.y * 1.0f;
                float frameW = frame.width * 1.0f;
                float frameH = frame.height * 1.0f;

                // Frames beyond the photo count stay empty, and icons are still drawn.
                if (i >= photoList.size()) {
                    break;
                }

                PhotoInfo photo = (PhotoInfo) photoList.get(i);
                Bitmap origBmp = AppUtils.loadBitmapRotated(photo.path, 1024, photo.rotation);

                float scale = (float) origBmp.getWidth() / photo.getOrientedWidth();

                int cropX = (int) (photo.cropLeft * scale);
                int cropY = (int) (photo.cropTop * scale);
                int cropW = (int) ((photo.cropRight - photo.cropLeft) * scale);
                int cropH = (int) ((photo.cropBottom - photo.cropTop) * scale);

                if (cropX < 0)
                    cropX = 0;
                if (cropY < 0)
                    cropY = 0;
                if (cropX + cropW > origBmp.getWidth()) {
                    cropW = origBmp.getWidth() - cropX;
                }
                if (cropY + cropH > origBmp.getHeight()) {
                    cropH = origBmp.getHeight() - cropY;
                }

                Rect srcRect = new Rect(cropX, cropY, cropX + cropW, cropY + cropH);
                Rect dstRect = new Rect((int) frameX, (int) frameY,
                                       (int) (frameX + frameW), (int) (frameY + frameH));
                canvas.drawBitmap(origBmp, srcRect, dstRect, p);
                origBmp.recycle();
            }

            for (int i = 0; i < metadata.icons.size(); i++) {
                app.model.Book.IconImage icon = metadata.icons.get(i);

                float iconX = icon.posX * 1.0f;
                float iconY = icon.posY * 1.0f;
                float iconW = icon.width * 1.0f;
                float iconH = icon.height * 1.0f;

                String iconPath = icon.getLocalPath();
                Bitmap iconBmp = AppUtils.loadBitmap(iconPath, 512);
                if (iconBmp != null) {
                    Rect src = new Rect(0, 0, iconBmp.getWidth(), iconBmp.getHeight());
                    Rect dst = new Rect((int) iconX, (int) iconY,
                                       (int) (iconX + iconW), (int) (iconY + iconH));
                    canvas.drawBitmap(iconBmp, src, dst, p);
                    iconBmp.recycle();
                }
            }

            return canvasBmp;

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

// 프레임, 포토프레임, 배너 bitmap 합성과 text 개행, 폰트 표시 이름 조회를 담당한다.

    // 테이블러 프레임 bitmap 합성
    public static Bitmap renderFrameBitmap(TumblerBook frameBook, ArrayList photoArr) {

        // Layers are painted in a fixed order (backgrounds, deco_low icons, photo frames,
        // deco_high icons, mask), so each later layer covers the earlier ones wherever they
        // overlap.
        AntiAliasPaint paint = new AntiAliasPaint();

        Bitmap result = null;

        try {
            // Every layout coordinate is multiplied by the same 1.2598 factor, so the output size
            // and all positions stay in proportion. For example, pageWidth 1000 gives a 1259 px
            // wide bitmap.
            float width = frameBook.pageWidth * 1.2598F;
            float height = frameBook.pageHeight * 1.2598F;

            // The float size is cut to int here and again when the mask is stretched, so both use
            // the same truncated width and height.
            result = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);

            TumblerBook.TumblerBackgroundImage bgImage;
            float posx, posy, wd, ht;
            for (int i = 0; i < frameBook.backgrounds.size(); i++) {
                bgImage = frameBook.backgrounds.get(i);

                // 좌표를 스케일에 맞게 변경
                posx = bgImage.posX * 1.2598F;
                posy = bgImage.posY * 1.2598F;
                wd = bgImage.width * 1.2598F;
                ht = bgImage.height * 1.2598F;

                // A background that fails to load is skipped rather than ending the render.
                Bitmap objbmp = AppUtils.loadBitmap(bgImage.getFilePath(), 1024);
                if (objbmp != null) {
                    canvas.drawBitmap(objbmp,
                            new Rect(0, 0, objbmp.getWidth(), objbmp.getHeight()),
                            new Rect((int)posx, (int)posy, (int)(posx + wd), (int)(posy + ht)),
                            paint);
                    objbmp.recycle();
                }
            }

            // deco low 그리기
            TumblerBook.TumblerIconImage iconImage;
            for (int i = 0; i < frameBook.icons.size(); i++) {
                iconImage = frameBook.icons.get(i);
                if (iconImage.styleName.equals("deco_low")) {
                    // 좌표를 스케일에 맞게 변경
                    posx = iconImage.posX * 1.2598F;
                    posy = iconImage.posY * 1.2598F;
                    wd = iconImage.width * 1.2598F;
                    ht = iconImage.height * 1.2598F;

                    // save and rotate happen only for a nonzero angle, and the matching restore
                    // below is guarded by the same test, so every save is paired with one restore.
                    if (iconImage.angle != 0) {
                        canvas.save();
                        // The rotation pivots on the centre of the scaled box, so the icon turns
                        // in place.
                        canvas.rotate(iconImage.angle, posx + (wd/2), posy + (ht/2));
                    }

                    Bitmap objbmp = AppUtils.loadBitmap(iconImage.getFilePath(), 512);
                    if (objbmp != null) {
                        canvas.drawBitmap(objbmp,
                                new Rect(0, 0, objbmp.getWidth(), objbmp.getHeight()),
                                new Rect((int)posx, (int)posy, (int)(posx + wd), (int)(posy + ht)),
                                paint);
                        objbmp.recycle();
                    }

                    if (iconImage.angle != 0) {
                        canvas.restore();
                    }
                }
            }

            // 프레임 그리기
            TumblerBook.TumblerFrame frameObj;
            // Photos are matched to frames by index. Frame i gets photoArr element i.
            for (int i = 0; i < frameBook.frames.size(); i++) {
                frameObj = frameBook.frames.get(i);

                // 좌표를 스케일에 맞게 변경
                posx = frameObj.posX * 1.2598F;
                posy = frameObj.posY * 1.2598F;
                wd = frameObj.width * 1.2598F;
                ht = frameObj.height * 1.2598F;

                if (frameObj.angle != 0) {
                    canvas.save();
                    canvas.rotate(frameObj.angle, posx + (wd/2), posy + (ht/2));
                }

                // When frames outnumber photos, the remaining frames stay empty. The rotation is
                // restored before the break so the canvas save stack stays balanced for the deco
                // and mask layers drawn after this loop.
                if (i >= photoArr.size()) {
                    if (frameObj.angle != 0) {
                        canvas.restore();
                    }
                    break;
                }

                PhotoInfo info = (PhotoInfo)photoArr.get(i);
                // Photos are loaded rotated, so the crop rectangle is measured against the
                // oriented width.
                Bitmap temp = AppUtils.loadBitmapRotated(info.path, 1024, info.rotation);

                // crop을 적용한 이미지를 사각형 틀에 넣는다.
                // 이 때 info의 crop영역은 썸네일 크기이므로,
                // 이를 실제 사진 크기에 맞게 조정해주어야 한다.
                float scale = (float)temp.getWidth() / (float)info.getOrientedWidth();
                int croppedleft = (int)(info.cropLeft * scale);
                int croppedtop = (int)(info.cropTop * scale);
                int croppedwidth = (int)((info.cropRight-info.cropLeft) * scale);
                int croppedheight = (int)((info.cropBottom-info.cropTop) * scale);

                // These clamps keep the source rect inside the loaded bitmap, because rounding or
                // an oversized crop could otherwise reach past its edges.
                if (croppedleft < 0)
                    croppedleft = 0;
                if (croppedtop < 0)
                    croppedtop = 0;
                if (croppedleft + croppedwidth > temp.getWidth())
                    croppedwidth = temp.getWidth() - croppedleft;
                if (croppedtop + croppedheight > temp.getHeight())
                    croppedheight = temp.getHeight() - croppedtop;

                Rect src = new Rect(
                        croppedleft,
                        croppedtop,
                        croppedleft + croppedwidth,
                        croppedtop + croppedheight);

                Rect dst = new Rect((int)posx, (int)posy, (int)(posx + wd), (int)(posy + ht));

                // 타원형 프레임인 경우
                if (frameObj.shape.equals("ellipse")) {
                    // dst 사이즈에 맞는 bitmap을 만들어서 temp에서 src영역을 잘라 원형으로 만들어준 후 drawBitmap한다.
                    // 원형으로 자르는 데에는 xfermode를 사용하였다.

                    int tempbmpwidth = (int)wd;
                    int tempbmpheight = (int)ht;
                    // The ellipse is drawn into an offscreen bitmap the size of the frame, so the
                    // mask and the photo share one coordinate space before the result is placed at
                    // dst.
                    Bitmap tempbmp = Bitmap.createBitmap(tempbmpwidth, tempbmpheight, Bitmap.Config.ARGB_8888);
                    Canvas tempcanvas = new Canvas(tempbmp);

                    final Paint paint2 = new Paint();
                    final Rect rect = new Rect(0, 0, tempbmpwidth, tempbmpheight);

                    paint2.setAntiAlias(true);
                    // The offscreen bitmap starts fully transparent, so only pixels under the
                    // drawn shape stay visible.
                    tempcanvas.drawARGB(0, 0, 0, 0);
                    tempcanvas.drawCircle(
                            (int)(wd / 2), (int)(wd / 2),
                            (int)(wd / 2), paint2);
                    // SRC_IN keeps the photo only where the shape drawn just before has alpha.
                    // This is why the shape must be drawn first.
                    paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

                    tempcanvas.drawBitmap(temp, src, rect, paint2);
                    canvas.drawBitmap(tempbmp, rect, dst, paint);
                    tempbmp.recycle();
                }
                else {
                    canvas.drawBitmap(temp, src, dst, paint);
                }

                // Each photo bitmap is recycled right after drawing to keep peak memory down while
                // many frames are rendered.
                temp.recycle();

                if (frameObj.angle != 0) {
                    canvas.restore();
                }
            }

            // deco high 그리기
            for (int i = 0; i < frameBook.icons.size(); i++) {
                iconImage = frameBook.icons.get(i);
                if (iconImage.styleName.equals("deco_high")) {
                    // 좌표를 스케일에 맞게 변경
                    posx = iconImage.posX * 1.2598F;
                    posy = iconImage.posY * 1.2598F;
                    wd = iconImage.width * 1.2598F;
                    ht = iconImage.height * 1.2598F;

                    if (iconImage.angle != 0) {
                        canvas.save();
                        canvas.rotate(iconImage.angle, posx + (wd/2), posy + (ht/2));
                    }

                    Bitmap objbmp = AppUtils.loadBitmap(iconImage.getFilePath(), 512);
                    if (objbmp != null) {
                        canvas.drawBitmap(objbmp,
                                new Rect(0, 0, objbmp.getWidth(), objbmp.getHeight()),
                                new Rect((int)posx, (int)posy, (int)(posx + wd), (int)(posy + ht)),
                                paint);
                        objbmp.recycle();
                    }

                    if (iconImage.angle != 0) {
                        canvas.restore();
                    }
                }
            }

            // The mask is drawn last and stretched over the whole canvas. It is drawn with a null
            // paint, so no anti-alias paint is applied to it.
            Bitmap maskbmp = AppUtils.loadBitmap(StoragePaths.maskPath, 1024);
            canvas.drawBitmap(maskbmp,
                    new Rect(0, 0, maskbmp.getWidth(), maskbmp.getHeight()),
                    new Rect(0, 0, (int)width, (int)height),
                    null);
            return result;
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    // 포토프레임 합성
    public static Bitmap renderPhotoBitmap(PhotoFrame photoFrame, ArrayList photoArr, boolean crop) {
        AntiAliasPaint paint = new AntiAliasPaint();

        Bitmap result = null;

        float posx, posy, wd, ht;

        try {
            float marginLeft = 0.0f;
            float marginRight = 0.0f;
            float marginTop = 0.0f;
            float marginBottom = 0.0f;
            // 특수 상품이 아니면 여백을 적용한다.
            if (!isSpecialFinish(photoFrame.quantity)) {
                marginLeft = photoFrame.margin.bleedValues[0];
                marginRight = photoFrame.margin.bleedValues[1];
                marginTop = photoFrame.margin.bleedValues[2];
                marginBottom = photoFrame.margin.bleedValues[3];
            }

            float width = androidx.appcompat.widget.DownloadAndMeasure.sumOver(photoFrame.getPageWidth(), marginLeft, marginRight, 1.0F);
            float height = androidx.appcompat.widget.DownloadAndMeasure.sumOver(photoFrame.getPageHeight(), marginTop, marginBottom, 1.0F);

            result = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);

            for (int i = 0; i < photoFrame.frames.size(); i++) {
                // XY크기  구해서 px사이즈 계산
                posx = (photoFrame.frames.get(i).left + marginLeft) * 1.0F;
                posy = (photoFrame.frames.get(i).top + marginTop) * 1.0F;
                wd = photoFrame.frames.get(i).width * 1.0F;
                ht = photoFrame.frames.get(i).height * 1.0F;


                if (i >= photoArr.size()) {
                    break;
                }

                PhotoInfo info = (PhotoInfo) photoArr.get(i);

                if(info != null) {
                    // This changes the path on the caller's PhotoInfo. Each call with checked set
                    // appends the suffix again.
                    if(info.checked) {
                        info.path = info.path + "_.jpg";
                    }
                    // A photo whose file is missing leaves its frame empty without stopping the
                    // loop.
                    if (new File(info.path).exists()) {

                        // For special-finish products with crop requested, the crop is recomputed
                        // to this frame's size before loading.
                        if (isSpecialFinish(photoFrame.quantity) && crop) {
                            info.updateRotationAndSize();
                            info.computeCropRect(photoFrame.frames.get(i).width, photoFrame.frames.get(i).height);
                        }

                        Bitmap temp = AppUtils.loadBitmapRotated(info.path, 512, info.rotation);

                        // crop을 적용한 이미지를 사각형 틀에 넣는다.
                        // 이 때 info의 crop영역은 썸네일 크기이므로,
                        // 이를 실제 사진 크기에 맞게 조정해주어야 한다.
                        float scale = (float) temp.getWidth() / (float) info.getOrientedWidth();
                        int croppedleft = (int) (info.cropLeft * scale);
                        int croppedtop = (int) (info.cropTop * scale);
                        int croppedwidth = (int) ((info.cropRight - info.cropLeft) * scale);
                        int croppedheight = (int) ((info.cropBottom - info.cropTop) * scale);

                        if (croppedleft < 0)
                            croppedleft = 0;
                        if (croppedtop < 0)
                            croppedtop = 0;
                        if (croppedleft + croppedwidth > temp.getWidth())
                            croppedwidth = temp.getWidth() - croppedleft;
                        if (croppedtop + croppedheight > temp.getHeight())
                            croppedheight = temp.getHeight() - croppedtop;

                        Rect src = new Rect(
                                croppedleft,
                                croppedtop,
                                croppedleft + croppedwidth,
                                croppedtop + croppedheight);

                        Rect dst = new Rect((int) posx, (int) posy, (int) (posx + wd), (int) (posy + ht));
                        canvas.drawBitmap(temp, src, dst, paint);
                        temp.recycle();
                    }
                }
            }

            // 베이스 이미지를 전체 크기에 맞춰 그린다.
            Bitmap tempbmp = AppUtils.loadBitmap(StoragePaths.frameXmlPath + photoFrame.getBackgroundFileName(), 512);
            if (tempbmp != null) {
                canvas.drawBitmap(tempbmp,
                        new Rect(0, 0, tempbmp.getWidth(), tempbmp.getHeight()),
                        new Rect(0, 0, (int) width, (int) height),
                        paint);
                tempbmp.recycle();
            }
            return result;
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    // text를 읽어서 한 줄이 space 보다 길 경우 알아서 자동개행을 처리한다.
    public static final String wrapText(Context context, String text, String font, int textsize, float space, Paint.Align align) {
        String result = "";

        float f_textsize = (float)textsize;
        // The size is used as pixels. COMPLEX_UNIT_PX returns the value unchanged, whatever the
        // display density.
        int restored_textsize = (int)f_textsize;

        Paint paint = new Paint();

        // Text is split on \n, and then on \r only if that gave one piece. Java's split drops
        // trailing empty lines.
        String[] arr = text.split("\n");
        int arrcount = arr.length;

        if (arrcount < 2) {
            arr = text.split("\r");
            arrcount = arr.length;
        }

        // An empty font name keeps the default typeface.
        if (!font.equals(""))
            paint.setTypeface(loadTypeface(font, context));
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float scaledSizeInPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, (float) restored_textsize, metrics);
        paint.setTextAlign(align);
        paint.setAntiAlias(true);
        paint.setTextSize(scaledSizeInPixels);

        // 사용자가 줄변경을 하지 않았을 경우
        if (arrcount < 2) {
            ArrayList<String> list = new ArrayList<String>();
            int startpos = 0;
            // This is a greedy, character-by-character break. When the prefix grows wider than
            // space, the line ends before the last added character, and that character starts the
            // next line.
            for (int i = 1; i <= text.length(); i++) {
                float w = paint.measureText(text.substring(startpos, i));
                if (w > space) {
                    list.add(text.substring(startpos, i-1));
                    startpos = i-1;
                }
            }

            list.add(text.substring(startpos, text.length()));
            arr = new String[list.size()];
            arrcount = list.size();
            for (int i=0; i<list.size(); i++) {
                arr[i] = list.get(i);
            }
        }

        for (int i=0; i<arrcount; i++) {
            result += arr[i];

            if (i < arrcount-1) {
                result += "\n";
            }
        }

        // The result is returned in NFC, so composed Hangul reaches later measuring and drawing as
        // single code points.
        if(!Normalizer.isNormalized(result, Normalizer.Form.NFC)) {
            result = Normalizer.normalize(result, Normalizer.Form.NFC);
        }
        return result;
    }

    // X배너 이미지 합성
    // 배경, 사진, 아이콘, 배너 구멍과 가장자리를 그린 후
    // 배너 비율에 맞게 여백을 두고 더 큰 bitmap에 다시 배치한다.
    public static Bitmap renderBannerBitmap(Context context, BookLayout book, ArrayList<PhotoInfo> photoArr) {
        AntiAliasPaint paint = new AntiAliasPaint();

        Bitmap result = null;
        BookLayout.ImageFrame frameObj;
        BookLayout.IconImage iconImage;
        BookLayout.BackgroundImage bgImage;
        PhotoInfo info;
        float width, height, posx, posy, wd, ht;
        try {
            width = book.pageWidth * 1.0F;
            height = book.pageHeight * 1.0F;

            result = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);

            for (int i=0; i<book.backgrounds.size(); i++) {
                bgImage = book.backgrounds.get(i);

                // 좌표를 스케일에 맞게 변경
                posx = bgImage.positionX * 1.0F;
                posy = bgImage.positionY * 1.0F;
                wd = bgImage.width * 1.0F;
                ht = bgImage.height * 1.0F;

                Bitmap objbmp = AppUtils.loadBitmap(bgImage.getPath(), 1024);
                if (objbmp != null) {
                    canvas.drawBitmap(objbmp,
                            new Rect(0, 0, objbmp.getWidth(), objbmp.getHeight()),
                            new Rect((int)posx, (int)posy, (int)(posx + wd), (int)(posy + ht)),
                            paint);
                    objbmp.recycle();
                }
            }

            for (int i=0; i<book.frames.size(); i++) {
                frameObj = book.frames.get(i);

                // 좌표를 스케일에 맞게 변경
                posx = frameObj.positionX * 1.0F;
                posy = frameObj.positionY * 1.0F;
                wd = frameObj.width * 1.0F;
                ht = frameObj.height * 1.0F;

                if (i >= photoArr.size()) {
                    break;
                }

                info = photoArr.get(i);
                Bitmap temp = AppUtils.loadBitmapRotated(info.path, 1024, info.rotation);

                // crop을 적용한 이미지를 사각형 틀에 넣는다.
                // 이 때 info의 crop영역은 썸네일 크기이므로,
                // 이를 실제 사진 크기에 맞게 조정해주어야 한다.
                float scale = (float)temp.getWidth() / (float)info.getOrientedWidth();
                int croppedleft = (int)(info.cropLeft * scale);
                int croppedtop = (int)(info.cropTop * scale);
                int croppedwidth = (int)((info.cropRight-info.cropLeft) * scale);
                int croppedheight = (int)((info.cropBottom-info.cropTop) * scale);

                if (croppedleft < 0)
                    croppedleft = 0;
                if (croppedtop < 0)
                    croppedtop = 0;
                if (croppedleft + croppedwidth > temp.getWidth())
                    croppedwidth = temp.getWidth() - croppedleft;
                if (croppedtop + croppedheight > temp.getHeight())
                    croppedheight = temp.getHeight() - croppedtop;

                Rect src = new Rect(
                        croppedleft,
                        croppedtop,
                        croppedleft + croppedwidth,
                        croppedtop + croppedheight);

                Rect dst = new Rect((int)posx, (int)posy, (int)(posx + wd), (int)(posy + ht));
                canvas.drawBitmap(temp, src, dst, paint);
                temp.recycle();
            }

            for (int i=0; i<book.icons.size(); i++) {
                iconImage = book.icons.get(i);

                // 좌표를 스케일에 맞게 변경
                posx = iconImage.positionX * 1.0F;
                posy = iconImage.positionY * 1.0F;
                wd = iconImage.width * 1.0F;
                ht = iconImage.height * 1.0F;

                Bitmap objbmp = AppUtils.loadBitmap(iconImage.getPath(), 512);
                if (objbmp != null) {
                    canvas.drawBitmap(objbmp,
                            new Rect(0, 0, objbmp.getWidth(), objbmp.getHeight()),
                            new Rect((int)posx, (int)posy, (int)(posx + wd), (int)(posy + ht)),
                            paint);
                    objbmp.recycle();
                }
            }

            // The hole image file is chosen by the size string, for example
            // "6x13_banner_hole.png".
            Bitmap banner_hole = AppUtils.loadBitmap(StoragePaths.xBannerPath + book.stats.thumbnail + "_banner_hole.png", 1024);
            Bitmap banner_edge = BitmapFactory.decodeResource(context.getResources(), R.drawable.xbanner_edge_medium);
            // The 6x13 size uses the small edge drawable, and every other size uses the medium
            // one.
            if (book.stats.thumbnail.equals("6x13"))
                banner_edge = BitmapFactory.decodeResource(context.getResources(), R.drawable.xbanner_edge_small);

            // The edge is drawn only when the hole image loaded. Both images are stretched to the
            // full page.
            if (banner_hole != null) {
                Rect src = new Rect(0, 0, banner_hole.getWidth(), banner_hole.getHeight());
                Rect dst = new Rect(0, 0, (int)width, (int)height);
                canvas.drawBitmap(banner_hole, src, dst, paint);

                // edge 그리기
                Rect edgerect = new Rect(0, 0, banner_edge.getWidth(), banner_edge.getHeight());
                canvas.drawBitmap(banner_edge, edgerect, dst, paint);

                banner_edge.recycle();
                banner_hole.recycle();
            }

            // 배너 비율(가로x세로)에 맞는 인쇄 영역을 구하고,
            // 그 영역이 결과 폭에 맞도록 확대해 여백과 함께 다시 그린다.
            float pw = book.pageWidth;
            float ph = book.pageHeight;
            // The size string must have the form "WxH" with numbers on both sides. Otherwise
            // parsing throws, and the method returns null.
            String[] wh = book.stats.thumbnail.split("x");
            float wred = Float.parseFloat(wh[0]);
            float hred = Float.parseFloat(wh[1]);
            float leftpos = 30.0f;
            float rightpos, toppos, bottompos;
            // The print area keeps a 30-unit margin on the long side and is centred on the short
            // side. For example, with pw 600, ph 1300 and size 6x13: bottompos is 1270, leftpos is
            // (600 - 1240*6/13)/2 ≈ 13.85, and rightpos ≈ 586.15.
            if (wred <= hred) {
                bottompos = ph - 30.0f;
                leftpos = (pw - (bottompos - 30.0f) * wred / hred) / 2.0f;
                rightpos = pw - leftpos;
                toppos = 30.0f;
            }
            else {
                rightpos = pw - 30.0f;
                toppos = (ph - (rightpos - 30.0f) * hred / wred) / 2.0f;
                bottompos = ph - toppos;
            }

            // The scale is chosen so that the print area's width fills the original width. With
            // the numbers above, ratio21 ≈ 1.048, scaledleft ≈ 14.5, padding ≈ 3.5, vpadding ≈
            // 7.5, and result2 is about 629x1362.
            float ratio21 = width / (rightpos - leftpos);
            float scaledleft = leftpos * ratio21;
            float padding = 0.24f * scaledleft;
            // The vertical padding follows the page aspect ratio, so the bitmap is stretched
            // evenly on both axes.
            float vpadding = height / width * padding;
            Bitmap result2 = Bitmap.createBitmap((int)(pw * ratio21), (int)(ph * ratio21), Bitmap.Config.ARGB_8888);
            Rect src1 = new Rect(0, 0, result.getWidth(), result.getHeight());
            Rect dst1 = new Rect((int)(scaledleft - padding), (int)(toppos * ratio21 - vpadding), (int)(rightpos * ratio21 + padding), (int)(bottompos * ratio21 + vpadding));
            Canvas canvas2 = new Canvas(result2);
            canvas2.drawBitmap(result, src1, dst1, paint);
            // The first-pass bitmap is recycled here, and only the re-laid-out bitmap is returned.
            result.recycle();
            return result2;
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }




    /**
     * This returns a display name for a font key. Fixed names are checked first, then the older
     * font table, then the newer table. The fallback is 나눔고딕, so the result is never empty.
     */
    public static String getFontDisplayName(Context context, String fontinfo) {
        String result = "";
        FontDb.FontDbHelper helper = new FontDb.FontDbHelper(context);
        SQLiteDatabase sd = helper.getWritableDatabase();
        if (fontinfo.equals("nanumpen")) {
            result = "나눔손글씨 펜";
        }
        else if (fontinfo.equals("gimje")) {
            result = "김제시체L";
        }
        else if (fontinfo.equals("sungdongmyungjo")) {
            result = "성동명조 R";
        }
        else if (fontinfo.equals("seoulnamsan")) {
            result = "서울남산체 M";
        }
        else if (fontinfo.equals("jejuhallasan")) {
            result = "제주한라산";
        }
        else {
            String columns[] = new String[] { "name" };
            String selection = "path = ?";
            // When several rows share a path, the one with the latest updatedate wins.
            Cursor fontCursor = sd.query("FONT_INFO", columns, selection, new String[] { fontinfo }, null, null, " updatedate desc");
            if (fontCursor != null && fontCursor.getCount() > 0) {
                fontCursor.moveToFirst();
                result = fontCursor.getString(fontCursor.getColumnIndex("name"));
                // A row that is found but has a blank name falls back to the default, which also
                // skips the newer table lookup.
                if (result == null || result.equals(""))
                    result = "나눔고딕";
            }

            fontCursor.close();
        }
        helper.close();

        // 지금 보고 있는 폰트가 기존폰트가 아니라면 새폰트에서 폰트이름을 찾아야 한다
        if (result.equals("")) {
            FontNewDb.FontNewDbHelper helper1 = new FontNewDb.FontNewDbHelper(context);
            SQLiteDatabase sd1 = helper1.getWritableDatabase();
            if (fontinfo.equals("nanumpen")) {
                result = "나눔손글씨 펜";
            }
            else if (fontinfo.equals("gimje")) {
                result = "김제시체L";
            }
            else if (fontinfo.equals("sungdongmyungjo")) {
                result = "성동명조 R";
            }
            else if (fontinfo.equals("seoulnamsan")) {
                result = "서울남산체 M";
            }
            else if (fontinfo.equals("jejuhallasan")) {
                result = "제주한라산";
            }
            else {
                String columns1[] = new String[] { "code" };
                // instr matches any font_file containing the key as a substring, so the first
                // matching row supplies the code.
                String selection1 = "instr(font_file, ?)";
                Cursor fontCursor1 = sd1.query("FONT_NEW_INFO", columns1, selection1, new String[] { fontinfo }, null, null, null);
                if (fontCursor1 != null && fontCursor1.getCount() > 0) {
                    fontCursor1.moveToFirst();
                    result = fontCursor1.getString(fontCursor1.getColumnIndex("code"));
                    if (result == null || result.equals(""))
                        result = "나눔고딕";
                }

                fontCursor1.close();
            }

            helper1.close();
        }

        if (result.equals("")) {
            result = "나눔고딕";
        }

        return result;
    }






	/**
	 * Renders the right half of a two-page spread into a bitmap that is half the page width. Page
	 * coordinates are shifted left by half the width, so anything in the left half lands at
	 * negative x and is clipped. Returns null if any step outside the per-sticker loop throws.
	 */
	public static final Bitmap renderPageBitmap(Context context, Project project, app.model.BookPage page) {
        Canvas canvas = null;
        Bitmap bp = null;

        Paint paintPrice = null;

        // Text frame of type 5; falls back to the last frame when none matches.
        app.model.BookPage.TextFrame tm = null;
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
                app.model.BookPage.ImageFrame pos = page.imageFrames.get(i);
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
                ArrayList<PlacedImage> imageItems = page.images;
                // A frame with no matching item keeps an empty path. However, the lookups below
                // still index imageItems by i, so the lists are expected to be the same length.
                if (imageItems != null && imageItems.size() > i)
                    path = page.images.get(i).filePath;
                if (pos != null) {
                    int x1 = (int) x;
                    int y1 = (int) y;
                    int x2 = (int) (x + width);
                    int y2 = (int) (y + height);

                    Bitmap original;
                    if (!page.images.get(i).locked) {
                        Resources res = context.getResources();
                        // The crop mode comes from the first item of the first page of the open
                        // book, not from this item. The last argument is the frame's aspect ratio
                        // as height over width.
                        Bitmap b = AppUtils.loadBitmapAspect(path, 1024, PhotoBookCurlActivity.pages.get(0).images.get(0).mode, 1f, height / width);
                        Drawable bd = new BitmapDrawable(res, b);
                        original = ((BitmapDrawable) bd).getBitmap();
                    } else {
                        PlacedImage mo = page.images.get(i);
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
                    if (page.images.get(i).index == 0) {
                        idMask = R.drawable.mask_rect;
                    } else if (page.images.get(i).index == 1) {
                        idMask = R.drawable.mask_ellips;
                    } else if (page.images.get(i).index == 2) {
                        idMask = R.drawable.mask_star;
                    } else if (page.images.get(i).index == 3) {
                        idMask = R.drawable.mask_trangle;
                    } else if (page.images.get(i).index == 4) {
                        idMask = R.drawable.mask_rect2;
                    } else if (page.images.get(i).index == 5) {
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
            for (app.model.BookPage.ImageElement sticker_str : page.images2) {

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
			Iterable<com.drew.metadata.Directory> list = com.drew.imaging.ImageMetadataReader.readMetadata(file).getDirectories();
			for(com.drew.metadata.Directory c : list){
				if(c.getName().equalsIgnoreCase("heif")||c.getName().equalsIgnoreCase("heic")){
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
                        ArrayList<Settings> fontFile = db.getFonts();
                        db.dbHelper.close();

                        FontNewDb db2 = new FontNewDb(context);
                        db2.open();
                        ArrayList<Settings> fontFile2 = db2.getFonts();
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



	public static Bitmap mergeQrCode(Context context, Bitmap bitmap, String size, boolean isFlex) {
		try {
			double designLeft = 0;
			double designTop = 0;
			double qr_border_size_with_shadow = 9;

			// reference background size and QR code position for each book size
			double bg_target_width = 0;
			double bg_target_height = 0;
			double top_design = 0;
			double left_design = 0;
			// A non-flex size matching none of these branches keeps width and height at 0, so the
			// ratios divide by zero and produce infinity or NaN; the rectangle casts then collapse
			// to extreme ints rather than throwing.
			if (!isFlex) {
				// contains() checks run in order and the first match wins, so a size string
				// carrying two codes takes the earlier branch.
				if (size.contains("12x12^H")) {
					bg_target_width = 614;
					bg_target_height = 307;
					designLeft = 14.4;
					designTop = 283.6;
				} else if (size.contains("10x10^H")) {
					bg_target_width = 504;
					bg_target_height = 252;
					designLeft = 12.0;
					designTop = 231.0;
				} else if (size.contains("6x6^H") || size.contains("6x6^S")) {
					bg_target_width = 304;
					bg_target_height = 152;
					designLeft = 9.0;
					designTop = 134.0;
				} else if (size.contains("8x8^H") || size.contains("8x8^S")) {
					bg_target_width = 404;
					bg_target_height = 202;
					designLeft = 9.6;
					designTop = 183.4;
				} else if (size.contains("8x11^H") || size.contains("8x11^S")) {
					bg_target_width = 394;
					bg_target_height = 272;
					designLeft = 12.6;
					designTop = 250.39999999999998;
				} else if (size.contains("6x8^S") || size.contains("6x8^H")) {
					bg_target_width = 304;
					bg_target_height = 210;
					designLeft = 13.2;
					designTop = 190.1;
				} else if (size.contains("11x8^H")) {
					bg_target_width = 544;
					bg_target_height = 196;
					designLeft = 15.0;
					designTop = 174.0;
				} else if (size.contains("8x6^H") || size.contains("8x6^S")) {
					bg_target_width = 404;
					bg_target_height = 146;
					designLeft = 14.5;
					designTop = 124.0;
				}
			} else {
				if (size.contains("12x12^H")) {
					bg_target_width = 632;
					bg_target_height = 313;
					left_design = 278.5;
					top_design = 292.0;
				} else if (size.contains("10x10^H")) {
					bg_target_width = 540;
					bg_target_height = 258;
					left_design = 233.9;
					top_design = 238.2;
				} else if (size.contains("8x8^H")) {
					bg_target_width = 419;
					bg_target_height = 207;
					left_design = 174.8;
					top_design = 188.3;
				} else if (size.contains("8x8^S")) {
					bg_target_width = 410;
					bg_target_height = 206;
					left_design = 178.3;
					top_design = 187.3;
				} else if (size.contains("6x6^H")) {
					bg_target_width = 321;
					bg_target_height = 158;
					left_design = 127.1;
					top_design = 140.5;
				} else if (size.contains("6x6^S")) {
					bg_target_width = 310;
					bg_target_height = 156;
					left_design = 129.7;
					top_design = 138.4;
				} else if (size.contains("8x11^H")) {
					bg_target_width = 411;
					bg_target_height = 278;
					left_design = 168.1;
					top_design = 257.0;
				} else if (size.contains("8x11^S")) {
					bg_target_width = 400;
					bg_target_height = 276;
					left_design = 170.5;
					top_design = 255.0;
				} else if (size.contains("6x8^H")) {
					bg_target_width = 320;
					bg_target_height = 216;
					left_design = 125.19999999999999;
					top_design = 197.4;
				} else if (size.contains("6x8^S")) {
					bg_target_width = 310;
					bg_target_height = 214;
					left_design = 129.6;
					top_design = 196.5;
				} else if (size.contains("11x8^H")) {
					bg_target_width = 592;
					bg_target_height = 232;
					left_design = 258.6;
					top_design = 196.0;
				} else if (size.contains("8x6^H")) {
					bg_target_width = 445;
					bg_target_height = 210;
					left_design = 187.8;
					top_design = 162.3;
				} else if (size.contains("8x6^S")) {
					bg_target_width = 410;
					bg_target_height = 150;
					left_design = 179.7;
					top_design = 132.5;
				} else {
					bg_target_width = 443;
					bg_target_height = 250;
					left_design = 186.8;
					top_design = 209.8;
				}
			}

			// resize QR code image according 9x9
			double ratio = qr_border_size_with_shadow / bg_target_width;
			double qr_border_size = bitmap.getWidth() * ratio;

			double x_br_x_ratio = 0;
			double x_br_top_design = 0;
			// Design positions are given in reference units and scaled separately per axis. For
			// example, flex 12x12 left 278.5 on a 632-unit width with a 1264 px bitmap gives x =
			// 557.
			double x_b_x_ratio = left_design * (bitmap.getWidth())
					/ bg_target_width;
			double x_b_top_design = top_design * (bitmap.getHeight())
					/ bg_target_height;
			if (isFlex) {
				x_br_x_ratio = x_b_x_ratio;
				x_br_top_design = x_b_top_design;
			} else {
				x_br_x_ratio = designLeft * bitmap.getWidth()
						/ bg_target_width;
				x_br_top_design = designTop * bitmap.getHeight()
						/ bg_target_height;
			}

			Bitmap b_qrcode_view = null;
			{
				Drawable waterMark;
				// ======================merge code qr to
				// book===================
				waterMark = ContextCompat.getDrawable(context,
						R.drawable.barcode);

				if (waterMark != null) {
					b_qrcode_view = Bitmap.createBitmap(
							waterMark.getIntrinsicWidth(),
							waterMark.getIntrinsicHeight(),
							Bitmap.Config.ARGB_8888);
					Canvas canvas_watermark = new Canvas(
							b_qrcode_view);
					// determine the size of watermark image
					waterMark.setBounds(0, 0,
							canvas_watermark.getWidth(),
							canvas_watermark.getHeight());
					waterMark.draw(canvas_watermark);
				}

				Rect destRect;
				if (!isFlex)
				{
					// draw qrcode
					destRect = new Rect((int) x_br_x_ratio,
							(int) x_br_top_design,
							(int) (x_br_x_ratio + qr_border_size),
							(int) (x_br_top_design + qr_border_size));
					Log.d("GGGGGGGGGGGGG",
							"mergeQRCode: " + size + ": " + destRect.top
									+ "/" + destRect.bottom + "/" + destRect.left
									+ "/" + destRect.right);
				} else
				{
					// The flex rectangle reads the flex top directly; x_br_x_ratio equals
					// x_b_x_ratio here because of the isFlex copy above.
					destRect = new Rect((int) (x_br_x_ratio),
							(int) (x_b_top_design),
							(int) ((x_br_x_ratio) + qr_border_size),
							(int) ((x_b_top_design) + qr_border_size));
					Log.d("GGGGGGGGGGGGG",
							"mergeQRCode: " + size + ": " + destRect.top
									+ "/" + destRect.bottom + "/" + destRect.left
									+ "/" + destRect.right);
				}
				Bitmap bmOverlay = Bitmap.createBitmap(
						bitmap.getWidth(), bitmap.getHeight(),
						Bitmap.Config.ARGB_8888);

				Canvas canvas = new Canvas(bmOverlay);
				canvas.drawBitmap(bitmap, 0, 0, null);

				// If the barcode drawable is null, b_qrcode_view stays null and this throws; the
				// catch then returns the original bitmap without a QR code.
				canvas.drawBitmap(b_qrcode_view, null, destRect, null);
				return bmOverlay;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public static final Bitmap renderPage(Context context, InstagramBook book,
			BookPage page) {
		// The rendered bitmap is the right half of a two-page spread, which is why every frame x
		// below has width subtracted.
		float width = page.getPageWidth() / 2.0f;
		float height = page.getPageHeight();
		try {
			Bitmap bitmap = Bitmap.createBitmap((int) (width - 0.0f),
					(int) height, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(bitmap);
			Drawable bkg = null;
			
			String filename_bkg = String.format("background/%s",
					page.getBackgroundFilename());
			
			if (page.variant == 0) {
				InputStream is_bkg = context.getAssets()
						.open(filename_bkg);
				bkg = new BitmapDrawable(is_bkg);

			} else {
				// Downloaded variants read from storage; a missing file triggers one book download
				// and one retry, and a second miss escapes to the outer catch, which returns null.
				try {
					InputStream is_bkg = new FileInputStream(
							StoragePaths.instagramPath + filename_bkg);
					bkg = new BitmapDrawable(is_bkg);
				} catch (FileNotFoundException e) {
					new BookDownloader(context,
							book.bookTitle,
							page.xmlPath).downloadBook(context);
					InputStream is_bkg = new FileInputStream(
							StoragePaths.instagramPath + filename_bkg);
					bkg = new BitmapDrawable(is_bkg);
				}
			}

			// The background spans both halves of the spread, so its left edge is shifted one
			// half-page width off-canvas and only the right half lands on this bitmap.
			bkg.setBounds(-1 * (int) (width + 0.0f), 0, (int) (width - 0.0f),
					(int) height);
			bkg.draw(canvas);

			// draw each photo through its mask image
			for (int i = 0; i < page.imageFrames.size(); i++) {
				Frame frame = page.imageFrames.get(i);
				float x = 98, y = 79, w = 154, h = 153;

				if (frame != null) {
					x = frame.x - width;
					y = frame.y;
					w = frame.width;
					h = frame.height;

					// Frames close to the left edge are pulled 12 px further left and widened by
					// the same amount, then clamped at 0, so a frame at x = 5 becomes x = 0 with w
					// + 12.
					if (x < 20) {
						x = x - 12;
						w = w + 12;

						if (x < 0) {
							x = 0;
						}
					}
				}

				String photoUrl = "";
				if (page.pages != null && page.pages.size() > i) {
					photoUrl = page.pages.get(i).filePath;
				}

				if (frame != null) {
					// resize photo frame to fit viewport
					int l = (int) x;
					int t = (int) y;
					int r = (int) (x + w);
					int b = (int) (y + h);

					Bitmap frameBit = null;
					// ==== crop to get a new frame
					if (!page.pages.get(i).locked) {
						Resources res = context.getResources();
						Bitmap photo1 = AppUtils.loadBitmapAspect(photoUrl,
								1024,
						 (int) InstagramBookCurlActivity.pages.get(0).pages.get(0).rotation,
								1.0f, h/w);
						 frameBit = new BitmapDrawable(res,photo1).getBitmap();
					} else {
						PageData pData = page.pages.get(i);
						Bitmap photo1 = AppUtils.loadBitmapRotated(photoUrl,
								1024,
								(int) pData.rotation);
						int bl = 0, bt = 0, bw = 0, bh = 0;
						// Crop values are in page units; ratio converts them to photo pixels.
						// Offsets are negated and clamped at 0, and width and height are trimmed
						// so the subset stays inside photo1, which createBitmap requires.
						float ratio = photo1.getWidth()
								/ (pData.cropRight - pData.cropLeft);
						bl = (int) (pData.cropLeft * -1 * ratio);
						bt = (int) (pData.cropTop * -1 * ratio);
						bw = (int) (w * ratio);
						bh = (int) (h * ratio);

						if (bl < 0)
							bl = 0;
						if (bt < 0)
							bt = 0;

						if (bl + bw > photo1.getWidth())
							bw = photo1.getWidth() - bl;

						if (bt + bh > photo1.getHeight())
							bh = photo1.getHeight() - bt;
						frameBit = Bitmap.createBitmap(photo1, bl, bt, bw, bh);
					}
					Paint paint_frame = new Paint();
					Paint paint_background = new Paint();

					paint_frame.setAntiAlias(true);
					paint_frame.setFilterBitmap(true);
					paint_frame.setDither(true);
					paint_frame.setSubpixelText(true);
					// DST_IN keeps the photo pixels only where the mask is opaque, so the mask
					// must be drawn after the photo on canvas1.
					paint_frame.setXfermode(new PorterDuffXfermode(
							android.graphics.PorterDuff.Mode.DST_IN));

					{
						paint_background.setAntiAlias(true);
						paint_background.setFilterBitmap(true);
						paint_background.setDither(true);
						paint_background.setSubpixelText(true);
					}

					int shape = page.pages.get(i).shape;
					int ID_FRAME = R.drawable.mask_rect;
					{
						// Any shape outside 0 to 5 keeps the plain rectangle mask.
						if (shape == 0) {
							ID_FRAME = R.drawable.mask_rect;
						} else if (page.pages.get(i).shape == 1) {
							ID_FRAME = R.drawable.mask_ellips;
						} else if (page.pages.get(i).shape == 2) {
							ID_FRAME = R.drawable.mask_star;
						} else if (page.pages.get(i).shape == 3) {
							ID_FRAME = R.drawable.mask_trangle;
						} else if (page.pages.get(i).shape == 4) {
							ID_FRAME = R.drawable.mask_rect2;
						} else if (page.pages.get(i).shape == 5) {
							ID_FRAME = R.drawable.mask_rect3;
						}
					}

					Drawable topImage = context.getResources().getDrawable(
							ID_FRAME);
					Bitmap b2 = ((BitmapDrawable) topImage).getBitmap();
					int widthTopImage = b2.getWidth();
					int heightTopImage = b2.getHeight();

					Rect rectTop = new Rect(0, 0, widthTopImage,
							heightTopImage);
					int widthBot = frameBit.getWidth();
					int heightBot = frameBit.getHeight();

					Rect rectBot = new Rect(0, 0, widthBot, heightBot);
					Bitmap output = Bitmap.createBitmap(frameBit.getWidth(),
							frameBit.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas canvas1 = new Canvas(output);
					canvas1.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					
					{
						canvas1.drawBitmap(frameBit, 0, 0, null);
					}
					// The mask is stretched from its own size to the full cropped photo, so the
					// shape follows the frame's aspect ratio.
					canvas1.drawBitmap(b2, rectTop, rectBot, paint_frame);
					topImage = new BitmapDrawable(output);
					topImage.setBounds(l, t, r, b);
					topImage.draw(canvas);
					// frameBit can be recycled once output holds the masked copy.
					frameBit.recycle();
				}
			}

			Paint paint = new Paint();
			Typeface typeface;
			typeface = loadTypeface(book.fontName, context);
			paint.setTypeface(typeface);
			paint.setStrokeWidth(1);
			paint.setTextAlign(Paint.Align.CENTER);
			paint.setStyle(Paint.Style.FILL);
			paint.setAntiAlias(true);
			for (PhotoItem frame : page.photoItems) {
				try {
					int l = (int) (frame.x - (int) width);
					int t = (int) frame.y;
					int r = (int) (frame.x + frame.width - (int) width);
					int b = (int) (frame.y + frame.height);
					BitmapDrawable cover = null;
					// This one icon name always loads from assets, even for downloaded variants.
					if (frame.filename.equals("ico_01_107.png")
							|| page.variant == 0) {
						InputStream is_cover = context.getAssets().open(
								"icon/" + frame.filename);
						cover = new BitmapDrawable(is_cover);
					} else {
						try {
							InputStream is_cover = new FileInputStream(
									StoragePaths.instagramPath + "icon/"
											+ frame.filename);
							cover = new BitmapDrawable(is_cover);
						} catch (FileNotFoundException e) {
							new BookDownloader(context,
									book.bookTitle,
									page.xmlPath).downloadBook(context);
							InputStream is_cover = new FileInputStream(
									StoragePaths.instagramPath + "icon/"
											+ frame.filename);
							cover = new BitmapDrawable(is_cover);
						}
					}
					cover.setBounds(l, t, r, b);
					cover.draw(canvas);
					// Each icon bitmap is recycled right after drawing to limit memory across many
					// icons.
					if (cover.getBitmap() != null) cover.getBitmap().recycle();
				} catch (RuntimeException e) {
					Log.e("Load icon error", frame.filename);
					e.printStackTrace();
				} catch (Exception e) {
					Log.e("Load icon error", frame.filename);
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}

			{
				for (int i = 0; i < page.textFrames.size(); i++) {
					TextFrame frame = page.textFrames.get(i);

					// Only frame type 5 is rendered as text here; other types are skipped.
					if (frame.frameType == 5) {

						int paintColor = Color.rgb(frame.colorRed,
								frame.colorGreen, frame.colorBlue);
						Bitmap textBM = createTextBitmap(context, frame.text,
								frame.fontFamily, frame.fontName, paintColor,
								frame.fontSize, frame.width, frame.textAlign);

						// Text frames use the same half-spread offset as photos and icons.
						canvas.drawBitmap(textBM, frame.x - width, frame.y,
								paint);
					}
				}
			}
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	



    public static Bitmap composeCardBitmap (PhotoBook item, ArrayList<PhotoInfo> data){

        float page_scale_factor = 1024.0f;

        AntiAliasPaint mPaint = new AntiAliasPaint();

        Bitmap bitmap = null;

        try {

            Rect srcRect = null;
            Rect desRect = null;

            float spaceX = 0;
            float spaceY = 0;

            // Every page unit becomes 10 pixels of output, so a 100x150 page renders to a
            // 1000x1500 content bitmap.
            float pixelRatio = 10f;

            float contentX = item.pageWidth * pixelRatio;
            float contentY = item.pageHeight * pixelRatio;

            bitmap = Bitmap.createBitmap((int) contentX, (int) contentY, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);

            // 배경사진 (backgrounds)
            for (int i = 0; i < item.backgrounds.size(); i++) {
                PhotoBook.PhotoBackgroundImage background = item.backgrounds.get(i);
                spaceX = background.posX * pixelRatio + 0;
                spaceY = background.posY * pixelRatio + 0;

                Bitmap tmpBitmap = AppUtils.loadBitmap(background.getFilePath(), (int) page_scale_factor);
                if (tmpBitmap != null) {

                    srcRect = new Rect(0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight());

                    desRect = new Rect(
                            (int) spaceX,
                            (int) spaceY,
                            (int) (spaceX + background.width * pixelRatio),
                            (int) (spaceY + background.height * pixelRatio));
                    canvas.drawBitmap(tmpBitmap, srcRect, desRect, mPaint);
                    tmpBitmap.recycle();
                }
            }

            // 프레임의 사진들
            for (int i = 0; i < item.frames.size(); i++) {
                PhotoBook.PhotoFrame frame = item.frames.get(i);

                spaceX = frame.posX * pixelRatio;
                spaceY = frame.posY * pixelRatio;
                float frameWidth = frame.width * pixelRatio;
                float frameHeight = frame.height * pixelRatio;


                // Frames beyond the number of supplied photos are left empty.
                if (i < data.size()) {
                    PhotoInfo info = data.get(i);

                    // 1024 pixel
                    Bitmap img = AppUtils.loadBitmapRotated(info.path, (int) page_scale_factor, info.rotation);

                    // The crop edges are in the oriented original's pixels. scalefactor converts
                    // them to the loaded bitmap, which was decoded at a size capped by 1024.
                    float scalefactor = (float) img.getWidth() / info.getOrientedWidth();

                    int sx = (int) (info.cropLeft * scalefactor);
                    int sy = (int) (info.cropTop * scalefactor);
                    int sw = (int) ((info.cropRight - info.cropLeft) * scalefactor);
                    int sh = (int) ((info.cropBottom - info.cropTop) * scalefactor);

                    // The crop is clamped to the loaded bitmap so the source rect stays inside it.
                    if (sx < 0) sx = 0;
                    if (sy < 0) sy = 0;
                    if (sx + sw > img.getWidth()) sw = img.getWidth() - sx;
                    if (sy + sh > img.getHeight()) sh = img.getHeight() - sy;

                    srcRect = new Rect(sx, sy, sx + sw, sy + sh);
                    desRect = new Rect((int) spaceX,
                                       (int) spaceY,
                                       (int) (spaceX + frameWidth),
                                       (int) (spaceY + frameHeight));


                    if (frame.shape.equals("ellipse")) { // 원형 포토프레임

                        Rect rect = new Rect(0, 0, (int) frameWidth, (int) frameHeight);

                        // The ellipse is built off-screen at frame size. A circle whose diameter
                        // is the frame width is drawn first, then SRC_IN keeps the photo only
                        // where the circle was painted.
                        Bitmap output = Bitmap.createBitmap((int) frameWidth, (int) frameHeight, Bitmap.Config.ARGB_8888);
                        Canvas c = new Canvas(output);

                        final Paint paint = new Paint();
                        paint.setAntiAlias(true);
                        c.drawARGB(0, 0, 0, 0);

                        int radius = (int) (frameWidth / 2);
                        c.drawCircle(radius, radius, radius, paint);

                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                        c.drawBitmap(img, srcRect, rect, paint);

                        canvas.drawBitmap(output, rect, desRect, mPaint);
                        output.recycle();
                    }
                    else { // square or rect 포토프레임
                        canvas.drawBitmap(img, srcRect, desRect, mPaint);
                    }

                    img.recycle();
                }
            }

            // 아이콘들

            for (int i = 0; i < item.icons.size(); i++) {
                PhotoBook.PhotoIconImage icon = item.icons.get(i);
                spaceX = icon.posX * pixelRatio + 0;
                spaceY = icon.posY * pixelRatio + 0;

                // Icons are decoded at half the page limit, which is 512.
                Bitmap tmpBitmap = AppUtils.loadBitmap(icon.getFilePath(), (int) (page_scale_factor / 2));
                if (tmpBitmap != null) {

                    srcRect = new Rect(0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight());

                    desRect = new Rect(
                            (int) spaceX,
                            (int) spaceY,
                            (int) (spaceX + icon.width * pixelRatio),
                            (int) (spaceY + icon.height * pixelRatio));
                    canvas.drawBitmap(tmpBitmap, srcRect, desRect, mPaint);
                    tmpBitmap.recycle();
                }
            }


            float bookWidth = item.pageWidth; // 전체 가로길이
            float bookHeight = item.pageHeight; // 전체 세로길이

            float lineWidth = 10; // 감싸는 선의 두께

            float left = 0;
            float right = 0;
            float top = 0;
            float bottom = 0;

            // ratio must be "AxB". A value without an "x", or one that is not a number, throws,
            // and the catch below returns null.
            String[] splitX = item.settings.thumbnail.split("x");
            float type_left = Float.parseFloat(splitX[0]);
            float type_right = Float.parseFloat(splitX[1]);

            if (type_left <= type_right) { // 세로 기준: 위/아래는 테두리에 맞추고 좌/우에 간격생김

                top = lineWidth; // 테두리 제외한 선의 시작 점 y 좌표
                bottom = bookHeight - top; // 테두리 제외한 선의 끝 점 y 좌표

                // In portrait, or when the ratio is square, the drawing area fills the height
                // inside the lineWidth border. Its width follows from the ratio and is centred.
                // Example: page 100x150 with ratio "2x3" gives top 10, bottom 140, left 6.67 and
                // right 93.33.
                left = (bookWidth - (((bottom - top) * type_left) / type_right)) / 2;
                right = bookWidth - left;

            } else { // 가로 기준: 좌/우는 테두리에 맞추고 위/아래에 간격생김

                left = lineWidth; // 테두리 제외한 선의 시작 점 x 좌표
                right = bookWidth - left; // 테두리 제외한 선의 끝 점 x 좌표

                // In landscape the drawing area fills the width inside the border, and its height
                // is centred from the ratio.
                top = (bookHeight - (((right - left) * type_right) / type_left)) / 2;
                bottom = bookHeight - top; // 테두리 제외한 선의 끝 점 y 좌표
            }

            // 실제 그려야하는 크기를 가지고 폭을 계산한다.
            float resizeRatio = contentX / (right - left);

            // 해상도를 위한 사이즈
            int WIDHT = (int) (bookWidth * resizeRatio); // 전체 가로길이
            int HEIGHT = (int) (bookHeight * resizeRatio); // 전체 세로길이

            float orderWidthOffset = 0.24f;
            // The margin grows the destination by 24% of the scaled side gap. vOffset keeps the
            // content aspect ratio. In the example, hOffset ≈ 18.5 and vOffset ≈ 27.7, so the
            // content lands in about (58, 87)-(1095, 1643).
            float hOffset = left * resizeRatio * orderWidthOffset;
            float vOffset = (contentY / contentX) * hOffset;

            Bitmap finalBitmap = Bitmap.createBitmap(WIDHT, HEIGHT, Bitmap.Config.ARGB_8888);
            Canvas finalCanvas = new Canvas(finalBitmap);

            float dl, dr, dt, db;

            dl = left * resizeRatio - hOffset;
            dr = right * resizeRatio + hOffset;
            dt = top * resizeRatio - vOffset;
            db = bottom * resizeRatio + vOffset;

            srcRect = new Rect(0,0, bitmap.getWidth(), bitmap.getHeight());
            desRect = new Rect((int)dl, (int)dt, (int)dr, (int)db);

            finalCanvas.drawBitmap(bitmap, srcRect, desRect, mPaint);
            bitmap.recycle();

            return finalBitmap;

        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    private static final String PAPER_SURFACE_PAPER = "paper";
    private static final String PAPER_SURFACE_CANVAS = "canvas";
    public static String getSurfaceName(int type) {
        switch (type) {
            //인화지 : 뒤에 paper
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                return PAPER_SURFACE_PAPER;

            //캔버스용지 : 뒤에 canvas
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                return PAPER_SURFACE_CANVAS;

            default:
                return PAPER_SURFACE_PAPER;
        }
    }

    public static final String getOrientationCode(int orientation) {
        switch(orientation) {
            // Only orientation 2 gives "S", and every other value gives "H".
            case 2:
                return "S";

            default:
                return "H";
        }
    }


    public static Bitmap renderPhotocard(Context context, PhotoCardPage page, float scale, boolean isSmallBitmap) {
        float mPageWidth = page.getWidth()*scale;
        float mPageHeight = page.getHeight();

        Bitmap b = null;
        Canvas c = null;
        try {
            // The height is scaled here rather than on the line above, so every bound built from
            // mPageHeight must multiply by scale again.
            b = Bitmap.createBitmap((int)(mPageWidth), (int)(mPageHeight*scale), Bitmap.Config.ARGB_8888);
            c = new Canvas(b);

            //배경
            Drawable bkg = null;
            String bkg_code = page.backgroundFileName;
            try {
                FileInputStream fis = new FileInputStream(StoragePaths.photocardBackgroundPath + bkg_code);
                bkg = new BitmapDrawable(fis);
            } catch (FileNotFoundException ex) {
                // 배경 파일이 없으면 배경 없이 그린다
            }
            if (bkg != null) {
                bkg.setBounds(0,0,(int)(mPageWidth), (int)(mPageHeight*scale));
                bkg.draw(c);
            }


            //deco icons
            //낮은 z
            for(PhotoCardPage.IconImage photoIcon : page.icons){
                if(photoIcon.imageId.contains("deco_low")) {
                    try{
                        int i_x = (int) (photoIcon.left * scale);
                        int i_y = (int) (photoIcon.top * scale);
                        int i_ex = (int) ((photoIcon.left + photoIcon.width) * scale);
                        int i_ey = (int) ((photoIcon.top + photoIcon.height) * scale);

                        BitmapDrawable img;
                        try {
                            FileInputStream fis = new FileInputStream(StoragePaths.photocardIconPath + photoIcon.fileName);
                            img = new BitmapDrawable(fis);
                        } catch (FileNotFoundException ex) {
                            Log.d("PJSLOG", "file not found");
                            continue;
                        }

                        img.setBounds(i_x, i_y, i_ex, i_ey);
                        img.draw(c);
                        if (img.getBitmap() != null) {
                            img.getBitmap().recycle();
                        }
                    }catch(RuntimeException ex){
                        Log.e("Load icon error", photoIcon.fileName);
                        ex.printStackTrace();
                    }catch(Exception ex){
                        Log.e("Load icon error", photoIcon.fileName);
                        ex.printStackTrace();
                    }catch(OutOfMemoryError ex){
                        ex.printStackTrace();
                    }
                }
            }


            //PHOTOS
            for(int i=0; i<page.frames.size(); i++) {
                PhotoCardPage.ElementBounds frame = page.frames.get(i);

                float pfx = 0F;
                float pfy = 0F;
                float pfwidth = 0F;
                float pfheight = 0F;
                if(frame != null) {
                    pfx = frame.left * scale;
                    pfy = frame.top * scale;
                    pfwidth = frame.width * scale;
                    pfheight = frame.height * scale;
                }

                String filePath = "";
                Bitmap inputBitmap = null;
                Rect inputSrcBound = null;
                Rect inputDstBound = null;

                // A frame with no image at this index is drawn as a placeholder: a #dedede box, a
                // white box inset 2 px on the left and top, and a centred plus icon.
                if (page.images.size() <= i) {

                    Paint photoFramePaint = new Paint();
                    photoFramePaint.setColor(Color.parseColor("#dedede"));
                    RectF framerect = new RectF();
                    framerect.set(pfx, pfy, pfx + pfwidth, pfy + pfheight);
                    c.drawRect(framerect, photoFramePaint);

                    photoFramePaint.setColor(Color.WHITE);
                    RectF bgrect = new RectF();
                    bgrect.set(pfx + 2, pfy + 2, pfx + pfwidth - 4, pfy + pfheight - 4);
                    c.drawRect(bgrect, photoFramePaint);

                    // plus icon: only if not a small bitmap
                    if (isSmallBitmap) {
                        continue;
                    }
                    inputBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.icon_yello_circle_plus)).getBitmap();

                    int srcWidth = inputBitmap.getWidth();
                    int srcHeight = inputBitmap.getHeight();
                    inputSrcBound = new Rect(0, 0, srcWidth, srcHeight);

                    // r is a half-size, so the plus icon is always 30x30 px around the frame
                    // centre, whatever the scale.
                    int r = 15;
                    int dstStartX = (int) (pfx + (pfwidth / 2) - r);
                    int dstStartY = (int) (pfy + (pfheight / 2) - r);
                    int dstEndX = (int) (pfx + (pfwidth / 2) + r);
                    int dstEndY = (int) (pfy + (pfheight / 2) + r);
                    inputDstBound = new Rect(dstStartX, dstStartY, dstEndX, dstEndY);

                } else {

                    PageImage img = null;
                    if (page.images.get(i) != null) {
                        if (page.images.size() > i) {
                            filePath = page.images.get(i).name;
                        }
                    }
                    img = page.images.get(i);


                    if(img!=null){
                        if (frame != null) {
                            PageImage info = page.images.get(i);
                            if(info == null){
                                continue;
                            }

                            Bitmap selectedBitmap;
                            if(!info.flipped){
                                Resources res = context.getResources();
                                // The frame's height-to-width ratio is passed so the loaded bitmap
                                // already matches the frame's shape before it is stretched into
                                // it.
                                float frameScaleAspect = pfheight/pfwidth;
                                int imgSize = 1024;
                                selectedBitmap = AppUtils.loadBitmapAspect(filePath, imgSize, img.type2, 1.0f, frameScaleAspect);
                                BitmapDrawable drawable = new BitmapDrawable(res, selectedBitmap);
                                selectedBitmap = drawable.getBitmap();
                            }else{

                                selectedBitmap = AppUtils.loadBitmapRotated(filePath, 1024, img.type2);

                                // In the flipped path the source window is cut from the rotated
                                // bitmap. factor maps page units to that bitmap's pixels, using
                                // info.endY - info.endX as the width in page units.
                                float factor = ((float)selectedBitmap.getWidth())/( info.endY - info.endX);

                                int sx = (int) (( frame.left - info.endX)    *factor);
                                int sy = (int) (( frame.top - info.cropLeft)*factor);
                                int sw = (int) (   frame.width * factor);
                                int sh = (int) (   frame.height * factor);

                                // The window is clamped so createBitmap never reads outside
                                // selectedBitmap. A negative offset becomes 0, and a width or
                                // height that would run past the edge is cut back to fit.
                                if (sx < 0) sx = 0;
                                if (sy < 0) sy = 0;
                                if (sx + sw > selectedBitmap.getWidth()) sw = selectedBitmap.getWidth() - sx;
                                if (sy + sh > selectedBitmap.getHeight()) sh = selectedBitmap.getHeight() - sy;

                                selectedBitmap = Bitmap.createBitmap(selectedBitmap, sx, sy, sw, sh);
                            }

                            final Paint paint = new Paint();
                            final Paint paint2 = new Paint();
                            paint.setAntiAlias(true);
                            paint.setFilterBitmap(true);
                            paint.setDither(true);
                            paint.setSubpixelText(true);
                            // DST_IN keeps the photo pixels that the mask covers and clears the
                            // rest, so the mask's alpha gives the frame its shape.
                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                            paint2.setAntiAlias(true);
                            paint2.setFilterBitmap(true);
                            paint2.setDither(true);
                            paint2.setSubpixelText(true);

                            int resId;
                            // The mask shape is chosen by img.rotation, and any value other than 1
                            // to 5 falls back to the plain rect mask.
                            switch(img.rotation){
                                case 1:
                                    resId = R.drawable.mask_ellips;
                                    break;
                                case 2:
                                    resId = R.drawable.mask_star;
                                    break;
                                case 3:
                                    resId = R.drawable.mask_trangle;
                                    break;
                                case 4:
                                    resId = R.drawable.mask_rect2;
                                    break;
                                case 5:
                                    resId = R.drawable.mask_rect3;
                                    break;
                                default:
                                    resId = R.drawable.mask_rect;
                                    break;
                            }

                            Bitmap inputBitmap2 = ((BitmapDrawable) context.getResources().getDrawable(resId)).getBitmap();
                            int srcWidth = inputBitmap2.getWidth();
                            int srcHeight = inputBitmap2.getHeight();
                            Rect inputSrcBound2 = new Rect(0, 0, srcWidth, srcHeight);


                            int srcWidth2 = selectedBitmap.getWidth();
                            int srcHeight2 = selectedBitmap.getHeight();
                            Rect inputSrcBound3 = new Rect(0, 0, srcWidth2, srcHeight2);

                            Bitmap output = Bitmap.createBitmap(selectedBitmap.getWidth(), selectedBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas c2 = new Canvas(output);
                            // The output is cleared to transparent first so that DST_IN leaves
                            // see-through pixels outside the mask.
                            c2.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            c2.drawBitmap(selectedBitmap, 0, 0, null);
                            // The mask bitmap is stretched to the photo's own size
                            // (inputSrcBound3), not to the frame. The frame scaling happens later
                            // when output2 is drawn with setBounds.
                            c2.drawBitmap(inputBitmap2, inputSrcBound2, inputSrcBound3, paint);

                            BitmapDrawable output2 = new BitmapDrawable(output);

                            int dstStartX2 = (int) (pfx);
                            int dstStartY2 = (int) (pfy);
                            int dstEndX2 = (int) (pfwidth + pfx);
                            int dstEndY2 = (int) (pfheight + pfy);
                            output2.setBounds(dstStartX2, dstStartY2, dstEndX2, dstEndY2);
                            output2.draw(c);

                            selectedBitmap.recycle();
                        }
                        // Filled frames have already been drawn, so the loop moves on before the
                        // plus-icon draw below.
                        continue;

                    }else{
                        Paint photoFramePaint = new Paint();
                        photoFramePaint.setColor(Color.parseColor("#dedede"));
                        RectF framerect = new RectF();
                        framerect.set(pfx, pfy, pfx + pfwidth, pfy + pfheight);
                        c.drawRect(framerect, photoFramePaint);

                        photoFramePaint.setColor(Color.WHITE);
                        RectF bgrect = new RectF();
                        bgrect.set(pfx + 2, pfy + 2, pfx + pfwidth - 4, pfy + pfheight - 4);
                        c.drawRect(bgrect, photoFramePaint);

                        // plus icon: only if not a small bitmap
                        if (isSmallBitmap) {
                            continue;
                        }
                        inputBitmap = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.icon_yello_circle_plus)).getBitmap();

                        int srcWidth = inputBitmap.getWidth();
                        int srcHeight = inputBitmap.getHeight();
                        inputSrcBound = new Rect(0, 0, srcWidth, srcHeight);

                        int r = 15;
                        int dstStartX = (int) (pfx + (pfwidth / 2) - r);
                        int dstStartY = (int) (pfy + (pfheight / 2) - r);
                        int dstEndX = (int) (pfx + (pfwidth / 2) + r);
                        int dstEndY = (int) (pfy + (pfheight / 2) + r);
                        inputDstBound = new Rect(dstStartX, dstStartY, dstEndX, dstEndY);
                    }


                }

                // This is reached only by placeholder frames that were not skipped, and each of
                // them has set all three plus-icon values.
                c.drawBitmap(inputBitmap, inputSrcBound, inputDstBound, null);
            }



            // non photo icons
            //높은 z
            for(PhotoCardPage.IconImage photoIcon : page.icons){
                if(photoIcon.imageId.contains("deco_high")) {
                    try{
                        int i_x = (int) (photoIcon.left * scale);
                        int i_y = (int) (photoIcon.top * scale);
                        int i_ex = (int) ((photoIcon.left + photoIcon.width) * scale);
                        int i_ey = (int) ((photoIcon.top + photoIcon.height) * scale);

                        BitmapDrawable img;
                        try {
                            FileInputStream fis = new FileInputStream(StoragePaths.photocardIconPath + photoIcon.fileName);
                            img = new BitmapDrawable(fis);
                        } catch (FileNotFoundException ex) {
                            continue;
                        }

                        img.setBounds(i_x, i_y, i_ex, i_ey);
                        img.draw(c);
                        if (img.getBitmap() != null) {
                            img.getBitmap().recycle();
                        }
                    }catch(RuntimeException ex){
                        Log.e("Load icon error", photoIcon.fileName);
                        ex.printStackTrace();
                    }catch(Exception ex){
                        Log.e("Load icon error", photoIcon.fileName);
                        ex.printStackTrace();
                    }catch(OutOfMemoryError ex){
                        ex.printStackTrace();
                    }
                }
            }



            // The mask is stretched over the whole card and drawn last, so it sits above every
            // photo and icon.
            Bitmap mask = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.photocard_mask)).getBitmap();
            int srcWidth2 = mask.getWidth();
            int srcHeight2 = mask.getHeight();
            Rect inputSrcBound2 = new Rect(0, 0, srcWidth2, srcHeight2);
            int dstEndX2 = b.getWidth();
            int dstEndY2 = b.getHeight();
            Rect inputDstBound2 = new Rect(0, 0, dstEndX2, dstEndY2);
            c.drawBitmap(mask, inputSrcBound2, inputDstBound2, null);

            return b;

        } catch (Exception ex) {
            ex.printStackTrace();

        }
        return null;
    }


    private static final String PAPER_TYPE_INHWABAN = "인화지";
    private static final String PAPER_TYPE_CANVAS = "캔버스";
    public static String getPaperTypeLabel(int code) {
        switch (code) {

            //인화지 : 뒤에 paper
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                return PAPER_TYPE_INHWABAN;

            //캔버스용지 : 뒤에 canvas
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                return PAPER_TYPE_CANVAS;

            // Unknown codes return the English "paper", not the Korean paper label.
            default: return "paper";
        }
    }

    public static final int computeScaledHeight(int did, float width, float height, String dimens, float boundary, String mock) {
        // A negative height falls back to 788. B5 and A4 are rewritten as inch sizes, and "did" is
        // removed from mock before it is parsed as "WxH".
        float scaledHeight = (height<0) ? 788 : height;
        dimens = dimens.equals("B5") ? "6.9x9.8" : dimens.equals("A4") ? "8.3x11.7" : dimens;
        mock = mock.equals("B5") ? "6.9x9.8" : mock.equals("A4") ? "8.3x11.7" : mock.contains("did") ? mock.replaceAll("did", "") : mock;

        String demensSplit[] = dimens.split("x");
        String mockSplit[] = mock.split("x");
        // The area ratio between mock and dimens is square-rooted to give a linear scale for did.
        // Example: with A4 and "8.3x11.7", ratio is 1 and ret is 300 when did is 300. With height
        // -1, factor is boundary*300/(788/11.7), which gives 44 for a boundary of 10.
        float ratio = (Float.parseFloat(mockSplit[0]) * Float.parseFloat(mockSplit[1])) / (Float.parseFloat(demensSplit[0]) * Float.parseFloat(demensSplit[1]));
        float ret = (int)Math.ceil(Math.sqrt(ratio) * did);
        float factor = (boundary * ret) / (scaledHeight/Float.parseFloat(mockSplit[1]));
        return (int)factor;
    }


    public static final int computeScaledWidth(int did, float width, float dpi, String dimens, float boundary, String mock) {
        // This mirrors computeScaledHeight, but uses width (default 1094) and the mock's first
        // dimension.
        float scaledWidth = (width<0) ? 1094 : width;
        dimens = dimens.equals("B5") ? "6.9x9.8" : dimens.equals("A4") ? "8.3x11.7" : dimens;
        mock = mock.equals("B5") ? "6.9x9.8" : mock.equals("A4") ? "8.3x11.7" : mock.contains("did") ? mock.replaceAll("did", "") : mock;

        String demensSplit[] = dimens.split("x");
        String mockSplit[] = mock.split("x");
        float ratio = (Float.parseFloat(mockSplit[0]) * Float.parseFloat(mockSplit[1])) / (Float.parseFloat(demensSplit[0]) * Float.parseFloat(demensSplit[1]));
        float ret = (int)Math.ceil(Math.sqrt(ratio) * did);
        float factor = (boundary * ret) / (scaledWidth/Float.parseFloat(mockSplit[0]));
        return (int)factor;
    }

    public static final int PAPER_SIZE_A1 = 0;
    public static final int PAPER_SIZE_A2 = 1;
    public static final int PAPER_SIZE_A3 = 2;

    public static String getPaperSizeName(int code) {
        switch (code){
            // PAPER_SIZE_A1 falls through to default, so any unlisted code maps to "A1".
            case PAPER_SIZE_A1: ;
            default: return "A1";
            case PAPER_SIZE_A2: return "A2";
            case PAPER_SIZE_A3: return "A3";

        }
    }

    public static String readExifDate(String path) {
        ExifInterface imgExif = null;
        try {
            imgExif = new ExifInterface(path);
        } catch (IOException e) {
            e.printStackTrace();
        }

        String date = "";
        String ret = "";
        if(imgExif != null) {
            date = imgExif.getAttribute("DateTime");
            if(date != null) {
                ret = date;
            }else {
                ret = "";
            }
            // This keeps the date part of the EXIF DateTime ("YYYY:MM:DD ...") and turns its
            // colons into dots. A missing or unreadable tag gives an empty string.
            if(ret.length() > 10) {
                ret = ret.substring(0, 10);
            }
            ret = ret.replace(":", ".");
        }
        return ret;
    }

    public static int getSizeCode(String size) {
        switch (size){
            // "A1" and any unknown string map to 0, and a null size throws.
            case "A1": ;
            default: return 0;
            case "A2": return 1;
            case "A3": return 2;

        }
    }


    public static final String FRAME_TYPE_SIMPLELINE = "심플라인";
    public static final String FRAME_TYPE_DISPLINE = "디아섹";
    public static final String FRAME_TYPE_IPGYE = "입체";
    public static final String FRAME_TYPE_CRISTAL = "크리스탈";
    public static final String FRAME_TYPE_MATTLINE = "매트라인";
    public static final String FRAME_TYPE_DOTBORADER = "점보라인";

    public static final String getFrameTypeLabel(int frameType){
        switch (frameType){
            // Unlisted frame codes are shown as the simple-line label.
            default: return FRAME_TYPE_SIMPLELINE;
            case 11: return FRAME_TYPE_DOTBORADER;
            case 21: return FRAME_TYPE_MATTLINE;
            case 31: return FRAME_TYPE_DISPLINE;
            case 41: return FRAME_TYPE_IPGYE;
            case 51: return FRAME_TYPE_CRISTAL;
        }
    }



    /**
     * Builds the output path in printDir as "velrovia_<documentId>.png".
     */
    public static String velroViaFileName(long documentId) {
        return String.format("%s%s.png", StoragePaths.printDir, "velrovia_" + documentId);
    }

    /**
     * Draws a long-sticker page into a new ARGB_8888 bitmap scaled by scaleRatio, in layers:
     * background skin, "deco_low" icons, image frames, "deco_high" icons, then the cut line on
     * top. Returns null if any exception escapes the outer try, for example when the scaled size
     * truncates to zero and createBitmap throws.
     */
    public static Bitmap renderLongSticker(final Context context, final fenralix.app.longsticker.StickerPage page, final float scaleRatio, boolean other) {
        float width = page.getWidth() * scaleRatio;
        float height = page.getHeight() * scaleRatio;
        Bitmap bmp;
        try {
            bmp = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(bmp);
            String background1 = StoragePaths.skinPath + page.subtitle;
            try {
                FileInputStream fs1 = new FileInputStream(background1);
                BitmapDrawable d = new BitmapDrawable(fs1);
                d.setBounds(0, 0, (int) (width), (int) (height));
                d.draw(cv);
            } catch (FileNotFoundException ignored) {
            }
            // The low decorations run before the frames so that photos cover them. Icons whose id
            // lacks "deco_low" are skipped here and handled by the later passes.
            for (fenralix.app.longsticker.StickerPage.IconImage iconImage : page.iconImages) {
                if (iconImage.id.contains("deco_low") == false)
                    continue;
                try {
                    int left = (int) (iconImage.left * scaleRatio);
                    int top = (int) (iconImage.top * scaleRatio);
                    int right = (int) ((iconImage.left + iconImage.width) * scaleRatio);
                    int bottom = (int) ((iconImage.top + iconImage.height) * scaleRatio);

                    BitmapDrawable d;
                    try {
                        String path = StoragePaths.decoPath + iconImage.fileName;
                        FileInputStream fis = new FileInputStream(path);
                        d = new BitmapDrawable(fis);
                    } catch (FileNotFoundException e3) {
                        Log.d("PJSLOG", "file not found");
                        // A missing decoration file skips only that icon. The rest of the page
                        // still renders.
                        continue;
                    }

                    d.setBounds(left, top, right, bottom);
                    d.draw(cv);
                    // The decoration bitmap is recycled as soon as it has been drawn, to limit
                    // memory across many icons. The drawable must not be reused after this point.
                    if (d.getBitmap() != null)
                        d.getBitmap().recycle();
                } catch (RuntimeException e) {
                    Log.e("Load icon error", iconImage.fileName);
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.e("Load icon error", iconImage.fileName);
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }


            for (int i = 0; i < page.imageFrames.size(); i++) {
                fenralix.app.longsticker.StickerPage.ImageFrame frame = page.imageFrames.get(i);
                float left = 0, top = 0;
                float imgWidth = 0, imgHeight = 0;
                if (frame != null) {
                    left = frame.left * scaleRatio;
                    top = frame.top * scaleRatio;
                    imgWidth = frame.width * scaleRatio;
                    imgHeight = frame.height * scaleRatio;
                }
                Drawable d = null;
                String imagePath = "";
                if (page.items.size() > i) {
                    if (page.items.get(i) != null) {
                        if (page.items.size() > i) imagePath = page.items.get(i).name;
                    }
                    PageImage pageImage = page.items.get(i);
                    if (pageImage != null) {
                        if (frame != null) {
                            Bitmap sourceBitmap;
                            PageImage pi = page.items.get(i);
                            if (pi == null) {
                                continue;
                            }
                            if (pi.flipped == false) {
                                Resources resources = context.getResources();
                                // The image is loaded at the frame's height/width ratio, so it
                                // fills the frame without a separate crop.
                                Bitmap loaded = AppUtils.loadBitmapAspect(imagePath, 1024, pi.type2, 1, imgHeight / imgWidth);
                                sourceBitmap = new BitmapDrawable(resources, loaded).getBitmap();
                            } else {
                                // 변 긴 걸로 사진 크기 조정이 되므로 비율로 대조해야함
                                Bitmap loaded = AppUtils.loadBitmapRotated(imagePath, 1024, pi.type2);
                                // Pixels per page unit, from the loaded width over the span endY -
                                // endX. Example: a 1024-pixel-wide image over a span of 512 units
                                // gives 2.0, so a frame 100 units wide becomes a 200-pixel crop.
                                // If both operands are ints this is integer division, and the
                                // ratio truncates before it is stored as a float.
                                float i1 = loaded.getWidth() / (pi.endY - pi.endX);
                                int rectLeft = (int) ((frame.left - pi.endX) * i1);
                                int top2 = (int) ((frame.top - pi.cropLeft) * i1);
                                int w = (int) (frame.width * i1);
                                int h = (int) (frame.height * i1);
                                // Clamp the crop window inside the loaded bitmap, because
                                // createBitmap throws when the rectangle extends past the source.
                                // If w or h ends up zero or negative the call still throws, and
                                // the outer catch makes the whole render return null.
                                if (rectLeft < 0) rectLeft = 0;
                                if (top2 < 0) top2 = 0;
                                if (rectLeft + w > loaded.getWidth())
                                    w = loaded.getWidth() - rectLeft;
                                if (top2 + h > loaded.getHeight())
                                    h = loaded.getHeight() - top2;
                                sourceBitmap = Bitmap.createBitmap(loaded, rectLeft, top2, w, h);
                            }
                            Paint drawPaint = new Paint();
                            Paint maskPaint = new Paint();
                            drawPaint.setAntiAlias(true);
                            drawPaint.setFilterBitmap(true);
                            drawPaint.setDither(true);
                            drawPaint.setSubpixelText(true);
                            // DST_IN keeps the photo pixels already on the canvas only where the
                            // mask is opaque, and scales them by the mask's alpha. This is why the
                            // photo is drawn before the mask.
                            drawPaint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_IN));

                            maskPaint.setAntiAlias(true);
                            maskPaint.setFilterBitmap(true);
                            maskPaint.setDither(true);
                            maskPaint.setSubpixelText(true);

                            int maskId;
                            // The rotation field chooses the mask shape. Any value outside 1 to 5
                            // falls back to the plain rectangle mask.
                            switch (pageImage.rotation) {
                                case 0:
                                default:
                                    maskId = R.drawable.mask_rect;
                                    break;
                                case 1:
                                    maskId = R.drawable.mask_ellips;
                                    break;
                                case 2:
                                    maskId = R.drawable.mask_star;
                                    break;
                                case 3:
                                    maskId = R.drawable.mask_trangle;
                                    break;
                                case 4:
                                    maskId = R.drawable.mask_rect2;
                                    break;
                                case 5:
                                    maskId = R.drawable.mask_rect3;
                                    break;
                            }

                            BitmapDrawable d2 = (BitmapDrawable) context.getResources().getDrawable(maskId);
                            Bitmap b1 = d2.getBitmap();
                            int wid2 = b1.getWidth();
                            int hei2 = b1.getHeight();
                            Rect Src2 = new Rect(0, 0, wid2, hei2);
                            wid2 = sourceBitmap.getWidth();
                            hei2 = sourceBitmap.getHeight();
                            Rect getRect = new Rect(0, 0, wid2, hei2);
                            Bitmap output = Bitmap.createBitmap(sourceBitmap.getWidth(),
                                    sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(output);
                            // Clears the new bitmap to transparent, so pixels outside the mask
                            // stay empty once DST_IN is applied.
                            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            canvas.drawBitmap(sourceBitmap, 0, 0, null);
                            // The mask is stretched from its own size to the full photo size, so
                            // its shape follows the photo's aspect ratio rather than its own.
                            canvas.drawBitmap(b1, Src2, getRect, drawPaint);
                            d = new BitmapDrawable(output);
                            d.setBounds((int) left, (int) top, (int) (imgWidth + left), (int) (imgHeight + top));
                            d.draw(cv);
                            // Only the cropped or loaded source is recycled. The masked output is
                            // still referenced by the drawable that has just been drawn.
                            sourceBitmap.recycle();
                            continue;
                        }

                    } else {

                        // When the slot holds no image, an empty frame is drawn instead: a grey
                        // rectangle with a white inset. The inset's right and bottom edges are
                        // pulled in by 4 rather than 2, so the grey border shows 2 px on the top
                        // and left and about 4 px on the right and bottom.
                        Paint p1 = new Paint();
                        p1.setColor(Color.parseColor("#dedede"));
                        RectF rectF = new RectF();
                        rectF.set(left, top, left + imgWidth, top + imgHeight);
                        cv.drawRect(rectF, p1);
                        p1.setColor(0xFFFFFFFF);
                        RectF rectF2 = new RectF();
                        rectF2.set(left + 2.0f, top + 2.0f, (left + imgWidth) - 4.0f, (top + imgHeight) - 4.0f);
                        cv.drawRect(rectF2, p1);

                        // When other is true, the empty frame is drawn without the plus icon.
                        if (other == true) {
                            continue;
                        }
                        BitmapDrawable sceneD = (BitmapDrawable) context.getResources().getDrawable(R.drawable.icon_yello_circle_plus);
                        Bitmap sBitmap = sceneD.getBitmap();

                        int wid2 = sBitmap.getWidth();
                        int hei2 = sBitmap.getHeight();
                        Rect Src2 = new Rect(0, 0, wid2, hei2);
                        // The plus icon is drawn into a fixed 30x30 box centred on the frame. This
                        // box is not multiplied by scaleRatio.
                        Rect getRect = new Rect((int) (left + imgWidth / 2.0f - 15.0f), (int) (top + imgHeight / 2.0f - 15.0f), (int) (left + imgWidth / 2.0f + 15.0f), (int) (top + imgHeight / 2.0f + 15.0f));
                        cv.drawBitmap(sBitmap, Src2, getRect, null);
                        continue;
                    }

                } else {
                    Paint p1 = new Paint();
                    p1.setColor(Color.parseColor("#dedede"));
                    RectF rectF = new RectF();
                    rectF.set(left, top, left + imgWidth, top + imgHeight);
                    cv.drawRect(rectF, p1);
                    p1.setColor(0xFFFFFFFF);
                    RectF rectF2 = new RectF();
                    rectF2.set(left + 2.0f, top + 2.0f, (left + imgWidth) - 4.0f, (top + imgHeight) - 4.0f);
                    cv.drawRect(rectF2, p1);

                    if (other == true) {
                        continue;
                    }
                    BitmapDrawable sceneD = (BitmapDrawable) context.getResources().getDrawable(R.drawable.icon_yello_circle_plus);
                    Bitmap sBitmap = sceneD.getBitmap();

                    int wid2 = sBitmap.getWidth();
                    int hei2 = sBitmap.getHeight();
                    Rect Src2 = new Rect(0, 0, wid2, hei2);
                    Rect getRect = new Rect((int) (left + imgWidth / 2.0f - 15.0f), (int) (top + imgHeight / 2.0f - 15.0f), (int) (left + imgWidth / 2.0f + 15.0f), (int) (top + imgHeight / 2.0f + 15.0f));
                    cv.drawBitmap(sBitmap, Src2, getRect, null);
                    continue;
                }
            }

            // draw upper decorations
            for (fenralix.app.longsticker.StickerPage.IconImage iconImage : page.iconImages) {
                if (iconImage.id.contains("deco_high") == false)
                    continue;
                try {
                    int left = (int) (iconImage.left * scaleRatio);
                    int top = (int) (iconImage.top * scaleRatio);
                    int right = (int) ((iconImage.left + iconImage.width) * scaleRatio);
                    int bottom = (int) ((iconImage.top + iconImage.height) * scaleRatio);
                    {
                        BitmapDrawable d;
                        try {
                            String path = StoragePaths.decoPath + iconImage.fileName;
                            FileInputStream fis = new FileInputStream(path);
                            d = new BitmapDrawable(fis);
                        } catch (FileNotFoundException e3) {
                            continue;
                        }
                        d.setBounds(left, top, right, bottom);
                        d.draw(cv);
                        if (d.getBitmap() != null)
                            d.getBitmap().recycle();
                    }


                } catch (RuntimeException e) {
                    Log.e("Load icon error", iconImage.fileName);
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.e("Load icon error", iconImage.fileName);
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }

            // paint cutline
            BitmapDrawable d = (BitmapDrawable) context.getResources().getDrawable(R.drawable.cutline_longsticker);
            Bitmap b1 = d.getBitmap();
            int wid2 = b1.getWidth();
            int hei2 = b1.getHeight();
            Rect Src2 = new Rect(0, 0, wid2, hei2);
            wid2 = bmp.getWidth();
            hei2 = bmp.getHeight();
            Rect getRect = new Rect(0, 0, wid2, hei2);
            cv.drawBitmap(b1, Src2, getRect, null);
            return bmp;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the output path in printDir as "photoframe_<documentId>.png".
     */
    public static String photoFrameFileName(long documentId) {
        return String.format("%s%s.png", StoragePaths.printDir, "photoframe_" + documentId);
    }

    /**
     * Looks up the "editor_page" value from the JSON price entry stored for a calendar baseSize.
     * Sizes not listed fall back to the CalendarDesk86Price entry. If the entry is missing, the
     * default "{}" has no "editor_page" key, getString throws, and the method returns an empty
     * string.
     */
    public static String getEditorPage(Context context, int baseSize) {
        String result = "";
        SharedPreferences prefs = context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
        JSONObject json;
        try {
            switch (baseSize) {
                case 30:
                    json = new JSONObject(prefs.getString("CalendarWall1116Price", "{}"));
                    break;
                case 31:
                    json = new JSONObject(prefs.getString("CalendarWall1522Price", "{}"));
                    break;
                case 32:
                    json = new JSONObject(prefs.getString("CalendarSchedule118SPrice", "{}"));
                    break;
                case 33:
                    json = new JSONObject(prefs.getString("CalendarMiniPrice", "{}"));
                    break;
                case 34:
                    json = new JSONObject(prefs.getString("CalendarWall20282Price", "{}"));
                    break;
                case 25:
                    json = new JSONObject(prefs.getString("CalendarDesk68Price", "{}"));
                    break;
                case 26:
                    json = new JSONObject(prefs.getString("CalendarDesk84Price", "{}"));
                    break;
                case 21:
                    json = new JSONObject(prefs.getString("CalendarDesk86Price", "{}"));
                    break;
                case 22:
                    json = new JSONObject(prefs.getString("CalendarDesk118DPrice", "{}"));
                    break;
                case 27:
                    json = new JSONObject(prefs.getString("CalendarWoodDesk86Price", "{}"));
                    break;
                case 28:
                    json = new JSONObject(prefs.getString("CalendarWoodDesk84Price", "{}"));
                    break;
                case 29:
                    json = new JSONObject(prefs.getString("CalendarWoodWall1116Price", "{}"));
                    break;
                case 24:
                    json = new JSONObject(prefs.getString("CalendarWall1510Price", "{}"));
                    break;
                case 23:
                    json = new JSONObject(prefs.getString("CalendarWall118WPrice", "{}"));
                    break;
                default:
                    json = new JSONObject(prefs.getString("CalendarDesk86Price", "{}"));
                    break;
            }
            result = json.getString("editor_page");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }


        return result;
    }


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
					canvas.rotate((180 * iconFrame.scale) / (float)Math.PI);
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

				if ((page.images.get(i) != null)
						&& (page.images.size() > i)) {
					path = page.images.get(i).name;

				}

				PageImage imageType = page.images.get(i);

				Bitmap iconBmp = null;

				if (pageFrame != null) {

					final PageImage img = page.images.get(i);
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
						tempCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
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
					canvas.rotate((180 * iconFrame.scale) / (float)Math.PI);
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
				canvas.rotate((180 * textFrame.angle) / (float)Math.PI);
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


    public static Bitmap renderSticker(Context applicationContext, StickerPage spage, float scaleRatio, String bkName, String packageType) {
        Canvas mCanvas;
        Bitmap resultBitmap;
        int canvasWidth;
        int canvasHeight;

        canvasWidth = (int)(spage.getPageWidth()*scaleRatio);
        canvasHeight = (int)(spage.getPageHeight()*scaleRatio);

        try {
            resultBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(resultBitmap);
            Drawable bgDrawable=null;

            try{
                FileInputStream fs1 = new FileInputStream(StoragePaths.magnetBackgroundPath + bkName);
                bgDrawable = new BitmapDrawable(fs1);
            }catch(FileNotFoundException e)
            {
                // bgDrawable stays null; drawing it below fails and null is returned
            }

            bgDrawable.setBounds(0, 0, canvasWidth, canvasHeight);
            bgDrawable.draw(mCanvas);

            int photoIndex = -1;

            for (PageElement element : spage.elements) {
                String customerIDPhoto;
                switch (element.kind){
                    case 1:  // 사진테두리
                    {
                        StickerPage.ImageFrame frame = (StickerPage.ImageFrame) element;
                        photoIndex++;

                        try {
                            float posX = frame.posX * scaleRatio;
                            float posY = frame.posY * scaleRatio;
                            float width = frame.frameWidth * scaleRatio;
                            float height = frame.frameHeight * scaleRatio;

                            customerIDPhoto = "";
                            // get() runs before the size check, so an index past the end throws
                            // IndexOutOfBoundsException; the outer catch logs it and the frame is
                            // skipped, not drawn.
                            if(spage.images.get(photoIndex) != null && spage.images.size() > photoIndex)
                            {
                                customerIDPhoto = spage.images.get(photoIndex).name;
                            }

                            PageImage img = spage.images.get(photoIndex);
                            if(img != null)
                            {
                                Bitmap source;

                                if(img.flipped == false) {
                                    float aspectRatio = height/ width;

                                    Resources res = applicationContext.getResources();
                                    Bitmap loadedBitmap = AppUtils.loadBitmapAspect(customerIDPhoto, 1024, img.type2, 1.0f, aspectRatio);
                                    BitmapDrawable drawable = new BitmapDrawable(res, loadedBitmap);
                                    source = drawable.getBitmap();
                                }
                                else
                                {
                                    try
                                    {
                                        Bitmap loadedBitmap = AppUtils.loadBitmapRotated(customerIDPhoto, 1024, img.type2);
                                        // Integer division is avoided only if endY and endX are
                                        // floats; the divisor is their difference, so equal values
                                        // give an infinite or NaN scale and createBitmap below
                                        // throws.
                                        float scaleX = loadedBitmap.getWidth()/(img.endY - img.endX);
                                        // Offsets are in page units shifted by the image's own
                                        // stored origin, then scaled to loaded-bitmap pixels; e.g.
                                        // posX 50, endX 10, scaleX 2 gives x1 = 80.
                                        int x1 = (int)((frame.posX - img.endX)*scaleX);
                                        int y1 = (int)((frame.posY - img.cropLeft)*scaleX);
                                        int x2 = (int)((frame.frameWidth)*scaleX);
                                        int y2 = (int)((frame.frameHeight)*scaleX);

                                        // Clamping keeps the crop origin inside the bitmap;
                                        // createBitmap throws IllegalArgumentException for a
                                        // negative x or y.
                                        if(x1 < 0)
                                            x1 = 0;

                                        if(y1 < 0)
                                            y1 = 0;

                                        // Shrinks the crop so x1 + x2 ends at the bitmap edge; if
                                        // x1 is already past the width, x2 goes to zero or below
                                        // and createBitmap throws, landing in the catch below.
                                        if(x1+x2 > loadedBitmap.getWidth())
                                            x2 = loadedBitmap.getWidth() - x1;

                                        if(y1+y2 > loadedBitmap.getHeight())
                                            y2 = loadedBitmap.getHeight() - y1;
                                            source = Bitmap.createBitmap(loadedBitmap, x1, y1, x2, y2);
                                    }
                                    catch(Exception e)
                                    {
                                        e.printStackTrace();
                                        // This break leaves the inner switch on kind, so a failed
                                        // crop skips masking and drawing for this frame only; the
                                        // loop goes on with the next element.
                                        break;
                                    }
                                }

                                Paint maskPaint = new Paint();
                                Paint imagePaint = new Paint();

                                maskPaint.setAntiAlias(true);
                                maskPaint.setFilterBitmap(true);
                                maskPaint.setDither(true);
                                maskPaint.setSubpixelText(true);
                                // DST_IN keeps the already drawn photo only where the mask is
                                // opaque, so the mask must be drawn after the photo on the same
                                // canvas.
                                maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

                                imagePaint.setAntiAlias(true);
                                imagePaint.setFilterBitmap(true);
                                imagePaint.setDither(true);
                                imagePaint.setSubpixelText(true);

                                Bitmap mask;

                                // rotation picks the mask shape here, not an angle; any value
                                // other than 1 to 5 falls to the plain rectangle.
                                switch(img.rotation)
                                {
                                    case 0:
                                    default:
                                        mask = ((BitmapDrawable)applicationContext.getResources().getDrawable(R.drawable.mask_rect)).getBitmap();
                                        break;
                                    case 1:
                                        mask = ((BitmapDrawable)applicationContext.getResources().getDrawable(R.drawable.mask_ellips)).getBitmap();
                                        break;
                                    case 2:
                                        mask = ((BitmapDrawable)applicationContext.getResources().getDrawable(R.drawable.mask_star)).getBitmap();
                                        break;
                                    case 3:
                                        mask = ((BitmapDrawable)applicationContext.getResources().getDrawable(R.drawable.mask_trangle)).getBitmap();
                                        break;
                                    case 4:
                                        mask = ((BitmapDrawable)applicationContext.getResources().getDrawable(R.drawable.mask_rect2)).getBitmap();
                                        break;
                                    case 5:
                                        mask = ((BitmapDrawable)applicationContext.getResources().getDrawable(R.drawable.mask_rect3)).getBitmap();
                                        break;
                                }

                                int testWidth1 = mask.getWidth();
                                int testHeight1 = mask.getHeight();
                                // The whole mask is stretched onto the whole source bitmap, so the
                                // mask's own size does not matter, only its alpha pattern.
                                Rect src = new Rect(0, 0, testWidth1, testHeight1);
                                testWidth1 = source.getWidth();
                                testHeight1 = source.getHeight();
                                Rect dst = new Rect(0, 0, testWidth1, testHeight1);

                                Bitmap resultBitmap1 = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
                                Canvas srcCanvas = new Canvas(resultBitmap1);

                                // Clearing first makes the pixels the mask removes fully
                                // transparent, so only the masked photo is later drawn onto the
                                // page.
                                srcCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                                srcCanvas.drawBitmap(source, 0, 0, null);
                                srcCanvas.drawBitmap(mask, src, dst, maskPaint);

                                Drawable resultDrawable = new BitmapDrawable(resultBitmap1);

                                resultDrawable.setBounds((int) posX, (int) posY, (int) (posX + width), (int) (posY + height));
                                resultDrawable.draw(mCanvas);

                                // Only source is recycled; resultBitmap1 and the mask stay alive,
                                // and the mask comes from shared resources so recycling it would
                                // break later loads.
                                source.recycle();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                    case 3:  // 텍스트
                    {
                        fenralix.app.sticker.StickerPage.TextFrame frame = (fenralix.app.sticker.StickerPage.TextFrame) element;

                        // Empty text is skipped entirely; frame.text must not be null or equals()
                        // throws and the whole render returns null.
                        if(frame.text.equals(""))
                            break;

                        // Text is rasterised at 4 times size then scaled down by the same factor,
                        // which gives smoother glyphs than drawing at final size.
                        float textScale = 4.0f;
                        // This overwrites frame.text with the wrapped text, so the page model is
                        // changed by rendering and a second render wraps already wrapped text.
                        frame.text = wrapText(applicationContext, frame.text, frame.fontFamily, Color.rgb(frame.red, frame.green, frame.blue), frame.fontSize, frame.frameWidth, frame.align);
                        Bitmap textBitmap = createScaledTextBitmap(applicationContext, frame.text, frame.fontFamily, Color.rgb(frame.red, frame.green, frame.blue), frame.fontSize, frame.frameWidth, frame.align, textScale);

                        Bitmap bitmap;
                        // Target size converts the oversized text bitmap back to page units then
                        // to output pixels; e.g. a 400x200 bitmap, scale 4 and ratio 2 gives
                        // 200x100.
                        bitmap = AppUtils.scaleBitmap(applicationContext, (int)((textBitmap.getWidth()/textScale)*scaleRatio), (int)((textBitmap.getHeight()/textScale)*scaleRatio), textBitmap, 0);
                        // frameHeight is set to the rendered text height, so the condition on line
                        // 206 can no longer be true and the middle and bottom offsets below come
                        // out as zero.
                        frame.frameHeight = bitmap.getHeight()/scaleRatio;

                        Drawable drawable = new BitmapDrawable(bitmap);

                        if(frame.frameHeight*scaleRatio < bitmap.getHeight())
                        {
                            frame.frameHeight = bitmap.getHeight()/scaleRatio;
                        }

                        if(frame.verticalAlign.equals("middle"))
                        {
                            // Like frameHeight, posY is written back into the page model, so
                            // repeated renders of the same page shift the text again.
                            float tempY = frame.posY;
                            tempY = tempY + (frame.frameHeight - bitmap.getHeight()/scaleRatio)/2;
                            frame.posY = tempY;
                        }

                        else if(frame.verticalAlign.equals("bottom"))
                        {
                            float tempY = frame.posY;
                            tempY = tempY + (frame.frameHeight - bitmap.getHeight()/scaleRatio);
                            frame.posY = tempY;
                        }

                        mCanvas.save();

                        // Half-extents of the frame in output pixels; left/right and bottom/top
                        // are then rebuilt from the centre, so top is the larger y despite its
                        // name.
                        float drawWidth = frame.frameWidth*scaleRatio/2;
                        float drawHeight = frame.frameHeight*scaleRatio/2;
                        float cx = frame.frameWidth*scaleRatio/2+frame.posX*scaleRatio;
                        float cy = frame.frameHeight*scaleRatio/2+frame.posY*scaleRatio;
                        float right = (cx + drawWidth);
                        float left = (cx - drawWidth);
                        float top = (cy + drawHeight);
                        float bottom = (cy - drawHeight);
                        float centerX = (right + left)/2;
                        float centerY = (top + bottom)/2;

                        // Translating to the centre, rotating, then translating back rotates the
                        // frame about its own centre rather than the canvas origin.
                        mCanvas.translate(centerX, centerY);
                        // angle is in radians and Canvas.rotate takes degrees, so it is multiplied
                        // by 180 over pi.
                        mCanvas.rotate(frame.angle*180/3.1415927f);
                        mCanvas.translate(-centerX, -centerY);

                        drawable.setBounds((int)left, (int)bottom, (int)right, (int)top);
                        drawable.draw(mCanvas);

                        // restore undoes this frame's rotation so later elements and the overlay
                        // are drawn unrotated.
                        mCanvas.restore();
                    }
                    break;

                    case 2: // 장식
                    {
                        try {
                            IconFrame frame = (IconFrame) element;
                            BitmapDrawable drawable;
                            try {
                                // The stream is never closed here; a missing file is caught below
                                // and only skips this icon.
                                Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(StoragePaths.magnetIconPath+frame.filename));

                                // title doubles as a list of transform flags; it is matched by
                                // substring, so "flipx" and "rotate180" may both be present.
                                if(frame.title != null) {
                                    if(!frame.title.equals("")) {
                                        bitmap = flipBitmap(bitmap, frame.title.contains("flipx"), frame.title.contains("rotate180"));
                                    }
                                }

                                drawable = new BitmapDrawable(bitmap);
                            }catch(FileNotFoundException e) {
                                Log.d("PJSLOG", "file not found");

                                // break leaves the kind switch, skipping this icon without the
                                // save/restore pair, so the canvas state stays balanced.
                                break;
                            }
                            mCanvas.save();

                            float drawWidth = frame.frameWidth*scaleRatio/2;
                            float drawHeight = frame.frameHeight*scaleRatio/2;
                            float cx = frame.frameWidth*scaleRatio/2+frame.posX*scaleRatio;
                            float cy = frame.frameHeight*scaleRatio/2+frame.posY*scaleRatio;
                            float right = (cx + drawWidth);
                            float left = (cx - drawWidth);
                            float top = (cy + drawHeight);
                            float bottom = (cy - drawHeight);
                            float centerX = (right + left)/2;
                            float centerY = (top + bottom)/2;

                            mCanvas.translate(centerX, centerY);
                            // For icons the rotation is read from the scale field, again in
                            // radians converted to degrees.
                            mCanvas.rotate(frame.scale*180/3.1415927f);
                            mCanvas.translate(-centerX, -centerY);

                            drawable.setBounds((int)left, (int)bottom, (int)right, (int)top);
                            drawable.draw(mCanvas);

                            mCanvas.restore();

                            // The icon bitmap is decoded per element and not shared, so it can be
                            // recycled once drawn.
                            if(drawable.getBitmap() != null)
                                drawable.getBitmap().recycle();

                        }catch(RuntimeException e) {

                            e.printStackTrace();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        catch (OutOfMemoryError ex) {
                            ex.printStackTrace();
                        }
                    }
                    break;
                }
            }

            // packageType must look like "3x5"; with no "x" no overlay is drawn. Each side is
            // times ten, so "3.5x5" names basket_35x50_magnet_form.png.
            String [] splitStr = packageType.split("x");
            if(splitStr.length > 1)
            {
                // A missing overlay file or non-numeric size throws here and the outer catch
                // returns null for the whole sticker.
                FileInputStream fs = new FileInputStream(StoragePaths.magnetDownloadPath + String.format("basket_%dx%d_magnet_form.png", (int) (Float.parseFloat(splitStr[0]) * 10), (int) (Float.parseFloat(splitStr[1]) * 10)));
                BitmapDrawable drawable = new BitmapDrawable(fs);

                drawable.setBounds(0, 0, canvasWidth, canvasHeight);
                drawable.draw(mCanvas);

                if (drawable.getBitmap() != null)
                    drawable.getBitmap().recycle();
            }

        }catch (Exception e)
        {
            e.printStackTrace();
            // Any failure, including a missing background leaving bgDrawable null, discards the
            // partly drawn bitmap and returns null.
            return null;
        }

        return resultBitmap;
    }

    public static String getItemTitle(int viewIndex) {
        // viewIndex must be 21 or more; view 21 maps to skinNames[0], and a smaller index throws
        // ArrayIndexOutOfBoundsException.
        return StoragePaths.skinNames[viewIndex-21];
    }

    public static int getPackDiscountPrice(Context context, String packType, String choosedPackSize) {
        int discountPrice = 0;
        SharedPreferences shared;
        int sharedMode = Context.MODE_PRIVATE;
        shared = context.getSharedPreferences("fenralix_photo", sharedMode);

        try {
            JSONObject object = null;
            // Type and size are joined with "^" so one string switch covers every pair; unknown
            // pairs fall back to the tin 3x5 price.
            switch (packType + "^" + choosedPackSize) {
                case "S^3x5":
                    object = new JSONObject(shared.getString("SoftPack35Price", "{}"));
                    break;
                case "S^5x5":
                    object = new JSONObject(shared.getString("SoftPack55Price", "{}"));
                    break;
                case "H^3x5":
                    object = new JSONObject(shared.getString("TinPack35Price", "{}"));
                    break;
                case "H^5x5":
                    object = new JSONObject(shared.getString("TinPack55Price", "{}"));
                    break;
                default:
                    object = new JSONObject(shared.getString("TinPack35Price", "{}"));
                    break;
            }
            // Missing keys or a non-numeric value are caught and the price stays 0.
            discountPrice = Integer.parseInt(object.getString("discount_price"));
        }catch (JSONException je)
        {
            je.printStackTrace();
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        return discountPrice;
    }

    public static int getCalendarPrice(Context context, int viewIndex, int validateFlag) {
        SharedPreferences shared;
        int sharedMode = Context.MODE_PRIVATE;
        int result = 0;
        shared = context.getSharedPreferences("fenralix_photo", sharedMode);
        int gp = 0, mp = 0, wood = 0;
        int discountPrice = 0;
        JSONObject object;
        try {
            // Views 27 to 29 add a wood surcharge; a missing "wood" key throws and the method
            // returns 0 at once.
            switch(viewIndex)
            {
                case 21:
                    object = new JSONObject(shared.getString("CalendarDesk86Price", "{}"));
                    break;
                case 22:
                    object = new JSONObject(shared.getString("CalendarDesk118DPrice", "{}"));
                    break;
                case 23:
                    object = new JSONObject(shared.getString("CalendarWall118WPrice", "{}"));
                    break;
                case 24:
                    object = new JSONObject(shared.getString("CalendarWall1510Price", "{}"));
                    break;
                case 25:
                    object = new JSONObject(shared.getString("CalendarDesk68Price", "{}"));
                    break;
                case 26:
                    object = new JSONObject(shared.getString("CalendarDesk84Price", "{}"));
                    break;
                case 27:
                    object = new JSONObject(shared.getString("CalendarWoodDesk86Price", "{}"));
                    wood = Integer.parseInt(object.getString("wood"));
                    break;
                case 28:
                    object = new JSONObject(shared.getString("CalendarWoodDesk84Price", "{}"));
                    wood = Integer.parseInt(object.getString("wood"));
                    break;
                case 29:
                    object = new JSONObject(shared.getString("CalendarWoodWall1116Price", "{}"));
                    wood = Integer.parseInt(object.getString("wood"));
                    break;
                case 30:
                    object = new JSONObject(shared.getString("CalendarWall1116Price", "{}"));
                    break;
                case 31:
                    object = new JSONObject(shared.getString("CalendarWall1522Price", "{}"));
                    break;
                case 32:
                    object = new JSONObject(shared.getString("CalendarSchedule118SPrice", "{}"));
                    break;
                case 33:
                    object = new JSONObject(shared.getString("CalendarMiniPrice", "{}"));
                    break;
                case 34:
                    object = new JSONObject(shared.getString("CalendarWall20282Price", "{}"));
                    break;
                default:
                    object = new JSONObject(shared.getString("CalendarDesk86Price", "{}"));
                    break;
            }
            // Only one of gp and mp is read, chosen by validateFlag; the other stays 0 in the sum.
            if(validateFlag == 1)
                gp = Integer.parseInt(object.getString("gp"));
            else
                mp = Integer.parseInt(object.getString("mp"));

            discountPrice = Integer.parseInt(object.getString("discount_price"));

        }catch (JSONException je)
        {
            je.printStackTrace();
            return result;
        }catch (Exception e)
        {
            e.printStackTrace();
            return result;
        }
        // Total is discount price plus wood, gp and mp; e.g. 15000 + 3000 + 0 + 500 gives 18500.
        result = discountPrice + wood + gp + mp;

        return result;
    }

    /**
     * Type codes match the calendar view indexes used by getCalendarPrice; unknown codes give an
     * empty name.
     */
    public static String getProductName(int type) {
        if(type == 21) return "탁상 스탠다드";
        if(type == 22) return "탁상 라지";
        if(type == 25) return "탁상 슬림";
        if(type == 26) return "탁상 와이드";

        if(type == 30) return "벽걸이 스탠다드";
        if(type == 31) return "벽걸이 라지";
        if(type == 34) return "벽걸이 라지 플러스";

        if(type == 23) return "2단 벽걸이 스탠다드";
        if(type == 24) return "2단 벽걸이 라지";

        if(type == 27) return "우드 탁상 스탠다드";
        if(type == 28) return "우드 탁상 와이드";
        if(type == 29) return "우드 벽걸이 스탠다드";

        if(type == 33) return "미니";
        return "";
    }

    public static String getMaskPath(long skinID) {
        String skinName;
        // Builds the skin path as skinPath + "mask_" + id + ".png"; skinPath must end with a
        // separator.
        skinName = String.format("%s%s.png", StoragePaths.skinPath, "mask_" + skinID);

        return skinName;
    }

    public static String getCydavoPath(long skinID) {
        String skinName;
        skinName = String.format("%s%s.png", StoragePaths.skinPath, "cydavo_" + skinID);

        return skinName;
    }

    public static int getPrintPrice(Context context, int viewIndex) {
        SharedPreferences shared;
        int sharedMode = Context.MODE_PRIVATE;
        int result = 0;
        shared = context.getSharedPreferences("fenralix_photo", sharedMode);

        JSONObject object;
        try {
            switch (viewIndex) {
                // Views 0 and 1 both use the 3x5 price, as does any unknown index.
                case 0:
                    object = new JSONObject(shared.getString("print3_5Price", "{}"));
                    break;
                case 1:
                    object = new JSONObject(shared.getString("print3_5Price", "{}"));
                    break;
                case 2:
                    object = new JSONObject(shared.getString("printD_4Price", "{}"));
                    break;
                case 3:
                    object = new JSONObject(shared.getString("print4_6Price", "{}"));
                    break;
                case 4:
                    object = new JSONObject(shared.getString("print5_7Price", "{}"));
                    break;
                case 5:
                    object = new JSONObject(shared.getString("print6_8Price", "{}"));
                    break;
                case 6:
                    object = new JSONObject(shared.getString("print8_10Price", "{}"));
                    break;
                case 7:
                    object = new JSONObject(shared.getString("print10_14Price", "{}"));
                    break;
                case 8:
                    object = new JSONObject(shared.getString("print11_14Price", "{}"));
                    break;
                case 9:
                    object = new JSONObject(shared.getString("print12_17Price", "{}"));
                    break;
                case 10:
                    object = new JSONObject(shared.getString("printA_4Price", "{}"));
                    break;
                default:
                    object = new JSONObject(shared.getString("print3_5Price", "{}"));
                    break;
            }
            result = Integer.parseInt(object.getString("discount_price"));
        }catch (JSONException je)
        {
            je.printStackTrace();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        // A zero price, from a missing or unparsable preference or a stored 0, is replaced by a
        // fixed fallback for that view.
        if (result == 0) {
            switch (viewIndex) {
                case 7:
                case 8:
                    result = 1990;
                    break;
                case 2:
                    result = 127;
                    break;
                case 3:
                    result = 93;
                    break;
                case 4:
                    result = 246;
                    break;
                case 5:
                    result = 490;
                    break;
                case 6:
                    result = 999;
                    break;
                case 9:
                    result = 3190;
                    break;
                case 10:
                    result = 980;
                    break;
                default:
                    result = 68;
                    break;
            }
        }
        return result;
    }

    public static String getCanvasFramePath(long skinID) {
        String skinName;
        skinName = String.format("%s%s.png", StoragePaths.skinPath, "canvasframe_" + skinID);

        return skinName;
    }


/**
 * 페이지 렌더링, 사이즈 코드/문자열 변환, 파일 경로 생성 등을 담당하는 유틸 클래스.
 */

    //////////////////////////////////////
    //  Text helpers
    //////////////////////////////////////

    /** 날짜 → "yyyy. MM. dd" 형식 문자열 */
    public static String formatDate(Date date) {
        // getMonth() is zero-based, so values 0 to 8 (first nine months) get a leading zero. For
        // example, getMonth() 2 gives "03".
        String month = (date.getMonth() < 9 ? "0" : "") + (date.getMonth() + 1);
        String day = (date.getDate() < 10 ? "0" : "") + date.getDate();
        // getYear() counts from 1900. The two ints add before the string concatenation, so the
        // result is a four-digit year and not "1900" followed by the raw value.
        return date.getYear() + 1900 + ". " + month + ". " + day;
    }

    /** HTML 엔티티(&#x..; / &amp; 등)를 일반 문자로 변환 */
    public static String decodeHtmlEntities(String text) {
        // A null text throws here. An empty string is returned unchanged. The order matters:
        // "&#x26;" is first turned into "&amp;", and the later "&amp;" replacements turn it into
        // "&". Numeric entities match case-insensitively through (?i). Named entities match only
        // in lower case.
        return !text.equals("")
                ? text.replaceAll("(?i)&#xB7;", "\u00b7").replaceAll("(?i)&#x3E;", ">").replaceAll("(?i)&#x3D;", "=")
                .replaceAll("(?i)&#x3C;", "<").replaceAll("(?i)&#x2F;", "/").replaceAll("(?i)&#x2D;", "-")
                .replaceAll("(?i)&#x29;", ")").replaceAll("(?i)&#x28;", "(").replaceAll("(?i)&#x27;", "'")
                .replaceAll("(?i)&#x25;", "%").replaceAll("(?i)&#x24;", "$").replaceAll("(?i)&#x22;", "\"")
                .replaceAll("(?i)&#x21;", "!").replaceAll("(?i)&#x20;", " ").replaceAll("(?i)&#x26;", "&amp;")
                .replaceAll("(?i)&#x23;", "#").replace("&amp;", "&").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">").replace("&middot;", "\u00b7") : text;
    }

    //////////////////////////////////////
    //  Paper label mapping
    //////////////////////////////////////

    /** 용지 코드 → 사이즈 문자열 */
    public static String getPaperSizeLabel(int paperId) {
        // Any id outside 0 to 10, including negatives, falls to the default label.
        switch (paperId) {
            case 0:
                return "3x4";

            case 1:
                return "3x5";

            case 2:
                return "D4";

            case 3:
                return "4x6";

            case 4:
                return "5x7";

            case 5:
                return "6x8";

            case 6:
                return "8x10";

            case 7:
                return "10x14";

            case 8:
                return "11x14";

            case 9:
                return "12x17";

            case 10:
                return "A4";

            default:
                return "3.5x5";
        }
    }

    /** 용지 코드 → 사이즈와 최소 해상도 안내 문자열 */
    public static String getPaperSizeDescription(int paperId) {
        // Case ids match getPaperSizeLabel one for one, and the text starts with the same label.
        // Keep both switches in step when adding a paper size.
        switch (paperId) {
            case 0:
                return "3x4 \ucd5c\uc18c \ud574\uc0c1\ub3c4 525x600)";

            case 1:
                return "3x5 \ucd5c\uc18c \ud574\uc0c1\ub3c4 525x750)";

            case 2:
                return "D4 \ucd5c\uc18c \ud574\uc0c1\ub3c4 600x900)";

            case 3:
                return "4x6 \ucd5c\uc18c \ud574\uc0c1\ub3c4 600x900)";

            case 4:
                return "5x7 \ucd5c\uc18c \ud574\uc0c1\ub3c4 750x1050)";

            case 5:
                return "6x8 \ucd5c\uc18c \ud574\uc0c1\ub3c4 900x1200)";

            case 6:
                return "8x10 \ucd5c\uc18c \ud574\uc0c1\ub3c4 1200x1500)";

            case 7:
                return "10x14 \ucd5c\uc18c \ud574\uc0c1\ub3c4 1500x2100)";

            case 8:
                return "11x14 \ucd5c\uc18c \ud574\uc0c1\ub3c4 1650x2100)";

            case 9:
                return "12x17 \ucd5c\uc18c \ud574\uc0c1\ub3c4 1800x2550)";

            case 10:
                return "A4 \ucd5c\uc18c \ud574\uc0c1\ub3c4 1275x1650)";

            default:
                return "3.5x5 \ucd5c\uc18c \ud574\uc0c1\ub3c4 350x500)";
        }
    }

    /** 페이지 사이즈 코드 → 문자열 */
    public static String getSizeLabel(int size) {
        // This is the inverse of getSizeCode2. Code 9 has no label, so 9, 0 and any other unknown
        // code fall to "5x5".
        switch (size) {
            case 1:
                return "8x8";

            case 2:
                return "5x7";

            case 3:
                return "7x5";

            case 4:
                return "8x10";

            case 5:
                return "10x8";

            case 6:
                return "11x16";

            case 7:
                return "16x11";

            case 8:
                return "16x23";

            case 10:
                return "23x16";

            case 11:
                return "23x33";

            case 12:
                return "33x23";

            default:
                return "5x5";
        }
    }

    /** 문자열 사이즈 → 코드 값 */
    public static int getSizeCode2(String sizeStr) {
        // A null sizeStr throws, because a string switch calls hashCode. Unknown strings,
        // including "5x5", map to 0. So "5x5" round-trips to 0, not back to its original code.
        switch (sizeStr) {
            case "8x8":
                return 1;

            case "5x7":
                return 2;

            case "7x5":
                return 3;

            case "8x10":
                return 4;

            case "10x8":
                return 5;

            case "11x16":
                return 6;

            case "16x11":
                return 7;

            case "16x23":
                return 8;

            case "23x16":
                return 10;

            case "23x33":
                return 11;

            case "33x23":
                return 12;

            default:
                return 0;
        }
    }

    //////////////////////////////////////
    //  File name helpers
    //////////////////////////////////////

    /** 출력물 이미지 파일 경로 */
    public static String getPrintProductFileName(long id) {
        // The name is appended directly to skinPath with no separator added. For example, id 42
        // gives skinPath + "printproduct_42.png".
        return String.format("%s%s.png", StoragePaths.skinPath,
                "printproduct_" + id);
    }

    /** 액자 이미지 파일 경로 */
    public static String getMetalFrameFileName(long id) {
        // This uses the same skinPath + prefix + id + ".png" scheme as getPrintProductFileName,
        // with the "metalframe_" prefix.
        return String.format("%s%s.png", StoragePaths.skinPath,
                "metalframe_" + id);
    }

    /** 머그컵 이미지 파일 경로 */
    public static String getEldeRenFileName(long id) {
        // This uses the same skinPath + prefix + id + ".png" scheme, with the "elderen_" prefix.
        return String.format("%s%s.png", StoragePaths.skinPath,
                "elderen_" + id);
    }

    //////////////////////////////////////
    //  Renderer
    //////////////////////////////////////

    /**
     * 문서 1페이지를 Bitmap으로 렌더링
     *
     * 렌더 구성 순서:
     * 1. page size 계산
     * 2. 배경 이미지
     * 3. 사진 아래 장식 (icon id에 deco_low 포함)
     * 4. 프레임 내부 사진
     * 5. 사진 위 장식 (icon id에 deco_high 포함)
     * 6. cutline 테두리(cutline_poster)
     *
     * 처리 중 예외가 발생하면 null을 반환함.
     */

    public static Bitmap renderProduct(
            Context context,
            OutputBookPage op,
            float scale
    ) {
        // 이미지 사이즈(px) 계산
        float imageSizeW = (op.getMainWidth() * scale);
        float imageSizeH = (op.getMainHeight() * scale);
        // Casting truncates the fraction. For example, a width of 1001 at scale 0.5 gives 500.5,
        // then 500 px. Every later bound is truncated the same way, so all layers share one grid.
        int pixW = (int) imageSizeW;
        int pixH = (int) imageSizeH;

        //-------------------------------------------------------------------
        // 1. Draw background
        //-------------------------------------------------------------------
        Bitmap rs;
        Canvas canvas;
        Drawable bgDrawable;
        try {
            // A zero or negative size makes createBitmap throw. The outer catch then returns null.
            rs =
                    Bitmap.createBitmap(pixW, pixH, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(rs);

            String bgFileName = op.getBackgroundName();
            bgDrawable = null;

            try {
                bgDrawable =
                        new BitmapDrawable(
                                new FileInputStream(StoragePaths.designIdBackgroundPath
                                        + bgFileName)
                        );
            } catch (FileNotFoundException e) {
                // ignore: the page is drawn without its background
            }

            // The background is stretched to the full page, ignoring its own aspect ratio.
            if (bgDrawable != null) {
                bgDrawable.setBounds(0, 0, pixW, pixH);
                bgDrawable.draw(canvas);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        //-------------------------------------------------------------------
        // 2. Draw decorations (low)
        //-------------------------------------------------------------------
        try {
            // Low decorations are drawn before the photos, so any photo overlapping them hides
            // them.
            for (OutputBookPage.IconItem icon : op.savedIcons) {
                // Matching is by substring, so any iconId containing "deco_low" counts.
                boolean isLow = icon.iconId.contains("deco_low");

                if (!isLow)
                    continue;

                try {
                    int left = (int) (icon.left * scale);
                    int top = (int) (icon.top * scale);
                    int right = (int) ((icon.left + icon.width) * scale);
                    int bottom = (int) ((icon.top + icon.height) * scale);

                    BitmapDrawable iconDr = null;
                    try {
                        iconDr =
                                new BitmapDrawable(
                                        new FileInputStream(StoragePaths.designIdDecoPath + icon.fileName)
                                );
                    } catch (FileNotFoundException e) {
                        Log.d("PJSLOG", "file not found");
                        // A missing decoration file skips only that icon, and the page still
                        // renders.
                        continue;
                    }

                    iconDr.setBounds(left, top, right, bottom);
                    iconDr.draw(canvas);
                    // The decoded bitmap is already composited into canvas, so it can be freed
                    // right away. This keeps memory flat across many icons.
                    if (iconDr.getBitmap() != null)
                        iconDr.getBitmap().recycle();

                } catch (RuntimeException e) {
                    Log.e("Load icon error", icon.fileName);
                    e.printStackTrace();

                } catch (Exception e) {
                    Log.e("Load icon error", icon.fileName);
                    e.printStackTrace();

                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        //-------------------------------------------------------------------
        // 3. Draw main photos
        //-------------------------------------------------------------------
        try {
            // frames and pageImages are paired by index. Frame i shows pageImages entry i.
            for (int i = 0; i < op.frames.size(); i++) {
                // Every frame is cast to PhotoFrame. Any other frame type throws
                // ClassCastException, and the whole render returns null.
                OutputBookPage.FrameItem rect = op.frames.get(i);

                float imgLeft = 0, imgTop = 0, imgWidth = 0, imgHeight = 0;
                if (rect != null) {

                    imgLeft = rect.left * scale;
                    imgTop = rect.top * scale;
                    imgWidth = rect.width * scale;
                    imgHeight = rect.height * scale;
                }
                String fn = "";
                if (op.itemList.get(i) != null && op.itemList.size() > i) {
                    fn = op.itemList.get(i).name;
                }

                if (rect != null && op.itemList.get(i) != null) {
                    Bitmap bitmap = null;
                    PageImage pi = op.itemList.get(i);

                    // Unflipped images are loaded already fitted to the frame's height/width
                    // ratio, with 1024 passed as the size argument.
                    if (!pi.flipped) {
                        Resources res = context.getResources();
                        Bitmap preRotated =
                                AppUtils.loadBitmapAspect(
                                        fn,
                                        1024,
                                        pi.type2,
                                        1.0f,
                                        imgHeight / imgWidth
                                );
                        bitmap = new BitmapDrawable(res, preRotated).getBitmap();
                    } else {
                        // 원본 이미지에서 프레임 영역만 잘라냄
                        Bitmap originBitmap = AppUtils.loadBitmapRotated(fn, 1024, pi.type2);
                        // This maps page units to source pixels. For example, a source 2000 px
                        // wide over a span (endY - endX) of 500 gives ratio 4, so a frame 100 wide
                        // takes 400 source pixels.
                        float ratio = (float) originBitmap.getWidth() / (pi.endY - pi.endX);

                        int imgX = (int) ((rect.left - pi.endX) * ratio);
                        int imgY = (int) ((rect.top - pi.cropLeft) * ratio);
                        int rWidth = (int) (rect.width * ratio);
                        int rHeight = (int) (rect.height * ratio);

                        // These clamps keep the crop rectangle inside the source bitmap. Without
                        // them, createBitmap throws IllegalArgumentException for out-of-range
                        // regions.
                        if (imgX < 0) imgX = 0;
                        if (imgY < 0) imgY = 0;
                        if (imgX + rWidth > originBitmap.getWidth())
                            rWidth = originBitmap.getWidth() - imgX;
                        if (imgY + rHeight > originBitmap.getHeight())
                            rHeight = originBitmap.getHeight() - imgY;

                        bitmap = Bitmap.createBitmap(originBitmap, imgX, imgY, rWidth, rHeight);
                    }

                    // The photo is copied onto a fresh transparent ARGB_8888 bitmap, so the drawn
                    // layer always carries an alpha channel.
                    Bitmap with_mask = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas tempCanvas = new Canvas(with_mask);
                    tempCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    tempCanvas.drawBitmap(bitmap, 0f, 0f, null);

                    Drawable photoDr = new BitmapDrawable(with_mask);
                    // The image is stretched to the frame rectangle in page pixels, whatever the
                    // bitmap's own size.
                    photoDr.setBounds((int) imgLeft, (int) imgTop, (int) (imgLeft + imgWidth), (int) (imgTop + imgHeight));

                    photoDr.draw(canvas);
                    // Only the loaded or cropped bitmap is recycled here. with_mask has already
                    // been drawn into canvas.
                    bitmap.recycle();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        try {
            //-------------------------------------------------------------------
            // 4. Draw decorations (high)
            //-------------------------------------------------------------------
            for (OutputBookPage.IconItem icon : op.savedIcons) {
                // High decorations are drawn after the photos, so they sit on top of them. Errors
                // are handled per icon, the same way as the low pass.
                boolean isHigh = icon.iconId.contains("deco_high");

                if (!isHigh)
                    continue;

                try {
                    int left = (int) (icon.left * scale);
                    int top = (int) (icon.top * scale);
                    int right = (int) ((icon.left + icon.width) * scale);
                    int bottom = (int) ((icon.top + icon.height) * scale);

                    BitmapDrawable iconDr = null;
                    try {
                        iconDr =
                                new BitmapDrawable(
                                        new FileInputStream(StoragePaths.designIdDecoPath + icon.fileName)
                                );
                    } catch (FileNotFoundException e) {
                        Log.d("PJSLOG", "file not found");
                        continue;
                    }

                    iconDr.setBounds(left, top, right, bottom);
                    iconDr.draw(canvas);
                    if (iconDr.getBitmap() != null)
                        iconDr.getBitmap().recycle();

                } catch (RuntimeException e) {
                    Log.e("Load icon error", icon.fileName);
                    e.printStackTrace();

                } catch (Exception e) {
                    Log.e("Load icon error", icon.fileName);
                    e.printStackTrace();

                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }

            //-------------------------------------------------------------------
            // 5. Draw cutline
            //-------------------------------------------------------------------
            Resources res = context.getResources();
            // The cutline is drawn last, stretched over the whole page, so it overlays every other
            // layer. If decoding returns null, the step is skipped and the page is still returned.
            Bitmap rawBitmap = BitmapFactory.decodeResource(res, R.drawable.cutline_poster);
            if (rawBitmap != null) {
                // Setting the alpha flag keeps the transparent areas of the cutline from covering
                // the layers beneath.
                rawBitmap.setHasAlpha(true);
                BitmapDrawable entireGmsDrawable = new BitmapDrawable(rawBitmap);
                entireGmsDrawable.setBounds(0, 0, pixW, pixH);
                entireGmsDrawable.draw(canvas);

                if (entireGmsDrawable.getBitmap() != null)
                    entireGmsDrawable.getBitmap().recycle();

            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // Only the returned bitmap stays live. The caller owns it and is responsible for recycling
        // it.
        return rs;
    }

/**
 * Renders print previews and final print bitmaps, and maps print product codes
 * to their size and orientation values.
 */

    /**
     * Renders a diagonal design: the background image, the "low" icon layer, each frame's
     * photo (or a blank placeholder), the "high" icon layer and the shadow image on top.
     * With setSize 0 a quarter-size preview is drawn; with setSize 1 the area inside the
     * print margins is redrawn on a light gray background.
     */
    public static Bitmap renderPage(int setSize, Context context, DiagonalDesignData data, ArrayList<PhotoInfo> listAlbum, String suffix, String paperSizeCode, String selectedDesignFile) {
        String loweredSuffix = suffix.toLowerCase();
        float scaleDown = 1.0f;
        int maxSize = 1024;
        if (setSize == 0) {
            scaleDown = 0.25f;
            maxSize = 512;
        }

        AntiAliasPaint aaPaint = new AntiAliasPaint();

        try {
            // 용지 코드별 출력 여백을 구한다.
            float firstMoveX = 0, firstMoveY = 0, lastMoveX = 0, lastMoveY = 0;

            // The margins scale with the design size: for "A1" with a landscape design of swapped
            // dimension 1616, the horizontal margin is 1616 / 808 * 6 = 12. Any other paper code
            // leaves all four moves at 0, so the artwork has no margin.
            if (paperSizeCode.equals("A1")) {
                if (data.getSwappedDimension(selectedDesignFile) > data.getDimension(selectedDesignFile)) {
                    firstMoveX = data.getSwappedDimension(selectedDesignFile) / 808f * 6f;
                    lastMoveX = data.getSwappedDimension(selectedDesignFile) / 808f * 6f;
                    firstMoveY = data.getDimension(selectedDesignFile) / 568f * 6f;
                    lastMoveY = data.getDimension(selectedDesignFile) / 568f * 6f;
                } else {
                    firstMoveX = data.getSwappedDimension(selectedDesignFile) / 568f * 6f;
                    lastMoveX = data.getSwappedDimension(selectedDesignFile) / 568f * 6f;
                    firstMoveY = data.getDimension(selectedDesignFile) / 808f * 6f;
                    lastMoveY = data.getDimension(selectedDesignFile) / 808f * 6f;
                }
            } else if (paperSizeCode.equals("A2")) {
                if (data.getSwappedDimension(selectedDesignFile) > data.getDimension(selectedDesignFile)) {
                    firstMoveX = data.getSwappedDimension(selectedDesignFile) / 802f * 9f;
                    lastMoveX = data.getSwappedDimension(selectedDesignFile) / 802f * 9f;
                    firstMoveY = data.getDimension(selectedDesignFile) / 562f * 9f;
                    lastMoveY = data.getDimension(selectedDesignFile) / 562f * 9f;
                } else {
                    firstMoveX = data.getSwappedDimension(selectedDesignFile) / 562f * 9f;
                    lastMoveX = data.getSwappedDimension(selectedDesignFile) / 562f * 9f;
                    firstMoveY = data.getDimension(selectedDesignFile) / 802f * 9f;
                    lastMoveY = data.getDimension(selectedDesignFile) / 802f * 9f;
                }
            } else if (paperSizeCode.equals("A3")) {
                if (data.getSwappedDimension(selectedDesignFile) > data.getDimension(selectedDesignFile)) {
                    firstMoveX = data.getSwappedDimension(selectedDesignFile) / 796f * 12f;
                    lastMoveX = data.getSwappedDimension(selectedDesignFile) / 796f * 12f;
                    firstMoveY = data.getDimension(selectedDesignFile) / 556f * 12f;
                    lastMoveY = data.getDimension(selectedDesignFile) / 556f * 12f;
                } else {
                    firstMoveX = data.getSwappedDimension(selectedDesignFile) / 556f * 12f;
                    lastMoveX = data.getSwappedDimension(selectedDesignFile) / 556f * 12f;
                    firstMoveY = data.getDimension(selectedDesignFile) / 796f * 12f;
                    lastMoveY = data.getDimension(selectedDesignFile) / 796f * 12f;
                }
            }

            // Artwork size includes both margins and the preview scale; it is truncated to int for
            // the bitmap, so a fractional pixel at the right and bottom edges is dropped.
            float artworkWidth = androidx.appcompat.widget.DownloadAndMeasure.sumOver(data.getSwappedDimension(selectedDesignFile), firstMoveX, lastMoveX, scaleDown);
            float artworkHeight = androidx.appcompat.widget.DownloadAndMeasure.sumOver(data.getDimension(selectedDesignFile), firstMoveY, lastMoveY, scaleDown);
            int nArtworkPrintingWidth = (int) artworkWidth;
            int nArtworkPrintingHeight = (int) artworkHeight;

            Bitmap resultBitmap = Bitmap.createBitmap(nArtworkPrintingWidth, nArtworkPrintingHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resultBitmap);
            // Everything in the design is offset by the leading margin, so design coordinates
            // start at (firstMoveX, firstMoveY) in the bitmap, multiplied by scaleDown.
            float imgOrgX = firstMoveX * scaleDown;
            float imgOrgY = firstMoveY * scaleDown;
            float cutWidth = data.getSwappedDimension(selectedDesignFile) * scaleDown;
            float cutHeight = data.getDimension(selectedDesignFile) * scaleDown;

            String strBackFilePath = StoragePaths.diagonalBackgroundPath + data.getBackgroundFilename();
            Bitmap bmpBg = AppUtils.loadBitmap(strBackFilePath, maxSize);

            if (bmpBg != null) {
                canvas.drawBitmap(bmpBg, new Rect(0, 0, bmpBg.getWidth(), bmpBg.getHeight()), new Rect((int) imgOrgX, (int) imgOrgY, (int) (imgOrgX + cutWidth), (int) (imgOrgY + cutHeight)), aaPaint);
                bmpBg.recycle();
            }

            // 빈칸 사각테두리 그리기
            Paint textPaint = new Paint();
            textPaint.setColor(Color.parseColor("#b3b3b3"));

            // 미리보기일때 배경 영역을 회색으로 칠한다.
            if (setSize == 0) {
                canvas.drawRect(imgOrgX, imgOrgY, imgOrgX + cutWidth, imgOrgY + cutHeight, textPaint);
            }

            // 마스크 그려주기
            DiagonalDesignData.ImageItem item;
            // Icons whose id contains "low" go under the photos; those with "high" are drawn in
            // the second pass after the photos.
            for (int i = 0; i < data.iconImages.size(); i++) {
                item = data.iconImages.get(i);
                if (item.itemId.contains("low"))
                {
                    float cvt_Icon_X = (item.left + firstMoveX) * scaleDown;
                    float cvt_Icon_Y = (item.top + firstMoveY) * scaleDown;
                    float cvt_Icon_Width = item.width * scaleDown;
                    float cvt_Icon_Height = item.height * scaleDown;

                    String sz = StoragePaths.aluminumIconPath + item.fileName;
                    Bitmap mask = AppUtils.loadBitmap(sz, maxSize);
                    if (mask != null) {
                        canvas.drawBitmap(mask, new Rect(0, 0, mask.getWidth(), mask.getHeight()), new Rect((int) cvt_Icon_X, (int) cvt_Icon_Y, (int) (cvt_Icon_X + cvt_Icon_Width), (int) (cvt_Icon_Y + cvt_Icon_Height)), aaPaint);
                        mask.recycle();
                    }
                }
            }

            for (int i = 0; i < data.frames.size(); i++) {
                float drawX, drawY, drawW, drawH;
                int nImagePositionX, nImagePositionY, nImageNewWidth, nImageNewHeight;
                PhotoInfo info;

                // A frame hanging off the left edge is clipped to start at the design origin,
                // keeping only width + left of it; a frame reaching past the right edge is cut at
                // the design width. With left = -20 and width = 100, 80 units are drawn starting
                // at imgOrgX.
                if (data.frames.get(i).left < 0) {
                    drawW = (data.frames.get(i).width + data.frames.get(i).left) * scaleDown;
                    if ((data.frames.get(i).width + data.frames.get(i).left) > data.getSwappedDimension(selectedDesignFile)) {
                        drawW = data.getSwappedDimension(selectedDesignFile) * scaleDown;
                    }
                    drawX = imgOrgX;
                } else {
                    drawX = (data.frames.get(i).left + firstMoveX) * scaleDown;
                    drawW = data.frames.get(i).width * scaleDown;
                    if ((data.frames.get(i).width + data.frames.get(i).left) > data.getSwappedDimension(selectedDesignFile)) {
                        drawW = (data.getSwappedDimension(selectedDesignFile) - data.frames.get(i).left) * scaleDown;
                    }
                }

                // The same clipping as for the horizontal axis, applied against the design height.
                if (data.frames.get(i).top < 0) {
                    drawH = (data.frames.get(i).height + data.frames.get(i).top) * scaleDown;
                    if ((data.frames.get(i).height + data.frames.get(i).top) > data.getDimension(selectedDesignFile)) {
                        drawH = data.getDimension(selectedDesignFile) * scaleDown;
                    }
                    drawY = imgOrgY;
                } else {
                    drawY = (data.frames.get(i).top + firstMoveY) * scaleDown;
                    drawH = data.frames.get(i).height * scaleDown;
                    if ((data.frames.get(i).height + data.frames.get(i).top) > data.getDimension(selectedDesignFile)) {
                        drawH = (data.getDimension(selectedDesignFile) - data.frames.get(i).top) * scaleDown;
                    }
                }

                // 등록된 이미지 목록이 끝나면 남은 칸은 그리지 않는다.
                if (i >= listAlbum.size())
                    break;
                info = listAlbum.get(i);

                if (info == null) { // 이미지가 등록되지 않았으므로 빈칸처리한다.
                    if (setSize == 0) {
                        int left = (int) drawX;
                        int top = (int) drawY;
                        int right = (int) (drawX + drawW);
                        int bottom = (int) (drawY + drawH);
                        textPaint.setColor(Color.parseColor("#b3b3b3"));
                        canvas.drawRect(left, top, right, bottom, textPaint);
                        textPaint.setColor(Color.parseColor("#e6e6e6"));
                        // The inner rectangle is inset by 1 on the top and left but 2 on the right
                        // and bottom, leaving a #b3b3b3 border around the #e6e6e6 fill.
                        canvas.drawRect(left + 1, top + 1, right - 2, bottom - 2, textPaint);
                    }
                    else
                    {
                        textPaint.setColor(Color.parseColor("#b5b5b5"));
                        canvas.drawRect((int) drawX, (int) drawY, (int) (drawX + drawW), (int) (drawY + drawH), textPaint);
                        // 회색뽑기이미지그림
                        Bitmap grayBlankImg = AppUtils.loadResourceBitmap(context, R.drawable.gray_blank_image, 512);
                        Rect rcBound = new Rect(0, 0, grayBlankImg.getWidth(), grayBlankImg.getHeight());
                        // The blank image is drawn as a square of the shorter side, centered along
                        // the longer side; the destination rectangle uses drawW for both width and
                        // height, which is why drawW is set to drawH in the wider case.
                        if (drawW > drawH) {
                            drawX = androidx.activity.result.SpanMath.offset(drawW, drawH, 2.0f, drawX);
                            drawW = drawH;
                        }
                        else
                            drawY = androidx.activity.result.SpanMath.offset(drawH, drawW, 2.0f, drawY);
                        canvas.drawBitmap(grayBlankImg, rcBound, new Rect((int) drawX, (int) drawY, (int) (drawX + drawW), (int) (drawY + drawW)), aaPaint);
                        grayBlankImg.recycle();
                    }
                    continue;
                }

                // 선택된 이미지는 이미지 파일명을 변경한다.
                if (info.checked) {
                    // This appends to info.path on the PhotoInfo itself, so each call with the
                    // same checked item appends the suffix again.
                    info.path += "_.jpg";
                }

                File file = new File(info.path);
                if (file.exists() == false) { // 파일이 없으면 건너뛴다.
                    continue;
                }
                // Rotation and crop are recomputed only for previews; the print pass reuses
                // whatever crop values the PhotoInfo already holds.
                if (setSize == 0) {
                    info.updateRotationAndSize();
                    info.computeCropRect(data.frames.get(i).width, data.frames.get(i).height);
                }

                // 파일이 존재하면 화면크기에 맞게 적당히 읽어들인다.
                Bitmap photo = AppUtils.loadBitmapRotated(info.path, maxSize, info.getRotation());

                // Crop values are in oriented source-image pixels; this scale converts them to the
                // pixels of the downsampled bitmap that was loaded.
                float scale = (float) photo.getWidth() / info.getOrientedWidth();
                nImagePositionX = (int) (info.cropLeft * scale);
                nImagePositionY = (int) (info.cropTop * scale);
                nImageNewWidth = (int) ((info.cropRight - info.cropLeft) * scale);
                nImageNewHeight = (int) ((info.cropBottom - info.cropTop) * scale);

                // The source rectangle is clamped to the loaded bitmap so a crop extending past
                // the image edge does not sample outside it.
                if (nImagePositionX < 0) // 이미지 위치 보정
                    nImagePositionX = 0;

                if (nImagePositionY < 0)
                    nImagePositionY = 0;

                if (nImagePositionX + nImageNewWidth > photo.getWidth())
                    nImageNewWidth = photo.getWidth() - nImagePositionX;

                if (nImagePositionY + nImageNewHeight > photo.getHeight())
                    nImageNewHeight = photo.getHeight() - nImagePositionY;

                canvas.drawBitmap(photo, new Rect(nImagePositionX, nImagePositionY, nImagePositionX + nImageNewWidth, nImagePositionY + nImageNewHeight), new Rect((int) drawX, (int) drawY, (int) (drawX + drawW), (int) (drawY + drawH)), aaPaint);
                photo.recycle();
            }

            // 마스크 그려주기
            for (int i = 0; i < data.iconImages.size(); i++) {
                item = data.iconImages.get(i);
                if (item.itemId.contains("high"))
                {
                    float cvt_Icon_X = (item.left + firstMoveX) * scaleDown;
                    float cvt_Icon_Y = (item.top + firstMoveY) * scaleDown;
                    float cvt_Icon_Width = item.width * scaleDown;
                    float cvt_Icon_Height = item.height * scaleDown;

                    String sz = StoragePaths.aluminumIconPath + item.fileName;
                    Bitmap mask = AppUtils.loadBitmap(sz, maxSize);
                    if (mask != null) {
                        canvas.drawBitmap(mask, new Rect(0, 0, mask.getWidth(), mask.getHeight()), new Rect((int) cvt_Icon_X, (int) cvt_Icon_Y, (int) (cvt_Icon_X + cvt_Icon_Width), (int) (cvt_Icon_Y + cvt_Icon_Height)), aaPaint);
                        mask.recycle();
                    }
                }
            }

            // 여백 안쪽 영역만 남기고 여백은 밝은 회색으로 채운다.
            if (setSize == 1) {
                int cutX = (int) (firstMoveX);
                int cutY = (int) (firstMoveY);
                int cutW = (int) (artworkWidth - firstMoveX * 2.0f);
                int cutH = (int) (artworkHeight - 2.0f * firstMoveY);

                // The crop must be taken before drawColor below, because drawColor overwrites the
                // whole result bitmap; cutX, cutY, cutW and cutH must stay inside resultBitmap or
                // createBitmap throws and the catch below returns null.
                Bitmap cropped = Bitmap.createBitmap(resultBitmap, cutX, cutY, cutW, cutH);
                canvas.drawColor(0xFFEFEFEF);
                canvas.drawBitmap(cropped, new Rect(0, 0, cropped.getWidth(), cropped.getHeight()), new Rect(cutX, cutY, (int) (artworkWidth - firstMoveX), (int) (artworkHeight - firstMoveY)), aaPaint);
                cropped.recycle();
            }

            // 그림자 효과 이미지를 전체 위에 그린다.
            String strShadowPath = StoragePaths.diagonalShadowPath + loweredSuffix;
            // The shadow is stretched over the entire bitmap, margins included, and drawn last so
            // it lies above everything.
            Bitmap shadow = AppUtils.loadBitmap(strShadowPath, maxSize);
            if (shadow != null) {
                canvas.drawBitmap(shadow, new Rect(0, 0, shadow.getWidth(), shadow.getHeight()), new Rect(0, 0, nArtworkPrintingWidth, nArtworkPrintingHeight), aaPaint);
                shadow.recycle();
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
     * Composites a render onto the mug-cup device photo: the render's right half is
     * positioned inside the cup's printable area at fixed ratios of the background.
     */
    public static Bitmap composeEldeRen(Context context, Bitmap bitmapPage) {
        Bitmap main = null;
        AntiAliasPaint aaPaint = new AntiAliasPaint();

        try {
            main = BitmapFactory.decodeResource(context.getResources(), R.drawable.elderen_cartimg);
            Bitmap result = Bitmap.createBitmap(main.getWidth(), main.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);

            canvas.drawBitmap(main, new Matrix(), aaPaint);

            // Only the right half of the render is used; the destination is given as fractions of
            // the cup photo, such as left = width / 10.45, so it follows whatever resolution the
            // resource is decoded at.
            canvas.drawBitmap(bitmapPage, new Rect((bitmapPage.getWidth()/2), 0, bitmapPage.getWidth(), bitmapPage.getHeight())
                    , new Rect((int)(main.getWidth()/10.45), (int)(main.getHeight()/6.966), (int)(main.getWidth()/1.23), (int)(main.getHeight()/1.16)), aaPaint);
            return result;
        }catch (OutOfMemoryError e) {e.printStackTrace();
        } catch (Exception ex){ ex.printStackTrace();}
        return null;
    }

    /**
     * 문자열을 최대 폭에 맞게 글자단위로 나누어 줄바꿈한다.
     * 줄바꿈 문자가 있으면 문단별로 나누어 처리한다.
     * @return 줄바꿈된 문자열
     */
    public static final String wrapText(Context context, String text, String fontname, int fontcolor, int fontsize, float maxwidth, Paint.Align alignment)
    {
        int new_fontSize = (int) (fontsize * 1.0f);

        Paint paint = new Paint();
        String result="";
        // Paragraphs are split on "\n" first; "\r" is tried only when no "\n" split produced two
        // or more parts. A string of only "\r\n" breaks therefore keeps the "\r" at each line end.
        String[] paragraphs = text.split("\n");
        int nLine = paragraphs.length;
        if(nLine<2)
        {
            paragraphs = text.split("\r");
            nLine = paragraphs.length;
        }

        // 글체변화가 일어났을때 글체에 대한 적용
        if(!fontname.equals(""))
        {
            Typeface typeface = PageRenderer.loadTypeface(fontname, context);
            paint.setTypeface(typeface);
        }
        paint.setColor(fontcolor);
        DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
        // With COMPLEX_UNIT_PX the size is returned unchanged, so fontsize is used directly as
        // pixels.
        float convertedTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,new_fontSize,displaymetrics);
        paint.setTextAlign(alignment);
        paint.setAntiAlias(true);

        paint.setTextSize(convertedTextSize);
        float textlen = 0;
        ArrayList<String> array = new ArrayList<String>();
        String[] resultline = null;

        if(nLine<2)
        {
            int nStartPos, nEndPos;
            nStartPos = 0;
            nEndPos = 1;
            // Wrapping works per character, not per word: when the prefix becomes wider than
            // maxwidth, the line ends just before the last character added. A single character
            // wider than maxwidth produces an empty line and stays in place, because the next
            // check begins with that character.
            while(nEndPos<=text.length())
            {
                textlen = paint.measureText(text.substring(nStartPos, nEndPos));
                if(textlen>maxwidth)    // 자동호행시킨다.
                {
                    array.add(text.substring(nStartPos, nEndPos-1));
                    nStartPos = nEndPos-1;
                }
                nEndPos++;
            }
            // The remaining text is always added as the last line, so empty text gives a single
            // empty line and the result is never empty of lines.
            array.add(text.substring(nStartPos, text.length()));
            resultline = new String[array.size()];
            for (int i=0;i<array.size();i++)
                resultline[i] = array.get(i);
        }
        else
        {
            int index, nStartPos, nEndPos;
            String strTmp;
            for(index=0;index<paragraphs.length;index++)
            {
                strTmp = paragraphs[index];
                nStartPos = 0;
                nEndPos = 1;
                while(nEndPos<=strTmp.length())
                {
                    textlen = paint.measureText(strTmp.substring(nStartPos, nEndPos));
                    if(textlen>maxwidth)    // 자동호행시킨다.
                    {
                        array.add(strTmp.substring(nStartPos, nEndPos-1));
                        nStartPos = nEndPos-1;
                    }
                    nEndPos++;
                }
                array.add(strTmp.substring(nStartPos, strTmp.length()));
            }
            resultline = new String[array.size()];
            for (int i=0;i<array.size();i++)
                resultline[i] = array.get(i);
        }

        for(int index=0;index<resultline.length-1;index++)
            result = result + resultline[index] + "\n";
        result = result + resultline[resultline.length-1];

        return result;
    }

    public static String getDiagonalFileName(long id) {
        return String.format("%s%s.png", StoragePaths.skinPath, "diagonal_".concat(String.valueOf(id)));
    }

    public static String orientationName(int orientation) {
        String name = "landscape";
        // Only these orientation codes count as portrait; every other value, including unknown
        // ones, is reported as landscape.
        if (orientation == 25 || orientation == 29 || orientation == 30 || orientation == 31 || orientation == 34 || orientation == 33)
            name = "portrait";
        return name;
    }

    /** Keeps the items whose suffix matches the option's and whose maxLength is 68 exactly when the option's is. */
    public static ArrayList<BookSettings> filterByOrientation(BookSettings buyOption, ArrayList<BookSettings> srcList) {
        ArrayList<BookSettings> arrRet = com.google.firebase.LayoutHelpers.newList();

        for (BookSettings item : srcList) {
            // A maxLength of 68 marks its own group: an option with 68 matches only items with 68,
            // and any other option matches only items without it.
            if (buyOption.maxLength == 68) {
                if (item.suffix.equals(buyOption.suffix) && item.maxLength == 68)
                    arrRet.add(item);
            } else {
                if (item.suffix.equals(buyOption.suffix) && item.maxLength != 68)
                    arrRet.add(item);
            }
        }

        return arrRet;
    }
    public static String paperSizeCode(int bookItem) {
        String strRet = "";
        // Codes that are not listed return an empty string, which also selects none of the margin
        // branches in renderPage.
        switch (bookItem)
        {
            case 20:
                strRet = "B5^S";
                break;
            case 21:
                strRet = "A4^S";
                break;
            case 18:
                strRet = "4x6^S";
                break;
            case 19:
                strRet = "5x7^S";
                break;
            case 13:
                strRet = "8x8^S";
                break;
            case 14:
                strRet = "6x6^S";
                break;
            case 15:
                strRet = "7x5^S";
                break;
            case 16:
                strRet = "10x8^S";
                break;
            case 17:
                strRet = "10x10^S";
                break;

            case 9:
                strRet = "10x8^H";
                break;
            case 11:
                strRet = "10x10^H";
                break;
            case 3:
                strRet = "6x6^H";
                break;
            case 7:
                strRet = "7x5^H";
                break;
            case 1:
                strRet = "8x8^H";
                break;
            case 22:
                strRet = "14x11^L";
                break;
            case 23:
                strRet = "12x12^L";
                break;
            case 10:
                strRet = "10x8^L";
                break;
            case 12:
                strRet = "10x10^L";
                break;
            case 4:
                strRet = "6x6^L";
                break;
            case 8:
                strRet = "7x5^L";
                break;
            case 2:
                strRet = "8x8^L";
                break;
        }
        return strRet;
    }

    public static final int sizeGroup(int bookId) {
        // Every id not in this list falls into group 1.
        if (bookId == 21 || bookId == 22 || bookId == 23 || bookId == 24 || bookId == 27 || bookId == 33 || bookId == 25 || bookId == 28 || bookId == 26) {
            return 2;
        } else {
            return 1;
        }
    }
    public static final String paperSizeLabel(int bookId) {
        String strText = "";
        // Only ids 18 to 21 have labels; any other id returns an empty string.
        switch (bookId)
        {
            case 18:
                strText = "mini (M46 세로형)";
                break;
            case 19:
                strText = "S (L57 세로형)";
                break;
            case 20:
                strText = "M (B5 세로형)";
                break;
            case 21:
                strText = "L (A4 세로형)";
                break;
        }
        return strText;
    }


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
        if( book.layoutMode == 2 && getCoverTypeCode(page.productType).equals("H") && page.pageType == 1) {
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
        int width = (int)( (page.getPageWidth()) / bmpRatio);
        int height = (int)( (page.getPageHeight()) / bmpRatio);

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
                    filePath2 = StoragePaths.galrilioV2ShadowPath + "leather_cover_icon_" + page.colorName + "_10x10.png";
                } else {
                    filePath2 = StoragePaths.galrilioV2ShadowPath + "leather_cover_icon_" + page.colorName + "_" + getPaperSizeName(page.productType) + ".png";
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
                int left = (int) ((frame.left + marginX) / bmpRatio);
                int top = (int) ((frame.top + marginY) / bmpRatio);
                int right = (int) ((frame.left + frame.width + marginX ) / bmpRatio);
                int bottom = (int) ((frame.top + frame.height + marginY ) / bmpRatio);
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
                    int left = (int) ((frame.left + marginX) / bmpRatio);
                    int top = (int) ((frame.top + marginY) / bmpRatio);
                    int right = (int) ((frame.left + frame.width + marginX) / bmpRatio);
                    int bottom = (int) ((frame.top + frame.height + marginY) / bmpRatio);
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
                                FileInputStream inputStream = new FileInputStream(file);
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

            for (int j = 0; j< page.iconFrames.size(); ++j) {
                PageLayout.IconFrame frame = page.iconFrames.get(j);
                // layoutIcons uses only the plain "deco_low" id, unlike frameIcons, which also
                // accepts "layout_deco_low".
                if( frame.iconId.equals("deco_low") ) {
                    int left = (int) ((frame.left + marginX) / bmpRatio);
                    int top = (int) ((frame.top + marginY) / bmpRatio);
                    int right = (int) ((frame.left + frame.width + marginX) / bmpRatio);
                    int bottom = (int) ((frame.top + frame.height + marginY) / bmpRatio);
                    rect.set(left, top, right, bottom);
                    try {
                        try {
                            File file = new File(StoragePaths.galrilioV2DecoPath + frame.iconFile);
                            if ( book.layoutMode == 1) {
                                file = new File(StoragePaths.galrilioDecoPath + frame.iconFile);
                            }
                            if (file.exists()) {
                                FileInputStream inputStream = new FileInputStream(file);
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

                PageLayout.ImageFrame frame = page.imageFrames.get(i);
                if (frame != null) {
                    left = (frame.left + marginX) / bmpRatio;
                    top = (frame.top + marginY) / bmpRatio;
                    destWidth = frame.width / bmpRatio;
                    destHeight = frame.height / bmpRatio;
                }

                String imagePath = "";
                // Photos are matched to frames by list index. If pageImages is shorter, or its
                // entry at that index is null, imagePath stays empty and the frame is not drawn.
                if (page.images.size() > i && page.images.get(i) != null) {
                    imagePath = page.images.get(i).name;
                }

                if (frame != null && !imagePath.equals("")) {
                    Bitmap bp = null;
                    PageImage pageImg = page.images.get(i);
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
                    if( page.images.get(i).rotation != 0) {
                        if( page.images.get(i).rotation == 1 ) maskImageId = R.drawable.mask_ellips;
                        else if ( page.images.get(i).rotation == 2 ) maskImageId = R.drawable.mask_star;
                        else if ( page.images.get(i).rotation == 3 ) maskImageId = R.drawable.mask_trangle;
                        else if ( page.images.get(i).rotation == 4 ) maskImageId = R.drawable.mask_rect2;
                        else if ( page.images.get(i).rotation == 5 ) maskImageId = R.drawable.mask_rect3;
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
                        if ( page.images.get(i).rotation == 1 ) {
                            RectF rct = new RectF(rt);
                            canvas.drawOval(rct, pt);
                        } else {
                            canvas.drawRect(rt, pt);
                        }
                    }
                }
            }

            Paint paint = new Paint();
            paint.setTypeface(loadTypeface(book.fontFace,context));
            paint.setStrokeWidth(1);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);

            for (int j = 0; j< page.frameIcons.size(); ++j) {
                PageLayout.IconFrame frame = page.frameIcons.get(j);
                if( frame.iconId.equals("deco_high") ||  frame.iconId.equals("layout_deco_high") ) {
                    int left = (int) ((frame.left + marginX) / bmpRatio);
                    int top = (int) ((frame.top + marginY) / bmpRatio);
                    int right = (int) ((frame.left + frame.width + marginX) / bmpRatio);
                    int bottom = (int) ((frame.top + frame.height + marginY) / bmpRatio);
                    rect.set(left, top, right, bottom);
                    try {
                        try {
                            File file = new File(StoragePaths.galrilioV2DecoPath + frame.iconFile);
                            if ( book.layoutMode == 1) {
                                file = new File(StoragePaths.galrilioDecoPath + frame.iconFile);
                            }
                            if (file.exists()) {
                                FileInputStream inputStream = new FileInputStream(file);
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

            for (int j = 0; j< page.iconFrames.size(); ++j) {
                PageLayout.IconFrame frame = page.iconFrames.get(j);
                if( frame.iconId.equals("deco_high") ) {
                    int left = (int) ((frame.left + marginX) / bmpRatio);
                    int top = (int) ((frame.top + marginY) / bmpRatio);
                    int right = (int) ((frame.left + frame.width + marginX) / bmpRatio);
                    int bottom = (int) ((frame.top + frame.height + marginY) / bmpRatio);
                    rect.set(left, top, right, bottom);
                    try {
                        try {
                            File file = new File(StoragePaths.galrilioV2DecoPath + frame.iconFile);
                            if ( book.layoutMode == 1) {
                                file = new File(StoragePaths.galrilioDecoPath + frame.iconFile);
                            }
                            if (file.exists()) {
                                FileInputStream inputStream = new FileInputStream(file);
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
                        frame.top = androidx.activity.result.SpanMath.offset(frame.height, bp.getHeight(), 2.0f, frame.top);
                    }

                    // Text bounds use the frame width but the bitmap's own height, both scaled by
                    // bmpRatio and offset by the margins like every other frame.
                    bd.setBounds((int) ((frame.left + marginX) / bmpRatio), (int) ((frame.top + marginY) / bmpRatio),
                            (int) (frame.width / bmpRatio + (frame.left + marginX) / bmpRatio), (int) (bp.getHeight() / bmpRatio + (frame.top + marginY) / bmpRatio));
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
                Bitmap b0 = Bitmap.createBitmap(img, (int)( marginX / bmpRatio), (int)( marginY / bmpRatio),
                        (int)(img.getWidth() - marginX*2  / bmpRatio), (int)(img.getHeight() - marginY*2  / bmpRatio) );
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



	
	// Renders a calendar page (background, photos, icons, texts and the card shadow) into one bitmap
	public static final Bitmap drawCalendarPage(Context context, CalendarProject calendar, CalendarPage page, float scaleFactor) {
		for (int i = 0; i < page.textFrames.size(); i++) {
	    	CalendarPage.TextFrame textFrame = page.textFrames.get(i);
	    	if(textFrame.styleCode == 5)
	    		break;
		}
		
	    String shadowFile = "";
	    int cardType = calendar.cardType;
	    int xmargin = 0;
	    int ymargin = 0;
	    int gapX = 0;
	    int gapY = 0;
	    
	    // Each card type picks a shadow asset plus the margin that offsets page content and the
	    // extra gap added to the bitmap size. Types not listed keep zero margins and an empty
	    // shadow path.
	    if (cardType == 21 || cardType == 22) {
	      // desk 86
	      shadowFile = "calendar/shadow/calendar_desk_86_shadow.png";
	      xmargin = 0; ymargin = 10; gapX = 0; gapY = 33;
	    } else if (cardType == 23 || cardType == 24) {
	        // wall landscape
	        if (page.index == 1 || page.index == 9) {
	          shadowFile = "calendar/shadow/calendar_wall_landscape_a_shadow.png";
	          xmargin = 0; ymargin = 9; gapX = 0; gapY = 9;
	        } else if (page.index == 3 || page.index == 8) {
	          shadowFile = "calendar/shadow/calendar_wall_landscape_b_shadow.png";
	          xmargin = 0; ymargin = 0; gapX = 0; gapY = 9;
	        }
	    } else if (cardType == 27) {
	      // wood 86
	      shadowFile = "calendar/shadow/calendar_wood_86_shadow.png";
	      xmargin = 0; ymargin = 0; gapX = 0; gapY = 25;
	  	} else if (cardType == 28) {
	      // wood 84
	      shadowFile = "calendar/shadow/calendar_wood_84_shadow.png";
	      xmargin = 0; ymargin = 0; gapX = 0; gapY = 55;
		} else if (cardType == 29) {
		  // wood wall
		  shadowFile = "calendar/shadow/calendar_wood_wall_shadow.png";
		  xmargin = 6; ymargin = 0; gapX = 12; gapY = 0;
		} else if (cardType == 30 || cardType == 31 || cardType == 34) {
		  // wall portrait
		  shadowFile = "calendar/shadow/calendar_wall_portrait_shadow.png";
		  xmargin = 0; ymargin = 14; gapX = 0; gapY = 14;
		} else if (cardType == 25) {
		  // desk 68
		  shadowFile = "calendar/shadow/calendar_desk_68_shadow.png";
		  xmargin = 0; ymargin = 20; gapX = 0; gapY = 65;
		} else if (cardType == 26) {
		  // desk 84
		  shadowFile = "calendar/shadow/calendar_desk_84_shadow.png";
		  xmargin = 0; ymargin = 26; gapX = 0; gapY = 78;
		} else if(cardType == 33){
			//mini-calendar
			shadowFile = "calendar/shadow/calendar_mini_45_shadow.png";
			xmargin = 0; ymargin = 15; gapX = 0; gapY = 17;
		} else {
		  shadowFile = "";
	  }
	   
		// For card types 26 and 28 the divisor is quartered, so the page renders four times larger
		// than for other types with the same scaleFactor; frames, icons and texts below all divide
		// by this reduced value.
		if ( cardType == 26 || cardType == 28 ) {
		  scaleFactor = scaleFactor / 4;
		}
		float scaledWidth = page.getPageWidth() / scaleFactor;
	    float scaledHeight = page.getPageHeight() / scaleFactor;

		Bitmap bitmap = null;
		page.getPageWidth();
		page.getPageHeight();
        try {
    		int photoPadding = 4;
    		int photoBorderSize = 2;
    		if ( cardType == 26 || cardType == 28  ) {
    	    	    photoPadding = 8;
    	    	    photoBorderSize = 4;
    	    }
      		// The bitmap is enlarged by gapX/gapY so the shadow, drawn last over the whole bitmap,
      		// has room beyond the page; the page itself is offset by xmargin/ymargin inside that
      		// area.
      		bitmap = Bitmap.createBitmap((int)scaledWidth + gapX, (int)scaledHeight + gapY, Bitmap.Config.ARGB_8888);
      		Canvas canvas = new Canvas(bitmap);	
      		
			String filename = page.getBackgroundFilename();
			BitmapDrawable background;
			try {
				InputStream inputStream = new FileInputStream(StoragePaths.calendarBackgroundPath + filename);
				background = new BitmapDrawable(inputStream);	
			} catch (FileNotFoundException e) {
				background = null;
			}
			int w = (int)scaledWidth;
			int h = (int)scaledHeight;
			
			// If the background file is missing, background is null here and the
			// NullPointerException is caught by the outer handler, so the method returns null.
			background.setBounds( xmargin, ymargin , w + xmargin, h + ymargin );
    		background.draw(canvas);
    		// The background bitmap is recycled right after drawing because it is decoded fresh on
    		// every call and not reused.
    		if (background.getBitmap() != null) background.getBitmap().recycle();
    		
			// draw photos (stickers will be all drawn as icons)
			for (int i = 0; i < page.imageFrames.size(); i++) {

				CalendarPage.ImageFrame frame = page.imageFrames.get(i);
				// These fixed values are only used when the frame is null, and a null frame is
				// never drawn, so they never reach the canvas.
				float frameLeft = 98;
				float frameTop = 79;
				float frameWidth = 154;
				float frameHeight = 153;
				if (frame != null) {
					frameLeft = frame.left / scaleFactor;
					frameTop = frame.top / scaleFactor;
					frameWidth = frame.width / scaleFactor;
					frameHeight = frame.height / scaleFactor;
				}

				// photo overrides..
				String photoPath = "";
				if ( ( page.photos.size() > i ) && (page.photos.get(i) != null) ) {
					photoPath = page.photos.get(i).filePath;
				}

				if ((frame != null) && !photoPath.equals("")) {
					
					PhotoEdit photo = page.photos.get(i);
					
					Bitmap bitmapUser = null;
							
					// IMAGES IN ORIGINAL SIZE WILL BE CROPPED TO FIT SIZE..
					if (photo != null && photo.flipped) {
						
						Bitmap image = AppUtils.loadBitmapRotated(photoPath, 1024, photo.exifRotation);
						
						float imageWidth = image.getWidth();
						// The crop fields are scaled by image width over (cropRight - cropTop);
						// the frame's left and top minus the crop offsets, times this ratio, give
						// the pixel origin of the crop. For example a 1024 px image with cropRight
						// - cropTop = 512 gives ratio 2, and frame.left - cropTop = 10 gives left
						// 20.
						float ratio = imageWidth / (photo.cropRight - photo.cropTop);
						
						int left = (int)(ratio * (frame.left - photo.cropTop));
						int top = (int)(ratio * (frame.top - photo.cropBottom));
						int width = (int)(frame.width* ratio);
						int height = (int)(frame.height* ratio);
									 
						// Clamping keeps the rectangle inside the image, because
						// Bitmap.createBitmap throws when the region exceeds the source.
						if (left < 0) left = 0;
						if (top < 0) top = 0;
						if (left + width > image.getWidth()) width = image.getWidth() - left;
						if (top + height > image.getHeight()) height = image.getHeight() - top;

						bitmapUser = Bitmap.createBitmap(image, left, top, width, height);
					}
					else if (photo != null && photo.cropped) {
					
						Bitmap oldbmp = AppUtils.loadBitmapRotated(photoPath, 1024, photo.exifRotation);
 
                                                // For 90 or 270 degree EXIF rotation the stored
                                                // width and height swap, so the loaded bitmap's
                                                // width matches the stored height.
                                                float newWidth = photo.exifRotation % 180 == 0 ? photo.imageWidth : photo.imageHeight;
				
						float imageWidth = oldbmp.getWidth();
                                                float ratio = imageWidth / newWidth;
				
						int x, y, width, height;
						
						// The history fields give the crop corners in stored image units: width
						// and height hold x and y, rotation and alpha hold the right and bottom
						// edges, so each span is edge minus start.
						x = (int)(ratio * photo.history.width);
						y = (int)(ratio * photo.history.height);
						width = (int)(ratio * (photo.history.rotation - photo.history.width));
						height = (int)(ratio * (photo.history.alpha - photo.history.height));
									 
						if (x < 0) x = 0;
						if (y < 0) y = 0;
						if (x + width > oldbmp.getWidth()) width = oldbmp.getWidth() - x;
						if (y + height > oldbmp.getHeight()) height = oldbmp.getHeight() - y;

						bitmapUser = Bitmap.createBitmap(oldbmp, x, y, width, height);	
					}
					else {
						float aspectRatio = frameHeight / frameWidth;
						Resources res = context.getResources();
						// Without a flip or crop the photo is loaded already trimmed to the
						// frame's height-to-width ratio, so it fills the frame without a manual
						// crop.
						Bitmap image = AppUtils.loadBitmapAspect(photoPath, 1024, photo.exifRotation, 1.0f, aspectRatio);
						
						BitmapDrawable drawable = new BitmapDrawable(res, image);
						bitmapUser = drawable.getBitmap();
					}
					
					Paint pt = new Paint();
					Paint b = new Paint();
					
					pt.setAntiAlias(true);
					pt.setFilterBitmap(true);
					pt.setDither(true);
					pt.setSubpixelText(true);
					// DST_IN keeps the photo's pixels only where the mask is opaque, so the mask
					// shape cuts out the photo drawn just before it on workCanvas.
					pt.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_IN));
					
					b.setAntiAlias(true);
					b.setFilterBitmap(true);
					b.setDither(true);
					b.setSubpixelText(true);
					
					// pick the mask shape of the photo
		    	  	int resource = R.drawable.mask_rect;
					// The quality field selects the mask shape; values outside 0 to 5 keep the
					// rectangle mask.
					if (page.photos.get(i).quality == 0) {
						resource = R.drawable.mask_rect;
					} else if (page.photos.get(i).quality == 1) {
						resource = R.drawable.mask_ellips;
					} else if (page.photos.get(i).quality == 2) {
						resource = R.drawable.mask_star;
					} else if (page.photos.get(i).quality == 3) {
					    resource = R.drawable.mask_trangle;
					} else if (page.photos.get(i).quality == 4) {
					    resource = R.drawable.mask_rect2;
					} else if (page.photos.get(i).quality == 5) {
						resource = R.drawable.mask_rect3;
					}
					
					BitmapDrawable image = (BitmapDrawable) context.getResources().getDrawable(resource);
					Bitmap maskImage = image.getBitmap();
					
					int smallWidth = maskImage.getWidth();
					int smallHeight = maskImage.getHeight();

					Rect smallRect = new Rect(0, 0, smallWidth, smallHeight);
					int largeWidth = bitmapUser.getWidth();
					int largeHeight = bitmapUser.getHeight();
					Rect largeRect = new Rect(0, 0, largeWidth, largeHeight);

					// draw the photo and stretch the mask over it
					Bitmap workBitmap = Bitmap.createBitmap(bitmapUser.getWidth(), bitmapUser.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas workCanvas = new Canvas(workBitmap);
					workCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					workCanvas.drawBitmap(bitmapUser, 0, 0, null);
					workCanvas.drawBitmap(maskImage, smallRect, largeRect, pt);
					
					BitmapDrawable bitmapDrawable = new BitmapDrawable(workBitmap);
					// A non-negative selectedIndex means a border color is chosen, so the photo is
					// inset by photoPadding to leave room for the border stroke.
					if(page.photos.get(i).selectedIndex > -1) {
						bitmapDrawable.setBounds((int) (frameLeft + photoPadding + xmargin), (int) (frameTop + photoPadding + ymargin),
							(int) (frameLeft + frameWidth - photoPadding + xmargin), (int) (frameTop + frameHeight - photoPadding + ymargin));
					} else {
						bitmapDrawable.setBounds((int) (frameLeft + xmargin), (int) (frameTop + ymargin),
							(int) (frameLeft + frameWidth + xmargin), (int) (frameTop + frameHeight + ymargin));
					}
					
					bitmapDrawable.draw(canvas);
					if (bitmapDrawable.getBitmap() != null) {
						bitmapDrawable.getBitmap().recycle();
						bitmapDrawable = null;
					}
					
					bitmapUser.recycle() ;
					bitmapUser = null;
					
					
					// draw border	
					if (photo.flipped && photo.selectedIndex > -1) {
						Paint paint = new Paint();
						Rect rect = new Rect((int) frameLeft + xmargin + photoBorderSize,
								(int) frameTop + ymargin + photoBorderSize, 
								(int) (frameLeft + frameWidth + xmargin) - photoBorderSize,
								(int) (frameTop + frameHeight + ymargin) - photoBorderSize);
						paint.setStyle(Paint.Style.STROKE);
						paint.setStrokeWidth(photoPadding);
						// selectedIndex indexes the palette directly, so it must be below the
						// palette length.
						paint.setColor(PhotoBookRegistry.palette[photo.selectedIndex]);
						paint.setAntiAlias(true);
						
						if (page.photos.get(i).quality == 1) {
							RectF d = new RectF(rect);
							canvas.drawOval(d, paint);
							
						} else {
							canvas.drawRect(rect, paint);
						}
					}
				}
			}	
			

			// draw texts
			Paint textPaint = new Paint();

			textPaint.setTypeface(loadTypeface(calendar.fontName, context));
			textPaint.setStrokeWidth(1);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setAntiAlias(true);

			// draw overlay icons
			for (CalendarPage.IconFrame icon : page.overlayIcons) {
				try {					
					int left = (int) (icon.left / scaleFactor);
					int top = (int) (icon.top / scaleFactor);
					int right = (int) ((icon.left + icon.width)/ scaleFactor);
					int bottom = (int) ((icon.top + icon.height) / scaleFactor);
		    		BitmapDrawable drawable;	
					try {
						InputStream inputStream = new FileInputStream(StoragePaths.calendarIconPath + icon.fileName);
						drawable = new BitmapDrawable(inputStream);	
					} catch (FileNotFoundException e) {
						Log.d("APPLOG", "file not found");
						continue;
					}
					drawable.setBounds(left + xmargin, top + ymargin, right + xmargin, bottom + ymargin);
					drawable.draw(canvas);
					if (drawable.getBitmap() != null) {
						drawable.getBitmap().recycle();
					}
					drawable = null;
				}
				catch(RuntimeException e) {
				    Log.e("Load icon error", icon.fileName);
				    e.printStackTrace();
				}
				catch(Exception e) {
				    Log.e("Load icon error", icon.fileName);
					e.printStackTrace();
				}
				catch(OutOfMemoryError e) {
					e.printStackTrace();
				}
			}
			// Declared outside the loop so a skipped calendar_imgicon redraws whatever drawable
			// the previous icon left; for the first icon this is null, which the catch below logs
			// and skips.
			BitmapDrawable drawable = null;
			// draw grid icons, downloading a missing file once more if loading fails
			for (CalendarPage.IconFrame icon : page.icons) {
				try {
					int left = (int) (icon.left / scaleFactor);
					int top = (int) (icon.top / scaleFactor);
					int right = (int) ((icon.left + icon.width)/ scaleFactor);
					int bottom = (int) ((icon.top + icon.height) / scaleFactor);
					
					InputStream inputStream = null;
					
					try{
						// A missing grid file is downloaded into the grid path and reopened once;
						// if that also fails, the outer catch tries the download again.
						try {
							inputStream = new FileInputStream(StoragePaths.calendarGridPath + icon.fileName);
						} catch (Exception e) { 
		
							AppUtils.getServerUrl(context);
							AppUtils.downloadFile("https://files.example/download/calendar_s9/grid/" + icon.fileName, StoragePaths.calendarGridPath + icon.fileName);
							inputStream = new FileInputStream(StoragePaths.calendarGridPath + icon.fileName);
						}

						// when skipped, the drawable keeps its previous value
						if ( !( page.selected && icon.iconId.equals("calendar_imgicon") ) ) {
							if ( calendar.templateCode == null ) { drawable = new BitmapDrawable(inputStream); }
							else if ( calendar.templateCode == null || !calendar.templateCode.equals("S8") ) { drawable = new BitmapDrawable(inputStream); }
							else {
								try{
									// In S8 templates the grid icon is drawn only while controls
									// are shown; otherwise the previous drawable stays.
									if ( page.showControls || !icon.iconId.equals("calendar_gridicon")) {
										drawable = new BitmapDrawable(inputStream);
									}
								}catch(Exception e){drawable = new BitmapDrawable(inputStream);}
							}
						}
					} catch (Exception e) {
						AppUtils.getServerUrl(context);
						AppUtils.downloadFile("https://files.example/download/calendar_s9/grid/" + icon.fileName, StoragePaths.calendarGridPath + icon.fileName);
						inputStream = new FileInputStream(StoragePaths.calendarGridPath + icon.fileName);
						drawable = new BitmapDrawable(inputStream);
					}
					
					drawable.setBounds(left + xmargin, top + ymargin, right + xmargin, bottom + ymargin);
					
					drawable.draw(canvas);
					if (drawable.getBitmap() != null) { drawable.getBitmap().recycle(); }
				} catch(RuntimeException e) {
				    Log.e("Load icon error", icon.fileName);
				    e.printStackTrace();
				}
				catch(Exception e) {
				    Log.e("Load icon error", icon.fileName);
					e.printStackTrace();
				}
				catch(OutOfMemoryError e) {
					e.printStackTrace();
				}
			}
			// draw the cover title image of S8 templates
			if ( (page.index == 3) && ( calendar.templateCode != null ) && (calendar.templateCode.equals("S8")) && !calendar.outputName.equals("") ) {
				try {
					try {
						InputStream inputStream = new FileInputStream(StoragePaths.calendarGridPath + calendar.outputName);
						drawable = new BitmapDrawable(inputStream);
						// Integer division if both operands are ints; resizeFactor relates the
						// image width to the page width so the image height can be brought into
						// page units.
						float resizeFactor = drawable.getIntrinsicWidth() / page.getPageWidth();
						int width  = (int) (page.getPageWidth() / scaleFactor);
						int height = (int) (page.getPageHeight() / scaleFactor);
						float drawableHeight = drawable.getIntrinsicHeight() / resizeFactor;
						// The title image is aligned to the page bottom: its top is the page
						// height minus its scaled height. The bounds still stretch down to the
						// full page height.
						int topt = (int) ( (page.getPageHeight() - drawableHeight)/ scaleFactor);
						int topm = topt + ymargin;
						drawable.setBounds(xmargin, topm, width + xmargin, height + ymargin);
						drawable.draw(canvas);
					} catch (FileNotFoundException e) {
						Log.d("APPLOG", "file not found");
					}
					catch(OutOfMemoryError e) {
						e.printStackTrace();
					}
					
					if (drawable.getBitmap() != null) {
						drawable.getBitmap().recycle();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	    	   
	    	for (CalendarPage.TextFrame textFrame : page.textFrames) {
				if (textFrame == null || textFrame.text.equals(""))
					continue;
				
				String fixedText = wrapText(context, textFrame.text, textFrame.fontFamily, 
			    		Color.rgb(textFrame.red, textFrame.green, textFrame.blue), textFrame.fontSize, textFrame.width, textFrame.textAlign);
				
				// The wrapped text is written back into the frame, so rendering the same page
				// again wraps already wrapped text.
				textFrame.text = fixedText;
				
				Bitmap tempBitmap = PageRenderer.createPlainTextBitmap(context, fixedText, textFrame.fontFamily, 
			    		Color.rgb(textFrame.red, textFrame.green, textFrame.blue), textFrame.fontSize, textFrame.width, textFrame.textAlign);
				
				Drawable textDrawable = new BitmapDrawable(tempBitmap);
		
				if (textFrame.verticalAlign.equals("middle")) {
					// The top is shifted inside the frame by the rendered text height to center or
					// bottom-align it; this also changes the frame permanently.
					textFrame.top = (textFrame.height - tempBitmap.getHeight()) / 2.0f + textFrame.top;
				} else if (textFrame.verticalAlign.equals("bottom")) {
					textFrame.top = textFrame.height - tempBitmap.getHeight() + textFrame.top;
				}

				textDrawable.setBounds(
						(int)((textFrame.left / scaleFactor)+xmargin),
						(int)((textFrame.top / scaleFactor)+ymargin),
						(int)((textFrame.left / scaleFactor) + textFrame.width /scaleFactor +xmargin),
						(int)((textFrame.top / scaleFactor) + tempBitmap.getHeight()/scaleFactor +ymargin) );
				textDrawable.draw(canvas);
		} // end for text frames
    	  	
	    	 // draw the card shadow on top
	    	 AssetManager assetManager = context.getAssets();  
	    	 Drawable shadowDrawable = null;
	    	 try{  
	    		// An empty shadowFile (unlisted card types) makes open fail; shadowDrawable stays
	    		// null and the outer catch makes the method return null.
	    		InputStream inputStream = assetManager.open(shadowFile);  
		        BufferedInputStream bufferedStream = new BufferedInputStream(inputStream);  
		        shadowDrawable = new BitmapDrawable(bufferedStream);  
	    	} catch(IOException e) {  
	    		e.printStackTrace();  
	    	}
	    	if ( calendar.cardType == 29 ) {
		    // The wood wall shadow (type 29) is shifted up 20 px, above the bitmap's top edge.
		    shadowDrawable.setBounds( 0, -20, (int)(scaledWidth + gapX), (int)(scaledHeight + gapY) );
	    	} else {
		    shadowDrawable.setBounds( 0, 0, (int)(scaledWidth + gapX), (int)(scaledHeight + gapY) );
		}
	    shadowDrawable.draw(canvas);
		return bitmap;
      } catch (Exception e) {
	    	e.printStackTrace();
      } 

      // Any exception during rendering leaves the partly drawn bitmap unused and returns null, so
      // callers must handle null.
      return null;
    }



    /**
     * Codes 9, 10 and 11 share one name. Any code outside 1 to 13 returns an empty string.
     */
    public static final String getStickerTypeName(int stickerType) {
        String displayName = "";

        switch (stickerType) {
            case 1:
                displayName = "빅사각형 스티커";
                break;
            case 2:
                displayName = "원형 스티커";
                break;
            case 3:
                displayName = "정사각형 스티커";
                break;
            case 4:
                displayName = "직사각형 스티커";
                break;
            case 5:
                displayName = "판스티커";
                break;
            case 6:
                displayName = "수능완성 스티커 2020";
                break;
            case 7:
                displayName = "타투스티커";
                break;
            case 8:
                displayName = "카드스티커";
                break;
            case 9:
            case 10:
            case 11:
                displayName = "틴케이스";
                break;
            case 12:
                displayName = "스마트톡";
                break;
            case 13:
                displayName = "마그넷";
                break;
        }
        return displayName;
    }

    /**
     * Only the three-letter codes listed are known; any other code maps to an empty string. A null
     * code throws, because switching on a String dereferences it.
     */
    public static final String expandColorCode(String colorCode) {
        String colorName;
        switch (colorCode) {
            case "blk":
                colorName = "black";
                break;
            case "whi":
                colorName = "white";
                break;
            case "gry":
                colorName = "gray";
                break;
            case "blu":
                colorName = "blue";
                break;
            case "grn":
                colorName = "green";
                break;
            case "nav":
                colorName = "navy";
                break;
            case "brn":
                colorName = "brown";
                break;
            case "beg":
                colorName = "beige";
                break;
            default:
                colorName = "";
        }
        return colorName;
    }

    /**
     * Codes are offset by 21 into the name table, so 21 maps to index 0 and 23 to index 2. Codes
     * below 21, or past the end of the table, throw ArrayIndexOutOfBoundsException.
     */
    public static String manipulateTypeCodeToName(int paperType) {
        // paper type codes start at 21
        int index = paperType - 21;
        String typeName = StoragePaths.paperTypeLabels[index];
        return typeName;
    }

    /**
     * Builds the whole page as one bitmap, layered back to front: backdrop for type 7, background
     * file, "deco_low" icons, masked photos, "deco_high" icons, then a per-type overlay. The order
     * is the stacking order, so moving a step changes what covers what. Returns null when the page
     * bitmap cannot be created or any step outside the per-item handlers throws.
     */
    public static Bitmap renderCompositeStickerPage(Context context, StickerPage pageObject, float nScale, int nPaperType) {
        float w = pageObject.getPageWidth() * nScale;
        // Height is scaled later, at the point where sh is computed. Both sizes are truncated to
        // whole pixels; for example, a width of 300 at scale 2.5 gives 750, and 301 at 0.5 gives
        // 150.
        float h = pageObject.getPageHeight();

        int sw;
        int sh;
        Bitmap bitmap;
        Canvas CVS;

        try {
            sw = (int) w;
            sh = (int) (h * nScale);

            bitmap = Bitmap.createBitmap(sw, sh,
                    Bitmap.Config.ARGB_8888);

            CVS = new Canvas(bitmap);

            // tattoo sheets are drawn over a transparent backdrop
            if (nPaperType == 7) {
                Drawable back = null;
                try {
                    Bitmap backBitmap = ((BitmapDrawable) context.getResources()
                            .getDrawable(R.drawable.sticker_transparent_back)).getBitmap();
                    back = new BitmapDrawable(backBitmap);
                } catch (Exception e) {
                }

                back.setBounds(0, 0, sw, sh);
                back.draw(CVS);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Failing to allocate the page bitmap or its backdrop gives null rather than a partial
            // page.
            return null;
        }

        try {
            String bgPath = pageObject.getBackgroundFileName();
            Drawable bg = null;
            try {
                FileInputStream is = new FileInputStream(StoragePaths.stickerPBackgroundPath
                        + bgPath);
                bg = new BitmapDrawable(is);
            } catch (FileNotFoundException e) {
            }

            // The background is stretched to the full page size whatever its own aspect ratio.
            bg.setBounds(0, 0, sw, sh);
            bg.draw(CVS);

            // decorations placed below the photos
            for (StickerPage.IconFrame iconFrame : pageObject.iconFrames) {
                // Matching uses contains, not equals, so a layer name holding both "deco_low" and
                // "deco_high" is drawn in both passes.
                if (!iconFrame.elementId.contains("deco_low")) {
                    continue;
                }
                try {
                    float left = iconFrame.posX;
                    int l = (int) (left * nScale);
                    float top = iconFrame.posY;
                    int t = (int) (top * nScale);
                    int r = (int) ((left + iconFrame.frameWidth) * nScale);
                    int b = (int) ((top + iconFrame.frameHeight) * nScale);

                    BitmapDrawable icon;
                    try {
                        FileInputStream is = new FileInputStream(
                                StoragePaths.stickerPIconPath
                                        + iconFrame.filename);
                        icon = new BitmapDrawable(is);
                    } catch (FileNotFoundException e) {
                        Log.d("PJSLOG", "file not found");
                        continue;
                    }

                    icon.setBounds(l, t, r, b);
                    icon.draw(CVS);
                    // The icon's pixels are already on the page canvas, so its bitmap is released
                    // right away to keep memory down across many icons.
                    if (icon.getBitmap() != null) {
                        icon.getBitmap().recycle();
                    }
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

            for (int i = 0; i < pageObject.imageFrames.size(); i++) {
                // Frames and pageImages are matched by the same index i, so both lists must stay
                // in the same order. Each frame is cast to ImageFrame, so any other Frame type in
                // the list throws here and ends the whole render with null.
                StickerPage.ImageFrame imgFrame = pageObject.imageFrames.get(i);
                float posA;
                float posB;
                float posT;
                float posX;
                if (imgFrame != null) {
                    posA = imgFrame.posX * nScale;
                    posB = imgFrame.posY * nScale;
                    posT = imgFrame.frameWidth * nScale;
                    posX = imgFrame.frameHeight * nScale;
                } else {
                    posA = 0.0f;
                    posB = 0.0f;
                    posT = 0.0f;
                    posX = 0.0f;
                }

                String filePath;
                // An empty path is used when there is no image for this frame index.
                if (pageObject.images.get(i) != null
                        && pageObject.images.size() > i) {
                    filePath = pageObject.images.get(i).name;
                } else {
                    filePath = "";
                }

                PageImage pageImg = pageObject.images.get(i);
                if (imgFrame != null) {
                    PageImage image = pageObject.images.get(i);
                    if (image != null) {
                        Bitmap resized;
                        if (!image.flipped) {
                            Resources resources = context.getResources();
                            Bitmap decoded = AppUtils.loadBitmapAspect(filePath, 1024,
                                    image.type2, 1.0f, posX / posT);
                            resized = new BitmapDrawable(resources, decoded).getBitmap();
                        } else {
                            Bitmap resized1 = AppUtils.loadBitmapRotated(filePath, 1024,
                                    image.type2);

                            // scale from page units to pixels of the decoded image
                            float fWidth = resized1.getWidth()
                                    / (image.endY - image.endX);

                            int left = (int) ((imgFrame.posX - image.endX) * fWidth);
                            int top = (int) ((imgFrame.posY - image.cropLeft) * fWidth);
                            int width = (int) (imgFrame.frameWidth * fWidth);
                            int height = (int) (imgFrame.frameHeight * fWidth);

                            // The clamps keep the crop inside the decoded image, since
                            // createBitmap rejects a region past the source edges. A negative
                            // offset becomes 0, and an overhanging width or height is cut back to
                            // the image edge.
                            if (left < 0)
                                left = 0;
                            if (top < 0)
                                top = 0;
                            if ((left + width) > resized1.getWidth())
                                width = resized1.getWidth() - left;
                            if ((top + height) > resized1.getHeight())
                                height = resized1.getHeight() - top;

                            resized = Bitmap.createBitmap(resized1, left,
                                    top, width, height);
                        }

                        Paint paintBmp = new Paint(), paintMask = new Paint();
                        paintBmp.setAntiAlias(true);
                        paintBmp.setFilterBitmap(true);
                        paintBmp.setDither(true);
                        paintBmp.setSubpixelText(true);
                        // DST_IN keeps the already drawn photo only where the mask is opaque and
                        // scales its alpha by the mask's. The mask is stretched from its own size
                        // to the photo's size, so its shape follows the frame's aspect ratio.
                        paintBmp.setXfermode(new PorterDuffXfermode(
                                PorterDuff.Mode.DST_IN));

                        paintMask.setAntiAlias(true);
                        paintMask.setFilterBitmap(true);
                        paintMask.setDither(true);
                        paintMask.setSubpixelText(true);

                        // The mask shape comes from the image's rotation field. Values 0 to 5 pick
                        // a shape, and any other value keeps mask_rect.
                        int idx = R.drawable.mask_rect;
                        if (pageImg.rotation == 0)
                            idx = R.drawable.mask_rect;
                        else if (pageImg.rotation == 1)
                            idx = R.drawable.mask_ellips;
                        else if (pageImg.rotation == 2)
                            idx = R.drawable.mask_star;
                        else if (pageImg.rotation == 3)
                            idx = R.drawable.mask_trangle;
                        else if (pageImg.rotation == 4)
                            idx = R.drawable.mask_rect2;
                        else if (pageImg.rotation == 5)
                            idx = R.drawable.mask_rect3;

                        BitmapDrawable maskBmp = (BitmapDrawable) context
                                .getResources().getDrawable(idx);
                        Bitmap maskRoundCv = maskBmp.getBitmap();
                        int maskW = maskRoundCv.getWidth();
                        int maskH = maskRoundCv.getHeight();
                        Rect maskR = new Rect(0, 0, maskW, maskH);

                        Rect srcRect = new Rect(0, 0, resized.getWidth(),
                                resized.getHeight());

                        // The masked photo is built off-page at the photo's own size, then scaled
                        // into the frame bounds when drawn.
                        Bitmap testMaskImage = Bitmap.createBitmap(
                                resized.getWidth(),
                                resized.getHeight(), Bitmap.Config.ARGB_8888);

                        Canvas tempCanvas = new Canvas(testMaskImage);
                        // The temporary bitmap starts fully transparent, so the parts cut away by
                        // the mask stay see-through when drawn onto the page.
                        tempCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        tempCanvas.drawBitmap(resized, 0, 0, null);
                        tempCanvas.drawBitmap(maskRoundCv, maskR, srcRect, paintBmp);

                        Drawable tempDraw = new BitmapDrawable(testMaskImage);
                        tempDraw.setBounds((int) posA, (int) posB,
                                (int) (posA + posT), (int) (posB + posX));
                        tempDraw.draw(CVS);

                        // Only the decoded or cropped photo is released here; the masked copy is
                        // left to the garbage collector.
                        resized.recycle();
                    }
                }
            }

            // decorations placed above the photos
            for (StickerPage.IconFrame iconFrame : pageObject.iconFrames) {
                if (!iconFrame.elementId.contains("deco_high")) {
                    continue;
                }
                try {
                    float left = iconFrame.posX;
                    int l = (int) (left * nScale);
                    float top = iconFrame.posY;
                    int t = (int) (top * nScale);
                    int r = (int) ((left + iconFrame.frameWidth) * nScale);
                    int b = (int) ((top + iconFrame.frameHeight) * nScale);

                    BitmapDrawable icon;
                    try {
                        FileInputStream is = new FileInputStream(
                                StoragePaths.stickerPIconPath
                                        + iconFrame.filename);
                        icon = new BitmapDrawable(is);
                    } catch (FileNotFoundException e) {
                        continue;
                    }

                    icon.setBounds(l, t, r, b);
                    icon.draw(CVS);
                    if (icon.getBitmap() != null) {
                        icon.getBitmap().recycle();
                    }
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

            // Each paper-type block returns early, so at most one overlay is applied. Types that
            // reach none of them return the page after the icons. The frame image is optional:
            // when its file is missing, only the border is drawn.
            if (nPaperType == 5) {
                if (new File(StoragePaths.customStickerIndexPath).exists()) {
                    try {
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        FileInputStream is = new FileInputStream(StoragePaths.customStickerIndexPath);
                        BitmapDrawable frame = new BitmapDrawable(is);
                        frame.setBounds(0, 0, width, height);
                        frame.draw(CVS);
                        if (frame.getBitmap() != null) {
                            frame.getBitmap().recycle();
                        }
                    } catch (Exception e) {
                        Log.e("error", "Load icon error");
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
                // The 3-pixel border is centred on the bitmap edges, so about half of each stroke
                // falls outside the bitmap and is clipped.
                Paint paint = new Paint();
                paint.setColor(Color.parseColor("#D1D1D1"));
                paint.setStrokeWidth(3.0f);
                CVS.drawLine(0.0f, 0.0f, bitmap.getWidth(), 0.0f, paint);
                CVS.drawLine(0.0f, 0.0f, 0.0f, bitmap.getHeight(), paint);
                CVS.drawLine(bitmap.getWidth(), 0.0f, bitmap.getWidth(), bitmap.getHeight(), paint);
                CVS.drawLine(0.0f, bitmap.getHeight(), bitmap.getWidth(), bitmap.getHeight(), paint);
                return bitmap;
            }

            // The three tin-case codes share one overlay, matching their shared name in
            // getStickerTypeName.
            if (nPaperType == 11 || nPaperType == 10 || nPaperType == 9) {
                if (new File(StoragePaths.tincaseStickerIndexPath).exists()) {
                    try {
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        FileInputStream is = new FileInputStream(StoragePaths.tincaseStickerIndexPath);
                        BitmapDrawable frame = new BitmapDrawable(is);
                        frame.setBounds(0, 0, width, height);
                        frame.draw(CVS);
                        if (frame.getBitmap() != null) {
                            frame.getBitmap().recycle();
                        }
                    } catch (Exception e) {
                        Log.e("error", "Load icon error");
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
                Paint paint = new Paint();
                paint.setColor(Color.parseColor("#D1D1D1"));
                paint.setStrokeWidth(3.0f);
                CVS.drawLine(0.0f, 0.0f, bitmap.getWidth(), 0.0f, paint);
                CVS.drawLine(0.0f, 0.0f, 0.0f, bitmap.getHeight(), paint);
                CVS.drawLine(bitmap.getWidth(), 0.0f, bitmap.getWidth(), bitmap.getHeight(), paint);
                CVS.drawLine(0.0f, bitmap.getHeight(), bitmap.getWidth(), bitmap.getHeight(), paint);
                return bitmap;
            }

            if (nPaperType == 8) {
                if (new File(StoragePaths.cardStickerIndexPath).exists()) {
                    try {
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        FileInputStream is = new FileInputStream(StoragePaths.cardStickerIndexPath);
                        BitmapDrawable frame = new BitmapDrawable(is);
                        frame.setBounds(0, 0, width, height);
                        frame.draw(CVS);
                        if (frame.getBitmap() != null) {
                            frame.getBitmap().recycle();
                        }
                    } catch (Exception e) {
                        Log.e("error", "Load icon error");
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
                Paint paint = new Paint();
                paint.setColor(Color.parseColor("#D1D1D1"));
                paint.setStrokeWidth(3.0f);
                CVS.drawLine(0.0f, 0.0f, bitmap.getWidth(), 0.0f, paint);
                CVS.drawLine(0.0f, 0.0f, 0.0f, bitmap.getHeight(), paint);
                CVS.drawLine(bitmap.getWidth(), 0.0f, bitmap.getWidth(), bitmap.getHeight(), paint);
                CVS.drawLine(0.0f, bitmap.getHeight(), bitmap.getWidth(), bitmap.getHeight(), paint);
                return bitmap;
            }

            if (nPaperType == 7) {
                if (new File(StoragePaths.tattooStickerIndexPath).exists()) {
                    try {
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        FileInputStream is = new FileInputStream(StoragePaths.tattooStickerIndexPath);
                        BitmapDrawable frame = new BitmapDrawable(is);
                        frame.setBounds(0, 0, width, height);
                        frame.draw(CVS);
                        if (frame.getBitmap() != null) {
                            frame.getBitmap().recycle();
                        }
                    } catch (Exception e) {
                        Log.e("error", "Load icon error");
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
                Paint paint = new Paint();
                paint.setColor(Color.parseColor("#D1D1D1"));
                paint.setStrokeWidth(3.0f);
                CVS.drawLine(0.0f, 0.0f, bitmap.getWidth(), 0.0f, paint);
                CVS.drawLine(0.0f, 0.0f, 0.0f, bitmap.getHeight(), paint);
                CVS.drawLine(bitmap.getWidth(), 0.0f, bitmap.getWidth(), bitmap.getHeight(), paint);
                CVS.drawLine(0.0f, bitmap.getHeight(), bitmap.getWidth(), bitmap.getHeight(), paint);
                return bitmap;
            }

            // The preview is stretched over the whole page and covers everything drawn before it.
            // The composite is then cut to the smarttok_mask shape in a new bitmap, which is
            // returned instead of the page bitmap.
            if (nPaperType == 12) {
                try {
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();

                    // prefer the downloaded preview, fall back to the bundled one
                    Drawable preview;
                    boolean previewFromFile = false;
                    try {
                        String previewPath = StoragePaths.smartTokStickerPath + "smarttok_preview.png";
                        // The file on disk takes priority over the bundled resource. Any error
                        // while loading it falls back to the resource.
                        if (new File(previewPath).exists()) {
                            preview = Drawable.createFromPath(StoragePaths.smartTokStickerPath
                                    + "smarttok_preview.png");
                            previewFromFile = true;
                        } else {
                            preview = context.getResources()
                                    .getDrawable(R.drawable.smarttok_preview);
                        }
                    } catch (Exception e) {
                        preview = context.getResources()
                                .getDrawable(R.drawable.smarttok_preview);
                    }

                    preview.setBounds(0, 0, width, height);
                    preview.draw(CVS);
                    // This cast assumes the file preview loads as BitmapDrawable. Only its own
                    // bitmap is recycled; the resource's is shared by the drawable cache.
                    if (previewFromFile && ((BitmapDrawable) preview).getBitmap() != null) {
                        ((BitmapDrawable) preview).getBitmap().recycle();
                    }

                    Paint paintBmp = new Paint(), paintMask = new Paint();
                    paintBmp.setAntiAlias(true);
                    paintBmp.setFilterBitmap(true);
                    paintBmp.setDither(true);
                    paintBmp.setSubpixelText(true);
                    paintBmp.setXfermode(new PorterDuffXfermode(
                            PorterDuff.Mode.DST_IN));

                    paintMask.setAntiAlias(true);
                    paintMask.setFilterBitmap(true);
                    paintMask.setDither(true);
                    paintMask.setSubpixelText(true);

                    Bitmap maskRoundCv = ((BitmapDrawable) context.getResources()
                            .getDrawable(R.drawable.smarttok_mask)).getBitmap();
                    int maskW = maskRoundCv.getWidth();
                    int maskH = maskRoundCv.getHeight();
                    Rect maskR = new Rect(0, 0, maskW, maskH);

                    int pageW = bitmap.getWidth();
                    int pageH = bitmap.getHeight();
                    Rect pageR = new Rect(0, 0, pageW, pageH);

                    Bitmap maskedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                            Bitmap.Config.ARGB_8888);
                    Canvas maskCanvas = new Canvas(maskedBitmap);
                    maskCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    maskCanvas.drawBitmap(bitmap, 0, 0, null);
                    maskCanvas.drawBitmap(maskRoundCv, maskR, pageR, paintBmp);
                    return maskedBitmap;
                } catch (Exception e) {
                    Log.e("error", "Load icon error");
                    e.printStackTrace();
                    // On failure the unmasked page is returned, so callers still get an image,
                    // just without the smarttok mask.
                    return bitmap;
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    return bitmap;
                }
            }

            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

/**
 * Renders one page into a bitmap, scaled down by displayScale and padded on every side so the
 * shadow frame has room.
 */
	public static final int SHARED_CONSTANT = 0;

	// Vẽ ảnh một trang: nền, trang trí, ảnh trong khung, chữ và khung bóng
	public static final Bitmap renderPage(Context context, Book book, PageLayout layout,
			PageLayout backgroundLayout, float displayScale) {
		Bitmap bitmap;
		Canvas canvas;
		Iterator<PageLayout.IconFrame> i;
		int i2;
		String imageName;
		String bitmapPath;
		for (int i3 = 0; i3 < layout.textFrames.size() && layout.textFrames.get(i3).frameType != 5; i3++) {
		}
		int marginX = 0, marginY = 0;
		// Only a book of type 2 whose page is of kind 1 with an "H" cover gets margins. They are
		// in layout units and are added to every decoration, photo and text position below, but
		// not to the overlay icons or the page background.
		if (book.bookType == 2 && getCoverTypeCode(layout.productType).equals("H") && layout.pageType == 1) {
			if (paperSizeCode(layout.productType).equals("10x8^H")) {
				marginY = 42;
			} else {
				marginY = 56;
			}
			marginX=42;
		}
		// Chọn ảnh khung bóng và lề mở rộng theo loại bìa
		int extendY = 7;
		int extendX;
		String imagePath = "hard_page_10x10.png";
		// Pages of kind 1 choose a cover frame; every other kind chooses a page frame. The padding
		// differs by cover type and version.
		if (layout.pageType == 1) {
			if (getCoverTypeCode(book.version).equals("H")) {
				if (isSupportedType(book.version)) {
					imagePath = "hard_cover_";
					imagePath=imagePath + getPaperSizeName2(layout.productType);
					imagePath= imagePath + ".png";
					extendX = 10;
					extendY = 10;
				} else if (book.version == 9) {
					imagePath = "hard_cover_10x8.png";
					extendX = 10;
					extendY = 10;
				} else if (book.version == 7) {
					imagePath = "hard_cover_7x5.png";
					extendX = 8;
					extendY = 8;
				} else {
					extendX = 28;
					extendY = 10;
				}
			} else if (getCoverTypeCode(book.version).equals("S")) {
				if (isSupportedType(book.version)) {
					imagePath = "soft_cover_";
					imagePath =imagePath+getPaperSizeName2(layout.productType);
					imagePath= imagePath + ".png";
					extendX = 10;
					extendY = 10;
				} else if (book.version == 16) {
					imagePath = "soft_cover_10x8.png";
					extendX = 10;
					extendY = 10;
				} else if (book.version == 15) {
					imagePath = "soft_cover_7x5.png";
					extendX = 8;
					extendY = 8;
				} else {
					extendX = 28;
					extendY = 10;
				}
			} else if (isSpecialCover(book.version)) {
				// With an empty imagePath the shadow lookup further down points at the directory
				// itself. That decode yields no drawable, so no frame is drawn for this cover.
				imagePath = "";
				extendX = 28;
				extendY = 10;
			} else if (isSupportedType(book.version)) {
				imagePath = "leather_cover_icon_";
				imagePath =imagePath+layout.colorName;
				imagePath =imagePath+ "_10x10.png";
				extendX = 0;
				extendY = 0;
			} else {
				imagePath = "leather_cover_icon_";
				imagePath =imagePath+layout.colorName;
				imagePath =imagePath+"_";
				imagePath =imagePath+getPaperSizeName2(layout.productType);
				imagePath =imagePath+".png";
				extendX = 0;
				extendY = 0;
			}
		} else if (getCoverTypeCode(book.version).equals("H")) {
			if (isSupportedType(book.version)) {
				extendX = 28;
				extendY = 10;
			} else if (book.version == 9) {
				extendX = 28;
				extendY = 10;
				imagePath = "hard_page_10x8.png";
			} else if (book.version == 7) {
				// This branch leaves extendY at its default of 7.
				extendX = 18;
				imagePath = "hard_page_7x5.png";
			} else {
				extendX = 28;
				extendY = 10;
			}
		} else if (getCoverTypeCode(book.version).equals("S")) {
			if (isSupportedType(book.version)) {
				extendX = 28;
				extendY = 10;
				imagePath = "soft_page_10x10.png";
			} else if (book.version == 16) {
				extendX = 28;
				extendY = 10;
				imagePath = "soft_page_10x8.png";
			} else if (book.version == 15) {
				extendX = 18;
				imagePath = "soft_page_7x5.png";
			} else {
				extendX = 28;
				extendY = 10;
			}
		} else {
			if (isSupportedType(book.version)) {
				imagePath = "leather_page_";
				imagePath =imagePath+ expandColorCode(book.coverColor);
				imagePath =imagePath+ "_10x10.png";
			} else {
				imagePath = "leather_page_";
				imagePath =imagePath+expandColorCode(book.coverColor);
				imagePath =imagePath+ "_";
				imagePath =imagePath+getPaperSizeName2(book.version);
				imagePath =imagePath+ ".png";
			}
			// This overrides the leather page frame with a per-page file. The page number must
			// parse as an int, or the NumberFormatException aborts the whole render with null.
			if (isSpecialCover(layout.productType) && layout.pageType != 1) {
				imagePath = "page_" + getPaperSizeName2(layout.productType) + "_" + Integer.parseInt(book.pageNumber)
						+ ".png";
			}
			extendX = 28;
			extendY = 10;
		}
		// Padding is split evenly around the page: offset is one side and sizeExtend is both
		// sides. For example, extendX 28 at displayScale 2 gives offsetX 14 and sizeExtendX 28.
		int offsetX = (int) (((float) extendX) / displayScale );
		int offsetY = (int) (((float) extendY) / displayScale);
		int sizeExtendX = (int) ((((float) extendX) * 2.0f) / displayScale);
		int sizeExtendY = (int) ((((float) extendY) * 2.0f) / displayScale);
		float bitmapWidth = (layout.getPageWidth()) / displayScale ;
		float bitmapHeight = (layout.getPageHeight()) / displayScale;
		try {
			// Canvas size = scaled page plus both paddings, e.g. a 1000-unit page at scale 2 with
			// extendX 28 gives 500 + 28 = 528 px.
			bitmap = Bitmap.createBitmap((int) (bitmapWidth) + sizeExtendX, ((int) (bitmapHeight)) + sizeExtendY,
					Bitmap.Config.ARGB_8888);
			canvas = new Canvas(bitmap);
			// On a hard cover's inner pages the facing page's background is painted first,
			// mirrored, so it shows through where the page's own background leaves gaps.
			if (book.bookType == 2 && getCoverTypeCode(book.version).equals("H") && layout.pageType != 1) {
				// Nền của trang đối diện, lật ngang
				Bitmap localBitmap = decodeSampledBitmap(
						StoragePaths.galrilioV2BackgroundPath + backgroundLayout.getBackgroundFile(),
						(int) (bitmapWidth) + sizeExtendX, ((int) (bitmapHeight)) + sizeExtendY);
				// When margins are in use, the decoded background is cropped by the margin first.
				// displayScaleEx converts layout units to decoded pixels along the axis the bitmap
				// was reduced more on.
				if (marginX != 0) {
					float postDecoHeight;
					float frameHeight;
					if (backgroundLayout.getPageWidth() / localBitmap.getWidth() > backgroundLayout.getPageHeight()
							/ localBitmap.getHeight()) {
						postDecoHeight = layout.getPageWidth();
						frameHeight = (float) localBitmap.getWidth();
					} else {
						postDecoHeight = layout.getPageHeight();
						frameHeight = (float) localBitmap.getHeight();
					}
					// For example, a page width of 1000 over a decoded width of 500 gives
					// displayScaleEx 2, so marginX 42 crops 21 px off each side.
					float displayScaleEx = postDecoHeight / frameHeight;
					localBitmap = Bitmap.createBitmap(localBitmap, (int) (((float) marginX) / displayScaleEx),
							(int) (((float) marginY) / displayScaleEx),
							(int) (((layout.getPageWidth()) - (((float) marginX) * 2.0f)) / displayScaleEx),
							(int) (((layout.getPageHeight()) - (((float) marginY) * 2.0f)) / displayScaleEx));
				}
				Bitmap bgBitmap = Bitmap.createBitmap((int) (bitmapWidth) + sizeExtendX,
						((int) (bitmapHeight)) + sizeExtendY, Bitmap.Config.ARGB_8888);
				Canvas canvas3 = new Canvas(bgBitmap);
				Drawable drawable = new BitmapDrawable(localBitmap);
				drawable.setBounds(0, 0, (int) (bitmapWidth) + sizeExtendX,
						((int) (bitmapHeight)) + sizeExtendY);
				drawable.draw(canvas3);
				// preScale(-1, 1) around the canvas centre mirrors the background left to right
				// without shifting it.
				Matrix matrix = new Matrix();
				matrix.preScale(-1.0f, 1.0f, (((int) (((float) sizeExtendX + bitmapWidth) )) / 2),
						(((int) (((float) sizeExtendY + bitmapHeight) )) / 2));
				canvas.drawBitmap(bgBitmap, matrix, null);
			}
			imageName = layout.getBackgroundFile();
			// Leather covers of kind 1 take their background from the shadow directory. Special
			// covers also replace the file name with one built from the paper size and the book
			// id.
			if (layout.pageType == 1 && getCoverTypeCode(layout.productType).equals("L")) {
				String shadowDir;
				if(book.bookType == 1){
					shadowDir = StoragePaths.galrilioShadowPath;
				}else{
					shadowDir = StoragePaths.galrilioV2ShadowPath;
				}
				if (isSpecialCover(book.version)) {
					imageName = "leather_cover_";
					imageName= imageName +getPaperSizeName2(book.version);
					imageName= imageName+ "_";
					imageName = imageName+book.bookId;
					imageName= imageName+ ".jpg";
					bitmapPath =StoragePaths.galrilioV2ShadowPath;
				} else {
					bitmapPath = StoragePaths.galrilioV2ShadowPath;
				}
			} else if(book.bookType == 1){
				bitmapPath =StoragePaths.galrilioBackgroundPath;
			}else{
				bitmapPath = StoragePaths.galrilioV2BackgroundPath;
			}
			String file = bitmapPath +imageName;
			BitmapDrawable drawable = null;
			try {
				// A missing background file is skipped and the rest of the page still renders.
				if (new File(file).exists()) {
					FileInputStream bitmapStream = new FileInputStream(file);
					drawable = new BitmapDrawable(bitmapStream);
					drawable.setBounds(offsetX, offsetY, offsetX+((int) (bitmapWidth)),
							offsetY+ ((int) (bitmapHeight)));
					// Special cover pages stretch the background over the padding as well, not
					// just the page area.
					if (isSpecialCover(book.version) && layout.pageType == 1) {
						drawable.setBounds(0, 0, ((int) (bitmapWidth)) + sizeExtendX,
								((int) (bitmapHeight)) + sizeExtendY);
					}
					drawable.draw(canvas);
				}
			} catch (FileNotFoundException e3) {
				drawable = null;
			}
			// Biểu tượng lớp phủ; với bìa đặc biệt dùng ảnh bìa của người dùng
			i = layout.overlayIcons.iterator();
			while (i.hasNext()) {
				PageLayout.IconFrame iconFrame = i.next();
				try {
					// For special covers the icon stands for the user's cover image, so its frame
					// is recomputed here and the fields of iconFrame are changed in place.
					if (isSpecialCover(book.version) && layout.pageType == 1) {
						try {
							// When the book has no source size, it is filled from the icon's own
							// size. The values are written back to book, so later renders reuse
							// them.
							if (book.sourceWidth == null || book.sourceHeight == null || book.sourceWidth.equals("")
									|| book.sourceHeight.equals("")) {
								book.sourceHeight = String.format("%f", iconFrame.height);
								book.sourceWidth = String.format("%f", iconFrame.width);
							}
							// Layout mode "2" pins the image to the bottom-right corner. Every
							// other mode centres it and derives its height from the source aspect
							// ratio. For example, a width of 300 with a source of 600x400 gives
							// height 200.
							if (book.layoutMode == 2) {
								iconFrame.left = layout.getPageWidth() - iconFrame.width;
								iconFrame.top = layout.getPageHeight() - iconFrame.height;
							} else {
								float halfWidth = layout.getPageWidth() / 2.0f;
								float halfWidth2 = layout.getPageWidth() / 2.0f;
								float width = iconFrame.width;
								iconFrame.left = androidx.activity.result.SpanMath.offset(halfWidth2, width, 2.0F, halfWidth);
								iconFrame.height = width / Float.parseFloat(book.sourceWidth)
										* Float.parseFloat(book.sourceHeight);
								iconFrame.top = (layout.getPageHeight() - iconFrame.height) / 2.0f;
							}
						} catch (Exception e4) {
							e4.printStackTrace();
						}
					}
					// Frame edges are converted to canvas pixels and then shifted by the padding
					// offset when drawn.
					int left = (int) (iconFrame.left / displayScale );
					int top = (int) (iconFrame.top / displayScale );
					int right = (int) ((iconFrame.left + iconFrame.width) / displayScale );
					int bottom = (int) ((iconFrame.top + iconFrame.height) / displayScale );
					try {
						// The cover number must parse as an int. A failure is caught by the outer
						// handler, which logs it and skips only this icon.
						if (isSpecialCover(book.version) && layout.pageType == 1) {
							iconFrame.iconFile = "coverfrom_" + String.format("%d", Integer.parseInt(book.coverNumber)) + "_"
									+ book.coverSuffix + ".png";
						}
						bitmapPath = StoragePaths.galrilioV2DecoPath;
						file = bitmapPath + iconFrame.iconFile;
						if (book.bookType == 1) {
							file = StoragePaths.galrilioDecoPath + iconFrame.iconFile;
						}
						if (new File(file).exists()) {
							if (book.bookType == 1) {
								FileInputStream decoStream = new FileInputStream(StoragePaths.galrilioDecoPath + iconFrame.iconFile);
								drawable = new BitmapDrawable(decoStream);
							} else {
								FileInputStream decoStream = new FileInputStream(StoragePaths.galrilioV2DecoPath + iconFrame.iconFile);
								drawable = new BitmapDrawable(decoStream);
							}
							drawable.setBounds(left + offsetX, top + offsetY, right + offsetX, bottom + offsetY);
							drawable.draw(canvas);
						}
					} catch (FileNotFoundException e4) {
					}
					// The bitmap is recycled right after drawing to free memory before the next
					// decoration is decoded.
					if (drawable != null) {
						if (drawable.getBitmap() != null) {
							drawable.getBitmap().recycle();
						}
					}
				} catch (RuntimeException e5) {
					Log.e("Load icon error", iconFrame.iconFile);
					e5.printStackTrace();
				} catch (Exception e6) {
					Log.e("Load icon error", iconFrame.iconFile);
					e6.printStackTrace();
				} catch (OutOfMemoryError e7) {
					e7.printStackTrace();
				}
			}
			// Trang trí lớp dưới
			i = layout.iconFrames.iterator();
			while (i.hasNext()) {
				PageLayout.IconFrame iconFrame = i.next();
				if (iconFrame.iconId.equals("deco_low") || iconFrame.iconId.equals("layout_deco_low")) {
					try {
						int left = (int) ((iconFrame.left + ((float) marginX)) / displayScale );
						int top = (int) ((iconFrame.top + ((float) marginY)) / displayScale);
						int right = (int) ((((iconFrame.left + iconFrame.width) + ((float) marginX)) / displayScale));
						int bottom = (int) ((((iconFrame.top + iconFrame.height) + ((float) marginY)) / displayScale));
						try {
							bitmapPath =StoragePaths.galrilioV2DecoPath;
							file = bitmapPath + iconFrame.iconFile;
							if(book.bookType == 1) {
								file = StoragePaths.galrilioDecoPath + iconFrame.iconFile;
							}
							if(new File(file).exists()) {
								if (book.bookType == 1) {
									FileInputStream decoStream = new FileInputStream(StoragePaths.galrilioDecoPath + iconFrame.iconFile);
									drawable = new BitmapDrawable(decoStream);
								} else{
									FileInputStream decoStream = new FileInputStream(StoragePaths.galrilioV2DecoPath + iconFrame.iconFile);
									drawable = new BitmapDrawable(decoStream);
								}
								drawable.setBounds(left + offsetX, top + offsetY, right + offsetX, bottom + offsetY);
								drawable.draw(canvas);
							}
						} catch (FileNotFoundException e4) {
						}
						if (drawable != null) {
							if (drawable.getBitmap() != null) {
								drawable.getBitmap().recycle();
							}
						}
					} catch (RuntimeException e8) {
						Log.e("Load icon error", iconFrame.iconFile);
						e8.printStackTrace();
					} catch (Exception e9) {
						Log.e("Load icon error", iconFrame.iconFile);
						e9.printStackTrace();
					} catch (OutOfMemoryError e10) {
						e10.printStackTrace();
					}
				}
			}
			i = layout.frameIcons.iterator();
			while (i.hasNext()) {
				PageLayout.IconFrame iconFrame = i.next();
				if (iconFrame.iconId.equals("deco_low")) {
					try {
						int left = (int) ((iconFrame.left + ((float) marginX)) / displayScale );
						int top = (int) ((iconFrame.top + ((float) marginY)) / displayScale);
						int right = (int) ((((iconFrame.left + iconFrame.width) + ((float) marginX)) / displayScale));
						int bottom = (int) ((((iconFrame.top + iconFrame.height) + ((float) marginY)) / displayScale));
						try {
							bitmapPath =StoragePaths.galrilioV2DecoPath;
							file = bitmapPath + iconFrame.iconFile;
							if(book.bookType == 1) {
								file = StoragePaths.galrilioDecoPath + iconFrame.iconFile;
							}
							if(new File(file).exists()) {
								if (book.bookType == 1) {
									FileInputStream decoStream = new FileInputStream(StoragePaths.galrilioDecoPath + iconFrame.iconFile);
									drawable = new BitmapDrawable(decoStream);
								} else{
									FileInputStream decoStream = new FileInputStream(StoragePaths.galrilioV2DecoPath + iconFrame.iconFile);
									drawable = new BitmapDrawable(decoStream);
								}
								drawable.setBounds(left + offsetX, top + offsetY, right + offsetX, bottom + offsetY);
								drawable.draw(canvas);
							}
						} catch (FileNotFoundException e4) {
						}
						if (drawable != null) {
							if (drawable.getBitmap() != null) {
								drawable.getBitmap().recycle();
							}
						}
					} catch (RuntimeException e8) {
						Log.e("Load icon error", iconFrame.iconFile);
						e8.printStackTrace();
					} catch (Exception e9) {
						Log.e("Load icon error", iconFrame.iconFile);
						e9.printStackTrace();
					} catch (OutOfMemoryError e10) {
						e10.printStackTrace();
					}
				}
			}
			// Ảnh trong khung, cắt theo mặt nạ
			i2 = 0;
			while (i2 < layout.imageFrames.size()) {
				PageLayout.Frame frame = (PageLayout.ImageFrame) layout.imageFrames.get(i2);
				float offsetLeft = 98.0f;
				float offsetTop = 79.0f;
				float frameWidth = 154.0f;
				float frameHeight = 153.0f;
				if (frame != null) {
					offsetLeft = (frame.left + ((float) marginX)) / displayScale;
					offsetTop = (frame.top + ((float) marginY)) / displayScale;
					frameWidth = frame.width / displayScale;
					frameHeight = frame.height / displayScale;
				}
				// A frame with no matching or named image is left empty. Photos are paired with
				// frames by index.
				if (layout.images.size() > i2 && layout.images.get(i2) != null) {
					imageName =  layout.images.get(i2).name;
				} else {
					imageName = "";
				}
				if (frame != null && !imageName.equals("")) {
					PageImage iconImageBitmap = layout.images.get(i2);
					Bitmap bitmap_rotate;
					// For flipped images the crop comes from the image's endX, endY and cropLeft
					// fields. The scale is the loaded width divided by (endY - endX), and negative
					// offsets are clamped to 0.
					if (iconImageBitmap != null && iconImageBitmap.flipped ) {
						Bitmap sourceBitmap = AppUtils.loadBitmapRotated(imageName, 1024, iconImageBitmap.type2);
						float hp2 = sourceBitmap.getWidth();
						float cropStart = iconImageBitmap.endX;
						float displayScaleEx = hp2 / (iconImageBitmap.endY - cropStart);
						int offsetXEx = (int) ((frame.left - cropStart) * displayScaleEx);
						int offsetYEx = (int) ((frame.top - iconImageBitmap.cropLeft) * displayScaleEx);
						int hFrameEx = (int) (frame.width * displayScaleEx);
						int vFrameEx = (int) (frame.height * displayScaleEx);
						if (offsetXEx < 0) {
							offsetXEx = 0;
						}
						if (offsetYEx < 0) {
							offsetYEx = 0;
						}
						bitmap_rotate = Bitmap.createBitmap(sourceBitmap, offsetXEx, offsetYEx,
								offsetXEx + hFrameEx > sourceBitmap.getWidth() ? sourceBitmap.getWidth() - offsetXEx : hFrameEx,
								offsetYEx + vFrameEx > sourceBitmap.getHeight() ? sourceBitmap.getHeight() - offsetYEx : vFrameEx);
					} else if (iconImageBitmap != null && iconImageBitmap.loaded) {
						Bitmap sourceBitmap = AppUtils.loadBitmapRotated(imageName, 1024,iconImageBitmap.type2);
						float displayScaleEx;
						// type2 is passed as the rotation to the loader. When it is not a multiple
						// of 180, the loaded width corresponds to the stored height, so the scale
						// divides by imageHeight.
						if (iconImageBitmap.type2 % 180 == 0) {
							displayScaleEx = iconImageBitmap.imageWidth;
						} else {
							displayScaleEx = iconImageBitmap.imageHeight;
						}
						displayScaleEx = sourceBitmap.getWidth()/ displayScaleEx;
						PageSpec crop = iconImageBitmap.filter;
						float cropLeft = crop.left;
						int offsetXEx = (int) (cropLeft * displayScaleEx);
						float cropTop = crop.top;
						int offsetYEx = (int) (cropTop * displayScaleEx);
						int hFrameEx = (int) ((crop.rotation - cropLeft) * displayScaleEx);
						int vFrameEx = (int) ((crop.alpha - cropTop) * displayScaleEx);
						// The crop is clamped to the loaded bitmap, since createBitmap throws if
						// the region falls outside the source.
						if (offsetXEx < 0) {
							offsetXEx = 0;
						}
						if (offsetYEx < 0) {
							offsetYEx = 0;
						}
						if (offsetXEx + hFrameEx > sourceBitmap.getWidth()) {
							hFrameEx = sourceBitmap.getWidth() - offsetXEx;
						}
						if (offsetYEx + vFrameEx > sourceBitmap.getHeight()) {
							vFrameEx = sourceBitmap.getHeight() - offsetYEx;
						}
						bitmap_rotate = Bitmap.createBitmap(sourceBitmap, offsetXEx, offsetYEx, hFrameEx, vFrameEx);
					} else {
						// Images not yet cropped are loaded to fit the frame's aspect ratio,
						// height over width.
						bitmap_rotate = new BitmapDrawable(context.getResources(), AppUtils.loadBitmapAspect(imageName, 1024, iconImageBitmap.type2, 1f , frameHeight  / frameWidth )).getBitmap();
					}
					Paint paint = new Paint();
					Paint extraPaint = new Paint();
					paint.setAntiAlias(true);
					paint.setFilterBitmap(true);
					paint.setDither(true);
					paint.setSubpixelText(true);
					// DST_IN keeps the photo's pixels only where the mask is opaque. The mask is
					// stretched to the photo size, which shapes the photo.
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
					extraPaint.setAntiAlias(true);
					extraPaint.setFilterBitmap(true);
					extraPaint.setDither(true);
					extraPaint.setSubpixelText(true);
					// The rotation field selects the mask shape, values 0 to 5. Any other value
					// keeps the rectangle.
					int resourceMask = R.drawable.mask_rect;
					if (layout.images.get(i2).rotation == 0) {
						resourceMask = R.drawable.mask_rect;
					} else if (layout.images.get(i2).rotation == 1) {
						resourceMask = R.drawable.mask_ellips;
					} else if (layout.images.get(i2).rotation == 2) {
						resourceMask = R.drawable.mask_star;
					} else if (layout.images.get(i2).rotation == 3) {
						resourceMask = R.drawable.mask_trangle;
					} else if (layout.images.get(i2).rotation == 4) {
						resourceMask = R.drawable.mask_rect2;
					} else if (layout.images.get(i2).rotation == 5) {
						resourceMask = R.drawable.mask_rect3;
					}
					Bitmap iconMaskBitmap = ((BitmapDrawable) context.getResources().getDrawable(resourceMask)).getBitmap();
					Rect srcRectBitmap = new Rect(0, 0, iconMaskBitmap.getWidth(), iconMaskBitmap.getHeight());
					Rect dstRectBitmap = new Rect(0, 0, bitmap_rotate.getWidth(), bitmap_rotate.getHeight());
					Bitmap mutablePicture = Bitmap.createBitmap(bitmap_rotate.getWidth(), bitmap_rotate.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas buildingCanvas = new Canvas(mutablePicture);
					buildingCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					buildingCanvas.drawBitmap(bitmap_rotate, 0.0f, 0.0f, null);
					buildingCanvas.drawBitmap(iconMaskBitmap, srcRectBitmap, dstRectBitmap, paint);
					drawable = new BitmapDrawable(mutablePicture);
					// A cropIndex of 0 or more insets the photo by 4 px. Flipped images with an
					// index also get a 4 px outline, 2 px inside the frame, in the palette colour
					// at that index.
					if (iconImageBitmap.cropIndex > -1) {
						float indent = 4;
						drawable.setBounds((int) (offsetLeft + indent + offsetX), (int) (offsetTop + indent + offsetY),
								(int) (frameWidth + offsetLeft - indent + offsetX), (int) (frameHeight + offsetTop - indent + offsetY));
					} else {
						drawable.setBounds((int) (offsetLeft + offsetX), (int) (offsetTop + offsetY),
								(int) (frameWidth + offsetLeft + offsetX), (int) (frameHeight + offsetTop + offsetY));
					}
					drawable.draw(canvas);
					bitmap_rotate.recycle();
					if (iconImageBitmap.flipped && iconImageBitmap.cropIndex > -1) {
						Paint rectPaint = new Paint();
						Rect rect = new Rect(((int) offsetLeft) + offsetX + 2, ((int) offsetTop) + offsetY + 2,
								((int) (offsetLeft + frameWidth + offsetX)) - 2,
								((int) (offsetTop + frameHeight + offsetY)) - 2);
						rectPaint.setStyle(Paint.Style.STROKE);
						rectPaint.setStrokeWidth(4.0f);
						rectPaint.setColor(PhotoBookRegistry.palette[iconImageBitmap.cropIndex]);
						rectPaint.setAntiAlias(true);
						// The ellipse mask (value 1) gets an oval outline; every other shape gets
						// a rectangle.
						if (layout.images.get(i2).rotation == 1) {
							canvas.drawOval(new RectF(rect), rectPaint);
						} else {
							canvas.drawRect(rect, rectPaint);
						}
					}
				}
				i2++;
			}
			// tp is configured here but is not passed to the text helpers below.
			Typeface TF = loadTypeface(book.fontFace, context);
			Paint tp = new Paint();
			tp.setTypeface(TF);
			tp.setStrokeWidth(1.0f);
			tp.setTextAlign(Paint.Align.CENTER);
			tp.setStyle(Paint.Style.FILL);
			tp.setAntiAlias(true);
			// Trang trí lớp trên
			i = layout.iconFrames.iterator();
			while (i.hasNext()) {
				PageLayout.IconFrame iconFrame = i.next();
				if (iconFrame.iconId.equals("deco_high" )|| iconFrame.iconId.equals("layout_deco_high")) {
					try {
						int left = (int) ((iconFrame.left + ((float) marginX)) / displayScale );
						int top = (int) ((iconFrame.top + ((float) marginY)) / displayScale );
						int right = (int) ((((iconFrame.left + iconFrame.width) + ((float) marginX)) / displayScale));
						int bottom = (int) ((((iconFrame.top + iconFrame.height) + ((float) marginY)) / displayScale));
						try {
							bitmapPath = StoragePaths.galrilioV2DecoPath;
							file = bitmapPath + iconFrame.iconFile;
							if (book.bookType == 1) {
								file = StoragePaths.galrilioDecoPath + iconFrame.iconFile;
							}
							if(new File(file).exists()) {
								if (book.bookType == 1) {
									FileInputStream decoStream = new FileInputStream(StoragePaths.galrilioDecoPath + iconFrame.iconFile);
									drawable = new BitmapDrawable(decoStream);
								} else {
									FileInputStream decoStream = new FileInputStream(StoragePaths.galrilioV2DecoPath + iconFrame.iconFile);
									drawable = new BitmapDrawable(decoStream);
								}
								drawable.setBounds(left + offsetX, top + offsetY, right + offsetX, bottom + offsetY);
								drawable.draw(canvas);
							}
						} catch (FileNotFoundException e11) {
						}
						if (drawable != null) {
							if (drawable.getBitmap() != null) {
								drawable.getBitmap().recycle();
							}
						}
					} catch (RuntimeException e12) {
						Log.e("Load icon error", iconFrame.iconFile);
						e12.printStackTrace();
					} catch (Exception e13) {
						Log.e("Load icon error", iconFrame.iconFile);
						e13.printStackTrace();
					} catch (OutOfMemoryError e14) {
						e14.printStackTrace();
					}
				}
			}
			i = layout.frameIcons.iterator();
			while (i.hasNext()) {
				// frameIcons only take "deco_high" here; the "layout_deco_high" id is matched only
				// in iconFrames.
				PageLayout.IconFrame iconFrame = i.next();
				if (!iconFrame.iconId.equals("deco_high")) {
					continue;
				}
				try {
					int left = (int) ((iconFrame.left + ((float) marginX)) / displayScale);
					int heightDraw = (int) ((iconFrame.top + ((float) marginY)) / displayScale );
					int widthDraw = (int) ((((iconFrame.left + iconFrame.width) + ((float) marginX)) / displayScale) );
					int bottom = (int) ((((iconFrame.top + iconFrame.height) + ((float) marginY)) / displayScale));
					try {
						String dp = StoragePaths.galrilioV2DecoPath;
						String file1 = dp + iconFrame.iconFile;
						if(book.bookType == 1) {
							file1 = StoragePaths.galrilioDecoPath + iconFrame.iconFile;
						}

						if (new File(file1).exists()) {
							if (book.bookType == 1) {
								FileInputStream decoStream = new FileInputStream(
										StoragePaths.galrilioDecoPath + iconFrame.iconFile);
								drawable = new BitmapDrawable(decoStream);
							} else {
								FileInputStream decoStream = new FileInputStream(
										StoragePaths.galrilioV2DecoPath + iconFrame.iconFile);
								drawable = new BitmapDrawable(decoStream);
							}
							drawable.setBounds(left + offsetX, heightDraw + offsetY, widthDraw + offsetX, bottom + offsetY);
							drawable.draw(canvas);
						}
					} catch (FileNotFoundException e15) {
					}
					if (drawable != null) {
						if (drawable.getBitmap() != null) {
							drawable.getBitmap().recycle();
						}
					}
				} catch (RuntimeException e16) {
					Log.e("Load icon error", iconFrame.iconFile);
					e16.printStackTrace();
				} catch (Exception e17) {
					Log.e("Load icon error", iconFrame.iconFile);
					e17.printStackTrace();
				} catch (OutOfMemoryError e18) {
					e18.printStackTrace();
				}
			}
			// Chữ; khung dọc (loại 6) và khung gáy được xoay 90 độ
			for (PageLayout.TextFrame textFrame : layout.textFrames) {
				String text;
				int textSize;
				if (textFrame != null) {
					// Empty text is skipped. Wrapped text is written back to the frame, so the
					// layout keeps the wrapped form after rendering.
					if (!textFrame.text.equals("")) {
						textSize = textFrame.fontSize;
						if (textFrame.frameId.equals("book_textbox_seneca")) {
							String paperSize = getPaperSizeName2(layout.productType);
							String[] sizes = getPaperSizeName2(1).split("x");
							String[] paperSizes = paperSize.split("x");
							float widthPaper = Float.parseFloat(paperSizes[0]);
							float heightPaper = Float.parseFloat(paperSizes[1]);
							float widthNormal = Float.parseFloat(sizes[0]);
							float heightNormal = Float.parseFloat(sizes[1]);
						} else {
							textSize = textFrame.fontSize;
						}
						text = wrapText(context, textFrame.text, textFrame.fontFamily,
								Color.rgb(textFrame.colorRed, textFrame.colorGreen, textFrame.colorBlue), textSize,
								textFrame.width, textFrame.textAlign);
						textFrame.text = text;
						Bitmap textBitmap = createPlainTextBitmap(context, text, textFrame.fontFamily,
								Color.rgb(textFrame.colorRed, textFrame.colorGreen, textFrame.colorBlue), textSize,
								textFrame.width, textFrame.textAlign);
						Drawable drawTest;
						// Vertical frames (type 6) and the spine text box are rotated 90 degrees.
						// The rotated bitmap is placed centred on the frame's horizontal midpoint.
						if (textFrame.frameType == 6 || textFrame.frameId.equals("book_textbox_seneca")) {
							Matrix matrix = new Matrix();
							matrix.postRotate(90.0f);
							Bitmap rotatedBitmap = Bitmap.createBitmap(textBitmap, 0, 0,
									textBitmap.getWidth(), textBitmap.getHeight(), matrix, true);
							drawTest = new BitmapDrawable(rotatedBitmap);
							float centerX = textFrame.width / 2.0f + textFrame.left;
							int halfWidth = rotatedBitmap.getWidth() / 2;
							int xRC = (int) ((centerX - halfWidth + ((float) marginX)) / displayScale + offsetX);
							int tRC = (int) ((textFrame.top + rotatedBitmap.getWidth() / 2 - textFrame.width / 2.0f
									+ ((float) marginY)) / displayScale + offsetY);
							int wRC = (int) ((textFrame.width / 2.0f + textFrame.left
									+ rotatedBitmap.getWidth() / 2 + ((float) marginX)) / displayScale + offsetX);
							int hRC = (int) ((textFrame.width / 2.0f + (textFrame.top
									+ rotatedBitmap.getWidth() / 2) + ((float) marginY)) / displayScale + offsetY);
							drawTest.setBounds(xRC, tRC, wRC, hRC);
							drawTest.draw(canvas);
						} else {
							float departY = textFrame.top;
							// The text block is pushed up so its bottom stays 7.5 units above the
							// page bottom. The top is then clamped to 15, which wins if the text
							// is too tall for both.
							if (((float) textBitmap.getHeight()) + departY > ((layout.getPageHeight())
									- 7.5f )) {
								departY = ((layout.getPageHeight()) - 7.5f )
										- ((float) textBitmap.getHeight());
							}
							if (departY < 15.0f) {
								departY = 15.0f;
							}
							drawTest = new BitmapDrawable(textBitmap);
							float textLeft = (textFrame.left + ((float) marginX)) / displayScale;
							float textTop = (departY + ((float) marginY)) / displayScale;
							drawTest.setBounds(
									(int) (textLeft + offsetX),
									(int) (textTop + offsetY),
									(int) (textFrame.width / displayScale + textLeft + offsetX),
									(int) (textBitmap.getHeight() / displayScale + textTop + offsetY));
							drawTest.draw(canvas);
						}
					}
				}
			}
			// Khung bóng phủ lên toàn trang
			String shadowPath = StoragePaths.galrilioV2ShadowPath;
			if (book.bookType == 1) {
				shadowPath = StoragePaths.galrilioShadowPath;
			}
			// createFromPath returns null when the frame file is missing or undecodable, and then
			// no frame is drawn.
			Drawable dr = Drawable.createFromPath(shadowPath + imagePath);
			if (dr != null) {
				// The shadow frame covers the whole bitmap including the padding, so it sits above
				// every earlier layer.
				dr.setBounds(0, 0, (int) (bitmapWidth + sizeExtendX), (int) (bitmapHeight + sizeExtendY));
				dr.draw(canvas);
			}
			// Bìa cứng: cắt bỏ phần viền ngoài theo khổ giấy
			if (book.bookType == 2 && getCoverTypeCode(layout.productType).equals("H") && layout.pageType == 1) {
				int cX, cY, cW, cH;
				if (getPaperSizeName2(layout.productType).equals("10x10")) {
					cX = 42 * bitmap.getWidth() / 1068;
					cY = 50 * bitmap.getHeight() / 580;
					cW = 984 * bitmap.getWidth() / 1068;
					cH = 480 * bitmap.getHeight() / 580;
				} else if (getPaperSizeName2(layout.productType).equals("8x8")) {
					cX = 33 * bitmap.getWidth() / 1037;
					cY = 44 * bitmap.getHeight() / 562;
					cW = 971 * bitmap.getWidth() / 1037;
					cH = 474 * bitmap.getHeight() / 562;
				} else if (getPaperSizeName2(layout.productType).equals("6x6")) {
					cX = 42 * bitmap.getWidth() / 1029;
					cY = 56 * bitmap.getHeight() / 562;
					cW = 945 * bitmap.getWidth() / 1029;
					cH = 450 * bitmap.getHeight() / 562;
				} else if (getPaperSizeName2(layout.productType).equals("10x8")) {
					cX = (42 * bitmap.getWidth()) / 1068;
					cY = (50 * bitmap.getHeight()) / 484;
					cW = (984 * bitmap.getWidth()) / 1068;
					cH = (384 * bitmap.getHeight()) / 484;
				} else {
					cX = (42 * bitmap.getWidth()) / 1068;
					cY = (48 * bitmap.getHeight()) / 444;
					cW = (984 * bitmap.getWidth()) / 1068;
					cH = (348 * bitmap.getHeight()) / 444;
				}
				return Bitmap.createBitmap(bitmap, cX, cY, cW, cH);
			}
			return bitmap;
		} catch (Exception e19) {
			e19.printStackTrace();
			return null;
		}
	}

    public static String getCoverName(int paperSizeCode) {
    	
        // Paper size codes start at 21, so code 21 maps to index 0; a code below 21 or past the
        // array end throws.
        String[] arrCoverName =	StoragePaths.paperSizeCodes;
        return arrCoverName[paperSizeCode-21];
    }
	public static Bitmap drawCoverPreview(Context context, PageLayout layout, ArrayList arImageInfo, int bookCode) {
	  	
        int backgroundResId;
        AntiAliasPaint paint = new AntiAliasPaint();
       float origWidth = layout.getFrameWidth(); 
    	float origHeight = layout.getFrameHeight();
    	if(origWidth==0||origHeight==0)
    	{
    		origWidth=layout.getPageWidth();
    		origHeight=layout.getPageHeight();
    	}
    	if(layout.pageType == 1)
    	{
    		String coverType = PageRenderer.getCoverTypeCode(bookCode);
    		if( coverType.equals( "H") ) {
    			backgroundResId = R.drawable.hardcover_center_shadow;
    		} else {
    			backgroundResId = R.drawable.softcover_center_shadow;
    		}
    	}
    	else
    	{
    		String coverType = PageRenderer.getCoverTypeCode(bookCode);
    			if( coverType.equals( "H") ) {
    	    			backgroundResId = R.drawable.hardpage_center_shadow;
    	    		} else {
    	    			backgroundResId = R.drawable.softpage_center_shadow;
    	    		}
    	}
    	
    	
    	// Both frame and page sizes may be zero; the background resource is still chosen first,
    	// but nothing is allocated for an empty layout.
    	if(origWidth==0||origHeight==0)
    		return null;
    	
        // The preview is drawn at half the layout size, so every frame coordinate below is
        // multiplied by 0.5f; e.g. a 2000x1000 frame yields a 1000x500 bitmap.
        Bitmap bmBackground = Bitmap.createBitmap( (int)(origWidth*0.5f ), (int) (origHeight*0.5f), Config.ARGB_8888 );
        Canvas compositeCanvas = new Canvas (bmBackground);
        
       
        // Iterates over the photo list, not the frames, so arImageInfo must not hold more entries
        // than layout.imageFrames or get(i) throws.
        for( int i=0; i<arImageInfo.size(); i++ ) {
			PageLayout.Frame f = (PageLayout.ImageFrame) layout.imageFrames.get(i);
            int left = (int)f.left;
            int top = (int)f.top ;
            int right = (int)(f.left + f.width) ;
            int bottom = (int)(f.top + f.height); 
            // Only left and top are clamped; right and bottom keep the frame's full extent, so a
            // frame hanging off the left edge is drawn narrower rather than shifted.
            if( left<0 ) {
            	left=0;
            	}
            if( top<0 ) {
            	top=0;
            	}

            PhotoInfo pi =  (PhotoInfo ) arImageInfo.get( i );
            // A null entry marks an empty slot and is filled with a grey placeholder instead of a
            // photo.
            if (pi ==null)
            {
        		Paint backColor= new AntiAliasPaint();
        		backColor.setColor(Color.parseColor("#b3b3b3"));
        		compositeCanvas.drawRect(left*0.5f, top*0.5f, (int)(right*0.5f), (int) (bottom*0.5f), backColor);
           
            }
            else
            {
            // This appends to pi.path on every call, so rendering the same checked PhotoInfo twice
            // gives a path ending "_.jpg_.jpg".
            if( pi.checked ) pi.path += "_.jpg";
            if( ! new File( pi.path ).exists() ) {
            } 
            else
   
		{
    	 pi.updateRotationAndSize();
		 pi.computeCropRect ( f.width, f.height );
		 
		 
		 // Decoding at 256 keeps memory low for a thumbnail; a null result means the file could
		 // not be decoded, and the frame is skipped without a placeholder.
		 Bitmap image = AppUtils.loadBitmapRotated ( pi.path, 256, pi.rotation);
		 if(image==null) continue;
		 // Scale maps crop coordinates, measured on the oriented full-size photo, onto the
		 // downsampled bitmap; e.g. a 4000 px wide photo decoded to 250 px gives 0.0625, so
		 // cropLeft 800 becomes x 50.
		 float scale = (float)image.getWidth() / pi.getOrientedWidth();
		 int x = (int)(pi.cropLeft * scale );
		 int y = (int)(pi.cropTop *scale) ;
         int w = (int)(( pi.cropRight - pi.cropLeft )*scale ); 
         int h =  (int)(( pi.cropBottom - pi.cropTop )*scale); 
         
         if(x<0) x=0;
         if(y<0) y=0;
         // Clamps the crop so the source rect stays inside the decoded bitmap; rounding after
         // scaling can push x+w a pixel or more past the edge.
         if(x+w>image.getWidth())
        	 w=image.getWidth()-x;
         if(y+h>image.getHeight())
        	 h=image.getHeight()-y;
         
         // A zero-sized crop would make Bitmap.createBitmap throw, so the frame is skipped and
         // left blank.
         if(w==0||h==0)
        	 continue;
         
         
         Bitmap cropped = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		 Canvas croppedCanvas = new Canvas (cropped);
		 
		 croppedCanvas	.drawBitmap( image, 
				 						new Rect(x,y, x+w, y+h),
						 				new Rect(0, 0, w, h), paint);
		 // The source is recycled as soon as its crop has been copied, since only the cropped copy
		 // is drawn.
		 image.recycle();
         
         if(cropped!=null)
         {
        	 Drawable layer = new BitmapDrawable(cropped);
        	 layer.setBounds((int)(left*0.5f),(int)(top*0.5f),(int)(right*0.5f),(int)(bottom*0.5f));
        	 layer.draw(compositeCanvas);
        	 cropped.recycle();
         }
         // A hidden photo gets the low-dimension alert icon, 150 layout units square, centred on
         // the frame before halving, so it is 75 px on the preview.
         if(pi.hidden)
         {
        	 try {
        		 AssetManager assets = context.getAssets();
        		 BufferedInputStream bis = new BufferedInputStream(assets.open("utils/low_dimension_alert.png"));
  	           	 Drawable drawLowDimen = new BitmapDrawable (bis);
  	           	 Bitmap bitmapLowDimen=BitmapFactory.decodeStream (assets.open("utils/low_dimension_alert.png"));
		         if(bitmapLowDimen!=null)
		         {	 
		        	 int centerX=(right-left)/2+left;
		        	 int centerY=(bottom-top)/2+top;
		         	drawLowDimen.setBounds((int)((centerX-75)*0.5f), (int)((centerY-75)*0.5f), (int)((centerX+75)*0.5f), (int)((centerY+75)*0.5f));
		         	drawLowDimen.draw(compositeCanvas);
		         	bitmapLowDimen.recycle();
		         }
        	 } catch (IOException e) {
 				e.printStackTrace();
 				}
         }
        }
		
            }
        }
        // A one-pixel grey border is drawn around the whole preview after the photos so it stays
        // visible over them.
        Paint p = new AntiAliasPaint();
        p.setColor( Color.parseColor("#b3b3b3") );
        p.setStrokeWidth(1.0f);
        compositeCanvas.drawLine( 0, 0, bmBackground.getWidth(),0, p );
        compositeCanvas.drawLine( bmBackground.getWidth(),0, bmBackground.getWidth(), bmBackground.getHeight(), p );
        compositeCanvas.drawLine( 0, bmBackground.getHeight(), bmBackground.getWidth(), bmBackground.getHeight(), p );
        compositeCanvas.drawLine( 0, 0,0, bmBackground.getHeight(), p);
//		*******************print center cover
           
        int imageW=(int)((float)bmBackground.getWidth()*0.0515f);
        Bitmap bitmap=BitmapFactory.decodeResource(context.getResources(),backgroundResId);
        Rect rectSrc=new Rect(0,0,bitmap.getWidth(),bitmap.getHeight());
        Rect rectDst=new Rect((bmBackground.getWidth()-imageW)/2,0,(bmBackground.getWidth()-imageW)/2+imageW,bmBackground.getHeight());
        compositeCanvas.drawBitmap(bitmap,rectSrc,rectDst,paint);
        bitmap.recycle();
        
        return bmBackground;
    }
    
    public static String getCurrentDate() {
        Date now = new Date();
        SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd" );
        return df.format( now );
    }
    /**
     * Several codes share a print size string here, so this is not an inverse of paperSizeToCode;
     * e.g. 22, 23 and 32 all give "11x8".
     */
    public static final String codeToPrintSize( int modelCode )
    {
    	String modelName;
    	switch(modelCode)
    	{
    	case 30:	modelName="11x16";break;
    	case 31:	modelName="15x22";break;
    	case 24:	modelName="15x10";break;
    	case 34:	modelName="20x28";break;
    	case 23:	modelName="11x8";break;
    	case 32:	modelName="11x8";break;
    	case 26:
    	case 28:	modelName="8x4";break;
    	case 25:	modelName="6x8";break;
    	case 22:	modelName="11x8";break;
    	case 29:	modelName="11x16";break;
    	case 27:	modelName="8x6";break;
    	case 33:	modelName="4x5";break;
    	default:	modelName="8x6";
    	}
    	return modelName;
    }
    public static final String codeToStickerSize( int modelCode )
    {
    	String modelName;
    	switch(modelCode)
    	{
    	case 1:	modelName="5x5";break;
    	case 2:	modelName="2x2";break;
    	case 3:	modelName="1x1";break;
    	case 4:	modelName="3x2";break;
    	case 5:	modelName="5x8";break;
    	case 6:	modelName="9x8";break;
    	case 7:
    	case 8:	modelName="5x8";break;
    	case 9:	modelName="2.5x3.7";break;
    	case 10 : modelName="2.6x4";break;
    	case 11 : modelName="5x5";break;
    	case 12 : modelName="1.5x1.5";break;
    	default:	modelName="";
    	}
    	return modelName;
    }
    /**
     * Unknown strings fall back to 21, the lowest code accepted by getCoverName.
     */
    public static final int paperSizeToCode( String paperSize )
    {
		switch(paperSize)
		{
		case "11x16" : 	return 30;
		case "15x22":	return 31;
		case "15x10":	return 24;
		case "20x28":	return 34;
		case "11x8L":	return 23;
		case "11x8S":	return 32;
		case "8x4" :	return 26;
		case "8x4W":	return 28;
		case "6x8":	return 25;
		case "11x8D":	return 22;
		case "11x16W":	return 29;
		case "8x6W":	return 27;
		case "4x5":	return 33;
		default:		return 21;
		}
    }
    public static final String getStickerSizeLabel( int modelCode )
    {
    	String modelName;
    	switch(modelCode)
    	{
    	
    	case 9:	modelName="사각S";break;
    	
    	case 10 : modelName="사각M";break;
    	case 11 : modelName="사각L";break;
    	
    	default:	modelName="";
    	}
    	
    	return modelName;
    }
    
    public static final String getDisplayType(int paperSize)
    {
    	String disp_type="desk";
    	
    	switch(paperSize)
    	{
    	case 24:
    	case 31:
    	case 30:
    	case 34:
    	case 23: disp_type="wall";break;
    	case 28:
    	case 29:
    	case 27 :disp_type="wood";break;
    	case 33:disp_type="mini";break;
    	default : disp_type="desk";
    	}
    	return disp_type;
    }
    public static Bitmap createStickerBitmap(Context context, Bitmap frameImgs, String type, int modelNumber, String mSticker_size)
    {
    	AntiAliasPaint paint = new AntiAliasPaint();
    	try
    	{
    		// The option list is shared through a static field and is loaded only when missing or
    		// empty, so later calls reuse whatever was loaded first, even for a different model
    		// number.
    		if(StickerEditActivity.optionList==null||StickerEditActivity.optionList.size()==0)
    			StickerEditActivity.optionList=new AllDesignLoader(modelNumber,context).productList;
    		
    		String frameSize=mSticker_size;
    		String x_hot="",y_hot="",width="",height="";
    		// An empty size string picks a default per model; model 9 and any unknown model use
    		// "2.5x3.7".
    		if("".equals(frameSize))
    		{
	    		switch(modelNumber)
	    		{
	    		case 11:frameSize="5x5";break;
	    		case 10:frameSize="2.6x4";break;
	    		case 9:
	    		default:frameSize="2.5x3.7";
	    		}
    		}
    		// The loop does not stop at a match, so if several items share the name, the last one
    		// wins. The four geometry values are read from the size, path, version and hot fields,
    		// each with "mm" stripped.
    		for(int i=0;i<StickerEditActivity.optionList.size();i++)
    		{
    			ItemDetail item=StickerEditActivity.optionList.get(i);
    			if(item.name.equals(frameSize))
    			{
    				width=item.size.replaceAll("mm", "");
    				height=item.path.replaceAll("mm", "");
    				x_hot=item.version.replaceAll("mm", "");
    				y_hot=item.hot.replaceAll("mm", "");
    			}
    				
    		}
    		int resourceID = R.drawable.s_silver_s5;
			switch(modelNumber)
			{
			case 11:
				resourceID=R.drawable.l_silver_s5;
				break;
			case 10:
				if(type.equals("svr"))
					resourceID=R.drawable.m_silver_s6;
				else
					resourceID=R.drawable.m_white_s6;
				break;
			case 9:
				if(type.equals("svr"))
					resourceID=R.drawable.s_silver_s5;
				else
					resourceID=R.drawable.s_white_s5;
					
			break;
			default:
			break;
			}
    		
    		
    		Bitmap t = BitmapFactory.decodeResource(context.getResources(), resourceID);
    		Bitmap b = Bitmap.createBitmap( t.getWidth(), t.getHeight(), Config.ARGB_8888 );
    		int w=b.getWidth();
    		int h=b.getHeight();
    		Canvas c = new Canvas (b);
    		c.drawBitmap(t, 0, 0, paint);
    		
    		// Hot-spot values are in millimetres against a 140x200 reference, scaled to the
    		// supplied image; e.g. a 700 px wide image gives widthScale 5.
    		float widthScale=(float)frameImgs.getWidth()/140;
    		float heightScale=(float)frameImgs.getHeight()/200;
    		
    		// If no item matched, these strings stay empty, Float.valueOf throws, and the catch
    		// below logs and falls through to return null.
    		int x0=(int)(Float.valueOf(x_hot)*widthScale);
    		int y0=(int)(Float.valueOf(y_hot)*heightScale);
    		int x1=(int)(Float.valueOf(width)*widthScale);
    		int y1=(int)(Float.valueOf(height)*heightScale);
    		Rect rectSrc=new Rect(x0,y0,x0+x1,y0+y1);
    		Rect rectDst=new Rect(0, 0, t.getWidth(), t.getHeight());
    		// A negative y offset would read above the source image, so the source starts at row 0
    		// and the destination is pushed down by the same fraction; e.g. y0 -20 and y1 100
    		// start the photo at 20% of the template height.
    		if(y0<0)
    		{
    			rectSrc=new Rect(x0,0,x0+x1,y0+y1);
    			float heightRate=-(float)y0/y1;
    			rectDst=new Rect(0,(int)(heightRate*t.getHeight()),t.getWidth(),t.getHeight());
    		}
    		c.drawBitmap(frameImgs,rectSrc,rectDst,paint );
    		// The template is drawn again on top so its frame border covers the pasted photo
    		// edges.
    		c.drawBitmap(t, 0, 0, paint);
    		return b;
    	}
    	catch(Exception e)
        {
    		Log.d("tinsticker image file:","file not found");
        }
    	catch(OutOfMemoryError o)
    	{
    		o.printStackTrace();
    		return null;
    	}
    	// Every path that reaches this point returns null; the paints set up below are never used.
    	Paint drawable=new Paint(); Paint linePaint=new Paint();

		drawable.setAntiAlias(true);
		drawable.setFilterBitmap(true);
		drawable.setDither(true);
		
		
		drawable.setSubpixelText(true);
		drawable.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		linePaint.setAntiAlias(true);
		linePaint.setFilterBitmap(true);
		linePaint.setDither(true);
		
		linePaint.setSubpixelText(true);
    	return null;
    }
    /**
     * Reads the per-page price from a JSON string in preferences for the given cover type; unknown
     * types use the hard 88 entry.
     */
    public static int getOldPagePrice(Context context, int type )
	{
    	int price=0;
    	SharedPreferences Pref = context.getSharedPreferences("fenralix_photo", context.MODE_PRIVATE);
    	try	{
    		
    		JSONObject jObj;
    		switch (type) {
    			case 1:
			    	jObj = new JSONObject (Pref.getString("dicahard88CoverPriceOld", "{}"));
			    	break;
			    case 2:
			    	jObj = new JSONObject (Pref.getString("dicaleather88CoverPriceOld", "{}"));
    		    	break;
			    case 3:
		    		jObj = new JSONObject (Pref.getString("dicahard66CoverPriceOld", "{}"));
					break;
			    case 4:
		    		jObj = new JSONObject (Pref.getString("dicaleather66CoverPriceOld", "{}"));
					break;
    			case 7:
    				jObj = new JSONObject (Pref.getString("dicahard75CoverPriceOld", "{}"));
					break;
			    case 8:
		    		jObj = new JSONObject (Pref.getString("dicaleather75CoverPriceOld", "{}"));
    				break;
    			case 9:
    				jObj = new JSONObject (Pref.getString("dicahard108CoverPriceOld", "{}"));
					break;
			    case 10:
		    		jObj = new JSONObject (Pref.getString("dicaleather108CoverPriceOld", "{}"));
    				break;
    			case 11:
    				jObj = new JSONObject (Pref.getString("dicahard1010CoverPriceOld", "{}"));
					break;
			    case 12:
		    		jObj = new JSONObject (Pref.getString("dicaleather1010CoverPriceOld", "{}"));
    				break;
    			case 22:
				    jObj = new JSONObject (Pref.getString("probookleather1411CoverPrice", "{}"));
					break;
    			case 23:
    				jObj = new JSONObject (Pref.getString("probookleather1212CoverPrice", "{}"));

					break;
    			default :
					jObj = new JSONObject (Pref.getString("dicahard88CoverPriceOld", "{}"));
					break;
    		}	
	    	
			// A missing preference parses as "{}", so getString throws JSONException and the price
			// stays 0, as it does for a non-numeric value.
			price = Integer.parseInt(jObj.getString("page_price"));
			
			return price;
    	} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}  
    	return price;
	}
    /**
     * Same lookup as getOldPagePrice but against the current price keys, which also cover
     * soft-cover types 13 to 21.
     */
    public static int getPagePrice(Context context, int type )
	{
    	int price=0;
    	SharedPreferences Pref = context.getSharedPreferences("fenralix_photo", context.MODE_PRIVATE);
    	try	{
    		
    		JSONObject jObj;
    		switch (type) {
    			case 9:
    				jObj = new JSONObject (Pref.getString("dicahard108CoverPrice", "{}"));
					break;
			    case 10:
		    		jObj = new JSONObject (Pref.getString("dicaleather108CoverPrice", "{}"));
    				break;
    			case 11:
    				jObj = new JSONObject (Pref.getString("dicahard1010CoverPrice", "{}"));
					break;
			    case 12:
		    		jObj = new JSONObject (Pref.getString("dicaleather1010CoverPrice", "{}"));
    				break;
    			
    		    case 13:
		    		jObj = new JSONObject (Pref.getString("dicasoft88CoverPrice", "{}"));
    	    		break;
    	    	case 14:
    	    		jObj = new JSONObject (Pref.getString("dicasoft66CoverPrice", "{}"));
    				break;
    	    	case 15:
    	    		jObj = new JSONObject (Pref.getString("dicasoft75CoverPrice", "{}"));
    				break;
    	    	case 16:
    	    		jObj = new JSONObject (Pref.getString("dicasoft108CoverPrice", "{}"));
    				break;
    	    	case 17:
    	    		jObj = new JSONObject (Pref.getString("dicasoft1010CoverPrice", "{}"));
    				break;
    	    	case 18:
    	    		jObj = new JSONObject (Pref.getString("dicasoft46CoverPrice", "{}"));
    				break;
    	    	case 19:
    	    		jObj = new JSONObject (Pref.getString("dicasoft57CoverPrice", "{}"));
    				break;
    	    	case 20:
    	    		jObj = new JSONObject (Pref.getString("dicasoftB5CoverPrice", "{}"));
    				break;
    	    	case 21:
    	    		jObj = new JSONObject (Pref.getString("dicasoftA4CoverPrice", "{}"));
    	    		break;
    				
    	    	case 22:
				    jObj = new JSONObject (Pref.getString("probookleather1411CoverPrice", "{}"));
					break;
    			case 23:
    				jObj = new JSONObject (Pref.getString("probookleather1212CoverPrice", "{}"));

					break;
                case 1:
				    jObj = new JSONObject (Pref.getString("dicahard88CoverPrice", "{}"));
			    	break;
			    case 2:
			    	jObj = new JSONObject (Pref.getString("dicaleather88CoverPrice", "{}"));
			    	break;
			    case 3:
		    		jObj = new JSONObject (Pref.getString("dicahard66CoverPrice", "{}"));
					break;
			    case 4:
		    		jObj = new JSONObject (Pref.getString("dicaleather66CoverPrice", "{}"));
					break;
    			case 7:
    				jObj = new JSONObject (Pref.getString("dicahard75CoverPrice", "{}"));
					break;
			    case 8:
		    		jObj = new JSONObject (Pref.getString("dicaleather75CoverPrice", "{}"));
    				break;
    				
    			default :
					jObj = new JSONObject (Pref.getString("dicahard88CoverPrice", "{}"));
					break;
    		}	
	    	price = Integer.parseInt(jObj.getString("page_price"));
			return price;
    	} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}  
    	return price;
	}





    /**
     * Looks up the discounted cover price for a cover_type code in the "fenralix_photo" preferences.
     * Returns 0 when the stored JSON is missing, malformed or lacks "discount_price", or when that
     * value is not a whole number, so callers cannot tell "free" from "unavailable".
     */
    public static int getCoverDiscountPrice(Context mContext, int cover_type) {
        int coverPrice = 0;
        SharedPreferences settings = mContext.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
        try {

            JSONObject jsonObjectCover;

            // Codes 5 and 6 are not listed, so they, like any unknown code, fall to the default
            // and price as the key used for code 1.
            switch (cover_type) {
                case 1:
                    // A missing preference yields "{}", which parses to an empty object; the
                    // failure then surfaces at the "discount_price" lookup, not here.
                    jsonObjectCover = new JSONObject(settings.getString("dicahard88CoverPrice", "{}"));
                    break;
                case 2:
                    jsonObjectCover = new JSONObject(settings.getString("dicaleather88CoverPrice", "{}"));
                    break;
                case 3:
                    jsonObjectCover = new JSONObject(settings.getString("dicahard66CoverPrice", "{}"));
                    break;
                case 4:
                    jsonObjectCover = new JSONObject(settings.getString("dicaleather66CoverPrice", "{}"));
                    break;
                case 7:
                    jsonObjectCover = new JSONObject(settings.getString("dicahard75CoverPrice", "{}"));
                    break;
                case 8:
                    jsonObjectCover = new JSONObject(settings.getString("dicaleather75CoverPrice", "{}"));
                    break;
                case 9:
                    jsonObjectCover = new JSONObject(settings.getString("dicahard108CoverPrice", "{}"));
                    break;
                case 10:
                    jsonObjectCover = new JSONObject(settings.getString("dicaleather108CoverPrice", "{}"));
                    break;
                case 11:
                    jsonObjectCover = new JSONObject(settings.getString("dicahard1010CoverPrice", "{}"));
                    break;
                case 12:
                    jsonObjectCover = new JSONObject(settings.getString("dicaleather1010CoverPrice", "{}"));
                    break;
                case 13:
                    jsonObjectCover = new JSONObject(settings.getString("dicasoft88CoverPrice", "{}"));
                    break;
                case 14:
                    jsonObjectCover = new JSONObject(settings.getString("dicasoft66CoverPrice", "{}"));
                    break;
                case 15:
                    jsonObjectCover = new JSONObject(settings.getString("dicasoft75CoverPrice", "{}"));
                    break;
                case 16:
                    jsonObjectCover = new JSONObject(settings.getString("dicasoft108CoverPrice", "{}"));
                    break;
                case 17:
                    jsonObjectCover = new JSONObject(settings.getString("dicasoft1010CoverPrice", "{}"));
                    break;
                case 18:
                    jsonObjectCover = new JSONObject(settings.getString("dicasoft46CoverPrice", "{}"));
                    break;
                case 19:
                    jsonObjectCover = new JSONObject(settings.getString("dicasoft57CoverPrice", "{}"));
                    break;
                case 20:
                    jsonObjectCover = new JSONObject(settings.getString("dicasoftB5CoverPrice", "{}"));
                    break;
                case 21:
                    jsonObjectCover = new JSONObject(settings.getString("dicasoftA4CoverPrice", "{}"));
                    break;
                case 22:
                    jsonObjectCover = new JSONObject(settings.getString("probookleather1411CoverPrice", "{}"));
                    break;
                case 23:
                    jsonObjectCover = new JSONObject(settings.getString("probookleather1212CoverPrice", "{}"));
                    break;
                default:
                    jsonObjectCover = new JSONObject(settings.getString("dicahard88CoverPrice", "{}"));
                    break;
            }
            // The price is stored as a JSON string, not a number, and must parse as an int. For
            // example, "12000" gives 12000, while "12000.5" or "" throws and leaves 0.
            coverPrice = Integer.parseInt(jsonObjectCover.getString("discount_price"));


        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return coverPrice;
    }




/**
 * Renders one page of a spread into a bitmap, drawing layers in a fixed order: background, page
 * icons, "low" layout and deco icons, photos, "high" layout and deco icons, then text. Moving a
 * loop changes what covers what. The finished spread is then cropped to its right half.
 */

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
                    float iconLeft = f.posX / scale;
                    float iconTop = f.posY / scale;
                    float iconRight = (f.posX + f.width) / scale;
                    float iconBottom = (f.posY + f.height) / scale;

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
                        float iconLeft = f.posX / scale;
                        float iconTop = f.posY / scale;
                        float iconRight = (f.posX + f.width) / scale;
                        float iconBottom = (f.posY + f.height) / scale;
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
                     float iconLeft = f.posX / scale;
                     float iconTop = f.posY / scale;
                     float iconRight = (f.posX + f.width) / scale;
                     float iconBottom = (f.posY + f.height) / scale;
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

                    photoLeft = f.posX / scale;
                    photoTop = f.posY / scale;
                    photoWidth = f.width / scale;
                    photoHeight = f.height / scale;
                }

                String imgName = "";
                if (pageData.items.size() > i)
                    imgName = (pageData.items.get(i) == null) ? "" : pageData.items.get(i)
                            .filePath;

                Bitmap photo = null;
                // A photo is drawn only when its frame exists and its item has a non-empty file
                // path. Frames past the end of imageItems get an empty name and are skipped.
                if (f!=null && !imgName.equals("")) {

                    PlacedImage item = pageData.items.get(i);
                    if (item != null && item.locked == true) {

                        photo = AppUtils.loadBitmapRotated(imgName,1024, item.mode);
                        // The scale factor maps page units into loaded-bitmap pixels. For example,
                        // a 1024 px photo with offsetY - offsetX = 512 gives ov = 2. Then a frame
                        // left of 100 with offsetX 50 gives cropLeft = 100.
                        final float ov = (float) photo.getWidth() / (item.offsetY - item.offsetX);
                        int cropLeft = (int) ((f.posX - item.offsetX) * ov);
                        int cropTop = (int) ((f.posY - item.cropLeft) * ov);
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

                        photo = AppUtils.loadBitmapRotated(imgName,1024, item.mode);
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
                        photo = AppUtils.loadBitmapAspect(imgName,1024, item.mode, 1, ratio);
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
                    if (pageData.items.get(i).index == 0)
                        idMask = R.drawable.mask_rect;
                    else if (pageData.items.get(i).index == 1)
                        idMask = R.drawable.mask_ellips;
                    else if (pageData.items.get(i).index == 2)
                        idMask = R.drawable.mask_star;
                    else if (pageData.items.get(i).index == 3)
                        idMask = R.drawable.mask_trangle;
                    else if (pageData.items.get(i).index == 4)
                        idMask = R.drawable.mask_rect2;
                    else if (pageData.items.get(i).index == 5)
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
                    if(pageData.items.get(i).order > -1 ){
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
                    if(pageData.items.get(i).locked  && pageData.items.get(i).order > -1){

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
                        strokePaint.setColor(PhotoBookRegistry.palette[pageData.items.get(i).order]);
                        strokePaint.setAntiAlias(true);

                        // Index 1 uses the ellipse mask, so its outline is an oval to match. All
                        // other shapes get a rectangle.
                        if (pageData.items.get(i).index == 1 ) {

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
                        float iconLeft = f.posX / scale;
                        float iconTop = f.posY / scale;
                        float iconRight = (f.posX + f.width) / scale;
                        float iconBottom = (f.posY + f.height) / scale;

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
                    float iconLeft = f.posX / scale;
                    float iconTop = f.posY / scale;
                    float iconRight = (f.posX + f.width) / scale;
                    float iconBottom = (f.posY + f.height) / scale;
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
                            f.posY = f.posY + (f.height - bitmap2.getHeight())/2;
                        }else if(f.verticalAlign.equals("bottom")){
                            f.posY = f.posY + (f.height - bitmap2.getHeight());
                        }


                        float textTop = f.posY;
                        float textLeft = f.posX;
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


/**
 * Composes photo-card pages into bitmaps, adds cover shadows, and reads cached cover discount
 * prices.
 */

    /**
     * Builds the card bottom to top: background, "deco_low" icons, JPEG photos, the
     * transparent_back overlay (only when the background is not PNG), non-JPEG photos, "deco_high"
     * icons, then photocard_mask over everything. Changing this order changes which layer shows
     * through which. Any Exception in the outer block makes the method return null instead of a
     * partial bitmap.
     */
    public static Bitmap renderCard(Context context, PhotoCardLoader out, float scale) {
        float width = out.getPageWidth() * scale;
        float height = out.getPageHeight() * scale;

        // The cast truncates toward zero, so a page width of 300 at scale 1.5 gives 450, while
        // 450.9 would also give 450.
        int imageWidth = (int) width;
        int imageHeight = (int) height;


        try {
            Bitmap image = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(image);

            String ex = out.frameName;

            // The layer order depends on the background's file extension, lowercased here. For
            // "bg.PNG" this gives "png". A name with no dot gives the whole name back, so it
            // counts as non-PNG.
            String mType = ex.substring(ex.lastIndexOf(".") + 1).toLowerCase();

            Drawable background = null;

            try {
                // The background file is looked up by name under the transparent-background
                // directory. If the file is missing, the exception is swallowed here.
                String path = StoragePaths.transBackgroundPath + ex;
                FileInputStream in = new FileInputStream(path);
                background = new BitmapDrawable(in);
            } catch (FileNotFoundException e) {

            }


            background.setBounds(0, 0, imageWidth, imageHeight);
            background.draw(canvas);

            // Decorations drawn beneath the photos
            for (IconItem icon : out.icons) {

                // Only icons whose id contains "deco_low" are drawn in this pass. All others wait
                // for the "deco_high" pass or are never drawn.
                if (!icon.iconId.contains("deco_low")) {

                    continue;
                }

                try {

                    // Icon geometry is in page units and is scaled the same way as the page. For
                    // example, left 10 and width 50 at scale 2 give left 20 and right 120.
                    int left = (int) (icon.left * scale);
                    int top = (int) (icon.top * scale);
                    int right = (int) ((icon.left + icon.width) * scale);
                    int bottom = (int) ((icon.top + icon.height) * scale);

                    BitmapDrawable iconDraw;
                    try {
                        String path = StoragePaths.transIconPath + icon.iconFileName;
                        FileInputStream in = new FileInputStream(path);
                        iconDraw = new BitmapDrawable(in);
                    } catch (FileNotFoundException e) {
                        Log.d("PJSLOG", "file not found");
                        // A missing icon file only skips that icon. The rest of the page still
                        // renders.
                        continue;
                    }

                    iconDraw.setBounds(left, top, right, bottom);
                    iconDraw.draw(canvas);

                    // The icon's pixels are already on the canvas, so its decoded bitmap can be
                    // freed right away to limit memory across many icons.
                    if (iconDraw.getBitmap() != null) {
                        iconDraw.getBitmap().recycle();
                    }
                } catch (RuntimeException e) {

                    Log.e("Load icon error", icon.iconFileName);
                    e.printStackTrace();
                } catch (Exception e) {

                    Log.e("Load icon error", icon.iconFileName);
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }

            // JPEG photos go below the transparent background layer
            for (int i = 0; i < out.frames.size(); i++) {

                fenralix.app.transparentphotocard.PhotoCardLoader.PageElement frame = out.frames.get(i);
                float left = 0;
                float top = 0;
                float frameWidth = 0;
                float frameHeight = 0;

                if (frame != null) {
                    left = frame.left * scale;
                    top = frame.top * scale;
                    frameWidth = frame.width * scale;
                    frameHeight = frame.height * scale;
                }

                String name = "";
                if ((out.photos.get(i) != null) && (out.photos.size() > i)) {

                    name = out.photos.get(i).name;

                }

                PageImage p = out.photos.get(i);


                if (p != null) {
                    // Only these four exact spellings count as JPEG. Mixed case such as "Jpg"
                    // falls to the second pass.
                    if (p.getExtension().equals("jpg") || p.getExtension().equals("jpeg") || p.getExtension().equals("JPG") || p.getExtension().equals("JPEG")) {

                        if (frame != null) {


                            Bitmap photo;


                            PageImage job = out.photos.get(i);


                            if (job != null) {


                                // Unflipped photos are loaded to fit the frame's height/width
                                // ratio with a 1024 limit. Flipped photos are loaded whole and
                                // then cropped by hand below.
                                if (!job.flipped) {

                                    Resources res = context.getResources();


                                    Bitmap userImage = AppUtils.loadBitmapAspect(name, 1024, job.type2,
                                            1, frameHeight / frameWidth);


                                    BitmapDrawable drawable = new BitmapDrawable(res, userImage);

                                    photo = drawable.getBitmap();


                                } else {


                                    photo = AppUtils.loadBitmapRotated(name, 1024, job.type2);


                                    // Maps page units to photo pixels. For example, a photo 1000
                                    // px wide spanning endY - endX = 500 page units gives relation
                                    // 2. A frame whose left is 120 with endX 100 then starts at x
                                    // = 40.
                                    float relation = photo.getWidth() / (job.endY - job.endX);
                                    int x = (int) ((frame.left - job.endX) * relation);
                                    int y = (int) ((frame.top - job.cropLeft) * relation);
                                    int w = (int) (frame.width * relation);
                                    int h = (int) (frame.height * relation);

                                    // The crop origin is clamped to the bitmap and the size is
                                    // trimmed to fit, because Bitmap.createBitmap throws when the
                                    // region leaves the source.
                                    if (x < 0) {
                                        x = 0;
                                    }
                                    if (y < 0) {
                                        y = 0;
                                    }

                                    if (x + w > photo.getWidth()) {
                                        w = photo.getWidth() - x;
                                    }

                                    if (y + h > photo.getHeight()) {
                                        h = photo.getHeight() - y;
                                    }

                                    photo = Bitmap.createBitmap(photo, x, y, w, h);


                                }


                                Paint paint = new Paint();
                                Paint transparentPaint = new Paint();

                                paint.setAntiAlias(true);
                                paint.setFilterBitmap(true);
                                paint.setDither(true);
                                paint.setSubpixelText(true);
                                // DST_IN keeps the photo's pixels only where the mask is opaque,
                                // which cuts the photo to the mask shape.
                                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

                                transparentPaint.setAntiAlias(true);
                                transparentPaint.setFilterBitmap(true);
                                transparentPaint.setDither(true);
                                transparentPaint.setSubpixelText(true);

                                int maskResId;

                                // The mask shape comes from the photo's rotation field. Values 0
                                // to 5 select a shape, and any other value falls back to the plain
                                // rectangle.
                                switch (p.rotation) {
                                    case 0:
                                        maskResId = R.drawable.mask_rect;
                                        break;

                                    case 1:
                                        maskResId = R.drawable.mask_ellips;
                                        break;
                                    case 2:
                                        maskResId = R.drawable.mask_star;
                                        break;
                                    case 3:
                                        maskResId = R.drawable.mask_trangle;
                                        break;
                                    case 4:
                                        maskResId = R.drawable.mask_rect2;
                                        break;
                                    case 5:
                                        maskResId = R.drawable.mask_rect3;
                                        break;
                                    default:
                                        maskResId = R.drawable.mask_rect;
                                        break;


                                }


                                Bitmap mask = ((BitmapDrawable) context
                                        .getResources().getDrawable(maskResId)).getBitmap();
                                Rect rect = new Rect(0, 0, mask.getWidth(), mask.getHeight());


                                // The mask is stretched over the whole photo, whatever the mask's
                                // own size.
                                Rect copyRect = new Rect(0, 0, photo.getWidth(), photo.getHeight());

                                Bitmap resultBitmap = Bitmap.createBitmap(photo.getWidth(), photo
                                        .getHeight(), Bitmap.Config.ARGB_8888);
                                Canvas tmpCanvas = new Canvas(resultBitmap);
                                // Clearing first makes the areas the mask removes stay fully
                                // transparent.
                                tmpCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                                tmpCanvas.drawBitmap(photo, 0, 0, null);


                                // With a PNG background, the transparent_back overlay is drawn
                                // onto each JPEG photo here, before masking. That gives it the
                                // same shape as the photo, instead of covering the whole page
                                // after this loop.
                                if (mType.equals("png")) {


                                    Bitmap transparentImage = ((BitmapDrawable) context
                                            .getResources().getDrawable(R.drawable.transparent_back)).getBitmap();
                                    Rect rectTransparent = new Rect(0, 0, transparentImage.getWidth(),
                                            transparentImage.getHeight());
                                    Rect copyRectTransparent = new Rect(0, 0, photo.getWidth(),
                                            photo.getHeight());


                                    tmpCanvas.drawBitmap(transparentImage, rectTransparent,
                                            copyRectTransparent, null);
                                }

                                tmpCanvas.drawBitmap(mask, rect, copyRect, paint);


                                Drawable draw = new BitmapDrawable(resultBitmap);
                                // The masked result is scaled into the frame rectangle on the
                                // page, so the photo's pixel size does not matter here.
                                draw.setBounds((int) left, (int) top, (int) (left + frameWidth), (int) (top + frameHeight));


                                draw.draw(canvas);


                                // Only the photo source is freed. resultBitmap stays referenced by
                                // the drawable until the method ends.
                                photo.recycle();
                            }
                        }

                    }

                }
            }

            // For a non-PNG background, the overlay covers the whole page once. It then sits above
            // the JPEG photos and below the non-JPEG ones.
            if (!(mType.equals("png"))) {
                Bitmap transparentimage = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.transparent_back)).getBitmap();
                Rect srcRect = new Rect(0, 0,
                        transparentimage.getWidth(), transparentimage.getHeight());
                Rect dstRect = new Rect(0, 0,
                        image.getWidth(), image.getHeight());
                canvas.drawBitmap(transparentimage, srcRect, dstRect, null);
            }


            // Non-JPEG photos go above the transparent background layer
            for (int i = 0; i < out.frames.size(); i++) {

                fenralix.app.transparentphotocard.PhotoCardLoader.PageElement frame = out.frames.get(i);
                float left = 0;
                float top = 0;
                float frameWidth = 0;
                float frameHeight = 0;

                if (frame != null) {
                    left = frame.left * scale;
                    top = frame.top * scale;
                    frameWidth = frame.width * scale;
                    frameHeight = frame.height * scale;
                }

                String name = "";
                if ((out.photos.get(i) != null) && (out.photos.size() > i)) {

                    name = out.photos.get(i).name;

                }

                PageImage p = out.photos.get(i);


                if (p != null) {
                    if (!(p.getExtension().equals("jpg") || p.getExtension().equals("jpeg") || p.getExtension().equals("JPG") || p.getExtension().equals("JPEG"))) {

                        if (frame != null) {


                            Bitmap photo;


                            PageImage job = out.photos.get(i);


                            if (job != null) {


                                if (!job.flipped) {

                                    Resources res = context.getResources();


                                    Bitmap userImage = AppUtils.loadBitmapAspect(name, 1024, job.type2,
                                            1, frameHeight / frameWidth);


                                    BitmapDrawable drawable = new BitmapDrawable(res, userImage);

                                    photo = drawable.getBitmap();


                                } else {


                                    photo = AppUtils.loadBitmapRotated(name, 1024, job.type2);


                                    float relation = photo.getWidth() / (job.endY - job.endX);
                                    int x = (int) ((frame.left - job.endX) * relation);
                                    int y = (int) ((frame.top - job.cropLeft) * relation);
                                    int w = (int) (frame.width * relation);
                                    int h = (int) (frame.height * relation);

                                    if (x < 0) {
                                        x = 0;
                                    }
                                    if (y < 0) {
                                        y = 0;
                                    }

                                    if (x + w > photo.getWidth()) {
                                        w = photo.getWidth() - x;
                                    }

                                    if (y + h > photo.getHeight()) {
                                        h = photo.getHeight() - y;
                                    }

                                    photo = Bitmap.createBitmap(photo, x, y, w, h);


                                }


                                Paint paint = new Paint();
                                Paint transparentPaint = new Paint();

                                paint.setAntiAlias(true);
                                paint.setFilterBitmap(true);
                                paint.setDither(true);
                                paint.setSubpixelText(true);
                                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

                                transparentPaint.setAntiAlias(true);
                                transparentPaint.setFilterBitmap(true);
                                transparentPaint.setDither(true);
                                transparentPaint.setSubpixelText(true);

                                int maskResId;

                                switch (p.rotation) {
                                    case 0:
                                        maskResId = R.drawable.mask_rect;
                                        break;

                                    case 1:
                                        maskResId = R.drawable.mask_ellips;
                                        break;
                                    case 2:
                                        maskResId = R.drawable.mask_star;
                                        break;
                                    case 3:
                                        maskResId = R.drawable.mask_trangle;
                                        break;
                                    case 4:
                                        maskResId = R.drawable.mask_rect2;
                                        break;
                                    case 5:
                                        maskResId = R.drawable.mask_rect3;
                                        break;
                                    default:
                                        maskResId = R.drawable.mask_rect;
                                        break;


                                }


                                Bitmap mask = ((BitmapDrawable) context
                                        .getResources().getDrawable(maskResId)).getBitmap();
                                Rect rect = new Rect(0, 0, mask.getWidth(), mask.getHeight());


                                Rect copyRect = new Rect(0, 0, photo.getWidth(), photo.getHeight());

                                Bitmap resultBitmap = Bitmap.createBitmap(photo.getWidth(), photo
                                        .getHeight(), Bitmap.Config.ARGB_8888);


                                Canvas tmpCanvas = new Canvas(resultBitmap);
                                tmpCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                                tmpCanvas.drawBitmap(photo, 0, 0, null);


                                tmpCanvas.drawBitmap(mask, rect, copyRect, paint);


                                Drawable draw = new BitmapDrawable(resultBitmap);
                                draw.setBounds((int) left, (int) top, (int) (left + frameWidth), (int) (top + frameHeight));


                                draw.draw(canvas);

                                photo.recycle();
                            }
                        }

                    }

                }
            }


            // Decorations drawn above the photos
            for (IconItem icon : out.icons) {

                // Only icons whose id contains "deco_high" are drawn above the photos.
                if (!icon.iconId.contains("deco_high")) {

                    continue;
                }

                try {

                    int left = (int) (icon.left * scale);
                    int top = (int) (icon.top * scale);
                    int right = (int) ((icon.left + icon.width) * scale);
                    int bottom = (int) ((icon.top + icon.height) * scale);

                    BitmapDrawable iconDraw;
                    try {
                        String path = StoragePaths.transIconPath + icon.iconFileName;
                        FileInputStream in = new FileInputStream(path);
                        iconDraw = new BitmapDrawable(in);
                    } catch (FileNotFoundException e) {
                        continue;
                    }

                    iconDraw.setBounds(left, top, right, bottom);
                    iconDraw.draw(canvas);

                    if (iconDraw.getBitmap() != null) {
                        iconDraw.getBitmap().recycle();
                    }
                } catch (RuntimeException e) {

                    Log.e("Load icon error", icon.iconFileName);
                    e.printStackTrace();
                } catch (Exception e) {

                    Log.e("Load icon error", icon.iconFileName);

                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }

            // The photocard mask is stretched over the full page as the last layer, with no
            // transfer mode, so it simply paints over everything below it.
            Bitmap mask = ((BitmapDrawable) context
                    .getResources().getDrawable(R.drawable.photocard_mask)).getBitmap();
            Rect rect = new Rect(0, 0, mask.getWidth(), mask.getHeight());
            Rect copyRect = new Rect(0, 0, image.getWidth(), image.getHeight());

            canvas.drawBitmap(mask, rect, copyRect, null);


            return image;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Draws the cover into a larger bitmap and lays the shadow image over it. Both image and the
     * decoded shadow are recycled, so callers must not use image after this call.
     */
    public static Bitmap addCoverShadow(Context context, Bitmap image, String type) {

        //큰 책
        int cover_shadow_id = R.drawable.big_88_cover_shadow;

        // Types "13" and "14" use the black shadow. Every other type uses the default one.
        if(type.equals("13") || type.equals("14") ){
            cover_shadow_id = R.drawable.big_88_cover_shadow_black;
        }

        Bitmap output = BitmapFactory.decodeResource(context.getResources(), cover_shadow_id);
        int divisor = 334;
        // The left margin is 4/334 of the cover width. For example, a width of 1002 gives 12 px.
        int left_margin = (int) ((float) image.getWidth() / divisor * 4);


        int resizeWidth = image.getWidth() + left_margin  ;
        // The extra height is 19/465 of the cover height. For example, a height of 930 gives 38
        // px, for 968 in total.
        int resizeHeight =(int) ((float) image.getHeight() / 465 * 19) + 0 + image.getHeight();

        // The shadow is stretched to the enlarged size, so it lines up with the margin regardless
        // of its own resolution.
        output = Bitmap.createScaledBitmap(output, resizeWidth,resizeHeight, false);

        Bitmap result = Bitmap.createBitmap(resizeWidth, resizeHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        //책 커버 이미지를 그림.
        Drawable draw = new BitmapDrawable(image);
        // The cover sits flush right, leaving the left margin and the strip under it for the
        // shadow.
        draw.setBounds(left_margin, 0, resizeWidth, 0 +image.getHeight());
        draw.draw(canvas);

        draw = new BitmapDrawable(output);
        draw.setBounds(0, 0, resizeWidth,resizeHeight);
        draw.draw(canvas);
        output.recycle();
        image.recycle();

        return result;
    }


    /**
     * Returns the cached discount price for a cover product id, or 0 when the stored JSON is
     * absent, lacks "discount_price", or is not an integer.
     */
    public static int getCoverDiscountPrice2(Context context, int productId) {

        SharedPreferences pref = context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);

        int discountPrice = 0;

        try{
            JSONObject json_discount_price;
            switch (productId) {
                case 1:
                    // The "{}" default has no "discount_price", so a missing preference throws
                    // JSONException and leaves the result at 0.
                    json_discount_price = new JSONObject(pref.getString("dicahard88CoverPriceOld", "{}"));
                    discountPrice = Integer.parseInt(json_discount_price.getString("discount_price"));

                    break;
                case 2:
                    json_discount_price = new JSONObject(pref.getString("dicaleather88CoverPriceOld", "{}"));
                    discountPrice = Integer.parseInt(json_discount_price.getString("discount_price"));

                    break;
                case 3:
                    json_discount_price = new JSONObject(pref.getString("dicahard66CoverPriceOld", "{}"));
                    discountPrice = Integer.parseInt(json_discount_price.getString("discount_price"));

                    break;
                case 4:
                    json_discount_price = new JSONObject(pref.getString("dicaleather66CoverPriceOld", "{}"));
                    discountPrice = Integer.parseInt(json_discount_price.getString("discount_price"));

                    break;
                case 7:
                    json_discount_price = new JSONObject(pref.getString("dicahard75CoverPriceOld", "{}"));
                    discountPrice = Integer.parseInt(json_discount_price.getString("discount_price"));

                    break;
                case 8:
                    json_discount_price = new JSONObject(pref.getString("dicaleather75CoverPriceOld", "{}"));
                    discountPrice = Integer.parseInt(json_discount_price.getString("discount_price"));

                    break;

                case 9:
                    json_discount_price = new JSONObject(pref.getString("dicahard108CoverPriceOld", "{}"));
                    discountPrice = Integer.parseInt(json_discount_price.getString("discount_price"));

                    break;

                case 10:
                    json_discount_price = new JSONObject(pref.getString("dicaleather108CoverPriceOld", "{}"));
                    discountPrice = Integer.parseInt(json_discount_price.getString("discount_price"));

                    break;

                case 11:
                    json_discount_price = new JSONObject(pref.getString("dicahard1010CoverPriceOld", "{}"));
                    discountPrice = Integer.parseInt(json_discount_price.getString("discount_price"));

                    break;

                case 12:
                    json_discount_price = new JSONObject(pref.getString("dicaleather1010CoverPriceOld", "{}"));
                    discountPrice = Integer.parseInt(json_discount_price.getString("discount_price"));

                    break;


                case 22:
                    // Ids 22 and 23 read keys without the "Old" suffix that the other ids use.
                    json_discount_price = new JSONObject(pref.getString("probookleather1411CoverPrice", "{}"));
                    discountPrice = Integer.parseInt(json_discount_price.getString("discount_price"));

                    break;

                case 23:
                    json_discount_price = new JSONObject(pref.getString("probookleather1212CoverPrice", "{}"));
                    discountPrice = Integer.parseInt(json_discount_price.getString("discount_price"));

                    break;


                // Any id not listed, such as 5 or 6, reads the same key as id 1.
                default:
                    json_discount_price = new JSONObject(pref.getString("dicahard88CoverPriceOld", "{}"));
                    discountPrice = Integer.parseInt(json_discount_price.getString("discount_price"));

            }}catch (JSONException e){
            e.printStackTrace();

        }
        catch (Exception e){
            e.printStackTrace();

        }
        return discountPrice;
    }


/**
 * Renders one photobook page, its photos, icons and text into a single bitmap, plus helpers for
 * borders and size codes.
 */
    @SuppressWarnings("deprecation")
    public static final Bitmap renderPage(Context context, PhotoBookData arrBookData, PhotoBookPage page, PhotoBookPage thumbPage, float scale) {
        String pagename;

        BitmapDrawable d = null;
        int left, top, right, bottom;
        int margin_left;
        int margin_top;

        for (int j = 0; j < page.textFrames.size(); j++) {
            PhotoBookPage.TextFrame textFrame = page.textFrames.get(j);
            if (textFrame.frameType == 5) {
                break;
            }
        }

        // Kind 1 is a cover. It is drawn with no margin, and the shadow file name depends on both
        // the pattern letter and the book page type.
        if (page.layoutType == 1) {
            if (getPatternLetter(page.bookPage).equals("H")) {
                if (isOtherType(page.bookPage)) {
                    pagename = "hard_cover.png";
                } else {
                    pagename = "hard_cover_h.png";
                }
            } else if (isOtherType(page.bookPage)) {
                pagename = "soft_cover.png";
            } else {
                pagename = "soft_cover_h.png";
            }
            margin_left = 0;
            margin_top = 0;
        } else {
            margin_left = 28;
            margin_top = 10;

            if (getPatternLetter(page.bookPage).equals("H")) {
                if (isOtherType(page.bookPage)) {
                    pagename = "hard_page.png";
                } else {
                    pagename = "hard_page_h.png";
                }
            } else if (isOtherType(page.bookPage)) {
                pagename = "soft_page.png";
            } else {
                pagename = "soft_page_h.png";
            }
        }

        // Margins are in page units and scale like everything else. The right and bottom values
        // are doubled so the bitmap keeps a margin on both sides. For example, margin_left 28 at
        // scale 2 gives m_l 14 and m_r 28.
        int m_l = (int) ((float) margin_left / scale);
        int m_t = (int) ((float) margin_top / scale);
        int m_r = (int) ((float) (margin_left * 2) / scale);
        int m_b = (int) ((float) (margin_top * 2) / scale);

        float page_w = page.getPageWidth() / scale;
        float page_h = page.getPageHeight() / scale;
        try {
            int width = (int) page_w;
            int height = (int) page_h;

            // 새로운 비트맵
            Bitmap arrPagePic = Bitmap.createBitmap(width + m_r, height + m_b, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(arrPagePic);

            //Background
            if (getPatternLetter(arrBookData.pagesPerSpread).equals("H") && page.layoutType != 1) {
                // 배경 이미지 로딩
                String pg_path = StoragePaths.photobookBackgroundPath + thumbPage.getBackgroundName();
                Bitmap bmp = decodeSampledBitmap(pg_path, width + m_r, height + m_b);

                // 크로퍼의 bitmap
                float croporigin_x = 0.0f;
                float croporigin_y = 0.0f;

                // Crops the centred marginLeft x marginTop area of the thumb page out of the
                // background. For example, a thumb 1000 wide with marginLeft 800 gives
                // croporigin_x 100.
                if (getPatternLetter(arrBookData.pagesPerSpread).equals("H")) {
                    croporigin_x = (thumbPage.getPageWidth() - arrBookData.marginLeft) / 2.0f;
                    croporigin_y = (thumbPage.getPageHeight() - arrBookData.marginTop) / 2.0f;
                }
                if (croporigin_x != 0.0f) {
                    float ratio;

                    // The ratio converts thumb-page units to background pixels, taken on the axis
                    // that fills first. Dividing the crop values by it gives the pixel rectangle.
                    if (thumbPage.getPageWidth() / bmp.getWidth() > thumbPage.getPageHeight() / bmp.getHeight()) {
                        ratio = thumbPage.getPageWidth() / ((float) bmp.getWidth());
                    } else {
                        ratio = thumbPage.getPageHeight() / ((float) bmp.getHeight());
                    }
                    int x = (int) (croporigin_x / ratio);
                    int y = (int) (croporigin_y / ratio);
                    int w = (int) (arrBookData.marginLeft / ratio);
                    int h = (int) (arrBookData.marginTop / ratio);
                    // x+w and y+h must stay inside bmp. If they do not, createBitmap throws and
                    // the whole render returns null.
                    bmp = Bitmap.createBitmap(bmp, x, y, w, h);
                }

                // mirrored background
                Bitmap tempbmp = Bitmap.createBitmap(width + m_r, height + m_b, Bitmap.Config.ARGB_8888);
                Canvas tempcanvas = new Canvas(tempbmp);
                Drawable dd = new BitmapDrawable(bmp);
                dd.setBounds(0, 0, width + m_r, height + m_b);
                dd.draw(tempcanvas);
                Matrix matrix = new Matrix();
                // Flips the stretched background horizontally about the bitmap centre. The page
                // background drawn next covers it wherever that image is opaque.
                matrix.preScale(-1, 1, (int) (m_r + page_w) / 2, (int) (m_b + page_h) / 2);
                canvas.drawBitmap(tempbmp, matrix, null);
            }

            // 배경 이미지 로딩
            try {
                String pg_path = StoragePaths.photobookBackgroundPath + page.getBackgroundName();
                File file = new File(pg_path);
                if (file.exists()) {
                    // A missing background file is skipped and leaves the mirrored layer or the
                    // transparent bitmap showing.
                    FileInputStream fis = new FileInputStream(pg_path);
                    d = new BitmapDrawable(fis);

                    // 위치 설정
                    left = m_l;
                    top = m_t;
                    right = left + width;
                    bottom = top + height;

                    d.setBounds(left, top, right, bottom);
                    d.draw(canvas);
                }
            } catch (FileNotFoundException fex) {
                d = null;
            }

            //Draw deco icons

            // iCon
            for (PhotoBookPage.IconFrame dcf : page.pageIcons) {
                try {
                    left = (int) (dcf.posX / scale);
                    top = (int) (dcf.posY / scale);
                    right = (int) ((dcf.width + dcf.posX) / scale);
                    bottom = (int) ((dcf.height + dcf.posY) / scale);
                    try {
                        String deco_path = StoragePaths.photobookDecoPath + dcf.filename;
                        File f = new File(deco_path);
                        if (f.exists()) {
                            FileInputStream fis = new FileInputStream(deco_path);
                            d = new BitmapDrawable(fis);
                            d.setBounds(m_l + left, m_t + top, m_l + right, m_t + bottom);
                            d.draw(canvas);
                        }
                    } catch (FileNotFoundException e) {
                    }
                    // The pixels are already on the canvas, so the source bitmap can be freed
                    // straight away.
                    if (!(d == null || d.getBitmap() == null)) {
                        d.getBitmap().recycle();
                    }
                } catch (RuntimeException ex) {
                    Log.e("Load icon error", dcf.filename);
                    ex.printStackTrace();
                } catch (Exception ex) {
                    Log.e("Load icon error", dcf.filename);
                    ex.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }

            // layout icons (low)
            for (PhotoBookPage.IconFrame dcf : page.layoutIcons) {
                // Only ids containing "low" are drawn beneath the photos. Ids containing "high"
                // are drawn after them.
                if (dcf.id.contains("low")) {
                    try {
                        left = (int) (dcf.posX / scale);
                        top = (int) (dcf.posY / scale);
                        right = (int) ((dcf.width + dcf.posX) / scale);
                        bottom = (int) ((dcf.height + dcf.posY) / scale);
                        try {
                            String deco_path = StoragePaths.photobookDecoPath + dcf.filename;
                            File f = new File(deco_path);
                            if (f.exists()) {
                                FileInputStream fis = new FileInputStream(deco_path);
                                d = new BitmapDrawable(fis);
                                d.setBounds(m_l + left, m_t + top, m_l + right, m_t + bottom);
                                d.draw(canvas);
                            }
                        } catch (FileNotFoundException e5) {
                        }
                        if (!(d == null || d.getBitmap() == null)) {
                            d.getBitmap().recycle();
                        }
                    } catch (RuntimeException ex3) {
                        Log.e("Load icon error", dcf.filename);
                        ex3.printStackTrace();
                    } catch (Exception ex32) {
                        Log.e("Load icon error", dcf.filename);
                        ex32.printStackTrace();
                    } catch (OutOfMemoryError e6) {
                        e6.printStackTrace();
                    }
                }
            }
            //decos
            for (PhotoBookPage.IconFrame deco : page.decoIcons) {
                if (deco.id.contains("low")) {
                    try {
                        left = (int) (deco.posX / scale);
                        top = (int) (deco.posY / scale);
                        right = (int) ((deco.width + deco.posX) / scale);
                        bottom = (int) ((deco.height + deco.posY) / scale);
                        try {
                            String deco_path = StoragePaths.photobookDecoPath + deco.filename;
                            File f = new File(deco_path);
                            if (f.exists()) {
                                FileInputStream fis = new FileInputStream(deco_path);
                                d = new BitmapDrawable(fis);
                                d.setBounds(m_l + left, m_t + top, m_l + right, m_t + bottom);
                                d.draw(canvas);
                            }
                        } catch (FileNotFoundException e5) {
                        }
                        if (!(d == null || d.getBitmap() == null)) {
                            d.getBitmap().recycle();
                        }
                    } catch (RuntimeException ex5) {
                        Log.e("Load icon error", deco.filename);
                        ex5.printStackTrace();
                    } catch (Exception ex52) {
                        Log.e("Load icon error", deco.filename);
                        ex52.printStackTrace();
                    } catch (OutOfMemoryError e52) {
                        e52.printStackTrace();
                    }
                }
            }

            //사진
            for (int i = 0; i < page.imageFrames.size(); i++) {
                float x = 98.0f;
                float y = 79.0f;
                float w = 154.0f;
                float h = 153.0f;

                PhotoBookPage.ImageFrame frame = page.imageFrames.get(i);
                if (frame != null) {
                    x = frame.posX / scale;
                    y = frame.posY / scale;
                    w = frame.width / scale;
                    h = frame.height / scale;
                }

                String path;
                // A frame with no matching item, or an item with an empty path, gets no photo.
                if (page.items.size() <= i || page.items.get(i) == null) {
                    path = "";
                } else {
                    path = page.items.get(i).filePath;
                }

                if (!(frame == null || path.equals(""))) {
                    Bitmap bmpPhoto;
                    PlacedImage item = page.items.get(i);

                    if (item != null && item.locked) {
                        Bitmap pic = AppUtils.loadBitmapRotated(path, 1024, item.mode);

                        // Pixels per frame unit across the span offsetX..offsetY. For example, a
                        // picture 1024 wide over a span of 512 gives ratio 2, so a frame 100 wide
                        // crops 200 pixels.
                        float ratio = ((float) pic.getWidth()) / (item.offsetY - item.offsetX);
                        int x1 = (int) ((frame.posX - item.offsetX) * ratio);
                        int y1 = (int) ((frame.posY - item.cropTop) * ratio);
                        int x2 = (int) ((frame.width) * ratio);
                        int y2 = (int) ((frame.height) * ratio);
                        // Clamping keeps the crop inside the picture, because createBitmap rejects
                        // a rectangle that runs past the source.
                        if (x1 < 0) x1 = 0;
                        if (y1 < 0) y1 = 0;
                        if (x1 + x2 > pic.getWidth()) x2 = pic.getWidth() - x1;
                        if (y1 + y2 > pic.getHeight()) y2 = pic.getHeight() - y1;
                        bmpPhoto = Bitmap.createBitmap(pic, x1, y1, x2, y2);
                    } else if (item != null && item.flipped) {
                        Bitmap pic = AppUtils.loadBitmapRotated(path, 1024, item.mode);

                        float f2;
                        // At 0 or 180 degrees the stored width lies along the loaded bitmap's
                        // width. At 90 or 270 degrees the height does.
                        if (item.mode % 180 == 0) {
                            f2 = (float) item.width;
                        } else {
                            f2 = (float) item.height;
                        }
                        float ratio = pic.getWidth() / f2;
                        int x1 = (int) (item.filter.width * ratio);
                        int y1 = (int) (item.filter.height * ratio);
                        int x2 = (int) ((item.filter.rotation - item.filter.width) * ratio);
                        int y2 = (int) ((item.filter.alpha - item.filter.height) * ratio);
                        if (x1 < 0) x1 = 0;
                        if (y1 < 0) y1 = 0;
                        if (x1 + x2 > pic.getWidth()) x2 = pic.getWidth() - x1;
                        if (y1 + y2 > pic.getHeight()) y2 = pic.getHeight() - y1;
                        bmpPhoto = Bitmap.createBitmap(pic, x1, y1, x2, y2);
                    } else {
                        // Asks the loader for the frame's aspect ratio h/w, so the photo is not
                        // distorted when it is stretched to the bounds.
                        BitmapDrawable dp = new BitmapDrawable(context.getResources(), AppUtils.loadBitmapAspect(path, 1024, item.mode, 1.0f, h / w));
                        bmpPhoto = dp.getBitmap();
                    }
                    BitmapDrawable shapeMaskBitmap;
                    Paint paint = new Paint();
                    Paint paint1 = new Paint();
                    paint.setAntiAlias(true);
                    paint.setFilterBitmap(true);
                    paint.setDither(true);
                    paint.setSubpixelText(true);
                    // DST_IN keeps the photo only where the mask is opaque, which cuts the photo
                    // to the mask shape.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

                    paint1.setAntiAlias(true);
                    paint1.setFilterBitmap(true);
                    paint1.setDither(true);
                    paint1.setSubpixelText(true);
                    // index selects the mask shape. Values 0 to 5 map to the listed drawables, and
                    // any other value falls back to mask_rect.
                    int k = item.index;
                    if (k == 0) {
                        shapeMaskBitmap = (BitmapDrawable) context.getResources().getDrawable(R.drawable.mask_rect);
                    } else if (k == 1) {
                        shapeMaskBitmap = (BitmapDrawable) context.getResources().getDrawable(R.drawable.mask_ellips);
                    } else if (k == 2) {
                        shapeMaskBitmap = (BitmapDrawable) context.getResources().getDrawable(R.drawable.mask_star);
                    } else if (k == 3) {
                        shapeMaskBitmap = (BitmapDrawable) context.getResources().getDrawable(R.drawable.mask_trangle);
                    } else if (k == 4) {
                        shapeMaskBitmap = (BitmapDrawable) context.getResources().getDrawable(R.drawable.mask_rect2);
                    } else if (k != 5) {
                        shapeMaskBitmap = (BitmapDrawable) context.getResources().getDrawable(R.drawable.mask_rect);
                    } else {
                        shapeMaskBitmap = (BitmapDrawable) context.getResources().getDrawable(R.drawable.mask_rect3);
                    }
                    Bitmap bmShapeMask = shapeMaskBitmap.getBitmap();
                    int smw = bmShapeMask.getWidth();
                    int smh = bmShapeMask.getHeight();
                    Rect rhmask = new Rect(0, 0, smw, smh);
                    int pw = bmpPhoto.getWidth();
                    int ph = bmpPhoto.getHeight();
                    Rect rBitmap = new Rect(0, 0, pw, ph);
                    Bitmap bitmap = Bitmap.createBitmap(bmpPhoto.getWidth(), bmpPhoto.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas c = new Canvas(bitmap);
                    // The bitmap is cleared before the photo is drawn, so the parts the mask
                    // removes end up transparent.
                    c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    c.drawBitmap(bmpPhoto, 0, 0, null);
                    // The mask is stretched to the photo's full size, so one mask image serves
                    // every frame size.
                    c.drawBitmap(bmShapeMask, rhmask, rBitmap, paint);
                    d = new BitmapDrawable(bitmap);
                    // Photos with an order are inset 4 px on each side. This leaves room for the 4
                    // px stroke drawn below.
                    if (item.order > -1) {
                        float num2 = 4;
                        d.setBounds((int) (x + num2 + m_l), (int) (y + num2 + m_t), (int) (w + x - num2 + m_l), (int) (h + y - num2 + m_t));
                    } else {
                        d.setBounds((int) (x + m_l), (int) (y + m_t), (int) (w + x + m_l), (int) (h + y + m_t));
                    }
                    d.draw(canvas);
                    bmpPhoto.recycle();
                    if (item.locked && item.order > -1) {
                        Paint pp = new Paint();
                        // The 4 px stroke is centred on a rectangle inset by 2, so it covers the
                        // outer 0 to 4 px ring left free by the inset above.
                        Rect rr = new Rect((int) x + m_l + 2, (int) y + m_t + 2, (int) (x + w + m_l) - 2, (int) (y + h + m_t) - 2);
                        pp.setStyle(Paint.Style.STROKE);
                        pp.setStrokeWidth(4.0f);
                        // order indexes the palette directly and must be below its length.
                        pp.setColor(PhotoBookRegistry.palette[item.order]);
                        pp.setAntiAlias(true);
                        // Index 1 uses the ellipse mask, so its outline is an oval to match. All
                        // other shapes get a rectangle.
                        if (page.items.get(i).index == 1) {
                            canvas.drawOval(new RectF(rr), pp);
                        } else {
                            canvas.drawRect(rr, pp);
                        }
                    }
                }
            }


            // 텍스트 제목처리려
            Paint paint = new Paint();
            // This paint is configured but never used for drawing in this method. Text is drawn
            // through createMultilineTextBitmap.
            paint.setTypeface(loadTypeface(arrBookData.fontName, context));
            paint.setStrokeWidth(1.0f);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);

            // layout icons (high)
            for (PhotoBookPage.IconFrame dcf : page.layoutIcons) {
                if (dcf.id.contains("high")) {
                    try {
                        left = (int) (dcf.posX / scale);
                        top = (int) (dcf.posY / scale);
                        right = (int) ((dcf.width + dcf.posX) / scale);
                        bottom = (int) ((dcf.height + dcf.posY) / scale);
                        try {
                            String deco_path = StoragePaths.photobookDecoPath + dcf.filename;
                            File f = new File(deco_path);
                            if (f.exists()) {
                                FileInputStream fis = new FileInputStream(deco_path);
                                d = new BitmapDrawable(fis);
                                d.setBounds(m_l + left, m_t + top, m_l + right, m_t + bottom);
                                d.draw(canvas);
                            }
                        } catch (FileNotFoundException e5) {
                        }
                        if (!(d == null || d.getBitmap() == null)) {
                            d.getBitmap().recycle();
                        }
                    } catch (RuntimeException ex7) {
                        Log.e("Load icon error", dcf.filename);
                        ex7.printStackTrace();
                    } catch (Exception ex72) {
                        Log.e("Load icon error", dcf.filename);
                        ex72.printStackTrace();
                    } catch (OutOfMemoryError e8) {
                        e8.printStackTrace();
                    }
                }
            }
            //apply deco icons
            for (PhotoBookPage.IconFrame deco : page.decoIcons) {
                if (deco.id.contains("high")) {
                    try {
                        left = (int) (deco.posX / scale);
                        top = (int) (deco.posY / scale);
                        right = (int) ((deco.width + deco.posX) / scale);
                        bottom = (int) ((deco.height + deco.posY) / scale);
                        try {
                            String deco_path = StoragePaths.photobookDecoPath + deco.filename;
                            File f = new File(deco_path);
                            if (f.exists()) {
                                FileInputStream fis = new FileInputStream(deco_path);
                                d = new BitmapDrawable(fis);
                                d.setBounds(m_l + left, m_t + top, m_l + right, m_t + bottom);
                                d.draw(canvas);
                            }
                        } catch (FileNotFoundException e5) {
                        }
                        if (!(d == null || d.getBitmap() == null)) {
                            d.getBitmap().recycle();
                        }
                    } catch (RuntimeException ex9) {
                        Log.e("Load icon error", deco.filename);
                        ex9.printStackTrace();
                    } catch (Exception ex92) {
                        Log.e("Load icon error", deco.filename);
                        ex92.printStackTrace();
                    } catch (OutOfMemoryError e10) {
                        e10.printStackTrace();
                    }
                }
            }


            //텍스트 처리
            for (PhotoBookPage.TextFrame textFrame : page.textFrames) {
                // Null frames and empty texts are skipped.
                if (!(textFrame == null || textFrame.text.equals(""))) {
                    int fsize = textFrame.fontSize;
                    if (textFrame.id.equals("book_textbox_seneca")) {
                        boolean isBack = false;
                        if (isOtherType(page.bookPage)) {
                            isBack = true;
                        }

                        // Parsing these size labels throws if a label has no "x" or holds a
                        // non-number. The outer catch then makes the whole render return null.
                        String otpsize = getSizeLabel4(page.bookPage);
                        String rectsize = isBack ? getSizeLabel4(3) : getSizeLabel4(2);
                        String[] opt = otpsize.split("x");
                        String[] rct = rectsize.split("x");
                        // the size labels are only parsed; the values are not used
                        Float.parseFloat(opt[0]);
                        Float.parseFloat(opt[1]);
                        Float.parseFloat(rct[0]);
                        Float.parseFloat(rct[1]);
                    }
                    // The wrapped text is written back into the frame, so later renders start from
                    // the already wrapped string.
                    textFrame.text = wrapText(context, textFrame.text, textFrame.fontName, Color.rgb(textFrame.red, textFrame.green, textFrame.blue), fsize, textFrame.width, textFrame.textAlign);
                    Bitmap textBmp = createMultilineTextBitmap(context, textFrame.text, textFrame.fontName, Color.rgb(textFrame.red, textFrame.green, textFrame.blue), fsize, textFrame.width, textFrame.lineHeight, textFrame.textAlign);

                    // Type 6 frames and the "book_textbox_seneca" box are drawn rotated 90
                    // degrees.
                    if (textFrame.frameType == 6 || textFrame.id.equals("book_textbox_seneca")) {
                        //text is vertical now
                        Matrix mtx = new Matrix();
                        mtx.postRotate(90);
                        Bitmap textRotateBitmap = Bitmap.createBitmap(textBmp, 0, 0, textBmp.getWidth(), textBmp.getHeight(), mtx, true);
                        BitmapDrawable ddt = new BitmapDrawable(textRotateBitmap);
                        int halfW = textRotateBitmap.getWidth() / 2;
                        // Centres the rotated bitmap horizontally on the frame's centre line,
                        // offset from the frame's top. halfW is in bitmap pixels, but it is added
                        // before the division by scale.
                        ddt.setBounds((int) ((textFrame.width / 2.0f + textFrame.posX - halfW) / scale + m_l)
                                , (int) ((textFrame.posY + halfW - textFrame.width / 2.0f) / scale + m_t)
                                , (int) ((textFrame.width / 2.0f + textFrame.posX + halfW) / scale + m_l)
                                , (int) ((textFrame.width / 2.0f + (textFrame.posY + halfW)) / scale + m_t));
                        ddt.draw(canvas);
                    } else {
                        BitmapDrawable ddt = new BitmapDrawable(textBmp);
                        ddt.setBounds((int) (textFrame.posX / scale + m_l)
                                , (int) (textFrame.posY / scale + m_t)
                                , (int) (textFrame.width / scale + textFrame.posX / scale + m_l)
                                , (int) (textBmp.getHeight() / scale + textFrame.posY / scale + m_t));
                        // 캔버스에 텍스트를 그려넣다
                        if (page.layoutType != 3 || !(textFrame.id.equals("book_textbox_writer") || textFrame.id.equals(""))) {
                            ddt.draw(canvas);
                        }
                    }
                }
            }

            // An "H" cover is finished by cropping its centred area out of the full render. That
            // area is scaled into a new bitmap with the cover shadow on top, and that bitmap is
            // returned instead.
            if (getPatternLetter(arrBookData.pagesPerSpread).equals("H") && page.layoutType == 1) {
                float croporigin_x = 0.0f;
                float croporigin_y = 0.0f;

                if (getPatternLetter(arrBookData.pagesPerSpread).equals("H")) {
                    croporigin_x = (thumbPage.getPageWidth() - arrBookData.marginLeft) / 2.0f;
                    croporigin_y = (thumbPage.getPageHeight() - arrBookData.marginTop) / 2.0f;
                }
                if (croporigin_x != 0.0f) {
                    float ratio;
                    // Same unit conversion as for the background, but measured against the
                    // rendered page bitmap.
                    if (thumbPage.getPageWidth() / arrPagePic.getWidth() > thumbPage.getPageHeight() / arrPagePic.getHeight()) {
                        ratio = thumbPage.getPageWidth() / ((float) arrPagePic.getWidth());
                    } else {
                        ratio = thumbPage.getPageHeight() / ((float) arrPagePic.getHeight());
                    }
                    int x = (int) (croporigin_x / ratio);
                    int y = (int) (croporigin_y / ratio);
                    int w = (int) (arrBookData.marginLeft / ratio);
                    int h = (int) (arrBookData.marginTop / ratio);

                    Bitmap tampCover = Bitmap.createBitmap(arrPagePic, x, y, w, h);
                    Drawable dc = new BitmapDrawable(tampCover);

                    //Merge cover
                    float margin_w = arrBookData.marginLeft / scale;
                    float margin_h = arrBookData.marginTop / scale;
                    // The result is margin-sized plus the doubled margins, so its size matches the
                    // rendered area of a normal page.
                    Bitmap mergedCoverBitmap = Bitmap.createBitmap((int) margin_w + m_r, (int) margin_h + m_b, Bitmap.Config.ARGB_8888);
                    Canvas ccover = new Canvas(mergedCoverBitmap);
                    int merged_w = (int) (margin_w + m_r);
                    int merged_h = (int) (margin_h + m_b);
                    dc.setBounds(0, 0, merged_w, merged_h);
                    dc.draw(ccover);

                    // A missing shadow file leaves the cover without a shadow rather than failing.
                    Drawable dq = Drawable.createFromPath(StoragePaths.photobookShadowPath + pagename);
                    if (dq != null) {
                        dq.setBounds(0, 0, merged_w, merged_h);
                        dq.draw(ccover);
                    }
                    return mergedCoverBitmap;
                }
            }
            // 그림자 그리기
            if (!getPatternLetter(arrBookData.pagesPerSpread).equals("H") || page.layoutType != 1) {
                Drawable shadow = Drawable.createFromPath(StoragePaths.photobookShadowPath + pagename);
                if (shadow != null) {
                    shadow.setBounds(0, 0, (int) (page_w + ((float) m_r)), (int) (page_h + ((float) m_b)));
                    shadow.draw(canvas);
                }
                return arrPagePic;
            }
        } catch (Exception ex11) {
            ex11.printStackTrace();
        }

        // Also reached for an "H" cover whose crop origin works out to 0. Neither return branch
        // runs then, so callers must handle null.
        return null;

    }
    /**
     * Returns a copy of the same size with a 1 px grey outline. The original is recycled, so the
     * caller must not use it afterwards. A null input returns null.
     */
    public static Bitmap addBorder(Bitmap original) {
        if(original == null) return null;

        int borderSize = 0;
        // borderSize is 0, so the output keeps the original size and the outline is drawn over the
        // image edge.
        int newWidth = original.getWidth() + borderSize * 0;
        int newHeight = original.getHeight() + borderSize * 0;

        // Create new bitmap with border
        Bitmap output = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);

        // 새 비트맵에 원본 그리기
        Canvas canvas = new Canvas(output);
        Drawable d = new BitmapDrawable(original);
        d.setBounds(0, 0, newWidth, newHeight);
        d.draw(canvas);

        // 경계  그리기
        Rect borderRect = new Rect(1, 1, newWidth-2, newHeight-2);
        Paint borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1);
        borderPaint.setColor(Color.parseColor("#8b8b8b"));
        borderPaint.setAntiAlias(true);
        canvas.drawRect(borderRect, borderPaint);

        //원본 이미지 해제
        original.recycle();

        return output;
    }

    /**
     * Maps a "size^letter" code to its numeric id. Unknown codes return 1, and a null code throws
     * NullPointerException from the string switch.
     */
    public static int sizeCodeToId(String szcode){

        switch (szcode){
            case "4x6^S":
                return 18;
            case "5x7^S":
                return 19;
            case "B5^S":
                return 20;
            case "A4^S":
                return 21;

            case "14x11^L":
                return 22;
            case "12x12^L":
                return 23;

            case "6x6^H":
                return 3;
            case "6x6^L":
                return 4;
            case "6x6^S":
                return 14;

            case "8x8^L":
                return 2;
            case "8x8^S":
                return 13;


            case "10x8^H":
                return 9;
            case "10x8^L":
                return 10;
            case "10x8^S":
                return 16;

            case "10x10^H":
                return 11;
            case "10x10^L":
                return 12;
            case "10x10^S":
                return 17;


            case "7x5^H":
                return 7;
            case "7x5^L":
                return 8;
            case "7x5^S":
                return 15;

            default:
                return 1;
        }
    }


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

        if (page.layoutType == 1) {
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
            if(getPatternLetter(book.pagesPerSpread).equals("H") && page.layoutType != 1){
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
                    float the_scale = small ? orig.getPageHeight() / temp_bitmap.getHeight() : orig.getPageWidth() / temp_bitmap.getWidth();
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
                    int x1 = (int)(item.posX / dpi);
                    int y1 = (int)(item.posY / dpi);
                    int wBottom = (int)((item.posX + item.width) / dpi);
                    int hBottom = (int)((item.posY + item.height) / dpi);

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
                    int x1 = (int)(item.posX / dpi);
                    int y1 = (int)(item.posY / dpi);
                    int wBottom = (int)((item.posX + item.width) / dpi);
                    int hBottom = (int)((item.posY + item.height) / dpi);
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
                    int x1 = (int)(item.posX / dpi);
                    int y1 = (int)(item.posY / dpi);
                    int wBottom = (int)((item.posX + item.width) / dpi);
                    int hBottom = (int)((item.posY + item.height) / dpi);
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
                    xTop = frame.posX / dpi;
                    yTop = frame.posY / dpi;
                    wBottom = frame.width / dpi;
                    hBottom = frame.height / dpi;
                }
                // An empty fileName, meaning no image item at this index or a null one, leaves the
                // frame blank.
                String fileName = page.items.size() > i && page.items.get(i) != null ?
                        page.items.get(i).filePath : "";
                if(frame != null && !fileName.equals("")){
                    PlacedImage item = page.items.get(i);
                    Bitmap imageBitmap;
                    // Locked items are cropped from the source using the stored offsets. ran
                    // converts page units to source pixels, based on the span offsetY - offsetX
                    // mapping to the full bitmap width.
                    if(item != null && item.locked){
                        Bitmap temp_bitmap = AppUtils.loadBitmapRotated(fileName, 1024, item.mode);
                        float ran = temp_bitmap.getWidth() / (item.offsetY - item.offsetX);
                        int x1 = (int)((frame.posX - item.offsetX) * ran);
                        int y1 = (int)((frame.posY - item.cropTop) * ran);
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
                        if(page.items.get(i).index == 1){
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
                    int x1 = (int)(item.posX / dpi);
                    int y1 = (int)(item.posY / dpi);
                    int wBottom = (int)((item.posX + item.width) / dpi);
                    int hBottom = (int)((item.posY + item.height) / dpi);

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
                    int x1 = (int)(item.posX / dpi);
                    int y1 = (int)(item.posY / dpi);
                    int wBottom = (int)((item.posX + item.width) / dpi);
                    int hBottom = (int)((item.posY + item.height) / dpi);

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
                    float yTop = frame.posY / dpi;
                    drawable = new BitmapDrawable(temp_bitmap);
                    drawable.setBounds((int)(frame.posX / dpi + xTop1), (int)(yTop + yTop1),
                        (int)(frame.width / dpi + frame.posX / dpi + xTop1),  (int)(temp_bitmap.getHeight() / dpi + yTop + yTop1));
                    // On pageType 3, frames with id "book_textbox_writer" or an empty id are laid
                    // out but not drawn.
                    if(!(page.layoutType == 3 && (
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
                    float x1 = (frame.posX + frame.width / 2.0f - temp_bitmap.getWidth() / 2) / dpi;
                    float y1 = (frame.posY + temp_bitmap.getWidth() / 2 - frame.width / 2.0f) / dpi;
                    float wBottom = (frame.posX + frame.width / 2.0f + temp_bitmap.getWidth() / 2) / dpi;
                    float hBottom = (frame.posY + temp_bitmap.getWidth() / 2 + frame.width / 2.0f) / dpi;
                    drawable.setBounds((int)(x1 + xTop1), (int)(y1 + yTop1), (int)(wBottom + xTop1), (int)(hBottom + yTop1));
                    drawable.draw(canvas);
                }
            }

            orig.getPageWidth();
            orig.getPageHeight();

            // For "H" covers, the fully rendered page is cropped to the centered marginLeft by
            // marginTop region. It is redrawn into a new bitmap with the border, given the shadow,
            // and merged with the QR code.
            if(getPatternLetter(book.pagesPerSpread).equals("H") && page.layoutType == 1){
                boolean small = true;
                float x2=0, y2=0;

                if(getPatternLetter(book.pagesPerSpread).equals("H")){
                    x2 = (orig.getPageWidth() - book.marginLeft) / 2.0f;
                    y2 = (orig.getPageHeight() - book.marginTop) / 2.0f;
                }

                if(x2 != 0){
                    if(orig.getPageWidth()  / bitmap.getWidth() > orig.getPageHeight() / bitmap.getHeight())
                        small = false;

                    float the_scale = small ? orig.getPageHeight() / bitmap.getHeight() : orig.getPageWidth() / bitmap.getWidth();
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
            if(page.layoutType == 3){
                return mergeQrCode(context, bitmap, qrName, false);
            }
            if(page.layoutType == 1){
                return mergeQrCode(context, bitmap, qrName, true);
            }
            return bitmap;
        }
        catch(Exception e) { e.printStackTrace(); }
        // Reached when any step above threw. Callers must handle a null bitmap.
        return null;
    }

	
	public static String tumblerFileName(long timestamp){
		String retFileName = String.format("%s%s.png", StoragePaths.skinPath, "tumbler_"+timestamp);
		return retFileName;
	}
	
	public static Bitmap addShadowFrame(Context context, Bitmap bitmap, String bookSize) {
		int drawableId;
		if(bookSize.equals("13")||bookSize.equals("14"))
			drawableId = R.drawable.big_photobook_shadow_black;
		else 
			drawableId = R.drawable.big_photobook_shadow;
		Bitmap originalShadowFrame = BitmapFactory.decodeResource(context.getResources(), drawableId);

		// 오른쪽과 아래쪽에 그림자 여백을 더한다.
		int f = 0;
		// Shadow margins scale with a 334x465 reference: a 668-wide image gets k=2 and an 8px left
		// margin; a 930-high image gets k=2 and a 38px bottom margin.
		float k = bitmap.getWidth()/334f;
		int shadowLeft = (int)(k*4);
		
		int shadowRight = bitmap.getWidth()+shadowLeft;
		int imageBottom = (0+bitmap.getHeight());
		
		k = bitmap.getHeight()/465f;
		f = (int)(k*19);
		int shadowBottom = imageBottom+f;
		
		
		// The shadow image is stretched to the full output size and drawn over the photo, so its
		// transparent middle lets the photo show.
		Bitmap shadowFrame = Bitmap.createScaledBitmap(originalShadowFrame, shadowRight, shadowBottom, false);
		Bitmap targetBitmap = Bitmap.createBitmap(shadowRight, shadowBottom, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(targetBitmap);
		Drawable bitmapDrawable = new BitmapDrawable(bitmap);
		
		bitmapDrawable.setBounds(shadowLeft, 0, shadowRight, imageBottom);
		
		bitmapDrawable.draw(canvas);
		Drawable drawable = new BitmapDrawable(shadowFrame);
		drawable.setBounds(0, 0, shadowRight, shadowBottom);
		drawable.draw(canvas);
		
		// The input bitmap is recycled here, so callers must not use it after this call.
		shadowFrame.recycle();
		bitmap.recycle();
		return targetBitmap;
	}
	
	// 화면에서 선택된 커버의 판매가를 가져온다.
	public static int getSellingPrice(Context context, int coverIndex) {
		int retSellingPrice = 0;
		SharedPreferences pref = context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);

		try {

			JSONObject obj;
			
			// 선택된 커버에 따른 판매가 추출
			switch (coverIndex) {
			case 1: // 하드커버 88
				obj = new JSONObject(pref.getString("dicahard88CoverPrice", "{}"));
				break;
				
			case 2:
				obj = new JSONObject(pref.getString("dicaleather88CoverPrice", "{}"));
				break;
				
			case 3: // 하드커버 66
				obj = new JSONObject(pref.getString("dicahard66CoverPrice", "{}"));
				break;

			case 4:
				obj = new JSONObject(pref.getString("dicaleather66CoverPrice", "{}"));
				break;

			case 7: // 하드커버 75
				obj = new JSONObject(pref.getString("dicahard75CoverPrice", "{}"));
				break;
				
			case 8:
				obj = new JSONObject(pref.getString("dicaleather75CoverPrice", "{}"));
				break;
				
			case 9: // 하드커버 108
				obj = new JSONObject(pref.getString("dicahard108CoverPrice", "{}"));
				break;
				
			case 10:
				obj = new JSONObject(pref.getString("dicaleather108CoverPrice", "{}"));
				break;
				
			case 11: // 하드커버 1010
				obj = new JSONObject(pref.getString("dicahard1010CoverPrice", "{}"));
				break;
				
			case 12:
				obj = new JSONObject(pref.getString("dicaleather1010CoverPrice", "{}"));
				break;
				
			case 13: // 커버 88
				obj = new JSONObject(pref.getString("dicasoft88CoverPrice", "{}"));
				break;
				
			case 14: // 커버 66
				obj = new JSONObject(pref.getString("dicasoft66CoverPrice", "{}"));
				break;
				
			case 15: // 커버 75
				obj = new JSONObject(pref.getString("dicasoft75CoverPrice", "{}"));
				break;
				
			case 16: // 커버 108
				obj = new JSONObject(pref.getString("dicasoft108CoverPrice", "{}"));
				break;
				
			case 17: // 커버 1010
				obj = new JSONObject(pref.getString("dicasoft1010CoverPrice", "{}"));
				break;
				
			case 18: // 커버 46
				obj = new JSONObject(pref.getString("dicasoft46CoverPrice", "{}"));
				break;
				
			case 19: // 커버 57
				obj = new JSONObject(pref.getString("dicasoft57CoverPrice", "{}"));
				break;
				
			case 20: // 커버 B5
				obj = new JSONObject(pref.getString("dicasoftB5CoverPrice", "{}"));
				break;
				
			case 21: // 커버 A4
				obj = new JSONObject(pref.getString("dicasoftA4CoverPrice", "{}"));
				break;
				
			case 22: // 14x11
				obj = new JSONObject(pref.getString("probookleather1411CoverPrice", "{}"));
				break;
				
			case 23: // 12x12
				obj = new JSONObject(pref.getString("probookleather1212CoverPrice", "{}"));
				break;

			// Unknown cover indexes fall back to the hard 8x8 price.
			default : // 하드커버 8 x 8
				obj = new JSONObject(pref.getString("dicahard88CoverPrice", "{}"));
				break;
			}
			// An empty "{}" default or a missing or non-numeric selling_price lands in a catch,
			// and the price stays 0.
			retSellingPrice = Integer.parseInt(obj.getString("selling_price"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retSellingPrice;
	}

	public static Bitmap applyTumblerMask(Context context, Bitmap bitmap, String bookSize) {
		Bitmap origin = null;

		Bitmap retBitmap = null;
		Canvas canvas = null;
		try {
			
			if(bookSize.equals("3x5")){
				origin = BitmapFactory.decodeResource(context.getResources(), R.drawable.tumbler_3x5_square);
			} else if (bookSize.equals("3x7")) {
				origin = BitmapFactory.decodeResource(context.getResources(), R.drawable.tumbler_3x7_square);
			}
			
			// Only "3x5" and "3x7" load a mask; any other size leaves origin null, and the
			// exception is caught so the method returns null.
			retBitmap = Bitmap.createBitmap(origin.getWidth(), origin.getHeight(), Bitmap.Config.ARGB_8888);

			canvas = new Canvas(retBitmap);
			Rect srcRect = null, dstRect = null;
			
			if(bookSize.equals("3x5")){
				// Source crop is measured on a 635px-wide reference of the input; destination on a
				// 209px-wide reference of the mask. For example, a 1270px input gives scale 2, so
				// the 3x5 crop starts at x=440.
				float scale = bitmap.getWidth()/635f;
				float bBmapScale = origin.getWidth() / 209f;
				srcRect = new Rect((int)(220*scale), (int)(21*scale), (int)(415*scale), (int)(330*scale));
				dstRect = new Rect((int)(57*bBmapScale), (int)(45*bBmapScale), (int)(156*bBmapScale), (int)(202*bBmapScale));
				canvas.drawBitmap(bitmap, srcRect, dstRect, null);
			} else if (bookSize.equals("3x7")) {
				float scale = bitmap.getWidth()/635f;
				float bBmapScale = origin.getWidth() / 209f;
				srcRect = new Rect((int)(219*scale), (int)(21*scale), (int)(416*scale), (int)(330*scale));
				dstRect = new Rect((int)(67*bBmapScale), (int)(79*bBmapScale), (int)(145*bBmapScale), (int)(202*bBmapScale));
				canvas.drawBitmap(bitmap, srcRect, dstRect, null);
			}
			
			srcRect = new Rect(0, 0, origin.getWidth(), origin.getHeight());
			dstRect = new Rect(0, 0, retBitmap.getWidth(), retBitmap.getHeight());
			// The mask is drawn last so its opaque parts sit on top of the photo cut into the
			// window.
			canvas.drawBitmap(origin, srcRect, dstRect, null);
			return retBitmap;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
	
	public static String getWeekdayName(int y, int m, int d) {
		String retName = "";
		int curDay = 0;
		// Counts every day from 1900-01-01 up to the given date; years before 1900 add nothing, so
		// those dates come out wrong.
		for(int i=1900; i<=y; i++) {
			if(i<y) {
				for(int j=1; j<=12; j++)
					curDay+=getDaysInMonth(i, j);
			}
			else {
				for(int j=1; j<m; j++)
					curDay+=getDaysInMonth(i, j);	
			}
		}
		curDay += d;
		
		// Day 1900-01-01 gives curDay 1, which maps to Monday, so remainder 0 is Sunday; the table
		// runs Sunday through Saturday from there.
		switch(curDay % 7) {
		case 0 : retName = "\uC77C"; break;
		case 1 : retName = "\uC6D4"; break;
		case 2 : retName = "\uD654"; break;
		case 3 : retName = "\uC218"; break;
		case 4 : retName = "\uBAA9"; break;
		case 5 : retName = "\uAE08"; break;
		case 6 : retName = "\uD1A0"; break;
		
		}
		
		return retName;
	}

	public static final String getPaperSizeName2(int type) {
		switch (type) {
		case 1:
		case 2:
		case 5:
		case 6:
		// The default label is shared with 1, 2, 5 and 6, so any unknown type is named 8x8.
		default: {
			return "8x8";
		}
		case 3:
		case 4:
		case 14:
			return "6x6";
		case 7:
		case 8:
		case 15:
			return "7x5";
		case 9:
		case 10:
		case 16:
			return "10x8";

		case 11:
		case 12:
		case 17:
			return "10x10";

		case 13: {
			return "8x8";
		}

		case 18: {
			return "4x6";
		}

		case 19: {
			return "5x7";
		}
		case 20: {
			return "B5";
		}
		case 21: {
			return "A4";
		}
		case 22: {
			return "14x11";
		}
		case 23: {
			return "12x12";
		}
		}
	}

	public static Bitmap renderPageBitmap(Context context, OutputBookPage pageinfo, float scale) {
		final float pscale = scale;
		
		Bitmap targetBitmap = null;
		
		float mainWidth = pageinfo.getMainWidth() * pscale;
		float mainHeight = pageinfo.getMainHeight() * pscale;
		
		int targetWidth = (int) mainWidth;
		int targetHeight = (int) mainHeight;

		boolean isLow;
		boolean isHigh;
		
		Canvas canvas = null;
		
		// 배경, 아래쪽 장식, 사진 프레임, 위쪽 장식, 재단선 순으로 그린다.
		try {
			targetBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(targetBitmap);
			
			Drawable drawable = null;
			try {
				
				String fileName = new String(StoragePaths.outputBackgroundPath + pageinfo.getBackgroundName());
				
				FileInputStream fis = new FileInputStream(fileName);
				drawable = new BitmapDrawable(fis);
			} catch (FileNotFoundException e1) {
			}
			
			// If the background file is missing, drawable stays null and this line throws; the
			// outer catch turns that into a null result.
			drawable.setBounds(0, 0, targetWidth, targetHeight);
			drawable.draw(canvas);
			
			for(OutputBookPage.IconItem icon : pageinfo.savedIcons) {
				// Only icons whose id contains "deco_low" are drawn under the photos; deco_high
				// ones are drawn in the second pass.
				isLow = icon.iconId.contains("deco_low");

				if(isLow) {
					try {
						int left = (int) (icon.left*pscale);
						int top = (int)(icon.top*pscale);
						int right = (int)((icon.left+icon.width)*pscale);
						int bottom = (int)((icon.top+icon.height)*pscale);
						String fileName = StoragePaths.outputDecoPath + icon.fileName;
						
						FileInputStream fis = null;
						BitmapDrawable iconDrawable = null;
						try {
							fis = new FileInputStream(fileName);
							iconDrawable = new BitmapDrawable(fis);
						} catch (FileNotFoundException e) {
							Log.d("PJSLOG", "file not found");
							continue;
						}
						iconDrawable.setBounds(left, top, right, bottom);
						iconDrawable.draw(canvas);
						// The icon bitmap is drawn once and then recycled to free memory before
						// the next icon is decoded.
						if (iconDrawable.getBitmap() != null)
							iconDrawable.getBitmap().recycle();
					} catch (RuntimeException e) {
						Log.e("Load icon error", icon.fileName);
						e.printStackTrace();
					} catch (Exception e) {
						Log.e("Load icon error", icon.fileName);
						e.printStackTrace();
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				}
			}
			
			for (int i = 0; i < pageinfo.frames.size(); i++) {
				OutputBookPage.FrameItem frame = pageinfo.frames.get(i);
				
				float frameLeft = 0, frameTop = 0, frameWidth = 0, frameHeight = 0;
				
				if(frame!=null) {
					frameLeft = frame.left*pscale;
					frameTop = frame.top*pscale;
					frameWidth = frame.width*pscale;
					frameHeight = frame.height*pscale;
				}
				
				String fileName = "";
				// The null check runs before the size check, so a list shorter than frames throws
				// here; the outer catch then discards the whole page.
				if (pageinfo.itemList.get(i) != null && pageinfo.itemList.size() > i) {
					fileName = pageinfo.itemList.get(i).name;
				}
				
				if(frame!=null) {
					PageImage pmgInfo = pageinfo.itemList.get(i);
					if(pmgInfo!=null) {
						Bitmap frameBitmap;
						if (pmgInfo.flipped) {
							frameBitmap = AppUtils.loadBitmapRotated(fileName, 1024, pmgInfo.type2);
							// Source pixels per page unit: endY and endX act as the horizontal
							// span here, so width / (endY - endX) maps frame coordinates into the
							// rotated bitmap.
							float mat1 = frameBitmap.getWidth() / (pmgInfo.endY - pmgInfo.endX);

							int left = (int) ((frame.left - pmgInfo.endX) * mat1);
							int top = (int) ((frame.top - pmgInfo.cropLeft) * mat1);
							int width = (int) (frame.width * mat1);
							int height = (int) (frame.height * mat1);
							
							// Clamp the crop to the decoded bitmap so createBitmap gets a region
							// inside it; width or height can still reach zero or below if the
							// frame lies past the edge.
							if (left < 0)
								left = 0;
							if (top < 0 )
								top = 0;
							if (left + width > frameBitmap.getWidth())
								width = frameBitmap.getWidth() - left;
							if (top + height > frameBitmap.getHeight())
								height = frameBitmap.getHeight() - top;
							frameBitmap = Bitmap.createBitmap(frameBitmap, left, top, width, height);
						} else {
							BitmapDrawable bmpDrawable = null;
	
							Bitmap resizedBitmap = AppUtils.loadBitmapAspect(fileName, 1024, pmgInfo.type2, 1f, frameHeight/frameWidth);
							bmpDrawable = new BitmapDrawable(context.getResources(), resizedBitmap);
							frameBitmap = bmpDrawable.getBitmap();
						}
	
						// Copies the photo onto a cleared ARGB canvas so transparent areas stay
						// transparent when it is scaled into the frame bounds.
						Bitmap saveBitmap = Bitmap.createBitmap(frameBitmap.getWidth(), frameBitmap.getHeight(), Bitmap.Config.ARGB_8888);
						Canvas saveCanvas = new Canvas(saveBitmap);
						saveCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
						saveCanvas.drawBitmap(frameBitmap, 0, 0, null);
						BitmapDrawable fd = new BitmapDrawable(saveBitmap);
						fd.setBounds((int) frameLeft, (int) frameTop, (int) (frameLeft + frameWidth), (int) (frameTop + frameHeight));
						fd.draw(canvas);
						frameBitmap.recycle();
					}
				}
			}
			
			for(OutputBookPage.IconItem icon : pageinfo.savedIcons) {
				isHigh = icon.iconId.contains("deco_high");
				
				if(isHigh) {
					try {
						int left = (int) (icon.left*pscale);
						int top = (int)(icon.top*pscale);
						int right = (int)((icon.left+icon.width)*pscale);
						int bottom = (int)((icon.top+icon.height)*pscale);
						String fileName = StoragePaths.outputDecoPath + icon.fileName;
						
						FileInputStream fis = null;
						BitmapDrawable iconDrawable = null;
						try {
							fis = new FileInputStream(fileName);
							iconDrawable = new BitmapDrawable(fis);
						} catch (FileNotFoundException e) {
							Log.d("PJSLOG", "file not found");
							continue;
						}
						iconDrawable.setBounds(left, top, right, bottom);
						iconDrawable.draw(canvas);
						if (iconDrawable.getBitmap() != null)
							iconDrawable.getBitmap().recycle();
					} catch (RuntimeException e) {
						Log.e("Load icon error", icon.fileName);
						e.printStackTrace();
					} catch (Exception e) {
						Log.e("Load icon error", icon.fileName);
						e.printStackTrace();
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				}
			}
			
			Bitmap cutline = null;
			String cutlineType = getCutlineType(pageinfo.bookType);
			// Types 1-3 use the slogan overlay, 11-13 the poster one (barcode variant after page
			// 0), 21 the postcard one, 22 the design one, and all others fall back to slogan.
			if (cutlineType.equals("slogan")) {
				cutline = BitmapFactory.decodeResource(context.getResources(), R.drawable.cutline_slogan);
			} else if (cutlineType.equals("poster")) {
				if (pageinfo.pageIndex==0) {
					cutline = BitmapFactory.decodeResource(context.getResources(), R.drawable.cutline_poster);
				} else {
					cutline = BitmapFactory.decodeResource(context.getResources(), R.drawable.cutline_poster_barcode);
				}
			} else if (cutlineType.equals("postcard")) {
				cutline = BitmapFactory.decodeResource(context.getResources(), R.drawable.cutline_postcard);
			} else if (pageinfo.bookType==22) {
				cutline = BitmapFactory.decodeResource(context.getResources(), R.drawable.cutline_designid);
			} else {
				cutline = BitmapFactory.decodeResource(context.getResources(), R.drawable.cutline_slogan);
			}
			if(cutline!=null) {
				// The cut line is stretched over the whole page, so it must keep alpha or it would
				// hide everything under it.
				cutline.setHasAlpha(true);
				BitmapDrawable dw = new BitmapDrawable(cutline);
				dw.setBounds(0, 0, targetWidth, targetHeight);
				dw.draw(canvas);
				if (dw.getBitmap() != null)
					dw.getBitmap().recycle();
			}
			
			
			
		} catch (Exception e) {
			e.printStackTrace();
			targetBitmap = null;
		}
		
		return targetBitmap;
	}
	
	public static String stripUnsupportedChars(String txt) {
		int[] unicodeChar = {0x20A9, 0xA5, 0xA3, 0xD7, 0xF7, 0xB0, 0x2022, 0x25CB, 0x25CF, 0x25A1, 0x25A0, 0x2664, 0x2661, 0x2662, 0x2667, 0x2606, 0x25AA, 0xA4, 0x300A, 0x300B, 0xA1, 0xBF};
		String stripedTxt = "";
		boolean isIn = false;
		for (int i=0; i<txt.length(); i++) {
			isIn = false;
			char ch = txt.charAt(i);
			// Letters, digits, space, period, comma and newline are kept; then the printable ASCII
			// range below 127 (the lower bound is decimal 20), then the listed symbols.
			if(Character.isLetterOrDigit(txt.charAt(i)) || Character.toString(txt.charAt(i)).equals(" ") || Character.toString(txt.charAt(i)).equals(".") || Character.toString(txt.charAt(i)).equals(",") || Character.toString(txt.charAt(i)).equals("\n")){
				isIn = true;
			}
			else if(20<ch && ch<127) {
				isIn = true;
			} else {
				for(int j = 0; j<unicodeChar.length; j++) {
					if(unicodeChar[j]==ch) {
						isIn = true;
						break;
					}
				}
			}
			
			if (isIn) {
				// String concatenation builds a new string for each kept char, so cost grows with
				// the square of the length.
				stripedTxt+=ch;
			}
		}
		return stripedTxt;
	}

	public static final String getCoverTypeCode(int type) {
		switch (type) {
		// Any unlisted type, including 1, gets the hard cover code "H".
		default:
			return "H";

		case 3:
		case 7:
		case 9:
		case 11:
			return "H";

		case 2:
		case 4:
		case 8:
		case 10:
		case 12:
			return "L";

		case 13: // DICASOFT
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
			return "S";

		case 22: // 14x11
			return "L";
		case 23: // 12x12
			return "L";
		}
	}

	public static String getCutlineType(int bookType) {
		switch (bookType) {
		case 1:
		case 2:
		case 3:
			return "slogan";

		case 11: 
		case 12:
		case 13:
			return "poster";
		case 21: // postcard
			return "postcard";
		case 22:
			return "designid";
		}

		// Types not listed return an empty string, which renderPageBitmap treats with the slogan
		// fallback unless the type is 22.
		return "";
	}
	


	/**
	 * 해당경로의 디렉토리가 없을때 새로 생성한다.
	 */
	public static void ensureDirectory(String dirPath) {
		File dir = new File(dirPath);
		if (!dir.isDirectory())
			dir.mkdir();
	}

	// 지정된 마감코드에 따르는 마감이름을 돌려준다.
	public static final String getFinishName(int finishCode) {
		switch (finishCode) {
		case 31:
			return "diasec"; // 다이아섹
		case 41:
			return "solid"; //솔리드
		case 51:
			return "crystal"; // 크리스탈
		}

		return "";
	}

	public static String getSizeLabel2(int cydavoSize) {
		String sizeName = "";
		switch (cydavoSize) {
		case 11:
			sizeName = "A4";
			break;
		case 12:
			sizeName = "A3";
			break;
		case 13:
			sizeName = "A2";
			break;
		case 3:
			sizeName = "대형";
			break;
		case 1:
			sizeName = "소형";
			break;
		case 2:
			sizeName = "중형";
			break;
		case 21:
			sizeName = "엽서";
			break;
		}
		return sizeName;
	}

	public static String getBannerFileName(long batchId) {
		return String.format("%s%s.png", StoragePaths.skinPath, "xbanner_" + batchId);
	}

	public static int getDaysInMonth(int year, int month) {
		Boolean bLeapYear = (year % 4 == 0 && year % 100 != 0 || year % 400 == 0);
		Boolean big = false;
		if (month == 1 || month == 3 || month == 5 || month == 7 || month == 8
				|| month == 10 || month == 12)
			big = true;
		if (bLeapYear && month == 2)
			return 29;
		if (!bLeapYear && month == 2)
			return 28;
		if (big == true)
			return 31;
		else
			return 30;
	}

	// 파일의 확장자를 소문자로 돌려준다. 확장자가 없으면 빈 문자렬을 돌려준다.
	public static String getFileExtension(String path) {
		String ext = "";
		int index = path.toLowerCase().lastIndexOf('.');
		if (index > 0)
			ext = path.toLowerCase().substring(1 + index);
		return ext;
	}

	public static final String getSizeDimensions(int photobookSize) {
		String sizeStr = "";
		switch (photobookSize) {
		case 1:
			sizeStr = "12x3.5";
			break;
		case 3:
			sizeStr = "18x5";
			break;
		case 2:
			sizeStr = "14x4";
			break;
		case 13:
			sizeStr = "16.5x23.3";
			break;
		case 12:
			sizeStr = "11.6x16.5";
			break;
		case 11:
			sizeStr = "8.2x11.6";
			break;
		case 21:
			sizeStr = "5x7";
			break;
		}
		return sizeStr;
	}

	// 이전날자를 얻는다.
	public static String getYesterdayDate() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -1);
		return dateFormat.format(cal.getTime());
	}
	
	public static void addColumn(SQLiteDatabase db, String table, String col, String colType) {
		String query = "";
		query = "ALTER TABLE " + table + " ADD COLUMN " + col + " ";
		query += colType;
		db.execSQL(query);
	}

	public static final String getPaperSizeName3(int finishCode) {
		switch (finishCode) {
		case 1:
			return "12x3.5"; 
		case 3:
			return "18x5"; 
		case 2:
			return "14x4"; 
		case 11:
			return "A4"; 
		case 12:
			return "A3"; 
		case 13:
			return "A2"; 
		case 21:
			return "5x7";
		}
		return "";
	}

	// 키보드 숨기기
	public static void hideKeyboard(View inputfield) {
		InputMethodManager imm = (InputMethodManager) inputfield.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(inputfield.getWindowToken(), 0);
	}

	public static boolean isPackageInstalled(Context c, String targetPackage) {
		PackageManager pm = c.getPackageManager();
		try {
			pm.getPackageInfo(targetPackage, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		return true;
	}

	/**
	 * 글자를 그림화한다.
	 * 
	 * @param ctx
	 *            Context
	 * @param text
	 *            글자내용
	 * @param font
	 *            폰트이름
	 * @param style
	 *            글자모양
	 * @param color
	 *            글자색
	 * @param fsize
	 *            글자크기
	 * @param canvas_width
	 *            캔바스폭
	 * @param alignment
	 *            글자정렬모양
	 * @return 글자그림
	 */
	public static final Bitmap createTextBitmap(Context ctx, String text,
			String font, String style, int color, int fsize,
			float canvas_width, Paint.Align alignment) {
		Paint p = new Paint();
		fsize *= 1.0f;

		// 글자를 행별로 나눈다.
		String[] lines = text.split("\n");
		int lines_count = lines.length;
		if (lines_count < 2) {
			lines = text.split("\r");
			lines_count = lines.length;
		}
		Typeface tf;
		if (!font.equals("") && style.equals("")) {
			tf = loadTypeface(font, ctx);
			p.setTypeface(tf);
		} else if (style.equals("ExtraBold")) {
			tf = Typeface.create(font, Typeface.BOLD);
			p.setTypeface(tf);
		}
		p.setColor(color);

		// 글자의 크기를 계산한다.
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		float tab = fsize;
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
				tab, metrics);
		p.setTextAlign(alignment);
		p.setAntiAlias(true);
		p.setTextSize(textSize);
		int td = 0;
		int index = 0;

		// 최대길이를 가진 행을 찾는다.(그 행을 사용하여 야 글자화면폭을 알수 있다.)
		for (int k = 0; k < lines_count; k++) {
			if (lines[k].length() > lines[index].length())
				index = k;
		}
		// 글자화면폭을 계산한다.
		td = (int) p.measureText(lines[index]);

		int w = 0;
		// 캔바스폭이 글자폭보다 크면 캔바스폭을 사용한다.
		// 고로 글자정렬을 적용할수 있다.
		if (canvas_width > td)
			w = (int) (canvas_width);
		else
			w = td;

		// 나눈 글자로 그림 tbm을 만든다.
		Bitmap tbm = Bitmap.createBitmap(w, (int) ((textSize * 1.2f + 3) * lines_count),
				Bitmap.Config.ARGB_8888);
		Rect r = new Rect(0, 0, tbm.getWidth(), tbm.getHeight());
		Canvas c = new Canvas(tbm);

		float x;
		float y;

		for (int k = 0; k < lines_count; k++) {
			String line = lines[k]; // 한개의 행을 얻는다.

			if (alignment == Paint.Align.LEFT) {
				x = r.left;
			} else if (alignment == Paint.Align.RIGHT) {
				x = r.right;
			} else {
				x = (r.left + r.right) * 0.5f;
			}
			y = k * textSize * 1.2f + textSize * 0.8f;
			c.drawText(line, x, y, p);
		}

		return tbm;
	}

	/**
	 * 배경, 사진, 장식그림들을 합성한 화면을 작성한다.
	 * 
	 * @return 합성한 그림, 실패하면 null
	 */
	public static final Bitmap composeCanvasBitmap(Context ctx, app.model.BookData bd,
			ArrayList<ImageItem> photos)
	{
		 try{

		Drawable d;
		Bitmap combined;
		try {
			combined = Bitmap.createBitmap((int) (bd.pageWidth*2.5f),
					(int) (bd.pageHeight*2.5f), Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			return null;
		}

		Canvas can = new Canvas(combined);

		// 배경을 구성한다.
		for (int ctr = 0; ctr < bd.backgrounds.size(); ctr++) {
			float x = bd.backgrounds.get(ctr).posX*2.5f; // X
			float y = bd.backgrounds.get(ctr).posY*2.5f;
			float w = bd.backgrounds.get(ctr).width*2.5f;
			float h = bd.backgrounds.get(ctr).height*2.5f;

			// 그림을 얻는다.
			Bitmap bm = AppUtils.loadBitmap(bd.backgrounds.get(ctr).getFullPath(), 1024);
			d = new BitmapDrawable(bm);

			// 그림의 중심에 기초하여 크기에 따라 배치한다.
			float rh = (float) bm.getHeight() / h;
			float rw = (float) bm.getWidth() / w;
			float rw_new;
			float rh_new;

			if (rw > rh) {
				rw_new = (float) bm.getWidth() / rh;
				x -= (rw_new - w) / 2;
				w += rw_new - w;
			} else {
				rh_new = (float) bm.getHeight() / rw;
				y -= (rh_new - h) / 2;
				h += rh_new - h;
			}
			d.setBounds((int) x, (int) y, (int) (x + w),
					(int) (y + h));
			d.draw(can);

			bm.recycle();
			bm = null;
		}

		// 화면사진을 구성한다.(imageframe 들을 관리하면서)
		for (int n = 0; n < bd.imageFrames.size(); n++) {
			// 주어진 위치와 크기에 따라 그림을 가져온다.
			float x = bd.imageFrames.get(n).posX*2.5f;
			float y = bd.imageFrames.get(n).posY*2.5f;
			float w = bd.imageFrames.get(n).width*2.5f;
			float h = bd.imageFrames.get(n).height*2.5f;

			Bitmap cbm = null;
			Bitmap bm = null;
			Paint paint = null;
			Rect src = null;
			Rect dest = null;
			paint = new AntiAliasPaint();
			if (n < photos.size()) {
			 if(photos.get(n).selected){
				 bm = AppUtils.loadBitmapRotated(photos.get(n).filePath, 1024, photos.get(n).orientation);
				 float scale = (float)bm.getWidth()/(photos.get(n).scaleY*2.5f - photos.get(n).scaleX*2.5f);
				 int iLeft = (int)(-1*photos.get(n).scaleX*2.5f*scale); 
				 int iTop = (int)(-1*photos.get(n).translateX*2.5f*scale); 
				 int iWidth = (int)(w*scale); 
				 int iHeight = (int)(h*scale); 
				 if(iLeft < 0) iLeft = 0;
				 if(iTop < 0) iTop = 0;
				 if(iLeft + iWidth > bm.getWidth())  iWidth = bm.getWidth() - iLeft;
				 if(iTop + iHeight > bm.getHeight())  iHeight = bm.getHeight() - iTop;

				 Bitmap rBitmap = Bitmap.createBitmap(bm, iLeft, iTop, iWidth, iHeight);
					
				 d = new BitmapDrawable(rBitmap);
				 d.setBounds((int) x, (int) y, (int) (w + x),(int) (h + y));
				 cbm = rBitmap;
			 }else{
				// Photo tile 에 사진이 놓여져있을때
				bm = AppUtils.loadBitmapAspect(photos.get(n).filePath, 1024, photos.get(n).orientation, w, h);
				d = new BitmapDrawable(bm);
				src = new Rect(0, 0, bm.getWidth(), bm.getHeight());
				dest = new Rect((int) x, (int) y, (int) (x + w), (int) (y + h));
				 can.drawBitmap(bm, src, dest, paint);
			 }
			}else{
				// Photo tile 에 놓여지는 사진이 아직 없을때 빈 그림을 놓는다.
				d = ctx.getResources().getDrawable(R.drawable.blank);
				d.setBounds((int) x, (int) y, (int) (x + w),(int) (y + h));
			}
			d.draw(can);
			
			// 사용한 비트맵을 해제한다.
			if(bm != null){
				bm.recycle();
				bm = null;
			}
			if(cbm != null){
				cbm.recycle();
				cbm = null;
			}
		}

		// 장식그림들을 합성한다.
		for (int ctr = 0; ctr < bd.icons.size(); ctr++) {
			float x = bd.icons.get(ctr).posX*2.5f; // X
			float y = bd.icons.get(ctr).posY*2.5f;
			float w = bd.icons.get(ctr).width*2.5f;
			float h = bd.icons.get(ctr).height*2.5f;

			// 그림을 얻는다.
			Bitmap bm = AppUtils.loadBitmap(bd.icons.get(ctr).getFullPath(), 1000);

			d = new BitmapDrawable(bm);

			// 그림의 중심에 기초하면서 크기에 따라 배치한다.
			float rh = (float) bm.getHeight() / h;
			float rw = (float) bm.getWidth() / w;
			float rw_new;
			float rh_new;

			if (rw > rh) {
				rw_new = (float) bm.getWidth() / rh;
				x -= (rw_new - w) / 2;
				w += rw_new - w;
			} else {
				rh_new = (float) bm.getHeight() / rw;
				y -= (rh_new - h) / 2;
				h += rh_new - h;
			}

			d.setBounds((int) x, (int) y, (int) (x + w),
					(int) (y + h));
			d.draw(can);
			
			bm.recycle();
			bm = null;
		}

		return combined;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	/**
	 * 지정된 코드가 아래 목록에 없으면 true 를 돌려준다.
	 */
	public static final boolean isSupportedType(int sc) {
		switch (sc) {
		case 16:
		case 19:
		case 18:
		case 10:
		case 8:
		case 7:
		case 9:
		case 21:
		case 15:
		case 22:
		case 20:
			return false;
		}
		return true;
	}

	/**
	 * settings 정보를 안전화한다.
	 * 
	 * @note nameText 의 유효화
	 */
	public static OrderItem sanitizeSettings(Context ctx, OrderItem set) {
		if (set == null)
			set = new OrderItem();
		if (isNonBlank(set.nameText)) {
			String album_name = set.nameText;
			// 앨범이름이 유효기간이 지났는가?
			if (isExpired(album_name)) {
				// 유효기간이 지나면 앨범이름등을 자동 공백화
				set.nameText = "";
				set.extraFlagL0 = 0;
				set.extraFlagK0 = 0;
				set.phoneText = "";
				set.addressText = "";
			} else {
				if (set.extraFlagK0 != 6)
				{
					// 앨범이름상태를 검사하여 2이면 앨범이름을 공백화한다.
					if (checkStoredStatus(ctx, "", album_name) == 2)
						set.nameText = "";
				}
				set.extraFlagL0 = 0;
				set.extraFlagK0 = 0;
			}
		}
		return set;
	}

	/**
	 * 여러 행의 글자를 주어진 행간격으로 그림화한다.
	 */
	public static final Bitmap createMultilineTextBitmap(Context ctx,
			String text, String font, int color, int fsize, float canvas_width,
			float linespace, Paint.Align alignment) {
		fsize *= 1.0f;
		if (linespace == 0)
			linespace = 1.2f;

		Paint p = new Paint();
		String[] lines = text.split("\n");
		int lines_count = lines.length;
		if (lines_count < 2) {
			lines = text.split("\r");
			lines_count = lines.length;
		}
		if (!font.equals("")) {
			p.setTypeface(loadTypeface(font, ctx));
		}

		p.setColor(color);

		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		float tab = fsize;
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
				tab, metrics);
		p.setTextAlign(alignment);
		p.setAntiAlias(true);
		p.setTextSize(textSize);
		int td = 0;
		int index = 0;
		for (int k = 0; k < lines_count; k++) {
			if (lines[k].length() > lines[index].length())
				index = k;
		}
		td = (int) (p.measureText(lines[index]));

		int w = 0;
		if (canvas_width > td)
			w = (int) (canvas_width);
		else
			w = td;
		Bitmap tbm = Bitmap.createBitmap(w, (int) (lines_count * textSize * linespace
				- (linespace - 1.1f) * textSize),
				Bitmap.Config.ARGB_8888);
		Rect r = new Rect(0, 0, tbm.getWidth(), tbm.getHeight());
		Canvas c = new Canvas(tbm);

		float x;
		float y;

		for (int k = 0; k < lines_count; k++) {
			String line = lines[k];

			if (alignment == Paint.Align.LEFT) {
				x = r.left;
			} else if (alignment == Paint.Align.RIGHT) {
				x = r.right;
			} else {
				x = (r.left + r.right) * 0.5f;
			}
			y = k * textSize * linespace + textSize * 0.86f;
			c.drawText(line, x, y, p);
		}

		return tbm;
	}

	/**
	 * 카드코드에 따르는 cardspec 이름을 돌려준다.
	 */
	public static String getCardSpecName(int card_cg) {
		switch (card_cg) {
		case 2:
			return "6x8^H";
		case 3:
			return "8x8^H";
		case 4:
			return "6x6^S";
		case 5:
			return "10x10^H";
		case 6:
			return "6x6^H";
		case 7:
			return "6x8^S";
		case 8:
			return "12x12^H";
		case 9:
			return "8x8^S";
		case 10:
			return "8x11^H";
		case 11:
			return "8x11^S";
		case 1:
		default:
			return "";
		}
	}

	public static final boolean isSpecialFinish(int card_cg) {
		switch (card_cg) {
		case 31:
		case 41:
		case 51:
			return true;
		}
		return false;
	}

	public static boolean isNonBlank(String str) {
		if (str == null) return false;
		boolean blank = true;
		if (!str.isEmpty()) {
			int len = str.length();
			int index = 0;
			while (index < len) {
				int codePoint = str.codePointAt(index);
				if (!Character.isWhitespace(codePoint)) {
					blank = false;
					break;
				}
				index += Character.charCount(codePoint);
			}
		}
		return !blank;
	}

	/**
	 * 글자를 그림화한다.
	 */
	public static final Bitmap createPlainTextBitmap(Context ctx, String text,
			String font, int color, int fsize, float canvas_width,
			Paint.Align alignment) {
		Paint p = new Paint();
		fsize *= 1.0f;

		String[] lines = text.split("\n");
		int lines_count = lines.length;
		if (lines_count < 2) {
			lines = text.split("\r");
			lines_count = lines.length;
		}
		if (!font.equals("")) {
			p.setTypeface(loadTypeface(font, ctx));
		}

		p.setColor(color);

		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		float tab = fsize;
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
				tab, metrics);
		p.setTextAlign(alignment);
		p.setAntiAlias(true);
		p.setTextSize(textSize);

		int td = 0;
		int index = 0;
		for (int k = 0; k < lines_count; k++) {
			if (lines[k].length() > lines[index].length())
				index = k;
		}
		td = (int) p.measureText(lines[index]);

		int w = 0;
		if (canvas_width > td)
			w = (int) (canvas_width);
		else
			w = td;

		// 그림을 창조한다.
		Bitmap tbm = Bitmap.createBitmap(w, (int) (textSize * 1.2f * lines_count
				- textSize * 0.2f), Bitmap.Config.ARGB_8888);
		Rect r = new Rect(0, 0, tbm.getWidth(), tbm.getHeight());
		Canvas c = new Canvas(tbm);

		float x;
		float y;

		for (int k = 0; k < lines_count; k++) {
			String line = lines[k];

			if (alignment == Paint.Align.LEFT) {
				x = r.left;
			} else if (alignment == Paint.Align.RIGHT) {
				x = r.right;
			} else {
				x = (r.left + r.right) * 0.5f;
			}
			y = k * textSize * 1.2f + textSize * 0.8f;
			c.drawText(line, x, y, p);
		}

		return tbm;
	}

	/**
	 * 코드가 1, 2, 7, 10, 11 이 아니면 true 를 돌려준다.
	 */
	public static boolean isOtherType(int type) {
		if (type == 1 || type == 2
				|| type == 7 || type == 10
				|| type == 11)
			return false;
		else
			return true;
	}

	public static boolean hasVisibleText(String str) {
		if (str == null) return false;
		boolean blank = true;
		if (!str.isEmpty()) {
			int len = str.length();
			int index = 0;
			while (index < len) {
				int codePoint = str.codePointAt(index);
				if (!Character.isWhitespace(codePoint)) {
					blank = false; break;
				}
				index += Character.charCount(codePoint);
			}
		}
		return !blank;
	}

	public static final Bitmap createScaledTextBitmap(Context ctx, String text,
			String font, int color, int fsize, float canvas_width,
			Paint.Align alignment, float scale) {
		canvas_width *= scale;
		fsize *= 1.0f;
		Paint p = new Paint();

		String[] lines = text.split("\n");
		int lines_count = lines.length;
		if (lines_count < 2) {
			lines = text.split("\r");
			lines_count = lines.length;
		}
		if (!font.equals("")) {
			p.setTypeface(loadTypeface(font, ctx));
		}

		p.setColor(color);

		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		float tab = fsize;
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
				tab, metrics);
		textSize *= scale;
		p.setTextAlign(alignment);
		p.setAntiAlias(true);
		p.setTextSize(textSize);
		int td = 0;
		int index = 0;
		for (int k = 0; k < lines_count; k++) {
			if (lines[k].length() > lines[index].length())
				index = k;
		}
		td = (int) (p.measureText(lines[index]));

		int w = 0;
		if (canvas_width > td)
			w = (int) (canvas_width);
		else
			w = td;

		Bitmap tbm = Bitmap.createBitmap(w, (int) (textSize * 1.2f * lines_count
				- textSize * 0.2f), Bitmap.Config.ARGB_8888);
		Rect r = new Rect(0, 0, tbm.getWidth(), tbm.getHeight());
		Canvas c = new Canvas(tbm);
		float x;
		float y;

		for (int k = 0; k < lines_count; k++) {
			String line = lines[k];
			if (alignment == Paint.Align.LEFT) {
				x = r.left;
			} else if (alignment == Paint.Align.RIGHT) {
				x = r.right;
			} else {
				x = (r.left + r.right) * 0.5f;
			}
			y = k * textSize * 1.2f + textSize * 0.8f;
			c.drawText(line, x, y, p);
		}
		return tbm;
	}

// Static helpers for price lookups, cover and size code conversions,
// bitmap handling, file unzipping and payment URL handling.

    /**
     * The pattern groups thousands, so 12345 becomes "12,345" in the default locale's separator.
     */
    public static String formatPrice(int price) {
        DecimalFormat df = new DecimalFormat("#,###");
        return df.format((long) price);
    }

    public static boolean isExpired(String orderDate) {
        try {
            SimpleDateFormat dt = new SimpleDateFormat("yyyyMMdd");
            Date currentTime = Calendar.getInstance().getTime();
            Date beginingDate = dt.parse(orderDate.substring(0, 8));
            // 86400000 ms is one day, so an order counts as expired once 30 whole days have
            // passed. For example, an order dated the 1st expires on the 31st. The date is read
            // from the first eight characters as yyyyMMdd. A short, null or unparseable value
            // gives false.
            if ((currentTime.getTime() - beginingDate.getTime()) / 86400000 > 29) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static String getSizeLabel3(int bookNo) {
        switch (bookNo) {
            case 1:
            case 2:
                return "8x6";
            default:
                return "";
        }
    }

    /**
     * Size strings are "<size>^<H|S>", matching the cover letters from getCoverTypeCode2. Unknown
     * strings fall back to code 3.
     */
    public static int getSizeCode3(String size) {
        switch (size) {
            case "8x11^H":
                return 10;
            case "6x6^H":
                return 6;
            case "6x8^H":
                return 2;
            case "6x8^S":
                return 7;
            case "6x6^S":
                return 4;
            case "8x8^S":
                return 9;
            case "8x11^S":
                return 11;
            case "10x10^H":
                return 5;
            case "12x12^H":
                return 8;
            default:
                return 3;
        }
    }

    public static String getCoverTypeCode2(int bookNo) {
        switch (bookNo) {
            case 1:
                return "H";
            case 2:
                return "S";
            default:
                return "";
        }
    }

    /**
     * bookNo 1 to 11 selects a cached price table in the "fenralix_photo" preferences.
     * availablePrice indexes StoragePaths.paperTypeCodes (gp/mp/pp/lf) to pick the key within that table. Any
     * other bookNo, or a missing key or table, leaves the price at 0.
     */
    public static int getCoverOptionPrice(Context context, int bookNo, int availablePrice) {
        JSONObject jo;
        int price = 0;
        SharedPreferences pref = context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
        String key = StoragePaths.paperTypeCodes[availablePrice];
        try {
            switch (bookNo) {
                case 1:
                    jo = new JSONObject(pref.getString("soft57CoverPrice", "{}"));
                    break;
                case 2:
                    jo = new JSONObject(pref.getString("hard68CoverPrice", "{}"));
                    break;
                case 3:
                    jo = new JSONObject(pref.getString("hard88CoverPrice", "{}"));
                    break;
                case 4:
                    jo = new JSONObject(pref.getString("soft66CoverPrice", "{}"));
                    break;
                case 5:
                    jo = new JSONObject(pref.getString("hard1010CoverPrice", "{}"));
                    break;
                case 6:
                    jo = new JSONObject(pref.getString("hard66CoverPrice", "{}"));
                    break;
                case 7:
                    jo = new JSONObject(pref.getString("soft68CoverPrice", "{}"));
                    break;
                case 8:
                    jo = new JSONObject(pref.getString("hard1212CoverPrice", "{}"));
                    break;
                case 9:
                    jo = new JSONObject(pref.getString("soft88CoverPrice", "{}"));
                    break;
                case 10:
                    jo = new JSONObject(pref.getString("hard811CoverPrice", "{}"));
                    break;
                case 11:
                    jo = new JSONObject(pref.getString("soft811CoverPrice", "{}"));
                    break;
                default:
                    jo = null;
                    break;
            }
            // With the default branch jo is null. The resulting NullPointerException is caught
            // below and the price stays 0.
            price = Integer.parseInt(jo.getString(key));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        return price;
    }

    /**
     * An unknown bookNo falls back to the hard68 table. A missing or zero discount falls back to
     * fixed amounts for bookNo 1 to 4 only; other books return 0.
     */
    public static int getDiscountPrice(Context context, int bookNo) {
        JSONObject jo;
        int discountPrice = 0;
        SharedPreferences pref = context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
        try {
            switch (bookNo) {
                case 1:
                    jo = new JSONObject(pref.getString("soft57CoverPrice", "{}"));
                    break;
                case 2:
                    jo = new JSONObject(pref.getString("hard68CoverPrice", "{}"));
                    break;
                case 3:
                    jo = new JSONObject(pref.getString("hard88CoverPrice", "{}"));
                    break;
                case 4:
                    jo = new JSONObject(pref.getString("soft66CoverPrice", "{}"));
                    break;
                case 5:
                    jo = new JSONObject(pref.getString("hard1010CoverPrice", "{}"));
                    break;
                case 6:
                    jo = new JSONObject(pref.getString("hard66CoverPrice", "{}"));
                    break;
                case 7:
                    jo = new JSONObject(pref.getString("soft68CoverPrice", "{}"));
                    break;
                case 8:
                    jo = new JSONObject(pref.getString("hard1212CoverPrice", "{}"));
                    break;
                case 9:
                    jo = new JSONObject(pref.getString("soft88CoverPrice", "{}"));
                    break;
                case 10:
                    jo = new JSONObject(pref.getString("hard811CoverPrice", "{}"));
                    break;
                case 11:
                    jo = new JSONObject(pref.getString("soft811CoverPrice", "{}"));
                    break;
                default:
                    jo = new JSONObject(pref.getString("hard68CoverPrice", "{}"));
                    break;
            }
            discountPrice = Integer.parseInt(jo.getString("discount_price"));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        if (discountPrice == 0) {
            if (bookNo == 2) {
                discountPrice = 9900;
            } else if (bookNo == 1) {
                discountPrice = 9400;
            } else if (bookNo == 3) {
                discountPrice = 13800;
            } else if (bookNo == 4) {
                discountPrice = 11800;
            }
        }
        return discountPrice;
    }

    public static Boolean isSpecialCover(int materialType) {
        if (materialType == 22 || materialType == 23) {
            return true;
        }
        return false;
    }

    /**
     * availablePrice 2 reads the premium page price and every other value reads the regular page
     * price. An unknown bookNo uses the hard88 table.
     */
    public static int getPagePrice(Context context, int bookNo, int availablePrice) {
        JSONObject jo;
        SharedPreferences pref = context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
        String price = "";
        try {
            switch (bookNo) {
                case 1:
                    jo = new JSONObject(pref.getString("soft57CoverPrice", "{}"));
                    break;
                case 2:
                    jo = new JSONObject(pref.getString("hard68CoverPrice", "{}"));
                    break;
                case 3:
                    jo = new JSONObject(pref.getString("hard88CoverPrice", "{}"));
                    break;
                case 4:
                    jo = new JSONObject(pref.getString("soft66CoverPrice", "{}"));
                    break;
                case 5:
                    jo = new JSONObject(pref.getString("hard1010CoverPrice", "{}"));
                    break;
                case 6:
                    jo = new JSONObject(pref.getString("hard66CoverPrice", "{}"));
                    break;
                case 7:
                    jo = new JSONObject(pref.getString("soft68CoverPrice", "{}"));
                    break;
                case 8:
                    jo = new JSONObject(pref.getString("hard1212CoverPrice", "{}"));
                    break;
                case 9:
                    jo = new JSONObject(pref.getString("soft88CoverPrice", "{}"));
                    break;
                case 10:
                    jo = new JSONObject(pref.getString("hard811CoverPrice", "{}"));
                    break;
                case 11:
                    jo = new JSONObject(pref.getString("soft811CoverPrice", "{}"));
                    break;
                default:
                    jo = new JSONObject(pref.getString("hard88CoverPrice", "{}"));
                    break;
            }
            switch (availablePrice) {
                case 2:
                    price = jo.getString("premium_page_price");
                    break;
                default:
                    price = jo.getString("page_price");
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // If the lookup failed, price is still "" and parseInt throws NumberFormatException to the
        // caller rather than returning 0.
        return Integer.parseInt(price);
    }

    /**
     * This map and toCoverName are inverses for the four known values. Anything else maps to "".
     */
    public static String toCoverCode(String coverTypeName) {
        switch (coverTypeName) {
            case "유광":
                return "GP";
            case "프리미엄":
                return "PP";
            case "무광":
                return "MP";
            case "레이플랫":
                return "LF";
            default:
                return "";
        }
    }

    public static String toCoverName(String code) {
        switch (code) {
            case "GP":
                return "유광";
            case "PP":
                return "프리미엄";
            case "MP":
                return "무광";
            case "LF":
                return "레이플랫";
            default:
                return "";
        }
    }

    /**
     * Cover type 2 maps to "PP" except on sizes 2 and 6, where it becomes "LF". Unknown types give
     * "".
     */
    public static String getCoverCode(int sizeCode, int coverType) {
        // Sizes 2 and 6 use lay-flat paper for cover type 2
        if ((sizeCode == 2 || sizeCode == 6) && coverType == 2) {
            return "LF";
        }
        switch (coverType) {
            case 0:
                return "MP";
            case 1:
                return "GP";
            case 2:
                return "PP";
            case 3:
                return "LF";
            default:
                return "";
        }
    }

    public static Boolean isSpecialLayout(int layoutType) {
        switch (layoutType) {
            case 18:
            case 19:
            case 20:
            case 21:
                return true;
            default:
                return false;
        }
    }

    public static void unzip(File zip, File targetDirectory) throws IOException {
        // The stream is closed in the finally below, so an exception from any entry still releases
        // the zip file.
        ZipInputStream zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
        try {
            byte[] buffer = new byte[8192];
            // Canonical form resolves ".." and symbolic links, so the prefix check below compares
            // real locations.
            String targetPath = targetDirectory.getCanonicalPath();
            while (true) {
                ZipEntry ze = zin.getNextEntry();
                if (ze != null) {
                    File file = new File(targetDirectory, ze.getName());
                    // Refuse entries that would land outside the target directory
                    String filePath = file.getCanonicalPath();
                    // Appending the separator keeps a sibling such as "target2" from passing as
                    // inside "target"; the directory itself is allowed so a "./" entry does not
                    // fail.
                    if (!filePath.equals(targetPath) && !filePath.startsWith(targetPath + File.separator)) {
                        throw new IOException("Zip entry is outside of the target directory: " + ze.getName());
                    }
                    // A file entry may come before any entry for its parent folder, so the parent
                    // is created on demand.
                    File dir = ze.isDirectory() ? file : file.getParentFile();
                    // isDirectory is checked first because mkdirs returns false when the directory
                    // already exists.
                    if (dir.isDirectory() || dir.mkdirs()) {
                        if (!ze.isDirectory()) {
                            FileOutputStream fout = new FileOutputStream(file);
                            try {
                                while (true) {
                                    // Reading the ZipInputStream returns -1 at the end of the
                                    // current entry, not the end of the archive, so each file gets
                                    // only its own bytes.
                                    int bufreadSize = zin.read(buffer);
                                    if (bufreadSize == -1) {
                                        break;
                                    }
                                    fout.write(buffer, 0, bufreadSize);
                                }
                            } finally {
                                fout.close();
                            }
                        }
                    } else {
                        throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
                    }
                } else {
                    // A null entry means the archive is exhausted; this is the only normal exit
                    // from the loop.
                    return;
                }
            }
        } finally {
            zin.close();
        }
    }

    /**
     * count takes the label of the last paper whose code matches, and only when the spec's size
     * and kind match the index. Otherwise it stays 0. A non-numeric label throws
     * NumberFormatException.
     */
    public static int getItemCount(int index, BookSpec spec, String paperCode) {
        int count = 0;
        for (int j = 0; j < spec.papers.size(); j++) {
            BookSpec.PaperSpec paper = spec.papers.get(j);
            if (spec.size.equals(getSizeLabel4(index)) && paper.code.equals(paperCode) && spec.kind.equals(getPatternLetter(index))) {
                count = Integer.valueOf(paper.label);
            }
        }
        return count;
    }

    /**
     * The result is 1 if the product is in the basket, 2 if it is not, and 3 if the basket check
     * threw.
     */
    public static int checkStoredStatus(Context context, String userNo, String prodCode) {
        try {
            if (AppUtils.isInBasket(context, prodCode, AppUtils.buildBasketListUrl(context, userNo, AccountHelper.getKey(context)))) {
                return 1;
            }
            return 2;
        } catch (Exception e) {
            return 3;
        }
    }

    public static String makeQuanezoFileName(long j) {
        return String.format("%s%s.png", new Object[]{StoragePaths.skinPath, "quanezo_" + j});
    }

    public static boolean handlePaymentUrl(String url, Context context, WebView view) {
        if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("javascript:")) {
            view.loadUrl(url);
            return true;
        }
        Intent intent;
        try {
            // URI_INTENT_SCHEME parses "intent:" URIs including their
            // package and extras.
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (URISyntaxException e) {
            return false;
        }
        // Only the data string of the parsed intent is kept; it is re-sent as a plain VIEW intent.
        Uri uri = Uri.parse(intent.getDataString());
        intent = new Intent("android.intent.action.VIEW", uri);
        // startActivity needs FLAG_ACTIVITY_NEW_TASK when the context
        // is not an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            if (url.startsWith("wonderprint://")) {
                return true;
            }
            return true;
        } catch (ActivityNotFoundException e2) {
            if (url.startsWith("wonderprint://")) {
                return true;
            } else if (url.startsWith("ispmobile://")) {
                return false;
            } else {
                // When no app handles an "intent:" URL, the store is searched for the package
                // named in the URI.
                if (url.startsWith("intent:")) {
                    try {
                        Intent excepIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        String packagename = excepIntent.getPackage();
                        Log.d("<INIPAYMOBILE>", "excepIntent getPackage : " + packagename);
                        Intent rIntent = new Intent("android.intent.action.VIEW");
                        rIntent.setData(Uri.parse("market://search?q=" + packagename));
                        rIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(rIntent);
                        return true;
                    } catch (URISyntaxException e0) {
                        Log.e("<INIPAYMOBILE>", "INTENT:// 인입될시 예외 처리  오류 : " + e0);
                        return true;
                    }
                }
                return true;
            }
        }
    }

    /**
     * "LIMIT 0" returns no rows but still exposes the column names. The table name is concatenated
     * into the SQL, so it must be an identifier from the app itself. Any error is treated as
     * "column absent".
     */
    public static boolean columnExists(SQLiteDatabase db, String tableName, String columnName) {
        Cursor cursor = null;
        try {
            // rawQuery throws on a missing table, which leads to false.
            cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
            return cursor.getColumnIndex(columnName) != -1;
        } catch (Exception e) {
            Log.e("GlobalFunction",
                    "... - existsColumnInTable  When checking whether a column exists in the table, an error occurred: "
                    + e.getMessage());
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static Bitmap decodeSampledBitmap(String filename, int reqW, int reqH) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            File file = new File(filename);
            // A missing file returns null before any decoding is tried.
            if (!file.exists()) {
                return null;
            }
            FileInputStream is = new FileInputStream(file);
            BitmapFactory.decodeStream(is, null, options);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        int height = options.outHeight;
        int width = options.outWidth;
        // The sample size grows only while both halved dimensions stay above the request. For
        // example, 4000x3000 with a 1000x1000 request halves to 2000x1500 and sets 2, then stops
        // at a width of 1000. If the bounds pass failed, both dimensions are 0 and the sample size
        // stays 1.
        int inSampleSize = 1;
        while (true) {
            width /= 2;
            if (width <= reqW) {
                break;
            }
            height /= 2;
            if (height <= reqH) {
                break;
            }
            inSampleSize *= 2;
        }
        BitmapFactory.Options options2 = new BitmapFactory.Options();
        options2.inSampleSize = inSampleSize;
        Bitmap bitmap = null;
        try {
            FileInputStream is2 = new FileInputStream(new File(filename));
            bitmap = BitmapFactory.decodeStream(is2, null, options2);
            is2.close();
        } catch (Exception e2) {
            e2.printStackTrace();
        } catch (OutOfMemoryError e3) {
            // Out of memory: return whatever was decoded, possibly null
        }
        return bitmap;
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 10dp at density
        // 2.75 is 27.5, which gives 28.
        return (int) ((context.getResources().getDisplayMetrics().density * dp) + 0.5f);
    }

    public static Bitmap flipBitmap(Bitmap src, boolean isX, boolean isY) {
        Matrix matrix = new Matrix();
        float scaleX = isX ? -1.0f : 1.0f;
        float scaleY = isY ? -1.0f : 1.0f;
        // Scaling by -1 about the centre keeps the flipped image in the same bounds. With neither
        // flag set, the result has the same content as the source.
        matrix.postScale(scaleX, scaleY, ((float) src.getWidth()) / 2.0f, ((float) src.getHeight()) / 2.0f);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * The first accessory whose "book_type" equals paperCode is returned. The result is null when
     * there is no match or the stored JSON cannot be parsed.
     */
    public static JSONObject findAccessoryPrice(Context context, String paperCode) {
        try {
            JSONArray jArray = new JSONArray(AppUtils.getPrefString(context, "AccessaryPrice"));
            for (int i = 0; i < jArray.length(); i++) {
                if (paperCode.equals(jArray.getJSONObject(i).getString("book_type"))) {
                    return jArray.getJSONObject(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean hasGalleryImages(Context context) {
        // A cast is made to Activity, so a non-Activity context throws ClassCastException. The
        // method reports only whether the query returned a cursor, not whether any rows exist.
        Cursor cursor = ((Activity) context).getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "_data", "_size"}, null, null, "datetaken desc");
        if (cursor == null) {
            return false;
        }
        cursor.close();
        return true;
    }

    /**
     * Sizes 2 and 3 share 4.0; sizes not listed, including 0 and 1, get 3.5.
     */
    public static float getPageSizeCm(int bookSize) {
        switch (bookSize) {
            case 2:
            case 3:
                return 4.0f;
            case 4:
                return 5.0f;
            case 5:
                return 6.0f;
            case 6:
                return 8.0f;
            case 7:
                return 10.0f;
            case 8:
                return 11.0f;
            case 9:
                return 12.0f;
            case 10:
                return 8.5f;
            default:
                return 3.5f;
        }
    }

    public static float getAspectRatio(int bookSize) {
        switch (bookSize) {
            case 0:
                return 4.011236f;
            case 1:
                return 4.994382f;
            case 2:
                return 5.3333335f;
            case 3:
                return 5.9607844f;
            case 4:
                return 7.007874f;
            case 5:
                return 7.909091f;
            case 6:
                return 10.009852f;
            case 7:
                return 14.015748f;
            case 8:
                return 14.035842f;
            case 9:
                return 16.957376f;
            case 10:
                return 12.021428f;
            default:
                return 4.0f;
        }
    }

/**
 * Builds a page image at 1/scale resolution, then places it on a larger canvas with a shadow drawn
 * on top; returns null when building the page fails or the final canvas cannot be made.
 */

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
            int pageWidth = (int) (bookPage.getPageWidth() / scale);
            int pageHeight = (int) (bookPage.getPageHeight() / scale);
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
                pageWidth = (int) (bookPage.getPageWidth() / scale);
                pageHeight = (int) (bookPage.getPageHeight() / scale);
                try {
                    pageBitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
                } catch (OutOfMemoryError e2) {
                    e2.printStackTrace();
                    scale *= 2.0F;
                    pageWidth = (int) (bookPage.getPageWidth() / scale);
                    pageHeight = (int) (bookPage.getPageHeight() / scale);
                    pageBitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
                }
            }
            Canvas pageCanvas = new Canvas(pageBitmap);
            String backgroundPath = String.format("background/%s", bookPage.getBackgroundFilename());
            BitmapDrawable drawable;
            try {
                int pageType;
                // Only pages where variant is not 1 and pageType is neither 0 nor 2 decode the
                // background down-sampled to the page size; the rest decode it at full size from a
                // stream.
                if (bookPage.variant != 1 && (pageType = bookPage.widthPx) != 0 && pageType != 2) {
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
                new BookDownloader(context, instagramBook.bookTitle, bookPage.xmlPath).downloadBook(context);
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
                String imagePath = bookPage.pages.get(index).filePath;
                PageData pageData = bookPage.pages.get(index);
                if (!pageData.locked) {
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
                        Bitmap photo = AppUtils.loadBitmapAspect(imagePath, 500, (int) bookPage.pages.get(index).rotation,
                                1.0F, aspect);
                        photoDrawable = new BitmapDrawable(resources, photo);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        Resources resources = context.getResources();
                        Bitmap photo = AppUtils.loadBitmapAspect(imagePath, 500, (int) bookPage.pages.get(index).rotation,
                                1.0F, aspect);
                        photoDrawable = new BitmapDrawable(resources, photo);
                    }
                    Bitmap photo = photoDrawable.getBitmap();
                    int maskId = bookPage.pages.get(index).shape == 1 ? R.drawable.mask_ellips : R.drawable.mask_rect;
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
                    maskedCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    maskedCanvas.drawBitmap(photo, matrix, null);
                    maskedCanvas.drawBitmap(scaledMask, 0.0F, 0.0F, paint);
                    drawable = new BitmapDrawable(masked);
                    drawable.setBounds(left, top, right, bottom);
                    drawable.draw(pageCanvas);
                    if (masked != null) {
                        masked.recycle();
                    }
                } else {
                    AppUtils.loadBitmapRotated(imagePath, 800, (int) pageData.rotation);
                    float left = frame.x / scale;
                    float top = frame.y / scale;
                    float scaledWidth = frame.width / scale;
                    float scaledHeight = frame.height / scale;
                    Bitmap source = AppUtils.loadBitmapRotated(pageData.filePath, 800, (int) pageData.rotation);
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
                    int maskId = bookPage.pages.get(index).shape == 1 ? R.drawable.mask_ellips : R.drawable.mask_rect;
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
                    maskedCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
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
                        new BookDownloader(context, instagramBook.bookTitle, bookPage.xmlPath)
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
            if (bookPage.widthPx == 1) {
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
                    shadowBitmap = AppUtils.decodeResourceSampled(context, R.drawable.photobook_cover_shadow, totalWidth,
                            totalHeight);
                } else {
                    pageLeft = (int) (pageBitmap.getWidth() / 597.0F * 2.0F);
                    pageRight = pageBitmap.getWidth() + pageLeft;
                    pageBottom = pageBitmap.getHeight() + 0;
                    totalWidth = pageRight + (int) (pageBitmap.getWidth() / 804.0F * 1.0F);
                    totalHeight = (int) (pageBitmap.getHeight() / 458.0F * 3.0F) + pageBottom;
                    shadowBitmap = AppUtils.decodeResourceSampled(context, R.drawable.photobook_cover_88_shadow,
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

/**
 * Holds the price and page-rendering helpers for the photo book and aluminum sticker pages. All
 * methods are static.
 */
    public static final int DEFAULT_VALUE = 0;

    /**
     * Returns page_price for kind 1 (hard) or 2 (soft). Any other kind leaves bookJson null, which
     * falls into the generic catch and returns 0. Missing preferences parse as "{}", and a missing
     * or non-numeric page_price also yields 0.
     */
    public static int getBookPrice(Context context, int kind) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
        JSONObject bookJson = null;
        switch(kind) {
            case 1:
                try {
                    bookJson = new JSONObject(sharedPreferences.getString("InstagramBookHard86Price", "{}"));
                }
                catch(JSONException ex) {
                    ex.printStackTrace();
                    return  0;
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                    return 0;
                }
                break;
            case 2:
                try {
                    bookJson = new JSONObject(sharedPreferences.getString("InstagramBookSoft86Price", "{}"));
                }
                catch(JSONException ex) {
                    ex.printStackTrace();
                    return  0;
                }
                catch(Exception ex) {
                    ex.printStackTrace();
                    return 0;
                }
                break;
        }

        try {
            int price = Integer.parseInt(bookJson.getString("page_price"));
            return price;
        }
        catch(JSONException ex) {
            ex.printStackTrace();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return 0;
    }

    /**
     * Kinds that share a label map to the same size string. Unknown kinds return "", which will
     * not match any real size.
     */
    public static String getSizeLabel4(int i) {
        switch (i) {
            case 1: return "5x7";
            case 2:
            case 7: return "6x8";
            case 3:
            case 9: return "8x8";
            case 4:
            case 6: return "6x6";
            case 5: return "10x10";
            case 8: return "12x12";
            case 10:
            case 11: return "8x11";
            default: return "";
        }
    }

    /**
     * The file name is built under StoragePaths.skinPath with a .png extension.
     */
    public static String getAluminumFileName(long id) {
        return String.format("%s%s.png", new Object[]{StoragePaths.skinPath,
                androidx.recyclerview.widget.NumberAppender.append(id, android.support.v4.media.TextAndTotals.newBuilder("aluminum_"))});
    }

    /**
     * Returns discount_price, or 0 on any parse failure. Only i == 2 reads the soft-cover entry;
     * every other value, 1 included, reads the hard-cover entry.
     */
    public static int getDiscountPrice2(Context context, int i) {
        JSONObject bookJson;
        int price = 0;
        SharedPreferences sharedPreferences = context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
        if (i == 1) {
            try {
                bookJson = new JSONObject(sharedPreferences.getString("InstagramBookHard86Price", "{}"));
            } catch (JSONException ex) {
                ex.printStackTrace();
                return price;
            } catch (Exception ex) {
                ex.printStackTrace();
                return price;
            }
        } else if (i != 2) {
            try {
                bookJson = new JSONObject(sharedPreferences.getString("InstagramBookHard86Price", "{}"));
            } catch (JSONException ex) {
                ex.printStackTrace();
                return price;
            } catch (Exception ex) {
                ex.printStackTrace();
                return price;
            }
        } else {
            try {
                bookJson = new JSONObject(sharedPreferences.getString("InstagramBookSoft86Price", "{}"));
            } catch (JSONException ex) {
                ex.printStackTrace();
                return price;
            } catch (Exception ex) {
                ex.printStackTrace();
                return price;
            }
        }
        try {
            price = Integer.parseInt(bookJson.getString("discount_price"));
        } catch (JSONException ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return price;
    }

    /**
     * Draws one page into a new bitmap. Mode 0 is a quarter-scale preview with images capped at
     * 512; any other mode renders at full scale with a 1024 cap. It returns null on
     * OutOfMemoryError or any other exception, so callers must handle a missing page.
     */
    public static Bitmap renderPageBitmap(int mode, Context context, StickerLayout stickerLayout, ArrayList<PhotoInfo> photoInfos, String skinName, String bookSize) {
        int i = 0;
        float width = 0;
        float height = 0;
        float kk = 1.0f;
        int maxSizeA;
        int maxSizeB;
        String skinName2 = skinName.toLowerCase();
        if(mode == 0) {
            kk = 0.25f;
            maxSizeA = 512;
            maxSizeB = 512;
        } else {
            maxSizeA = 1024;
            maxSizeB = 1024;
        }

        AntiAliasPaint antiAliasPaint = new AntiAliasPaint();
        try {
            // left/right and top/bottom margins, proportional to the page size of each book format
            float margX = 0;
            float margY = 0;
            float mMargX = 0;
            float mMargY = 0;
            if(bookSize.equals("A1")) {
                if(stickerLayout.getWidth() > stickerLayout.getHeight()) {
                    margX = stickerLayout.getWidth() / (float)808 * 6;
                    mMargX = stickerLayout.getWidth() / (float)808 * 6;
                    margY = stickerLayout.getHeight() / (float)568 * 6;
                    mMargY = stickerLayout.getHeight() / (float)568 * 6;
                } else {
                    margX = stickerLayout.getWidth() / (float)568 * 6;
                    mMargX = stickerLayout.getWidth() / (float)568 * 6;
                    margY = stickerLayout.getHeight() / (float)808 * 6;
                    mMargY = stickerLayout.getHeight() / (float)808 * 6;
                }
            } else if(bookSize.equals("A2")) {
                if(stickerLayout.getWidth() > stickerLayout.getHeight()) {
                    margX = stickerLayout.getWidth() / (float)802 * 9;
                    mMargX = stickerLayout.getWidth() / (float)802 * 9;
                    margY = stickerLayout.getHeight() / (float)562 * 9;
                    mMargY = stickerLayout.getHeight() / (float)562 * 9;
                } else {
                    margX = stickerLayout.getWidth() / (float)562 * 9;
                    mMargX = stickerLayout.getWidth() / (float)562 * 9;
                    margY = stickerLayout.getHeight() / (float)802 * 9;
                    mMargY = stickerLayout.getHeight() / (float)802 * 9;
                }
            } else if(bookSize.equals("A3")) {
                if(stickerLayout.getWidth() > stickerLayout.getHeight()) {
                    margX = stickerLayout.getWidth() / (float)796 * 12;
                    mMargX = stickerLayout.getWidth() / (float)796 * 12;
                    margY = stickerLayout.getHeight() / (float)556 * 12;
                    mMargY = stickerLayout.getHeight() / (float)556 * 12;
                } else {
                    margX = stickerLayout.getWidth() / (float)556 * 12;
                    mMargX = stickerLayout.getWidth() / (float)556 * 12;
                    margY = stickerLayout.getHeight() / (float)796 * 12;
                    mMargY = stickerLayout.getHeight() / (float)796 * 12;
                }
            }
            width = androidx.appcompat.widget.DownloadAndMeasure.sumOver(stickerLayout.getWidth(), margX, mMargX, kk);
            height = androidx.appcompat.widget.DownloadAndMeasure.sumOver(stickerLayout.getHeight(), margY, mMargY, kk);
            int w = (int)width;
            int h = (int)height;
            Bitmap clipBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas clipCanvas = new Canvas(clipBitmap);
            // Margins and layout sizes are multiplied by kk so they stay in bitmap space. In
            // preview, a 6-unit margin becomes 1.5 pixels.
            float hMarg = margX * kk;
            float vMarg = margY * kk;
            float imgW = stickerLayout.getWidth() * kk;
            float imgH = stickerLayout.getHeight() * kk;
            // A missing or unreadable background leaves that area transparent, and drawing
            // continues.
            Bitmap backgroundBmp = AppUtils.loadBitmap(StoragePaths.aluminumBackgroundPath + stickerLayout.getBackgroundFilename(), maxSizeA);
            if(backgroundBmp != null) {
                clipCanvas.drawBitmap(backgroundBmp, new Rect(0, 0, backgroundBmp.getWidth(), backgroundBmp.getHeight()), new Rect((int)hMarg, (int)vMarg, (int)(hMarg + imgW), (int)(vMarg + imgH)), antiAliasPaint);
                backgroundBmp.recycle();
            }
            Paint paint = new Paint();
            paint.setColor(Color.parseColor("#b3b3b3"));
            // Only the preview paints a gray page fill, over the background image.
            if(mode == 0)
                clipCanvas.drawRect(hMarg, vMarg, hMarg + imgW, vMarg + imgH, paint);

            // Elements whose id contains "low" are drawn before the photo frames. Elements
            // containing "high" are drawn after them, so they sit on top of the photos.
            for(i = 0; i < stickerLayout.imageImages.size(); ++i) {
                StickerLayout.ImageElement imageElement = stickerLayout.imageImages.get(i);
                if(imageElement.imageId.contains("low")) {
                    float imgX = (imageElement.x + margX) * kk;
                    float imgY = (imageElement.y + margY) * kk;
                    float curImgW = imageElement.width * kk;
                    float curImgH = imageElement.height * kk;
                    Bitmap bitmap;
                    bitmap = AppUtils.loadBitmap(StoragePaths.aluminumIconPath + imageElement.fileName, maxSizeA);
                    if(bitmap != null) {
                        clipCanvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect((int)imgX, (int)imgY, (int)(imgX + curImgW), (int)(imgY + curImgH)), antiAliasPaint);
                        bitmap.recycle();
                    }
                }
            }

            // Frame i takes photoInfos[i]. Frames without a matching entry are left empty, and
            // extra photos are ignored.
            for(i = 0; i < stickerLayout.frames.size(); ++i) {
                float curImageWidth = 0;
                float curImageHeight = 0;
                float curImageLeft = 0;
                float curImageTop = 0;
                // A frame that sticks out past the left edge starts at the page margin and loses
                // the overhang from its width. For example, left -20 and width 100 give a visible
                // width of 80 before scaling. A frame running past the right edge is cut at the
                // page width.
                if(stickerLayout.frames.get(i).x < 0) {
                    curImageWidth = (stickerLayout.frames.get(i).width + stickerLayout.frames.get(i).x) * kk;
                    if(stickerLayout.frames.get(i).width + stickerLayout.frames.get(i).x > stickerLayout.getWidth())
                        curImageWidth = stickerLayout.getWidth() * kk;

                    curImageLeft = hMarg;
                } else {
                    curImageLeft = (stickerLayout.frames.get(i).x + margX) * kk;
                    curImageWidth = stickerLayout.frames.get(i).width * kk;
                    if(stickerLayout.frames.get(i).width + stickerLayout.frames.get(i).x > stickerLayout.getWidth())
                        curImageWidth = (stickerLayout.getWidth() - stickerLayout.frames.get(i).x) * kk;
                }

                // Same clipping as the horizontal case, applied to top and height.
                if(stickerLayout.frames.get(i).y < 0) {
                    curImageHeight = (stickerLayout.frames.get(i).height + stickerLayout.frames.get(i).y) * kk;
                    if(stickerLayout.frames.get(i).height + stickerLayout.frames.get(i).y > stickerLayout.getHeight())
                        curImageHeight = stickerLayout.getHeight() * kk;

                    curImageTop = vMarg;
                } else {
                    curImageTop = (stickerLayout.frames.get(i).y + margY) * kk;
                    curImageHeight = stickerLayout.frames.get(i).height * kk;
                    if(stickerLayout.frames.get(i).height + stickerLayout.frames.get(i).y > stickerLayout.getHeight())
                        curImageHeight = (stickerLayout.getHeight() - stickerLayout.frames.get(i).y) * kk;
                }

                if(i < photoInfos.size()) {
                    PhotoInfo photoInfo = photoInfos.get(i);
                    // A null entry marks an empty frame. The preview draws a 1-pixel #b3b3b3
                    // border around a #e6e6e6 fill, inset by 1 on the left and top and by 2 on the
                    // right and bottom. The full render draws the gray placeholder image instead.
                    if(photoInfo == null) {
                        if(mode == 0) {
                            paint.setColor(Color.parseColor("#b3b3b3"));
                            clipCanvas.drawRect((int)curImageLeft, (int)curImageTop, (int)(curImageLeft + curImageWidth), (int)(curImageTop + curImageHeight), paint);
                            paint.setColor(Color.parseColor("#e6e6e6"));
                            clipCanvas.drawRect((int)curImageLeft + 1, (int)curImageTop + 1, (int)(curImageLeft + curImageWidth) - 2, (int)(curImageTop + curImageHeight) - 2, paint);
                        } else {
                            paint.setColor(Color.parseColor("#b5b5b5"));
                            clipCanvas.drawRect((int)curImageLeft, (int)curImageTop, (int)(curImageLeft + curImageWidth), (int)(curImageTop + curImageHeight), paint);
                            Bitmap grayBitmap;

                            grayBitmap = AppUtils.loadResourceBitmap(context, R.drawable.gray_blank_image, 512);
                            Rect srcRect = new Rect(0, 0, grayBitmap.getWidth(), grayBitmap.getHeight());
                            // placeholder is drawn as a square centred in the frame
                            if (curImageWidth <= curImageHeight) {
                                curImageTop = androidx.activity.result.SpanMath.offset(curImageHeight, curImageWidth, 2.0F, curImageTop);
                                clipCanvas.drawBitmap(grayBitmap, srcRect, new Rect((int)curImageLeft, (int)curImageTop, (int)(curImageLeft + curImageWidth), (int)(curImageTop + curImageWidth)), antiAliasPaint);
                            } else {
                                curImageLeft = androidx.activity.result.SpanMath.offset(curImageWidth, curImageHeight, 2.0F, curImageLeft);
                                clipCanvas.drawBitmap(grayBitmap, srcRect, new Rect((int)curImageLeft, (int)curImageTop, (int)(curImageLeft + curImageHeight), (int)(curImageTop + curImageHeight)), antiAliasPaint);
                            }
                            grayBitmap.recycle();
                        }
                    } else {
                        // This changes the stored path on the shared PhotoInfo, not just a local
                        // copy.
                        if(photoInfo.checked)
                            photoInfo.path += "_.jpg";

                        File f = new File(photoInfo.path);
                        if (f.exists()) {
                            // Only the preview recomputes rotation and crop from the frame size.
                            // Mode 1 uses the crop values already stored on the PhotoInfo.
                            if (mode == 0) {
                                photoInfo.updateRotationAndSize();
                                photoInfo.computeCropRect(stickerLayout.frames.get(i).width, stickerLayout.frames.get(i).height);
                            }
                            Bitmap bitmap = AppUtils.loadBitmapRotated(photoInfo.path, maxSizeB, photoInfo.getRotation());
                            // Crop coordinates are in the photo's oriented pixel space, while the
                            // loaded bitmap may be downsampled. For example, an oriented width of
                            // 4000 and a bitmap width of 1000 give 0.25, so cropLeft 400 becomes
                            // source x 100.
                            float aspectRatio = (float) bitmap.getWidth() / photoInfo.getOrientedWidth();
                            int srcLeft = (int) (photoInfo.cropLeft * aspectRatio);
                            int srcTop = (int) (photoInfo.cropTop * aspectRatio);
                            int srcWidth = (int) ((photoInfo.cropRight - photoInfo.cropLeft) * aspectRatio);
                            int srcHeight = (int) ((photoInfo.cropBottom - photoInfo.cropTop) * aspectRatio);
                            // Rounding and downsampling can push the source rectangle outside the
                            // bitmap. It is clamped to the bitmap bounds so the draw reads only
                            // real pixels.
                            if (srcLeft < 0) srcLeft = 0;
                            if (srcTop < 0) srcTop = 0;
                            if (srcLeft + srcWidth > bitmap.getWidth())
                                srcWidth = bitmap.getWidth() - srcLeft;
                            if (srcTop + srcHeight > bitmap.getHeight())
                                srcHeight = bitmap.getHeight() - srcTop;
                            clipCanvas.drawBitmap(bitmap, new Rect(srcLeft, srcTop, srcLeft + srcWidth, srcTop + srcHeight), new Rect((int) curImageLeft, (int) curImageTop, (int) (curImageLeft + curImageWidth), (int) (curImageTop + curImageHeight)), antiAliasPaint);
                            bitmap.recycle();
                        }
                    }
                }
            }

            for(int fm = 0; fm < stickerLayout.imageImages.size(); ++fm) {
                StickerLayout.ImageElement imageElement = stickerLayout.imageImages.get(fm);
                if(imageElement.imageId.contains("high")) {
                    float imgX = (imageElement.x + margX) * kk;
                    float imgY = (imageElement.y + margY) * kk;
                    float curImgW = imageElement.width * kk;
                    float curImgH = imageElement.height * kk;
                    Bitmap bitmap = AppUtils.loadBitmap(StoragePaths.aluminumIconPath + imageElement.fileName, maxSizeA);
                    if(bitmap != null) {
                        clipCanvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect((int)imgX, (int)imgY, (int)(imgX + curImgW), (int)(imgY + curImgH)), antiAliasPaint);
                        bitmap.recycle();
                    }
                }
            }

            // keep only the page area and redraw it over a light gray background
            if(mode == 1) {
                // This branch runs only at kk = 1.0, so the unscaled margins match bitmap pixels
                // here. The page area is copied out before the canvas is flooded with #efefef,
                // because the fill would otherwise erase it. The copy is then drawn back in the
                // same place.
                int realLeft = (int)margX;
                int realTop = (int)margY;
                int realWidth = (int)(width - margX * 2.0f);
                int realHeight = (int)(height - 2.0f * margY);
                Bitmap realClipBitmap = Bitmap.createBitmap(clipBitmap, realLeft, realTop, realWidth, realHeight);
                clipCanvas.drawColor(0xffefefef);
                clipCanvas.drawBitmap(realClipBitmap, new Rect(0, 0, realClipBitmap.getWidth(), realClipBitmap.getHeight()), new Rect(realLeft, realTop, (int)(width - margX), (int)(height - margY)), antiAliasPaint);
                realClipBitmap.recycle();
            }

            // The shadow image is stretched over the whole bitmap, margins included, and drawn
            // last so it covers everything.
            Bitmap shadowBm = AppUtils.loadBitmap(StoragePaths.aluminumShadowPath + skinName2, maxSizeA);
            if(shadowBm != null) {
                clipCanvas.drawBitmap(shadowBm, new Rect(0, 0, shadowBm.getWidth(), shadowBm.getHeight()), new Rect(0, 0, w, h), antiAliasPaint);
                shadowBm.recycle();
            }

            return clipBitmap;
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
            return null;
        } catch (Exception ex2) {
            ex2.printStackTrace();
            return null;
        }
    }

    /**
     * Scans all papers, and the last paper whose code equals typeCode wins. The size and kind
     * checks depend only on bookSpec and kind, so if either fails the result is 0. A tag that is
     * not an integer throws NumberFormatException to the caller.
     */
    public static int getItemCount2(int kind, BookSpec bookSpec, String typeCode) {
        int count = 0;
        for(int i = 0; i < bookSpec.papers.size(); ++i) {
            BookSpec.PaperSpec paperSpec = bookSpec.papers.get(i);
            if(bookSpec.size.equals(getSizeLabel4(kind)) &&
                    paperSpec.code.equals(typeCode) &&
                    bookSpec.kind.equals(getPatternLetter(kind)))
                count = Integer.valueOf(paperSpec.tag);
        }
        return count;
    }

/**
 * Renders a PageLayout into one ARGB_8888 bitmap: optional background first, then each frame in
 * list order, so later frames paint over earlier ones.
 */

	public static final float TEXT_RENDER_SCALE = 4f;

	/**
	 * Layout units are multiplied by dpiScale to get pixels. Returns null if anything outside a
	 * frame's own handler throws, including an exception from a text frame.
	 */
	public static Bitmap renderBitmap(Context context, fenralix.app.apparel.PageLayout layout, float dpiScale, String basePath) {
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

			Iterator<fenralix.app.apparel.PageLayout.Frame> frameIt = layout.frames.iterator();
			// Counts image frames only, so the n-th frame of kind 1 takes pageImages entry n
			// whatever the other frame kinds between them.
			int imageIndex = -1;
			
			while (frameIt.hasNext()) {
				fenralix.app.apparel.PageLayout.Frame frame = frameIt.next();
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
						if (layout.items.get(imageIndex) != null && layout.items.size() > imageIndex) {
							imageFile = layout.items.get(imageIndex).name;
						}
						PageImage pageImage = layout.items.get(imageIndex);
						PageImage pImage = layout.items.get(imageIndex);
						
						// The index was already advanced, so a null entry still uses up its slot.
						if (pImage == null)
							continue;
					
						Bitmap imageBitmap = null;
						if (!pImage.flipped) {
							Resources r = context.getResources();
							// The last argument is the frame's height/width ratio, e.g. a 200x100
							// frame passes 0.5.
							imageBitmap = AppUtils.loadBitmapAspect(imageFile, 1024, pImage.type2, 1f, (imageHeight)/(imageWidth));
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
						fenralix.app.apparel.PageLayout.IconFrame iconFrame = (fenralix.app.apparel.PageLayout.IconFrame) frame;
						BitmapDrawable iconDrawable = null;
						try {
							Bitmap bitmap2 = BitmapFactory.decodeStream(new FileInputStream(
								StoragePaths.apparelIconPath + iconFrame.filename));
							// caption is a free-form string; "flipx" and "rotate180" are tested as
							// substrings.
							if (iconFrame.caption != null && !iconFrame.caption.equals("")) {
								bitmap2 = flipBitmap(bitmap2, iconFrame.caption.contains("flipx"), 
									iconFrame.caption.contains("rotate180"));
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
					fenralix.app.apparel.PageLayout.TextFrame textFrame = (fenralix.app.apparel.PageLayout.TextFrame) frame;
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

/**
 * 页面渲染器，将印册页面渲染为 Bitmap
 */

    /**
     * 渲染印册页面
     * @param shrink 0: 缩略图(0.25倍, 图片按512加载), 其他: 原尺寸(图片按1024加载); 1: 重画页面外边距; 2: 裁掉页面外边距
     * @param book VelroViaPageLoader with book decoded info
     * @param shadowFileName 投影文件名
     * @param type shrink==2 时的裁剪方式, 0/10: 四边按页边距裁剪, 1: 右边和下边按另一组边距裁剪
     * @param sizeType 0/1/2 三种印册尺寸, 决定页边距
     */
    public static Bitmap renderPage(int shrink,
                                    Context context,
                                    VelroViaPageLoader book,
                                    ArrayList<PhotoInfo> photos,
                                    String shadowFileName,
                                    int type,
                                    int sizeType) {
        float margin_top = 0;
        float margin_bottom = 0;
        float margin_left = 0;
        float margin_right = 0;

        // Shadow file names are matched in lower case, so callers may pass any case.
        shadowFileName = shadowFileName.toLowerCase();

        // mWidth is the size limit passed to every image load. Thumbnails load at 512 and are
        // drawn at a quarter of the page's units.
        int mWidth = 1024;
        float percentage = 1.0f;
        if (shrink == 0) {
            percentage = 0.25f;
            mWidth = 512;
        }

        AntiAliasPaint paint = new AntiAliasPaint();
        Bitmap bm;
        try {
            // A sizeType other than 0, 1 or 2 leaves all margins at zero, so the bitmap is just
            // the page.
            if(sizeType == 0) {
                if (book.getPageWidth() > book.getPageHeight()) {
                    // Margins are the reference margin scaled by the page's long or short side.
                    // For example, on a landscape page 1492 wide, the left margin is 1492 / 746 *
                    // 27 = 54. The margins are used unscaled here, and percentage is applied where
                    // they are drawn.
                    margin_left = margin_right = book.getPageWidth() / 746.f * 27.f;
                    margin_top = margin_bottom = book.getPageHeight() / 527.f * 26.5f;
                } else {
                    margin_left = margin_right = book.getPageWidth() / 527.f * 26.5f;
                    margin_top = margin_bottom = book.getPageHeight() / 746.f * 27.f;
                }
            } else if(sizeType == 1) {
                if (book.getPageWidth() > book.getPageHeight()) {
                    margin_left = margin_right = book.getPageWidth() / 716.f * 42.f;
                    margin_top = margin_bottom = book.getPageHeight() / 506.f * 41.f;
                } else {
                    margin_left = margin_right = book.getPageWidth() / 506.f * 41.f;
                    margin_top = margin_bottom = book.getPageHeight() / 716.f * 42.f;
                }
            } else if(sizeType == 2) {
                if (book.getPageWidth() > book.getPageHeight()) {
                    margin_left = margin_right = book.getPageWidth() / 688.f * 56.f;
                    margin_top = margin_bottom = book.getPageHeight() / 484.f * 54.f;
                } else {
                    margin_left = margin_right = book.getPageWidth() / 484.f * 54.f;
                    margin_top = margin_bottom = book.getPageHeight() / 688.f * 56.f;
                }
            }

            float widthPixels = androidx.appcompat.widget.DownloadAndMeasure.sumOver(book.getPageWidth(), margin_left, margin_right, percentage);
            float heightPixels = androidx.appcompat.widget.DownloadAndMeasure.sumOver(book.getPageHeight(), margin_top, margin_bottom, percentage);

            // The bitmap size is derived from the page size and both margins, with percentage
            // applied.
            bm = Bitmap.createBitmap((int)widthPixels, (int)heightPixels, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bm);

            Rect src, dst;

            // The page is drawn offset by the scaled left and top margins. All icon and frame
            // positions are relative to this origin.
            float startX = margin_left * percentage;
            float startY = margin_top * percentage;
            float RenderPageWidth = book.getPageWidth() * percentage;
            float RenderPageHeight = book.getPageHeight() * percentage;

            // 画背景
            String bgPath = StoragePaths.velroViaBackgroundDir + book.getBackgroundFilename();
            // A missing or unreadable background is skipped, and the page stays transparent under
            // the later layers.
            Bitmap bmp = AppUtils.loadBitmap(bgPath, mWidth);
            if (bmp != null) {
                src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
                dst = new Rect((int)startX, (int)startY, (int)(startX + RenderPageWidth), (int)(startY+ RenderPageHeight));
                canvas.drawBitmap(bmp, src, dst, paint);
                bmp.recycle();
            }

            //页面边界
            Paint pagePaint = new Paint();
            pagePaint.setColor(Color.parseColor("#B3B3B3"));
            // 画页面边界线
            if(shrink == 0)
                canvas.drawRect(startX, startY, startX + RenderPageWidth, startY+ RenderPageHeight, pagePaint);

            //画相册上的低清晰度的装饰物
            for (int i = 0; i < book.designIcons.size(); i++) {
                VelroViaPageLoader.ImageItem tempLabel = book.designIcons.get(i);
                // The substring "low" or "high" in imageId selects which pass draws an icon. An id
                // containing neither is never drawn.
                if (tempLabel.imageId.contains("low")) {
                    float posX = startX + tempLabel.posX * percentage;
                    float posY = startY + tempLabel.posY * percentage;
                    float labelWidth = tempLabel.width * percentage;
                    float labelHeight = tempLabel.height * percentage;

                    String tmpPath = StoragePaths.velroViaIconDir + tempLabel.fileName;
                    bmp = AppUtils.loadBitmap(tmpPath, mWidth);
                    if (bmp != null) {
                        src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
                        dst = new Rect((int)posX, (int)posY, (int)(posX + labelWidth), (int)(posY + labelHeight));
                        canvas.drawBitmap(bmp, src, dst, paint);
                        bmp.recycle();
                    }
                }
            }
            //相册上的低清晰度的标签
            for (int i = 0; i < book.templateIcons.size(); i++) {
                VelroViaPageLoader.ImageItem tempLabel = book.templateIcons.get(i);
                if (tempLabel.imageId.contains("low")) {
                    float posX = startX + tempLabel.posX * percentage;
                    float posY = startY + tempLabel.posY * percentage;
                    float labelWidth = tempLabel.width * percentage;
                    float labelHeight = tempLabel.height * percentage;

                    String tmpPath = StoragePaths.velroViaIconDir + tempLabel.fileName;
                    bmp = AppUtils.loadBitmap(tmpPath, mWidth);
                    if (bmp != null) {
                        src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
                        dst = new Rect((int)posX, (int)posY, (int)(posX + labelWidth), (int)(posY + labelHeight));
                        canvas.drawBitmap(bmp, src, dst, paint);
                        bmp.recycle();
                    }
                }
            }

            for (int i = 0; i < book.frames.size(); i++) {
                //相框的位置和大小
                float frameWidth, frameHeight, frameX, frameY;
                // A frame with a negative position starts at the page edge, and only the part on
                // the page is kept. For example, posX -20 with width 100 is drawn at startX with
                // width 80. Width is capped at the page width either way, so a frame never extends
                // past the page's right or bottom edge.
                if (book.frames.get(i).posX < 0) {
                    frameX = startX;
                    frameWidth = (book.frames.get(i).width + book.frames.get(i).posX) * percentage;
                    if (book.frames.get(i).width + book.frames.get(i).posX > book.getPageWidth()) {
                        frameWidth = book.getPageWidth() * percentage;
                    }
                } else {
                    // For a frame inside the page, the width is cut to what remains up to the page
                    // edge. For example, posX 700 and width 100 on a 746-wide page keeps 46.
                    frameX = startX + book.frames.get(i).posX * percentage;
                    frameWidth = book.frames.get(i).width * percentage;
                    if (book.frames.get(i).width + book.frames.get(i).posX > book.getPageWidth()) {
                        frameWidth = (book.getPageWidth() - book.frames.get(i).posX) * percentage;
                    }
                }

                if (book.frames.get(i).posY < 0) {
                    frameY = startY;
                    frameHeight = (book.frames.get(i).height + book.frames.get(i).posY) * percentage;
                    if (book.frames.get(i).height + book.frames.get(i).posY > book.getPageHeight()) {
                        frameHeight = book.getPageHeight() * percentage;
                    }
                } else {
                    frameY = startY + book.frames.get(i).posY * percentage;
                    frameHeight = book.frames.get(i).height * percentage;
                    if (book.frames.get(i).height + book.frames.get(i).posY > book.getPageHeight()) {
                        frameHeight = (book.getPageHeight() - book.frames.get(i).posY) * percentage;
                    }
                }

                // 相片列表用完后不再画后面的相框
                if (i >= photos.size()) break;
                PhotoInfo photoInfo = photos.get(i);
                if (photoInfo != null) {
                    if(photoInfo.checked) {
                        // This appends to the caller's PhotoInfo in place. Every render of a
                        // checked photo therefore adds another "_.jpg" suffix to the same object.
                        photoInfo.path += "_.jpg";
                    }
                    File file = new File(photoInfo.path);
                    // 如果图片不存在
                    if (!file.exists()) continue;

                    // Only thumbnails refresh rotation and size and recompute the crop for this
                    // frame. Full-size renders use the crop already stored on the PhotoInfo.
                    if (shrink == 0) {
                        photoInfo.updateRotationAndSize();
                        photoInfo.computeCropRect(book.frames.get(i).width, book.frames.get(i).height);
                    }

                    // Photos are loaded at mWidth, already rotated to the PhotoInfo's rotation, so
                    // the crop applies to the oriented image.
                    Bitmap tmpImgBitmap = AppUtils.loadBitmapRotated(photoInfo.path, mWidth, photoInfo.getRotation());

                    // The crop rectangle is in the photo's oriented pixel space, but the bitmap
                    // was loaded with mWidth as the limit. The ratio rescales the crop to the
                    // loaded bitmap. For example, a 4000-pixel-wide photo loaded at 1000 pixels
                    // gives a ratio of 0.25, so cropLeft 800 becomes 200.
                    float ratio = (float) tmpImgBitmap.getWidth() / photoInfo.getOrientedWidth();

                    int src_left = (int)(photoInfo.cropLeft * ratio);
                    int src_top = (int)(photoInfo.cropTop * ratio);
                    int src_width = (int)((photoInfo.cropRight - photoInfo.cropLeft) * ratio);
                    int src_height = (int)((photoInfo.cropBottom - photoInfo.cropTop) * ratio);

                    // These clamps keep the source rectangle inside the loaded bitmap. Rounding
                    // from the ratio or an out-of-range crop would otherwise reach past its edges.
                    if (src_left < 0) src_left = 0;
                    if (src_top < 0) src_top = 0;
                    if (src_left + src_width > tmpImgBitmap.getWidth()) src_width = tmpImgBitmap.getWidth() - src_left;
                    if (src_top + src_height > tmpImgBitmap.getHeight()) src_height = tmpImgBitmap.getHeight() - src_top;

                    src = new Rect(src_left, src_top, src_width + src_left, src_height + src_top);
                    dst = new Rect((int)frameX, (int)frameY, (int)(frameX + frameWidth), (int)(frameY + frameHeight));

                    canvas.drawBitmap(tmpImgBitmap, src, dst, paint);
                    tmpImgBitmap.recycle();

                } else {
                    //没有相片时画空相框
					if(shrink == 0) {
						pagePaint.setColor(Color.parseColor("#B3B3B3"));
						canvas.drawRect((int) frameX, (int) frameY, (int) (frameX + frameWidth), (int) (frameY + frameHeight), pagePaint);
						pagePaint.setColor(Color.parseColor("#E6E6E6"));
						canvas.drawRect((int) frameX + 1, (int) frameY + 1, (int) (frameX + frameWidth) - 2, (int) (frameY + frameHeight) - 2, pagePaint);
					} else {
						pagePaint.setColor(Color.parseColor("#B5B5B5"));
						canvas.drawRect((int) frameX, (int) frameY, (int) (frameX + frameWidth), (int) (frameY + frameHeight), pagePaint);
						//画相片框中间的图标
                        Bitmap ssBitmap = AppUtils.loadResourceBitmap(context, R.drawable.gray_blank_image, 512);
						src = new Rect(0, 0, ssBitmap.getWidth(), ssBitmap.getHeight());
						//计算居中
						if (frameWidth > frameHeight) {
							frameX = androidx.activity.result.SpanMath.offset(frameWidth, frameHeight, 2.0F, frameX);
							dst = new Rect((int) frameX, (int) frameY, (int) (frameX + frameHeight), (int) (frameY + frameHeight));
						} else {
							frameY = androidx.activity.result.SpanMath.offset(frameHeight, frameWidth, 2.0F, frameY);
							dst = new Rect((int) frameX, (int) frameY, (int) (frameX + frameWidth), (int) (frameY + frameWidth));
						}
						canvas.drawBitmap(ssBitmap, src, dst, paint);
                        ssBitmap.recycle();
					}
                }
            }
            // 把相片上的高清晰度的装饰物画到图片上
            for (int i = 0; i < book.designIcons.size(); i++) {
                VelroViaPageLoader.ImageItem tempLabel = book.designIcons.get(i);
                if (tempLabel.imageId.contains("high")) {
                    float posX = startX + tempLabel.posX * percentage;
                    float posY = startY + tempLabel.posY * percentage;
                    float labelWidth = tempLabel.width * percentage;
                    float labelHeight = tempLabel.height * percentage;

                    String tmpPath = StoragePaths.velroViaIconDir + tempLabel.fileName;
                    bmp = AppUtils.loadBitmap(tmpPath, mWidth);
                    if (bmp != null) {
                        src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
                        dst = new Rect((int)posX, (int)posY, (int)(posX + labelWidth), (int)(posY + labelHeight));
                        canvas.drawBitmap(bmp, src, dst, paint);
                        bmp.recycle();
                    }
                }
            }
            // 把相片上的高清晰度的标签画到图片上
            for (int i = 0; i < book.templateIcons.size(); i++) {
                VelroViaPageLoader.ImageItem tempLabel = book.templateIcons.get(i);
                if (tempLabel.imageId.contains("high")) {
                    float posX = startX + tempLabel.posX * percentage;
                    float posY = startY + tempLabel.posY * percentage;
                    float labelWidth = tempLabel.width * percentage;
                    float labelHeight = tempLabel.height * percentage;

                    String tmpPath = StoragePaths.velroViaIconDir + tempLabel.fileName;
                    bmp = AppUtils.loadBitmap(tmpPath, mWidth);
                    if (bmp != null) {
                        src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
                        dst = new Rect((int)posX, (int)posY, (int)(posX + labelWidth), (int)(posY + labelHeight));
                        canvas.drawBitmap(bmp, src, dst, paint);
                        bmp.recycle();
                    }
                }
            }

            // This copies the page area, clears the whole canvas to the margin color, and then
            // draws the page back in. The step has to run before the shadow so the shadow still
            // lands on the recolored margins.
            if(shrink == 1) {
                int pic_Margin = (int) margin_left;
                int pic_MarginTop = (int) margin_top;
                int newValue_round = (int) (widthPixels - margin_left * 2.0f);
                int newValue_inner = (int) (heightPixels - 2.0f * margin_top);

                // This is the copy that is drawn back. It is made before drawColor wipes the
                // canvas.
                Bitmap dst_bitmap_inner = Bitmap.createBitmap(bm, pic_Margin, pic_MarginTop, newValue_round, newValue_inner);
                canvas.drawColor(Color.rgb(239, 239, 239));
                canvas.drawBitmap(dst_bitmap_inner, new Rect(0, 0, dst_bitmap_inner.getWidth(), dst_bitmap_inner.getHeight()),
                        new Rect(pic_Margin, pic_MarginTop, (int) (widthPixels - margin_left), (int) (heightPixels - margin_top)), paint);
                dst_bitmap_inner.recycle();
            }


            //贴投影层到图片上
            String shadowPath = StoragePaths.velroViaShadowDir + shadowFileName;
            bmp = AppUtils.loadBitmap(shadowPath, mWidth);
            if (bmp != null) {
                src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
                dst = new Rect(0, 0, (int) widthPixels, (int) heightPixels);
                canvas.drawBitmap(bmp, src, dst, paint);
                bmp.recycle();
            }

            // Cropping replaces bm with a sub-bitmap, so the margin area drawn above is dropped
            // from the result.
            if(shrink == 2) {
                // Type 0 or 10 cuts all four sides by the same margins used to size the bitmap.
                if (type == 0 || type == 10) {
                    bm = Bitmap.createBitmap(bm,
                            (int) margin_left,
                            (int) margin_top,
                            (int) (widthPixels - margin_left * 2.0f),
                            (int) (heightPixels - margin_top * 2.0f));
                } else if (type == 1) {
                    // Type 1 keeps the left and top margins but recomputes the right and bottom
                    // ones from a second table. Any other type leaves bm uncropped.
                    if (sizeType == 0) {
                        if (book.getPageWidth() > book.getPageHeight()) {
                            margin_right = book.getPageWidth() / 746.f * 20.f;
                            margin_bottom = book.getPageHeight() / 527.f * 21;
                        } else {
                            margin_right = book.getPageWidth() / 527.f * 21f;
                            margin_bottom = book.getPageHeight() / 746.f * 21f;
                        }
                    } else if (sizeType == 1) {
                        if (book.getPageWidth() > book.getPageHeight()) {
                            margin_right = book.getPageWidth() / 716.f * 33;
                            margin_bottom = book.getPageHeight() / 506.f * 31;
                        } else {
                            margin_right = book.getPageWidth() / 506.f * 31;
                            margin_bottom = book.getPageHeight() / 716.f * 34;
                        }
                    } else if (sizeType == 2) {
                        if (book.getPageWidth() > book.getPageHeight()) {
                            margin_right = book.getPageWidth() / 688.f * 44;
                            margin_bottom = book.getPageHeight() / 484.f * 43;
                        } else {
                            margin_right = book.getPageWidth() / 484.f * 43;
                            margin_bottom = book.getPageHeight() / 688.f * 47;
                        }
                    }

                    bm = Bitmap.createBitmap(bm,
                            (int) margin_left,
                            (int) margin_top,
                            (int) (widthPixels - margin_left - margin_right),
                            (int) (heightPixels - margin_top - margin_bottom));
                }
            }

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return bm;
    }


/* El renderer es para renderizar una pagina por demanda usando el metodo renderPage() */

    /**
     * Renders one page into a new bitmap and returns only the crop of its right half. Frame
     * coordinates are in page units and are divided by dpi to get pixels, so page width 2048 with
     * dpi 2 gives a 1024-pixel-wide canvas. Returns null if any exception escapes the drawing
     * steps.
     */
    public static final Bitmap renderPage(Context context, BookDocument book, PageXmlEditor pageIndex, float dpi) {
    	Bitmap finalImage = null;

        // stops at the first text frame of fenralix type 5; the position is not used
        for (int x = 0; x < pageIndex.textFrames.size(); x++) {
        	if (pageIndex.textFrames.get(x).fenralixType == 5) {
        		break;
        	}
        }

        // render icons
        // draw background

        Bitmap.Config bitmapConfig;
    	// Draw order sets the stacking: background, page icons, low overlay and extra icons, image
    	// frames, high overlay and extra icons, then text. Moving a loop changes what covers what.
    	int pageWidth = (int) (pageIndex.getPageWidth() / dpi);
    	int pageHeight = (int) (pageIndex.getPageHeight() / dpi);
    	try {
            bitmapConfig = Bitmap.Config.ARGB_8888;
            finalImage = Bitmap.createBitmap(pageWidth, pageHeight, bitmapConfig);
	        Canvas canvas = new Canvas(finalImage);
	        BitmapDrawable drawable = null;

            String backgroundName;
            backgroundName = pageIndex.getBackgroundFilename();

            FileInputStream fis;
            try {
                String mImagePath = StoragePaths.dravelinBackgroundPath + backgroundName;
                File file = new File(mImagePath);
                // A missing background file leaves the canvas transparent; the page is still
                // rendered.
                if (file.exists()) {
                    String name = StoragePaths.dravelinBackgroundPath + backgroundName;
                    fis = new FileInputStream(name);
                    drawable = new BitmapDrawable(fis);
                    drawable.setBounds(0, 0, pageWidth, pageHeight);
                    drawable.draw(canvas);
                }
            }catch(FileNotFoundException e) {    ;
            }

            // Each icon has its own try block, so an unreadable file or an OutOfMemoryError skips
            // only that icon and the rest of the page still draws.
            for (PageXmlEditor.IconFrame sticker : pageIndex.pageIcons) {
                try {
                    int left = (int) (sticker.left / dpi);
                    int top = (int) (sticker.top / dpi);
                    int right = (int) ((sticker.left + sticker.width) / dpi);
                    int bottom = (int) ((sticker.top + sticker.height) / dpi);

                    try {
                        String mIconPath = StoragePaths.dravelinDecoPath + sticker.iconFilename;
                        File iconFile = new File(mIconPath);
                        if (iconFile.exists()) {
                            String name = StoragePaths.dravelinDecoPath + sticker.iconFilename;
                            fis = new FileInputStream(name);
                            drawable = new BitmapDrawable(fis);
                            drawable.setBounds(left, top, right, bottom);
                            drawable.draw(canvas);
                        }
                    } catch (FileNotFoundException fne) {
                        ;
                    }
                    // The icon bitmap is recycled once it is on the canvas, so only one decoded
                    // icon is held at a time. The canvas keeps its own pixels, so the page is
                    // unaffected.
                    if (drawable != null && drawable.getBitmap() != null) {
                        drawable.getBitmap().recycle();
                    }
                } catch(RuntimeException e) {
                    Log.e("Load icon error", sticker.iconFilename);
                    e.printStackTrace();
                } catch(Exception e) {
                    Log.e("Load icon error", sticker.iconFilename);
                    e.printStackTrace();
                } catch(OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }

            // draw icons low
            for (PageXmlEditor.IconFrame sticker : pageIndex.overlayIcons) {
                // Only overlay icons whose id contains "low" are drawn here, beneath the photos.
                // The ones with "high" are drawn after the photos.
                if(sticker.iconId.contains("low")) {
                    try {
                        int left = (int) (sticker.left / dpi);
                        int top = (int) (sticker.top / dpi);
                        int right = (int) ((sticker.left + sticker.width) / dpi);
                        int bottom = (int) ((sticker.top + sticker.height) / dpi);

                        try {
                            String mIconPath = StoragePaths.dravelinDecoPath + sticker.iconFilename;
                            File iconFile = new File(mIconPath);
                            if (iconFile.exists()) {
                                String name = StoragePaths.dravelinDecoPath + sticker.iconFilename;
                                fis = new FileInputStream(name);
                                drawable = new BitmapDrawable(fis);
                                drawable.setBounds(left, top, right, bottom);
                                drawable.draw(canvas);
                            }
                        } catch (FileNotFoundException fne) {
                        }
                        if (drawable != null && drawable.getBitmap() != null) {
                            drawable.getBitmap().recycle();
                        }
                    } catch(RuntimeException e) {
                        Log.e("Load icon error", sticker.iconFilename);
                        e.printStackTrace();
                    } catch(Exception e) {
                        Log.e("Load icon error", sticker.iconFilename);
                        e.printStackTrace();
                    } catch(OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
            }

            for (PageXmlEditor.IconFrame sticker : pageIndex.extraIcons) {
                // Extra icons follow the same low/high split as the overlay icons.
                if(sticker.iconId.contains("low")) {
                    try {
                        int left = (int) (sticker.left / dpi);
                        int top = (int) (sticker.top / dpi);
                        int right = (int) ((sticker.left + sticker.width) / dpi);
                        int bottom = (int) ((sticker.top + sticker.height) / dpi);

                        try {
                            String mIconPath = StoragePaths.dravelinDecoPath + sticker.iconFilename;
                            File iconFile = new File(mIconPath);
                            if (iconFile.exists()) {
                                String name = StoragePaths.dravelinDecoPath + sticker.iconFilename;
                                fis = new FileInputStream(name);
                                drawable = new BitmapDrawable(fis);
                                drawable.setBounds(left, top, right, bottom);
                                drawable.draw(canvas);
                            }
                        } catch (FileNotFoundException fne) {
                        }
                        if (drawable != null && drawable.getBitmap() != null) {
                            drawable.getBitmap().recycle();
                        }
                    } catch(RuntimeException e) {
                        Log.e("Load icon error", sticker.iconFilename);
                        e.printStackTrace();
                    } catch(Exception e) {
                        Log.e("Load icon error", sticker.iconFilename);
                        e.printStackTrace();
                    } catch(OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
            }

            // draw images
            for (int index = 0; index < pageIndex.imageFrames.size(); ++index) {
                PageXmlEditor.BaseFrame imageFrame = pageIndex.imageFrames.get(index);
                float left;
                float top;
                float width;
                float height;

                if (imageFrame != null) {
                    left = imageFrame.left / dpi;
                    top = imageFrame.top / dpi;
                    width = imageFrame.width / dpi;
                    height = imageFrame.height / dpi;
                } else {
                    // default
                    left = 98;
                    top = 79;
                    width = 154;
                    height = 153;
                }
                String imagePath = "";
                // A frame with no matching image item, or with a null item, keeps an empty path
                // and is not drawn.
                if (pageIndex.pages.size() > index && pageIndex.pages.get(index) != null) {
                    imagePath = pageIndex.pages.get(index).filePath;
                }
                if (imageFrame != null) {
                    if (!imagePath.equals("")) {
                        PlacedImage imageItem = pageIndex.pages.get(index);
                        Bitmap loadedBitmap = null;

                        // Unlocked items are decoded to fit the frame's aspect ratio (height /
                        // width). Locked items are cut from the full bitmap using the stored
                        // offsets.
                        if (imageItem != null && !imageItem.locked) {
                            Resources res = context.getResources();
                            loadedBitmap = AppUtils.loadBitmapAspect(imagePath, 1024, imageItem.mode, 1f, height / width);
                            BitmapDrawable loadedDrawable = new BitmapDrawable(res, loadedBitmap);

                            loadedBitmap = loadedDrawable.getBitmap();
                        } else {
                            loadedBitmap = AppUtils.loadBitmapRotated(imagePath, 1024, imageItem.mode);
                            // Maps the stored offsets to bitmap pixels. For example, a
                            // 1024-pixel-wide bitmap with offsetY 512 and offsetX 0 gives a ratio
                            // of 2, so a 300-unit frame width becomes 600 pixels.
                            float scalingRatio = loadedBitmap.getWidth() / (imageItem.offsetY - imageItem.offsetX);
                            int bitmapLeft = (int) (imageItem.offsetX * -1 * scalingRatio);
                            int bitmapTop = (int) (imageItem.cropLeft * -1 * scalingRatio);
                            int bitmapWidth = (int) (imageFrame.width * scalingRatio);
                            int bitmapHeight = (int) (imageFrame.height * scalingRatio);

                            // The clamps keep the crop rectangle inside the decoded bitmap,
                            // because Bitmap.createBitmap throws when the region goes past its
                            // edges.
                            if (bitmapLeft < 0) {
                                bitmapLeft = 0;
                            }
                            if (bitmapTop < 0) {
                                bitmapTop = 0;
                            }
                            if (bitmapLeft + bitmapWidth > loadedBitmap.getWidth()) {
                                bitmapWidth = loadedBitmap.getWidth() - bitmapLeft;
                            }
                            if (bitmapTop + bitmapHeight > loadedBitmap.getHeight()) {
                                bitmapHeight = loadedBitmap.getHeight() - bitmapTop;
                            }
                            loadedBitmap = Bitmap.createBitmap(loadedBitmap, bitmapLeft, bitmapTop, bitmapWidth, bitmapHeight);
                        }
                        Paint regularPaint = new Paint();
                        Paint imagePaint = new Paint();

                        regularPaint.setAntiAlias(true);
                        regularPaint.setFilterBitmap(true);
                        regularPaint.setDither(true);
                        regularPaint.setSubpixelText(true);
                        // DST_IN keeps the photo's pixels only where the mask is opaque, which
                        // cuts the photo to the mask shape.
                        regularPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

                        imagePaint.setAntiAlias(true);
                        imagePaint.setFilterBitmap(true);
                        imagePaint.setDither(true);
                        imagePaint.setSubpixelText(true);

                        Bitmap result1 = null;
                        Bitmap inputBitmap = loadedBitmap;

                        // mask shape of the image frame
                        int resID = R.drawable.mask_rect;
                        // The item's index chooses the mask shape. Any value outside 0 to 5 keeps
                        // the plain rectangle mask.
                        if (pageIndex.pages.get(index).index == 0) {
                            resID = R.drawable.mask_rect;
                        } else if (pageIndex.pages.get(index).index == 1) {
                            resID = R.drawable.mask_ellips;
                        } else if (pageIndex.pages.get(index).index == 2) {
                            resID = R.drawable.mask_star;
                        } else if (pageIndex.pages.get(index).index == 3) {
                            resID = R.drawable.mask_trangle;
                        } else if (pageIndex.pages.get(index).index == 4) {
                            resID = R.drawable.mask_rect2;
                        } else if (pageIndex.pages.get(index).index == 5) {
                            resID = R.drawable.mask_rect3;
                        }

                        result1 = ((BitmapDrawable) context.getResources().getDrawable(resID)).getBitmap();
                        int w = result1.getWidth();
                        int h = result1.getHeight();

                        Rect r0 = new Rect(0, 0, w, h);
                        w = inputBitmap.getWidth();
                        h = inputBitmap.getHeight();

                        Rect r1 = new Rect(0, 0, w, h);
                        Bitmap result2 = Bitmap.createBitmap(inputBitmap.getWidth(), inputBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas tempCanvas = new Canvas(result2);

                        // The temp bitmap is cleared first so areas outside the mask stay
                        // transparent after DST_IN.
                        tempCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        tempCanvas.drawBitmap(inputBitmap, 0, 0, null);
                        // The mask is stretched from its own size (r0) to the photo's size (r1),
                        // so one mask resource fits any photo.
                        tempCanvas.drawBitmap(result1, r0, r1, regularPaint);

                        drawable = new BitmapDrawable(result2);

                        // Items with an order of 0 or more are inset 4 pixels on each side,
                        // leaving room for the colored border drawn below.
                        if (imageItem.order > -1) {
                            drawable.setBounds((int) (left + 4), (int) (top + 4), (int) (left + width - 4), (int) (top + height - 4));
                        } else {
                            drawable.setBounds((int) left, (int) top, (int) (left + width), (int) (top + height));
                        }
                        drawable.draw(canvas);
                        loadedBitmap.recycle();

                        if (imageItem.locked && imageItem.order > -1) {
                            Paint borderpaint = new Paint();

                            // The border is inset 2 pixels with a 4-pixel stroke. The stroke is
                            // centered on its path, so it covers the outer 4 pixels of the frame,
                            // which is the gap left by the photo inset.
                            Rect frameRect = new Rect((int) (left) + 2, (int) (top) + 2, (int) ((left + width)) - 2, (int) ((top + height)) - 2);

                            borderpaint.setStyle(Paint.Style.STROKE);
                            borderpaint.setStrokeWidth(4);
                            // order is used as an index into the palette, so it has to be below
                            // the palette length.
                            borderpaint.setColor(PhotoBookRegistry.palette[imageItem.order]);
                            borderpaint.setAntiAlias(true);
                            // Index 1 is the ellipse mask, so its border is drawn as an oval to
                            // match. Every other shape gets a rectangular border.
                            if (pageIndex.pages.get(index).index == 1) {
                                canvas.drawOval(new RectF(frameRect), borderpaint);
                            } else {
                                canvas.drawRect(frameRect, borderpaint);
                            }
                        }
                    }
                }
            }

            Paint text_paint = new Paint();
            Typeface fontTypeface = loadTypeface(book.fontName, context);

            text_paint.setTypeface(fontTypeface);
            text_paint.setStrokeWidth(1);
            text_paint.setTextAlign(Paint.Align.CENTER);
            text_paint.setStyle(Paint.Style.FILL);
            text_paint.setAntiAlias(true);

            // draw icons high
            for (PageXmlEditor.IconFrame sticker : pageIndex.overlayIcons) {
                if (sticker.iconId.contains("high")) {
                    try {
                        int left = (int) (sticker.left / dpi);
                        int top = (int) (sticker.top / dpi);
                        int right = (int) ((sticker.left + sticker.width) / dpi);
                        int bottom = (int) ((sticker.top + sticker.height) / dpi);

                        try {
                            String mIconPath = StoragePaths.dravelinDecoPath + sticker.iconFilename;
                            File iconFile = new File(mIconPath);
                            if (iconFile.exists()) {
                                String name = StoragePaths.dravelinDecoPath + sticker.iconFilename;
                                fis = new FileInputStream(name);
                                drawable = new BitmapDrawable(fis);
                                drawable.setBounds(left, top, right, bottom);
                                drawable.draw(canvas);
                            }
                        } catch (FileNotFoundException fne) {
                        }
                        if (drawable != null && drawable.getBitmap() != null) {
                            drawable.getBitmap().recycle();
                        }
                    } catch (RuntimeException e) {
                        Log.e("Load icon error", sticker.iconFilename);
                        e.printStackTrace();
                    } catch (Exception e) {
                        Log.e("Load icon error", sticker.iconFilename);
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
            }

            for (PageXmlEditor.IconFrame sticker : pageIndex.extraIcons) {
                if (sticker.iconId.contains("high")) {
                    try {
                        int left = (int) (sticker.left / dpi);
                        int top = (int) (sticker.top / dpi);
                        int right = (int) ((sticker.left + sticker.width) / dpi);
                        int bottom = (int) ((sticker.top + sticker.height) / dpi);

                        try {
                            // Unlike the other icon loops, high extra icons are loaded from the
                            // galrilio V2 deco path.
                            String mIconPath = StoragePaths.galrilioV2DecoPath + sticker.iconFilename;
                            File iconFile = new File(mIconPath);
                            if (iconFile.exists()) {
                                String name = StoragePaths.galrilioV2DecoPath + sticker.iconFilename;
                                fis = new FileInputStream(name);
                                drawable = new BitmapDrawable(fis);
                                drawable.setBounds(left, top, right, bottom);
                                drawable.draw(canvas);
                            }
                        } catch (FileNotFoundException fne) {
                        }
                        if (drawable != null && drawable.getBitmap() != null) {
                            drawable.getBitmap().recycle();
                        }
                    } catch (RuntimeException e) {
                        Log.e("Load icon error", sticker.iconFilename);
                        e.printStackTrace();
                    } catch (Exception e) {
                        Log.e("Load icon error", sticker.iconFilename);
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
            }

            for (PageXmlEditor.TextFrame currentItem : pageIndex.textFrames) {
                // Null frames and empty texts are skipped. Frames with this id are never drawn on
                // the page.
                if (currentItem != null && !currentItem.text.equals("")) {
                    if (currentItem.frameId.equals("book_textbox_seneca")) {
                    	continue;
                    }
                    int text_color = Color.rgb(currentItem.red, currentItem.green, currentItem.blue);
                    // This stores the wrapped text back into the frame, so the page model is
                    // changed by rendering.
                    currentItem.text = wrapText(context, currentItem.text, currentItem.fontName, text_color, currentItem.fontSize, currentItem.width, currentItem.align);

                    Bitmap dynamicBitmap = createMultilineTextBitmap(context,
                            currentItem.text,
                            currentItem.fontName, text_color,
                            currentItem.fontSize,
                            currentItem.width,
                            currentItem.lineHeight,
                            currentItem.align);
                    drawable = new BitmapDrawable(dynamicBitmap);

                    // Vertical alignment moves the frame's top inside its box, in page units, and
                    // writes it back into the frame. For example, a box 200 high with a 120-high
                    // text bitmap moves "middle" text down by 40 and "bottom" text down by 80. Any
                    // other value keeps the top as it is.
                    if (currentItem.verticalAlign.equals("middle")) {
                        currentItem.top = currentItem.top + (currentItem.height - dynamicBitmap.getHeight()) / 2;
                    } else if (currentItem.verticalAlign.equals("bottom")) {
                        currentItem.top = currentItem.top + (currentItem.height - dynamicBitmap.getHeight());
                    }
                    // The text bitmap's height is divided by dpi like the frame's coordinates, so
                    // the text bitmap is drawn at its own height.
                    drawable.setBounds((int) (currentItem.left / dpi), (int) (currentItem.top / dpi), (int) (currentItem.left / dpi + currentItem.width / dpi), (int) (currentItem.top / dpi + (dynamicBitmap.getHeight() / dpi)));
                    drawable.draw(canvas);
                }
            }

            Bitmap croppedImage = null;
            float offset_x;
            float offset_y;

            // Horizontal ("H") styles are laid out double-wide. The offsets trim the white space
            // around the printed area, and both are 0 for every other style.
            if (getOrientationCode(book.pageStyle).equals("H")) {
                offset_x = (pageIndex.getPageWidth() - book.pageHeight) / 2.0F;
                offset_y = (pageIndex.getPageHeight() - book.pageMargin) / 2.0F;
            } else {
                offset_y = 0;
                offset_x = 0;
            }

            // Create a new Bitmap based off the original image.
            // Add a y offset for horizontal orientations to crop out white space.
            int halfWidth = (int) pageIndex.getPageWidth() / 2;
            int fullHeight = (int) pageIndex.getPageHeight();
            int crop_width;
            int crop_height;

            // horizontal orientations are double-wide; so get the proper portion of the image
            if (getOrientationCode(book.pageStyle).equals("H")) {
                // For H styles the width is trimmed by the side offset plus 8 units, and the
                // height by the offset at both top and bottom.
                crop_width = (int) (halfWidth - offset_x - 8.0F);
                crop_height = (int) (fullHeight - 2.0F * offset_y);
            } else {
                crop_height = fullHeight;
                crop_width = halfWidth;
            }

            // This is always 0, so the output size equals the scaled crop size.
            int x_offset = (int) (0 / dpi);
            int scaledCropWidth = (int) (crop_width / dpi);
            int scaledCropHeight = (int) (crop_height / dpi);
            int scaledHalfWidth = (int) (halfWidth / dpi);
            float y_offset = offset_y / dpi;

            croppedImage = Bitmap.createBitmap(scaledCropWidth + x_offset, x_offset + scaledCropHeight, bitmapConfig);

            Canvas cropCanvas = new Canvas(croppedImage);
            // The source rectangle starts at the middle of the canvas, so only the right half of
            // the spread is kept. For example, a page width of 2000 with dpi 2 reads from pixel x
            // 500 to x 1000, minus the scaled side offset.
            cropCanvas.drawBitmap(finalImage,
                new Rect(scaledHalfWidth,
                        (int) y_offset,
                        (int) (scaledHalfWidth * 2 - offset_x / dpi),
                        (int) ((int) (fullHeight / dpi) - y_offset)),
                new Rect(0, 0, scaledCropWidth, scaledCropHeight),
                null);

            return croppedImage;
        } catch (Exception e) {
            	e.printStackTrace();
            	return null;
        }
    }

    /**
     * Maps a page style code to a layout name. Styles 3 to 6, 8 and 9 are "square", and 2, 7, 10
     * and 11 are "vertical". Any other code returns an empty string, not null.
     */
    public static String getLayoutName(int pageStyle) {
        String layoutName = "";

        switch(pageStyle) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
                layoutName = "square";
                break;
            case 7:
            case 2:
            case 10:
            case 11:
                layoutName = "vertical";
                break;
            default:
                break;
        }

        return layoutName;
    }


	/**
	 * Maps a texture short name to a numeric id from 1 to 18, where the "c" prefixed names take
	 * the ids after "canvas". An unknown name returns 0. A null name throws NullPointerException,
	 * because a switch on a String dereferences it.
	 */
	public static int getTextureId(String textureName) {
		int textureResourceId = 0;

		switch (textureName) {
		case "form":
			textureResourceId = 1;
			break;
		case "blk":
			textureResourceId = 2;
			break;
		case "whi":
			textureResourceId = 3;
			break;
		case "brn":
			textureResourceId = 4;
			break;
		case "wal":
			textureResourceId = 5;
			break;
		case "ivy":
			textureResourceId = 6;
			break;
		case "svr":
			textureResourceId = 7;
			break;
		case "chy":
			textureResourceId = 8;
			break;
		case "woo":
			textureResourceId = 9;
			break;
		case "canvas":
			textureResourceId = 10;
			break;
		case "cblk":
			textureResourceId = 11;
			break;
		case "cwhi":
			textureResourceId = 12;
			break;
		case "cbrn":
			textureResourceId = 13;
			break;
		case "cwal":
			textureResourceId = 14;
			break;
		case "civy":
			textureResourceId = 15;
			break;
		case "csvr":
			textureResourceId = 16;
			break;
		case "cchy":
			textureResourceId = 17;
			break;
		case "cwoo":
			textureResourceId = 18;
			break;
		}
		return textureResourceId;
	}

/**
 * Renders a page to a Bitmap
 *
 */

	/**
	 * Draws one page into a new bitmap scaled down by factor: background, low icons, photos, high
	 * icons, text, then the shadow overlay. Returns null if any step throws, or if the
	 * H-orientation cover path below has a zero border.
	 */
	public static final Bitmap renderPage(Context context, BookDocument book, PageXmlEditor page,
			PageXmlEditor firstPage, float factor) {
		// looks up the background text box; the result is not used
		for (int od = 0; od < page.textFrames.size() && page.textFrames.get(od).fenralixType != 5; od++) {
		}

		// Defaults to the inner hard-page overlay, which reserves a 28 by 10 page-unit border
		// around the page. Covers and other page styles use no border.
		String back = "hard_page.png";
		int left = 28;
		int top = 10;

		if (book.pageStyle == 1 && page.mode == 1) {
			back = "hard_cover.png";
			left = 0;
			top = 0;
		} else if (book.pageStyle == 1) {
			back = "hard_page.png";
		} else if (book.pageStyle == 2 && page.mode != 1) {
			back = "soft_page.png";
		} else if (book.pageStyle == 2) {
			back = "soft_cover.png";
			left = 0;
			top = 0;
		} else {
			left = 0;
			top = 0;
		}
		// All page units are divided by factor. For example, left 28 with factor 2 gives a 14px
		// inset on each side and xMargin 28px in total.
		int marginLeft = (int) (left / factor);
		int marginTop = (int) (top / factor);
		int xMargin = (int) (left * 2 / factor);
		int yMargin = (int) (top * 2 / factor);
		int w = (int) (page.getPageWidth() / factor);
		int h = (int) (page.getPageHeight() / factor);

		try {

			BitmapDrawable bgDrawable = null;
			// The canvas is the page plus the border on both sides. Every later drawing is offset
			// by marginLeft and marginTop to land inside that border.
			Bitmap bitmap = Bitmap.createBitmap(w + xMargin, h + yMargin, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// Inner hard pages get the first page's background behind their own, mirrored
			// horizontally.
			if (book.pageStyle == 1 && page.mode != 1) {
				Bitmap bmp = decodeSampledBitmap(StoragePaths.dravelinBackgroundPath + firstPage.getBackgroundFilename(),
						w + xMargin, h + yMargin);
				float borderLeft = 0, borderTop = 0;
				// In H orientation, only the centred pageHeight by pageMargin region of the first
				// page is used, so the image is cropped to it first.
				if (getOrientationCode(book.pageStyle).equals("H")) {
					borderLeft = (firstPage.getPageWidth() - book.pageHeight) / 2;
					borderTop = (firstPage.getPageHeight() - book.pageMargin) / 2;
				}
				if (borderLeft != 0) {
					float bgRase = 0;
					// bgRase converts page units into pixels of the decoded background, so the
					// crop rectangle is expressed in bitmap pixels.
					if (firstPage.getPageWidth() / bmp.getWidth() > firstPage.getPageHeight() / bmp.getHeight()) {
						bgRase = firstPage.getPageWidth() / (float) bmp.getWidth();
					} else {
						bgRase = +firstPage.getPageHeight() / (float) bmp.getHeight();
					}
					Bitmap bmpBackground = Bitmap.createBitmap(bmp, (int) (borderLeft / bgRase),
							(int) (borderTop / bgRase), (int) (book.pageHeight / bgRase),
							(int) (book.pageMargin / bgRase));
					bmp = bmpBackground;
				}

				Bitmap res = Bitmap.createBitmap(w + xMargin, h + yMargin, Bitmap.Config.ARGB_8888);
				Canvas canvas1 = new Canvas(res);

				BitmapDrawable bd = new BitmapDrawable(bmp);
				bd.setBounds(0, 0, w + xMargin, h + yMargin);
				bd.draw(canvas1);

				Matrix flip = new Matrix();
				// A -1 x-scale around the centre mirrors the image left to right while keeping it
				// in place.
				flip.preScale(-1, 1, (w + xMargin) / 2, (h + yMargin) / 2);
				canvas.drawBitmap(res, flip, null);
			}
			String filePage = page.getBackgroundFilename();
			try {
				String checkBg = StoragePaths.dravelinBackgroundPath + filePage;
				// A missing page background is skipped silently. Only the mirrored layer and the
				// border remain.
				if (new File(checkBg).exists()) {
					FileInputStream fs = new FileInputStream(StoragePaths.dravelinBackgroundPath + filePage);
					bgDrawable = new BitmapDrawable(fs);
					bgDrawable.setBounds(marginLeft, marginTop, w + marginLeft, h + marginTop);
					bgDrawable.draw(canvas);
				}
			} catch (FileNotFoundException ex) {

			}

			// draw Icon
			for (fenralix.app.dravelin.PageXmlEditor.IconFrame icon : page.pageIcons) {
				try {

					int lft = (int) (icon.left / factor);
					int tp = (int) (icon.top / factor);
					int rgt = (int) ((icon.left + icon.width) / factor);
					int bt = (int) ((icon.top + icon.height) / factor);
					try {
						String checkBg = StoragePaths.dravelinDecoPath + icon.iconFilename;
						if (new File(checkBg).exists()) {
							FileInputStream fs = new FileInputStream(StoragePaths.dravelinDecoPath + icon.iconFilename);
							bgDrawable = new BitmapDrawable(fs);
							bgDrawable.setBounds(lft + marginLeft, tp + marginTop, rgt + marginLeft, bt + marginTop);
							bgDrawable.draw(canvas);
						}
					} catch (FileNotFoundException ex) {

					}
					// Each icon bitmap is recycled right after drawing, because only the pixels
					// already on the canvas are needed.
					if (bgDrawable != null && bgDrawable.getBitmap() != null) {
						bgDrawable.getBitmap().recycle();
					}

				} catch (RuntimeException ex) {
					Log.e("Load icon error", icon.iconFilename);
					ex.printStackTrace();
				} catch (Exception ex) {
					Log.e("Load icon error", icon.iconFilename);
					ex.printStackTrace();
				} catch (OutOfMemoryError ex) {
					ex.printStackTrace();
				}

			}
			// Cover and extra icons are split by iconId. Those containing "low" go under the
			// photos, and those containing "high" are drawn after them.
			for (fenralix.app.dravelin.PageXmlEditor.IconFrame icon : page.pageIcons) {
				if (!icon.iconId.contains("low")) {
					continue;
				}
				try {

					int lft = (int) (icon.left / factor);
					int tp = (int) (icon.top / factor);
					int rgt = (int) ((icon.left + icon.width) / factor);
					int bt = (int) ((icon.top + icon.height) / factor);
					try {
						String checkBg = StoragePaths.dravelinDecoPath + icon.iconFilename;
						if (new File(checkBg).exists()) {
							FileInputStream fs = new FileInputStream(StoragePaths.dravelinDecoPath + icon.iconFilename);
							bgDrawable = new BitmapDrawable(fs);
							bgDrawable.setBounds(lft + marginLeft, tp + marginTop, rgt + marginLeft, bt + marginTop);
							bgDrawable.draw(canvas);
						}
					} catch (FileNotFoundException ex) {

					}
					if (bgDrawable != null && bgDrawable.getBitmap() != null) {
						bgDrawable.getBitmap().recycle();
					}
				} catch (RuntimeException ex) {
					Log.e("Load icon error", icon.iconFilename);
					ex.printStackTrace();
				} catch (Exception ex) {
					Log.e("Load icon error", icon.iconFilename);
					ex.printStackTrace();
				} catch (OutOfMemoryError ex) {
					ex.printStackTrace();
				}
			}
			for (fenralix.app.dravelin.PageXmlEditor.IconFrame icon : page.extraIcons) {
				if (!icon.iconId.contains("low")) {
					continue;
				}
				try {

					int lft = (int) (icon.left / factor);
					int tp = (int) (icon.top / factor);
					int rgt = (int) ((icon.left + icon.width) / factor);
					int bt = (int) ((icon.top + icon.height) / factor);
					try {
						String checkBg = StoragePaths.dravelinDecoPath + icon.iconFilename;
						if (new File(checkBg).exists()) {
							FileInputStream fs = new FileInputStream(StoragePaths.dravelinDecoPath + icon.iconFilename);
							bgDrawable = new BitmapDrawable(fs);
							bgDrawable.setBounds(lft + marginLeft, tp + marginTop, rgt + marginLeft, bt + marginTop);
							bgDrawable.draw(canvas);
						}
					} catch (FileNotFoundException ex) {

					}
					if (bgDrawable != null && bgDrawable.getBitmap() != null) {
						bgDrawable.getBitmap().recycle();
					}

				} catch (RuntimeException ex) {
					Log.e("Load icon error", icon.iconFilename);
					ex.printStackTrace();
				} catch (Exception ex) {
					Log.e("Load icon error", icon.iconFilename);
					ex.printStackTrace();
				} catch (OutOfMemoryError ex) {
					ex.printStackTrace();
				}
			}
			// draw Images
			BaseFrame imageFr;
			for (int i = 0; i < page.imageFrames.size(); i++) {
				imageFr = (ShapeFrame) page.imageFrames.get(i);
				// These fixed pixel values are used only when the frame entry is null. In that
				// case the photo is not drawn anyway.
				float imgLeft = 98, imgTop = 79, imgWidth = 154, imgHeight = 153;
				if (imageFr != null) {
					imgLeft = (imageFr.left) / factor;
					imgTop = (imageFr.top) / factor;
					imgWidth = (imageFr.width) / factor;
					imgHeight = (imageFr.height) / factor;
				}
				String filePath = "";
				int posImgItem = 1;
				// In imageMode 1, every frame shows the item at index 1. Otherwise frame i shows
				// item i.
				if (page.mode == 1) {
					posImgItem = 1;
				} else {
					posImgItem = i;
				}
				if (page.pages.get(posImgItem) != null && page.pages.size() > i) {
					filePath = page.pages.get(posImgItem).filePath;
				}

				if (imageFr != null && !filePath.equals("")) {
					PlacedImage iteminfo = page.pages.get(posImgItem);
					Bitmap bmImage;
					Paint paintImage = new Paint();
					Paint paintMask = new Paint();
					paintImage.setAntiAlias(true);
					paintImage.setFilterBitmap(true);
					paintImage.setDither(true);
					paintImage.setSubpixelText(true);
					paintMask.setAntiAlias(true);
					paintMask.setFilterBitmap(true);
					paintMask.setDither(true);
					paintMask.setSubpixelText(true);
					paintMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
					BitmapDrawable imgDrawable;
					int m = R.drawable.mask_rect;
					// Unlocked items are loaded to fit the frame's aspect ratio. Locked items are
					// loaded whole and then cut using their stored offsets.
					if (iteminfo != null && !iteminfo.locked) {
						Resources res = context.getResources();
						bmImage = AppUtils.loadBitmapAspect(filePath, 1024, iteminfo.mode, 1.0f,
								imgHeight / imgWidth);
						imgDrawable = new BitmapDrawable(res, bmImage);
						bmImage = imgDrawable.getBitmap();
					} else {
						bmImage = AppUtils.loadBitmapRotated(filePath, 1024, iteminfo.mode);
						// The scale maps the stored offset span onto the loaded bitmap width. The
						// crop origin and size are multiplied by it to get pixels.
						float scaleBitmapWidth = ((float) bmImage.getWidth()) / (iteminfo.offsetY - iteminfo.offsetX);
						int x = (int) (-1 * iteminfo.offsetX * scaleBitmapWidth);
						int y = (int) (-1 * iteminfo.cropLeft * scaleBitmapWidth);
						int width = (int) (imageFr.width * scaleBitmapWidth);
						int height = (int) (imageFr.height * scaleBitmapWidth);

						// crop the loaded bitmap to the frame
						if (x < 0) {
							x = 0;
						}
						if (y < 0) {
							y = 0;
						}
						if (x + width > bmImage.getWidth()) {
							width = bmImage.getWidth() - x;
						}
						if (y + height > bmImage.getHeight()) {
							height = bmImage.getHeight() - y;
						}

						bmImage = Bitmap.createBitmap(bmImage, x, y, width, height);
					}

					// iteminfo.index selects the mask shape. Any value outside 0 to 5 keeps the
					// rectangular mask.
					switch (iteminfo.index) {
					case 0:
						m = R.drawable.mask_rect; // Hinh chu nhat tron
						break;
					case 1:
						m = R.drawable.mask_ellips; // Hinh Ellips
						break;
					case 2:
						m = R.drawable.mask_star; // Hinh ngoi sao
						break;
					case 3:
						m = R.drawable.mask_trangle; // Hinh tam giac
						break;
					case 4:
						m = R.drawable.mask_rect2; // Hinh chu nhat vuong goc
						break;
					case 5:
						m = R.drawable.mask_rect3; // Hinh chu nhat min
						break;
					}
					Bitmap bitmapMask;
					Drawable dra = context.getResources().getDrawable(m);
					bitmapMask = ((BitmapDrawable) dra).getBitmap();
					int widthMask = bitmapMask.getWidth();
					int heightMask = bitmapMask.getHeight();
					Rect dstRectMask = new Rect(0, 0, widthMask, heightMask);
					int widthImg = bmImage.getWidth();
					int heightImg = bmImage.getHeight();
					Rect dstRectImg = new Rect(0, 0, widthImg, heightImg);
					Bitmap myBitmap = Bitmap.createBitmap(bmImage.getWidth(), bmImage.getHeight(),
							Bitmap.Config.ARGB_8888);
					Canvas mCanvas = new Canvas(myBitmap);

					// The image is drawn first and the mask second. DST_IN then keeps only the
					// image pixels where the mask is opaque, and reversing the order would break
					// the cut-out. The mask is stretched to the image size, so any mask resolution
					// works.
					mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					mCanvas.drawBitmap(bmImage, 0, 0, null);
					mCanvas.drawBitmap(bitmapMask, dstRectMask, dstRectImg, paintMask);

					bgDrawable = new BitmapDrawable(myBitmap);

					// When an item has a border colour (order above -1), the photo is inset 4px on
					// each side. This leaves room for the 4px stroke drawn below.
					if (iteminfo.order > -1) { // Ve hinh *Khung vien anh
						int frameWidth = 4;
						bgDrawable.setBounds((int) (imgLeft + frameWidth + marginLeft),
								(int) (imgTop + frameWidth + marginTop),
								(int) (imgWidth + imgLeft - frameWidth + marginLeft),
								(int) (imgHeight + imgTop - frameWidth + marginTop));
					} else {
						bgDrawable.setBounds((int) (imgLeft + marginLeft), (int) (imgTop + marginTop),
								(int) (imgWidth + imgLeft + marginLeft), (int) (imgHeight + imgTop + marginTop));
					}

					bgDrawable.draw(canvas);
					// Only the source photo is recycled. The masked copy is still referenced by
					// bgDrawable.
					bmImage.recycle();

					// A locked, ordered item gets a coloured outline. Its 4px stroke is centred
					// 2px inside the frame edge, so it covers exactly the 4px gap left around the
					// photo.
					if (iteminfo.locked && iteminfo.order > -1) {

						Paint paint = new Paint();
						Rect rectFrame = new Rect((int) imgLeft + marginLeft + 2, (int) imgTop + marginTop + 2,
								(int) (imgLeft + imgWidth + marginLeft) - 2,
								(int) (imgTop + imgHeight + marginTop) - 2);
						paint.setStyle(Paint.Style.STROKE);
						paint.setStrokeWidth(4);
						// order indexes PhotoBookRegistry.palette, so it must be a valid index
						// into that array.
						paint.setColor(PhotoBookRegistry.palette[iteminfo.order]);
						paint.setAntiAlias(true);
						// Shape index 1 is the ellipse mask, so its outline is an oval to match.
						if (page.pages.get(i).index == 1) {
							canvas.drawOval(new RectF(rectFrame), paint);
						} else {
							canvas.drawRect(rectFrame, paint);
						}
					}
				}
			}

			// Draw text frames
			Paint textPaint = new Paint();
			// Shared paint settings for text, but each frame's bitmap is built from that frame's
			// own font, colour and size.
			textPaint.setTypeface(loadTypeface(book.fontName, context));
			textPaint.setStrokeWidth(1);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setAntiAlias(true);

			// Draw Icon

			for (fenralix.app.dravelin.PageXmlEditor.IconFrame icon : page.pageIcons) {
				if (!icon.iconId.contains("high")) {
					continue;
				}
				try {
					int lft = (int) (icon.left / factor);
					int tp = (int) (icon.top / factor);
					int rgt = (int) ((icon.left + icon.width) / factor);
					int bt = (int) ((icon.top + icon.height) / factor);
					try {
						String checkBg = StoragePaths.dravelinDecoPath + icon.iconFilename;
						if (new File(checkBg).exists()) {
							FileInputStream fs = new FileInputStream(StoragePaths.dravelinDecoPath + icon.iconFilename);
							bgDrawable = new BitmapDrawable(fs);
							bgDrawable.setBounds(lft + marginLeft, tp + marginTop, rgt + marginLeft, bt + marginTop);
							bgDrawable.draw(canvas);
						}
					} catch (FileNotFoundException ex) {

					}
					if (bgDrawable != null && bgDrawable.getBitmap() != null) {
						bgDrawable.getBitmap().recycle();
					}

				} catch (RuntimeException ex) {
					Log.e("Load icon error", icon.iconFilename);
					ex.printStackTrace();
				} catch (Exception ex) {
					Log.e("Load icon error", icon.iconFilename);
					ex.printStackTrace();
				} catch (OutOfMemoryError ex) {
					ex.printStackTrace();
				}
			}
			for (fenralix.app.dravelin.PageXmlEditor.IconFrame icon : page.extraIcons) {
				if (!icon.iconId.contains("high")) {
					continue;
				}
				try {

					int lft = (int) (icon.left / factor);
					int tp = (int) (icon.top / factor);
					int rgt = (int) ((icon.left + icon.width) / factor);
					int bt = (int) ((icon.top + icon.height) / factor);
					try {
						String checkBg = StoragePaths.dravelinDecoPath + icon.iconFilename;
						if (new File(checkBg).exists()) {
							FileInputStream fs = new FileInputStream(StoragePaths.dravelinDecoPath + icon.iconFilename);
							bgDrawable = new BitmapDrawable(fs);
							bgDrawable.setBounds(lft + marginLeft, tp + marginTop, rgt + marginLeft, bt + marginTop);
							bgDrawable.draw(canvas);
						}
					} catch (FileNotFoundException ex) {

					}
					if (bgDrawable != null && bgDrawable.getBitmap() != null) {
						bgDrawable.getBitmap().recycle();
					}

				} catch (RuntimeException ex) {
					Log.e("Load icon error", icon.iconFilename);
					ex.printStackTrace();
				} catch (Exception ex) {
					Log.e("Load icon error", icon.iconFilename);
					ex.printStackTrace();
				} catch (OutOfMemoryError ex) {
					ex.printStackTrace();
				}
			}
			for (fenralix.app.dravelin.PageXmlEditor.TextFrame textFr : page.textFrames) {
				// Empty or null frames are skipped. The text field must not be null.
				if (textFr == null || textFr.text.equals("")) {
					continue;
				}
				String strtitle = wrapText(context, textFr.text, textFr.fontName,
						Color.rgb(textFr.red, textFr.green, textFr.blue), textFr.fontSize, textFr.width, textFr.align);
				// The wrapped text is written back into the frame, so the page model now holds the
				// inserted line breaks.
				textFr.text = strtitle;
				Bitmap bmText = createMultilineTextBitmap(context, textFr.text, textFr.fontName,
						Color.rgb(textFr.red, textFr.green, textFr.blue), textFr.fontSize, textFr.width,
						textFr.lineHeight, textFr.align);
				Bitmap bmPage;
				// Rounded frames draw the text vertically centred on the rounded background, which
				// is stretched to the frame height.
				if (textFr.rounded) {
					String[] lines = textFr.text.split("\n");
					Drawable oldTitle = new BitmapDrawable(bmText);
					bmPage = Bitmap.createBitmap(bmText.getWidth(), (int) textFr.height, Bitmap.Config.ARGB_8888);
					Drawable textTitleBg = context.getResources().getDrawable(R.drawable.kids_text_round);
					Canvas canvasTitle = new Canvas(bmPage);
					textTitleBg.setBounds(0, 0, canvasTitle.getWidth(), canvasTitle.getHeight());
					textTitleBg.draw(canvasTitle);
					oldTitle.setBounds(0, (bmPage.getHeight() - bmText.getHeight()) / 2, bmPage.getWidth(),
							bmPage.getHeight() / 2 + bmText.getHeight() / 2);
					oldTitle.draw(canvasTitle);
				} else {
					bmPage = bmText;
				}
				// Type 6 frames and the "book_textbox_seneca" label are drawn rotated 90 degrees.
				// All other frames are drawn upright at their vertical alignment.
				if (textFr.fenralixType != 6 && !textFr.label.equals("book_textbox_seneca")) {
					float y = textFr.top;
					if (textFr.verticalAlign.equals("middle")) {
						// Middle alignment centres the text bitmap in the frame. For example, with
						// height 100 and a bitmap 40 high, the text starts 30 units lower.
						y += (textFr.height - bmPage.getHeight()) / 2.0f;
					} else if (textFr.verticalAlign.equals("bottom")) {
						y += textFr.height - bmPage.getHeight();
					}
					Drawable title = new BitmapDrawable(bmPage);
					title.setBounds((int) (textFr.left / factor + marginLeft), (int) (y / factor + marginTop),
							(int) (textFr.left / factor + textFr.width / factor + marginLeft),
							(int) (y / factor + bmPage.getHeight() / factor + marginTop));
					title.draw(canvas);
				} else {
					Matrix matrix = new Matrix();
					matrix.postRotate(90);
					Bitmap bmRotate = Bitmap.createBitmap(bmPage, 0, 0, bmPage.getWidth(), bmPage.getHeight(), matrix,
							true);
					Drawable username = new BitmapDrawable(bmRotate);
					// After rotation, the bitmap's width is its visual extent. The bounds are
					// centred on the frame's horizontal centre, with a span equal to the frame
					// width.
					username.setBounds(
							(int) ((textFr.left + textFr.width / 2.0f - bmRotate.getWidth() / 2) / factor + marginLeft),
							(int) ((textFr.top + bmRotate.getWidth() / 2 - textFr.width / 2.0f) / factor + marginTop),
							(int) ((textFr.left + textFr.width / 2.0f + bmRotate.getWidth() / 2) / factor + marginLeft),
							(int) ((textFr.top + bmRotate.getWidth() / 2 + textFr.width / 2.0f) / factor + marginTop));
					username.draw(canvas);
				}
			}

			// Everything except an H-orientation cover gets the shadow overlay that matches the
			// background type, stretched over the whole canvas, and returns here.
			if (!getOrientationCode(book.pageStyle).equals("H") || page.mode != 1) {
				// Ve shadow
				Drawable frontDrawable = Drawable.createFromPath(StoragePaths.shadowPath + back);
				if (frontDrawable != null) {
					frontDrawable.setBounds(0, 0, w + xMargin, h + yMargin);
					frontDrawable.draw(canvas);
				}
				return bitmap;
			}

			// Special render type of DraveLin
			float borderLeft = 0, borderTop = 0;

			// An H-orientation cover keeps only the centred pageHeight by pageMargin part of the
			// rendered page, re-scaled and given its own shadow.
			if (getOrientationCode(book.pageStyle).equals("H")) {
				borderLeft = (firstPage.getPageWidth() - book.pageHeight) / 2;
				borderTop = (firstPage.getPageHeight() - book.pageMargin) / 2;
			}

			if (borderLeft != 0) {
				float bgRase = 0;
				if (firstPage.getPageWidth() / bitmap.getWidth() > firstPage.getPageHeight() / bitmap.getHeight()) {
					bgRase = firstPage.getPageWidth() / (float) bitmap.getWidth();
				} else {
					bgRase = +firstPage.getPageHeight() / (float) bitmap.getHeight();
				}
				Bitmap bmpBackground = Bitmap.createBitmap(bitmap, (int) (borderLeft / bgRase),
						(int) (borderTop / bgRase), (int) (book.pageHeight / bgRase),
						(int) (book.pageMargin / bgRase));

				Drawable bTmp = new BitmapDrawable(bmpBackground);

				// The output size is the cropped page area divided by factor, plus the same border
				// margins as the full page.
				Bitmap bmpFront = Bitmap.createBitmap((int) (book.pageHeight / factor) + xMargin,
						(int) (book.pageMargin / factor) + yMargin, Bitmap.Config.ARGB_8888);
				Canvas canvas1 = new Canvas(bmpFront);
				bTmp.setBounds(0, 0, (int) (book.pageHeight / factor) + xMargin,
						(int) (book.pageMargin / factor) + yMargin);
				bTmp.draw(canvas1);

				Drawable frontDrawable = Drawable.createFromPath(StoragePaths.shadowPath + back);
				if (frontDrawable != null) {
					frontDrawable.setBounds(0, 0, (int) (book.pageHeight / factor) + xMargin,
							(int) (book.pageMargin / factor) + yMargin);
					frontDrawable.draw(canvas1);
				}

				return bmpFront;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Reached only on an exception, or for an H cover whose border width is zero.
		return null;
	}


// Maps cover types to their code strings, looks up cover prices from saved preferences
// and builds photo button image paths.

	/**
	 * Types outside 1 to 18, including 0 and negatives, fall back to "paper"; codes from 11 up are
	 * the "c" variants of the types 2 to 9 colours.
	 */
	public static String getCoverCode(int type) {
        String str = "paper";
        switch(type) {
            case 1:
                str = "form";
                break;
            case 2:
                str = "blk";
                break;
            case 3:
                str = "whi";
                break;
            case 4:
                str = "brn";
                break;
            case 5:
                str = "wal";
                break;
            case 6:
                str = "ivy";
                break;
            case 7:
                str = "svr";
                break;
            case 8:
                str = "chy";
                break;
            case 9:
                str = "woo";
                break;
            case 10:
                str = "canvas";
                break;
            case 11:
                str = "cblk";
                break;
            case 12:
                str = "cwhi";
                break;
            case 13:
                str = "cbrn";
                break;
            case 14:
                str = "cwal";
                break;
            case 15:
                str = "civy";
                break;
            case 16:
                str = "csvr";
                break;
            case 17:
                str = "cchy";
                break;
            case 18:
                str = "cwoo";
                break;
        }
        return str;
    }

	/**
	 * Returns 0 when the saved entry is missing, is not JSON, lacks "discount_price" or holds a
	 * non-integer, because both catch blocks swallow the error and leave price unchanged.
	 */
	public static int getCoverPrice(Context context, int cover, int page) {
        int price = 0;
        SharedPreferences fenralix = context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
        try {
            // Cover type 2 uses the soft cover price; every other type uses the hard cover price.
            if (cover == 2) {
                JSONObject jo = new JSONObject(fenralix.getString("Kidssoft88CoverPrice", "{}"));
                price = Integer.parseInt(jo.getString("discount_price"));
                // A 48-page book replaces the stored discount price with a fixed amount, and this
                // only happens after the lookup succeeds; a failed parse still returns 0 even for
                // 48 pages.
                if (page == 48) {
                    price = 13200;
                }
            } else {
                JSONObject jo = new JSONObject(fenralix.getString("Kidshard88CoverPrice", "{}"));
                price = Integer.parseInt(jo.getString("discount_price"));
                if (page == 48) {
                    price = 13700;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return price;
    }

	/**
	 * For example id 5 gives skinPath followed by "photobtn_5.png"; skinPath must already end with
	 * a separator.
	 */
	public static String getPhotoButtonImage(long id) {
        return String.format("%s%s.png", StoragePaths.skinPath, "photobtn_" + id);
    }
    // ---- small helpers the screens call ----

    public static Bitmap decodeBitmap(String path) { return BitmapFactory.decodeFile(path); }

    public static String encodeText(String text) { return android.text.TextUtils.htmlEncode(text); }

    public static boolean isPortrait(int orientation) { return "portrait".equals(orientationName(orientation)); }

    public static String lookupName(int type) { return StoragePaths.wrappedPaperSizeCodes[type - 21]; }

    /** Whether the text is an http(s) URL. */
    public static boolean isValidUrl(String url) { return url != null && (url.startsWith("http://") || url.startsWith("https://")); }
    /** The photo's EXIF data, or null when it cannot be read. */
    public static android.media.ExifInterface readExif(String path) {
        try {
            return new android.media.ExifInterface(path);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /** The photo's size and type without decoding it. */
    public static BitmapFactory.Options readImageInfo(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        return o;
    }

    // Values the screens read without using them yet (like DEFAULT_SIZE).
    public static int baseDensity, defaultMode, defaultPrice, renderMode, sizeType;

    /** Simple books (soft 4x6, 5x7, B5, A4: the basket_simplebook_cover_* tiles) and their size with the stand. */
    public static boolean isSimpleBook(int kind) { return kind >= 18 && kind <= 21; }
    /** Hard and leather covers: the saved thumbnail already shows the cover, so it gets no shadow padding. */
    public static boolean hasCoverThumbnail(int kind) { return !getCoverTypeCode(kind).equals("S"); }
    /** Metal frame size code (getSizeCode2 of its size text) back to the text. */
    public static String getMetalSizeName(float sizeType) { return getSizeLabel((int) sizeType); }
    /** The photobook's spec among the loaded ones (PhotoBookEditActivity.entries), matched by size and cover letter as
     *  PhotoBookSettingActivity does; the last match wins, null if none. */
    public static BookSpec getBookSpec(Context context, int product) {
        BookSpec found = null;
        for (BookSpec spec : fenralix.app.newphotobook.PhotoBookEditActivity.entries) {
            if (spec.size.equals(getSizeLabel4(product)) && spec.kind.equals(getPatternLetter(product))) {
                found = spec;
            }
        }
        return found;
    }
    /** Photobook price with its paper at the base page count, as PhotoBookOptionSelectActivity adds it up. */
    public static int getBookPrice(Context context, int product, int paperIndex) {
        return getDiscountPrice(context, product) + getCoverOptionPrice(context, product, paperIndex);
    }
}
