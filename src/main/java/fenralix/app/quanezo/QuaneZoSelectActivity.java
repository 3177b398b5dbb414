/*
 * Lets the user browse the available designs in a gallery, see each design's prices, set print
 * options and start photo selection for one design. Products are loaded once in onCreate, and the
 * prev and next buttons move currentPage within the list and scroll the gallery to match. Next
 * builds a QuaneZoData from the chosen design's XML, copies the option flags onto it and opens
 * photo selection with request code 10. A successful result hands that data to the photo-setting
 * screen and closes this one.
 */
package fenralix.app.quanezo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import imagecache.FileNameGenerator;
import imageloader.DisplayOptions;
import imageloader.ImageLoader;
import imageloader.ImageLoaderConfig;

import app.model.BookmarkStore;
import app.text.TextFormatter;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.upload.PhotoPrintOptionDialog;

import quanezo.download.ProductListParser;
import quanezo.download.SelectionListener;

import java.text.DecimalFormat;
import java.util.ArrayList;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.photoprint.id.SelectMainDuplicationActivity;
import fenralix.app.utils.OneFlingGallery;

public class QuaneZoSelectActivity extends FenralixBaseActivity implements View.OnClickListener {
	public TextView productText;

	public OneFlingGallery gallery;
	public GalleryAdapter adapter;
	/**
	 * Product records in load order; gallery positions, productNames indexes and currentPage all
	 * index into this list.
	 */
	public ArrayList<BookData> books = new ArrayList<BookData>();

	public QuaneZoData quaneZo;

	/**
	 * Names for the design dialog, taken from each record's fontFace field in the same order as
	 * books.
	 */
	public String[] productNames;

	/**
	 * Both start at 1; only the option dialog changes them, and Next copies them onto quaneZo.
	 */
	public int pageFlag = 1;
	public int borderFlag = 1;

	public int currentPage = 0;

	public class GalleryAdapter extends BaseAdapter {
		public ImageLoader imageLoader;
		public Context context;
		public DisplayOptions displayOptions;
		public int padding = 0;

		/**
		 * Each new adapter calls init on the shared ImageLoader singleton with disk and memory
		 * caching; padding is 30 dp converted to pixels for the screen density.
		 */
		public GalleryAdapter(Context context) {
			super();
			imageLoader = ImageLoader.getInstance();
			this.context = context;
			DisplayOptions.DisplayOptionsBuilder builder = new DisplayOptions.DisplayOptionsBuilder();
			builder.cacheOnDisk = true;
			builder.cacheInMemory = true;
			builder.imageScaleType = 5;
			builder.resetViewBeforeLoading = false;
			displayOptions = builder.build();
			ImageLoaderConfig.Builder configBuilder = new ImageLoaderConfig.Builder(context.getApplicationContext());
			configBuilder.defaultDisplayOptions = displayOptions;
			configBuilder.fileNameGenerator = new FileNameGenerator();
			configBuilder.diskCacheSize(104857600);
			ImageLoaderConfig config = configBuilder.build();
			imageLoader.init(config);
			padding = AppUtils.dipToPx(context, 30);
		}

		@Override
		public int getCount() {
			return books.size();
		}

		@Override
		public Object getItem(int position) {
			return books.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored, so every call builds a new view and loads its preview again.
			ImageView imageView = new ImageView(context);

			BookData bdata = books.get(position);

			// The preview name comes from the first cover item, so each product needs at least one
			// cover item or this throws.
			String previewPath = bdata.coverItems.get(0).attrImage;

			// 비트맵 읽어보기!
			Bitmap bitmap = AppUtils.loadBitmap(StoragePaths.quaneZoPreviewPath + previewPath, 2048);
			// A null local bitmap means the preview is not stored yet, so the loader fetches the
			// same name from the server's preview folder; a non-null bitmap that is already
			// recycled sets no image at all.
			if (bitmap == null) {
				imageLoader.displayImage(AppUtils.getServerUrl(QuaneZoSelectActivity.this) + "/download/4cut_fancy/preview/" + previewPath, imageView, displayOptions);
			} else if (!bitmap.isRecycled()) {
				imageView.setImageBitmap(bitmap);
			}

			imageView.setAdjustViewBounds(true);

			imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.FILL_PARENT, Gallery.LayoutParams.FILL_PARENT));

			imageView.setPadding(padding, padding, padding, padding);
			return imageView;
		}

	} // gallery end

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.print_partition_product_select);

		((TextView) findViewById(R.id.txtDetailTitle)).setText("인생컷 선택");
		findViewById(R.id.layoutTopMenu).setVisibility(View.GONE);
		findViewById(R.id.txtFrame).setVisibility(View.GONE);

		gallery = findViewById(R.id.gallery);
		gallery.setAlwaysDrawnWithCacheEnabled(true);

		productText = findViewById(R.id.txtProduct);
		productText.setOnClickListener(this);

		findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
		findViewById(R.id.btnGoNextPage).setOnClickListener(this);
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);

		findViewById(R.id.ivPaperSetting).setOnClickListener(this);

		final AdapterView.OnItemSelectedListener selectionListener = new SelectionListener(this);
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				selectionListener.onItemSelected(parent, view, position, id);
				showPrices(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				selectionListener.onNothingSelected(parent);
			}
		});

		// Names are built after loading, so productNames.length always equals books.size() for the
		// page bounds checks below.
		books.addAll(ProductListParser.loadProducts(this, false));

		productNames = new String[books.size()];
		for (int index = 0; index < books.size(); ++index) {
			productNames[index] = books.get(index).fontFace;
		}

		if (adapter == null) {
			adapter = new GalleryAdapter(this);
			gallery.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}

		// currentPage is 0 on a fresh instance, so the gallery starts at the first design.
		scrollToPage(currentPage);
	}

	@Override
	public void onBackPressed() {
		restartHome(5);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results are ignored and this screen stays as it was.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		// Request code 10 is the photo selection launched by btnNext, which sets quaneZo before
		// starting it; the data is passed on as a Serializable extra.
		if (requestCode == 10) {
			Intent intent = new Intent(this, QuaneZoPhotoSettingActivity.class);
			intent.putExtra("QuaneZo", quaneZo);
			startActivity(intent);
			finish();
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onClick(View item) {
		// Works on a copy so currentPage changes only when the move stays within 0 to
		// productNames.length - 1; with 3 products, next at page 2 or prev at page 0 simply
		// returns.
		int page = currentPage;
		int id = item.getId();
		switch (id) {
		case R.id.btnGoPrevPage:
			if (page > 0) {
				--page;
			} else {
				return;
			}
			currentPage = page;
			scrollToPage(currentPage);
			break;

		case R.id.btnGoNextPage:
			if (page < productNames.length - 1) {
				++page;
			} else {
				return;
			}
			currentPage = page;
			scrollToPage(currentPage);
			break;

		case R.id.btnBack:
			restartHome(5);
			break;

		case R.id.btnNext:
			// 페이지 정보를 넘겨 주어야 한다.
			// 선택된 인생컷으로 QuaneZoData 만들기!
			BookData bdata = books.get(currentPage);
			// The first cover item's attrName names the XML file. Parsing finishes inside the
			// constructor, so frames is ready for the check below, while background and icon
			// downloads continue in the background.
			quaneZo = new QuaneZoData(bdata.coverItems.get(0).attrName, QuaneZoSelectActivity.this);
			// Replaces the empty BookData the constructor set with the selected product record.
			quaneZo.book = bdata;

			quaneZo.paperFlag = pageFlag;
			quaneZo.borderFlag = borderFlag;

			// A design file that failed to download or parse has no frames: nothing to pick photos for.
			if (quaneZo.frames.size() < 1) {
				Toast.makeText(this, "네트워크가 불안정합니다. \n 네트워크 연결 상태를 확인해 주세요.", Toast.LENGTH_SHORT).show();
				return;
			}

			BookmarkStore.bookmarks.clear();

			Intent intent = new Intent(this, SelectMainDuplicationActivity.class);

			// frames.get(0) needs the XML to define at least one imageFrame, checked above.
			intent.putExtra("MIN_WIDTH", PageRenderer.computeScaledWidth(150, quaneZo.pageWidth, quaneZo.pageHeight, "5x7", quaneZo.frames.get(0).width, "5x7"));
			intent.putExtra("MIN_HEIGHT", PageRenderer.computeScaledHeight(150, quaneZo.pageWidth, quaneZo.pageHeight, "5x7", quaneZo.frames.get(0).height, "5x7"));
			intent.putExtra("IMG_COUNT", quaneZo.frames.size());
			intent.putExtra("CHANGE_PHOTO", false);
			intent.putExtra("TYPE_PRODUCT", 4);
			intent.putExtra("ALLOW_LOW", true);
			startActivityForResult(intent, 10);
			break;

		case R.id.ivPaperSetting:
			// The flags are ints where any value above 0 means on. The dismiss handler below
			// writes them back as 1 or 0, and btnNext copies them onto quaneZo.
			final PhotoPrintOptionDialog dialog = new PhotoPrintOptionDialog(this, borderFlag > 0 ? true : false, pageFlag > 0 ? true : false);

			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog1) {
					// The captured dialog is read and the callback argument is not used; any
					// dismissal, including cancel, writes both flags from the dialog's current
					// fields.
					PhotoPrintOptionDialog dlog = dialog;
					if (dlog.upperPaper) {
						pageFlag = 1;
					} else {
						pageFlag = 0;
					}
					if (dlog.brightOn) {
						borderFlag = 1;
					} else {
						borderFlag = 0;
					}
				}
			});

			dialog.show();
			break;

		case R.id.txtProduct:
			// 인생컷 디자인 선택하는 다이얼로그 띄우기.
			String title = "인생컷 디자인 선택";

			AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
			builder.setTitle(title);
			builder.setItems(productNames, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// which indexes productNames and so books; this moves the gallery but does not
					// set currentPage.
					if (gallery != null) {
						gallery.setSelection(which);
					}
				}
			});

			AlertDialog dlg = builder.create();
			dlg.show();
			break;
		}
	}

	/**
	 * Called on every gallery selection. The #,##0 pattern groups thousands, so 12000 is written
	 * as 12,000 with the 원 suffix, and the selling price is prefixed with an arrow.
	 */
	private void showPrices(int position) {
		BookData bdata = books.get(position);

		// coverType은 기본가, sizeType은 실판매가.
		DecimalFormat formatter = new DecimalFormat("#,##0");

		// These price views are on the activity layout, so they are updated only for the
		// selected gallery position.
		TextView txtOriginal = findViewById(R.id.txtOriginalPrice);
		txtOriginal.setText(TextFormatter.appendFormatted(formatter, bdata.coverKind, new StringBuilder(), "원"));
		// OR-ing keeps the view's other paint flags, and repeating it on each selection has no
		// further effect.
		txtOriginal.setPaintFlags(txtOriginal.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

		TextView txtTag = findViewById(R.id.txtSellingPrice);

		// 가격적용!
		String strFormat = "→";
		txtTag.setText(TextFormatter.appendFormatted(formatter, bdata.sizeType, new StringBuilder(strFormat), "원"));
	}

	/**
	 * The null check allows calls before the gallery is bound; this only moves the gallery and
	 * never changes currentPage.
	 */
	public final void scrollToPage(int page) {
		if (gallery != null) {
			gallery.setSelection(page);
		}
	}
}
