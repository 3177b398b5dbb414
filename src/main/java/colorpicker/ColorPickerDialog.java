/*
 * Builds an AlertDialog with a colour swatch above seek bars, and keeps the colour as HSV plus
 * alpha while it is edited. Each bar writes one component into the shared hsv array or into alpha,
 * rebuilds color from all of them and repaints the swatch. That way color always matches the
 * latest bar move. Nothing appears until show or open is called. The listener gets onColorSelected
 * with the current color on OK, and onCancel on the negative button or on dismissal.
 */
package colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Picks a text colour: hue, saturation and brightness bars (and opacity when alpha is
 * supported) under a swatch of the colour; OK reports it to the listener, cancel reports that.
 */
public class ColorPickerDialog {

    public interface ColorPickerListener {
        void onCancel(ColorPickerDialog dialog);

        void onColorSelected(ColorPickerDialog dialog, int color);
    }

    public final Context context;
    public final boolean supportsAlpha;
    public final ColorPickerListener listener;
    /**
     * Public and rewritten on every bar change, so reading it during editing gives the colour now
     * shown.
     */
    public int color;
    /**
     * Hue runs 0..360 and saturation and value run 0..1, the ranges that Color.colorToHSV produces
     * and HSVToColor takes.
     */
    private final float[] hsv = new float[3];
    private int alpha;

    public ColorPickerDialog(Context context, int color, boolean supportsAlpha, ColorPickerListener listener) {
        this.context = context;
        this.color = color;
        this.supportsAlpha = supportsAlpha;
        this.listener = listener;
        Color.colorToHSV(color, hsv);
        // Without alpha support the colour becomes opaque once any bar moves; an input of
        // 0x80FF0000 then comes back as 0xFFFF0000.
        alpha = supportsAlpha ? Color.alpha(color) : 255;
    }

    /**
     * which selects the component: 0 is hue, 1 saturation, 2 brightness, and any other value
     * alpha.
     */
    private SeekBar bar(LinearLayout parent, int max, int value, final int which, final View swatch) {
        SeekBar bar = new SeekBar(context);
        bar.setMax(max);
        // setProgress runs before the listener is attached, so building the bars does not touch
        // hsv or color.
        bar.setProgress(value);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                // The saturation and brightness bars run 0..100 and are scaled to 0..1, so
                // progress 50 sets 0.5. Hue and alpha take the progress directly.
                if (which == 0) hsv[0] = p;
                else if (which == 1) hsv[1] = p / 100f;
                else if (which == 2) hsv[2] = p / 100f;
                else alpha = p;
                color = Color.HSVToColor(alpha, hsv);
                swatch.setBackgroundColor(color);
            }

            @Override
            public void onStartTrackingTouch(SeekBar s) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar s) {
            }
        });
        parent.addView(bar);
        return bar;
    }

    public void show() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        View swatch = new View(context);
        swatch.setBackgroundColor(color);
        layout.addView(swatch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 96));
        // Starting positions are truncated, so hue 200.7 starts the bar at 200; the stored hue
        // changes only once that bar moves.
        bar(layout, 360, (int) hsv[0], 0, swatch);
        bar(layout, 100, (int) (hsv[1] * 100), 1, swatch);
        bar(layout, 100, (int) (hsv[2] * 100), 2, swatch);
        // The alpha bar exists only with supportsAlpha; otherwise alpha stays 255.
        if (supportsAlpha) bar(layout, 255, alpha, 3, swatch);
        new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        if (listener != null) listener.onColorSelected(ColorPickerDialog.this, color);
                    }
                })
                .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int w) {
                        if (listener != null) listener.onCancel(ColorPickerDialog.this);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        // Back or an outside touch reports onCancel, the same as the negative
                        // button.
                        if (listener != null) listener.onCancel(ColorPickerDialog.this);
                    }
                })
                .show();
    }

    /**
     * Does the same as show.
     */
    public void open() {
        show();
    }
}
