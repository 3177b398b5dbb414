/*
 * Edits a sheet of name stickers: a static design holds a list of sticker pages, and each page's
 * scale is the number of sheet cells it fills. A pager, a horizontal thumbnail list and a scaled
 * preview of the whole sheet are kept in step with that list. Clicks and page changes set
 * pageIndex and then call refreshPage, which updates the arrows, the used-cell count and the
 * new-card button, and calls refreshAll to notify both adapters and rebuild the preview. A count
 * chooser edits one page's scale: updateCountChoices fills it, a pick goes into pageCount, and
 * closing by the mask or by back writes that value into the page. When the UI is hidden, auto-save
 * is on and every cell is used, SaveStickerTask captures the preview frame, writes it as a PNG and
 * stores the design in the cart.
 */
package fenralix.app.vallalix;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.webianks.library.scroll_choice.ScrollChoice;

import app.cart.CartStore;
import app.model.OrderItem;
import fenralix.app.FenralixBaseActivity;
import app.network.MiscUtils;
import app.render.AppUtils;
import app.render.Refreshable;
import app.render.StoragePaths;
import app.upload.ChoiceDialog;
import app.upload.LabeledConfirmDialog;
import app.upload.OkMessageDialog;
import app.upload.WaitingDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import vallalix.VallaLix;
import vallalix.VallaLixConfig;
import vallalix.VallaLixPagerAdapter;
import vallalix.PreviewOnDismissListener;

import fenralix.app.CartActivity;
import fenralix.app.R;
import fenralix.app.utils.HorizontalListView;

public class VallaLixEditActivity extends FenralixBaseActivity
	implements View.OnClickListener, View.OnTouchListener, ViewPager.OnPageChangeListener, Refreshable
{

	/**
	 * Index into template.stickers of the page being edited; the pager, thumbnails, arrows,
	 * chooser and per-page actions all read it.
	 */
	public int pageIndex = 0;
	
	public HorizontalListView bottomList;
	public TextView countText;
	/**
	 * Cells in use across all pages, copied from template.getTotalCount() by setupPager and
	 * refreshPage and compared with the cell capacity before moving on or saving.
	 */
	public int selectedCount = 0;
	public RelativeLayout previewLayout;
	public FrameLayout previewFrame;
	/**
	 * Set by ImageLoadTask when its download ends, and null if the download failed; refresh()
	 * shows it.
	 */
	public Bitmap previewBitmap;
	public ImageView writeButton;
	public ScrollChoice scrollChoice;
	/**
	 * Working value of the count chooser: seeded with the page's scale, replaced on each pick, and
	 * written back only when the chooser is closed by its mask or by back.
	 */
	public int pageCount = 0;
	
	public PageThumbAdapter thumbAdapter;
	public VallaLixPagerAdapter pagerAdapter;
	public ViewPager pager;
	public LinearLayout newCardLayout;
	public WaitingDialog loadingDialog;
	/**
	 * Created in onCreate when none exists and the screen is not opened from the cart, replaced
	 * from the intent when it is, and set to null after a confirmed back.
	 */
	public static VallaLixDesign template;
	/**
	 * Only read here, as the cart item that SaveStickerTask updates when the design came from the
	 * cart.
	 */
	public static OrderItem cartData;
	public static VallaLix baseSticker;
	/**
	 * Cleared in onDestroy only while it still points at this activity, so tearing down an older
	 * instance leaves a newer one in place.
	 */
	public static VallaLixEditActivity instance;
	public boolean fromCart;
	/**
	 * Image views that buildPreview added to previewLayout, kept so the next rebuild removes
	 * exactly these and leaves the layout's own children.
	 */
	private final List<View> stickerViews = new ArrayList<View>();
	
	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_vallalix_edit);
		fromCart = false;
		loadingDialog = new WaitingDialog(VallaLixEditActivity.this);

		baseSticker = (VallaLix)getIntent().getSerializableExtra("vallalix");
		this.pageIndex = getIntent().getIntExtra("curPageIndex", 0);
		getIntent().getStringExtra("call");
		fromCart = getIntent().getBooleanExtra("fromcart", false);
		
		// A design left from an earlier visit is reused as it stands; only when none exists is a
		// one-page design built from the extras, with 980 as the default page count.
		if ((template == null) && !fromCart)
		{
			template = new VallaLixDesign();
			int page = getIntent().getIntExtra("price", 980);
			String size = getIntent().getStringExtra("book_size");
			template.pageCount = page;
			template.setSizeType(size);
			try
			{
				// The first page is a clone of the incoming sticker rather than that object; a
				// failed clone is only logged.
				template.stickers.add(baseSticker.clone());
			}
			catch (CloneNotSupportedException e)
			{
				e.printStackTrace();
			}
		}
		else if (fromCart) 
		{
			template = (VallaLixDesign) getIntent().getSerializableExtra("namestickertemplate");
		}
		
		((TextView) findViewById(R.id.txtMaxCount)).setText(String.valueOf(template.getCellCapacity()));
		countText = findViewById(R.id.txtSelectedNo);
		newCardLayout = findViewById(R.id.layoutNewCard);
		bottomList = findViewById(R.id.listBottom);
		this.pager = findViewById(R.id.viewPager);
		scrollChoice = findViewById(R.id.sc_vallalix_count);
		writeButton = findViewById(R.id.imageWrite);
		
		findViewById(R.id.imagePrev).setOnClickListener(this);
		findViewById(R.id.imageNext).setOnClickListener(this);
		findViewById(R.id.imagePrevPage).setOnClickListener(this);
		findViewById(R.id.imageNextPage).setOnClickListener(this);
		findViewById(R.id.layoutNewCard).setOnClickListener(this);
		findViewById(R.id.imageDesignChange).setOnClickListener(this);
		writeButton.setOnClickListener(this);
		findViewById(R.id.exit_scrollchoice).setOnClickListener(this);
		findViewById(R.id.layout_scrollchoice_mask).setOnClickListener(this);
		
		// White arrow at the first or last page, gray otherwise, the same rule refreshPage applies
		// later.
		if (this.pageIndex == 0)
			((ImageView)findViewById(R.id.imagePrevPage)).setImageResource(R.drawable.icon_prev_page_white);
		else
			((ImageView)findViewById(R.id.imagePrevPage)).setImageResource(R.drawable.icon_prev_page_gray);
		
		if (this.pageIndex < template.stickers.size() - 1)
			((ImageView)findViewById(R.id.imageNextPage)).setImageResource(R.drawable.icon_next_page_gray);
		else
			((ImageView)findViewById(R.id.imageNextPage)).setImageResource(R.drawable.icon_next_page_white);
		
		// From the cart, the pager waits until InitTask has loaded products, categories and
		// backgrounds; otherwise it is built at once, and onResume builds it again on every
		// resume.
		if (fromCart)
		{
			new InitTask().execute();
		}
		else
		{
			setupPager();
		}
		
		// Both preview views must be found before buildPreview, which sizes previewFrame and adds
		// cell views to previewLayout.
		previewLayout = findViewById(R.id.rl_preview);
		previewFrame = findViewById(R.id.fl_preview);
		
		buildPreview();
	}
	
	/**
	 * Builds fresh pager and thumbnail adapters, registers the page and scroll listeners, then
	 * syncs the used-cell count and the new-card button with the design.
	 */
	public final void setupPager()
	{
		this.pagerAdapter = new VallaLixPagerAdapter(getSupportFragmentManager(), this);
		this.pager.setAdapter(this.pagerAdapter);
		this.pager.setOnPageChangeListener(this);
		this.pager.setCurrentItem(this.pageIndex);
		this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
			
			@Override
			public void onPageScrollStateChanged(int state) { }
			
			@Override
			public void onPageSelected(int position)
			{
				pageIndex = position;
				refreshPage(true);
			}
		});
		
		this.thumbAdapter = new PageThumbAdapter(this);
		this.bottomList.setAdapter(thumbAdapter);
		this.bottomList.setOnScrollStateChangedListener(new HorizontalListView.OnScrollStateChangedListener()
		{
			@Override
			public void onScrollStateChanged(HorizontalListView.OnScrollStateChangedListener.ScrollState scrollState)
			{
				// Thumbnails are redrawn once scrolling stops, so the selected marker is current
				// after a fling.
				if (scrollState == HorizontalListView.OnScrollStateChangedListener.ScrollState.SCROLL_STATE_IDLE)
					bottomList.invalidate();
			}
		});
		
		this.selectedCount = template.getTotalCount();
		this.countText.setText(String.valueOf(this.selectedCount));
		
		// The new-card button disappears only when the count exactly equals the capacity.
		if (this.selectedCount == template.getCellCapacity())
		{
			this.newCardLayout.setVisibility(View.GONE);
		}
		else
		{
			this.newCardLayout.setVisibility(View.VISIBLE);
		}
	}
	
	public final void updateCountChoices()
	{
		List<String> counts = new ArrayList<String>();

		// The chooser lets this page grow into every free cell. Example: capacity 10, 7 cells
		// used, this page's scale 2 gives 10 - 7 + 2 = 5 options, labelled 1 to 5 with a suffix,
		// with position 1 preselected.
		int cellCapacity = template.getCellCapacity() - template.getTotalCount() + template.stickers.get(pageIndex).scale;
		for (int i=0; i<cellCapacity; i++)
			counts.add(String.valueOf(i+1) + "개");
		this.pageCount = template.stickers.get(pageIndex).scale;
		// The preselected position is scale - 1, stored in w0 before the list in v0.a is cleared,
		// refilled and selected.
		scrollChoice.w0=  this.pageCount - 1;
		scrollChoice.v0.a.clear();
		scrollChoice.v0.a.addAll(counts);
		scrollChoice.setSelectedItemPosition(scrollChoice.w0);
		scrollChoice.setOnItemSelectedListener(new ScrollChoice.a_2() {
			@Override
			public void onItemSelected(ScrollChoice choice, int position, String name) {
				// the picked count, which closing the chooser by its mask writes back
				pageCount = position + 1;
			}
		});
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
	
	@Override
	public void onPageScrollStateChanged(int state) { }
	
	/**
	 * A swipe has already moved the pager, so refreshPage skips scrolling it again.
	 */
	@Override
	public void onPageSelected(int position)
	{
		this.pageIndex = position;
		refreshPage(true);
	}
	
	/**
	 * updateCountChoices reads template.stickers.get(pageIndex), so the design must hold that page
	 * by the time the screen resumes.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		
		this.updateCountChoices();
		setupPager();
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (instance == this)
			instance = null;
	}
	
	@Override
	public void onClick(View view)
	{
		// Cases that return handle everything themselves; the two that close the chooser break out
		// to the shared refreshPage(true) at the end.
		switch (view.getId()) 
		{
			case R.id.imagePrev:
				onBackPressed();
				return;
			case R.id.imageNext:
			{
				// Stays false on this path and is passed to the preview screen as is.
				Boolean saveFlag = false;
				// Moving on requires every cell of the sheet to be used; a lower count shows a
				// message and stays on this screen.
				if (this.selectedCount < template.getCellCapacity())
				{
					new OkMessageDialog(VallaLixEditActivity.this, 
							"새 디자인을 추가하거나 수량을 조절하여 " + template.getCellCapacity() + "개를 모두 편집해주세요.").show();
					return;
				}
				else
				{
					// A page in layout mode 1 counts as empty only when both texts are empty, and
					// other pages only need the main text; the first empty page ends the scan.
					boolean hasEmptyText = false;
					for (VallaLix sticker : template.stickers) 
					{
						if (sticker.layoutMode == 1)
						{
							if (sticker.text.isEmpty() && sticker.secondaryText.isEmpty())
							{
								hasEmptyText = true;
								break;
							}
						}
						else 
						{
							if (sticker.text.isEmpty()) 
							{
								hasEmptyText = true;
								break;
							}
						}
					}
					if (hasEmptyText)
					{
						LabeledConfirmDialog dlg = new LabeledConfirmDialog(VallaLixEditActivity.this, 
								"글씨가 없는 네임스티커가 있습니다.\n무지 상태로 주문하시겠습니까?", "예", "아니오");
						dlg.show();
						// With an empty page the confirm dialog's dismiss listener takes over, and
						// the preview is not started from here.
						dlg.setOnDismissListener(new PreviewOnDismissListener(this));
						return;
					}
				}
				Intent intent = new Intent(VallaLixEditActivity.this, VallaLixPreviewActivity.class);
				intent.putExtra("namestickertemplate", template);
				intent.putExtra("saveFlag", saveFlag);
				startActivity(intent);
				return;
			}
			case R.id.imageDesignChange:
			{
				ChoiceDialog dialog = new ChoiceDialog(this);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
				{
					@Override
					public void onDismiss(DialogInterface d)
					{
						ChoiceDialog dialog = (ChoiceDialog) d;
						// Only a confirmed pick changes the current page's background; the pager
						// adapter is then rebuilt so the pages are created again with it.
						if (dialog.selected)
						{
							if(pageIndex < template.stickers.size())
							{
								VallaLix sticker = template.stickers.get(pageIndex);
								sticker.backgroundFileName = dialog.selectedType;
							}
							pagerAdapter = new VallaLixPagerAdapter(getSupportFragmentManager(), VallaLixEditActivity.this);
							pager.setAdapter(pagerAdapter);
							refreshAll();
						}
					}
				});
				dialog.show();
				return;
			}
			case R.id.imagePrevPage: 
			{
				// The arrows stop at either end; refreshPage(false) then scrolls both the pager
				// and the thumbnail list to the new page.
				if (pageIndex==0)
					return;
				pageIndex--;

				refreshPage(false);

				return;
			}
			case R.id.imageNextPage: 
			{
				if (pageIndex==template.stickers.size()-1)
					return;
				pageIndex++;

				refreshPage(false);

				return;
			}
			case R.id.layoutNewCard:
				try
				{
					// A new page is a clone of the current page with scale 1, and it is added only
					// while free cells remain; pageIndex is first clamped to the last page and is
					// -1 only for an empty list.
					if (template.getTotalCount() < template.getCellCapacity())
					{
						if (pageIndex >= template.stickers.size()) 
							pageIndex = template.stickers.size()-1;

						if (pageIndex == -1)
							return;
						VallaLix sticker = template.stickers.get(pageIndex).clone();
						sticker.scale = 1;
						template.stickers.add(sticker);
					}
					
					// Even when the sheet is full, the adapters are rebuilt and the view jumps to
					// the last page.
					this.pagerAdapter = new VallaLixPagerAdapter(getSupportFragmentManager(), this);
					this.pager.setAdapter(this.pagerAdapter);
					this.thumbAdapter = new PageThumbAdapter(this);
					this.bottomList.setAdapter(thumbAdapter);
					this.pageIndex = (template.stickers.size() - 1);
					
					refreshPage(false);
				}
				catch (CloneNotSupportedException e)
				{
					e.printStackTrace();
				}
				return;
			case R.id.imageWrite:
			{
				// Opens the write screen for the current page, marked with call value "edit".
				Intent intent = new Intent(VallaLixEditActivity.this, VallaLixWriteActivity.class);
				intent.putExtra("call", "edit");
				intent.putExtra("curPageIndex", this.pageIndex);	
				startActivity(intent);
			}
			return;
			
			// Closing by the exit button drops the picked count, so the page keeps its old scale.
			case R.id.exit_scrollchoice:
			{
				findViewById(R.id.layout_scrollchoice_mask).setVisibility(View.GONE);
				findViewById(R.id.layout_scrollchoice).setVisibility(View.GONE);
			}
			break;
			case R.id.layout_scrollchoice_mask:
			{
				findViewById(R.id.layout_scrollchoice_mask).setVisibility(View.GONE);
				findViewById(R.id.layout_scrollchoice).setVisibility(View.GONE);
				// Closing by the mask keeps the pick: the chosen count becomes this page's scale.
				template.stickers.get(pageIndex).scale = this.pageCount;
			}
			break;
			default:
				return;
		}
		
		refreshPage(true);
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		return false;
	}
	
	/**
	 * skipScroll is true when the pager is already on pageIndex. Otherwise the pager animates
	 * there and the thumbnail list scrolls by pageIndex * 150dp, so page 3 gives an offset of
	 * 450dp in pixels.
	 */
	public void refreshPage(boolean skipScroll)
	{
		if (!skipScroll)
		{
			this.pager.setCurrentItem(this.pageIndex, true);
		}

		if (this.pageIndex == 0)
			((ImageView)findViewById(R.id.imagePrevPage)).setImageResource(R.drawable.icon_prev_page_white);
		else
			((ImageView)findViewById(R.id.imagePrevPage)).setImageResource(R.drawable.icon_prev_page_gray);

		if (this.pageIndex == template.stickers.size() - 1)
			((ImageView)findViewById(R.id.imageNextPage)).setImageResource(R.drawable.icon_next_page_white);
		else
			((ImageView)findViewById(R.id.imageNextPage)).setImageResource(R.drawable.icon_next_page_gray);
		
		this.selectedCount = template.getTotalCount();
		this.countText.setText(String.valueOf(this.selectedCount));

		if (this.selectedCount == template.getCellCapacity())
			this.newCardLayout.setVisibility(View.GONE);
		else
			this.newCardLayout.setVisibility(View.VISIBLE);
		
		// Each refresh also notifies both adapters and rebuilds the whole preview.
		refreshAll();
		
		if (!skipScroll)
		{
			bottomList.scrollTo(pageIndex * AppUtils.dipToPx(this, 150.0f));
		}
	}
		
	/**
	 * Fits the sheet, 396.8504 by 566.92914 units, to 90% of the screen width. Example: a width of
	 * 1080 px gives a scale of about 2.449, a frame of about 972 by 1388 px, a left margin of 61
	 * and a top margin of 48.
	 */
	public final void buildPreview() 
	{
		Display display = getWindowManager().getDefaultDisplay(); 
		@SuppressWarnings("deprecation")
		int width = display.getWidth();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float density = metrics.density;

		float scale = (width / 396.8504f)  * 0.9f;

		android.widget.LinearLayout.LayoutParams vgParams = new android.widget.LinearLayout.LayoutParams(
				(int)(scale * 396.8504f), (int)(scale * 566.92914f));
		
		vgParams.leftMargin = (int)(scale * 25.0f);
		vgParams.topMargin = (int)(scale * 20.0f);
		vgParams.rightMargin = 0;
		previewFrame.setLayoutParams(vgParams);
		
		int contentWidth = (int)(scale * template.getCellWidth());
		int contentHeight = (int)(scale * template.getCellHeight());
		
		// The downloaded image arrives later in previewBitmap and is shown by refresh(); each
		// rebuild starts a new download.
		ImageLoadTask imageLoadTask = new ImageLoadTask(this);
		AppUtils.getServerUrl(this);
		imageLoadTask.execute("https://app100.example/download/vallalix_s2/icon/140x200_sticker_index.png");
		
		// The previous cell views are removed first, so rebuilding does not stack views.
		for (View old : stickerViews)
			this.previewLayout.removeView(old);
		stickerViews.clear();
		int totalIndex = 0;
		// Each page is drawn once per unit of its scale, and totalIndex numbers cells across all
		// pages. Example: scales 2 and 3 put page 0 in cells 0 and 1 and page 1 in cells 2 to 4.
		for (int i=0; i<template.stickers.size();i++)
		{
			VallaLix sticker = template.stickers.get(i);
			
			for (int k=0; k<sticker.scale; k++)
			{
				RelativeLayout.LayoutParams innerParams = 
						new RelativeLayout.LayoutParams(contentWidth, contentHeight);
				
				// Cell positions come in sheet units and are multiplied by the same scale as the
				// frame.
				innerParams.leftMargin = (int)(template.getCellPosition(totalIndex).left * scale);
				innerParams.topMargin = (int)(template.getCellPosition(totalIndex).top * scale);
				
				ImageView imageView = new ImageView(this);
				
				// A page without an image file still takes its cells, as empty views.
				if (sticker.imageFileName != null && !sticker.imageFileName.equals(""))
				{
					Bitmap bitmap = BitmapFactory.decodeFile(StoragePaths.vallaLixPreviewPath + sticker.imageFileName);
					imageView.setImageBitmap(bitmap);
				}
				this.previewLayout.addView(imageView, innerParams);
				stickerViews.add(imageView);
				
				totalIndex++;
			}
		}
	}
	
	/**
	 * Callback used by ImageLoadTask to show the downloaded bitmap in iv_preview.
	 */
	@Override
	public void refresh()
	{
		((ImageView)findViewById(R.id.iv_preview)).setImageBitmap(previewBitmap);
		previewLayout.invalidate();
		previewLayout.requestLayout();
	}
	
	/**
	 * Both adapters must already exist, so this works only after setupPager has run.
	 */
	public void refreshAll()
	{
		this.pagerAdapter.notifyDataSetChanged();
		this.thumbAdapter.notifyDataSetChanged();
		
		buildPreview();
	}
	
	/**
	 * Downloads the first URL on a background thread, logs any failure and returns null;
	 * onPostExecute stores the result and calls the listener on the UI thread.
	 */
	public class ImageLoadTask extends AsyncTask<String, Void, Bitmap>
	{
		public Refreshable listener;
		
		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
		}

		public ImageLoadTask(Refreshable listener) 
		{
			this.listener = listener;
		}

		@Override
		public Bitmap doInBackground(String... urls)
		{
			String urlDisplay = urls[0];
			Bitmap pictureBitmap = null;
			try
			{
				URL url = new URL(urlDisplay);
				pictureBitmap = BitmapFactory.decodeStream(url.openStream());
			} 
			catch (MalformedURLException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
			return pictureBitmap;
		}
		
		@Override
		public void onPostExecute(Bitmap bitmap)
		{
			super.onPostExecute(bitmap);
			
			previewBitmap = bitmap;
			
			this.listener.refresh();
		}
	}
	
	@Override
	@SuppressLint("MissingSuperCall")
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		
	}
		
	/**
	 * TRIM_MEMORY_UI_HIDDEN comes when the screen stops being visible. With the auto-save
	 * preference on (default true), the preview is rebuilt first so the capture shows the current
	 * design; a partial sheet only shows a toast.
	 */
	@Override
	public void onTrimMemory(int level) 
	{
		if (level == TRIM_MEMORY_UI_HIDDEN) 
		{
			SharedPreferences prefs = getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE);
			Boolean photo_auto_save_check = prefs.getBoolean("edit_auto_save_check", true);
			if (photo_auto_save_check) 
			{
				buildPreview();
				if (this.selectedCount < template.getCellCapacity())
				{
					Toast.makeText(this, "새 디자인을 추가하거나 수량을 조절하여 " + template.getCellCapacity() + "개를 모두 편집해주세요.", Toast.LENGTH_SHORT).show();
				}
				else
				{
					new SaveStickerTask().execute();
				}
			}
		}
	}
	
	/**
	 * One row per page; a new row is inflated each time, and the handlers find their page by the
	 * index stored in the tapped view's tag.
	 */
	public class PageThumbAdapter extends BaseAdapter
	{
		public Context context;

		public PageThumbAdapter(Context context)
		{
			this.context = context;
		}

		@Override
		public int getCount()
		{
			return template.stickers != null ? template.stickers.size() : 0;
		}

		@Override
		public Object getItem(int paramInt)
		{
			return null;
		}

		@Override
		public long getItemId(int paramInt)
		{
			return 0;
		}

		@SuppressLint("DefaultLocale") 
		@Override
		public View getView(int index, View view, ViewGroup parent)
		{
			view = LayoutInflater.from(this.context).inflate(R.layout.item_vallalix_data, null);

			// 썸네일 이미지
			if (template.stickers.get(index).imageFileName != null && !template.stickers.get(index).imageFileName.equals(""))
			{
				Bitmap bitmap = BitmapFactory.decodeFile(StoragePaths.vallaLixPreviewPath + template.stickers.get(index).imageFileName);
				((ImageView) view.findViewById(R.id.imageThumbFront)).setImageBitmap(bitmap);
			}

			// 선택 여부
			int visibility = (index == pageIndex ? View.VISIBLE : View.GONE);
			view.findViewById(R.id.imageSelectedFront).setVisibility(visibility);
			
			// 이미지 클릭
			MiscUtils.tagAndFindView(index, view.findViewById(R.id.imageThumbFront), view,
					R.id.imageThumbFront).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Integer value = (Integer)v.getTag();
					// Tapping the page already shown does nothing.
					if (value.intValue() == pageIndex) return;
					pageIndex = value.intValue();
					refreshPage(false);
				}
			});
			
			// 카운트
			((TextView)view.findViewById(R.id.txtCount)).setText(String.valueOf(template.stickers.get(index).scale));

			// 삭제
			MiscUtils.tagAndFindView(index, view.findViewById(R.id.imageRemove), view, 
					R.id.imageRemove).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Integer value = (Integer)v.getTag();
					int selectedPos = value.intValue();
					
					// The only remaining page cannot be removed; the message is shown instead.
					if (selectedPos < 1 && template.stickers.size() == 1)
					{
						Toast.makeText(VallaLixEditActivity.this, "기본 페이지로 삭제하실수 없습니다.", Toast.LENGTH_SHORT).show();
						return;
					}
					
					// A tag past the end of the list, left from an older row, is ignored.
					if (selectedPos > template.stickers.size() - 1) return;

					// Example for the index rule below: with pages 0 to 3 and page 2 shown,
					// removing page 1 moves pageIndex to 1, the same page; removing page 3 while
					// it is shown leaves 3 pages and moves the index to 2.
					template.stickers.remove(selectedPos);
					pagerAdapter = new VallaLixPagerAdapter(getSupportFragmentManager(), VallaLixEditActivity.this);
					pager.setAdapter(pagerAdapter);
					pager.setOnPageChangeListener(VallaLixEditActivity.this);
					// pageIndex is lowered when an earlier page or the last page was removed.
					if (selectedPos < pageIndex || pageIndex >= template.stickers.size())
						pageIndex--;
					pager.setCurrentItem(pageIndex);
					
					refreshPage(true);
				}
			});
			
			// 마이너스
			MiscUtils.tagAndFindView(index, view.findViewById(R.id.imageMinus), view, 
					R.id.imageMinus).setOnClickListener(new View.OnClickListener()
			{
				// Minus and plus behave the same: both select the row's page and open the count
				// chooser, and neither changes the scale directly.
				public void onClick(View v)
				{
					Integer value = (Integer)v.getTag();
					int selectedPos = value.intValue();
					
					pageIndex = selectedPos;
					updateCountChoices();
					findViewById(R.id.layout_scrollchoice).setVisibility(View.VISIBLE);
					findViewById(R.id.layout_scrollchoice_mask).setVisibility(View.VISIBLE);
				}
			});

			// 플러스
			MiscUtils.tagAndFindView(index, view.findViewById(R.id.imagePlus), view, 
					R.id.imagePlus).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Integer value = (Integer)v.getTag();
					int selectedPos = value.intValue();
					
					pageIndex = selectedPos;
					updateCountChoices();
					findViewById(R.id.layout_scrollchoice).setVisibility(View.VISIBLE);
					findViewById(R.id.layout_scrollchoice_mask).setVisibility(View.VISIBLE);
				}
			});
			
			return view;
		}
	}
	
	
	/**
	 * Shows the waiting dialog, loads products, categories and backgrounds off the UI thread, then
	 * builds the pager once they are loaded.
	 */
	public class InitTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		public Void doInBackground(Void... params)
		{
			VallaLixConfig.loadProducts(VallaLixEditActivity.this, true);
			VallaLixConfig.loadCategories(VallaLixEditActivity.this, true);
			VallaLixConfig.downloadBackgrounds();
			return null;
		}
		
		@Override
		public void onPreExecute()
		{
			loadingDialog.show();
		}
		
		@Override
		public void onPostExecute(Void results)
		{
			loadingDialog.dismiss();
			setupPager();
		}
	}
	
	/**
	 * With the count chooser open, back closes it and keeps the pick, as the mask does. Otherwise
	 * a confirm dialog asks first, with a message that differs when the design came from the cart.
	 */
	@Override
	public void onBackPressed() 
	{
		String message = "편집을 취소하고\n사이즈/레이아웃 페이지로 이동하시겠습니까?";

		if (fromCart)
		{
			message = "편집을 취소하고\n장바구니로 이동하시겠습니까?";
		}
		
		if (findViewById(R.id.layout_scrollchoice).getVisibility() == View.VISIBLE)
		{
			findViewById(R.id.layout_scrollchoice_mask).setVisibility(View.GONE);
			findViewById(R.id.layout_scrollchoice).setVisibility(View.GONE);
			template.stickers.get(pageIndex).scale = this.pageCount;
			return;
		}
		
		LabeledConfirmDialog dlg = new LabeledConfirmDialog(VallaLixEditActivity.this, message, "예", "아니오");
		dlg.show();
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() 
		{
			@Override
			public void onDismiss(DialogInterface d) 
			{
				LabeledConfirmDialog dlg = (LabeledConfirmDialog) d;
				if (dlg.confirmed) 
				{
					// A confirmed back clears the pages and the static design, so the next
					// onCreate builds a new one; the cart screen is reopened only for cart edits,
					// and the finish has no animation.
					template.stickers.clear();
					template = null;
					
					if (fromCart)
					{
						Intent intent = new Intent(VallaLixEditActivity.this, CartActivity.class);
						startActivity(intent);
					}

					finish();
					VallaLixEditActivity.this.overridePendingTransition(0, 0);
				}
			}
		});
	}
	
	/**
	 * Splits the save: onPreExecute captures the preview frame on the UI thread, doInBackground
	 * writes the PNG and then the cart. A missing capture ends in the catch, which also skips the
	 * cart.
	 */
	public class SaveStickerTask extends AsyncTask<Void, Void, Void>
	{
		private Bitmap captured;
		@SuppressLint("WrongThread") 
		@Override
		public Void doInBackground(Void... params)
		{
			try {
				// Writes the sheet preview frame captured on the UI thread as a 556x795 PNG.
				Bitmap bitmap = captured;
				Bitmap resized = Bitmap.createScaledBitmap(bitmap, 556, 795,true);
			
				// The file name comes from the design's createdTime, so a createdTime of 12345
				// writes 12345.png under vallaLixPath, and saving the same design again overwrites
				// it.
				template.fileName = String.format("%s%s.png", StoragePaths.vallaLixPath, String.valueOf(template.createdTime));
				template.fileName = template.fileName;
				
				File file = new File(template.fileName);
				FileOutputStream fos = new FileOutputStream(file);
				resized.compress(Bitmap.CompressFormat.PNG, 100, fos);
				// The captured copy and the scaled bitmap are recycled after compressing, and the
				// drawing cache is left untouched.
				bitmap.recycle();
				resized.recycle();
				fos.flush();
				fos.close();
			}
			catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			
			// The cart is written only once the image is saved. A cart edit updates the existing
			// item, anything else adds a new one.
			CartStore cartStore = new CartStore(VallaLixEditActivity.this);
			cartStore.open();
			if (fromCart)
			{
				cartStore.syncVallaLixInCart(VallaLixEditActivity.this, cartData, template);
			}
			else 
			{
				cartStore.addVallaLixToCart(template);
			}
			// The cart database is closed once the add or sync finishes.
			cartStore.db.close();
			
			return null;
		}
		
		@Override
		public void onPreExecute()
		{
			super.onPreExecute();
			
			FenralixBaseActivity baseActivity = VallaLixEditActivity.this;
			// The loader is shown only if not already showing and is dismissed again in
			// onPostExecute.
			if (baseActivity.photoLoader != null && !baseActivity.photoLoader.isShowing()) 
			{
				baseActivity.photoLoader.show();
			}
			// buildPreview has just replaced the sticker views, so they are laid out before the capture.
			previewFrame.measure(View.MeasureSpec.makeMeasureSpec(previewFrame.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(previewFrame.getHeight(), View.MeasureSpec.EXACTLY));
			previewFrame.layout(previewFrame.getLeft(), previewFrame.getTop(), previewFrame.getRight(), previewFrame.getBottom());
			// The cache is copied with createBitmap, so the capture does not depend on the drawing
			// cache.
			previewFrame.setDrawingCacheEnabled(true);
			previewFrame.buildDrawingCache();
			Bitmap cache = previewFrame.getDrawingCache();
			if (cache != null)
				captured = Bitmap.createBitmap(cache);
		}
		
		@Override
		public void onPostExecute(Void results)
		{
			super.onPostExecute(results);
			
			FenralixBaseActivity baseActivity = VallaLixEditActivity.this;
			if (baseActivity.photoLoader != null && baseActivity.photoLoader.isShowing()) 
			{
				baseActivity.photoLoader.dismiss();
			}
			isCancelled();
		}
		
	}
	
}
