/*
 * Shows a single design passed in under the "Design" extra: its main image, title, text fields and
 * a column of preview images built from its coverItems. Only cover items whose value matches the
 * product's paper size code are shown. Back returns RESULT_CANCELED. Either use button returns
 * RESULT_OK with the same design, which the design list screen handles for request code 10.
 */
package fenralix.app.galrilio.simplebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;

import app.render.AppUtils;
import app.render.PageRenderer;

public class GalriLioDesignDetailViewActivity extends FenralixBaseActivity implements
		OnClickListener {
	public BookData design;
	public int productId;
	public LinearLayout imageLayout;

	@Override
	public void onClick(View v) {

		// The back button and the system back key share one path, so both end with a cancelled
		// result.
		if (v.getId() == R.id.btnBack) {
			onBackPressed();
		}

		else if (v.getId() == R.id.btnUse
				|| v.getId() == R.id.btnBottomUse) {
			Intent resultIntent = new Intent();
			// The received design object goes back as it came, so the caller continues with the
			// same data it sent.
			resultIntent.putExtra("Design", design);

			setResult(Activity.RESULT_OK, resultIntent);
			finish();
			// Passing zero for both animations turns off the close transition, matching how the
			// list screen opens this one.
			overridePendingTransition(0, 0);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.simplebook_design_detail);

		Intent intent = getIntent();
		// Product 1 is used when the caller sets no "Product" extra; it only affects which cover
		// previews pass the filter below.
		productId = intent.getIntExtra("Product", 1);
		// The design is required: every view setup below reads its fields.
		design = (BookData) intent.getSerializableExtra("Design");

		((Button) findViewById(R.id.btnBack)).setOnClickListener(this);
		((Button) findViewById(R.id.btnUse)).setOnClickListener(this);
		((Button) findViewById(R.id.btnBottomUse)).setOnClickListener(this);

		String image = design.commentText;
		final ImageView imgView = findViewById(R.id.imgMain);
		imageLoader.display(image, imgView, displayOptions);
		imgView.setAdjustViewBounds(true);
		((TextView) findViewById(R.id.txtTitle))
				.setText(design.fontFace);
		((TextView) findViewById(R.id.txtImgCnt))
				.setText(design.backgroundFile);
		((TextView) findViewById(R.id.txtSize))
				.setText("파일크기 " + (design.scale) + "MB");
		((TextView) findViewById(R.id.txtDetail)).setText("");
		imageLayout = findViewById(R.id.layoutImage);
			for (int i = 0; i < design.coverItems.size(); i++) {
				// Items that are not "cover" are always shown; a "cover" item is skipped unless
				// its attrValue equals paperSizeCode(productId), so one product sees only its own
				// size's cover preview.
				if (design.coverItems.get(i).attrType.equals("cover")
						&& !design.coverItems.get(i).attrValue.equals(PageRenderer.paperSizeCode(productId)))
					continue;
	
				AppUtils.getServerUrl(this);
				String imagepath = design.coverItems.get(i).attrImage;
				// The preview address is a fixed base path with the item's attrImage appended.
				String path = "https://app.photobook.example/download/simplebook_v2/preview/"
						+ imagepath;
				ImageView imgV = new ImageView(this);
				imageLoader.display(path, imgV, displayOptions);
				imgV.setAdjustViewBounds(true);
				imgV.setPadding(50, 30, 50, 30);
		
				imageLayout.addView(imgV);
			}
			
		
	}
	

	
	@Override
	public void onBackPressed() {

		// A cancelled result makes the caller's onActivityResult ignore this return.
		setResult(Activity.RESULT_CANCELED);
		finish();
		overridePendingTransition(0, 0);
	}

}
