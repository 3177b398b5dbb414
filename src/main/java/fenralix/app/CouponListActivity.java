/*
 * Shows the user's coupons as a paged list that grows on demand. requestHandler starts a
 * CouponFetchTask for the next page when one is allowed; the task fetches JSON in the background,
 * stores it in responseJson and signals responseHandler, which inflates one row per coupon and
 * decides whether more pages exist. onCreate and the scroll view both send messages to
 * requestHandler, and hasMorePages, isLoading and page are the shared state that keep requests one
 * at a time and in page order.
 */
package fenralix.app;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.render.AppUtils;
import app.upload.LoadingDialog;

import fenralix.app.utils.gsScrollView;

public class CouponListActivity extends FenralixBaseActivity {
	public gsScrollView scrollView;
	public LinearLayout listLayout;
	public String responseJson;
	/**
	 * Cleared when a page returns fewer than 10 coupons or a non-success result, so no further
	 * requests start.
	 */
	public boolean hasMorePages = true;
	public Integer page = 0;
	/**
	 * Set when a fetch starts and cleared in onPostExecute, so scroll messages that arrive during
	 * a fetch are ignored.
	 */
	private boolean isLoading = false;
	public class CouponFetchTask extends AsyncTask<Void, Void, Void> {
		public LoadingDialog progressDialog;
		@Override
    	public void onPreExecute() {
			this.progressDialog = new LoadingDialog(CouponListActivity.this);
			this.progressDialog.show();
    	}
		@Override
		public Void doInBackground(Void... params) {
			SharedPreferences pref = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
			String server = AppUtils.getServerUrl(CouponListActivity.this);
			String url = String.format(server + "/api/coupon.class.asp?mode=app_coupon_list&user_id=%s&page=%s&sns_site=%s&sns_id=%s&sns_key=%s&frkey=%s", 
					pref.getString("autologin_userid", ""), 
					page,
					pref.getString("user_sns_site", ""), 
					pref.getString("user_sns_id", ""), 
					pref.getString("user_sns_key", ""),
					pref.getString("friend_invitation", ""));
			// the SNS key and what follows it stay out of the log
			Log.e("Coupon List url", url.substring(0, url.indexOf("&sns_key=")));
			try {
				String response = AppUtils.getEucKrPage(CouponListActivity.this, url);
				// On IOException no message is sent, so no rows are added, yet page keeps its
				// incremented value.
				responseJson = response;
				responseHandler.sendEmptyMessage(0);
			} catch(IOException e) {
				e.printStackTrace();
			}
			
			return null;
		}
		@Override
		public void onPostExecute(Void v) {
			this.progressDialog.dismiss();
			isLoading = false;
		}
	}
	public final Handler requestHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// page is incremented before the task runs, so the first request asks for page 1 and
			// each later one asks for the next page.
			if(hasMorePages && !isLoading) {
				isLoading = true;
				page++;
				new CouponFetchTask().execute();
			}
			return true;
		}
	});
	public final Handler responseHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			
			try {
				JSONObject result = new JSONObject(responseJson);
				if(result.getString("result").equals("success")) {
					JSONArray coupon = new JSONArray(result.getString("coupon"));
					for(int i = 0; i <coupon.length();i++) {
						JSONObject couponObject = coupon.getJSONObject(i);
						View item = LayoutInflater.from(CouponListActivity.this).inflate(R.layout.coupon_list_item, null);
						String dates = "유효기간 "+couponObject.getString("start_date")+" ~ "+couponObject.getString("end_date");
						int useType = Integer.parseInt(couponObject.getString("use_type"));
						
						((TextView)item.findViewById(R.id.txtCouponTitle)).setText(couponObject.getString("name"));
						((TextView)item.findViewById(R.id.txtCouponDate)).setText(dates);
						
						
						// A use_type of 1 shows only btnUse; any other value shows btnUnUse
						// instead, and relabels it when the value is 2.
						if(useType == 1) {
							item.findViewById(R.id.btnUnUse).setVisibility(View.GONE);
						} else {
							item.findViewById(R.id.btnUse).setVisibility(View.GONE);
							if(useType == 2) {
								((Button)item.findViewById(R.id.btnUnUse)).setText("종료");
							}
						}
						listLayout.addView(item);
					}
					// A page of 10 or more coupons means another page may follow: 10 rows keep
					// paging on, while 7 stop it.
					if(coupon.length() >= 10) {
						hasMorePages = true;
					} else {
						hasMorePages = false;
					}
				} else {
					hasMorePages = false;
					return false;
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				// The empty-list view appears only when the first page fails to parse; a
				// successful empty page just stops paging.
				if(page == 1) {
					scrollView.setVisibility(View.GONE);
					findViewById(R.id.txtNoRow).setVisibility(View.VISIBLE);
				}
			}
			return true;
		}
	});
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon_list);
		listLayout = findViewById(R.id.layoutList);
		scrollView = findViewById(R.id.scrollView);
		scrollView.setHandler(requestHandler);
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		requestHandler.sendEmptyMessage(0);
	}

	@Override
	public void onStart() {
		super.onStart();
	}
}
