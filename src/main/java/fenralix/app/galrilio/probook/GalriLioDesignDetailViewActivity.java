/*
 * Shows one design passed in as a serialized BookData extra and lets the user accept or cancel it.
 * onCreate reads the product type and design from the launching intent, loads the main image,
 * fills the text views from the design's fields and adds one preview image per matching cover
 * item. onClick and onBackPressed both end the activity without an exit animation: a use button
 * returns the design under "Design" with RESULT_OK, and back returns RESULT_CANCELED.
 */
package fenralix.app.galrilio.probook;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.render.AppUtils;
import app.render.PageRenderer;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.BookData;

public class GalriLioDesignDetailViewActivity extends FenralixBaseActivity implements OnClickListener {

    public int productType;
    public BookData design;
    public LinearLayout imageLayout;

    @Override
    public void onBackPressed() {
        // The result must be set before finish() so the caller's onActivityResult sees the cancel,
        // and overridePendingTransition(0, 0) after finish() suppresses the exit animation.
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnBack) {
            onBackPressed();
        } else if (id == R.id.btnBottomUse || id == R.id.btnUse) {
            Intent data = new Intent();
            // The caller's request-10 branch reads this "Design" extra and moves on to the option
            // screen with it.
            data.putExtra("Design", design);
            setResult(RESULT_OK, data);
            finish();
            overridePendingTransition(0, 0);
        }
    }

    // 탬플릿 선택 후 상세보기 화면
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.calendar_design_detail);

        // Falls back to 22 when the intent carries no "Product" extra; the value picks the paper
        // size used to filter cover previews below.
        this.productType = getIntent().getIntExtra("Product", 22);
        // The design is read right after this line with no null check, so the launching intent
        // must include a "Design" extra.
        this.design = (BookData) getIntent().getSerializableExtra("Design");

        ((Button) findViewById(R.id.btnBack)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnUse)).setOnClickListener(this);
        ((Button) findViewById(R.id.btnBottomUse)).setOnClickListener(this);

        /* 큰 이미지 */
        String url = design.titleText;

        ImageView imgMain = findViewById(R.id.imgMain);
        imageLoader.display(url, imgMain, displayOptions);

        imgMain.setAdjustViewBounds(true);
        imgMain.setPadding(50, 30, 50, 30);

        /* 디자인 제목 */
        ((TextView) findViewById(R.id.txtTitle)).setText(design.fontFace);

        /* 디자인 설명 */
        ((TextView) findViewById(R.id.txtImgCnt)).setText(design.backgroundFile);

        /* 파일 크기 */
        ((TextView) findViewById(R.id.txtSize)).setText("파일크기 " + design.scale + "MB");

        /* 디자인 내용 */
        ((TextView) findViewById(R.id.txtDetail)).setText("");

        /* 이미지 미리보기 */
        imageLayout = findViewById(R.id.layoutImage);

        for (int i = 0; i < design.coverItems.size(); i++) {
            // Keeps every item whose type is not "cover", and keeps cover items only when their
            // attrValue equals the paper size code for productType, so covers for other sizes are
            // skipped.
            if (!design.coverItems.get(i).attrType.equals("cover") || design.coverItems.get(i).attrValue.equals(PageRenderer.paperSizeCode(productType))) {
                AppUtils.getServerUrl(this);
                // The preview address is a fixed host and download path with the item's attrImage
                // appended.
                String imageUrl = "https://app.bookservice.example" + "/download/probook_v2/preview/" + design.coverItems.get(i).attrImage;

                ImageView img = new ImageView(this);
                imageLoader.display(imageUrl, img, displayOptions);

                img.setAdjustViewBounds(true);
                img.setPadding(50, 30, 50, 30);

                // Previews are added in coverItems order, under any views the layout already
                // holds.
                imageLayout.addView(img);
            }
        }
    }
}
