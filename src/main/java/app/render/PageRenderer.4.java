package app.render;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import app.cydavan.download.AntiAliasPaint;
import app.cart.FontDb;
import app.cart.FontNewDb;
import app.model.BookLayout;
import app.model.TumblerBook;
import app.print.PhotoInfo;
import fenralix.app.newphotoframe.PhotoFrame;
import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;

import fenralix.app.R;

// 프레임, 포토프레임, 배너 bitmap 합성과 text 개행, 폰트 표시 이름 조회를 담당한다.
public class PageRenderer {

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
                bgImage = (TumblerBook.TumblerBackgroundImage)frameBook.backgrounds.get(i);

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
                iconImage = (TumblerBook.TumblerIconImage)frameBook.icons.get(i);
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
                frameObj = (TumblerBook.TumblerFrame)frameBook.frames.get(i);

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
                iconImage = (TumblerBook.TumblerIconImage)frameBook.icons.get(i);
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
            Bitmap maskbmp = AppUtils.loadBitmap(AppPaths.maskPath, 1024);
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
            if (!isSpecialFinish(photoFrame.productType)) {
                marginLeft = photoFrame.margin.values[0];
                marginRight = photoFrame.margin.values[1];
                marginTop = photoFrame.margin.values[2];
                marginBottom = photoFrame.margin.values[3];
            }

            float width = androidx.appcompat.widget.y0_2.e(photoFrame.getPageWidth(), marginLeft, marginRight, 1.0F);
            float height = androidx.appcompat.widget.y0_2.e(photoFrame.getPageHeight(), marginTop, marginBottom, 1.0F);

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
                        if (isSpecialFinish(photoFrame.productType) && crop) {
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
            Bitmap tempbmp = AppUtils.loadBitmap(AppPaths.frameXmlPath + photoFrame.getBackgroundFileName(), 512);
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
                bgImage = (BookLayout.BackgroundImage)book.backgrounds.get(i);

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
                frameObj = (BookLayout.ImageFrame) book.frames.get(i);

                // 좌표를 스케일에 맞게 변경
                posx = frameObj.positionX * 1.0F;
                posy = frameObj.positionY * 1.0F;
                wd = frameObj.width * 1.0F;
                ht = frameObj.height * 1.0F;

                if (i >= photoArr.size()) {
                    break;
                }

                info = (PhotoInfo)photoArr.get(i);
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
                iconImage = (BookLayout.IconImage)book.icons.get(i);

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
            Bitmap banner_hole = AppUtils.loadBitmap(AppPaths.xBannerPath + book.stats.size + "_banner_hole.png", 1024);
            Bitmap banner_edge = BitmapFactory.decodeResource(context.getResources(), R.drawable.xbanner_edge_medium);
            // The 6x13 size uses the small edge drawable, and every other size uses the medium
            // one.
            if (book.stats.size.equals("6x13"))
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
            String[] wh = book.stats.size.split("x");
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




}
