/*
 * Lets the user pick an aluminum frame design, grouped under size category tabs. onCreate loads
 * the designs synchronously from AluminumCatalog and starts LoadDesignsTask. That task fetches the
 * categories off the main thread, selects the tab whose id equals the size extra and calls
 * populateCategories. populateCategories rebuilds the tab row, gives each tab its index as a tag
 * and a FrameDesignClickListener, and installs a new DesignAdapter. The adapter binds every design
 * but collapses rows to zero height unless they belong to the selected category; designs,
 * categories and selectedCategory are the state shared by the tabs, the task and the adapter.
 */
package fenralix.app.aluminum;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.quasaria.AluminumCatalog;
import app.quasaria.FrameDesignClickListener;
import app.galrilio.ui.BookInfo;
import app.render.AppUtils;
import app.render.PageRenderer;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.WebViewActivity;
import fenralix.app.galrilio.BookData;

import imageloader.ImageLoader;
import image.ImageRequest;
import image.ImageTransformation;

public class AluminumFrameDesignSelectActivity extends FenralixBaseActivity
		implements OnClickListener {

	public ArrayList<BookData> designs = new ArrayList<BookData>();
	public ArrayList<BookInfo> categories = new ArrayList<BookInfo>();
	public LinearLayout categoryLayout;
	public DesignAdapter designAdapter = null;
	public int selectedCategory = 0;
	/**
	 * Overwritten in onCreate by the size extra, which is null when the extra is absent; a null or
	 * empty value selects the first category.
	 */
	public String sizeCode = "A1";
	public static final int DEFAULT_POSITION = 0;

	/**
	 * Scales to a height of 200dp while keeping the aspect ratio; for example, with 200dp at
	 * 400px, an 800x800 bitmap gives proportion 0.5 and a 400x400 result.
	 */
	public ImageTransformation imageTransform = new ImageTransformation() {
		@Override
		public Bitmap transform(Bitmap bitmap) {
			int desiredWidth = PageRenderer
					.dpToPx(AluminumFrameDesignSelectActivity.this, 200f);
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			float proportion = (float) desiredWidth / (float) height;
			// The compound assignment truncates the scaled width back to an int.
			width *= proportion;

			Bitmap result = Bitmap.createScaledBitmap(bitmap, width,
					desiredWidth, false);
			// createScaledBitmap can return the same bitmap when the size is unchanged, so only a
			// distinct original is recycled.
			if (result != bitmap) {
				bitmap.recycle();
			}
			return result;
		}

		@Override
		public String key() {
			return "transformation desiredWidth";
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aluminum_frame_design_select);
		sizeCode = getIntent().getStringExtra("size");

		categoryLayout = findViewById(R.id.layoutCategory);
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnInformation).setOnClickListener(this);
		// Loaded on the main thread before the task starts, so the adapter has designs once the
		// categories arrive.
		designs = AluminumCatalog.loadProducts(this, false);
		new LoadDesignsTask().execute();
	}

	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(0, 0);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnBack:
			onBackPressed();
			break;

		case R.id.btnInformation:
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("TITLE", "상품안내");
			AppUtils.getServerUrl(this);
			intent.putExtra(
					"URL",
					"https://app.photoservice.example//service/menu/main/detail/detail_aluminum_frame.asp");
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	public class LoadDesignsTask extends AsyncTask<Void, Void, Void> {

		@Override
		public void onPreExecute() {
			super.onPreExecute();

			if (photoLoader != null)
				photoLoader.show();

		}

		@Override
		public Void doInBackground(Void... params) {

			try {
				// On an exception or OutOfMemoryError, categories keeps its previous value, which
				// on the first run is the initial empty list.
				categories = AluminumCatalog.loadCategories(
						AluminumFrameDesignSelectActivity.this, true);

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
			if (photoLoader != null)
				photoLoader.dismiss();

			boolean isNetworkPoor = false;
			// isNetworkPoor ends true only when categories has entries; false shows the network
			// warning and builds no tabs or list.
			if (categories == null || categories.size() == 0)
				isNetworkPoor = false;
			else
				isNetworkPoor = true;

			if (!isNetworkPoor) {
				Toast.makeText(
						AluminumFrameDesignSelectActivity.this,
						"네트워크가 불안정합니다. \n 네트워크 연결 상태를 확인해 주세요.",
						Toast.LENGTH_SHORT).show();
			} else {

				// 파라미터로 전달된 싸이즈값에 한해 해당 카테고리로 이동하기 위한 index 지정로직
				int index = 0;
				// With categories A1, A2, A3 and sizeCode A2 the loop stops at 1; for an id not in
				// the list it ends at 3, which fails the check below.
				if (sizeCode != null && !sizeCode.isEmpty()) {
					for (index = 0; index < categories.size(); index++) {
						if (sizeCode.equals(categories.get(index).id))
							break;
					}
				}
				// an unknown size keeps the current category
				if (index < categories.size())
					selectedCategory = index;

				populateCategories(AluminumFrameDesignSelectActivity.this);
			}
		}
	}

	public class DesignAdapter extends
			RecyclerView.Adapter<DesignAdapter.DesignViewHolder> {
		public final AluminumFrameDesignSelectActivity activity = AluminumFrameDesignSelectActivity.this;

		@Override
		public DesignViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			return new DesignViewHolder(LayoutInflater
					.from(AluminumFrameDesignSelectActivity.this)
					.inflate(R.layout.item_velrovia_design, parent, false));
		}

		@Override
		public void onBindViewHolder(DesignViewHolder holder, int position) {

			BookData design = designs.get(position);

			holder.titleText.setText(design.fontFace);
			holder.imageCountText.setVisibility(View.GONE);
			holder.themeDetailButton.setVisibility(View.GONE);

			String fileName = "";
			String prefix = "";
			fileName = "_alu_frame_sample.jpg"; // preview image

			// Only A1 and A2 get their own prefix; every other category id uses a3_.
			if (categories.get(selectedCategory).id.equals("A1")) {
				prefix = "a1_";
			} else {
				if (categories.get(selectedCategory).id.equals("A2")) {
					prefix = "a2_";
				} else {
					prefix = "a3_";
				}
			}

			String[] layType = design.fontStyle.split("_");
			// fontStyle must contain an underscore: ab_cd gives cd and, under A1, the file
			// a1_cd_alu_frame_sample.jpg; without an underscore, index 1 is out of bounds.
			String fileTitle = layType[1];

			fileName = prefix + fileTitle + fileName;

			ImageLoader loader = ImageLoader.get();
			AppUtils.getServerUrl(AluminumFrameDesignSelectActivity.this);
			ImageRequest req = loader.load("https://app.photoservice.example//download/aluminum_s1/preview/" + fileName);
			req.transform(imageTransform);
			req.into(holder.themeImage, null);

			// Each bind replaces the tag and listener, since a recycled holder may still carry
			// those of another position.
			holder.themeButton.setTag(position);
			holder.themeButton.setOnClickListener(new DesignClickListener(this));

			LayoutParams params = holder.itemView.getLayoutParams();
			String tag = design.thumbnail;
			String checkSize = categories.get(selectedCategory).id;

			// Rows outside the selected category stay in the adapter with zero height instead of
			// being removed, so positions index designs directly; the test is a substring match on
			// thumbnail and needs at least one cover item.
			if (tag.contains(checkSize)
					&& design.coverItems.get(0).attrType.equals("frame")) {
				params.height = AppUtils.dipToPx(
						AluminumFrameDesignSelectActivity.this, 326f);
			} else {
				params.height = 0;
			}
			// Height is set both ways on every bind because recycled views keep the height from
			// their last use.
			holder.itemView.setLayoutParams(params);
		}

		@Override
		public int getItemCount() {
			return designs.size();
		}

		public class DesignViewHolder extends RecyclerView.ViewHolder {
			public TextView titleText;
			public TextView imageCountText;
			public ImageView themeImage;
			public Button themeButton;
			public Button themeDetailButton;

			public DesignViewHolder(View itemView) {
				super(itemView);
				this.titleText = itemView
						.findViewById(R.id.txtTitle);
				this.imageCountText = itemView
						.findViewById(R.id.txtImgCnt);
				this.themeImage = itemView
						.findViewById(R.id.imgTheme);
				this.themeButton = itemView
						.findViewById(R.id.btnTheme);
				this.themeDetailButton = itemView
						.findViewById(R.id.btnThemeDetail);
			}
		}

	}

	// Rebuilds the category tabs and the design list for the selected category.
	public static void populateCategories(AluminumFrameDesignSelectActivity activity) {
		try {
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Cleared first so that repeated calls do not duplicate the tabs.
			activity.categoryLayout.removeAllViews();
			for (int i = 0; i < activity.categories.size(); i++) {
				View view = inflater.inflate(R.layout.item_category1,
						activity.categoryLayout, false);
				if (view == null)
					continue;
				((TextView) view.findViewById(R.id.txtCategory))
						.setText(activity.categories.get(i).title);
				// The selected tab is bold, orange and underlined; the others are normal weight
				// and dark grey.
				if (activity.selectedCategory == i) {
					((TextView) view.findViewById(R.id.txtCategory))
							.setTypeface(null, Typeface.BOLD);
					((TextView) view.findViewById(R.id.txtCategory))
							.setTextColor(Color.parseColor("#FF5014"));
					view.findViewById(R.id.layoutUnder).setVisibility(
							View.VISIBLE);
				} else {
					((TextView) view.findViewById(R.id.txtCategory))
							.setTypeface(null, Typeface.NORMAL);

					((TextView) view.findViewById(R.id.txtCategory))
							.setTextColor(Color.parseColor("#313431"));// #FF5014 선택시
																		// 바뀌는 색상
																		// #313431
																		// 기본
					view.findViewById(R.id.layoutUnder).setVisibility(
							View.GONE);
				}
				view.findViewById(R.id.txtCategory).setTag(i);
				view.findViewById(R.id.txtCategory).setOnClickListener(
						new FrameDesignClickListener(activity));
				activity.categoryLayout.addView(view);
			}
			// A new adapter is made on each call and reads selectedCategory at bind time, so the
			// selection must be set before this runs.
			activity.designAdapter = activity.new DesignAdapter();

			RecyclerView recycler = activity.findViewById(R.id.listDesign);
			LinearLayoutManager layoutManager = new LinearLayoutManager(activity,
					LinearLayoutManager.VERTICAL, false);
			layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
			recycler.setLayoutManager(layoutManager);
			recycler.setAdapter(activity.designAdapter);
			activity.designAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			// Any failure here is only logged, which can leave the tabs partly built.
			e.printStackTrace();
		}
	}

}
