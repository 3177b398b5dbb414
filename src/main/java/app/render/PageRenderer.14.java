package app.render;
import android.content.Context;
import android.content.res.AssetManager;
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
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import app.calendar.ui.CalendarProject;
import app.calendar.ui.PhotoEdit;

import fenralix.app.R;
import fenralix.app.newcalendar.CalendarPage;
import fenralix.app.photobook.PhotoBookRegistry;

public class PageRenderer {
	public static final int DEFAULT_SIZE;
	
	// Renders a calendar page (background, photos, icons, texts and the card shadow) into one bitmap
	public static final Bitmap drawCalendarPage(Context context, CalendarProject calendar, CalendarPage page, float scaleFactor) {
		for (int i = 0; i < page.textFrames.size(); i++) {
	    	CalendarPage.TextFrame textFrame = page.textFrames.get(i);
	    	if(textFrame.styleCode == 5)
	    		break;
		}
		
	    String shadowFile = "";
	    int cardType = calendar.cardType;
	    int xmargin = 0;
	    int ymargin = 0;
	    int gapX = 0;
	    int gapY = 0;
	    
	    // Each card type picks a shadow asset plus the margin that offsets page content and the
	    // extra gap added to the bitmap size. Types not listed keep zero margins and an empty
	    // shadow path.
	    if (cardType == 21 || cardType == 22) {
	      // desk 86
	      shadowFile = "calendar/shadow/calendar_desk_86_shadow.png";
	      xmargin = 0; ymargin = 10; gapX = 0; gapY = 33;
	    } else if (cardType == 23 || cardType == 24) {
	        // wall landscape
	        if (page.pageType == 1 || page.pageType == 9) {
	          shadowFile = "calendar/shadow/calendar_wall_landscape_a_shadow.png";
	          xmargin = 0; ymargin = 9; gapX = 0; gapY = 9;
	        } else if (page.pageType == 3 || page.pageType == 8) {
	          shadowFile = "calendar/shadow/calendar_wall_landscape_b_shadow.png";
	          xmargin = 0; ymargin = 0; gapX = 0; gapY = 9;
	        }
	    } else if (cardType == 27) {
	      // wood 86
	      shadowFile = "calendar/shadow/calendar_wood_86_shadow.png";
	      xmargin = 0; ymargin = 0; gapX = 0; gapY = 25;
	  	} else if (cardType == 28) {
	      // wood 84
	      shadowFile = "calendar/shadow/calendar_wood_84_shadow.png";
	      xmargin = 0; ymargin = 0; gapX = 0; gapY = 55;
		} else if (cardType == 29) {
		  // wood wall
		  shadowFile = "calendar/shadow/calendar_wood_wall_shadow.png";
		  xmargin = 6; ymargin = 0; gapX = 12; gapY = 0;
		} else if (cardType == 30 || cardType == 31 || cardType == 34) {
		  // wall portrait
		  shadowFile = "calendar/shadow/calendar_wall_portrait_shadow.png";
		  xmargin = 0; ymargin = 14; gapX = 0; gapY = 14;
		} else if (cardType == 25) {
		  // desk 68
		  shadowFile = "calendar/shadow/calendar_desk_68_shadow.png";
		  xmargin = 0; ymargin = 20; gapX = 0; gapY = 65;
		} else if (cardType == 26) {
		  // desk 84
		  shadowFile = "calendar/shadow/calendar_desk_84_shadow.png";
		  xmargin = 0; ymargin = 26; gapX = 0; gapY = 78;
		} else if(cardType == 33){
			//mini-calendar
			shadowFile = "calendar/shadow/calendar_mini_45_shadow.png";
			xmargin = 0; ymargin = 15; gapX = 0; gapY = 17;
		} else {
		  shadowFile = "";
	  }
	   
		// For card types 26 and 28 the divisor is quartered, so the page renders four times larger
		// than for other types with the same scaleFactor; frames, icons and texts below all divide
		// by this reduced value.
		if ( cardType == 26 || cardType == 28 ) {
		  scaleFactor = scaleFactor / 4;
		}
		float scaledWidth = (float) page.getPageWidth() / scaleFactor;
	    float scaledHeight = (float) page.getPageHeight() / scaleFactor;

		Bitmap bitmap = null;
		page.getPageWidth();
		page.getPageHeight();
        try {
    		int photoPadding = 4;
    		int photoBorderSize = 2;
    		if ( cardType == 26 || cardType == 28  ) {
    	    	    photoPadding = 8;
    	    	    photoBorderSize = 4;
    	    }
      		// The bitmap is enlarged by gapX/gapY so the shadow, drawn last over the whole bitmap,
      		// has room beyond the page; the page itself is offset by xmargin/ymargin inside that
      		// area.
      		bitmap = Bitmap.createBitmap((int)scaledWidth + gapX, (int)scaledHeight + gapY, Bitmap.Config.ARGB_8888);
      		Canvas canvas = new Canvas(bitmap);	
      		
			String filename = page.getBackgroundFilename();
			BitmapDrawable background;
			try {
				InputStream inputStream = new FileInputStream(StoragePaths.calendarBackgroundPath + filename);
				background = new BitmapDrawable(inputStream);	
			} catch (FileNotFoundException e) {
				background = null;
			}
			int w = (int)scaledWidth;
			int h = (int)scaledHeight;
			
			// If the background file is missing, background is null here and the
			// NullPointerException is caught by the outer handler, so the method returns null.
			background.setBounds( xmargin, ymargin , w + xmargin, h + ymargin );
    		background.draw(canvas);
    		// The background bitmap is recycled right after drawing because it is decoded fresh on
    		// every call and not reused.
    		if (background.getBitmap() != null) background.getBitmap().recycle();
    		
			// draw photos (stickers will be all drawn as icons)
			for (int i = 0; i < page.imageFrames.size(); i++) {

				CalendarPage.ImageFrame frame = page.imageFrames.get(i);
				// These fixed values are only used when the frame is null, and a null frame is
				// never drawn, so they never reach the canvas.
				float frameLeft = 98;
				float frameTop = 79;
				float frameWidth = 154;
				float frameHeight = 153;
				if (frame != null) {
					frameLeft = frame.left / scaleFactor;
					frameTop = frame.top / scaleFactor;
					frameWidth = frame.width / scaleFactor;
					frameHeight = frame.height / scaleFactor;
				}

				// photo overrides..
				String photoPath = "";
				if ( ( page.photos.size() > i ) && (page.photos.get(i) != null) ) {
					photoPath = page.photos.get(i).filePath;
				}

				if ((frame != null) && !photoPath.equals("")) {
					
					PhotoEdit photo = page.photos.get(i);
					
					Bitmap bitmapUser = null;
							
					// IMAGES IN ORIGINAL SIZE WILL BE CROPPED TO FIT SIZE..
					if (photo != null && photo.flipped) {
						
						Bitmap image = AppUtils.loadBitmapRotated(photoPath, 1024, photo.exifRotation);
						
						float imageWidth = image.getWidth();
						// The crop fields are scaled by image width over (cropRight - cropTop);
						// the frame's left and top minus the crop offsets, times this ratio, give
						// the pixel origin of the crop. For example a 1024 px image with cropRight
						// - cropTop = 512 gives ratio 2, and frame.left - cropTop = 10 gives left
						// 20.
						float ratio = imageWidth / (photo.cropRight - photo.cropTop);
						
						int left = (int)(ratio * (frame.left - photo.cropTop));
						int top = (int)(ratio * (frame.top - photo.cropBottom));
						int width = (int)(frame.width* ratio);
						int height = (int)(frame.height* ratio);
									 
						// Clamping keeps the rectangle inside the image, because
						// Bitmap.createBitmap throws when the region exceeds the source.
						if (left < 0) left = 0;
						if (top < 0) top = 0;
						if (left + width > image.getWidth()) width = image.getWidth() - left;
						if (top + height > image.getHeight()) height = image.getHeight() - top;

						bitmapUser = Bitmap.createBitmap(image, left, top, width, height);
					}
					else if (photo != null && photo.cropped) {
					
						Bitmap oldbmp = AppUtils.loadBitmapRotated(photoPath, 1024, photo.exifRotation);
 
                                                // For 90 or 270 degree EXIF rotation the stored
                                                // width and height swap, so the loaded bitmap's
                                                // width matches the stored height.
                                                float newWidth = photo.exifRotation % 180 == 0 ? photo.imageWidth : photo.imageHeight;
				
						float imageWidth = oldbmp.getWidth();
                                                float ratio = imageWidth / newWidth;
				
						int x, y, width, height;
						
						// The history fields give the crop corners in stored image units: width
						// and height hold x and y, rotation and alpha hold the right and bottom
						// edges, so each span is edge minus start.
						x = (int)(ratio * photo.history.width);
						y = (int)(ratio * photo.history.height);
						width = (int)(ratio * (photo.history.rotation - photo.history.width));
						height = (int)(ratio * (photo.history.alpha - photo.history.height));
									 
						if (x < 0) x = 0;
						if (y < 0) y = 0;
						if (x + width > oldbmp.getWidth()) width = oldbmp.getWidth() - x;
						if (y + height > oldbmp.getHeight()) height = oldbmp.getHeight() - y;

						bitmapUser = Bitmap.createBitmap(oldbmp, x, y, width, height);	
					}
					else {
						float aspectRatio = frameHeight / frameWidth;
						Resources res = context.getResources();
						// Without a flip or crop the photo is loaded already trimmed to the
						// frame's height-to-width ratio, so it fills the frame without a manual
						// crop.
						Bitmap image = AppUtils.loadBitmapAspect(photoPath, 1024, photo.exifRotation, 1.0f, aspectRatio);
						
						BitmapDrawable drawable = new BitmapDrawable(res, image);
						bitmapUser = drawable.getBitmap();
					}
					
					Paint pt = new Paint();
					Paint b = new Paint();
					
					pt.setAntiAlias(true);
					pt.setFilterBitmap(true);
					pt.setDither(true);
					pt.setSubpixelText(true);
					// DST_IN keeps the photo's pixels only where the mask is opaque, so the mask
					// shape cuts out the photo drawn just before it on workCanvas.
					pt.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_IN));
					
					b.setAntiAlias(true);
					b.setFilterBitmap(true);
					b.setDither(true);
					b.setSubpixelText(true);
					
					// pick the mask shape of the photo
		    	  	int resource = R.drawable.mask_rect;
					// The quality field selects the mask shape; values outside 0 to 5 keep the
					// rectangle mask.
					if (page.photos.get(i).quality == 0) {
						resource = R.drawable.mask_rect;
					} else if (page.photos.get(i).quality == 1) {
						resource = R.drawable.mask_ellips;
					} else if (page.photos.get(i).quality == 2) {
						resource = R.drawable.mask_star;
					} else if (page.photos.get(i).quality == 3) {
					    resource = R.drawable.mask_trangle;
					} else if (page.photos.get(i).quality == 4) {
					    resource = R.drawable.mask_rect2;
					} else if (page.photos.get(i).quality == 5) {
						resource = R.drawable.mask_rect3;
					}
					
					BitmapDrawable image = (BitmapDrawable) context.getResources().getDrawable(resource);
					Bitmap maskImage = image.getBitmap();
					
					int smallWidth = maskImage.getWidth();
					int smallHeight = maskImage.getHeight();

					Rect smallRect = new Rect(0, 0, smallWidth, smallHeight);
					int largeWidth = bitmapUser.getWidth();
					int largeHeight = bitmapUser.getHeight();
					Rect largeRect = new Rect(0, 0, largeWidth, largeHeight);

					// draw the photo and stretch the mask over it
					Bitmap workBitmap = Bitmap.createBitmap(bitmapUser.getWidth(), bitmapUser.getHeight(), Bitmap.Config.ARGB_8888);
					Canvas workCanvas = new Canvas(workBitmap);
					workCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
					workCanvas.drawBitmap(bitmapUser, 0, 0, null);
					workCanvas.drawBitmap(maskImage, smallRect, largeRect, pt);
					
					BitmapDrawable bitmapDrawable = new BitmapDrawable(workBitmap);
					// A non-negative selectedIndex means a border color is chosen, so the photo is
					// inset by photoPadding to leave room for the border stroke.
					if(page.photos.get(i).selectedIndex > -1) {
						bitmapDrawable.setBounds((int) (frameLeft + photoPadding + xmargin), (int) (frameTop + photoPadding + ymargin),
							(int) (frameLeft + frameWidth - photoPadding + xmargin), (int) (frameTop + frameHeight - photoPadding + ymargin));
					} else {
						bitmapDrawable.setBounds((int) (frameLeft + xmargin), (int) (frameTop + ymargin),
							(int) (frameLeft + frameWidth + xmargin), (int) (frameTop + frameHeight + ymargin));
					}
					
					bitmapDrawable.draw(canvas);
					if (bitmapDrawable.getBitmap() != null) {
						bitmapDrawable.getBitmap().recycle();
						bitmapDrawable = null;
					}
					
					bitmapUser.recycle() ;
					bitmapUser = null;
					
					
					// draw border	
					if (photo.flipped && photo.selectedIndex > -1) {
						Paint paint = new Paint();
						Rect rect = new Rect((int) frameLeft + xmargin + photoBorderSize,
								(int) frameTop + ymargin + photoBorderSize, 
								(int) (frameLeft + frameWidth + xmargin) - photoBorderSize,
								(int) (frameTop + frameHeight + ymargin) - photoBorderSize);
						paint.setStyle(Paint.Style.STROKE);
						paint.setStrokeWidth(photoPadding);
						// selectedIndex indexes the palette directly, so it must be below the
						// palette length.
						paint.setColor(PhotoBookRegistry.palette[photo.selectedIndex]);
						paint.setAntiAlias(true);
						
						if (page.photos.get(i).quality == 1) {
							RectF d = new RectF(rect);
							canvas.drawOval(d, paint);
							
						} else {
							canvas.drawRect(rect, paint);
						}
					}
				}
			}	
			

			// draw texts
			Paint textPaint = new Paint();

			textPaint.setTypeface(loadTypeface(calendar.fontName, context));
			textPaint.setStrokeWidth(1);
			textPaint.setTextAlign(Paint.Align.CENTER);
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setAntiAlias(true);

			// draw overlay icons
			for (CalendarPage.IconFrame icon : page.overlayIcons) {
				try {					
					int left = (int) (icon.left / scaleFactor);
					int top = (int) (icon.top / scaleFactor);
					int right = (int) ((icon.left + icon.width)/ scaleFactor);
					int bottom = (int) ((icon.top + icon.height) / scaleFactor);
		    		BitmapDrawable drawable;	
					try {
						InputStream inputStream = new FileInputStream(StoragePaths.calendarIconPath + icon.fileName);
						drawable = new BitmapDrawable(inputStream);	
					} catch (FileNotFoundException e) {
						Log.d("APPLOG", "file not found");
						continue;
					}
					drawable.setBounds(left + xmargin, top + ymargin, right + xmargin, bottom + ymargin);
					drawable.draw(canvas);
					if (drawable.getBitmap() != null) {
						drawable.getBitmap().recycle();
					}
					drawable = null;
				}
				catch(RuntimeException e) {
				    Log.e("Load icon error", icon.fileName);
				    e.printStackTrace();
				}
				catch(Exception e) {
				    Log.e("Load icon error", icon.fileName);
					e.printStackTrace();
				}
				catch(OutOfMemoryError e) {
					e.printStackTrace();
				}
			}
			// Declared outside the loop so a skipped calendar_imgicon redraws whatever drawable
			// the previous icon left; for the first icon this is null, which the catch below logs
			// and skips.
			BitmapDrawable drawable = null;
			// draw grid icons, downloading a missing file once more if loading fails
			for (CalendarPage.IconFrame icon : page.icons) {
				try {
					int left = (int) (icon.left / scaleFactor);
					int top = (int) (icon.top / scaleFactor);
					int right = (int) ((icon.left + icon.width)/ scaleFactor);
					int bottom = (int) ((icon.top + icon.height) / scaleFactor);
					
					InputStream inputStream = null;
					
					try{
						// A missing grid file is downloaded into the grid path and reopened once;
						// if that also fails, the outer catch tries the download again.
						try {
							inputStream = new FileInputStream(StoragePaths.calendarGridPath + icon.fileName);
						} catch (Exception e) { 
		
							AppUtils.getServerUrl(context);
							AppUtils.downloadFile("https://files.example/download/calendar_s9/grid/" + icon.fileName, StoragePaths.calendarGridPath + icon.fileName);
							inputStream = new FileInputStream(StoragePaths.calendarGridPath + icon.fileName);
						}

						// when skipped, the drawable keeps its previous value
						if ( !( page.skipGridIcons && icon.iconId.equals("calendar_imgicon") ) ) {
							if ( calendar.templateCode == null ) { drawable = new BitmapDrawable(inputStream); }
							else if ( calendar.templateCode == null || !calendar.templateCode.equals("S8") ) { drawable = new BitmapDrawable(inputStream); }
							else {
								try{
									// In S8 templates the grid icon is drawn only while controls
									// are shown; otherwise the previous drawable stays.
									if ( page.showControls || !icon.iconId.equals("calendar_gridicon")) {
										drawable = new BitmapDrawable(inputStream);
									}
								}catch(Exception e){drawable = new BitmapDrawable(inputStream);}
							}
						}
					} catch (Exception e) {
						AppUtils.getServerUrl(context);
						AppUtils.downloadFile("https://files.example/download/calendar_s9/grid/" + icon.fileName, StoragePaths.calendarGridPath + icon.fileName);
						inputStream = new FileInputStream(StoragePaths.calendarGridPath + icon.fileName);
						drawable = new BitmapDrawable(inputStream);
					}
					
					drawable.setBounds(left + xmargin, top + ymargin, right + xmargin, bottom + ymargin);
					
					drawable.draw(canvas);
					if (drawable.getBitmap() != null) { drawable.getBitmap().recycle(); }
				} catch(RuntimeException e) {
				    Log.e("Load icon error", icon.fileName);
				    e.printStackTrace();
				}
				catch(Exception e) {
				    Log.e("Load icon error", icon.fileName);
					e.printStackTrace();
				}
				catch(OutOfMemoryError e) {
					e.printStackTrace();
				}
			}
			// draw the cover title image of S8 templates
			if ( (page.pageType == 3) && ( calendar.templateCode != null ) && (calendar.templateCode.equals("S8")) && !calendar.outputName.equals("") ) {
				try {
					try {
						InputStream inputStream = new FileInputStream(StoragePaths.calendarGridPath + calendar.outputName);
						drawable = new BitmapDrawable(inputStream);
						// Integer division if both operands are ints; resizeFactor relates the
						// image width to the page width so the image height can be brought into
						// page units.
						float resizeFactor = drawable.getIntrinsicWidth() / page.getPageWidth();
						int width  = (int) (page.getPageWidth() / scaleFactor);
						int height = (int) (page.getPageHeight() / scaleFactor);
						float drawableHeight = drawable.getIntrinsicHeight() / resizeFactor;
						// The title image is aligned to the page bottom: its top is the page
						// height minus its scaled height. The bounds still stretch down to the
						// full page height.
						int topt = (int) ( (page.getPageHeight() - drawableHeight)/ scaleFactor);
						int topm = topt + ymargin;
						drawable.setBounds(xmargin, topm, width + xmargin, height + ymargin);
						drawable.draw(canvas);
					} catch (FileNotFoundException e) {
						Log.d("APPLOG", "file not found");
					}
					catch(OutOfMemoryError e) {
						e.printStackTrace();
					}
					
					if (drawable.getBitmap() != null) {
						drawable.getBitmap().recycle();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	    	   
	    	for (CalendarPage.TextFrame textFrame : page.textFrames) {
				if (textFrame == null || textFrame.text.equals(""))
					continue;
				
				String fixedText = wrapText(context, textFrame.text, textFrame.fontFamily, 
			    		Color.rgb(textFrame.red, textFrame.green, textFrame.blue), textFrame.fontSize, textFrame.width, textFrame.textAlign);
				
				// The wrapped text is written back into the frame, so rendering the same page
				// again wraps already wrapped text.
				textFrame.text = fixedText;
				
				Bitmap tempBitmap = PageRenderer.createPlainTextBitmap(context, fixedText, textFrame.fontFamily, 
			    		Color.rgb(textFrame.red, textFrame.green, textFrame.blue), textFrame.fontSize, textFrame.width, textFrame.textAlign);
				
				Drawable textDrawable = new BitmapDrawable(tempBitmap);
		
				if (textFrame.verticalAlign.equals("middle")) {
					// The top is shifted inside the frame by the rendered text height to center or
					// bottom-align it; this also changes the frame permanently.
					textFrame.top = (textFrame.height - tempBitmap.getHeight()) / 2.0f + textFrame.top;
				} else if (textFrame.verticalAlign.equals("bottom")) {
					textFrame.top = textFrame.height - tempBitmap.getHeight() + textFrame.top;
				}

				textDrawable.setBounds(
						(int)((textFrame.left / scaleFactor)+xmargin),
						(int)((textFrame.top / scaleFactor)+ymargin),
						(int)((textFrame.left / scaleFactor) + textFrame.width /scaleFactor +xmargin),
						(int)((textFrame.top / scaleFactor) + tempBitmap.getHeight()/scaleFactor +ymargin) );
				textDrawable.draw(canvas);
		} // end for text frames
    	  	
	    	 // draw the card shadow on top
	    	 AssetManager assetManager = context.getAssets();  
	    	 Drawable shadowDrawable = null;
	    	 try{  
	    		// An empty shadowFile (unlisted card types) makes open fail; shadowDrawable stays
	    		// null and the outer catch makes the method return null.
	    		InputStream inputStream = assetManager.open(shadowFile);  
		        BufferedInputStream bufferedStream = new BufferedInputStream(inputStream);  
		        shadowDrawable = new BitmapDrawable(bufferedStream);  
	    	} catch(IOException e) {  
	    		e.printStackTrace();  
	    	}
	    	if ( calendar.cardType == 29 ) {
		    // The wood wall shadow (type 29) is shifted up 20 px, above the bitmap's top edge.
		    shadowDrawable.setBounds( 0, -20, (int)(scaledWidth + gapX), (int)(scaledHeight + gapY) );
	    	} else {
		    shadowDrawable.setBounds( 0, 0, (int)(scaledWidth + gapX), (int)(scaledHeight + gapY) );
		}
	    shadowDrawable.draw(canvas);
		return bitmap;
      } catch (Exception e) {
	    	e.printStackTrace();
      } 

      // Any exception during rendering leaves the partly drawn bitmap unused and returns null, so
      // callers must handle null.
      return null;
    }

}
