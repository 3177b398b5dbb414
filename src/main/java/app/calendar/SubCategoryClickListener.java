/*
 * Shows the backgrounds of one catalog group when its tab is tapped. It mirrors
 * BackgroundChangeDialog.showCategory but reads from the dialog's catalog instead of
 * itemsByCategory. It highlights the tapped tab, dims the rest, and rebuilds listLayout as rows of
 * dialog.columns thumbnails, each tagged with the group and item index for
 * BackgroundItemClickListener. Unlike showCategory, it applies no page-kind filter and uses each
 * item's name for de-duplication and its thumb for the image.
 */
package app.calendar;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.CartAndText;
import androidx.fragment.app.UrlAndPrefixNames;
import androidx.lifecycle.NodeAndFile;

import app.printpreview.ViewUtils;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import common.LayoutInfo;
import util.PathUtil;
import calc.MathUtils;

import java.util.ArrayList;

import fenralix.app.R;

public class SubCategoryClickListener implements View.OnClickListener {
    public final BackgroundChangeDialog dialog;

    public SubCategoryClickListener(BackgroundChangeDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        int tag = (Integer) view.getTag();

        RelativeLayout layoutTemp = (RelativeLayout) ViewUtils.setColorAndFindView("#222450", view.findViewById(R.id.txtCategoryName), view, R.id.layoutSelect);
        layoutTemp.setVisibility(View.VISIBLE);

        ScrollView sv = dialog.findViewById(R.id.scrollView);
        sv.fullScroll(ScrollView.FOCUS_UP);

        // Undoes the offset set when the tab was built, giving the index into
        // catalog.groups.
        int idx = tag - dialog.categories.size();

        // Item names already shown; a repeated name is skipped and does not use up a grid cell.
        ArrayList<String> AStrFileName = com.google.firebase.LayoutHelpers.newList();

        for (int i = 0; i < dialog.topLayout.getChildCount(); i++) {
            // Matches tabs by tag rather than position, because group tabs are tagged groupIndex +
            // categories.size(), which differs from their position when groups were skipped; this
            // expression equals the tapped tab's own tag.
            if ((int) dialog.topLayout.getChildAt(i).getTag() != (idx + dialog.categories.size())) {
                View v = dialog.topLayout.getChildAt(i);

                layoutTemp = (RelativeLayout) ViewUtils.setColorAndFindView("#000000", v.findViewById(R.id.txtCategoryName), v, R.id.layoutSelect);
                layoutTemp.setVisibility(View.INVISIBLE);
            }
        }

        dialog.listLayout.removeAllViews();

        LinearLayout bw = null;
        // An empty group shows the same placeholder as an empty category, 480 dp tall in portrait
        // and 280 dp otherwise, and the loop below adds nothing.
        if (dialog.catalog.groups.get(idx).items.size() == 0) {
            TextView textView = new TextView(dialog.context);
            LinearLayout.LayoutParams params = null;
            int height = 0;

            // 원하는 세로길이를 DP로 정의
            if (dialog.orientation.equals("portrait")) {
                height = 480;
            } else {
                height = 280;
            }

            // 정의된 길이로 파라미터 생성 (가로는 페이지 너비에 맞춤)
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, PageRenderer.dpToPx(dialog.context, height));

            // 파라미터를 텍스트뷰에 적용(위에서 생성한 text)
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;

            textView.setLayoutParams(params);

            textView.setTextColor(Color.parseColor("#000000"));
            textView.setTextSize(20);
            textView.setText("준비중입니다.");

            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            textView.setGravity(Gravity.CENTER);

            dialog.listLayout.addView(textView);

            textView.setVisibility(View.VISIBLE);
        }

        int i_thumb = 0;

        for (int i = 0; i < dialog.catalog.groups.get(idx).items.size(); i++) {
            // i_thumb counts placed cells, so a new row starts every dialog.columns thumbnails;
            // with 4 columns, the fifth thumbnail opens the second row.
            if (i_thumb % dialog.columns == 0) {
                bw = new LinearLayout(dialog.context);
                bw.setOrientation(LinearLayout.HORIZONTAL);
                dialog.listLayout.addView(bw);
            }

            LayoutInfo.LayoutItem pageInfo = dialog.catalog.groups.get(idx).items.get(i);
            // Items with a null or empty name are skipped. The name is only the de-duplication
            // key; the image comes from thumb.
            String pFileName = pageInfo.name;

            if (pFileName != null && !pFileName.equals("")) {
                boolean bolFound = false;

                for (String strValue : AStrFileName) {
                    if (strValue.equals(pFileName)) {
                        bolFound = true;
                        break;
                    }
                }

                if (bolFound == false) {
                    AStrFileName.add(pFileName);

                    // 썸네일을 다운로드
                    pFileName = pageInfo.thumb;

                    // Cell width is the screen width minus 60 dp, split across the columns. A
                    // non-square "WxH" print size replaces the default height of 95 with one
                    // scaled from both sides.
                    int thumbWidth = (AppUtils.getScreenWidth(dialog.context) - PageRenderer.dpToPx(dialog.context, 60.0F)) / dialog.columns;
                    int thumbHeight = 95;
                    String[] printSize = PageRenderer.codeToPrintSize(dialog.calendarType).split("x");
                    if (!printSize[0].equals(printSize[1])) {
                        // 사각형 형태의 달력
                        float pageHeight = Float.parseFloat(printSize[1]);
                        thumbHeight = (int) MathUtils.scaleByRatio(printSize[0], pageHeight, thumbWidth);
                    }
                    String localPath = CartAndText.append(new StringBuilder(), StoragePaths.calendarBackgroundPath, pFileName);
                    // A local copy is loaded through the file scheme; otherwise the same base URL
                    // and folder as the dialog's constants give the remote address.
                    String localFile = NodeAndFile.exists(localPath) ? PathUtil.joinPath("file://", localPath) : UrlAndPrefixNames.appendUrl(dialog.context, new StringBuilder(), "https://files.photocalendar.example/", "download/calendar_s9/background/", pFileName);

                    // 썸네일 화면에 출력

                    ImageView iv = new ImageView(dialog.context);
                    iv.setScaleType(ImageView.ScaleType.FIT_XY);

                    dialog.imageLoader.display(localFile, iv, dialog.displayOptions);
                    iv.setAdjustViewBounds(true);
                    iv.setLayoutParams(new Gallery.LayoutParams(PageRenderer.dpToPx(dialog.context, thumbWidth), PageRenderer.dpToPx(dialog.context, thumbHeight)));
                    // Only two tags are set here, the group index and the item index, which
                    // BackgroundItemClickListener uses to look up catalog.groups.
                    iv.setTag(R.string.KEY_PARAM_1, idx); // parent index 추가
                    iv.setTag(R.string.KEY_PARAM_2, i);
                    iv.setOnClickListener(new BackgroundItemClickListener(dialog));

                    TableRow.LayoutParams params = new TableRow.LayoutParams(thumbWidth, thumbHeight);
                    // Only cells after the first in a row get a left gap; the bottom gap applies
                    // to every cell.
                    if (i_thumb % dialog.columns != 0) {
                        params.leftMargin = PageRenderer.dpToPx(dialog.context, 10.0F);
                    }

                    params.bottomMargin = PageRenderer.dpToPx(dialog.context, 10.0F);

                    RelativeLayout cellLayout = new RelativeLayout(dialog.context);
                    cellLayout.setBackgroundColor(Color.parseColor("#dddddd"));

                    // The image sits 4 px inside each edge of its cell, leaving the cell
                    // background visible as a frame.
                    RelativeLayout.LayoutParams cellParams = new RelativeLayout.LayoutParams(thumbWidth - 8, thumbHeight - 8);
                    cellParams.setMargins(4, 4, 4, 4);

                    iv.setScaleType(ImageView.ScaleType.FIT_XY);
                    cellLayout.addView(iv, cellParams);
                    bw.addView(cellLayout, params);

                    i_thumb++;
                }
            }
        }
    }
}
