/*
 * Shows a guide before automatic page editing and hands control back to the edit activity.
 * Creating it clears the activity's designChanged and autoEditing flags. The buttons then start
 * runAutoEditStep on the current page or on every page, or store a preference before closing.
 */
package app.galrilio.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import app.render.AppUtils;

import fenralix.app.R;
import fenralix.app.olddicabook.GalriLioEditActivity;

public class AutoEditGuideDialog extends Dialog {

	public GalriLioEditActivity activity;
	public int mode;
	public Context context;
	
	public AutoEditGuideDialog(Context context, GalriLioEditActivity activity, int mode) {
		super(context);	
		
		this.context = context;
		this.activity = activity;
		this.mode = mode;
	}

    /** Called when the dialog is created. */
	@Override
    public void onCreate(Bundle savedInstanceState)
    {                      
        super.onCreate(savedInstanceState);
        
        // ########################
        // 다이얼로그 생성 및 화면 설정
        // ########################
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_face_auto);
        
        // Both flags are cleared each time the dialog is created, so nothing from an earlier run
        // carries over. Only the all-pages button sets autoEditing back to true.
        activity.designChanged = false;
        activity.autoEditing = false;
        
        // Mode 0 shows the description and the show-again button. Any other mode hides only the
        // button and leaves the description as the layout defines it.
        if (mode == 0) {
        	findViewById(R.id.txtDescription).setVisibility(View.VISIBLE);
        	findViewById(R.id.btnAgainShow).setVisibility(View.VISIBLE);
        } else {
        	findViewById(R.id.btnAgainShow).setVisibility(View.GONE);            	
        }

        
        // ########################
        // 닫기 버튼을 눌렀을 때를 처리하는 부분
        // ########################
        View view = findViewById(R.id.imageClose);
        view.setOnClickListener (
        	new View.OnClickListener() {
        		@Override
    			public void onClick(View view) { dismiss(); }
        	}
        );
        
        view = findViewById(R.id.btnCurrentPage);
        view.setOnClickListener (
        	new View.OnClickListener() {
        		@Override
    			public void onClick(View view) {
	            	dismiss();
	            	// The counter is reset before the step runs. The current-page path passes 0 to
	            	// runAutoEditStep, while the all-pages path passes 1.
	            	activity.processedCount = 0;
	            	activity.runAutoEditStep(0);
        		}
        	}
        );
        
        view = findViewById(R.id.btnAllPage);
        view.setOnClickListener (
        	new View.OnClickListener() {
        		@Override
    			public void onClick(View view) {
	            	dismiss();
	            	
	            	// Starts from the first page and shows the progress bar. With 5 pages the page
	            	// text reads "1" and the count text reads "/5)", because currentPage + 1 is
	            	// shown against pages.size().
	            	activity.currentPage = 0;
	            	activity.processedCount = 0;
	            	activity.autoEditing = true;
	            	activity.autoEditStopped = true;
	        		
	            	activity.pageCountText.setText("/" + String.valueOf(GalriLioEditActivity.pages.size()) + ")");
	        		activity.autoEditPageText.setText(String.valueOf(activity.currentPage+1));
	        		activity.autoEditLayout.setVisibility(View.VISIBLE);
	        		
	            	activity.runAutoEditStep(1);
        		}
        	}
        );

        view = findViewById(R.id.btnAgainShow);
        view.setOnClickListener (
        	new View.OnClickListener() {
        		@Override
    			public void onClick(View view) { 
	            	// Stores 1 under the guide preference key before closing; neither of the other
	            	// buttons writes it.
	            	AppUtils.setPrefInt(context, "galrilio_autoedit_guide", 1);
		            dismiss();
        		}
        	}
        );
    }
}
