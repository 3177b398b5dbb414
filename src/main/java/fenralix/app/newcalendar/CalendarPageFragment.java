/*
 * Shows and edits one page of a calendar inside a ViewPager: a background, a shadow, icons, text
 * frames and photo cells, all placed by page-unit coordinates that are multiplied by a shared
 * scale. layoutPage is the central pass. It hides the text controls, frees the old bitmaps and
 * fetches the page from the host activity's static page list. It then fits the page into the
 * measured container, allocates an overlay bitmap, calls renderPage to draw into it, and inflates
 * a photo-cell layout chosen by the image-frame count. Handlers repost layoutPage every 100 ms
 * until the views have nonzero sizes. Text moves, deletions and edits change page.textFrames and
 * then call layoutPage again, so the page model and the scale field are the state that every path
 * shares.
 */
package fenralix.app.newcalendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;

import logging.Logger;
import app.calendar.ui.CalendarProject;
import app.calendar.ui.PhotoEdit;
import help.InputTextGuideDialog;
import app.render.AppUtils;
import app.render.StoragePaths;
import app.render.PageRenderer;
import app.upload.LabeledConfirmDialog;

import fenralix.app.R;
import fenralix.app.drag.CalendarDragController;
import fenralix.app.drag.CalendarDragLayer;
import fenralix.app.drag.CalendarImageCell;
import fenralix.app.general.InputTextLandActivity;
import fenralix.app.general.InputTextPortraitActivity;
import fenralix.app.stick.TextEditView;

/**
 * A fragment for one page index; the host activity must be CalendarEditActivity in portrait or
 * CalendarEditLandscapeActivity otherwise, because both are cast from context directly.
 */
public class CalendarPageFragment extends Fragment {

	/**
	 * Host activity, cast to the portrait or landscape editor class in promptTextEdit;
	 * onCreateView fills it from getActivity when the no-argument constructor was used.
	 */
	public Context context;

	// UI 요소 매핑
	public static final int[] imageCellIds = { R.id.image_cell1, R.id.image_cell2, R.id.image_cell3, R.id.image_cell4,
			R.id.image_cell5, R.id.image_cell6, R.id.image_cell7, R.id.image_cell8, R.id.image_cell9, R.id.image_cell10,
			R.id.image_cell11, R.id.image_cell12, R.id.image_cell13, R.id.image_cell14, R.id.image_cell15,
			R.id.image_cell16, R.id.image_cell17, R.id.image_cell18, R.id.image_cell19, R.id.image_cell20,
			R.id.image_cell21, R.id.image_cell22, R.id.image_cell23, R.id.image_cell24 };

	/**
	 * Like imageCellIds, index i in each of these 24-entry id tables addresses the i-th image
	 * frame; layoutPage reads them only while i is below the frame count, and that count is 9 at
	 * most there.
	 */
	public static final int[] imgLeftIds = { R.id.imgLeft1, R.id.imgLeft2, R.id.imgLeft3, R.id.imgLeft4, R.id.imgLeft5,
			R.id.imgLeft6, R.id.imgLeft7, R.id.imgLeft8, R.id.imgLeft9, R.id.imgLeft10, R.id.imgLeft11, R.id.imgLeft12,
			R.id.imgLeft13, R.id.imgLeft14, R.id.imgLeft15, R.id.imgLeft16, R.id.imgLeft17, R.id.imgLeft18,
			R.id.imgLeft19, R.id.imgLeft20, R.id.imgLeft21, R.id.imgLeft22, R.id.imgLeft23, R.id.imgLeft24 };

	/**
	 * Views holding top weights, read in layoutPage together with imgLeftIds, layoutRightIds and
	 * imageCellIds at the same index.
	 */
	public static final int[] imgTopIds = { R.id.imgTop1, R.id.imgTop2, R.id.imgTop3, R.id.imgTop4, R.id.imgTop5,
			R.id.imgTop6, R.id.imgTop7, R.id.imgTop8, R.id.imgTop9, R.id.imgTop10, R.id.imgTop11, R.id.imgTop12,
			R.id.imgTop13, R.id.imgTop14, R.id.imgTop15, R.id.imgTop16, R.id.imgTop17, R.id.imgTop18, R.id.imgTop19,
			R.id.imgTop20, R.id.imgTop21, R.id.imgTop22, R.id.imgTop23, R.id.imgTop24 };

	/**
	 * Views holding width weights; the cast in setLayoutWeight needs each of them to sit inside a
	 * LinearLayout.
	 */
	public static final int[] layoutRightIds = { R.id.layoutRight1, R.id.layoutRight2, R.id.layoutRight3,
			R.id.layoutRight4, R.id.layoutRight5, R.id.layoutRight6, R.id.layoutRight7, R.id.layoutRight8,
			R.id.layoutRight9, R.id.layoutRight10, R.id.layoutRight11, R.id.layoutRight12, R.id.layoutRight13,
			R.id.layoutRight14, R.id.layoutRight15, R.id.layoutRight16, R.id.layoutRight17, R.id.layoutRight18,
			R.id.layoutRight19, R.id.layoutRight20, R.id.layoutRight21, R.id.layoutRight22, R.id.layoutRight23,
			R.id.layoutRight24 };

	// 사용자 데이터
	public CalendarPage page;
	/**
	 * Calendar settings; cardType selects portrait or landscape handling, the insets, the shadow
	 * padding and the print size, and templateCode "S8" turns on the grid-icon and bottom-image
	 * cases in renderPage.
	 */
	public CalendarProject template;

	/**
	 * Passed on to the drag layer, to each photo cell and to the text sticker view.
	 */
	public ViewPager viewPager;
	/**
	 * Position of this page in the host activity's static pages list, read each time layoutPage
	 * runs.
	 */
	public int pageIndex;
	/**
	 * Static, so one flag serves every page fragment: once promptIfEmpty clears it, no fragment
	 * opens the editor automatically while it stays false.
	 */
	public static boolean autoPromptEnabled = true;

	/**
	 * The page index is kept in the arguments too. The other fields stay null when the fragment
	 * is created through the no-argument constructor, until onCreateView takes them from the
	 * activity.
	 */
	@SuppressLint("ValidFragment")
	public CalendarPageFragment(Context context, int pageIndex, CalendarProject template, ViewPager pager) {
		// These fields hold references only; the fragment reads the page itself from the
		// activity's list on each layout.
		this.context = context;
		this.pageIndex = pageIndex;
		this.template = template;
		this.viewPager = pager;
		// The key "pageIndex" has to match the one onCreateView reads back after recreation.
		Bundle args = new Bundle();
		args.putInt("pageIndex", pageIndex);
		setArguments(args);
	}

	// 생성자
	public CalendarPageFragment() {
	}

	// UI 요소
	public RelativeLayout rootView;
	public RelativeLayout pageContainer;
	public RelativeLayout pageEffectLayout;
	public LinearLayout capturedLayoutBase;
	/**
	 * Shows the shadow bitmap from loadShadow; its margins and its container's size are adjusted
	 * per card type in layoutPage.
	 */
	public ImageView pageEffectView;
	public LinearLayout borderContainer;
	/**
	 * Shows the selection outline drawn by layoutHandler over the selected photo cell.
	 */
	public ImageView resizeBorderView;
	/**
	 * Holds one draggable sticker per text frame; each sticker is tagged with its frame index so
	 * selections map back to page.textFrames.
	 */
	public TextEditView textEditView;
	/**
	 * Displays canvasBitmap, which renderPage fills with icons, overlays and fixed text.
	 */
	public ImageView iconView;
	public ImageView backgroundView;
	public FrameLayout capturedLayout;
	/**
	 * Edit and delete buttons for the text frame in selectedIndex; shown by selectElement, hidden
	 * by hideTextControls.
	 */
	public LinearLayout textControlBar;

	/**
	 * The bitmap fields are owned by this fragment; releaseBitmaps recycles and clears them before
	 * each new layout and when the view is destroyed.
	 */
	public Drawable backgroundDrawable;
	public Bitmap backgroundBitmap = null;
	/**
	 * Allocated anew in each successful layoutPage at the fitted captured-area size, after
	 * releaseBitmaps has recycled the previous one.
	 */
	public Bitmap canvasBitmap;
	public Bitmap resizeBitmap = null;

	public CalendarDragController dragController;
	public CalendarDragLayer dragLayer;

	/**
	 * Copied into the selected cell's selectState at the end of layoutPage, then reset to 0.
	 */
	public int pendingState = 0;

	public float minTextSize = 12.0f;
	public float maxTextSize = 15.0f;
	/**
	 * Fixed on the first layout that measures a positive captured width; later layouts reuse it,
	 * so the canvas keeps one size even if the parent view's size changes.
	 */
	public float canvasWidth = 0.0f;
	public float canvasHeight = 0.0f;
	/**
	 * With pageWidthUnits, these are set in layoutPage only for the listed layout and card codes;
	 * they are equal there, so the right and bottom padding of capturedLayoutBase comes out as
	 * zero.
	 */
	public float pageOffsetX = 0.0f;
	public float pageOffsetY = 0.0f;
	public float pageWidthUnits = 0.0f;
	public float pageHeightUnits = 0.0f;

	// Handlers
	public Handler layoutHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// No selected photo cell means there is nothing to outline.
			if (selectedCell == null)
				return;
			if (selectedCell.getWidth() == 0 || selectedCell.getHeight() == 0) {
				layoutHandler.sendEmptyMessageDelayed(0, 100);
				return;
			}

			int[] viewLoc = new int[2];
			selectedCell.getLocationOnScreen(viewLoc);
			int left = viewLoc[0];
			int top = viewLoc[1];

			// The outline is built before viewLoc is reused for the container's location; left and
			// top already hold the cell's values.
			resizeBitmap = selectedCell.dragController.createOutlineBitmap(selectedCell.getWidth(),
					selectedCell.getHeight());

			pageContainer.getLocationOnScreen(viewLoc);
			left -= viewLoc[0];
			top -= viewLoc[1];

			int radius = selectedCell.dragController.bubbleRadius;
			// Subtracting the radius moves the outline up and left, so a bubble of that radius
			// drawn at the corner is centred on the cell's corner.
			borderContainer.setPadding(left - radius, top - radius, 0, 0);

			resizeBorderView.setImageBitmap(resizeBitmap);
			resizeBorderView.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Runs layoutPage later on the main thread; onCreateView uses it for the first layout, and
	 * layoutPage reposts it while sizes are still unknown.
	 */
	public Handler editHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			layoutPage();
		}
	};

	/**
	 * Reposts itself every 100 ms while the effect view has zero width, and stops once a width
	 * exists.
	 */
	public Handler waitHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (pageEffectView.getWidth() == 0) {
				waitHandler.sendEmptyMessageDelayed(0, 100);
			}
		}
	};

	/**
	 * Pixels per page unit, set in layoutPage from the fitted container. Page values are
	 * multiplied by it for drawing, and moveElement divides drag deltas by it.
	 */
	public float scale = 1.0f;
	/**
	 * The pageContainer size, captured once; onDestroyView resets it to zero so that a new view is
	 * measured again.
	 */
	public float baseWidth = 0.0f;
	public float baseHeight = 0.0f;

	/**
	 * At most one kind of selection is active: selectElement clears selectedCell when a text frame
	 * is chosen, and -1 in selectedIndex means no text frame is selected.
	 */
	public CalendarImageCell selectedCell = null;
	public int selectedIndex = -1;

	/**
	 * Packs the frame's text, font, size, colour and alignment into extras for the input activity
	 * that matches the card orientation; the host activity receives the result under request code
	 * 21.
	 */
	public void openTextEditor(int index) {

		CalendarPage.TextFrame textFrame = page.textFrames.get(index);
		Intent intent;

		if (PageRenderer.orientationName(template.cardType).equals("portrait")) {
			intent = new Intent(context, InputTextPortraitActivity.class);
		} else {
			intent = new Intent(context, InputTextLandActivity.class);
		}

		intent.putExtra("idx", index);
		intent.putExtra("isWidth", true);
		intent.putExtra("width", textFrame.kerning);
		intent.putExtra("enter", true);
		intent.putExtra("strText", textFrame.text);
		intent.putExtra("strFont", textFrame.fontFamily);
		intent.putExtra("fontSize", textFrame.fontSize);

		// Alignment is encoded as 0 for CENTER, 1 for LEFT and 2 for any other value.
		if (textFrame.textAlign == Paint.Align.CENTER) {
			intent.putExtra("textAlign", 0);
		} else if (textFrame.textAlign == Paint.Align.LEFT) {
			intent.putExtra("textAlign", 1);
		} else {
			intent.putExtra("textAlign", 2);
		}

		// The colour is sent as one packed int built from the frame's three 0–255 components.
		intent.putExtra("fontColor", Color.rgb(textFrame.red, textFrame.green, textFrame.blue));

		// Only frames with style code 6 carry isEnable=false; the other frames leave the extra
		// out.
		if (textFrame.styleCode == 6) {
			intent.putExtra("isEnable", false);
		}
		if (PageRenderer.orientationName(template.cardType).equals("portrait")) {
			getActivity().startActivityForResult(intent, 21);
		} else {
			getActivity().startActivityForResult(intent, 21);
		}
	}

	/**
	 * Resetting selectedIndex keeps the edit and delete buttons from acting on a stale frame after
	 * the bar is hidden.
	 */
	public void hideTextControls() {
		selectedIndex = -1;
		textControlBar.setVisibility(View.GONE);
	}

	/**
	 * Picks a shadow asset from page.index and page.layoutCode and decodes it, returning null when
	 * the layout code has no shadow, and in that case renderPage leaves the effect view empty. The
	 * two branches differ only for layouts 23 and 24: page index 1 gets landscape_a, and the other
	 * pages get landscape_a for index 9 and landscape_b otherwise. For example, index 4 with
	 * layout 23 gives landscape_b.
	 */
	public Bitmap loadShadow() {
		String shadowFileName = null;
		int pageType = page.index;
		int layoutType = page.layoutCode;
		if (pageType == 1) {
			if (layoutType == 21 || layoutType == 22) {
				shadowFileName = "calendar/shadow/calendar_desk_86_shadow.png";
			} else if (layoutType == 23 || layoutType == 24) {
				shadowFileName = "calendar/shadow/calendar_wall_landscape_a_shadow.png";
			} else if (layoutType == 30 || layoutType == 31) { 
				shadowFileName = "calendar/shadow/calendar_wall_portrait_shadow.png";
			} else if (layoutType == 34) { 
				shadowFileName = "calendar/shadow/calendar_wall_portrait_shadow.png";
			} else if (layoutType == 26) { 
				shadowFileName = "calendar/shadow/calendar_desk_84_shadow.png";
			} else if (layoutType == 25) {
				shadowFileName = "calendar/shadow/calendar_desk_68_shadow.png";
			} else if (layoutType == 27) { 
				shadowFileName = "calendar/shadow/calendar_wood_86_shadow.png";
			} else if (layoutType == 28) { 
				shadowFileName = "calendar/shadow/calendar_wood_84_shadow.png";
			} else if (layoutType == 29) { 
				shadowFileName = "calendar/shadow/calendar_wood_wall_shadow.png";
			} else if (layoutType == 33) {
				shadowFileName = "calendar/shadow/calendar_mini_45_shadow.png";
			} else { 
				return null;
			}
		} else { 
			if (layoutType == 21 || layoutType == 22) {
				shadowFileName = "calendar/shadow/calendar_desk_86_shadow.png";
			} else if (layoutType == 23 || layoutType == 24) {
				if (pageType == 9) {
					shadowFileName = "calendar/shadow/calendar_wall_landscape_a_shadow.png"; 
				} else { 
					shadowFileName = "calendar/shadow/calendar_wall_landscape_b_shadow.png";
				}
			} else if (layoutType == 30 || layoutType == 31) { 
				shadowFileName = "calendar/shadow/calendar_wall_portrait_shadow.png";
			} else if (layoutType == 34) { 
				shadowFileName = "calendar/shadow/calendar_wall_portrait_shadow.png";
			} else if (layoutType == 26) { 
				shadowFileName = "calendar/shadow/calendar_desk_84_shadow.png";
			} else if (layoutType == 25) {
				shadowFileName = "calendar/shadow/calendar_desk_68_shadow.png";
			} else if (layoutType == 27) { 
				shadowFileName = "calendar/shadow/calendar_wood_86_shadow.png";
			} else if (layoutType == 28) { 
				shadowFileName = "calendar/shadow/calendar_wood_84_shadow.png";
			} else if (layoutType == 29) {
				shadowFileName = "calendar/shadow/calendar_wood_wall_shadow.png";
			} else if (layoutType == 33) {
				shadowFileName = "calendar/shadow/calendar_mini_45_shadow.png";
			} else { 
				return null;
			}
		}

		// A read failure is printed and turned into a null result, the same as no shadow.
		AssetManager assetManager = context.getAssets();
		BitmapDrawable drawable = null;

		try {
			BufferedInputStream inputStream = new BufferedInputStream(assetManager.open(shadowFileName));
			drawable = new BitmapDrawable(inputStream);
			return drawable.getBitmap();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Opens the text editor for a frame and may show a guide dialog first. The guide appears only
	 * when the host activity's flag is set and the HELP_WRITETEXT1 preference is true, or absent,
	 * since true is the default. The dialog stores the frame index in position, so its dismiss
	 * listener opens the editor for the same frame. Both paths clear the activity flag.
	 */
	public void promptTextEdit(int index) {

		if (PageRenderer.orientationName(template.cardType).equals("portrait")) {
			if (((CalendarEditActivity) context).textHelpNeeded) {
				if (context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).getBoolean("HELP_WRITETEXT1", true)) {
					InputTextGuideDialog guideDialog = new InputTextGuideDialog(context);
					guideDialog.position = index;
					guideDialog.show();
					guideDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							((CalendarEditActivity) context).textHelpNeeded = false;
							openTextEditor(((InputTextGuideDialog) dialog).position);
						}
					});
					// In this path the editor opens from the dismiss listener, so returning here
					// keeps it from opening twice.
					return;
				}
			}
			((CalendarEditActivity) context).textHelpNeeded = false;
		} else {
			if (((CalendarEditLandscapeActivity) context).textGuideShown) {
				if (context.getSharedPreferences("fenralix_photo", Context.MODE_PRIVATE).getBoolean("HELP_WRITETEXT1", true)) {
					InputTextGuideDialog guideDialog = new InputTextGuideDialog(context);
					guideDialog.position = index;
					guideDialog.show();
					guideDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							((CalendarEditLandscapeActivity) context).textGuideShown = false;
							openTextEditor(((InputTextGuideDialog) dialog).position);
						}
					});
					return;
				}
			}
			((CalendarEditLandscapeActivity) context).textGuideShown = false;
		}
		// Reached when the guide is not needed; the editor opens at once.
		openTextEditor(index);
	}

	/**
	 * Returns true when the frame's text is null or empty; for example, "" has length 0, so it is
	 * logged and true is returned. The editor opens only if the shared static flag is still set,
	 * and the flag is cleared first so later empty frames do not prompt again.
	 */
	public boolean promptIfEmpty(int index) {
		if (page.textFrames.get(index).text != null && page.textFrames.get(index).text.length() >= 1) {
			return false;
		}

		Log.w("isEmptyText", "" + index);
		if (autoPromptEnabled == true) {
			autoPromptEnabled = false;
			promptTextEdit(index);
		}
		return true;
	}

	/**
	 * Moves a text frame by a drag delta in pixels. The delta is converted to page units by
	 * dividing by scale, and the frame is then clamped inside the half of a two-page spread, x
	 * from 0 to 2×pageW, that held its centre before the move. For example, with pageW 500, left
	 * 420, width 100 and scale 2, the centre is 470, so the left half applies. A drag of 200 px
	 * gives left 520, and because 620 is past 500, left becomes 520 − 120 = 400.
	 */
	public void moveElement(float dx, float dy, int index) {
		CalendarPage.TextFrame textFrame = page.textFrames.get(index);
		float pageW = page.getPageWidth();
		float pageH = page.getPageHeight();
		// Frames with style code 6 ignore the drag and are only laid out again.
		if (textFrame.styleCode == 6) {
			layoutPage();
			return;
		}

		float width = textFrame.width;
		float height = textFrame.height;
		// Computed from the old left, so a frame dragged across the middle stays on the side it
		// started on.
		float centerX = width / 2.0f + textFrame.left;

		float newLeft = textFrame.left + dx / scale;
		textFrame.left = newLeft;
		float newTop = textFrame.top + dy / scale;
		textFrame.top = newTop;

		// Page index 3 keeps inner margins: 10% of pageW at the left, 9% of pageH at the top, and
		// a bottom margin of 0.12 or 0.14 of pageH depending on orientation.
		if (page.index == 3) {
			// Keep within the left or right half
			float bottomMarginFactor = PageRenderer.orientationName(template.cardType).equals("landscape") ? 0.14f : 0.12f;

			if (centerX < pageW) {
				// Left side
				if (textFrame.left < pageW * 0.1) {
					textFrame.left = 0.1f * pageW;
				}
				if (textFrame.top < pageH * 0.09f) {
					textFrame.top = pageH * 0.09f;
				}
				if (textFrame.left + textFrame.width > pageW) {
					textFrame.left = textFrame.left - (textFrame.width + textFrame.left - pageW);
				}
				// When the bottom edge plus the 9% margin passes pageH, the frame is moved up by
				// the margin factor plus the overshoot. With pageH 1000, top 900, height 80 and
				// factor 0.12, the test gives 1070 > 1000 and the new top is 900 − (120 − 20) =
				// 800.
				textFrame.top = (textFrame.top + textFrame.height + pageH * 0.09f > pageH)
						? (textFrame.top - (pageH * bottomMarginFactor + (textFrame.height + textFrame.top - pageH)))
						: textFrame.top;
			} else {
				// Right side
				if (textFrame.left < pageW) {
					textFrame.left = pageW;
				}
				if (textFrame.top < pageH * 0.09f) {
					textFrame.top = pageH * 0.09f;
				}
				if (textFrame.left + textFrame.width + 0.1f * pageW > pageW * 2.0f) {
					textFrame.left = textFrame.left
							- (textFrame.width + textFrame.left - pageW * 2.0f + 0.1f * pageW);
				}
				textFrame.top = (textFrame.top + textFrame.height + pageH * 0.09f > pageH)
						? (textFrame.top - (pageH * bottomMarginFactor + (textFrame.height + textFrame.top - pageH)))
						: textFrame.top;
			}
		} else {
			// General logic
			if (centerX < pageW) {
				// Without margins the frame is kept within its half, from 0 to pageW or from pageW
				// to 2×pageW, and between 0 and pageH vertically; newLeft and newTop hold the
				// unclamped moved values.
				if (newLeft < 0.0f) {
					textFrame.left = 0.0f;
				}
				if (newTop < 0.0f) {
					textFrame.top = 0.0f;
				}
				if (textFrame.left + width > pageW) {
					textFrame.left = textFrame.left - (width + textFrame.left - pageW);
				}
				textFrame.top = (textFrame.top + height > pageH)
						? textFrame.top - (height + textFrame.top - pageH)
						: textFrame.top;
			} else {
				if (newLeft < pageW) {
					textFrame.left = pageW;
				}
				if (newTop < 0.0f) {
					textFrame.top = 0.0f;
				}
				if (textFrame.left + width > pageW * 2.0f) {
					textFrame.left = textFrame.left - (width + textFrame.left - pageW * 2.0f);
				}
				textFrame.top = (textFrame.top + height > pageH)
						? textFrame.top - (height + textFrame.top - pageH)
						: textFrame.top;
			}
		}
		// Redraws the page so the sticker and the fixed text appear at the clamped position.
		layoutPage();
	}

	/**
	 * Frees every bitmap this fragment holds and clears the views that show them, so the next
	 * layoutPage allocates fresh ones. Photo cells are found through imageCellIds for the first
	 * imageFrames.size() frames. When page is still null, as on a fragment's first layout, no
	 * cells are visited.
	 */
	public void releaseBitmaps() {
		if (backgroundDrawable != null
				&& ((BitmapDrawable) backgroundDrawable).getBitmap() != null) {
			((BitmapDrawable) backgroundDrawable).getBitmap().recycle();
		}
		backgroundView.setImageDrawable(null);
		pageEffectView.setImageBitmap(null);

		if (backgroundBitmap != null) {
			backgroundBitmap.recycle();
		}
		backgroundBitmap = null;
		iconView.setImageBitmap(null);

		if (canvasBitmap != null) {
			canvasBitmap.recycle();
		}
		canvasBitmap = null;
		resizeBorderView.setImageBitmap(null);

		if (resizeBitmap != null) {
			resizeBitmap.recycle();
		}
		resizeBitmap = null;
		int c = 0;

		if (page != null && page.imageFrames != null) {
			c = page.imageFrames.size();
		}

		for (int i = 0; i < c; i++) {
			FrameLayout imageFrame = rootView
					.findViewById(imageCellIds[i]);

			if (imageFrame != null) {
				CalendarImageCell image = (CalendarImageCell) imageFrame
						.getChildAt(0);

				if (image.photoBitmap != null) {
					image.photoBitmap.recycle();
				}
				image.setImageBitmap(null);
			}
		}

		// Only a request to run garbage collection; the runtime may ignore it.
		System.gc();
	}

	/**
	 * Makes a text frame the current selection. Any selected photo cell is deselected by hiding
	 * the second child of its parent frame, resetting its selectState and hiding the resize
	 * outline, and then the text control bar is shown.
	 */
	public void selectElement(int selectedIndex) {
		this.selectedIndex = selectedIndex;
		CalendarPage.TextFrame textFrame = this.page.textFrames.get(selectedIndex);
		this.page.getPageWidth();
		this.page.getPageHeight();

		if (this.selectedCell != null) {
			FrameLayout cellFrame = (FrameLayout) selectedCell.getParent();
			cellFrame.getChildAt(1).setVisibility(View.GONE);
			selectedCell.selectState = 0;
			this.selectedCell = null;
			resizeBorderView.setVisibility(View.GONE);
		}

		textControlBar.setVisibility(View.VISIBLE);
	}

	/**
	 * Draws the page layers in order: the background into backgroundView, the shadow into
	 * pageEffectView, then icons, overlay icons, the page-3 S8 bottom image and the fixed text
	 * into canvasBitmap, and finally text stickers into textEditView. It depends on layoutPage
	 * having set scale, canvasWidth, canvasHeight and canvasBitmap first.
	 */
	public void renderPage() {
		String fileName;
		FileInputStream inputStream;
		Bitmap bmp;
		try {
			fileName = page.getBackgroundFilename();
			backgroundDrawable = null;

			try {
				// 파일이 없으면 FileNotFoundException으로 건너뛴다
				inputStream = new FileInputStream(StoragePaths.calendarBackgroundPath + fileName);
				// Decoded with a size target of a quarter of the canvas, for example 250×375 for a
				// 1000×1500 canvas, and then stretched to the full canvas by setBounds.
				bmp = PageRenderer.decodeSampledBitmap(StoragePaths.calendarBackgroundPath + fileName, (int) canvasWidth / 4, (int) canvasHeight / 4);
				backgroundDrawable = new BitmapDrawable(bmp);
			} catch (FileNotFoundException e) {
			}

			if (backgroundDrawable != null) {
				backgroundDrawable.setBounds(0, 0, (int) canvasWidth, (int) canvasHeight);
				backgroundView.setImageDrawable(backgroundDrawable);
			}

		} catch (Exception e) {
		}
		
		// A null shadow leaves the effect view unchanged; releaseBitmaps has already cleared it.
		backgroundBitmap = loadShadow();
		
		if (backgroundBitmap != null) { 
			pageEffectView.setImageBitmap(backgroundBitmap);
		}
	
		BitmapDrawable iconDrawable = null;
		// The icon view shows the same bitmap the canvas draws into, so whatever is drawn below
		// appears in it.
		Canvas overlayCanvas = new Canvas(canvasBitmap);
		iconView.setImageBitmap(canvasBitmap);

		float iconLeft, iconTop, iconRight, iconBottom;
		for (CalendarPage.IconFrame icon : page.icons) { 
			try {
				// For template S8, grid icons are left out when page.showControls is false.
				if (template.templateCode != null && template.templateCode.equals("S8")) {
					if (page.showControls == false && icon.iconId.equals("calendar_gridicon")) {
						continue;
					}
				}
			} catch (Exception e) {
			}

			try {
				// 아이콘 영역
				iconLeft = icon.left * scale;
				iconTop = icon.top * scale;
				iconRight = (icon.left + icon.width) * scale;
				iconBottom = (icon.top + icon.height) * scale;

				try {
					inputStream = new FileInputStream(StoragePaths.calendarGridPath + icon.fileName);
					iconDrawable = new BitmapDrawable(context.getResources(), inputStream);
					iconDrawable.setBounds((int) iconLeft, (int) iconTop, (int) iconRight, (int) iconBottom);
					iconDrawable.draw(overlayCanvas);

					iconView.setImageBitmap(canvasBitmap);
				} catch (FileNotFoundException fe) {
				} catch (OutOfMemoryError oe) {
					oe.printStackTrace();
				}

				// The decoded icon is recycled once its pixels are on the canvas.
				if (iconDrawable.getBitmap() != null) {
					iconDrawable.getBitmap().recycle();
				}
			} catch (Exception e) {
				Logger.logError(new StringBuilder("s_"), icon.fileName, "Load icon error", e);
			}
		}

		BitmapDrawable overlayIconDrawable = null;
		
		float overlayLeft, overlayTop, overlayRight, overlayBottom;
		
		// Overlay icons come from the icon folder rather than the grid folder, and a missing file
		// skips only that icon.
		for (CalendarPage.IconFrame icon : page.overlayIcons) {
			
				try {
					if (template.templateCode != null && template.templateCode.equals("S8")) {
						if (page.showControls == false && icon.iconId.equals("calendar_gridicon")) {
							continue;
						}
					}
					
					overlayLeft = icon.left * scale;
					overlayTop = icon.top * scale;
					overlayRight = (icon.left + icon.width) * scale ;
					overlayBottom = (icon.top + icon.height) * scale ;
					
					try {
							inputStream = new FileInputStream(StoragePaths.calendarIconPath + icon.fileName);
							overlayIconDrawable = new BitmapDrawable(inputStream);
					} catch (FileNotFoundException e) {
						Log.d("PJSLOG", "file not found");
						continue;
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
					
					overlayIconDrawable.setBounds((int) overlayLeft, (int) overlayTop, (int) overlayRight, (int) overlayBottom);
					overlayIconDrawable.draw(overlayCanvas);

					if (overlayIconDrawable.getBitmap() != null) {
						overlayIconDrawable.getBitmap().recycle();
					}
					
				} catch (Exception e) {
					Logger.logError(new StringBuilder("s_"), icon.fileName, "Load icon error", e);
				}

			}

		BitmapDrawable bottomDrawable = null;

		try { 

			// For template S8 on page index 3, an image is drawn across the full page width and
			// anchored to the bottom. overlayScale is image pixels per page unit; for example, a
			// 1000×200 image on a page 500 wide gives 2, so the image is 100 units tall, and on a
			// page 700 tall it starts at (700 − 100) × scale.
			if (page.index == 3 && template.templateCode != null && template.templateCode.equals("S8")) {

				try {

					inputStream = new FileInputStream(StoragePaths.calendarGridPath + template.outputName);
					bottomDrawable = new BitmapDrawable(inputStream);

					float overlayScale = bottomDrawable.getIntrinsicWidth() / page.getPageWidth();
					page.getPageWidth();
					bottomDrawable.getIntrinsicHeight();

					int overlayTopPx = (int) ((page.getPageHeight() - bottomDrawable.getIntrinsicHeight() / overlayScale) * scale);
					int overlayLeftPx = 0;
					bottomDrawable.setBounds(overlayLeftPx, overlayTopPx, (int) (page.getPageWidth() * scale), (int) (page.getPageHeight() * scale));
					bottomDrawable.draw(overlayCanvas);

				} catch (FileNotFoundException e) {
					Log.d("PJSLOG", "file not found");
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}

				if (bottomDrawable.getBitmap() != null) {
					bottomDrawable.getBitmap().recycle();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Stickers are rebuilt from scratch on every render, so indexes always follow the current
		// page.textFrames order.
		textEditView.invalidate();
		textEditView.entities.clear();

		for (int index = 0; index < page.textFrames.size(); index++) {
			CalendarPage.TextFrame textFrame = page.textFrames.get(index);

			float width = textFrame.width;
			float height = textFrame.height;
			float left = textFrame.left;
			float top = textFrame.top;
			String text = textFrame.text;

			int fontSize = textFrame.fontSize;
			int r = textFrame.red;
			int g = textFrame.green;
			int b = textFrame.blue;
			String fontFamily = textFrame.fontFamily;
			Paint.Align alignment = textFrame.textAlign;
			// Overwrites the model's vertical alignment with "top" on each render.
			textFrame.verticalAlign = "top";

			// Style codes 7, 8 and 11 force the nanumgothic font, and style code 8 replaces the
			// text with today's date formatted by PageRenderer.
			if (textFrame.styleCode == 5 || textFrame.styleCode == 6) {
				textFrame.text = text;
			} else if (textFrame.styleCode == 7) {
				fontFamily = "nanumgothic";
				textFrame.text = text;
				Log.w("PB_PageFrag", "GlobalConst.TEXT_TYPE_AUTHOR" + textFrame.text);
			} else if (textFrame.styleCode == 8) {
				Date date = new Date();
				text = PageRenderer.formatDate(date);
				fontFamily = "nanumgothic";
				textFrame.text = text;
			} else if (textFrame.styleCode == 11) {
				fontFamily = "nanumgothic";
			}

			// An empty frame whose style code is not 7, 6 or −1 gets a placeholder icon instead of
			// text, a date icon when lineSpacing is 10 and a text icon otherwise. The icon is
			// shrunk to the frame's pixel width with its aspect kept; for example, a 300×100 icon
			// in a frame 100 units wide at scale 2 becomes 200×66. Only pages 1 and 3 add it as a
			// sticker, centred on the frame.
			if (text != null && text.length() < 1 && textFrame.styleCode != 7 && textFrame.styleCode != 6 && textFrame.styleCode != -1) {
				Resources resources;
				if (textFrame.lineSpacing == 10) {// date item
					resources = getResources();
					int bitmap = R.drawable.date;
					Bitmap arrowBitmap = ((BitmapDrawable) resources.getDrawable(bitmap)).getBitmap();
					float scaledWidth = arrowBitmap.getWidth();
					if (scaledWidth > width * scale) {
						arrowBitmap = AppUtils.scaleBitmap(context, (int) (scale * width),
								(int) (arrowBitmap.getHeight() * scale * width / arrowBitmap.getWidth()), arrowBitmap, 0);
					}
					BitmapDrawable arrowDrawable = new BitmapDrawable(arrowBitmap);
					if (page.index == 1 || page.index == 3) {
						textEditView.addDrawableSticker(getActivity(), arrowDrawable, false,
								(width / 2.0f + left) * scale - arrowBitmap.getWidth() / 2,
								(height / 2.0f + top) * scale - arrowBitmap.getHeight() / 2,
								arrowBitmap.getWidth(), arrowBitmap.getHeight(), index);
					}
				} else {// text item
					resources = getResources();
					int bitmap = R.drawable.text;
					Bitmap arrowBitmap = ((BitmapDrawable) resources.getDrawable(bitmap)).getBitmap();
					float scaledWidth = arrowBitmap.getWidth();
					if (scaledWidth > width * scale) {
						arrowBitmap = AppUtils.scaleBitmap(context, (int) (scale * width),
								(int) (arrowBitmap.getHeight() * scale * width / arrowBitmap.getWidth()), arrowBitmap, 0);
					}
					BitmapDrawable arrowDrawable = new BitmapDrawable(arrowBitmap);
					if (page.index == 1 || page.index == 3) {
						textEditView.addDrawableSticker(getActivity(), arrowDrawable, false,
								(width / 2.0f + left) * scale - arrowBitmap.getWidth() / 2,
								(height / 2.0f + top) * scale - arrowBitmap.getHeight() / 2,
								arrowBitmap.getWidth(), arrowBitmap.getHeight(), index);
					}
				}
				continue;
			}

			int color = Color.rgb(r, g, b);
			// Text is wrapped to the frame width and rendered in page units; the bitmap is scaled
			// to pixels further below.
			text = PageRenderer.wrapText(context, text, fontFamily, color, fontSize, width, alignment);
			Bitmap textBitmap = PageRenderer.createPlainTextBitmap(context, text, fontFamily, color, fontSize, width, alignment);

			// The frame grows to fit the rendered text, and the clamps below may shrink it again.
			if (height < textBitmap.getHeight()) {
				height = textBitmap.getHeight();
			}

			if (textFrame.verticalAlign.equals("middle")) {
				float resultTop = (height - textBitmap.getHeight()) / 2f;
				top = top + resultTop;
			} else if (textFrame.verticalAlign.equals("bottom")) {
				top = top + (height - textBitmap.getHeight());
			}

			// Per-card-type insets shift the allowed text area inside the fixed margins, 51
			// vertical, 45.2 horizontal and 22.6 content; card type 33 also lowers the vertical
			// margin to 11, and card types not listed keep zero insets.
			int layoutCode = this.template.cardType;
			float topInsetOffset = 0.0f;
			float sideInsetOffset = 0.0f;
			float bottomInsetOffset = 0.0f;
			float pageMarginVertical = 51.0f;
			float pageMarginHorizontal = 45.2f;
			float contentMargin = 22.6f;

			if (layoutCode == 24) {
				topInsetOffset = 0.0f;
				sideInsetOffset = 0.0f;
				bottomInsetOffset = 0.0f;
			} else if (layoutCode == 23) {
				topInsetOffset = 15.0f;
				sideInsetOffset = 6.6f;
				bottomInsetOffset = 15.0f;
			} else if (layoutCode == 22) {
				topInsetOffset = 15.0f;
				sideInsetOffset = 6.6f;
				bottomInsetOffset = -21.8f;
			} else if (layoutCode == 21) {
				topInsetOffset = 41.4f;
				sideInsetOffset = 18.5f;
				bottomInsetOffset = -9.9f;
			} else if (layoutCode == 27) { 
				topInsetOffset = -9.9f;
				sideInsetOffset = 18.5f;
				bottomInsetOffset = 41.4f;
			} else if (layoutCode == 26) { 
				topInsetOffset = 0.0f;
				sideInsetOffset = 0.0f;
				bottomInsetOffset = -28.4f;
			} else if (layoutCode == 28) { 
				topInsetOffset = -28.4f;
				sideInsetOffset = 0.0f;
				bottomInsetOffset = 0.0f;
			} else if (layoutCode == 31 || layoutCode == 34) { 
				topInsetOffset = 28.3f;
				sideInsetOffset = 0.0f;
				bottomInsetOffset = -28.4f;
			} else if (layoutCode == 30) {
				sideInsetOffset = 7.1f;
				topInsetOffset = 53.6f;
				bottomInsetOffset = -21.3f;
			} else if (layoutCode == 25) { 
				topInsetOffset = 83.0f;
				sideInsetOffset = 36.9f;
				bottomInsetOffset = 8.5f;
			} else if (layoutCode == 29) { 
				topInsetOffset = 53.6f;
				sideInsetOffset = 7.1f;
				bottomInsetOffset = -21.3f;
			} else if (layoutCode == 33) { 
				topInsetOffset = 30.0f;
				sideInsetOffset = -10.0f;
				bottomInsetOffset = 0.4f;
				pageMarginVertical = 11.0f;
			}
			// Clamps frames other than style code 6 and writes the results back to the model. For
			// card type 23 on a page 600 wide, the width is capped at 600 − (6.6 + 45.2 + 6.6) =
			// 541.6 and left is at least 29.2. The top limit is applied after the bottom limit, so
			// the top margin wins when both conflict.
			if (textFrame.styleCode != 6) {
				float pageW = page.getPageWidth();
				float pageH = page.getPageHeight();

				if (width > pageW - (sideInsetOffset + pageMarginHorizontal + sideInsetOffset)) {
					width = pageW - (sideInsetOffset + pageMarginHorizontal + sideInsetOffset);
				}
				textFrame.width = width;

				if (height > pageH - (pageMarginVertical + pageMarginVertical + topInsetOffset + bottomInsetOffset)) {
					height = pageH - (pageMarginVertical + pageMarginVertical + topInsetOffset + bottomInsetOffset);
				}
				textFrame.height = height;

				if (textFrame.left < sideInsetOffset + contentMargin) {
					textFrame.left = sideInsetOffset + contentMargin;
				}
				if (textFrame.left + width > pageW - (sideInsetOffset + contentMargin)) {
					textFrame.left = pageW - (sideInsetOffset + contentMargin) - width;
				}
				// The local left always follows the clamped model, while the local top changes
				// only when a limit was hit.
				left = textFrame.left;
				if (textFrame.top + height > pageH - (bottomInsetOffset + pageMarginVertical)) {
					top = pageH - (bottomInsetOffset + pageMarginVertical) - height;
					textFrame.top = top;
				}
				if (textFrame.top < pageMarginVertical + topInsetOffset) {
					top = pageMarginVertical + topInsetOffset;
					textFrame.top = top;
				}
			}

			// The text bitmap is scaled by scale, so its pixel size matches the frame's size on
			// screen.
			int resizedWidth = (int) (scale * textBitmap.getWidth());
			int resizedHeight = (int) (scale * textBitmap.getHeight());
			Bitmap resizedBitmap = AppUtils.scaleBitmap(context, resizedWidth, resizedHeight, textBitmap, 0);

			// Style code 6 text is rotated 90 degrees, which swaps the bitmap's width and height.
			if (textFrame.styleCode == 6) {
				Matrix matrix = new Matrix();
				matrix.postRotate(90.0f);
				Bitmap rotatedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0, resizedBitmap.getWidth(),
						resizedBitmap.getHeight(), matrix, true);
				resizedBitmap.recycle();
				resizedBitmap = rotatedBitmap;
			}

			BitmapDrawable drawable = new BitmapDrawable(resizedBitmap);

			if (textFrame.styleCode == 6) {
				// 세로글씨로 복사
				float verticalRight = (left + width / 2) + height / 2 - 4;
				float verticalLeft = (left + width / 2) - height / 2 - 4;
				float verticalTop = top + height / 2 - width / 2;
				float verticalBottom = top + height / 2 + width / 2;

				drawable.setBounds((int) (scale * verticalLeft), (int) (scale * verticalTop), (int) (scale * verticalRight),
						(int) (scale * verticalBottom)); 
				
				// left+width정중앙위치로 구하고, 그 정중앙에서 height를 좌우로양분하고 가로에서 4만빼준다.
				drawable.draw(overlayCanvas);

				continue;
			} else if (textFrame.styleCode == 11
					|| textFrame.styleCode == 8
					|| textFrame.styleCode == 7) {
				drawable.setBounds((int) (scale * left), (int) (scale * top),
						(int) (scale * left + resizedBitmap.getWidth()),
						(int) (scale * top + resizedBitmap.getHeight()));
				drawable.draw(overlayCanvas);
				continue;
			}
			textEditView.addDrawableSticker(getActivity(), drawable, false, scale * left, scale * top,
					resizedBitmap.getWidth(), resizedBitmap.getHeight(), index);

		}
	}
 
	/**
	 * Rebuilds the whole page view from the model. It quits early, and may repost itself through
	 * editHandler, when the page list is empty or the container or captured area has not been
	 * measured. Otherwise it fits the page, sets scale, allocates canvasBitmap, calls renderPage,
	 * and then inflates and binds the photo cells.
	 */
	public void layoutPage() {
		// Bitmaps are released before page is replaced, so releaseBitmaps looks up cells using the
		// previous page's frame count.
		hideTextControls();
		releaseBitmaps();

		// The page list is static on the activity for the current orientation; with no pages,
		// nothing is laid out.
		if (PageRenderer.orientationName(template.cardType).equals("portrait")) {
			if (CalendarEditActivity.pages == null || CalendarEditActivity.pages.size() < 1) {
				return;
			}
			page = CalendarEditActivity.pages.get(pageIndex);
		} else {
			if (CalendarEditLandscapeActivity.pages == null || CalendarEditLandscapeActivity.pages.size() < 1) {
				return;
			}
			page = CalendarEditLandscapeActivity.pages.get(pageIndex);
		}

		View capturedParent = rootView.findViewById(R.id.captured_layout_parent);
		float pageW = page.getPageWidth();
		float pageH = page.getPageHeight();

		// 용지 종류에 따른 너비/높이 정하기
		if (page.index == 1 &&
				(page.layoutCode == 21 || page.layoutCode == 22 || page.layoutCode == 23 || page.layoutCode == 24 || page.layoutCode == 30 || page.layoutCode == 31 || page.layoutCode == 34 || page.layoutCode == 26 || 
						page.layoutCode == 25 || page.layoutCode == 27 || page.layoutCode == 28 || page.layoutCode == 29 || page.layoutCode == 33 )
		 
				|| (page.index != 1 &&
				(template.cardType == 21 || template.cardType == 22 || template.cardType == 23 || template.cardType == 24
				|| page.layoutCode == 30 || page.layoutCode == 31 || page.layoutCode == 34 || page.layoutCode == 26
				||  page.layoutCode == 25 || page.layoutCode == 27 || page.layoutCode == 28 || page.layoutCode == 29 || page.layoutCode == 33 ))) {
			// For the listed codes, the page's own size becomes the layout size; offsets equal to
			// the size make the padding below zero.
			pageWidthUnits = pageW;
			pageHeightUnits = pageH;
			pageOffsetX = pageW + 0;
			pageOffsetY = pageH + 0;
		}

		// Measured only once; onDestroyView clears these values so a new view is measured again.
		if (baseHeight == 0.0f && baseWidth == 0.0f) {
			baseWidth = pageContainer.getWidth();
			baseHeight = pageContainer.getHeight();
		}

		// A zero width means the container has not been laid out yet, so layout is tried again in
		// 100 ms.
		if (baseWidth <= 0.0f) {
			editHandler.sendEmptyMessageDelayed(0, 100);
			return;
		}

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(0, 0);
		LinearLayout.LayoutParams effectLayoutParams;
		LinearLayout.LayoutParams pageParams = (LinearLayout.LayoutParams) pageContainer.getLayoutParams();
		effectLayoutParams = (LinearLayout.LayoutParams) pageEffectLayout.getLayoutParams();
		LinearLayout.LayoutParams effectParams = effectLayoutParams;

		// Fits the page inside the container while keeping its ratio. For example, a 1080×1600
		// container (ratio 1.48) holding a 600×900 page (ratio 1.5) fits by height: 1600 high,
		// 1066 wide, and scale 1600/900 ≈ 1.78.
		float worldRatio = pageHeightUnits / pageWidthUnits;
		float viewRatio = baseHeight / baseWidth;

		if (viewRatio >= worldRatio) {
			// 화면이 세로로 길어 너비를 기준으로 크기 결정
			pageParams.width = (int) baseWidth;
			pageParams.height = (int) (worldRatio * baseWidth);
			effectParams.width = (int) baseWidth;
			effectParams.height = (int) (worldRatio * baseWidth);
			scale = baseWidth / pageWidthUnits;
		} else {
			// 화면이 가로로 넓어 높이를 기준으로 크기 결정
			pageParams.height = (int) baseHeight;
			pageParams.width = (int) (baseHeight / worldRatio);
			effectParams.height = (int) baseHeight;
			effectParams.width = (int) (baseHeight / worldRatio);
			scale = baseHeight / pageHeightUnits;
		}

		pageContainer.setLayoutParams(pageParams);

		capturedLayoutBase.setPadding((int) (0.0f * scale), (int) (0.0f * scale),
				(int) ((pageWidthUnits - pageOffsetX) * scale), (int) ((pageHeightUnits - pageOffsetY) * scale));

		// The shadow container grows by a fixed number of pixels per card type, and the effect
		// view's margins move the shadow inside that space.
		if (template.cardType == 21 || template.cardType == 22) {
			effectParams.height += 80;
			pageEffectLayout.setLayoutParams(effectParams);
			RelativeLayout.LayoutParams effectViewParams = (RelativeLayout.LayoutParams) pageEffectView.getLayoutParams();
			effectViewParams.topMargin = 23;
		} else if (template.cardType == 26) {
			effectParams.height += 130;
			pageEffectLayout.setLayoutParams(effectParams);
			RelativeLayout.LayoutParams effectViewParams = (RelativeLayout.LayoutParams) pageEffectView.getLayoutParams();
			effectViewParams.topMargin = 12;
			effectViewParams.bottomMargin = 33; 
		} else if (template.cardType == 25) { 
			effectParams.height += 135;
			pageEffectLayout.setLayoutParams(effectParams);
			RelativeLayout.LayoutParams effectViewParams = (RelativeLayout.LayoutParams) pageEffectView.getLayoutParams();
			effectViewParams.topMargin = 35;
		} else if (template.cardType == 27) {
			effectParams.height += 90;
			pageEffectLayout.setLayoutParams(effectParams);
			RelativeLayout.LayoutParams effectViewParams = (RelativeLayout.LayoutParams) pageEffectView.getLayoutParams();
			effectViewParams.topMargin = 0;
		} else if (template.cardType == 28) {
			effectParams.height += 145;
			pageEffectLayout.setLayoutParams(effectParams);
			RelativeLayout.LayoutParams effectViewParams = (RelativeLayout.LayoutParams) pageEffectView.getLayoutParams();
			effectViewParams.topMargin = 0;
		} else if (template.cardType == 29) {
			effectParams.height += 90;
			effectParams.width += 30;
			pageEffectLayout.setLayoutParams(effectParams);
			RelativeLayout.LayoutParams effectViewParams = (RelativeLayout.LayoutParams) pageEffectView.getLayoutParams();
			effectViewParams.topMargin = 0; 
		} else if (template.cardType == 23 || template.cardType == 24) {
			if (page.index == 1 || page.index == 9) {

				effectParams.height += 56;

				RelativeLayout.LayoutParams effectViewParams = (RelativeLayout.LayoutParams) pageEffectView.getLayoutParams();
				effectViewParams.topMargin = 11;
				effectViewParams.bottomMargin = 28;
			} else if (page.index == 8 || page.index == 3) {

				effectParams.height += 56;

				RelativeLayout.LayoutParams effectViewParams = (RelativeLayout.LayoutParams) pageEffectView.getLayoutParams();
				effectViewParams.topMargin = 28;
				effectViewParams.bottomMargin = 11;
			}
			
		} else if (template.cardType == 31 || template.cardType == 34) {
			effectParams.height += 38;
			pageEffectLayout.setLayoutParams(effectParams);
			RelativeLayout.LayoutParams effectViewParams = (RelativeLayout.LayoutParams) pageEffectView.getLayoutParams();
			effectViewParams.topMargin = 0;
		} else if (template.cardType == 30) {
			effectParams.height += 38;
			pageEffectLayout.setLayoutParams(effectParams);
			RelativeLayout.LayoutParams effectViewParams = (RelativeLayout.LayoutParams) pageEffectView.getLayoutParams();
			effectViewParams.topMargin = 0;

		} else if (template.cardType == 33) {
			effectParams.height += 120;
			effectParams.width += 12;
			pageEffectLayout.setLayoutParams(effectParams);
			RelativeLayout.LayoutParams effectViewParams = (RelativeLayout.LayoutParams) pageEffectView.getLayoutParams();
			effectViewParams.topMargin = 35; 
		} 

		// 캡처 영역에서 좌우/상하 여백을 뺀 크기
		float capturedW = capturedParent.getWidth() - scale * 0.0f - (pageWidthUnits - pageOffsetX) * scale;
		float capturedH = capturedParent.getHeight() - scale * 0.0f - (pageHeightUnits - pageOffsetY) * scale;

		// A captured area that is not yet measured sends the layout back through editHandler.
		if (capturedW <= 0.0f) {
			editHandler.sendEmptyMessageDelayed(0, 100);
			return;
		}

		// Only the first measurement is kept, so later layouts draw at the same canvas size.
		if (canvasWidth == 0.0f) {
			canvasWidth = capturedW;
			canvasHeight = capturedH;
		} else {
			capturedW = canvasWidth;
			capturedH = canvasHeight;
		}

		LinearLayout.LayoutParams capturedViewParams = (LinearLayout.LayoutParams) capturedParent.getLayoutParams();
		float pageRatio = page.getPageHeight() / page.getPageWidth();
		float capturedViewRatio = capturedH / capturedW;

		// The captured view is fitted to the page ratio in the same way as the container, using
		// its width when the area is relatively taller and its height otherwise.
		if (capturedViewRatio >= pageRatio) {
			// 너비 기준
			capturedViewParams.width = (int) capturedW;
			capturedViewParams.height = (int) (capturedW * pageRatio);
		} else {
			// 높이 기준
			capturedViewParams.height = (int) capturedH;
			capturedViewParams.width = (int) (capturedH / pageRatio);
		}

		capturedParent.setLayoutParams(capturedViewParams);

		// Allocated before renderPage, which draws icons and text into it.
		canvasBitmap = Bitmap.createBitmap(capturedViewParams.width, capturedViewParams.height,
				Bitmap.Config.ARGB_8888);

		renderPage();

		// 드래그 레이어 제거
		int childCount = capturedLayout.getChildCount();
		for (int i = 0; i < childCount; i++) {
			if (capturedLayout.getChildAt(i).getId() == R.id.drag_layer) {
				capturedLayout.removeViewAt(i);
			}
		}

		int imageCount = page.imageFrames.size();
		int layoutType;
		 
		 // Layout resources exist for 1 to 9 image frames; any other count inflates no photo
		 // cells.
		 switch (imageCount) {
		 case 1:
		  layoutType = R.layout.calendar_1_1;
		  break;
		 case 2:
		  layoutType = R.layout.calendar_2_1;
		  break;
		 case 3:
		  layoutType = R.layout.calendar_3_1;
		  break;
		 case 4:
		  layoutType = R.layout.calendar_4_1;
		  break;
		 case 5:
		  layoutType = R.layout.calendar_5_1;
		  break;
		 case 6:
		  layoutType = R.layout.calendar_6_1;
		  break;
		 case 7:
		  layoutType = R.layout.calendar_7_1;
		  break;
		 case 8:
		  layoutType = R.layout.calendar_8_1;
		  break;
		 case 9:
		  layoutType = R.layout.calendar_9_1;
		  break;
		 default:
		  layoutType = -999;
		  break;
		 }

		if (layoutType != -999) {
			// Inflating with a root attaches the layout and returns that root, so inner is
			// capturedLayout and the lookups search the whole captured tree.
			View inner = LayoutInflater.from(context).inflate(layoutType, capturedLayout);
			inner.setVisibility(View.VISIBLE);

			for (int i = 0; i < imageCount; i++) {
				View left = inner.findViewById(imgLeftIds[i]);
				View right = inner.findViewById(layoutRightIds[i]);
				View top = inner.findViewById(imgTopIds[i]);
				View image = inner.findViewById(imageCellIds[i]);

				// Positions become LinearLayout weights, with the page width mapped to 1200 and
				// the height to 1800. For example, a frame at left 50 on a page 600 wide gets a
				// left weight of 50/600 × 1200 + 1 = 101.
				setLayoutWeight(left, page.imageFrames.get(i).left / page.getPageWidth() * 1200.0f + 1.0f);
				setLayoutWeight(right, page.imageFrames.get(i).width / page.getPageWidth() * 1200.0f);
				setLayoutWeight(top, page.imageFrames.get(i).top / page.getPageHeight() * 1800.0f);
				setLayoutWeight(image, page.imageFrames.get(i).height / page.getPageHeight() * 1800.0f);
			}

			// One controller is kept across layouts and handed to the new drag layer and to each
			// cell.
			if (dragController == null) {
				dragController = new CalendarDragController(context);
			}

			dragLayer = rootView.findViewById(R.id.drag_layer);
			dragLayer.setDragController(dragController);
			dragLayer.setPager(viewPager);
			dragController.dragLayer = dragLayer;

			int frameCount = page.imageFrames.size();
			page.photos.size();

			for (int i = 0; i < frameCount; i++) {
				FrameLayout cellLayout = rootView.findViewById(imageCellIds[i]);
				CalendarImageCell cellImage = (CalendarImageCell) cellLayout.getChildAt(0);
				cellImage.setDragController(dragController);
				cellImage.setViewPager(viewPager);

				// The photo list is padded with null so that photo i lines up with frame i.
				if (i >= page.photos.size()) {
					page.photos.add(null);
				}

				if (page.photos.get(i) != null) {
					PhotoEdit photo = page.photos.get(i);
					CalendarPage.ImageFrame frame = page.imageFrames.get(i);

					// A 3 dp border, with the stroke inset half of it.
					cellImage.borderWidth = PageRenderer.dpToPx(cellImage.context, 3f);
					cellImage.strokeInset = (int) (cellImage.borderWidth / 2f);
					cellImage.cellState = photo;

					int orientation = photo.exifRotation;
					// Loaded with a size target of 512 and turned by the photo's EXIF rotation;
					// the cell's size fields come from the loaded bitmap.
					Bitmap photoBitmap = AppUtils.loadBitmapRotated(photo.filePath, 512, orientation);

					cellImage.setImageBitmap(photoBitmap);
					cellImage.pageFragment = this;
					cellImage.cellWidth = photoBitmap.getWidth();
					cellImage.cellHeight = photoBitmap.getHeight();
					cellImage.srcInfo = frame;

					// photo.quality picks the mask shape for values 0 to 5; any other value falls
					// back to the plain rectangle.
					switch (photo.quality) {
					case 0:
						cellImage.maskResId = R.drawable.mask_rect;
						break;
					case 1:
						cellImage.maskResId = R.drawable.mask_ellips;
						break;
					case 2:
						cellImage.maskResId = R.drawable.mask_star;
						break;
					case 3:
						cellImage.maskResId = R.drawable.mask_trangle;
						break;
					case 4:
						cellImage.maskResId = R.drawable.mask_rect2;
						break;
					case 5:
						cellImage.maskResId = R.drawable.mask_rect3;
						break;
					default:
						cellImage.maskResId = R.drawable.mask_rect;
						break;
					}

					BitmapDrawable maskDrawable = (BitmapDrawable) cellImage.getResources().getDrawable(cellImage.maskResId);
					cellImage.cellBitmap = maskDrawable.getBitmap();
					cellImage.bitmapPaint.setAntiAlias(true);
					cellImage.bitmapPaint.setFilterBitmap(true);
					cellImage.bitmapPaint.setDither(true);
					cellImage.bitmapPaint.setSubpixelText(true);
					// DST_IN keeps the pixels already drawn only where this paint's drawing has
					// alpha, so the mask cuts the photo to its shape.
					cellImage.bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
					cellImage.maskPaint.setAntiAlias(true);
					cellImage.maskPaint.setFilterBitmap(true);
					cellImage.maskPaint.setDither(true);
					cellImage.maskPaint.setSubpixelText(true);

					float frameWidth = page.imageFrames.get(i).width;
					float frameHeight = page.imageFrames.get(i).height;
					// The photo must meet the pixel size computed for the frame and the card's
					// print size in both dimensions; when either is short, the third child of the
					// cell, a warning overlay, is shown.
					String printSize = "15x10"; 
					int safeZoneWidth = PageRenderer.computeScaledWidth(150, page.getPageWidth(), page.getPageHeight(),
							printSize, frameWidth, PageRenderer.codeToPrintSize(template.cardType));
					int safeZoneHeight = PageRenderer.computeScaledHeight(150, page.getPageWidth(), page.getPageHeight(),
							printSize, frameHeight, PageRenderer.codeToPrintSize(template.cardType));

					int imageWidth = page.photos.get(i).imageWidth;
					int imageHeight = page.photos.get(i).imageHeight;

					if (imageWidth >= safeZoneWidth && imageHeight >= safeZoneHeight)
						((RelativeLayout) cellLayout.getChildAt(2)).setVisibility(View.GONE);
					else
						((RelativeLayout) cellLayout.getChildAt(2)).setVisibility(View.VISIBLE);// warning sign

				} else {
					// Frames without a photo show a grey placeholder and are marked disabled.
					Drawable blankDrawable = context.getResources().getDrawable(R.drawable.blank1);
					cellImage.setBackgroundColor(Color.parseColor("#B5B5B5"));
					cellImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
					cellImage.setImageDrawable(blankDrawable);
					cellImage.disabled = true;
				}

				// Re-inflation creates new cell views, so a selection is carried over to the new
				// view whose index tag matches the old one.
				if (selectedCell != null && ((Integer) selectedCell.getTag()).intValue() == i) {
					selectedCell.selectState = 0;
					selectedCell = cellImage;
				}

				cellImage.setTag(Integer.valueOf(i));
				cellImage.setOnClickListener(new PhotoCellClickListener(this));
			}
		}

		textEditView.viewPager = viewPager;
		textEditView.calendarLayer = this;

		// Restores the state requested for the selected cell after the rebuild, then clears the
		// request.
		if (selectedCell != null) {
			selectedCell.selectState = pendingState;
			pendingState = 0;
		}
	}

	/**
	 * Requires the view's parent to be a LinearLayout; setting the params again makes the parent
	 * lay out with the new weight.
	 */
	public final void setLayoutWeight(View view, float weight) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
		params.weight = weight;
		view.setLayoutParams(params);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A fragment that the system recreates (rotation, process restore) comes from the
		// no-argument constructor: it takes its activity as the context, its page index from the
		// arguments, and the calendar and pager from the activity, which has set them up by now.
		if (context == null) {
			context = getActivity();
			// The arguments exist whenever the four-argument constructor was used, because it
			// stores the index there.
			pageIndex = getArguments().getInt("pageIndex");
			if (context instanceof CalendarEditActivity) {
				template = ((CalendarEditActivity) context).product;
				viewPager = ((CalendarEditActivity) context).viewPager;
			} else {
				template = ((CalendarEditLandscapeActivity) context).calendar;
				viewPager = ((CalendarEditLandscapeActivity) context).pager;
			}
		}
		// Not attached here; the fragment manager adds the returned view to the container.
		rootView = (RelativeLayout) inflater.inflate(
				R.layout.calendar_edit_page, container, false);
		RelativeLayout layoutContainer = rootView
				.findViewById(R.id.ly_bg);
		backgroundView = rootView.findViewById(R.id.imvBg);
		pageEffectView = rootView.findViewById(R.id.imvPageEffect);
		capturedLayout = rootView
				.findViewById(R.id.captured_layout);
		pageContainer = rootView
				.findViewById(R.id.lyContainer);
		pageEffectLayout = rootView
				.findViewById(R.id.lyPageEffect);
		iconView = rootView.findViewById(R.id.imvIcon);
		capturedLayoutBase = rootView
				.findViewById(R.id.captured_layout_base);
		borderContainer = rootView
				.findViewById(R.id.borderContainer);
		resizeBorderView = rootView
				.findViewById(R.id.imvResizeBorder);
		textEditView = rootView.findViewById(R.id.viewMultitouch);
		textControlBar = rootView
				.findViewById(R.id.lyTextControlBar);
		RelativeLayout textEditButton = rootView
				.findViewById(R.id.btnTextEdit);
		// Does nothing unless a text frame is selected.
		textEditButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (selectedIndex != -1) {
					promptTextEdit(selectedIndex);
				}
			}
		});

		RelativeLayout deleteTextButton = rootView
				.findViewById(R.id.btnTextDel);
		deleteTextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// After confirmation, a frame with style code 5 is emptied rather than removed, so
				// it stays and shows its placeholder; any other frame is removed, which shifts the
				// indexes of later frames. layoutPage then rebuilds the stickers and
				// hideTextControls resets selectedIndex.
				if (selectedIndex != -1
						&& page.textFrames.size() > selectedIndex) {
					LabeledConfirmDialog dialog = new LabeledConfirmDialog(context,
							"글상자를 삭제하시겠습니까?", "삭제", "취소");

					dialog.show();
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialogInterface) {
							if (((LabeledConfirmDialog) dialogInterface).confirmed) {
								if (page.textFrames.get(selectedIndex).styleCode == 5) {
									page.textFrames.get(selectedIndex).text = "";
								} else {
									page.textFrames.remove(selectedIndex);
								}
								layoutPage();
							}
						}
					});
				}
			}
		});

		// Card types 28 and 26 get extra bottom margin, in pixels, on the outer container.
		if (template.cardType == 28) { 
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rootView
					.findViewById(R.id.lyTotalContainer).getLayoutParams();
			params.bottomMargin = 30;
			LinearLayout wrapper = rootView
					.findViewById(R.id.lyTotalContainer);
			wrapper.setLayoutParams(params);

		} else if (template.cardType == 26) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) rootView
					.findViewById(R.id.lyTotalContainer).getLayoutParams();
			params.bottomMargin = 50;
			LinearLayout wrapper = rootView
					.findViewById(R.id.lyTotalContainer);
			wrapper.setLayoutParams(params);
		}
		// The first layout is delayed so the views have been measured; layoutPage keeps reposting
		// until they have.
		editHandler.sendEmptyMessageDelayed(0, 100);
		return rootView;
	}

	/**
	 * Frees the bitmaps and clears the measured base size, so a recreated view lays out from fresh
	 * measurements.
	 */
	@Override
	public void onDestroyView() {
		releaseBitmaps();
		baseWidth = 0.0f;
		baseHeight = 0.0f;
		super.onDestroyView();
	}
}
