package app.render;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Date;
import app.galrilio.ui.PageImage;
import fenralix.app.output.OutputBookPage;

import fenralix.app.R;

/**
 * 페이지 렌더링, 사이즈 코드/문자열 변환, 파일 경로 생성 등을 담당하는 유틸 클래스.
 */
public class PageRenderer {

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
                // ignore
            }

            // The background is stretched to the full page, ignoring its own aspect ratio.
            bgDrawable.setBounds(0, 0, pixW, pixH);
            bgDrawable.draw(canvas);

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
                OutputBookPage.FrameItem rect = (OutputBookPage.PhotoFrame) op.frames.get(i);

                float imgLeft = 0, imgTop = 0, imgWidth = 0, imgHeight = 0;
                if (rect != null) {

                    imgLeft = rect.left * scale;
                    imgTop = rect.top * scale;
                    imgWidth = rect.width * scale;
                    imgHeight = rect.height * scale;
                }
                String fn = "";
                if (op.pageImages.get(i) != null && op.pageImages.size() > i) {
                    fn = op.pageImages.get(i).name;
                }

                if (rect != null && op.pageImages.get(i) != null) {
                    Bitmap bitmap = null;
                    PageImage pi = op.pageImages.get(i);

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
                                        (float) imgHeight / (float) imgWidth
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
}
