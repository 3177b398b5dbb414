/*
 * Loads design and category data, then shows category tabs above a vertical list of designs
 * filtered to the selected category. onCreate reads the "size" extra, wires the back and
 * information buttons, and starts LoadDataTask. That task fills designs and categories off the UI
 * thread, downloading again when the remote version is newer than the stored one. On the UI thread
 * it then saves the version, picks selectedIndex from sizeSpec and calls populateCategories, which
 * rebuilds the tabs and attaches a new DesignAdapter. The static instance field refers to the live
 * activity between onCreate and onDestroy.
 */
package fenralix.app.vallalix;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import vallalix.VallaLixConfig;
import vallalix.SizeClickListener;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.WebViewActivity;
import fenralix.app.galrilio.BookData;

import app.galrilio.ui.BookInfo;
import app.network.AuthStateUtils;
import app.render.AppUtils;
import app.render.PageRenderer;

import imageloader.ImageLoader;
import image.ImageRequest;
import imaging.LayoutLoader;
import imaging.OrderInfo;
import imaging.TextUtil;

public class VallaLixSizeLayoutActivity extends FenralixBaseActivity implements View.OnClickListener {
	/**
	 * Cleared in onDestroy only while it still points to this activity, so a newer instance
	 * created before an older one is destroyed keeps its reference.
	 */
	public static VallaLixSizeLayoutActivity instance = null;

	public ArrayList<BookData> designs = new ArrayList<BookData>();
	public ArrayList<BookInfo> categories = new ArrayList<BookInfo>();

	public LinearLayout categoryLayout;
	public DesignAdapter adapter = null;
	/**
	 * Index into categories that drives both tab highlighting and row filtering;
	 * populateCategories reads it each time it rebuilds.
	 */
	public int selectedIndex = 0;
	/**
	 * Replaced in onCreate by the "size" extra, which may be null; onPostExecute then falls back
	 * to selectedIndex 0.
	 */
	public String sizeSpec = "30x10";

	/**
	 * Keeps no list of its own and reads the outer designs, categories and selectedIndex, so
	 * getItemCount counts every design and hidden rows are only collapsed to zero height.
	 */
	public class DesignAdapter extends RecyclerView.Adapter {
		public final VallaLixSizeLayoutActivity activity = VallaLixSizeLayoutActivity.this;
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder_, int position) {
			DesignViewHolder holder = (DesignViewHolder) holder_;
			BookData design = designs.get(position);
			holder.title.setText(design.fontFace);
			holder.button.setBackgroundColor(Color.parseColor("#222450"));
			
			// Only the first cover item supplies the preview image name; a design with no cover
			// items would fail here.
			String backImg = design.coverItems.get(0).attrImage;
			
			// 비율에 따라 그리는 모양을 다르게 함. 
			float width;
			// A "30x10" thumbnail gets a 300dp frame and any other gets 390dp; the height is 3/8
			// of the width, e.g. 300dp at density 2 gives 600px by 225px.
			if(design.thumbnail.equals("30x10")){
				width = PageRenderer.dpToPx(VallaLixSizeLayoutActivity.this, 300f);
			}
			else{
				width = PageRenderer.dpToPx(VallaLixSizeLayoutActivity.this, 390f);
			}
			
			AppUtils.getServerUrl(VallaLixSizeLayoutActivity.this);
			
			// The cutting-line drawable is shown until the loaded preview replaces it through the
			// target.
			holder.image.setImageResource(R.drawable.vallalix_cuttingline);
			ViewGroup.LayoutParams params = holder.image.getLayoutParams();
			params.height = (int) ((width*3)/8);
			params.width = (int) width;
			
			holder.image.setLayoutParams(params);
			holder.image.requestLayout();
			holder.image.invalidate();
			ImageView mImageView = holder.image;
			
			ImageLoader imageLoader = ImageLoader.getInstance();
			AppUtils.getServerUrl(VallaLixSizeLayoutActivity.this);
			String imgUrl = "https://shop.example/download/vallalix_s2/preview/";
			// The request URL is the fixed preview folder followed by the design's image name.
			ImageRequest request = imageLoader.request(imgUrl+backImg);
			
			BackgroundImageTarget target = new BackgroundImageTarget(this, mImageView);
			
			// createLayout
			LayoutLoader layout;
			long startTime = System.nanoTime();
			OrderInfo.reset();
			// A load is started only when the request options carry a placeholder or fallback id;
			// otherwise any pending load for this target is cancelled and the cutting-line
			// drawable stays.
			if(request.options.placeholder != null || request.options.fallbackId != 0) {
				layout = new LayoutLoader(request, startTime);
				String key = OrderInfo.keyOf(layout);
				// 메모리 캐시에 있으면 바로 표시하고, 없으면 비동기로 로드
				Bitmap bitmap = AuthStateUtils.isEvenFlag(0) ? request.loader.memoryGet(key) : null;
				if(bitmap != null) {
					request.loader.cancel(target);
					target.onBitmapLoaded(bitmap, ImageLoader.CacheSource.MEMORY);
				} else {
					TextUtil job = new TextUtil(request.loader, target, layout, 0, 0, null, key, null, 0);
					request.loader.submit(job);
				}
			} else {
				request.loader.cancel(target);
			}
			
			
			// btnThemeClick 
			holder.button.setTag(position);
			holder.button.setOnClickListener(new SizeItemClickListener(this));
			

			// 해당 sizeSpec만 선택
			ViewGroup.LayoutParams linearParams = holder.itemView.getLayoutParams();
			// Uses contains, not equals, so a thumbnail matches any category id that appears in
			// it; both branches set the height because recycled holders may still carry 0 from an
			// earlier bind.
			if (!design.thumbnail.contains(categories.get(selectedIndex).id)) {
				linearParams.height = 0;
			}
			else{
				// Visible rows get a fixed 326dp height regardless of the 300dp or 390dp image
				// frame.
				linearParams.height =  AppUtils.dipToPx(VallaLixSizeLayoutActivity.this, 326f);
			}
			holder.itemView.setLayoutParams(linearParams);
			holder.itemView.requestLayout();
			holder.itemView.invalidate();
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflater = LayoutInflater.from(VallaLixSizeLayoutActivity.this);
			// Not attached here because RecyclerView adds the row itself.
			View v = inflater.inflate(R.layout.item_vallalix_design, parent, false);
			return new DesignViewHolder(v);
		}

		@Override
		public int getItemCount() { return designs.size(); }

		
		public class DesignViewHolder extends RecyclerView.ViewHolder {
			public TextView title;
			public ImageView image;
			public Button button;

			public DesignViewHolder(View v) {
				super(v);
				title = v.findViewById(R.id.txtTitle);
				image = v.findViewById(R.id.imgTheme);
				button = v.findViewById(R.id.btnTheme);
			}
		}
	}

	public class LoadDataTask extends AsyncTask<Void, Void, Void> {
		public int remoteVersion;

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			if (photoLoader != null)
				photoLoader.show();
		}

		@Override
		public Void doInBackground(Void... params) {
			try {
				// If anything below throws, remoteVersion keeps whatever was assigned and the
				// lists stay as they were; onPostExecute judges success only by categories.
				remoteVersion = VallaLixConfig.readUpdateVersion(VallaLixSizeLayoutActivity.this);
				int oldVersion = AppUtils.getPrefInt(VallaLixSizeLayoutActivity.this, "vallalix_local_version");
				boolean download = false;
				// A newer remote version reloads products with download enabled and fetches
				// backgrounds before loading categories; otherwise both loads use the flag false.
				if(remoteVersion > oldVersion) {
					download = true;
					designs = VallaLixConfig.loadProducts(VallaLixSizeLayoutActivity.this, true);
					VallaLixConfig.downloadBackgrounds();
					categories = VallaLixConfig.loadCategories(VallaLixSizeLayoutActivity.this, download);
				}else {
					download = false;
					designs = VallaLixConfig.loadProducts(VallaLixSizeLayoutActivity.this, false);
					categories = VallaLixConfig.loadCategories(VallaLixSizeLayoutActivity.this, download);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (photoLoader != null)
				photoLoader.dismiss();
			Boolean success = true;
			// On null or empty categories the version is not saved, so the next launch compares
			// against the old local version and downloads again.
			if (categories == null || categories.size() == 0)
				success = false;
			if (!success)
			{
				String nwforcast = "네트워크가 불안정합니다. \n 네트워크 연결 상태를 확인해 주세요." ;
				Toast.makeText(VallaLixSizeLayoutActivity.this, nwforcast, Toast.LENGTH_SHORT).show();
				return;
			}
			AppUtils.setPrefInt(VallaLixSizeLayoutActivity.this, "vallalix_local_version", remoteVersion);
			
			// sizeSpec에 해당하는 id의 index값으로 selectedIndex 초기화
			if (sizeSpec != null && !sizeSpec.isEmpty()) {
				// Takes the first category whose id equals sizeSpec; with no match selectedIndex
				// keeps its current value, initially 0.
				for (int i=0; i<categories.size(); i++) {
					if (sizeSpec.equals(categories.get(i).id)) {
						selectedIndex = i;
						break;
					}
				}
			} else {
				selectedIndex = 0;
			}
			
			populateCategories(VallaLixSizeLayoutActivity.this);
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VallaLixSizeLayoutActivity.instance = this;
		setContentView(R.layout.activity_vallalix_size_layout);
		Intent intent = getIntent();
		sizeSpec = intent.getStringExtra("size");

		categoryLayout = findViewById(R.id.layoutCategory);
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnInformation).setOnClickListener(this);

		new LoadDataTask().execute();
	}
	

	@Override public void onBackPressed() {
		finish();
		// Passing 0 for both animations removes the transition when closing.
		overridePendingTransition(0, 0); // 화면 전환 애니메이션 없애기
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (VallaLixSizeLayoutActivity.instance == this) {
			VallaLixSizeLayoutActivity.instance = null;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnBack) {
			onBackPressed();
		} else if (id == R.id.btnInformation)
		{
			Intent intent = new Intent(VallaLixSizeLayoutActivity.this, WebViewActivity.class);
			intent.putExtra("TITLE", "상품안내");
			AppUtils.getServerUrl(this);
			intent.putExtra("URL", "https://shop.example//service/menu/main/detail/detail_sticker_name.asp");
			startActivity(intent);
		}
	}

	/**
	 * Static and rebuilt from scratch on each call: existing tabs are removed first, then one tab
	 * per category is inflated.
	 */
	public static void populateCategories(VallaLixSizeLayoutActivity activity) {
		try {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			activity.categoryLayout.removeAllViews();
			for (int i = 0; i < activity.categories.size(); i++) {
				View v = inflater.inflate(R.layout.item_category2, activity.categoryLayout, false);
				if (v == null) continue;

				RelativeLayout rl_category = v.findViewById(R.id.rl_category);
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)rl_category.getLayoutParams();
				DisplayMetrics dm = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
				int screenWidth = dm.widthPixels;
				// Each tab is half the screen width, e.g. 540px on a 1080px screen, so two tabs
				// fill the row.
				params.width = screenWidth/2;
				rl_category.setLayoutParams(params);

				((TextView) v.findViewById(R.id.txtCategory)).setText(activity.categories.get(i).title);
				v.findViewById(R.id.layoutUnder).setBackgroundColor(Color.parseColor("#222450"));

				// The selected tab is bold and black with its underline shown; the others are
				// normal weight in grey with the underline gone.
				if (activity.selectedIndex == i)
				{
					((TextView) v.findViewById(R.id.txtCategory)).setTypeface(null, Typeface.BOLD);
					((TextView) v.findViewById(R.id.txtCategory)).setTextColor(Color.parseColor("#000000"));
					v.findViewById(R.id.layoutUnder).setVisibility(View.VISIBLE);;
				}
				else
				{
					((TextView) v.findViewById(R.id.txtCategory)).setTypeface(null, Typeface.NORMAL);
					((TextView) v.findViewById(R.id.txtCategory)).setTextColor(Color.parseColor("#313431"));
					v.findViewById(R.id.layoutUnder).setVisibility(View.GONE);
				}

				View view = v.findViewById(R.id.txtCategory);
				// The index tag tells SizeClickListener which category was tapped.
				view.setTag(i);
				view.setOnClickListener(new SizeClickListener(activity));
				activity.categoryLayout.addView(v);
			}

			// A fresh adapter replaces the old one so every row is bound again against the current
			// selectedIndex.
			activity.adapter = activity.new DesignAdapter();
			RecyclerView lv = activity.findViewById(R.id.listDesign);
			LinearLayoutManager lm = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
			lm.setOrientation(LinearLayoutManager.VERTICAL);
			lv.setLayoutManager(lm);
			lv.requestLayout();
			lv.invalidate();
			lv.setAdapter(activity.adapter);
			activity.adapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
