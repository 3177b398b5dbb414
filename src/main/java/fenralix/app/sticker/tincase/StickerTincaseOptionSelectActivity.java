/*
 * Screen where a chosen tin-case design gets a case colour before sticker editing starts. onCreate
 * unpacks the design and the category and option lists from the Intent, resolves the category
 * title, registers this activity as click handler and calls updateViews. updateViews redraws the
 * preview, the colour checkmarks, the case image and the prices from designInfo. The colour
 * buttons write "svr" or "whi" into designInfo.description and redraw, so description carries the
 * selection. The make button builds a StickerProject from designInfo and the first option for
 * StickerDesignUpdateActivity, and back reopens the design list at the design's category.
 */
package fenralix.app.sticker.tincase;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import app.model.ItemDetail;
import app.galrilio.ui.BookInfo;
import app.render.AppUtils;
import app.render.PageRenderer;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.WebViewActivity;
import fenralix.app.galrilio.BookData;
import fenralix.app.sticker.StickerDesignUpdateActivity;
import fenralix.app.sticker.StickerProject;

import image.ImageCallback;
import imageloader.ImageLoader;
import image.ImageRequest;
import image.ImageTransformation;

public class StickerTincaseOptionSelectActivity extends FenralixBaseActivity implements View.OnClickListener {
    /**
     * Selected design, whose fields are reused: fontColorName holds the category id, description
     * the colour code, thumbnail the option name, layout the size text, and coverType and sizeName
     * the two prices.
     */
    public BookData designInfo;
    public ArrayList<BookInfo> categorylist;
    /**
     * Last colour picked with the colour buttons; starts at "svr" and is also the default
     * description for a design that has none.
     */
    public String curSelectedColor = "svr";
    public String colorName = "";
    /**
     * Options from the Intent. An entry whose name equals designInfo.thumbnail supplies the
     * '^'-separated case image names, and the first entry supplies maxCount.
     */
    public ArrayList<ItemDetail> tincaseOption = new ArrayList<>();
    public StickerProject sticker;

    /**
     * Scales a loaded preview to half the screen width minus 20dp and keeps the aspect ratio. For
     * example, a 1080px screen with a 60px margin gives 510px, so a 400x600 source becomes
     * 510x765.
     */
    public ImageTransformation transformation = new ImageTransformation() {
        @Override
        public Bitmap transform(Bitmap source) {
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
            int desiredWidth = (int) ((size.x - PageRenderer.dpToPx(StickerTincaseOptionSelectActivity.this, 20.0f)) / 2.0f);

            int ih = source.getHeight();    // 이미지 높이
            int dw = desiredWidth;
            int dh = (int) ((float) dw / source.getWidth() * ih);

            Bitmap scaledImage = Bitmap.createScaledBitmap(source, dw, dh, false);
            // createScaledBitmap can return the source itself when the size already matches, and
            // recycling it then would destroy the returned bitmap.
            if (scaledImage != source) {
                source.recycle();
            }
            return scaledImage;
        }

        @Override
        public String key() {
            return "transformation desiredWidth";
        }
    };

    /**
     * Scales a case image to a fixed 100dp height with matching width. For example, a 300px height
     * and a 200x400 source give 150x300.
     */
    public ImageTransformation transformation2 = new ImageTransformation() {
        @Override
        public Bitmap transform(Bitmap source) {
            int dh = PageRenderer.dpToPx(StickerTincaseOptionSelectActivity.this, 100.0f);
            int dw = (int) ((float) dh / source.getHeight() * source.getWidth());

            Bitmap scaledImage = Bitmap.createScaledBitmap(source, dw, dh, false);
            if (scaledImage != source) {
                source.recycle();
            }
            return scaledImage;
        }

        @Override
        public String key() {
            return "transformation desiredWidth";
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_tincase_option);

        // Every extra is cast unchecked, so each must have been put with the matching Serializable
        // type.
        this.designInfo = (BookData) getIntent().getSerializableExtra("designInfo");
        this.categorylist= (ArrayList<BookInfo>) getIntent().getSerializableExtra("categorylist");
        ArrayList<BookData> ListdesignInfo = (ArrayList<BookData>) getIntent().getSerializableExtra("alldesignInfo");
        ArrayList<BookInfo> ListCategory = (ArrayList<BookInfo>) getIntent().getSerializableExtra("categorylist");
        this.tincaseOption = (ArrayList<ItemDetail>) getIntent().getSerializableExtra("optionlist");

        sticker = (StickerProject) getIntent().getSerializableExtra("sticker");

        // Keeps the title of the category whose id equals the design's fontColorName. If several
        // match, the last one wins; if none match, colorName stays empty.
        for(int i=0 ; i<categorylist.size() ; i++){
            BookInfo item = categorylist.get(i);
            if(item.id.equals(designInfo.fontColorName)){
                colorName = item.title;
            }
        }

        this.findViewById(R.id.btnBack).setOnClickListener(this);
        this.findViewById(R.id.btnInformation).setOnClickListener(this);
        this.findViewById(R.id.layoutSilver).setOnClickListener(this);
        this.findViewById(R.id.layoutWhite).setOnClickListener(this);

        this.findViewById(R.id.btnMake).setOnClickListener(this);

        // A design without a colour code starts on the default "svr", so updateViews takes its
        // silver branch.
        if(designInfo.description.equals("")){
            designInfo.description = curSelectedColor;
        }
        updateViews();
    }

    @Override
    public void onBackPressed() {
        // Back reopens the design list at this design's category, because the design list finished
        // itself when it opened this screen, and it drops the transition animation.
        Intent mainIntent = new Intent(StickerTincaseOptionSelectActivity.this, StickerTincaseDesignSelectActivity.class);
        mainIntent.putExtra("selcategorycode", designInfo.fontColorName);
        StickerTincaseOptionSelectActivity.this.startActivity(mainIntent);
        StickerTincaseOptionSelectActivity.this.finish();
        overridePendingTransition(0, 0);
    }

    public final void updateViews() {
        // Requires coverItems to be non-empty; the first entry's attrDesc names the preview file
        // on the server.
        String thumbnailKey =  designInfo.coverItems.get(0).attrDesc;
        final ImageView imageThumb = this.findViewById(R.id.imageThumb);

        final RelativeLayout layoutBorder = this.findViewById(R.id.layoutBorder);
        ImageLoader.get()
                .load(AppUtils.getServerUrl(this) + "/download/tincase_s1/preview/" + thumbnailKey)
                .transform(transformation)
                .into(imageThumb, new ImageCallback() {
                    @Override
                    public void onError(Exception exception) { }
                    @Override
                    public void onSuccess() {
                        // Once the preview is drawn, sizes the border layout to the same
                        // aspect-scaled height the transformation produced, so the frame matches
                        // the image.
                        int imgH = imageThumb.getDrawable().getIntrinsicHeight();
                        int imgW = imageThumb.getDrawable().getIntrinsicWidth();
                        Point size = new Point();
                        getWindowManager().getDefaultDisplay().getSize(size);
                        int desiredWidth = (int) ((size.x - PageRenderer.dpToPx(StickerTincaseOptionSelectActivity.this, 20.0f)) / 2.0f);

                        int rectH = (int) (((float)desiredWidth / imgW) * imgH);

                        ViewGroup.LayoutParams rectParam = layoutBorder.getLayoutParams();
                        rectParam.height = rectH;
                        layoutBorder.setLayoutParams(rectParam);

                    }
                });

        TextView txtIcmSize = this.findViewById(R.id.txtSize);
        txtIcmSize.setText(colorName);
        // silver and white case image names of the selected option, separated by '^'
        String[] colorList = new String[]{"", ""};
        // If several options match, the last one decides the image names and texts.
        for(int i=0; i<tincaseOption.size(); i++){
            ItemDetail item = tincaseOption.get(i);
            if(item.name.equals(designInfo.thumbnail)){
                TextView txtCmSize = this.findViewById(R.id.txtCmSize);
                txtCmSize.setText(designInfo.layout);
                TextView txtSize = this.findViewById(R.id.txtSize);
                txtSize.setText(colorName);

                // The "large" category offers silver only: the colour is forced to "svr" and the
                // white option is hidden, which overrides an earlier white choice.
                if(designInfo.fontColorName.equals("large")){
                    designInfo.description = "svr";
                    findViewById(R.id.layoutWhite).setVisibility(View.INVISIBLE);
                }else{
                    findViewById(R.id.layoutWhite).setVisibility(View.VISIBLE);
                }

                // Index 0 is used for silver and index 1 for white below, so the white branch
                // needs the description to hold a second '^'-separated part.
                colorList = item.description.split("\\^");
            }
        }
        // 150x100dp bounds for the fitted case image used by the two later branches.
        int viewWidth = PageRenderer.dpToPx(StickerTincaseOptionSelectActivity.this, 150.0f);
        int viewHeight = PageRenderer.dpToPx(StickerTincaseOptionSelectActivity.this, 100.0f);
        // Checkmark and text colour mark the selected colour. The silver case image is scaled
        // through transformation2 rather than fitted into viewWidth x viewHeight.
        if(designInfo.description.equals("svr")){
            ImageView imageSilver = this.findViewById(R.id.imageSilver);
            imageSilver.setImageResource(R.drawable.check_on);
            TextView txtSilver = this.findViewById(R.id.txtSilver);
            txtSilver.setTextColor(Color.parseColor("#222450"));
            ImageView imageWhite = this.findViewById(R.id.imageWhite);
            imageWhite.setImageResource(R.drawable.check_off);
            TextView txtWhite = this.findViewById(R.id.txtWhite);
            txtWhite.setTextColor(Color.parseColor("#8C8C8C"));

            final ImageView img = this.findViewById((R.id.imgCase));

            String colorPngName = colorList[0];
            ImageLoader.get()
                    .load(AppUtils.getServerUrl(this) + "/download/tincase_s1/download/" + colorPngName)
                    .transform(transformation2)
                    .into(img, new ImageCallback() {
                        @Override
                        public void onError(Exception exception) { }
                        @Override
                        public void onSuccess() { }
                    });
        }else if(designInfo.description.equals("whi")){
            ImageView imageSilver = this.findViewById(R.id.imageSilver);
            imageSilver.setImageResource(R.drawable.check_off);
            TextView txtSilver = this.findViewById(R.id.txtSilver);
            txtSilver.setTextColor(Color.parseColor("#8C8C8C"));
            ImageView imageWhite = this.findViewById(R.id.imageWhite);
            imageWhite.setImageResource(R.drawable.check_on);
            TextView txtWhite = this.findViewById(R.id.txtWhite);
            txtWhite.setTextColor(Color.parseColor("#222450"));

            final ImageView img = this.findViewById((R.id.imgCase));

            String colorPngName = colorList[1];
            ImageRequest request = ImageLoader.get()
                    .load(AppUtils.getServerUrl(this) + "/download/tincase_s1/download/" + colorPngName);
            request.options.resize(viewWidth, viewHeight);
            request.options.centerInside = true;
            request.into(img, null);
        }else if(designInfo.description.equals("")){
            ImageView imageSilver = this.findViewById(R.id.imageSilver);
            imageSilver.setImageResource(R.drawable.check_on);
            TextView txtSilver = this.findViewById(R.id.txtSilver);
            txtSilver.setTextColor(Color.parseColor("#222450"));
            ImageView imageWhite = this.findViewById(R.id.imageWhite);
            imageWhite.setImageResource(R.drawable.check_off);
            TextView txtWhite = this.findViewById(R.id.txtWhite);
            txtWhite.setTextColor(Color.parseColor("#8C8C8C"));
            designInfo.description = "svr";

            final ImageView img = this.findViewById((R.id.imgCase));

            String colorPngName = colorList[0];
            ImageRequest request = ImageLoader.get()
                    .load(AppUtils.getServerUrl(this) + "/download/tincase_s1/download/" + colorPngName);
            request.options.resize(viewWidth, viewHeight);
            request.options.centerInside = true;
            request.into(img, null);
        }

        // Prices are stored as integer strings in coverType and sizeName, and Integer.valueOf
        // throws NumberFormatException otherwise. "#,##0" groups thousands, so 12000 becomes
        // 12,000.
        DecimalFormat formatter = new DecimalFormat("#,##0");
        TextView txtSellingPrice = this.findViewById(R.id.txtSellingPrice);
        txtSellingPrice.setText(formatter.format(Integer.valueOf(designInfo.coverType)) + "원");
        TextView txtDiscountPrice = this.findViewById(R.id.txtDiscountPrice);
        txtDiscountPrice.setText(formatter.format(Integer.valueOf(designInfo.sizeName)) + "원");

        // The selling price is shown struck through next to the discount price. OR-ing the flag
        // keeps repeated updateViews calls from changing it further.
        TextView priceText = this.findViewById(R.id.txtSellingPrice);
        priceText.setPaintFlags(priceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

    }



    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnBack:
                StickerTincaseOptionSelectActivity.this.onBackPressed();
                break;
            case R.id.btnInformation:{
                // Opens the product information page in a web view with a fixed title.
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("TITLE", "상품안내");
                intent.putExtra("URL", AppUtils.getServerUrl(this) + "/service/menu/main/detail/detail_tincase.asp");
                this.startActivity(intent);
                break;
            }
            case R.id.layoutSilver:
                // Redraws only when the colour actually changes. The code goes into
                // designInfo.description, which is what updateViews reads.
                if (!curSelectedColor.equals("svr")) {
                    curSelectedColor = "svr";
                    designInfo.description = curSelectedColor;
                    updateViews();
                }
                break;
            case R.id.layoutWhite:
                if (!curSelectedColor.equals("whi")) {
                    curSelectedColor = "whi";
                    designInfo.description = curSelectedColor;
                    updateViews();
                }
                break;
            case R.id.btnMake: {
                // 디자인 만들기
                sticker = new StickerProject();
                // sticker mode depends on the case size category
                switch (designInfo.fontColorName){
                    // Mode values by size category: middle 10, large 11, and small or any other
                    // value 9.
                    case "middle":
                        sticker.mode = 10;
                        break;
                    case "large":
                        sticker.mode = 11;
                        break;
                    case "small":
                    default:
                        sticker.mode = 9;
                        break;
                }

                // maxCount comes from the first option, so tincaseOption must be non-empty here;
                // get(0) throws otherwise.
                sticker.maxCount = this.tincaseOption.get(0).sortOrder;
                sticker.photos.clear();
                // The design itself becomes the sticker's only photo, and its fontStyle becomes
                // the only photo name.
                sticker.photos.add(designInfo);
                sticker.photoNames.clear();
                sticker.photoNames.add(sticker.photos.get(0).fontStyle);

                Intent intent = new Intent(this, StickerDesignUpdateActivity.class);
                intent.putExtra("Sticker", sticker);
                // The sticker is passed as an extra and also stored in the static currentSticker.
                // This screen then finishes, so back does not return to it.
                StickerDesignUpdateActivity.currentSticker = sticker;
                startActivity(intent);
                finish();
                break;
            }

        }
    }
}
