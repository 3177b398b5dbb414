/*
 * The caller fills sizeList, size, dimension and the photo and frame fields, then shows the
 * dialog. onCreate wires the buttons and calls refresh, and every tap changes one field and calls
 * refresh again, which rebuilds the size row, the form labels, the mood icons and the price from
 * the current fields. The caller reads applied, optionCode and discountPrice after dismissal;
 * applied stays false when the dialog is closed any other way.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import app.print.PhotoInfo;
import app.quasaria.AluminumCatalog;
import app.quasaria.PrintOption;
import fenralix.app.R;
import fenralix.app.aluminum.StickerLayout;

/**
 * Option sheet of the aluminum frame editor: the frame size (size, a PrintOption bookSize), the
 * form (optionMode, "frame" or "mat") and the colour mood (selectedOption) can be changed for the
 * current direction (dimension, "width" or "height"). Apply stores the design code (optionCode,
 * "w_" or "h_" plus the mood) and the discount price (discountPrice), sets applied and dismisses.
 * The photos (cartItems) and the layout's frames (sizeCandidates, baseWidth, baseHeight) come
 * along for the caller.
 */
public class AluminumOptionDialog extends Dialog {

    public Context context;
    public ArrayList<PrintOption> sizeList = new ArrayList<PrintOption>();
    public String optionCode = "";
    /**
     * Picks both the size label shown (sizeText for "width", rotatedSizeText otherwise) and the
     * "w_" or "h_" prefix of optionCode.
     */
    public String dimension = "height";
    public String size = "";
    public String selectedOption = "";
    public String optionMode = "frame";
    public ArrayList<PhotoInfo> cartItems = new ArrayList<PhotoInfo>();
    public ArrayList<StickerLayout.FrameElement> sizeCandidates = new ArrayList<StickerLayout.FrameElement>();
    public float baseWidth;
    public float baseHeight;
    /**
     * Recomputed only by refresh and only when at least one mood exists, so when the current
     * combination has none it keeps the earlier price.
     */
    public int discountPrice;
    public boolean applied = false;

    public AluminumOptionDialog(Context context) {
        super(context);
        this.context = context;
    }

    /** Mood keys that exist for the chosen size, form and direction. */
    public ArrayList<String> moods() {
        ArrayList<String> keys = new ArrayList<String>();
        String prefix = size + "_" + optionMode + "_" + dimension + "_";
        for (String key : AluminumCatalog.frameCodes.keySet()) {
            if (key.startsWith(prefix)) keys.add(key.substring(prefix.length()));
        }
        return keys;
    }

    /**
     * Any mood other than the four listed returns 0 instead of an image.
     */
    public static int moodImage(String mood, boolean on) {
        switch (mood) {
            case "blk": return on ? R.drawable.option_black_on : R.drawable.option_black_off;
            case "gol": return on ? R.drawable.option_gold_on : R.drawable.option_gold_off;
            case "svr": return on ? R.drawable.option_silver_on : R.drawable.option_silver_off;
            case "whi": return on ? R.drawable.option_white_on : R.drawable.option_white_off;
        }
        return 0;
    }

    public void refresh() {
        ArrayList<String> keys = moods();
        // Keeps the chosen mood when it also exists for the new size or form; otherwise it
        // switches to the first available one. With no moods, selectedOption is left unchanged.
        if (!keys.isEmpty() && !keys.contains(selectedOption)) selectedOption = keys.get(0);

        LinearLayout sizeLayout = findViewById(R.id.layoutSizeContainer);
        // Every refresh rebuilds the rows from scratch, so clearing first keeps them from piling
        // up.
        sizeLayout.removeAllViews();
        for (PrintOption option : sizeList) {
            TextView view = new TextView(context);
            view.setPadding(24, 16, 24, 16);
            view.setText(dimension.equals("width") ? option.sizeText : option.rotatedSizeText);
            view.setTextColor(Color.parseColor(option.bookSize.equals(size) ? "#FFf04124" : "#FF9d9d9d"));
            // The tag carries the bookSize so that the click handler can read which size was
            // tapped.
            view.setTag(option.bookSize);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    size = (String) v.getTag();
                    refresh();
                }
            });
            sizeLayout.addView(view);
        }

        ((TextView) findViewById(R.id.txtFrame)).setTextColor(Color.parseColor(optionMode.equals("frame") ? "#000000" : "#8C8C8C"));
        ((TextView) findViewById(R.id.txtMat)).setTextColor(Color.parseColor(optionMode.equals("mat") ? "#000000" : "#8C8C8C"));

        LinearLayout optionLayout = findViewById(R.id.layoutOptionContainer);
        optionLayout.removeAllViews();
        for (String key : keys) {
            View itemLayout = LayoutInflater.from(context).inflate(R.layout.item_aluminum_option, optionLayout, false);
            ImageView image = itemLayout.findViewById(R.id.imgPhoto);
            image.setImageResource(moodImage(key, key.equals(selectedOption)));
            image.setTag(key);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedOption = (String) v.getTag();
                    refresh();
                }
            });
            optionLayout.addView(itemLayout);
        }

        TextView price = findViewById(R.id.txtDiscountPrice);
        // No mood exists for this size, form and direction, so the price is blanked and Apply will
        // refuse.
        if (keys.isEmpty()) {
            price.setText("");
        } else {
            discountPrice = AluminumCatalog.getDiscountPrice(size, optionMode, dimension, selectedOption, context);
            // Example: 123456 is shown as "123,456원".
            price.setText(new DecimalFormat("#,##0").format(discountPrice) + "원");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_aluminum_option);

        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.txtFrame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionMode = "frame";
                refresh();
            }
        });
        findViewById(R.id.txtMat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                optionMode = "mat";
                refresh();
            }
        });
        findViewById(R.id.btnApply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Apply does nothing while the current combination has no mood, and the dialog
                // stays open.
                if (moods().isEmpty()) return;
                // Example: direction "width" with the mood "gol" gives "w_gol".
                optionCode = (dimension.equals("width") ? "w_" : "h_") + selectedOption;
                applied = true;
                dismiss();
            }
        });
        // Runs after setContentView, because refresh looks up the layout's views.
        refresh();
    }
}
