package app.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import app.cydavan.download.AntiAliasPaint;
import java.io.File;
import java.util.ArrayList;
import app.model.BookSettings;
import app.print.PhotoInfo;
import fenralix.app.R;
import fenralix.app.diagonal.DiagonalDesignData;

/**
 * Renders print previews and final print bitmaps, and maps print product codes
 * to their size and orientation values.
 */
public class PageRenderer {

    public static int DEFAULT_SIZE;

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
            float artworkWidth = androidx.appcompat.widget.y0_2.e(data.getSwappedDimension(selectedDesignFile), firstMoveX, lastMoveX, scaleDown);
            float artworkHeight = androidx.appcompat.widget.y0_2.e(data.getDimension(selectedDesignFile), firstMoveY, lastMoveY, scaleDown);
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
            Bitmap bmpBg = AppUtils.load(strBackFilePath, maxSize);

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
                    Bitmap mask = AppUtils.load(sz, maxSize);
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
                            drawX = androidx.activity.result.d_2.a(drawW, drawH, 2.0f, drawX);
                            drawW = drawH;
                        }
                        else
                            drawY = androidx.activity.result.d_2.a(drawH, drawW, 2.0f, drawY);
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
                    Bitmap mask = AppUtils.load(sz, maxSize);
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
            Bitmap shadow = AppUtils.load(strShadowPath, maxSize);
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
        ArrayList<BookSettings> arrRet = com.google.firebase.f.d();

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
}
