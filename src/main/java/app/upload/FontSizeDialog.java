/*
 * Shows a single-choice list built from options and records the tapped row's bookSize. The caller
 * must fill options, sizeMode and selectedValue before the dialog is created, since onCreate reads
 * all three to build and pre-mark the rows. After the dialog closes, selected tells whether a row
 * was tapped and selectedValue holds that row's bookSize. Each row carries its index as a tag, and
 * selectItem uses it to repaint every row and pick the value.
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

public class FontSizeDialog extends Dialog {

    public Context context;
    public ArrayList<app.download2.ProductOption> options;
    /**
     * Set to true only by selectItem; closing with the close button, or a preset match painted in
     * onCreate, leaves it false.
     */
    public boolean selected = false;
    // 사이즈
    public String selectedValue = "";
    /**
     * Compared with "width" to show sizeLabel; any other value, including the empty default, shows
     * alternateSizeLabel instead.
     */
    public String sizeMode = "";

    /**
     * Holds each inflated row in option order, so the row at position i carries tag i.
     */
    public ArrayList<View> itemViews = new ArrayList<View>();

    public FontSizeDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Ten or fewer options use one layout and more use another; both must provide txtTitle,
        // btnClose and radioGroup, or the lookups below fail.
        int id = options.size() <= 10 ? R.layout.dlg_sel_start_month :
                R.layout.dlg_sel_page_count;
        setContentView(id);

        TextView title_view = findViewById(R.id.txtTitle);
        title_view.setText("사이즈 선택");

        RelativeLayout btn_close = findViewById(R.id.btnClose);
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });


        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RadioGroup radioGroup = findViewById(R.id.radioGroup);

        for (int i  = 0; i < options.size(); i++) {
            View view = inflater.inflate(R.layout.dlg_sel_font_size_item, null);

            RadioButton rb = view.findViewById(R.id.radioFont);
            TextView sizeTxt = view.findViewById(R.id.tvSize);
            if (sizeMode.equals("width")) {
                sizeTxt.setText(options.get(i).bookSize + " (" + options.get(i).sizeLabel + ")");
            } else {
                sizeTxt.setText(options.get(i).bookSize + " (" + options.get(i).alternateSizeLabel + ")");
            }

            sizeTxt.setTypeface(Typeface.DEFAULT);

            // Both the radio button and the whole row carry index i, so a tap on either one
            // reaches selectItem with the same index.
            rb.setTag(i);
            rb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = (int)view.getTag();
                    selectItem(index);
                }
            });

            view.setTag(i);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = (int)view.getTag();
                    selectItem(index);
                }
            });

            this.itemViews.add(i, view);

            // A preset match is only painted checked; selected stays false until a tap.
            if (this.options.get(i).bookSize.equals(this.selectedValue)) {
                rb.setChecked(true);
                sizeTxt.setTextColor(Color.parseColor("#FFf04124"));
            } else {
                rb.setChecked(false);
                sizeTxt.setTextColor(Color.parseColor("#FF9d9d9d"));
            }

            radioGroup.addView(view);
        }
    }

    public void selectItem(int index) {
        TextView sizeTxt;
        for (View view : this.itemViews) {
            // Rows are matched by tag rather than by list position; the tapped row gets the
            // checked state and highlight color, and every other row is cleared.
            if ((int)view.getTag() == index) {
                RadioButton rb = view.findViewById(R.id.radioFont);
                rb.setChecked(true);

                sizeTxt = view.findViewById(R.id.tvSize);
                sizeTxt.setTextColor(Color.parseColor("#FFf04124"));
            } else {
                RadioButton rb = view.findViewById(R.id.radioFont);
                rb.setChecked(false);

                sizeTxt = view.findViewById(R.id.tvSize);
                sizeTxt.setTextColor(Color.parseColor("#FF9d9d9d"));
            }
        }

        // Example: tapping the third row (index 2) stores options.get(2).bookSize, marks the
        // choice as made, then closes, so the value can be read once the dialog is gone.
        this.selectedValue = options.get(index).bookSize;

        this.selected = true;
        this.dismiss();
    }
}
