/*
 * Presents a scrollable list of integer sizes as radio rows and records the chosen size. onCreate
 * builds one row per size, checks the row equal to selectedSize, and sends a delayed message to
 * scrollHandler. That handler scrolls the selected row near the top and then makes the list
 * visible. A tap on a row's button or label calls select, which updates the checks and
 * selectedSize. Confirm sets confirmed and closes.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import app.render.AppUtils;

/**
 * Lists every font size from minSize to maxSize inclusive as a radio row and reports the choice
 * via selectedSize once confirmed is set.
 */
public class PhotoBookFontSizeDialog extends Dialog {
	/**
	 * The constructor sets the starting value, and select overwrites it on every tap. Callers
	 * check confirmed before using it.
	 */
	public int selectedSize = 10;
	public int minSize = 5;
	public int maxSize = 72;
	public boolean confirmed = false;
	public ArrayList<RadioButton> radioButtons = new ArrayList<RadioButton>();
	/**
	 * onCreate assigns this, and the scroll handler relies on it being set by the time its message
	 * arrives.
	 */
	public ScrollView scrollView = null;
	/**
	 * Scrolling waits for layout because row heights are zero until the views are measured.
	 */
	public Handler scrollHandler = new Handler(){
		// The Handler was built without a looper, so this runs on the looper of the thread that
		// created the dialog. The casts expect the scroll view's first child to be a LinearLayout
		// whose first child is the RadioGroup. The first row's height stands in for every row's
		// height.
		public void handleMessage(Message message) {
			scrollView.post(new Runnable() {
				public void run() {
					LinearLayout layout = (LinearLayout)scrollView.getChildAt(0);
					RadioGroup radioGroup = (RadioGroup)layout.getChildAt(0);
					View view = radioGroup.getChildAt(0);

					int scrollSize = view.getHeight();
					// Places the selected row about two rows below the top, plus 20dp. With
					// minSize 5, selectedSize 10 and 40px rows: (10-5-2)*40 = 120px plus 20dp.
					int dstPos = (PhotoBookFontSizeDialog.this.selectedSize - PhotoBookFontSizeDialog.this.minSize - 2) * scrollSize + AppUtils.dipToPx(getContext(), 20.0F);
					// Sizes near minSize give a negative offset, so it is clamped to the top.
					if (dstPos < 0) {
						dstPos = 0;
					}

					scrollView.setScrollY(dstPos);
					// The list appears only after it has been
					// scrolled.
					scrollView.setVisibility(View.VISIBLE);
				}
			});
		}
	};
	public Context context;

	/**
	 * A selectedSize outside minSize to maxSize leaves every row unchecked, and the scroll offset
	 * is still computed from it.
	 */
	public PhotoBookFontSizeDialog(Context context, int minSize, int maxSize, int selectedSize) {
		super(context);
		this.context = context;
		this.minSize = minSize;
		this.maxSize = maxSize;
		this.selectedSize = selectedSize;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		this.setContentView(fenralix.app.R.layout.dlg_sel_photobook_font_size);

		scrollView = findViewById(fenralix.app.R.id.scrollView);

		findViewById(fenralix.app.R.id.btnConfirm).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				confirmed = true;
				dismiss();
			}
		});

		findViewById(fenralix.app.R.id.btnCancel).setOnClickListener(
				new View.OnClickListener(){
					public void onClick(View v) {
						dismiss();
					}
				}
		);

		// Row inflation uses the context passed to the constructor.
		LayoutInflater mInflater = (LayoutInflater)context.getSystemService(this.context.LAYOUT_INFLATER_SERVICE);
		RadioGroup radioGroup = findViewById(fenralix.app.R.id.radioGroup);
		// One row is added per size, so a range of 5 to 72 inflates 68 rows; when minSize is
		// greater than maxSize the list stays empty.
		for (int size = minSize; size <= maxSize; ++size) {
			View view = mInflater.inflate(fenralix.app.R.layout.dlg_sel_font_size_item, null);
			RadioButton radioButton = view.findViewById(fenralix.app.R.id.radioFont);
			TextView textView = view.findViewById(fenralix.app.R.id.tvSize);

			// The size is stored as a tag so both the button and the label can report it to
			// select.
			radioButton.setTag(size);
			textView.setTag(size);
			textView.setText("" + size);
			radioButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					int selected = (int)view.getTag();
					select(PhotoBookFontSizeDialog.this, selected);
				}
			});

			textView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					int selected = (int)view.getTag();
					select(PhotoBookFontSizeDialog.this, selected);
				}
			});

			this.radioButtons.add(radioButton);

			// Only the matching row starts checked. With sizes 5 to 72 and selectedSize 10, that
			// is the sixth row.
			if (size == this.selectedSize) {
				radioButton.setChecked(true);
			}

			radioGroup.addView(view);
		}

		// Scrolling is delayed by 50 ms so the rows can be laid out first.
		this.scrollHandler.sendEmptyMessageDelayed(0, 50);
	}

	/**
	 * Checks only the button whose tag equals selected and unchecks the rest, because the rows do
	 * not rely on RadioGroup for exclusivity.
	 */
	public static void select(PhotoBookFontSizeDialog dialog, int selected) {
		for (RadioButton radioButton : dialog.radioButtons) {
			// Every button in this list got a boxed Integer tag in onCreate, so this cast reads
			// back the size.
			int curSize = ((Integer)radioButton.getTag());
			radioButton.setChecked(curSize == selected);
		}

		// This changes on every tap, before any confirm, so a cancelled dialog still carries the
		// last tapped size.
		dialog.selectedSize = selected;
	}
}
