/*
 * Lets the user toggle brightness correction and pick one of two paper rows, then apply or discard
 * the choices. The constructor stores each incoming value twice: once as the working flag and once
 * as a saved copy. Taps change the working flags, redraw through updateViews or the switch icon,
 * and show a short toast about the choice. Close copies the saved values back, while Apply sets
 * applied and keeps the working values.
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
import android.widget.Toast;

import fenralix.app.R;

/**
 * Option picker for brightness correction and paper type; callers read brightOn and upperPaper
 * after dismissal, and should trust them only when applied is true.
 */
public class PhotoPrintOptionDialog extends Dialog {
    public Context context;
    /**
     * Working value that the switch flips. The constructor replaces this initial true.
     */
    public boolean brightOn = true;
    public boolean savedBrightOn = true;
    /**
     * True selects the layoutUPaper row and false selects the layoutMPaper row.
     */
    public boolean upperPaper = true;
    public boolean savedUpperPaper = true;
    /**
     * Only Apply sets this. A back press dismisses without running the close handler, so the
     * working flags can keep toggles while this stays false.
     */
    public boolean applied = false;

    /**
     * Both values are copied into the saved* fields so that closing with the X button can roll the
     * choices back.
     */
    public PhotoPrintOptionDialog(Context context, boolean brightOn, boolean upperPaper) {
        super(context);
        this.context = context;
        this.brightOn = brightOn;
        this.savedBrightOn = brightOn;
        this.upperPaper = upperPaper;
        this.savedUpperPaper = upperPaper;
    }

    /**
     * Redraws the switch and both paper rows from the current flags; exactly one paper row shows
     * its border and check at a time.
     */
    public final void updateViews() {
        // Both branches set the same views, so repeated calls always leave the screen matching the
        // flags.
        if (brightOn == true)
            ((ImageView)findViewById(R.id.imageBright)).setImageResource(R.drawable.switch_on_calendar);
        else
            ((ImageView)findViewById(R.id.imageBright)).setImageResource(R.drawable.switch_off_calendar);

        // The selected row gets the border, the check mark and the darker text color. The other
        // row's border and check are set to GONE, which also frees their layout space.
        if (upperPaper == true) {
            findViewById(R.id.layoutUPaperBorder).setVisibility(View.VISIBLE);
            findViewById(R.id.imageUCheck).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.txtUPaper)).setTextColor(Color.parseColor("#222450"));

            findViewById(R.id.layoutMPaperBorder).setVisibility(View.GONE);
            findViewById(R.id.imageMCheck).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.txtMPaper)).setTextColor(Color.parseColor("#666666"));
        } else {
            findViewById(R.id.layoutUPaperBorder).setVisibility(View.GONE);
            findViewById(R.id.imageUCheck).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.txtUPaper)).setTextColor(Color.parseColor("#666666"));

            findViewById(R.id.layoutMPaperBorder).setVisibility(View.VISIBLE);
            findViewById(R.id.imageMCheck).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.txtMPaper)).setTextColor(Color.parseColor("#222450"));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, or the window feature request fails.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A transparent window background lets only the layout draw the panel.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_edit_print_option);

        findViewById(R.id.imageClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing discards any toggles made since the dialog opened and leaves applied
                // false.
                brightOn = savedBrightOn;
                upperPaper = savedUpperPaper;
                dismiss();
            }
        });

        findViewById(R.id.btnApply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Apply keeps the current values as they are; only this path sets applied.
                applied = true;
                dismiss();
            }
        });

        findViewById(R.id.imageBright).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only this toggle updates its own icon; it does not call updateViews, so the
                // paper rows are left untouched.
                brightOn = !brightOn;

                // The icon swap and the toast both follow the new value, and each state has its
                // own message.
                if (brightOn == true) {
                    ((ImageView)findViewById(R.id.imageBright)).setImageResource(R.drawable.switch_on_calendar);
                    Toast.makeText(context, "이미지 특성에 맞춰 자동으로 보정합니다.", Toast.LENGTH_SHORT).show();
                } else {
                    ((ImageView)findViewById(R.id.imageBright)).setImageResource(R.drawable.switch_off_calendar);
                    Toast.makeText(context, "원본의 명암과 밝기 그대로 출력합니다. 전문가가 아닌 경우 해당 기능을 사용하시는 것이 좋습니다.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        findViewById(R.id.layoutUPaper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting a paper sets the flag first, then redraws both rows through
                // updateViews.
                upperPaper = true;

                updateViews();
                Toast.makeText(context, "밝고 선명한 느낌을 주며 주로 인물사진에 적합하지만, 만지면 지문이 잘 묻어 나옵니다", Toast.LENGTH_SHORT).show();
            }
        });

        findViewById(R.id.layoutMPaper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing the other row clears the flag, and updateViews flips both rows to
                // match.
                upperPaper = false;

                updateViews();
                Toast.makeText(context, "은은하고 부드러운 느낌으로 풍경, 사물 사진에 적합하며, 지문이 묻지 않습니다.", Toast.LENGTH_SHORT).show();
            }
        });

        // Syncs the views with the constructor values before the first user interaction.
        updateViews();
    }
}
