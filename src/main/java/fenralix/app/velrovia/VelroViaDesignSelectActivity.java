/*
 * Shows the design list for one paper size and lets the user switch between orientation
 * categories. onCreate reads the product code and category index from the intent and takes the
 * design, category and option lists shared through VelroViaConfigLoader. It then wires one image
 * per category and sets up the RecyclerView. DesignAdapter binds every design but gives zero
 * height to rows that don't fit the current paper size and category, so the filtering happens at
 * bind time rather than in the list. Preview images load through the shared transformation, which
 * scales them to a fixed height.
 */
package fenralix.app.velrovia;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.velrovia.support.VelroViaConfigLoader;
import app.velrovia.support.FilePair;

import app.galrilio.ui.BookInfo;

import app.render.AppUtils;
import app.render.PageRenderer;

import java.util.ArrayList;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.WebViewActivity;
import fenralix.app.galrilio.BookData;

import image.ImageTransformation;
import image.ImageRequest;
import imageloader.ImageLoader;

public class VelroViaDesignSelectActivity extends FenralixBaseActivity implements View.OnClickListener {
	public class DesignAdapter extends RecyclerView.Adapter {
		public final VelroViaDesignSelectActivity activity = VelroViaDesignSelectActivity.this;
		public class DesignViewHolder extends RecyclerView.ViewHolder {
			public Button themeButton;
			public Button themeDetailButton;
			public ImageView themeImage;
			public TextView imageCount;
			public TextView title;

			public DesignViewHolder(View itemView) {
				super(itemView);

				title = itemView.findViewById(R.id.txtTitle);
				imageCount = itemView.findViewById(R.id.txtImgCnt);
				themeImage = itemView.findViewById(R.id.imgTheme);
				themeButton = itemView.findViewById(R.id.btnTheme);
				themeDetailButton = itemView.findViewById(R.id.btnThemeDetail);
			}
		}
		@Override
		public int getItemCount() {
			// The count includes designs that are shown at zero height.
			return designs.size();
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			DesignViewHolder holder1 = (DesignViewHolder) holder;
			BookData data = designs.get(position);
			holder1.title.setText(data.fontFace);
			holder1.imageCount.setVisibility(View.GONE);
			holder1.themeDetailButton.setVisibility(View.GONE);

			ImageLoader imageLoader = ImageLoader.get();
			AppUtils.getServerUrl(VelroViaDesignSelectActivity.this);
			// The preview is named by the first cover item's attrImage, so each design needs at
			// least one cover item or get(0) throws.
			String url = "https://app.service.example//download/velrovia_s2/preview/"+data.coverItems.get(0).attrImage;
			ImageRequest request = imageLoader.load(url);
			request.transform(transformation);
			request.into(holder1.themeImage, null);
			// The row position is stored on the button as its tag for the click listener.
			holder1.themeButton.setTag(position);
			holder1.themeButton.setOnClickListener(new DesignOpenListener(this));
			// Designs not matching the current paper size and category collapse to zero height.
			ViewGroup.LayoutParams params = holder1.itemView.getLayoutParams();
			// A row shows only if its thumbnail contains the paper size name for productCode and
			// its titleColor equals the selected category's sizeName. categoryIndex must be a
			// valid index into themes.
			if (data.thumbnail.contains(PageRenderer.getPaperSizeName(productCode)) && themes.get(categoryIndex).sizeName.equals(data.titleColor)) {
				// Visible rows get a fixed 326dp height, for example 652px at density 2.
				int pixels = AppUtils.dipToPx(VelroViaDesignSelectActivity.this, 326.0F);
				params.height = pixels;
			} else {
				params.height = 0;
			}
			// The height is set on every bind because a recycled view still carries the previous
			// row's params.
			holder1.itemView.setLayoutParams(params);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// attachToRoot is false because the RecyclerView adds the view itself.
			View view = LayoutInflater.from(VelroViaDesignSelectActivity.this).inflate(R.layout.item_velrovia_design, parent, false);
			return new DesignViewHolder(view);
		}
	}
	public LinearLayout categoryLayout;
	public DesignAdapter adapter;
	/**
	 * These empty lists are replaced in onCreate by the loader's lists, which the adapter then
	 * reads directly.
	 */
	public ArrayList<BookData> designs = new ArrayList<>();
	public ArrayList<BookInfo> themes = new ArrayList<>();

	/**
	 * This holds the first product option whose name matches the paper size, and stays null if
	 * none matches.
	 */
	public FilePair selectedCategory;

	/**
	 * This is the highlighted category and also the filter the adapter applies to every row.
	 */
	public int categoryIndex = 0;
	public int productCode;

	// Scales to a fixed height of 200dp, keeping the aspect ratio.
	public ImageTransformation transformation = new ImageTransformation() {
		@Override
		public Bitmap transform(Bitmap src) {
			// Example: a 400x600 source at density 2 gives a height of 400px, a ratio of 0.667 and
			// a width of 266.
			int height = PageRenderer.dpToPx(VelroViaDesignSelectActivity.this, 200.0F);
			float ratio = (float) height / src.getHeight();
			int width = (int)(src.getWidth()*ratio);
        	Bitmap bmp = Bitmap.createScaledBitmap(src, width, height, false);
        	// The source is recycled only when a new bitmap was made, because createScaledBitmap
        	// can return the source itself when the size is unchanged.
        	if (bmp != src)
        		src.recycle();
			return bmp;
		}

		@Override
		public String key() {
			return "transformation desiredWidth";
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_big_print_design_select);

		// Both extras default to 0 when absent.
		productCode = getIntent().getIntExtra("Product", 0);
		categoryIndex = getIntent().getIntExtra("category", 0);

		categoryLayout = findViewById(R.id.layoutCategory);

		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnInformation).setOnClickListener(this);

		// These are the loader's own list objects, not copies, so changes made there show up in
		// the adapter.
		designs = VelroViaConfigLoader.products;
		themes = VelroViaConfigLoader.categories;

		for (FilePair pair: VelroViaConfigLoader.productOptions) {
			if (pair.name.equals(PageRenderer.getPaperSizeName(productCode))) {
				selectedCategory = pair;
				break;
			}
		}

		// Each category fills one of two image views: horizontal when sizeName is "width",
		// vertical otherwise. The selected category shows its subtitle image and the others show
		// their author image. The tag carries the category index.
		for (int i = 0; i < themes.size(); i++) {
			BookInfo info = themes.get(i);
			ImageView view = findViewById(info.sizeName.equals("width")?R.id.imageHorizontal:R.id.imageVertical);
			if (i == categoryIndex) {
				imageLoader.display(info.subtitle, view, displayOptions);
			} else {
				imageLoader.display(info.author, view, displayOptions);
			}
			view.setTag(i);
			view.setOnClickListener(new DesignSelectClickListener(this));
		}

		adapter = new DesignAdapter();
		RecyclerView recyclerView = findViewById(R.id.listDesign);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
	}

	@Override
	public void onBackPressed() {
		finish();
		// Zero enter and exit animations make the close instant.
		overridePendingTransition(0, 0);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btnBack) {
			onBackPressed();
		} else if (id == R.id.btnInformation) {
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("TITLE", "상품안내");
			AppUtils.getServerUrl(this);
			intent.putExtra("URL", "https://app.service.example//service/menu/main/detail/detail_big_print.asp");
			startActivity(intent);
		}
	}
}
