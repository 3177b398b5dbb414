/*
 * Shows a two-option picker whose title, labels, sizes, images and prices depend on paperType
 * ("Paper", "DESK", "WALL2" or "WALL"), and reports the choice in selectedIndex and confirmed.
 * Choosing either option, by its image or its radio button, sets selectedIndex to 0 or 1, sets
 * confirmed and dismisses at once. The close button dismisses without confirming, leaving
 * selectedIndex at the value passed in. For the calendar types, the two prices come from
 * PageRenderer.getCalendarPrice and are shown with thousands separators and the 원 suffix.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

import app.printsquare.PriceFormatter;
import app.render.PageRenderer;
import fenralix.app.R;

public class PaperSelectDialog extends Dialog
{
    public Context context;
    /**
     * True only after an option is picked; closing with the close button or back leaves it false.
     */
    public boolean confirmed = false;
    public String paperType = "";
    /**
     * Holds the initial index on entry and the picked option, 0 or 1, after confirmation.
     */
    public int selectedIndex = 0;

    /**
     * selIndex 0 preselects the first option and any other value the second; it is also fed to the
     * price lookups.
     */
    public PaperSelectDialog(Context context, String paperType, String[] sizes, int selIndex)
    {
        super(context);
        this.context = context;
        this.paperType = paperType;
        this.selectedIndex = selIndex;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_sel_paper);

        TextView txtTitle = this.findViewById(R.id.txtTitle);
        TextView txtSel0 = this.findViewById(R.id.txtSel0);
        TextView txtSel1 = this.findViewById(R.id.txtSel1);
        TextView txtDetail0 = this.findViewById(R.id.txtDetail0);
        TextView txtDetail1 = this.findViewById(R.id.txtDetail1);
        TextView txtPrice0 = this.findViewById(R.id.txtPrice0);
        TextView txtPrice1 = this.findViewById(R.id.txtPrice1);
        ImageView imgSel0 = this.findViewById(R.id.imgSel0);
        ImageView imgSel1 = this.findViewById(R.id.imgSel1);
        // The pattern groups thousands and drops decimals, so 12500 becomes "12,500"; it is passed
        // with the 원 suffix to PriceFormatter.format.
        DecimalFormat formatter = new DecimalFormat("#,##0");

        // The string match is exact and case-sensitive; any other paperType skips every branch and
        // leaves the layout's default texts and images.
        if(paperType.equals("Paper"))
        {
            txtTitle.setText("용지선택");
            txtSel0.setText("유광");
            txtDetail0.setText("화사하고 밝은 느낌");
            // Plain paper choices show no price, so both price lines are hidden in this branch.
            txtPrice0.setVisibility(View.GONE);
            imgSel0.setBackgroundResource(R.drawable.img_newpaper01);

            txtSel1.setText("무광");
            txtDetail1.setText("은은한 느낌");
            txtPrice1.setVisibility(View.GONE);
            imgSel1.setBackgroundResource(R.drawable.img_newpaper02);

            // Every branch except DESK hides txtDeskCalMsg, so that message only appears for the
            // DESK type.
            View txtDeskCalMsg = findViewById(R.id.txtDeskCalMsg);
            txtDeskCalMsg.setVisibility(View.GONE);
        }
        else if(paperType.equals("DESK"))
        {
            // Both prices are looked up with selectedIndex + 1, so they follow the index passed to
            // the constructor; each option uses its own numeric code, 21 and 22 here.
            int selPrice1 = PageRenderer.getCalendarPrice(context, 21, selectedIndex + 1);
            int selPrice2 = PageRenderer.getCalendarPrice(context, 22, selectedIndex + 1);

            txtTitle.setText("사이즈 선택");
            txtSel0.setText("탁상 스탠다드");
            txtDetail0.setText("21cm x 15cm");
            txtPrice0.setVisibility(View.VISIBLE);
            txtPrice0.setText(PriceFormatter.format(formatter, selPrice1, new StringBuilder(), "원"));
            imgSel0.setBackgroundResource(R.drawable.img_desk01);

            txtSel1.setText("탁상 라지");
            txtDetail1.setText("29.4cm x 21cm");
            txtPrice0.setVisibility(View.VISIBLE);
            txtPrice1.setText(PriceFormatter.format(formatter, selPrice2, new StringBuilder(), "원"));
            imgSel1.setBackgroundResource(R.drawable.img_desk02);
        }
        else if(paperType.equals("WALL2")) {
            // Follows the DESK pattern with codes 23 and 24, but also hides txtDeskCalMsg.
            int selPrice1 = PageRenderer.getCalendarPrice(context, 23, selectedIndex + 1);
            int selPrice2 = PageRenderer.getCalendarPrice(context, 24, selectedIndex + 1);

            txtTitle.setText("사이즈 선택");
            txtSel0.setText("2단벽걸이 스탠다드");
            txtDetail0.setText("29.4cm x 21cm");
            txtPrice0.setVisibility(View.VISIBLE);
            txtPrice0.setText(PriceFormatter.format(formatter, selPrice1, new StringBuilder(), "원"));
            imgSel0.setBackgroundResource(R.drawable.img_wall01);

            txtSel1.setText("2단벽걸이 라지");
            txtDetail1.setText("38cm x 27.2cm");
            txtPrice0.setVisibility(View.VISIBLE);
            txtPrice1.setText(PriceFormatter.format(formatter, selPrice2, new StringBuilder(), "원"));
            imgSel1.setBackgroundResource(R.drawable.img_wall02);

            View txtDeskCalMsg = findViewById(R.id.txtDeskCalMsg);
            txtDeskCalMsg.setVisibility(View.GONE);
        }
        else if(paperType.equals("WALL"))
        {
            // Same pattern again with codes 30 and 31 for the two WALL sizes.
            int selPrice1 = PageRenderer.getCalendarPrice(context, 30, selectedIndex + 1);
            int selPrice2 = PageRenderer.getCalendarPrice(context, 31, selectedIndex + 1);

            txtTitle.setText("사이즈 선택");
            txtSel0.setText("벽걸이 스탠다드");
            txtDetail0.setText("29.9cm x 41.9cm");
            txtPrice0.setVisibility(View.VISIBLE);
            txtPrice0.setText(PriceFormatter.format(formatter, selPrice1, new StringBuilder(), "원"));
            imgSel0.setBackgroundResource(R.drawable.img_wall03);

            txtSel1.setText("벽걸이 라지");
            txtDetail1.setText("38.8cm x 54.4cm");
            txtPrice0.setVisibility(View.VISIBLE);
            txtPrice1.setText(PriceFormatter.format(formatter, selPrice2, new StringBuilder(), "원"));
            imgSel1.setBackgroundResource(R.drawable.img_wall04);

            View txtDeskCalMsg = findViewById(R.id.txtDeskCalMsg);
            txtDeskCalMsg.setVisibility(View.GONE);
        }

        ((RelativeLayout)findViewById(R.id.btnClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Only selectedIndex 0 checks the first radio; any other value checks the second.
        final RadioButton radio0 = findViewById(R.id.radioButton0);
        final RadioButton radio1 = findViewById(R.id.radioButton1);
        if(selectedIndex == 0)
        {
            radio0.setChecked(true);
            radio1.setChecked(false);
        } else {
            radio1.setChecked(true);
            radio0.setChecked(false);

        }

        // The image and the radio of the same option run the same steps, and a pick takes effect
        // and closes the dialog immediately, with no separate confirm step.
        imgSel0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radio0.setChecked(true);
                radio1.setChecked(false);
                selectedIndex = 0;
                confirmed = true;
                dismiss();
            }
        });

        radio0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radio0.setChecked(true);
                radio1.setChecked(false);
                selectedIndex = 0;
                confirmed = true;
                dismiss();
            }
        });

        // Mirror of the first option's handlers, recording index 1.
        imgSel1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radio1.setChecked(true);
                radio0.setChecked(false);
                selectedIndex = 1;
                confirmed = true;
                dismiss();
            }
        });

        radio1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                radio1.setChecked(true);
                radio0.setChecked(false);
                selectedIndex = 1;
                confirmed = true;
                dismiss();
            }
        });
    }

}
