/*
 * Lets the user pick a metal frame design. Once the display reports a width, the handler starts
 * CategoryLoadTask, which fetches the design catalog and a remote category XML off the UI thread.
 * It then groups designs by matching each category's size value to the design type and has
 * CategoryViewBuilder draw the tabs. ThemeAdapter lists the designs at selectedCategory, an index
 * shared with the tab listeners. Choosing a design runs PhotoLoadTask, which loads that design's
 * template XML and opens the image selection screen.
 */
package fenralix.app.metalframe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.MetalFrameCatalog;

import java.io.File;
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

import app.galrilio.ui.BookInfo;
import app.model.BookResource;
import app.model.BookTemplate;
import app.model.BookmarkStore;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.upload.LoadingDialog;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

import imageloader.ImageLoader;
import image.ImageRequest;
import image.ImageTransformation;

public class MetalFrameDesignSelectActivity extends FenralixBaseActivity implements OnClickListener {
	/**
	 * Index into both categories and designsByCategory; changed by tab clicks and read by
	 * ThemeAdapter on every count and row.
	 */
	public int selectedCategory = 0;
	/**
	 * Template parsed by PhotoLoadTask; onPostExecute treats a null value as a network failure.
	 */
	public BookTemplate photoInfo;
	/**
	 * Preset from the launching intent when From_Setting is true, replaced whenever a
	 * PhotoLoadTask is created, and read by onActivityResult.
	 */
	public BookResource design;
	
	public ArrayList<BookResource> designs = new ArrayList<BookResource>();
	public ArrayList<BookInfo> categories = new ArrayList<BookInfo>();
	/**
	 * Entry i holds the designs whose type equals the size value of categories entry i, so its
	 * order and length follow categories.
	 */
	public ArrayList<ArrayList<BookResource>> designsByCategory = new ArrayList<ArrayList<BookResource>>();
	
	public LinearLayout categoryLayout;
	public ListView listView;
	public ThemeAdapter themeAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_theme_main);
		
		TextView tvTitle = findViewById(R.id.txtDetailTitle);
		tvTitle.setText("메탈액자 디자인 선택");
		
		findViewById(R.id.btn_setting).setVisibility(View.GONE);
		findViewById(R.id.btnNext).setVisibility(View.GONE);
		
		if(getIntent().getBooleanExtra("From_Setting", false)){
			design = (BookResource)getIntent().getSerializableExtra("key_param3");
		}
		
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);
		
		categoryLayout = findViewById(R.id.layoutCategory);
		listView = findViewById(R.id.layoutList);
		
		themeAdapter = new ThemeAdapter();
		listView.setAdapter(themeAdapter);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Loads only while no categories are held, so resuming after a successful load keeps the
		// tabs, while an empty result from a failed load is retried on the next resume.
		if(categories.size() == 0)
			handler.sendEmptyMessage(0);
	}

	public static final int DEFAULT_INDEX = 0;
	
	public class PhotoLoadTask extends AsyncTask<Void, Void, Void> {
		public PhotoLoadTask(BookResource design) {			
			MetalFrameDesignSelectActivity.this.design = design;
		}

		public void onPreExecute() {
			super.onPreExecute();
			if(photoLoader!=null) photoLoader.show();
		}
		
		@Override
		public Void doInBackground(Void... params) {
			try {
				// The template XML is cached at a local path derived from its URL and downloaded
				// only when that file is missing.
				String fileName = MetalFrameCatalog.localPathOfUrl(design.xmlName);
				File file = new File(fileName);
				if(!file.exists()){
					AppUtils.downloadFile(design.xmlName, fileName);
				}
				photoInfo = new BookTemplate(fileName);
				
			} catch (Exception e) {
				e.printStackTrace();
				
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(photoLoader!=null) photoLoader.dismiss();
			if (photoInfo == null) {
				Toast.makeText(MetalFrameDesignSelectActivity.this, "네트워크가 불안정합니다. \n 네트워크 연결 상태를 확인해 주세요.", Toast.LENGTH_SHORT).show();
				return;
			}
			
			// 이전 데이터 삭제
			BookmarkStore.bookmarks.clear();
			
			Intent intent = new Intent(MetalFrameDesignSelectActivity.this, MetalFrameSelectImageActivity.class);
			intent.putExtra("PhotoInfo", photoInfo);
			intent.putExtra("DesignInfo", design);
			MetalFrameDesignSelectActivity.this.startActivity(intent);
			// Finishing here means going back from the next screen does not return to this list.
			MetalFrameDesignSelectActivity.this.finish();
		}
	}
	
	public class CategoryLoadTask extends AsyncTask<Void, Void, Void> {
		public LoadingDialog progressDialog;
		// outer activity, read by CategoryViewBuilder
		public final MetalFrameDesignSelectActivity activity = MetalFrameDesignSelectActivity.this;

		@Override
		public void onPreExecute() {
			progressDialog = new LoadingDialog(MetalFrameDesignSelectActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		@Override
		public Void doInBackground(Void... params) {
			designs = MetalFrameCatalog.designs(MetalFrameDesignSelectActivity.this);
			// Emptied before the groups are rebuilt below so groups from an earlier load do not
			// remain.
			designsByCategory.clear();
			
			AppUtils.getServerUrl(MetalFrameDesignSelectActivity.this);
			// Parsed into a local list; entries read before any I/O or parse error are still
			// published at the end.
			ArrayList<BookInfo> categories = new ArrayList<BookInfo>();
			InputStream in = null;
			try {
				in = AppUtils.openUrlStream("https://app100.frameshop.example//download/metalframe_s2/category.xml");
				if(in!=null) {
					DocumentBuilderFactory dbFactoty = DocumentBuilderFactory.newInstance();
					DocumentBuilder documentBuilder = dbFactoty.newDocumentBuilder();
					Document document = documentBuilder.parse(in);
					Element rootElement = document.getDocumentElement();
					
					NodeList categorys = rootElement.getChildNodes();
					for(int i = 0; i < categorys.getLength(); i++){
						// Only category elements nested under a category_list child of the root
						// are read; text nodes and other elements are skipped.
						if (categorys.item(i).getNodeType() == Node.ELEMENT_NODE && categorys.item(i).getNodeName().equals("category_list")) {
							NodeList categoryNodes = categorys.item(i).getChildNodes();
							for(int j = 0; j < categoryNodes.getLength(); j++){
								if (categoryNodes.item(j).getNodeType() == Node.ELEMENT_NODE && categoryNodes.item(j).getNodeName().equals("category")) {
									NodeList categoryList = categoryNodes.item(j).getChildNodes();
									BookInfo category = new BookInfo();
									
									for(int k = 0; k < categoryList.getLength(); k++){
										Node node = categoryList.item(k);
										if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("type")) {
											category.coverPath = node.getTextContent();
										}else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("size")) {
											// The size text is kept in fontName and later compared
											// with each design's type to build designsByCategory.
											category.fontName = node.getTextContent();
										}else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("name")) {
											category.title = node.getTextContent();
										}else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("sort")) {
											int sort = Integer.parseInt(node.getTextContent());
										}else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("btn_on")) {
											// author and subtitle hold the selected and unselected
											// tab image paths that CategoryViewBuilder and
											// CategoryClickListener load.
											category.author = node.getTextContent();
										}else if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("btn_out")) {
											category.subtitle = node.getTextContent();
										}
									}
									categories.add(category);
								}
							}
						}
					}
				}
			} catch (IOException e) {  
				e.printStackTrace();
			} catch (ParserConfigurationException e) {  
				e.printStackTrace();
			} catch (SAXException e) {  
				e.printStackTrace();
			}
			
			// The stream is closed whether or not parsing succeeded, since the catch blocks above
			// only log.
			if(in!=null)try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			MetalFrameDesignSelectActivity.this.categories = categories;
			// Example: with categories A (size 1) and B (size 2) and designs of types 2, 1, 2 in
			// that order, group 0 gets the second design and group 1 gets the first and third,
			// keeping catalog order.
			for(BookInfo category : MetalFrameDesignSelectActivity.this.categories){
				ArrayList<BookResource> list = new ArrayList<BookResource>();
				for(BookResource design : designs){
					if(category.fontName.equals(design.type)){
						list.add(design);
					}
				}
				designsByCategory.add(list);
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			if(isCancelled()) return;
			progressDialog.dismiss();
			
			boolean networkOk = true;
			// An empty catalog or an empty category list both count as a network failure; no tabs
			// are built and categories stays empty, so onResume retries.
			if (designs == null || designs.size() == 0) {
				networkOk = false;
			}
			if (categories == null || categories.size() == 0) {
				networkOk = false;
			}
			if (!networkOk){
				Toast.makeText(MetalFrameDesignSelectActivity.this, "네트워크가 불안정합니다. \n 네트워크 연결 상태를 확인해 주세요.", Toast.LENGTH_SHORT).show();
				return;
			}
			// onPostExecute already runs on the UI thread, so runOnUiThread runs the builder at
			// once.
			runOnUiThread(new CategoryViewBuilder(this));
		}
	}
	
	public class ThemeAdapter extends BaseAdapter {
		public LayoutInflater inflater;
		public ArrayList<BookResource> themes = new ArrayList<BookResource>();
		
		public ThemeAdapter() {
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Before the first load designsByCategory is empty, so themes keeps its initial empty
			// list and the count is 0.
			if(designsByCategory.size() != 0)
			themes = designsByCategory.get(selectedCategory);
			return themes.size();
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
			if (convertView == null)
				convertView = inflater.inflate(R.layout.metalframe_theme_main_item, null);

			// Re-read per row so each row follows the current selectedCategory; the button handler
			// below also reads themes at click time.
			themes = designsByCategory.get(selectedCategory);
			BookResource theme = themes.get(position);
			TextView tvTitle = convertView.findViewById(R.id.txtTitle);
			tvTitle.setText(theme.name);

			convertView.findViewById(R.id.txtImgCnt).setVisibility(View.GONE);
			convertView.findViewById(R.id.theme_delete).setVisibility(View.GONE);

			String path = theme.imageName;
			ImageView imgView = convertView.findViewById(R.id.imgTheme);
			ImageRequest request = ImageLoader.getInstance().load(path);
			request.transform(imageTransformer);
			request.into(imgView, null);
			
			Button btnTheme = convertView.findViewById(R.id.btnTheme);
			btnTheme.setText("선택하기");
			btnTheme.setVisibility(View.VISIBLE);
			btnTheme.setTextColor(0xffffffff);
			convertView.findViewById(R.id.layoutDownload).setVisibility(View.GONE);
			
			// The position is stored on the button because convertView and its button are reused
			// for other positions.
			btnTheme.setTag(position);
			btnTheme.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					int id = (Integer)v.getTag();
					
					BookResource theme = themes.get(id);
					// Creating the task also sets the activity's design field, which the task
					// later passes on with the template.
					new PhotoLoadTask(theme).execute();
				}
			});
			convertView.findViewById(R.id.btnThemeDetail).setVisibility(View.GONE);
			return convertView;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) return;

		// Request code 10 opens the photo setting screen with the current design and its type, so
		// design must already be set.
		if (requestCode == 10) {
			Intent intent = new Intent(this, MetalFramePhotoSettingActivity.class);
			intent.putExtra("SEL_SIZE", design.type);
			intent.putExtra("SEL_DESIGN", design);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnBack) {
			onBackPressed();
		}
	}
	
	public ImageTransformation imageTransformer = new ImageTransformation() {
		@Override
		public String getKey() {
			return "transformation desiredWidth";
		}

		@Override
		public Bitmap transform(Bitmap source) {
			// Scales to the display width minus 20 dp, keeping the aspect ratio: with a 1080 px
			// display and a 60 px margin, a 500 x 750 source becomes 1020 x 1530.
			int desiredWidth = getWindowManager().getDefaultDisplay().getWidth() - PageRenderer.dpToPx(MetalFrameDesignSelectActivity.this, 20f);
			Bitmap dst = Bitmap.createScaledBitmap(source, desiredWidth, (int)(desiredWidth / (float)source.getWidth() * source.getHeight()), false);
			// createScaledBitmap can return the source itself, so the source is recycled only when
			// a new bitmap was made.
			if (dst != source)
				source.recycle();
			return dst;
		}
	};
	
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Polls every 100 ms until the display reports a nonzero width; removeMessages drops
			// queued duplicates so one burst of messages starts a single load.
			if(getWindowManager().getDefaultDisplay().getWidth() > 0){
				this.removeMessages(0);
				
				new CategoryLoadTask().execute();
			}else{
				this.sendEmptyMessageDelayed(0, 100);
			}
		}
	};
}
