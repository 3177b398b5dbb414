package app.render;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import app.model.ImageItem2;
import help.PhotoBookData;

import fenralix.app.R;
import fenralix.app.newphotobook.PhotoBookPage;
import fenralix.app.photobook.PhotoBookRegistry;

/**
 * Renders one photobook page, its photos, icons and text into a single bitmap, plus helpers for
 * borders and size codes.
 */
public class PageRenderer {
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
        if (page.pageKind == 1) {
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
            if (getPatternLetter(arrBookData.pagesPerSpread).equals("H") && page.pageKind != 1) {
                // 배경 이미지 로딩
                String pg_path = StoragePaths.photobookBackgroundPath + thumbPage.getBackgroundName();
                Bitmap bmp = loadScaledBitmap(pg_path, width + m_r, height + m_b);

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
                    left = (int) (dcf.left / scale);
                    top = (int) (dcf.top / scale);
                    right = (int) ((dcf.width + dcf.left) / scale);
                    bottom = (int) ((dcf.height + dcf.top) / scale);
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
                        left = (int) (dcf.left / scale);
                        top = (int) (dcf.top / scale);
                        right = (int) ((dcf.width + dcf.left) / scale);
                        bottom = (int) ((dcf.height + dcf.top) / scale);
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
                        left = (int) (deco.left / scale);
                        top = (int) (deco.top / scale);
                        right = (int) ((deco.width + deco.left) / scale);
                        bottom = (int) ((deco.height + deco.top) / scale);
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

                PhotoBookPage.ImageFrame frame = (PhotoBookPage.ImageFrame) page.imageFrames.get(i);
                if (frame != null) {
                    x = frame.left / scale;
                    y = frame.top / scale;
                    w = frame.width / scale;
                    h = frame.height / scale;
                }

                String path;
                // A frame with no matching item, or an item with an empty path, gets no photo.
                if (page.imageItems.size() <= i || page.imageItems.get(i) == null) {
                    path = "";
                } else {
                    path = page.imageItems.get(i).filePath;
                }

                if (!(frame == null || path.equals(""))) {
                    Bitmap bmpPhoto;
                    ImageItem2 item = page.imageItems.get(i);

                    if (item != null && item.locked) {
                        Bitmap pic = AppUtils.loadBitmapRotated(path, 1024, item.mode);

                        // Pixels per frame unit across the span offsetX..offsetY. For example, a
                        // picture 1024 wide over a span of 512 gives ratio 2, so a frame 100 wide
                        // crops 200 pixels.
                        float ratio = ((float) pic.getWidth()) / (item.offsetY - item.offsetX);
                        int x1 = (int) ((frame.left - item.offsetX) * ratio);
                        int y1 = (int) ((frame.top - item.cropTop) * ratio);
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
                    c.drawColor(0, PorterDuff.Mode.CLEAR);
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
                        if (page.imageItems.get(i).index == 1) {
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
                        left = (int) (dcf.left / scale);
                        top = (int) (dcf.top / scale);
                        right = (int) ((dcf.width + dcf.left) / scale);
                        bottom = (int) ((dcf.height + dcf.top) / scale);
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
                        left = (int) (deco.left / scale);
                        top = (int) (deco.top / scale);
                        right = (int) ((deco.width + deco.left) / scale);
                        bottom = (int) ((deco.height + deco.top) / scale);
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
                        ddt.setBounds((int) ((textFrame.width / 2.0f + textFrame.left - halfW) / scale + m_l)
                                , (int) ((textFrame.top + halfW - textFrame.width / 2.0f) / scale + m_t)
                                , (int) ((textFrame.width / 2.0f + textFrame.left + halfW) / scale + m_l)
                                , (int) ((textFrame.width / 2.0f + (textFrame.top + halfW)) / scale + m_t));
                        ddt.draw(canvas);
                    } else {
                        BitmapDrawable ddt = new BitmapDrawable(textBmp);
                        ddt.setBounds((int) (textFrame.left / scale + m_l)
                                , (int) (textFrame.top / scale + m_t)
                                , (int) (textFrame.width / scale + textFrame.left / scale + m_l)
                                , (int) (textBmp.getHeight() / scale + textFrame.top / scale + m_t));
                        // 캔버스에 텍스트를 그려넣다
                        if (page.pageKind != 3 || !(textFrame.id.equals("book_textbox_writer") || textFrame.id.equals(""))) {
                            ddt.draw(canvas);
                        }
                    }
                }
            }

            // An "H" cover is finished by cropping its centred area out of the full render. That
            // area is scaled into a new bitmap with the cover shadow on top, and that bitmap is
            // returned instead.
            if (getPatternLetter(arrBookData.pagesPerSpread).equals("H") && page.pageKind == 1) {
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
            if (!getPatternLetter(arrBookData.pagesPerSpread).equals("H") || page.pageKind != 1) {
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
}
