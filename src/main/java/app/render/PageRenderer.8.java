package app.render;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import org.json.JSONException;
import org.json.JSONObject;
import app.galrilio.ui.PageImage;
import fenralix.app.longsticker.StickerPage;

import fenralix.app.R;

public class PageRenderer {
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
    public static Bitmap renderLongSticker(final Context context, final StickerPage page, final float scaleRatio, boolean other) {
        float width = (float) ((float) page.getWidth() * scaleRatio);
        float height = (float) ((float) page.getHeight() * scaleRatio);
        Bitmap bmp;
        try {
            bmp = Bitmap.createBitmap((int) width, (int) height, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(bmp);
            String background1 = StoragePaths.skinPath + page.background;
            try {
                FileInputStream fs1 = new FileInputStream(background1);
                BitmapDrawable d = new BitmapDrawable(fs1);
                d.setBounds(0, 0, (int) (width), (int) (height));
                d.draw(cv);
            } catch (FileNotFoundException ignored) {
            }
            // The low decorations run before the frames so that photos cover them. Icons whose id
            // lacks "deco_low" are skipped here and handled by the later passes.
            for (StickerPage.IconImage iconImage : page.iconImages) {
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
                StickerPage.ImageFrame frame = page.imageFrames.get(i);
                float left = 0, top = 0;
                float imgWidth = 0, imgHeight = 0;
                if (frame != null) {
                    left = (float) (frame.left * scaleRatio);
                    top = (float) (frame.top * scaleRatio);
                    imgWidth = (float) (frame.width * scaleRatio);
                    imgHeight = (float) (frame.height * scaleRatio);
                }
                Drawable d = null;
                String imagePath = "";
                if (page.pageImages.size() > i) {
                    if (page.pageImages.get(i) != null) {
                        if (page.pageImages.size() > i) imagePath = page.pageImages.get(i).name;
                    }
                    PageImage pageImage = page.pageImages.get(i);
                    if (pageImage != null) {
                        if (frame != null) {
                            Bitmap sourceBitmap;
                            PageImage pi = page.pageImages.get(i);
                            if (pi == null) {
                                continue;
                            }
                            if (pi.flipped == false) {
                                Resources resources = context.getResources();
                                // The image is loaded at the frame's height/width ratio, so it
                                // fills the frame without a separate crop.
                                Bitmap loaded = BitmapLoader.loadWithRatio(imagePath, 1024, pi.type2, 1, imgHeight / imgWidth);
                                sourceBitmap = new BitmapDrawable(resources, loaded).getBitmap();
                            } else {
                                // 변 긴 걸로 사진 크기 조정이 되므로 비율로 대조해야함
                                Bitmap loaded = BitmapLoader.load(imagePath, 1024, pi.type2);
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
                            canvas.drawColor(0, PorterDuff.Mode.CLEAR);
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
            for (StickerPage.IconImage iconImage : page.iconImages) {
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
}
