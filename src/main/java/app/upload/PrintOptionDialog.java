/*
 * Lets the user change a print draft's size, surface and frame and shows its selling and
 * discounted prices. The caller must set option before the first show, since onCreate reads it to
 * build centimetre labels for each product option and to find the current size. refreshOptions
 * then lists the frame codes available for the current size name, surface and widthKey, and
 * rebuilds the tiles and prices after each pick changes the draft. A size dialog opened from the
 * size row feeds its choice back through a dismiss listener.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.velrovia.support.VelroViaConfigLoader;
import app.velrovia.support.VelroViaDraft;
import app.printsquare.PriceFormatter;
import app.render.PageRenderer;

import java.text.DecimalFormat;
import java.util.ArrayList;

import fenralix.app.R;

/**
 * Edits a VelroViaDraft in place: size, paper or canvas surface, and frame. applied is true only
 * after Apply, but the draft fields change as soon as the user picks an option.
 */
public class PrintOptionDialog extends Dialog implements View.OnClickListener {
    public Context context;
    /**
     * copyCount is what getSurfaceName and getCoverCode read and what getTextureId results are
     * stored into; frameType takes the chosen product option index; pageCount receives the
     * discount price.
     */
    public VelroViaDraft option;
    public boolean applied = false;
    /**
     * One slot per product option, so no more than three product options fit; widthLabels puts the
     * second size number first and heightLabels the first.
     */
    public String widthLabels[] = {"", "", ""};
    public String heightLabels[] = {"", "", ""};

    /**
     * Codes left after the current prefix is stripped from matching displayNames keys; rebuilt on
     * each refreshOptions call.
     */
    public ArrayList<String> optionCodes = new ArrayList<>();

    /**
     * Index into productOptions of the current size; stays 0 when no option name matches the
     * draft.
     */
    public int selectedIndex = 0;

    public PrintOptionDialog(Context context) {
        super(context);
        this.context = context;
    }

    public PrintOptionDialog() {
        super(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.dlg_velrovia_option);
        setCanceledOnTouchOutside(true);

        LinearLayout layoutOptionContainer = findViewById(R.id.layoutOptionContainer);

        // Both buttons and the three rows all route to onClick below.
        findViewById(R.id.btnClose).setOnClickListener(this);
        findViewById(R.id.btnApply).setOnClickListener(this);
        findViewById(R.id.layoutSize).setOnClickListener(this);
        findViewById(R.id.layoutPrintPaper).setOnClickListener(this);
        findViewById(R.id.layoutCanvas).setOnClickListener(this);

        // Builds both labels for every product option and records which option matches the draft's
        // current size name.
        for (int i = 0; i < VelroViaConfigLoader.productOptions.size(); i++) {
            // Drops the last three characters of the url and splits the rest at each x: text
            // "150x205" followed by three characters gives ["150", "205"].
            String[] size = VelroViaConfigLoader.productOptions.get(i).url.substring(0, VelroViaConfigLoader.productOptions.get(i).url.length() - 3).split("x");

            String width;
            String height;
            // Whole centimetres print without a decimal: 150 gives "15", while 205 goes through
            // float division to "20.5", so heightLabels gets "15x20.5cm" and widthLabels
            // "20.5x15cm".
            if (Integer.parseInt(size[0]) % 10 == 0)
                width = String.valueOf(Integer.parseInt(size[0])/10);
            else
                width = String.valueOf(Float.parseFloat(size[0])/10);
            if (Integer.parseInt(size[1]) % 10 == 0)
                height = String.valueOf(Integer.parseInt(size[1])/10);
            else
                height = String.valueOf(Float.parseFloat(size[1])/10);

            // No match leaves selectedIndex at its earlier value, which is 0 on the first show.
            if (VelroViaConfigLoader.productOptions.get(i).name.equals(PageRenderer.getPaperSizeName(option.frameType)))
                selectedIndex = i;

            heightLabels[i] = width + "x" + height + "cm";
            widthLabels[i] = height + "x" + width + "cm";

        }
        refreshOptions();

    }

    /**
     * Rebuilds the size text, surface checks, frame tiles and prices from the draft as it stands;
     * every pick calls it again.
     */
    public final void refreshOptions() {
        optionCodes.clear();
        // Option name A, surface paper and widthKey width give the prefix "A_paper_width_", and a
        // key "A_paper_width_blk" then yields the code "blk".
        String prefix =
                VelroViaConfigLoader.productOptions.get(selectedIndex).name
                        + "_" + PageRenderer.getSurfaceName(option.copyCount) + "_" +
                        option.widthKey + "_";
        for (String key : VelroViaConfigLoader.displayNames.keySet()) {
            // Matching keys are expected to begin with the prefix, since substring drops that many
            // leading characters; codes come out in the key order of displayNames.
            if (key.contains(prefix)) {
                String id = key.substring(prefix.length());
                optionCodes.add(id);
            }
        }

        LinearLayout layoutOptionContainer = findViewById(R.id.layoutOptionContainer);
        ((TextView)findViewById(R.id.txtSize)).setText(PageRenderer.getPaperSizeName(option.frameType));
        // widthKey "width" shows the widthLabels entry; any other value shows the heightLabels
        // entry.
        if (option.widthKey.equals("width"))
            ((TextView)findViewById(R.id.txtCmSize)).setText(widthLabels[selectedIndex]);
        else
            ((TextView)findViewById(R.id.txtCmSize)).setText(heightLabels[selectedIndex]);

        // Paper is checked and shown in black only when getSurfaceName returns "paper"; any other
        // name checks canvas instead.
        if (PageRenderer.getSurfaceName(option.copyCount).equals("paper")) {
            ((ImageView) findViewById(R.id.imagePrintPaper)).setImageResource(R.drawable.check_on);
            ((TextView) findViewById(R.id.txtPrintPaper)).setTextColor(Color.parseColor("#000000"));
            ((ImageView) findViewById(R.id.imageCanvas)).setImageResource(R.drawable.check_off);
            ((TextView) findViewById(R.id.txtCanvas)).setTextColor(Color.parseColor("#8C8C8C"));
        }
        else {
            ((ImageView) findViewById(R.id.imagePrintPaper)).setImageResource(R.drawable.check_off);
            ((TextView) findViewById(R.id.txtPrintPaper)).setTextColor(Color.parseColor("#8C8C8C"));
            ((ImageView) findViewById(R.id.imageCanvas)).setImageResource(R.drawable.check_on);
            ((TextView) findViewById(R.id.txtCanvas)).setTextColor(Color.parseColor("#000000"));

        }

        // Removing the old tiles first keeps repeated refreshes from stacking duplicate tiles.
        layoutOptionContainer.removeAllViews();
        for (int i = 0; i < optionCodes.size(); i++) {
            View optionLayout = LayoutInflater.from(context).inflate(R.layout.item_velrovia_option, layoutOptionContainer, false);
            // A tile is drawn as selected when its code equals the draft's current cover code.
            boolean selected = false;
            int imageResource = 0;
            if (PageRenderer.getCoverCode(option.copyCount).equals(optionCodes.get(i))) {
                selected = true;
            }
            // Codes with and without the leading c share one image pair, paper and canvas share
            // the blank pair, and a code not listed leaves imageResource at 0, so the tile shows
            // no image.
            switch(optionCodes.get(i)) {
                case "canvas":
                case "paper":
                    if (selected) {
                        imageResource = R.drawable.blank_on;
                    } else {
                        imageResource = R.drawable.blank_off;
                    }
                    break;
                case "blk":
                case "cblk":
                    if (selected) {
                        imageResource = R.drawable.blk_frame_on;
                    } else {
                        imageResource = R.drawable.blk_frame_off;
                    }
                    break;
                case "wal":
                case "cwal":
                    if (selected) {
                        imageResource = R.drawable.wal_frame_on;
                    } else {
                        imageResource = R.drawable.wal_frame_off;
                    }
                    break;
                case "whi":
                case "cwhi":
                    if (selected) {
                        imageResource = R.drawable.whi_frame_on;
                    } else {
                        imageResource = R.drawable.whi_frame_off;
                    }
                    break;
                case "ivy":
                case "civy":
                    if (selected) {
                        imageResource = R.drawable.ivy_frame_on;
                    } else {
                        imageResource = R.drawable.ivy_frame_off;
                    }
                    break;
                case "svr":
                case "csvr":
                    if (selected) {
                        imageResource = R.drawable.svr_frame_on;
                    } else {
                        imageResource = R.drawable.svr_frame_off;
                    }
                    break;
                case "chy":
                case "cchy":
                    if (selected) {
                        imageResource = R.drawable.chy_frame_on;
                    } else {
                        imageResource = R.drawable.chy_frame_off;
                    }
                    break;
                case "brn":
                case "cbrn":
                    if (selected) {
                        imageResource = R.drawable.brn_frame_on;
                    } else {
                        imageResource = R.drawable.brn_frame_off;
                    }
                    break;
                case "woo":
                case "cwoo":
                    if (selected) {
                        imageResource = R.drawable.woo_frame_on;
                    } else {
                        imageResource = R.drawable.woo_frame_off;
                    }
                    break;
                case "form":
                    if (selected) {
                        imageResource = R.drawable.form_on;
                    } else {
                        imageResource = R.drawable.form_off;
                    }
            }
            ((ImageView) optionLayout.findViewById(R.id.imgPhoto)).setImageResource(imageResource);
            // The tag carries the code into the click handler shared by this tile.
            optionLayout.findViewById(R.id.imgPhoto).setTag(optionCodes.get(i));
            optionLayout.findViewById(R.id.imgPhoto).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores the id for the tapped code and rebuilds everything, so the tapped
                    // tile turns selected and the prices follow.
                    option.copyCount = PageRenderer.getTextureId((String) v.getTag());
                    refreshOptions();
                }
            });
            layoutOptionContainer.addView(optionLayout);
        }
        // The discount price is written into the draft's pageCount, and that stored value is what
        // the discount label shows below.
        option.pageCount = VelroViaConfigLoader.getDiscountPrice(
                PageRenderer.getPaperSizeName(option.frameType),
                PageRenderer.getSurfaceName(option.copyCount),
                option.widthKey,
                option.copyCount,
                context
        );
        // Groups thousands with commas and drops decimals, so 12345 shows as 12,345; the selling
        // price is then drawn struck through beside the discount.
        DecimalFormat df = new DecimalFormat("#,##0");
        ((TextView) findViewById(R.id.txtSellingPrice)).setText(PriceFormatter.format(df, VelroViaConfigLoader.getSellingPrice(
                PageRenderer.getPaperSizeName(option.frameType),
                PageRenderer.getSurfaceName(option.copyCount),
                option.widthKey,
                option.copyCount,
                context
        ), new StringBuilder(), "원"));
        ((TextView) findViewById(R.id.txtSellingPrice)).setPaintFlags(((TextView) findViewById(R.id.txtSellingPrice)).getPaintFlags() |  Paint.STRIKE_THRU_TEXT_FLAG);
        ((TextView) findViewById(R.id.txtDiscountPrice)).setText(PriceFormatter.format(df, option.pageCount, new StringBuilder(), "원"));
    }

    @Override
    public void onClick(View v) {
        // Apply sets applied true and Close sets it false; picks already made stay in the draft
        // either way, since they were written as they happened.
        switch (v.getId()) {
            case R.id.btnApply:
                applied = true;
                dismiss();
                break;
            case R.id.btnClose:
                applied = false;
                dismiss();
                break;
            case R.id.layoutSize:
                // The size dialog gets the label array matching widthKey, the current index and
                // the product options.
                VelroViaSizeDialog dialog2 = option.widthKey.equals("width") ?  new VelroViaSizeDialog(context, widthLabels, selectedIndex) : new VelroViaSizeDialog(context, heightLabels, selectedIndex);
                dialog2.selectedIndex = selectedIndex;
                dialog2.sizeItems = VelroViaConfigLoader.productOptions;
                dialog2.show();
                // When the size dialog closes with selected set, frameType takes the chosen index
                // and the view is rebuilt; otherwise nothing changes.
                dialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (((VelroViaSizeDialog)dialog).selected) {
                            selectedIndex = ((VelroViaSizeDialog)dialog).selectedIndex;
                            option.frameType = selectedIndex;
                            refreshOptions();
                        }
                    }
                });
                break;
            case R.id.layoutPrintPaper:
                // Maps canvas ids back to paper ids: 10 becomes 0 and 12 becomes 3; ids below 10
                // stay as they are and only refresh.
                if (option.copyCount == 10) {
                    option.copyCount = 0;
                    refreshOptions();
                } else if (option.copyCount > 10) {
                    option.copyCount = option.copyCount - 9;
                    refreshOptions();

                } else {
                    refreshOptions();

                }
                break;
            case R.id.layoutCanvas:
                // Maps paper ids to canvas ids: 0 and 1 both become 10 and 3 becomes 12, while ids
                // of 10 or more stay, so switching 1 to canvas and back gives 0.
                if (option.copyCount == 0 || option.copyCount == 1) {
                    option.copyCount = 10;
                    refreshOptions();

                } else if (option.copyCount < 10) {
                    option.copyCount = option.copyCount + 9;
                    refreshOptions();

                } else {
                    refreshOptions();

                }
                break;
        }
    }
}
