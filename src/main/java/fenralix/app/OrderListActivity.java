/*
 * Shows a list of orders, one row per order, loaded from a JSON web endpoint for the user id
 * stored in preferences. Three tab labels choose how many orders to request (page_cnt 5, 10 or 0).
 * Each tab click stores the choice in selectedTab and starts a new OrderLoadTask. The task builds
 * the request from the "fenralix_photo" preferences on a background thread and replaces orderList
 * only when the response's result is "success". It then hands itself to an OrderListLoadRunnable
 * on the UI thread, while OrderListAdapter reads orderList directly, sizes each row's thumbnail
 * from book_type and book_size, and opens OrderDetailActivity on tap.
 */
package fenralix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.network.OpenWebPageClickListener;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.upload.LoadingDialog;
import app.upload.HtmlMessageDialog;

import imageloader.DisplayOptions;
import imageloader.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;

import fenralix.app.utils.gsScrollView;

/**
 * State is shared between the UI thread and OrderLoadTask: tab clicks write selectedTab and
 * doInBackground reads it, while doInBackground replaces orderList and the adapter reads it.
 */
public class OrderListActivity extends FenralixBaseActivity {

	public gsScrollView scrollView;
	public ListView listView;
	public OrderListAdapter adapter;

	/**
	 * Index of the active tab: 0 sends page_cnt=5, 1 sends 10 and 2 sends 0; any other value
	 * leaves page_cnt empty in the query. It starts at 0, which is the value the first load in
	 * onCreate uses.
	 */
	public int selectedTab = 0;

	/**
	 * Starts as an empty array, so getCount returns 0 before the first response arrives. It is
	 * only ever reassigned as a whole, never appended to, and it keeps its previous contents when
	 * a load fails.
	 */
	public JSONArray orderList = new JSONArray();

	public OrderListActivity() {
		// ImageLoader.getInstance() is called at construction, before onCreate runs; the returned
		// instance is not kept.
		ImageLoader.getInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The sharelist layout is reused here, so the title and the empty-list texts below are
		// overwritten for this screen and the extra description line is hidden.
		setContentView(R.layout.sharelist);
		
		((TextView)findViewById(R.id.txtDetailTitle)).setText("주문배송");
		
		((TextView)findViewById(R.id.txtNoPhotoBook)).setText("주문배송 내역이 없습니다.");
		((TextView)findViewById(R.id.txtNoPhotoBookDesc)).setVisibility(View.GONE);

		LinearLayout layoutList = findViewById(R.id.layoutList);

		scrollView = findViewById(R.id.scrollView);
		listView = findViewById(R.id.listView);
		
		//탭
		findViewById(R.id.layoutViewCount).setVisibility(View.VISIBLE);
		findViewById(R.id.txtViewCount).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The early return stops a repeated tap on the active tab from sending another
				// request and opening another loading dialog.
				if(selectedTab == 0) return;
				selectedTab = 0;
				
				((TextView)findViewById(R.id.txtViewCount)).setTextColor(Color.parseColor("#000000"));
				findViewById(R.id.view5UnderLine).setVisibility(View.VISIBLE);
				
				((TextView)findViewById(R.id.txtViewCount10)).setTextColor(Color.parseColor("#737373"));
				// INVISIBLE rather than GONE keeps the underline's space, so the labels do not
				// shift when the selection moves.
				findViewById(R.id.view10UnderLine).setVisibility(View.INVISIBLE);
				
				((TextView)findViewById(R.id.txtViewCountAll)).setTextColor(Color.parseColor("#737373"));
				findViewById(R.id.viewAllUnderLine).setVisibility(View.INVISIBLE);
				
				// The reload must come after selectedTab changes, because doInBackground reads
				// selectedTab when it builds page_cnt.
				new OrderLoadTask().execute();
			}
		});
		
		findViewById(R.id.txtViewCount10).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(selectedTab == 1) return;
				selectedTab = 1;
				
				((TextView)findViewById(R.id.txtViewCount)).setTextColor(Color.parseColor("#737373"));
				findViewById(R.id.view5UnderLine).setVisibility(View.INVISIBLE);
				
				((TextView)findViewById(R.id.txtViewCount10)).setTextColor(Color.parseColor("#000000"));
				findViewById(R.id.view10UnderLine).setVisibility(View.VISIBLE);
				
				((TextView)findViewById(R.id.txtViewCountAll)).setTextColor(Color.parseColor("#737373"));
				findViewById(R.id.viewAllUnderLine).setVisibility(View.INVISIBLE);
				
				// Same flow as the first tab; with selectedTab 1 the request carries page_cnt=10.
				new OrderLoadTask().execute();
			}
		});
		
		findViewById(R.id.txtViewCountAll).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(selectedTab == 2) return;
				selectedTab = 2;
				
				((TextView)findViewById(R.id.txtViewCount)).setTextColor(Color.parseColor("#737373"));
				findViewById(R.id.view5UnderLine).setVisibility(View.INVISIBLE);
				
				((TextView)findViewById(R.id.txtViewCount10)).setTextColor(Color.parseColor("#737373"));
				findViewById(R.id.view10UnderLine).setVisibility(View.INVISIBLE);
				
				((TextView)findViewById(R.id.txtViewCountAll)).setTextColor(Color.parseColor("#000000"));
				findViewById(R.id.viewAllUnderLine).setVisibility(View.VISIBLE);
				
				// With selectedTab 2 the request carries page_cnt=0.
				new OrderLoadTask().execute();
			}
		});

		// btnBack and the hardware back key (onBackPressed) both call returnToHome, while
		// btnGoBack only finishes this activity.
		findViewById(R.id.btnBack).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				returnToHome();
			}
		});

		findViewById(R.id.btnGoBack).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		DisplayOptions.DisplayOptionsBuilder opt = new DisplayOptions.DisplayOptionsBuilder();
		opt.imageResOnLoading = R.drawable.stub;
		opt.imageResForEmptyUri = R.drawable.no_image_camera;
		opt.imageResOnFail = R.drawable.no_image_camera;
		opt.cacheInMemory = true;
		opt.cacheOnDisk = true;
		opt.build();

		// The adapter holds no copy of the data; getCount and getView read the activity's
		// orderList field on every call.
		adapter = new OrderListAdapter();
		listView.setAdapter(adapter);
		
		// The first load runs with selectedTab 0, so the screen opens with page_cnt=5.
		new OrderLoadTask().execute();
	}

	/**
	 * Each instance performs one load: onPreExecute shows a blocking dialog on the UI thread,
	 * doInBackground does the request and JSON parsing, and onPostExecute hands off to
	 * OrderListLoadRunnable. An AsyncTask can be executed only once, which is why every tab click
	 * creates a new instance.
	 */
	public class OrderLoadTask extends AsyncTask<Void, Void, Void> {
		public final OrderListActivity activity = OrderListActivity.this;
		public LoadingDialog progressDialog;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			progressDialog = new LoadingDialog(OrderListActivity.this);
			// Because the dialog is non-cancelable, back presses and outside touches do not close
			// it while the request runs.
			progressDialog.setCancelable(false);
			progressDialog.show();
			
			// The no-rows message is hidden before each load, so an earlier empty result does not
			// stay on screen during the new request.
			findViewById(R.id.txtNoRow).setVisibility(View.GONE);
		};
		@Override
		public Void doInBackground(Void... params) {
			// Request parameters come from the private "fenralix_photo" preferences, and a missing
			// key is sent as an empty value.
			SharedPreferences pref = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
			AppUtils.getUserInfo(OrderListActivity.this);
			AppUtils.getServerUrl(OrderListActivity.this);
			String url = "https://api.photobook.example//api/order.class.asp?mode=app_order_list_s2";
			url += "&user_id=" + pref.getString("autologin_userid", "");
			url += "&page_cnt=";
			// Example: after a tap on the second tab, the query holds "&page_cnt=10" just before
			// "&sns_site=".
			if(selectedTab == 0) {
				url += "5";
			}
			else if(selectedTab == 1) {
				url += "10";
			}
			else if(selectedTab == 2) {
				url += "0";
			}
			url += "&sns_site=" + pref.getString("user_sns_site", "");
			url += "&sns_id=" + pref.getString("user_sns_id", "");
			url += "&sns_key="+ pref.getString("user_sns_key", "");
			url += "&frkey=" + pref.getString("friend_invitation", "");
			// Any failure here is swallowed, whether from the network, a non-JSON body, or a
			// missing "result" or "order_list". orderList then keeps the rows from the last
			// successful load (empty on first open), and onPostExecute still runs.
			try {
				String ret = AppUtils.getEucKrPage(OrderListActivity.this, url);
				JSONObject json = new JSONObject(ret);
				// A response with any other result value leaves orderList unchanged.
				if(json.getString("result").equals("success")) {
					
					// The field is replaced on the background thread and read by the adapter on
					// the UI thread.
					orderList = json.getJSONArray("order_list");

				}
			} 
			catch(Exception e) {
				
			}

			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// onPostExecute already runs on the UI thread, so runOnUiThread executes the runnable
			// at once; the runnable receives this task.
			runOnUiThread(new OrderListLoadRunnable(this));
		}
	}
	/**
	 * Builds one row per element of orderList. Every row is sized and wired from that element's
	 * JSON fields.
	 */
	public class OrderListAdapter extends BaseAdapter {
		public final OrderListActivity activity = OrderListActivity.this;
		public LayoutInflater inflater;
		public OrderListAdapter() {
			// The inflater is fetched once, in the constructor, and reused for every row.
			inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		}
		@Override
		public int getCount() {
			// The count follows whatever array orderList holds at the moment of the call.
			return orderList.length();
		}

		@Override
		public Object getItem(int position) {
			// Rows carry no item object; the click handlers read order_no from view tags instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id because the JSON rows carry no numeric key used here.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// The recycled view argument is ignored and a new row is inflated on every call. The
			// layout params changed below therefore always start from the row layout's own values,
			// never from another row's adjusted sizes.
			View v = inflater.inflate(R.layout.row_orderlist, null);

			// Everything below shares one try block. A missing JSON key or a number that fails to
			// parse stops filling the rest of this row (subject, extra button, click handlers),
			// but the partly filled row is still returned.
			try {
				JSONObject obj = orderList.getJSONObject(position);

				((TextView)v.findViewById(R.id.txtOrderNo)).setText(obj.getString("order_no"));

				// The thumbnail is loaded only when delegate_img is neither the no-image text
				// "이미지없음" nor empty; otherwise imgUserPhoto keeps what the row layout gives it.
				if(!obj.getString("delegate_img").equals("이미지없음") && !obj.getString("delegate_img").equals("")) {
					ImageLoader.get().load(obj.getString("delegate_img"))
					.into((ImageView) v.findViewById(R.id.imgUserPhoto));
				}
				
				//원본 높이 비율 고려한 썸네일 폭 계산
				if(obj.getString("book_type").equals("G") && obj.getString("book_size").equals("app_prt")){
					
				}
				else if(obj.getString("book_type").equals("H")){
					// G with app_prt keeps the layout's sizes untouched. For H, height becomes
					// width plus 30% in integer steps: width 100 gives 100 + 100/10*3 = 130, and
					// width 95 gives 95 + 27 = 122. Square sizes (8x8, 6x6, 10x10, 12x12) then set
					// width to that height, and imgLayout takes the photo's height so the frame
					// matches.
					ImageView imgUserPhoto = v.findViewById(R.id.imgUserPhoto);
					
					// Here and in the later branches, clearing the background drawable removes
					// whatever background the row layout gives the photo view.
					imgUserPhoto.setBackgroundDrawable(null);
					LayoutParams lp = imgUserPhoto.getLayoutParams();

					lp.height = lp.width + (lp.width / 10 * 3);
					
					if(obj.getString("book_size").equals("8x8")||obj.getString("book_size").equals("6x6")||
							obj.getString("book_size").equals("10x10")||obj.getString("book_size").equals("12x12"))
					{
						lp.width = lp.height;
					}
					imgUserPhoto.setLayoutParams(lp);
					
					LayoutParams lpView = v.findViewById(R.id.imgLayout).getLayoutParams();
					lpView.height = lp.height;
					v.findViewById(R.id.imgLayout).setLayoutParams(lpView);
				}
				else if(obj.getString("book_type").equals("HS")){
					// HS, and HK in the next branch, grow the height by 30% of itself rather than
					// of the width, then apply the same square-size rule as H.
					ImageView imgUserPhoto = v.findViewById(R.id.imgUserPhoto);
					
					imgUserPhoto.setBackgroundDrawable(null);
					LayoutParams lp = imgUserPhoto.getLayoutParams();

					lp.height = lp.height + (lp.height / 10 * 3);
					
					if(obj.getString("book_size").equals("8x8")||obj.getString("book_size").equals("6x6")||
							obj.getString("book_size").equals("10x10")||obj.getString("book_size").equals("12x12"))
					{
						lp.width = lp.height;
					}
					
					imgUserPhoto.setLayoutParams(lp);
					
					LayoutParams lpView = v.findViewById(R.id.imgLayout).getLayoutParams();
					lpView.height = lp.height;
					v.findViewById(R.id.imgLayout).setLayoutParams(lpView);
				}
				else if(obj.getString("book_type").equals("HK")){
					ImageView imgUserPhoto = v.findViewById(R.id.imgUserPhoto);
					
					imgUserPhoto.setBackgroundDrawable(null);
					LayoutParams lp = imgUserPhoto.getLayoutParams();

					lp.height = lp.height + (lp.height / 10 * 3);
					
					if(obj.getString("book_size").equals("8x8")||obj.getString("book_size").equals("6x6")||
							obj.getString("book_size").equals("10x10")||obj.getString("book_size").equals("12x12"))
					{
						lp.width = lp.height;
					}
					
					imgUserPhoto.setLayoutParams(lp);
					
					LayoutParams lpView = v.findViewById(R.id.imgLayout).getLayoutParams();
					lpView.height = lp.height;
					v.findViewById(R.id.imgLayout).setLayoutParams(lpView);
				}
				else if(obj.getString("book_type").equals("I")){
					ImageView imgUserPhoto = v.findViewById(R.id.imgUserPhoto);
					
					imgUserPhoto.setBackgroundDrawable(null);
					LayoutParams lp = imgUserPhoto.getLayoutParams();

					lp.height = lp.height + (lp.height / 10 * 3);
					
					imgUserPhoto.setLayoutParams(lp);
					imgUserPhoto.setPadding(0, 0, 0, 0);
					
					LayoutParams lpView = v.findViewById(R.id.imgLayout).getLayoutParams();
					lpView.height = lp.height;
					v.findViewById(R.id.imgLayout).setLayoutParams(lpView);
				}
				else if(obj.getString("book_type").equals("IS")
						||obj.getString("book_type").equals("IJ")
						||obj.getString("book_type").equals("IM")
						||obj.getString("book_type").equals("WA")){
					

					// IS, IJ, IM and WA read book_size as "<int>x<int>" to choose which side to
					// enlarge.
					ImageView imgUserPhoto = v.findViewById(R.id.imgUserPhoto);
					
					imgUserPhoto.setBackgroundDrawable(null);
					LayoutParams lp = imgUserPhoto.getLayoutParams();

					String bookSize = obj.getString("book_size");
					if(bookSize == null || bookSize.equals("")){	
						lp.height = lp.height + (lp.height / 10 * 3);
					}
					else{
						// Example with a 100x100 view: "10x8" widens width to 130, "8x10" raises
						// height to 130, and "8x8" sets height equal to width. A decimal size such
						// as "8.5x11", or a size with no "x", throws here and ends the row's setup
						// through the outer catch.
						String size[] = bookSize.split("x");
						int lefta = Integer.parseInt(size[0]);
						int righta = Integer.parseInt(size[1]);
						if(lefta > righta){
							lp.width = lp.width + (lp.width / 10 * 3);
						}
						else if(lefta < righta){
							lp.height = lp.height + (lp.height / 10 * 3);
						}
						else{
							lp.height = lp.width;
						}
					}
					
					imgUserPhoto.setLayoutParams(lp);
					imgUserPhoto.setPadding(0, 0, 0, 0);
					
					LayoutParams lpView = v.findViewById(R.id.imgLayout).getLayoutParams();
					lpView.height = lp.height;
					v.findViewById(R.id.imgLayout).setLayoutParams(lpView);
				
				}
				else if(obj.getString("book_type").equals("WD")){
					

					// WD stretches one side by the long/short ratio of book_size. An empty size
					// makes the photo square.
					ImageView imgUserPhoto = v.findViewById(R.id.imgUserPhoto);
					
					imgUserPhoto.setBackgroundDrawable(null);
					LayoutParams lp = imgUserPhoto.getLayoutParams();

					String bookSize = obj.getString("book_size");
					if(bookSize == null || bookSize.equals("")){	
						lp.height = lp.width;
					}
					else{
						String size[] = bookSize.split("x");
						
						// A size without "x" uses a fixed factor of 1.4: width 100 becomes 140
						// when book_content exists and lacks "_h"; otherwise height is stretched.
						if(size.length<2){
							if(obj.has("book_content") && !obj.getString("book_content").contains("_h"))
								lp.width = lp.width*14/10;
							else
								lp.height = lp.height*14/10;
						}
						else{
							int sizeWidth = Integer.parseInt(size[0]);
							int sizeHeight = Integer.parseInt(size[1]);
							// The two numbers are swapped when needed so sizeHeight holds the
							// longer side; "10x8" and "8x10" therefore behave the same. With width
							// 100 and no "_h", the result is 100*10/8 = 125. Multiplying before
							// dividing keeps the integer result from losing precision.
							if(sizeHeight < sizeWidth){
								int temp = sizeWidth;
								sizeWidth = sizeHeight;
								sizeHeight = temp;
							}
							if(sizeWidth!= sizeHeight){
								if(obj.has("book_content") && !obj.getString("book_content").contains("_h"))
									lp.width = lp.width*sizeHeight/sizeWidth;
								else
									lp.height = lp.height*sizeHeight/sizeWidth;
							}
							else{
								lp.height = lp.width;
							}
						}
					}
					
					imgUserPhoto.setLayoutParams(lp);
					imgUserPhoto.setPadding(0, 0, 0, 0);
					
					LayoutParams lpView = v.findViewById(R.id.imgLayout).getLayoutParams();
					lpView.height = lp.height;
					v.findViewById(R.id.imgLayout).setLayoutParams(lpView);
				
				}
				else if(obj.getString("book_type").equals("LL")){
					

					// LL, LB, TM2 and LD keep the photo's layout size. They only drop the
					// background and padding and copy the photo height onto imgLayout.
					ImageView imgUserPhoto = v.findViewById(R.id.imgUserPhoto);
					
					imgUserPhoto.setBackgroundDrawable(null);
					LayoutParams lp = imgUserPhoto.getLayoutParams();
					
					imgUserPhoto.setLayoutParams(lp);
					imgUserPhoto.setPadding(0, 0, 0, 0);
					
					LayoutParams lpView = v.findViewById(R.id.imgLayout).getLayoutParams();
					lpView.height = lp.height;
					v.findViewById(R.id.imgLayout).setLayoutParams(lpView);
				
				}
				else if(obj.getString("book_type").equals("LB")){
					

					ImageView imgUserPhoto = v.findViewById(R.id.imgUserPhoto);
					
					imgUserPhoto.setBackgroundDrawable(null);
					LayoutParams lp = imgUserPhoto.getLayoutParams();
					
					imgUserPhoto.setLayoutParams(lp);
					imgUserPhoto.setPadding(0, 0, 0, 0);
					
					LayoutParams lpView = v.findViewById(R.id.imgLayout).getLayoutParams();
					lpView.height = lp.height;
					v.findViewById(R.id.imgLayout).setLayoutParams(lpView);
				
				}
				else if(obj.getString("book_type").equals("TM2")){
					

					ImageView imgUserPhoto = v.findViewById(R.id.imgUserPhoto);
					
					imgUserPhoto.setBackgroundDrawable(null);
					LayoutParams lp = imgUserPhoto.getLayoutParams();
					
					imgUserPhoto.setLayoutParams(lp);
					imgUserPhoto.setPadding(0, 0, 0, 0);
					
					LayoutParams lpView = v.findViewById(R.id.imgLayout).getLayoutParams();
					lpView.height = lp.height;
					v.findViewById(R.id.imgLayout).setLayoutParams(lpView);
				
				}
				else if(obj.getString("book_type").equals("LD")){
					

					ImageView imgUserPhoto = v.findViewById(R.id.imgUserPhoto);
					
					imgUserPhoto.setBackgroundDrawable(null);
					LayoutParams lp = imgUserPhoto.getLayoutParams();
					
					imgUserPhoto.setLayoutParams(lp);
					imgUserPhoto.setPadding(0, 0, 0, 0);
					
					LayoutParams lpView = v.findViewById(R.id.imgLayout).getLayoutParams();
					lpView.height = lp.height;
					v.findViewById(R.id.imgLayout).setLayoutParams(lpView);
				
				}
				else if(obj.getString("book_type").equals("UU")){
					
					// UU grows the height by 30%, and the frame follows the new height.
					ImageView imgUserPhoto = v.findViewById(R.id.imgUserPhoto);
					
					imgUserPhoto.setBackgroundDrawable(null);
					LayoutParams lp = imgUserPhoto.getLayoutParams();

					lp.height = lp.height + (lp.height / 10 * 3);
					
					imgUserPhoto.setLayoutParams(lp);
					imgUserPhoto.setPadding(0, 0, 0, 0);
					
					LayoutParams lpView = v.findViewById(R.id.imgLayout).getLayoutParams();
					lpView.height = lp.height;
					v.findViewById(R.id.imgLayout).setLayoutParams(lpView);
					
				}
				else if(obj.getString("book_type").equals("HA")
						||obj.getString("book_type").equals("HB")
						||obj.getString("book_type").equals("HC")
						||obj.getString("book_type").equals("SS")
						){
					
					// HA, HB, HC and SS first make the photo a square of height plus 30% and
					// record that as frameHeight. imgLayout later uses frameHeight, so every frame
					// stays the same height while the photo shrinks along one side to match the
					// book's shape.
					ImageView imgUserPhoto = v.findViewById(R.id.imgUserPhoto);
					
					imgUserPhoto.setBackgroundDrawable(null);
					LayoutParams lp = imgUserPhoto.getLayoutParams();

					lp.height = lp.height + (lp.height / 10 * 3);
					lp.width = lp.height;
					//틀 높이는 비율 조정 전 값
					int frameHeight = lp.height;
					
					String bookSize = obj.getString("book_size");
					//규격명을 가로x세로 크기로 변환
					if(bookSize.equals("B5")){
						// The B5 and A4 names are replaced by their width-by-height dimensions in
						// inches, so they split like numeric sizes.
						bookSize = "6.9x9.8";
					}
					else if(bookSize.equals("A4")){
						bookSize = "8.3x11.7";
					}
					
					// Example: A4 with a layout height of 100 gives a 130x130 square; 8.3 < 11.7,
					// so width = 8.3/11.7*130 ≈ 92.2, truncated to 92, and height stays 130. Sizes
					// whose two parts are equal as strings skip scaling. Any other size without
					// "x" fails on size[1] and ends the row's setup.
					String[] size = bookSize.split("x");
					if(!size[0].equals(size[1])){
						if(Float.parseFloat(size[0])>Float.parseFloat(size[1])){//가로가크면
							lp.height = (int) (Float.parseFloat(size[1])/Float.parseFloat(size[0]) * lp.height);
						}
						else{
							lp.width = (int) (Float.parseFloat(size[0])/Float.parseFloat(size[1]) * lp.width);
						}
					}
					
					imgUserPhoto.setLayoutParams(lp);
					imgUserPhoto.setPadding(0, 0, 0, 0);
					
					LayoutParams lpView = v.findViewById(R.id.imgLayout).getLayoutParams();
					lpView.height = frameHeight;
					v.findViewById(R.id.imgLayout).setLayoutParams(lpView);
				
				}
				else if(obj.getString("book_type").equals("CC")
						||obj.getString("book_type").equals("C2")
						){
					// CC and C2 drop one trailing D, W, S or L, so "8x10D" becomes "8x10". An
					// empty book_size makes the substring call throw, which ends the row's setup;
					// imgLayout is not resized in this branch.
					String bookSize = obj.getString("book_size");
					//크기 끝의 D/W/S/L 접미사 제거
					if(bookSize.substring(bookSize.length()-1).equals("D") || 
							bookSize.substring(bookSize.length()-1).equals("W") ||
							bookSize.substring(bookSize.length()-1).equals("S") || 
							bookSize.substring(bookSize.length()-1).equals("L"))
					{
						bookSize = bookSize.substring(0, bookSize.length()-1);
					}
					String[] size = bookSize.split("x");
					
					ImageView imgUserPhoto = v.findViewById(R.id.imgUserPhoto);
					
					imgUserPhoto.setBackgroundDrawable(null);
					LayoutParams lp = imgUserPhoto.getLayoutParams();
					
					//원본 비율 고려한 사이즈 조절
					float ratio = Float.parseFloat(size[0]) / Float.parseFloat(size[1]);
					// The photo is fitted inside its current box by comparing the book's
					// width/height ratio with the box's. Example: with a box 100 wide and 130 tall
					// (ratio ≈ 0.77), "10x8" (1.25) keeps width 100 and sets height to 100*8/10 =
					// 80. With the same box, "6x10" (0.6) keeps height 130 and sets width to
					// 130*6/10 = 78.
					if(ratio > (float)lp.width / (float)lp.height)
					{
						lp.height = (int) (lp.width * Float.parseFloat(size[1])/Float.parseFloat(size[0]));
					}
					else{
						lp.width = (int) (lp.height * Float.parseFloat(size[0])/Float.parseFloat(size[1]));
					}
					
					imgUserPhoto.setLayoutParams(lp);
					imgUserPhoto.setPadding(0, 0, 0, 0);
				
				}
				else if(obj.getString("book_type").equals("DD")){
					
					ImageView imgUserPhoto = v.findViewById(R.id.imgUserPhoto);
					
					imgUserPhoto.setBackgroundDrawable(null);
					LayoutParams lp = imgUserPhoto.getLayoutParams();
					
					// DD sets width to four fifths of the height in float math, then truncates:
					// height 130 gives 104.
					lp.width = (int) (lp.height/5.0f*4.0f);
					
					imgUserPhoto.setLayoutParams(lp);
					imgUserPhoto.setPadding(0, 0, 0, 0);
				
				}
				else if(obj.getString("book_type").equals("G") && !obj.getString("book_size").equals("app_prt")){
					

					// G without app_prt, and YA in the next branch, grow the height by 30% and
					// turn on setAdjustViewBounds, which lets the ImageView adjust its bounds to
					// keep the drawable's aspect ratio.
					ImageView imgUserPhoto = v.findViewById(R.id.imgUserPhoto);
					
					imgUserPhoto.setBackgroundDrawable(null);
					LayoutParams lp = imgUserPhoto.getLayoutParams();

					lp.height = lp.height + (lp.height / 10 * 3);
					
					imgUserPhoto.setLayoutParams(lp);
					imgUserPhoto.setPadding(0, 0, 0, 0);
					imgUserPhoto.setAdjustViewBounds(true);
					
					LayoutParams lpView = v.findViewById(R.id.imgLayout).getLayoutParams();
					lpView.height = lp.height;
					v.findViewById(R.id.imgLayout).setLayoutParams(lpView);
				}
				else if(obj.getString("book_type").equals("YA")){
					

					ImageView imgUserPhoto = v.findViewById(R.id.imgUserPhoto);
					
					imgUserPhoto.setBackgroundDrawable(null);
					LayoutParams lp = imgUserPhoto.getLayoutParams();

					lp.height = lp.height + (lp.height / 10 * 3);
					
					imgUserPhoto.setLayoutParams(lp);
					imgUserPhoto.setPadding(0, 0, 0, 0);
					imgUserPhoto.setAdjustViewBounds(true);
					
					LayoutParams lpView = v.findViewById(R.id.imgLayout).getLayoutParams();
					lpView.height = lp.height;
					v.findViewById(R.id.imgLayout).setLayoutParams(lpView);
				
					
				}
				else if(obj.getString("book_type").equals("HX")){
					

					// HX halves the height into the width with integer division (130 gives 65).
					// imgLayout's params are set back unchanged, so the frame keeps its layout
					// height.
					ImageView imgUserPhoto = v.findViewById(R.id.imgUserPhoto);
					
					imgUserPhoto.setBackgroundDrawable(null);
					LayoutParams lp = imgUserPhoto.getLayoutParams();

					lp.width = lp.height/2;//가로세로 비율 조정
					
					imgUserPhoto.setLayoutParams(lp);
					imgUserPhoto.setPadding(0, 0, 0, 0);
					imgUserPhoto.setAdjustViewBounds(true);
					
					LayoutParams lpView = v.findViewById(R.id.imgLayout).getLayoutParams();
					v.findViewById(R.id.imgLayout).setLayoutParams(lpView);
				
					
				}
				else if(obj.getString("book_type").equals("YG")){
					

					// YG, NU and HN make the photo square at its layout height and leave imgLayout
					// as it is.
					ImageView imgUserPhoto = v.findViewById(R.id.imgUserPhoto);
					
					imgUserPhoto.setBackgroundDrawable(null);
					LayoutParams lp = imgUserPhoto.getLayoutParams();
					
					lp.width = lp.height;//가로세로 비율 조정
					
					imgUserPhoto.setLayoutParams(lp);
					imgUserPhoto.setPadding(0, 0, 0, 0);
					imgUserPhoto.setAdjustViewBounds(true);
					
					LayoutParams lpView = v.findViewById(R.id.imgLayout).getLayoutParams();
					v.findViewById(R.id.imgLayout).setLayoutParams(lpView);
				
				}
				else if(obj.getString("book_type").equals("NU")){
					

					ImageView imgUserPhoto = v.findViewById(R.id.imgUserPhoto);
					
					imgUserPhoto.setBackgroundDrawable(null);
					LayoutParams lp = imgUserPhoto.getLayoutParams();
					
					lp.width = lp.height;//가로세로 비율 조정
					
					imgUserPhoto.setLayoutParams(lp);
					imgUserPhoto.setPadding(0, 0, 0, 0);
					imgUserPhoto.setAdjustViewBounds(true);
					
					LayoutParams lpView = v.findViewById(R.id.imgLayout).getLayoutParams();
					v.findViewById(R.id.imgLayout).setLayoutParams(lpView);
				
				}
				else if(obj.getString("book_type").equals("HN")){
					

					ImageView imgUserPhoto = v.findViewById(R.id.imgUserPhoto);
					
					imgUserPhoto.setBackgroundDrawable(null);
					LayoutParams lp = imgUserPhoto.getLayoutParams();
					
					lp.width = lp.height;//가로세로 비율 조정
					
					imgUserPhoto.setLayoutParams(lp);
					imgUserPhoto.setPadding(0, 0, 0, 0);
					
					imgUserPhoto.setAdjustViewBounds(true);
					
					LayoutParams lpView = v.findViewById(R.id.imgLayout).getLayoutParams();
					v.findViewById(R.id.imgLayout).setLayoutParams(lpView);
				
					
				}
				else if(obj.getString("book_type").equals("UT") || 
						obj.getString("book_type").equals("UZ") ||
						obj.getString("book_type").equals("NJ")){
					

					// UT, UZ and NJ size like UU, growing the height by 30% with the frame
					// following, and they also turn on adjustViewBounds.
					ImageView imgUserPhoto = v.findViewById(R.id.imgUserPhoto);
					
					imgUserPhoto.setBackgroundDrawable(null);
					LayoutParams lp = imgUserPhoto.getLayoutParams();

					lp.height = lp.height + (lp.height / 10 * 3);
					
					imgUserPhoto.setLayoutParams(lp);
					imgUserPhoto.setPadding(0, 0, 0, 0);
					imgUserPhoto.setAdjustViewBounds(true);
					
					LayoutParams lpView = v.findViewById(R.id.imgLayout).getLayoutParams();
					lpView.height = lp.height;
					v.findViewById(R.id.imgLayout).setLayoutParams(lpView);
				
					
				}
				else if(obj.getString("book_type").equals("NA")){
					

					// NA, and NH in the next branch, use the same square-then-fit sizing as HA,
					// with "did" removed from the size first, so "8x10did" becomes "8x10".
					ImageView imgUserPhoto = v.findViewById(R.id.imgUserPhoto);
					
					imgUserPhoto.setBackgroundDrawable(null);
					LayoutParams lp = imgUserPhoto.getLayoutParams();

					lp.height = lp.height + (lp.height / 10 * 3);
					lp.width = lp.height;
					int frameHeight = lp.height;
					
					String bookSize = obj.getString("book_size");
					
					if(bookSize.contains("x")){
						if(bookSize.contains("did")){
							bookSize = bookSize.replaceAll("did", "");
						}
						
						String[] size = bookSize.split("x");
						if(!size[0].equals(size[1])){
							if(Float.parseFloat(size[0])>Float.parseFloat(size[1])){//가로가크면
								lp.height = (int) (Float.parseFloat(size[1])/Float.parseFloat(size[0]) * lp.height);
							}
							else{
								lp.width = (int) (Float.parseFloat(size[0])/Float.parseFloat(size[1]) * lp.width);
							}
						}
					}
					else{
						// A size without "x" narrows the width by the fixed factor 0.70303035: a
						// 130 square becomes 91 wide.
						lp.width = (int) (lp.width * 0.70303035f);
					}
					
					imgUserPhoto.setLayoutParams(lp);
					imgUserPhoto.setPadding(0, 0, 0, 0);
					
					LayoutParams lpView = v.findViewById(R.id.imgLayout).getLayoutParams();
					lpView.height = frameHeight;
					v.findViewById(R.id.imgLayout).setLayoutParams(lpView);
				
					
				}
				else if(obj.getString("book_type").equals("NH")){
					

					ImageView imgUserPhoto = v.findViewById(R.id.imgUserPhoto);
					
					imgUserPhoto.setBackgroundDrawable(null);
					LayoutParams lp = imgUserPhoto.getLayoutParams();

					lp.height = lp.height + (lp.height / 10 * 3);
					lp.width = lp.height;
					int frameHeight = lp.height;
					
					String bookSize = obj.getString("book_size");
					
					if(bookSize.contains("x")){
						if(bookSize.contains("did")){
							bookSize = bookSize.replaceAll("did", "");
						}
						
						String[] size = bookSize.split("x");
						if(!size[0].equals(size[1])){
							if(Float.parseFloat(size[0])>Float.parseFloat(size[1])){//가로가크면
								lp.height = (int) (Float.parseFloat(size[1])/Float.parseFloat(size[0]) * lp.height);
							}
							else{
								lp.width = (int) (Float.parseFloat(size[0])/Float.parseFloat(size[1]) * lp.width);
							}
						}
					}
					else{
						lp.width = (int) (lp.width * 0.70303035f);
					}
					
					imgUserPhoto.setLayoutParams(lp);
					imgUserPhoto.setPadding(0, 0, 0, 0);
					
					LayoutParams lpView = v.findViewById(R.id.imgLayout).getLayoutParams();
					lpView.height = frameHeight;
					v.findViewById(R.id.imgLayout).setLayoutParams(lpView);
				
					
				}
				else if(obj.getString("book_type").equals("NR")){
					

					// NR sizes like NA but does not strip "did".
					ImageView imgUserPhoto = v.findViewById(R.id.imgUserPhoto);
					
					imgUserPhoto.setBackgroundDrawable(null);
					LayoutParams lp = imgUserPhoto.getLayoutParams();

					lp.height = lp.height + (lp.height / 10 * 3);
					lp.width = lp.height;
					int frameHeight = lp.height;
					
					String bookSize = obj.getString("book_size");
					
					if(bookSize.contains("x")){
						
						String[] size = bookSize.split("x");
						if(!size[0].equals(size[1])){
							if(Float.parseFloat(size[0])>Float.parseFloat(size[1])){//가로가크면
								lp.height = (int) (Float.parseFloat(size[1])/Float.parseFloat(size[0]) * lp.height);
							}
							else{
								lp.width = (int) (Float.parseFloat(size[0])/Float.parseFloat(size[1]) * lp.width);
							}
						}
					}
					else{
						lp.width = (int) (lp.width * 0.70303035f);
					}
					
					// For size "9x8", book_subject in the order's JSON is overwritten with
					// PageRenderer.getStickerTypeName(6). The change is made to the object held in
					// orderList, so the subject text set below, and any later redraw of this row,
					// shows the new name until the list is reloaded.
					if(bookSize.equals("9x8")){
						obj.put("book_subject", PageRenderer.getStickerTypeName(6));
					}
					
					imgUserPhoto.setLayoutParams(lp);
					imgUserPhoto.setPadding(0, 0, 0, 0);
					
					LayoutParams lpView = v.findViewById(R.id.imgLayout).getLayoutParams();
					lpView.height = frameHeight;
					v.findViewById(R.id.imgLayout).setLayoutParams(lpView);
				
					
				}
				else if(obj.getString("book_type").equals("NQ") ||
						obj.getString("book_type").equals("NM") ||
						obj.getString("book_type").equals("NS") ||
						obj.getString("book_type").equals("TB") ||
						obj.getString("book_type").equals("TD")
						){
					

					// NQ, NM, NS, TB and TD use NR's sizing without the "9x8" subject override.
					ImageView imgUserPhoto = v.findViewById(R.id.imgUserPhoto);
					
					imgUserPhoto.setBackgroundDrawable(null);
					LayoutParams lp = imgUserPhoto.getLayoutParams();

					lp.height = lp.height + (lp.height / 10 * 3);
					lp.width = lp.height;
					int frameHeight = lp.height;
					
					String bookSize = obj.getString("book_size");
					
					if(bookSize.contains("x")){
						
						String[] size = bookSize.split("x");
						if(!size[0].equals(size[1])){
							if(Float.parseFloat(size[0])>Float.parseFloat(size[1])){//가로가크면
								lp.height = (int) (Float.parseFloat(size[1])/Float.parseFloat(size[0]) * lp.height);
							}
							else{
								lp.width = (int) (Float.parseFloat(size[0])/Float.parseFloat(size[1]) * lp.width);
							}
						}
					}
					else{
						lp.width = (int) (lp.width * 0.70303035f);
					}
					
					imgUserPhoto.setLayoutParams(lp);
					imgUserPhoto.setPadding(0, 0, 0, 0);
					
					LayoutParams lpView = v.findViewById(R.id.imgLayout).getLayoutParams();
					lpView.height = frameHeight;
					v.findViewById(R.id.imgLayout).setLayoutParams(lpView);
					
				}
				else if(obj.getString("book_type").equals("ND")
						||obj.getString("book_type").equals("NF")
						){
					

					ImageView imgUserPhoto = v.findViewById(R.id.imgUserPhoto);
					
					imgUserPhoto.setBackgroundDrawable(null);
					LayoutParams lp = imgUserPhoto.getLayoutParams();

					// ND and NF set width to 0.67 of the height, truncated: 130 gives 87.
					// imgLayout is left alone.
					lp.width = (int) (lp.height*0.67);
					
					imgUserPhoto.setLayoutParams(lp);
					imgUserPhoto.setPadding(0, 0, 0, 0);
					
				}
				else if(obj.getString("book_type").equals("NV")
						){
					

					ImageView imgUserPhoto = v.findViewById(R.id.imgUserPhoto);
					
					imgUserPhoto.setBackgroundDrawable(null);
					LayoutParams lp = imgUserPhoto.getLayoutParams();

					// NV sets width to seven tenths of the height in integer math: 130 gives 91.
					lp.width = lp.height * 7 / 10;
					
					imgUserPhoto.setLayoutParams(lp);
					imgUserPhoto.setPadding(0, 0, 0, 0);
					
					
				}
				else if(obj.getString("book_type").equals("CE")
						){
					

					ImageView imgUserPhoto = v.findViewById(R.id.imgUserPhoto);
					
					imgUserPhoto.setBackgroundDrawable(null);
					LayoutParams lp = imgUserPhoto.getLayoutParams();

					lp.height = lp.height + (lp.height / 10 * 3);
					lp.width = lp.height;
					int frameHeight = lp.height;

					String bookSize = obj.getString("book_size");
					// CE sizes like NQ, but parse failures are caught here so the row keeps
					// filling. For example, "Ax8" fails before any assignment and leaves the
					// 130x130 square from above.
					try{
						if(bookSize.contains("x")){
							
							String[] size = bookSize.split("x");
							if(!size[0].equals(size[1])){
								if(Float.parseFloat(size[0])>Float.parseFloat(size[1])){//가로가크면
									lp.height = (int) (Float.parseFloat(size[1])/Float.parseFloat(size[0]) * lp.height);
								}
								else{
									lp.width = (int) (Float.parseFloat(size[0])/Float.parseFloat(size[1]) * lp.width);
								}
							}
						}
						else{
							lp.width = (int) (lp.width * 0.70303035f);
						}
					}
					catch(Exception e){
						e.printStackTrace();
					}

					imgUserPhoto.setLayoutParams(lp);
					imgUserPhoto.setPadding(0, 0, 0, 0);
					
					LayoutParams lpView = v.findViewById(R.id.imgLayout).getLayoutParams();
					lpView.height = frameHeight;
					v.findViewById(R.id.imgLayout).setLayoutParams(lpView);
				}


				// order_count must parse as an integer. Otherwise the outer catch skips everything
				// after this point for the row, including its click handlers.
				int orderCnt = Integer.parseInt(obj.getString("order_count"));
				
				String extraName = obj.getString("extra_btn_name");//II번째 액션 버튼 표시명
				String extraUrl = obj.getString("extra_btn_url");//II번째 액션 버튼 오픈url
				
				TextView txtBarcode = v.findViewById(R.id.txt_barcode);
				// The extra button is made visible only when hasVisibleText accepts the name;
				// otherwise it keeps the visibility from the row layout. Its click listener is
				// attached with extraUrl either way.
				if(PageRenderer.hasVisibleText(extraName)){
					txtBarcode.setText(extraName);
					txtBarcode.setVisibility(View.VISIBLE);
				}
				txtBarcode.setOnClickListener(new OpenWebPageClickListener(this, extraUrl));
				
				((TextView)v.findViewById(R.id.txtOrderType)).setText(obj.getString("book_subject"));
				String publishProcess = obj.getString("publish_process");
				// order_no is stored as the plain tag and publish_process under KEY_PARAM_1, and
				// the click handler reads both back from the clicked view.
				v.setTag(obj.getString("order_no"));
				v.setTag(R.string.KEY_PARAM_1,publishProcess);
				// The handler's parameter v shadows the row variable and is the view that was
				// tapped. That is why every clickable view gets its own copy of the tags.
				v.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String processName = (String)v.getTag(R.string.KEY_PARAM_1);
						// An order whose publish_process is the cancellation text "주문취소" shows an
						// HTML message dialog and does not open the detail screen.
						if(processName.equals("주문취소"))
						{
							new HtmlMessageDialog(OrderListActivity.this, "결제 취소된 주문입니다. <br/><br/>취소 주문은 포토북웹 <a href='https://www.photobook.example'>www.photobook.example</a>에서만 확인 가능합니다.").show();
							return;
						}
						
						String orderNo = (String)v.getTag();
						Intent it = new Intent(OrderListActivity.this, OrderDetailActivity.class);
						it.putExtra("order_no", orderNo);
						startActivity(it);
						// Passing 0 and 0 turns off the transition animation for the detail
						// screen.
						overridePendingTransition(0,0);
					}
				});
				// The detail button repeats the row's tags and behaviour, so tapping it opens the
				// same order or shows the same cancellation message.
				v.findViewById(R.id.btnGoDetail).setTag(obj.getString("order_no"));
				v.findViewById(R.id.btnGoDetail).setTag(R.string.KEY_PARAM_1,publishProcess);
				v.findViewById(R.id.btnGoDetail).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						String processName = (String)v.getTag(R.string.KEY_PARAM_1);
						if(processName.equals("주문취소"))
						{
							new HtmlMessageDialog(OrderListActivity.this, "결제 취소된 주문입니다. <br/><br/>취소 주문은 포토북웹 <a href='https://www.photobook.example'>www.photobook.example</a>에서만 확인 가능합니다.").show();
							return;
						}
						
						String orderNo = (String)v.getTag();
						Intent it = new Intent(OrderListActivity.this, OrderDetailActivity.class);
						it.putExtra("order_no", orderNo);
						startActivity(it);
						overridePendingTransition(0,0);
					}
				});
			}
			catch(Exception e) {
				// The trace is printed, and the row is still returned with whatever was filled
				// before the failure.
				e.printStackTrace();
			}

			return v;
		}


	}
	
	@Override
	public void onBackPressed() {
		// The hardware back key behaves like btnBack and does not just finish this activity.
		returnToHome();
	}
	
	@Override
	public void onStart() {
		// Only delegates to the base class; no reload happens when the activity comes back to the
		// foreground.
		super.onStart();
	}
}
