/*
 * Lets the user set up an ID-photo print: it downloads the product's template, backgrounds and
 * icons, gathers the chosen photos, renders a preview and saves the result into the cart. onCreate
 * may show a guide dialog first, then runs LoadDataTask. LoadDataTask's onPostExecute fills photos
 * from the cart when an orderId was passed in, or from BookmarkStore selections otherwise, and
 * then starts PreviewTask. The edit, reselect and bookmark screens report back through
 * onActivityResult, which replaces entries of photos and re-renders. SavePhotoTask writes the cart
 * row and a PNG thumbnail, and confirmAndSave only starts it when photos.size() equals imageCount.
 */
package fenralix.app.photoprint.id;

import util.GridLayoutUtils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.print.PhotoInfo;
import app.print.PhotoExpiredListener;
import app.cart.CartStore;
import app.photo.PhotoService;
import app.render.AppUtils;
import app.render.FlipperTouchListener;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.CartSavedDialog;
import app.upload.ChangeImageCountDialog;
import app.upload.IdGuideDialog;
import app.upload.LoadingDialog;
import app.upload.OkMessageDialog;
import app.upload.PhotoPrintOptionDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import app.model.BookMeta;
import app.model.BookParser;
import app.model.BookPrice;
import app.model.BookmarkStore;
import app.model.ContentItem;
import app.model.EntryList;
import app.model.OrderItem;
import app.model.StringPair;

import fenralix.app.CartActivity;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.photoprint.PhotoCache;

/**
 * Handles clicks for the buttons wired in onCreate and receives pager changes through
 * onPageChanged, which restyles guideDialog.
 */
public class PhotoSettingActivity extends FenralixBaseActivity implements View.OnClickListener, FlipperTouchListener.PageChangeListener
{
	public ImageView photoImage;
	public BookParser template;
	public ContentItem productInfo;
	/**
	 * 1 or 0, taken from the intent or from the option dialog's upperPaper flag; updatePrice
	 * builds the first part of the product label from it, and it is stored with the cart item.
	 */
	public int glossy = 1;
	/**
	 * 1 or 0, taken from the intent or from the option dialog's brightOn flag; it picks the second
	 * part of the product label and is stored with the cart item.
	 */
	public int correction = 0;
	public ArrayList<PhotoInfo> photos = new ArrayList<PhotoInfo>();
	/**
	 * Non-zero when an existing cart entry is being edited. It decides whether photos load from
	 * the cart and where back navigation goes, and SavePhotoTask replaces it with the id that
	 * saveCartItem returns.
	 */
	public long orderId = 0L;
	public int productId = 0;
	/**
	 * Set by updatePrice from the chosen price, truncated to an int, and passed to saveCartItem.
	 */
	public int price = 0;
	public static OrderItem activityState;
	public IdGuideDialog guideDialog;
	/**
	 * Index into photos that edit and reselect results overwrite; it is forced to 0 in the
	 * single-image case before those screens are launched.
	 */
	public int selectedIndex = -1;
	public int imageCount = 1;
	/**
	 * Convert template page units to on-screen pixels and are computed by PreviewTask; for
	 * example, a view 540 px wide showing a page 1080 units wide gives scaleX 0.5.
	 */
	public float scaleX = 0.0F;
	public float scaleY = 0.0F;
	/**
	 * Toggle state for the frame overlays: selectedTag is the highlighted frame index, and -1
	 * means none is highlighted.
	 */
	public boolean selected = false;
	public int selectedTag = -1;
	/**
	 * Fetches the template and its assets off the UI thread, then on the UI thread picks the photo
	 * source and starts the preview.
	 */
	public class LoadDataTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		public void onPreExecute() 
		{
			super.onPreExecute();
			if(photoLoader != null) photoLoader.show();
		}

		@Override
		public Void doInBackground(Void... params) 
		{
			try
			{
				// The local path is derived from the XML URL, and the template is parsed from the
				// downloaded copy.
				String filepath = PhotoService.buildIconUrl(productInfo.xmlUrl);
				AppUtils.downloadFile(productInfo.xmlUrl, filepath);
				template = new BookParser(filepath);
				imageCount = 1;
				if(imageCount == 0) imageCount = 1;
				
				 // Each background named by the template is downloaded from the product's
				 // background folder to that entry's resolvePath(0).
				 for(int i = 0; i < template.backgrounds.size(); i ++)
				 {
					 BookParser.BackgroundEntry bg = template.backgrounds.get(i);
					 String path = AppUtils.getServerUrl(PhotoSettingActivity.this) + "/download/idphoto/" + productInfo.contentPath +"/background/" + bg.fileName;
					 AppUtils.downloadFile(path, bg.resolvePath(0));
				 }
				
				//아이콘 정보를 가져온다.
				String iconXml = AppUtils.getServerUrl(PhotoSettingActivity.this) + "/download/idphoto/icon/icon.xml";
				String iconPath = PhotoService.buildIconUrl(iconXml);
				String baseUrl = AppUtils.getServerUrl(PhotoSettingActivity.this);
				String iPath = baseUrl + "/download/idphoto/icon/icon.xml";
				AppUtils.downloadFile(iPath, iconPath);      				
 				ArrayList<StringPair> iconInfo = PhotoService.loadIcons(PhotoSettingActivity.this);
				// Each template icon is matched by file name against the second value of the
				// loaded pairs. A match copies the pair's first value into icon.group when that
				// value is non-null, and a miss clears group to an empty string.
				for(int i = 0 ; i < template.icons.size(); i ++)
				{
					BookParser.IconEntry icon = template.icons.get(i);
					StringPair item = null;
					for(int j = 0; j < iconInfo.size(); j ++)
					{
						if(icon.fileName.equals(iconInfo.get(j).second))
						{
							item = iconInfo.get(j);
							break;
						}
					}
					if(item == null)
					{
						System.out.println("등록되지 않은 아이콘이 있습니다.");
						icon.group = "";
					}
					else
					{
						String group = item.first;
						if(group != null) icon.group = group;
					}
					// Only icons with a non-empty local path are downloaded, and they come from
					// the same background folder as the backgrounds.
					if(!AppUtils.isNullOrEmpty(icon.resolvePath(0)))
					{
						String path = AppUtils.getServerUrl(PhotoSettingActivity.this) + "/download/idphoto/" + productInfo.contentPath +"/background/" + icon.fileName;
						AppUtils.downloadFile(path, icon.resolvePath(0));
					}                                                                                   
				}
				
			}
			catch(Exception e)
			{
				// Failures, including OutOfMemoryError, are only logged here; onPostExecute
				// detects them through a null template or an empty frame list.
				e.printStackTrace();
			}
			catch (OutOfMemoryError e) 
			{
				e.printStackTrace();
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result) 
		{
			super.onPostExecute(result);
			// Stops here because loadPhotos and the crop calls read frames.get(0); it shows an
			// error toast and closes the screen.
			if(template == null || template.frames.isEmpty())
			{
				if(photoLoader != null) photoLoader.dismiss();
				Toast.makeText(PhotoSettingActivity.this, "상품 정보를 불러오지 못했습니다.", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			// Runs before photos are loaded because it needs only productInfo, the options and the
			// views.
			updatePrice(PhotoSettingActivity.this);
			if(orderId > 0L)
			{
				CartStore cart = new CartStore(PhotoSettingActivity.this);
				cart.open();
				photos.clear();
				// Photos are replaced by the stored print files of this cart order, and the
				// bookmarks are cleared.
				photos = cart.loadPrintFiles(orderId);
				cart.db.close();
				BookmarkStore.bookmarks.clear();
				// The loop stops at the first photo whose isTempFile() is false and shows a dialog
				// whose dismissal is handled by PhotoExpiredListener. Photos before that one have
				// already had updateRotationAndSize applied.
				for(PhotoInfo photo : photos)
				{
					if(!photo.isTempFile())
					{
						Dialog idOrginDialog = new OkMessageDialog(PhotoSettingActivity.this, "증명사진인화에 사용할 이미지가 삭제되었거나 이동되어 증명사진을 사용하실수 없습니다.\n장바구니에 있는 증명사진을 삭제하시고 새롭게 편집해 주십시오.");
						PhotoExpiredListener listener = new PhotoExpiredListener(PhotoSettingActivity.this);
						idOrginDialog.setOnDismissListener(listener);
						idOrginDialog.show();
						break;
					}
					photo.updateRotationAndSize();
				}
			}
			else
			{
				loadPhotos();
			}
			// The preview starts in both branches, including after the expired-photo dialog has
			// been shown.
			new PreviewTask().execute();
		}
		
	}
	
	/**
	 * Rebuilds photos from BookmarkStore.bookmarks in order. A bookmark with page 0 is a gallery
	 * item looked up in PhotoCache by bookId. Any other page selects a session in
	 * BookmarkStore.sessions and a path prefix in snsSharePaths, and bookId is used as the entry
	 * index. Each photo is cropped to the first template frame, so template must already be
	 * loaded.
	 */
	public final void loadPhotos()
	{
		photos.clear();
		// findItem needs the album cache, so it is filled here when it is empty.
		if(PhotoCache.items == null || PhotoCache.items.size() < 1)
		{
			PhotoCache.loadAlbums(PhotoSettingActivity.this);
		}
		for(int i = 0; i < BookmarkStore.bookmarks.size(); i ++)
		{
			BookmarkStore.Bookmark bm = BookmarkStore.bookmarks.get(i);
			PhotoInfo photo = new PhotoInfo();
			long timeStamp = 0L;
			String imgPath = null;
			if(bm.page == 0)
			{
				PhotoCache.PhotoItem item = PhotoCache.findItem(bm.bookId);
				
				imgPath = item.path;
				if(imgPath != null)
				{
					photo.path = imgPath;
				}
				timeStamp = item.id;
			}
			else
			{
				EntryList session = BookmarkStore.sessions.elementAt(bm.page);
				EntryList.ListEntry entry = session.entries.elementAt(bm.bookId.intValue());
				imgPath = StoragePaths.snsSharePaths[bm.page] + entry.label;
				if(imgPath != null)
				{
					photo.path = imgPath;
				}
				timeStamp = entry.entryId;
			}
			photo.timestamp = timeStamp;
			photo.updateRotationAndSize();
			photo.computeCropRect(template.frames.get(0).width, template.frames.get(0).height);
			photos.add(photo);
		}
	}
	
	/**
	 * Renders page 0 of the template with the current photos in the background, then sizes
	 * photoImage and imageFrame to the bitmap's aspect ratio.
	 */
	public class PreviewTask extends AsyncTask<Void, Void, Void>
	{
		public Bitmap previewBitmap = null;
		@Override
		public void onPreExecute() 
		{
			super.onPreExecute();

			if(photoLoader != null) photoLoader.show();
		}

		@Override
		public Void doInBackground(Void... params) 
		{
			try
			{
				previewBitmap = PageRenderer.renderStickerPage(0, template, photos);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			catch (OutOfMemoryError e) 
			{
				e.printStackTrace();
				// A toast needs the UI thread
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						Toast.makeText(PhotoSettingActivity.this, "메모리 부족으로 인해 상품을 생성하지 못했습니다.", Toast.LENGTH_SHORT).show();
					}
				});
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) 
		{
			super.onPostExecute(result);

			if(photoLoader != null) photoLoader.dismiss();
			
			photoImage.setImageBitmap(previewBitmap);
			if(previewBitmap != null)
			{

				ViewGroup.LayoutParams imageParams = photoImage.getLayoutParams();
				// Keeps the view's current width and derives the height from the bitmap ratio; for
				// example, a 600x900 bitmap in a 540 px wide view gives ratio 0.667 and a height
				// of 810.
				imageParams.width = photoImage.getWidth();
				float ratio = previewBitmap.getWidth() / (float)previewBitmap.getHeight();
				imageParams.height = (int)(imageParams.width / ratio);
				photoImage.setLayoutParams(imageParams);
				ViewGroup.LayoutParams frameParams = imageFrame.getLayoutParams();
				frameParams.width = imageParams.width;
				frameParams.height = imageParams.height;
				imageFrame.setLayoutParams(frameParams);
				scaleX = (float)imageParams.width / template.pageWidth;
				scaleY = imageParams.height / template.pageHeight;
				
				// A single image needs no frame overlays. Otherwise each frame gets a clickable
				// ImageView, placed at its scaled coordinates and tagged with its index.
				if(imageCount == 1) return;

				for(int i = 0; i < template.frames.size(); i ++)
				{
					BookParser.FrameEntry frame = template.frames.get(i);
					float frameWidth = frame.width * scaleX;
					float frameHeight = frame.height* scaleY;
					float left = frame.x * scaleX;
					float top = frame.y * scaleY;					
					ImageView imageView = new ImageView(PhotoSettingActivity.this);
					// The view is added before its params are read, so getLayoutParams returns the
					// params that imageFrame created for it, which are then cast and edited.
					imageFrame.addView(imageView);
					RelativeLayout.LayoutParams ivp = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
					ivp.width = (int)frameWidth;
					ivp.height = (int)frameHeight;
					ivp.leftMargin = (int)left;
					ivp.topMargin = (int)top;
					// frameClickListener reads the frame index back from this tag.
					GridLayoutUtils.setLayoutAndTag(imageView, ivp, i);
					imageView.setOnClickListener(frameClickListener);
				}				
			}
		}
	}
	
	/**
	 * Saves the cart row first, so orderId already holds the id used in the thumbnail file name,
	 * and then writes the thumbnail.
	 */
	public class SavePhotoTask extends AsyncTask<Void, Void, Void>
	{
		public final PhotoSettingActivity activity = PhotoSettingActivity.this;
		public LoadingDialog progressDialog = null;
		@Override
		public void onPreExecute() 
		{
			super.onPreExecute();
			if(progressDialog != null) progressDialog.dismiss();

			progressDialog = new LoadingDialog(PhotoSettingActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		public Void doInBackground(Void... params)
		{
			CartStore cart = new CartStore(PhotoSettingActivity.this);
			cart.open();
			// The current orderId goes in and the returned id replaces it, which makes a later
			// onBackPressed return to the cart.
			orderId = cart.saveCartItem(PhotoSettingActivity.this, activityState, orderId, 0, productId, glossy, correction, productInfo, new BookMeta(), photos, price);
			cart.db.close();
			
			try
			{
				Bitmap bitmap = PageRenderer.renderStickerPage(0, template, photos);
				
				// A bitmap whose longer side is above 800 px is passed to resizeBitmap with 800 as
				// the limit.
				if(Math.max(bitmap.getWidth(), bitmap.getHeight()) > 800)
				{
					bitmap = AppUtils.resizeBitmap(bitmap, 800);
				}
				
				File cacheFile = new File(PageRenderer.getPrintProductFileName(orderId));
				// Any existing thumbnail for this order is removed before the new one is written.
				if(cacheFile.exists()) cacheFile.delete(); 
				FileOutputStream fos = new FileOutputStream(cacheFile);
				// PNG is lossless, so the quality argument of 100 does not change the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos); 
				fos.flush(); 
				fos.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return null;
		}

		@Override
		public void onPostExecute(Void result)
		{
			super.onPostExecute(result);

			progressDialog.dismiss();
			progressDialog = null;
			// The confirmation dialog only shows for a task that was not cancelled, and dismissing
			// it is handled by PhotoSettingDismissListener.
			if(!isCancelled())
			{
				Dialog confirmDialog = new CartSavedDialog(PhotoSettingActivity.this, "장바구니에 저장이 완료되었습니다");
				confirmDialog.show();
				confirmDialog.setOnDismissListener(new PhotoSettingDismissListener(this));
			}
		}		
	}

	/**
	 * Static and takes the activity so both LoadDataTask and the option dialog's dismiss listener
	 * can call it. It builds the label from glossy and correction, then loads the price table for
	 * productInfo.bookSize. It falls back to id_1 when bookSize is null or when loading throws.
	 */
	public static void updatePrice(PhotoSettingActivity page)
	{
		StringBuilder productName = new StringBuilder();
		productName.append(page.glossy == 1 ? "유광" : "무광");
		productName.append(page.correction == 1 ? " / 보정" : " / 보정안함");
		((TextView) page.findViewById(R.id.tvProductName)).setText(productName.toString());
		DecimalFormat format = new DecimalFormat("#,##0");
		BookPrice priceInfo = null;
		String bookSize = page.productInfo.bookSize;
		if(bookSize == null) bookSize = "id_1";

		try
		{
		    priceInfo = PhotoService.loadPrice(page, bookSize);
		}
		catch(Exception e)
		{
		    priceInfo = PhotoService.loadPrice(page, "id_1");
		}
		final String defaultPath = StoragePaths.tempPath;
	    int idx = PageRenderer.DEFAULT_SIZE;
	    // eventApp becomes true only when getPackageInfo finds the named package; otherwise the
	    // exception is swallowed.
	    boolean eventApp = false;
	    PackageManager pm = page.getPackageManager();
	    try
	    {
	      pm.getPackageInfo("com.abyz.ezphoto", PackageManager.GET_ACTIVITIES);
	      eventApp = true;
	    }
	    catch (PackageManager.NameNotFoundException e) {}
	    // The event price replaces the discount price when that package is present.
	    double selPrice = priceInfo.discountPrice;
	    if(eventApp) selPrice = priceInfo.eventPrice;
		// price keeps only the integer part, while the label formats the double with grouping; for
		// example, 12500.0 displays as 12,500 followed by the currency suffix.
		page.price = (int) selPrice;
		TextView priceTxt = page.findViewById(R.id.tvPrice);
		priceTxt.setText(format.format(selPrice) + "원");
	}

	public RelativeLayout imageFrame;
	/**
	 * Reads the order id, product id, product info and the two print options from the intent, and
	 * finishes at once if there is no product info. When the fenralix_id_guide preference is true
	 * (its default), LoadDataTask starts only after the guide dialog is dismissed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.print_id_photo_settng);
		imageFrame = findViewById(R.id.reImageFrame);
		
		orderId = getIntent().getLongExtra("key_param1", 0L);
		productId = getIntent().getIntExtra("key_param2", 0);
		productInfo = (ContentItem)getIntent().getSerializableExtra("key_param3");
		glossy = getIntent().getIntExtra("key_param4", 1);
		correction = getIntent().getIntExtra("key_param5", 0);
		if(productInfo == null)
		{
			Toast.makeText(this, "잘못된 사진입니다.", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		findViewById(R.id.btnBack).setOnClickListener(this);
		findViewById(R.id.btnNext).setOnClickListener(this);
		photoImage = findViewById(R.id.ivPhoto);

		findViewById(R.id.btnBottomPreview).setOnClickListener(this);
		findViewById(R.id.btnBottomEdit).setOnClickListener(this);
		findViewById(R.id.btnBottomNext).setOnClickListener(this);
		findViewById(R.id.imgChangeSetting).setOnClickListener(this);
		ImageView img = findViewById(R.id.imgChangeSetting);
		img.setVisibility(View.VISIBLE);
		boolean showGuideDialog = getSharedPreferences("fenralix_photo", MODE_PRIVATE).getBoolean("fenralix_id_guide", true);
		
		if(showGuideDialog)
		{
			guideDialog = new IdGuideDialog(this, productInfo.bookSize);
			guideDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					new LoadDataTask().execute();
				}

			});
			guideDialog.show();		
		}
		else
		{
			new LoadDataTask().execute();
		}
	}

	/**
	 * Tapping a different frame highlights it. Tapping the highlighted frame again unhighlights it
	 * and resets selectedTag to -1. Every other child is drawn with the plain border.
	 */
	public View.OnClickListener frameClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The tag is cast to a String before parsing, so a tag of any other type throws here.
			int selectedTag = Integer.parseInt((String)v.getTag());
			if(selectedTag != PhotoSettingActivity.this.selectedTag)
			{
				selected = false;
				PhotoSettingActivity.this.selectedTag  = selectedTag;
				selectedIndex = 1;
			}
			for(int i = 0; i < imageFrame.getChildCount(); i ++)
			{
				if(i == PhotoSettingActivity.this.selectedTag)
				{
					if(!selected)
					{
						imageFrame.getChildAt(i).setBackgroundResource(R.drawable.border_red_select_h);
						selected = true;
					}
					else
					{
						imageFrame.getChildAt(i).setBackgroundResource(R.drawable.border_red_select);
						selected = false;
						PhotoSettingActivity.this.selectedTag  = -1;
					}
					
				}
				else
				{
					imageFrame.getChildAt(i).setBackgroundResource(R.drawable.border_red_select);
				}
				
			}
		}
	};

	/**
	 * Page 0 fills the first dot, hides the close text and sets the ok text to read as next. Any
	 * other page fills the second dot, shows the close text and puts 3 dp margins between the two
	 * texts.
	 */
	@Override
	public void onPageChanged(int position)
	{
		guideDialog.pageIndex = position;
		if(position == 0)
		{
			ImageView img1 = guideDialog.findViewById(R.id.imagePage1);
			img1.setImageResource(R.drawable.icon_purple1_circle);
			ImageView img2 = guideDialog.findViewById(R.id.imagePage2);
			img2.setImageResource(R.drawable.icon_purple1_border_circle);
			TextView btn = guideDialog.findViewById(R.id.txtClose);
			btn.setVisibility(View.GONE);
			TextView btn01 = guideDialog.findViewById(R.id.txtOk);
			btn01.setText("다음");
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)btn01.getLayoutParams();
			param.leftMargin = 0;
			btn01.setLayoutParams(param);
		}
		else
		{
			ImageView img1 = guideDialog.findViewById(R.id.imagePage1);
			img1.setImageResource(R.drawable.icon_purple1_border_circle);
			ImageView img2 = guideDialog.findViewById(R.id.imagePage2);
			img2.setImageResource(R.drawable.icon_purple1_circle);
			TextView btn = guideDialog.findViewById(R.id.txtClose);
			btn.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams)btn.getLayoutParams();
			param.rightMargin = AppUtils.dipToPx(guideDialog.context, 3.0F);
			btn.setLayoutParams(param);
			TextView btn01 = guideDialog.findViewById(R.id.txtOk);
			btn01.setText("닫기");
			param = (LinearLayout.LayoutParams)btn01.getLayoutParams();
			param.leftMargin = AppUtils.dipToPx(guideDialog.context, 3.0F);
			btn01.setLayoutParams(param);
		}
		
	}

	@Override
	public void onClick(View v)
	{
		// The next buttons save, preview launches reselection, edit opens the editor for one
		// photo, and the settings icon opens the print option dialog.
		switch(v.getId())
		{

			case R.id.btnBack:
				onBackPressed();
				return;

			case R.id.btnNext:
			case R.id.btnBottomNext:
				confirmAndSave();
				break;  
				
			case R.id.btnBottomPreview:
				// With more than one image, a frame must be selected first; otherwise slot 0 is
				// used.
				if(imageCount != 1)
				{
					if(selectedIndex < 0 || selectedIndex > imageCount)
					{
						Toast.makeText(this, "사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
						return;
					}
				}
				else
				{
					selectedIndex = 0;
				}
				selectPhotos();
				break;

			case R.id.btnBottomEdit:
				// Editing needs a loaded template and at least one photo.
				if(template == null)
					return;
				
				if(photos == null || photos.size() < 1)
					return;
				
				if(imageCount != 1)
				{
					if(selectedIndex < 0 || selectedIndex > imageCount)
					{
						Toast.makeText(this, "사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
						return;
					}
				}    
				else
				{
					selectedIndex = 0;
				}                 
				// The edited photo comes back in onActivityResult under request code 10.
				Intent intent = new Intent(this, PhotoEditActivity.class);
				intent.putExtra("key_param1", photos.get(selectedIndex));
				startActivityForResult(intent, 10);
				break;
				
			case R.id.imgChangeSetting:
			  // The current options become the dialog's initial switches. On dismiss, the dialog's
			  // flags are written back and the price is recomputed.
			  boolean p1 = correction > 0;
			  boolean p2 = glossy > 0;
				
			  final PhotoPrintOptionDialog optionDialog = new PhotoPrintOptionDialog(this, p1, p2);
			  optionDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			  {
	            @Override
	            public void onDismiss(DialogInterface dialog)
	            {
	              if(optionDialog.upperPaper)
	              {
	                glossy = 1;
	              }
	              else
	              {
	                glossy = 0;
	              }
	              if(optionDialog.brightOn)
	              {
	                correction = 1;
	              }
	              else
	              {
	                correction = 0;
	              }
	              updatePrice(PhotoSettingActivity.this);
	            }
			  });
			  optionDialog.show();
			  break;
			  
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored for every request code.
		if(resultCode != RESULT_OK) return;
		
		if(requestCode == 10)
		{
			// Code 10 carries an edited photo, which replaces the selected slot and triggers a new
			// preview.
			PhotoInfo photo = (PhotoInfo)data.getSerializableExtra("key_param1");
			if(photo != null)
			{
				photos.set(selectedIndex, photo);
				new PreviewTask().execute();
			}
		}
		else if(requestCode == 11)
		{
			try
			{
				// Code 11 carries a newly picked photo, which is recropped against the first frame
				// before it replaces the slot. An IndexOutOfBoundsException from set is only
				// logged.
				PhotoInfo selPhoto = (PhotoInfo)data.getSerializableExtra("SelFile");
				
				if(selPhoto != null)
				{
					selPhoto.updateRotationAndSize();
					selPhoto.computeCropRect(template.frames.get(0).width, template.frames.get(0).height);
					photos.set(selectedIndex, selPhoto);
					new PreviewTask().execute();
				}
			}
			catch (IndexOutOfBoundsException e)
			{
				e.printStackTrace();
			}
		}
		else if(requestCode == 12)
		{
			// Code 12 rebuilds every photo from the bookmarks, but only when at least one bookmark
			// exists.
			if(BookmarkStore.bookmarks == null || BookmarkStore.bookmarks.size() < 1) return;

			loadPhotos();
			new PreviewTask().execute();
		}
	}

	/**
	 * Clears the bookmarks, then asks the picker for imageCount photos of at least 200x300; the
	 * result arrives as request code 11.
	 */
	public final void selectPhotos()
	{
		BookmarkStore.bookmarks.clear();
		Intent intent = new Intent(this, SelectMainActivity.class);
		intent.putExtra("IMG_COUNT", imageCount);
		intent.putExtra("CHANGE_PHOTO", true);
		intent.putExtra("MIN_WIDTH", 200);
		intent.putExtra("MIN_HEIGHT", 300);
		intent.putExtra("TYPE_PRODUCT", 0);
		startActivityForResult(intent, 11);
	}
	/**
	 * Saves only when the number of photos matches imageCount. Otherwise a dialog is shown, and
	 * reselection follows unless the user cancels it.
	 */
	public final void confirmAndSave()
	{
		if(photos.size() == imageCount)
		{
			new SavePhotoTask().execute();
		}
		else
		{
			final Dialog dialog = new ChangeImageCountDialog(PhotoSettingActivity.this);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface currentDialog)
				{
					if(!(((ChangeImageCountDialog)currentDialog).cancelled))
					{
						selectPhotos();
					}
				}
			});
			dialog.show();
		}
	}

	/**
	 * An edited cart entry returns to the cart without a transition animation. A new product
	 * returns to product selection with the product id and info passed back.
	 */
	@Override
	public void onBackPressed()
	{
		if(orderId > 0L)
		{
			startActivity(new Intent(PhotoSettingActivity.this, CartActivity.class));
			finish();
			overridePendingTransition(0, 0);
		}
		else
		{
			Intent intent = new Intent(PhotoSettingActivity.this, ProductIDSelectActivity.class);
			intent.putExtra("key_param1", true);
			intent.putExtra("key_param2", productId);
			intent.putExtra("key_param3", productInfo);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onTrimMemory(int level)
	{
		// When the UI is hidden and edit_auto_save_check is true (its default), the same save path
		// as the next button runs.
		if(level == android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
		{
			SharedPreferences spref = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
			Boolean autoSave = spref.getBoolean("edit_auto_save_check", true);
			
			if(autoSave)
			{
				confirmAndSave();
			}
		}
	}
	
}
