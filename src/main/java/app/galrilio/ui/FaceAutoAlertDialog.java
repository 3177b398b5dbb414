/*
 * Asks the user to confirm one automatic face edit during the activity's auto-edit loop. Both
 * answers advance the activity's processedCount and call runAutoEditStep, so the loop continues
 * after the dialog closes. A preview of the photo with the detected boxes is drawn once the image
 * view has a height.
 */
package app.galrilio.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;

import app.render.AppUtils;

import fenralix.app.R;
import fenralix.app.olddicabook.GalriLioEditActivity;
import fenralix.app.galrilio.PageLayout;

public class FaceAutoAlertDialog extends Dialog {
	public GalriLioEditActivity editActivity;
	public PageImage pageData;
	public int pageIndex;
	public ImageView imageView;
	public CheckBox chkApplyAll;
	
	public FaceAutoAlertDialog(Context context, GalriLioEditActivity activity, PageImage data, int index) {
		super(context);			
		editActivity = activity;
		pageData = data;
		pageIndex = index;
	}

    /** Called when the dialog is created. */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {                      
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_face_auto_alert);
        
        imageView = findViewById(R.id.imagePhoto);
        chkApplyAll = findViewById(R.id.chkApplyAll);
        
        // ########################
        // 닫기 버튼을 눌렀을 때를 처리하는 부분
        // ########################
        View view = findViewById(R.id.imageClose);
        view.setOnClickListener (
        	new View.OnClickListener() {
        		@Override
    			public void onClick(View view) { FaceAutoAlertDialog.this.dismiss(); }
        	}
        );
        
        view = findViewById(R.id.btnYes);
        view.setOnClickListener (
        	new View.OnClickListener() { 
        		@Override
        		public void onClick(View v) { 
        			FaceAutoAlertDialog.this.dismiss();
        			
        			// Checking "apply all" only raises designChanged on the activity. The current
        			// image is handled the same way either way.
        			if (chkApplyAll.isChecked()) {
        				editActivity.designChanged = true;
        			}
        			// The image is chosen by the activity's currentPage and processedCount, not by
        			// this dialog's pageIndex.
        			PageLayout book = GalriLioEditActivity.pages.get(editActivity.currentPage);
        			PageImage pageInfo= book.images.get(editActivity.processedCount);
        			
        			// Only an image not yet loaded is changed. It is marked loaded and modified,
        			// written back to both lists, and the page's anchorIndex is reset to -1.
        			if (!pageInfo.loaded) {
        				pageInfo.loaded = true;
        				pageInfo.modifiedFlag = true;
        				book.images.set(editActivity.processedCount, pageInfo);
        				// bookPages and galriLio.bookInfo are both written so the two copies of
        				// the page stay in step.
        				editActivity.galriLio.pageImageGrid.get(editActivity.currentPage).set(editActivity.processedCount, pageInfo); 
        				book.anchorIndex = -1;
        			}

        			// Yes and No both move on to the next image before asking the activity for the
        			// next step.
        			editActivity.processedCount++;
        			editActivity.runAutoEditStep(FaceAutoAlertDialog.this.pageIndex);
        		}
        	}
        );
        
        view = findViewById(R.id.btnNo);
        view.setOnClickListener (
        	new View.OnClickListener() { 
        		@Override
        		public void onClick(View v) { 
        			FaceAutoAlertDialog.this.dismiss();
        			editActivity.processedCount++;
        			editActivity.runAutoEditStep(FaceAutoAlertDialog.this.pageIndex);
        		}
        	}
        );

        // The preview is deferred by 100 ms because the image view has no height before layout.
        previewHandler.sendEmptyMessageDelayed(0, 100);
    }
	
	public Handler previewHandler = new Handler() {
	    public void handleMessage(Message msg) {
	    	// Until the view has been measured, the handler re-posts itself every 100 ms.
	    	if (imageView.getHeight() > 0) {
	    		Bitmap preview = AppUtils.loadBitmapRotated(pageData.name, 512, pageData.type2);
				// The bitmap is scaled to the view's height and keeps its aspect ratio. For
				// example, 400x300 with a 600-pixel view gives a ratio of 1.333 and a size of
				// 800x600.
				float ratio = (float)preview.getWidth()/(float)preview.getHeight();
				int height = imageView.getHeight();
				preview = Bitmap.createScaledBitmap(preview, (int)(height*ratio), height, false);
		    	
				// Box coordinates are scaled by view height over filter.top. For example, a view
				// height of 600 and a top of 1200 give a scale of 0.5.
				float scale = (float)height/pageData.filter.top;	    			     

				Paint p = new Paint();
				p.setColor(Color.YELLOW);
				p.setStyle(Paint.Style.STROKE);
				p.setStrokeWidth(5*1);

				Paint p2 = new Paint();
				p2.setColor(Color.RED);
				p2.setStyle(Paint.Style.STROKE);
				p2.setStrokeWidth(5*1);

				Canvas cv = new Canvas(preview);
				for (int i=0;i<pageData.filter.items.size();i++) {
					app.model.Bounds r = pageData.filter.items.get(i);
					// right and bottom are added to left and top, so each item is drawn as an
					// offset plus a size.
					cv.drawRect(r.left*scale, r.top*scale, (r.left+r.right)*scale, (r.top+r.bottom)*scale, p);
				}
				app.model.PageSpec prop = pageData.filter;
				// A second red box is drawn from the filter's width, height, rotation and alpha
				// fields, used as left, top, right and bottom.
				cv.drawRect(prop.width*scale, prop.height*scale, prop.rotation*scale, prop.alpha*scale, p2);
				
				imageView.setImageBitmap(preview);
	    	} else {
    			previewHandler.sendEmptyMessageDelayed(0, 100);	    		
	    	}
	    }
	};
}
