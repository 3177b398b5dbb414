package app.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.fragment.app.b0_2;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.velrovia.support.VelroViaDraft;
import app.download2.DiagonalOrder;
import app.calendar.ui.CalendarProject;
import canvas.CanvasFrameOrder;
import app.cart.CartStore;
import app.cart.CydaVoThemeDbAdapter;
import goods.GoodsInfo;
import help.PhotoBookData;
import app.model.AppSettings;
import model.Book;
import app.model.BookLayout;
import app.model.BookParser;
import app.model.BookProduct;
import app.model.BookState;
import app.model.ContentGroup;
import app.model.DocumentState;
import app.model.OrderItem;
import app.model.OrderItem2;
import app.model.PhotoBook;
import app.model.TumblerBook;
import app.cydavan.download.AntiAliasPaint;
import app.print.PhotoInfo;
import app.photoframe.PhotoFrameOrder;
import app.quasaria.CartItem;
import app.product.ProductConfigLoader;
import fenralix.app.galrilio.BookData;
import fenralix.app.quanezo.QuaneZoData;
import fenralix.app.instagrambook.InstagramBook;
import fenralix.app.dravelin.BookDocument;
import fenralix.app.mask.MaskData;
import fenralix.app.sticker.StickerProject;
import template.TemplateBook;
import transparent.TransparentInfo;

public class PageRenderer {

    /**
     * 페이지 렌더링 (2.5배 스케일)
     */
    public static Bitmap renderStickerPage(int displayMode, BookParser metadata,
            ArrayList photoList) {
        AntiAliasPaint p = new AntiAliasPaint();
        Paint whitePaint = new AntiAliasPaint();

        try {
            // All layout values are in page units and are multiplied by 2.5 for output. A 288x240
            // page becomes a 720x600 bitmap.
            int bmpW = (int) (metadata.pageWidth * 2.5f);
            int bmpH = (int) (metadata.pageHeight * 2.5f);
            Bitmap canvasBmp = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(canvasBmp);

            // 모드 0: 흰색 배경
            if (displayMode == 0) {
                whitePaint.setStyle(Paint.Style.FILL);
                whitePaint.setColor(Color.WHITE);
                canvas.drawRect(new RectF(0, 0, (int) (metadata.pageWidth * 2.5f), (int) (metadata.pageHeight * 2.5f)), whitePaint);
            }

            // 배경 이미지 (2.5배)
            for (int i = 0; i < metadata.backgrounds.size(); i++) {
                BookParser.BackgroundEntry bg = metadata.backgrounds.get(i);

                float drawX = bg.posX * 2.5f;
                float drawY = bg.posY * 2.5f;
                float drawW = bg.width * 2.5f;
                float drawH = bg.height * 2.5f;

                String bgPath = bg.resolvePath(displayMode);
                Bitmap bgBmp = AppUtils.loadBitmap(bgPath, 1024);
                if (bgBmp != null) {
                    Rect src = new Rect(0, 0, bgBmp.getWidth(), bgBmp.getHeight());
                    Rect dst = new Rect((int) drawX, (int) drawY,
                                       (int) (drawX + drawW), (int) (drawY + drawH));
                    canvas.drawBitmap(bgBmp, src, dst, p);
                    // Each source bitmap is recycled right after it is drawn, so only one decoded
                    // image is held at a time besides the canvas.
                    bgBmp.recycle();
                }
            }

            // 프레임 렌더링 (1회 반복, 2.5배)
            for (int pass = 0; pass < 1; pass++) {
                for (int i = 0; i < metadata.frames.size(); i++) {
                    BookParser.FrameEntry frame = metadata.frames.get(i);

                    float drawX2 = frame.x * 2.5f;
                    float drawY2 = frame.y * 2.5f;
                    float drawW2 = frame.width * 2.5f;
                    float drawH2 = frame.height * 2.5f;

                    // 모드 0: 첫 번째 사진을 모든 프레임에, 그 외 모드: N번째 프레임 → N번째 사진
                    int photoIdx = (displayMode == 0) ? 0 : i;
                    // Breaking out of the loop, rather than continuing, stops frame drawing at the
                    // first frame without a photo. Icons are still drawn after it.
                    if (displayMode != 0 && photoIdx >= photoList.size()) {
                        break;
                    }

                    PhotoInfo photo = (PhotoInfo) photoList.get(photoIdx);
                    // A null entry leaves its frame showing the background only. The remaining
                    // frames are still processed.
                    if (photo != null) {
                        Bitmap origBmp = AppUtils.loadBitmapRotated(photo.path, 1024, photo.rotation);

                        // The crop rectangle is stored in oriented full-size photo units. This
                        // ratio converts it to the pixels of the downsampled bitmap, which is at
                        // most 1024 on a side. Example: an oriented width of 4096 with a 1024-wide
                        // load gives 0.25.
                        float scale = (float) origBmp.getWidth() / photo.getOrientedWidth();

                        int cropX = (int) (photo.cropLeft * scale);
                        int cropY = (int) (photo.cropTop * scale);
                        int cropW = (int) ((photo.cropRight - photo.cropLeft) * scale);
                        int cropH = (int) ((photo.cropBottom - photo.cropTop) * scale);

                        // The clamps keep the source rect inside the bitmap, so float rounding or
                        // an over-wide crop cannot read past the edge. The width and height are
                        // trimmed against the already clamped origin.
                        if (cropX < 0) cropX = 0;
                        if (cropY < 0) cropY = 0;
                        if (cropX + cropW > origBmp.getWidth()) cropW = origBmp.getWidth() - cropX;
                        if (cropY + cropH > origBmp.getHeight()) cropH = origBmp.getHeight() - cropY;

                        Rect srcRect = new Rect(cropX, cropY, cropX + cropW, cropY + cropH);
                        Rect dstRect = new Rect((int) drawX2, (int) drawY2,
                                               (int) (drawX2 + drawW2), (int) (drawY2 + drawH2));
                        // The crop is stretched into the frame without preserving its aspect
                        // ratio. The stored crop is expected to already match the frame's
                        // proportions.
                        canvas.drawBitmap(origBmp, srcRect, dstRect, p);
                        origBmp.recycle();
                    }
                }
            }

            // 아이콘 렌더링 (2.5배)
            for (int i = 0; i < metadata.icons.size(); i++) {
                BookParser.IconEntry icon = metadata.icons.get(i);

                float drawX3 = icon.posX * 2.5f;
                float drawY3 = icon.posY * 2.5f;
                float drawW3 = icon.width * 2.5f;
                float drawH3 = icon.height * 2.5f;

                String iconPath = icon.resolvePath(displayMode);
                Bitmap iconBmp = AppUtils.loadBitmap(iconPath, 512);
                if (iconBmp != null) {
                    Rect src = new Rect(0, 0, iconBmp.getWidth(), iconBmp.getHeight());
                    Rect dst = new Rect((int) drawX3, (int) drawY3,
                                       (int) (drawX3 + drawW3), (int) (drawY3 + drawH3));
                    canvas.drawBitmap(iconBmp, src, dst, p);
                    iconBmp.recycle();
                }
            }

            return canvasBmp;

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * This builds the share log record for one cart item. Its content text depends on productType,
     * and the item is marked as logged in the store before the record is returned.
     */
    public static OrderItem2 buildShareRecord(OrderItem coupon, String sessionId,
            Context ctx, CartStore dao, String shareAction) {
        OrderItem2 record = new OrderItem2();
        record.setOrderNo(sessionId);
        // A blank name becomes an empty string, so the basket number is never null.
        record.setBasketNo(isNonBlank(coupon.nameText) ? coupon.nameText : "");
        record.setServerNo(0);
        record.setCouponUid(coupon.extraFlagN0);

        // The timestamp uses the device's default time zone and locale at the moment the record is
        // built.
        SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dateStr = dateFmt.format(new Date());

        record.setDate(dateStr);
        record.setOrderCount(coupon.sortOrder);
        record.setCouponPrice(0);
        record.setAction(shareAction);
        record.setCouponType(0);

        BookProduct product = new BookProduct();
        product.setBookNo(coupon.productRowId);
        product.setName("");
        product.setPageCount(coupon.priority);
        product.setPageType(coupon.libraryId);
        String sizeShare = coupon.getSizeText(dao, ctx);
        product.setSize(sizeShare);
        product.setPhotoCount(coupon.height);
        product.setAlbumId("" + coupon.productRowId);

        String productContent = "";
        // Each product type reads its own detail record and takes one text field from it as
        // content. Types not listed, and the placeholder types, get an empty string.
        switch (coupon.productType) {
            case 2:
                // Type 2 loads filter information for its side effects on the item. Its content
                // stays empty.
                coupon.loadFilterInfo();
                productContent = "";
                break;
            case 3:
                productContent = "";
                break;
            case 4:
            {
                CartStore sdb = b0_2.e(ctx);
                // The library lookup is cached on the item, so repeated calls skip the database
                // read.
                if (coupon.cachedLibrary == null) {
                    coupon.cachedLibrary = sdb.loadPhotoBook(coupon.productRowId);
                }
                AppSettings lib = coupon.cachedLibrary;
                // In every branch the store's database is closed as soon as the detail object is
                // loaded. Only fields of that object are read afterwards.
                sdb.db.close();
                productContent = lib.owner;
            }
            break;
            case 5:
            {
                CartStore sdb = b0_2.e(ctx);
                BookState pinfo = sdb.loadPrintProduct(coupon.id);
                sdb.db.close();
                // A selected page of 4 with both a meta name and a type appends the meta name. In
                // all other cases the content is the layout name with a trailing comma.
                if (pinfo.selectedPage == 4) {
                    if (pinfo.meta.name.equals("") || pinfo.meta.type.equals("")) {
                        productContent = pinfo.layout.name + ",";
                    } else {
                        productContent = pinfo.layout.name + "," + pinfo.meta.name;
                    }
                } else {
                    productContent = pinfo.layout.name + ",";
                }
            }
            break;
            case 6:
            {
                CartStore sdb = b0_2.e(ctx);
                DocumentState pmfi = sdb.loadMetalframeInfo(coupon.id);
                sdb.db.close();
                productContent = pmfi.options.name + ",";
            }
            break;
            case 7:
            case 17:
            {
                CartStore sdb = b0_2.e(ctx);
                ContentGroup ppi = sdb.loadCydaVo(coupon.id);
                sdb.db.close();
                // The theme lookup opens and closes its own helper. Its result is not used in the
                // content, which stays empty.
                CydaVoThemeDbAdapter themeAdapter = new CydaVoThemeDbAdapter(ctx);
                themeAdapter.open();
                themeAdapter.findTheme(ppi.order);
                themeAdapter.helper.close();

                productContent = "";
            }
            break;
            case 9:
            {
                CartStore sdb = b0_2.e(ctx);
                CalendarProject cal_info = coupon.getCardInfo(sdb);
                sdb.db.close();
                productContent = cal_info.category;
            }
            break;
            case 10:
            {
                CartStore sdb = b0_2.e(ctx);
                TemplateBook ti = coupon.getTemplateInfo(sdb);
                sdb.db.close();
                productContent = ti.coverTitle;
            }
            break;
            case 18:
            {
                CartStore sdb = b0_2.e(ctx);
                GoodsInfo gi = coupon.getGoodsInfo(sdb);
                sdb.db.close();
                productContent = gi.title;
            }
            break;
            case 11:
            {
                CartStore sdb = b0_2.e(ctx);
                BookDocument ki = coupon.getKidsInfo(sdb);
                sdb.db.close();
                productContent = ki.title;
            }
            break;
            case 14:
            {
                CartStore sdb = b0_2.e(ctx);
                BookLayout xinfo = sdb.loadXBannerProduct(coupon.id);
                sdb.db.close();
                productContent = xinfo.stats.fontStyle;
            }
            break;
            case 8:
            {
                CartStore sdb = b0_2.e(ctx);
                InstagramBook ii = coupon.getInstaBookInfo(sdb);
                sdb.db.close();
                productContent = ii.periodLine;
            }
            break;
            case 13:
            {
                // Type 13 builds and opens its store directly instead of getting one from the
                // shared factory call used by the other branches.
                CartStore sdb = new CartStore(ctx);
                sdb.open();
                TransparentInfo tinfo = coupon.getTransparentInfo(sdb);
                sdb.db.close();
                productContent = tinfo.content;
            }
            break;
            case 27:
                // Types 25, 26 and 27 use fixed code strings with a trailing comma and read no
                // store.
                productContent = "nstic01,";
                break;
            case 15:
            {
                CartStore sdb = b0_2.e(ctx);
                PhotoBook p = sdb.loadPhotoBtn(coupon.id, ctx);
                sdb.db.close();
                productContent = p.settings.fontStyle;
            }
            break;
            case 16:
            {
                CartStore sdb = b0_2.e(ctx);
                Book p = sdb.loadElderenInfo(coupon.id, ctx);
                sdb.db.close();
                productContent = p.cacheStore.fontStyle;
            }
            break;
            case 19:
            {
                CartStore sdb = b0_2.e(ctx);
                QuaneZoData fcinfo = sdb.loadQuanezoCart(coupon.id, ctx);
                sdb.db.close();
                productContent = fcinfo.book.fontStyle;
            }
            break;
            case 20:
            {
                CartStore sdb = b0_2.e(ctx);
                CanvasFrameOrder cfi = coupon.getPaperInfo(sdb);
                sdb.db.close();
                productContent = cfi.frameName;
            }
            break;
            case 21:
            {
                CartStore sdb = b0_2.e(ctx);
                StickerProject pinfo = coupon.getStickerInfo(sdb);
                sdb.db.close();
                productContent = pinfo.photoNames.toString();
            }
            break;
            case 22:
            {
                CartStore sdb = b0_2.e(ctx);
                TumblerBook come = sdb.loadTumblerProduct(coupon.id, ctx);
                sdb.db.close();
                productContent = come.settings.fontStyle;
            }
            break;
            case 23: {
                CartStore sdb = b0_2.e(ctx);
                VelroViaDraft bpi = coupon.getCanvasInfo(sdb);
                sdb.db.close();
                productContent = bpi.memo;
            }
            break;
            case 0:
            case 1:
            case 36:
            case 35: {
                productContent = "";
                break;
            }
            case 12:
            {
                CartStore sdb = b0_2.e(ctx);
                PhotoBookData pinfo = coupon.getProductInfo(sdb);
                sdb.db.close();
                productContent = pinfo.coverText;
            }
            break;
            case 24:
            {
                CartStore sdb = b0_2.e(ctx);
                CartItem pinfo = coupon.getPrintInfo(sdb);
                sdb.db.close();
                productContent = pinfo.bookTitle;
            }
            break;
            case 25:
            {
                productContent = "trans01,";
            }
            break;
            case 26:
                productContent = "pcard01,";
                break;
            case 28:
            {
                CartStore sdb = b0_2.e(ctx);
                DiagonalOrder bordDia = coupon.getBorderInfo(sdb);
                sdb.db.close();
                productContent = bordDia.itemTitle;
            }
            break;
            case 29:
            {
                CartStore sdb = b0_2.e(ctx);
                MaskData maskDia = sdb.loadMaskInfo(coupon.id);
                sdb.db.close();
                productContent = maskDia.layoutName;
            }
            break;
            case 30:
            {
                CartStore sdb = b0_2.e(ctx);
                PhotoFrameOrder fifo = coupon.getFrameInfo(sdb);
                sdb.db.close();
                productContent = fifo.selectedContent;
            }
            break;
            case 32:
            {
                // Type 32 takes the font style of the first configured product. This branch needs
                // the product list to be non-empty.
                BookData code = (BookData) ProductConfigLoader.loadProducts(ctx, false).get(0);
                productContent = code.fontStyle;
            }
            break;
            default:
                productContent = "";
                break;
        }

        product.setContent(productContent);
        product.setPrice(coupon.width);
        product.setSalePrice(0);

        product.setType(coupon.getTypeCode(ctx));
        product.setCover(coupon.getCodeSuffix(dao));
        product.setOther("");
        product.setCopy(0);

        // Updating the logged state has a side effect on the store, which happens every time a
        // record is built, even if the caller never sends it.
        dao.updateLoggedState(coupon);
        record.setProduct(product);
        return record;
    }

    /**
     * 액자 영역 크롭 렌더링 (2.5배 스케일)
     * displayMode 0, 1, 2 마다 크롭 영역이 다르며, 그 외 값은 크롭 없이 반환한다.
     * drawOverlay 가 true 이면 overlayPath 이미지를 결과 전체에 덧그린다.
     */
    public static Bitmap renderFramedPage(BookParser metadata,
            ArrayList photoList, boolean drawOverlay, String overlayPath, int displayMode) {
        AntiAliasPaint p = new AntiAliasPaint();

        try {
            float scale2x = 2.5f;
            float pageW = metadata.pageWidth * scale2x;
            float pageH = metadata.pageHeight * scale2x;

            Bitmap canvasBmp = Bitmap.createBitmap((int) pageW, (int) pageH, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(canvasBmp);

            // 배경 이미지 (2.5배)
            for (int i = 0; i < metadata.backgrounds.size(); i++) {
                BookParser.BackgroundEntry bg = metadata.backgrounds.get(i);
                float drawX = bg.posX * scale2x;
                float drawY = bg.posY * scale2x;
                float drawW = bg.width * scale2x;
                float drawH = bg.height * scale2x;

                // Backgrounds and icons always resolve with path variant 4 here, independent of
                // displayMode. displayMode only picks the crop window.
                String bgPath = bg.resolvePath(4);
                Bitmap bgBmp = AppUtils.loadBitmap(bgPath, 1024);
                if (bgBmp != null) {
                    Rect src = new Rect(0, 0, bgBmp.getWidth(), bgBmp.getHeight());
                    Rect dst = new Rect((int) drawX, (int) drawY, (int) (drawX + drawW), (int) (drawY + drawH));
                    canvas.drawBitmap(bgBmp, src, dst, p);
                    bgBmp.recycle();
                }
            }

            // 프레임 (사진) - 2.5배
            for (int i = 0; i < metadata.frames.size(); i++) {
                BookParser.FrameEntry frame = metadata.frames.get(i);

                float frameX = frame.x * scale2x;
                float frameY = frame.y * scale2x;
                float frameW = frame.width * scale2x;
                float frameH = frame.height * scale2x;

                if (i >= photoList.size())
                    break;

                PhotoInfo photo = (PhotoInfo) photoList.get(i);
                Bitmap origBmp = AppUtils.loadBitmapRotated(photo.path, 1024, photo.rotation);

                float origScale = (float) origBmp.getWidth() / photo.getOrientedWidth();

                int cropX = (int) (photo.cropLeft * origScale);
                int cropY = (int) (photo.cropTop * origScale);
                int cropW = (int) ((photo.cropRight - photo.cropLeft) * origScale);
                int cropH = (int) ((photo.cropBottom - photo.cropTop) * origScale);

                if (cropX < 0)
                    cropX = 0;
                if (cropY < 0)
                    cropY = 0;
                if (cropX + cropW > origBmp.getWidth())
                    cropW = origBmp.getWidth() - cropX;
                if (cropY + cropH > origBmp.getHeight())
                    cropH = origBmp.getHeight() - cropY;

                Rect srcRect = new Rect(cropX, cropY, cropX + cropW, cropY + cropH);
                Rect dstRect = new Rect((int) frameX, (int) frameY, (int) (frameX + frameW), (int) (frameY + frameH));

                canvas.drawBitmap(origBmp, srcRect, dstRect, p);
                origBmp.recycle();
            }

            // 아이콘 - 2.5배
            for (int i = 0; i < metadata.icons.size(); i++) {
                BookParser.IconEntry icon = metadata.icons.get(i);

                float iconX = icon.posX * scale2x;
                float iconY = icon.posY * scale2x;
                float iconW = icon.width * scale2x;
                float iconH = icon.height * scale2x;

                String iconPath = icon.resolvePath(4);
                Bitmap iconBmp = AppUtils.loadBitmap(iconPath, 512);
                if (iconBmp != null) {
                    Rect src = new Rect(0, 0, iconBmp.getWidth(), iconBmp.getHeight());
                    Rect dst = new Rect((int) iconX, (int) iconY, (int) (iconX + iconW), (int) (iconY + iconH));
                    canvas.drawBitmap(iconBmp, src, dst, p);
                    iconBmp.recycle();
                }
            }

            // ===== 액자 크롭 영역 (360x300 기준 좌표) =====
            float cropMinX, cropMinY, cropMaxX, cropMaxY;
            // Each mode has its own frame window, given in 360x300 reference coordinates. These
            // values must stay consistent with the overlay images drawn later.
            switch (displayMode) {
                case 0:
                    cropMinX = 36f; cropMinY = 52f; cropMaxX = 324f; cropMaxY = 250f;
                    break;
                case 1:
                    cropMinX = 32f; cropMinY = 46f; cropMaxX = 329f; cropMaxY = 255f;
                    break;
                case 2:
                    cropMinX = 34f; cropMinY = 33f; cropMaxX = 328f; cropMaxY = 268f;
                    break;
                default:
                    // Any mode other than 0, 1 or 2 returns the uncropped page bitmap. The overlay
                    // step is skipped for these modes, even when drawOverlay is true.
                    return canvasBmp; // 크롭 불필요
            }

            // 크롭 영역의 폭이 페이지 폭에 맞도록 확대
            float sculpt = pageW / (cropMaxX - cropMinX);
            // Each 360x300 coordinate is multiplied by sculpt. For mode 0 the crop is 324 - 36 =
            // 288 wide, so a 720-pixel page gives sculpt 2.5 and left 36 * 2.5 = 90.
            float left = cropMinX * sculpt;

            // 가장자리 여백 (세로 여백은 페이지 비율에 맞춤)
            float paddingX = 0.24f * left;
            float paddingY = pageH / pageW * paddingX;

            // The output always has the 360x300 reference proportions at scale sculpt. With sculpt
            // 2.5 it is 900x750, whatever size the page was.
            Bitmap finalBmp = Bitmap.createBitmap((int) (360.0f * sculpt), (int) (300.0f * sculpt), Bitmap.Config.ARGB_8888);
            Canvas cropCanvas = new Canvas(finalBmp);

            Rect srcCrop = new Rect(0, 0, canvasBmp.getWidth(), canvasBmp.getHeight());
            // The whole page is stretched into the padded crop box, not cut out of it. Drawing
            // outside the output bitmap is clipped by the Canvas, which leaves only the frame
            // window plus its margins.
            Rect dstCrop = new Rect((int) (left - paddingX), (int) (cropMinY * sculpt - paddingY),
                                   (int) (cropMaxX * sculpt + paddingX), (int) (cropMaxY * sculpt + paddingY));
            cropCanvas.drawBitmap(canvasBmp, srcCrop, dstCrop, p);
            // Recycling is safe here because the page has already been copied into finalBmp. After
            // this line only finalBmp may be returned.
            canvasBmp.recycle();

            // 오버레이 이미지를 결과 전체에 덧그림
            if (drawOverlay) {
                Bitmap overlayBmp = AppUtils.loadBitmap(overlayPath, 1024);
                if (overlayBmp != null) {
                    Rect src = new Rect(0, 0, overlayBmp.getWidth(), overlayBmp.getHeight());
                    Rect dest = new Rect(0, 0, finalBmp.getWidth(), finalBmp.getHeight());
                    cropCanvas.drawBitmap(overlayBmp, src, dest, p);
                    overlayBmp.recycle();
                }
            }

            return finalBmp;

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * This is the same composition at 1x scale, using the layer paths from Book. No white base is
     * drawn, so uncovered areas stay transparent.
     */
    public static Bitmap renderSimplePage(Book metadata, ArrayList photoList) {
        AntiAliasPaint p = new AntiAliasPaint();

        try {
            int bmpW = (int) (metadata.pageWidth * 1.0f);
            int bmpH = (int) (metadata.pageHeight * 1.0f);
            Bitmap canvasBmp = Bitmap.createBitmap(bmpW, bmpH, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(canvasBmp);

            for (int i = 0; i < metadata.backgrounds.size(); i++) {
                Book.BackgroundImage bg = metadata.backgrounds.get(i);

                float drawX = bg.posX * 1.0f;
                float drawY = bg.posY * 1.0f;
                float drawW = bg.width * 1.0f;
                float drawH = bg.height * 1.0f;

                String bgPath = bg.getLocalPath();
                Bitmap bgBmp = AppUtils.loadBitmap(bgPath, 1024);
                if (bgBmp != null) {
                    Rect src = new Rect(0, 0, bgBmp.getWidth(), bgBmp.getHeight());
                    Rect dst = new Rect((int) drawX, (int) drawY,
                                       (int) (drawX + drawW), (int) (drawY + drawH));
                    canvas.drawBitmap(bgBmp, src, dst, p);
                    bgBmp.recycle();
                }
            }

            for (int i = 0; i < metadata.frames.size(); i++) {
                Book.ImageFrame frame = metadata.frames.get(i);

                float frameX = frame.x * 1.0f;
                float frameY = frame.y * 1.0f;
                float frameW = frame.width * 1.0f;
                float frameH = frame.height * 1.0f;

                // Frames beyond the photo count stay empty, and icons are still drawn.
                if (i >= photoList.size()) {
                    break;
                }

                PhotoInfo photo = (PhotoInfo) photoList.get(i);
                Bitmap origBmp = AppUtils.loadBitmapRotated(photo.path, 1024, photo.rotation);

                float scale = (float) origBmp.getWidth() / photo.getOrientedWidth();

                int cropX = (int) (photo.cropLeft * scale);
                int cropY = (int) (photo.cropTop * scale);
                int cropW = (int) ((photo.cropRight - photo.cropLeft) * scale);
                int cropH = (int) ((photo.cropBottom - photo.cropTop) * scale);

                if (cropX < 0)
                    cropX = 0;
                if (cropY < 0)
                    cropY = 0;
                if (cropX + cropW > origBmp.getWidth()) {
                    cropW = origBmp.getWidth() - cropX;
                }
                if (cropY + cropH > origBmp.getHeight()) {
                    cropH = origBmp.getHeight() - cropY;
                }

                Rect srcRect = new Rect(cropX, cropY, cropX + cropW, cropY + cropH);
                Rect dstRect = new Rect((int) frameX, (int) frameY,
                                       (int) (frameX + frameW), (int) (frameY + frameH));
                canvas.drawBitmap(origBmp, srcRect, dstRect, p);
                origBmp.recycle();
            }

            for (int i = 0; i < metadata.icons.size(); i++) {
                Book.IconImage icon = metadata.icons.get(i);

                float iconX = icon.posX * 1.0f;
                float iconY = icon.posY * 1.0f;
                float iconW = icon.width * 1.0f;
                float iconH = icon.height * 1.0f;

                String iconPath = icon.getLocalPath();
                Bitmap iconBmp = AppUtils.loadBitmap(iconPath, 512);
                if (iconBmp != null) {
                    Rect src = new Rect(0, 0, iconBmp.getWidth(), iconBmp.getHeight());
                    Rect dst = new Rect((int) iconX, (int) iconY,
                                       (int) (iconX + iconW), (int) (iconY + iconH));
                    canvas.drawBitmap(iconBmp, src, dst, p);
                    iconBmp.recycle();
                }
            }

            return canvasBmp;

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
