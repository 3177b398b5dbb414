/*
 * Lets the user set the options for an aluminum frame order (plain frame or mat frame, size, and
 * colour option) while showing a preview image, the size in cm, the colour buttons and the prices.
 * onCreate reads the chosen design and size category from the intent and loads the catalog lists.
 * PreparationTask then loads frame data in the background. When it finishes, it takes the
 * orientation and colour from the design and calls refresh. Every option change writes to the
 * shared fields selectedDesign, selectedCategory, product, dimension and mood, then calls refresh,
 * which rebuilds the whole screen from those fields. The make button runs ConfirmTask, which
 * fetches any missing files, builds a CartItem, stores the editor config in
 * AluminumSelectImageActivity.sharedConfig and opens the image selection screen.
 */
package fenralix.app.aluminum;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.quasaria.AluminumCatalog;
import app.quasaria.CartItem;
import app.quasaria.PrintOption;
import app.galrilio.ui.BookInfo;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.upload.LoadingDialog;
import app.upload.SizeSelectDialog;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.WebViewActivity;
import fenralix.app.galrilio.BookData;

import imageloader.ImageLoader;
import image.ImageTransformation;

public class AluminumFrameOptionActivity extends FenralixBaseActivity implements View.OnClickListener {

    public static final int DEFAULT_ID                 = 0;
    public BookInfo        selectedCategory;
    public BookData        selectedDesign;
    /**
     * Either "height" or "width"; PreparationTask replaces this default with the orientation
     * encoded in the design's fontStyle before the first refresh.
     */
    public String          dimension                  = "height";
    /**
     * Either "frame" or "mat"; it picks the preview file suffix, the frameCodes key prefix and the
     * price lookup.
     */
    public String          product                    = "frame";
    /**
     * Colour option key; refresh draws drawables for "blk", "gol", "svr" and "whi" only, and
     * PreparationTask overwrites this default from the design's fontStyle.
     */
    public String          mood                       = "blk";

    public ArrayList<BookData>          designs    = new ArrayList<BookData>();
    public ArrayList<BookInfo> categories = new ArrayList<BookInfo>();
    public ArrayList<PrintOption> sizes      = new ArrayList<PrintOption>();
    /**
     * Rebuilt on every refresh as the key suffixes from AluminumCatalog.frameCodes that match the
     * current size, product and orientation.
     */
    public ArrayList<String>  optionKeys = new ArrayList<String>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aluminum_frame_option);

        // 상품 디자인 정보 확인.
        this.selectedDesign = (BookData) getIntent().getSerializableExtra("designInfo");
        this.selectedCategory = (BookInfo) getIntent().getSerializableExtra("categoryInfo");

        // 버튼 이벤트 연결
        this.findViewById(R.id.btnBack).setOnClickListener(this);
        this.findViewById(R.id.btnInformation).setOnClickListener(this);
        this.findViewById(R.id.layoutFrame).setOnClickListener(this);
        this.findViewById(R.id.layoutMat).setOnClickListener(this);
        this.findViewById(R.id.layoutSize).setOnClickListener(this);
        this.findViewById(R.id.btnMake).setOnClickListener(this);

        // 상품 정보 구성
        this.designs = AluminumCatalog.loadProducts(this, false);
        this.categories = AluminumCatalog.loadCategories(this, false);
        this.sizes = AluminumCatalog.loadOptions(this, false);

        // 크기 및 기본 값 설정.
        new PreparationTask().execute();
    }

    /**
     * Needs selectedCategory and selectedDesign set and a fontStyle containing "_"; it is safe to
     * call repeatedly because each section overwrites its views and the option row is cleared
     * first.
     */
    public final void refresh() {
        // 크기 및 기본 값 설정
        String size = "_";
        // Any category id other than "A1" or "A2" falls through to the "a3" prefix.
        if (this.selectedCategory.id.equals("A1"))
            size = "a1" + size;
        else if (this.selectedCategory.id.equals("A2"))
            size = "a2" + size;
        else
            size = "a3" + size;

        // fontStyle has the form "<w|h>_<colour>", so style[1] is the colour. For example,
        // category A2, fontStyle "h_gol" and product "mat" give "a2_gol_alu_matframe_sample.jpg".
        String[] style = this.selectedDesign.fontStyle.split("_");
        size = size + style[1] + (this.product.equals("frame") ? "_alu_frame_sample.jpg" : "_alu_matframe_sample.jpg");

        // 디자인 이미지 출력.
        ImageLoader loader = ImageLoader.getInstance();
        String url = AppUtils.getServerUrl(this) + "/download/aluminum_s1/preview/" + size;
        loader.load(url)
                .setTransformation(this.thumbnailTransform)
                .into(this.findViewById(R.id.imageThumb), null);

        // 사이즈 명칭 출력.
        ((TextView) this.findViewById(R.id.txtSize)).setText(this.selectedCategory.title);
        // There is no break, so if several options share the category id, the last one wins;
        // "width" shows sizeText and anything else shows rotatedSizeText.
        for (int i = 0; i < this.sizes.size(); i++) {
            PrintOption opt = this.sizes.get(i);
            if (opt.bookSize.equals(this.selectedCategory.id)) {
                if (this.dimension.equals("width")) {
                    ((TextView) this.findViewById(R.id.txtCmSize)).setText(opt.sizeText);
                } else {
                    ((TextView) this.findViewById(R.id.txtCmSize)).setText(opt.rotatedSizeText);
                }
            }
        }

        // 액자/매트 선택 상태 표시.
        if (product.equals("frame")) {
            ((ImageView) findViewById(R.id.imageFrame)).setImageResource(R.drawable.check_on);
            ((TextView) findViewById(R.id.txtFrame)).setTextColor(Color.parseColor("#000000"));
            ((ImageView) findViewById(R.id.imageMat)).setImageResource(R.drawable.check_off);
            ((TextView) findViewById(R.id.txtMat)).setTextColor(Color.parseColor("#8C8C8C"));
        } else {
            ((ImageView) findViewById(R.id.imageFrame)).setImageResource(R.drawable.check_off);
            ((TextView) findViewById(R.id.txtFrame)).setTextColor(Color.parseColor("#8C8C8C"));
            ((ImageView) findViewById(R.id.imageMat)).setImageResource(R.drawable.check_on);
            ((TextView) findViewById(R.id.txtMat)).setTextColor(Color.parseColor("#000000"));
        }

        // 알루미늄 옵션이 존재하는 키를 추출.
        optionKeys.clear();
        // For example, "A1", "frame" and "width" give "A1_frame_width_", so a key
        // "A1_frame_width_gol" adds "gol"; contains() also accepts the prefix in the middle of a
        // key, and the suffix is still cut at the prefix length.
        String code = this.selectedCategory.id + "_" + this.product + "_";
        code += this.dimension + "_";
        for (String key : AluminumCatalog.frameCodes.keySet()) {
            if (key.contains(code)) {
                optionKeys.add(key.substring(code.length()));
            }
        }

        // 옵션 디자인 출력.
        LinearLayout optionLayout = this.findViewById(R.id.layoutOptionContainer);
        // Clearing first stops repeated refresh calls from stacking duplicate option buttons.
        optionLayout.removeAllViews();
        for (int i = 0; i < optionKeys.size(); i++) {
            // 상품 컨테이너 뷰 정의.
            View itemLayout = LayoutInflater.from(this).inflate(
                    R.layout.item_aluminum_option, optionLayout, false);

            // Marks the button for the current mood with the "on" drawable.
            boolean selected = this.mood.equals(optionKeys.get(i));
            int resId = 0;
            // Keys other than the four handled here leave resId at 0.
            switch (optionKeys.get(i)) {
                case "blk":
                    resId = selected ? R.drawable.option_black_on : R.drawable.option_black_off;
                    break;
                case "gol":
                    resId = selected ? R.drawable.option_gold_on : R.drawable.option_gold_off;
                    break;
                case "svr":
                    resId = selected ? R.drawable.option_silver_on : R.drawable.option_silver_off;
                    break;
                case "whi":
                    resId = selected ? R.drawable.option_white_on : R.drawable.option_white_off;
                    break;
            }
            ((ImageView) itemLayout.findViewById(R.id.imgPhoto)).setImageResource(resId);

            // The tag carries the option key so the listener can tell which colour was tapped
            // without capturing the loop index.
            itemLayout.findViewById(R.id.imgPhoto).setTag(optionKeys.get(i));
            itemLayout.findViewById(R.id.imgPhoto).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the colour that is already selected does nothing, which avoids a
                    // needless rebuild.
                    if (((String) v.getTag()).equals(mood)) return;
                    mood = (String) v.getTag();

                    // 선택한 상품정보로 세부 디자인 구성을 변경시킨다.
                    String code = dimension.equals("width") ? "w_" : "h_";
                    code += mood;
                    for (int i = 0; i < designs.size(); i++) {
                        if (designs.get(i).coverItems.get(0).attrType.equals(product) &&
                                designs.get(i).fontStyle.equals(code)) {
                            selectedDesign = designs.get(i);
                            break;
                        }
                    }

                    // refresh removes and recreates this button, so the listener runs once per tap
                    // on a view that is then discarded.
                    refresh();
                }
            });

            optionLayout.addView(itemLayout);
        }

        // 금액 표시.
        DecimalFormat df = new DecimalFormat("#,##0");
        ((TextView) this.findViewById(R.id.txtSellingPrice)).setText(df.format(AluminumCatalog.getSellingPrice(selectedCategory.id, product, dimension, mood, this)) + "원");
        ((TextView) this.findViewById(R.id.txtSellingPrice)).setPaintFlags(((TextView) this.findViewById(R.id.txtSellingPrice)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        ((TextView) this.findViewById(R.id.txtDiscountPrice)).setText(df.format(AluminumCatalog.getDiscountPrice(selectedCategory.id, product, dimension, mood, this)) + "원");
    }

    @Override
    public void onBackPressed() {
        // Goes back to the design selection screen, passing the current size id so it can reopen
        // on that size, and finishes this screen without an animation.
        Intent intent = new Intent(AluminumFrameOptionActivity.this, AluminumFrameDesignSelectActivity.class);
        intent.putExtra("size", this.selectedCategory.id);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Scales each preview so its height is 200dp and keeps the aspect ratio; key() returns a fixed
     * string.
     */
    public ImageTransformation thumbnailTransform = new ImageTransformation () {
        @Override
        public Bitmap transform(Bitmap source) {
            // 이미지 리사이즈.
            int dpw = PageRenderer.dpToPx(AluminumFrameOptionActivity.this, 200);
            // For example, at a density where 200dp is 400px, an 800x1600 source gives a scale of
            // 0.25, so the result is 200x400.
            float scale = dpw / (float)source.getHeight();
            int pw = (int)(scale * source.getWidth());
            Bitmap image = Bitmap.createScaledBitmap(source, pw, dpw, false);
            // Bitmap.createScaledBitmap can return the source itself when the size is unchanged,
            // so the source is recycled only when a new bitmap was made.
            if (source != image) {
                source.recycle();
            }
            return image;
        }

        @Override
        public String key() {
            return "transformation desiredWidth";
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 이전 버튼.
            case R.id.btnBack:
                onBackPressed();
                break;

            // 상품 안내 버튼.
            case R.id.btnInformation:
                Intent info = new Intent(AluminumFrameOptionActivity.this, WebViewActivity.class);
                    info.putExtra("TITLE", "상품안내");
                    info.putExtra("URL", AppUtils.getServerUrl(this) + "/service/menu/main/detail/detail_aluminum_frame.asp");
                startActivity(info);
                break;

            // 액자로 설정.
            case R.id.layoutFrame:
                // Switching to plain frame looks for the frame-type design with the same
                // fontStyle, so orientation and colour carry over; if none exists, the old design
                // stays selected.
                if (this.product.equals("frame")) return;
                this.product = "frame";
                for(int i = 0; i < this.designs.size(); i++){
                    if(designs.get(i).coverItems.get(0).attrType.equals(this.product) && designs.get(i).fontStyle.equals(this.selectedDesign.fontStyle)){
                        selectedDesign = designs.get(i);
                        break;
                    }
                }
                refresh();
                break;

            // 매트 액자로 설정.
            case R.id.layoutMat:
                // Same swap as above for the mat type.
                if (this.product.equals("mat")) return;
                this.product = "mat";
                for(int i = 0; i < this.designs.size(); i++){
                    if(designs.get(i).coverItems.get(0).attrType.equals(this.product) && designs.get(i).fontStyle.equals(this.selectedDesign.fontStyle)){
                        selectedDesign = designs.get(i);
                        break;
                    }
                }
                refresh();
                break;

            // 사이즈 변경 버튼.
            case R.id.layoutSize:
                // The dialog receives the size list, the current size id and the orientation so it
                // can show the current choice.
                SizeSelectDialog dialog = new SizeSelectDialog(AluminumFrameOptionActivity.this);
                dialog.sizes = this.sizes;
                dialog.selectedSize = this.selectedCategory.id;
                dialog.dimension = this.dimension;
                dialog.show();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        SizeSelectDialog sizeSelectDialog = (SizeSelectDialog) dialog;
                        // Only a confirmed choice changes anything; the chosen id is matched
                        // against the category list, and if no category has that id, the old one
                        // is kept but the screen still refreshes.
                        if (sizeSelectDialog.selected) {
                            for (int i = 0; i < categories.size(); i++) {
                                if (sizeSelectDialog.selectedSize.equals(categories.get(i).id)) {
                                    selectedCategory = categories.get(i);
                                    break;
                                }
                            }
                            refresh();
                        }
                    }
                });
                break;

            // 제작 버튼.
            case R.id.btnMake:
                // The design and options are confirmed; files are prepared off the UI thread
                // before moving to the image picker.
                new ConfirmTask().execute();
                break;
        }
    }

    /**
     * Shows photoLoader, if the base activity provides one, while frame data loads.
     */
    public class PreparationTask extends AsyncTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (photoLoader != null) photoLoader.show();
        }

        @Override
        public Void doInBackground(Void... params) {
            // Exceptions and OutOfMemoryError are only printed, so onPostExecute still runs and
            // refreshes even if loading failed.
            try {
                // 알루미늄 프레임 이미지 확인 및 값 설정.
                AluminumCatalog.loadFrames(AluminumFrameOptionActivity.this, true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }catch (OutOfMemoryError ex){
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (photoLoader != null) photoLoader.dismiss();

            // Uses style[0] to set the orientation: "w" means width and anything else means
            // height.
            String[] style = selectedDesign.fontStyle.split("_");
            // Takes the starting orientation and mood from the design passed in, overriding the
            // "height" and "blk" defaults.
            dimension = style[0].equals("w") ? "width" : "height";
            mood = style[1];

            refresh();
        }
    }

    /**
     * Prepares everything the image selection screen needs, then hands it a CartItem through the
     * intent.
     */
    public class ConfirmTask extends AsyncTask<Void, Void, Void> {

        public LoadingDialog progressDialog;
        public CartItem frame;

        @Override
        public void onPreExecute() {
            progressDialog = new LoadingDialog(AluminumFrameOptionActivity.this);
            // Not cancelable, so the user can't leave mid-download and reach the next screen with
            // files missing.
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public Void doInBackground(Void... params) {
            // 배경 다운로드.
            String backgroundPath = StoragePaths.aluminumBackgroundPath + selectedDesign.coverItems.get(0).attrKey;
            // Each file is downloaded only when no local copy exists; attrKey names the background
            // and attrName names the layout.
            if (!new File(backgroundPath).exists()) {
                String backgroundUrl = AppUtils.getServerUrl(AluminumFrameOptionActivity.this) + "/download/aluminum_s1/background/" + selectedDesign.coverItems.get(0).attrKey;
                AppUtils.downloadFile(backgroundUrl, backgroundPath);
            }

            // 레이아웃 다운로드.
            String layoutPath = StoragePaths.aluminumLayoutPath + selectedDesign.coverItems.get(0).attrName;
            if (!new File(layoutPath).exists()) {
                String layoutUrl = AppUtils.getServerUrl(AluminumFrameOptionActivity.this) + "/download/aluminum_s1/layout/" + selectedDesign.coverItems.get(0).attrName;
                AppUtils.downloadFile(layoutUrl, layoutPath);
            }

            // 프레임 정보 생성.
            frame = new CartItem();
            // The frame's creation time in milliseconds.
            frame.timestamp = System.currentTimeMillis();
            frame.uuid = dimension;     // 해당 프레임의 방향.
            frame.frameFile = selectedCategory.id;     // 해당 프레임의 크기.
            frame.backgroundFile = product;    // 해당 프레임의 형태.
            frame.layoutFile = mood;    // 해당 프레임의 무드.
            frame.pageCount = 0;
            String options = selectedDesign.fontFace;
            frame.frameCode = selectedDesign.coverItems.get(0).attrName;
            frame.sizeCode = selectedDesign.coverItems.get(0).attrKey;
            frame.printType = selectedDesign.coverItems.get(0).attrLabel;
            frame.bookTitle = selectedDesign.fontStyle;
            // copies holds the discount price, not a count.
            frame.copies = AluminumCatalog.getDiscountPrice(selectedCategory.id, product, dimension, mood, AluminumFrameOptionActivity.this);
            frame.book = selectedDesign;

            // 배경 캔버스 생성 설정.
            AluminumSelectImageActivity.sharedConfig = frame.buildEditor(AluminumFrameOptionActivity.this);

            // 생성된 파일명으로 배경 캔버스 이미지 확인.
            String filename = AluminumSelectImageActivity.sharedConfig.getBackgroundFilename();
            // This second background file name comes from the editor config, so this check must
            // run after buildEditor has set sharedConfig.
            String path = StoragePaths.aluminumBackgroundPath + filename;
            File canvas = new File(path);
            if (!canvas.exists()) {
                String backgroundUrl = AppUtils.getServerUrl(AluminumFrameOptionActivity.this) + "/download/aluminum_s1/background/" + filename;
                AppUtils.downloadFile(backgroundUrl, path);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            // Moves to the image selection screen only if the task was not cancelled, passing the
            // frame under "AluminumFrame", and finishes this screen.
            if (!this.isCancelled()) {
                progressDialog.dismiss();

                // 이미지 선택 화면으로 이동.
                Intent intent = new Intent(AluminumFrameOptionActivity.this, AluminumSelectImageActivity.class);
                intent.putExtra("AluminumFrame", frame);

                startActivity(intent);
                finish();
                overridePendingTransition(0, 0);
            }
        }
    }
}
