/*
 * Lets the user pick one font from a list of Settings entries, with one radio row and preview
 * image per entry. The constructor finds the starting index by path. onCreate builds the rows,
 * checks the starting one and sets selectedFont to it. A tap on a row's radio or image goes
 * through selectFont, which checks that row, sets selectedFont and confirmed, and closes the
 * dialog. Previews come from bundled assets or from a download via Picasso, and both scale to 25dp
 * high with the same arithmetic.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.InputStream;
import java.util.ArrayList;

import app.model.Settings;
import app.render.AppUtils;
import app.render.PageRenderer;
import fenralix.app.R;

/**
 * Font picker. Selecting a font confirms and closes the dialog at once.
 */
public class PhotoBookFontSelectDialog extends Dialog {

    /**
     * The confirm button or any row tap sets this. Cancel leaves it false.
     */
    public boolean confirmed = false;
    public Context context;
    public ArrayList<Settings> fonts;
    /**
     * Stays null when fonts is empty, because no row assigns it.
     */
    public Settings selectedFont = null;
    /**
     * With an empty fonts list, no entry stands behind this 0. The onCreate loop does not run in
     * that case, so no lookup with this index happens.
     */
    public int selectedPosition = 0;

    /**
     * Holds one button per font row, in list order, with each tag equal to its index. The
     * RadioGroup only holds the inflated row views, so selectFont walks this list itself to
     * uncheck the other buttons.
     */
    public ArrayList<RadioButton> radioButtons = new ArrayList<>();

    /**
     * selectedFont must not be null. On duplicate paths the last match wins, and no match keeps
     * position 0.
     */
    public PhotoBookFontSelectDialog(Context context, ArrayList<Settings> fonts, String selectedFont) {
        super(context);
        this.context = context;
        this.fonts = fonts;

        // Example: paths A, B, A with selectedFont A give selectedPosition 2, because the loop
        // never breaks.
        for (int i = 0; i < this.fonts.size(); i++)
        {
            Settings ms = this.fonts.get(i);
            if (selectedFont.equals(ms.path))
            {
                selectedPosition = i;;
            }
        }
    }

    /**
     * Fonts with a region are matched by path, so the first entry sharing the tapped font's path
     * is chosen; fonts without a region are matched by position.
     */
    public static void selectFont(PhotoBookFontSelectDialog dialog, int position) {
        for (RadioButton radioButton : dialog.radioButtons) {
            // The tags were set to Integer indexes in onCreate, so the cast unboxes back to the
            // row index.
            if ((int)radioButton.getTag() == position)
                radioButton.setChecked(true);
            else
                radioButton.setChecked(false);
        }

        // Example: entry 0 has a region and path P, entry 1 has no region, and entry 2 has a
        // region and path P. Tapping row 2 stops at entry 0, which shares path P, so selectedFont
        // is entry 0 while row 2 shows as checked.
        for (int i = 0; i < dialog.fonts.size(); i++)
        {
            Settings ms = dialog.fonts.get(i);
            if (ms.region == null || ms.region.equals("")) {
                if (i == position) {
                    dialog.selectedFont = ms;
                    break;
                }

            }
            else{
                if (ms.path.equals(dialog.fonts.get(position).path))
                {
                    dialog.selectedFont = ms;
                    break;
                }
            }
        }
        // This is set before dismiss, so a dismiss listener sees the choice.
        dialog.confirmed = true;
        dialog.dismiss();
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature is requested before setContentView, which Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.dlg_sel_photobook_font);

        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Confirms with whatever selectedFont holds. That is the starting font set in the
                // loop below unless a row was tapped.
                confirmed = true;
                dismiss();
            }
        });

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });


        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RadioGroup rg = findViewById(R.id.radioGroup);
        for (int i = 0; i < fonts.size(); i++) {
            final Settings font = fonts.get(i);

            View view = mInflater.inflate(R.layout.dlg_sel_font_item, null);
            final RadioButton radio = view.findViewById(R.id.radioFont);
            ImageView fontImg = view.findViewById(R.id.imgFont);

            // The same index goes on the radio and on the image, so a tap on either resolves to
            // the same row.
            radio.setTag(i);
            fontImg.setTag(i);
            radio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (int)v.getTag();
                    selectFont(PhotoBookFontSelectDialog.this, index);
                }
            });

            fontImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = (int)v.getTag();
                    selectFont(PhotoBookFontSelectDialog.this, index);
                }
            });

            radioButtons.add(radio);

            // The starting check follows the same rule as selectFont, so entries sharing a path
            // all show as checked.
            if (font.region == null || font.region.equals("")) {
                if (i == selectedPosition) {
                    selectedFont = font;
                    radio.setChecked(true);
                }

            }
            else{
                if (font.path.equals(fonts.get(selectedPosition).path))
                {
                    selectedFont = font;
                    radio.setChecked(true);
                }
            }



            // Any failure loading a preview is ignored, leaving that row without an image.
            try {
                // Quality 1 previews come from bundled assets named after font.author; others are
                // downloaded.
                if (font.quality == 1) {

                    // Example: an author value X gives the asset path font/X.png. If the asset is
                    // missing, open throws and the catch below takes over.
                    String assetFileName = String.format("font/%s.png", font.author);
                    InputStream ims = context.getAssets().open(assetFileName);

                    Drawable d = new BitmapDrawable(ims);

                    Bitmap originBitmap = ((BitmapDrawable) d).getBitmap();
                    int originWidth = originBitmap.getWidth();
                    int originHeight = originBitmap.getHeight();
                    int toheight = PageRenderer.dpToPx(context, 25.0F);
                    // Keeps the aspect ratio at a height of 25dp. Example: 200x50 at 75px becomes
                    // 300x75.
                    int towidth = (int)(toheight / (float)originHeight * originWidth);
                    // Logs the computed and source sizes for every asset preview.
                    Log.e("Resize font image", "towidth = " + towidth + ", toheight = " + toheight + ", orgwidth=" + originWidth + ", orgheight=" + originHeight);
                    // With filter set to false, the scaling does no bilinear smoothing.
                    Bitmap fontImageBitmap = Bitmap.createScaledBitmap(originBitmap, towidth, toheight, false);
                    ((ImageView)view.findViewById(R.id.imgFont)).setImageBitmap(fontImageBitmap);
                    if (fontImageBitmap != originBitmap)
                    {
                        // The source is freed once a separate scaled copy exists.
                        originBitmap.recycle();
                    }
                }
                else {
                    AppUtils.getServerUrl(context);
                    // Builds the preview address from the fixed download host and the author name.
                    String url = String.format("https://app100.photobook.example/" + "/download/font/image/%s.png", font.author);
                    // A non-empty region is used as the full image path, replacing the
                    // author-based URL.
                    if (font.region != null && !font.region.equals("")) {
                        AppUtils.getServerUrl(context);
                        url = "https://app100.photobook.example/" + font.region;
                    }
                    // Picasso loads asynchronously with a null callback. Download errors therefore
                    // arrive after this block and never reach the catch below.
                    com.squareup.picasso.RequestCreator req = com.squareup.picasso.Picasso.get().load(url);
                    // Each download passes through imageTransform, which applies the same 25dp
                    // sizing as the asset path.
                    req.transform(imageTransform);
                    req.into(view.findViewById(R.id.imgFont), null);
                }
            }
            catch (Exception e)
            {

            }

            // Rows are added in list order, so child position matches the font index.
            rg.addView(view);
        }
    }

    // Scales downloaded font preview images to a height of 25dp
    public com.squareup.picasso.Transformation imageTransform = new com.squareup.picasso.Transformation()
    {
        // Returns a bitmap 25dp high whose width keeps the source ratio. The source is recycled
        // only when a separate copy was made, because createScaledBitmap can return the same
        // instance when the sizes already match.
        @Override
        public Bitmap transform(Bitmap original) {
            Bitmap fontImageBitmap = null;
            int towidth = 0;
            int toheight = 0;
            Bitmap originBitmap = original;
            int originWidth = originBitmap.getWidth();
            int originHeight = originBitmap.getHeight();
            toheight = PageRenderer.dpToPx(context, 25.0F);
            // Example: a 400x100 source with a 75px target height gives 75 / 100 * 400 = 300px
            // wide.
            towidth = (int)(toheight / (float)originHeight * originWidth);
            fontImageBitmap = Bitmap.createScaledBitmap(originBitmap, towidth, toheight, false);
            if (fontImageBitmap != originBitmap)
            {
                originBitmap.recycle();
            }
            return fontImageBitmap;

        }

        @Override
        public String key() {

            // Picasso uses this key to tell transformed results apart in its cache. The key is
            // fixed, so every image that passes through this transform gets the same key.
            return "transformation desiredWidth";
        }
    };

}
