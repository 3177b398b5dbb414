/*
 * Displays one design received as a Serializable "Design" extra: a main image loaded from
 * paperName, title, image count and file size text, and one padded preview ImageView per cover
 * item appended to the layout. Either apply button returns the design to the caller with
 * RESULT_OK. The back button routes through onBackPressed, which returns RESULT_CANCELED.
 */
package fenralix.app.newphotoframe;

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

// 포토프레임 디자인 상세보기 화면
// 선택된 디자인의 이미지, 정보 표시
// 적용 버튼 클릭 시 선택한 디자인을 결과로 돌려줌 (setResult 방식)
public class PhotoFrameDesignDetailViewActivity extends FenralixBaseActivity implements View.OnClickListener {


    public BookData design; // 디자인 정보 객체

    public LinearLayout imageLayout;   // 썸네일 이미지들을 추가할 레이아웃

    @Override
    public void onBackPressed() {
        // A cancelled result tells the caller that no design was chosen; finish plus
        // overridePendingTransition(0, 0) closes the screen without animation.
        setResult(RESULT_CANCELED);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClick(View view) {
        int vid = view.getId();

        if (vid == R.id.btnBack) {     // 뒤로가기 버튼
            onBackPressed();

        } else if (vid == R.id.btnUse || vid == R.id.btnBottomUse) {     // 적용 버튼
            Intent intent = new Intent();
            // Returns the design that was received, serialized back under the same "Design" key.
            intent.putExtra("Design", design);
            setResult(Activity.RESULT_OK, intent);
            finish();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.calendar_design_detail);

        // The Product value is read with a default of 1 and then discarded.
        getIntent().getIntExtra("Product", 1);
        // If the Design extra is absent, this is null and the paperName read below throws
        // NullPointerException.
        design = (BookData) getIntent().getSerializableExtra("Design");


        ((Button) findViewById(R.id.btnBack)).setOnClickListener(this);

        Button btnUse = findViewById(R.id.btnUse);
        btnUse.setOnClickListener(this);

        Button btnUse2 = findViewById(R.id.btnBottomUse);
        btnUse2.setOnClickListener(this);

        String designUrl = design.paperName;

        ImageView imgMain = findViewById(R.id.imgMain);

        imageLoader.display(designUrl, imgMain, displayOptions);
        imgMain.setAdjustViewBounds(true);

        TextView txtTitle = findViewById(R.id.txtTitle);
        TextView txtImgCnt = findViewById(R.id.txtImgCnt);
        TextView txtSize = findViewById(R.id.txtSize);
        TextView txtDetail = findViewById(R.id.txtDetail);

        txtTitle.setText(design.fontFace);
        txtImgCnt.setText(design.backgroundFile);
        txtSize.setText(android.support.v4.media.TextAndTotals.newBuilder("파일크기 ").append(design.scale).append("MB").toString());
        txtDetail.setText("");

        imageLayout = findViewById(R.id.layoutImage);

        ImageView temp;

        // 썸네일 이미지들 URL → ImageView → LinearLayout 차례로 추가
        for (int m = 0; m < design.coverItems.size(); m++) {

            // The returned server URL is discarded; each preview address is a fixed base path
            // joined with the cover item's attrImage.
            AppUtils.getServerUrl(this);
            String designUrl2 = "https://app100.photobook.example//download/lineframe_s1/preview/"
                    + design.coverItems.get(m).attrImage;

            temp = new ImageView(this);

            imageLoader.display(designUrl2, temp, displayOptions);

            temp.setAdjustViewBounds(true);
            // Padding is in pixels: 50 on the left and right, 30 on the top and bottom.
            temp.setPadding(50, 30, 50, 30);

            imageLayout.addView(temp);
        }

    }

}
