package app.render;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import app.cydavan.download.AntiAliasPaint;
import app.print.PhotoInfo;
import java.io.File;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;
import fenralix.app.R;
import fenralix.app.aluminum.StickerLayout;
import fenralix.app.newphotobook.BookSpec;

/**
 * Holds the price and page-rendering helpers for the photo book and aluminum sticker pages. All
 * methods are static.
 */
public class PageRenderer {
    public static final int DEFAULT_VALUE = 0;

    /**
     * Returns page_price for kind 1 (hard) or 2 (soft). Any other kind leaves bookJson null, which
     * falls into the generic catch and returns 0. Missing preferences parse as "{}", and a missing
     * or non-numeric page_price also yields 0.
     */
    public static int getBookPrice(Context context, int kind) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("fenralix_photo", 0);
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
                androidx.recyclerview.widget.c_2.a(id, android.support.v4.media.a_2.c("aluminum_"))});
    }

    /**
     * Returns discount_price, or 0 on any parse failure. Only i == 2 reads the soft-cover entry;
     * every other value, 1 included, reads the hard-cover entry.
     */
    public static int getDiscountPrice2(Context context, int i) {
        JSONObject bookJson;
        int price = 0;
        SharedPreferences sharedPreferences = context.getSharedPreferences("fenralix_photo", 0);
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
            width = androidx.appcompat.widget.y0_2.e(stickerLayout.getWidth(), margX, mMargX, kk);
            height = androidx.appcompat.widget.y0_2.e(stickerLayout.getHeight(), margY, mMargY, kk);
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
            for(i = 0; i < stickerLayout.pageImages.size(); ++i) {
                StickerLayout.ImageElement imageElement = (StickerLayout.ImageElement)stickerLayout.pageImages.get(i);
                if(imageElement.imageId.contains("low")) {
                    float imgX = (imageElement.left + margX) * kk;
                    float imgY = (imageElement.top + margY) * kk;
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
                if(stickerLayout.frames.get(i).left < 0) {
                    curImageWidth = (stickerLayout.frames.get(i).width + stickerLayout.frames.get(i).left) * kk;
                    if(stickerLayout.frames.get(i).width + stickerLayout.frames.get(i).left > stickerLayout.getWidth())
                        curImageWidth = stickerLayout.getWidth() * kk;

                    curImageLeft = hMarg;
                } else {
                    curImageLeft = (stickerLayout.frames.get(i).left + margX) * kk;
                    curImageWidth = stickerLayout.frames.get(i).width * kk;
                    if(stickerLayout.frames.get(i).width + stickerLayout.frames.get(i).left > stickerLayout.getWidth())
                        curImageWidth = (stickerLayout.getWidth() - stickerLayout.frames.get(i).left) * kk;
                }

                // Same clipping as the horizontal case, applied to top and height.
                if(stickerLayout.frames.get(i).top < 0) {
                    curImageHeight = (stickerLayout.frames.get(i).height + stickerLayout.frames.get(i).top) * kk;
                    if(stickerLayout.frames.get(i).height + stickerLayout.frames.get(i).top > stickerLayout.getHeight())
                        curImageHeight = stickerLayout.getHeight() * kk;

                    curImageTop = vMarg;
                } else {
                    curImageTop = (stickerLayout.frames.get(i).top + margY) * kk;
                    curImageHeight = stickerLayout.frames.get(i).height * kk;
                    if(stickerLayout.frames.get(i).height + stickerLayout.frames.get(i).top > stickerLayout.getHeight())
                        curImageHeight = (stickerLayout.getHeight() - stickerLayout.frames.get(i).top) * kk;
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
                                curImageTop = androidx.activity.result.d_2.a(curImageHeight, curImageWidth, 2.0F, curImageTop);
                                clipCanvas.drawBitmap(grayBitmap, srcRect, new Rect((int)curImageLeft, (int)curImageTop, (int)(curImageLeft + curImageWidth), (int)(curImageTop + curImageWidth)), antiAliasPaint);
                            } else {
                                curImageLeft = androidx.activity.result.d_2.a(curImageWidth, curImageHeight, 2.0F, curImageLeft);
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

            for(int fm = 0; fm < stickerLayout.pageImages.size(); ++fm) {
                StickerLayout.ImageElement imageElement = (StickerLayout.ImageElement)stickerLayout.pageImages.get(fm);
                if(imageElement.imageId.contains("high")) {
                    float imgX = (imageElement.left + margX) * kk;
                    float imgY = (imageElement.top + margY) * kk;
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
}
