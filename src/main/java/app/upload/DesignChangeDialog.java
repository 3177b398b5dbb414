/*
 * Shows a dialog where the user picks one design from the categories found in itemsByCategory,
 * whose keys take the form category_designType. onCreate builds a private Picasso loader, gathers
 * the distinct category prefixes into a tab row, and calls selectCategory(0). selectCategory
 * highlights the chosen tab and shows that category's items for designType in a two-column grid.
 * Tapping a thumbnail stores its code in selectedCode, sets selected and dismisses the dialog. The
 * caller must set itemsByCategory and designType before the dialog is shown, because onCreate
 * reads them.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.velrovia.support.DesignItem;
import app.render.AppUtils;
import app.render.PageRenderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import fenralix.app.R;

public class DesignChangeDialog extends Dialog
{
	/**
	 * Used for dp conversion, inflation and the adapter; the no-argument constructor leaves it
	 * null.
	 */
	public Context context;
	public com.squareup.picasso.Picasso imageLoader;

	public LinearLayout categoryLayout;
	public LinearLayout categoryContainer;
	public RecyclerView itemList;
	/**
	 * Iteration order sets the tab order, so keys "A_width", "A_height", "B_width" give the tabs A
	 * and B.
	 */
	public LinkedHashMap<String, ArrayList<DesignItem>> itemsByCategory;
	/**
	 * Holds the tapped item's code; it stays null if the dialog is closed without a pick.
	 */
	public String selectedCode;
	/**
	 * Key suffix for the lookup; "width" gives landscape cells and any other value gives portrait
	 * cells.
	 */
	public String designType;
	/**
	 * The click handler indexes this list with the adapter position, so it must be the list the
	 * adapter was built from.
	 */
	public ArrayList<DesignItem> currentItems = new ArrayList<>();

	/**
	 * Becomes true only after an item tap, so after dismissal the caller can tell a pick from a
	 * close.
	 */
	public boolean selected = false;

	/**
	 * Distinct category prefixes in first-seen order; a tab's tag is its index in this list.
	 */
	public ArrayList<String> categories = new ArrayList<>();

	// 썸네일용
	public com.squareup.picasso.Transformation transformation = new com.squareup.picasso.Transformation()
	{
		@Override
		public Bitmap transform(Bitmap bitmap)
		{
			// Scales to 150 dp wide and keeps the aspect ratio: a 600x400 bitmap with 150 dp = 450
			// px becomes 450 by 450/600*400 = 300.
			int desiredWidth = PageRenderer.dpToPx(context, 150);
			Bitmap resized = Bitmap.createScaledBitmap(bitmap, desiredWidth, (int) ((float) desiredWidth / (float) bitmap.getWidth() * (float) bitmap.getHeight()), false);
			// Picasso expects the input to be recycled when a new bitmap is returned, but
			// createScaledBitmap may return the source itself, which must stay alive.
			if (resized != bitmap)
				bitmap.recycle();

			return resized;
		}

		@Override
		public String key()
		{
			// The key is constant because the transformation has no per-request parameters.
			return "transformation desiredWidth";
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.dlg_velrovia_design);
		setCanceledOnTouchOutside(true);

		ad.DisplayImageOptions.Builder optionsBuilder = new ad.DisplayImageOptions.Builder();
		optionsBuilder.loadingRes = R.drawable.stub;
		optionsBuilder.emptyRes = R.drawable.no_image_camera;
		optionsBuilder.failRes = R.drawable.no_image_camera;
		optionsBuilder.cacheInMemory = true;
		optionsBuilder.cacheOnDisk = true;
		optionsBuilder.considerExif = true;
		optionsBuilder.resetViewBeforeLoading = true;
		optionsBuilder.build();

		// Gives this dialog's loader its own memory cache sized from the context, so its
		// thumbnails are kept apart from other Picasso instances.
		com.squareup.picasso.LruCache memoryCache = new com.squareup.picasso.LruCache(context);
		memoryCache.clear();

		if (context == null)
			throw new IllegalArgumentException("Context must not be null.");

		Context applicationContext = context.getApplicationContext();
		com.squareup.picasso.OkHttp3Downloader downloader = new com.squareup.picasso.OkHttp3Downloader(applicationContext);
		com.squareup.picasso.Picasso.RequestTransformer requestTransformer = com.squareup.picasso.Picasso.RequestTransformer.IDENTITY;
		this.imageLoader = new com.squareup.picasso.Picasso.Builder(applicationContext).downloader(downloader).memoryCache(memoryCache).requestTransformer(requestTransformer).build();

		categoryLayout = findViewById(R.id.layoutCategory);
		categoryContainer = findViewById(R.id.layoutCategoryContainer);
		itemList = findViewById(R.id.listItem);

		// ================ 닫기 ================
		findViewById(R.id.btnClose).setOnClickListener(new CloseClickListener(this));

		// ================ 제목 ================
		TextView txtTitle = findViewById(R.id.txtTitle);
		txtTitle.setText("레이아웃 변경");

		// ================ 카테고리 리스트 ================
		categoryLayout.setVisibility(View.VISIBLE);

		// Takes the part before the first underscore, so "Frame_width" yields "Frame"; the
		// contains check drops repeats and keeps first-seen order.
		for (Map.Entry<String, ArrayList<DesignItem>> entry : itemsByCategory.entrySet())
		{
			String key = entry.getKey();
			String[] splits = key.split("_");

			// 카테고리 중복 제거
			if (!categories.contains(splits[0]))
				categories.add(splits[0]);
		}

		categoryContainer.removeAllViews();
		for (int i = 0; i < categories.size(); i++)
		{
			View view = getLayoutInflater().inflate(R.layout.item_category, categoryContainer, false);

			TextView txtCategory = view.findViewById(R.id.txtCategory);
			txtCategory.setText(categories.get(i));

			// The tag carries the category index for the click listener.
			view.setTag(i);
			view.setOnClickListener(new TagClickListener(DesignChangeDialog.this));

			categoryContainer.addView(view);
		}

		// itemsByCategory needs at least one entry, because selectCategory(0) reads
		// categories.get(0).
		selectCategory(0);
	}

	public DesignChangeDialog()
	{
		super(null);

		ad.SharedImageLoader.getInstance();
	}

	public DesignChangeDialog(Context context)
	{
		super(context);

		ad.SharedImageLoader.getInstance();
		this.context = context;
	}

	/**
	 * Restyles every tab (bold text, highlight color and a visible underline for the chosen one,
	 * normal style for the rest), then replaces the grid's layout manager and adapter with the
	 * chosen category's items.
	 */
	public final void selectCategory(int selectedIndex)
	{
		// 카테고리 버튼 선택 표시 바꾸기
		for (int i = 0; i < categoryContainer.getChildCount(); i++)
		{
			View base = categoryContainer.getChildAt(i);

			TextView txtCategory = base.findViewById(R.id.txtCategory);

			if (i == selectedIndex)
			{
				txtCategory.setTypeface(null, Typeface.BOLD);
				((TextView) base.findViewById(R.id.txtCategory)).setTextColor(Color.parseColor("#FF5014"));
				base.findViewById(R.id.layoutUnder).setVisibility(View.VISIBLE);
			}
			else
			{
				txtCategory.setTypeface(null, Typeface.NORMAL);
				((TextView) base.findViewById(R.id.txtCategory)).setTextColor(Color.parseColor("#313431"));
				base.findViewById(R.id.layoutUnder).setVisibility(View.GONE);
			}
		}

		// 리스트 표시
		currentItems = itemsByCategory.get(categories.get(selectedIndex) + "_" + designType);
		DesignAdapter adapter = new DesignAdapter(context, currentItems);
		adapter.itemClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The tag is the adapter position set in onBindViewHolder.
				int selectIndex = (int) view.getTag();

				selectedCode = currentItems.get(selectIndex).code;
				selected = true;

				// 다이얼로그 종료
				dismiss();
			}
		};

		itemList.setLayoutManager(new GridLayoutManager(context, 2));
		itemList.setAdapter(adapter);
	}

	public class DesignAdapter extends RecyclerView.Adapter<DesignAdapter.DesignViewHolder>
	{
		public Context context;
		public ArrayList<DesignItem> items;

		public View.OnClickListener itemClickListener;

		public DesignAdapter(Context context, ArrayList<DesignItem> items)
		{
			super();

			this.context = context;
			this.items = items;
		}

		@Override
		public DesignViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			View view = LayoutInflater.from(context).inflate(R.layout.item_design_change, parent, false);

			return new DesignViewHolder(view);
		}

		@Override
		public void onBindViewHolder(DesignViewHolder holder, int position)
		{
			DesignItem design = items.get(position);

			// 사이즈 지정
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.container.getLayoutParams();
			// Cells are 150 dp wide; for "width" a 300 px width gives a height of 300*105/150 =
			// 210, otherwise 300*150/105 = 428 by integer division.
			params.width = AppUtils.dipToPx(DesignChangeDialog.this.context, 150);

			AppUtils.getServerUrl(DesignChangeDialog.this.context);
			if (designType.equals("width"))
				params.height = params.width * 105 / 150;
			else
				params.height = params.width * 150 / 105;

			holder.container.setLayoutParams(params);

			// Loads the item's file by name and shrinks it with the shared transformation before
			// it fills the thumbnail.
			com.squareup.picasso.RequestCreator request = imageLoader.load("https://app100.photoprint.example//download/aluminum_s1/layout/" + design.fileName);
			request.transform(transformation);
			request.into(holder.thumb, null);

			holder.itemView.setTag(position);

			holder.itemView.setOnClickListener(itemClickListener);
		}

		@Override
		public int getItemCount()
		{
			return items.size();
		}

		public class DesignViewHolder extends RecyclerView.ViewHolder
		{
			public ImageView thumb;
			public RelativeLayout container;

			public DesignViewHolder(View itemView)
			{
				super(itemView);

				thumb = itemView.findViewById(R.id.imageThumb);
				container = itemView.findViewById(R.id.layoutContainer);
			}
		}
	}
}
