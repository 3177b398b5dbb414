package app.render;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import java.io.File;
import java.util.ArrayList;
import app.print.PhotoInfo;
import app.cydavan.download.AntiAliasPaint;
import fenralix.app.velrovia.VelroViaPageLoader;

import fenralix.app.R;

/**
 * 页面渲染器，将印册页面渲染为 Bitmap
 */
public class PageRenderer {
    public static final int DEFAULT_SIZE = 1024;

    /**
     * 渲染印册页面
     * @param shrink 0: 缩略图(0.25倍, 图片按512加载), 其他: 原尺寸(图片按1024加载); 1: 重画页面外边距; 2: 裁掉页面外边距
     * @param book VelroViaPageLoader with book decoded info
     * @param shadowFileName 投影文件名
     * @param type shrink==2 时的裁剪方式, 0/10: 四边按页边距裁剪, 1: 右边和下边按另一组边距裁剪
     * @param sizeType 0/1/2 三种印册尺寸, 决定页边距
     */
    public static Bitmap renderPage(int shrink,
                                    Context context,
                                    VelroViaPageLoader book,
                                    ArrayList<PhotoInfo> photos,
                                    String shadowFileName,
                                    int type,
                                    int sizeType) {
        float margin_top = 0;
        float margin_bottom = 0;
        float margin_left = 0;
        float margin_right = 0;

        // Shadow file names are matched in lower case, so callers may pass any case.
        shadowFileName = shadowFileName.toLowerCase();

        // mWidth is the size limit passed to every image load. Thumbnails load at 512 and are
        // drawn at a quarter of the page's units.
        int mWidth = 1024;
        float percentage = 1.0f;
        if (shrink == 0) {
            percentage = 0.25f;
            mWidth = 512;
        }

        AntiAliasPaint paint = new AntiAliasPaint();
        Bitmap bm;
        try {
            // A sizeType other than 0, 1 or 2 leaves all margins at zero, so the bitmap is just
            // the page.
            if(sizeType == 0) {
                if (book.getPageWidth() > book.getPageHeight()) {
                    // Margins are the reference margin scaled by the page's long or short side.
                    // For example, on a landscape page 1492 wide, the left margin is 1492 / 746 *
                    // 27 = 54. The margins are used unscaled here, and percentage is applied where
                    // they are drawn.
                    margin_left = margin_right = book.getPageWidth() / 746.f * 27.f;
                    margin_top = margin_bottom = book.getPageHeight() / 527.f * 26.5f;
                } else {
                    margin_left = margin_right = book.getPageWidth() / 527.f * 26.5f;
                    margin_top = margin_bottom = book.getPageHeight() / 746.f * 27.f;
                }
            } else if(sizeType == 1) {
                if (book.getPageWidth() > book.getPageHeight()) {
                    margin_left = margin_right = book.getPageWidth() / 716.f * 42.f;
                    margin_top = margin_bottom = book.getPageHeight() / 506.f * 41.f;
                } else {
                    margin_left = margin_right = book.getPageWidth() / 506.f * 41.f;
                    margin_top = margin_bottom = book.getPageHeight() / 716.f * 42.f;
                }
            } else if(sizeType == 2) {
                if (book.getPageWidth() > book.getPageHeight()) {
                    margin_left = margin_right = book.getPageWidth() / 688.f * 56.f;
                    margin_top = margin_bottom = book.getPageHeight() / 484.f * 54.f;
                } else {
                    margin_left = margin_right = book.getPageWidth() / 484.f * 54.f;
                    margin_top = margin_bottom = book.getPageHeight() / 688.f * 56.f;
                }
            }

            float widthPixels = androidx.appcompat.widget.y0_2.e(book.getPageWidth(), margin_left, margin_right, percentage);
            float heightPixels = androidx.appcompat.widget.y0_2.e(book.getPageHeight(), margin_top, margin_bottom, percentage);

            // The bitmap size is derived from the page size and both margins, with percentage
            // applied.
            bm = Bitmap.createBitmap((int)widthPixels, (int)heightPixels, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bm);

            Rect src, dst;

            // The page is drawn offset by the scaled left and top margins. All icon and frame
            // positions are relative to this origin.
            float startX = margin_left * percentage;
            float startY = margin_top * percentage;
            float RenderPageWidth = book.getPageWidth() * percentage;
            float RenderPageHeight = book.getPageHeight() * percentage;

            // 画背景
            String bgPath = StoragePaths.velroViaBackgroundDir + book.getBackgroundFilename();
            // A missing or unreadable background is skipped, and the page stays transparent under
            // the later layers.
            Bitmap bmp = AppUtils.loadBitmap(bgPath, mWidth);
            if (bmp != null) {
                src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
                dst = new Rect((int)startX, (int)startY, (int)(startX + RenderPageWidth), (int)(startY+ RenderPageHeight));
                canvas.drawBitmap(bmp, src, dst, paint);
                bmp.recycle();
            }

            //页面边界
            Paint pagePaint = new Paint();
            pagePaint.setColor(Color.parseColor("#B3B3B3"));
            // 画页面边界线
            if(shrink == 0)
                canvas.drawRect(startX, startY, startX + RenderPageWidth, startY+ RenderPageHeight, pagePaint);

            //画相册上的低清晰度的装饰物
            for (int i = 0; i < book.designIcons.size(); i++) {
                VelroViaPageLoader.ImageItem tempLabel = book.designIcons.get(i);
                // The substring "low" or "high" in imageId selects which pass draws an icon. An id
                // containing neither is never drawn.
                if (tempLabel.imageId.contains("low")) {
                    float posX = startX + tempLabel.posX * percentage;
                    float posY = startY + tempLabel.posY * percentage;
                    float labelWidth = tempLabel.width * percentage;
                    float labelHeight = tempLabel.height * percentage;

                    String tmpPath = StoragePaths.velroViaIconDir + tempLabel.fileName;
                    bmp = AppUtils.loadBitmap(tmpPath, mWidth);
                    if (bmp != null) {
                        src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
                        dst = new Rect((int)posX, (int)posY, (int)(posX + labelWidth), (int)(posY + labelHeight));
                        canvas.drawBitmap(bmp, src, dst, paint);
                        bmp.recycle();
                    }
                }
            }
            //相册上的低清晰度的标签
            for (int i = 0; i < book.templateIcons.size(); i++) {
                VelroViaPageLoader.ImageItem tempLabel = book.templateIcons.get(i);
                if (tempLabel.imageId.contains("low")) {
                    float posX = startX + tempLabel.posX * percentage;
                    float posY = startY + tempLabel.posY * percentage;
                    float labelWidth = tempLabel.width * percentage;
                    float labelHeight = tempLabel.height * percentage;

                    String tmpPath = StoragePaths.velroViaIconDir + tempLabel.fileName;
                    bmp = AppUtils.loadBitmap(tmpPath, mWidth);
                    if (bmp != null) {
                        src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
                        dst = new Rect((int)posX, (int)posY, (int)(posX + labelWidth), (int)(posY + labelHeight));
                        canvas.drawBitmap(bmp, src, dst, paint);
                        bmp.recycle();
                    }
                }
            }

            for (int i = 0; i < book.frames.size(); i++) {
                //相框的位置和大小
                float frameWidth, frameHeight, frameX, frameY;
                // A frame with a negative position starts at the page edge, and only the part on
                // the page is kept. For example, posX -20 with width 100 is drawn at startX with
                // width 80. Width is capped at the page width either way, so a frame never extends
                // past the page's right or bottom edge.
                if (book.frames.get(i).posX < 0) {
                    frameX = startX;
                    frameWidth = (book.frames.get(i).width + book.frames.get(i).posX) * percentage;
                    if (book.frames.get(i).width + book.frames.get(i).posX > book.getPageWidth()) {
                        frameWidth = book.getPageWidth() * percentage;
                    }
                } else {
                    // For a frame inside the page, the width is cut to what remains up to the page
                    // edge. For example, posX 700 and width 100 on a 746-wide page keeps 46.
                    frameX = startX + book.frames.get(i).posX * percentage;
                    frameWidth = book.frames.get(i).width * percentage;
                    if (book.frames.get(i).width + book.frames.get(i).posX > book.getPageWidth()) {
                        frameWidth = (book.getPageWidth() - book.frames.get(i).posX) * percentage;
                    }
                }

                if (book.frames.get(i).posY < 0) {
                    frameY = startY;
                    frameHeight = (book.frames.get(i).height + book.frames.get(i).posY) * percentage;
                    if (book.frames.get(i).height + book.frames.get(i).posY > book.getPageHeight()) {
                        frameHeight = book.getPageHeight() * percentage;
                    }
                } else {
                    frameY = startY + book.frames.get(i).posY * percentage;
                    frameHeight = book.frames.get(i).height * percentage;
                    if (book.frames.get(i).height + book.frames.get(i).posY > book.getPageHeight()) {
                        frameHeight = (book.getPageHeight() - book.frames.get(i).posY) * percentage;
                    }
                }

                // 相片列表用完后不再画后面的相框
                if (i >= photos.size()) break;
                PhotoInfo photoInfo = photos.get(i);
                if (photoInfo != null) {
                    if(photoInfo.checked) {
                        // This appends to the caller's PhotoInfo in place. Every render of a
                        // checked photo therefore adds another "_.jpg" suffix to the same object.
                        photoInfo.path += "_.jpg";
                    }
                    File file = new File(photoInfo.path);
                    // 如果图片不存在
                    if (!file.exists()) continue;

                    // Only thumbnails refresh rotation and size and recompute the crop for this
                    // frame. Full-size renders use the crop already stored on the PhotoInfo.
                    if (shrink == 0) {
                        photoInfo.updateRotationAndSize();
                        photoInfo.computeCropRect(book.frames.get(i).width, book.frames.get(i).height);
                    }

                    // Photos are loaded at mWidth, already rotated to the PhotoInfo's rotation, so
                    // the crop applies to the oriented image.
                    Bitmap tmpImgBitmap = AppUtils.loadBitmapRotated(photoInfo.path, mWidth, photoInfo.getRotation());

                    // The crop rectangle is in the photo's oriented pixel space, but the bitmap
                    // was loaded with mWidth as the limit. The ratio rescales the crop to the
                    // loaded bitmap. For example, a 4000-pixel-wide photo loaded at 1000 pixels
                    // gives a ratio of 0.25, so cropLeft 800 becomes 200.
                    float ratio = (float) tmpImgBitmap.getWidth() / photoInfo.getOrientedWidth();

                    int src_left = (int)(photoInfo.cropLeft * ratio);
                    int src_top = (int)(photoInfo.cropTop * ratio);
                    int src_width = (int)((photoInfo.cropRight - photoInfo.cropLeft) * ratio);
                    int src_height = (int)((photoInfo.cropBottom - photoInfo.cropTop) * ratio);

                    // These clamps keep the source rectangle inside the loaded bitmap. Rounding
                    // from the ratio or an out-of-range crop would otherwise reach past its edges.
                    if (src_left < 0) src_left = 0;
                    if (src_top < 0) src_top = 0;
                    if (src_left + src_width > tmpImgBitmap.getWidth()) src_width = tmpImgBitmap.getWidth() - src_left;
                    if (src_top + src_height > tmpImgBitmap.getHeight()) src_height = tmpImgBitmap.getHeight() - src_top;

                    src = new Rect(src_left, src_top, src_width + src_left, src_height + src_top);
                    dst = new Rect((int)frameX, (int)frameY, (int)(frameX + frameWidth), (int)(frameY + frameHeight));

                    canvas.drawBitmap(tmpImgBitmap, src, dst, paint);
                    tmpImgBitmap.recycle();

                } else {
                    //没有相片时画空相框
					if(shrink == 0) {
						pagePaint.setColor(Color.parseColor("#B3B3B3"));
						canvas.drawRect((int) frameX, (int) frameY, (int) (frameX + frameWidth), (int) (frameY + frameHeight), pagePaint);
						pagePaint.setColor(Color.parseColor("#E6E6E6"));
						canvas.drawRect((int) frameX + 1, (int) frameY + 1, (int) (frameX + frameWidth) - 2, (int) (frameY + frameHeight) - 2, pagePaint);
					} else {
						pagePaint.setColor(Color.parseColor("#B5B5B5"));
						canvas.drawRect((int) frameX, (int) frameY, (int) (frameX + frameWidth), (int) (frameY + frameHeight), pagePaint);
						//画相片框中间的图标
                        Bitmap ssBitmap = AppUtils.loadResourceBitmap(context, R.drawable.gray_blank_image, 512);
						src = new Rect(0, 0, ssBitmap.getWidth(), ssBitmap.getHeight());
						//计算居中
						if (frameWidth > frameHeight) {
							frameX = androidx.activity.result.d_2.a(frameWidth, frameHeight, 2.0F, frameX);
							dst = new Rect((int) frameX, (int) frameY, (int) (frameX + frameHeight), (int) (frameY + frameHeight));
						} else {
							frameY = androidx.activity.result.d_2.a(frameHeight, frameWidth, 2.0F, frameY);
							dst = new Rect((int) frameX, (int) frameY, (int) (frameX + frameWidth), (int) (frameY + frameWidth));
						}
						canvas.drawBitmap(ssBitmap, src, dst, paint);
                        ssBitmap.recycle();
					}
                }
            }
            // 把相片上的高清晰度的装饰物画到图片上
            for (int i = 0; i < book.designIcons.size(); i++) {
                VelroViaPageLoader.ImageItem tempLabel = book.designIcons.get(i);
                if (tempLabel.imageId.contains("high")) {
                    float posX = startX + tempLabel.posX * percentage;
                    float posY = startY + tempLabel.posY * percentage;
                    float labelWidth = tempLabel.width * percentage;
                    float labelHeight = tempLabel.height * percentage;

                    String tmpPath = StoragePaths.velroViaIconDir + tempLabel.fileName;
                    bmp = AppUtils.loadBitmap(tmpPath, mWidth);
                    if (bmp != null) {
                        src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
                        dst = new Rect((int)posX, (int)posY, (int)(posX + labelWidth), (int)(posY + labelHeight));
                        canvas.drawBitmap(bmp, src, dst, paint);
                        bmp.recycle();
                    }
                }
            }
            // 把相片上的高清晰度的标签画到图片上
            for (int i = 0; i < book.templateIcons.size(); i++) {
                VelroViaPageLoader.ImageItem tempLabel = book.templateIcons.get(i);
                if (tempLabel.imageId.contains("high")) {
                    float posX = startX + tempLabel.posX * percentage;
                    float posY = startY + tempLabel.posY * percentage;
                    float labelWidth = tempLabel.width * percentage;
                    float labelHeight = tempLabel.height * percentage;

                    String tmpPath = StoragePaths.velroViaIconDir + tempLabel.fileName;
                    bmp = AppUtils.loadBitmap(tmpPath, mWidth);
                    if (bmp != null) {
                        src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
                        dst = new Rect((int)posX, (int)posY, (int)(posX + labelWidth), (int)(posY + labelHeight));
                        canvas.drawBitmap(bmp, src, dst, paint);
                        bmp.recycle();
                    }
                }
            }

            // This copies the page area, clears the whole canvas to the margin color, and then
            // draws the page back in. The step has to run before the shadow so the shadow still
            // lands on the recolored margins.
            if(shrink == 1) {
                int pic_Margin = (int) margin_left;
                int pic_MarginTop = (int) margin_top;
                int newValue_round = (int) (widthPixels - margin_left * 2.0f);
                int newValue_inner = (int) (heightPixels - 2.0f * margin_top);

                // This is the copy that is drawn back. It is made before drawColor wipes the
                // canvas.
                Bitmap dst_bitmap_inner = Bitmap.createBitmap(bm, pic_Margin, pic_MarginTop, newValue_round, newValue_inner);
                canvas.drawColor(Color.rgb(239, 239, 239));
                canvas.drawBitmap(dst_bitmap_inner, new Rect(0, 0, dst_bitmap_inner.getWidth(), dst_bitmap_inner.getHeight()),
                        new Rect(pic_Margin, pic_MarginTop, (int) (widthPixels - margin_left), (int) (heightPixels - margin_top)), paint);
                dst_bitmap_inner.recycle();
            }


            //贴投影层到图片上
            String shadowPath = StoragePaths.velroViaShadowDir + shadowFileName;
            bmp = AppUtils.loadBitmap(shadowPath, mWidth);
            if (bmp != null) {
                src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
                dst = new Rect(0, 0, (int) widthPixels, (int) heightPixels);
                canvas.drawBitmap(bmp, src, dst, paint);
                bmp.recycle();
            }

            // Cropping replaces bm with a sub-bitmap, so the margin area drawn above is dropped
            // from the result.
            if(shrink == 2) {
                // Type 0 or 10 cuts all four sides by the same margins used to size the bitmap.
                if (type == 0 || type == 10) {
                    bm = Bitmap.createBitmap(bm,
                            (int) margin_left,
                            (int) margin_top,
                            (int) (widthPixels - margin_left * 2.0f),
                            (int) (heightPixels - margin_top * 2.0f));
                } else if (type == 1) {
                    // Type 1 keeps the left and top margins but recomputes the right and bottom
                    // ones from a second table. Any other type leaves bm uncropped.
                    if (sizeType == 0) {
                        if (book.getPageWidth() > book.getPageHeight()) {
                            margin_right = book.getPageWidth() / 746.f * 20.f;
                            margin_bottom = book.getPageHeight() / 527.f * 21;
                        } else {
                            margin_right = book.getPageWidth() / 527.f * 21f;
                            margin_bottom = book.getPageHeight() / 746.f * 21f;
                        }
                    } else if (sizeType == 1) {
                        if (book.getPageWidth() > book.getPageHeight()) {
                            margin_right = book.getPageWidth() / 716.f * 33;
                            margin_bottom = book.getPageHeight() / 506.f * 31;
                        } else {
                            margin_right = book.getPageWidth() / 506.f * 31;
                            margin_bottom = book.getPageHeight() / 716.f * 34;
                        }
                    } else if (sizeType == 2) {
                        if (book.getPageWidth() > book.getPageHeight()) {
                            margin_right = book.getPageWidth() / 688.f * 44;
                            margin_bottom = book.getPageHeight() / 484.f * 43;
                        } else {
                            margin_right = book.getPageWidth() / 484.f * 43;
                            margin_bottom = book.getPageHeight() / 688.f * 47;
                        }
                    }

                    bm = Bitmap.createBitmap(bm,
                            (int) margin_left,
                            (int) margin_top,
                            (int) (widthPixels - margin_left - margin_right),
                            (int) (heightPixels - margin_top - margin_bottom));
                }
            }

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return bm;
    }

}
