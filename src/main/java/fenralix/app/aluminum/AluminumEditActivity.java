/*
 * Runs the aluminum frame editor: it shows a rendered preview built from the static StickerLayout
 * book and the CartItem frame, lets the user fill photo slots through a picker or an editor, and
 * saves the result to the local cart database plus a PNG thumbnail. Work that touches files, the
 * network or rendering runs in AsyncTask subclasses, and their onPostExecute steps update views
 * and then chain into PreviewTask to redraw. frame.decorations is kept index-aligned with
 * book.frames, and selectedIndex links a tapped slot to the result that comes back through
 * onActivityResult. onCreate starts InitTask, whose onPostExecute wires the click listeners and
 * lays out the slots that taps depend on.
 */
package fenralix.app.aluminum;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.quasaria.AluminumCatalog;
import app.quasaria.AluminumEditDismissListener;
import app.quasaria.CartItem;
import app.quasaria.PrintOption;
import app.cart.CartStore;
import app.velrovia.support.DesignItem;
import app.upload.AluminumOptionDialog;
import app.upload.CartMoveConfirmDialog;
import app.upload.LabeledConfirmDialog;
import app.upload.DesignChangeDialog;
import app.upload.FrameGuideDialog;
import app.upload.OkMessageDialog;
import measure.MeasureFormatter;
import app.model.BookmarkStore;
import app.model.OrderItem;
import app.print.PhotoInfo;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import fenralix.app.CartActivity;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;
import fenralix.app.photoprint.PhotoCache;
import fenralix.app.photoprint.id.PhotoEditActivity;
import fenralix.app.photoprint.id.SelectMainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * The activity itself handles the toolbar and menu buttons registered in InitTask.onPostExecute,
 * while the per-slot views created by layoutFrame use photoClickListener instead.
 */
public class AluminumEditActivity extends FenralixBaseActivity implements View.OnClickListener {

	/**
	 * The item being edited; its decorations list holds one PhotoInfo or null per slot, at the
	 * same index as the slot in book.frames.
	 */
	public CartItem frame;
	/**
	 * Static, so a caller can set it before starting this activity; when not opened from the cart,
	 * InitTask reads it directly without building it.
	 */
	public static StickerLayout book;
	/**
	 * Static cart master record; SaveTask reads it as the row to update when the frame comes from
	 * the cart with an existing index.
	 */
	public static OrderItem cartItem;
	/**
	 * Zero means no cart row yet; it is set from frame.timestamp when opened from the cart and
	 * replaced by the saved row index after SaveTask.
	 */
	public long cartIdx = 0;
	
	public ImageView photoView;
	public RelativeLayout frameLayout;
	
	public boolean fromCart;
	
	/**
	 * Factors from layout units in book to screen pixels, computed by layoutFrame and used to
	 * place the tap targets.
	 */
	public float photoScaleX = 1f;
	public float photoScaleY = 1f;
	
	/**
	 * Index of the highlighted slot, or -1 for none; highlightPhoto and layoutFrame reset it.
	 */
	public int selectedIndex = -1;
	/**
	 * True while the slot at selectedIndex shows the highlighted border, so a second tap on the
	 * same slot clears it.
	 */
	public boolean photoSelected = false;
	
	/**
	 * Tap handler for the slot views that layoutFrame creates; it highlights the slot and, for an
	 * empty one, opens the photo picker.
	 */
	public View.OnClickListener photoClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// The tag is the slot index set in layoutFrame, matching positions in book.frames and
			// frame.decorations.
			int idx = (Integer)v.getTag();
			highlightPhoto(AluminumEditActivity.this, idx);
			
			// Only empty slots open the picker: an index past the end of decorations or a null
			// entry. A slot that already holds a photo is only highlighted here.
			if (!(idx < frame.decorations.size()) || frame.decorations.get(idx) == null) {
				if (book.frames == null) return;
				
				// Finds the option whose bookSize equals frame.frameFile; the loop does not stop
				// at a match, so with several matches the last one wins.
				ArrayList<PrintOption> list = AluminumCatalog.loadOptions(AluminumEditActivity.this, false);
				String sizeInfo = "";
				for (int i = 0; i < list.size(); i++) {
					if (list.get(i).bookSize.equals(frame.frameFile)) {
						sizeInfo = list.get(i).sizeInfo;
					}
				}
				
				// Drops the last three characters and splits on "x"; for example "30x40abc"
				// becomes "30x40", giving 30 and 40. A matching option must exist, because with
				// the empty default substring(0, -3) throws.
				sizeInfo = sizeInfo.substring(0, sizeInfo.length() - 3);
				String[] sSize = sizeInfo.split("x");
				float firstSize = Float.parseFloat(sSize[0]);
				float secondSize = Float.parseFloat(sSize[1]);
				// Orders the two sides by orientation: for "width" the larger side comes first,
				// otherwise the smaller. With 30 and 40, "width" gives 40 then 30, and any other
				// value keeps 30 then 40.
				if (frame.uuid.equals("width")) {
					if (!(firstSize > secondSize)) {
						float bakSize = secondSize;
						secondSize = firstSize;
						firstSize = bakSize;
					}
				} else {
					if (firstSize > secondSize) {
						float bakSize = secondSize;
						secondSize = firstSize;
						firstSize = bakSize;
					}
				}
				
				// Builds one caption from both sides using the factor 25.4 with "x" between them;
				// the same caption string is passed twice to each PageRenderer call below.
				StringBuilder builder = new StringBuilder();
				MeasureFormatter.appendWithSeparator(firstSize, 25.4, builder, "x");
				
				String sizeCaption = MeasureFormatter.formatDimension(secondSize, 25.4, builder);
				
				// selectedIndex must already be valid here. highlightPhoto above sets it to idx,
				// or to -1 when the same photo is tapped twice, so the slot is highlighted again.
				if (selectedIndex != idx) highlightPhoto(AluminumEditActivity.this, idx);
				// The picker's minimum crop size is scaled from 150 using the whole book size and
				// the selected slot's own width and height.
				int minCropWidth = PageRenderer.computeScaledWidth(150, book.getWidth(), book.getHeight(), sizeCaption, 
						book.frames.get(selectedIndex).width,
						sizeCaption);
				int minCropHeight = PageRenderer.computeScaledHeight(150, book.getWidth(), book.getHeight(), sizeCaption, 
						book.frames.get(selectedIndex).height,
						sizeCaption);
				
				
				// Clears the shared bookmark list before the picker opens; request code 11 brings
				// the chosen photo back to the picker branch of onActivityResult.
				BookmarkStore.bookmarks.clear();
				Intent intent = new Intent(AluminumEditActivity.this, SelectMainActivity.class);
				intent.putExtra("IMG_COUNT", 1);
				intent.putExtra("CHANGE_PHOTO", true);
				intent.putExtra("MIN_WIDTH", minCropWidth);
				intent.putExtra("MIN_HEIGHT", minCropHeight);
				intent.putExtra("ALLOW_LOW", false);
				startActivityForResult(intent, 11);
				hidePhotoPopup();
			}
			
		}
		
	};
	
	/**
	 * Toggles the highlight. Tapping slot 2 with nothing selected sets selectedIndex to 2 and
	 * gives child 2 the highlighted border; tapping 2 again restores its plain border and resets
	 * selectedIndex to -1. Passing -1 clears every border, since no child index matches.
	 */
	public static void highlightPhoto(AluminumEditActivity activity, int idx) {
		if (idx != activity.selectedIndex) {
			activity.photoSelected = false;
			activity.selectedIndex = idx;
		}
		
		for (int i = 0; i < activity.frameLayout.getChildCount(); i++) {
			if (i == activity.selectedIndex) {
				if (!activity.photoSelected) {
					activity.frameLayout.getChildAt(i).setBackgroundResource(R.drawable.border_red_select_h);
					activity.photoSelected = true;
				} else {
					activity.frameLayout.getChildAt(i).setBackgroundResource(R.drawable.border_red_select);
					activity.photoSelected = false;
					activity.selectedIndex = -1;
				}
			} else {
				activity.frameLayout.getChildAt(i).setBackgroundResource(R.drawable.border_red_select);
			}
		}
	}
	
	/**
	 * Asks for confirmation and, when confirmed, leaves either to the cart or to the design
	 * selection screen for the same size; nothing is saved on this path.
	 */
	public void onBackPressed() {
		String msg = "편집을 취소하고\n디자인 선택으로 이동하시겠습니까?";
		if (fromCart) msg = "편집을 취소하고\n장바구니로 이동하시겠습니까?";

		Dialog dialog = new LabeledConfirmDialog(this, msg, "예", "아니오");
		dialog.show();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				LabeledConfirmDialog dialog2 = (LabeledConfirmDialog) dialog;
				// The dialog records the user's choice in confirmed, read only after it is
				// dismissed.
				if (dialog2.confirmed) {
					if (fromCart) {
						startActivity(new Intent(AluminumEditActivity.this, CartActivity.class));
						finish();
						overridePendingTransition(0, 0);
					} else {
                        Intent intent = new Intent(AluminumEditActivity.this, AluminumFrameDesignSelectActivity.class);
                        intent.putExtra("size", frame.frameFile);
						startActivity(intent);
						finish();
						overridePendingTransition(0, 0);
						// The bookmark list is cleared only on the way back to design selection,
						// not on the way to the cart.
						BookmarkStore.bookmarks.clear();
					}
				}
			}
		});
	}
	
	/**
	 * Receives results for request 10 (photo editor) and 11 (photo picker), both applied to the
	 * slot at selectedIndex.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled editor or picker leaves the frame unchanged and no preview is redrawn.
		if (resultCode != RESULT_OK) return; 
		if (requestCode == 10) {
			PhotoInfo photoItem = (PhotoInfo) data.getSerializableExtra("key_param1");
			if (photoItem != null) {
				// The editor is started with decorations.get(selectedIndex), so the slot already
				// exists and no padding is needed here.
				frame.decorations.set(selectedIndex, photoItem);
				new PreviewTask().execute();
			}
			
		} else if (requestCode == 11) {
			PhotoInfo photoInfo = (PhotoInfo) data.getSerializableExtra("SelFile");
			if (photoInfo != null) {
				// Refreshes rotation and size, then fits the crop to the target slot's width and
				// height before storing the photo.
				photoInfo.updateRotationAndSize();
				photoInfo.computeCropRect(book.frames.get(selectedIndex).width,
						book.frames.get(selectedIndex).height);
				while (frame.decorations.size() <= selectedIndex) frame.decorations.add(null);
				frame.decorations.set(selectedIndex, photoInfo);

				new PreviewTask().execute();
			}
		}
	}

	@Override
	public void onClick(View view) {
		// Most actions close the photo popup afterwards; back, save and option return early and
		// leave it as it is.
		boolean hide = true;
		switch (view.getId()) {
		case R.id.btnBack: {
			onBackPressed();
			return;
		}
		case R.id.imageSave:
		case R.id.btnNext: {
			savePhotos();
			return;
		}
		case R.id.imageOption: {
            new LayoutOptionTask("option").execute();
			return;
		}
		// Opens the design change list; unlike the option button it breaks, so the popup is then
		// hidden.
		case R.id.layoutChangeMenu: {
            new LayoutOptionTask("layout").execute();
			break;
		}
		case R.id.layoutPhotoChangeMenu: {
			// Toggles the photo popup and its menu icon, and keeps hide false so the popup is not
			// closed again at the end.
			int visi = findViewById(R.id.layoutPhotoPopup).getVisibility();
			if (visi == View.VISIBLE) {
				findViewById(R.id.layoutPhotoPopup).setVisibility(View.INVISIBLE);
				((ImageView)findViewById(R.id.imagePhotoMenu)).setImageResource(R.drawable.bottom_photo2);
			} else {
				findViewById(R.id.layoutPhotoPopup).setVisibility(View.VISIBLE);
				((ImageView)findViewById(R.id.imagePhotoMenu)).setImageResource(R.drawable.bottom_close2);
			}
			hide = false;
			break;
		}
		case R.id.layoutPhotoEdit: {
			if (book.frames == null) return;
			// With several slots a selection is required; with exactly one, slot 0 is used
			// whatever was selected.
			if (!(book.frames.size() == 1) && (selectedIndex < 0 || selectedIndex > book.frames.size())) {
				Toast.makeText(this, "사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
				return;
			}
			if (book.frames.size() == 1) selectedIndex = 0;
			
			// Same option lookup, size parsing, orientation ordering and minimum crop size as in
			// photoClickListener.
			ArrayList<PrintOption> list = AluminumCatalog.loadOptions(this, false);
			String sizeInfo = "";
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).bookSize.equals(frame.frameFile)) {
					sizeInfo = list.get(i).sizeInfo;
				}
			}
			
			sizeInfo = sizeInfo.substring(0, sizeInfo.length() - 3);
			String[] sSize = sizeInfo.split("x");
			float firstSize = Float.parseFloat(sSize[0]);
			float secondSize = Float.parseFloat(sSize[1]);
			if (frame.uuid.equals("width")) {
				if (!(firstSize > secondSize)) {
					float bakSize = secondSize;
					secondSize = firstSize;
					firstSize = bakSize;
				}
			} else {
				if (firstSize > secondSize) {
					float bakSize = secondSize;
					secondSize = firstSize;
					firstSize = bakSize;
				}
			}
			
			StringBuilder builder = new StringBuilder();
			MeasureFormatter.appendWithSeparator(firstSize, 25.4, builder, "x");
			
			String sizeCaption = MeasureFormatter.formatDimension(secondSize, 25.4, builder);
			
			int minCropWidth = PageRenderer.computeScaledWidth(150, book.getWidth(), book.getHeight(), sizeCaption, 
					book.frames.get(selectedIndex).width,
					sizeCaption);
			int minCropHeight = PageRenderer.computeScaledHeight(150, book.getWidth(), book.getHeight(), sizeCaption, 
					book.frames.get(selectedIndex).height,
					sizeCaption);

			// Sends the current photo of the selected slot to the editor; the result returns
			// through request code 10.
			Intent intent = new Intent(this, PhotoEditActivity.class);
			intent.putExtra("key_param1", frame.decorations.get(selectedIndex));
			intent.putExtra("MIN_WIDTH", minCropWidth);
			intent.putExtra("MIN_HEIGHT", minCropHeight);
			startActivityForResult(intent, 10);
			break;
		}	
		// Same guard and minimum size computation as for editing, but opens the picker so the
		// slot's photo is replaced through request code 11.
		case R.id.layoutPhotoChange: {
			if (book.frames == null) return;
			if (!(book.frames.size() == 1) && (selectedIndex < 0 || selectedIndex > book.frames.size())) {
				Toast.makeText(this, "사진을 선택해주세요.", Toast.LENGTH_SHORT).show();
				return;
			}
			if (book.frames.size() == 1) selectedIndex = 0;
			
			ArrayList<PrintOption> list = AluminumCatalog.loadOptions(this, false);
			String sizeInfo = "";
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).bookSize.equals(frame.frameFile)) {
					sizeInfo = list.get(i).sizeInfo;
				}
			}
			
			sizeInfo = sizeInfo.substring(0, sizeInfo.length() - 3);
			String[] sSize = sizeInfo.split("x");
			float firstSize = Float.parseFloat(sSize[0]);
			float secondSize = Float.parseFloat(sSize[1]);
			if (frame.uuid.equals("width")) {
				if (!(firstSize > secondSize)) {
					float bakSize = secondSize;
					secondSize = firstSize;
					firstSize = bakSize;
				}
			} else {
				if (firstSize > secondSize) {
					float bakSize = secondSize;
					secondSize = firstSize;
					firstSize = bakSize;
				}
			}
			
			StringBuilder builder = new StringBuilder();
			MeasureFormatter.appendWithSeparator(firstSize, 25.4, builder, "x");
			
			String sizeCaption = MeasureFormatter.formatDimension(secondSize, 25.4, builder);
			
			int minCropWidth = PageRenderer.computeScaledWidth(150, book.getWidth(), book.getHeight(), sizeCaption, 
					book.frames.get(selectedIndex).width,
					sizeCaption);
			int minCropHeight = PageRenderer.computeScaledHeight(150, book.getWidth(), book.getHeight(), sizeCaption, 
					book.frames.get(selectedIndex).height,
					sizeCaption);
			
			BookmarkStore.bookmarks.clear();
			Intent intent = new Intent(this, SelectMainActivity.class);
			intent.putExtra("IMG_COUNT", 1);
			intent.putExtra("CHANGE_PHOTO", true);
			intent.putExtra("MIN_WIDTH", minCropWidth);
			intent.putExtra("MIN_HEIGHT", minCropHeight);
			intent.putExtra("ALLOW_LOW", false);
			
			startActivityForResult(intent, 11);
			break;
		}
		default :
			hide = false;
			break;
		}
		
		if (hide) hidePhotoPopup();
	}
	
	/**
	 * The intent must carry the frame under "AluminumFrame"; "fromcart" decides whether InitTask
	 * rebuilds book from the product list.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aluminum_edit);
		
		frame = (CartItem) getIntent().getSerializableExtra("AluminumFrame");
		fromCart = getIntent().getBooleanExtra("fromcart", false);
		// The frame's timestamp serves as the existing cart row index, which later triggers the
		// missing-photo check and the update path in SaveTask.
		if (fromCart) {
			cartIdx = frame.timestamp;
		}
		
		SharedPreferences pre = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
		// The guide appears until the user confirms it once; a dismissal without confirmation
		// shows it again on the next start.
		if (pre.getBoolean("HELP_FRMAE_GUIDE", true) == true) {
			Dialog dialog = new FrameGuideDialog(this);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					FrameGuideDialog dialog2 = (FrameGuideDialog) dialog;
					if (dialog2.confirmed) {
						SharedPreferences pre1 = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
						SharedPreferences.Editor editor = pre1.edit();
						editor.putBoolean("HELP_FRMAE_GUIDE", false);
						editor.commit();
					}
				}
			});
			dialog.show();
		}
		
		// All view wiring happens after this task finishes, so taps before then have no listeners.
		new InitTask().execute();
	}
	
	/**
	 * When the UI is hidden and auto save is enabled (the default), a save is attempted;
	 * savePhotos still refuses and shows a toast if any slot is empty.
	 */
	public void onTrimMemory(int level) {
		if (level == TRIM_MEMORY_UI_HIDDEN) {
			SharedPreferences pref = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
			boolean autoSaveCheck = pref.getBoolean("edit_auto_save_check", true);
			
			if (autoSaveCheck == true) {
				savePhotos();
			}
		}
	}
	
	/**
	 * Closes the photo popup and resets both bottom menu icons to their default images.
	 */
	public final void hidePhotoPopup() {
		findViewById(R.id.layoutPhotoPopup).setVisibility(View.INVISIBLE);
		((ImageView)findViewById(R.id.imagePhotoMenu)).setImageResource(R.drawable.bottom_photo2);
		((ImageView)findViewById(R.id.imageChangeMenu)).setImageResource(R.drawable.btn_layout_change);
	}
	
	/**
	 * Sizes the frame preview to fit the screen, computes the book-to-screen scale, and places one
	 * tappable view per slot over the preview.
	 */
	public final void layoutFrame() {
		selectedIndex = -1;
		updateInfoText();
		float layMargin = 48;
		// The available area is the screen minus 48dp of margin in each direction and, vertically,
		// the status bar and 180dp for the surrounding controls.
		float layWidth = AppUtils.getScreenWidth(this) - AppUtils.dipToPx(this, layMargin);
		float layHeight = (AppUtils.getScreenHeight(this) - 
				AppUtils.getStatusBarHeight(this) - 
				AppUtils.dipToPx(this, 180)) - 
				AppUtils.dipToPx(this, layMargin);
		
		// Base proportions are 820 by 580, swapped for the "width" orientation.
		float originalWidth = 820;
		float originalHeight = 580;
		if (frame.uuid.equals("width")) {
			originalWidth = 580;
			originalHeight = 820;
		}
		
		float layRatio = layHeight / layWidth;
		float originalRatio = originalWidth / originalHeight;
		
		// Fits the area to originalRatio. For a 1000 by 1200 area with the default 820 by 580,
		// layRatio is 1.2 and originalRatio about 1.414, so layWidth becomes 1200 / 1.414 ≈ 849
		// and layHeight stays 1200.
		if (layRatio > originalRatio) {
			layHeight = layWidth * originalRatio;
		} else {
			layWidth = layHeight / originalRatio;
		}
		float innerWidth = originalWidth;
		float innerHeight = originalHeight;
		float marginSize = 0;
		
		// The inner size is the base size minus twice the margin: 808 = 820 - 2 × 6 for "A1", 802
		// with margin 9 for "A2", and 796 with margin 12 for any other size.
		if (frame.frameFile.equals("A1")) {
			if (frame.uuid.equals("width")) {
				innerWidth = 808;
				innerHeight = 568;
				marginSize = 6;
				// Scale = screen width of the inner area divided by the book width; for example,
				// layWidth 820 and innerWidth 808 with a book width of 404 give 2.0.
				photoScaleX = (layWidth / 820 * innerWidth) / book.getWidth();
				photoScaleY = (layHeight / 580 * innerHeight) / book.getHeight();
			} else {
				innerWidth = 568;
				innerHeight = 808;
				marginSize = 6;
				photoScaleX = (layWidth / 580 * innerWidth) / book.getWidth();
				photoScaleY = (layHeight / 820 * innerHeight) / book.getHeight();
			}
		} else if (frame.frameFile.equals("A2")){
			if (frame.uuid.equals("width")) {
				innerWidth = 802;
				innerHeight = 562;
				marginSize = 9;
				photoScaleX = (layWidth / 820 * innerWidth) / book.getWidth();
				photoScaleY = (layHeight / 580 * innerHeight) / book.getHeight();
			} else {
				innerWidth = 562;
				innerHeight = 802;
				marginSize = 9;
				photoScaleX = (layWidth / 580 * innerWidth) / book.getWidth();
				photoScaleY = (layHeight / 820 * innerHeight) / book.getHeight();
			}
		} else {
			if (frame.uuid.equals("width")) {
				innerWidth = 796;
				innerHeight = 556;
				marginSize = 12;
				photoScaleX = (layWidth / 820 * innerWidth) / book.getWidth();
				photoScaleY = (layHeight / 580 * innerHeight) / book.getHeight();
			} else {
				innerWidth = 556;
				innerHeight = 796;
				marginSize = 12;
				photoScaleX = (layWidth / 580 * innerWidth) / book.getWidth();
				photoScaleY = (layHeight / 820 * innerHeight) / book.getHeight();
			}
		}
		
		// Converts the margin from base units to screen pixels so the slot views start inside the
		// border.
		float margin = layWidth / originalHeight * marginSize;
		float topMargin = layHeight / originalWidth * marginSize;
		
		RelativeLayout l = findViewById(R.id.reFrame);
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) l.getLayoutParams();
		p.width = (int) layWidth;
		p.height = (int) layHeight;
		l.setLayoutParams(p);
		
		// Old slot views are removed first so that a layout change does not leave stale tap
		// targets.
		frameLayout.removeAllViews();
		// A single-slot frame gets no tap targets; the edit and change menu actions then use slot
		// 0 directly.
		if (book.frames.size() == 1) return;
		
		for (int j = 0; j < book.frames.size(); j++) {
			float width = book.frames.get(j).width * photoScaleX;
			float height = book.frames.get(j).height * photoScaleY;
			float left = margin + book.frames.get(j).x * photoScaleX;
			float top = topMargin + book.frames.get(j).y * photoScaleY;
			
			ImageView img = new ImageView(this);
			frameLayout.addView(img);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) img.getLayoutParams();
			params.width = (int) width;
			params.height = (int) height;
			params.leftMargin = (int) left;
			params.topMargin = (int) top;
			img.setLayoutParams(params);
			
			// The tag is read back by photoClickListener as the slot index.
			img.setTag(j);
			img.setOnClickListener(photoClickListener);
		}
	}
	
	/**
	 * Saves only when every slot has a photo: the list must be exactly as long as book.frames and
	 * contain no null, otherwise a toast asks for the empty slots to be filled.
	 */
	public final void savePhotos() {
		if (frame.decorations.size() == book.frames.size()) {
			for (int i = 0; i < frame.decorations.size(); i++) {
				if (frame.decorations.get(i) == null) {
					Toast.makeText(this, "빈 사진틀이  있습니다.\n사진을 모두 채워주세요.", Toast.LENGTH_SHORT).show();
					return;
				}
			}
			
			new SaveTask().execute();
		} else {
			Toast.makeText(this, "빈 사진틀이  있습니다.\n사진을 모두 채워주세요.", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Shows the size code, the catalog display name of the current options and the price from
	 * frame.copies with thousands separators, for example 35000 shown as "35,000" followed by the
	 * currency suffix.
	 */
	public final void updateInfoText() {
		((TextView)findViewById(R.id.txtSize)).setText(frame.frameFile);
		((TextView)findViewById(R.id.txtOption)).
			setText(" " + AluminumCatalog.getDisplayName(frame.frameFile,
                    frame.backgroundFile,
                    frame.uuid,
                    frame.layoutFile,
					this));
		// The paper label is hidden only for the "frame" type; any other type shows the matte
		// suffix.
		if (frame.backgroundFile.equals("frame")) {
			findViewById(R.id.txtPaper).setVisibility(View.GONE);
		} else {
			findViewById(R.id.txtPaper).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.txtPaper)).setText(" / 매트");
		}
		((TextView)findViewById(R.id.txtPrice)).setText(String.format("%,d", frame.copies) + "원");
	}
	
	/**
	 * Reloads the album cache if it is empty, then fits each photo's crop to its slot size; null
	 * slots are skipped.
	 */
	public final void applyCrops() {
		if (PhotoCache.items == null || PhotoCache.items.size() < 1) {
			PhotoCache.loadAlbums(this);
		}
		
		for (int i = 0; i < frame.decorations.size(); i++) {
			PhotoInfo item = frame.decorations.get(i);
			if (item == null) continue;
			
			item.updateRotationAndSize();
			// Slot i of decorations uses frame i of the layout, so decorations must not be longer
			// than book.frames.
			item.computeCropRect(book.frames.get(i).width, book.frames.get(i).height);
		}
	}
	
	/**
	 * Prepares the editor off the main thread, then wires the views and triggers the first
	 * preview.
	 */
	public class InitTask extends AsyncTask<Void, Void, Void> {
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			
			if (photoLoader != null) photoLoader.show();
		}
		
		@Override
		public Void doInBackground(Void... params) {
			try {
				// From the cart, picks the product whose fontStyle equals frame.bookTitle and
				// whose first cover item type equals frame.backgroundFile, and rebuilds book from
				// it; with no match, book keeps its earlier value.
				if (fromCart) {
					ArrayList<BookData> list = AluminumCatalog.loadProducts(AluminumEditActivity.this, true);
					for (int i = 0; i < list.size(); i++) {
						if (list.get(i).fontStyle.equals(frame.bookTitle)
								&& list.get(i).coverItems.get(0).attrType.equals(frame.backgroundFile)) {
							frame.book = list.get(i);
							book = frame.buildEditor(AluminumEditActivity.this);
							break;
						}
					}
				}
				
				// Downloads each icon image that is not yet stored locally, naming the local copy
				// after the element's file name.
				for (int i = 0; i < book.imageImages.size(); i++) {
					StickerLayout.ImageElement elem = book.imageImages.get(i);
					String imagePathName = StoragePaths.aluminumIconPath + elem.fileName;
					String imageUri = AppUtils.getServerUrl(AluminumEditActivity.this) +
							"/download/aluminum_s1/icon/" + elem.fileName;
					if (!new File(imagePathName).exists()) {
						AppUtils.downloadFile(imageUri, imagePathName);
					}
				}
			} catch (NullPointerException e) {
				// A NullPointerException anywhere in the block is printed and ends the background
				// step early; onPostExecute still runs.
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if (photoLoader != null) photoLoader.dismiss();
			// The loader is dismissed before the cancel check so that it does not stay on screen
			// after cancellation.
			if (isCancelled()) return;
			
			findViewById(R.id.btnBack).setOnClickListener(AluminumEditActivity.this);
			findViewById(R.id.btnNext).setOnClickListener(AluminumEditActivity.this);
			findViewById(R.id.imageOption).setOnClickListener(AluminumEditActivity.this);
			findViewById(R.id.imageSave).setOnClickListener(AluminumEditActivity.this);
			findViewById(R.id.layoutPhotoChangeMenu).setOnClickListener(AluminumEditActivity.this);
			findViewById(R.id.layoutChangeMenu).setOnClickListener(AluminumEditActivity.this);
			findViewById(R.id.layoutSaveMenu).setOnClickListener(AluminumEditActivity.this);
			findViewById(R.id.layoutPhotoChange).setOnClickListener(AluminumEditActivity.this);
			findViewById(R.id.layoutPhotoEdit).setOnClickListener(AluminumEditActivity.this);
			
			photoView = findViewById(R.id.ivPhoto);
			frameLayout = findViewById(R.id.reImageFrame);
			
			// Layout comes first because it resets selectedIndex and creates the slot views the
			// later steps highlight.
			layoutFrame();
			// Only frames reopened from the cart are checked; a new frame has its crops fitted
			// instead.
			if (cartIdx > 0) {
				boolean isDeletedPhoto = false;
				
				// One decoration whose isTempFile() returns false is enough to show the message,
				// and the loop stops there.
				for (PhotoInfo item: frame.decorations) {
					if (!item.isTempFile()) {
						isDeletedPhoto = true;
						break;
					}
				}
				
				// The message dialog's dismiss listener decides what happens next; crops are not
				// refitted on this branch.
				if (isDeletedPhoto) {
					Dialog dialog = new OkMessageDialog(AluminumEditActivity.this, "사용할 이미지가 삭제되었거나 이동되어 사용하실수 없습니다.\n장바구니에 있는 알루미늄 액자를 삭제하시고 새롭게 편집해 주십시오.");
					dialog.setOnDismissListener(new AluminumEditDismissListener(AluminumEditActivity.this));
					dialog.show();
					
				}
			} else {
				applyCrops();
			}
			
			// The preview is rendered in every case, including when the message dialog is shown.
			new PreviewTask().execute();
		}
		
	}
	
	/**
	 * Reloads the layout for frame.frameCode: downloads the file if needed, reparses slots and
	 * icons into book, and resizes decorations to the new slot count.
	 */
	public class LayoutLoadTask extends AsyncTask<Void, Void, Void> {
		public String mode;
		
		public LayoutLoadTask(String header) {
			mode = header;
		}
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			
			if (photoLoader != null) photoLoader.show();
		}
		
		@Override
		public Void doInBackground(Void... params) {
			// Any other mode does no background work, and onPostExecute then only refreshes the
			// info text.
			if (mode.equals("layout")) {
				String folder = StoragePaths.aluminumLayoutPath;
				PageRenderer.ensureDirectory(folder);
				// The layout file is stored locally under the frame code as its file name.
				String fileName = AluminumEditActivity.this.frame.frameCode;
				File file = new File(folder + fileName);
				if (!file.exists()) {
			  		String url = AppUtils.getServerUrl(AluminumEditActivity.this) +
			  				"/download/aluminum_s1/layout/" + fileName;
			  		AppUtils.downloadFile(url, folder + fileName);
			  	}
				
				// read the frame and icon elements of the first page of the layout file
				StickerLayout layout = book;
				String layoutFile = frame.frameCode;
				try {
					layout.code = layoutFile;
					// Slots and icons are cleared before parsing, so if the code is empty or
					// parsing fails, book ends up with no slots.
					layout.frames.clear();
					layout.imageImages.clear();
					DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
					if (!layout.code.isEmpty()) {
						layout.pageDocument = builder.parse(new FileInputStream(StoragePaths.aluminumLayoutPath + layout.code));
						NodeList childNodes = layout.pageDocument.getDocumentElement().getChildNodes();
						for (int i = 0; i < childNodes.getLength(); i++) {
							Node node = childNodes.item(i);
							// Only the first "book" element and its first "page" element are used;
							// later books and pages are ignored.
							if (node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("book")) {
								NodeList bookNodes = node.getChildNodes();
								for (int j = 0; j < bookNodes.getLength(); j++) {
									Node pageNode = bookNodes.item(j);
									if (pageNode.getNodeType() == Node.ELEMENT_NODE && pageNode.getNodeName().equals("page")) {
										layout.pageNode = pageNode;
										break;
									}
								}
								break;
							}
						}
						// layout.pageNode is the first page element under the first book element. If
						// the file has none, page keeps its earlier value.
						NodeList pageNodes = layout.pageNode.getChildNodes();
						for (int i = 0; i < pageNodes.getLength(); i++) {
							Node node = pageNodes.item(i);
							if (node.getNodeType() == Node.ELEMENT_NODE) {
								// Slots come from "imageFrame" elements; "image" elements are kept
								// as icons only when their src attribute is "res:icon".
								if (node.getNodeName().equals("imageFrame")) {
									StickerLayout.FrameElement photoFrame = layout.new FrameElement(node);
									layout.frames.add(photoFrame);
								}
								if (node.getNodeName().equals("image")
										&& node.getAttributes().getNamedItem("src").getTextContent().equals("res:icon")) {
									StickerLayout.ImageElement elem = layout.new ImageElement(node);
									layout.imageImages.add(elem);
								}
							}
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				}
			
				// Resizes decorations to the new slot count. For example, 2 photos and 4 slots add
				// 2 nulls; 5 photos and 3 slots remove indexes 4 and 3. An empty list is left as
				// it is.
				frame.pageCount = book.frames.size();
				if (!frame.decorations.isEmpty() && frame.pageCount > frame.decorations.size()) {
					for (int i = frame.decorations.size(); i < frame.pageCount; i++) {
						frame.decorations.add(null);
					}
				} else if (!frame.decorations.isEmpty() && frame.pageCount < frame.decorations.size()) {
					for (int i = frame.decorations.size() - 1; i >= frame.pageCount; i--) {
						frame.decorations.remove(i);
					}
				}
				
				// Save data of each remaining photo is appended to book.photoData; nulls are
				// skipped.
				for (PhotoInfo item: frame.decorations) {
					if (item == null) continue;
					book.photoData.add(item.toSaveData());
				}
				
				for (int i = 0; i < book.imageImages.size(); i++) {
					StickerLayout.ImageElement elem = book.imageImages.get(i);
					String imagePathName = StoragePaths.aluminumIconPath + elem.fileName;
					String imageUri = AppUtils.getServerUrl(AluminumEditActivity.this) +
							"/download/aluminum_s1/icon/" + elem.fileName;
					if (!new File(imagePathName).exists()) {
						AppUtils.downloadFile(imageUri, imagePathName);
					}
				}
			}
			
			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if (photoLoader != null) photoLoader.dismiss();
			// After a layout change the slots are placed again and crops refitted to the new slot
			// sizes before the preview is drawn.
			if (mode.equals("layout")) {
				layoutFrame();
				applyCrops();
			} else {
				updateInfoText();
			}
			
			new PreviewTask().execute();
		}
	}
	
	/**
	 * Renders page 1 of the frame with its current photos into a bitmap off the main thread and
	 * shows it.
	 */
	public class PreviewTask extends AsyncTask<Void, Void, Void> {
		public Bitmap previewImg = null;
		
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			
			if (photoLoader != null) photoLoader.show();
		}
		
		@Override
		public Void doInBackground(Void... params) {
			try {
				String xml = AluminumCatalog.getFrameXml(frame.frameFile, 
                        frame.backgroundFile,
                        frame.uuid,
                        frame.layoutFile, 
                        AluminumEditActivity.this);
				// Any exception or OutOfMemoryError is printed and leaves previewImg null.
				previewImg = PageRenderer.renderPageBitmap(1, AluminumEditActivity.this, book, frame.decorations,
						xml, frame.frameFile);
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e){
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if (photoLoader != null) photoLoader.dismiss();
			// A null or recycled bitmap leaves the previous preview on screen.
			if (previewImg != null && !previewImg.isRecycled())
				photoView.setImageBitmap(previewImg);
			
			// Every redraw clears the slot highlight and sets selectedIndex to -1.
			highlightPhoto(AluminumEditActivity.this, -1);
		}
	}
	
	/**
	 * Computes photo placement, writes the cart rows, then renders and stores a PNG thumbnail
	 * keyed by the cart index.
	 */
	public class SaveTask extends AsyncTask<Void, Void, Void> {
		public final AluminumEditActivity activity = AluminumEditActivity.this;
		@Override
		public void onPreExecute() {
			super.onPreExecute();
			
			if (photoLoader != null) photoLoader.show();
		}
		
		@Override
		public Void doInBackground(Void... params) {
			CartStore cart = new CartStore(AluminumEditActivity.this);
			cart.open();
			
			// Maps each photo into slot coordinates. With slot width 200, x 50, cropLeft 100,
			// cropRight 300 and photo width 400: w = 1, scaleX = 50 - 100 = -50 and scaleY = -50 +
			// 400 = 350. The y axis repeats this using offsetX and offsetY.
			for (int i = 0; i < frame.decorations.size(); i++) {
				PhotoInfo element = frame.decorations.get(i);
				float w = (book.frames.get(i).width) / (element.cropRight - element.cropLeft);
				float h = (book.frames.get(i).height) / (element.cropBottom - element.cropTop);
				
				element.scaleX = book.frames.get(i).x - (element.cropLeft * w);
				element.scaleY = (element.scaleX + (element.width * w));
				element.offsetX = book.frames.get(i).y - (element.cropTop * h);
				element.offsetY = (element.offsetX + (element.height * h));
			}
			
			// Reopened cart items write their rows here; new frames go through
			// CartStore.saveAluminumCart.
			if (fromCart) {
				OrderItem master = cartItem;
				long idx = cartIdx;
				
				CartItem frameItem = frame;
				ArrayList<PhotoInfo> items = frameItem.decorations;
				
				// An index below 1 means there is no cart row yet, so a new one with count 1 and
				// type 24 is inserted and its row id becomes idx.
				if (idx < 1) {
					ContentValues values = new ContentValues();
					values.put("count", 1);
					values.put("type", 24);
					idx = cart.db.insert("CART_INFO", null, values);
					cart.logAddToCart(frameItem.copies);
				} else {
					// An existing row gets its status and text fields updated from the sanitized
					// master record.
					ContentValues values = new ContentValues();
					
					master = PageRenderer.sanitizeSettings(AluminumEditActivity.this, master);
					values.put("upload_status", master.uploadStatus);
					values.put("basket_no", master.nameText);
					values.put("server_no", master.phoneText);
					values.put("url_path", master.addressText);
					
					cart.db.update("CART_INFO", values, "idx=" + idx, null);
				}
				
				// Details and file rows are deleted before being inserted again, so repeated saves
				// replace rows instead of adding duplicates.
				cart.db.delete("ALUMINUM_INFO", "cartidx =" + idx, null);
				ContentValues values = new ContentValues();
				values.put("cartidx", idx);
				
				values.put("direction", frameItem.uuid);
				values.put("size", frameItem.frameFile);
				values.put("type", frameItem.backgroundFile);
				values.put("option", frameItem.layoutFile);
				values.put("back_xml", frameItem.sizeCode);
				values.put("layout_xml", frameItem.frameCode);
				values.put("deco_xml", frameItem.printType);
				values.put("photocnt", frameItem.pageCount);
				values.put("price", frameItem.copies);
				values.put("book_content", frameItem.bookTitle);
				values.put("design_name", frameItem.book.fontFace);
				
				cart.db.insert("ALUMINUM_INFO", null, values);
				
				cart.db.delete("ALUMINUM_FILE", "cartidx =" + idx, null);
				// One row per photo, holding its placement, crop, nine matrix values and flip
				// flag.
				for (int i = 0; i < items.size(); i++) {
					ContentValues child = new ContentValues();
					child.put("cartidx", idx);
					child.put("thumbnailId", items.get(i).timestamp);
					child.put("filepath", items.get(i).path);
					child.put("rotation", items.get(i).rotation);
					
					// The four placement values computed above are stored as imageleft,
					// imageright, imagetop and imagebottom.
					child.put("imageleft", items.get(i).scaleX);
					child.put("imageright", items.get(i).scaleY);
					child.put("imagetop", items.get(i).offsetX);
					child.put("imagebottom", items.get(i).offsetY);
					
					child.put("cropleft", items.get(i).cropLeft);
					child.put("cropright", items.get(i).cropRight);
					child.put("croptop", items.get(i).cropTop);
					child.put("cropbottom", items.get(i).cropBottom);
					
					child.put("matrixvalue0", items.get(i).matrix[0]);
					child.put("matrixvalue1", items.get(i).matrix[1]);
					child.put("matrixvalue2", items.get(i).matrix[2]);
					child.put("matrixvalue3", items.get(i).matrix[3]);
					child.put("matrixvalue4", items.get(i).matrix[4]);
					child.put("matrixvalue5", items.get(i).matrix[5]);
					child.put("matrixvalue6", items.get(i).matrix[6]);
					child.put("matrixvalue7", items.get(i).matrix[7]);
					child.put("matrixvalue8", items.get(i).matrix[8]);
					
					child.put("isedit", items.get(i).flipped);
					cart.db.insert("ALUMINUM_FILE", null, child);
				}
				// Keeps the row index so later saves update the same row and the thumbnail gets
				// the same name.
				cartIdx = idx;
			} else {
				cartIdx = cart.saveAluminumCart(cartIdx, frame, frame.decorations);
			}
			// The database is closed before rendering, so the thumbnail step does not use it.
			cart.dbHelper.close();
			
			try {
				// Bitmap bitmap를 png로 파일로 만들기
				String xml = AluminumCatalog.getFrameXml(frame.frameFile, 
                        frame.backgroundFile,
                        frame.uuid,
                        frame.layoutFile, 
                        AluminumEditActivity.this);
				// Renders the same page as the preview, because the cart thumbnail must match what
				// was edited.
				Bitmap bitmap = PageRenderer.renderPageBitmap(1, AluminumEditActivity.this, book, frame.decorations,
						xml, frame.frameFile);
				Bitmap scaleBitmap = null;
				// Limits the longer side to 800 pixels; smaller bitmaps are written unchanged.
				if (Math.max(bitmap.getWidth(),bitmap.getHeight()) > 800) {
					scaleBitmap = AppUtils.resizeBitmap(bitmap, 800);
				} else {
					scaleBitmap = bitmap;
				}
				
				// The file name depends on cartIdx, so this step must follow the database step
				// that sets it.
				File file = new File(PageRenderer.getAluminumFileName(cartIdx));
				FileOutputStream out = new FileOutputStream(file);
				scaleBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				out.flush();
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			if (photoLoader != null) photoLoader.dismiss();
			// On cancellation the loader is closed but the completion dialog is not shown.
			if (isCancelled()) return;
			
			Dialog dialog = new CartMoveConfirmDialog(AluminumEditActivity.this, "장바구니에 저장이 완료되었습니다");
			dialog.show();
			// The dismiss listener handles leaving for the cart after the completion message.
			dialog.setOnDismissListener(new CartRedirectDismissListener(this));
		}
	}
	
	/**
	 * Loads data for one of two dialogs: "option" shows the size and option picker, "layout" shows
	 * the design change list.
	 */
	public class LayoutOptionTask extends AsyncTask<Void, Void, Void> {
		public final AluminumEditActivity activity = AluminumEditActivity.this;
		public String optionType = "";

        public LinkedHashMap<String, ArrayList<DesignItem>> layoutMap;
		
		public LayoutOptionTask(String type) {
			optionType = type;
		}
		
		@Override
		public void onPreExecute() {
			if (photoLoader != null) photoLoader.show();
		}

		@Override
		public Void doInBackground(Void... params) {
			// Loads the product list in the background; its return value is not used here.
			if (optionType.equals("option")) {
				AluminumCatalog.loadProducts(AluminumEditActivity.this, false);
			} else if (optionType.equals("layout")){
				// Downloads the layout list on every run and groups its items in document order,
				// which LinkedHashMap preserves.
				LinkedHashMap<String, ArrayList<DesignItem>> map = new LinkedHashMap<>();
				String url = AppUtils.getServerUrl(AluminumEditActivity.this) + "/download/aluminum_s1/layout.asp";
				String localPath = AluminumCatalog.buildXmlPath(url);
				AppUtils.downloadFile(url, localPath);
				try {
					FileInputStream stream = new FileInputStream(localPath);
					NodeList groups = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream)
							.getDocumentElement().getChildNodes();
					for (int i = 0; i < groups.getLength(); i++) {
						if (groups.item(i).getNodeType() == Node.ELEMENT_NODE && groups.item(i).getNodeName().equals("group")) {
							Node group = groups.item(i);
							// Groups whose display attribute is not "on" are skipped, along with
							// all their directions.
							if (group.getAttributes().getNamedItem("display").getTextContent().equals("on")) {
								String groupName = group.getAttributes().getNamedItem("name").getTextContent();
								NodeList directions = groups.item(i).getChildNodes();
								for (int j = 0; j < directions.getLength(); j++) {
									if (directions.item(j).getNodeType() == Node.ELEMENT_NODE
											&& directions.item(j).getNodeName().equals("direction")) {
										// key is "<group name>_<direction type>"
										String key = groupName + "_" + directions.item(j).getAttributes()
												.getNamedItem("type").getTextContent();
										ArrayList<DesignItem> designs = new ArrayList<>();
										NodeList itemNodes = directions.item(j).getChildNodes();
										for (int k = 0; k < itemNodes.getLength(); k++) {
											if (itemNodes.item(k).getNodeType() == Node.ELEMENT_NODE
													&& itemNodes.item(k).getNodeName().equals("item")) {
												Node itemNode = itemNodes.item(k);
												DesignItem design = new DesignItem();
												design.thumbnail = itemNode.getAttributes().getNamedItem("thumb").getTextContent();
												design.xmlFile = itemNode.getAttributes().getNamedItem("xml").getTextContent();
												designs.add(design);
											}
										}
										// The key joins group name and direction type, so group
										// "basic" with direction "width" gives "basic_width"; a
										// repeated key replaces the earlier list.
										map.put(key, designs);
									}
								}
							}
						}
					}
				} catch (IOException | ParserConfigurationException | SAXException e) {
					e.printStackTrace();
				}
                // The map is assigned even after a parse failure, so the dialog can receive an
                // empty or partial map.
                layoutMap = map;
			}
			
			return null;
		}
		
		@Override
		public void onPostExecute(Void result) {
			// If cancelled, returns before the loader is dismissed.
			if (isCancelled()) return;
			
			if (photoLoader != null) photoLoader.dismiss();
			
			if (optionType.equals("option")) {
				// The dialog gets the current choices, photos and slot sizes so it can check them
				// against a new selection; the frame edit dismiss listener applies the outcome.
				AluminumOptionDialog dialog = new AluminumOptionDialog(AluminumEditActivity.this);
				dialog.sizeList = AluminumCatalog.loadOptions(AluminumEditActivity.this, false);
				dialog.optionCode = frame.bookTitle;
				dialog.dimension = frame.uuid;
				dialog.size = frame.frameFile;
				dialog.selectedOption = frame.layoutFile;
				dialog.optionMode = frame.backgroundFile;
				dialog.cartItems = frame.decorations;
				dialog.sizeCandidates = book.frames;
				dialog.baseWidth = book.getWidth();
				dialog.baseHeight = book.getHeight();
				dialog.discountPrice = frame.copies;
				dialog.setOnDismissListener(new FrameEditDismissListener(this));
				dialog.show();

				// Attributes are changed after show: the dialog is placed 310dp above the bottom
				// of the screen and stretched to full width.
				WindowManager.LayoutParams params = new WindowManager.LayoutParams();
				params.copyFrom(dialog.getWindow().getAttributes());
				params.x = 0;
				params.y = AppUtils.getScreenHeight(AluminumEditActivity.this) - AppUtils.dipToPx(AluminumEditActivity.this, 310);
				params.width = AppUtils.getScreenWidth(AluminumEditActivity.this);
				dialog.getWindow().setAttributes(params);
			} else {
				// The design list is filtered by the frame's orientation in designType; the item
				// edit dismiss listener applies the chosen design.
				DesignChangeDialog dialog = new DesignChangeDialog(AluminumEditActivity.this);
				dialog.designType = frame.uuid;
				dialog.itemsByCategory = layoutMap;
				dialog.setOnDismissListener(new ItemEditDismissListener(this));
				dialog.show();
			}
		}
	}

}
