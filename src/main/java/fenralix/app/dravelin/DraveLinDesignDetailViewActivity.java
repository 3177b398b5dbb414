/*
 * Shows the detail page for a design sent in by the caller, then hands that design back as the
 * chosen result. onCreate reads the "Product" int and the serialized "Design" extras, loads one
 * main image whose URL field depends on the product's orientation code, fills the text views, and
 * appends one preview ImageView per qualifying cover item. Either use button returns the design
 * with RESULT_OK, while back returns RESULT_CANCELED, and both close with no transition animation.
 */
package fenralix.app.dravelin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

import fenralix.app.galrilio.BookData;

import app.render.AppUtils;
import app.render.PageRenderer;

public class DraveLinDesignDetailViewActivity extends FenralixBaseActivity implements View.OnClickListener {

    /**
     * Taken from the launching intent and sent back unchanged in the result; onCreate dereferences
     * it at once, so the caller must supply it.
     */
    public BookData design;
    public int productType;

    public LinearLayout imageLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.calendar_design_detail);

        // Falls back to 1 when no "Product" extra is sent; the value picks the main image field
        // and which cover items are shown.
        productType = getIntent().getIntExtra("Product", 1);
        design = (BookData) getIntent().getSerializableExtra("Design");

        Button btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        Button btnUse = findViewById(R.id.btnUse);
        btnUse.setOnClickListener(this);

        Button btnBottomUse = findViewById(R.id.btnBottomUse);
        btnBottomUse.setOnClickListener(this);

        // The main image comes from sizeLabel unless the orientation code is "S", in which case
        // commentText is used.
        String url = design.sizeLabel;
        if( PageRenderer.getOrientationCode(productType).equals("S") ) {
            url = design.commentText;
        }

        ImageView imgMain = findViewById(R.id.imgMain);
        imageLoader.displayImage(url, imgMain, displayOptions);
        imgMain.setAdjustViewBounds(true);

        TextView txtTitle = findViewById(R.id.txtTitle);
        txtTitle.setText(design.fontFace);

        TextView txtImgCnt = findViewById(R.id.txtImgCnt);
        txtImgCnt.setText(design.backgroundFile);

        TextView txtSize = findViewById(R.id.txtSize);
        txtSize.setText("파일크기 " + design.scale + "MB");

        TextView txtDetail = findViewById(R.id.txtDetail);
        txtDetail.setText("");

        imageLayout = findViewById(R.id.layoutImage);

        for (int i = 0; i < design.coverItems.size(); i++) {

            // A cover-type item is kept only when its value matches the product's pattern tag, so
            // covers meant for other products are hidden; items of any other type go straight on
            // to the image check.
            if (design.coverItems.get(i).attrType.equals("cover") && !design.coverItems.get(i).attrValue.equals(PageRenderer.getPatternTag(productType)))
                continue;

            // Items with an empty image name are skipped so no blank view is added.
            if(design.coverItems.get(i).attrImage.equals(""))
                continue;

            String fileName = design.coverItems.get(i).attrImage;

            AppUtils.getServerUrl(this);
            String SERVER_PATH = "https://app100.bookstore.example//download/dravelin/preview/" + fileName;

            ImageView image = new ImageView(this);
            imageLoader.displayImage(SERVER_PATH, image, displayOptions);
            image.setAdjustViewBounds(true);
            image.setPadding(50, 30, 50, 30);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // Previews are stacked in the list order of coverItems.
            imageLayout.addView(image);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.btnBack) {
            onBackPressed();
        } else if (id == R.id.btnUse || id == R.id.btnBottomUse) {
            // The design goes back under the same "Design" key it arrived with, so the caller
            // reads it the same way it sent it.
            Intent data = new Intent();
            data.putExtra("Design", design);
            setResult(Activity.RESULT_OK, data);

            finish();
            // Called right after finish; passing 0 for both animations suppresses the exit
            // transition.
            overridePendingTransition(0, 0);
        }

    }

    @Override
    public void onBackPressed() {
        // Replaces the default back handling so the caller gets an explicit cancel with no data.
        setResult(Activity.RESULT_CANCELED);
        finish();
        overridePendingTransition(0, 0);
    }
}
