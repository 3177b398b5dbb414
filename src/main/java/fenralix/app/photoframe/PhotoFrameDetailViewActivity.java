/*
 * Shows the product details of one frame, fetched from the server as JSON and laid into fixed text
 * and image views. onCreate reads FRAME_TYPE and, for "PhotoFrame" or "OutsideFrame", the matching
 * serialized info object, then either starts ProductInfoLoader or closes the screen when no info
 * was received. The loader shows a loading dialog, builds a query URL from the info fields off the
 * UI thread, and parses the response back on the UI thread. Each of up to six product images is
 * loaded through imageTransform, which scales it to half the screen width.
 */
package fenralix.app.photoframe;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import app.model.HeightMapInfo;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;

import app.render.PageRenderer;
import app.render.AppUtils;

import app.upload.LoadingDialog;

import image.ImageTransformation;
import imageloader.ImageLoader;
import image.ImageRequest;

public class PhotoFrameDetailViewActivity extends FenralixBaseActivity {
    /**
     * Runs in the order onPreExecute (UI thread), doInBackground (worker thread), onPostExecute
     * (UI thread); responseBody carries the server reply from the background step to the UI step.
     */
    public class ProductInfoLoader extends AsyncTask<Void, Void, Void> {
        public LoadingDialog loadingDialog;
        /**
         * Starts as "" and stays "" when the fetch throws, which onPostExecute treats as no
         * answer.
         */
        public String responseBody = "";
        
        @Override
        public Void doInBackground(Void... params) {
            // One branch below always matches when the loader runs, because onCreate starts it
            // only after frameInfo or designInfo was set, and each is set only for its own frame
            // type.
            String url = "";
            
            if( frameType.equals("PhotoFrame") ) {
                AppUtils.getServerUrl(PhotoFrameDetailViewActivity.this);
                // Field values are concatenated as they are; for example baseName "A" and pageName
                // "3" give book_size=A and book_content=A_i3.
                url = "https://app100.shop.example//api/preview.class.asp?mode=photo_frame_information"
                        + "&book_type=I"
                        + "&book_size=" + frameInfo.baseName
                        + "&book_content=" + frameInfo.baseName + "_i" + frameInfo.pageName;
                
                Log.e("PhotoFrameDetailUrl:", url);
                
            } else if (frameType.equals("OutsideFrame")) {
                AppUtils.getServerUrl(PhotoFrameDetailViewActivity.this);
                // For outside frames designInfo.thumbnail is sent as book_size and
                // designInfo.fontStyle as book_content, with book_type WA and book_cover S fixed.
                url = "https://app100.shop.example/"
                        + "/api/preview.class.asp?mode=cp_frame_information"
                        + "&book_type=WA"
                        + "&book_size=" + designInfo.thumbnail
                        + "&book_content=" + designInfo.fontStyle
                        + "&book_cover=S";
    
                Log.e("DiasecPreviewUrl:", url);
            }
            
            try {
                // An IOException is only printed, leaving responseBody at "".
                responseBody = AppUtils.getEucKrPage(PhotoFrameDetailViewActivity.this, url);
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            return null;
        }
        
        @Override
        public void onPreExecute() {
            // Shown on the UI thread before the request starts and dismissed at the end of
            // onPostExecute.
            loadingDialog = new LoadingDialog(PhotoFrameDetailViewActivity.this);
            loadingDialog.show();
        }
        
        @Override
        public void onPostExecute(Void result) {
            // With an empty response (no network or no answer) only the loading dialog is
            // dismissed, so the screen stays blank and back closes it.
            if (!responseBody.equals("")) {
                try {
                    JSONObject jsonObj = new JSONObject(responseBody);
                    
                    // Any result other than "success" closes the screen after a short toast.
                    // getString throws JSONException for a missing key, which the catch below
                    // swallows, so the fields filled before that key stay filled and the rest keep
                    // their layout text.
                    if (jsonObj.getString("result").equals("success")) {
                        ((TextView)findViewById(R.id.txtTitle)).setText(jsonObj.getString("product_name"));
                        
                        TextView originalPrice = findViewById(R.id.txtOriginalPrice);
                        originalPrice.setText(jsonObj.getString("product_price"));
                        // The flag is ORed in so the view's other paint flags are kept while the
                        // original price is struck through.
                        originalPrice.setPaintFlags(originalPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        
                        ((TextView)findViewById(R.id.txtSellingPrice)).setText("\u2192" + jsonObj.getString("product_discount_price"));
                        ((TextView)findViewById(R.id.txtProductSize)).setText(jsonObj.getString("product_size"));
                        ((TextView)findViewById(R.id.txtPhotoSize)).setText(jsonObj.getString("photo_size").replace("^", ", "));
                        ((TextView)findViewById(R.id.txtProductColor)).setText(jsonObj.getString("product_color"));
                        ((TextView)findViewById(R.id.txtProductQuanlity)).setText(jsonObj.getString("product_quality"));
                        ((TextView)findViewById(R.id.txtProductFrontView)).setText(jsonObj.getString("product_front_view"));
                        ((TextView)findViewById(R.id.txtBackView)).setText(jsonObj.getString("product_back_view"));
                        ((TextView)findViewById(R.id.txtProductMakeDay)).setText(jsonObj.getString("product_make_day"));
                        ((TextView)findViewById(R.id.txtDeliveryPrice)).setText(jsonObj.getString("delivery_price"));
                        
                        // Missing images 0 to 2 are set to GONE and take no room, while missing
                        // images 3 to 5 are set to INVISIBLE and keep their room in the layout.
                        if( jsonObj.has("product_img_0") ) {
                            ImageRequest request = ImageLoader.get().load(jsonObj.getString("product_img_0"));
                            request.transform(imageTransform);
                            // Each request gets the shared imageTransform, so every detail image
                            // is scaled the same way before it is shown.
                            request.into(findViewById(R.id.imgDetail1), null);
                        } else {
                            findViewById(R.id.imgDetail1).setVisibility(View.GONE);
                        }
    
                        if( jsonObj.has("product_img_1") ) {
                            ImageRequest request = ImageLoader.get().load(jsonObj.getString("product_img_1"));
                            request.transform(imageTransform);
                            request.into(findViewById(R.id.imgDetail2), null);
                        } else {
                            findViewById(R.id.imgDetail2).setVisibility(View.GONE);
                        }
    
                        if( jsonObj.has("product_img_2") ) {
                            ImageRequest request = ImageLoader.get().load(jsonObj.getString("product_img_2"));
                            request.transform(imageTransform);
                            request.into(findViewById(R.id.imgDetail3), null);
                        } else {
                            findViewById(R.id.imgDetail3).setVisibility(View.GONE);
                        }
    
                        if( jsonObj.has("product_img_3") ) {
                            ImageRequest request = ImageLoader.get().load(jsonObj.getString("product_img_3"));
                            request.transform(imageTransform);
                            request.into(findViewById(R.id.imgDetail4), null);
                        } else {
                            findViewById(R.id.imgDetail4).setVisibility(View.INVISIBLE);
                        }
    
                        if( jsonObj.has("product_img_4") ) {
                            ImageRequest request = ImageLoader.get().load(jsonObj.getString("product_img_4"));
                            request.transform(imageTransform);
                            request.into(findViewById(R.id.imgDetail5), null);
                        } else {
                            findViewById(R.id.imgDetail5).setVisibility(View.INVISIBLE);
                        }
    
                        if( jsonObj.has("product_img_5") ) {
                            ImageRequest request = ImageLoader.get().load(jsonObj.getString("product_img_5"));
                            request.transform(imageTransform);
                            request.into(findViewById(R.id.imgDetail6), null);
                        } else {
                            findViewById(R.id.imgDetail6).setVisibility(View.INVISIBLE);
                        }
                    } else {
                        Toast.makeText(PhotoFrameDetailViewActivity.this, "포토액자 상품정보가 등록되어 있지 않습니다.", Toast.LENGTH_SHORT).show();
    
                        loadingDialog.dismiss();
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Reached after a filled screen, a parse error or an empty response alike, so the
            // loading dialog is taken down on each of those paths.
            loadingDialog.dismiss();
        }
    }
    
    public String frameType;
    
    public HeightMapInfo frameInfo;
    public BookData designInfo;
    /**
     * Width is half the screen width minus 10 dp, and height keeps the source aspect ratio.
     * Example: on a 1080 px wide screen where dpToPx gives 30, width is 540 - 30 = 510, and an 800
     * x 600 bitmap becomes 510 x 382 after truncation.
     */
    public ImageTransformation imageTransform = new ImageTransformation() {
        @Override
        public Bitmap transform(Bitmap bitmap) {
            int desiredWidth = (getWindowManager().getDefaultDisplay().getWidth() / 2) - PageRenderer.dpToPx(PhotoFrameDetailViewActivity.this, 10.0F);
            int desiredHeight = (int)(((float)desiredWidth / (float)bitmap.getWidth()) * bitmap.getHeight());
            
            Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, desiredWidth, desiredHeight, false);
            
            // createScaledBitmap can hand back the same object when the size does not change, so
            // the source is recycled only when a new bitmap was made.
            if( thumbnail != bitmap ) {
                bitmap.recycle();
            }
            
            return thumbnail;
        }
        
        @Override
        public String key()
        {
            // The same constant key is returned whatever the screen width.
            return "transformation desiredWidth";
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photoframe_framedetail);
        
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without a transition animation, matching onResume.
                finish();
                overridePendingTransition(0, 0);
            }
        });
    
        // FRAME_TYPE must be present; a null value would make the equals check below throw.
        frameType = (String)getIntent().getSerializableExtra("FRAME_TYPE");
    
        if( frameType.equals("PhotoFrame") ) {
            frameInfo = (HeightMapInfo)getIntent().getSerializableExtra("FRAME_INFO");
        } else if ( frameType.equals("OutsideFrame") ) {
            designInfo = (BookData)getIntent().getSerializableExtra("DESIGN_INFO");
        }
        
        // When the type is neither known value, or its info extra is missing, the screen closes at
        // once without a request.
        if( frameInfo != null || designInfo != null ) {
            new ProductInfoLoader().execute();
        } else {
            finish();
            overridePendingTransition(0, 0);
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Passing 0, 0 turns off the window animation each time this screen comes to the front.
        overridePendingTransition(0, 0);
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
}
