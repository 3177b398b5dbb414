/*
 * Shows flagged photos one at a time with a message that depends on each photo's type, and lets
 * the user step through them, accept, or stop. Before show(), the caller fills photoPaths and the
 * parallel photoTypes list, plus the sizes and flags. onCreate then normalises the flags, wires
 * the buttons and calls showPhoto for the current index. Cancel advances index and redraws through
 * showPhoto until the last photo, and OK sets confirmed; afterwards the caller reads confirmed,
 * applyToAll and index.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import app.text.TextFormatter;
import fenralix.app.photoprint.PhotoCache;

public class PhotoCheckDialog extends Dialog {
	/**
	 * Recommended and actual pixel sizes, shown only when the current type is "LOW".
	 */
	public int recommendWidth;
	public int recommendHeight;
	public int photoWidth;
	public int photoHeight;
	public PhotoCache.PhotoItem cacheEntry;
	public ad.SharedImageLoader imageLoader = ad.SharedImageLoader.getInstance();
	public ad.DisplayImageOptions displayOptions;

	public boolean hideCheckBox = false;
	public boolean checked = false;
	public boolean okVisible = true;
	public Context context;
	/**
	 * Parallel to photoTypes: entry i of each list describes the same photo, and both lists need
	 * an element at index or showPhoto throws.
	 */
	public ArrayList<String> photoPaths = new ArrayList<String>();
	public ArrayList<String> photoTypes = new ArrayList<String>();
	public boolean local = false;
	// the same settings under the names other screens use
	public final ArrayList<String> reasons = photoTypes;
	public PhotoCache.PhotoItem photoItem, pendingPhoto;
	public boolean fromSns = false;
	/**
	 * When null, okVisible keeps its current value; otherwise onCreate copies this value into
	 * okVisible.
	 */
	public Boolean needConfirm;
	public boolean applyToAll = false;
	public boolean confirmed = false;
	/**
	 * Position of the photo being shown; only Cancel advances it.
	 */
	public int index = 0;

	public PhotoCheckDialog(Context context) {
		super(context);
		this.context = context;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.setContentView(fenralix.app.R.layout.dlg_photo_check);
        // Taps outside the dialog are ignored, so it closes through its buttons or back.
        this.setCanceledOnTouchOutside(false);

        // Placeholder images and load options for the preview
        ad.DisplayImageOptions.Builder builder = new ad.DisplayImageOptions.Builder();
		builder.loadingRes = fenralix.app.R.drawable.stub;
		builder.emptyRes = fenralix.app.R.drawable.no_image_camera;
		builder.failRes = fenralix.app.R.drawable.no_image_camera;
		builder.cacheInMemory = true;
		builder.cacheOnDisk = true;
		builder.considerExif = true;
		this.displayOptions = builder.build();

        // cacheEntry falls back to photoItem and then to pendingPhoto when the caller set neither;
        // fromSns forces the local path handling in showPhoto.
        if (this.cacheEntry == null) this.cacheEntry = this.photoItem != null ? this.photoItem : this.pendingPhoto;
        if (this.fromSns) this.local = true;
        if (this.needConfirm != null) this.okVisible = this.needConfirm;
        CheckBox checkbox = findViewById(fenralix.app.R.id.check_All);
        if (this.hideCheckBox) {
        	LinearLayout layout = findViewById(fenralix.app.R.id.layoutCheck);
        	layout.setVisibility(View.GONE);
        }

        // Sets the initial OK and help-button state; showPhoto sets the OK visibility again for
        // each photo.
        if (this.okVisible) {
            findViewById(fenralix.app.R.id.btnOK).setVisibility(View.VISIBLE);
            findViewById(fenralix.app.R.id.btnHelpBottom).setVisibility(View.GONE);
            ((TextView)findViewById(fenralix.app.R.id.txtComment)).setText("그래도 선택하시겠습니까?");
        }
        else {
            findViewById(fenralix.app.R.id.btnOK).setVisibility(View.GONE);
            findViewById(fenralix.app.R.id.btnHelpBottom).setVisibility(View.GONE);
            ((TextView)findViewById(fenralix.app.R.id.txtComment)).setText("출력할수 없는 파일입니다.");
        }

		findViewById(fenralix.app.R.id.btnHelp).setOnClickListener(
        		new View.OnClickListener(){
        			public void onClick(View v) {
    					Intent intent = new Intent(context, fenralix.app.LoginActivity.class);
    					intent.putExtra("Where", 4);
    					context.startActivity(intent);
    			    }
        		}
        );

		findViewById(fenralix.app.R.id.btnHelpBottom).setOnClickListener(
        		new View.OnClickListener(){
        			public void onClick(View v) {
    					Intent intent = new Intent(context, fenralix.app.LoginActivity.class);
    					intent.putExtra("Where", 4);
    					context.startActivity(intent);
    			    }
        		}
        );

        // After the click, the box's checked state is overwritten from the field, so the field,
        // the box and applyToAll hold the same value.
        checkbox.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				CheckBox all = (CheckBox)v;
				PhotoCheckDialog.this.checked = !PhotoCheckDialog.this.checked;
				all.setChecked(PhotoCheckDialog.this.checked);
				PhotoCheckDialog.this.applyToAll = PhotoCheckDialog.this.checked;
			}
        });

        findViewById(fenralix.app.R.id.btnCancel).setOnClickListener(
		        new View.OnClickListener(){
	        		public void onClick(View v) {
		        		// Dismisses on the last photo or when the box is checked, and otherwise
		        		// moves on. Example: with three photos and the box unchecked, Cancel at
		        		// index 0 shows index 1, at index 1 shows index 2, and at index 2 closes.
		        		if ((index == photoPaths.size() - 1) || checked) {
		        			dismiss();
		        		}
		        		else {
		        			++index;
		        			showPhoto();
		        		}
	        		}
				}
        );

        findViewById(fenralix.app.R.id.btnOK).setOnClickListener(
        		new View.OnClickListener(){
	        		public void onClick(View v) {
	        			// OK closes at once and leaves index on the photo being shown.
	        			confirmed = true;
	        			dismiss();
        			}
        		}
        );

        this.showPhoto();
	}

	public void showPhoto() {
		// Throws if photoPaths has no element at index, so the list must be non-empty before
		// onCreate runs.
		String imageUri = this.photoPaths.get(this.index);

		try {
			if (this.local) {
				if (this.hideCheckBox) {
					this.imageLoader.displayImage(imageUri, findViewById(fenralix.app.R.id.imgPhoto), this.displayOptions, null);
				}
				else {
					this.imageLoader.displayImage("file://" + imageUri, findViewById(fenralix.app.R.id.imgPhoto), this.displayOptions, null);
				}
			}
			else {
				this.imageLoader.displayImage("file://" + imageUri, findViewById(fenralix.app.R.id.imgPhoto), this.displayOptions, null);
			}
		}
		catch (OutOfMemoryError ex) {
			// An OutOfMemoryError while loading is printed and swallowed, so the texts and buttons
			// below are still set for this photo.
			ex.printStackTrace();
		}

        // "PNG", "HIGH" and "SIZE" are the unprintable types. Their branches fall through to the
        // end, where OK is hidden and Cancel becomes the dark button.
        if (this.photoTypes.get(this.index).equals("PNG")) {
        	((TextView)findViewById(fenralix.app.R.id.txtTitle)).setText("출력할수 없는 파일");
        	((TextView)findViewById(fenralix.app.R.id.txtRecommendsize)).setText("jpg, jpeg, png 파일 지원");
        	((TextView)findViewById(fenralix.app.R.id.txtPhotosize)).setVisibility(View.GONE);
        	((TextView)findViewById(fenralix.app.R.id.txtComment)).setText("gif 등 그 외 파일 불가");
        	((TextView)findViewById(fenralix.app.R.id.txtComment)).setVisibility(View.VISIBLE);
        }
        else if (this.photoTypes.get(this.index).equals("HIGH") || this.photoTypes.get(this.index).equals("SIZE")) {
        	((TextView)findViewById(fenralix.app.R.id.txtTitle)).setText("출력할수 없는 파일");
        	((TextView)findViewById(fenralix.app.R.id.txtRecommendsize)).setText("30MB 또는 해상도");
        	((TextView)findViewById(fenralix.app.R.id.txtPhotosize)).setText("13000pixel 이하 사진 필요");
        	((TextView)findViewById(fenralix.app.R.id.txtPhotosize)).setVisibility(View.VISIBLE);
        	((TextView)findViewById(fenralix.app.R.id.txtComment)).setVisibility(View.GONE);
        }
        else {
        	// Only "LOW" rewrites the texts here; any other type keeps the texts left by the
        	// previous photo or by onCreate.
        	if (this.photoTypes.get(this.index).equals("LOW")) {
        		((TextView)findViewById(fenralix.app.R.id.txtTitle)).setText("권장 해상도 안내");
        		TextView recommendView = findViewById(fenralix.app.R.id.txtRecommendsize);
        		TextFormatter.setText(new StringBuilder("권장 사이즈 : ").append(this.recommendWidth).append("X"), this.recommendHeight, " 이상", recommendView);
        		((TextView)findViewById(fenralix.app.R.id.txtPhotosize)).setText("파일 사이즈 : " + this.photoWidth + "X" + this.photoHeight);
        		((TextView)findViewById(fenralix.app.R.id.txtPhotosize)).setVisibility(View.VISIBLE);
        		((TextView)findViewById(fenralix.app.R.id.txtComment)).setText(this.okVisible ? "그래도 선택하시겠습니까?" : "출력할수 없는 파일입니다.");
        		((TextView)findViewById(fenralix.app.R.id.txtComment)).setVisibility(View.VISIBLE);
        	}
        	// Only the unprintable cases switch the buttons below; an earlier unprintable photo's
        	// switch is undone here.
        	((Button)findViewById(fenralix.app.R.id.btnOK)).setVisibility(this.okVisible ? View.VISIBLE : View.GONE);
        	((Button)findViewById(fenralix.app.R.id.btnCancel)).setBackgroundColor(Color.parseColor("#8C8C8C"));
        	((Button)findViewById(fenralix.app.R.id.btnCancel)).setText("취소");
        	// Returning here skips the button switch that applies only to the unprintable types.
        	return;
       	}

        ((Button)findViewById(fenralix.app.R.id.btnOK)).setVisibility(View.GONE);
        ((Button)findViewById(fenralix.app.R.id.btnCancel)).setBackgroundColor(Color.parseColor("#222450"));
        ((Button)findViewById(fenralix.app.R.id.btnCancel)).setText("확인");
	}
}
