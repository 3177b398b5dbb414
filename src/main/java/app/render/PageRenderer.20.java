package app.render;

import android.content.Context;
import android.content.SharedPreferences;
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
import org.json.JSONException;
import org.json.JSONObject;
import app.galrilio.ui.PageImage;
import fenralix.app.transparentphotocard.PhotoCardLoader;
import fenralix.app.transparentphotocard.PhotoCardLoader.IconItem;
import fenralix.app.transparentphotocard.PhotoCardLoader.PageElement;

import fenralix.app.R;

/**
 * Composes photo-card pages into bitmaps, adds cover shadows, and reads cached cover discount
 * prices.
 */
public class PageRenderer {

    public static int DEFAULT_SIZE;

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

            String ex = out.x;

            // The layer order depends on the background's file extension, lowercased here. For
            // "bg.PNG" this gives "png". A name with no dot gives the whole name back, so it
            // counts as non-PNG.
            String mType = ex.substring(ex.lastIndexOf(".") + 1).toLowerCase();

            Drawable background = null;

            try {
                // The background file is looked up by name under the transparent-background
                // directory. If the file is missing, the exception is swallowed here.
                String path = StorageDeclarator.transBackgroundPath + ex;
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
                        String path = StorageDeclarator.transIconPath + icon.iconFileName;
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

                PageElement frame = out.frames.get(i);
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

                PageElement frame = out.frames.get(i);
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
                        String path = StorageDeclarator.transIconPath + icon.iconFileName;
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

        SharedPreferences pref = context.getSharedPreferences("fenralix_photo", 0); // 0 - for private mode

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

}
