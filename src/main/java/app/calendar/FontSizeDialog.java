/*
 * Presents a list of strings as single-choice radio rows in a dialog, with a header taken from the
 * title field. The caller passes the labels and the starting position, and onCreate builds one row
 * per label, tags it with its position and paints the starting row. Tapping a row or its radio
 * button calls selectItem, which repaints all rows, records the position, sets selected and
 * dismisses. The caller then reads selectedIndex.
 */
package app.calendar;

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

public class FontSizeDialog extends Dialog {
    public Context context;
    /**
     * Row labels in display order; each label's array position is the index stored in tags and in
     * selectedIndex.
     */
    public String fontSizes[];
    public boolean selected = false;
    public int selectedIndex = 0;
    /**
     * Read in onCreate, so a different header must be set before the dialog is first shown.
     */
    public String title = "시작월 선택";

    public ArrayList<View> itemViews = new ArrayList();

    public FontSizeDialog() {
        super(null);
    }

    /**
     * selectedIndex is a position in fontSizes; a value outside 0 to length-1 leaves every row
     * unchecked.
     */
    public FontSizeDialog(Context context, String fontSizes[], int selectedIndex) {
        super(context);

        this.context        = context;
        this.fontSizes      = fontSizes;
        this.selectedIndex  = selectedIndex;
    }

    /**
     * Walks itemViews, checks only the row whose tag equals index and greys the rest, then records
     * index and closes the dialog.
     */
    public void selectItem(int index) {
        for (View view : itemViews) {
            if (((Integer)view.getTag()).intValue() == index) {
                ((RadioButton)view.findViewById(R.id.radioFont)).setChecked(true);
                ((TextView)view.findViewById(R.id.tvSize)).setTextColor(Color.parseColor("#FF222450"));
            } else {
                ((RadioButton)view.findViewById(R.id.radioFont)).setChecked(false);
                ((TextView)view.findViewById(R.id.tvSize)).setTextColor(Color.parseColor("#FF9d9d9d"));
            }
        }

        selectedIndex   = index;
        selected        = true;

        dismiss();
    }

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

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        RadioGroup radioGroup = findViewById(R.id.radioGroup);

        for (int index = 0; index < fontSizes.length; ++index) {
            View itemView = inflater.inflate(R.layout.dlg_sel_font_size_item, null);
            RadioButton radioButton = itemView.findViewById(R.id.radioFont);
            TextView tvSize = itemView.findViewById(R.id.tvSize);
            tvSize.setText(fontSizes[index]);

            // Forces the default typeface on each label, whatever font the row layout declares.
            tvSize.setTypeface(Typeface.DEFAULT);

            radioButton.setTag(Integer.valueOf(index));
            radioButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int index = ((Integer)v.getTag()).intValue();
                    selectItem(index);
                }
            });

            itemView.setTag(Integer.valueOf(index));
            itemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int index = ((Integer)v.getTag()).intValue();
                    selectItem(index);
                }
            });

            // Each row is inserted at its own position; itemViews starts empty and the loop counts
            // up from 0, so list position and tag agree.
            itemViews.add(index, itemView);

            if (index == selectedIndex) {
                radioButton.setChecked(true);
                tvSize.setTextColor(Color.parseColor("#FF222450"));
                selectItem(index);

            } else {
                radioButton.setChecked(false);
                tvSize.setTextColor(Color.parseColor("#FF9d9d9d"));
            }

            radioGroup.addView(itemView);
        }
    }
}
