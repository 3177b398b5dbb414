/*
 * Shows one radio row per label with the given index preselected, and records the user's pick.
 * Tapping a row or its radio button calls selectSize, which repaints the rows, stores
 * selectedIndex, sets confirmed and dismisses. The close button dismisses with confirmed still
 * false, so a dismiss listener can tell a pick from a close.
 */
package app.catalog2;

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

public class SizeDialog extends Dialog {
	/**
	 * Set only by selectSize, never by the close button.
	 */
	public boolean confirmed = false;
	public int selectedIndex = 0;
	public String title = "사이즈 선택";
	public Context context;
	public String[] sizeLabels;
	/**
	 * Holds the rows in label order. Each row's tag equals its position, and selectSize matches
	 * rows by that tag.
	 */
	public ArrayList<View> itemViews = new ArrayList<View>();
	public SizeDialog() {
		super(null);
	}

	public SizeDialog(Context context, String[] sizeLabels, int selectedIndex) {
		super(context);
		this.context = context;
		this.sizeLabels = sizeLabels;
		this.selectedIndex = selectedIndex;
	}
	
	/**
	 * A tap on a row marks the choice as confirmed and closes the dialog.
	 */
	public void selectSize(int index){
		for(View v:itemViews){
			// The chosen row gets the dark colour and a checked radio; all other rows are greyed
			// and unchecked.
			int ic = (Integer) v.getTag();
			TextView tv;
			if(ic==index){
				RadioButton r = v.findViewById(R.id.radioFont);
				r.setChecked(true);
				tv = v.findViewById(R.id.tvSize);
				tv.setTextColor(Color.parseColor("#FF222450"));
			}else{
				RadioButton r = v.findViewById(R.id.radioFont);
				r.setChecked(false);
				tv = v.findViewById(R.id.tvSize);
				tv.setTextColor(Color.parseColor("#FF9d9d9d"));
			}
		}
		
		this.selectedIndex = index;
		confirmed = true;
		dismiss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		setContentView(R.layout.dlg_new_sel_page);
		
		
		
		TextView txtTitle = findViewById(R.id.txtTitle);
		txtTitle.setText(title);
		RelativeLayout btnClose = findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {				
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// Each row is inflated without a parent and then added to the radio group.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RadioGroup g = findViewById(R.id.radioGroup);
		for(int i=0;i<sizeLabels.length;i++){
			View r = inflater.inflate(R.layout.dlg_sel_font_size_item, null);
			RadioButton surface = r.findViewById(R.id.radioFont);
			TextView reverse = r.findViewById(R.id.tvSize);	
			reverse.setText(sizeLabels[i]);	
			reverse.setTypeface(Typeface.DEFAULT);
			// The radio button and its row carry the same index tag, so a tap on either selects
			// that row.
			surface.setTag(i);
			surface.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					int ic = (Integer) v.getTag();											
					selectSize(ic);
				}
			});
			r.setTag(i);
			r.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					int ic = (Integer) v.getTag();											
					selectSize(ic);	
				}
			});
			itemViews.add(i,r);
			// The preselected row is only painted checked; confirmed stays false until a tap.
			if(i == (this.selectedIndex)){
				surface.setChecked(true);
				reverse.setTextColor(Color.parseColor("#FF222450"));
			}else{
				surface.setChecked(false);
				reverse.setTextColor(Color.parseColor("#FF9d9d9d"));	
			}
			g.addView(r);
		}
	}

}
