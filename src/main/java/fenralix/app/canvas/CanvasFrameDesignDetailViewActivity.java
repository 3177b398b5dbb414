/*
 * Shows the detail page of a canvas frame design received as the "Design" extra and lets the user
 * pick it. onCreate wires the back and use buttons and starts ProductInfoLoadTask. That task shows
 * a loading dialog and fetches product information in the background. Back on the UI thread it
 * fills the text views and loads up to four product images through imageTransform. Choosing the
 * design returns it as "Design" with RESULT_OK, back returns RESULT_CANCELED, and both close
 * without a transition animation.
 */
package fenralix.app.canvas;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;

import app.render.AppUtils;
import app.render.PageRenderer;

import app.upload.LoadingDialog;

import imageloader.ImageLoader;
import image.ImageRequest;
import image.ImageTransformation;

public class CanvasFrameDesignDetailViewActivity extends FenralixBaseActivity implements View.OnClickListener {

	public BookData designInfo;
	/**
	 * Scales each product image to the display width minus 20dp, keeping its aspect ratio: with a
	 * 1080px display and 20dp = 60px, an 800x600 bitmap becomes 1020 by (int)(1020 / 800f * 600) =
	 * 765.
	 */
	public ImageTransformation imageTransform = new ImageTransformation() {
		@Override
		public String getKey() {
			return "transformation desiredWidth";
		}
		@Override
		public Bitmap transform(Bitmap bitmap) {
			int desiredWidth = getWindowManager().getDefaultDisplay().getWidth() - PageRenderer.dpToPx(CanvasFrameDesignDetailViewActivity.this, 20.0F);
			
			final Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, desiredWidth, (int) (desiredWidth / (float) bitmap.getWidth() * bitmap.getHeight()), false);
	        // createScaledBitmap can hand back the same instance, so the source is recycled only
	        // when a new bitmap was made; recycling the returned one would leave the image view
	        // with a dead bitmap.
	        if (scaledBitmap != bitmap) {
	            bitmap.recycle();
	        }
	        return scaledBitmap;
		}
		
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.canvas_design_detail);
		
		// designInfo must be set before the task runs, since doInBackground builds its query from
		// it.
		designInfo = (BookData)getIntent().getSerializableExtra("Design"); 
		
		final Button back = findViewById(R.id.btnBack);
		back.setOnClickListener(this);
		
	    final Button use_frame = this.findViewById(R.id.btnBottomUse);
	    use_frame.setOnClickListener(this);

	    new ProductInfoLoadTask().execute();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnBack: onBackPressed();
									break;
		// Both use buttons share one branch that returns the design unchanged under the same key
		// it arrived with.
		case R.id.btnUse: 	 
		case R.id.btnBottomUse : {		
						
						Intent rvaData = new Intent();
			            rvaData.putExtra("Design",designInfo);
			            setResult(RESULT_OK, rvaData);
			            finish();
			            overridePendingTransition(0, 0);
							}        				
		}
	}
	
	@Override
	public void onBackPressed() {
	    setResult(RESULT_CANCELED);
		finish();
		overridePendingTransition(0, 0);
	}
	
	public class ProductInfoLoadTask extends AsyncTask<Void, Void, Void> {
		public LoadingDialog progressDialog;
		/**
		 * Starts empty so that a failed fetch, whose IOException is only logged, leaves it empty
		 * and onPostExecute just dismisses the dialog.
		 */
		public String responseJson = "";
		
		@Override
		public void onPreExecute() {
			progressDialog = new LoadingDialog(CanvasFrameDesignDetailViewActivity.this);
			progressDialog.show();
		}
		
		@Override
		public Void doInBackground(Void... params) {
			AppUtils.getServerUrl(CanvasFrameDesignDetailViewActivity.this);
			String url = "https://app.photobook.example/";
			url += "/api/preview.class.asp?mode=canvas_information";
			// The query values come from the design's version, thumbnail and fontStyle fields,
			// sent as book_type, book_size and book_content.
			url += "&book_type="+designInfo.version;
			url += "&book_size="+designInfo.thumbnail;
			url += "&book_content="+designInfo.fontStyle;
			
	        
			try {
				responseJson = AppUtils.getEucKrPage(CanvasFrameDesignDetailViewActivity.this, url);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			// On an empty response only the loading dialog is dismissed.
			if (!responseJson.equals("")) {
				try {
					// getString throws JSONException for any missing key, so a partial response
					// fills the views reached so far and then falls to the dismiss after the
					// catch.
					JSONObject entity = new JSONObject(responseJson);
					//디자인 정보 파싱성공
					if(entity.getString("result").equals("success")) { 
						//제품명
						TextView titleText = findViewById(R.id.txtTitle);
						titleText.setText(entity.getString("product_name"));
						
						//정가
						TextView originalPriceText = findViewById(R.id.txtOriginalPrice);
						originalPriceText.setText(entity.getString("product_price"));
						// OR-ing the flag adds strike-through to the list price without dropping
						// the view's other paint flags.
						originalPriceText.setPaintFlags(originalPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
						
						//할인가격
						TextView discountPriceText = findViewById(R.id.txtSellingPrice); 
						discountPriceText.setText("→"+entity.getString("product_discount_price"));
						
						//제품 크기
						TextView productSizeText = findViewById(R.id.txtFrameSize);
						productSizeText.setText(entity.getString("product_size"));
						
						//사진크기
						TextView photoSizeText = findViewById(R.id.txtPhotoSize);
						photoSizeText.setText(entity.getString("photo_size"));
						
						//출력품질
						TextView printText = findViewById(R.id.txtFrameQuanlity);
						printText.setText(entity.getString("product_print"));
						
						//제작기간
						TextView makeDayText = findViewById(R.id.txtProductMakeDay);
						makeDayText.setText(entity.getString("product_make_day"));
						
						//배송료
						TextView deliveryText = findViewById(R.id.txtDeliveryPrice);
						// Shows the delivery price with the method in parentheses, so 3000 and
						// parcel give "3000(parcel)".
						deliveryText.setText(entity.getString("delivery_price")+"("+entity.getString("delivery_method")+")");
						
						//제품이미지 parsing
						if (entity.has("product_img_0")) {
				            // Each image key is optional; a missing one hides its view, and these
				            // first three slots collapse with GONE.
				            ImageRequest imgRequest = ImageLoader.getInstance().load(entity.getString("product_img_0"));
				            imgRequest.transform(imageTransform);
				            ImageView productImg = findViewById(R.id.imgDetail1);
		            		imgRequest.into(productImg, null);
						} else {
							findViewById(R.id.imgDetail1).setVisibility(View.GONE);
						}

						//제품이미지 parsing
						if (entity.has("product_img_1")) {
				            ImageRequest imgRequest = ImageLoader.getInstance().load(entity.getString("product_img_1"));
				            imgRequest.transform(imageTransform);
				            ImageView productImg = findViewById(R.id.imgDetail2);
		            		imgRequest.into(productImg, null);
						} else {
							findViewById(R.id.imgDetail2).setVisibility(View.GONE);
						}
						
						//제품이미지 parsing
						if (entity.has("product_img_2")) {
				            ImageRequest imgRequest = ImageLoader.getInstance().load(entity.getString("product_img_2"));
				            imgRequest.transform(imageTransform);
				            ImageView productImg = findViewById(R.id.imgDetail3);
		            		imgRequest.into(productImg, null);
						} else {
							findViewById(R.id.imgDetail3).setVisibility(View.GONE);
						}

						//제품이미지 parsing
						if (entity.has("product_img_3")) {
				            ImageRequest imgRequest = ImageLoader.getInstance().load(entity.getString("product_img_3"));
				            imgRequest.transform(imageTransform);
				            ImageView productImg = findViewById(R.id.imgDetail4);
		            		imgRequest.into(productImg, null);
						} else {
							// The fourth slot uses INVISIBLE instead, so it keeps its layout space
							// while empty.
							findViewById(R.id.imgDetail4).setVisibility(View.INVISIBLE);
						}
						
						progressDialog.dismiss();
						// Returning here skips the dismiss after the try block on the success
						// path.
						return;
						
					} else { //디자인 정보 조회 실패
						// A non-success result shows a short toast and ends the screen; control
						// then still reaches the dismiss after the try block.
						Toast	toast = Toast.makeText(CanvasFrameDesignDetailViewActivity.this," 상품정보가 등록되어 있지 않습니다.", Toast.LENGTH_SHORT);
						toast.show();
						progressDialog.dismiss();
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				progressDialog.dismiss();
			} else {
				progressDialog.dismiss();
			}
		}
		
	}
}
