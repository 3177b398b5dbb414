/*
 * Three-page photo-print guide dialog. onCreate fills a ViewFlipper with three guide images and
 * hands swiping to a FlipperTouchListener, while selectPage redraws the page-indicator dots. Each
 * exit records its result before dismissing: yes sets confirmed, no clears it, and both close
 * controls also set closed, so callers can tell a no from a close. Outside touches are ignored.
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
import android.widget.ViewFlipper;

import app.render.FlipperTouchListener;
import fenralix.app.R;

public class PrintGuideDialog extends Dialog {
    /**
     * Ids of the three indicator ImageViews in page order; selectPage indexes into this array.
     */
    public int[] pageImages;

    /**
     * Fills the dot at selectedPage and outlines all the others; a value outside 0 to 2 outlines
     * every dot. It needs the content view from onCreate to find the dots.
     */
    public void selectPage(int selectedPage) {
        for (int i = 0;i < pageImages.length;i++) {
            if (i == selectedPage)
                ((ImageView) findViewById(pageImages[i])).setImageResource(R.drawable.icon_purple1_circle);
            else
                ((ImageView) findViewById(pageImages[i])).setImageResource(R.drawable.icon_purple1_border_circle);
        }
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.dlg_photo_print_guide);

        findViewById(R.id.txtNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmed = false;
                dismiss();
            }
        });

        findViewById(R.id.txtYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmed = true;
                dismiss();
            }
        });

        findViewById(R.id.imageClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmed = false;
                closed = true;
                dismiss();
            }
        });

        findViewById(R.id.txtClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmed = false;
                closed = true;
                dismiss();
            }
        });

		// Inflates the pages with the context saved by the constructor.
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		ViewFlipper flipper = findViewById(R.id.flipper);
		// Clears any children declared in the layout, so the flipper holds exactly the three guide
		// pages added below, in order.
		flipper.removeAllViews();

		// Each page gets a fresh item_image view, so no view is added to the flipper twice.
		View layout = inflater.inflate(R.layout.item_image, null);
		((ImageView)layout.findViewById(R.id.image)).setImageResource(R.drawable.photoprint_guide_one);
		flipper.addView(layout);

		layout = inflater.inflate(R.layout.item_image, null);
		((ImageView)layout.findViewById(R.id.image)).setImageResource(R.drawable.photoprint_guide_two);
		flipper.addView(layout);

		layout = inflater.inflate(R.layout.item_image, null);
		((ImageView)layout.findViewById(R.id.image)).setImageResource(R.drawable.photoprint_guide_three);
		flipper.addView(layout);

		// Page changes on touch are handled by FlipperTouchListener for this flipper.
		flipper.setOnTouchListener(new FlipperTouchListener(context, flipper));
	}

	public boolean confirmed;
	public boolean closed;
    public Context context;

    public PrintGuideDialog(Context context) {
        super(context);
        this.confirmed = false;
        this.closed = false;
        this.context = context;
        this.pageImages = new int[] { R.id.imagePage1, R.id.imagePage2, R.id.imagePage3 };
    }
}
