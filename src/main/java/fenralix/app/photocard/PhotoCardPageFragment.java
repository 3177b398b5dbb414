/*
 * Shows one page of the photo card editor: a preview bitmap of the card, with one tappable layout
 * over each photo frame, scaled from 167-unit card coordinates to the view width. The page data
 * comes from the static list PhotoCardEditActivity.photoCards by index, so an index alone is
 * enough to rebuild the fragment. Tapping an empty frame asks the activity to pick a photo.
 * Tapping a filled frame opens a popup whose change and edit actions act on that slot. A local
 * "photocard_popup_dismiss" broadcast hides the popup; the receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package fenralix.app.photocard;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import broadcast.LocalBroadcastHelper;

import fenralix.app.R;
import fenralix.app.sticker.StickerPhotoEditActivity;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

public class PhotoCardPageFragment extends Fragment {
	public Context context;
	public RelativeLayout rootView;
	public ImageView cardImage;
	public RelativeLayout frameLayout;
	public LinearLayout popupLayout;
	/**
	 * Index into PhotoCardEditActivity.photoCards, also saved in the arguments under "pageIndex"
	 * so that a fragment the system recreates can restore it.
	 */
	public int pageIndex;
	/**
	 * Null when the index was past the end of the shared list at construction; refreshPage reloads
	 * it from the list each time.
	 */
	public PhotoCardPage page;
	/**
	 * Slot whose popup was opened last; both popup buttons act on this slot, not on the frame that
	 * was tapped most recently.
	 */
	public int selectedIndex;
	/**
	 * Runs refreshPage once, 100 ms after onCreateView, so that rootView has been laid out and its
	 * width gives a non-zero scale; a NullPointerException during that refresh is only logged.
	 */
	public Handler handler;
	
	public PhotoCardPageFragment() {
		// Builds the same handler and receiver as the two-argument constructor; context and
		// pageIndex stay unset until onCreate fills them in.
		this.handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					refreshPage();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		};
		this.popupReceiver = new PhotoCardPageFragment.PopupDismissReceiver();
	}
	
	@SuppressLint("ValidFragment")
	public PhotoCardPageFragment(Context context, int pageIndex) {
		this.handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					refreshPage();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		};
		this.popupReceiver = new PhotoCardPageFragment.PopupDismissReceiver();
		this.context = context;
		this.pageIndex = pageIndex;
		Bundle args = new Bundle();
		args.putInt("pageIndex", pageIndex);
		setArguments(args);
		// An index past the list end leaves page null instead of throwing.
		if (pageIndex < PhotoCardEditActivity.photoCards.size()) {
			this.page = PhotoCardEditActivity.photoCards.get(pageIndex);
		} else {
			this.page = null;
		}
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("photocard_popup_dismiss");
		// A fragment that the system recreates (rotation, process restore) comes from the
		// no-argument constructor: it takes its activity as the context, and its page index from
		// the arguments that the two-argument constructor set.
		if (this.context == null) {
			this.context = getActivity();
			this.pageIndex = getArguments().getInt("pageIndex");
		}
		LocalBroadcastHelper.getInstance(this.context).registerReceiver(this.popupReceiver, filter);
	}
	
	/**
	 * Hides the popup, reloads the preview at size 512 and rebuilds one click target per frame.
	 * When pageIndex is past the list end it returns after hiding the popup and leaves the old
	 * overlay in place.
	 */
	public void refreshPage() {
		float factor;
		
		this.popupLayout.setVisibility(View.GONE);
		if (this.pageIndex >= PhotoCardEditActivity.photoCards.size()) {
			return;
		}
		
		this.page = PhotoCardEditActivity.photoCards.get(this.pageIndex);
		Bitmap bmp = AppUtils.loadBitmap(StoragePaths.photocardPreviewPath + this.page.previewFile, 512);
		this.cardImage.setImageBitmap(bmp);
		// Frame coordinates are given for a card 167 units wide
		factor = (float)this.rootView.getWidth() / 167.0f;
		
		// Clearing first keeps repeated refreshes from stacking duplicate frame views.
		this.frameLayout.removeAllViews();
		for (int i = 0; i < this.page.frames.size(); i++) {
			PhotoCardPage.ElementBounds area = this.page.frames.get(i);
			LinearLayout layout = new LinearLayout(this.context);
			// The layout must be added before its params are read: the RelativeLayout parent
			// supplies the RelativeLayout.LayoutParams that are cast and edited below.
			this.frameLayout.addView(layout);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)layout.getLayoutParams();
			// Example: for a root 668 pixels wide the factor is 4.0, so a frame at left 10 with
			// width 50 gets a 40-pixel margin and a width of 200 pixels; the casts truncate
			// fractions.
			params.leftMargin = (int)(area.left * factor);
			params.topMargin = (int)(area.top * factor);
			params.width = (int)(area.width * factor);
			params.height = (int)(area.height * factor);
			layout.setLayoutParams(params);
			
			if (i <= this.page.images.size() - 1) {
				this.page.images.get(i);
			}
			// The tag carries the slot index into the single click listener shared by all frames.
			layout.setTag(Integer.valueOf(i));
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int slotIndex;
					float factor;
					int centerX;
					int centerY;
					int popupX;
					int popupY;
					LinearLayout.LayoutParams params;
					
					// While the popup is open, a tap on any frame only closes it.
					if (popupLayout.getVisibility() == View.VISIBLE) {
						popupLayout.setVisibility(View.GONE);
						return;
					}
					slotIndex = ((Integer)v.getTag()).intValue();
					// A slot past the end of the image list, or one holding null, counts as empty
					// and goes straight to photo selection without opening the popup.
					if (slotIndex > page.images.size() - 1 || page.images.get(slotIndex) == null) {
						((PhotoCardEditActivity)getActivity()).selectPhoto(slotIndex);
						return;
					}					
					selectedIndex = slotIndex;
					factor = (float)rootView.getWidth() / 167.0f;
					centerX = (int)(page.frames.get(slotIndex).left * factor);
					centerY = (int)(page.frames.get(slotIndex).top * factor);
					int frameWidth = (int)(page.frames.get(slotIndex).width * factor);
					int frameHeight = (int)(page.frames.get(slotIndex).height * factor);
					
					// Moves from the frame's corner to its centre; for example, left 40 and width
					// 200 give centerX 140.
					centerX = centerX + (frameWidth / 2);
					centerY = centerY + (frameHeight / 2);
					
					// Offsetting by 50 dp and 35 dp places the popup's origin above and to the
					// left of the frame centre. Negative results are clamped to 0 so that the
					// popup stays inside the page.
					popupX = centerX - AppUtils.dipToPx(context, 50.0f);
					popupY = centerY - AppUtils.dipToPx(context, 35.0f);
					
					if (popupX < 0) {
						popupX = 0;
					}
					if (popupY < 0) {
						popupY = 0;
					}
					
					popupLayout.setVisibility(View.VISIBLE);
					// The cast requires popupLayout's parent to be a LinearLayout, otherwise a
					// ClassCastException follows.
					params = (LinearLayout.LayoutParams)popupLayout.getLayoutParams();
					params.leftMargin = popupX;
					params.topMargin = popupY;
					popupLayout.setLayoutParams(params);
				}
			});
		}
	}
	
    /**
     * Inflates card_edit_page and wires the popup's two actions. The frame targets are built
     * later, by the delayed handler message.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	this.rootView = (RelativeLayout)inflater.inflate(R.layout.card_edit_page, container, false);
    	this.cardImage = rootView.findViewById(R.id.imageCard);
    	this.frameLayout = rootView.findViewById(R.id.layoutFrame);
    	this.popupLayout = rootView.findViewById(R.id.layoutPopup);
    	
    	// Change action: hides the popup and asks the activity to pick a new photo for the
    	// selected slot.
    	rootView.findViewById(R.id.layoutPhotoChange).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						PhotoCardPageFragment.this.popupLayout.setVisibility(View.GONE);
						((PhotoCardEditActivity)PhotoCardPageFragment.this.getActivity()).selectPhoto(PhotoCardPageFragment.this.selectedIndex);
					}});
    
    	rootView.findViewById(R.id.layoutPhotoEdit).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PhotoCardPageFragment.this.popupLayout.setVisibility(View.GONE);
					// Edit action: records the slot on the activity and reads the page at
					// activity.currentPage, not at this fragment's pageIndex, so the two must
					// refer to the same page.
					PhotoCardEditActivity activity = (PhotoCardEditActivity)PhotoCardPageFragment.this.getActivity();
					int slotIndex = PhotoCardPageFragment.this.selectedIndex;
					activity.selectedSlot = slotIndex;
					PhotoCardPage page = PhotoCardEditActivity.photoCards.get(activity.currentPage);
					float pageWidth = page.getWidth();
					float pageHeight = page.getHeight();
					float frameWidth = page.frames.get(slotIndex).width;
					float frameHeight = page.frames.get(slotIndex).height;
					int minFrameWidth;
					int minFrameHeight;
					Intent intent;
					app.galrilio.ui.PageImage rawPath = page.images.get(slotIndex);
					
					// Minimum width and height come from PageRenderer with a base of 150, the page
					// size, the frame size and "3x5" for both formats. They are sent as MIN_WIDTH
					// and MIN_HEIGHT next to the frame's own bounds.
					minFrameWidth = PageRenderer.computeScaledWidth(
								150, pageWidth, pageHeight, "3x5",
								frameWidth, "3x5");
					minFrameHeight = PageRenderer.computeScaledHeight(
								150, page.getWidth(), page.getHeight(), "3x5",
								page.frames.get(slotIndex).height, "3x5");
					intent = new Intent(activity, StickerPhotoEditActivity.class);
					intent.putExtra("STICKER_FILE", rawPath);
					intent.putExtra("FRAME_LEFT", page.frames.get(slotIndex).left);
					intent.putExtra("FRAME_TOP", page.frames.get(slotIndex).top);
					intent.putExtra("FRAME_WIDTH", page.frames.get(slotIndex).width);
					intent.putExtra("FRAME_HEIGHT", page.frames.get(slotIndex).height);
					intent.putExtra("MIN_WIDTH", minFrameWidth);
					intent.putExtra("MIN_HEIGHT", minFrameHeight);
					intent.putExtra("IMAGE_MODE", 1);
					// The edit result returns to the activity under request code 17, not to this
					// fragment.
					activity.startActivityForResult(intent, 17);
			}});
    	
    	this.handler.sendEmptyMessageDelayed(0, 100);
    	return this.rootView;
    }
    
    public void onDestroy() {
		super.onDestroy();

		// Uses the same context that onCreate registered with, which is set in both construction
		// paths.
		LocalBroadcastHelper.getInstance(this.context).unregisterReceiver(this.popupReceiver);
	}
	
    /**
     * Null-checks popupLayout because a broadcast can arrive after onCreate but before
     * onCreateView has found the view.
     */
    public class PopupDismissReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			if (PhotoCardPageFragment.this.popupLayout != null) {
				PhotoCardPageFragment.this.popupLayout.setVisibility(View.GONE);
			}
		}
	}
	
    public PopupDismissReceiver popupReceiver;
}
