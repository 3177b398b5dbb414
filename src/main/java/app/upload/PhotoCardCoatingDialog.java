/*
 * Shows four options in a titleless dialog and records the tapped one as an index from 0 to 3.
 * onCreate wires the close text and the four option areas, then paints the starting selection from
 * selectedType. The selected option gets the on image and the highlight color, and the other three
 * get the off image and grey. Every handler dismisses at once. Close leaves selectedType at its
 * starting value, so a dismiss listener cannot tell closing apart from picking the starting option
 * again.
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
import android.widget.TextView;

import fenralix.app.R;

/**
 * Picker for one of four photo card types. selectedType holds the initial choice, and each tap
 * replaces it with 0 to 3 before dismissing. Callers read it from a dismiss listener.
 */
public class PhotoCardCoatingDialog extends Dialog {
    /**
     * Holds the starting index from the constructor until a type tap replaces it. Taps only store
     * 0 to 3, but the constructor accepts any int.
     */
    public int selectedType;

    /**
     * Passes a null context to Dialog, so this constructor cannot produce a usable dialog.
     */
    public PhotoCardCoatingDialog() {
        super(null);
    }

    /**
     * i is the index marked as selected when the views are built.
     */
    public PhotoCardCoatingDialog(Context context, int i) {
        super(context);
        this.selectedType = i;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Removes the title bar. This must precede setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets only the layout's own shape show.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_photocard_option);
        // Close does not touch selectedType, so the caller still sees the starting value.
        findViewById(R.id.txtClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PhotoCardCoatingDialog.this.dismiss();
            }
        });
        findViewById(R.id.layoutType1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A type tap records the choice and closes at once. There is no separate confirm
                // step.
                PhotoCardCoatingDialog.this.selectedType = 0;
                PhotoCardCoatingDialog.this.dismiss();
            }
        });
        findViewById(R.id.layoutType2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PhotoCardCoatingDialog.this.selectedType = 1;
                PhotoCardCoatingDialog.this.dismiss();
            }
        });
        findViewById(R.id.layoutType3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PhotoCardCoatingDialog.this.selectedType = 2;
                PhotoCardCoatingDialog.this.dismiss();
            }
        });
        // The fourth area stores 3, the same option that the default case below highlights.
        findViewById(R.id.layoutType4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PhotoCardCoatingDialog.this.selectedType = 3;
                PhotoCardCoatingDialog.this.dismiss();
            }
        });
        // Marks the initial selection with the on radio image and the highlight color, and turns
        // the other three off. Any value outside 0 to 2 falls to the default case and highlights
        // the fourth type.
        switch (this.selectedType) {
            // Each case sets all four images and all four colors, so the result does not depend on
            // the layout's defaults. The marks are painted only here, and no tap needs a repaint
            // because every tap closes the dialog.
            case 0:
                ((ImageView) findViewById(R.id.imageType1)).setImageResource(R.drawable.radio_btn_on);
                ((ImageView) findViewById(R.id.imageType2)).setImageResource(R.drawable.radio_btn_off);
                ((ImageView) findViewById(R.id.imageType3)).setImageResource(R.drawable.radio_btn_off);
                ((ImageView) findViewById(R.id.imageType4)).setImageResource(R.drawable.radio_btn_off);
                ((TextView) findViewById(R.id.txtType1)).setTextColor(Color.parseColor("#E2572A"));
                ((TextView) findViewById(R.id.txtType2)).setTextColor(Color.parseColor("#848484"));
                ((TextView) findViewById(R.id.txtType3)).setTextColor(Color.parseColor("#848484"));
                ((TextView) findViewById(R.id.txtType4)).setTextColor(Color.parseColor("#848484"));
                break;
            case 1:
                ((ImageView) findViewById(R.id.imageType2)).setImageResource(R.drawable.radio_btn_on);
                ((ImageView) findViewById(R.id.imageType1)).setImageResource(R.drawable.radio_btn_off);
                ((ImageView) findViewById(R.id.imageType3)).setImageResource(R.drawable.radio_btn_off);
                ((ImageView) findViewById(R.id.imageType4)).setImageResource(R.drawable.radio_btn_off);
                ((TextView) findViewById(R.id.txtType2)).setTextColor(Color.parseColor("#E2572A"));
                ((TextView) findViewById(R.id.txtType1)).setTextColor(Color.parseColor("#848484"));
                ((TextView) findViewById(R.id.txtType3)).setTextColor(Color.parseColor("#848484"));
                ((TextView) findViewById(R.id.txtType4)).setTextColor(Color.parseColor("#848484"));
                break;
            case 2:
                ((ImageView) findViewById(R.id.imageType3)).setImageResource(R.drawable.radio_btn_on);
                ((ImageView) findViewById(R.id.imageType1)).setImageResource(R.drawable.radio_btn_off);
                ((ImageView) findViewById(R.id.imageType2)).setImageResource(R.drawable.radio_btn_off);
                ((ImageView) findViewById(R.id.imageType4)).setImageResource(R.drawable.radio_btn_off);
                ((TextView) findViewById(R.id.txtType3)).setTextColor(Color.parseColor("#E2572A"));
                ((TextView) findViewById(R.id.txtType1)).setTextColor(Color.parseColor("#848484"));
                ((TextView) findViewById(R.id.txtType2)).setTextColor(Color.parseColor("#848484"));
                ((TextView) findViewById(R.id.txtType4)).setTextColor(Color.parseColor("#848484"));
                break;
            default:
                ((ImageView) findViewById(R.id.imageType4)).setImageResource(R.drawable.radio_btn_on);
                ((ImageView) findViewById(R.id.imageType3)).setImageResource(R.drawable.radio_btn_off);
                ((ImageView) findViewById(R.id.imageType1)).setImageResource(R.drawable.radio_btn_off);
                ((ImageView) findViewById(R.id.imageType2)).setImageResource(R.drawable.radio_btn_off);
                ((TextView) findViewById(R.id.txtType4)).setTextColor(Color.parseColor("#E2572A"));
                ((TextView) findViewById(R.id.txtType1)).setTextColor(Color.parseColor("#848484"));
                ((TextView) findViewById(R.id.txtType2)).setTextColor(Color.parseColor("#848484"));
                ((TextView) findViewById(R.id.txtType3)).setTextColor(Color.parseColor("#848484"));
                break;
        }
    }
}
