package app.render;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import org.json.JSONException;
import org.json.JSONObject;
import fenralix.app.output.OutputBookPage;
import app.galrilio.ui.PageImage;

import fenralix.app.R;

public class PageRenderer {
	
	public static String tumblerFileName(long timestamp){
		String retFileName = String.format("%s%s.png", StoragePaths.skinPath, "tumbler_"+timestamp);
		return retFileName;
	}
	
	public static Bitmap addShadowFrame(Context context, Bitmap bitmap, String bookSize) {
		int drawableId;
		if(bookSize.equals("13")||bookSize.equals("14"))
			drawableId = R.drawable.big_photobook_shadow_black;
		else 
			drawableId = R.drawable.big_photobook_shadow;
		Bitmap originalShadowFrame = BitmapFactory.decodeResource(context.getResources(), drawableId);

		// 오른쪽과 아래쪽에 그림자 여백을 더한다.
		int f = 0;
		// Shadow margins scale with a 334x465 reference: a 668-wide image gets k=2 and an 8px left
		// margin; a 930-high image gets k=2 and a 38px bottom margin.
		float k = bitmap.getWidth()/334f;
		int shadowLeft = (int)(k*4);
		
		int shadowRight = bitmap.getWidth()+shadowLeft;
		int imageBottom = (0+bitmap.getHeight());
		
		k = bitmap.getHeight()/465f;
		f = (int)(k*19);
		int shadowBottom = imageBottom+f;
		
		
		// The shadow image is stretched to the full output size and drawn over the photo, so its
		// transparent middle lets the photo show.
		Bitmap shadowFrame = Bitmap.createScaledBitmap(originalShadowFrame, shadowRight, shadowBottom, false);
		Bitmap targetBitmap = Bitmap.createBitmap(shadowRight, shadowBottom, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(targetBitmap);
		Drawable bitmapDrawable = new BitmapDrawable(bitmap);
		
		bitmapDrawable.setBounds(shadowLeft, 0, shadowRight, imageBottom);
		
		bitmapDrawable.draw(canvas);
		Drawable drawable = new BitmapDrawable(shadowFrame);
		drawable.setBounds(0, 0, shadowRight, shadowBottom);
		drawable.draw(canvas);
		
		// The input bitmap is recycled here, so callers must not use it after this call.
		shadowFrame.recycle();
		bitmap.recycle();
		return targetBitmap;
	}
	
	// 화면에서 선택된 커버의 판매가를 가져온다.
	public static int getSellingPrice(Context context, int coverIndex) {
		int retSellingPrice = 0;
		SharedPreferences pref = context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);

		try {

			JSONObject obj;
			
			// 선택된 커버에 따른 판매가 추출
			switch (coverIndex) {
			case 1: // 하드커버 88
				obj = new JSONObject(pref.getString("dicahard88CoverPrice", "{}"));
				break;
				
			case 2:
				obj = new JSONObject(pref.getString("dicaleather88CoverPrice", "{}"));
				break;
				
			case 3: // 하드커버 66
				obj = new JSONObject(pref.getString("dicahard66CoverPrice", "{}"));
				break;

			case 4:
				obj = new JSONObject(pref.getString("dicaleather66CoverPrice", "{}"));
				break;

			case 7: // 하드커버 75
				obj = new JSONObject(pref.getString("dicahard75CoverPrice", "{}"));
				break;
				
			case 8:
				obj = new JSONObject(pref.getString("dicaleather75CoverPrice", "{}"));
				break;
				
			case 9: // 하드커버 108
				obj = new JSONObject(pref.getString("dicahard108CoverPrice", "{}"));
				break;
				
			case 10:
				obj = new JSONObject(pref.getString("dicaleather108CoverPrice", "{}"));
				break;
				
			case 11: // 하드커버 1010
				obj = new JSONObject(pref.getString("dicahard1010CoverPrice", "{}"));
				break;
				
			case 12:
				obj = new JSONObject(pref.getString("dicaleather1010CoverPrice", "{}"));
				break;
				
			case 13: // 커버 88
				obj = new JSONObject(pref.getString("dicasoft88CoverPrice", "{}"));
				break;
				
			case 14: // 커버 66
				obj = new JSONObject(pref.getString("dicasoft66CoverPrice", "{}"));
				break;
				
			case 15: // 커버 75
				obj = new JSONObject(pref.getString("dicasoft75CoverPrice", "{}"));
				break;
				
			case 16: // 커버 108
				obj = new JSONObject(pref.getString("dicasoft108CoverPrice", "{}"));
				break;
				
			case 17: // 커버 1010
				obj = new JSONObject(pref.getString("dicasoft1010CoverPrice", "{}"));
				break;
				
			case 18: // 커버 46
				obj = new JSONObject(pref.getString("dicasoft46CoverPrice", "{}"));
				break;
				
			case 19: // 커버 57
				obj = new JSONObject(pref.getString("dicasoft57CoverPrice", "{}"));
				break;
				
			case 20: // 커버 B5
				obj = new JSONObject(pref.getString("dicasoftB5CoverPrice", "{}"));
				break;
				
			case 21: // 커버 A4
				obj = new JSONObject(pref.getString("dicasoftA4CoverPrice", "{}"));
				break;
				
			case 22: // 14x11
				obj = new JSONObject(pref.getString("probookleather1411CoverPrice", "{}"));
				break;
				
			case 23: // 12x12
				obj = new JSONObject(pref.getString("probookleather1212CoverPrice", "{}"));
				break;

			// Unknown cover indexes fall back to the hard 8x8 price.
			default : // 하드커버 8 x 8
				obj = new JSONObject(pref.getString("dicahard88CoverPrice", "{}"));
				break;
			}
			// An empty "{}" default or a missing or non-numeric selling_price lands in a catch,
			// and the price stays 0.
			retSellingPrice = Integer.parseInt(obj.getString("selling_price"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return retSellingPrice;
	}

	public static Bitmap applyTumblerMask(Context context, Bitmap bitmap, String bookSize) {
		Bitmap origin = null;

		Bitmap retBitmap = null;
		Canvas canvas = null;
		try {
			
			if(bookSize.equals("3x5")){
				origin = BitmapFactory.decodeResource(context.getResources(), R.drawable.tumbler_3x5_square);
			} else if (bookSize.equals("3x7")) {
				origin = BitmapFactory.decodeResource(context.getResources(), R.drawable.tumbler_3x7_square);
			}
			
			// Only "3x5" and "3x7" load a mask; any other size leaves origin null, and the
			// exception is caught so the method returns null.
			retBitmap = Bitmap.createBitmap(origin.getWidth(), origin.getHeight(), Bitmap.Config.ARGB_8888);

			canvas = new Canvas(retBitmap);
			Rect srcRect = null, dstRect = null;
			
			if(bookSize.equals("3x5")){
				// Source crop is measured on a 635px-wide reference of the input; destination on a
				// 209px-wide reference of the mask. For example, a 1270px input gives scale 2, so
				// the 3x5 crop starts at x=440.
				float scale = bitmap.getWidth()/635f;
				float bBmapScale = origin.getWidth() / 209f;
				srcRect = new Rect((int)(220*scale), (int)(21*scale), (int)(415*scale), (int)(330*scale));
				dstRect = new Rect((int)(57*bBmapScale), (int)(45*bBmapScale), (int)(156*bBmapScale), (int)(202*bBmapScale));
				canvas.drawBitmap(bitmap, srcRect, dstRect, null);
			} else if (bookSize.equals("3x7")) {
				float scale = bitmap.getWidth()/635f;
				float bBmapScale = origin.getWidth() / 209f;
				srcRect = new Rect((int)(219*scale), (int)(21*scale), (int)(416*scale), (int)(330*scale));
				dstRect = new Rect((int)(67*bBmapScale), (int)(79*bBmapScale), (int)(145*bBmapScale), (int)(202*bBmapScale));
				canvas.drawBitmap(bitmap, srcRect, dstRect, null);
			}
			
			srcRect = new Rect(0, 0, origin.getWidth(), origin.getHeight());
			dstRect = new Rect(0, 0, retBitmap.getWidth(), retBitmap.getHeight());
			// The mask is drawn last so its opaque parts sit on top of the photo cut into the
			// window.
			canvas.drawBitmap(origin, srcRect, dstRect, null);
			return retBitmap;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
	
	public static String getWeekdayName(int y, int m, int d) {
		String retName = "";
		int curDay = 0;
		// Counts every day from 1900-01-01 up to the given date; years before 1900 add nothing, so
		// those dates come out wrong.
		for(int i=1900; i<=y; i++) {
			if(i<y) {
				for(int j=1; j<=12; j++)
					curDay+=getDaysInMonth(i, j);
			}
			else {
				for(int j=1; j<m; j++)
					curDay+=getDaysInMonth(i, j);	
			}
		}
		curDay += d;
		
		// Day 1900-01-01 gives curDay 1, which maps to Monday, so remainder 0 is Sunday; the table
		// runs Sunday through Saturday from there.
		switch(curDay % 7) {
		case 0 : retName = "\uC77C"; break;
		case 1 : retName = "\uC6D4"; break;
		case 2 : retName = "\uD654"; break;
		case 3 : retName = "\uC218"; break;
		case 4 : retName = "\uBAA9"; break;
		case 5 : retName = "\uAE08"; break;
		case 6 : retName = "\uD1A0"; break;
		
		}
		
		return retName;
	}

	public static final String getPaperSizeName2(int type) {
		switch (type) {
		case 1:
		case 2:
		case 5:
		case 6:
		// The default label is shared with 1, 2, 5 and 6, so any unknown type is named 8x8.
		default: {
			return "8x8";
		}
		case 3:
		case 4:
		case 14:
			return "6x6";
		case 7:
		case 8:
		case 15:
			return "7x5";
		case 9:
		case 10:
		case 16:
			return "10x8";

		case 11:
		case 12:
		case 17:
			return "10x10";

		case 13: {
			return "8x8";
		}

		case 18: {
			return "4x6";
		}

		case 19: {
			return "5x7";
		}
		case 20: {
			return "B5";
		}
		case 21: {
			return "A4";
		}
		case 22: {
			return "14x11";
		}
		case 23: {
			return "12x12";
		}
		}
	}

	public static Bitmap renderPageBitmap(Context context, OutputBookPage pageinfo, float scale) {
		final float pscale = scale;
		
		Bitmap targetBitmap = null;
		
		float mainWidth = pageinfo.getMainWidth() * pscale;
		float mainHeight = pageinfo.getMainHeight() * pscale;
		
		int targetWidth = (int) mainWidth;
		int targetHeight = (int) mainHeight;

		boolean isLow;
		boolean isHigh;
		
		Canvas canvas = null;
		
		// 배경, 아래쪽 장식, 사진 프레임, 위쪽 장식, 재단선 순으로 그린다.
		try {
			targetBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(targetBitmap);
			
			Drawable drawable = null;
			try {
				
				String fileName = new String(StoragePaths.outputBackgroundPath + pageinfo.getBackgroundName());
				
				FileInputStream fis = new FileInputStream(fileName);
				drawable = new BitmapDrawable(fis);
			} catch (FileNotFoundException e1) {
			}
			
			// If the background file is missing, drawable stays null and this line throws; the
			// outer catch turns that into a null result.
			drawable.setBounds(0, 0, targetWidth, targetHeight);
			drawable.draw(canvas);
			
			for(OutputBookPage.IconItem icon : pageinfo.savedIcons) {
				// Only icons whose id contains "deco_low" are drawn under the photos; deco_high
				// ones are drawn in the second pass.
				isLow = icon.iconId.contains("deco_low");

				if(isLow) {
					try {
						int left = (int) (icon.left*pscale);
						int top = (int)(icon.top*pscale);
						int right = (int)((icon.left+icon.width)*pscale);
						int bottom = (int)((icon.top+icon.height)*pscale);
						String fileName = StoragePaths.outputDecoPath + icon.fileName;
						
						FileInputStream fis = null;
						BitmapDrawable iconDrawable = null;
						try {
							fis = new FileInputStream(fileName);
							iconDrawable = new BitmapDrawable(fis);
						} catch (FileNotFoundException e) {
							Log.d("PJSLOG", "file not found");
							continue;
						}
						iconDrawable.setBounds(left, top, right, bottom);
						iconDrawable.draw(canvas);
						// The icon bitmap is drawn once and then recycled to free memory before
						// the next icon is decoded.
						if (iconDrawable.getBitmap() != null)
							iconDrawable.getBitmap().recycle();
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
			}
			
			for (int i = 0; i < pageinfo.frames.size(); i++) {
				OutputBookPage.FrameItem frame = pageinfo.frames.get(i);
				
				float frameLeft = 0, frameTop = 0, frameWidth = 0, frameHeight = 0;
				
				if(frame!=null) {
					frameLeft = frame.left*pscale;
					frameTop = frame.top*pscale;
					frameWidth = frame.width*pscale;
					frameHeight = frame.height*pscale;
				}
				
				String fileName = "";
				// The null check runs before the size check, so a list shorter than frames throws
				// here; the outer catch then discards the whole page.
				if (pageinfo.pageImages.get(i) != null && pageinfo.pageImages.size() > i) {
					fileName = pageinfo.pageImages.get(i).name;
				}
				
				if(frame!=null) {
					PageImage pmgInfo = pageinfo.pageImages.get(i);
					if(pmgInfo!=null) {
						Bitmap frameBitmap;
						if (pmgInfo.isFlipped) {
							frameBitmap = BitmapUtil.loadBitmapRotated(fileName, 1024, pmgInfo.imageType2);
							// Source pixels per page unit: endY and endX act as the horizontal
							// span here, so width / (endY - endX) maps frame coordinates into the
							// rotated bitmap.
							float mat1 = frameBitmap.getWidth() / (pmgInfo.endY - pmgInfo.endX);

							int left = (int) ((frame.left - pmgInfo.endX) * mat1);
							int top = (int) ((frame.top - pmgInfo.leftCrop) * mat1);
							int width = (int) (frame.width * mat1);
							int height = (int) (frame.height * mat1);
							
							// Clamp the crop to the decoded bitmap so createBitmap gets a region
							// inside it; width or height can still reach zero or below if the
							// frame lies past the edge.
							if (left < 0)
								left = 0;
							if (top < 0 )
								top = 0;
							if (left + width > frameBitmap.getWidth())
								width = frameBitmap.getWidth() - left;
							if (top + height > frameBitmap.getHeight())
								height = frameBitmap.getHeight() - top;
							frameBitmap = Bitmap.createBitmap(frameBitmap, left, top, width, height);
						} else {
							BitmapDrawable bmpDrawable = null;
	
							Bitmap resizedBitmap = BitmapUtil.loadBitmapAspect(fileName, 1024, pmgInfo.imageType2, 1f, frameHeight/frameWidth);
							bmpDrawable = new BitmapDrawable(context.getResources(), resizedBitmap);
							frameBitmap = bmpDrawable.getBitmap();
						}
	
						// Copies the photo onto a cleared ARGB canvas so transparent areas stay
						// transparent when it is scaled into the frame bounds.
						Bitmap saveBitmap = Bitmap.createBitmap(frameBitmap.getWidth(), frameBitmap.getHeight(), Bitmap.Config.ARGB_8888);
						Canvas saveCanvas = new Canvas(saveBitmap);
						saveCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
						saveCanvas.drawBitmap(frameBitmap, 0, 0, null);
						BitmapDrawable fd = new BitmapDrawable(saveBitmap);
						fd.setBounds((int) frameLeft, (int) frameTop, (int) (frameLeft + frameWidth), (int) (frameTop + frameHeight));
						fd.draw(canvas);
						frameBitmap.recycle();
					}
				}
			}
			
			for(OutputBookPage.IconItem icon : pageinfo.savedIcons) {
				isHigh = icon.iconId.contains("deco_high");
				
				if(isHigh) {
					try {
						int left = (int) (icon.left*pscale);
						int top = (int)(icon.top*pscale);
						int right = (int)((icon.left+icon.width)*pscale);
						int bottom = (int)((icon.top+icon.height)*pscale);
						String fileName = StoragePaths.outputDecoPath + icon.fileName;
						
						FileInputStream fis = null;
						BitmapDrawable iconDrawable = null;
						try {
							fis = new FileInputStream(fileName);
							iconDrawable = new BitmapDrawable(fis);
						} catch (FileNotFoundException e) {
							Log.d("PJSLOG", "file not found");
							continue;
						}
						iconDrawable.setBounds(left, top, right, bottom);
						iconDrawable.draw(canvas);
						if (iconDrawable.getBitmap() != null)
							iconDrawable.getBitmap().recycle();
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
			}
			
			Bitmap cutline = null;
			String cutlineType = getCutlineType(pageinfo.bookType);
			// Types 1-3 use the slogan overlay, 11-13 the poster one (barcode variant after page
			// 0), 21 the postcard one, 22 the design one, and all others fall back to slogan.
			if (cutlineType.equals("slogan")) {
				cutline = BitmapFactory.decodeResource(context.getResources(), R.drawable.cutline_slogan);
			} else if (cutlineType.equals("poster")) {
				if (pageinfo.pageIndex==0) {
					cutline = BitmapFactory.decodeResource(context.getResources(), R.drawable.cutline_poster);
				} else {
					cutline = BitmapFactory.decodeResource(context.getResources(), R.drawable.cutline_poster_barcode);
				}
			} else if (cutlineType.equals("postcard")) {
				cutline = BitmapFactory.decodeResource(context.getResources(), R.drawable.cutline_postcard);
			} else if (pageinfo.bookType==22) {
				cutline = BitmapFactory.decodeResource(context.getResources(), R.drawable.cutline_designid);
			} else {
				cutline = BitmapFactory.decodeResource(context.getResources(), R.drawable.cutline_slogan);
			}
			if(cutline!=null) {
				// The cut line is stretched over the whole page, so it must keep alpha or it would
				// hide everything under it.
				cutline.setHasAlpha(true);
				BitmapDrawable dw = new BitmapDrawable(cutline);
				dw.setBounds(0, 0, targetWidth, targetHeight);
				dw.draw(canvas);
				if (dw.getBitmap() != null)
					dw.getBitmap().recycle();
			}
			
			
			
		} catch (Exception e) {
			e.printStackTrace();
			targetBitmap = null;
		}
		
		return targetBitmap;
	}
	
	public static String stripUnsupportedChars(String txt) {
		int[] unicodeChar = {0x20A9, 0xA5, 0xA3, 0xD7, 0xF7, 0xB0, 0x2022, 0x25CB, 0x25CF, 0x25A1, 0x25A0, 0x2664, 0x2661, 0x2662, 0x2667, 0x2606, 0x25AA, 0xA4, 0x300A, 0x300B, 0xA1, 0xBF};
		String stripedTxt = "";
		boolean isIn = false;
		for (int i=0; i<txt.length(); i++) {
			isIn = false;
			char ch = txt.charAt(i);
			// Letters, digits, space, period, comma and newline are kept; then the printable ASCII
			// range below 127 (the lower bound is decimal 20), then the listed symbols.
			if(Character.isLetterOrDigit(txt.charAt(i)) || Character.toString(txt.charAt(i)).equals(" ") || Character.toString(txt.charAt(i)).equals(".") || Character.toString(txt.charAt(i)).equals(",") || Character.toString(txt.charAt(i)).equals("\n")){
				isIn = true;
			}
			else if(20<ch && ch<127) {
				isIn = true;
			} else {
				for(int j = 0; j<unicodeChar.length; j++) {
					if(unicodeChar[j]==ch) {
						isIn = true;
						break;
					}
				}
			}
			
			if (isIn) {
				// String concatenation builds a new string for each kept char, so cost grows with
				// the square of the length.
				stripedTxt+=ch;
			}
		}
		return stripedTxt;
	}

	public static final String getCoverTypeCode(int type) {
		switch (type) {
		// Any unlisted type, including 1, gets the hard cover code "H".
		default:
			return "H";

		case 3:
		case 7:
		case 9:
		case 11:
			return "H";

		case 2:
		case 4:
		case 8:
		case 10:
		case 12:
			return "L";

		case 13: // DICASOFT
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
			return "S";

		case 22: // 14x11
			return "L";
		case 23: // 12x12
			return "L";
		}
	}

	public static String getCutlineType(int bookType) {
		switch (bookType) {
		case 1:
		case 2:
		case 3:
			return "slogan";

		case 11: 
		case 12:
		case 13:
			return "poster";
		case 21: // postcard
			return "postcard";
		case 22:
			return "designid";
		}

		// Types not listed return an empty string, which renderPageBitmap treats with the slogan
		// fallback unless the type is 22.
		return "";
	}
	
}
