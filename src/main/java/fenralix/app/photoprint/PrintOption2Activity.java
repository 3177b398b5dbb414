/*
 * Second page of the print options screen. The user picks print type, paper, correction, border,
 * copy count, print size and taken-date insertion, and the screen writes those choices onto the
 * OrderItem received as the PRINT_INFO extra and onto each of its PhotoItem entries. The choices
 * live in int fields, where -1 means not chosen yet. Each click changes one field, and
 * refreshSelectionViews then repaints every option group from the fields. Apply copies the fields
 * into the order after a resolution check with PreviewBitmaps.fitsPaperSize. Next copies them the
 * same way, then may run a face check through PhotoPrintProgressDialog, FaceAlertDialog and
 * showPrintDialog, which ends in startSaveConfirm or returns to option page 1.
 */
package fenralix.app.photoprint;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import app.printpreview.PreviewBitmaps;
import app.printpreview.PrintPreviewActivity;

import app.model.OrderItem;
import app.model.PhotoItem;

import app.render.FlipperTouchListener.PageChangeListener;
import app.render.PageRenderer;

import app.upload.AlertMessageDialog;
import app.upload.LabeledConfirmDialog;
import app.upload.FaceAlertDialog;
import app.upload.OkMessageDialog;
import app.upload.PhotoPrintProgressDialog;
import app.upload.PrintGuideDialog;
import app.upload.PrintHelpDialog;
import app.upload.PrintSizeDialog;

import fenralix.app.R;

/**
 * One listener instance handles clicks for every option view and page changes for the preview.
 * startSaveConfirm, startPreparing and pendingIndex are used here without being declared in this
 * class. The face-check flow relies on them to save the order and to remember which photo the
 * check stopped at.
 */
public class PrintOption2Activity extends PrintPreviewActivity implements OnClickListener, PageChangeListener
{
    /**
     * Assigned only when Next opens the guide dialog for an order whose isDirty flag is still
     * false. Until then the field stays null.
     */
    public PrintGuideDialog pendingDialog; // ★ 페이지 선택만으로 다이얼로그 업데이트용

	/**
	 * Order being edited, read from the PRINT_INFO extra in onCreate. Apply and Next change it and
	 * its sizeEntries in place, and every screen opened from here receives it as PRINT_INFO.
	 */
	public OrderItem printInfo;

	public LinearLayout printType1Layout, printType2Layout;
	public LinearLayout paperType1Layout, paperType2Layout;
	public LinearLayout compenType1Layout, compenType2Layout;
	public LinearLayout setBorder1Layout, setBorder2Layout;
	public LinearLayout takenDate1Layout, takenDate2Layout;
    public Button countDownButton, countUpButton;

    public Button photoSize810Button, photoSize34Button, photoSize35Button, photoSizeD4Button, photoSize46Button, photoSize57Button, photoSize68Button, photoSizeA4Button, photoSize1014Button, photoSize1114Button, photoSize1217Button;

    /**
     * printType, photoSize, takenDate and setBorder start at -1, meaning not chosen. While a field
     * is -1, Apply and Next leave that per-photo value as it is. paperType and compenType are
     * loaded from the order in onCreate. count starts at 0, which the copy field shows as the
     * no-change label.
     */
    public int printType = -1, photoSize = -1, paperType, compenType, count, takenDate = -1, setBorder = -1;
    public EditText countEditText;
    public static final int defaultValue = 0;
    /**
     * Passed on unchanged as the fromcart extra to whichever screen this one opens.
     */
    public Boolean fromCart;

    /**
     * Repaints all six option groups from the current field values. Print type, border, size and
     * taken date first reset every option to a white, clickable state with black text and tint,
     * then highlight the chosen one. Paper and correction always highlight exactly one of their
     * two options. A highlighted option gets the primary_black background, white text or tint, and
     * is made unclickable, so pressing the chosen option again sends no click.
     */
    public void refreshSelectionViews()
    {
        // 인화타입선택
        printType1Layout.setBackgroundResource(R.color.white);
        printType1Layout.setClickable(true);
        ((TextView) findViewById(R.id.txtPrintType1)).setTextColor(Color.parseColor("#FF000000")); //black
        ((ImageView) findViewById(R.id.imgPrintType1)).setImageResource(R.drawable.fit_black_on);
       // The tint goes on after setImageResource because setting a new resource replaces the
       // drawable, and the tint must reach the drawable now shown.
       DrawableCompat.setTint(((ImageView) findViewById(R.id.imgPrintType1)).getDrawable(), ContextCompat.getColor(getApplicationContext(), R.color.black));

        printType2Layout.setBackgroundResource(R.color.white);
        printType2Layout.setClickable(true);
        ((TextView) findViewById(R.id.txtPrintType2)).setTextColor(Color.parseColor("#FF000000")); //black
        ((ImageView) findViewById(R.id.imgPrintType2)).setImageResource(R.drawable.fit_black_off);
       DrawableCompat.setTint(((ImageView) findViewById(R.id.imgPrintType2)).getDrawable(), ContextCompat.getColor(getApplicationContext(), R.color.black));

        // Only 1 and 2 are highlighted; with -1 both print-type options stay white and clickable.
        if (printType == 1)
        {
            printType1Layout.setBackgroundResource(R.color.primary_black);
            printType1Layout.setClickable(false);
            ((TextView) findViewById(R.id.txtPrintType1)).setTextColor(Color.parseColor("#FFFFFFFF")); //white
            ((ImageView) findViewById(R.id.imgPrintType1)).setImageResource(R.drawable.fit_black_on);
           DrawableCompat.setTint(((ImageView) findViewById(R.id.imgPrintType1)).getDrawable(), ContextCompat.getColor(getApplicationContext(), R.color.white));
        }
        else if (printType == 2)
        {
            printType2Layout.setBackgroundResource(R.color.primary_black);
            printType2Layout.setClickable(false);
            ((TextView) findViewById(R.id.txtPrintType2)).setTextColor(Color.parseColor("#FFFFFFFF")); //white
            ((ImageView) findViewById(R.id.imgPrintType2)).setImageResource(R.drawable.fit_black_off);
           DrawableCompat.setTint(((ImageView) findViewById(R.id.imgPrintType2)).getDrawable(), ContextCompat.getColor(getApplicationContext(), R.color.white));
        }

        // 인화지선택
        if (paperType == 1)
        {
            paperType1Layout.setBackgroundResource(R.color.primary_black);
            paperType1Layout.setClickable(false);
            paperType2Layout.setBackgroundResource(R.color.white);
            paperType2Layout.setClickable(true);
            ((TextView) findViewById(R.id.txtPaperType1)).setTextColor(Color.WHITE);
            ((TextView) findViewById(R.id.txtPaperType2)).setTextColor(Color.parseColor("#FF000000"));

            ((ImageView) findViewById(R.id.imgPaperType1)).setImageResource(R.drawable.light_black_on);
           DrawableCompat.setTint(((ImageView) findViewById(R.id.imgPaperType1)).getDrawable(), ContextCompat.getColor(getApplicationContext(), R.color.white));

            ((ImageView) findViewById(R.id.imgPaperType2)).setImageResource(R.drawable.light_back_off);
           DrawableCompat.setTint(((ImageView) findViewById(R.id.imgPaperType2)).getDrawable(), ContextCompat.getColor(getApplicationContext(), R.color.black));
        }
        else
        {
            paperType1Layout.setBackgroundResource(R.color.white);
            paperType1Layout.setClickable(true);
            paperType2Layout.setBackgroundResource(R.color.primary_black);
            paperType2Layout.setClickable(false);
            ((TextView) findViewById(R.id.txtPaperType2)).setTextColor(Color.WHITE);
            ((TextView) findViewById(R.id.txtPaperType1)).setTextColor(Color.parseColor("#FF000000"));

            ((ImageView) findViewById(R.id.imgPaperType1)).setImageResource(R.drawable.light_black_on);
           DrawableCompat.setTint(((ImageView) findViewById(R.id.imgPaperType1)).getDrawable(), ContextCompat.getColor(getApplicationContext(), R.color.black));

            ((ImageView) findViewById(R.id.imgPaperType2)).setImageResource(R.drawable.light_back_off);
           DrawableCompat.setTint(((ImageView) findViewById(R.id.imgPaperType2)).getDrawable(), ContextCompat.getColor(getApplicationContext(), R.color.white));
        }

        // 보정선택
        if (compenType == 1)
        {
            compenType1Layout.setBackgroundResource(R.color.primary_black);
            compenType1Layout.setClickable(false);
            compenType2Layout.setBackgroundResource(R.color.white);
            compenType2Layout.setClickable(true);
            ((TextView) findViewById(R.id.txtCompenType1)).setTextColor(Color.WHITE);
            ((TextView) findViewById(R.id.txtCompenType2)).setTextColor(Color.parseColor("#FF000000"));

            ((ImageView)findViewById(R.id.imgCompenType1)).setImageResource(R.drawable.brightness_black_on);
           DrawableCompat.setTint(((ImageView) findViewById(R.id.imgCompenType1)).getDrawable(), ContextCompat.getColor(getApplicationContext(), R.color.white));

            ((ImageView)findViewById(R.id.imgCompenType2)).setImageResource(R.drawable.brightness_black_off);
        }
        else
        {
            compenType1Layout.setBackgroundResource(R.color.white);
            compenType1Layout.setClickable(true);
            compenType2Layout.setBackgroundResource(R.color.primary_black);
            compenType2Layout.setClickable(false);
            ((TextView) findViewById(R.id.txtCompenType1)).setTextColor(Color.parseColor("#FF000000"));
            ((TextView) findViewById(R.id.txtCompenType2)).setTextColor(Color.WHITE);

            ((ImageView)findViewById(R.id.imgCompenType1)).setImageResource(R.drawable.brightness_black_on);
           DrawableCompat.setTint(((ImageView) findViewById(R.id.imgCompenType1)).getDrawable(), ContextCompat.getColor(getApplicationContext(), R.color.black));

            ((ImageView)findViewById(R.id.imgCompenType2)).setImageResource(R.drawable.brightness_white_off);
        }

        // 테두리선택
        setBorder1Layout.setBackgroundResource(R.color.white);
        setBorder1Layout.setClickable(true);
        setBorder2Layout.setBackgroundResource(R.color.white);
        setBorder2Layout.setClickable(true);
        ((ImageView) findViewById(R.id.imgSetBorder1)).setImageResource(R.drawable.border_black_off);
       DrawableCompat.setTint(((ImageView) findViewById(R.id.imgSetBorder1)).getDrawable(), ContextCompat.getColor(getApplicationContext(), R.color.black));

        ((ImageView) findViewById(R.id.imgSetBorder2)).setImageResource(R.drawable.border_black_on);
       DrawableCompat.setTint(((ImageView) findViewById(R.id.imgSetBorder2)).getDrawable(), ContextCompat.getColor(getApplicationContext(), R.color.black));
        ((TextView) findViewById(R.id.txtSetBorder1)).setTextColor(Color.parseColor("#FF000000"));
        ((TextView) findViewById(R.id.txtSetBorder2)).setTextColor(Color.parseColor("#FF000000"));

        // Border codes are 0 for the first option and 1 for the second, unlike the 1 and 2 used by
        // paper and correction. With -1, neither border option is highlighted.
        if (setBorder == 0)
        {
            setBorder1Layout.setBackgroundResource(R.color.primary_black);
            setBorder1Layout.setClickable(false);
            ((ImageView) findViewById(R.id.imgSetBorder1)).setImageResource(R.drawable.border_black_off);
            ((TextView) findViewById(R.id.txtSetBorder1)).setTextColor(Color.WHITE);
           DrawableCompat.setTint(((ImageView) findViewById(R.id.imgSetBorder1)).getDrawable(), ContextCompat.getColor(getApplicationContext(), R.color.white));
        }
        else if (setBorder == 1)
        {
            setBorder2Layout.setBackgroundResource(R.color.primary_black);
            setBorder2Layout.setClickable(false);
            ((ImageView) findViewById(R.id.imgSetBorder2)).setImageResource(R.drawable.border_black_on);
            ((TextView) findViewById(R.id.txtSetBorder2)).setTextColor(Color.WHITE);
           DrawableCompat.setTint(((ImageView) findViewById(R.id.imgSetBorder2)).getDrawable(), ContextCompat.getColor(getApplicationContext(), R.color.white));
        }

        // 인화사이즈선택
        photoSize34Button.setBackgroundResource(R.drawable.btn_up_scope_left);
        photoSize34Button.setClickable(true);
        photoSize34Button.setTextColor(Color.parseColor("#FF555555"));
        photoSize35Button.setBackgroundResource(R.drawable.btn_up_scope_middle);
        photoSize35Button.setClickable(true);
        photoSize35Button.setTextColor(Color.parseColor("#FF555555"));
        photoSizeD4Button.setBackgroundResource(R.drawable.btn_up_scope_middle);
        photoSizeD4Button.setClickable(true);
        photoSizeD4Button.setTextColor(Color.parseColor("#FF555555"));
        photoSize46Button.setBackgroundResource(R.drawable.btn_up_scope_middle);
        photoSize46Button.setClickable(true);
        photoSize46Button.setTextColor(Color.parseColor("#FF555555"));
        photoSize57Button.setBackgroundResource(R.drawable.btn_up_scope_middle);
        photoSize57Button.setClickable(true);
        photoSize57Button.setTextColor(Color.parseColor("#FF555555"));
        photoSize68Button.setBackgroundResource(R.drawable.btn_up_scope_right);
        photoSize68Button.setClickable(true);
        photoSize68Button.setTextColor(Color.parseColor("#FF555555"));


        photoSizeA4Button.setBackgroundResource(R.drawable.btn_down_scope_left);
        photoSizeA4Button.setClickable(true);
        photoSizeA4Button.setTextColor(Color.parseColor("#FF555555"));
        photoSize810Button.setBackgroundResource(R.drawable.btn_down_scope_middle);
        photoSize810Button.setClickable(true);
        photoSize810Button.setTextColor(Color.parseColor("#FF555555"));

        photoSize1014Button.setBackgroundResource(R.drawable.btn_down_scope_middle);
        photoSize1014Button.setClickable(true);
        photoSize1014Button.setTextColor(Color.parseColor("#FF555555"));
        photoSize1114Button.setBackgroundResource(R.drawable.btn_down_scope_middle);
        photoSize1114Button.setClickable(true);
        photoSize1114Button.setTextColor(Color.parseColor("#FF555555"));
        photoSize1217Button.setBackgroundResource(R.drawable.btn_down_scope_middle);
        photoSize1217Button.setClickable(true);
        photoSize1217Button.setTextColor(Color.parseColor("#FF555555"));

        // Size codes map to buttons as 0 3x4, 1 3.5x5, 2 D4, 3 4x6, 4 5x7, 5 6x8, 6 8x10, 7 10x14,
        // 8 11x14, 9 12x17 and 10 A4. Codes 0 and 1 use a plain primary_black background; the
        // others use a highlight drawable matching their row position. Codes outside 0 to 10, such
        // as -1 or the 11 the size-up button can reach, highlight no button.
        if(photoSize == 0)
        {
            photoSize34Button.setBackgroundResource(R.color.primary_black);
            photoSize34Button.setClickable(false);
            photoSize34Button.setTextColor(Color.WHITE);
        }
        else if (photoSize == 1)
        {
            photoSize35Button.setBackgroundResource(R.color.primary_black);
            photoSize35Button.setClickable(false);
            photoSize35Button.setTextColor(Color.WHITE);
        }
        else if (photoSize == 2)
        {
            photoSizeD4Button.setBackgroundResource(R.drawable.scope_up_middle_btn_h);
            photoSizeD4Button.setClickable(false);
            photoSizeD4Button.setTextColor(Color.WHITE);
        }
        else if (photoSize == 3)
        {
            photoSize46Button.setBackgroundResource(R.drawable.scope_up_middle_btn_h);
            photoSize46Button.setClickable(false);
            photoSize46Button.setTextColor(Color.WHITE);
        }
        else if (photoSize == 4)
        {
            photoSize57Button.setBackgroundResource(R.drawable.scope_up_middle_btn_h);
            photoSize57Button.setClickable(false);
            photoSize57Button.setTextColor(Color.WHITE);
        }
        else if (photoSize == 5)
        {
            photoSize68Button.setBackgroundResource(R.drawable.scope_up_right_btn_h);
            photoSize68Button.setClickable(false);
            photoSize68Button.setTextColor(Color.WHITE);
        }

        else if (photoSize == 10)
        {
            photoSizeA4Button.setBackgroundResource(R.drawable.scope_down_left_btn_h);
            photoSizeA4Button.setClickable(false);
            photoSizeA4Button.setTextColor(Color.WHITE);
        }
        else if (photoSize == 6)
        {
            photoSize810Button.setBackgroundResource(R.drawable.scope_down_middle_btn_h);
            photoSize810Button.setClickable(false);
            photoSize810Button.setTextColor(Color.WHITE);
        }
        else if (photoSize == 7)
        {
            photoSize1014Button.setBackgroundResource(R.drawable.scope_down_middle_btn_h);
            photoSize1014Button.setClickable(false);
            photoSize1014Button.setTextColor(Color.WHITE);
        }
        else if (photoSize == 8)
        {
            photoSize1114Button.setBackgroundResource(R.drawable.scope_down_middle_btn_h);
            photoSize1114Button.setClickable(false);
            photoSize1114Button.setTextColor(Color.WHITE);
        }
        else if (photoSize == 9)
        {
            photoSize1217Button.setBackgroundResource(R.drawable.scope_down_middle_btn_h);
            photoSize1217Button.setClickable(false);
            photoSize1217Button.setTextColor(Color.WHITE);
        }

        // 촬영날짜 삽입
        takenDate1Layout.setBackgroundResource(R.color.white);
        takenDate1Layout.setClickable(true);
        takenDate2Layout.setBackgroundResource(R.color.white);
        takenDate2Layout.setClickable(true);
        ((ImageView) findViewById(R.id.imgTakenDate1)).setImageResource(R.drawable.date_black_on);
        ((ImageView) findViewById(R.id.imgTakenDate2)).setImageResource(R.drawable.date_black_off);
        ((TextView) findViewById(R.id.txtTakenDate1)).setTextColor(Color.parseColor("#FF000000")); //black
        ((TextView) findViewById(R.id.txtTakenDate2)).setTextColor(Color.parseColor("#FF000000")); //black


        // Value 1 marks the first option (insert date) and 0 the second (no date); -1 marks
        // neither.
        if (takenDate == 1)
        {
            takenDate1Layout.setBackgroundResource(R.color.primary_black);
            takenDate1Layout.setClickable(false);
            ((ImageView) findViewById(R.id.imgTakenDate1)).setImageResource(R.drawable.date_black_on);
            ((TextView) findViewById(R.id.txtTakenDate1)).setTextColor(Color.WHITE); //white
           DrawableCompat.setTint(((ImageView) findViewById(R.id.imgTakenDate1)).getDrawable(), ContextCompat.getColor(getApplicationContext(), R.color.white));
        }
        else if (takenDate == 0)
        {
            takenDate2Layout.setBackgroundResource(R.color.primary_black);
            takenDate2Layout.setClickable(false);
            ((ImageView) findViewById(R.id.imgTakenDate2)).setImageResource(R.drawable.date_black_off);
            ((TextView) findViewById(R.id.txtTakenDate2)).setTextColor(Color.WHITE); //white
           DrawableCompat.setTint(((ImageView) findViewById(R.id.imgTakenDate2)).getDrawable(), ContextCompat.getColor(getApplicationContext(), R.color.white));
        }
    }

    /**
     * Passes the new page index to pendingDialog.selectPage.
     */
    @Override
    public void onPageChanged(int page)
    {
        pendingDialog.selectPage(page);
    }

    /**
     * Replaces the default back action. It opens PrintSettingActivity with the edited order and
     * fromcart, finishes this screen, and turns off the transition animation with
     * overridePendingTransition(0, 0).
     */
    @Override
    public void onBackPressed()
    {
        Intent intent = new Intent(this, PrintSettingActivity.class);
        intent.putExtra("PRINT_INFO", printInfo);
        intent.putExtra("fromcart", fromCart);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Dispatches by view id. Branches that finish their own work return early. The border,
     * size-button and size-step branches fall through to the refreshSelectionViews call at the
     * end, so the highlight shows the new value. Print type and taken date defer the repaint to
     * their help dialogs.
     */
    @Override
    public void onClick(View view) // 이벤트 처리
    {
        final Dialog dlg;

        // Same navigation as onBackPressed: back to the setting screen with the current order,
        // without animation.
        if (view.getId() == R.id.btnBack)
        {
            Intent intent = new Intent(this, PrintSettingActivity.class);
            intent.putExtra("PRINT_INFO", printInfo);
            intent.putExtra("fromcart", fromCart);
            startActivity(intent);
            finish();
            overridePendingTransition(0, 0);
            return;
        }

        // selectPrintType may show a guide dialog first; printType is only set when that dialog is
        // dismissed.
        if (view.getId() == R.id.printType1) // 인화타입 1
        {
            selectPrintType(1);
            return;
        }
        else if (view.getId() == R.id.printType2) // 인화타입 2
        {
            selectPrintType(2);
            return;
        }

        // Paper and correction have no dialog, so the value is set and repainted at once.
        if (view.getId() == R.id.btnPaperType1) // 인화지선택 1
        {
            paperType = 1;
            refreshSelectionViews();
            return;
        }
        else if (view.getId() == R.id.btnPaperType2) // 인화지선택 2
        {
            paperType = 2;
            refreshSelectionViews();
            return;
        }

        if (view.getId() == R.id.btnCompenType1) // 보정 선택 1
        {
            compenType = 1;
            refreshSelectionViews();
            return;
        }
        else if (view.getId() == R.id.btnCompenType2) // 보정 선택 2
        {
            compenType = 2;
            refreshSelectionViews();
            return;
        }

        // No return here: the new border value passes the remaining id checks, none of which
        // match, and reaches the refreshSelectionViews call at the end.
        if (view.getId() == R.id.btnSetBorder1) // 테두리선택 1
        {
            setBorder = 0;
        }
        else if (view.getId() == R.id.btnSetBorder2) // 테두리선택 2
        {
            setBorder = 1;
        }

        // Stops at 0. For example, with count 1 one tap makes it 0 and the field shows the
        // no-change label instead of a number; further taps at 0 do nothing. Apply and Next write
        // per-photo copies only while count is above 0.
        if (view.getId() == R.id.btnCountDown) // 매수선택 down
        {
            if (count == 0)
                return;

            if (--count == 0)
                countEditText.setText("변경없음");
            else
                countEditText.setText(""+count);
            return;
        }
        else if (view.getId() == R.id.btnCountUp) // 매수선택 up
        {
            ++count;
            countEditText.setText(""+count);
            return;
        }

        // Each size button stores its code in photoSize, then checkSizeFit warns if any photo is
        // too small for it. The repaint at the end of onClick runs at once. checkSizeFit repaints
        // again when its dialog closes, and may first reset photoSize to -1.
        if (view.getId() == R.id.btnPhotoSize34) // 인화사이즈선택 3x4
        {
            photoSize = 0;
            checkSizeFit();
        }
        else if (view.getId() == R.id.btnPhotoSize35) // 인화사이즈선택 3.5x5
        {
            photoSize = 1;
            checkSizeFit();
        }
        else if (view.getId() == R.id.btnPhotoSizeD4) // 인화사이즈선택 D4
        {
            photoSize = 2;
            checkSizeFit();
        }
        else if (view.getId() == R.id.btnPhotoSize46) // 인화사이즈선택 4x6
        {
            photoSize = 3;
        }
        else if (view.getId() == R.id.btnPhotoSize57) // 인화사이즈선택 5x7
        {
            photoSize = 4;
            checkSizeFit();
        }
        else if (view.getId() == R.id.btnPhotoSize68) // 인화사이즈선택 6x8
        {
            photoSize = 5;
            checkSizeFit();
        }
        else if (view.getId() == R.id.btnPhotoSize810) // 인화사이즈선택 8x10
        {
            photoSize = 6;
            checkSizeFit();
        }
        else if (view.getId() == R.id.btnPhotoSizeA4) // 인화사이즈선택 A4
        {
            photoSize = 10;
            checkSizeFit();
        }
        else if (view.getId() == R.id.btnPhotoSize1014) // 인화사이즈선택 10x14
        {
            photoSize = 7;
            checkSizeFit();
        }
        else if (view.getId() == R.id.btnPhotoSize1114) // 인화사이즈선택 11x14
        {
            photoSize = 8;
            checkSizeFit();
        }
        else if (view.getId() == R.id.btnPhotoSize1217) // 인화사이즈선택 12x17
        {
            photoSize = 9;
            checkSizeFit();
        }
        else if (view.getId() == R.id.btnTakenDate1) // 촬영일 삽입 on.
        {
            takenDate = 1;
            // 사진 프로퍼티에 촬영일이 없는 경우 물어본다.
            Boolean no = false;
            // Stops at the first photo without a taken date; one such photo is enough to ask.
            for (PhotoItem si : printInfo.sizeEntries)
            {
                if (si.takenDate == null || si.takenDate.equals(""))
                {
                    no = true;
                    break;
                }
            }

            if (no)
            {
                dlg = new LabeledConfirmDialog(this, "EXIF 정보에  촬영일이 없어\n입력할 수 없는 사진이 있습니다.\n입력이 가능한 사진만에만 촬영일을 적용할까요?\n", "가능 사진만", "적용취소");
                dlg.show();
                dlg.setOnDismissListener(new OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        takenDate = ((LabeledConfirmDialog) dialog).confirmed ? 1 : 0;
                        selectTakenDate();
                    }
                });
            }
            else
                selectTakenDate();
            return;
        }
        else if (view.getId() == R.id.btnTakenDate2) // 촬영일 삽입 off.
        {
            takenDate = 0;
            refreshSelectionViews();
            return;
        }
        else if (view.getId() == R.id.btnApply) // 적용하기 버튼
        {
            Boolean allFit = true;
            for (PhotoItem si : printInfo.sizeEntries)
            {
                if (photoSize > -1 && !PreviewBitmaps.fitsPaperSize(0.0f, 0.0f, si.width, si.height, photoSize))
                    allFit = false;
            }

            if (allFit)
            {
                // Only a chosen type (1 or 2) is copied. At order level it goes into copies, while
                // per-photo copies below receive count.
                if (printType > 0)
                    printInfo.copies = printType;

                // These order-level fields are written on every Apply, even when unset, so an
                // unchosen photoSize stores -1 in categoryCode.
                printInfo.priority = count;
                printInfo.libraryId = paperType;
                printInfo.categoryId = compenType;
                printInfo.categoryCode = photoSize;
                for (PhotoItem si : printInfo.sizeEntries)
                {
                    // Per-photo printType changes only when a type was picked; otherwise each
                    // photo keeps its own.
                    if (printType > 0)
                        si.printType = printType;

                    if (count > 0)
                        si.copies = count;

                    // Paper and correction are always written, because they are seeded from the
                    // order and never -1.
                    si.paperType = paperType;
                    si.compenType = compenType;
                    // Per photo, the size is applied only if that photo fits. Photos that do not
                    // fit keep their previous size. Applying a size also clears checked,
                    // so the face check runs again.
                    if (photoSize > -1 && PreviewBitmaps.fitsPaperSize(0.0f, 0.0f, si.width, si.height, photoSize))
                    {
                        si.checked = false;
                        si.sizeType = photoSize;
                    }

                    // With setBorder -1 each photo keeps its own border; 0 or 1 overwrites it.
                    if(setBorder > -1)
                        si.border = setBorder;

                    // With takenDate -1, dateMode is left alone. Otherwise a photo without a taken
                    // date always gets 0, whatever was chosen. For example, takenDate 1 on three
                    // photos where the last has no date gives dateModes 1, 1 and 0.
                    if (takenDate > -1)
                    {
                        if (si.takenDate == null || si.takenDate.equals(""))
                            si.dateMode = 0;
                        else
                            si.dateMode = takenDate;
                    }

                    // Crop values are recomputed from each photo's sizeType after any update
                    // above. A photo that did not fit the new size therefore gets values for the
                    // size it kept. cutWidth and cutHeight are set before setCropCoordinates
                    // receives the photo.
                    if (printType > -1 || photoSize > -1)
                    {
                        si.cutWidth = PageRenderer.getPageSizeCm(si.sizeType);
                        si.cutHeight = PageRenderer.getAspectRatio(si.sizeType);
                        PreviewBitmaps.setCropCoordinates(si);
                    }
                }

                // Shown only on the path where every photo fit, after all writes have finished.
                dlg = new OkMessageDialog(this, "선택하신 옵션이 사진 전체에 적용 되었습니다.");
                dlg.show();
            }
            else
            {
                // Warning about photos with too little resolution. Confirming applies the options,
                // with the new size going only to photos that fit. Cancelling leaves the order
                // untouched.
                dlg = new LabeledConfirmDialog(this, "선택하신 사이즈를 인화하는데 충분하지 않은 해상도의 사진이 있습니다. 출력물이 흐리거나 깨져 보이는 등의 문제가 발생할 수 있습니다.", "가능 사진만", "취소");
                dlg.show();
                dlg.setOnDismissListener(new OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        // Same writes as the all-fit branch above, run only after the user accepts
                        // the warning.
                        if (((LabeledConfirmDialog) dialog).confirmed)
                        {
                            if (printType > 0)
                                printInfo.copies = printType;

                            printInfo.priority = count;
                            printInfo.libraryId = paperType;
                            printInfo.categoryId = compenType;
                            printInfo.categoryCode = photoSize;

                            for (PhotoItem si : printInfo.sizeEntries)
                            {
                                if (printType > 0)
                                    si.printType = printType;

                                if (count > 0)
                                    si.copies = count;

                                si.paperType = paperType;
                                si.compenType = compenType;
                                // Photos that fail the fit test keep their previous sizeType.
                                // Fitting photos have checked cleared so the face check covers
                                // them again.
                                if (photoSize > -1 && PreviewBitmaps.fitsPaperSize(0.0f, 0.0f, si.width, si.height, photoSize))
                                {
                                    si.checked = false;
                                    si.sizeType = photoSize;
                                }

                                if(setBorder > -1)
                                    si.border = setBorder;

                                if (takenDate > -1)
                                {
                                    if (si.takenDate == null || si.takenDate.equals(""))
                                        si.dateMode = 0;
                                    else
                                        si.dateMode = takenDate;
                                }

                                if (printType > -1 || photoSize > -1)
                                {
                                    si.cutWidth = PageRenderer.getPageSizeCm(si.sizeType);
                                    si.cutHeight = PageRenderer.getAspectRatio(si.sizeType);
                                    PreviewBitmaps.setCropCoordinates(si);
                                }
                            }

                            // Uses the outer activity as context because this code runs inside the
                            // dismiss listener.
                            new OkMessageDialog(PrintOption2Activity.this, "선택하신 옵션이 사진 전체에 적용 되었습니다.").show();
                        }
                    }
                });
            }
            return;
        }
        else if (view.getId() == R.id.btnGoOption1) // 1페이지
        {
            finish();
            Intent intent = new Intent(this, PrintOption1Activity.class);
            intent.putExtra("PRINT_INFO", printInfo);
            intent.putExtra("fromcart", fromCart);
            startActivity(intent);
            overridePendingTransition(0, 0);
            return;
        }
        else if (view.getId() == R.id.btnNext) // 다음 버튼
        {
            // Next applies the settings the same way as Apply, but does not clear checked
            // and shows no resolution warning. Photos that do not fit still keep their old size.
            if (printType > 0)
                printInfo.copies = printType;

            // As in Apply, the order-level fields are written unconditionally, including -1
            // values.
            printInfo.priority = count;
            printInfo.libraryId = paperType;
            printInfo.categoryId = compenType;
            printInfo.categoryCode = photoSize; // apply photo size
            for (PhotoItem si : printInfo.sizeEntries)
            {
                if (printType > 0)
                    si.printType = printType;

                if (count > 0)
                    si.copies = count;

                si.paperType = paperType;
                si.compenType = compenType;
                if (photoSize > -1 && PreviewBitmaps.fitsPaperSize(0.0f, 0.0f, si.width, si.height, photoSize))
                    si.sizeType = photoSize;

                if(setBorder > -1)
                    si.border = setBorder;

                if (takenDate > -1)
                {
                    if (si.takenDate == null || si.takenDate.equals(""))
                        si.dateMode = 0;
                    else
                        si.dateMode = takenDate;
                }

                // Crop values follow each photo's final sizeType, as in Apply.
                if (printType > -1 || photoSize > -1)
                {
                    si.cutWidth = PageRenderer.getPageSizeCm(si.sizeType);
                    si.cutHeight = PageRenderer.getAspectRatio(si.sizeType);
                    PreviewBitmaps.setCropCoordinates(si);
                }
            }

            // The face-check preference defaults to true. Once it is off, Next skips all dialogs
            // and goes straight to startSaveConfirm.
            if (!getSharedPreferences("fenralix_photo", MODE_PRIVATE).getBoolean("photoprint_face_check", true))
            {
                startSaveConfirm(printInfo);
                return;
            }

            // For an order not yet dirty, the guide dialog comes first and decides whether the
            // face check runs. For a dirty order, Next goes straight to the progress dialog in the
            // else branch.
            if (!printInfo.isDirty)
            {
                pendingDialog = new PrintGuideDialog(this);
                pendingDialog.setOnDismissListener(new OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface diag)
                    {
                        // Set on any dismissal, confirmed or not, so this guide appears only once
                        // for this order.
                        printInfo.isDirty = true;
                        PrintGuideDialog dlg = (PrintGuideDialog) diag;
                        // Confirming the guide starts the face check over the order's photos in a
                        // progress dialog.
                        if (dlg.confirmed)
                        {
                            Dialog fd = new PhotoPrintProgressDialog(PrintOption2Activity.this, printInfo);
                            fd.setOnDismissListener(new OnDismissListener()
                            {
                                @Override
                                public void onDismiss(DialogInterface diag)
                                {
                                    PhotoPrintProgressDialog dlg = (PhotoPrintProgressDialog) diag;
                                    // The result flags are checked in order: closed, then
                                    // networkFailed, then cancelled, and otherwise the check is
                                    // treated as finished and saving starts.
                                    if (dlg.closed)
                                    {
                                        // After this notice, the face-check preference is turned
                                        // off, so later Next presses skip the check, and saving
                                        // continues.
                                        Dialog dialog = new AlertMessageDialog(PrintOption2Activity.this, "알림", "메인 페이지에서 메뉴버튼을 누르신후\n설정/SNS메뉴에서 다시 켤수 있습니다.");
                                        dialog.setOnDismissListener(new OnDismissListener()
                                        {
                                            @Override
                                            public void onDismiss(DialogInterface diag)
                                            {
                                                SharedPreferences.Editor ed = getSharedPreferences("fenralix_photo", MODE_PRIVATE).edit();
                                                ed.putBoolean("photoprint_face_check", false);
                                                // commit writes synchronously, so the preference is
                                                // stored before startSaveConfirm runs.
                                                ed.commit();
                                                startSaveConfirm(printInfo);
                                            }
                                        });
                                        dialog.show();
                                    }
                                    else if (dlg.networkFailed)
                                    {
                                        Toast tt = Toast.makeText(PrintOption2Activity.this, "네트워크가 불안정합니다.\n잠시 후 다시 시도해 주세요.", Toast.LENGTH_LONG);
                                        tt.show();
                                    }
                                    else if (dlg.cancelled)
                                    {
                                        // processedCount is used as the index of the photo where
                                        // the check stopped, and is kept in pendingIndex for the
                                        // nested listeners and showPrintDialog. resultCode 1 opens
                                        // the face alert for that photo, 2 continues to saving,
                                        // and any other code does nothing further.
                                        pendingIndex = dlg.processedCount;
                                        if (dlg.resultCode == 1)
                                        {
                                            Dialog faceDialog = new FaceAlertDialog(PrintOption2Activity.this, printInfo.sizeEntries.get(pendingIndex));
                                            faceDialog.setOnDismissListener(new OnDismissListener()
                                            {
                                                @Override
                                                public void onDismiss(DialogInterface diag)
                                                {
                                                    FaceAlertDialog dlg = (FaceAlertDialog) diag;
                                                    // Confirming without apply-all marks this photo
                                                    // checked and restarts the check from the next
                                                    // photo. Confirming with apply-all goes straight to
                                                    // saving. Declining returns to option page 1.
                                                    if (dlg.confirmed)
                                                    {
                                                        if (!dlg.applyAllChecked)
                                                        {
                                                            printInfo.sizeEntries.get(pendingIndex).checked = true;
                                                            // runOnUiThread runs the action at once when called
                                                            // on the UI thread, and otherwise posts it there.
                                                            runOnUiThread(new Runnable()
                                                            {
                                                                @Override
                                                                public void run()
                                                                {
                                                                    showPrintDialog(PrintOption2Activity.this);
                                                                }
                                                            });
                                                        }
                                                        else
                                                            startSaveConfirm(printInfo);
                                                    }
                                                    else
                                                    {
                                                        // The flagged photo's index travels as curIndex,
                                                        // together with the order and fromcart.
                                                        final Intent intent = new Intent(PrintOption2Activity.this, PrintOption1Activity.class);
                                                        intent.putExtra("PRINT_INFO", printInfo);
                                                        intent.putExtra("fromcart", fromCart);
                                                        intent.putExtra("curIndex", pendingIndex);
                                                        startActivity(intent);
                                                        finish();
                                                        overridePendingTransition(0, 0);
                                                    }
                                                }
                                            });
                                            faceDialog.show();
                                        }
                                        else if (dlg.resultCode == 2)
                                            startSaveConfirm(printInfo);
                                    }
                                    else
                                        startSaveConfirm(printInfo);
                                }
                            });
                            fd.show();
                        }
                        else
                        {
                            // Declining the guide still reaches saving. If the guide was closed,
                            // the notice is shown first and the face-check preference is switched
                            // off.
                            if (dlg.closed)
                            {
                                Dialog dialog = new AlertMessageDialog(PrintOption2Activity.this, "알림", "메인 페이지에서 메뉴버튼을 누르신후\n설정/SNS메뉴에서 다시 켤수 있습니다.");
                                dialog.setOnDismissListener(new OnDismissListener()
                                {
                                    @Override
                                    public void onDismiss(DialogInterface diag)
                                    {
                                        SharedPreferences.Editor ed = getSharedPreferences("fenralix_photo", MODE_PRIVATE).edit();
                                        ed.putBoolean("photoprint_face_check", false);
                                        ed.commit();
                                        startSaveConfirm(printInfo);
                                    }
                                });
                                dialog.show();
                            }
                            else
                                startSaveConfirm(printInfo);
                        }
                    }
                });

                pendingDialog.show();
            }
            else
            {
                // Same progress-dialog handling as the confirmed-guide path, used when the guide
                // has already been seen for this order.
                Dialog fd = new PhotoPrintProgressDialog(PrintOption2Activity.this, printInfo);
                fd.setOnDismissListener(new OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface diag)
                    {
                        PhotoPrintProgressDialog dlg = (PhotoPrintProgressDialog) diag;
                        if (dlg.closed)
                        {
                            Dialog dialog = new AlertMessageDialog(PrintOption2Activity.this, "알림", "메인 페이지에서 메뉴버튼을 누르신후\n설정/SNS메뉴에서 다시 켤수 있습니다.");
                            dialog.setOnDismissListener(new OnDismissListener()
                            {
                                @Override
                                public void onDismiss(DialogInterface diag)
                                {
                                    SharedPreferences.Editor ed = getSharedPreferences("fenralix_photo", MODE_PRIVATE).edit();
                                    ed.putBoolean("photoprint_face_check", false);
                                    ed.commit();
                                    startSaveConfirm(printInfo);
                                }
                            });
                            dialog.show();
                        }
                        else if (dlg.networkFailed)
                        {
                            Toast tt = Toast.makeText(PrintOption2Activity.this, "네트워크가 불안정합니다.\n잠시 후 다시 시도해 주세요.", Toast.LENGTH_LONG);
                            tt.show();
                        }
                        else if (dlg.cancelled)
                        {
                            // Remembers the stopping photo so a later showPrintDialog can resume
                            // from the one after it.
                            pendingIndex = dlg.processedCount;
                            if (dlg.resultCode == 1)
                            {
                                Dialog faceDialog = new FaceAlertDialog(PrintOption2Activity.this, printInfo.sizeEntries.get(pendingIndex));
                                faceDialog.setOnDismissListener(new OnDismissListener()
                                {
                                    @Override
                                    public void onDismiss(DialogInterface diag)
                                    {
                                        FaceAlertDialog dlg = (FaceAlertDialog) diag;
                                        if (dlg.confirmed)
                                        {
                                            if (!dlg.applyAllChecked)
                                            {
                                                printInfo.sizeEntries.get(pendingIndex).checked = true;
                                                runOnUiThread(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        showPrintDialog(PrintOption2Activity.this);
                                                    }
                                                });
                                            }
                                            else
                                                startSaveConfirm(printInfo);
                                        }
                                        else
                                        {
                                            final Intent intent = new Intent(PrintOption2Activity.this, PrintOption1Activity.class);
                                            intent.putExtra("PRINT_INFO", printInfo);
                                            intent.putExtra("fromcart", fromCart);
                                            intent.putExtra("curIndex", pendingIndex);
                                            startActivity(intent);
                                            finish();
                                            overridePendingTransition(0, 0);
                                        }
                                    }
                                });
                                faceDialog.show();
                            }
                            else if (dlg.resultCode == 2)
                                startSaveConfirm(printInfo);
                        }
                        else
                            startSaveConfirm(printInfo);
                    }
                });
                fd.show();
            }
            return;
        }
        else if (view.getId() == R.id.sizeLayout)
        {
            // Picker for the print size. Its result is read in the dismiss listener below.
            PrintSizeDialog sizeDialog = new PrintSizeDialog(this);
            sizeDialog.setOnDismissListener(new OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface diag)
                {
                    PrintSizeDialog dlg = (PrintSizeDialog) diag;

                    // photoSize takes the dialog's selectedIndex directly, so a negative index
                    // clears the size selection. The size label is updated only for an index of 0
                    // or more.
                    int sel = dlg.selectedIndex;
                    photoSize = sel;
                    if (sel >= 0)
                    {
                        String s = dlg.inchLabels[sel];
                        String eachSize = PageRenderer.getPaperSizeLabel(sel);
                        ((TextView) findViewById(R.id.txtPrintSize)).setText(eachSize);
                    }
                }
            });
            sizeDialog.show();
            return;
        }
        else if (view.getId() == R.id.btnPrintSizeUp) // 상단 사이즈 변경 up
        {
            if (++photoSize > 11)
                photoSize = 11;
            ((TextView) findViewById(R.id.txtPrintSize)).setText(PageRenderer.getPaperSizeLabel(photoSize));
            checkSizeFit();
        }
        else if (view.getId() == R.id.btnPrintSizeDown) // 상단 사이즈 변경 down
        {
            if (--photoSize < 0)
                photoSize = 0;
            ((TextView) findViewById(R.id.txtPrintSize)).setText(PageRenderer.getPaperSizeLabel(photoSize));
            checkSizeFit();
        }
        // Final repaint for the branches that did not return, namely border, size buttons and size
        // steps.
        refreshSelectionViews();
    }

    /**
     * Reads the order and fromcart, binds every view, registers this activity as their click
     * listener, loads paper, correction and taken-date values from the order, then paints.
     * printType, photoSize and setBorder keep -1, so those groups start with nothing highlighted.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.printoption2);

        // The order must be present: the seeding lines below read its libraryId, categoryId and
        // selectedIndex.
        printInfo = (OrderItem) getIntent().getSerializableExtra("PRINT_INFO");
        fromCart = getIntent().getBooleanExtra("fromcart", false);
        // 인화타입선택
        printType1Layout = findViewById(R.id.printType1);
        printType2Layout = findViewById(R.id.printType2);

        // 인화지선택
        paperType1Layout = findViewById(R.id.btnPaperType1);
        paperType2Layout = findViewById(R.id.btnPaperType2);

        // 보정선택
        compenType1Layout = findViewById(R.id.btnCompenType1);
        compenType2Layout = findViewById(R.id.btnCompenType2);

        // 테두리선택
        setBorder1Layout = findViewById(R.id.btnSetBorder1);
        setBorder2Layout = findViewById(R.id.btnSetBorder2);

        // 매수선택
        countDownButton = findViewById(R.id.btnCountDown);
        countUpButton = findViewById(R.id.btnCountUp);
        countEditText = findViewById(R.id.editCount);

        //인화사이즈선택
        photoSize34Button = findViewById(R.id.btnPhotoSize34);
        photoSize35Button = findViewById(R.id.btnPhotoSize35);
        photoSizeD4Button = findViewById(R.id.btnPhotoSizeD4);
        photoSize46Button = findViewById(R.id.btnPhotoSize46);
        photoSize57Button = findViewById(R.id.btnPhotoSize57);
        photoSize68Button = findViewById(R.id.btnPhotoSize68);
        photoSizeA4Button = findViewById(R.id.btnPhotoSizeA4);
        photoSize810Button = findViewById(R.id.btnPhotoSize810);
        photoSize1014Button = findViewById(R.id.btnPhotoSize1014);
        photoSize1114Button = findViewById(R.id.btnPhotoSize1114);
        photoSize1217Button = findViewById(R.id.btnPhotoSize1217);

        // 인화타입선택
        printType1Layout.setOnClickListener(this);
        printType2Layout.setOnClickListener(this);

        // 인화지선택
        paperType1Layout.setOnClickListener(this);
        paperType2Layout.setOnClickListener(this);
        // 보정선택
        compenType1Layout.setOnClickListener(this);
        compenType2Layout.setOnClickListener(this);
        // 테두리선택
        setBorder1Layout.setOnClickListener(this);
        setBorder2Layout.setOnClickListener(this);
        // 매수선택
        countDownButton.setOnClickListener(this);
        countUpButton.setOnClickListener(this);
        //인화사이즈선택
        photoSize34Button.setOnClickListener(this);
        photoSize35Button.setOnClickListener(this);
        photoSizeD4Button.setOnClickListener(this);
        photoSize46Button.setOnClickListener(this);
        photoSize57Button.setOnClickListener(this);
        photoSize68Button.setOnClickListener(this);
        photoSizeA4Button.setOnClickListener(this);
        photoSize810Button.setOnClickListener(this);
        photoSize1014Button.setOnClickListener(this);
        photoSize1114Button.setOnClickListener(this);
        photoSize1217Button.setOnClickListener(this);

        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnApply).setOnClickListener(this);
        findViewById(R.id.btnGoOption1).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        findViewById(R.id.sizeLayout).setOnClickListener(this);
        findViewById(R.id.btnPrintSizeUp).setOnClickListener(this);
        findViewById(R.id.btnPrintSizeDown).setOnClickListener(this);

        // Paper and correction start from the order's libraryId and categoryId, the same fields
        // Apply and Next write them back to.
        paperType = printInfo.libraryId;
        compenType = printInfo.categoryId;
        // Copy count starts at 0 on every visit, shown as the no-change label, so copies are not
        // overwritten unless the user steps the count up.
        count = 0;
        countEditText.setText("변경없음");

        // The taken-date views are bound after the other groups but before the first repaint,
        // which uses them.
        takenDate1Layout = findViewById(R.id.btnTakenDate1);
        takenDate2Layout = findViewById(R.id.btnTakenDate2);
        takenDate1Layout.setOnClickListener(this);
        takenDate2Layout.setOnClickListener(this);

        // The initial taken-date choice comes from the order's selectedIndex.
        takenDate = printInfo.selectedIndex;

        // Must run after all fields and views above are assigned, because it uses every option
        // layout and size button.
        refreshSelectionViews();

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onTrimMemory(int level)
    {
        // TRIM_MEMORY_UI_HIDDEN arrives when this screen's UI is no longer visible. If the
        // auto-save preference is on (default true), startPreparing receives the current order.
        if (level == Activity.TRIM_MEMORY_UI_HIDDEN)
        {
            boolean autoSave = Boolean.valueOf(getSharedPreferences("fenralix_photo", MODE_PRIVATE).getBoolean("edit_auto_save_check", true));
            if (autoSave)
                startPreparing(printInfo);
        }
    }

    /**
     * 이미지의 출력가능여부를 확인한다.
     */
    public final void checkSizeFit()
    {
        // Tests every photo against the current photoSize and stops at the first one that does not
        // fit. If all photos fit, nothing is shown and the caller's repaint stands. Otherwise a
        // warning appears: cancelling clears photoSize to -1 and confirming keeps it; both then
        // repaint.
        final Dialog dlg;

        Boolean no = false;
        for (PhotoItem si : printInfo.sizeEntries)
        {
            if (!PreviewBitmaps.fitsPaperSize(0.0f, 0.0f, si.width, si.height, photoSize))
            {
                no = true;
                break;
            }
        }

        if (no)
        {
            dlg = new LabeledConfirmDialog(this, "선택하신 사이즈를 인화하는데 충분하지 않은 해상도의 사진이 있습니다. 출력물이 흐리거나 깨져 보이는 등의 문제가 발생할 수 있습니다.", "가능 사진만", "취소");
            dlg.show();
            dlg.setOnDismissListener(new OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    if (!((LabeledConfirmDialog) dialog).confirmed)
                        photoSize = -1;

                    refreshSelectionViews();
                }
            });
        }
    }

    /**
     * When the guide preference is on (default true), printType is set only after the help dialog
     * is dismissed, with helpType set to the requested type. Confirming the dialog turns the
     * preference off so it is not shown again. The type is applied either way. With the preference
     * off, the type is set and repainted at once.
     */
    public final void selectPrintType(final int type)
    {
        SharedPreferences prefs = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
        boolean checked = prefs.getBoolean("photoprint_printtype_guide", true);
        if (checked)
        {
            PrintHelpDialog dlg = new PrintHelpDialog(PrintOption2Activity.this);
            dlg.helpType = type;
            dlg.setOnDismissListener(new OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface diag)
                {
                    PrintHelpDialog dlg = (PrintHelpDialog) diag;
                    if (dlg.confirmed)
                    {
                        SharedPreferences.Editor ed = getSharedPreferences("fenralix_photo", MODE_PRIVATE).edit();
                        ed.putBoolean("photoprint_printtype_guide", false);
                        ed.commit();
                    }

                    printType = type;
                    refreshSelectionViews();
                }
            });
            dlg.show();
        }
        else
        {
            printType = type;
            refreshSelectionViews();
        }
    }

    /**
     * Shows help topic 3 before the repaint while its preference is on; confirming turns the
     * preference off. takenDate is already set by the caller, so this method only controls when
     * the repaint happens.
     */
    public final void selectTakenDate()
    {
        SharedPreferences prefs = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
        boolean checked = prefs.getBoolean("photoprint_taken_date", true);
        if (checked)
        {
            PrintHelpDialog dlg = new PrintHelpDialog(PrintOption2Activity.this);
            dlg.helpType = 3;
            dlg.setOnDismissListener(new OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface diag)
                {
                    PrintHelpDialog dlg = (PrintHelpDialog) diag;
                    if (dlg.confirmed)
                    {
                        SharedPreferences.Editor ed = getSharedPreferences("fenralix_photo", MODE_PRIVATE).edit();
                        ed.putBoolean("photoprint_taken_date", false);
                        ed.commit();
                    }

                    refreshSelectionViews();
                }
            });
            dlg.show();
        }
        else
        {
            refreshSelectionViews();
        }
    }

    /**
     * Restarts the face check at the photo after the one just skipped (pendingIndex + 1). It calls
     * itself again on each further skip, so one photo at a time advances until the check finishes
     * or is stopped. Static, so the nested listeners reach the activity only through the
     * parameter.
     */
    public static void showPrintDialog(final PrintOption2Activity activity)
    {
        // Built on the given activity and its current order, since this static method has no
        // implicit activity reference.
        PhotoPrintProgressDialog fd = new PhotoPrintProgressDialog(activity, activity.printInfo);
        // For example, if the check stopped at photo 2 and the user accepted it, pendingIndex is 2
        // and the new run starts at 3.
        fd.processedCount = activity.pendingIndex + 1;
        fd.setOnDismissListener(new OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface diag)
            {
                PhotoPrintProgressDialog dlg = (PhotoPrintProgressDialog) diag;
                // Same result handling as in onClick's Next branch, reaching fields and methods
                // through the activity parameter.
                if (dlg.closed)
                {
                    Dialog dialog = new AlertMessageDialog(activity, "알림", "메인 페이지에서 메뉴버튼을 누르신후\n설정/SNS메뉴에서 다시 켤수 있습니다.");
                    dialog.setOnDismissListener(new OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface diag)
                        {
                            SharedPreferences.Editor ed = activity.getSharedPreferences("fenralix_photo", MODE_PRIVATE).edit();
                            ed.putBoolean("photoprint_face_check", false);
                            ed.commit();
                            activity.startSaveConfirm(activity.printInfo);
                        }
                    });
                    dialog.show();
                }
                else if (dlg.networkFailed)
                {
                    Toast tt = Toast.makeText(activity, "네트워크가 불안정합니다.\n잠시 후 다시 시도해 주세요.", Toast.LENGTH_LONG);
                    tt.show();
                }
                else if (dlg.cancelled)
                {
                    // Updating pendingIndex here lets the next showPrintDialog call resume after
                    // this photo.
                    activity.pendingIndex = dlg.processedCount;
                    if (dlg.resultCode == 1)
                    {
                        Dialog faceDialog = new FaceAlertDialog(activity, activity.printInfo.sizeEntries.get(activity.pendingIndex));
                        faceDialog.setOnDismissListener(new OnDismissListener()
                        {
                            @Override
                            public void onDismiss(DialogInterface diag)
                            {
                                FaceAlertDialog dlg = (FaceAlertDialog) diag;
                                if (dlg.confirmed)
                                {
                                    if (!dlg.applyAllChecked)
                                    {
                                        // Marking the photo checked before restarting keeps the
                                        // next run from flagging it again. The next run starts
                                        // after it anyway.
                                        activity.printInfo.sizeEntries.get(activity.pendingIndex).checked = true;
                                        activity.runOnUiThread(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                showPrintDialog(activity);
                                            }
                                        });
                                    }
                                    else
                                        activity.startSaveConfirm(activity.printInfo);
                                }
                                else
                                {
                                    // Declining the alert leaves this screen for option page 1 at
                                    // the flagged photo's index, passed as curIndex.
                                    final Intent intent = new Intent(activity, PrintOption1Activity.class);
                                    intent.putExtra("PRINT_INFO", activity.printInfo);
                                    intent.putExtra("fromcart", activity.fromCart);
                                    intent.putExtra("curIndex", activity.pendingIndex);
                                    activity.startActivity(intent);
                                    activity.finish();
                                    activity.overridePendingTransition(0, 0);
                                }
                            }
                        });
                        faceDialog.show();
                    }
                    else if (dlg.resultCode == 2)
                        activity.startSaveConfirm(activity.printInfo);
                }
                else
                    activity.startSaveConfirm(activity.printInfo);
            }
        });
        fd.show();
    }
}
