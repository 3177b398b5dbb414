/*
 * Runs the editor for a photocard made of pages kept in the static list photoCards, where even
 * indexes are fronts and the following odd indexes are their backs. onCreate reads the card and
 * design from the intent, sets the required page total, and starts a handler that waits for layout
 * before it builds the pager and the thumbnail strip. Navigation, thumbnail taps and pager swipes
 * all set currentPage and then call refreshPage to update icons, counters and the strip.
 * Background tasks render page previews to PNG files. SaveTask checks that every frame holds an
 * image, then writes the card and its cart rows.
 */
package fenralix.app.photocard;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import broadcast.LocalBroadcastHelper;

import cards.BaseCard;
import cards.CardInfo;
import cards.ListScrollListener;
import cards.PhotoCardPagerAdapter;

import app.cart.CartStore;

import app.print.PhotoInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import app.model.BookmarkStore;
import app.model.OrderItem;

import fenralix.app.FenralixBaseActivity;
import app.network.MiscUtils;

import fenralix.app.CartActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.general.PortOnePhotoSelectActivity;
import fenralix.app.utils.HorizontalListView;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.galrilio.ui.PageImage;

import app.upload.LabeledConfirmDialog;
import app.upload.ConfirmTwoLabelDialog;
import app.upload.OkMessageDialog;
import app.upload.PhotoCardDialog;
import app.upload.PhotoEditGuideDialog;
import app.upload.PhotocardPaperDialog;

public class PhotoCardEditActivity extends FenralixBaseActivity implements OnClickListener, OnTouchListener, ViewPager.OnPageChangeListener {
	/**
	 * Card being edited, read from the "card" extra. The paper dialog changes its paperType, and
	 * SaveTask sets its pageCount and uses its idx for the cover file name and the database rows.
	 */
	public CardInfo card;
	/**
	 * True when the editor was opened from the cart. Existing pages then start as saved, Back
	 * returns to the cart, and SaveTask also updates the cart tables.
	 */
	public boolean fromCart;
	/**
	 * Design whose defaultWidth, doubled, gives totalCount. onCreate reads it without a null check
	 * whenever fromCart is false.
	 */
	public BookData designInfo;
	/**
	 * Frame index on the current page that selectPhoto set, read back when the picker returns a
	 * result.
	 */
	public int selectedSlot;
	/**
	 * Index into photoCards of the page shown in the pager; currentPage / 2 is its thumbnail row.
	 */
	public int currentPage = 0;
	public ViewPager pager;
	public PhotoCardPagerAdapter pagerAdapter;
	public ThumbnailAdapter thumbnailAdapter;
	/**
	 * Static, so the pages outlive this activity instance. onCreate creates the list only when it
	 * is null, which lets a reopened editor continue with the same pages.
	 */
	public static Vector<PhotoCardPage> photoCards;
	public TextView selectedCountText;
	/**
	 * Sum of count over every page, recomputed by the handler and by refreshPage. Plus and minus
	 * change it in steps of two because both pages of a pair change together.
	 */
	public int selectedCount = 0;
	/**
	 * Number of pages that must be filled before saving. onCreate always replaces the initial
	 * value.
	 */
	public int totalCount = 34;
	public LinearLayout newCardLayout;
	public HorizontalListView bottomList;
	
	/**
	 * Sets up the screen in a fixed order: intent extras, page total, view references, click
	 * listeners, the delayed pager setup, and finally the one-time guide dialog.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_card_edit);
		
		if (photoCards == null) photoCards = new Vector<PhotoCardPage>();
		
		card = (CardInfo) getIntent().getSerializableExtra("card");
		fromCart = getIntent().getBooleanExtra("fromcart", false);
		// The typed getSerializableExtra overload exists only from API 33 (TIRAMISU); older
		// versions use the cast form below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			designInfo = getIntent().getSerializableExtra("designInfo", BookData.class);
		} else {
			designInfo = (BookData) getIntent().getSerializableExtra("designInfo");
		}
		
		// Pages reopened from the cart are marked saved, so the first re-render of each one calls
		// markModified and clears the flag.
		if (fromCart) {
			for (int i=0; i<photoCards.size(); i++) {
				photoCards.get(i).saved = true;
			}
			
			// Without a design, a cart card falls back to its stored pageCount. Otherwise a
			// defaultWidth of 17 gives 34 pages.
			if (designInfo == null) {
				totalCount = card.pageCount;
			} else {
				totalCount = designInfo.defaultWidth * 2;
			}
		} else {
			totalCount = designInfo.defaultWidth * 2;
		}
		
		selectedCountText = findViewById(R.id.txtSelectedNo);
		TextView totalText = findViewById(R.id.txtTotalNo);
		totalText.setText("/" + totalCount + ")");
		
		newCardLayout = findViewById(R.id.layoutNewCard);
		bottomList = findViewById(R.id.listBottom);
		pager = findViewById(R.id.viewPager);
		
		findViewById(R.id.imagePrev).setOnClickListener(this);
		findViewById(R.id.imageNext).setOnClickListener(this);
		findViewById(R.id.imagePrevPage).setOnClickListener(this);
		findViewById(R.id.imageNextPage).setOnClickListener(this);
		findViewById(R.id.layoutNewCard).setOnClickListener(this);
		findViewById(R.id.imageDesignChange).setOnClickListener(this);
		findViewById(R.id.imagePaperChange).setOnClickListener(this);
		
		// A white arrow marks that the first or last page has been reached; gray means more pages
		// lie in that direction. refreshPage repeats this check after every move.
		if (currentPage == 0) {
			((ImageView) findViewById(R.id.imagePrevPage)).setImageResource(R.drawable.icon_prev_page_white);
		} else {
			((ImageView) findViewById(R.id.imagePrevPage)).setImageResource(R.drawable.icon_prev_page_gray);
		}
		if (currentPage == (photoCards.size() - 1)) {
			((ImageView) findViewById(R.id.imageNextPage)).setImageResource(R.drawable.icon_next_page_white);
		} else {
			((ImageView) findViewById(R.id.imageNextPage)).setImageResource(R.drawable.icon_next_page_gray);
		}
		
		// The pager still has zero size at this point, so its setup is handed to the handler,
		// which retries every 100 ms until layout has run.
		handler.sendEmptyMessageDelayed(0, 100);
		
		SharedPreferences prefs = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
        boolean showGuide = prefs.getBoolean("PHOTOCARD_GUIDE", true);
        // The guide keeps appearing until the user confirms it. commit writes the flag
        // synchronously, so it is stored before the dialog finishes.
        if (showGuide) {
            PhotoEditGuideDialog guideDlg = new PhotoEditGuideDialog(PhotoCardEditActivity.this, 26);
            guideDlg.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (((PhotoEditGuideDialog)dialog).confirmed) {
                        SharedPreferences.Editor editor = getSharedPreferences("fenralix_photo", MODE_PRIVATE).edit();
                        editor.putBoolean("PHOTOCARD_GUIDE", false);
                        editor.commit();
                    }
                }
            });
            guideDlg.show();
        }
	}
	
	// Waits until the pager has been laid out, then sizes it to the card aspect ratio and sets up the adapters.
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Both pager dimensions must be positive; otherwise the check is posted again 100 ms
			// later.
			if (pager.getWidth() > 0 && pager.getHeight() > 0) {
				View containerView = findViewById(R.id.layoutContainer);
				// The available height is the container's height minus 90 dp, converted to pixels.
				int height = containerView.getHeight() - AppUtils.dipToPx(PhotoCardEditActivity.this, 90);
				int width;
				float w = (float) pager.getWidth();
				float h = (float) height;
				float ratio = w / h;
				// The constant equals 167/252, the card's width-to-height ratio. For a 600x800
				// area the ratio is 0.75, so the height is kept and the width becomes 800*167/252
				// = 530. For a 500x900 area the width is kept and the height becomes 500*252/167 =
				// 754. Integer division truncates both results.
				if (ratio > 0.6626984F) {
					height = (int) h;
					width = height * 167 / 252;
				} else {
					width = pager.getWidth();
					height = width * 252 / 167;
				}
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) pager.getLayoutParams();
				params.width = width;
				params.height = height;
				pager.setLayoutParams(params);
				
				// The adapter receives the page count once. Removing or adding a pair therefore
				// builds a new adapter rather than updating this one.
				pagerAdapter = new PhotoCardPagerAdapter(getSupportFragmentManager(), photoCards.size(), PhotoCardEditActivity.this, pager);
				pager.setAdapter(pagerAdapter);
		        // Registering the activity routes swipes to onPageSelected, which keeps
		        // currentPage in step with the pager.
		        pager.setOnPageChangeListener(PhotoCardEditActivity.this);
		        pager.setCurrentItem(currentPage);
		        
		        thumbnailAdapter = new ThumbnailAdapter(PhotoCardEditActivity.this);
				bottomList.setAdapter(thumbnailAdapter);
				bottomList.setOnScrollStateChangedListener(new ListScrollListener(PhotoCardEditActivity.this));
				
				selectedCount = 0;
				// The same count as refreshPage, done here because thumbnailAdapter did not exist
				// yet and refreshPage would call it.
				for (int i=0; i<photoCards.size(); i++) selectedCount += photoCards.get(i).count;
				selectedCountText.setText(String.valueOf(selectedCount));
				if (selectedCount == totalCount) {
					newCardLayout.setVisibility(View.GONE);
				} else {
					newCardLayout.setVisibility(View.VISIBLE);
				}
			} else {
				handler.sendEmptyMessageDelayed(0, 100);
			}
		}
	};
	
	// Each row shows a front/back pair of pages.
	public class ThumbnailAdapter extends BaseAdapter {
		public Context context;
		
		public ThumbnailAdapter(Context context) {
			this.context = context;
		}
		
		/**
		 * One row per front/back pair, so 6 pages give 3 rows.
		 */
		@Override
		public int getCount() {
			return photoCards.size() / 2;
		}
		
		@Override
		public Object getItem(int pos) {
			return null;
		}
		
		@Override
		public long getItemId(int pos) {
			return 0;
		}
		
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
			// convertView is ignored and a new row is inflated on every call, so both preview PNGs
			// are reloaded from disk each time the list redraws.
			convertView = inflater.inflate(R.layout.item_photocard_data, null);
			
			// Row pos holds the front at pos*2 and the back at pos*2+1; row 2 shows pages 4 and 5.
			int leftIndex = pos * 2;
			BaseCard card = photoCards.get(leftIndex);
			
			ImageView imageItemLeft = convertView.findViewById(R.id.imageThumbFront);
			Bitmap thumbnail = AppUtils.loadBitmap(StoragePaths.photocardPreviewPath + card.previewFile, 256);
	        imageItemLeft.setImageBitmap(thumbnail);
	        // The selection marker appears only on the thumbnail of the page now in the pager.
	        if (leftIndex == currentPage) {
	        	convertView.findViewById(R.id.imageSelectedFront).setVisibility(View.VISIBLE);
	        } else {
	        	convertView.findViewById(R.id.imageSelectedFront).setVisibility(View.GONE);
	        }
	        // The click handler reads the page index back with getTag(), so the view that
	        // tagAndFindView returns must carry leftIndex as an Integer tag.
	        MiscUtils.tagAndFindView(leftIndex, imageItemLeft, convertView, R.id.imageThumbFront).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					int page = (Integer) view.getTag();
					// Tapping the page already shown does nothing. Any other page is chosen
					// through refreshPage(false), which also moves the pager and scrolls the
					// strip.
					if (page == currentPage) return;
					currentPage = page;
					refreshPage(false);
				}
			});
			
			int rightIndex = pos * 2 + 1;
			BaseCard backCard = photoCards.get(rightIndex);
			
			imageItemLeft = convertView.findViewById(R.id.imageThumbBack);
			thumbnail = AppUtils.loadBitmap(StoragePaths.photocardPreviewPath + backCard.previewFile, 256);
	        imageItemLeft.setImageBitmap(thumbnail);
	        if (rightIndex == currentPage) {
	        	convertView.findViewById(R.id.imageSelectedBack).setVisibility(View.VISIBLE);
	        } else {
	        	convertView.findViewById(R.id.imageSelectedBack).setVisibility(View.GONE);
	        }
	        MiscUtils.tagAndFindView(rightIndex, imageItemLeft, convertView, R.id.imageThumbBack).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					int page = (Integer) view.getTag();
					if (page == currentPage) return;
					currentPage = page;
					refreshPage(false);
				}
			});
	        
	        TextView txtCount = convertView.findViewById(R.id.txtCount);
	        // Only the front page's count is shown. Plus and minus change front and back together,
	        // so both counts stay equal.
	        txtCount.setText(String.valueOf(card.count));
	        
	        View button = convertView.findViewById(R.id.imageRemove);
	        MiscUtils.tagAndFindView(leftIndex, button, convertView, R.id.imageRemove).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// The tag is the front index. Removing at that index twice deletes the pair,
					// because the first removal shifts the back page into that slot. With pages 0
					// to 5, removing at 2 deletes pages 2 and 3, and old pages 4 and 5 move to 2
					// and 3.
					int removeIndex = (Integer) view.getTag();
					// When the list holds only one pair, that pair cannot be deleted, and a toast
					// explains this.
					if (removeIndex < 2 && photoCards.size() == 2) {
						Toast.makeText(PhotoCardEditActivity.this, "기본 페이지로 삭제하실수 없습니다.", Toast.LENGTH_SHORT).show();
						return;
					}
					
					if (removeIndex > (photoCards.size() - 1)) return;
					photoCards.remove(removeIndex);
					photoCards.remove(removeIndex);
					pagerAdapter.count -= 2;
					
					// A viewed page inside the deleted pair resets the view to page 0. Any other
					// value of currentPage is kept as it is.
					if (currentPage == removeIndex || currentPage == (removeIndex + 1)) {
						currentPage = 0;
					}
					
					// The page count changed, so a new adapter is built. The following
					// refreshPage(true) then only updates icons, counters and the strip.
					pagerAdapter = new PhotoCardPagerAdapter(getSupportFragmentManager(), photoCards.size(), PhotoCardEditActivity.this, pager);
					pager.setAdapter(pagerAdapter);
			        pager.setOnPageChangeListener(PhotoCardEditActivity.this);
			        pager.setCurrentItem(currentPage);
			        
			        refreshPage(true);
				}
			});
	        
	        button = convertView.findViewById(R.id.imageMinus);
	        MiscUtils.tagAndFindView(leftIndex, button, convertView, R.id.imageMinus).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					int minusIndex = (Integer) view.getTag();
					// The count never drops below 1. One press lowers front and back together, so
					// selectedCount falls by 2.
					if (photoCards.get(minusIndex).count == 1) return;
					try {
						photoCards.get(minusIndex).count--;
						photoCards.get(minusIndex + 1).count--;
						refreshPage(true);
					} catch (ArrayIndexOutOfBoundsException e) {
						e.printStackTrace();
					}
				}
			});
	        
	        button = convertView.findViewById(R.id.imagePlus);
	        MiscUtils.tagAndFindView(leftIndex, button, convertView, R.id.imagePlus).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					int plusIndex = (Integer) view.getTag();
					// Adding is refused once the total is reached. With a total of 34 and 32
					// selected, one press raises both counts and reaches 34, and the next press is
					// refused.
					if (selectedCount == totalCount) {
						Toast.makeText(PhotoCardEditActivity.this, "더 이상 페이지를 추가할수 없습니다.", Toast.LENGTH_SHORT).show();
						return;
					}
					try {
						photoCards.get(plusIndex).count++;
						photoCards.get(plusIndex + 1).count++;
						refreshPage(true);
					} catch (ArrayIndexOutOfBoundsException e) {
						e.printStackTrace();
					}
				}
			});
			
			return convertView;
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int position) {
		
	}
	
	@Override
	public void onPageSelected(int page) {
		// The pager has already moved, so refreshPage(true) skips setCurrentItem and the strip
		// scroll.
		currentPage = page;
		refreshPage(true);
	}
	
	@Override
	public void onPageScrolled(int i, float d, int m) {
		
	}
	
	@Override
	public void onClick(View view) {
		// Any open photocard popups are told to close before the clicked control is handled.
		LocalBroadcastHelper.getInstance(this).sendBroadcast(new Intent("photocard_popup_dismiss"));
		
		Dialog dlg;
		switch (view.getId()) {
			case R.id.imagePrev:
				onBackPressed();
				break;
			case R.id.imageDesignChange:
				dlg = new PhotoCardDialog(PhotoCardEditActivity.this);
				dlg.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						PhotoCardDialog pcDialog = (PhotoCardDialog) dialog;
						// A new design is applied to the current page only when the dialog reports
						// a change, passing its pageUrl as the design name.
						if (pcDialog.hasChanged) {
							PrepareDesignTask prepertTask = new PrepareDesignTask();
							prepertTask.backgroundName = pcDialog.pageUrl;
							prepertTask.execute();
						}
					}
				});
				dlg.show();
				
				break;
			case R.id.imagePaperChange:
				dlg = new PhotocardPaperDialog(PhotoCardEditActivity.this, card.paperType);
				dlg.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						PhotocardPaperDialog pcDialog = (PhotocardPaperDialog) dialog;
						// The chosen paper type is stored only on card; it is saved with the card
						// in SaveTask.
						if (pcDialog.selected) {
							card.paperType = pcDialog.paperType;
						}
					}
				});
				dlg.show();
				break;
			case R.id.imagePrevPage:
				// Previous and next stop at the first and last page instead of wrapping around.
				if (currentPage == 0) return;
				currentPage--;
				refreshPage(false);
				break;
			case R.id.imageNextPage:
				if (currentPage == (photoCards.size() - 1)) return;
				currentPage++;
				refreshPage(false);
				break;
			case R.id.imageNext:
				// Saving needs selectedCount to reach totalCount; otherwise a message states the
				// required page number.
				if (selectedCount < totalCount) {
					String bodyText = "페이지가 부족합니다.\n" + totalCount + "페이지를 모두 채워주세요.";
					OkMessageDialog msgDialog = new OkMessageDialog(PhotoCardEditActivity.this, bodyText);
					msgDialog.show();
					return;
				}
				
				SaveTask saveTask = new SaveTask();
				saveTask.execute();
				break;
			case R.id.layoutNewCard:
				// AddPageTask checks the page total again on the background thread and does
				// nothing when it is reached.
				AddPageTask addPageTask = new AddPageTask();
				addPageTask.execute();
				break;
		}
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return false;
	}
	
	/**
	 * updatePager false means the caller changed currentPage itself, so the pager is moved and the
	 * strip scrolled. true means the pager is already in place or only the counts changed.
	 */
	public final void refreshPage(boolean updatePager) {
		if (!updatePager) pager.setCurrentItem(currentPage, true);
		
		if (currentPage == 0) {
			((ImageView) findViewById(R.id.imagePrevPage)).setImageResource(R.drawable.icon_prev_page_white);
		} else {
			((ImageView) findViewById(R.id.imagePrevPage)).setImageResource(R.drawable.icon_prev_page_gray);
		}
		if (currentPage == (photoCards.size() - 1)) {
			((ImageView) findViewById(R.id.imageNextPage)).setImageResource(R.drawable.icon_next_page_white);
		} else {
			((ImageView) findViewById(R.id.imageNextPage)).setImageResource(R.drawable.icon_next_page_gray);
		}
		
		// The new-card button is hidden exactly when the filled count equals the required total.
		selectedCount = 0;
		for (int i=0; i<photoCards.size(); i++) selectedCount += photoCards.get(i).count;
		selectedCountText.setText(String.valueOf(selectedCount));
		if (selectedCount == totalCount) {
			newCardLayout.setVisibility(View.GONE);
		} else {
			newCardLayout.setVisibility(View.VISIBLE);
		}
		
		thumbnailAdapter.notifyDataSetChanged();
		if (!updatePager) {
			int width = AppUtils.dipToPx(PhotoCardEditActivity.this, 150);
			// Each thumbnail row is treated as 150 dp wide. Page 5 sits in row 2, so the strip
			// scrolls to 300 dp in pixels.
			bottomList.scrollTo(width * (currentPage / 2));
		}
		
		// A second close broadcast is sent so that popups from the previous page do not stay on
		// screen.
		LocalBroadcastHelper.getInstance(this).sendBroadcast(new Intent("photocard_popup_dismiss"));
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Cancelled or failed results change nothing.
		if (resultCode != RESULT_OK) return;
		// Request 15 comes from selectPhoto; the returned photo is placed in selectedSlot of the
		// current page.
		if (requestCode == 15) {
			PhotoInfo photo = (PhotoInfo) intent.getSerializableExtra("SelFile");
			if (photo != null) {
				PhotoCardPage page = photoCards.get(currentPage);
				PageImage image = new PageImage();
				image.timestamp = photo.timestamp;
				image.name = photo.path;
				// type2 receives the EXIF rotation read from the image file.
				image.type2 = AppUtils.getExifRotation(image.name);
				image.imageWidth = photo.width;
				image.imageHeight = photo.height;
				// An existing slot is replaced. Otherwise the list is padded with nulls and the
				// photo appended at index selectedSlot: with 1 image and slot 3, nulls fill
				// indexes 1 and 2 and the photo lands at 3.
				if (page.images.size() > selectedSlot) {
					page.images.set(selectedSlot, image);
				} else {
					// Pad the empty slots before the selected one.
					for (int i=0; i<selectedSlot; i++) {
						if (i >= page.images.size()) {
							page.images.add(null);
						}
					}
					page.images.add(image);
				}
				
				// The preview must be re-rendered so the pager and thumbnail show the new photo.
				RefreshTask refreshTask = new RefreshTask();
				refreshTask.execute();
			}
		} else if (requestCode == 17) {
			// A returned sticker replaces the entry at selectedSlot on the current page, and the
			// preview is re-rendered.
			PageImage sticker = (PageImage) intent.getSerializableExtra("STICKER_FILE");
			if (sticker != null) {
				photoCards.get(currentPage).images.set(selectedSlot, sticker);
				
				RefreshTask refreshTask = new RefreshTask();
				refreshTask.execute();
			}
		}
	}
	
	/**
	 * Applies a new design to the current page: it reparses the design, matches the image list to
	 * the frames, fetches any missing artwork, and re-renders the preview.
	 */
	public class PrepareDesignTask extends AsyncTask<Void, Void, Void> {
		public String backgroundName;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if (photoLoader != null && !photoLoader.isShowing()) photoLoader.show();
		}
		
		@Override
		protected Void doInBackground(Void... voids) {
			// currentPage is read when the background work starts, so the page shown at that
			// moment is the one changed.
			PhotoCardPage page = photoCards.get(currentPage);
			page.xmlFileName = backgroundName;
			page.parseXml();
			// The image list is fitted to the new frame count. Four frames and 2 images add 2
			// empty slots; 2 frames and 3 images drop the last image.
			if (page.frames.size() > page.images.size()) {
				int count = page.frames.size() - page.images.size();
				for (int i=0; i<count; i++) {
					page.images.add(null);
				}
			} else if (page.images.size() > page.frames.size()) {
				int count = page.images.size() - page.frames.size();
				for (int i=0; i<count; i++) {
					page.images.remove(page.images.size() - 1);
				}
			}
			
			// Every remaining photo is reset to unflipped under the new design.
			for (int i=0; i<page.images.size(); i++) {
				PageImage image = page.images.get(i);
				if (image != null) image.flipped = false;
			}
			
			// The background name is read after parseXml; the file is downloaded only when it is
			// not already in the background folder.
			String backgroundName = page.backgroundFileName;
			File prevPageFile = new File(StoragePaths.photocardBackgroundPath + backgroundName);
			if (!prevPageFile.exists()) {
				AppUtils.getServerUrl(PhotoCardEditActivity.this);
				String url = "https://files.photoprint.example//download/photocard_s2/background/" + backgroundName;
				AppUtils.downloadFile(StoragePaths.photocardBackgroundPath, backgroundName, url);
			}
			
			// Each icon of the design is downloaded the same way when its file is missing.
			for (int i=0; i<page.icons.size(); i++) {
				String iconName = page.icons.get(i).fileName;
				File iconFile = new File(StoragePaths.photocardIconPath + iconName);
				if (!iconFile.exists()) {
					AppUtils.getServerUrl(PhotoCardEditActivity.this);
					String url = "https://files.photoprint.example//download/photocard_s2/icon/" + iconName;
					AppUtils.downloadFile(StoragePaths.photocardIconPath, iconName, url);
				}
			}
			
			try {
				// The page is rendered and written as a PNG to its previewFile, the file the
				// thumbnail strip loads. The first change after a save calls markModified once and
				// clears saved.
				Bitmap bitmap = PageRenderer.renderPhotocard(PhotoCardEditActivity.this, page, 2, false);
				if (page.saved) {
					page.markModified();
					page.saved = false;
				}
				File file = new File(String.format("%s%s", StoragePaths.photocardPreviewPath, page.previewFile));
				FileOutputStream fos = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				bitmap.recycle();
				fos.flush();
				fos.close();
				bitmap.recycle();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if (photoLoader != null && photoLoader.isShowing()) photoLoader.dismiss();
			// Runs on the UI thread, so the pager and strip can safely be redrawn from the new
			// files.
			pagerAdapter.refresh();
			thumbnailAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onTrimMemory(int level) {
		// When auto save is enabled, leaving the UI saves the
		// card, but only if every page is filled.
		if ((level == TRIM_MEMORY_UI_HIDDEN) && ((Boolean) getSharedPreferences("fenralix_photo", MODE_PRIVATE).getBoolean("edit_auto_save_check", true))) {
			// Auto-save defaults to on unless the stored preference is false. With pages missing,
			// only a toast is shown and nothing is saved.
			if (selectedCount < totalCount) {
				Toast.makeText(PhotoCardEditActivity.this, "페이지가 부족합니다.\n" + totalCount + "페이지를 모두 채워주세요.", Toast.LENGTH_SHORT).show();
				return;
			} else {
				SaveTask saveTask = new SaveTask();
				saveTask.execute();
			}
		}
	}
	
	/**
	 * Asks for confirmation before leaving. A cart session opens CartActivity and finishes;
	 * otherwise the activity finishes and the shared bookmark list is cleared. The dismiss
	 * listener is attached after show, but it still runs when the dialog closes.
	 */
	@Override
	public void onBackPressed() {
		String bodyText;
		if (fromCart) {
			bodyText = "편집을 취소하고\n장바구니로 이동하시겠습니까?";
		} else {
			bodyText = "편집을 취소하고\n메인페이지로 이동하시겠습니까?";
		}
		final Dialog dlg = new LabeledConfirmDialog(PhotoCardEditActivity.this, bodyText, "예", "아니오");
		dlg.show();
		dlg.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (((LabeledConfirmDialog) dialog).confirmed) {
					if (fromCart) {
						Intent intent = new Intent(PhotoCardEditActivity.this, CartActivity.class);
						startActivity(intent);
						finish();
						overridePendingTransition(0, 0);
					} else {
						finish();
						overridePendingTransition(0, 0);
						BookmarkStore.bookmarks.clear();
					}
				}
			}
		});
	}
	
	/**
	 * Re-renders only the current page's preview after a photo or sticker change, then redraws the
	 * pager and the strip.
	 */
	public class RefreshTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if (photoLoader != null && !photoLoader.isShowing()) photoLoader.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			PhotoCardPage page = photoCards.get(currentPage);
			try {
				Bitmap bitmap = PageRenderer.renderPhotocard(PhotoCardEditActivity.this, page, 2, false);
				if (page.saved) {
					page.markModified();
					page.saved = false;
				}
				File file = new File(String.format("%s%s", StoragePaths.photocardPreviewPath, page.previewFile));
				FileOutputStream fos = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				bitmap.recycle();
				fos.flush();
				fos.close();
				bitmap.recycle();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if (photoLoader != null && photoLoader.isShowing()) photoLoader.dismiss();
			pagerAdapter.refresh();
			thumbnailAdapter.notifyDataSetChanged();
		}
	}
	
	// Appends an empty copy of the current front/back pair.
	public class AddPageTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if (photoLoader != null && !photoLoader.isShowing()) photoLoader.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// The filled total is recounted here, and the task returns unchanged once it equals
			// totalCount.
			int currentPageNo = 0;
			for (int i=0; i<photoCards.size(); i++) currentPageNo += photoCards.get(i).count;
			if (currentPageNo == totalCount) return null;
			
			try {
				int page = currentPage;
				// An odd current page is a back, so stepping back one gives the pair's front. From
				// page 3 the pair at 2 and 3 is copied.
				if (page % 2 != 0) page--;
				PhotoCardPage newPage = photoCards.get(page).copy();
				// Each copy gets one null per frame, so the new pair starts with every frame
				// empty. It is appended to the end of the list.
				newPage.images.clear();
				for (int i=0; i<newPage.frames.size(); i++) {
					newPage.images.add(null);
				}
				// The copy's design is parsed again after its images were reset.
				newPage.parseXml();
				photoCards.add(newPage);
				
				try {
					Bitmap bitmap = PageRenderer.renderPhotocard(PhotoCardEditActivity.this, newPage, 2, false);
					if (newPage.saved) {
						newPage.markModified();
						newPage.saved = false;
					}
					File file = new File(String.format("%s%s", StoragePaths.photocardPreviewPath, newPage.previewFile));
					FileOutputStream fos = new FileOutputStream(file);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					bitmap.recycle();
					fos.flush();
					fos.close();
					bitmap.recycle();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				newPage = photoCards.get(page + 1).copy();
				newPage.images.clear();
				for (int i=0; i<newPage.frames.size(); i++) {
					newPage.images.add(null);
				}
				newPage.parseXml();
				photoCards.add(newPage);
				
				try {
					Bitmap bitmap = PageRenderer.renderPhotocard(PhotoCardEditActivity.this, newPage, 2, false);
					if (newPage.saved) {
						newPage.markModified();
						newPage.saved = false;
					}
					File file = new File(String.format("%s%s", StoragePaths.photocardPreviewPath, newPage.previewFile));
					FileOutputStream fos = new FileOutputStream(file);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					bitmap.recycle();
					fos.flush();
					fos.close();
					bitmap.recycle();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// The view jumps to the last page, the back of the new pair. An index error from a
				// missing pair member is only logged.
				currentPage = photoCards.size() - 1;
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if (photoLoader != null && photoLoader.isShowing()) photoLoader.dismiss();
			// The page count grew, so a new adapter is built. refreshPage(false) then moves the
			// pager and the strip to the new pair.
			pagerAdapter = new PhotoCardPagerAdapter(getSupportFragmentManager(), photoCards.size(), PhotoCardEditActivity.this, pager);
			pager.setAdapter(pagerAdapter);
	        pager.setOnPageChangeListener(PhotoCardEditActivity.this);
	        pager.setCurrentItem(currentPage);
	        
	        refreshPage(false);
		}
	}
	
	/**
	 * Validates and stores the card. succeeded and failedPage record the first incomplete page and
	 * are read through the task that onPostExecute passes to the dismiss listeners.
	 */
	public class SaveTask extends AsyncTask<Void, Void, Void> {
		public final PhotoCardEditActivity activity = PhotoCardEditActivity.this;
		public boolean succeeded = true;
		public int failedPage = 0;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			if (photoLoader != null && !photoLoader.isShowing()) photoLoader.show();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Stops at the first page that still has an empty frame.
				for (int i=0; i<photoCards.size(); i++) {
					// A page fails if its image count differs from its frame count or if any slot
					// is null. Pages before the failure have already been marked saved.
					if (photoCards.get(i).frames.size() != photoCards.get(i).images.size()) {
						succeeded = false;
						failedPage = i;
						return null;
					}

					for (int j = 0; j < photoCards.get(i).images.size(); j++) {
						if (photoCards.get(i).images.get(j) == null) {
							succeeded = false;
							failedPage = i;
							return null;
						}
					}

					photoCards.get(i).saved = true;
				}
				
				// The stored page count becomes the required total.
				card.pageCount = totalCount;
				
				// Page 0 is rendered with the last argument set to true and written as <idx>.png
				// in photocardPath.
				Bitmap bmp = PageRenderer.renderPhotocard(PhotoCardEditActivity.this, photoCards.get(0), 2, true);
				File file = new File(String.format("%s%s.png", StoragePaths.photocardPath, String.valueOf(card.idx)));
				FileOutputStream fos = new FileOutputStream(file);
				bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
				bmp.recycle();
				fos.flush();
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			CartStore store = new CartStore(PhotoCardEditActivity.this);
			store.open();
			// For a cart card, the PHOTOCARD row's status is set to 0. If a cart row of type 26
			// exists for this idx, rows with upload_status above 1 get fields from the sanitized
			// order item; otherwise a new cart row with count 1 is inserted and logged.
			if (fromCart) {
				OrderItem item = PhotoCardMakeProductActivity.sPhotoLog;
				CardInfo cardInfo = card;
				String query = "update PHOTOCARD set status = 0 where idx = " + cardInfo.idx;
				store.db.execSQL(query);
				
				String where = "type = 26 and photobookidx = " + cardInfo.idx;
				Cursor cursor = store.db.query("CART_INFO", new String[]{"idx"}, where, null, null, null, null);
				if (cursor != null && cursor.getCount() >= 1) {
					ContentValues values = new ContentValues();
					OrderItem newItem = PageRenderer.sanitizeSettings(PhotoCardEditActivity.this, item);
					values.put("upload_status", newItem.uploadStatus);
					values.put("basket_no", newItem.nameText);
					values.put("server_no", newItem.phoneText);
					values.put("url_path", newItem.addressText);

					where = "upload_status > 1 and photobookidx=" + cardInfo.idx;
					store.db.update("CART_INFO", values, where, null);
				} else {
					ContentValues values = new ContentValues();
					values.put("printsize", 0);
					values.put("count", 1);
					values.put("type", 26);
					values.put("photobookidx", cardInfo.idx);
					store.db.insert("CART_INFO", null, values);

					store.logAddToCart(cardInfo.title);
				}

				store.savePhotoCard(cardInfo);
			} else {
				// A card from outside the cart is only written through savePhotoCard, and no cart
				// rows are touched.
				store.savePhotoCard(card);
			}
			
			// The store's helper is closed here even when no database call was made.
			store.dbHelper.close();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if (photoLoader != null && photoLoader.isShowing()) photoLoader.dismiss();
			// A cancelled task shows no dialog.
			if (isCancelled()) return;
			Dialog dlg;
			// A failure asks whether to jump to the page with an empty frame; success asks whether
			// to go to the cart.
			if (!succeeded){    
				dlg = new LabeledConfirmDialog(PhotoCardEditActivity.this, "빈 사진틀이 있습니다.\n해당 페이지로 이동할까요?", "예", "아니오");
				dlg.show();
				dlg.setOnDismissListener(new PhotoCardEditDismissListener(this));
			} else {
				dlg = new ConfirmTwoLabelDialog(PhotoCardEditActivity.this, "저장되었습니다.\n장바구니로 이동할까요?", "이동합니다", "계속 편집합니다");
				dlg.show();
				dlg.setOnDismissListener(new CartDismissListener(this));
			}
		}
	}
	
	/**
	 * Remembers the slot, works out the minimum photo size for that frame, and opens the photo
	 * picker with request code 15, whose result onActivityResult places in that slot.
	 */
	public void selectPhoto(int slot) {
		selectedSlot = slot;
		PhotoCardPage photo = photoCards.get(currentPage);
		float photoWidth = photo.getWidth();
		float photoHeight = photo.getHeight();
		float slotWidth = photo.frames.get(slot).width;
		float slotHeight = photo.frames.get(slot).height;
		// The page size and frame size are passed to PageRenderer, which returns the minimum pixel
		// width and height sent to the picker.
		int minWidth = PageRenderer.computeScaledWidth(150, photoWidth, photoHeight, "3x5", slotWidth, "3x5");
		int minHeight = PageRenderer.computeScaledHeight(150, photoWidth, photoHeight, "3x5", slotHeight, "3x5");

		// The shared bookmark list is emptied before the picker opens.
		BookmarkStore.bookmarks.clear();
		Intent intent = new Intent(PhotoCardEditActivity.this, PortOnePhotoSelectActivity.class);
		intent.putExtra("ALLOW", true);
		intent.putExtra("MIN_WIDTH", minWidth);
		intent.putExtra("MIN_HEIGHT", minHeight);
		startActivityForResult(intent, 15);
	}
}
