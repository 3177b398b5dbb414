/*
 * Shows the detail screen for one design before it is used: the design, page-set list, Product
 * code and Pet flag come from the launching intent, ProductDetailTask fetches product information
 * for the product's paper size and that design in the background, and its result fills the price,
 * size, count, print, production-day and delivery texts plus up to four preview images. The Use
 * button turns the same intent data into a DesignState and opens OutputDesignUpdateActivity with
 * it. With no design in the intent the screen closes at once and no request is sent.
 */
package fenralix.app.output;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.layoutchange.DesignState;
import app.layoutchange.ItemInfo;
import app.model.BookmarkStore;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.upload.LoadingDialog;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;

import imageloader.ImageLoader;
import image.ImageRequest;
import image.ImageTransformation;

public class OutputDesignDetailViewActivity extends FenralixBaseActivity {

	/**
	 * Design read from the "Design" extra; the background task only starts when this is non-null.
	 */
	public BookData design;
	/**
	 * Page sets from the "PageSet" extra; an entry is chosen by comparing its label with the paper
	 * size name of product.
	 */
	public ArrayList<ItemInfo> pageSets;
	public int product;
	public boolean pet;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		setContentView(R.layout.output_design_detail);
	
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	finish();
		    	overridePendingTransition(0, 0);
		    }
		});
		
		design = (BookData)getIntent().getSerializableExtra("Design");
		pageSets = (ArrayList<ItemInfo>)getIntent().getSerializableExtra("PageSet");
		// A missing "Product" extra falls back to 1 and a missing "Pet" extra to false.
		product = getIntent().getIntExtra("Product", 1);
		pet = getIntent().getBooleanExtra("Pet", false);
		
		findViewById(R.id.btnBottomUse).setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	// The state carries the product, the Pet flag as dualPage, the design and its
		    	// fontStyle as title into the update screen.
		    	DesignState state = new DesignState();
				state.designType = product;
				state.dualPage = pet;
				state.galriLio = design;
				state.title = design.fontStyle;
			
				// setup number of pages
				for (int i = 0; i < pageSets.size(); i++)
				{
					ItemInfo iInfo = pageSets.get(i);
					// Each matching entry overwrites pageCount, so the last match wins; with no
					// match pageCount keeps whatever DesignState starts with. Example: a matching
					// entry with number 20 and pet false gives 20 * 2 = 40.
					if (iInfo.label.equals(PageRenderer.getPaperSizeName3(product)))
					{
						state.pageCount = iInfo.number;
						if (!state.dualPage)
							state.pageCount *= 2; // single-page layout doubles the count
					}
				}
				
				// open design edit using the design
				Intent intent = new Intent(OutputDesignDetailViewActivity.this, OutputDesignUpdateActivity.class);
				// putExtra with an object needs it to be Serializable or Parcelable, so
				// DesignState must stay one of those.
				intent.putExtra("Output", state);
				startActivity(intent);
				
				finish();
				// The static bookmark list is emptied each time a design is chosen here.
				BookmarkStore.bookmarks.clear();
		    }
		});
		
		if (design == null) {
			finish();
			overridePendingTransition(0, 0);
		} else {
			(new ProductDetailTask()).execute();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Turns off the transition animation again on every resume, including returns from other
		// screens.
		overridePendingTransition(0, 0);
	}
		
	/**
	 * Scales each loaded preview to the screen width minus 20 dp while keeping its aspect ratio.
	 */
	public ImageTransformation imageTransform = new ImageTransformation() {
		
		@Override
		public String getName() {
			return "transformation desiredWidth";
		}
		
		@Override
		public Bitmap transform(Bitmap arg0) {
			
			// Example: a 1080 px wide display where 20 dp converts to 60 px gives desiredWidth
			// 1020.
			int desiredWidth = getWindowManager().getDefaultDisplay().getWidth() - PageRenderer.dpToPx(OutputDesignDetailViewActivity.this, 20.0f);
				
			// With a 500 x 750 source and desiredWidth 1020 this yields 1020 / 500 * 750 = 1530.
			int newHeight = (int) ((float)desiredWidth / arg0.getWidth() * arg0.getHeight()); // compute corresponding height so image doesn't get distorted
			Bitmap resized = Bitmap.createScaledBitmap(arg0, desiredWidth, newHeight, false);
			// The source is recycled only when scaling returned a different bitmap, so a same-size
			// result is not destroyed before it is returned.
			if (resized != arg0)
				arg0.recycle();
			
			return resized;
		}
	};
	
	/**
	 * Shows a loading dialog, reads the product information off the main thread, then updates the
	 * views on the main thread in onPostExecute.
	 */
	public class ProductDetailTask extends AsyncTask<Void, Void, Void> {
		 
		public LoadingDialog progressDialog;
        public String response = "";
        
          
        @Override
        public void onPreExecute() {

            progressDialog = new LoadingDialog(OutputDesignDetailViewActivity.this);
            progressDialog.show();
        }
          
        @Override
        public Void doInBackground(Void... params) {
              
            AppUtils.getServerUrl(OutputDesignDetailViewActivity.this);
              
            // The query sends the paper size name of product as book_size and the design's
            // fontStyle as book_content.
            String uploadUrl = "https://app100.photobook.example//api/preview.class.asp?mode=paper_fancy_information&book_type=NA&book_size=" + PageRenderer.getPaperSizeName3(product) + "&book_content=" + design.fontStyle;
              
            // On an IOException the response stays "", and onPostExecute then dismisses the dialog
            // and shows a message.
            try { response  = AppUtils.getEucKrPage(OutputDesignDetailViewActivity.this, uploadUrl);


            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
          
        @Override
        public void onPostExecute(Void result) {
            
            if (!response.equals(""))
            {
            	try {
            		JSONObject o = new JSONObject(response);
            		// Every getString below throws JSONException when its key is absent, which
            		// drops to the catch and leaves the remaining views unfilled.
            		if (o.getString("result").equals("success"))
            		{
            			((TextView)findViewById(R.id.txtTitle)).setText(o.getString("product_name"));
            			
            			TextView txtOriginalPrice = findViewById(R.id.txtOriginalPrice);
            			txtOriginalPrice.setText(o.getString("product_price"));
            			// ORing the strike-through flag into the existing paint flags keeps the
            			// flags the TextView already has.
            			txtOriginalPrice.setPaintFlags(txtOriginalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            			
            			((TextView)findViewById(R.id.txtSellingPrice)).setText("→" + o.getString("product_discount_price"));
            			
            			String bookSize = o.getString("book_size");
            			((TextView)findViewById(R.id.txtProductSize)).setText(bookSize);
            			
            			((TextView)findViewById(R.id.txtProductCount)).setText(o.getString("product_count"));
            			
            			((TextView)findViewById(R.id.txtProductQuanlity)).setText(o.getString("product_print"));
            			
            			((TextView)findViewById(R.id.txtProductMakeDay)).setText(o.getString("product_make_day"));
            			
            			((TextView)findViewById(R.id.txtDeliveryPrice)).setText(o.getString("delivery_price") + "(" + o.getString("delivery_method") + ")");
            			
            			
            			// Keys product_img_0 to product_img_3 map to imgDetail1 to imgDetail4;
            			// each present key loads through imageTransform, each absent one hides its
            			// view.
            			if (o.has("product_img_0"))
            			{
            				ImageRequest imgReq = ImageLoader.getInstance().load(o.getString("product_img_0"));
                			imgReq.transform(imageTransform);
                			imgReq.into(findViewById(R.id.imgDetail1), null);
            			}
            			else
            				findViewById(R.id.imgDetail1).setVisibility(View.GONE);
            			if (o.has("product_img_1"))
            			{
            				ImageRequest imgReq = ImageLoader.getInstance().load(o.getString("product_img_1"));
                			imgReq.transform(imageTransform);
                			imgReq.into(findViewById(R.id.imgDetail2), null);
            			}
            			else
            				findViewById(R.id.imgDetail2).setVisibility(View.GONE);
            			if (o.has("product_img_2"))
            			{
            				ImageRequest imgReq = ImageLoader.getInstance().load(o.getString("product_img_2"));
                			imgReq.transform(imageTransform);
                			imgReq.into(findViewById(R.id.imgDetail3), null);
            			}
            			else
            				findViewById(R.id.imgDetail3).setVisibility(View.GONE);
            			// Unlike the first three, a missing fourth image is made INVISIBLE, so its
            			// view still takes up layout space.
            			if (o.has("product_img_3"))
            			{
            				ImageRequest imgReq = ImageLoader.getInstance().load(o.getString("product_img_3"));
                			imgReq.transform(imageTransform);
                			imgReq.into(findViewById(R.id.imgDetail4), null);
            			}
            			else
            				findViewById(R.id.imgDetail4).setVisibility(View.INVISIBLE);
            			
                		progressDialog.dismiss();
                		// Returning here skips the shared dismiss at the end of the method.
                		return;

            		}
            		else
            		{
            			// Any result other than "success" shows a toast and closes the screen.
            			Toast.makeText(OutputDesignDetailViewActivity.this, " 상품정보가 등록되어 있지 않습니다.", Toast.LENGTH_SHORT).show();
                		progressDialog.dismiss();
            			finish();
            		}
            	} catch (JSONException e) {
            		// A malformed body or a missing key ends up here; the dismiss after the try
            		// block still runs and the screen stays open.
            		e.printStackTrace();
            	}
	            
	            
            	progressDialog.dismiss();
            }
            else
            {
            	progressDialog.dismiss();
            	// An empty response, for example after an IOException, leaves the screen open with
            	// only a toast.
            	Toast.makeText(OutputDesignDetailViewActivity.this, " 상품정보를 불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
            }
            
            
        }
    }
}
