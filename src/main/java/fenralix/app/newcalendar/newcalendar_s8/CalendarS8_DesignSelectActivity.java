/*
 * Lists calendar themes for one product type, grouped under category tabs. onResume posts to
 * handler, which polls every 100 ms until the display reports a width and then starts
 * ThemeLoadTask. The task loads the config off the UI thread and keeps the categories whose
 * calType contains the product keyword. It builds one theme list per category and writes an image
 * URL from the matching layer into each theme's fontName. onPostExecute publishes the lists, and
 * SelectListRefresher draws the tabs and rebinds ThemeAdapter, which always reads
 * designsByCategory at selectedCategory. A theme chosen here, or confirmed in the detail screen,
 * is forwarded to the option select screen and this activity finishes.
 */
package fenralix.app.newcalendar.newcalendar_s8;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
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
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.network.MiscUtils;

import java.util.ArrayList;

import app.calendar.CalendarLoader;
import app.calendar.ui.CalendarDraft;
import app.calendar.ui.LayoutItem;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.LoadingDialog;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.WebViewActivity;
import fenralix.app.newcalendar.CalendarTheme;

public class CalendarS8_DesignSelectActivity extends FenralixBaseActivity implements OnClickListener
{
	public int productType = 21;
	public String categoryKeyword = "";

	/**
	 * Indexes both categories and designsByCategory, which are built in the same order, so index 1
	 * is the second tab and its theme list.
	 */
	public int selectedCategory = 0;

	public ArrayList<CalendarTheme> designs = new ArrayList<CalendarTheme>();
	public ArrayList<CalendarTheme> allDesigns = new ArrayList<CalendarTheme>();
	public ArrayList<LayoutItem> categories = new ArrayList<LayoutItem>();
	/**
	 * Holds one list per loaded category; for product 33 it holds a single list.
	 */
	public ArrayList<ArrayList<CalendarTheme>> designsByCategory = new ArrayList<ArrayList<CalendarTheme>>();
	public CalendarDraft settingInfo;

	public LinearLayout categoryLayout;
	public ListView listView;

	public ThemeAdapter themeAdapter;

	public String tableUrl, woodUrl, wallUrl, wall2Url, miniUrl;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.calendar_s8_theme_main);

		((TextView) findViewById(R.id.txtDetailTitle)).setText("디자인선택");
		((Button) findViewById(R.id.btn_setting)).setVisibility(View.GONE);
		((Button) findViewById(R.id.btnNext)).setVisibility(View.GONE); 
		findViewById(R.id.btnInformation).setVisibility(View.VISIBLE);

		productType = getIntent().getIntExtra("Product", 21);

		String error = getIntent().getStringExtra("Error");
		if (error != null && !error.equals(""))
		{
			Toast.makeText(this, error, Toast.LENGTH_LONG).show();
		}
		// The keyword filters categories by calType and themes by colorName.
		categoryKeyword = PageRenderer.lookupName(productType);

		final int DESIGN_WIDTH = PageRenderer.DEFAULT_SIZE;

		((Button) findViewById(R.id.btnBack)).setOnClickListener(this);
		((Button) findViewById(R.id.btnNext)).setOnClickListener(this);
		findViewById(R.id.btnInformation).setOnClickListener(this);

		categoryLayout = findViewById(R.id.layoutCategory);

		// Each URL is the server base plus a fixed path; onClick picks one by product type.
		tableUrl = AppUtils.getServerUrl(this) + "/service/menu/main/detail/detail_clndr_table_app.asp";
		woodUrl = AppUtils.getServerUrl(this) + "/service/menu/main/detail/detail_clndr_wood_app.asp";
		wallUrl = AppUtils.getServerUrl(this) + "/service/menu/main/detail/detail_clndr_wall_app.asp";
		wall2Url = AppUtils.getServerUrl(this) + "/service/menu/main/detail/detail_clndr_wall2_app.asp";
		miniUrl = AppUtils.getServerUrl(this) + "/service/menu/main/detail/detail_clndr_mini_app.asp";

		listView = findViewById(R.id.layoutList);
		themeAdapter = new ThemeAdapter();
		listView.setAdapter(themeAdapter);
	}

	// Waits until the display reports a width before loading the themes
	public Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			int width = getWindowManager().getDefaultDisplay().getWidth();
			if (width > 0)
			{
				// Clears any queued retry so that only one load task starts.
				handler.removeMessages(0);
				new ThemeLoadTask().execute();
			}
			else
			{
				// Retries every 100 ms with no limit until the width is positive.
				handler.sendEmptyMessageDelayed(0, 100);
			}
		}
	};

	@Override
	public void onResume()
	{
		super.onResume();
		// Loads only while a list is still empty, so returning after a good load does not reload,
		// while a failed load is retried on each resume.
		if (designsByCategory.size() == 0 || categories.size() == 0)
		{
			handler.sendEmptyMessage(0);
		}
	}

	public Transformation transformation = new Transformation()
	{
		@Override
		public Bitmap transform(Bitmap original)
		{
			int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
			// Example: a 1080 px screen at density 3 gives 1080 - 60 = 1020; a 500x750 source then
			// scales to 1020 x (1020/500*750) = 1530.
			int newWidth = screenWidth - PageRenderer.dpToPx(CalendarS8_DesignSelectActivity.this, 20.0F);
			Bitmap newImage = Bitmap.createScaledBitmap(original, newWidth, (int) ((float) newWidth / original.getWidth() * original.getHeight()), false);
			// Picasso expects the input to be recycled when a new bitmap is returned;
			// createScaledBitmap can return the same bitmap when the size is unchanged.
			if (newImage != original)
			{
				original.recycle();
			}
			return newImage;
		}

		@Override
		public String key()
		{
			// Picasso uses this string in its cache key, and it does not change with the screen
			// width.
			return "transformation desiredWidth";
		}
	};

	public class ThemeLoadTask extends AsyncTask<Void, Void, Void>
	{
		public final CalendarS8_DesignSelectActivity outer = CalendarS8_DesignSelectActivity.this;
		public LoadingDialog progressDialog;
		public ArrayList<LayoutItem> loadedCategories = new ArrayList<LayoutItem>();
		public ArrayList<ArrayList<CalendarTheme>> loadedDesigns = new ArrayList<ArrayList<CalendarTheme>>();

		@Override
		public void onPreExecute()
		{
			progressDialog = new LoadingDialog(CalendarS8_DesignSelectActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		public void onPostExecute(Void result)
		{
			if (!isCancelled())
			{
				progressDialog.dismiss();
				// The lists built in the background are published here on the UI thread; the check
				// needs both allDesigns and categories to be non-empty before drawing.
				categories = loadedCategories;
				designsByCategory = loadedDesigns;
				boolean ret = allDesigns != null && allDesigns.size() != 0;
				ret = categories != null && categories.size() != 0 && ret;

				if (!ret)
					Toast.makeText(CalendarS8_DesignSelectActivity.this, 
							"네트워크가 불안정합니다. \n 네트워크 연결 상태를 확인해 주세요.", Toast.LENGTH_SHORT).show();

				else 
					runOnUiThread(new SelectListRefresher());

			}

		}

		@Override
		public Void doInBackground(Void... arg0)
		{
			CalendarLoader loader = new CalendarLoader(CalendarS8_DesignSelectActivity.this);

			// These two fields are assigned from the background thread.
			settingInfo = loader.calendarConfig;
			allDesigns = loader.products;

			// Fresh lists are built here so that a second load does not append duplicates.
			for (LayoutItem it : loader.categories)
			{
				if (it.calType.contains(categoryKeyword)) loadedCategories.add(it);
			}

			for (LayoutItem cat : loadedCategories)
			{
				ArrayList<CalendarTheme> themes = new ArrayList<CalendarTheme>();

				for (CalendarTheme it : allDesigns)
				{
					// For product 33 the category name is not checked, so every theme whose
					// colorName matches goes into the first category's list; the loop then stops
					// after that first category.
					if (productType != 33)
					{
						if (!cat.name.equals(it.previewFile)) 	continue;
						if (!it.colorName.contains(categoryKeyword)) 	continue;

						for (CalendarTheme.CalendarThemeLayer ly : it.layers)
						{
							// The value of the layer whose key matches the product's size code
							// becomes fontName, the image URL used by getView and the detail
							// screen. If several layers match, the last one wins; if none does,
							// fontName keeps its earlier value.
							if (StoragePaths.wrappedPaperSizeCodes[productType - 21].equals(ly.key))
							{
								it.fontName = ly.value;
							}
						}
					}
					else
					{
						if (!it.colorName.contains(categoryKeyword)) 	continue;

						for (CalendarTheme.CalendarThemeLayer ly : it.layers)
						{
							if (StoragePaths.wrappedPaperSizeCodes[productType - 21].equals(ly.key))
							{
								it.fontName = ly.value;
							}
						}
					}

					themes.add(it);
				}

				loadedDesigns.add(themes);

				if (productType == 33) break;
			}

			return null;
		}
	}

	public void showCategories()
	{
		categoryLayout.removeAllViews();

		// Product 33 has one list, so the tab bar is hidden.
		if (productType == 33)
		{
			((RelativeLayout) findViewById(R.id.categoryLayout)).setVisibility(View.GONE);
			return;
		}

		for (int i = 0; i < categories.size(); i++)
		{
			View view = new View(CalendarS8_DesignSelectActivity.this);
			view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.photobook_category_item, null);

			LayoutItem category = categories.get(i);

			((TextView) view.findViewById(R.id.txtCategory)).setText(category.type);
			RelativeLayout layItem = view.findViewById(R.id.layoutItem);
			RelativeLayout.LayoutParams layParam = (RelativeLayout.LayoutParams) layItem.getLayoutParams();
			// Tabs share the screen width equally, for example 1080 / 3 categories = 360 px each.
			layParam.width = AppUtils.getScreenWidth(this) / categories.size();
			layItem.setLayoutParams(layParam);

			if (i == selectedCategory)
			{
				((TextView) view.findViewById(R.id.txtCategory)).setTypeface(null, Typeface.NORMAL);
				((TextView) view.findViewById(R.id.txtCategory)).setTextColor(Color.parseColor("#222450"));
				view.findViewById(R.id.layoutUnder).setVisibility(View.VISIBLE);
			}
			else
			{
				((TextView) view.findViewById(R.id.txtCategory)).setTypeface(null, Typeface.NORMAL);
				((TextView) view.findViewById(R.id.txtCategory)).setTextColor(Color.parseColor("#797979"));
				view.findViewById(R.id.layoutUnder).setVisibility(View.GONE);
			}

			final ViewGroup container = categoryLayout;
			// The tag carries the tab index to the click handler below.
			view.setTag(i);
			view.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					int index = (Integer) v.getTag();
					selectedCategory = index;
					LayoutItem category = categories.get(index);

					for (int i = 0; i < container.getChildCount(); i++)
					{
						if (index != i)
						{

							View vw = container.getChildAt(i);

							category = categories.get(i);
						}
					}

					// All tabs are rebuilt to restyle the selected one, and the adapter is rebound
					// so getCount reads the new category's list.
					showCategories();


					themeAdapter.notifyDataSetChanged();
					listView.setAdapter(themeAdapter);



				}
			});
			categoryLayout.addView(view);
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view.getId() == R.id.btnBack)
		{
			onBackPressed();
		}
		else if (view.getId() == R.id.btnInformation)
		{
			String url = "";
			// Types not listed here keep the initial url value.
			switch (productType)
			{
			case 21:
			case 22:
			case 25:
			case 26:
				url = tableUrl;
				break;
			case 23:
			case 24:
				url = wall2Url;
				break;
			case 27:
			case 28:
			case 29:
				url = woodUrl;
				break;
			case 30:
			case 31:
			case 34:
				url = wallUrl;
				break;
			case 33:
				url = miniUrl;
				break;
			}

			Intent intent = new Intent(CalendarS8_DesignSelectActivity.this, WebViewActivity.class);

			intent.putExtra("TITLE", "상품안내");
			intent.putExtra("URL", url);

			startActivity(intent);
		}

		
	}

	public class ThemeAdapter extends BaseAdapter
	{
		public ArrayList<CalendarTheme> items = new ArrayList<CalendarTheme>();
		public LayoutInflater inflater;

		public ThemeAdapter()
		{
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			// Before a load, designsByCategory is empty, so items stays the initial empty list and
			// the count is 0.
			if (designsByCategory.size() != 0)
			{
				items = designsByCategory.get(selectedCategory);
			}

			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.calendar_s8_design_item, null);
			}

			// items is reassigned on every bind, and the click handlers read it at click time, so
			// a position refers to the category shown then.
			items = designsByCategory.get(selectedCategory);

			CalendarTheme theme = items.get(position);

			((TextView) convertView.findViewById(R.id.txtTitle)).setText(theme.thumbFile);
			((TextView) convertView.findViewById(R.id.txtImgCnt)).setText(theme.title);

			convertView.findViewById(R.id.theme_delete).setVisibility(View.GONE);

			RequestCreator request = Picasso.get().load(theme.fontName);

			request.transform(transformation);
			request.into(convertView.findViewById(R.id.imgTheme), null);

			Button btnTheme = convertView.findViewById(R.id.btnTheme);
			btnTheme.setText("선택하기");
			btnTheme.setVisibility(View.VISIBLE);
			btnTheme.setTextColor(0xffffffff);
			convertView.findViewById(R.id.layoutDownload).setVisibility(View.GONE);

			// The position is stored as a tag because convertView is reused across rows.
			btnTheme.setTag(position);
			btnTheme.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					int resPosition = (Integer) v.getTag();
					CalendarTheme curResource = items.get(resPosition);
					Intent intent = new Intent(CalendarS8_DesignSelectActivity.this, CalendarS8_OptionSelectActivity.class);
					intent.putExtra("Product", productType);
					intent.putExtra("Design", curResource);
					// settingInfo is the config loaded by ThemeLoadTask.
					intent.putExtra("StartSetting", settingInfo);
					startActivity(intent);
					CalendarS8_DesignSelectActivity.this.finish();
					overridePendingTransition(0, 0);

				}
			});

			View detailBtn = MiscUtils.tagAndFindView(position, convertView.findViewById(R.id.btnThemeDetail), convertView, R.id.btnThemeDetail);
			detailBtn.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					// The handler reads the row position back from the clicked view's tag.
					int resPosition = (Integer) v.getTag();

					CalendarTheme curResource = items.get(resPosition);
					Intent intent = new Intent(CalendarS8_DesignSelectActivity.this, CalendarS8_DesignDetailViewActivity.class);
					intent.putExtra("Product", productType);
					intent.putExtra("Design", curResource);

					// Request code 10 is matched in onActivityResult.
					startActivityForResult(intent, 10);

					CalendarS8_DesignSelectActivity.this.overridePendingTransition(0, 0);

				}
			});

			return convertView;
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back in the detail screen sets RESULT_CANCELED, so the list stays open; only RESULT_OK
		// with code 10 moves on.
		if (resultCode == RESULT_OK)
		{
			if (requestCode == 10)
			{
				// The detail screen returns the same theme it was given.
				CalendarTheme design = (CalendarTheme) data.getSerializableExtra("Design");
				Intent intent = new Intent(CalendarS8_DesignSelectActivity.this, CalendarS8_OptionSelectActivity.class);
				intent.putExtra("Product", productType);
				intent.putExtra("Design", design);
				intent.putExtra("StartSetting", settingInfo);
				startActivity(intent);
				this.finish();
				overridePendingTransition(0, 0);
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		this.finish();
		overridePendingTransition(0, 0);
	}
	/**
	 * Posted from onPostExecute; setAdapter is called again so the list rebinds from the first
	 * row.
	 */
	class SelectListRefresher implements Runnable {
		public void run() {
			showCategories();

			themeAdapter.notifyDataSetChanged();
			listView.setAdapter(themeAdapter);

		}
	};

}
