/*
 * Shows a font picker dialog with one radio button and one preview image per entry in fonts, and
 * leaves the choice in confirmed and selectedFont for the caller to read after dismissal. Each row
 * is tagged with its font's version. Every radio or image click passes that version to selectFont,
 * which checks the matching button, unchecks the rest and looks up the matching font. Previews are
 * scaled to 25 dp tall: asset bitmaps are scaled directly when quality is 1, and other previews go
 * through Picasso with the shared transformation. Confirm sets confirmed before dismissing, while
 * cancel only dismisses.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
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
import com.squareup.picasso.Transformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class FontSelectDialog extends Dialog
{
    /**
     * Set only by the confirm button, so it stays false after cancel or any other dismissal.
     */
    public boolean confirmed = false;
    public Settings selectedFont = null;
    public int selectedId = 0;
    public ArrayList<RadioButton> fontButtons = new ArrayList<RadioButton>();
    public ArrayList<Settings> fonts;
    public Context context;

    /**
     * The radio buttons sit inside separately inflated rows rather than directly in the
     * RadioGroup, so exclusive checking is done here by hand. Every button whose tag equals
     * fontVersion is checked and all others are unchecked. The first font with that version
     * becomes selectedFont; if none matches, selectedFont keeps its previous value.
     */
    public static void selectFont(FontSelectDialog dlg, int fontVersion)
    {
        for(RadioButton rb: dlg.fontButtons)
        {
            rb.setChecked((Integer)rb.getTag() == fontVersion);
        }

        for(Settings s: dlg.fonts)
        {
            if(s.version == fontVersion) {
                dlg.selectedFont = s;
                break;
            }
        }
    }

    /**
     * _selectedId is compared with each font's version in onCreate to pick the initial selection.
     */
    public FontSelectDialog(Context context, ArrayList<Settings> _fonts, int _selectedId)
    {
        super(context);
        this.context = context;
        fonts = _fonts;
        selectedId = _selectedId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, which follows.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_sel_font);

        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RadioGroup radioGroup = findViewById(R.id.radioGroup);

        // Rows are added in list order, so the on-screen order follows fonts.
        for(final Settings s : fonts)
        {
            View item = inflater.inflate(R.layout.dlg_sel_font_item, null);
            final RadioButton radioBtn = item.findViewById(R.id.radioFont);
            final ImageView imgFont = item.findViewById(R.id.imgFont);
            // The version is stored as the view tag so the shared click handlers can read it back
            // with an Integer cast.
            radioBtn.setTag(s.version);
            imgFont.setTag(s.version);
            radioBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int fontVersion = (Integer)v.getTag();
                    selectFont(FontSelectDialog.this, fontVersion);
                }
            });
            imgFont.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int fontVersion = (Integer)v.getTag();
                    selectFont(FontSelectDialog.this, fontVersion);
                }
            });

            fontButtons.add(radioBtn);

            // If no font's version equals selectedId, nothing is checked and selectedFont stays
            // null until the user picks one.
            if(s.version == selectedId) {
                selectedFont = s;
                radioBtn.setChecked(true);
            }

            try {
                // Bundled fonts have their preview image in the assets, the others are loaded from the server.
                if (s.quality == 1) {
                    String path = String.format("font/%s.png", s.author);
                    InputStream is = context.getAssets().open(path);

                    Bitmap bmp = (new BitmapDrawable(is)).getBitmap();
                    int orgheight = bmp.getHeight();
                    int orgwidth = bmp.getWidth();

                    // The preview is fitted to a fixed height, with the width scaled by the same
                    // ratio; for example, if toheight is 75 px and the asset is 400 by 100, scale
                    // is 0.75 and towidth is 300.
                    int toheight = PageRenderer.dpToPx(context, 25.0f);
                    float scale = (float)toheight / orgheight;
                    int towidth = (int) (scale * orgwidth);

                    Log.e("Resize font image", "towidth = " + towidth + ", toheight = " + toheight + ", orgwidth=" + orgwidth + ", orgheight=" + orgheight);
                    Bitmap temp = Bitmap.createScaledBitmap(bmp, towidth, toheight, false);
                    imgFont.setImageBitmap(temp);
                    // createScaledBitmap can return the source itself when the size is unchanged,
                    // so the original is recycled only when a new bitmap was made.
                    if(temp != bmp)
                        bmp.recycle();
                } else {
                    AppUtils.getServerUrl(context);
                    String url = "https://images.printshop.example/" + "/download/font/image/%s.png";
                    // The author field fills the %s placeholder to form the preview image URL.
                    url = String.format(url, s.author);
                    RequestCreator request = Picasso.get().load(url);
                    request.transform(transformation);
                    request.into(imgFont, null);
                }
            } catch(Exception e) {}

            // The row is added even when loading its preview threw, because the catch above
            // swallows every exception; the image is then left empty.
            radioGroup.addView(item);
        }
    }

    /**
     * Picasso applies this to downloaded previews, resizing them to 25 dp tall with the aspect
     * ratio kept, the same rule used for asset previews above.
     */
    public Transformation transformation = new Transformation() {
        @Override
        public Bitmap transform(Bitmap bmp) {
            int toheight = PageRenderer.dpToPx(context, 25.0f);

            int orgheight = bmp.getHeight();
            int orgwidth = bmp.getWidth();

            float scale = (float)toheight / orgheight;
            int towidth = (int) (scale * orgwidth);

            Bitmap temp = Bitmap.createScaledBitmap(bmp, towidth, toheight, false);
            // Picasso expects a transformation to recycle its input when it returns a different
            // bitmap, and to leave the input alone when it returns the same one.
            if(temp != bmp)
                bmp.recycle();
            return temp;
        }

        @Override
        public String key() {
            // Picasso uses this key as part of the cache key for the transformed image; it is the
            // same string for every instance.
            return "transformation desiredWidth";
        }
    };
}
