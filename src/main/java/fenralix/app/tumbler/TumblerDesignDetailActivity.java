/*
 * Shows the product details of one tumbler design and lets the user start editing it. onCreate
 * takes the design passed as the designInfo extra and starts LoadDetailTask. That task posts a
 * query built from the design's thumbnail and fontStyle and reads up to ten image URLs and five
 * text fields from the JSON reply into the activity's fields. DetailUpdater then binds these on
 * the UI thread. The use button runs SaveDesignTask, which downloads the design's book file,
 * builds a TumblerBook from it and passes it to SinglePageSelectImageActivity.
 */
package fenralix.app.tumbler;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.model.BookmarkStore;
import app.model.TumblerBook;

import app.render.AppUtils;

import app.upload.LoadingDialog;

import book.BookUtil;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.general.SinglePageSelectImageActivity;

import http.HttpParam;

import imageloader.ImageLoader;
import image.ImageRequest;
import image.ImageTransformation;

public class TumblerDesignDetailActivity extends FenralixBaseActivity
implements View.OnClickListener {
	public BookData designInfo;
	public TumblerBook tumblerBook;

	public String productSize;
	public String productDistinction;
	public String productQuality;
	public String productMakeDay;
	public String deliveryMethod;
	public ArrayList<String> productImages;

	/**
	 * Ten image views filled in order by DetailUpdater; the count matches the ten product_img keys
	 * LoadDetailTask looks for.
	 */
	public int[] detailImageIds = {R.id.imgDetail1, R.id.imgDetail2, R.id.imgDetail3,
                                    R.id.imgDetail4, R.id.imgDetail5, R.id.imgDetail6,
                                    R.id.imgDetail7, R.id.imgDetail8, R.id.imgDetail9,R.id.imgDetail10};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tumbler_design_detail);
		Intent intent = getIntent();

		this.designInfo = (BookData)intent.getSerializableExtra("designInfo");
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnBottomUse).setOnClickListener(this);
		new LoadDetailTask().execute();
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnBack:
			finish();
			// Passing 0 for both animations closes the screen without a transition.
			overridePendingTransition(0, 0);
			break;
		case R.id.btnBottomUse:
			new SaveDesignTask().execute();
			break;
		}
	}
	
	public class LoadDetailTask extends AsyncTask<Void, Void, Void> {
		public final TumblerDesignDetailActivity outer = TumblerDesignDetailActivity.this;
		public LoadingDialog dialog;
		public String serverUrl;
		public String response;

		@Override
		public void onPreExecute() {
			// Created on the UI thread before the background work, so onPostExecute can append to
			// it.
			productImages = new ArrayList<String>();
			dialog = new LoadingDialog(TumblerDesignDetailActivity.this);
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		public Void doInBackground(Void... params) {
			AppUtils.getServerUrl(TumblerDesignDetailActivity.this);
			// The design's thumbnail and fontStyle are appended unencoded as the book_size and
			// book_content query values, and the form body sent below is empty.
			serverUrl = "https://app100.photobook.example/api/preview.class.asp?mode=tumbler_information&book_type=NU&book_size="+designInfo.thumbnail+"&book_content="+designInfo.fontStyle;
			ArrayList<HttpParam> params2 = new ArrayList<HttpParam>();
			try {
				// On an IOException response stays null, which onPostExecute treats as a
				// connection failure.
				response = AppUtils.postFormEucKr(TumblerDesignDetailActivity.this, serverUrl, params2);
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			if (isCancelled())
				return;
			dialog.dismiss();

			if (response != null) {
				try {
					JSONObject json = new JSONObject(response);
					// result_msg is read before the result check, so a reply without it throws and
					// falls to the failure path that closes the screen.
					String resultMsg = json.getString("result_msg");
					if (json.getString("result").equals("success") && 
							json.getString("result_no").equals("0")) {			
						// Image keys must be numbered from 0 without gaps: with product_img_0,
						// product_img_1 and product_img_3 the loop stops at 2 and keeps two URLs.
						for (int i = 0; i < 10; i++) {
							String productInfo = "product_img_" + i ;
							if (json.has(productInfo) == false)
								break;
							productImages.add(json.getString(productInfo));
						}
						// Fields missing from the reply keep their previous value, which is null
						// on the first load.
						if(json.has("product_size"))
							productSize = json.getString("product_size");
						if(json.has("product_distinction"))
							productDistinction = json.getString("product_distinction");
						if(json.has("product_quality"))
							productQuality = json.getString("product_quality");
						if(json.has("product_make_day"))
							productMakeDay = json.getString("product_make_day");
						if(json.has("delivery_method"))
							deliveryMethod = json.getString("delivery_method");
						runOnUiThread(new DetailUpdater());
						
						return;
					} else {
						Toast.makeText(TumblerDesignDetailActivity.this, resultMsg, Toast.LENGTH_SHORT).show();
						return;
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}

			// Reached when there is no response or the reply could not be parsed; the screen
			// closes after the toast.
			Toast.makeText(TumblerDesignDetailActivity.this,
					"하늘포토 서비스 접속에 실패하였습니다.\n인터넷 접속 상태를 확인하신 후 다시 시도해 주십시오", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	/**
	 * Binds the loaded images and texts to the views, so it must run on the UI thread; each image
	 * is scaled by imageTransform before it is shown.
	 */
	private class DetailUpdater implements Runnable {
		@Override
		public void run() {
			for (int i = 0; i < productImages.size(); i++) {
				// URLs beyond the ten available views are ignored.
				if (i >= detailImageIds.length)
					break;
				String imageUrl = productImages.get(i);
				ImageRequest request = ImageLoader.getInstance().load(imageUrl);
				request.setTransformation(imageTransform);
				request.into(findViewById(detailImageIds[i]), null);
			}
			
			((TextView)findViewById(R.id.txtSize)).setText(productSize);
			((TextView)findViewById(R.id.txtDistinction)).setText(productDistinction);
			((TextView)findViewById(R.id.txtQuality)).setText(productQuality);
			((TextView)findViewById(R.id.txtMakeDay)).setText(productMakeDay);
			((TextView)findViewById(R.id.txtDeliveryMethod)).setText(deliveryMethod);
		}
	}
	
	// scales images to the screen width minus 20dp, keeping the aspect ratio
	public ImageTransformation imageTransform = new ImageTransformation() {
        @Override
        public Bitmap transform(Bitmap source) {
            // With a 1080-pixel-wide display and 20dp equal to 60 pixels, desiredWidth is 1020; a
            // 500 by 750 source gives a proportion of 2.04 and a height of 1530.
            int desiredWidth = getWindowManager().getDefaultDisplay().getWidth() - AppUtils.dipToPx(TumblerDesignDetailActivity.this, 20.0F);
            int width = source.getWidth();
            int height = source.getHeight();
            float widthProportion = (float)desiredWidth / width;
            int desiredHeight = (int)(widthProportion * height);

            Bitmap result = Bitmap.createScaledBitmap(source, desiredWidth, desiredHeight, false);
            // The source is recycled only when a new bitmap was made, since createScaledBitmap can
            // return the source itself when the size already matches.
            if (result != source)
                source.recycle();
            return result;
        }

        @Override
        public String key() {
            // A fixed key that does not depend on the computed width.
            return "transformation desiredWidth";
        }
	};
	
	public class SaveDesignTask extends AsyncTask<Void, Void, Void> {
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			// Cleared first so a book from an earlier press cannot pass the null check after a
			// failed run.
			tumblerBook = null;
			// photoLoader comes from the base activity and may be null, in which case no progress
			// dialog is shown.
			if(photoLoader != null)
				photoLoader.show();
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				// The first cover item's attrValue names the book file; it is mapped to a local
				// path and downloaded on every press, even when a local copy exists.
				String bookPath = BookUtil.getLocalPath(designInfo.coverItems.get(0).attrValue);

				AppUtils.downloadFile(designInfo.coverItems.get(0).attrValue, bookPath);
				tumblerBook = new TumblerBook(bookPath, TumblerDesignDetailActivity.this);
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError ofme) {
				ofme.printStackTrace();
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if(photoLoader != null)
				photoLoader.dismiss();

			// If the download or parse failed, tumblerBook is null and the screen stays open.
			if (tumblerBook == null) {
				Toast.makeText(TumblerDesignDetailActivity.this,
						"하늘포토 서비스 접속에 실패하였습니다.\n인터넷 접속 상태를 확인하신 후 다시 시도해 주십시오", Toast.LENGTH_SHORT).show();
				return;
			}

			// Bookmarks from an earlier editing session are cleared before the new book is opened.
			BookmarkStore.bookmarks.clear();

			// The chosen design travels with the book as its settings, and this screen is finished
			// after the editor starts.
			tumblerBook.settings = designInfo;
        	Intent intent = new Intent(TumblerDesignDetailActivity.this, SinglePageSelectImageActivity.class);
        	intent.putExtra("product_name", "tumbler");
        	intent.putExtra("tumbler", tumblerBook);
        	startActivity(intent);
        	finish();
		}
	}
}
