package app.render;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import app.galrilio.ui.PageImage;
import fenralix.app.R;
import fenralix.app.sticker.StickerPage;

public class PageRenderer {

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
        String typeName = AppConstants.paperTypeCodeNames[index];
        return typeName;
    }

    /**
     * Builds the whole page as one bitmap, layered back to front: backdrop for type 7, background
     * file, "deco_low" icons, masked photos, "deco_high" icons, then a per-type overlay. The order
     * is the stacking order, so moving a step changes what covers what. Returns null when the page
     * bitmap cannot be created or any step outside the per-item handlers throws.
     */
    public static Bitmap renderCompositeStickerPage(Context context, StickerPage pageObject, float nScale, int nPaperType) {
        float w = pageObject.getWidth() * nScale;
        // Height is scaled later, at the point where sh is computed. Both sizes are truncated to
        // whole pixels; for example, a width of 300 at scale 2.5 gives 750, and 301 at 0.5 gives
        // 150.
        float h = pageObject.getHeight();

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
            String bgPath = pageObject.getBackgroundName();
            Drawable bg = null;
            try {
                FileInputStream is = new FileInputStream(AppConstants.stickerPBackgroundPath
                        + bgPath);
                bg = new BitmapDrawable(is);
            } catch (FileNotFoundException e) {
            }

            // The background is stretched to the full page size whatever its own aspect ratio.
            bg.setBounds(0, 0, sw, sh);
            bg.draw(CVS);

            // decorations placed below the photos
            for (StickerPage.IconFrame iconFrame : pageObject.icons) {
                // Matching uses contains, not equals, so a layer name holding both "deco_low" and
                // "deco_high" is drawn in both passes.
                if (!iconFrame.layer.contains("deco_low")) {
                    continue;
                }
                try {
                    float left = iconFrame.left;
                    int l = (int) (left * nScale);
                    float top = iconFrame.top;
                    int t = (int) (top * nScale);
                    int r = (int) ((left + iconFrame.width) * nScale);
                    int b = (int) ((top + iconFrame.height) * nScale);

                    BitmapDrawable icon;
                    try {
                        FileInputStream is = new FileInputStream(
                                AppConstants.stickerPIconPath
                                        + iconFrame.fileName);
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
                    Log.e("Load icon error", iconFrame.fileName);
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.e("Load icon error", iconFrame.fileName);
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }

            for (int i = 0; i < pageObject.frames.size(); i++) {
                // Frames and pageImages are matched by the same index i, so both lists must stay
                // in the same order. Each frame is cast to ImageFrame, so any other Frame type in
                // the list throws here and ends the whole render with null.
                StickerPage.Frame imgFrame = (StickerPage.ImageFrame) pageObject.frames.get(i);
                float posA;
                float posB;
                float posT;
                float posX;
                if (imgFrame != null) {
                    posA = imgFrame.left * nScale;
                    posB = imgFrame.top * nScale;
                    posT = imgFrame.width * nScale;
                    posX = imgFrame.height * nScale;
                } else {
                    posA = 0.0f;
                    posB = 0.0f;
                    posT = 0.0f;
                    posX = 0.0f;
                }

                String filePath;
                // An empty path is used when there is no image for this frame index.
                if (pageObject.pageImages.get(i) != null
                        && pageObject.pageImages.size() > i) {
                    filePath = pageObject.pageImages.get(i).name;
                } else {
                    filePath = "";
                }

                PageImage pageImg = pageObject.pageImages.get(i);
                if (imgFrame != null) {
                    PageImage image = pageObject.pageImages.get(i);
                    if (image != null) {
                        Bitmap resized;
                        if (!image.flipped) {
                            Resources resources = context.getResources();
                            Bitmap decoded = BitmapUtils.decodeScaledBitmap(filePath, 1024,
                                    image.orientation, 1.0f, posX / posT);
                            resized = new BitmapDrawable(resources, decoded).getBitmap();
                        } else {
                            Bitmap resized1 = BitmapUtils.decodeBitmap(filePath, 1024,
                                    image.orientation);

                            // scale from page units to pixels of the decoded image
                            float fWidth = resized1.getWidth()
                                    / (image.endY - image.endX);

                            int left = (int) ((imgFrame.left - image.endX) * fWidth);
                            int top = (int) ((imgFrame.top - image.cropLeft) * fWidth);
                            int width = (int) (imgFrame.width * fWidth);
                            int height = (int) (imgFrame.height * fWidth);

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
                        tempCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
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
            for (StickerPage.IconFrame iconFrame : pageObject.icons) {
                if (!iconFrame.layer.contains("deco_high")) {
                    continue;
                }
                try {
                    float left = iconFrame.left;
                    int l = (int) (left * nScale);
                    float top = iconFrame.top;
                    int t = (int) (top * nScale);
                    int r = (int) ((left + iconFrame.width) * nScale);
                    int b = (int) ((top + iconFrame.height) * nScale);

                    BitmapDrawable icon;
                    try {
                        FileInputStream is = new FileInputStream(
                                AppConstants.stickerPIconPath
                                        + iconFrame.fileName);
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
                    Log.e("Load icon error", iconFrame.fileName);
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.e("Load icon error", iconFrame.fileName);
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }

            // Each paper-type block returns early, so at most one overlay is applied. Types that
            // reach none of them return the page after the icons. The frame image is optional:
            // when its file is missing, only the border is drawn.
            if (nPaperType == 5) {
                if (new File(AppConstants.pinFrameImagePath).exists()) {
                    try {
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        FileInputStream is = new FileInputStream(AppConstants.pinFrameImagePath);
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
                if (new File(AppConstants.tincaseFrameImagePath).exists()) {
                    try {
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        FileInputStream is = new FileInputStream(AppConstants.tincaseFrameImagePath);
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
                if (new File(AppConstants.cardFrameImagePath).exists()) {
                    try {
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        FileInputStream is = new FileInputStream(AppConstants.cardFrameImagePath);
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
                if (new File(AppConstants.tattooFrameImagePath).exists()) {
                    try {
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        FileInputStream is = new FileInputStream(AppConstants.tattooFrameImagePath);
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
                    try {
                        String previewPath = AppConstants.smarttokStickerPath + "smarttok_preview.png";
                        // The file on disk takes priority over the bundled resource. Any error
                        // while loading it falls back to the resource.
                        if (new File(previewPath).exists()) {
                            preview = Drawable.createFromPath(AppConstants.smarttokStickerPath
                                    + "smarttok_preview.png");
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
                    // This cast assumes both the file and the resource preview load as
                    // BitmapDrawable.
                    if (((BitmapDrawable) preview).getBitmap() != null) {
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
                    maskCanvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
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
}
