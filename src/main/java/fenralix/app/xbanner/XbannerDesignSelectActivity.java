/*
 * Screen listing banner designs for the category whose index arrives in the "selected_category"
 * extra. On resume, if no categories are loaded, a Handler message starts LoadThemesTask once the
 * display width is known. That task loads all designs, downloads and parses a category XML, and
 * groups designs by matching each category's size text against a design field. ThemeAdapter shows
 * the chosen category's designs, each with a title, a width-scaled thumbnail and a select button.
 * The button opens the option screen with that design and closes this screen.
 */
package fenralix.app.xbanner;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import fenralix.app.FenralixBaseActivity;

import fenralix.app.R;

import fenralix.app.galrilio.BookData;

import app.galrilio.ui.BookInfo;

import app.render.AppUtils;

import app.render.PageRenderer;

import app.upload.LoadingDialog;

import app.xbanner.XbannerUtils;

import com.squareup.picasso.Transformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * 배너 디자인 선택
 */
public class XbannerDesignSelectActivity extends FenralixBaseActivity implements View.OnClickListener {

	
	/**
	 * Every design returned by XbannerUtils.loadProducts; replaced on each load.
	 */
	public ArrayList<BookData> designs = new ArrayList<BookData>();
	public ArrayList<BookInfo> categories = new ArrayList<BookInfo>();
	/**
	 * Parallel to categories: the list at index i holds the designs of category i.
	 */
	public ArrayList<ArrayList<BookData>> designsByCategory = new ArrayList<ArrayList<BookData>>();
	
	/**
	 * Index into designsByCategory; 0 when the extra is missing.
	 */
	public int selectedCategory = 0;
	
	public ThemeAdapter adapter;
	public LinearLayout categoryLayout;
	public ListView listView;
	
	@Override
	public void onClick(View v) {

		// 이전 버튼
		if (v.getId() == R.id.btnBack)
			onBackPressed();
		
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_xbanner_design_select);
		
		// 넘어온 카테고리 정보
		Intent intent = getIntent();
		selectedCategory = intent.getIntExtra("selected_category", 0);
		
		
		// 이전 버튼을 정의
		findViewById(R.id.btnBack).setOnClickListener(this);

		((TextView) findViewById(R.id.txtDetailTitle)).setText("디자인 선택");
		// Settings and next buttons from the shared header are hidden here.
		findViewById(R.id.btn_setting).setVisibility(View.GONE);
		findViewById(R.id.btnNext).setVisibility(View.GONE);
		
		// 목록 컨테이너
		categoryLayout = findViewById(R.id.layoutCategory);
		listView = findViewById(R.id.layoutList);
		
		// 어댑터 적용
		adapter = new ThemeAdapter();
		// The adapter is attached before any data exists, so its count is 0 until loading
		// finishes.
		listView.setAdapter(adapter);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// 카테고리 정보가 남아있는 경우에는 리로드하지 않습니다.
		if (categories.size() == 0)
			handler.sendEmptyMessage(0);
		
	}

	
	/**
	 * 테마 지정
	 */
	public class LoadThemesTask extends AsyncTask<Void, Void, Void> {

		public LoadingDialog progressDialog;
		/**
		 * Runs off the UI thread and writes the activity's fields directly.
		 */
		@Override public Void doInBackground(Void... params) {

			// 배너 목록을 읽어옵니다.
			designs = XbannerUtils.loadProducts(XbannerDesignSelectActivity.this);

			// 카테고리 별 목록을 생성합니다.
			designsByCategory.clear();

			// 서버경로를 읽어옵니다.
			AppUtils.getServerUrl(XbannerDesignSelectActivity.this);

			// 카테고리 목록을 정의합니다.
			ArrayList<BookInfo> categories = new ArrayList<BookInfo>();

			// Declared outside the try so that the finally block can close it.
			InputStream categoryStream = null;

			try {

				// 콘텐츠 stream을 가져옵니다.
				categoryStream = AppUtils.openUrlStream("https://app100.bannershop.example//download/xbanner_s2/category_s1.xml");

				// 성공 케이스
				if (categoryStream != null) {

					// build the XML document parser
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

					DocumentBuilder db = factory.newDocumentBuilder();
					// The expected shape is a root holding category_list elements, each with
					// category children whose type, size, name, sort, btn_on and btn_out children
					// fill the fields below.
					Document doc = db.parse(categoryStream);

					// main container
					Element elementRoot = doc.getDocumentElement();

					// root node list를 가져옵니다.
					NodeList nodelist_root = elementRoot.getChildNodes();

					// 루트 노드를 순회합니다.
					for (int i = 0; i < nodelist_root.getLength(); i++) {

						// 카테고리 목록에 한해서만 처리하도록 합니다.
						if (nodelist_root.item(i).getNodeType() == Node.ELEMENT_NODE && nodelist_root.item(i).getNodeName().equals("category_list") ) {
							// category_list가 가진 아이템들의 목록을 가져옵니다.
							NodeList nodelist_types = nodelist_root.item(i).getChildNodes();
							for (int j = 0; j < nodelist_types.getLength(); j++) {


								// 카테고리 항목인 경우에만 처리하도록 합니다.
								if (nodelist_types.item(j).getNodeType() == Node.ELEMENT_NODE && nodelist_types.item(j).getNodeName().equals("category") ) {

									BookInfo newCategory = new BookInfo();

									NodeList nodelist_paramter = nodelist_types.item(j).getChildNodes();
									for (int k = 0; k < nodelist_paramter.getLength(); k++) {

										Node currentNode = nodelist_paramter.item(k);
										if (currentNode.getNodeType() == Node.ELEMENT_NODE && currentNode.getNodeName().equals("type") ) {
											// The XML child names are stored in differently named
											// fields: type goes to coverPath, size to fontName,
											// name to title, btn_on to author and btn_out to
											// subtitle.
											newCategory.coverPath = currentNode.getTextContent();
										} else if (currentNode.getNodeType() == Node.ELEMENT_NODE && currentNode.getNodeName().equals("size") ) {
											newCategory.fontName = currentNode.getTextContent();
										} else if (currentNode.getNodeType() == Node.ELEMENT_NODE && currentNode.getNodeName().equals("name") ) {
											newCategory.title = currentNode.getTextContent();
										} else if (currentNode.getNodeType() == Node.ELEMENT_NODE && currentNode.getNodeName().equals("sort") ) {
											int sortNumber = Integer.parseInt(currentNode.getTextContent());
										} else if (currentNode.getNodeType() == Node.ELEMENT_NODE && currentNode.getNodeName().equals("btn_on") ) {
											newCategory.author = currentNode.getTextContent();
										} else if (currentNode.getNodeType() == Node.ELEMENT_NODE && currentNode.getNodeName().equals("btn_out") ) {
											newCategory.subtitle = currentNode.getTextContent();
										}

									}

									// Categories are added in document order, even when some child
									// elements were absent.
									categories.add(newCategory);

								}


							}

						}

					}

				}


			} catch (IOException e) {
				// Errors are only printed; whatever categories were parsed before the error are
				// still used below.
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			}  finally {
				if (categoryStream != null) {
					try {
						categoryStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// This is assigned even after a failure, so an empty result leaves categories empty
			// and the next onResume reloads.
			XbannerDesignSelectActivity.this.categories = categories;
			for (BookInfo category : XbannerDesignSelectActivity.this.categories) {

				ArrayList<BookData> newDesigns = new ArrayList<BookData>();
				for (BookData design : XbannerDesignSelectActivity.this.designs) {

					// 카테고리의 크기와 같은 디자인만 추가
					if (category.fontName.equals(design.thumbnail)) {
						design.fontColorName = category.title;
						newDesigns.add(design);
					}

				}

				// Added in category order, which keeps the index pairing with categories.
				XbannerDesignSelectActivity.this.designsByCategory.add(newDesigns);

			}

			return null;

		}

		/**
		 * The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
		 */
		@Override public void onPreExecute() {
			progressDialog = new LoadingDialog(XbannerDesignSelectActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		@Override public void onPostExecute(Void result) {
			if (!isCancelled()) {
				progressDialog.dismiss();

				boolean networkState = true;
				// An empty or null design list is taken as a network failure: a toast is shown and
				// the list is not refreshed.
				if (designs == null || designs.size() == 0) {
					networkState = false;
				}

				if (networkState == false) {
					Toast.makeText(XbannerDesignSelectActivity.this, "네트워크가 불안정합니다. \n " +
							"네트워크 연결 상태를 확인해 주세요.", Toast.LENGTH_SHORT).show();

				} else {
					XbannerDesignSelectActivity.this.runOnUiThread(new Runnable() {
						public void run() {

							// 그리기
							adapter.notifyDataSetChanged();


						}
					});
				}
			}
		}
	};
	
	
	/**
	 * Handles message 0. A display width of 0 means it is not known yet, so the check is retried
	 * every 100 ms. Removing pending 0 messages before starting drops queued duplicates.
	 */
	public Handler handler = new Handler() {
    	public void handleMessage(Message msg) {
    		
    		// 화면 너비를 아직 알 수 없으면 잠시 후 다시 시도
    		if (getWindowManager().getDefaultDisplay().getWidth() > 0) {
	    		handler.removeMessages(0);
	    		new LoadThemesTask().execute();
    		} else {
    			handler.sendEmptyMessageDelayed(0, 100);
    		}
    		
    	}
    };
	
    
    // 화면 너비에서 20dp를 뺀 너비로 맞춤
	public Transformation screenWidthTransform = new Transformation() {

		@Override
		public String key() {
			// Picasso uses this key in its cache key for transformed images.
			return "transformation desiredWidth";
		}

		@Override
		public Bitmap transform(Bitmap lib) {

			// 화면 너비에서 20dp를 뺀 값을 기본 크기로 잡습니다.
			int defaultWidth = getWindowManager().getDefaultDisplay().getWidth()-(PageRenderer.dpToPx(XbannerDesignSelectActivity.this, 20.0F));

			int desiredWidth = defaultWidth;
			// Keeps the aspect ratio; for example, a display 1080 wide at 3x density gives 1020,
			// and a 500 by 250 image becomes 1020 by 510.
			int desiredHeight = (int) ( (float) desiredWidth / lib.getWidth() * lib.getHeight());

			Bitmap bmp = Bitmap.createScaledBitmap(lib, desiredWidth, desiredHeight, false);

			// Picasso expects the source to be recycled when a different bitmap is returned; if
			// scaling returned the same bitmap, it must stay alive.
			if (bmp != lib) {
				lib.recycle();
			}

			return bmp;
		}
	};
    	
	public class ThemeAdapter extends BaseAdapter {
		
		/**
		 * Holds the selected category's list, refreshed in getCount and getView and read by the
		 * click listener.
		 */
		public ArrayList<BookData> designs = new ArrayList<BookData>();
		public LayoutInflater inflater;
		
		public ThemeAdapter() {
			
			inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			
		}
		
		@Override
		public int getCount() {

			// Before loading completes, the initial empty list gives a count of 0.
			if (designsByCategory.size() != 0) {
				designs = designsByCategory.get(selectedCategory);
			}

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

		/**
		 * A recycled row is reused as is; every view in it is reset below, so no state carries
		 * over from another position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View v =  null;
			if (convertView != null) {
				v = convertView;
			} else {
				v = inflater.inflate(R.layout.xbanner_theme_main_item, null);
			}
			
			// 새로운 아이템 지정
			designs = designsByCategory.get(selectedCategory);
			// The item comes from the selected category's list, not from the full design list.
			BookData item = designs.get(position);
			
			// 제목
			TextView txtTitle = v.findViewById(R.id.txtTitle);
			txtTitle.setText(item.fontFace);
			
			// 갯수 텍스트 숨김
			View txtImgCnt = v.findViewById(R.id.txtImgCnt);
			txtImgCnt.setVisibility(View.GONE);
			
			// 삭제 버튼 숨김
			View btnThemeDelete = v.findViewById(R.id.theme_delete);
			btnThemeDelete.setVisibility(View.GONE);
			
			
			// 썸네일
			ImageView imgTheme = v.findViewById(R.id.imgTheme);

			// The first cover item's image URL serves as the thumbnail.
			String coverThumb = item.coverItems.get(0).attrImage;

			// The scaling transformation fits the image to the screen width before Picasso sets it
			// on the row.
			RequestCreator request = Picasso.get().load(coverThumb);
			request.transform(screenWidthTransform);
			request.into(imgTheme, null);

			// 선택하기 버튼
			Button btnTheme = v.findViewById(R.id.btnTheme);
			btnTheme.setText("선택하기");
			btnTheme.setVisibility(View.VISIBLE);
			btnTheme.setTextColor(Color.WHITE);

			// 다운로드 영역 숨김
			View layoutDownload = v.findViewById(R.id.layoutDownload);
			layoutDownload.setVisibility(View.GONE);
			
			// 선택하기
			btnTheme.setTag(position);
			// The listener reads the position back from the tag and looks it up in the adapter's
			// current list at click time.
			btnTheme.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					int index = (Integer) v.getTag();
					BookData item = designs.get(index);
					
					// 옵션 선택 액티비티로 전환
					Intent intent = new Intent(XbannerDesignSelectActivity.this, XbannerOptionSelectActivity.class);
					intent.putExtra("designInfo", item);
					// After the option screen starts, this screen finishes, so going back from the
					// option screen does not return here.
					startActivity(intent);
					
					// 현재 액티비티 파괴
					finish();
					
				}
				
			});
			
			// The detail button is hidden, leaving select as the only action on each row.
			View btnThemeDetail = v.findViewById(R.id.btnThemeDetail);
			btnThemeDetail.setVisibility(View.GONE);

			return v;
		}
		
	}
	
}
