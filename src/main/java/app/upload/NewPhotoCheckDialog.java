/*
 * Steps through a list of problem photos and shows each one with a message chosen by its type: LOW
 * gives a resolution warning, while PNG, HIGH and SIZE give a not-printable notice. onCreate sets
 * the starting buttons from okMode and shows the photo at currentIndex. Cancel moves to the next
 * photo until the last photo or the check-all box ends it, and OK sets confirmed and closes. Both
 * help buttons open LoginActivity with Where set to 4.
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

import ad.DisplayImageOptions;
import ad.SharedImageLoader;
import fenralix.app.LoginActivity;
import fenralix.app.R;

/**
 * Confirmation dialog that steps through photos one at a time. Set photoPaths, photoTypes and the
 * flags before show(), because onCreate reads them once.
 */
public class NewPhotoCheckDialog extends Dialog {

	public Context context;
	/**
	 * Taken once when the dialog is constructed; displayOptions, built in onCreate, are passed on
	 * every display call.
	 */
	public SharedImageLoader imageLoader = SharedImageLoader.getInstance();
	public DisplayImageOptions displayOptions;

	public boolean hideCheckLayout = false;
	/**
	 * Toggled by the check-all box; once it is true, the next Cancel closes the dialog instead of
	 * moving on.
	 */
	public boolean isAllChecked = false;
	public boolean okMode = true;
	/**
	 * photoPaths and photoTypes are parallel lists indexed by currentIndex. Both must hold at
	 * least currentIndex + 1 entries, or showCurrentPhoto throws.
	 */
	public ArrayList<String> photoPaths = new ArrayList<String>();
	public ArrayList<String> photoTypes = new ArrayList<String>();
	/**
	 * Used only for LOW photos, where they fill the "width X height" texts; for example, 2000 and
	 * 1500 become "2000X1500".
	 */
	public int recommendWidth, recommendHeight, photoWidth, photoHeight;
	public boolean isRemote = false;
	public boolean confirmed = false;
	/**
	 * Starts at 0 and only grows, by one for each Cancel that does not close the dialog.
	 */
	public int currentIndex = 0;

	public NewPhotoCheckDialog(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(R.layout.dlg_photo_check_new);
		// Outside taps are ignored, so the dialog closes only through OK, the closing Cancel, or
		// the back key.
		setCanceledOnTouchOutside(false);
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.loadingRes = R.drawable.stub;
		builder.emptyRes = R.drawable.no_image_camera;
		builder.failRes = R.drawable.no_image_camera;
		builder.cacheInMemory = true;
		builder.cacheOnDisk = true;
		builder.considerExif = true;
		// Loading shows stub, and missing or failed images show no_image_camera; results are
		// cached in memory and on disk.
		displayOptions = builder.build();

		// Looked up before the optional hide, so its listener is attached even when its row is
		// gone.
		CheckBox check = findViewById(R.id.check_All);
		// hideCheckLayout also changes how remote paths are loaded in showCurrentPhoto, not just
		// whether the check row is visible.
		if (hideCheckLayout)
			((LinearLayout) findViewById(R.id.layoutCheck))
					.setVisibility(View.GONE);

		// okMode only sets the starting buttons. showCurrentPhoto can still hide btnOK for a
		// rejected photo type.
		if (okMode) {
			findViewById(R.id.btnOK).setVisibility(View.VISIBLE);
			findViewById(R.id.btnHelpBottom).setVisibility(View.GONE);
			((TextView) findViewById(R.id.txtComment)).setText("그래도 선택하시겠습니까?");			
		} else {
			findViewById(R.id.btnOK).setVisibility(View.GONE);
			findViewById(R.id.btnHelpBottom).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.txtComment)).setText("출력할수 없는 파일입니다.");
		}
		findViewById(R.id.btnHelp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is not dismissed here, so it remains open under the started screen.
				Intent i = new Intent(context, LoginActivity.class);
				i.putExtra("Where", 4);
				context.startActivity(i);				
			}
		});

		findViewById(R.id.btnHelpBottom).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(context, LoginActivity.class);
				i.putExtra("Where", 4);
				context.startActivity(i);				
			}
		});

		// The flag is flipped by hand and pushed back to the box, so isAllChecked and the box stay
		// in step even if the box toggled itself first.
		check.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				CheckBox checkAll = ((CheckBox) v);
				isAllChecked = !isAllChecked;
				checkAll.setChecked(isAllChecked);
			}
		});

		findViewById(R.id.btnCancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cancel moves on to the next photo. It closes only on the last photo or
						// once "all" is checked. With 3 photos, the third Cancel (index 2)
						// dismisses.
						if (currentIndex == photoPaths.size() - 1
								|| isAllChecked)
							dismiss();
						else {
							currentIndex++;
							// The check above keeps currentIndex from going past the last index.
							showCurrentPhoto();
						}
					}
				});

		findViewById(R.id.btnOK).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// confirmed stays false on every path that closes through Cancel, so
						// callers can read it after dismissal.
						confirmed = true;
						dismiss();
					}
				});

		showCurrentPhoto();
	}

	/**
	 * Shows the photo at currentIndex and sets the texts and buttons for its type.
	 */
	public void showCurrentPhoto() {
		// get throws IndexOutOfBoundsException if currentIndex is past the end of either list.
		String photo = photoPaths.get(currentIndex);
		try{
			if (isRemote) {
				if (hideCheckLayout)
					imageLoader.displayImage(photo, findViewById(R.id.imgPhoto), displayOptions, null);
				else {
					photo = "file://" + photo;
					imageLoader.displayImage(photo,
							findViewById(R.id.imgPhoto),
							displayOptions, null);
				}
			} else {
				photo = "file://" + photo;
				imageLoader.displayImage(photo,
						findViewById(R.id.imgPhoto),
						displayOptions, null);
			}
		}catch(OutOfMemoryError e){
			e.printStackTrace();
		}
		// PNG, HIGH and SIZE all fall through to hide OK and relabel Cancel. Nothing turns OK back
		// on, so it stays hidden for the later photos too.
		if (photoTypes.get(currentIndex).equals("PNG")) {
			((TextView) findViewById(R.id.txtTitle)).setText("출력할수 없는 파일");
			((TextView) findViewById(R.id.txtRecommendsize))
					.setText("jpg, jpeg, png 파일 지원");
			((TextView) findViewById(R.id.txtPhotosize))
					.setVisibility(View.GONE);
			((TextView) findViewById(R.id.txtComment))
					.setText("gif 등 그 외 파일 불가");
		} else if (photoTypes.get(currentIndex).equals("HIGH")
				|| photoTypes.get(currentIndex).equals("SIZE")) {
			((TextView) findViewById(R.id.txtTitle)).setText("출력할수 없는 파일");
			((TextView) findViewById(R.id.txtRecommendsize))
					.setText("30MB 또는 해상도");
			((TextView) findViewById(R.id.txtPhotosize))
					.setText("13000pixel 이하 사진 필요");
			((TextView) findViewById(R.id.txtComment)).setVisibility(View.GONE);
		} else {
			// Low resolution only warns; the buttons are left as they are
			if (photoTypes.get(currentIndex).equals("LOW")) {
				((TextView) findViewById(R.id.txtTitle)).setText("권장 해상도 안내");
				TextView txt = findViewById(R.id.txtRecommendsize);
				txt.setText("권장 사이즈 : " + String.valueOf(recommendWidth)
						+ "X" + String.valueOf(recommendHeight) + " 이상");
				((TextView) findViewById(R.id.txtPhotosize)).setText("파일 사이즈 : "
						+ String.valueOf(photoWidth) + "X"
						+ String.valueOf(photoHeight));
				((TextView) findViewById(R.id.txtComment)).setVisibility(View.VISIBLE);			
			}
			// Any type other than PNG, HIGH or SIZE returns here, leaving OK and Cancel as they
			// were.
			return;
		}
		((Button) findViewById(R.id.btnOK)).setVisibility(View.GONE);
		((Button) findViewById(R.id.btnCancel)).setText("확인");
	}
}
