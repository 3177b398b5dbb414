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
import fenralix.app.sticker.StickerPage;
import fenralix.app.sticker.StickerPage.FrameImage;
import fenralix.app.sticker.StickerPage.IconFrame;
import fenralix.app.sticker.StickerPage.PageElement;
import fenralix.app.sticker.StickerPage.TextFrame;
import app.galrilio.ui.PageImage;

import fenralix.app.R;

public class PageRenderer {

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
                        FrameImage frame = (FrameImage) element;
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
                        TextFrame frame = (TextFrame) element;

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

}
