package app.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import androidx.appcompat.widget.y0_2;
import androidx.lifecycle.g0_2;
import app.cydavan.download.AntiAliasPaint;
import java.io.File;
import java.util.ArrayList;
import app.model.BookParser2;
import app.model.BookTemplate;
import app.model.ReaderSettings;
import app.cydavo.PackInfo;
import app.cydavo.PageData;
import app.print.PhotoInfo;
import fenralix.app.R;
import fenralix.app.canvas.CanvasFrameTemplate;
import fenralix.app.mask.MaskPage;

public class PageRenderer {

    // 이미지들은 반드시 1024사이즈에 AutoRotation상태로 메모리에 얹어서 그림을 그려주면 좋다.
    public static Bitmap renderMaskPage(int pageNo, Context context, MaskPage mpage, ArrayList<PhotoInfo> pmlist, String txtLP, String maskfn, String leftOrRight, float adjustX) {
        // txtLP is '^'-separated; fields 0..5 are read below, so fewer than six fields throws
        // ArrayIndexOutOfBounds, caught at the bottom and returned as null. Fields 0 and 1 are the
        // page width and height, 2 and 3 the x and y of the content area, 4 and 5 its width and
        // height.
        String[] spl = txtLP.split("\\^");

        AntiAliasPaint paint = new AntiAliasPaint();
        try {
            //확장영역을 포함한 인쇄물에서 좌우 날개를 포함한 인쇄물의 크기와 x,y위치를 구했다
            float wp = Float.parseFloat(spl[4]);
            float hp = Float.parseFloat(spl[1]);
            float xp=0.0F, yp=0.0F;

            // For "L" the left margin is field 2 and adjustX is the right margin; any other value
            // mirrors this, taking the right margin as page width minus field 2 minus field 4,
            // with adjustX as the left margin. Only the exact string "L" selects the left branch.
            if(leftOrRight.equals("L")){
                xp = Float.parseFloat(spl[2]);
                yp = adjustX;
            }
            else{
                yp = Float.parseFloat(spl[0]) - Float.parseFloat(spl[2]) - Float.parseFloat(spl[4]);
                xp = adjustX;
            }

            // The output covers the content width plus both margins, so one page can carry part of
            // the neighbouring margin.
            float bookwidth = wp + xp + yp;
            float bookheight = hp;

            // Every length is multiplied by 25.4 to get pixels, so one unit in txtLP is 25.4 px.
            // For example, 8.0 × 10.0 gives an 203 × 254 bitmap after truncation to int.
            float devWith = bookwidth * 25.4F;
            float devHei = bookheight * 25.4F;
            Bitmap res = Bitmap.createBitmap((int) (devWith), (int) (devHei), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(res);

            //bg는 배경값의 비트맵이미지 src는 원본값에서의 복사할 영역값 dest는 복사될 캔버스의 영역값
            //오른쪽페이지에는 왼쪽페이지의 날개가 사라지고 왼쪽만 있고 왼쪽페이지에는 오른쪽페이지의 날개가 사라지고 오른쪽만 있다.

            float posWidth = Float.parseFloat(spl[0]) * 25.4F;
            float posHeight = Float.parseFloat(spl[1]) * 25.4F;

            float bgdst = 0.0F;

            // Source crop as fractions of the background's width. For example, with field 0 = 10,
            // field 2 = 1, xp = 1 and wp + xp + yp = 9, the crop starts at 0 and spans 90% of the
            // image width.
            float tposLeft= (Float.parseFloat(spl[2]) - xp) / Float.parseFloat(spl[0]);
            float tposWidth = (wp + xp + yp)/Float.parseFloat(spl[0]);

            //페이지의 x위치에서 왼쪽 날개의 너비만큼뺀값을 페이지의 너비로 나누어서 구한 비율값

            //페이지이미지의 영역을 가져온다. 단 leftOrRight에따라 반만 있을 수도있다.
            Bitmap bg = AppUtils.loadBitmap(StoragePaths.maskDownloadPath + maskfn, 1024);
            if(bg!=null) {
                // The background is stretched across the whole bitmap, so the aspect ratio is kept
                // only if the crop fraction matches the bitmap proportions.
                canvas.drawBitmap(bg, new Rect((int) (bg.getWidth() * tposLeft), 0, (int) (bg.getWidth() * tposLeft + bg.getWidth() * tposWidth), bg.getHeight()), new Rect(0, 0, (int) (devWith + bgdst), (int) (devHei + bgdst)), paint);
                bg.recycle();
            }

            // 배경만 미리 그리고
            Paint paintLine = new Paint();
            paintLine.setColor(Color.parseColor("#b3b3b3"));

            // Page 0 draws a grey sheet over the full page size, drawn after the background so it
            // covers it.
            if(pageNo == 0){
                canvas.drawRect(0.0F, 0.0F, posWidth + 0.0F, posHeight + 0.0F, paintLine);	//회색으로 썸네일
            }

            //포토이미지
            for(int i=0;i<mpage.frames.size();i++){
                MaskPage.BoundsInfo frame = mpage.frames.get(i);

                // Frame coordinates are relative to the mask page size. They are scaled into the
                // content area (fields 4 and 5) and shifted down by the content top (field 3). The
                // x shift by xp is added later, only where the frame is drawn.
                float x = (frame.x/mpage.getWidth()*Float.parseFloat(spl[4]))*25.4F;
                float w = (frame.width/mpage.getWidth()*Float.parseFloat(spl[4]))*25.4F;
                float y = ((frame.y/mpage.getHeight()*Float.parseFloat(spl[5])+Float.parseFloat(spl[3]))*25.4F);
                float h = (frame.height/mpage.getHeight()*Float.parseFloat(spl[5])*25.4F);

                // Frames past the end of pmlist stop the loop, so extra frames are left blank.
                if(i < pmlist.size()){
                    PhotoInfo ep = pmlist.get(i);
                    if(ep!=null){
                        // This changes ep.path on the shared PhotoInfo itself. Rendering the same
                        // list twice appends the suffix again each time.
                        if(ep.checked == true) ep.path += "_.jpg";
                        String tmppath = ep.path;
                        //삭제한후 등록된곳이 비어있는지 다시한번 검토한다.
                        if (new File(tmppath).exists()) {
                            // The crop is recomputed only for page 0. Other pages rely on rotation
                            // and crop values already stored on ep.
                            if(pageNo == 0){
                                ep.updateRotationAndSize();
                                ep.computeCropRect(mpage.frames.get(i).width, mpage.frames.get(i).height);
                            }
                            // 원본파일을 rotation해서 크롭하고 미리만들어진 각도사이즈에 맞게 붙여준다.
                            Bitmap eptmp = AppUtils.loadBitmapRotated(ep.path, 1024, ep.rotation);

                            // The crop is held in oriented-original coordinates. It is rescaled to
                            // the size of the decoded bitmap, which is capped at 1024 px.
                            float scale = (float)eptmp.getWidth() / ep.getOrientedWidth();
                            int lf = (int)(scale*ep.cropLeft);
                            int tp = (int)(scale*ep.cropTop);
                            int wth = (int)(scale*(ep.cropRight-ep.cropLeft));
                            int hgt = (int)(scale*(ep.cropBottom-ep.cropTop));
                            // Clamp the crop to the decoded bitmap so it never reaches outside the
                            // image.
                            if(lf<0) lf = 0;
                            if(tp<0) tp = 0;
                            if(lf+wth>eptmp.getWidth()) wth = eptmp.getWidth() - lf;
                            if(tp+hgt>eptmp.getHeight()) hgt = eptmp.getHeight() - tp;

                            // The margin offset is applied to x only here, just before drawing.
                            x += xp*25.4F;
                            Rect eprect = new Rect(lf, tp, lf + wth, tp + hgt);
                            Rect epsrcrect = new Rect((int)(x), (int)(y), (int)(x + w) , (int)(y + h));
                            canvas.drawBitmap(eptmp, eprect, epsrcrect, paint);

                            eptmp.recycle();
                        }
                    }
                    else{
                        // 사진이 없는 프레임은 회색 상자로 표시한다.
                        if(pageNo == 0){
                            paintLine.setColor(Color.parseColor("#b3b3b3"));
                            int l = (int)(x);
                            int t = (int)(y);
                            int r = (int)(x + w);
                            int b = (int)(y + h);
                            canvas.drawRect(l, t, r, b, paintLine);
                            paintLine.setColor(Color.parseColor("#e6e6e6"));
                            canvas.drawRect(l + 1, t + 1, r - 2, b - 2, paintLine);

                        }
                        else{
                            paintLine.setColor(Color.parseColor("#b5b5b5"));
                            x += xp*25.4F;
                            int l = (int)(x);
                            int t = (int)(y);
                            int r = (int)(x + w);
                            int b = (int)(y + h);
                            canvas.drawRect(l, t, r, b, paintLine);

                            Bitmap emptyimg = AppUtils.loadResourceBitmap(context, R.drawable.gray_blank_image, 512);
                            int bbb = emptyimg.getWidth();
                            int eee = emptyimg.getHeight();
                            canvas.drawBitmap(emptyimg, new Rect(0, 0, bbb, eee), new Rect(l, t, r, b), paint);
                            emptyimg.recycle();
                        }
                    }
                }
                else break;
            }

            //아이콘들
            for(int j=0;j<mpage.iconNodes.size();j++){
                MaskPage.ImageNode icon = mpage.iconNodes.get(j);
                // Only icons whose imageId contains "high" are drawn. All other icons are skipped.
                if(icon.imageId.contains("high")){	///현재 해상도보다 큰 이미지를 선택함

                    float xic = (icon.x*25.4F);
                    float yic = (icon.y*25.4F);
                    float wic = (icon.width*25.4F);
                    float hic = (icon.height*25.4F);

                    // 해당 아이콘을 꺼내와서 그려준다.
                    Bitmap iconimg = AppUtils.loadBitmap(StoragePaths.aluminumIconPath + icon.fileName, 1024);
                    if(iconimg!=null){
                        int w1 = iconimg.getWidth();
                        int h1 = iconimg.getHeight();
                        canvas.drawBitmap(iconimg, new Rect(0, 0, w1, h1), new Rect((int)(xic), (int)(yic), (int)(xic + wic), (int)(yic + hic)), paint);

                        iconimg.recycle();
                    }
                }
            }

            return res;
        }
        catch(OutOfMemoryError ome) {
            ome.printStackTrace();
            return null;
        }
        catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    // 페이지데이터 미리 로딩
    public static ArrayList<BookParser2> loadPackResources(PackInfo cInfo, ReaderSettings set, ArrayList<BookParser2> rtnlist, Context context) {
        AppUtils.getServerUrl(context);
        // 다운로드 서버주소
        String strPackUrl;
        // Volume 0 uses the cydavo folder and any other volume uses cydavo_ic. The local XML
        // folder follows the same choice.
        if (set.volume == 0)
            strPackUrl = "https://app100.example//download/cydavo/";
        else strPackUrl = "https://app100.example//download/cydavo_ic/";

        ArrayList<BookParser2> ret = new ArrayList<>();

        String strUrl = "";
        String dstpath = "";
        String strPath = "";
        // 표지
        if (!cInfo.cover.tag.equals("")) {
            if (set.volume == 0) {
                strUrl = android.support.v4.media.a_2.c(strPackUrl).append(set.fontName).append("/xml/").append(cInfo.cover.tag).toString();
                dstpath = StoragePaths.cydavoXmlPath + cInfo.cover.tag;
            } else {
                strUrl = android.support.v4.media.a_2.c(strPackUrl).append(set.fontName).append("/xml/").append(cInfo.cover.tag).toString();
                dstpath = StoragePaths.cydavoIconXmlPath + cInfo.cover.tag;
            }

            strPath = dstpath;

            if (strPath != null) {
                // Already-present XML is not downloaded again, but backgrounds and icons are
                // re-downloaded on every call.
                boolean bRes = g0_2.g(strPath);
                if (!bRes)
                    AppUtils.downloadFile(strUrl, dstpath);
            }

            BookParser2 parsingHandler = new BookParser2(strPath);
            // 여기서 선언된 배경이미지와 아이콘 이미지를 다운로드 받는다.
            // 이미지첨부
            for(BookParser2.ParsedBackground bgInfo : parsingHandler.backgrounds) {
                String strBgPath = bgInfo.getPath();
                if(!AppUtils.isNullOrEmpty(strBgPath)) {
                    String strBgUrl = String.format("%s%s%s%s", strPackUrl, set.fontName, "/background/", bgInfo.fileName);
                    AppUtils.downloadFile(strBgUrl, strBgPath);
                }
            }
            // 아이콘첨부
            for(BookParser2.ParsedIcon iconInfo : parsingHandler.icons) {
                String strIconPath = iconInfo.getPath();
                if(!AppUtils.isNullOrEmpty(strIconPath)) {
                    // Icon URLs leave out set.fontName, unlike the XML and background URLs.
                    String strIconUrl = String.format("%s%s%s", strPackUrl, "/icon/", iconInfo.fileName);
                    AppUtils.downloadFile(strIconUrl, strIconPath);
                }
            }

            rtnlist.add(parsingHandler);
        }

        // 썸네일 페이지
        if (!cInfo.thumbnail.tag.equals("")) {
            if (set.volume == 0) {
                strUrl = android.support.v4.media.a_2.c(strPackUrl).append(set.fontName).append("/xml/").append(cInfo.thumbnail.tag).toString();
                dstpath = StoragePaths.cydavoXmlPath + cInfo.thumbnail.tag;
            } else {
                strUrl = android.support.v4.media.a_2.c(strPackUrl).append(set.fontName).append("/xml/").append(cInfo.thumbnail.tag).toString();
                dstpath = StoragePaths.cydavoIconXmlPath + cInfo.thumbnail.tag;
            }
            strPath = dstpath;
            if (strPath != null) {
                boolean bRes = g0_2.g(strPath);
                if (!bRes)
                    AppUtils.downloadFile(strUrl, dstpath);
            }

            BookParser2 parsingHandler = new BookParser2(strPath);
            // 여기서 선언된 배경이미지와 아이콘 이미지를 다운로드 받는다.
            // 이미지첨부
            for(BookParser2.ParsedBackground bgInfo : parsingHandler.backgrounds) {
                String strBgPath = bgInfo.getPath();
                if(!AppUtils.isNullOrEmpty(strBgPath)) {
                    String strBgUrl = String.format("%s%s%s%s", strPackUrl, set.fontName, "/background/", bgInfo.fileName);
                    AppUtils.downloadFile(strBgUrl, strBgPath);
                }
            }
            // 아이콘첨부
            for(BookParser2.ParsedIcon iconInfo : parsingHandler.icons) {
                String strIconPath = iconInfo.getPath();
                if(!AppUtils.isNullOrEmpty(strIconPath)) {
                    String strIconUrl = String.format("%s%s%s", strPackUrl, "/icon/", iconInfo.fileName);
                    AppUtils.downloadFile(strIconUrl, strIconPath);
                }
            }

            rtnlist.add(parsingHandler);
        }

        // 본문 페이지
        int tempi = 1;
        int cnt = 0;
        while (tempi != 0) {
            for (PageData dInfo : cInfo.items) {
                if (set.volume == 0) {
                    dstpath = StoragePaths.cydavoXmlPath + dInfo.tag;
                } else {
                    dstpath = StoragePaths.cydavoIconXmlPath + dInfo.tag;
                }
                strPath = dstpath;
                if (strPath != null) {
                    boolean bRes = g0_2.g(strPath);
                    if (!bRes) {
                        strUrl = android.support.v4.media.a_2.c(strPackUrl).append(set.fontName).append("/xml/").append(dInfo.tag).toString();
                        AppUtils.downloadFile(strUrl, dstpath);
                    }
                }
                BookParser2 parsingHandler = new BookParser2(strPath);

                // 여기서 선언된 배경이미지와 아이콘 이미지를 다운로드 받는다.
                // 이미지첨부
                for(BookParser2.ParsedBackground bgInfo : parsingHandler.backgrounds) {
                    String strBgPath = bgInfo.getPath();
                    if(!AppUtils.isNullOrEmpty(strBgPath)) {
                        String strBgUrl = String.format("%s%s%s%s", strPackUrl, set.fontName, "/background/", bgInfo.fileName);
                        AppUtils.downloadFile(strBgUrl, strBgPath);
                    }
                }
                // 아이콘첨부
                for(BookParser2.ParsedIcon iconInfo : parsingHandler.icons) {
                    String strIconPath = iconInfo.getPath();
                    if(!AppUtils.isNullOrEmpty(strIconPath)) {
                        String strIconUrl = String.format("%s%s%s", strPackUrl, "/icon/", iconInfo.fileName);
                        AppUtils.downloadFile(strIconUrl, strIconPath);
                    }
                }

                ret.add(parsingHandler);

                cnt++;
                // For example, zoomLevel 3 stops after 6 body pages.
                if (cnt >= set.zoomLevel * 2) {
                    tempi = 0;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Preview mode draws at a quarter of the template size and decodes images at up to 512 px.
     * Final mode draws at full size with up to 1024 px. strFtH is lowercased to form the fabric
     * file name.
     */
    public static Bitmap renderCanvasPreview(CanvasFrameTemplate template, ArrayList plist, String strFtH, boolean showPreview) {
        String strFt = strFtH.toLowerCase();

        float mglx = 0.0F;
        float mgly = 0.0F;
        int maxWidth = 1024;
        float scaleRatio = 1.0F;
        if(showPreview) {
            scaleRatio = 0.25F;
            maxWidth = 512;
        }

        AntiAliasPaint paint = new AntiAliasPaint();

        Bitmap res = null;
        int bitmapWidth;
        int bitmapHeight;
        float fbmpWidth;
        float fbmpHeight;
        try {
            // 미리보기용일때와 최종파일용일때의 크기가 다르다.
            fbmpWidth = y0_2.e(template.getPageWidth(), 0.0F, 0.0F, scaleRatio);
            fbmpHeight = y0_2.e(template.getPageHeight(), 0.0F, 0.0F, scaleRatio);
            bitmapWidth = (int)fbmpWidth;
            bitmapHeight = (int)fbmpHeight;
            res = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(res);

            float posLeft = mglx * scaleRatio;
            float posTop = mgly * scaleRatio;
            float posWidth = template.getPageWidth() * scaleRatio;
            float posHeight = template.getPageHeight() * scaleRatio;

            // 1. 면지이미지부터 그린다.
            Bitmap bg = AppUtils.loadBitmap(StoragePaths.canvasBackgroundPath + template.getBackgroundFilename(), maxWidth);
            if(bg!=null) {
                canvas.drawBitmap(bg, new Rect(0, 0, bg.getWidth(), bg.getHeight()), new Rect((int)(posLeft), (int)(posTop), (int)(posLeft + posWidth), (int)(posTop + posHeight)), paint);
                bg.recycle();
            }

            // 배경만 미리 그리고
            Paint paintLine = new Paint();
            paintLine.setColor(Color.parseColor("#b3b3b3"));
            // In preview the grey sheet covers the background drawn just before it.
            if(showPreview)
                canvas.drawRect(0.0F, 0.0F, fbmpWidth, fbmpHeight, paintLine);	//회색으로 썸네일

            // 2. 포토이미지 그리기
            for(int i=0;i<template.imageFrames.size();i++){
                float x = (template.imageFrames.get(i).x + mglx)*scaleRatio;
                float y = (template.imageFrames.get(i).y + mgly)*scaleRatio;
                float w = template.imageFrames.get(i).width*scaleRatio;
                float h = template.imageFrames.get(i).height*scaleRatio;

                if(i < plist.size()){
                    PhotoInfo ep = (PhotoInfo)plist.get(i);
                    //삭제한후 등록된곳이 비어있는지 다시한번 검토한다.
                    if(ep==null){
                        // 사진이 없는 프레임은 회색 상자로 표시한다.
                        paintLine.setColor(Color.parseColor("#b3b3b3"));
                        int l = (int)(x);
                        int t = (int)(y);
                        int r = (int)(x + w);
                        int b = (int)(y + h);
                        canvas.drawRect(l, t, r, b, paintLine);
                        paintLine.setColor(Color.parseColor("#e6e6e6"));
                        canvas.drawRect(l + 1, t + 1, r - 2, b - 2, paintLine);
                    }
                    else{
                        // This changes the shared path in the same way as in renderMaskPage.
                        if(ep.checked == true) ep.path += "_.jpg";
                        if (new File(ep.path).exists() == true) {
                            // The crop is recomputed only in preview mode. Final output uses the
                            // stored crop.
                            if(showPreview) {
                                ep.updateRotationAndSize();
                                ep.computeCropRect(template.imageFrames.get(i).width, template.imageFrames.get(i).height);
                            }
                            // 원본파일을 rotation해서 크롭하고 미리만들어진 각도사이즈에 맞게 붙여준다.
                            Bitmap eptmp = AppUtils.loadBitmapRotated(ep.path, maxWidth, ep.rotation);
                            float scale = (float)eptmp.getWidth() / ep.getOrientedWidth();
                            int lf = (int)(scale*ep.cropLeft);
                            int tp = (int)(scale*ep.cropTop);
                            int wth = (int)(scale*(ep.cropRight-ep.cropLeft));
                            int hgt = (int)(scale*(ep.cropBottom-ep.cropTop));
                            if(lf<0) lf = 0;
                            if(tp<0) tp = 0;
                            if(lf+wth>eptmp.getWidth()) wth = eptmp.getWidth() - lf;
                            if(tp+hgt>eptmp.getHeight()) hgt = eptmp.getHeight() - tp;

                            Rect eprect = new Rect(lf, tp, lf + wth, tp + hgt);
                            Rect epsrcrect = new Rect((int)x, (int)y, (int)(x + w) , (int)(y + h));
                            canvas.drawBitmap(eptmp, eprect, epsrcrect, paint);

                            eptmp.recycle();
                        }
                    }
                }
                else break;
            }

            //아이콘들
            for(int j=0;j<template.iconImages.size();j++){
                CanvasFrameTemplate.IconImage tmpImage = template.iconImages.get(j);
                float x = (tmpImage.x + 0)*scaleRatio;
                float y = (tmpImage.y + 0)*scaleRatio;
                float w = tmpImage.width*scaleRatio;
                float h = tmpImage.height*scaleRatio;

                Bitmap iconimg = AppUtils.loadBitmap(StoragePaths.canvasIconPath + tmpImage.filename, maxWidth);
                if(iconimg!=null){
                    canvas.drawBitmap(iconimg, new Rect(0, 0, iconimg.getWidth(), iconimg.getHeight()), new Rect((int)x, (int)y, (int)(x + w), (int)(y + h)), paint);
                    iconimg.recycle();
                }
            }

            // 모조 이미지를 전체 위에 덮어 그린다.
            Bitmap fabric =AppUtils.loadBitmap(StoragePaths.canvasDownloadPath + strFt, maxWidth);
            if(fabric!=null) {
                canvas.drawBitmap(fabric, new Rect(0, 0, fabric.getWidth(), fabric.getHeight()), new Rect(0, 0, bitmapWidth, bitmapHeight), paint);
                fabric.recycle();
            }
            return res;
        }
        catch(OutOfMemoryError ome) {
            ome.printStackTrace();
            return null;
        }
        catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Renders at the template's own pixel size with layers in order: backgrounds, photos, icons.
     * There is no existence check or null check per photo, so a bad entry throws and the method
     * returns null.
     */
    public static Bitmap renderTemplate(final BookTemplate bookTemplate, ArrayList photoList) {
        AntiAliasPaint paint = new AntiAliasPaint();
        Bitmap res = null;
        try {
            res = Bitmap.createBitmap((int)(bookTemplate.width*1.0f), (int)(bookTemplate.height*1.0f), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(res);

            // 배경레이어 그리기
            for(int i=0;i<bookTemplate.backgrounds.size();i++){
                BookTemplate.BackgroundImage bgImgNode = bookTemplate.backgrounds.get(i);
                float x = bgImgNode.x*1.0f;
                float y = bgImgNode.y*1.0f;
                float w = bgImgNode.width*1.0f;
                float h = bgImgNode.height*1.0f;

                String bgImgPath = bgImgNode.getPath();
                Bitmap bg = AppUtils.loadBitmap(bgImgPath, 1024);
                if(bg!=null) {
                    canvas.drawBitmap(bg, new Rect(0, 0, bg.getWidth(), bg.getHeight()), new Rect((int)(x), (int)(y), (int)(x + w), (int)(y + h)), paint);
                    bg.recycle();
                }
            }

            // 이미지레이어 그리기
            for(int i=0;i<bookTemplate.imageFrames.size();i++) {
                BookTemplate.ImageFrame frameInfo = bookTemplate.imageFrames.get(i);
                float x = frameInfo.posX * 1.0f;
                float y = frameInfo.posY * 1.0f;
                float w = frameInfo.width * 1.0f;
                float h = frameInfo.height * 1.0f;

                // Photos beyond the frame count are ignored, and frames beyond the list are left
                // empty.
                if(i < photoList.size()) {
                    PhotoInfo ep = (PhotoInfo)photoList.get(i);
                    // 원본파일을 rotation해서 크롭하고 미리만들어진 각도사이즈에 맞게 붙여준다.
                    Bitmap eptmp = AppUtils.loadBitmapRotated(ep.path, 1024, ep.rotation);
                    float scale = (float)eptmp.getWidth() / ep.getOrientedWidth();
                    int lf = (int)(scale*ep.cropLeft);
                    int tp = (int)(scale*ep.cropTop);
                    int wth = (int)(scale*(ep.cropRight-ep.cropLeft));
                    int hgt = (int)(scale*(ep.cropBottom-ep.cropTop));
                    if(lf<0) lf = 0;
                    if(tp<0) tp = 0;
                    if(lf+wth>eptmp.getWidth()) wth = eptmp.getWidth() - lf;
                    if(tp+hgt>eptmp.getHeight()) hgt = eptmp.getHeight() - tp;

                    Rect eprect = new Rect(lf, tp, lf + wth, tp + hgt);
                    Rect epsrcrect = new Rect((int)x, (int)y, (int)(x + w) , (int)(y + h));
                    canvas.drawBitmap(eptmp, eprect, epsrcrect, paint);

                    eptmp.recycle();
                }
            }

            // 아이콘 레이어 그리기
            for(int i=0;i<bookTemplate.icons.size();i++) {
                BookTemplate.IconImage iconInfo = bookTemplate.icons.get(i);
                float x = iconInfo.x * 1.0f;
                float y = iconInfo.y * 1.0f;
                float w = iconInfo.width * 1.0f;
                float h = iconInfo.height * 1.0f;

                String iconPath = iconInfo.getPath();
                Bitmap iconimg = AppUtils.loadBitmap(iconPath, 512);
                if (iconimg != null) {
                    canvas.drawBitmap(iconimg, new Rect(0, 0, iconimg.getWidth(), iconimg.getHeight()), new Rect((int) x, (int) y, (int) (x + w), (int) (y + h)), paint);
                    iconimg.recycle();
                }
            }

            return res;
        } catch(OutOfMemoryError ome) {
            ome.printStackTrace();
        } catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }
}
