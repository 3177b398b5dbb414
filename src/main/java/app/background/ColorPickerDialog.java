/*
 * Shows a borderless grid of border-color choices and records which one the user taps. onCreate
 * fills the layoutList container with horizontal rows of three 50dp image buttons. There is one
 * button per entry of PhotoBookRegistry.palette, drawn as a square outline in that color, plus a
 * final text button that removes the frame. Each button carries its choice as an Integer tag. The
 * shared click handler copies that tag into selectedColor and dismisses, so selectedColor holds
 * the choice once the dialog is gone.
 */
package app.background;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;

import app.render.PageRenderer;
import fenralix.app.R;
import fenralix.app.photobook.PhotoBookRegistry;

public class ColorPickerDialog extends Dialog {
    public Context context;
    public LinearLayout colorContainer;
    /**
     * Stays -1 when the dialog is closed by touching outside it. Otherwise it is a palette index
     * from 0 to palette.length - 1, or 100 for the no-frame button.
     */
    public int selectedColor = -1;

    public ColorPickerDialog(Context c) {
        super(c);
        context = c;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_border_color);
        setCanceledOnTouchOutside(true);
        
        colorContainer = findViewById(R.id.layoutList);
        // Removes whatever children the layout declares, so only the generated rows remain.
        colorContainer.removeAllViews();
        
        LinearLayout row = null;
        
        // Runs palette.length + 1 times, and the extra pass builds the no-frame button. With 7
        // colors, for example, i runs from 0 to 7 and gives rows of 3, 3 and 2 buttons.
        for (int i = 0; i <= PhotoBookRegistry.palette.length; i++) {
            // New row every 3 items
            if (i % 3 == 0) {
                new View(context);
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.HORIZONTAL);
                colorContainer.addView(row);
            }
            
            // Create color button
            ImageView colorBtn = new ImageView(context);
            colorBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
            
            // Converts 50dp to pixels for this screen. Each bitmap is then made 4 pixels narrower
            // and shorter than the button so it fits inside it.
            int btnSize = PageRenderer.dpToPx(context, 50.0F);
            int colorTag;
            
            // Last item is the "None" option for removing frame
            if (i == PhotoBookRegistry.palette.length) {
                // 100 lies outside the palette index range, so it cannot be mistaken for a color
                // choice while the palette has at most 100 entries.
                colorTag = 100;
                
                // Draw "None" text
                Bitmap bitmap = Bitmap.createBitmap(btnSize - 4, btnSize - 4, Bitmap.Config.ARGB_8888);
                android.graphics.Canvas canvas = new android.graphics.Canvas();
                
                Paint paint = new Paint();
                paint.setColor(Color.WHITE);
                paint.setTypeface(PageRenderer.loadTypeface("nanumgothic.ttf", context));
                paint.setStrokeWidth(1);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setAntiAlias(true);
                paint.setTextSize(24);
                
                canvas.setBitmap(bitmap);
                // Both words are centered horizontally at half the button size, with baselines 10
                // pixels above and below that point. For a 150px button, both words are drawn
                // around x = 75 on a 146px bitmap.
                int center = btnSize / 2;
                canvas.drawText("테두리", center, center - 10, paint);
                canvas.drawText("없음", center, center + 10, paint);
                
                colorBtn.setTag(colorTag);
                colorBtn.setImageBitmap(bitmap);
            } else {
                // Regular color option
                colorTag = i;
                
                Bitmap bitmap = Bitmap.createBitmap(btnSize - 4, btnSize - 4, Bitmap.Config.ARGB_8888);
                android.graphics.Canvas canvas = new android.graphics.Canvas();
                
                // The outline starts 3px in from the top-left corner and ends at btnSize - 6,
                // which keeps the 2px stroke inside the smaller bitmap.
                Rect rect = new Rect(3, 3, btnSize - 6, btnSize - 6);
                Paint paint = new Paint();
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(2);
                paint.setColor(PhotoBookRegistry.palette[i]);
                
                canvas.setBitmap(bitmap);
                canvas.drawRect(rect, paint);
                
                colorBtn.setTag(colorTag);
                colorBtn.setImageBitmap(bitmap);
            }
            
            // Add to row
            TableRow.LayoutParams params = new TableRow.LayoutParams(btnSize, btnSize);
            // row cannot be null here because the first pass, i = 0, always starts a row.
            row.addView(colorBtn, params);
            
            // Click listener
            colorBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView clicked = (ImageView) v;
                    // The tag was stored as an autoboxed int, so this Integer cast works for color
                    // indexes and for 100 alike.
                    selectedColor = (Integer) clicked.getTag();
                    dismiss();
                }
            });
        }
    }
}
