/*
 * Shows one calendar design from the "Design" extra: its main image and text, then a vertical
 * stack of page previews that onCreate adds to layoutImage. Either use button returns the same
 * design with RESULT_OK, and back returns RESULT_CANCELED; both turn off the transition animation.
 * productId picks the editor page name, and that name decides whether inner odd pages are skipped.
 */
package fenralix.app.newcalendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

import app.render.AppUtils;
import app.render.PageRenderer;

public class CalendarDesignDetailViewActivity extends FenralixBaseActivity implements View.OnClickListener {
	public CalendarTheme design;
	/**
	 * Defaults to 21 when the Intent has no "Product" extra; PageRenderer.getEditorPage maps it to
	 * the name that is checked for "S".
	 */
	public int productId = 21;
	
	public LinearLayout imageLayout;
	
	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);
		finish();
		overridePendingTransition(0, 0);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.calendar_design_detail);
        
        productId = getIntent().getIntExtra("Product", 21);
		design = (CalendarTheme) getIntent().getSerializableExtra("Design");
		
		((Button)findViewById(R.id.btnBack)).setOnClickListener(this);
        ((Button)findViewById(R.id.btnUse)).setOnClickListener(this);
        ((Button)findViewById(R.id.btnBottomUse)).setOnClickListener(this);
		
        ImageView imgMain = findViewById(R.id.imgMain);
		// fontName is used as the main image source; thumbFile fills the title, and title fills
		// the image count line.
		imageLoader.display(design.fontName, imgMain, displayOptions);
        imgMain.setAdjustViewBounds(true);
		((TextView) findViewById(R.id.txtTitle)).setText(design.thumbFile);
		((TextView) findViewById(R.id.txtImgCnt)).setText(design.title);
		((TextView) findViewById(R.id.txtSize)).setText("파일크기 "+design.ratio+"MB");
		((TextView) findViewById(R.id.txtDetail)).setText("");
		
		imageLayout = findViewById(R.id.layoutImage);
		
		String coverName = PageRenderer.getEditorPage(CalendarDesignDetailViewActivity.this, productId);
		
		for(int i=0; i<design.pages.size(); i++) {
			
			// 단면 상품은 첫/마지막 페이지를 제외한 홀수 페이지를 건너뜀
			if(coverName.contains("S") && i != 0 && i != design.pages.size()-1) {
				// With 6 pages and an "S" name, indexes 0, 2, 4 and 5 are shown: 1 and 3 are odd
				// and skipped, and 5 stays because it is the last page.
				if(i % 2 == 1) continue;
			}
			
			ImageView thumbView = new ImageView(CalendarDesignDetailViewActivity.this);
			AppUtils.getServerUrl(CalendarDesignDetailViewActivity.this);
			// Each preview comes from a fixed download folder, with the page's label as the file
			// name.
			String pageFile = "https://app100.photo.example/download/" + "2018_carlendar_s2" +"/preview/" + design.pages.get(i).label;
			imageLoader.display(pageFile, thumbView, displayOptions);
			thumbView.setAdjustViewBounds(true);
			thumbView.setPadding(50, 30, 50, 30);
			imageLayout.addView(thumbView);	
		}
		
		findViewById(R.id.txtSize).setVisibility(View.GONE);
		findViewById(R.id.txtWifidesc).setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnBack) {
			onBackPressed();
		} else if (id == R.id.btnBottomUse || id == R.id.btnUse) {
			// Both use buttons return the same design in "Design"; the selector continues with it
			// when the request code is 10.
			Intent data = new Intent();
			data.putExtra("Design", design);
			setResult(Activity.RESULT_OK, data);
			finish();
			overridePendingTransition(0, 0);
		}
	}
}
