/*
 * Single-choice list dialog that builds one radio row per string in items and closes once a row is
 * picked. onCreate inflates the rows, tags each row and its radio with its position, and records
 * the rows in itemViews. A tap on either the row or its radio calls selectItem. selectItem
 * repaints every row, stores the index, sets selected and dismisses. The caller reads
 * selectedIndex and selected afterwards.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import fenralix.app.R;

public class SelectOptionDialog extends Dialog {
	public Context context;
	public String[] items;
	public ArrayList<View> itemViews = new ArrayList<View>();
	public String title = "시작월 선택";
	public int selectedIndex = 0;
	/**
	 * Set to true only inside selectItem.
	 */
	public boolean selected = false;
	public SelectOptionDialog() {
		super(null);
	}

	public SelectOptionDialog(Context context, String[] data, int selectedIndex) {
		super(context);
		this.context = context;
		items = data;
		this.selectedIndex = selectedIndex;
	}

	/**
	 * Rows are matched by the Integer tag set in onCreate, so index is a position in items. Rows
	 * whose tag differs are unchecked and greyed.
	 */
	public void selectItem(int index) {
		View v;
		for (int i = 0; i < itemViews.size(); i ++) {
			v = itemViews.get(i);
			if (((Integer)v.getTag()).intValue() == index) {
				((RadioButton)v.findViewById(R.id.radioFont)).setChecked(true);
				((TextView)v.findViewById(R.id.tvSize)).setTextColor(Color.parseColor("#FFf04124"));
			}
			else {
				((RadioButton)v.findViewById(R.id.radioFont)).setChecked(false);
				((TextView)v.findViewById(R.id.tvSize)).setTextColor(Color.parseColor("#FF9d9d9d"));
			}
		}
		selectedIndex = index;
		selected = true;
		dismiss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setBackgroundDrawable(
				new ColorDrawable(android.graphics.Color.TRANSPARENT));

		// Lists of up to 10 items use the start-month layout and longer lists use the page-count
		// layout. For example, 12 entries choose dlg_sel_page_count.
		this.setContentView(items.length <= 10 ? R.layout.dlg_sel_start_month : R.layout.dlg_sel_page_count);
		((TextView)findViewById(R.id.txtTitle)).setText(title);
		
		((RelativeLayout) findViewById(R.id.btnClose))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SelectOptionDialog.this.dismiss();
					}
				});

		LayoutInflater inf;
		inf = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RadioGroup radioGroup = this.findViewById(R.id.radioGroup);
		for (int i = 0; i < items.length; i++) {
			View item = inf.inflate(R.layout.dlg_sel_font_size_item, null);
			RadioButton radio = item.findViewById(R.id.radioFont);
			// This local TextView shadows the title field, which has already been written to the
			// dialog header above.
			TextView title = item.findViewById(R.id.tvSize);
			title.setText(items[i]);
			title.setTypeface(Typeface.DEFAULT);
			// Both the radio and its row carry the position, so a tap on either one resolves to
			// the same index.
			radio.setTag(i);
			radio.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int idx = ((Integer) v.getTag()).intValue();
					selectItem(idx);
				}
			});
			item.setTag(i);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int idx = ((Integer) v.getTag()).intValue();
					selectItem(idx);
				}
			});
			itemViews.add(i, item);
			if (i == selectedIndex) {
				radio.setChecked(true);
				title.setTextColor(Color.parseColor("#FFf04124"));
				selectItem(i);
			} else {
				radio.setChecked(false);
				title.setTextColor(Color.parseColor("#FF9d9d9d"));
			}
			radioGroup.addView(item);
		}

	}
}
