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
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.util.Log;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import app.model.PhotoBook;
import app.cydavan.download.AntiAliasPaint;
import app.print.PhotoInfo;
import app.galrilio.ui.PageImage;
import fenralix.app.photocard.PhotoCardPage;

import fenralix.app.R;

public class PageRenderer {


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
            String[] splitX = item.settings.ratio.split("x");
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
            String bkg_code = page.backgroundCode;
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
                if(photoIcon.layer.contains("deco_low")) {
                    try{
                        int i_x = (int) (photoIcon.posX * scale);
                        int i_y = (int) (photoIcon.posY * scale);
                        int i_ex = (int) ((photoIcon.posX + photoIcon.width) * scale);
                        int i_ey = (int) ((photoIcon.posY + photoIcon.height) * scale);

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
                    pfx = frame.posX * scale;
                    pfy = frame.posY * scale;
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

                                int sx = (int) (( frame.posX - info.endX)    *factor);
                                int sy = (int) (( frame.posY - info.cropLeft)*factor);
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
                if(photoIcon.layer.contains("deco_high")) {
                    try{
                        int i_x = (int) (photoIcon.posX * scale);
                        int i_y = (int) (photoIcon.posY * scale);
                        int i_ex = (int) ((photoIcon.posX + photoIcon.width) * scale);
                        int i_ey = (int) ((photoIcon.posY + photoIcon.height) * scale);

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


}
