/*
 * Shows a list of book designs loaded from BookConfigLoader and lets the user pick one, either
 * straight from the list or through a detail screen that returns the choice with request code 10.
 * Before moving on, it checks a linked account with a remote service. The handler waits until the
 * display reports a width, then ThemeListLoadTask fills themeList off the UI thread, and the
 * adapter reads themeList on every getCount and getView. Picking a design stores it in
 * selectedDesign and starts KidsAccountSyncTask, which hashes a stored key, posts it as JSON and
 * parses the reply into kidsData. Only when every required field is present does it hand kidsData
 * to the application object and open DraveLinOptionSelectActivity.
 */
package fenralix.app.dravelin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.dravelin.ui.BookConfigLoader;
import app.upload.LoadingDialog;
import app.network.MiscUtils;
import util.PathUtil;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;

public class DraveLinDesignSelectActivity extends FenralixBaseActivity implements View.OnClickListener {

	public ListView listView;
	public ThemeListAdapter adapter;
	
	public int product;
	public ArrayList<BookData> designs = new ArrayList<BookData>();
	public ArrayList<BookData> themeList = new ArrayList<BookData>();
	public BookData selectedDesign;

    /**
     * Receives the design picked on DraveLinDesignDetailViewActivity, which the detail button
     * starts with request code 10; other request codes and non-OK results are ignored, so
     * selectedDesign keeps its earlier value and no account check runs.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == 10) {
        	selectedDesign = (BookData) data.getSerializableExtra("Design");
        	new KidsAccountSyncTask().execute();
        }
    }
    
	/**
	 * Closes with no transition animation, matching the zero-animation transitions this screen
	 * uses when it opens the detail and option screens.
	 */
	@Override
	public void onBackPressed() {
		this.finish();
		overridePendingTransition(0, 0);
	}
	
	@Override
	public void onClick(View v) {
		// Only the back button has a case here; btnNext shares this listener but is hidden in
		// onCreate.
		switch (v.getId()) {
		case R.id.btnBack :
			onBackPressed();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_theme_main);

		((TextView)findViewById(R.id.txtDetailTitle)).setText("디자인선택");
		((Button)findViewById(R.id.btn_setting)).setVisibility(View.GONE);
		((Button)findViewById(R.id.btnNext)).setVisibility(View.GONE);
		
		// Product code from the caller, 1 when absent; it picks the thumbnail orientation in
		// getView and is forwarded to the detail and option screens.
		product = getIntent().getIntExtra("Product", 1);
		
		((Button)findViewById(R.id.btnBack)).setOnClickListener(this);
		((Button)findViewById(R.id.btnNext)).setOnClickListener(this);		

		findViewById(R.id.categoryLayout).setVisibility(View.GONE);
		
		listView = findViewById(R.id.layoutList);
		adapter = new ThemeListAdapter();
		listView.setAdapter(adapter);		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Queues message 0 so the handler starts the list load once the window has a usable width.
		if (designs.size() == 0)
			handler.sendEmptyMessage(0);
	}
	
	/**
	 * Polls the display width: when it is positive, pending 0 messages are removed so only one
	 * load task starts; otherwise it re-checks after 100 ms. For example, a width of 0 on resume
	 * leads to checks at about 100, 200, 300 ms until a positive width appears.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (getWindowManager().getDefaultDisplay().getWidth() > 0) {
				handler.removeMessages(0);
				ThemeListLoadTask task = new ThemeListLoadTask();
				task.execute();
			}
			else
				handler.sendEmptyMessageDelayed(0, 100);
		}
	};
	
	/**
	 * Loads the design list on a worker thread behind a loading dialog that the user cannot
	 * cancel.
	 */
	public class ThemeListLoadTask extends AsyncTask<Void, Void, Void> {
		public final DraveLinDesignSelectActivity activity = DraveLinDesignSelectActivity.this;
		public ArrayList<BookData> loadedThemes;
		public LoadingDialog progressDialog;

		@Override
		public void onPreExecute() {
			progressDialog = new LoadingDialog(DraveLinDesignSelectActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		public Void doInBackground(Void... arg0) {
			// The loader's products list is read right after construction, still on the worker
			// thread, and kept until onPostExecute.
			BookConfigLoader cfgLoader = new BookConfigLoader(DraveLinDesignSelectActivity.this);
			loadedThemes = cfgLoader.products;
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			if (isCancelled())
				return;
			
			progressDialog.dismiss();
			
			// Swaps in the new list; the adapter picks it up because getCount and getView read
			// themeList afresh on each call.
			themeList = loadedThemes;
			// onPostExecute already runs on the UI thread, so runOnUiThread runs the refresh at
			// once.
			runOnUiThread(() -> adapter.notifyDataSetChanged());
		}
	}
	
	/**
	 * Holds no data of its own; every count, row and click resolves positions against the current
	 * themeList.
	 */
	public class ThemeListAdapter extends BaseAdapter {
		public LayoutInflater inflater;
		public ArrayList<BookData> designs = new ArrayList<BookData>();

		ThemeListAdapter() {
			inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Re-reads themeList so the reported count always matches the list that getView and
			// the click handlers index into.
			designs = themeList;
			return designs.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when given one and inflates only when convertView is null.
			if (convertView == null)
				convertView = inflater.inflate(R.layout.photobook_theme_main_item, null);

			// Reads themeList again so the position is valid for the same list getCount just
			// reported.
			designs = themeList; 
			final BookData designItem = designs.get(position);

			((TextView)convertView.findViewById(R.id.txtTitle)).setText(designItem.fontFace);	// title
			((TextView)convertView.findViewById(R.id.txtImgCnt)).setText(designItem.backgroundFile);

			convertView.findViewById(R.id.theme_delete).setVisibility(View.GONE);

			// The thumbnail URL is sizeLabel by default, but commentText when the product's
			// orientation code is "S".
			String imgUrl = designItem.sizeLabel;
			String ori = PageRenderer.getOrientationCode(product);
			if (ori.equals("S"))
				imgUrl = designItem.commentText;

			// imageLoader and displayOptions are not declared in this class; they load the
			// thumbnail into the row image asynchronously.
			imageLoader.display(imgUrl, convertView.findViewById(R.id.imgTheme), displayOptions);
			Button btnTheme = convertView.findViewById(R.id.btnTheme);
			btnTheme.setText("선택하기");
			btnTheme.setVisibility(View.VISIBLE);
			btnTheme.setTextColor(Color.WHITE);
			convertView.findViewById(R.id.layoutDownload).setVisibility(View.GONE);

			// The row position is kept as the tag, so the shared-style listener finds the right
			// design even after the view is recycled for another row.
			btnTheme.setTag(position);
			btnTheme.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int pos = (Integer)v.getTag();
					// Choosing from the list skips the detail screen and goes straight to the
					// account check.
					selectedDesign = designs.get(pos);
					
					new KidsAccountSyncTask().execute();
				}
			});
			
			// The click handler below reads the position back from the view's tag, so the view
			// returned here has to carry the row position.
			View btnThemeDetail = MiscUtils.tagAndFindView(position, convertView.findViewById(R.id.btnThemeDetail), convertView, R.id.btnThemeDetail);
			btnThemeDetail.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int pos = (Integer)v.getTag();
					BookData design = designs.get(pos);

					Intent intent = new Intent(DraveLinDesignSelectActivity.this, DraveLinDesignDetailViewActivity.class);
					intent.putExtra("Product", product);
					intent.putExtra("Design", design);
					// Request code 10 must match the check in onActivityResult so the returned
					// design triggers the account check.
					startActivityForResult(intent, 10);
					overridePendingTransition(0, 0);
				}
			});

			return convertView;
		}
	}
	
	
	// 계정연동
	public BookTemplate kidsData = new BookTemplate();
	/**
	 * Runs in three steps: onPreExecute builds keyHash on the UI thread, doInBackground posts it
	 * and keeps the raw reply in response, and onPostExecute parses that reply into kidsData. The
	 * fields success, response and message carry results between those threads.
	 */
	public class KidsAccountSyncTask extends AsyncTask<Void, Void, Void> {
		public boolean success = false;
		public LoadingDialog progressDialog;
		public String response;
		public String keyHash;
		public JSONObject tempJObj;
		public String message = "";

		@Override
		public void onPreExecute() {
			progressDialog = new LoadingDialog(DraveLinDesignSelectActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();

			// 키 해시 생성
			Context mContext = (Context)DraveLinDesignSelectActivity.this;
			// An absent key yields an empty string, which is still joined and hashed, so a request
			// is sent in every case where the hash succeeds.
			SharedPreferences pref = mContext.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
			String key = pref.getString("kidsgomkey", "");
			// A fixed prefix is joined in front of the stored key before hashing, so the server
			// receives the hash of the combined string.
			key = PathUtil.join("KEY_SALT_PLACEHOLDER", key);
			
			try {
				MessageDigest digest = MessageDigest.getInstance("SHA-256");
				
				// getBytes uses the platform default charset, which on Android is UTF-8.
				digest.update(key.getBytes());
				
				byte[] messageDigest = digest.digest();	 
				StringBuffer hexString = new StringBuffer();
				
				for (int i=0;i<messageDigest.length;i++)
					 hexString.append(Integer.toString((messageDigest[i]&0xff) + 0x100, 16).substring(1));	 
				keyHash = hexString.toString();
			} catch (NoSuchAlgorithmException e1) {
				e1.printStackTrace();
				keyHash = null;
			}
		}

		@Override
		public Void doInBackground(Void... arg0) {
			String parameter = "";
			JSONObject json = new JSONObject();

			String requestUrl = "https://api.partner.example/service/SKGGMB0109S02";

			try {
				// The request body is a one-field JSON object holding the hashed key.
				json.accumulate("mblSappCtfKeyNm", keyHash);
				parameter = json.toString();

				// A null reply is treated as a connection failure in the else branch below.
				response = AppUtils.postJson(DraveLinDesignSelectActivity.this, requestUrl, parameter);
				if (response != null) {
					tempJObj = new JSONObject(response);
					// The presence of kdnedMbNcknm alone marks success here; the full field check
					// happens in onPostExecute.
					if (tempJObj.has("kdnedMbNcknm")) { // 정상
						success = true;
					}
					else {	// 이용불가
						success = false;
						// If the reply has no message object, getString throws and the catch below
						// sets the generic text; otherwise the fixed notice below replaces the
						// server text.
						String msg = tempJObj.getJSONObject("message").getString("msgKrnCn");
						if (msg != null) {
							message = tempJObj.getJSONObject("message").getString("msgKrnCn");
							message = "키즈곰곰 연결이 종료되었습니다.\n"
										+ "키즈곰곰 앱 > 키즈앨범 메뉴에서\n" 
										+ "마음앨범을 실행해주세요.";
						}
					}
				} else {
					success = false;
					message = "키즈곰곰서버 접속에 실패하였습니다.\n네트워크연결을 확인해주세요.";
				}
			} catch (JSONException e) {
				// success stays false on any exception, so onPostExecute shows message as
				// errorType 2.
				e.printStackTrace();
				Log.e("Kids", e.toString());
				message = "올바르지 않은 응답을 받았습니다.";
			} catch (IOException e) {
				e.printStackTrace();
				Log.e("Kids", e.toString());
				message = "올바르지 않은 응답을 받았습니다.";
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			progressDialog.dismiss();
			// 0 means parsed and ready to move on, 1 means a malformed reply (fixed toast), and 2
			// means the check failed (toast with message).
			int errorType = 0;
			if (success) {
				if (response != null) {
					// 항목이 하나라도 빠지면 전체를 오류로 처리
					parse:
					try {
						// The reply saved by doInBackground is parsed again here on the UI thread.
						tempJObj = new JSONObject(response);
						if (tempJObj.has("kdnedMbNcknm") && tempJObj.getString("kdnedMbNcknm") != null) {
							kidsData.name = PageRenderer.decodeHtmlEntities(tempJObj.getString("kdnedMbNcknm"));
							if (tempJObj.has("rgDtm1") && tempJObj.getString("rgDtm1") != null) {
								kidsData.category = PageRenderer.decodeHtmlEntities(tempJObj.getString("rgDtm1"));
								if (tempJObj.has("rgDtm2") && tempJObj.getString("rgDtm2") != null) {
									kidsData.description = PageRenderer.decodeHtmlEntities(tempJObj.getString("rgDtm2"));
									
									if (tempJObj.has("kidsList")) {
										JSONArray kidsList = tempJObj.getJSONArray("kidsList");
										if (kidsList != null) {
											// The list is cleared before refilling so a retry does
											// not duplicate children; each child needs a name, a
											// numeric sequence and a photo URL, or the whole parse
											// stops with errorType 1.
											kidsData.assets.clear();
											for (int i=0; i<kidsList.length(); i++) {
												BookTemplate.AssetRef kid = new BookTemplate.AssetRef();
							
												JSONObject jobj = kidsList.getJSONObject(i);
												if (jobj.has("kdnedCldNcknm") && jobj.getString("kdnedCldNcknm") != null) {
													kid.name = PageRenderer.decodeHtmlEntities(jobj.getString("kdnedCldNcknm"));	// 이름
													if (jobj.has("kdnedCldSeqn") && jobj.getString("kdnedCldSeqn") != null) {
														kid.count = Integer.parseInt(PageRenderer.decodeHtmlEntities(jobj.getString("kdnedCldSeqn")));	// 구성원순번
														if (jobj.has("apnFileUrl") && jobj.getString("apnFileUrl") != null) {
															kid.path = PageRenderer.decodeHtmlEntities(jobj.getString("apnFileUrl"));	// 사진URL
															kidsData.assets.add(kid);
														}
														else {errorType = 1; break parse;}
													}
													else {errorType = 1; break parse;}
												}
												else {errorType = 1; break parse;}
											}
										}
									}
										// thList is read with getJSONArray, so a reply without it
										// throws JSONException and ends in errorType 1.
										JSONArray thList = tempJObj.getJSONArray("thList");
										if (thList != null) {
											kidsData.pages.clear();
											for (int i=0; i<thList.length(); i++) {

												BookTemplate.SpreadTemplate page = new BookTemplate.SpreadTemplate();
							
												JSONObject jobj = thList.getJSONObject(i);
												// Each theme needs a numeric sequence, a title and a
												// thumbnail URL, stored in layoutType, name and
												// label.
												if (jobj.has("thketmThemaSeqn") && jobj.getString("thketmThemaSeqn") != null) {
													page.layoutType = Integer.parseInt(PageRenderer.decodeHtmlEntities(jobj.getString("thketmThemaSeqn")));	// 테마순번
													if (jobj.has("thketmThemaTitNm") && jobj.getString("thketmThemaTitNm") != null) {
														page.name = PageRenderer.decodeHtmlEntities(jobj.getString("thketmThemaTitNm"));	// 테마명
														if (jobj.has("apnThmnlUrl") && jobj.getString("apnThmnlUrl") != null) {
															page.label = PageRenderer.decodeHtmlEntities(jobj.getString("apnThmnlUrl"));	// 테마섬네일
														}
														else {errorType = 1; break parse;}
													}
													else {errorType = 1; break parse;}
												}
												else {errorType = 1; break parse;}
					
												// A theme without thList002 counts as an error; each
												// of its items needs all nine fields. The thketmSeqn
												// value is checked and decoded but not stored, and
												// the two size values must be non-empty integers,
												// stored in rotation and lineSpacing.
												if (jobj.has("thList002")) {
													JSONArray thList002 = jobj.getJSONArray("thList002");
													page.layouts.clear();
													for (int j=0; j<thList002.length(); j++) {
														BookTemplate.LayoutItem item = new BookTemplate.LayoutItem();
										
														JSONObject jobj002 = thList002.getJSONObject(j);
														if (jobj002.has("kdnedCldSeqn") && jobj002.getString("kdnedCldSeqn") != null)
														{
															item.kind = Integer.valueOf(PageRenderer.decodeHtmlEntities(jobj002.getString("kdnedCldSeqn")));	// 아이 순서
															if (jobj002.has("thketmSeqn") && jobj002.getString("thketmSeqn") != null)
															{
																PageRenderer.decodeHtmlEntities(jobj002.getString("thketmSeqn"));
																if (jobj002.has("thketmTitNm") && jobj002.getString("thketmTitNm") != null)
																{
																	item.fontName = PageRenderer.decodeHtmlEntities(jobj002.getString("thketmTitNm"));
																	if (jobj002.has("thketmCn") && jobj002.getString("thketmCn") != null)
																	{
																		item.fontPath = PageRenderer.decodeHtmlEntities(jobj002.getString("thketmCn"));
																			if (jobj002.has("apnThmnlUrl") && jobj002.getString("apnThmnlUrl") != null)
																			{
																				item.align = PageRenderer.decodeHtmlEntities(jobj002.getString("apnThmnlUrl"));
																				if (jobj002.has("apnOcyImgUrl") && jobj002.getString("apnOcyImgUrl") != null)
																				{
																					item.color = PageRenderer.decodeHtmlEntities(jobj002.getString("apnOcyImgUrl"));
																					if (jobj002.has("apnPhoWidthLnth") && jobj002.getString("apnPhoWidthLnth") != null && !jobj002.getString("apnPhoWidthLnth").equals(""))
																					{
																						item.rotation = Integer.parseInt(jobj002.getString("apnPhoWidthLnth"));
																						if (jobj002.has("apnPhoVrtclLnth") && jobj002.getString("apnPhoVrtclLnth") != null && !jobj002.getString("apnPhoVrtclLnth").equals(""))
																						{
																							item.lineSpacing = Integer.parseInt(jobj002.getString("apnPhoVrtclLnth"));
																							if (jobj002.has("rgDtm") && jobj002.getString("rgDtm") != null)
																							{
																								item.text = PageRenderer.decodeHtmlEntities(jobj002.getString("rgDtm"));
																								page.layouts.add(item);
																							}
																							else {errorType = 1; break parse;}
																						}
																						else {errorType = 1; break parse;}
																					}
																					else {errorType = 1; break parse;}
																				}
																				else {errorType = 1; break parse;}
																			}
																			else {errorType = 1; break parse;}
																		}
																	else {errorType = 1; break parse;}
																}
																else {errorType = 1; break parse;}
															}
															else {errorType = 1; break parse;}
														}
														else {errorType = 1; break parse;}
													}
												}
												else {errorType = 1; break parse;}
											
												// A page is added only after all of its layout items
												// were read without a break.
												kidsData.pages.add(page);
											}
										}
										// poList is optional; when present, each entry needs the
										// same field set as thList002, with picetm names. Here
										// kdnedCldSeqn and the size values are parsed without
										// entity decoding.
										if (tempJObj.has("poList")) {
											JSONArray poList = tempJObj.getJSONArray("poList");
											if (poList != null) {
												kidsData.textItems.clear();
												for (int i=0; i<poList.length(); i++) {
													BookTemplate.TextItem item = new BookTemplate.TextItem();
							
													JSONObject jobj = poList.getJSONObject(i);
													if (jobj.has("kdnedCldSeqn") && jobj.getString("kdnedCldSeqn") != null)
													{
														item.kind = Integer.parseInt(jobj.getString("kdnedCldSeqn"));	// 아이 순서
														if (jobj.has("picetmSeqn") && jobj.getString("picetmSeqn") != null)
														{
															PageRenderer.decodeHtmlEntities(jobj.getString("picetmSeqn"));
															if (jobj.has("picetmTitNm") && jobj.getString("picetmTitNm") != null)
															{
																item.fontName = PageRenderer.decodeHtmlEntities(jobj.getString("picetmTitNm"));
																if (jobj.has("picetmCn") && jobj.getString("picetmCn") != null)
																{
																	item.fontPath = PageRenderer.decodeHtmlEntities(jobj.getString("picetmCn"));
																		if (jobj.has("apnThmnlUrl") && jobj.getString("apnThmnlUrl") != null)
																		{
																			item.align = PageRenderer.decodeHtmlEntities(jobj.getString("apnThmnlUrl"));
																			if (jobj.has("apnOcyImgUrl") && jobj.getString("apnOcyImgUrl") != null)
																			{
																				item.color = PageRenderer.decodeHtmlEntities(jobj.getString("apnOcyImgUrl"));
																				if (jobj.has("apnPhoWidthLnth") && jobj.getString("apnPhoWidthLnth") != null && !jobj.getString("apnPhoWidthLnth").equals(""))
																				{
																					item.rotation = Integer.parseInt(jobj.getString("apnPhoWidthLnth"));
																					if (jobj.has("apnPhoVrtclLnth") && jobj.getString("apnPhoVrtclLnth") != null && !jobj.getString("apnPhoVrtclLnth").equals(""))
																					{
																						item.lineSpacing = Integer.parseInt(jobj.getString("apnPhoVrtclLnth"));
																						if (jobj.has("rgDtm") && jobj.getString("rgDtm") != null)
																						{
																							item.text = PageRenderer.decodeHtmlEntities(jobj.getString("rgDtm"));
																							kidsData.textItems.add(item);
																						}
																						else {errorType = 1; break parse;}
																					}
																					else {errorType = 1; break parse;}
																				}
																				else {errorType = 1; break parse;}
																			}
																			else {errorType = 1; break parse;}
																		}
																		else {errorType = 1; break parse;}
																	}
																else {errorType = 1; break parse;}
															}
															else {errorType = 1; break parse;}
														}
														else {errorType = 1; break parse;}
													}
													else {errorType = 1; break parse;}
												}
											}
										}
								}
								else {errorType = 1; break parse;}
							}
							else {errorType = 1; break parse;}
						}
						else {errorType = 1; break parse;}
					} catch (JSONException e) {
						e.printStackTrace();
						errorType = 1;
					}
				}
			} else {
				// The account check failed, so the text prepared in doInBackground is shown.
				errorType = 2;
			}
			// kidsData may have been partly rewritten by an aborted parse, but it is handed on
			// only when errorType stays 0.
			if (errorType != 0) {
				if (errorType == 1) {
					Toast.makeText(DraveLinDesignSelectActivity.this, "올바르지 않은 응답을 받았습니다."
							, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(DraveLinDesignSelectActivity.this, message
							, Toast.LENGTH_LONG).show();
				}
			}
			else {
				// The parsed data goes to the application object for the option screen. finish
				// removes this screen, so going back from the option screen does not return here.
				application.kidsData = kidsData;
				Intent intent = new Intent(DraveLinDesignSelectActivity.this, DraveLinOptionSelectActivity.class);
				intent.putExtra("Product", product);
				intent.putExtra("Design", selectedDesign);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
			}
		}

	}
}
