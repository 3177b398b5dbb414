/*
 * Builds a layout picker from categoryMap. onCreate takes the tab names from the part of each key
 * before its first underscore, adds one tab view per name and opens tab 0. selectCategory
 * highlights the chosen tab and fills a two-column grid from the list stored under
 * "category_designType". Thumbnails are fetched through a Picasso instance built in each onCreate
 * over a newly cleared memory cache, and the shared transformation downscales each one. Tapping a
 * thumbnail stores its code, sets confirmed and dismisses; in this code that is the only way
 * confirmed becomes true.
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

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import app.velrovia.support.DesignItem;
import app.render.AppUtils;
import app.render.PageRenderer;
import fenralix.app.R;

/**
 * Dialog that lists design thumbnails for one category and orientation. Callers set categoryMap
 * and designType before show(); after dismiss, confirmed and selectedCode hold the user's choice.
 */
public class DiagonalLayoutDialog extends Dialog
{
	/**
	 * Set only by the Context constructor; onCreate, the thumbnail transformation and both
	 * adapters read it.
	 */
	public Context			context;

	public LinearLayout	categoryLayout, categoryContainer;
	public RecyclerView	recyclerView;
	/**
	 * Created in onCreate and used by onBindViewHolder, so thumbnails can only be bound after
	 * onCreate has run.
	 */
	public com.squareup.picasso.Picasso		imageLoader;
	/**
	 * All thumbnail requests share this one instance; its constant key gives every scaled result
	 * the same transformation name in Picasso's cache key.
	 */
	public com.squareup.picasso.Transformation		transformation;

	/**
	 * Only set to true by the thumbnail click listener, so closing by the button, by an outside
	 * tap or by back leaves it false.
	 */
	public boolean			confirmed = false;
	public String			designType;

	/**
	 * Replaced in each selectCategory call with the chosen tab's list; the item click listener
	 * uses it to turn a grid position into a code.
	 */
	public ArrayList<DesignItem> items = new ArrayList<DesignItem>();
	/**
	 * Unique tab names in first-seen map order; positions in this list are the indexes stored in
	 * tab tags and passed to selectCategory.
	 */
	public ArrayList<String>	categories = new ArrayList<>();
	/**
	 * Keys are combined as name + "_" + designType, so tab "A" with designType "width" reads the
	 * list stored under "A_width".
	 */
	public LinkedHashMap<String, ArrayList<DesignItem>>	categoryMap;
	/**
	 * Null until a thumbnail is tapped; after that it holds that item's code.
	 */
	public String				selectedCode;

	public DiagonalLayoutDialog()
	{
		super(null);
	
		ad.SharedImageLoader.getInstance();

		transformation = new com.squareup.picasso.Transformation()
		{
			@Override
			public Bitmap transform(Bitmap bitmap)
			{
				int desiredWidth = PageRenderer.dpToPx(DiagonalLayoutDialog.this.context, 150);

				// Scales to 150dp wide and keeps the aspect ratio, so 300x200 at 450px wide gives
				// 450x300. The source bitmap is recycled only when a new one was made, because
				// createScaledBitmap may return the same instance.
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, desiredWidth, (int)(desiredWidth / (float)bitmap.getWidth() * bitmap.getHeight()),false);
				if(scaledBitmap != bitmap) bitmap.recycle();

				return scaledBitmap;
			}

			@Override
			public String key()
			{
				return "transformation desiredWidth";
			}
		};
	}

	public DiagonalLayoutDialog(Context context)
	{
		super(context);

		ad.SharedImageLoader.getInstance();

		transformation = new com.squareup.picasso.Transformation()
		{
			@Override
			public Bitmap transform(Bitmap bitmap)
			{
				// Reads the outer context field, which is assigned only after this constructor
				// finishes, so it is set by the time the loader runs this transformation.
				int desiredWidth = PageRenderer.dpToPx(DiagonalLayoutDialog.this.context, 150);

				Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, desiredWidth, (int)(desiredWidth / (float)bitmap.getWidth() * bitmap.getHeight()),false);
				if(scaledBitmap != bitmap) bitmap.recycle();

				return scaledBitmap;
			}

			@Override
			public String key()
			{
				return "transformation desiredWidth";
			}
		};

		// Must be assigned before onCreate, which builds the image loader from this context.
		this.context = context;
	}

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		// 다얄로고 타이틀이 표시되지 않도록 한다
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 다얄로에 레이아웃을 적용한다
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// The content must be set before the findViewById calls below, which would otherwise
		// return null.
		setContentView(R.layout.dlg_velrovia_design);

		setCanceledOnTouchOutside(true);  // 화면 밖 터치 이벤트 true, false는 차단

		//UI 초기화
		// 이미지 표시 옵션을 만든다 (만든 옵션은 쓰지 않는다)
		ad.DisplayImageOptions.Builder optionsBuilder = new ad.DisplayImageOptions.Builder();
		optionsBuilder.loadingRes = R.drawable.stub;
		optionsBuilder.emptyRes = R.drawable.no_image_camera;
		optionsBuilder.failRes = R.drawable.no_image_camera;
		optionsBuilder.cacheInMemory = true;
		optionsBuilder.cacheOnDisk = true;
		optionsBuilder.considerExif = true;
		optionsBuilder.resetViewBeforeLoading = true;
		optionsBuilder.build();

		// 메모리 캐시를 비운 뒤 썸네일용 이미지 로더를 만든다
		com.squareup.picasso.LruCache memoryCache = new com.squareup.picasso.LruCache(context);
		// Evicts everything in the new cache, so each opening of the dialog fetches thumbnails
		// again.
		memoryCache.clear();

		// The context check happens after the cache has already been built from it.
		if(context == null) throw new IllegalArgumentException("Context must not be null.");

		Context applicationContext = context.getApplicationContext();
		com.squareup.picasso.OkHttp3Downloader downloader = new com.squareup.picasso.OkHttp3Downloader(applicationContext);
		com.squareup.picasso.Picasso.RequestTransformer requestTransformer = com.squareup.picasso.Picasso.RequestTransformer.IDENTITY;
		// The loader is built on the application context, with an OkHttp downloader, the cleared
		// cache and the identity request transformer, which passes each request through unchanged.
		imageLoader = new com.squareup.picasso.Picasso.Builder(applicationContext).downloader(downloader).memoryCache(memoryCache).requestTransformer(requestTransformer).build();

		categoryLayout = findViewById(R.id.layoutCategory);
		categoryContainer = findViewById(R.id.layoutCategoryContainer);
		recyclerView = findViewById(R.id.listItem);

		// The close button only dismisses, so the caller sees confirmed false and selectedCode
		// unchanged.
		findViewById(R.id.btnClose).setOnClickListener(new DiagonalLayoutCloseListener(this));

		//레이아웃 설정
		((TextView) (findViewById(R.id.txtTitle))).setText("레이아웃 변경");

		categoryLayout.setVisibility(View.VISIBLE);

		// Keys have the form "category_type"; only the part before the first underscore names a
		// tab, and each name is kept once, in map order. categoryMap must be set before show(),
		// otherwise this throws.
		for(Map.Entry<String, ArrayList<DesignItem>> entry : categoryMap.entrySet())
		{
			// For the key "A_width", keyParts[0] is "A"; a key with no underscore gives the whole
			// key as the tab name.
			String[]	keyParts = entry.getKey().split("_");

			// Because of the contains check, "A_width" and "A_height" produce a single tab "A".
			if(!categories.contains(keyParts[0])) categories.add(keyParts[0]);
		}

		// Removes any views already in the container, so the loop below adds exactly one tab per
		// category.
		categoryContainer.removeAllViews();

		for(int i = 0; i < categories.size(); i++)
		{
			// Inflated with the container as parent but not attached, so it gets the container's
			// layout params and is attached by addView below.
			View view = getLayoutInflater().inflate(R.layout.item_category, categoryContainer, false);
			((TextView) view.findViewById(R.id.txtCategory)).setText(categories.get(i));
			// The tag holds the tab index that the click listener passes to selectCategory.
			view.setTag(i);
			view.setOnClickListener(new DiagonalLayoutCategoryListener(this));
			categoryContainer.addView(view);
		}

		// Needs at least one category, because selectCategory(0) indexes the categories list.
		selectCategory(0);
	}

	/**
	 * Runs from onCreate and from tab clicks. It restyles every tab and then installs a new
	 * adapter, so the grid shows only the chosen tab's designs; index must be a valid position in
	 * categories.
	 */
	public final void selectCategory(int index)
	{
		for(int i = 0; i < categoryContainer.getChildCount(); i++)
		{
			View view = categoryContainer.getChildAt(i);
			TextView	categoryTextView = view.findViewById(R.id.txtCategory);

			// Every tab is reset on each call, so exactly one tab is bold, uses the highlight
			// color and shows its underline.
			if(i == index)
			{
				categoryTextView.setTypeface(null, Typeface.BOLD);
				((TextView) view.findViewById(R.id.txtCategory)).setTextColor(Color.parseColor("#FF5014"));
				view.findViewById(R.id.layoutUnder).setVisibility(View.VISIBLE);
			}
			else
			{
				categoryTextView.setTypeface(null, Typeface.NORMAL);
				((TextView) view.findViewById(R.id.txtCategory)).setTextColor(Color.parseColor("#313431"));
				view.findViewById(R.id.layoutUnder).setVisibility(View.GONE);
			}
		}

		// Returns null when no entry has this category with designType; getItemCount would then
		// throw.
		items = categoryMap.get(categories.get(index) + "_" + designType);

		// A new adapter is built on every tab switch; the old one is not updated.
		DesignAdapter	designAdapter = new DesignAdapter(context, items);
		// The listener reads the dialog's items field at click time, and that field holds the list
		// assigned just above.
		designAdapter.itemClickListener = new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// The tag is the adapter position that onBindViewHolder set on the same view.
				int index = (int) view.getTag();

				// This index is the grid position from the tag, not the tab index passed to
				// selectCategory, which it shadows.
				selectedCode = items.get(index).code;
				confirmed = true;

				dismiss();
			}
		};
		// Two thumbnails per row; the layout manager is replaced along with the adapter on every
		// call.
		recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
		recyclerView.setAdapter(designAdapter);
	}

	/**
	 * Binds one tab's DesignItem list to fixed-width thumbnail cells, giving each cell the shared
	 * click listener.
	 */
	public class DesignAdapter extends RecyclerView.Adapter
	{
		public Context						context;
		public ArrayList<DesignItem>		items;
		public View.OnClickListener			itemClickListener;
		
		public DesignAdapter(Context context, ArrayList<DesignItem> items)
		{
			this.context = context;
			this.items = items;
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// Inflated against the parent but not attached, because RecyclerView attaches holder
			// views itself.
			View view = LayoutInflater.from(context).inflate(R.layout.item_design_change, parent, false);
			ThumbHolder holder = new ThumbHolder(view);
	
			return holder;
		}
	
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder unused, int position)
		{
			final ThumbHolder holder = (ThumbHolder) unused;
			DesignItem designItem = items.get(position);

			// The cast to LinearLayout params requires layoutContainer's parent in the item layout
			// to be a LinearLayout, or binding throws.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.container.getLayoutParams();
			// Every cell is 150dp wide, the same width the transformation scales bitmaps to.
			params.width = AppUtils.dipToPx(DiagonalLayoutDialog.this.context, 150);

			AppUtils.getServerUrl(DiagonalLayoutDialog.this.context);

			// designType must be non-null here; any value other than "width" gets the portrait
			// ratio.
			if(designType.equals("width"))
			{
				// Landscape cells are 105:150 of the width, so 150px wide gives 105px high;
				// otherwise the ratio is inverted, 150 wide giving 214 high.
				params.height = params.width * 105 / 150;
			}
			else
			{
				params.height = params.width * 150 / 105;
			}

			holder.container.setLayoutParams(params);

			// The request URL is a fixed prefix plus the item's fileName; the transformation
			// shrinks the decoded bitmap before it reaches the view.
			com.squareup.picasso.RequestCreator	healthRequest = imageLoader.load("https://files.example/download/diagonal_s1/layout/" + designItem.fileName);
			healthRequest.transform(transformation);
			// No callback is passed, so failed loads are not reported back here.
			healthRequest.into(holder.thumb, null);

			// The position is stored so the shared click listener can find the item.
			holder.itemView.setTag(position);
			// All cells share one listener instance and tell themselves apart only by the position
			// tag set above.
			holder.itemView.setOnClickListener(itemClickListener);
		}

		@Override
		public int getItemCount()
		{
			return items.size();
		}
		
		/**
		 * Keeps the thumbnail view and its sizing container found once at creation, so binding
		 * does not search the view tree again.
		 */
		public class ThumbHolder extends RecyclerView.ViewHolder
		{
			public RelativeLayout container;
			public ImageView thumb;
		
			public ThumbHolder(View view)
			{
				super(view);
		
				thumb = view.findViewById(R.id.imageThumb);
				container = view.findViewById(R.id.layoutContainer);
			}
		}
	}
}
