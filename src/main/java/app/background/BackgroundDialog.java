/*
 * Shows a dialog whose grid of background thumbnails is built from themes read by ThemeLoader
 * merged with themes stored in ThemeDbAdapter. onCreate merges the lists and wires the theme
 * picker. It then posts to layoutCheckHandler, which waits for listLayout to be laid out and
 * passes control to gridHandler; gridHandler hides the scroll area, rebuilds the grid through
 * populateLayout and reveals it once progressHandler has counted the last thumbnail. Page type 0
 * renders eleven thumbnails on LoadTask threads; other types render one per theme on the calling
 * thread. Both paths draw with renderThumbnail, which reads the shared selectedItem,
 * currentThemeKey and layoutType fields, and click listeners leave the result in the public
 * selection fields before dismissing.
 */
package app.background;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.model.BookPage;
import app.model.BookSettings;
import app.model.PageLoader;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.cart.ThemeDbAdapter;
import app.catalog3.ThemeLoader;
import app.network.StringUtils;
import app.text.TextFormatter;
import imagetarget.ImageViewTarget;
import imagerequest.ImageRequestManager;

import fenralix.app.R;

public class BackgroundDialog extends Dialog
{
	public Context context;
	/**
	 * Stays -1 if the dialog is dismissed without an accepted tap; the click listeners set it just
	 * before dismiss().
	 */
	public int selectedIndex = -1;
	public String selectedKey = "";
	/**
	 * Set from the tapped item's columns by BackgroundItemClickListener; 1 until then.
	 */
	public int selectedKind = 1;
	/**
	 * Suffix of the active theme, first taken from config.themeName; renderThumbnail passes it to
	 * BookPage, so it decides which theme the thumbnails show.
	 */
	public String currentThemeKey = "";
	public String themeName = "";
	/**
	 * Mirrors the chkApplyAll checkbox after each click; it is written only here.
	 */
	public boolean applyToAll = false;
	/**
	 * Merged theme list built in onCreate, kept index-aligned with themeNames so picker positions
	 * map straight to items.
	 */
	public ArrayList<BookSettings> displayedItems = new ArrayList<>();
	public BookSettings selectedItem;
	public BookPage themeConfig;
	/**
	 * Starts as config.source and is later overwritten with a chosen item's columns;
	 * ThemeItemClickListener refuses taps when it is 2 and the selected theme's offsetY is
	 * nonzero.
	 */
	public int itemState = 1;
	public int layoutType = 1;
	public ArrayList<BookSettings> themeItems = new ArrayList<>();
	public ArrayList<BookSettings> fetchedItems = new ArrayList<>();
	/**
	 * Display names in the same order as displayedItems, shown by the theme picker.
	 */
	public ArrayList<String> themeNames = new ArrayList<>();

	public LinearLayout listLayout;
	/**
	 * Polls every 50 ms until listLayout has a positive width, then starts gridHandler at step 0;
	 * the message contents are ignored.
	 */
	public final Handler layoutCheckHandler = new Handler(new Handler.Callback()
	{
		@Override
		public boolean handleMessage(Message msg)
		{
			if (BackgroundDialog.this.listLayout.getWidth() <= 0)
			{
				BackgroundDialog.this.layoutCheckHandler.sendEmptyMessageDelayed(0, 50L);
			}
			else
			{
				BackgroundDialog.this.gridHandler.sendEmptyMessage(0);
			}
			return true;
		}
	});

	/**
	 * Three-step sequence keyed on msg.what: 0 hides the scroll area and header, 1 rebuilds the
	 * grid, 2 shows them again, hides the loading layout and drops any queued loading-icon
	 * refresh.
	 */
	public final Handler gridHandler = new Handler(new Handler.Callback()
	{
		public boolean handleMessage(Message msg)
		{
			if (msg.what == 0) {
				BackgroundDialog.this.findViewById(R.id.scrollView).setVisibility(View.GONE);
				BackgroundDialog.this.findViewById(R.id.dlg_header).setVisibility(View.GONE);

				// Step 1 is posted as its own message, so the rebuild runs on a later pass of the
				// main looper after the views are hidden.
				BackgroundDialog.this.gridHandler.sendEmptyMessage(1);
			} else if (msg.what == 1) {
				plusfeedLayout(BackgroundDialog.this);
			} else if (msg.what == 2) {
				BackgroundDialog.this.findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
				BackgroundDialog.this.findViewById(R.id.dlg_header).setVisibility(View.VISIBLE);

				BackgroundDialog.this.findViewById(R.id.layoutLoading).setVisibility(View.GONE);
				BackgroundDialog.this.imageLoadHandler.removeMessages(0);
			}

			return true;
		}
	});

	/**
	 * message.what is the number of thumbnails finished so far; the handler rewrites the loading
	 * label with that count and, once the total is reached, posts gridHandler step 2 to reveal the
	 * grid.
	 */
	public final Handler progressHandler = new Handler(new Handler.Callback()
	{
		public boolean handleMessage(Message message)
		{
			int plusCompleteCount = 0;
			TextView textView;

			// Page type 0 has a fixed total of 11, matching the loop in populateLayout; both
			// layoutCode branches write the same label.
			if (BackgroundDialog.this.themeConfig.pageType == 0) {
				plusCompleteCount = 11;
				if (BackgroundDialog.this.themeConfig.layoutCode == 3 || BackgroundDialog.this.themeConfig.layoutCode == 2 || BackgroundDialog.this.themeConfig.layoutCode == 5 || BackgroundDialog.this.themeConfig.layoutCode == 8 || BackgroundDialog.this.themeConfig.layoutCode == 6) {
					textView = BackgroundDialog.this.findViewById(R.id.txtLoading);
					TextFormatter.setText(new StringBuilder().append("포토북 디자인을 불러오는 중입니다 ").append("("), message.what, "/11)", textView);
				} else {
					textView = BackgroundDialog.this.findViewById(R.id.txtLoading);
					TextFormatter.setText(new StringBuilder().append("포토북 디자인을 불러오는 중입니다 ").append("("), message.what, "/11)", textView);
				}
			} else {
				TextView loadingTextView = BackgroundDialog.this.findViewById(R.id.txtLoading);
				StringBuilder progressText = StringUtils.newBuilder("포토북 디자인을 불러오는 중입니다 ", "(");
				progressText.append(message.what).append("/").append(BackgroundDialog.this.themeItems.size()).append(")");
				loadingTextView.setText(progressText.toString());
			}

			// Reveal trigger: type 0 needs exactly 11, other types need themeItems.size(), e.g. a
			// count of 7 with seven themes posts step 2.
			if (message.what == plusCompleteCount && BackgroundDialog.this.themeConfig.pageType == 0) {
				BackgroundDialog.this.gridHandler.sendEmptyMessage(2);
			} else if (message.what == BackgroundDialog.this.themeItems.size() && BackgroundDialog.this.themeConfig.pageType != 0) {
				BackgroundDialog.this.gridHandler.sendEmptyMessage(2);
			}

			// Returning false lets the Handler's own handleMessage run after this callback.
			return false;
		}
	});

	public Bitmap coverShadow;
	public Bitmap pageShadow;

	/**
	 * Loads the loading icon into imgLoading and reposts itself every 100 ms; the loop ends only
	 * when gridHandler step 2 removes pending message 0.
	 */
	public Handler imageLoadHandler = new Handler()
	{
		public void handleMessage(Message msg) {
			try {
				ImageViewTarget imageViewTarget = new ImageViewTarget(BackgroundDialog.this.findViewById(R.id.imgLoading));
				ImageRequestManager.with(BackgroundDialog.this.getContext())
				.load(R.raw.loading_icon)
				.into(imageViewTarget);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.e("LoadingImageHandler", "Cur Image index = " + 0);

			BackgroundDialog.this.imageLoadHandler.sendEmptyMessageDelayed(0, 100L);
		}
	};

	/**
	 * config must be non-null: its theme name, layout code and source seed currentThemeKey,
	 * layoutType and itemState before onCreate runs.
	 */
	public BackgroundDialog(Context context, BookPage config)
	{
		super(context);
		this.context = context;
		this.themeConfig = config;
		this.currentThemeKey = this.themeConfig.themeName;
		this.layoutType = this.themeConfig.layoutCode;
		this.itemState = this.themeConfig.source;
	}

	/**
	 * Builds the window, merges the theme sources, wires the picker and checkbox, then starts the
	 * layout poll that leads to the first grid build.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.dlg_background_design);
		setCanceledOnTouchOutside(true);

		ThemeLoader themeLoader = new ThemeLoader(this.context, PageRenderer.getSizeLabel4(this.layoutType));
		ArrayList<BookSettings> loadedThemes = themeLoader.themes;
		ThemeDbAdapter dbAdapter = new ThemeDbAdapter(this.context);
		// The database is opened only long enough to read the themes for this layoutType and is
		// closed before any UI work.
		dbAdapter.open();
		this.fetchedItems = dbAdapter.getThemes(this.layoutType);
		dbAdapter.dbHelper.close();

		// For each stored theme, the first loaded theme with the same colorIndex replaces it. If
		// the stored lineSpacing is lower (e.g. 3 against 5), the loaded theme gets columns 2 and
		// offsetY 1, so the click listeners ignore it; otherwise it takes the stored columns.
		for (BookSettings dbItem : this.fetchedItems) {
			BookSettings matchedTheme = null;
			for (BookSettings theme : loadedThemes) {
				if (dbItem.colorIndex == theme.colorIndex) {
					if (dbItem.lineSpacing < theme.lineSpacing) {
						theme.offsetY = 1;
						theme.columns = 2;
					} else {
						theme.columns = dbItem.columns;
					}
					matchedTheme = theme;
					break;
				}
			}

			// A stored theme with no loaded counterpart is shown as it came from the database.
			if (matchedTheme == null) {
				matchedTheme = dbItem;
			}

			this.displayedItems.add(matchedTheme);
			this.themeNames.add(matchedTheme.prefix);
			// The item whose suffix equals currentThemeKey becomes the selection; if none matches,
			// selectedItem stays null and themeName stays empty.
			if (matchedTheme.suffix.equals(this.currentThemeKey)) {
				this.themeName = matchedTheme.prefix;
				this.selectedItem = matchedTheme;
			}
		}

		// Loaded themes with no stored entry are appended with columns 2 and offsetY 3, which
		// BackgroundItemClickListener rejects. The inner scan also checks items added in this
		// loop, so a second loaded theme with the same colorIndex is skipped.
		for (BookSettings theme : loadedThemes) {
			boolean alreadyAdded = false;
			for (BookSettings item : this.displayedItems) {
				if (item.colorIndex == theme.colorIndex) {
					alreadyAdded = true;
					break;
				}
			}
			if (!alreadyAdded) {
				theme.columns = 2;
				theme.offsetY = 3;
				this.displayedItems.add(theme);
				this.themeNames.add(theme.prefix);
				if (theme.suffix.equals(this.currentThemeKey)) {
					this.themeName = theme.prefix;
					this.selectedItem = theme;
				}
			}
		}

		// themeItems now refers to the same list object as displayedItems, so picker positions and
		// grid tags index both alike.
		this.themeItems = this.displayedItems;
		((TextView)findViewById(R.id.txtThemeName)).setText(this.themeName);

		// The picker shows a snapshot of the names taken here; later list changes do not reach it.
		final String[] themeNamesArray = new String[this.themeNames.size()];
		this.themeNames.toArray(themeNamesArray);

		findViewById(R.id.txtThemeName).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BackgroundDialog.this.context);
				alertDialogBuilder.setTitle("테마선택");
				alertDialogBuilder.setItems(themeNamesArray, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which) {
						// Choosing the theme already in use does nothing; otherwise the selection
						// fields are updated and the grid is rebuilt directly, without
						// gridHandler's hide step.
						if (!BackgroundDialog.this.currentThemeKey.equals(BackgroundDialog.this.themeItems.get(which).suffix))
						{
							BackgroundDialog.this.selectedItem = BackgroundDialog.this.themeItems.get(which);
							BackgroundDialog.this.currentThemeKey = BackgroundDialog.this.selectedItem.suffix;
							BackgroundDialog.this.themeName = BackgroundDialog.this.selectedItem.prefix;
							BackgroundDialog.this.itemState = BackgroundDialog.this.selectedItem.columns;
							((TextView)BackgroundDialog.this.findViewById(R.id.txtThemeName)).setText(BackgroundDialog.this.themeName);
							BackgroundDialog.plusfeedLayout(BackgroundDialog.this);
						}
					}
				});
				alertDialogBuilder.create().show();
			}
		});
		findViewById(R.id.chkApplyAll).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view) {
				BackgroundDialog.this.applyToAll = ((CheckBox)BackgroundDialog.this.findViewById(R.id.chkApplyAll)).isChecked();
			}
		});
		this.listLayout = ((LinearLayout)findViewById(R.id.layoutList));
		// Begins the chain: layoutCheckHandler, then gridHandler steps 0, 1 and 2.
		this.layoutCheckHandler.sendEmptyMessage(0);
	}

	private void populateLayout() {
		// Resets the progress label to 0 before the rebuild starts.
		this.progressHandler.sendEmptyMessage(0);
		this.listLayout.removeAllViews();

		// Shadows are decoded before any thumbnail is rendered because renderThumbnail draws them;
		// they are decoded again on every rebuild.
		this.coverShadow = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.thema_cover_shadow);
		this.pageShadow = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.thema_page_shadow);
		AssetManager assetManager = this.context.getAssets();
		if (this.themeConfig.pageType == 0)
		{
			findViewById(R.id.chkApplyAll).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.txtThemeName)).setVisibility(View.VISIBLE);
			int layoutType = this.themeConfig.layoutCode;
			LinearLayout linearLayout = null;
			// Eleven cells in rows of three: indices 0, 3, 6 and 9 start new rows, giving rows of
			// 3, 3, 3 and 2. Each cell is rendered by a LoadTask for page index index+1, the same
			// 1-based value stored as its tag.
			for (int index = 0; index < 11; ++index)
			{
				if (index % 3 == 0)
				{
					linearLayout = new LinearLayout(this.context);
					linearLayout.setOrientation(LinearLayout.HORIZONTAL);

					this.listLayout.addView(linearLayout);
				}
				ImageView imageView = new ImageView(this.context);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				new LoadTask(imageView, index + 1).execute(new Void[0]);
				imageView.setTag(index + 1);
				imageView.setOnClickListener(new ThemeItemClickListener(this));
				LinearLayout.LayoutParams params;
				// These layout codes get 142 dp wide cells and all others 111 dp; height is 71 dp
				// with 1 dp right and bottom gaps.
				if (this.themeConfig.layoutCode == 3
				|| this.themeConfig.layoutCode == 9
				|| this.themeConfig.layoutCode == 5
				|| this.themeConfig.layoutCode == 8
				|| this.themeConfig.layoutCode == 4
				|| this.themeConfig.layoutCode == 6)
				{
					params = new TableRow.LayoutParams(PageRenderer.dpToPx(this.context, 142.0f), PageRenderer.dpToPx(this.context, 71.0f));
				}
				else
				{
					params = new TableRow.LayoutParams(PageRenderer.dpToPx(this.context, 111.0f), PageRenderer.dpToPx(this.context, 71.0f));
				}
				params.bottomMargin = PageRenderer.dpToPx(this.context, 1.0f);
				params.rightMargin = PageRenderer.dpToPx(this.context, 1.0f);
				linearLayout.addView(imageView, params);
			}
		}
		else
		{
			findViewById(R.id.chkApplyAll).setVisibility(View.GONE);
			((TextView)findViewById(R.id.txtThemeName)).setVisibility(View.GONE);

			// Page types 1, 2 and 3 get their own title; any other value keeps the title from the
			// layout.
			if (this.themeConfig.pageType == 1)
			{
				((TextView)findViewById(R.id.tvDlgTitle)).setText("커버배경선택");
			} else if (this.themeConfig.pageType == 2) {
				((TextView)findViewById(R.id.tvDlgTitle)).setText("프롤로그배경선택");
			} else if (this.themeConfig.pageType == 3) {
				((TextView)findViewById(R.id.tvDlgTitle)).setText("에필로그배경선택");
			}
			LinearLayout linearLayout = null;
			// One thumbnail per theme, rendered synchronously. The selection fields are set to
			// each item in turn because renderThumbnail reads them, so after the loop they hold
			// the last item.
			for (int index = 0; index < this.themeItems.size(); ++index)
			{
				this.selectedItem = this.themeItems.get(index);
				this.currentThemeKey = this.selectedItem.suffix;
				this.themeName = this.selectedItem.prefix;
				this.itemState = this.selectedItem.columns;
				if (index % 3 == 0)
				{
					linearLayout = new LinearLayout(this.context);
					linearLayout.setOrientation(LinearLayout.HORIZONTAL);
					this.listLayout.addView(linearLayout);
				}
				ImageView imageView = new ImageView(this.context);
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				Bitmap thumbnail = renderThumbnail(index);
				// A failed render skips the cell but still advances progress, so the count reaches
				// themeItems.size() and the grid is still revealed.
				if (thumbnail == null)
				{
					this.progressHandler.sendEmptyMessage(index + 1);
					continue;
				}
				imageView.setImageBitmap(thumbnail);
				// 0-based index into themeItems, read back by BackgroundItemClickListener.
				imageView.setTag(index);
				imageView.setOnClickListener(new BackgroundItemClickListener(this));
				LinearLayout.LayoutParams params;
				if (this.themeConfig.layoutCode == 3
				|| this.themeConfig.layoutCode == 9
				|| this.themeConfig.layoutCode == 5
				|| this.themeConfig.layoutCode == 8
				|| this.themeConfig.layoutCode == 6
				|| this.themeConfig.layoutCode == 4)
				{
					params = new TableRow.LayoutParams(PageRenderer.dpToPx(this.context, 142.0f), PageRenderer.dpToPx(this.context, 71.0f));
				}
				else
				{
					params = new TableRow.LayoutParams(PageRenderer.dpToPx(this.context, 111.0f), PageRenderer.dpToPx(this.context, 71.0f));
				}
				params.bottomMargin = PageRenderer.dpToPx(this.context, 1.0f);
				params.rightMargin = PageRenderer.dpToPx(this.context, 1.0f);
				linearLayout.addView(imageView, params);
				this.progressHandler.sendEmptyMessage(index + 1);
			}
		}
	}
	/**
	 * Renders a reduced page: background, then each image element, then a shadow. Sizes are
	 * divided by 8 for covers and 10 otherwise, e.g. a 2400×1200 cover gives 300×150. Returns null
	 * if anything outside the per-element loop throws.
	 */
	public Bitmap renderThumbnail(int index) {
		try {
			BookPage pageConfig = new BookPage(this.context, this.themeConfig.pageType, index, true, this.currentThemeKey, this.selectedItem.columns, this.layoutType);
			int divisor;
			if (pageConfig.pageType == 1) {
				divisor = 8;
			} else {
				divisor = 10;
			}
			int thumbnailWidth = (int)pageConfig.getWidth() / divisor;
			int thumbnailHeight = (int)pageConfig.getHeight() / divisor;
			Bitmap thumbnailBitmap = Bitmap.createBitmap(thumbnailWidth, thumbnailHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(thumbnailBitmap);
			String backgroundPath = String.format("background/%s", new Object[] { pageConfig.getBackgroundFileName() });

			// The page background comes either from the app assets or from the theme storage folder
			BitmapDrawable backgroundDrawable;
			// The background comes from assets when source is 1, or when the page is not selected
			// and is type 0 or 2; otherwise it comes from the theme storage folder.
			if ((pageConfig.source == 1) || ((!pageConfig.selected) && (pageConfig.pageType == 0 || pageConfig.pageType == 2))) {
				AssetManager assetManager = this.context.getAssets();
				Log.e("load page background", backgroundPath);
				InputStream inputStream = assetManager.open(backgroundPath);
				backgroundDrawable = new BitmapDrawable(inputStream);
			}

			else {
				FileInputStream fileInputStream = new FileInputStream(StoragePaths.themePath+backgroundPath);
				backgroundDrawable = new BitmapDrawable(fileInputStream);
			}

			backgroundDrawable.setBounds(0, 0, thumbnailWidth, thumbnailHeight);
			backgroundDrawable.draw(canvas);

			for (BookPage.ImageElement imageElement : pageConfig.images2) {
				try {
					// Element bounds are divided like the page, e.g. left 400 and width 800 with
					// divisor 10 give 40 to 120. The bitmap is first scaled to the element's full
					// size, then drawn into these reduced bounds.
					int elementLeft = (int)imageElement.left / divisor;
					int elementTop = (int)imageElement.top / divisor;
					int elementRight = (int)(imageElement.left + imageElement.width) / divisor;
					int elementBottom = (int)(imageElement.top + imageElement.height) / divisor;
					// This one file name is always read from assets, whatever the page source.
					boolean equals = imageElement.filename.equals("ico_01_107.png");

					BitmapDrawable imageDrawable;
					if (equals || pageConfig.source == 1) {
						AssetManager assetManager = this.context.getAssets();
						BufferedInputStream bufferedInputStream = new BufferedInputStream(assetManager.open("background/" + imageElement.filename));
						imageDrawable = new BitmapDrawable(bufferedInputStream);
					} else {
						try {
							FileInputStream fileInputStream = new FileInputStream(StoragePaths.themePath+"background/" + imageElement.filename);
							imageDrawable = new BitmapDrawable(fileInputStream);
						}
						catch (FileNotFoundException e) {
							new PageLoader(this.context, pageConfig.themeName, pageConfig.xmlPath).downloadBackground();
							FileInputStream fileInputStream = new FileInputStream(StoragePaths.themePath+"background/" + imageElement.filename);
							imageDrawable = new BitmapDrawable(fileInputStream);
						}
						catch (OutOfMemoryError e) {
							e.printStackTrace();
							imageDrawable = null;
						}
					}

					Bitmap bitmapFromDrawable = Bitmap.createBitmap(imageDrawable.getBitmap());
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmapFromDrawable, (int)imageElement.width, (int)imageElement.height, true);
					BitmapDrawable scaledDrawable = new BitmapDrawable(scaledBitmap);

					scaledDrawable.setBounds(elementLeft, elementTop, elementRight, elementBottom);

					scaledDrawable.draw(canvas);
				} catch (Exception e) {
					Log.e("Load icon error", "s_" + imageElement.filename);
					e.printStackTrace();
				}
			}

			Bitmap shadowBitmap = null;
			int left = 0;
			int right = 0;

			// The cover shadow spans from mid − w/k to mid + 3w/k, with k = 5 for layout 1, 7 for
			// 2, 4, 6 and 7, and 4 for 3, 5, 8 and 9. Example: width 300, shadow 40, layout 1
			// gives 142 to 174. Other layout types leave both at 0, so the shadow has zero width.
			if (pageConfig.pageType == 1) {
				shadowBitmap = this.coverShadow;
				Log.d("TEST", "TYPE=" + this.layoutType);
				if (this.layoutType == 1) {
					int height = shadowBitmap.getWidth();
					left = (int)((thumbnailBitmap.getWidth() / 2.0F) - (height / 5.0F));

					int leftWithOffset = shadowBitmap.getWidth();
					right = (int)(thumbnailBitmap.getWidth() / 2.0F + leftWithOffset / 5.0F * 3.0F);
				} else if (this.layoutType == 2) {
					int width = shadowBitmap.getWidth();
					left = (int)((thumbnailBitmap.getWidth() / 2.0F) - (width / 7.0F));

					int adjustedWidth = shadowBitmap.getWidth();
					right = (int)(thumbnailBitmap.getWidth() / 2.0F + adjustedWidth / 7.0F * 3.0F);
				} else if (this.layoutType != 3 && this.layoutType != 8 && this.layoutType != 5) {
					if (this.layoutType != 7 && this.layoutType != 4 && this.layoutType != 6) {
						if (this.layoutType == 9) {
							int height = shadowBitmap.getWidth();
							left = (int)((thumbnailBitmap.getWidth() / 2.0F) - (height / 4.0F));

							right = (int)(thumbnailBitmap.getWidth() / 2.0F + shadowBitmap.getWidth() / 4.0F * 3.0F);
						}

					} else {
						right = shadowBitmap.getWidth();
						left = (int)((thumbnailBitmap.getWidth() / 2.0F) - (right / 7.0F));

						right = (int)(thumbnailBitmap.getWidth() / 2.0F + shadowBitmap.getWidth() / 7.0F * 3.0F);
					}
				} else {
					int height = shadowBitmap.getWidth();
					left = (int)((thumbnailBitmap.getWidth() / 2.0F) - (height / 4.0F));

					shadowBitmap.getWidth();
					right = (int)(thumbnailBitmap.getWidth() / 2.0F + shadowBitmap.getWidth() / 4.0F * 3.0F);
				}

			} else {
				shadowBitmap = this.pageShadow;
				// The page shadow is centered on the middle, e.g. width 300 and shadow 20 give 140
				// to 160, and is stretched to the full thumbnail height.
				int shadowLeft = thumbnailBitmap.getWidth() / 2 - shadowBitmap.getWidth() / 2;
				right = thumbnailBitmap.getWidth() / 2 + shadowBitmap.getWidth() / 2;
				left = shadowLeft;
			}

			BitmapDrawable drawable = new BitmapDrawable(shadowBitmap);
			drawable.setBounds(left, 0, right, thumbnailBitmap.getHeight());
			drawable.draw(canvas);

			return thumbnailBitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Static entry point for a grid rebuild, used by gridHandler step 1 and by the theme picker.
	 */
	public static void plusfeedLayout(BackgroundDialog dialog) {
		dialog.populateLayout();
	}

	/**
	 * Renders one type-0 thumbnail off the main thread. The ImageView is held weakly, so the task
	 * does not keep it alive, and every completion reports progress.
	 */
	public class LoadTask extends AsyncTask<Void, Void, Bitmap> {
		public final WeakReference<ImageView> imageRef;
		public int position;

		public LoadTask(ImageView imageView, int position) {
			this.imageRef = new WeakReference<>(imageView);

			this.position = position;
		}

		@Override
		public Bitmap doInBackground(Void... params) {
			return BackgroundDialog.this.renderThumbnail(this.position);
		}

		@Override
		public void onPostExecute(Bitmap bitmap) {
			// A cancelled task shows the placeholder image instead of its result.
			if (isCancelled()) {
				bitmap = null;
			}
			if (this.imageRef != null) {
				ImageView imageView = this.imageRef.get();
				if (imageView != null) {
					if (bitmap != null) {
						imageView.setImageBitmap(bitmap);
					} else {
						Drawable drawable = imageView.getContext().getResources().getDrawable(R.drawable.no_image_camera);
						imageView.setImageDrawable(drawable);
					}
				}
			}
			// Progress is reported whether or not the view still exists or rendering succeeded.
			BackgroundDialog.this.progressHandler.sendEmptyMessage(this.position + 1);
		}
	}
}
