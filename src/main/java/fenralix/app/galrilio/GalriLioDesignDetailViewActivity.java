/*
 * Shows the details of one design received in the launching intent. onCreate fills the header
 * image and text views from fields of the BookData, then adds preview images for its cover items.
 * Back ends the screen with RESULT_CANCELED. Either use button ends it with RESULT_OK and returns
 * the same design under "Design".
 */
package fenralix.app.galrilio;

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

public class GalriLioDesignDetailViewActivity extends FenralixBaseActivity implements View.OnClickListener {
	public BookData design;
	public LinearLayout imageLayout;

	public int productId;


	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		finish();
		// Both exit paths finish with overridePendingTransition(0, 0), so the screen closes
		// without animation.
		overridePendingTransition(0, 0);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnBack:
			onBackPressed();
			break;
		case R.id.btnBottomUse:
		case R.id.btnUse:
			Intent i = new Intent();
			i.putExtra("Design", design);
			setResult(RESULT_OK, i);
			finish();
			overridePendingTransition(0, 0);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_design_detail);

		Intent intent = getIntent();

		// A missing "Product" extra defaults to 1, and this id selects the paper size code that
		// filters the cover previews.
		productId = intent.getIntExtra("Product", 1);
		// The intent must carry a design, because onCreate reads its fields right away.
		design = (BookData) intent.getSerializableExtra("Design");

		Button btn = findViewById(R.id.btnBack);
		btn.setOnClickListener(this);

		btn = findViewById(R.id.btnUse);
		btn.setOnClickListener(this);

		btn = findViewById(R.id.btnBottomUse);
		btn.setOnClickListener(this);

		ImageView imageView = findViewById(R.id.imgMain);
        String url = design.sizeLabel;
		imageLoader.displayImage(url, imageView, displayOptions);
		imageView.setAdjustViewBounds(true);

		TextView text = findViewById(R.id.txtTitle);
		text.setText(design.fontFace);

		text = findViewById(R.id.txtImgCnt);
		text.setText(design.backgroundFile);

		text = findViewById(R.id.txtSize);
		// design.scale is shown after the file-size label as a number of megabytes.
		text.setText("파일크기 " + design.scale + "MB");

		text = findViewById(R.id.txtDetail);
		text.setText("");

		imageLayout = findViewById(R.id.layoutImage);
		// Non-cover items always get a preview, while cover items get one only when attrValue
		// equals the product's paper size code.
		for (int i = 0; i < design.coverItems.size(); i++) {
			// Cover previews are only shown for the selected product's paper size
			if(!design.coverItems.get(i).attrType.equals("cover") || design.coverItems.get(i).attrValue.equals(PageRenderer.paperSizeCode(productId))) {
				AppUtils.getServerUrl(this);
				// Each preview URL joins a fixed download path with the item's attrImage file
				// name.
				url = "https://app100.photobook.example/download/galrilio_v2/preview/" + design.coverItems.get(i).attrImage;
				ImageView img = new ImageView(this);
				imageLoader.displayImage(url, img, displayOptions);
				img.setAdjustViewBounds(true);
				img.setPadding(50, 30, 50, 30);
				// Previews are appended to imageLayout in the same order as coverItems.
				imageLayout.addView(img);
			}
		}
	}
}
