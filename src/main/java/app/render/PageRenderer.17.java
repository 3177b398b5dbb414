package app.render;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import org.json.JSONException;
import org.json.JSONObject;
import app.model.ItemDetail;
import loader.AllDesignLoader;
import app.print.PhotoInfo;
import app.cydavan.download.AntiAliasPaint;
import fenralix.app.galrilio.PageLayout;

import fenralix.app.R;
import fenralix.app.sticker.StickerEditActivity;

public class PageRenderer {
    public static String getCoverName(int paperSizeCode) {
    	
        // Paper size codes start at 21, so code 21 maps to index 0; a code below 21 or past the
        // array end throws.
        String[] arrCoverName =	StoragePaths.paperSizeCodes;
        return arrCoverName[paperSizeCode-21];
    }
	public static Bitmap drawCoverPreview(Context context, PageLayout layout, ArrayList arImageInfo, int bookCode) {
	  	
        int backgroundResId;
        AntiAliasPaint paint = new AntiAliasPaint();
       float origWidth = layout.getFrameWidth(); 
    	float origHeight = layout.getFrameHeight();
    	if(origWidth==0||origHeight==0)
    	{
    		origWidth=layout.getPageWidth();
    		origHeight=layout.getPageHeight();
    	}
    	if(layout.coverType == 1)
    	{
    		String coverType = PageRenderer.getCoverTypeCode(bookCode);
    		if( coverType.equals( "H") ) {
    			backgroundResId = R.drawable.hardcover_center_shadow;
    		} else {
    			backgroundResId = R.drawable.softcover_center_shadow;
    		}
    	}
    	else
    	{
    		String coverType = PageRenderer.getCoverTypeCode(bookCode);
    			if( coverType.equals( "H") ) {
    	    			backgroundResId = R.drawable.hardpage_center_shadow;
    	    		} else {
    	    			backgroundResId = R.drawable.softpage_center_shadow;
    	    		}
    	}
    	
    	
    	// Both frame and page sizes may be zero; the background resource is still chosen first,
    	// but nothing is allocated for an empty layout.
    	if(origWidth==0||origHeight==0)
    		return null;
    	
        // The preview is drawn at half the layout size, so every frame coordinate below is
        // multiplied by 0.5f; e.g. a 2000x1000 frame yields a 1000x500 bitmap.
        Bitmap bmBackground = Bitmap.createBitmap( (int)(origWidth*0.5f ), (int) (origHeight*0.5f), Config.ARGB_8888 );
        Canvas compositeCanvas = new Canvas (bmBackground);
        
       
        // Iterates over the photo list, not the frames, so arImageInfo must not hold more entries
        // than layout.imageFrames or get(i) throws.
        for( int i=0; i<arImageInfo.size(); i++ ) {
			PageLayout.Frame f = (PageLayout.ImageFrame) layout.imageFrames.get(i);
            int left = (int)f.left;
            int top = (int)f.top ;
            int right = (int)(f.left + f.width) ;
            int bottom = (int)(f.top + f.height); 
            // Only left and top are clamped; right and bottom keep the frame's full extent, so a
            // frame hanging off the left edge is drawn narrower rather than shifted.
            if( left<0 ) {
            	left=0;
            	}
            if( top<0 ) {
            	top=0;
            	}

            PhotoInfo pi =  (PhotoInfo ) arImageInfo.get( i );
            // A null entry marks an empty slot and is filled with a grey placeholder instead of a
            // photo.
            if (pi ==null)
            {
        		Paint backColor= new AntiAliasPaint();
        		backColor.setColor(Color.parseColor("#b3b3b3"));
        		compositeCanvas.drawRect(left*0.5f, top*0.5f, (int)(right*0.5f), (int) (bottom*0.5f), backColor);
           
            }
            else
            {
            // This appends to pi.path on every call, so rendering the same checked PhotoInfo twice
            // gives a path ending "_.jpg_.jpg".
            if( pi.checked ) pi.path += "_.jpg";
            if( ! new File( pi.path ).exists() ) {
            } 
            else
   
		{
    	 pi.updateRotationAndSize();
		 pi.computeCropRect ( f.width, f.height );
		 
		 
		 // Decoding at 256 keeps memory low for a thumbnail; a null result means the file could
		 // not be decoded, and the frame is skipped without a placeholder.
		 Bitmap image = AppUtils.loadBitmapRotated ( pi.path, 256, pi.rotation);
		 if(image==null) continue;
		 // Scale maps crop coordinates, measured on the oriented full-size photo, onto the
		 // downsampled bitmap; e.g. a 4000 px wide photo decoded to 250 px gives 0.0625, so
		 // cropLeft 800 becomes x 50.
		 float scale = (float)image.getWidth() / pi.getOrientedWidth();
		 int x = (int)(pi.cropLeft * scale );
		 int y = (int)(pi.cropTop *scale) ;
         int w = (int)(( pi.cropRight - pi.cropLeft )*scale ); 
         int h =  (int)(( pi.cropBottom - pi.cropTop )*scale); 
         
         if(x<0) x=0;
         if(y<0) y=0;
         // Clamps the crop so the source rect stays inside the decoded bitmap; rounding after
         // scaling can push x+w a pixel or more past the edge.
         if(x+w>image.getWidth())
        	 w=image.getWidth()-x;
         if(y+h>image.getHeight())
        	 h=image.getHeight()-y;
         
         // A zero-sized crop would make Bitmap.createBitmap throw, so the frame is skipped and
         // left blank.
         if(w==0||h==0)
        	 continue;
         
         
         Bitmap cropped = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		 Canvas croppedCanvas = new Canvas (cropped);
		 
		 croppedCanvas	.drawBitmap( image, 
				 						new Rect(x,y, x+w, y+h),
						 				new Rect(0, 0, w, h), paint);
		 // The source is recycled as soon as its crop has been copied, since only the cropped copy
		 // is drawn.
		 image.recycle();
         
         if(cropped!=null)
         {
        	 Drawable layer = new BitmapDrawable(cropped);
        	 layer.setBounds((int)(left*0.5f),(int)(top*0.5f),(int)(right*0.5f),(int)(bottom*0.5f));
        	 layer.draw(compositeCanvas);
        	 cropped.recycle();
         }
         // A hidden photo gets the low-dimension alert icon, 150 layout units square, centred on
         // the frame before halving, so it is 75 px on the preview.
         if(pi.hidden)
         {
        	 try {
        		 AssetManager assets = context.getAssets();
        		 BufferedInputStream bis = new BufferedInputStream(assets.open("utils/low_dimension_alert.png"));
  	           	 Drawable drawLowDimen = new BitmapDrawable (bis);
  	           	 Bitmap bitmapLowDimen=BitmapFactory.decodeStream (assets.open("utils/low_dimension_alert.png"));
		         if(bitmapLowDimen!=null)
		         {	 
		        	 int centerX=(right-left)/2+left;
		        	 int centerY=(bottom-top)/2+top;
		         	drawLowDimen.setBounds((int)((centerX-75)*0.5f), (int)((centerY-75)*0.5f), (int)((centerX+75)*0.5f), (int)((centerY+75)*0.5f));
		         	drawLowDimen.draw(compositeCanvas);
		         	bitmapLowDimen.recycle();
		         }
        	 } catch (IOException e) {
 				e.printStackTrace();
 				}
         }
        }
		
            }
        }
        // A one-pixel grey border is drawn around the whole preview after the photos so it stays
        // visible over them.
        Paint p = new AntiAliasPaint();
        p.setColor( Color.parseColor("#b3b3b3") );
        p.setStrokeWidth(1.0f);
        compositeCanvas.drawLine( 0, 0, bmBackground.getWidth(),0, p );
        compositeCanvas.drawLine( bmBackground.getWidth(),0, bmBackground.getWidth(), bmBackground.getHeight(), p );
        compositeCanvas.drawLine( 0, bmBackground.getHeight(), bmBackground.getWidth(), bmBackground.getHeight(), p );
        compositeCanvas.drawLine( 0, 0,0, bmBackground.getHeight(), p);
//		*******************print center cover
           
        int imageW=(int)((float)bmBackground.getWidth()*0.0515f);
        Bitmap bitmap=BitmapFactory.decodeResource(context.getResources(),backgroundResId);
        Rect rectSrc=new Rect(0,0,bitmap.getWidth(),bitmap.getHeight());
        Rect rectDst=new Rect((bmBackground.getWidth()-imageW)/2,0,(bmBackground.getWidth()-imageW)/2+imageW,bmBackground.getHeight());
        compositeCanvas.drawBitmap(bitmap,rectSrc,rectDst,paint);
        bitmap.recycle();
        
        return bmBackground;
    }
    
    public static String getCurrentDate() {
        Date now = new Date();
        SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd" );
        return df.format( now );
    }
    /**
     * Several codes share a print size string here, so this is not an inverse of paperSizeToCode;
     * e.g. 22, 23 and 32 all give "11x8".
     */
    public static final String codeToPrintSize( int modelCode )
    {
    	String modelName;
    	switch(modelCode)
    	{
    	case 30:	modelName="11x16";break;
    	case 31:	modelName="15x22";break;
    	case 24:	modelName="15x10";break;
    	case 34:	modelName="20x28";break;
    	case 23:	modelName="11x8";break;
    	case 32:	modelName="11x8";break;
    	case 26:
    	case 28:	modelName="8x4";break;
    	case 25:	modelName="6x8";break;
    	case 22:	modelName="11x8";break;
    	case 29:	modelName="11x16";break;
    	case 27:	modelName="8x6";break;
    	case 33:	modelName="4x5";break;
    	default:	modelName="8x6";
    	}
    	return modelName;
    }
    public static final String codeToStickerSize( int modelCode )
    {
    	String modelName;
    	switch(modelCode)
    	{
    	case 1:	modelName="5x5";break;
    	case 2:	modelName="2x2";break;
    	case 3:	modelName="1x1";break;
    	case 4:	modelName="3x2";break;
    	case 5:	modelName="5x8";break;
    	case 6:	modelName="9x8";break;
    	case 7:
    	case 8:	modelName="5x8";break;
    	case 9:	modelName="2.5x3.7";break;
    	case 10 : modelName="2.6x4";break;
    	case 11 : modelName="5x5";break;
    	case 12 : modelName="1.5x1.5";break;
    	default:	modelName="";
    	}
    	return modelName;
    }
    /**
     * Unknown strings fall back to 21, the lowest code accepted by getCoverName.
     */
    public static final int paperSizeToCode( String paperSize )
    {
		switch(paperSize)
		{
		case "11x16" : 	return 30;
		case "15x22":	return 31;
		case "15x10":	return 24;
		case "20x28":	return 34;
		case "11x8L":	return 23;
		case "11x8S":	return 32;
		case "8x4" :	return 26;
		case "8x4W":	return 28;
		case "6x8":	return 25;
		case "11x8D":	return 22;
		case "11x16W":	return 29;
		case "8x6W":	return 27;
		case "4x5":	return 33;
		default:		return 21;
		}
    }
    public static final String getStickerSizeLabel( int modelCode )
    {
    	String modelName;
    	switch(modelCode)
    	{
    	
    	case 9:	modelName="사각S";break;
    	
    	case 10 : modelName="사각M";break;
    	case 11 : modelName="사각L";break;
    	
    	default:	modelName="";
    	}
    	
    	return modelName;
    }
    
    public static final String getDisplayType(int paperSize)
    {
    	String disp_type="desk";
    	
    	switch(paperSize)
    	{
    	case 24:
    	case 31:
    	case 30:
    	case 34:
    	case 23: disp_type="wall";break;
    	case 28:
    	case 29:
    	case 27 :disp_type="wood";break;
    	case 33:disp_type="mini";break;
    	default : disp_type="desk";
    	}
    	return disp_type;
    }
    public static Bitmap createStickerBitmap(Context context, Bitmap frameImgs, String type, int modelNumber, String mSticker_size)
    {
    	AntiAliasPaint paint = new AntiAliasPaint();
    	try
    	{
    		// The option list is shared through a static field and is loaded only when missing or
    		// empty, so later calls reuse whatever was loaded first, even for a different model
    		// number.
    		if(StickerEditActivity.optionList==null||StickerEditActivity.optionList.size()==0)
    			StickerEditActivity.optionList=new AllDesignLoader(modelNumber,context).items;
    		
    		String frameSize=mSticker_size;
    		String x_hot="",y_hot="",width="",height="";
    		// An empty size string picks a default per model; model 9 and any unknown model use
    		// "2.5x3.7".
    		if("".equals(frameSize))
    		{
	    		switch(modelNumber)
	    		{
	    		case 11:frameSize="5x5";break;
	    		case 10:frameSize="2.6x4";break;
	    		case 9:
	    		default:frameSize="2.5x3.7";
	    		}
    		}
    		// The loop does not stop at a match, so if several items share the name, the last one
    		// wins. The four geometry values are read from the size, path, version and hot fields,
    		// each with "mm" stripped.
    		for(int i=0;i<StickerEditActivity.optionList.size();i++)
    		{
    			ItemDetail item=StickerEditActivity.optionList.get(i);
    			if(item.name.equals(frameSize))
    			{
    				width=item.size.replaceAll("mm", "");
    				height=item.path.replaceAll("mm", "");
    				x_hot=item.version.replaceAll("mm", "");
    				y_hot=item.hot.replaceAll("mm", "");
    			}
    				
    		}
    		int resourceID = R.drawable.s_silver_s5;
			switch(modelNumber)
			{
			case 11:
				resourceID=R.drawable.l_silver_s5;
				break;
			case 10:
				if(type.equals("svr"))
					resourceID=R.drawable.m_silver_s6;
				else
					resourceID=R.drawable.m_white_s6;
				break;
			case 9:
				if(type.equals("svr"))
					resourceID=R.drawable.s_silver_s5;
				else
					resourceID=R.drawable.s_white_s5;
					
			break;
			default:
			break;
			}
    		
    		
    		Bitmap t = BitmapFactory.decodeResource(context.getResources(), resourceID);
    		Bitmap b = Bitmap.createBitmap( t.getWidth(), t.getHeight(), Config.ARGB_8888 );
    		int w=b.getWidth();
    		int h=b.getHeight();
    		Canvas c = new Canvas (b);
    		c.drawBitmap(t, 0, 0, paint);
    		
    		// Hot-spot values are in millimetres against a 140x200 reference, scaled to the
    		// supplied image; e.g. a 700 px wide image gives widthScale 5.
    		float widthScale=(float)frameImgs.getWidth()/140;
    		float heightScale=(float)frameImgs.getHeight()/200;
    		
    		// If no item matched, these strings stay empty, Float.valueOf throws, and the catch
    		// below logs and falls through to return null.
    		int x0=(int)(Float.valueOf(x_hot)*widthScale);
    		int y0=(int)(Float.valueOf(y_hot)*heightScale);
    		int x1=(int)(Float.valueOf(width)*widthScale);
    		int y1=(int)(Float.valueOf(height)*heightScale);
    		Rect rectSrc=new Rect(x0,y0,x0+x1,y0+y1);
    		Rect rectDst=new Rect(0, 0, t.getWidth(), t.getHeight());
    		// A negative y offset would read above the source image, so the source starts at row 0
    		// and the destination is pushed down by the same fraction; e.g. y0 -20 and y1 100
    		// start the photo at 20% of the template height.
    		if(y0<0)
    		{
    			rectSrc=new Rect(x0,0,x0+x1,y0+y1);
    			float heightRate=-(float)y0/y1;
    			rectDst=new Rect(0,(int)((float)heightRate*t.getHeight()),t.getWidth(),(int) t.getHeight());
    		}
    		c.drawBitmap(frameImgs,rectSrc,rectDst,paint );
    		// The template is drawn again on top so its frame border covers the pasted photo
    		// edges.
    		c.drawBitmap(t, 0, 0, paint);
    		return b;
    	}
    	catch(Exception e)
        {
    		Log.d("tinsticker image file:","file not found");
        }
    	catch(OutOfMemoryError o)
    	{
    		o.printStackTrace();
    		return null;
    	}
    	// Every path that reaches this point returns null; the paints set up below are never used.
    	Paint drawable=new Paint(); Paint linePaint=new Paint();

		drawable.setAntiAlias(true);
		drawable.setFilterBitmap(true);
		drawable.setDither(true);
		
		
		drawable.setSubpixelText(true);
		drawable.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		linePaint.setAntiAlias(true);
		linePaint.setFilterBitmap(true);
		linePaint.setDither(true);
		
		linePaint.setSubpixelText(true);
    	return null;
    }
    /**
     * Reads the per-page price from a JSON string in preferences for the given cover type; unknown
     * types use the hard 88 entry.
     */
    public static int getOldPagePrice(Context context, int type )
	{
    	int price=0;
    	SharedPreferences Pref = context.getSharedPreferences("fenralix_photo", context.MODE_PRIVATE);
    	try	{
    		
    		JSONObject jObj;
    		switch (type) {
    			case 1:
			    	jObj = new JSONObject (Pref.getString("dicahard88CoverPriceOld", "{}"));
			    	break;
			    case 2:
			    	jObj = new JSONObject (Pref.getString("dicaleather88CoverPriceOld", "{}"));
    		    	break;
			    case 3:
		    		jObj = new JSONObject (Pref.getString("dicahard66CoverPriceOld", "{}"));
					break;
			    case 4:
		    		jObj = new JSONObject (Pref.getString("dicaleather66CoverPriceOld", "{}"));
					break;
    			case 7:
    				jObj = new JSONObject (Pref.getString("dicahard75CoverPriceOld", "{}"));
					break;
			    case 8:
		    		jObj = new JSONObject (Pref.getString("dicaleather75CoverPriceOld", "{}"));
    				break;
    			case 9:
    				jObj = new JSONObject (Pref.getString("dicahard108CoverPriceOld", "{}"));
					break;
			    case 10:
		    		jObj = new JSONObject (Pref.getString("dicaleather108CoverPriceOld", "{}"));
    				break;
    			case 11:
    				jObj = new JSONObject (Pref.getString("dicahard1010CoverPriceOld", "{}"));
					break;
			    case 12:
		    		jObj = new JSONObject (Pref.getString("dicaleather1010CoverPriceOld", "{}"));
    				break;
    			case 22:
				    jObj = new JSONObject (Pref.getString("probookleather1411CoverPrice", "{}"));
					break;
    			case 23:
    				jObj = new JSONObject (Pref.getString("probookleather1212CoverPrice", "{}"));

					break;
    			default :
					jObj = new JSONObject (Pref.getString("dicahard88CoverPriceOld", "{}"));
					break;
    		}	
	    	
			// A missing preference parses as "{}", so getString throws JSONException and the price
			// stays 0, as it does for a non-numeric value.
			price = Integer.parseInt(jObj.getString("page_price"));
			
			return price;
    	} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}  
    	return price;
	}
    /**
     * Same lookup as getOldPagePrice but against the current price keys, which also cover
     * soft-cover types 13 to 21.
     */
    public static int getPagePrice(Context context, int type )
	{
    	int price=0;
    	SharedPreferences Pref = context.getSharedPreferences("fenralix_photo", context.MODE_PRIVATE);
    	try	{
    		
    		JSONObject jObj;
    		switch (type) {
    			case 9:
    				jObj = new JSONObject (Pref.getString("dicahard108CoverPrice", "{}"));
					break;
			    case 10:
		    		jObj = new JSONObject (Pref.getString("dicaleather108CoverPrice", "{}"));
    				break;
    			case 11:
    				jObj = new JSONObject (Pref.getString("dicahard1010CoverPrice", "{}"));
					break;
			    case 12:
		    		jObj = new JSONObject (Pref.getString("dicaleather1010CoverPrice", "{}"));
    				break;
    			
    		    case 13:
		    		jObj = new JSONObject (Pref.getString("dicasoft88CoverPrice", "{}"));
    	    		break;
    	    	case 14:
    	    		jObj = new JSONObject (Pref.getString("dicasoft66CoverPrice", "{}"));
    				break;
    	    	case 15:
    	    		jObj = new JSONObject (Pref.getString("dicasoft75CoverPrice", "{}"));
    				break;
    	    	case 16:
    	    		jObj = new JSONObject (Pref.getString("dicasoft108CoverPrice", "{}"));
    				break;
    	    	case 17:
    	    		jObj = new JSONObject (Pref.getString("dicasoft1010CoverPrice", "{}"));
    				break;
    	    	case 18:
    	    		jObj = new JSONObject (Pref.getString("dicasoft46CoverPrice", "{}"));
    				break;
    	    	case 19:
    	    		jObj = new JSONObject (Pref.getString("dicasoft57CoverPrice", "{}"));
    				break;
    	    	case 20:
    	    		jObj = new JSONObject (Pref.getString("dicasoftB5CoverPrice", "{}"));
    				break;
    	    	case 21:
    	    		jObj = new JSONObject (Pref.getString("dicasoftA4CoverPrice", "{}"));
    	    		break;
    				
    	    	case 22:
				    jObj = new JSONObject (Pref.getString("probookleather1411CoverPrice", "{}"));
					break;
    			case 23:
    				jObj = new JSONObject (Pref.getString("probookleather1212CoverPrice", "{}"));

					break;
                case 1:
				    jObj = new JSONObject (Pref.getString("dicahard88CoverPrice", "{}"));
			    	break;
			    case 2:
			    	jObj = new JSONObject (Pref.getString("dicaleather88CoverPrice", "{}"));
			    	break;
			    case 3:
		    		jObj = new JSONObject (Pref.getString("dicahard66CoverPrice", "{}"));
					break;
			    case 4:
		    		jObj = new JSONObject (Pref.getString("dicaleather66CoverPrice", "{}"));
					break;
    			case 7:
    				jObj = new JSONObject (Pref.getString("dicahard75CoverPrice", "{}"));
					break;
			    case 8:
		    		jObj = new JSONObject (Pref.getString("dicaleather75CoverPrice", "{}"));
    				break;
    				
    			default :
					jObj = new JSONObject (Pref.getString("dicahard88CoverPrice", "{}"));
					break;
    		}	
	    	price = Integer.parseInt(jObj.getString("page_price"));
			return price;
    	} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}  
    	return price;
	}
}
