package app.catalog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.RowsAndBitmaps;

import app.render.AppUtils;
import app.render.StoragePaths;

import fenralix.app.R;

public class CoverClickListener implements View.OnClickListener {
    public final CoverChangeDialog owner;
    public final LinearLayout rowLayout;

    public CoverClickListener(CoverChangeDialog owner, LinearLayout rowLayout) {
        this.owner = owner;
        this.rowLayout = rowLayout;
    }

    @Override
    public void onClick(View view) {
        int selectedIndex = (Integer) view.getTag(R.string.KEY_PARAM_1);
        this.owner.coverIndex = selectedIndex;
        this.owner.colorKey = this.owner.coverItems.get(selectedIndex).backgroundFile;
        String updateResources = this.owner.coverItems.get(selectedIndex).previewFile;

        if (this.owner.colorKey.equals("99")) {
            final AlertDialog dialog = new AlertDialog.Builder(this.owner.context).create();
            dialog.setTitle("나만의 동판 안내");
            dialog.setMessage(
                    "·직접 디자인 하신 동판으로 제작 할수 있습니다.\n" +
                    "·나만의 동판은 아웃라인 처리된 AI 파일로만 제작이 가능합니다.\u000b" +
                    "(동판 디자인 작업 불가 / 사이즈가 작거나 복잡한 디자인 제한)\n" +
                    "·동판은 가로 기준 8~10cm 크기에 약 8만원의 비용이 추가되며,\u000b" +
                    "제작기간이 2~3일 정도 추가 소요됩니다.\n" +
                    "·동판 크기 등 자세한 내용은 주문 후 고객센터로 문의해 주세요.");
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL,
                             "확인",
                             new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

        GradientDrawable shape;
        String pageKey;
        Bitmap bitmap;

        ImageView clicked = (ImageView) view;
        // 선택된 Clicked ImageView 상태 변환
        {
            pageKey = AppUtils.getFileName(owner.coverItems.get(owner.coverIndex).paperCode);
            bitmap = RowsAndBitmaps.decodeFile(new StringBuilder(), StoragePaths.galrilioV2DecoPath, pageKey);
            if (bitmap != null) {
                clicked.setImageBitmap(bitmap);
                shape = new GradientDrawable();
                shape.setColor(Color.WHITE);
            }
            else {
                clicked.setImageDrawable(owner.context.getResources().getDrawable(R.drawable.no_image_camera));
                shape = new GradientDrawable();
                shape.setColor(Color.WHITE);
            }
            shape.setStroke(2,0xff222450);
            clicked.setBackground(shape);
        }
        int allCount = 0;
        for(int r=0;r<this.rowLayout.getChildCount();r++){
            LinearLayout row = (LinearLayout)this.rowLayout.getChildAt(r);
            for(int l=0;l<row.getChildCount();l++) {
                // 그림자를 아닌것으로 선택
                if(allCount != this.owner.coverIndex){
                    ImageView imgView = (ImageView)row.getChildAt(l);
                    pageKey = AppUtils.getFileName(this.owner.coverItems.get(allCount).paperCode);
                    bitmap = RowsAndBitmaps.decodeFile(new StringBuilder(), StoragePaths.galrilioV2DecoPath, pageKey);
                        if (bitmap != null) {
                            imgView.setImageBitmap(bitmap);
                            shape = new GradientDrawable();
                            shape.setColor(Color.WHITE);
                        }
                        else {
                            imgView.setImageDrawable(owner.context.getResources().getDrawable(R.drawable.no_image_camera));
                            shape = new GradientDrawable();
                            shape.setColor(Color.WHITE);
                        }
                        shape.setStroke(2,0xffBBBBBB);
                        imgView.setBackground(shape);
                }
                allCount++;

            }
        }
        this.owner.updatePreview();
    }
}
