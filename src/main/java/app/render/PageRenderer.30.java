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
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import app.model.ImageItem2;
import fenralix.app.R;
import fenralix.app.dravelin.BookDocument;
import fenralix.app.dravelin.PageXmlEditor;
import fenralix.app.photobook.PhotoBookRegistry;

/* El renderer es para renderizar una pagina por demanda usando el metodo renderPage() */

public class PageRenderer {

	public static final int DEFAULT_SIZE = 1024;

    /**
     * Renders one page into a new bitmap and returns only the crop of its right half. Frame
     * coordinates are in page units and are divided by dpi to get pixels, so page width 2048 with
     * dpi 2 gives a 1024-pixel-wide canvas. Returns null if any exception escapes the drawing
     * steps.
     */
    public static final Bitmap renderPage(Context context, BookDocument book, PageXmlEditor pageIndex, float dpi) {
    	Bitmap finalImage = null;

        // stops at the first text frame of fenralix type 5; the position is not used
        for (int x = 0; x < pageIndex.textFrames.size(); x++) {
        	if (pageIndex.textFrames.get(x).fenralixType == 5) {
        		break;
        	}
        }

        // render icons
        // draw background

        Bitmap.Config bitmapConfig;
    	// Draw order sets the stacking: background, page icons, low overlay and extra icons, image
    	// frames, high overlay and extra icons, then text. Moving a loop changes what covers what.
    	int pageWidth = (int) (pageIndex.getPageWidth() / dpi);
    	int pageHeight = (int) (pageIndex.getPageHeight() / dpi);
    	try {
            bitmapConfig = Bitmap.Config.ARGB_8888;
            finalImage = Bitmap.createBitmap(pageWidth, pageHeight, bitmapConfig);
	        Canvas canvas = new Canvas(finalImage);
	        BitmapDrawable drawable = null;

            String backgroundName;
            backgroundName = pageIndex.getBackgroundFilename();

            FileInputStream fis;
            try {
                String mImagePath = StorageData.dravelinBackgroundPath + backgroundName;
                File file = new File(mImagePath);
                // A missing background file leaves the canvas transparent; the page is still
                // rendered.
                if (file.exists()) {
                    String name = StorageData.dravelinBackgroundPath + backgroundName;
                    fis = new FileInputStream(name);
                    drawable = new BitmapDrawable(fis);
                    drawable.setBounds(0, 0, pageWidth, pageHeight);
                    drawable.draw(canvas);
                }
            }catch(FileNotFoundException e) {    ;
            }

            // Each icon has its own try block, so an unreadable file or an OutOfMemoryError skips
            // only that icon and the rest of the page still draws.
            for (PageXmlEditor.IconFrame sticker : pageIndex.pageIcons) {
                try {
                    int left = (int) (sticker.left / dpi);
                    int top = (int) (sticker.top / dpi);
                    int right = (int) ((sticker.left + sticker.width) / dpi);
                    int bottom = (int) ((sticker.top + sticker.height) / dpi);

                    try {
                        String mIconPath = StorageData.dravelinDecoPath + sticker.iconFilename;
                        File iconFile = new File(mIconPath);
                        if (iconFile.exists()) {
                            String name = StorageData.dravelinDecoPath + sticker.iconFilename;
                            fis = new FileInputStream(name);
                            drawable = new BitmapDrawable(fis);
                            drawable.setBounds(left, top, right, bottom);
                            drawable.draw(canvas);
                        }
                    } catch (FileNotFoundException fne) {
                        ;
                    }
                    // The icon bitmap is recycled once it is on the canvas, so only one decoded
                    // icon is held at a time. The canvas keeps its own pixels, so the page is
                    // unaffected.
                    if (drawable != null && drawable.getBitmap() != null) {
                        drawable.getBitmap().recycle();
                    }
                } catch(RuntimeException e) {
                    Log.e("Load icon error", sticker.iconFilename);
                    e.printStackTrace();
                } catch(Exception e) {
                    Log.e("Load icon error", sticker.iconFilename);
                    e.printStackTrace();
                } catch(OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }

            // draw icons low
            for (PageXmlEditor.IconFrame sticker : pageIndex.overlayIcons) {
                // Only overlay icons whose id contains "low" are drawn here, beneath the photos.
                // The ones with "high" are drawn after the photos.
                if(sticker.iconId.contains("low")) {
                    try {
                        int left = (int) (sticker.left / dpi);
                        int top = (int) (sticker.top / dpi);
                        int right = (int) ((sticker.left + sticker.width) / dpi);
                        int bottom = (int) ((sticker.top + sticker.height) / dpi);

                        try {
                            String mIconPath = StorageData.dravelinDecoPath + sticker.iconFilename;
                            File iconFile = new File(mIconPath);
                            if (iconFile.exists()) {
                                String name = StorageData.dravelinDecoPath + sticker.iconFilename;
                                fis = new FileInputStream(name);
                                drawable = new BitmapDrawable(fis);
                                drawable.setBounds(left, top, right, bottom);
                                drawable.draw(canvas);
                            }
                        } catch (FileNotFoundException fne) {
                        }
                        if (drawable != null && drawable.getBitmap() != null) {
                            drawable.getBitmap().recycle();
                        }
                    } catch(RuntimeException e) {
                        Log.e("Load icon error", sticker.iconFilename);
                        e.printStackTrace();
                    } catch(Exception e) {
                        Log.e("Load icon error", sticker.iconFilename);
                        e.printStackTrace();
                    } catch(OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
            }

            for (PageXmlEditor.IconFrame sticker : pageIndex.extraIcons) {
                // Extra icons follow the same low/high split as the overlay icons.
                if(sticker.iconId.contains("low")) {
                    try {
                        int left = (int) (sticker.left / dpi);
                        int top = (int) (sticker.top / dpi);
                        int right = (int) ((sticker.left + sticker.width) / dpi);
                        int bottom = (int) ((sticker.top + sticker.height) / dpi);

                        try {
                            String mIconPath = StorageData.dravelinDecoPath + sticker.iconFilename;
                            File iconFile = new File(mIconPath);
                            if (iconFile.exists()) {
                                String name = StorageData.dravelinDecoPath + sticker.iconFilename;
                                fis = new FileInputStream(name);
                                drawable = new BitmapDrawable(fis);
                                drawable.setBounds(left, top, right, bottom);
                                drawable.draw(canvas);
                            }
                        } catch (FileNotFoundException fne) {
                        }
                        if (drawable != null && drawable.getBitmap() != null) {
                            drawable.getBitmap().recycle();
                        }
                    } catch(RuntimeException e) {
                        Log.e("Load icon error", sticker.iconFilename);
                        e.printStackTrace();
                    } catch(Exception e) {
                        Log.e("Load icon error", sticker.iconFilename);
                        e.printStackTrace();
                    } catch(OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
            }

            // draw images
            for (int index = 0; index < pageIndex.imageFrames.size(); ++index) {
                PageXmlEditor.BaseFrame imageFrame = pageIndex.imageFrames.get(index);
                float left;
                float top;
                float width;
                float height;

                if (imageFrame != null) {
                    left = imageFrame.left / dpi;
                    top = imageFrame.top / dpi;
                    width = imageFrame.width / dpi;
                    height = imageFrame.height / dpi;
                } else {
                    // default
                    left = 98;
                    top = 79;
                    width = 154;
                    height = 153;
                }
                String imagePath = "";
                // A frame with no matching image item, or with a null item, keeps an empty path
                // and is not drawn.
                if (pageIndex.imageItems.size() > index && pageIndex.imageItems.get(index) != null) {
                    imagePath = pageIndex.imageItems.get(index).sourcePath;
                }
                if (imageFrame != null) {
                    if (!imagePath.equals("")) {
                        ImageItem2 imageItem = pageIndex.imageItems.get(index);
                        Bitmap loadedBitmap = null;

                        // Unlocked items are decoded to fit the frame's aspect ratio (height /
                        // width). Locked items are cut from the full bitmap using the stored
                        // offsets.
                        if (imageItem != null && !imageItem.locked) {
                            Resources res = context.getResources();
                            loadedBitmap = AppUtils.loadBitmapAspect(imagePath, 1024, imageItem.mode, 1f, height / width);
                            BitmapDrawable loadedDrawable = new BitmapDrawable(res, loadedBitmap);

                            loadedBitmap = loadedDrawable.getBitmap();
                        } else {
                            loadedBitmap = AppUtils.loadBitmapRotated(imagePath, 1024, imageItem.mode);
                            // Maps the stored offsets to bitmap pixels. For example, a
                            // 1024-pixel-wide bitmap with offsetY 512 and offsetX 0 gives a ratio
                            // of 2, so a 300-unit frame width becomes 600 pixels.
                            float scalingRatio = loadedBitmap.getWidth() / (imageItem.offsetY - imageItem.offsetX);
                            int bitmapLeft = (int) (imageItem.offsetX * -1 * scalingRatio);
                            int bitmapTop = (int) (imageItem.cropLeft * -1 * scalingRatio);
                            int bitmapWidth = (int) (imageFrame.width * scalingRatio);
                            int bitmapHeight = (int) (imageFrame.height * scalingRatio);

                            // The clamps keep the crop rectangle inside the decoded bitmap,
                            // because Bitmap.createBitmap throws when the region goes past its
                            // edges.
                            if (bitmapLeft < 0) {
                                bitmapLeft = 0;
                            }
                            if (bitmapTop < 0) {
                                bitmapTop = 0;
                            }
                            if (bitmapLeft + bitmapWidth > loadedBitmap.getWidth()) {
                                bitmapWidth = loadedBitmap.getWidth() - bitmapLeft;
                            }
                            if (bitmapTop + bitmapHeight > loadedBitmap.getHeight()) {
                                bitmapHeight = loadedBitmap.getHeight() - bitmapTop;
                            }
                            loadedBitmap = Bitmap.createBitmap(loadedBitmap, bitmapLeft, bitmapTop, bitmapWidth, bitmapHeight);
                        }
                        Paint regularPaint = new Paint();
                        Paint imagePaint = new Paint();

                        regularPaint.setAntiAlias(true);
                        regularPaint.setFilterBitmap(true);
                        regularPaint.setDither(true);
                        regularPaint.setSubpixelText(true);
                        // DST_IN keeps the photo's pixels only where the mask is opaque, which
                        // cuts the photo to the mask shape.
                        regularPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

                        imagePaint.setAntiAlias(true);
                        imagePaint.setFilterBitmap(true);
                        imagePaint.setDither(true);
                        imagePaint.setSubpixelText(true);

                        Bitmap result1 = null;
                        Bitmap inputBitmap = loadedBitmap;

                        // mask shape of the image frame
                        int resID = R.drawable.mask_rect;
                        // The item's index chooses the mask shape. Any value outside 0 to 5 keeps
                        // the plain rectangle mask.
                        if (pageIndex.imageItems.get(index).index == 0) {
                            resID = R.drawable.mask_rect;
                        } else if (pageIndex.imageItems.get(index).index == 1) {
                            resID = R.drawable.mask_ellips;
                        } else if (pageIndex.imageItems.get(index).index == 2) {
                            resID = R.drawable.mask_star;
                        } else if (pageIndex.imageItems.get(index).index == 3) {
                            resID = R.drawable.mask_trangle;
                        } else if (pageIndex.imageItems.get(index).index == 4) {
                            resID = R.drawable.mask_rect2;
                        } else if (pageIndex.imageItems.get(index).index == 5) {
                            resID = R.drawable.mask_rect3;
                        }

                        result1 = ((BitmapDrawable) context.getResources().getDrawable(resID)).getBitmap();
                        int w = result1.getWidth();
                        int h = result1.getHeight();

                        Rect r0 = new Rect(0, 0, w, h);
                        w = inputBitmap.getWidth();
                        h = inputBitmap.getHeight();

                        Rect r1 = new Rect(0, 0, w, h);
                        Bitmap result2 = Bitmap.createBitmap(inputBitmap.getWidth(), inputBitmap.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas tempCanvas = new Canvas(result2);

                        // The temp bitmap is cleared first so areas outside the mask stay
                        // transparent after DST_IN.
                        tempCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        tempCanvas.drawBitmap(inputBitmap, 0, 0, null);
                        // The mask is stretched from its own size (r0) to the photo's size (r1),
                        // so one mask resource fits any photo.
                        tempCanvas.drawBitmap(result1, r0, r1, regularPaint);

                        drawable = new BitmapDrawable(result2);

                        // Items with an order of 0 or more are inset 4 pixels on each side,
                        // leaving room for the colored border drawn below.
                        if (imageItem.order > -1) {
                            drawable.setBounds((int) (left + 4), (int) (top + 4), (int) (left + width - 4), (int) (top + height - 4));
                        } else {
                            drawable.setBounds((int) left, (int) top, (int) (left + width), (int) (top + height));
                        }
                        drawable.draw(canvas);
                        loadedBitmap.recycle();

                        if (imageItem.locked && imageItem.order > -1) {
                            Paint borderpaint = new Paint();

                            // The border is inset 2 pixels with a 4-pixel stroke. The stroke is
                            // centered on its path, so it covers the outer 4 pixels of the frame,
                            // which is the gap left by the photo inset.
                            Rect frameRect = new Rect((int) (left) + 2, (int) (top) + 2, (int) ((left + width)) - 2, (int) ((top + height)) - 2);

                            borderpaint.setStyle(Paint.Style.STROKE);
                            borderpaint.setStrokeWidth(4);
                            // order is used as an index into the palette, so it has to be below
                            // the palette length.
                            borderpaint.setColor(PhotoBookRegistry.palette[imageItem.order]);
                            borderpaint.setAntiAlias(true);
                            // Index 1 is the ellipse mask, so its border is drawn as an oval to
                            // match. Every other shape gets a rectangular border.
                            if (pageIndex.imageItems.get(index).index == 1) {
                                canvas.drawOval(new RectF(frameRect), borderpaint);
                            } else {
                                canvas.drawRect(frameRect, borderpaint);
                            }
                        }
                    }
                }
            }

            Paint text_paint = new Paint();
            Typeface fontTypeface = loadTypeface(book.fontName, context);

            text_paint.setTypeface(fontTypeface);
            text_paint.setStrokeWidth(1);
            text_paint.setTextAlign(Paint.Align.CENTER);
            text_paint.setStyle(Paint.Style.FILL);
            text_paint.setAntiAlias(true);

            // draw icons high
            for (PageXmlEditor.IconFrame sticker : pageIndex.overlayIcons) {
                if (sticker.iconId.contains("high")) {
                    try {
                        int left = (int) (sticker.left / dpi);
                        int top = (int) (sticker.top / dpi);
                        int right = (int) ((sticker.left + sticker.width) / dpi);
                        int bottom = (int) ((sticker.top + sticker.height) / dpi);

                        try {
                            String mIconPath = StorageData.dravelinDecoPath + sticker.iconFilename;
                            File iconFile = new File(mIconPath);
                            if (iconFile.exists()) {
                                String name = StorageData.dravelinDecoPath + sticker.iconFilename;
                                fis = new FileInputStream(name);
                                drawable = new BitmapDrawable(fis);
                                drawable.setBounds(left, top, right, bottom);
                                drawable.draw(canvas);
                            }
                        } catch (FileNotFoundException fne) {
                        }
                        if (drawable != null && drawable.getBitmap() != null) {
                            drawable.getBitmap().recycle();
                        }
                    } catch (RuntimeException e) {
                        Log.e("Load icon error", sticker.iconFilename);
                        e.printStackTrace();
                    } catch (Exception e) {
                        Log.e("Load icon error", sticker.iconFilename);
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
            }

            for (PageXmlEditor.IconFrame sticker : pageIndex.extraIcons) {
                if (sticker.iconId.contains("high")) {
                    try {
                        int left = (int) (sticker.left / dpi);
                        int top = (int) (sticker.top / dpi);
                        int right = (int) ((sticker.left + sticker.width) / dpi);
                        int bottom = (int) ((sticker.top + sticker.height) / dpi);

                        try {
                            // Unlike the other icon loops, high extra icons are loaded from the
                            // galrilio V2 deco path.
                            String mIconPath = StorageData.galrilioV2DecoPath + sticker.iconFilename;
                            File iconFile = new File(mIconPath);
                            if (iconFile.exists()) {
                                String name = StorageData.galrilioV2DecoPath + sticker.iconFilename;
                                fis = new FileInputStream(name);
                                drawable = new BitmapDrawable(fis);
                                drawable.setBounds(left, top, right, bottom);
                                drawable.draw(canvas);
                            }
                        } catch (FileNotFoundException fne) {
                        }
                        if (drawable != null && drawable.getBitmap() != null) {
                            drawable.getBitmap().recycle();
                        }
                    } catch (RuntimeException e) {
                        Log.e("Load icon error", sticker.iconFilename);
                        e.printStackTrace();
                    } catch (Exception e) {
                        Log.e("Load icon error", sticker.iconFilename);
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
            }

            for (PageXmlEditor.TextFrame currentItem : pageIndex.textFrames) {
                // Null frames and empty texts are skipped. Frames with this id are never drawn on
                // the page.
                if (currentItem != null && !currentItem.text.equals("")) {
                    if (currentItem.frameId.equals("book_textbox_seneca")) {
                    	continue;
                    }
                    int text_color = Color.rgb(currentItem.red, currentItem.green, currentItem.blue);
                    // This stores the wrapped text back into the frame, so the page model is
                    // changed by rendering.
                    currentItem.text = wrapText(context, currentItem.text, currentItem.fontName, text_color, currentItem.fontSize, currentItem.width, currentItem.align);

                    Bitmap dynamicBitmap = createMultilineTextBitmap(context,
                            currentItem.text,
                            currentItem.fontName, text_color,
                            currentItem.fontSize,
                            currentItem.width,
                            currentItem.lineHeight,
                            currentItem.align);
                    drawable = new BitmapDrawable(dynamicBitmap);

                    // Vertical alignment moves the frame's top inside its box, in page units, and
                    // writes it back into the frame. For example, a box 200 high with a 120-high
                    // text bitmap moves "middle" text down by 40 and "bottom" text down by 80. Any
                    // other value keeps the top as it is.
                    if (currentItem.verticalAlign.equals("middle")) {
                        currentItem.top = currentItem.top + (currentItem.height - dynamicBitmap.getHeight()) / 2;
                    } else if (currentItem.verticalAlign.equals("bottom")) {
                        currentItem.top = currentItem.top + (currentItem.height - dynamicBitmap.getHeight());
                    }
                    // The text bitmap's height is divided by dpi like the frame's coordinates, so
                    // the text bitmap is drawn at its own height.
                    drawable.setBounds((int) (currentItem.left / dpi), (int) (currentItem.top / dpi), (int) (currentItem.left / dpi + currentItem.width / dpi), (int) (currentItem.top / dpi + (dynamicBitmap.getHeight() / dpi)));
                    drawable.draw(canvas);
                }
            }

            Bitmap croppedImage = null;
            float offset_x;
            float offset_y;

            // Horizontal ("H") styles are laid out double-wide. The offsets trim the white space
            // around the printed area, and both are 0 for every other style.
            if (getOrientationCode(book.pageStyle).equals("H")) {
                offset_x = (pageIndex.getPageWidth() - book.pageHeight) / 2.0F;
                offset_y = (pageIndex.getPageHeight() - book.pageMargin) / 2.0F;
            } else {
                offset_y = 0;
                offset_x = 0;
            }

            // Create a new Bitmap based off the original image.
            // Add a y offset for horizontal orientations to crop out white space.
            int halfWidth = (int) pageIndex.getPageWidth() / 2;
            int fullHeight = (int) pageIndex.getPageHeight();
            int crop_width;
            int crop_height;

            // horizontal orientations are double-wide; so get the proper portion of the image
            if (getOrientationCode(book.pageStyle).equals("H")) {
                // For H styles the width is trimmed by the side offset plus 8 units, and the
                // height by the offset at both top and bottom.
                crop_width = (int) (halfWidth - offset_x - 8.0F);
                crop_height = (int) (fullHeight - 2.0F * offset_y);
            } else {
                crop_height = fullHeight;
                crop_width = halfWidth;
            }

            // This is always 0, so the output size equals the scaled crop size.
            int x_offset = (int) (0 / dpi);
            int scaledCropWidth = (int) (crop_width / dpi);
            int scaledCropHeight = (int) (crop_height / dpi);
            int scaledHalfWidth = (int) (halfWidth / dpi);
            float y_offset = offset_y / dpi;

            croppedImage = Bitmap.createBitmap(scaledCropWidth + x_offset, x_offset + scaledCropHeight, bitmapConfig);

            Canvas cropCanvas = new Canvas(croppedImage);
            // The source rectangle starts at the middle of the canvas, so only the right half of
            // the spread is kept. For example, a page width of 2000 with dpi 2 reads from pixel x
            // 500 to x 1000, minus the scaled side offset.
            cropCanvas.drawBitmap(finalImage,
                new Rect(scaledHalfWidth,
                        (int) y_offset,
                        (int) (scaledHalfWidth * 2 - offset_x / dpi),
                        (int) ((int) (fullHeight / dpi) - y_offset)),
                new Rect(0, 0, scaledCropWidth, scaledCropHeight),
                null);

            return croppedImage;
        } catch (Exception e) {
            	e.printStackTrace();
            	return null;
        }
    }

    /**
     * Maps a page style code to a layout name. Styles 3 to 6, 8 and 9 are "square", and 2, 7, 10
     * and 11 are "vertical". Any other code returns an empty string, not null.
     */
    public static String getLayoutName(int pageStyle) {
        String layoutName = "";

        switch(pageStyle) {
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
                layoutName = "square";
                break;
            case 7:
            case 2:
            case 10:
            case 11:
                layoutName = "vertical";
                break;
            default:
                break;
        }

        return layoutName;
    }


	/**
	 * Maps a texture short name to a numeric id from 1 to 18, where the "c" prefixed names take
	 * the ids after "canvas". An unknown name returns 0. A null name throws NullPointerException,
	 * because a switch on a String dereferences it.
	 */
	public static int getTextureId(String textureName) {
		int textureResourceId = 0;

		switch (textureName) {
		case "form":
			textureResourceId = 1;
			break;
		case "blk":
			textureResourceId = 2;
			break;
		case "whi":
			textureResourceId = 3;
			break;
		case "brn":
			textureResourceId = 4;
			break;
		case "wal":
			textureResourceId = 5;
			break;
		case "ivy":
			textureResourceId = 6;
			break;
		case "svr":
			textureResourceId = 7;
			break;
		case "chy":
			textureResourceId = 8;
			break;
		case "woo":
			textureResourceId = 9;
			break;
		case "canvas":
			textureResourceId = 10;
			break;
		case "cblk":
			textureResourceId = 11;
			break;
		case "cwhi":
			textureResourceId = 12;
			break;
		case "cbrn":
			textureResourceId = 13;
			break;
		case "cwal":
			textureResourceId = 14;
			break;
		case "civy":
			textureResourceId = 15;
			break;
		case "csvr":
			textureResourceId = 16;
			break;
		case "cchy":
			textureResourceId = 17;
			break;
		case "cwoo":
			textureResourceId = 18;
			break;
		}
		return textureResourceId;
	}
}
