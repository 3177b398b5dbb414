/*
 * Builds one radio row per PrintOption when the dialog is created, and closes as soon as a row is
 * chosen. The caller sets sizes, selectedSize and dimension before show(), since onCreate reads
 * them only once, and afterwards reads selected and selectedSize. Each row and its radio button
 * carry the row's position as their tag, which select uses both to find the option and to recolour
 * the rows.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

import app.quasaria.PrintOption;
import fenralix.app.R;

/**
 * Lists the frame sizes (PrintOption) to pick one. The size whose bookSize equals selectedSize is
 * marked; tapping a row stores its bookSize in selectedSize, sets selected and dismisses. The
 * label follows dimension: "width" shows sizeText, otherwise rotatedSizeText.
 */
public class SizeSelectDialog extends Dialog {

    public Context context;
    public ArrayList<PrintOption> sizes = new ArrayList<PrintOption>();
    public String selectedSize = "";
    public String dimension = "height";
    public boolean selected = false;
    /**
     * Row views in the order of sizes, so each one's tag equals its position both here and in
     * sizes.
     */
    public ArrayList<View> itemViews = new ArrayList<View>();

    public SizeSelectDialog(Context context) {
        super(context);
        this.context = context;
    }

    public void select(int index) {
        for (View v : itemViews) {
            // The tag is an Integer, so the cast unboxes it and == compares values; tapping row 2
            // checks only that row and gives it the highlight colour.
            boolean on = (Integer) v.getTag() == index;
            ((RadioButton) v.findViewById(R.id.radioFont)).setChecked(on);
            ((TextView) v.findViewById(R.id.tvSize)).setTextColor(Color.parseColor(on ? "#FFf04124" : "#FF9d9d9d"));
        }
        selectedSize = sizes.get(index).bookSize;
        // selected is set before dismiss, so a dismiss listener sees the choice; closing through
        // btnClose leaves selected false and selectedSize unchanged.
        selected = true;
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_frame_size_select);

        ((TextView) findViewById(R.id.txtTitle)).setText("사이즈 선택");
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        LayoutInflater inflater = LayoutInflater.from(context);
        RadioGroup radioGroup = findViewById(R.id.radioGroup);
        View.OnClickListener rowClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                select((Integer) v.getTag());
            }
        };
        for (int i = 0; i < sizes.size(); i++) {
            PrintOption option = sizes.get(i);
            View item = inflater.inflate(R.layout.dlg_sel_font_size_item, null);
            RadioButton radioBtn = item.findViewById(R.id.radioFont);
            TextView label = item.findViewById(R.id.tvSize);
            label.setText(dimension.equals("width") ? option.sizeText : option.rotatedSizeText);
            // If no option's bookSize equals selectedSize, no row starts checked.
            boolean on = option.bookSize.equals(selectedSize);
            radioBtn.setChecked(on);
            label.setTextColor(Color.parseColor(on ? "#FFf04124" : "#FF9d9d9d"));
            radioBtn.setTag(i);
            // The row and its button share the listener and the tag, so a tap on either one passes
            // the same index to select.
            radioBtn.setOnClickListener(rowClick);
            item.setTag(i);
            item.setOnClickListener(rowClick);
            itemViews.add(item);
            radioGroup.addView(item);
        }
    }
}
