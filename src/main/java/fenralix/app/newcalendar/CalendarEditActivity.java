package fenralix.app.newcalendar;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.DownloadAndMeasure;
import androidx.viewpager.widget.ViewPager;

import fenralix.app.FenralixBaseActivity;

import app.calendar.ui.CalendarEditHandler;
import app.calendar.ui.CalendarAutoAlertDialog;
import app.calendar.ui.CalendarDraft;
import app.calendar.ui.CalendarPageChoiceDialog;
import app.calendar.ui.CalendarPagerAdapter;
import app.calendar.ui.CalendarProject;
import app.calendar.ui.TwoColumnLayoutChangeDialog;
import app.calendar.ui.LayoutItem;
import app.calendar.ui.PhotoEdit;
import app.calendar.PortraitLayoutChangeDialog;

import app.cart.CartStore;

import common.LayoutInfo;
import util.PathUtil;

import app.calendar.BackgroundChangeDialog;
import app.calendar.BackgroundItem;
import app.calendar.CalendarOptionDialog;
import app.calendar.DesignChangeDialog;
import app.calendar.GridChangeDialog;
import app.calendar.LayoutChangeDialog;
import app.calendar.CalendarLoader;

import app.upload.CartMoveConfirmDialog;
import app.upload.CompleteDialog;
import app.upload.LabeledConfirmDialog;
import app.upload.LoadingDialog;
import app.upload.ResolutionCheckDialog;

import help.InputTextBoxGuideDialog;
import help.InputTextGuideDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Vector;

import app.model.BookmarkStore;
import app.model.Bounds;
import app.model.OrderItem;
import app.model.FaceHistory;
import app.model.PageSpec;

import app.print.PhotoInfo;

import fenralix.app.CartActivity;
import fenralix.app.R;
import fenralix.app.general.InputTextLandActivity;
import fenralix.app.general.InputTextPortraitActivity;
import fenralix.app.general.LandOnePhotoSelectActivity;
import fenralix.app.general.PortOnePhotoSelectActivity;
import fenralix.app.newcalendar.newcalendar_s8.CalendarS8_DesignSelectActivity;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

/**
 * Every view click in the editor, landscape buttons and portrait menu rows alike, is routed
 * through onClick. The page-change callback keeps currentPage in step with the pager, and onTouch
 * passes every touch on.
 */
public class CalendarEditActivity extends FenralixBaseActivity implements View.OnClickListener, View.OnTouchListener, ViewPager.OnPageChangeListener {

    /**
     * Read only in SaveCalendarTask, where it is handed to CartStore.saveCart together with the
     * project when the editor was opened from the cart; this class never assigns it.
     */
    public static OrderItem sharedData;

    /**
     * The editable pages, rebuilt from the project in each onCreate and indexed by currentPage in
     * nearly every method. Because it is static, it is shared by every instance of the activity
     * and outlives it, so each new onCreate replaces its contents.
     */
    public static Vector<CalendarPage> pages;

    /**
     * Ends the 100 ms lockout that the next and previous buttons start. They clear pageChangeReady
     * before moving the pager and post a delayed message here, so taps during that window do
     * nothing.
     */
    public Handler pageNavHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            pageChangeReady = true;
        }
    };

    /**
     * The calendar being edited, read from the "Calendar" intent extra in onCreate.
     * CalendarOptionDialog can replace the whole object; refreshPages then hands the new instance
     * to the adapter as its pageListener.
     */
    public CalendarProject product;

    /**
     * Pager holding one fragment per entry of pages. It is found in the layout in onCreate and
     * gets a fresh adapter each time setupPager runs.
     */
    public ViewPager viewPager;
    /**
     * Built by setupPager. refreshPages and refreshHandler both notify it, and refreshPages does
     * nothing while it is still null.
     */
    public CalendarPagerAdapter pagerAdapter;

    /**
     * The landscape text button. refreshHandler sets its visibility, clickability and colour for
     * each page type.
     */
    public Button textWriteButton;

    /**
     * True when the next or previous button may act. Each press clears it, and pageNavHandler sets
     * it again 100 ms later.
     */
    public boolean pageChangeReady = true;
    /**
     * Set by refreshHandler for the current page type and read only by the portrait menu rows
     * (layoutPhotoChange, layoutDesignChange and the like), which return early when their flag is
     * false. The landscape buttons depend on setClickable instead.
     */
    public boolean photoChangeEnabled;
    public boolean photoEditEnabled;
    public boolean designChangeEnabled;
    public boolean layoutChangeEnabled;
    public boolean backgroundChangeEnabled;
    public boolean textEnabled;

    /**
     * Allow the text-writing guide and the text-box guide at most once per activity instance. The
     * matching HELP_WRITETEXT1 or HELP_WRITETEXT2 preference must also be true for a guide to
     * appear.
     */
    public boolean textHelpNeeded = true;
    public boolean writeHelpNeeded = true;

    /**
     * Index into pages of the page on screen. onPageSelected sets it, and DownloadResourceTask
     * clamps it to the last page before use.
     */
    public int currentPage = 0;
    // The text frame that startTextInput added for the open text input, -1 when an existing frame is edited.
    public int newTextFrame = -1;
    /**
     * Button that opens CalendarPageChoiceDialog in mode 1. onCreate makes it visible and
     * registers it with onClick.
     */
    public ImageView faceAutoImage;
    /**
     * Face detector built at the end of onCreate. When a photo is picked (request 15) it finds
     * face boxes, and runAutoEdit later crops around them.
     */
    public ca.FaceDetector detector;

    /**
     * While false, runAutoEdit stops at the first photo whose face boxes do not fit inside the
     * computed crop and shows CalendarAutoAlertDialog for it.
     */
    public boolean photoOverlap = false;
    /**
     * autoEditActive marks a run across pages, and autoEditBusy makes onClick ignore every view
     * but btnAutoEditStop. Both are cleared by the stop button, by a multi-page run that starts on
     * a page 0 without photos, and by showAutoEditDone.
     */
    public boolean autoEditActive = false;
    public boolean autoEditBusy = false;
    /**
     * Index of the next photo slot runAutoEdit examines on the current page. It advances by one
     * for each slot processed and stays on a slot whose faces fall outside the crop.
     */
    public int autoEditPage;
    /**
     * Cleared once the first-run guide dialog has been scheduled, so later onResume calls do not
     * schedule it again.
     */
    public boolean guideNeeded = true;
    public TextView autoEditPageText;
    public TextView pageCountText;

    /**
     * Top bar shown during auto-edit. It is hidden when the run is stopped or completes.
     */
    public RelativeLayout autoEditTopLayout;
    /**
     * True when the "fromcart" extra is set. Pages are then built with the fresh-project argument
     * false and no Layout extra is read; save updates the cart entry instead of inserting one, and
     * back leads to CartActivity.
     */
    public boolean fromCart;

    // Waits until the display has a size, then loads the design lists
    public Handler autoEditHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Polls every 100 ms until the default display reports a width. Removing any queued
            // poll first means only this message goes on to start LoadDesignTask, even if a later
            // onResume had queued another one.
            if (getWindowManager().getDefaultDisplay().getWidth() > 0) {
                autoEditHandler.removeMessages(0);
                new LoadDesignTask().execute();
            } else {
                autoEditHandler.sendEmptyMessageDelayed(0, 100);
            }
        }
    };

    /**
     * Rebuilds the header title and every toolbar control for pages.get(currentPage) from its page
     * type (index 1, 8, 9 or 3). It then applies an S8 override based on the page's photo frames
     * and asks the adapter to redraw. onPageSelected sends it, and so do the design and layout
     * dialogs, so toolbar state follows the page on screen.
     */
    public Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            TextView leftTitle = findViewById(R.id.txtLeftPageTitle);
            TextView rightTitle = findViewById(R.id.txtRightPageTitle);
            // If either title view is missing from the current layout, the whole refresh is
            // skipped, including the adapter notify at the end.
            if (leftTitle == null || rightTitle == null) {
                return;
            }
            // Only the right-hand title names the page; the left one is always hidden.
            leftTitle.setVisibility(View.INVISIBLE);
            rightTitle.setVisibility(View.VISIBLE);

            final CalendarPage page = pages.get(currentPage);

            // A page type other than 1, 8, 9 or 3 matches no case. Buttons and flags then keep
            // whatever the previous page set, and only the S8 override and the adapter notify
            // below run.
            switch (page.index) {
                case 1:
                    // Type 1 is the cover. Photos, design and text are available, layout change is
                    // off, and for S8 the form, add-form and grid rows are hidden.
                    rightTitle.setText("커버");

                    ((Button) findViewById(R.id.btnPhotoChange)).setClickable(true);
                    ((Button) findViewById(R.id.btnPhotoChange)).setTextColor(Color.parseColor("#000000"));

                    ((Button) findViewById(R.id.btnPhotoEdit)).setClickable(true);
                    ((Button) findViewById(R.id.btnPhotoEdit)).setTextColor(Color.parseColor("#000000"));

                    ((Button) findViewById(R.id.btnDesign)).setClickable(true);
                    ((Button) findViewById(R.id.btnDesign)).setTextColor(Color.parseColor("#000000"));

                    ((Button) findViewById(R.id.btnLayout)).setClickable(false);
                    ((Button) findViewById(R.id.btnLayout)).setTextColor(Color.parseColor("#dddddd"));

                    if (product.templateCode != null && product.templateCode.equals("S8")) {
                        ((Button) findViewById(R.id.btnBackgroundChange)).setClickable(true);
                        ((Button) findViewById(R.id.btnBackgroundChange)).setTextColor(Color.parseColor("#000000"));
                        findViewById(R.id.layoutChangeForm).setVisibility(View.GONE);
                        findViewById(R.id.layoutAddForm).setVisibility(View.GONE);
                        findViewById(R.id.layoutGridChange).setVisibility(View.GONE);
                    } else {
                        ((Button) findViewById(R.id.btnBackgroundChange)).setClickable(false);
                        ((Button) findViewById(R.id.btnBackgroundChange)).setTextColor(Color.parseColor("#dddddd"));
                    }

                    ((Button) findViewById(R.id.btnBackgroundChange)).setClickable(false);
                    ((Button) findViewById(R.id.btnBackgroundChange)).setTextColor(Color.parseColor("#dddddd"));

                    textWriteButton.setVisibility(View.VISIBLE);
                    textWriteButton.setClickable(true);
                    textWriteButton.setTextColor(Color.parseColor("#000000"));

                    ((ImageView) findViewById(R.id.imagePhotoChange)).setImageResource(R.drawable.ic_multi_photo_change);
                    ((TextView) findViewById(R.id.txtPhotoChange)).setTextColor(Color.parseColor("#000000"));
                    photoChangeEnabled = true;

                    ((ImageView) findViewById(R.id.imagePhotoEdit)).setImageResource(R.drawable.ic_photo_edit);
                    ((TextView) findViewById(R.id.txtPhotoEdit)).setTextColor(Color.parseColor("#000000"));
                    photoEditEnabled = true;

                    ((ImageView) findViewById(R.id.imageDesignChange)).setImageResource(R.drawable.ic_design_change);
                    ((TextView) findViewById(R.id.txtDesignChange)).setTextColor(Color.parseColor("#000000"));
                    designChangeEnabled = true;

                    ((ImageView) findViewById(R.id.imageLayoutChange)).setImageResource(R.drawable.ic_layout_change_disable);
                    ((TextView) findViewById(R.id.txtLayoutChange)).setTextColor(Color.parseColor("#dddddd"));
                    layoutChangeEnabled = false;

                    // Background change on the cover: S8 enables it and cardType 33 enables it.
                    // Any other product greys the label and clears the flag while keeping the
                    // normal icon.
                    if (product.templateCode != null && product.templateCode.equals("S8")) {
                        ((ImageView) findViewById(R.id.imageBackgroundChange)).setImageResource(R.drawable.ic_background_change);
                        ((TextView) findViewById(R.id.txtBackgroundChange)).setTextColor(Color.parseColor("#000000"));
                        backgroundChangeEnabled = true;
                    } else if (product.cardType != 33) {
                        ((ImageView) findViewById(R.id.imageBackgroundChange)).setImageResource(R.drawable.ic_background_change);
                        ((TextView) findViewById(R.id.txtBackgroundChange)).setTextColor(Color.parseColor("#dddddd"));
                        backgroundChangeEnabled = false;
                    } else {
                        ((ImageView) findViewById(R.id.imageBackgroundChange)).setImageResource(R.drawable.ic_background_change);
                        ((TextView) findViewById(R.id.txtBackgroundChange)).setTextColor(Color.parseColor("#000000"));
                        backgroundChangeEnabled = true;
                    }

                    ((ImageView) findViewById(R.id.imageText)).setImageResource(R.drawable.ic_text);
                    textEnabled = true;
                    break;

                // Type 8 is the front of a month sheet. Everything is enabled except layout change
                // for cardType 33, which the S8 block below turns back on.
                case 8:

                    // Months run in front/back pairs after the cover at index 0, so pages 1 and 2
                    // share an offset of 0. With currentMonth 5 and currentPage 3: (3-1)/2 = 1,
                    // then 1 + 5 = 6, and 6 % 12 = 6. A result of 0 stands for the twelfth month
                    // and is shown as 12.
                    int month1 = (((currentPage - 1) / 2) + product.currentMonth) % 12;
                    if (month1 == 0)
                        month1 = 12;
                    // The title is the month number followed by the front-side label.
                    rightTitle.setText(month1 + "월 앞면");

                    ((Button) findViewById(R.id.btnPhotoChange)).setClickable(true);
                    ((Button) findViewById(R.id.btnPhotoChange)).setTextColor(Color.parseColor("#000000"));

                    ((Button) findViewById(R.id.btnPhotoEdit)).setClickable(true);
                    ((Button) findViewById(R.id.btnPhotoEdit)).setTextColor(Color.parseColor("#000000"));

                    ((Button) findViewById(R.id.btnDesign)).setClickable(true);
                    ((Button) findViewById(R.id.btnDesign)).setTextColor(Color.parseColor("#000000"));

                    ((Button) findViewById(R.id.btnLayout)).setClickable(true);
                    ((Button) findViewById(R.id.btnLayout)).setTextColor(Color.parseColor("#000000"));

                    ((Button) findViewById(R.id.btnBackgroundChange)).setClickable(true);
                    ((Button) findViewById(R.id.btnBackgroundChange)).setTextColor(Color.parseColor("#000000"));

                    textWriteButton.setVisibility(View.VISIBLE);
                    textWriteButton.setClickable(true);
                    textWriteButton.setTextColor(Color.parseColor("#000000"));

                    ((ImageView) findViewById(R.id.imagePhotoChange)).setImageResource(R.drawable.ic_multi_photo_change);
                    ((TextView) findViewById(R.id.txtPhotoChange)).setTextColor(Color.parseColor("#000000"));
                    photoChangeEnabled = true;

                    ((ImageView) findViewById(R.id.imagePhotoEdit)).setImageResource(R.drawable.ic_photo_edit);
                    ((TextView) findViewById(R.id.txtPhotoEdit)).setTextColor(Color.parseColor("#000000"));
                    photoEditEnabled = true;

                    ((ImageView) findViewById(R.id.imageDesignChange)).setImageResource(R.drawable.ic_design_change);
                    ((TextView) findViewById(R.id.txtDesignChange)).setTextColor(Color.parseColor("#000000"));
                    designChangeEnabled = true;

                    // cardType 33 greys out layout change on front pages outside S8.
                    if (product.cardType != 33) {
                        ((ImageView) findViewById(R.id.imageLayoutChange)).setImageResource(R.drawable.ic_layout_change);
                        ((TextView) findViewById(R.id.txtLayoutChange)).setTextColor(Color.parseColor("#000000"));
                        layoutChangeEnabled = true;
                    } else {
                        ((ImageView) findViewById(R.id.imageLayoutChange)).setImageResource(R.drawable.ic_layout_change_disable);
                        ((TextView) findViewById(R.id.txtLayoutChange)).setTextColor(Color.parseColor("#dddddd"));
                        layoutChangeEnabled = false;
                    }

                    ((ImageView) findViewById(R.id.imageBackgroundChange)).setImageResource(R.drawable.ic_background_change);
                    ((TextView) findViewById(R.id.txtBackgroundChange)).setTextColor(Color.parseColor("#000000"));
                    backgroundChangeEnabled = true;

                    ((ImageView) findViewById(R.id.imageText)).setImageResource(R.drawable.ic_text);
                    textEnabled = true;

                    // S8 adds the calendar-form toggle and the add-form row and always allows
                    // layout change, even for cardType 33.
                    if (product.templateCode != null && product.templateCode.equals("S8")) {
                        ((ImageView) findViewById(R.id.imageLayoutChange)).setImageResource(R.drawable.ic_layout_change);
                        ((TextView) findViewById(R.id.txtLayoutChange)).setTextColor(Color.parseColor("#000000"));
                        layoutChangeEnabled = true;

                        findViewById(R.id.layoutChangeForm).setVisibility(View.VISIBLE);
                        findViewById(R.id.layoutAddForm).setVisibility(View.VISIBLE);
                        // The form icon mirrors page.showControls, which the save button also
                        // checks to find pages without a calendar form.
                        if (page.showControls) {
                            ((ImageView) findViewById(R.id.imageChangeForm)).setImageResource(R.drawable.ic_form);
                        } else {
                            ((ImageView) findViewById(R.id.imageChangeForm)).setImageResource(R.drawable.ic_form_disable);
                        }

                        // The listener is replaced on every refresh of a type 8, 9 or 3 page. The
                        // toggle therefore always acts on the page captured here, which is the
                        // page on screen at refresh time.
                        findViewById(R.id.layoutChangeForm).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (page.showControls) {
                                    page.showControls = false;
                                    ((ImageView) findViewById(R.id.imageChangeForm)).setImageResource(R.drawable.ic_form_disable);
                                } else {
                                    page.showControls = true;
                                    ((ImageView) findViewById(R.id.imageChangeForm)).setImageResource(R.drawable.ic_form);
                                }

                                // Writes the same object back into its slot. refreshPages then
                                // redraws, so the page shows or hides its calendar form at once.
                                pages.set(currentPage, page);
                                refreshPages();
                            }
                        });

                        ((ImageView) findViewById(R.id.imageText)).setImageResource(R.drawable.ic_text);
                        textEnabled = true;

                        // The grid-change row appears only when the product is not cardType 33.
                        if (product.cardType == 33) {
                            findViewById(R.id.layoutGridChange).setVisibility(View.GONE);
                        } else {
                            findViewById(R.id.layoutGridChange).setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                // Type 9 is the back of a month sheet, or a whole month page in single formations.
                // The photo, photo-edit and layout buttons are clickable only if the page has
                // image frames.
                case 9:

                    int month2 = (((currentPage - 1) / 2) + product.currentMonth) % 12;
                    // Double-sided products (pageFormation not "single" and an editor page name
                    // without "S") use the pair formula and the back-side label; all others treat
                    // each page as its own month. With currentMonth 1 and currentPage 4, the pair
                    // formula gives (3/2) + 1 = 2, while the single formula gives (4 - 1 + 1) % 12
                    // = 4.
                    if (!selectedProduct.pageFormation.equals("single")
                            && !PageRenderer.getEditorPage(CalendarEditActivity.this, product.cardType).contains("S")) {
                        if (month2 == 0)
                            month2 = 12;
                        rightTitle.setText(month2 + "월 뒷면");
                    } else {
                        int singleMonth = (currentPage - 1 + product.currentMonth) % 12;
                        if (singleMonth == 0)
                            singleMonth = 12;
                        rightTitle.setText(singleMonth + "월");
                    }

                    // Photo and layout buttons follow the frame count of this page: none means
                    // they are greyed and unclickable.
                    if (pages.get(currentPage).imageFrames.size() > 0) {
                        ((Button) findViewById(R.id.btnPhotoChange)).setClickable(true);
                        ((Button) findViewById(R.id.btnPhotoChange)).setTextColor(Color.parseColor("#000000"));

                        ((Button) findViewById(R.id.btnPhotoEdit)).setClickable(true);
                        ((Button) findViewById(R.id.btnPhotoEdit)).setTextColor(Color.parseColor("#000000"));

                        ((Button) findViewById(R.id.btnLayout)).setClickable(true);
                        ((Button) findViewById(R.id.btnLayout)).setTextColor(Color.parseColor("#000000"));
                    } else {
                        ((Button) findViewById(R.id.btnPhotoChange)).setClickable(false);
                        ((Button) findViewById(R.id.btnPhotoChange)).setTextColor(Color.parseColor("#dddddd"));

                        ((Button) findViewById(R.id.btnPhotoEdit)).setClickable(false);
                        ((Button) findViewById(R.id.btnPhotoEdit)).setTextColor(Color.parseColor("#dddddd"));

                        ((Button) findViewById(R.id.btnLayout)).setClickable(false);
                        ((Button) findViewById(R.id.btnLayout)).setTextColor(Color.parseColor("#dddddd"));
                    }

                    ((Button) findViewById(R.id.btnDesign)).setClickable(true);
                    ((Button) findViewById(R.id.btnDesign)).setTextColor(Color.parseColor("#000000"));

                    ((Button) findViewById(R.id.btnBackgroundChange)).setClickable(true);
                    ((Button) findViewById(R.id.btnBackgroundChange)).setTextColor(Color.parseColor("#000000"));

                    textWriteButton.setVisibility(View.VISIBLE);
                    textWriteButton.setClickable(true);
                    textWriteButton.setTextColor(Color.parseColor("#000000"));

                    // cardType 33 disables the photo, photo-edit and layout menu rows on this page
                    // type, whatever frames the page has.
                    if (product.cardType != 33) {
                        ((ImageView) findViewById(R.id.imagePhotoChange)).setImageResource(R.drawable.ic_multi_photo_change);
                        ((TextView) findViewById(R.id.txtPhotoChange)).setTextColor(Color.parseColor("#000000"));
                        photoChangeEnabled = true;

                        ((ImageView) findViewById(R.id.imagePhotoEdit)).setImageResource(R.drawable.ic_photo_edit);
                        ((TextView) findViewById(R.id.txtPhotoEdit)).setTextColor(Color.parseColor("#000000"));
                        photoEditEnabled = true;

                        ((ImageView) findViewById(R.id.imageLayoutChange)).setImageResource(R.drawable.ic_layout_change);
                        ((TextView) findViewById(R.id.txtLayoutChange)).setTextColor(Color.parseColor("#000000"));
                        layoutChangeEnabled = true;
                    } else {
                        ((ImageView) findViewById(R.id.imagePhotoChange)).setImageResource(R.drawable.ic_multi_photo_change_disable);
                        ((TextView) findViewById(R.id.txtPhotoChange)).setTextColor(Color.parseColor("#dddddd"));
                        photoChangeEnabled = false;

                        ((ImageView) findViewById(R.id.imagePhotoEdit)).setImageResource(R.drawable.ic_photo_edit_disable);
                        ((TextView) findViewById(R.id.txtPhotoEdit)).setTextColor(Color.parseColor("#dddddd"));
                        photoEditEnabled = false;

                        ((ImageView) findViewById(R.id.imageLayoutChange)).setImageResource(R.drawable.ic_layout_change_disable);
                        ((TextView) findViewById(R.id.txtLayoutChange)).setTextColor(Color.parseColor("#dddddd"));
                        layoutChangeEnabled = false;
                    }

                    ((ImageView) findViewById(R.id.imageDesignChange)).setImageResource(R.drawable.ic_design_change);
                    ((TextView) findViewById(R.id.txtDesignChange)).setTextColor(Color.parseColor("#000000"));
                    designChangeEnabled = true;

                    ((ImageView) findViewById(R.id.imageBackgroundChange)).setImageResource(R.drawable.ic_background_change);
                    ((TextView) findViewById(R.id.txtBackgroundChange)).setTextColor(Color.parseColor("#000000"));
                    backgroundChangeEnabled = true;

                    ((ImageView) findViewById(R.id.imageText)).setImageResource(R.drawable.ic_text);
                    textEnabled = true;

                    // Same S8 additions as on the front page: the form toggle, the add-form row
                    // and layout change, plus the grid row unless cardType is 33.
                    if (product.templateCode != null && product.templateCode.equals("S8")) {
                        ((ImageView) findViewById(R.id.imageLayoutChange)).setImageResource(R.drawable.ic_layout_change);
                        ((TextView) findViewById(R.id.txtLayoutChange)).setTextColor(Color.parseColor("#000000"));
                        layoutChangeEnabled = true;

                        findViewById(R.id.layoutChangeForm).setVisibility(View.VISIBLE);
                        findViewById(R.id.layoutAddForm).setVisibility(View.VISIBLE);
                        if (page.showControls) {
                            ((ImageView) findViewById(R.id.imageChangeForm)).setImageResource(R.drawable.ic_form);
                        } else {
                            ((ImageView) findViewById(R.id.imageChangeForm)).setImageResource(R.drawable.ic_form_disable);
                        }

                        findViewById(R.id.layoutChangeForm).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (page.showControls) {
                                    page.showControls = false;
                                    ((ImageView) findViewById(R.id.imageChangeForm)).setImageResource(R.drawable.ic_form_disable);
                                } else {
                                    page.showControls = true;
                                    ((ImageView) findViewById(R.id.imageChangeForm)).setImageResource(R.drawable.ic_form);
                                }

                                pages.set(currentPage, page);
                                refreshPages();
                            }
                        });

                        ((ImageView) findViewById(R.id.imageText)).setImageResource(R.drawable.ic_text);
                        textEnabled = true;

                        if (product.cardType == 33) {
                            findViewById(R.id.layoutGridChange).setVisibility(View.GONE);
                        } else {
                            findViewById(R.id.layoutGridChange).setVisibility(View.VISIBLE);
                        }
                    }

                    break;

                // Type 3 is the year overview. It allows no photo or layout actions, only design
                // and background change.
                case 3:
                    rightTitle.setText("연간달력");

                    ((Button) findViewById(R.id.btnPhotoChange)).setClickable(false);
                    ((Button) findViewById(R.id.btnPhotoChange)).setTextColor(Color.parseColor("#dddddd"));

                    ((Button) findViewById(R.id.btnPhotoEdit)).setClickable(false);
                    ((Button) findViewById(R.id.btnPhotoEdit)).setTextColor(Color.parseColor("#dddddd"));

                    ((Button) findViewById(R.id.btnDesign)).setClickable(true);
                    ((Button) findViewById(R.id.btnDesign)).setTextColor(Color.parseColor("#000000"));

                    ((Button) findViewById(R.id.btnLayout)).setClickable(false);
                    ((Button) findViewById(R.id.btnLayout)).setTextColor(Color.parseColor("#dddddd"));

                    ((Button) findViewById(R.id.btnBackgroundChange)).setClickable(true);
                    ((Button) findViewById(R.id.btnBackgroundChange)).setTextColor(Color.parseColor("#000000"));

                    textWriteButton.setVisibility(View.VISIBLE);
                    // S8 shows the grid-change row here unless cardType is 33.
                    if (product.templateCode != null && product.templateCode.equals("S8")) {
                        textWriteButton.setClickable(true);
                        textWriteButton.setTextColor(Color.parseColor("#000000"));

                        if (product.cardType != 33) {
                            findViewById(R.id.layoutGridChange).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.layoutGridChange).setVisibility(View.GONE);
                        }
                    } else {
                        textWriteButton.setClickable(false);
                        textWriteButton.setTextColor(Color.parseColor("#dddddd"));
                    }
                    textWriteButton.setClickable(false);
                    textWriteButton.setTextColor(Color.parseColor("#dddddd"));

                    ((ImageView) findViewById(R.id.imagePhotoChange)).setImageResource(R.drawable.ic_multi_photo_change_disable);
                    ((TextView) findViewById(R.id.txtPhotoChange)).setTextColor(Color.parseColor("#dddddd"));
                    photoChangeEnabled = false;

                    ((ImageView) findViewById(R.id.imagePhotoEdit)).setImageResource(R.drawable.ic_photo_edit_disable);
                    ((TextView) findViewById(R.id.txtPhotoEdit)).setTextColor(Color.parseColor("#dddddd"));
                    photoEditEnabled = false;

                    ((ImageView) findViewById(R.id.imageDesignChange)).setImageResource(R.drawable.ic_design_change);
                    ((TextView) findViewById(R.id.txtDesignChange)).setTextColor(Color.parseColor("#000000"));
                    designChangeEnabled = true;

                    ((ImageView) findViewById(R.id.imageLayoutChange)).setImageResource(R.drawable.ic_layout_change_disable);
                    ((TextView) findViewById(R.id.txtLayoutChange)).setTextColor(Color.parseColor("#dddddd"));
                    layoutChangeEnabled = false;

                    ((ImageView) findViewById(R.id.imageBackgroundChange)).setImageResource(R.drawable.ic_background_change);
                    ((TextView) findViewById(R.id.txtBackgroundChange)).setTextColor(Color.parseColor("#000000"));
                    backgroundChangeEnabled = true;

                    ((ImageView) findViewById(R.id.imageText)).setImageResource(R.drawable.ic_text);
                    textEnabled = true;

                    // S8 also enables layout change and the form toggle on the year page.
                    if (product.templateCode != null && product.templateCode.equals("S8")) {
                        ((ImageView) findViewById(R.id.imageLayoutChange)).setImageResource(R.drawable.ic_layout_change);
                        ((TextView) findViewById(R.id.txtLayoutChange)).setTextColor(Color.parseColor("#000000"));
                        layoutChangeEnabled = true;

                        findViewById(R.id.layoutChangeForm).setVisibility(View.VISIBLE);
                        findViewById(R.id.layoutAddForm).setVisibility(View.VISIBLE);
                        if (page.showControls) {
                            ((ImageView) findViewById(R.id.imageChangeForm)).setImageResource(R.drawable.ic_form);
                        } else {
                            ((ImageView) findViewById(R.id.imageChangeForm)).setImageResource(R.drawable.ic_form_disable);
                        }

                        findViewById(R.id.layoutChangeForm).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (page.showControls) {
                                    page.showControls = false;
                                    ((ImageView) findViewById(R.id.imageChangeForm)).setImageResource(R.drawable.ic_form_disable);
                                } else {
                                    page.showControls = true;
                                    ((ImageView) findViewById(R.id.imageChangeForm)).setImageResource(R.drawable.ic_form);
                                }

                                pages.set(currentPage, page);
                                refreshPages();
                            }
                        });
                    }
                    break;
            }

            // Runs after the switch, so for S8 the page's photo frames have the last word: a page
            // with none gets photo change and photo edit disabled, whatever its type allowed.
            if (product.templateCode != null && product.templateCode.equals("S8")) {
                if (page.imageFrames.size() > 0) {
                    ((Button) findViewById(R.id.btnPhotoChange)).setClickable(true);
                    ((Button) findViewById(R.id.btnPhotoChange)).setTextColor(Color.parseColor("#000000"));

                    ((Button) findViewById(R.id.btnPhotoEdit)).setClickable(true);
                    ((Button) findViewById(R.id.btnPhotoEdit)).setTextColor(Color.parseColor("#000000"));

                    ((ImageView) findViewById(R.id.imagePhotoChange)).setImageResource(R.drawable.ic_multi_photo_change);
                    ((TextView) findViewById(R.id.txtPhotoChange)).setTextColor(Color.parseColor("#000000"));
                    photoChangeEnabled = true;

                    ((ImageView) findViewById(R.id.imagePhotoEdit)).setImageResource(R.drawable.ic_photo_edit);
                    ((TextView) findViewById(R.id.txtPhotoEdit)).setTextColor(Color.parseColor("#000000"));
                    photoEditEnabled = true;
                } else {
                    ((Button) findViewById(R.id.btnPhotoChange)).setClickable(false);
                    ((Button) findViewById(R.id.btnPhotoChange)).setTextColor(Color.parseColor("#dddddd"));

                    ((Button) findViewById(R.id.btnPhotoEdit)).setClickable(false);
                    ((Button) findViewById(R.id.btnPhotoEdit)).setTextColor(Color.parseColor("#dddddd"));

                    ((ImageView) findViewById(R.id.imagePhotoChange)).setImageResource(R.drawable.ic_multi_photo_change_disable);
                    ((TextView) findViewById(R.id.txtPhotoChange)).setTextColor(Color.parseColor("#dddddd"));
                    photoChangeEnabled = false;

                    ((ImageView) findViewById(R.id.imagePhotoEdit)).setImageResource(R.drawable.ic_photo_edit_disable);
                    ((TextView) findViewById(R.id.txtPhotoEdit)).setTextColor(Color.parseColor("#dddddd"));
                    photoEditEnabled = false;
                }
            }

            // refreshable is false only for the duration of this notify. refreshPages does not
            // touch it, so a notify sent from there sees it true.
            pagerAdapter.refreshable = false;
            pagerAdapter.notifyDataSetChanged();
            pagerAdapter.refreshable = true;
        }
    };

    /**
     * Design categories, with the themes of each category in the same order:
     * designsByCategory.get(i) belongs to categories.get(i). Both arrive as intent extras and are
     * rebuilt by LoadDesignTask for S8, then handed to the design and background dialogs.
     */
    public ArrayList<LayoutItem> categories = new ArrayList<LayoutItem>();
    public ArrayList<ArrayList<CalendarTheme>> designsByCategory = new ArrayList<ArrayList<CalendarTheme>>();
    /**
     * Filled by LoadDesignTask for S8 and passed to CalendarOptionDialog together with
     * categoryInfo and productList.
     */
    public ArrayList<CalendarTheme> allDesigns = new ArrayList<CalendarTheme>();
    public CalendarDraft categoryInfo;

    /**
     * S8 product list from LoadDesignTask. While it is empty, onResume restarts the load.
     */
    public ArrayList<BackgroundItem> productList = new ArrayList<BackgroundItem>();

    /**
     * Size name that LoadDesignTask uses to keep matching categories and to pick the default
     * product. For S8 it is set from PageRenderer.lookupName(cardType); for other templates it
     * stays empty.
     */
    public String designKey = "";
    /**
     * Product chosen for an S8 calendar. LoadDesignTask treats a name equal to "" as none chosen
     * and takes the first product whose size equals designKey. CalendarOptionDialog can replace it
     * when the form is edited.
     */
    public BackgroundItem selectedProduct = new BackgroundItem();
    public ArrayList<BackgroundItem> savedProducts = new ArrayList<BackgroundItem>();

    /**
     * Used for S8 only. productCode copies cardType, while designName and currentDesign come from
     * product.settings; LoadDesignTask may replace currentDesign with the matching theme.
     */
    public int productCode = 0;
    public String designName = "";
    public CalendarTheme currentDesign;

    /**
     * Loads the S8 design catalogue off the UI thread under a non-cancelable loading dialog. It
     * rebuilds the category and theme lists, resolves the current theme and the default product,
     * and fetches that product's file. autoEditHandler starts it once the display has a size.
     */
    public class LoadDesignTask extends AsyncTask<Void, Void, Void> {
        public LoadingDialog progressDialog;

        @Override
        public void onPreExecute() {
            progressDialog = new LoadingDialog(CalendarEditActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public Void doInBackground(Void... params) {
            // Only S8 projects load anything. For other projects the task just shows and dismisses
            // the loading dialog and then runs EmptyCalendarSelectRunnable.
            if (product.templateCode != null && product.templateCode.equals("S8")) {
                CalendarLoader loader = new CalendarLoader(CalendarEditActivity.this);
                categoryInfo = loader.calendarConfig;
                allDesigns = loader.products;
                productList = loader.bookConfigs;

                // Both lists are cleared first because they may still hold the lists passed in the
                // intent. The rebuild below restores their parallel order.
                designsByCategory.clear();
                categories.clear();

                // A category is kept when its calType contains designKey as a substring.
                for (LayoutItem category : loader.categories) {
                    if (category.calType.contains(designKey)) {
                        categories.add(category);
                    }
                }
                // For each kept category, this collects the themes whose previewFile equals the
                // category name and whose backgroundFile contains the product's name, tagging each
                // with the layer value for this paper size.
                for (LayoutItem category : categories) {
                    ArrayList<CalendarTheme> themes = new ArrayList<CalendarTheme>();
                    for (CalendarTheme theme : loader.products) {
                        if (product.templateCode == null || !product.templateCode.equals("S8")) {
                            if (category.name.equals(theme.previewFile)) {
                                if (theme.backgroundFile.contains(PageRenderer.getCoverName(product.cardType))) {
                                    for (CalendarTheme.CalendarThemeLayer layer : theme.layers) {
                                        if (StoragePaths.wrappedPaperSizeCodes[product.cardType - 21].equals(layer.key)) {
                                            theme.category = layer.value;
                                        }
                                    }
                                    themes.add(theme);
                                }
                            }
                        } else {
                            if (category.name.equals(theme.previewFile)) {
                                // In the S8 branch the match uses PageRenderer.lookupName, the
                                // same name that designKey holds.
                                if (theme.backgroundFile.contains(PageRenderer.lookupName(product.cardType))) {
                                    for (CalendarTheme.CalendarThemeLayer layer : theme.layers) {
                                        // The paper size code is wrappedPaperSizeCodes[cardType -
                                        // 21], so cardType 21 reads element 0 and cardType 25
                                        // reads element 4. A cardType below 21 or past the array
                                        // end throws ArrayIndexOutOfBoundsException. When several
                                        // layers match, the last one sets theme.category.
                                        if (StoragePaths.wrappedPaperSizeCodes[product.cardType - 21].equals(layer.key)) {
                                            theme.category = layer.value;
                                        }
                                    }
                                    themes.add(theme);
                                }
                            }
                        }
                    }
                    // One list is added per kept category, even an empty one, so the two lists
                    // stay the same length and order.
                    designsByCategory.add(themes);
                }
                // With a product already chosen, this narrows the categories to its size and looks
                // for the theme whose colorName equals designName. The last match found becomes
                // currentDesign.
                if (!selectedProduct.name.equals("")) {
                    ArrayList<LayoutItem> newCategories = new ArrayList<LayoutItem>();
                    for (LayoutItem category : categories) {
                        if (category.calType.contains(selectedProduct.size)) {
                            newCategories.add(category);
                        }
                    }
                    for (LayoutItem category : newCategories) {
                        ArrayList<CalendarTheme> productDesigns = new ArrayList<CalendarTheme>();
                        for (CalendarTheme theme : allDesigns) {
                            // For productCode 33 the category name is not compared. Any theme with
                            // the right size and colour qualifies, and the category loop stops
                            // after its first pass.
                            if (productCode != 33) {
                                if (category.name.equals(theme.previewFile)) {
                                    if (theme.backgroundFile.contains(selectedProduct.size)) {
                                        if (theme.colorName.equals(designName)) {
                                            for (CalendarTheme.CalendarThemeLayer layer : theme.layers) {
                                                // indexOfCode turns the product size back into an
                                                // index of wrappedPaperSizeCodes, so the layer is
                                                // chosen by the selected product rather than by
                                                // cardType.
                                                int productIdx = PageRenderer.indexOfCode(selectedProduct.size);
                                                if (StoragePaths.wrappedPaperSizeCodes[productIdx].equals(layer.key)) {
                                                    theme.category = layer.value;
                                                }
                                            }
                                            currentDesign = theme;
                                        }
                                    }
                                }
                            } else {
                                if (theme.backgroundFile.contains(selectedProduct.size)) {
                                    if (theme.colorName.equals(designName)) {
                                        for (CalendarTheme.CalendarThemeLayer layer : theme.layers) {
                                            if (StoragePaths.wrappedPaperSizeCodes[productCode - 21].equals(layer.key)) {
                                                theme.category = layer.value;
                                            }
                                        }
                                        currentDesign = theme;
                                    }
                                }
                            }
                        }
                        if (productCode == 33) {
                            break;
                        }
                    }
                }

                savedProducts.clear();
                // savedProducts mirrors productList. The first product whose size equals designKey
                // becomes selected, and its resource file is downloaded.
                for (BackgroundItem item : productList) {
                    savedProducts.add(item);
                    if (selectedProduct.name.equals("")) {
                        if (item.size.equals(designKey)) {
                            selectedProduct = item;
                            String downloadFolder = StoragePaths.gridFolder;
                            AppUtils.getServerUrl(getApplicationContext());

                            // The selected product's file is stored in the grid folder under its
                            // own name, and product.outputName records that name for the project.
                            String uri = "https://download.photocalendar.example/download/calendar_s9/download/" + selectedProduct.fileName;
                            product.outputName = selectedProduct.fileName;
                            File fontFile = new File(uri);
                            PathUtil.downloadTo(new StringBuilder().append(downloadFolder), selectedProduct.fileName, uri);
                        }
                    }
                }
            }

            return null;
        }

        /**
         * Skipped when the task was cancelled. Otherwise the loading dialog closes and
         * EmptyCalendarSelectRunnable runs with this task on the UI thread.
         */
        @Override
        public void onPostExecute(Void v) {
            if (!isCancelled()) {
                progressDialog.dismiss();
                runOnUiThread(new EmptyCalendarSelectRunnable(this));
            }
        }

    }

    /**
     * Fetches the files the current page needs, its background and each grid icon, skipping any
     * already on disk. For S8 it also fetches the selected product's file, then redraws the pager.
     * Every background, design or grid change starts it.
     */
    public class DownloadResourceTask extends AsyncTask<Void, Void, Void> {
        public LoadingDialog progressDialog = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            progressDialog = new LoadingDialog(CalendarEditActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        public Void doInBackground(Void... voids) {
            String downloadFolder = StoragePaths.backgroundFolder;
            String downloadFolder2 = StoragePaths.gridFolder;
            // Makes sure the grid folder exists before files are written into it; the background
            // folder is not created here.
            PageRenderer.ensureDirectory(downloadFolder2);

            String baseUrl;
            String baseUrl2;

            // The two base addresses depend on the template family, one download area for S8 and
            // another for every other template. File names are appended with PathUtil.join.
            if (product.templateCode != null && product.templateCode.equals("S8")) {
                AppUtils.getServerUrl(CalendarEditActivity.this);
                AppUtils.getServerUrl(CalendarEditActivity.this);
                baseUrl = "https://download.photocalendar.example/download/calendar_s9/background/";
                baseUrl2 = "https://download.photocalendar.example/download/calendar_s9/grid/";
            } else {
                AppUtils.getServerUrl(CalendarEditActivity.this);
                AppUtils.getServerUrl(CalendarEditActivity.this);
                baseUrl = "https://download.photocalendar.example/download/2018_carlendar_s2/background/";
                baseUrl2 = "https://download.photocalendar.example/download/2018_carlendar_s2/grid/";
            }

            // Clamps currentPage so a page list shorter than the stored index does not throw. With
            // an empty list the index becomes -1, and get still throws.
            if (currentPage >= pages.size()) {
                currentPage = pages.size() - 1;
            }
            CalendarPage page = pages.get(currentPage);

            // The background is fetched only if no file of that name exists yet, so an existing
            // file is never replaced.
            String thumbName = page.getBackgroundFilename();

            if (!new File(PathUtil.join(downloadFolder, thumbName)).exists()) {
                DownloadAndMeasure.download(downloadFolder, thumbName, PathUtil.join(baseUrl, thumbName));
            }

            // Each grid icon of the page goes to the grid folder, again only when it is missing.
            for (int i = 0; i < page.icons.size(); i++) {
                String fileName = page.icons.get(i).fileName;

                if (!new File(PathUtil.join(downloadFolder2, fileName)).exists()) {
                    DownloadAndMeasure.download(downloadFolder2, fileName, PathUtil.join(baseUrl2, fileName));
                }
            }

            // Unlike the files above, the S8 product file is downloaded on every run with no
            // existence check, and product.outputName is set to its name.
            if (product.templateCode != null && product.templateCode.equals("S8")) {
                AppUtils.getServerUrl(getApplicationContext());
                String uri = "https://download.photocalendar.example/download/calendar_s9/download/" + selectedProduct.fileName;
                product.outputName = selectedProduct.fileName;
                PathUtil.downloadTo(android.support.v4.media.TextAndTotals.newBuilder(downloadFolder2), selectedProduct.fileName, uri);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // dismiss is guarded by isShowing. An IllegalArgumentException from it, as thrown when
            // the dialog's window is already detached, is ignored so the redraw still happens.
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (IllegalArgumentException e) {
                }
            }

            // Redraws after the downloads so the page can show the new files. refreshHandler is
            // not sent, so toolbar state stays as it was.
            refreshPages();
        }

    }

    /**
     * Saves the project to the cart. It renders page 0 into a PNG preview, copies every page into
     * product.pages, updates or inserts the cart record, and then offers a move to the cart. The
     * save button and onTrimMemory start it.
     */
    public class SaveCalendarTask extends AsyncTask<Void, Void, Void> {
        public final CalendarEditActivity activity = CalendarEditActivity.this;
        public LoadingDialog progressDialog = null;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            progressDialog = new LoadingDialog(CalendarEditActivity.this);

            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        /**
         * Runs off the UI thread. The preview is written first and any failure there is only
         * printed, so a failed render does not stop the save.
         */
        @Override
        public Void doInBackground(Void... voids) {
            try {
                Bitmap previewBitmap;
                FileOutputStream fos;

                // cardType 33 scales page 0 by its width over 519, so a 1038-wide page renders at
                // 2.0 and a 519-wide page at 1.0. Every other product renders at a fixed 2.0.
                if (product.cardType == 33) {
                    float ratio = (pages.get(0).getPageWidth() / 519f);

                    previewBitmap = PageRenderer.drawCalendarPage(
                            CalendarEditActivity.this, product, pages.get(0), ratio);
                    // The preview is named after product.createdAt, so saving the same project
                    // again overwrites its previous preview.
                    File previewFile = new File(String.format("%s%s.png", StoragePaths.previewFolder, String.valueOf(product.createdAt)));
                    fos = new FileOutputStream(previewFile);
                    previewBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    previewBitmap.recycle();
                } else {
                    previewBitmap = PageRenderer.drawCalendarPage(
                            CalendarEditActivity.this, product, pages.get(0), 2.0f);
                    File previewFile = new File(String.format("%s%s.png", StoragePaths.previewFolder, String.valueOf(product.createdAt)));
                    fos = new FileOutputStream(previewFile);
                    previewBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    previewBitmap.recycle();
                }

                // Flush and close follow both branches. An exception in rendering or writing is
                // caught here, and the task goes on to store the project.
                fos.flush();
                fos.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // the saved pages as the editor shows them: their text boxes, design, layout and photos
            product.pages.clear();
            // product.pages is emptied and refilled so it holds exactly the current pages, in
            // pager order.
            for (CalendarPage page : pages) product.pages.add(page.toPageData());

            CartStore store = new CartStore(CalendarEditActivity.this);
            store.open();
            // When opened from the cart, saveCart updates the entry described by sharedData;
            // otherwise insertOrder adds the project as a new order.
            if (fromCart) {
                store.saveCart(CalendarEditActivity.this, sharedData, product, false);
            } else {
                store.insertOrder(product, false);
            }

            // The helper is closed as soon as the write is done, before the UI is touched.
            store.dbHelper.close();

            return null;
        }

        @Override
        public void onPostExecute(Void v) {
            super.onPostExecute(v);
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (IllegalArgumentException e) {
                }
            }

            // The confirmation appears only if the task was not cancelled; PageJumpDismissListener
            // decides what happens when it closes.
            if (!isCancelled()) {
                Dialog dialog = new CartMoveConfirmDialog(CalendarEditActivity.this, "장바구니에 저장이 완료되었습니다");
                dialog.show();
                dialog.setOnDismissListener(new PageJumpDismissListener(this));
            }
        }

    }

    /**
     * Applies results from the three child screens: request 15 places a picked photo, request 17
     * stores an edited photo, and request 21 applies or discards a text box. Photo results are
     * ignored unless the result is RESULT_OK, while text results are handled for every result
     * code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // -- Photo Add / Edit --

        if (resultCode == RESULT_OK) {
            // The picked photo becomes a new PhotoEdit whose face boxes are found now, so
            // runAutoEdit can crop around them later.
            if (requestCode == 15) {

                PhotoInfo info = (PhotoInfo) data.getSerializableExtra("SelFile");
                if (info != null) {

                    CalendarPage page = pages.get(currentPage);
                    PhotoEdit file = new PhotoEdit();

                    file.timestamp = info.timestamp;
                    file.filePath = info.path;

                    file.exifRotation = AppUtils.getExifRotation(file.filePath);
                    file.imageWidth = info.width;
                    file.imageHeight = info.height;

                    if (file.filePath != null && !file.filePath.isEmpty()) {

                        // A reduced copy is decoded already turned by the EXIF rotation, so face
                        // positions come out in the rotated orientation. The bitmap and its width
                        // and height are set on the frame passed to detect.
                        Bitmap fullBitmap = AppUtils.loadBitmapRotated(file.filePath, 512, file.exifRotation);
                        aa.Frame frame = new aa.Frame(null);
                        int width = fullBitmap.getWidth();
                        int height = fullBitmap.getHeight();
                        frame.bitmap = fullBitmap;
                        aa.Frame.Metadata metadata = frame.metadata;
                        metadata.width = width;
                        metadata.height = height;
                        SparseArray<ca.Face> faces = detector.detect(frame);

                        int w;
                        int h;
                        // For a 90 or 270 degree EXIF rotation, width and height swap. A 4000x3000
                        // image stored with rotation 90 gives w = 3000 and h = 4000.
                        if (file.exifRotation % 180 == 0) {
                            w = file.imageWidth;
                            h = file.imageHeight;
                        } else {
                            w = file.imageHeight;
                            h = file.imageWidth;
                        }
                        // viewRatio maps detector coordinates on the reduced copy back to full
                        // size. With w = 3000 and a 384-pixel-wide copy it is 7.8125, so a face at
                        // x = 40 lands at 312.5. Negative positions are clamped to 0.
                        float viewRatio = (float) w / (float) fullBitmap.getWidth();
                        if (faces.size() > 0) {
                            FaceHistory area = file.history;
                            area.width = w;
                            area.height = h;
                            for (int ix = 0; ix < faces.size(); ++ix) {
                                ca.Face face = faces.valueAt(ix);
                                float faceX = face.getPosition().x * viewRatio;
                                float faceY = face.getPosition().y * viewRatio;
                                if (faceX < 0) {
                                    faceX = 0;
                                }
                                if (faceY < 0) {
                                    faceY = 0;
                                }
                                // Each box is stored with its width and height as the third and
                                // fourth values. runAutoEdit reads them back as right and bottom
                                // and treats them as sizes.
                                file.history.items.add(new Bounds(faceX, faceY, face.width * viewRatio, face.height * viewRatio));
                            }
                        }
                    }

                    // pageId names the frame slot chosen on the page, and -1 means none, in which
                    // case the picked photo is dropped. On success the slot, the project's
                    // photoGroups entry for this page and the selection are all updated.
                    if (page.pageId != -1) {
                        page.photos.set(page.pageId, file);
                        product.photoGroups.set(currentPage, page.photos);
                        page.pageId = -1;
                        refreshPages();
                    }
                }
            } else if (requestCode == 17) {
                // An edited photo replaces the selected slot, and autoEdited is cleared, so this
                // slot no longer adds to the longer wait in runAutoEdit. pageId was set by the
                // edit button before the editor opened.
                PhotoEdit newFile = (PhotoEdit) data.getSerializableExtra("CALENDAR_FILE");

                if (newFile != null) {
                    newFile.autoEdited = false;
                    CalendarPage page = pages.get(currentPage);

                    page.photos.set(page.pageId, newFile);
                    product.photoGroups.set(currentPage, page.photos);
                    page.pageId = -1;
                    refreshPages();
                }
            }
        }

        // -- Text Add / Edit --

        if (requestCode == 21) {
            // An OK result applies the entered text and style to frame idx; any other result goes
            // to the cancel branch below.
            if (resultCode == RESULT_OK) {
                CalendarPage page = pages.get(currentPage);

                // idx defaults to 0 when the extra is absent. It is used directly as a list index,
                // so it must be a valid textFrames position.
                int idx = data.getIntExtra("idx", 0);
                String text = data.getStringExtra("title");

                // 커버 첫번째 텍스트 수정이면 상품 제목도 수정된다.

                if (currentPage == 0) {
                    // On page 0, frame 0's text also becomes product.memo, and any other frame
                    // there gets styleCode -1.
                    if (idx != 0) {
                        page.textFrames.get(idx).styleCode = -1;
                    } else {
                        product.memo = text;
                    }
                }

                page.textFrames.get(idx).text = text;
                page.textFrames.get(idx).fontFamily = data.getStringExtra("font");
                page.textFrames.get(idx).fontSize = data.getIntExtra("size", 10);

                // An align of 0 centres the text, 1 aligns it left, and any other value aligns it
                // right with the text trimmed.
                if (data.getIntExtra("align", 0) == 0) {
                    page.textFrames.get(idx).textAlign = Paint.Align.CENTER;
                } else if (data.getIntExtra("align", 0) != 1) {
                    page.textFrames.get(idx).textAlign = Paint.Align.RIGHT;
                    page.textFrames.get(idx).text = text.trim();
                } else {
                    page.textFrames.get(idx).textAlign = Paint.Align.LEFT;
                }

                // Each channel is taken from the same "color" extra, which defaults to black.
                page.textFrames.get(idx).red = Color.red(data.getIntExtra("color", Color.BLACK));
                page.textFrames.get(idx).green = Color.green(data.getIntExtra("color", Color.BLACK));
                page.textFrames.get(idx).blue = Color.blue(data.getIntExtra("color", Color.BLACK));

                // side margin of the text box for each product
                float textWidth;

                // textWidth is the per-side margin for the product; cardTypes not listed get 0.
                switch (product.cardType) {
                    case 22:
                    case 23:
                        textWidth = 6.6f;
                        break;
                    case 21:
                    case 27:
                        textWidth = 18.5f;
                        break;
                    case 29:
                    case 30:
                        textWidth = 7.1f;
                        break;
                    case 25:
                        textWidth = 36.9f;
                        break;
                    default:
                        textWidth = 0f;
                        break;
                }

                // The "width" extra picks the box width and is stored in kerning: 1 is full, 2
                // three quarters and 3 half, while other values leave width as it was. For a
                // 500-wide page and cardType 22 the full width is 500 - (6.6 + 45.2 + 6.6) =
                // 441.6, so 2 gives 331.2 and 3 gives 220.8.
                page.textFrames.get(idx).kerning = data.getIntExtra("width", 0);

                if (page.textFrames.get(idx).kerning == 1) {
                    page.textFrames.get(idx).width = (page.getPageWidth()) - (textWidth + 45.2f + textWidth);
                    if (page.layoutCode == 26 || page.layoutCode == 28) {
                        page.textFrames.get(idx).width = (page.getPageWidth()) - (textWidth + 45.2f + textWidth);
                    }
                } else if (page.textFrames.get(idx).kerning == 2) {
                    page.textFrames.get(idx).width = ((page.getPageWidth()) - (textWidth + 45.2f + textWidth)) * 0.75f;
                } else if (page.textFrames.get(idx).kerning == 3) {
                    page.textFrames.get(idx).width = ((page.getPageWidth()) - (textWidth + 45.2f + textWidth)) * 0.5f;
                }

                // When the edited box is not on a cover, its font, size, alignment, colour and
                // width mode become the textTemplate of every page, covers included. The next box
                // startTextInput adds on any page therefore starts from this style.
                if (page.index != 1) {
                    for (CalendarPage page2 : pages) {
                        page2.textTemplate.fontFamily = page.textFrames.get(idx).fontFamily;
                        page2.textTemplate.fontSize = page.textFrames.get(idx).fontSize;
                        page2.textTemplate.textAlign = page.textFrames.get(idx).textAlign;

                        page2.textTemplate.red = page.textFrames.get(idx).red;
                        page2.textTemplate.green = page.textFrames.get(idx).green;
                        page2.textTemplate.blue = page.textFrames.get(idx).blue;
                        page2.textTemplate.kerning = page.textFrames.get(idx).kerning;
                    }
                }

                refreshPages();

                // Shows the text-box guide after the first accepted entry, while the preference
                // allows it.
                if (writeHelpNeeded && getSharedPreferences("fenralix_photo", MODE_PRIVATE).getBoolean("HELP_WRITETEXT2", true)) {
                    new InputTextBoxGuideDialog(CalendarEditActivity.this).show();
                    writeHelpNeeded = false;
                }
            } else {

                // Cancel path. With no data the frame to drop is newTextFrame, the box
                // startTextInput just added; with data the returned idx is used. For example,
                // after startTextInput appended frame 3 and the user backs out, idx is 3 and text
                // is empty, so frame 3 is removed. When an existing box was being edited,
                // newTextFrame is -1 and nothing is removed.
                CalendarPage page = pages.get(currentPage);
                int idx = newTextFrame;
                String text;
                if (data != null) {
                    idx = data.getIntExtra("idx", 0);
                    text = data.getStringExtra("title");
                } else {
                    text = "";
                }

                // 커버 첫번째 텍스트 수정 & 텍스트없이 입력완료 하면 빈텍스트라도 남겨둔다
                if (idx >= 0 && text.length() == 0 && (page.index != 1 || idx != 0)) {
                    page.textFrames.remove(idx);
                }
            }
            // Cleared after every text result, so a later cancel cannot remove the wrong box.
            newTextFrame = -1;

            // CalendarPageFragment.autoPromptEnabled is set back to true after any text result,
            // accepted or not.
            CalendarPageFragment.autoPromptEnabled = true;
        }
    }

    /**
     * The calendar or its pages could not be read: says so and closes the editor.
     */
    public void onLoadFailed() {
        showToast("달력 정보를 불러오지 못했습니다.");
        finish();
        // Closes the editor without a transition animation.
        overridePendingTransition(0, 0);
    }

    /**
     * Reads the project, picks the S8 or the default layout, builds the pages, wires every control
     * and sets up the first page's toolbar. If the pages cannot be built, it ends through
     * onLoadFailed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        product = (CalendarProject) getIntent().getSerializableExtra("Calendar");

        // S8 projects use their own layout with a settings button and seed the design lookup
        // fields read by LoadDesignTask and CalendarOptionDialog.
        if (product.templateCode != null && product.templateCode.equals("S8")) {
            setContentView(R.layout.newcalendar_s8_edit_h);

            findViewById(R.id.btnSetting).setOnClickListener(this);

            designKey = PageRenderer.lookupName(product.cardType);

            productCode = product.cardType;

            int height = PageRenderer.sizeGroup(productCode);
            int num = (product.pageCount - 2) / height;
            designName = product.settings.colorName;
            currentDesign = product.settings;
        } else {
            setContentView(R.layout.newcalendar_edit);
        }

        // Keeps the screen on while the editor is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        fromCart = getIntent().getBooleanExtra("fromcart", false);
        // The second argument is true only for a project that did not come from the cart.
        pages = product.buildPages(CalendarEditActivity.this, !fromCart);
        LayoutInfo layout = null;
        if (!fromCart) {
            layout = (LayoutInfo) getIntent().getSerializableExtra("Layout");
        }

        // Unchecked casts of the category extras; for S8, LoadDesignTask later rebuilds both
        // lists.
        categories = (ArrayList<LayoutItem>) getIntent().getSerializableExtra("Category");
        designsByCategory = (ArrayList<ArrayList<CalendarTheme>>) getIntent().getSerializableExtra("DesignByCategory");

        // The face-auto button is made visible whatever the template.
        faceAutoImage = findViewById(R.id.imgFaceAuto);
        faceAutoImage.setVisibility(View.VISIBLE);
        faceAutoImage.setOnClickListener(this);

        autoEditTopLayout = findViewById(R.id.autoEditTopLayout);
        autoEditPageText = findViewById(R.id.txtAutoEditPage);

        pageCountText = findViewById(R.id.txtPageCount);
        viewPager = findViewById(R.id.viewpager);
        // Views are looked up first and then the page list is checked. An empty or missing list
        // ends the editor before the pager or listeners are set.
        if (pages == null || pages.size() < 1 || product == null) {
            onLoadFailed();
            return;
        }

        // The adapter must exist before the first page is selected below, because refreshHandler
        // ends by notifying it.
        setupPager();

        // Landscape buttons and the shared controls all go to onClick; btnSetting was registered
        // above for S8 only.
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnSave).setOnClickListener(this);
        findViewById(R.id.btnGoNextPage).setOnClickListener(this);
        findViewById(R.id.btnGoPrevPage).setOnClickListener(this);
        findViewById(R.id.btnPhotoChange).setOnClickListener(this);
        findViewById(R.id.btnPhotoEdit).setOnClickListener(this);
        findViewById(R.id.btnLayout).setOnClickListener(this);
        findViewById(R.id.btnBackgroundChange).setOnClickListener(this);
        findViewById(R.id.btnDesign).setOnClickListener(this);
        findViewById(R.id.btnAutoEditStop).setOnClickListener(this);

        textWriteButton = findViewById(R.id.btnTextWrite);
        textWriteButton.setVisibility(View.VISIBLE);
        textWriteButton.setOnClickListener(this);

        // Portrait products show the pop-up menus, whose rows are routed through onClick and gated
        // by the *Enabled flags. Landscape products show the button bar, which setClickable gates
        // instead.
        if (PageRenderer.orientationName(
                product.cardType).equals("portrait")) {
            findViewById(R.id.layoutPortrait).setVisibility(View.VISIBLE);
            findViewById(R.id.layoutLandscape).setVisibility(View.GONE);

            findViewById(R.id.layoutPhotoMenu).setOnClickListener(this);
            findViewById(R.id.layoutChangeMenu).setOnClickListener(this);
            findViewById(R.id.layoutText).setOnClickListener(this);

            findViewById(R.id.layoutPhotoChange).setOnClickListener(this);
            findViewById(R.id.layoutPhotoEdit).setOnClickListener(this);
            findViewById(R.id.layoutDesignChange).setOnClickListener(this);
            findViewById(R.id.layoutLayoutChange).setOnClickListener(this);
            findViewById(R.id.layoutBackgroundChange).setOnClickListener(this);
            findViewById(R.id.layoutGridChange).setOnClickListener(this);

            findViewById(R.id.btnGoNextPage).setPadding(0, 20, 5, 20);
            findViewById(R.id.btnGoPrevPage).setPadding(5, 20, 0, 20);
        } else {
            findViewById(R.id.layoutPortrait).setVisibility(View.GONE);
            findViewById(R.id.layoutLandscape).setVisibility(View.VISIBLE);
        }

        // -- Default Page --

        onPageSelected(0);

        // -- Title Menu --

        ((TextView) findViewById(R.id.txtDetailTitle)).setText("포토달력 편집");

        // face detector
        ca.FaceDetector.Builder builder = new ca.FaceDetector.Builder(this);
        // Tracking is turned off, and mode and landmark type are both set to 1 before build. The
        // detector is used only in onActivityResult.
        builder.trackingEnabled = false;
        builder.setMode(1);
        builder.setLandmarkType(1);
        detector = builder.build();
    }

    /**
     * Points the adapter's pageListener at the current project before notifying, so a project
     * replaced by the option dialog is the one used. It does nothing before setupPager has made an
     * adapter.
     */
    public final void refreshPages() {
        if (pagerAdapter != null) {
            pagerAdapter.pageListener = product;
            pagerAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
                               int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Stores the new index and posts to refreshHandler, so toolbar state is rebuilt on the next
     * pass of the message loop rather than inside the pager callback.
     */
    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        refreshHandler.sendEmptyMessage(0);
    }

    /**
     * Asks for confirmation first. On yes it goes to the cart when the editor was opened from it,
     * otherwise back to design selection for the product's cardType, and it finishes without
     * animation.
     */
    @Override
    public void onBackPressed() {
        String message = "편집을 취소하고\n디자인 선택으로 이동하시겠습니까?";
        if (fromCart) {
            message = "편집을 취소하고\n장바구니로 이동하시겠습니까?";
        }

        // The message differs depending on whether the editor came from the cart; the two buttons
        // confirm or decline.
        Dialog dialog = new LabeledConfirmDialog(this, message, "예", "아니오");
        dialog.show();

        dialog
                .setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Only a confirmed dialog leaves; a declined one keeps the editor open.
                        if (((LabeledConfirmDialog) dialog).confirmed) {
                            if (fromCart) {
                                Intent intent = new Intent(CalendarEditActivity.this, CartActivity.class);
                                startActivity(intent);

                                finish();
                                overridePendingTransition(0, 0);
                            } else {
                                Intent intent = new Intent(CalendarEditActivity.this, CalendarDesignSelectActivity.class);

                                // S8 projects return to their own design selection screen.
                                if (product.templateCode != null && product.templateCode.equals("S8")) {
                                    intent = new Intent(CalendarEditActivity.this, CalendarS8_DesignSelectActivity.class);
                                } else {
                                    intent = new Intent(CalendarEditActivity.this, CalendarDesignSelectActivity.class);
                                }
                                intent.putExtra("Product", product.cardType);

                                startActivity(intent);

                                finish();
                                overridePendingTransition(0, 0);
                                // Only the design-selection path clears the shared bookmark list.
                                BookmarkStore.bookmarks.clear();
                            }
                        }
                    }
                });
    }

    /**
     * The single click handler for the editor. The page is read once, before the switch, and
     * captured by the dialog callbacks below; those callbacks read pages.get(currentPage) again
     * when they apply changes.
     */
    @Override
    public void onClick(View view) {
        // While auto-edit is busy, every control except the stop button is ignored.
        if (autoEditBusy && view.getId() != R.id.btnAutoEditStop) {
            return;
        }

        final CalendarPage page = pages.get(currentPage);

        switch (view.getId()) {

            // Stops auto-edit. runAutoEdit checks both flags before posting its next step to
            // CalendarEditHandler, so with both false no further page is scheduled.
            case R.id.btnAutoEditStop:
                autoEditBusy = false;
                autoEditActive = false;
                autoEditTopLayout.setVisibility(View.GONE);
                return;

            case R.id.btnBack:
                onBackPressed();
                return;

            // Highlights the button while the background dialog is open. When the dialog closes,
            // the colour is restored and an empty selectedFileName means nothing was chosen;
            // otherwise the page's background is switched and its files fetched.
            case R.id.btnBackgroundChange: {
                ((Button) findViewById(R.id.btnBackgroundChange)).setTextColor(Color.parseColor("#009ce1"));
                if (product.templateCode != null && product.templateCode.equals("S8")) {
                    BackgroundChangeDialog dlg3 = new BackgroundChangeDialog(this, product.cardType, page, "landscape");
                    dlg3.categories = categories;
                    dlg3.itemsByCategory = designsByCategory;

                    // The dialog window is placed at the bottom centre and raised 40 dp, converted
                    // to pixels by PageRenderer.
                    Window windowHandle = dlg3.getWindow();
                    windowHandle.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                    WindowManager.LayoutParams layoutParams = windowHandle.getAttributes();
                    layoutParams.y = PageRenderer.dpToPx(CalendarEditActivity.this, 40f);
                    windowHandle.setAttributes(layoutParams);

                    dlg3.show();
                    dlg3.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ((Button) findViewById(R.id.btnBackgroundChange)).setTextColor(Color.parseColor("#000000"));
                            // A selectedFileName equal to "" means the dialog closed without a
                            // choice.
                            BackgroundChangeDialog dlg = (BackgroundChangeDialog) dialog;
                            if (dlg.selectedFileName.equals("")) {
                                return;
                            }
                            // Loads the chosen background into the current page and then fetches
                            // any missing files; the fetch task redraws when it is done.
                            pages.get(currentPage).loadPageFile(dlg.selectedFileName);
                            new DownloadResourceTask().execute();
                        }
                    });
                } else {
                    // Non-S8 projects use the background dialog from this package, which takes the
                    // theme lists through categoryPages.
                    fenralix.app.newcalendar.BackgroundChangeDialog dlg3 = new fenralix.app.newcalendar.BackgroundChangeDialog(this, product.cardType, page, "landscape");
                    dlg3.categories = categories;
                    dlg3.categoryPages = designsByCategory;

                    Window windowHandle = dlg3.getWindow();
                    windowHandle.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                    WindowManager.LayoutParams layoutParams = windowHandle.getAttributes();
                    layoutParams.y = PageRenderer.dpToPx(CalendarEditActivity.this, 40f);
                    windowHandle.setAttributes(layoutParams);

                    dlg3.show();
                    dlg3.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ((Button) findViewById(R.id.btnBackgroundChange)).setTextColor(Color.parseColor("#000000"));
                            fenralix.app.newcalendar.BackgroundChangeDialog dlg = (fenralix.app.newcalendar.BackgroundChangeDialog) dialog;
                            if (dlg.selectedFileName.equals("")) {
                                return;
                            }
                            pages.get(currentPage).loadPageFile(dlg.selectedFileName);
                            new DownloadResourceTask().execute();
                        }
                    });
                }
                return;
            }

            // Design change for S8. An empty fileName in the result changes only background and
            // grid; otherwise a new overlay is applied after checking photo resolution and moving
            // the text across.
            case R.id.btnDesign: {
                ((Button) findViewById(R.id.btnDesign)).setTextColor(Color.parseColor("#009ce1"));
                if (product.templateCode != null && product.templateCode.equals("S8")) {
                    DesignChangeDialog dlg2 = new DesignChangeDialog(this, product.cardType, page, "landscape");
                    dlg2.categories = categories;
                    dlg2.pages = designsByCategory;

                    Window windowHandle = dlg2.getWindow();
                    windowHandle.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                    WindowManager.LayoutParams layoutParams = windowHandle.getAttributes();
                    layoutParams.y = PageRenderer.dpToPx(CalendarEditActivity.this, 40f);
                    windowHandle.setAttributes(layoutParams);

                    dlg2.show();
                    dlg2.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ((Button) findViewById(R.id.btnDesign)).setTextColor(Color.parseColor("#000000"));
                            DesignChangeDialog designDialog = (DesignChangeDialog) dialog;
                            CalendarTheme.CalendarThemePage result = designDialog.selectedItem;
                            if (result == null) {
                                return;
                            }

                            final String layoutName = result.fileName;
                            final String imageName = result.previewFile;

                            if (layoutName.equals("")) {
                                // this is background change
                                if (result.thumbFile.length() <= 0) {
                                    return;
                                }
                                CalendarPage page = pages.get(currentPage);
                                // The page type is replaced by the dialog's typeCode before the
                                // new files are loaded.
                                page.index = designDialog.typeCode;
                                page.loadPageFile(result.thumbFile);
                                page.loadIconFile(imageName);

                                new DownloadResourceTask().execute();
                                // The overlay is reloaded with the empty layout name after the
                                // download task has been started.
                                page.loadOverlayFile(layoutName);
                            } else {
                                CalendarPage page = pages.get(currentPage);
                                // Type and background are applied before the resolution check, so
                                // they stay even if the check dialog is declined.
                                page.index = designDialog.typeCode;
                                page.loadPageFile(result.thumbFile);

                                // 먼저 새로운 레이어를 생성한 뒤

                                CalendarPage page2 = new CalendarPage(CalendarEditActivity.this, page.index, product.settings, page.layoutCode, page.cropWidth, page.cropHeight);
                                // page2 is a throwaway page used only to read the new overlay's
                                // size and frames; it never enters pages.
                                page2.loadOverlayFile(layoutName);

                                // 사진 체크를 한다

                                ResolutionCheckDialog checkDialog = new ResolutionCheckDialog(CalendarEditActivity.this);

                                // Checks each existing photo against the frame at the same
                                // position in the new overlay, up to the shorter of the two lists.
                                // Empty slots are skipped.
                                for (int i = 0; i < page.photos.size() && i < page2.imageFrames.size(); ++i) {
                                    if (page.photos.get(i) == null) {
                                        continue;
                                    }

                                    float frameWidth = page2.getOverlayWidth();
                                    float frameHeight = page2.getOverlayHeight();
                                    float width = page2.imageFrames.get(i).width;

                                    // PageRenderer derives the minimum pixel sizes for the new
                                    // frame from the overlay size, the frame size and the
                                    // product's print size. A photo is listed if either of its
                                    // dimensions falls short.
                                    int minBookmarkWidth = PageRenderer
                                            .computeScaledWidth(150, frameWidth, frameHeight, "15x10", width, PageRenderer.codeToPrintSize(product.cardType));

                                    int minBookmarkHeight = PageRenderer
                                            .computeScaledHeight(150, frameWidth, frameHeight, "15x10", page2.imageFrames.get(i).height,
                                                    PageRenderer.codeToPrintSize(product.cardType));

                                    int realBookmarkWidth = page.photos.get(i).imageWidth;
                                    int realBookmarkHeight = page.photos.get(i).imageHeight;

                                    if (realBookmarkWidth < minBookmarkWidth || realBookmarkHeight < minBookmarkHeight) {
                                        checkDialog.paths.add(page.photos.get(i).filePath);

                                        checkDialog.photoWidths.add(realBookmarkWidth);
                                        checkDialog.photoHeights.add(realBookmarkHeight);

                                        checkDialog.minWidths.add(minBookmarkWidth);
                                        checkDialog.minHeights.add(minBookmarkHeight);
                                    }
                                }

                                // With low-resolution photos, the change waits for the check
                                // dialog and happens only if it is confirmed; otherwise it is
                                // applied at once.
                                if (checkDialog.paths.size() > 0) {
                                    checkDialog.show();

                                    checkDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                        @Override
                                        public void onDismiss(DialogInterface dialog) {

                                            if (((ResolutionCheckDialog) dialog).confirmed) {

                                                // 기존 데이터를 새로운 레이어에 맞춰 옮긴다

                                                ArrayList<CalendarPage.TextFrame> tempTexts = com.google.firebase.LayoutHelpers.newList();

                                                // The current text frames are copied into a separate
                                                // list before loadOverlayFile replaces the page's
                                                // frames, so copyDesignItems can move them onto the
                                                // new layout.
                                                for (CalendarPage.TextFrame text : pages.get(currentPage).textFrames) {
                                                    tempTexts.add(text);
                                                }
                                                pages.get(currentPage).loadOverlayFile(layoutName);
                                                pages.get(currentPage).loadIconFile(imageName);
                                                // copyDesignItems must run after the overlay has
                                                // loaded, since it fits photos and text to the new
                                                // frames.
                                                copyDesignItems(tempTexts, currentPage);

                                                new DownloadResourceTask().execute();
                                            }
                                        }
                                    });
                                } else {

                                    // 기존 데이터를 새로운 레이어에 맞춰 옮긴다
                                    ArrayList<CalendarPage.TextFrame> tempTexts = com.google.firebase.LayoutHelpers.newList();

                                    for (CalendarPage.TextFrame text : pages.get(currentPage).textFrames) {
                                        tempTexts.add(text);
                                    }
                                    // Design changes leave layoutApplied false, while layout
                                    // changes set it true.
                                    pages.get(currentPage).layoutApplied = false;
                                    pages.get(currentPage).loadOverlayFile(layoutName);
                                    pages.get(currentPage).loadIconFile(imageName);
                                    copyDesignItems(tempTexts, currentPage);

                                    new DownloadResourceTask().execute();
                                }
                            }
                            // Runs for every non-null result, even before a pending resolution
                            // check is answered, so the toolbar reflects the new page type at
                            // once.
                            refreshHandler.sendEmptyMessage(0);
                        }
                    });
                } else {
                    // Non-S8 design change uses this package's LayoutChangeDialog, with the same
                    // background-only and overlay paths, but it leaves page.index and
                    // layoutApplied untouched.
                    fenralix.app.newcalendar.LayoutChangeDialog dlg2 = new fenralix.app.newcalendar.LayoutChangeDialog(this, product.cardType, page, "landscape");
                    dlg2.categories = categories;
                    dlg2.itemsByCategory = designsByCategory;

                    Window windowHandle = dlg2.getWindow();
                    windowHandle.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                    WindowManager.LayoutParams layoutParams = windowHandle.getAttributes();
                    layoutParams.y = PageRenderer.dpToPx(CalendarEditActivity.this, 40f);
                    windowHandle.setAttributes(layoutParams);

                    dlg2.show();
                    dlg2.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ((Button) findViewById(R.id.btnDesign)).setTextColor(Color.parseColor("#000000"));
                            CalendarTheme.CalendarThemePage result = ((fenralix.app.newcalendar.LayoutChangeDialog) dialog).selectedItem;
                            if (result == null) {
                                return;
                            }

                            final String layoutName = result.fileName;
                            final String imageName = result.previewFile;

                            // An empty fileName with a thumbFile changes only the background and
                            // grid; with neither, nothing happens.
                            if (layoutName.equals("")) {
                                // this is background change
                                if (result.thumbFile.length() > 0) {
                                    CalendarPage page = pages.get(currentPage);
                                    page.loadPageFile(result.thumbFile);
                                    page.loadIconFile(imageName);

                                    new DownloadResourceTask().execute();
                                }
                                return;
                            }

                            CalendarPage page = pages.get(currentPage);
                            page.loadPageFile(result.thumbFile);

                            // 먼저 새로운 레이어를 생성한 뒤
                            CalendarPage page2 = new CalendarPage(CalendarEditActivity.this, page.index, product.settings, page.layoutCode, page.cropWidth, page.cropHeight);
                            page2.loadOverlayFile(layoutName);

                            // 사진 체크를 한다

                            ResolutionCheckDialog checkDialog = new ResolutionCheckDialog(CalendarEditActivity.this);

                            for (int i = 0; i < page.photos.size() && i < page2.imageFrames.size(); ++i) {
                                if (page.photos.get(i) == null) {
                                    continue;
                                }

                                float frameWidth = page2.getOverlayWidth();
                                float frameHeight = page2.getOverlayHeight();
                                float width = page2.imageFrames.get(i).width;

                                int minBookmarkWidth = PageRenderer
                                        .computeScaledWidth(150, frameWidth, frameHeight, "15x10", width, PageRenderer.codeToPrintSize(product.cardType));

                                int minBookmarkHeight = PageRenderer
                                        .computeScaledHeight(150, frameWidth, frameHeight, "15x10", page2.imageFrames.get(i).height,
                                                PageRenderer.codeToPrintSize(product.cardType));

                                int realBookmarkWidth = page.photos.get(i).imageWidth;
                                int realBookmarkHeight = page.photos.get(i).imageHeight;

                                if (realBookmarkWidth < minBookmarkWidth || realBookmarkHeight < minBookmarkHeight) {
                                    checkDialog.paths.add(page.photos.get(i).filePath);

                                    checkDialog.photoWidths.add(realBookmarkWidth);
                                    checkDialog.photoHeights.add(realBookmarkHeight);

                                    checkDialog.minWidths.add(minBookmarkWidth);
                                    checkDialog.minHeights.add(minBookmarkHeight);
                                }
                            }

                            if (checkDialog.paths.size() > 0) {
                                checkDialog.show();

                                checkDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        if (((ResolutionCheckDialog) dialog).confirmed) {

                                            // 기존 데이터를 새로운 레이어에 맞춰 옮긴다

                                            ArrayList<CalendarPage.TextFrame> tempTexts = com.google.firebase.LayoutHelpers.newList();

                                            for (CalendarPage.TextFrame text : pages.get(currentPage).textFrames) {
                                                tempTexts.add(text);
                                            }
                                            pages.get(currentPage).loadOverlayFile(layoutName);
                                            pages.get(currentPage).loadIconFile(imageName);
                                            copyDesignItems(tempTexts, currentPage);

                                            new DownloadResourceTask().execute();
                                        }
                                    }
                                });
                            } else {

                                // 기존 데이터를 새로운 레이어에 맞춰 옮긴다
                                ArrayList<CalendarPage.TextFrame> tempTexts = com.google.firebase.LayoutHelpers.newList();

                                for (CalendarPage.TextFrame text : pages.get(currentPage).textFrames) {
                                    tempTexts.add(text);
                                }
                                pages.get(currentPage).loadOverlayFile(layoutName);
                                pages.get(currentPage).loadIconFile(imageName);
                                copyDesignItems(tempTexts, currentPage);

                                new DownloadResourceTask().execute();
                            }
                        }
                    });
                }
                return;
            }

            // Moves to the next page, debounced by pageChangeReady, and shows a message instead on
            // the last page. setCurrentItem triggers onPageSelected, which refreshes the toolbar.
            case R.id.btnGoNextPage: {
                if (!pageChangeReady) {
                    return;
                }
                pageChangeReady = false;

                if (currentPage == pages.size() - 1) {
                    showMessage("마지막 페이지 입니다");

                    pageNavHandler.sendEmptyMessageDelayed(0, 100);
                    return;
                }

                if (currentPage < pages.size() - 1) {
                    viewPager.setCurrentItem(currentPage + 1);
                }

                pageNavHandler.sendEmptyMessageDelayed(0, 100);
                return;
            }

            // Moves to the previous page, mirroring the next button: it is blocked during the 100
            // ms lockout and on page 0.
            case R.id.btnGoPrevPage:
                if (!pageChangeReady) {
                    return;
                }
                pageChangeReady = false;

                if (currentPage == 0) {
                    showMessage("첫 페이지 입니다");

                    pageNavHandler.sendEmptyMessageDelayed(0, 100);
                    return;
                }

                if (currentPage > 0) {
                    viewPager.setCurrentItem(currentPage - 1);
                }

                pageNavHandler.sendEmptyMessageDelayed(0, 100);
                return;

            // Layout change keeps the page's design. The new overlay goes through the same
            // resolution check and text move as a design change; then the grid named by page.tag
            // is reloaded and the pager redrawn, with no download.
            case R.id.btnLayout: {
                ((Button) findViewById(R.id.btnLayout)).setTextColor(Color.parseColor("#009ce1"));

                Dialog dlg2;
                if (product.templateCode != null && product.templateCode.equals("S8")) {
                    // S8 uses app.calendar.LayoutChangeDialog and other templates use the
                    // two-column dialog; both receive the product's print size.
                    dlg2 = new LayoutChangeDialog(this, page, PageRenderer.codeToPrintSize(product.cardType));
                } else {
                    dlg2 = new TwoColumnLayoutChangeDialog(this, page, PageRenderer.codeToPrintSize(product.cardType));
                }

                Window windowHandle = dlg2.getWindow();
                windowHandle.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                WindowManager.LayoutParams layoutParams = windowHandle.getAttributes();
                layoutParams.y = PageRenderer.dpToPx(CalendarEditActivity.this, 40f);
                windowHandle.setAttributes(layoutParams);

                dlg2.show();
                dlg2.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {

                        ((Button) findViewById(R.id.btnLayout)).setTextColor(Color.parseColor("#000000"));
                        final String layoutName;
                        // Each dialog class exposes its choice under a different field name.
                        if (dialog instanceof LayoutChangeDialog) {
                            layoutName = ((LayoutChangeDialog) dialog).selectedImageName;
                        } else {
                            layoutName = ((TwoColumnLayoutChangeDialog) dialog).selectedItem;
                        }
                        if (layoutName.equals("")) {
                            return;
                        }

                        CalendarPage page = pages.get(currentPage);

                        // 먼저 새로운 레이어를 생성한 뒤

                        CalendarPage page2 = new CalendarPage(CalendarEditActivity.this,
                                page.index, product.settings, page.layoutCode, page.cropWidth, page.cropHeight);
                        page2.loadOverlayFile(layoutName);

                        // 사진 체크를 한다

                        ResolutionCheckDialog checkDialog = new ResolutionCheckDialog(CalendarEditActivity.this);

                        for (int i = 0; i < page.photos.size() && i < page2.imageFrames.size(); ++i) {
                            if (page.photos.get(i) == null) {
                                continue;
                            }

                            float frameWidth = page2.getOverlayWidth();
                            float frameHeight = page2.getOverlayHeight();
                            float width = page2.imageFrames.get(i).width;

                            int minBookmarkWidth = PageRenderer
                                    .computeScaledWidth(150, frameWidth, frameHeight, "15x10", width, PageRenderer.codeToPrintSize(product.cardType));

                            int minBookmarkHeight = PageRenderer
                                    .computeScaledHeight(150, frameWidth, frameHeight, "15x10", page2.imageFrames.get(i).height,
                                            PageRenderer.codeToPrintSize(product.cardType));

                            int realBookmarkWidth = page.photos.get(i).imageWidth;
                            int realBookmarkHeight = page.photos.get(i).imageHeight;

                            if (realBookmarkWidth < minBookmarkWidth || realBookmarkHeight < minBookmarkHeight) {
                                checkDialog.paths.add(page.photos.get(i).filePath);

                                checkDialog.photoWidths.add(realBookmarkWidth);
                                checkDialog.photoHeights.add(realBookmarkHeight);

                                checkDialog.minWidths.add(minBookmarkWidth);
                                checkDialog.minHeights.add(minBookmarkHeight);
                            }
                        }

                        if (checkDialog.paths.size() > 0) {
                            checkDialog.show();

                            checkDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog) {

                                    if (((ResolutionCheckDialog) dialog).confirmed) {

                                        // 기존 데이터를 새로운 레이어에 맞춰 옮긴다

                                        ArrayList<CalendarPage.TextFrame> tempTexts = com.google.firebase.LayoutHelpers.newList();

                                        for (CalendarPage.TextFrame text : pages.get(currentPage).textFrames) {
                                            tempTexts.add(text);
                                        }
                                        pages.get(currentPage).loadOverlayFile(layoutName);
                                        // page.tag holds the grid chosen in the grid dialog, so
                                        // that grid survives the overlay swap.
                                        pages.get(currentPage).loadIconFile(pages.get(currentPage).tag);
                                        copyDesignItems(tempTexts, currentPage);

                                        refreshPages();
                                    }
                                }
                            });
                        } else {

                            // 기존 데이터를 새로운 레이어에 맞춰 옮긴다

                            ArrayList<CalendarPage.TextFrame> tempTexts = com.google.firebase.LayoutHelpers.newList();

                            for (CalendarPage.TextFrame text : pages.get(currentPage).textFrames) {
                                tempTexts.add(text);
                            }
                            // Layout changes set layoutApplied before loading the overlay.
                            pages.get(currentPage).layoutApplied = true;
                            pages.get(currentPage).loadOverlayFile(layoutName);
                            pages.get(currentPage).loadIconFile(pages.get(currentPage).tag);
                            copyDesignItems(tempTexts, currentPage);

                            refreshPages();
                        }
                    }
                });
                return;
            }

            // Replacing a photo needs a target slot. With no frames nothing happens, with several
            // frames one must already be selected, and a single frame is selected automatically.
            // The minimum size for that frame goes to the picker, whose result comes back as
            // request 15.
            case R.id.btnPhotoChange: {
                if (page.imageFrames.size() == 0) {
                    return;
                }
                if (page.imageFrames.size() != 1 && page.pageId == -1) {
                    Toast.makeText(this, "사진을 선택해주세요", Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                if (page.imageFrames.size() == 1) {
                    page.pageId = 0;
                }
                float width = page.getPageWidth();
                float height = page.getPageHeight();

                float frameWidth = page.imageFrames.get(page.pageId).width;

                int minWidth = PageRenderer.computeScaledWidth(150, width, height, "15x10", frameWidth,
                        PageRenderer.codeToPrintSize(product.cardType));
                int minHeight = PageRenderer.computeScaledHeight(150, width, height, "15x10",
                        page.imageFrames.get(page.pageId).height,
                        PageRenderer.codeToPrintSize(product.cardType));

                // The shared bookmark list is emptied before the picker opens.
                BookmarkStore.bookmarks.clear();

                Intent intent = new Intent(CalendarEditActivity.this, LandOnePhotoSelectActivity.class);
                intent.putExtra("CHANGE_PHOTOBOOK_PHOTO", true);
                intent.putExtra("MIN_WIDTH", minWidth);
                intent.putExtra("MIN_HEIGHT", minHeight);
                startActivityForResult(intent, 15);
                return;
            }

            // Like photo change, except that the slot must also hold a photo. The photo and its
            // frame go to the landscape photo editor, whose result comes back as request 17.
            case R.id.btnPhotoEdit: {
                if (page.imageFrames.size() == 0) {
                    return;
                }
                if (page.imageFrames.size() != 1 && page.pageId == -1) {
                    Toast.makeText(this, "사진을 선택해주세요", Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                if (page.imageFrames.size() == 1) {
                    page.pageId = 0;
                }
                // A selected but empty slot cannot be edited.
                if (page.photos.get(page.pageId) == null) {
                    Toast.makeText(this, "사진을 입력한후 이용해주세요", Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                float width = page.getPageWidth();
                float height = page.getPageHeight();

                float frameWidth = page.imageFrames.get(page.pageId).width;

                int minWidth = PageRenderer.computeScaledWidth(150, width, height, "15x10", frameWidth,
                        PageRenderer.codeToPrintSize(product.cardType));
                int minHeight = PageRenderer.computeScaledHeight(150, width, height, "15x10",
                        page.imageFrames.get(page.pageId).height,
                        PageRenderer.codeToPrintSize(product.cardType));

                // The photo, its frame's position and size, the minimum size and image mode 1 go
                // to the landscape editor.
                Intent intent = new Intent(CalendarEditActivity.this, CalendarPhotoEditActivity.class);
                intent.putExtra("CALENDAR_FILE", page.photos.get(page.pageId));

                intent.putExtra("FRAME_LEFT", page.imageFrames.get(page.pageId).left);
                intent.putExtra("FRAME_TOP", page.imageFrames.get(page.pageId).top);

                intent.putExtra("FRAME_WIDTH", page.imageFrames.get(page.pageId).width);
                intent.putExtra("FRAME_HEIGHT", page.imageFrames.get(page.pageId).height);

                intent.putExtra("MIN_WIDTH", minWidth);
                intent.putExtra("MIN_HEIGHT", minHeight);

                intent.putExtra("IMAGE_MODE", 1);

                startActivityForResult(intent, 17);
                return;
            }

            // S8 projects warn before saving when some non-cover page has its calendar form
            // switched off; other projects save straight away.
            case R.id.btnSave: {
                if (product.templateCode != null && product.templateCode.equals("S8")) {
                    // first non-cover page without a calendar form
                    int index = -1;
                    for (int i = 0; i < pages.size(); i++) {
                        // Finds the first page, covers excluded, whose form is switched off.
                        if (!pages.get(i).showControls && pages.get(i).index != 1) {
                            index = i;
                            break;
                        }
                    }

                    // The dialog offers to save anyway or to jump to that page.
                    if (index != -1) {
                        String message = "달력폼이 없는 페이지가 존재합니다.\n저장하시겠습니까?";

                        final int pageNumber = index;
                        final LabeledConfirmDialog dialog2 = new LabeledConfirmDialog(CalendarEditActivity.this, message, "장바구니 저장", "페이지로 이동");

                        dialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {

                                if (((LabeledConfirmDialog) dialog).confirmed) {
                                    new SaveCalendarTask().execute();
                                } else {
                                    // Declining moves the pager to that page instead of saving.
                                    viewPager.setCurrentItem(pageNumber);
                                }
                            }
                        });
                        dialog2.show();
                    } else {
                        new SaveCalendarTask().execute();
                    }
                } else {
                    new SaveCalendarTask().execute();
                }
                return;
            }

            // Opens the S8 options with everything LoadDesignTask loaded; the listener is
            // registered for S8 only. On a change the project object is replaced, and if the form
            // was edited, the selected product changes, its files are fetched and the pager is
            // rebuilt.
            case R.id.btnSetting: {
                Dialog dlg = new CalendarOptionDialog(this, categoryInfo, productList, categories, allDesigns, selectedProduct, product.highlight, product.layout, currentDesign, product);
                dlg.show();

                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        CalendarOptionDialog dlg = (CalendarOptionDialog) dialog;

                        if (dlg.changed) {
                            product = dlg.calendarData;
                            if (dlg.formEdited) {
                                selectedProduct = dlg.selectedSize;
                                // DownloadResourceTask runs in the background, so setupPager below
                                // does not wait for it. The refreshPages in its onPostExecute
                                // redraws whichever adapter exists then.
                                new DownloadResourceTask().execute();
                                setupPager();
                            }

                            refreshPages();
                        }
                    }
                });
                return;
            }

            // Adds a text box. The first time, when the HELP_WRITETEXT1 preference allows, the
            // guide is shown and text input starts only after it is dismissed.
            case R.id.btnTextWrite: {
                if (textHelpNeeded && getSharedPreferences("fenralix_photo", MODE_PRIVATE).getBoolean("HELP_WRITETEXT1", true)) {
                    Dialog dialog = new InputTextGuideDialog(CalendarEditActivity.this);
                    dialog.show();
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            viewPager.beginFakeDrag();
                            textHelpNeeded = false;
                            startTextInput();
                        }
                    });
                    return;
                }

                // The pager starts a fake drag before the input screen opens.
                viewPager.beginFakeDrag();
                textHelpNeeded = false;
                startTextInput();
                return;
            }

            // Opens the page choice dialog in mode 1; onResume opens the same dialog in mode 0 as
            // the first-run guide.
            case R.id.imgFaceAuto:
                new CalendarPageChoiceDialog(this, this, null, 1).show();
                return;

            // Portrait menu row for background change. It returns if the page type disallows it;
            // otherwise it closes both pop-ups, resets the menu icons and opens the same dialog as
            // the landscape button in portrait form, without repositioning it.
            case R.id.layoutBackgroundChange: {
                if (!backgroundChangeEnabled) {
                    return;
                }

                findViewById(R.id.layoutPhotoPopup).setVisibility(View.INVISIBLE);
                findViewById(R.id.layoutChangePopup).setVisibility(View.INVISIBLE);

                ((ImageView) findViewById(R.id.imagePhotoMenu)).setImageResource(R.drawable.ic_single_photo_change);
                ((ImageView) findViewById(R.id.imageChangeMenu)).setImageResource(R.drawable.ic_design_change);

                if (product.templateCode != null && product.templateCode.equals("S8")) {
                    BackgroundChangeDialog dlg3 = new BackgroundChangeDialog(this, product.cardType, page, "portrait");
                    dlg3.categories = categories;
                    dlg3.itemsByCategory = designsByCategory;
                    dlg3.show();
                    dlg3.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ((Button) findViewById(R.id.btnBackgroundChange)).setTextColor(Color.parseColor("#000000"));
                            BackgroundChangeDialog dlg = (BackgroundChangeDialog) dialog;
                            if (dlg.selectedFileName.equals("")) {
                                return;
                            }
                            pages.get(currentPage).loadPageFile(dlg.selectedFileName);
                            new DownloadResourceTask().execute();
                        }
                    });
                } else {
                    fenralix.app.newcalendar.BackgroundChangeDialog dlg3 = new fenralix.app.newcalendar.BackgroundChangeDialog(this, product.cardType, page, "portrait");
                    dlg3.categories = categories;
                    dlg3.categoryPages = designsByCategory;
                    dlg3.show();
                    dlg3.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ((Button) findViewById(R.id.btnBackgroundChange)).setTextColor(Color.parseColor("#000000"));
                            fenralix.app.newcalendar.BackgroundChangeDialog dlg = (fenralix.app.newcalendar.BackgroundChangeDialog) dialog;
                            if (dlg.selectedFileName.equals("")) {
                                return;
                            }
                            pages.get(currentPage).loadPageFile(dlg.selectedFileName);
                            new DownloadResourceTask().execute();
                        }
                    });
                }
                return;
            }

            // Toggles the change pop-up. Opening it hides the photo pop-up and swaps its menu icon
            // for a close icon.
            case R.id.layoutChangeMenu:

                if (findViewById(R.id.layoutChangePopup).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.layoutPhotoPopup).setVisibility(View.INVISIBLE);
                    findViewById(R.id.layoutChangePopup).setVisibility(View.INVISIBLE);

                    ((ImageView) findViewById(R.id.imagePhotoMenu)).setImageResource(R.drawable.ic_single_photo_change);
                    ((ImageView) findViewById(R.id.imageChangeMenu)).setImageResource(R.drawable.ic_design_change);
                } else {
                    findViewById(R.id.layoutPhotoPopup).setVisibility(View.INVISIBLE);
                    findViewById(R.id.layoutChangePopup).setVisibility(View.VISIBLE);

                    ((ImageView) findViewById(R.id.imagePhotoMenu)).setImageResource(R.drawable.ic_single_photo_change);
                    ((ImageView) findViewById(R.id.imageChangeMenu)).setImageResource(R.drawable.ic_circle_close);
                }
                return;

            // Portrait design change, the counterpart of btnDesign with the dialog in portrait
            // form.
            case R.id.layoutDesignChange: {
                if (!designChangeEnabled) {
                    return;
                }

                findViewById(R.id.layoutPhotoPopup).setVisibility(View.INVISIBLE);
                findViewById(R.id.layoutChangePopup).setVisibility(View.INVISIBLE);

                ((ImageView) findViewById(R.id.imagePhotoMenu)).setImageResource(R.drawable.ic_single_photo_change);
                ((ImageView) findViewById(R.id.imageChangeMenu)).setImageResource(R.drawable.ic_design_change);

                if (product.templateCode != null && product.templateCode.equals("S8")) {
                    DesignChangeDialog dlg2 = new DesignChangeDialog(this, product.cardType, page, "portrait");
                    dlg2.categories = categories;
                    dlg2.pages = designsByCategory;

                    Window windowHandle = dlg2.getWindow();
                    windowHandle.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                    WindowManager.LayoutParams layoutParams = windowHandle.getAttributes();
                    layoutParams.y = PageRenderer.dpToPx(CalendarEditActivity.this, 40f);
                    windowHandle.setAttributes(layoutParams);

                    dlg2.show();
                    dlg2.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            ((Button) findViewById(R.id.btnDesign)).setTextColor(Color.parseColor("#000000"));
                            DesignChangeDialog designDialog = (DesignChangeDialog) dialog;
                            CalendarTheme.CalendarThemePage result = designDialog.selectedItem;
                            if (result == null) {
                                return;
                            }

                            final String layoutName = result.fileName;
                            final String imageName = result.previewFile;

                            if (layoutName.equals("")) {
                                // this is background change
                                if (result.thumbFile.length() <= 0) {
                                    return;
                                }
                                CalendarPage page = pages.get(currentPage);
                                // As in the landscape S8 path, type and background are set before
                                // the resolution check.
                                page.index = designDialog.typeCode;
                                page.loadPageFile(result.thumbFile);
                                page.loadIconFile(imageName);

                                new DownloadResourceTask().execute();
                                page.loadOverlayFile(layoutName);
                            } else {
                                CalendarPage page = pages.get(currentPage);
                                page.index = designDialog.typeCode;
                                page.loadPageFile(result.thumbFile);

                                // 먼저 새로운 레이어를 생성한 뒤

                                CalendarPage page2 = new CalendarPage(CalendarEditActivity.this, page.index, product.settings, page.layoutCode, page.cropWidth, page.cropHeight);
                                page2.loadOverlayFile(layoutName);

                                // 사진 체크를 한다

                                ResolutionCheckDialog checkDialog = new ResolutionCheckDialog(CalendarEditActivity.this);

                                for (int i = 0; i < page.photos.size() && i < page2.imageFrames.size(); ++i) {
                                    if (page.photos.get(i) == null) {
                                        continue;
                                    }

                                    float frameWidth = page2.getOverlayWidth();
                                    float frameHeight = page2.getOverlayHeight();
                                    float width = page2.imageFrames.get(i).width;

                                    int minBookmarkWidth = PageRenderer
                                            .computeScaledWidth(150, frameWidth, frameHeight, "15x10", width, PageRenderer.codeToPrintSize(product.cardType));

                                    int minBookmarkHeight = PageRenderer
                                            .computeScaledHeight(150, frameWidth, frameHeight, "15x10", page2.imageFrames.get(i).height,
                                                    PageRenderer.codeToPrintSize(product.cardType));

                                    int realBookmarkWidth = page.photos.get(i).imageWidth;
                                    int realBookmarkHeight = page.photos.get(i).imageHeight;

                                    if (realBookmarkWidth < minBookmarkWidth || realBookmarkHeight < minBookmarkHeight) {
                                        checkDialog.paths.add(page.photos.get(i).filePath);

                                        checkDialog.photoWidths.add(realBookmarkWidth);
                                        checkDialog.photoHeights.add(realBookmarkHeight);

                                        checkDialog.minWidths.add(minBookmarkWidth);
                                        checkDialog.minHeights.add(minBookmarkHeight);
                                    }
                                }

                                if (checkDialog.paths.size() > 0) {
                                    checkDialog.show();

                                    checkDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                        @Override
                                        public void onDismiss(DialogInterface dialog) {

                                            if (((ResolutionCheckDialog) dialog).confirmed) {

                                                // 기존 데이터를 새로운 레이어에 맞춰 옮긴다

                                                ArrayList<CalendarPage.TextFrame> tempTexts = com.google.firebase.LayoutHelpers.newList();

                                                for (CalendarPage.TextFrame text : pages.get(currentPage).textFrames) {
                                                    tempTexts.add(text);
                                                }
                                                pages.get(currentPage).loadOverlayFile(layoutName);
                                                pages.get(currentPage).loadIconFile(imageName);
                                                copyDesignItems(tempTexts, currentPage);

                                                new DownloadResourceTask().execute();
                                            }
                                        }
                                    });
                                } else {

                                    // 기존 데이터를 새로운 레이어에 맞춰 옮긴다
                                    ArrayList<CalendarPage.TextFrame> tempTexts = com.google.firebase.LayoutHelpers.newList();

                                    for (CalendarPage.TextFrame text : pages.get(currentPage).textFrames) {
                                        tempTexts.add(text);
                                    }
                                    pages.get(currentPage).layoutApplied = false;
                                    pages.get(currentPage).loadOverlayFile(layoutName);
                                    pages.get(currentPage).loadIconFile(imageName);
                                    copyDesignItems(tempTexts, currentPage);

                                    new DownloadResourceTask().execute();
                                }
                            }
                            refreshHandler.sendEmptyMessage(0);
                        }
                    });
                } else {
                    // Non-S8 portrait design change. Unlike the landscape version, the dialog is
                    // not positioned and the design button colour is not restored, but
                    // layoutApplied is cleared on both overlay paths.
                    fenralix.app.newcalendar.LayoutChangeDialog dlg2 = new fenralix.app.newcalendar.LayoutChangeDialog(this, product.cardType, page, "portrait");
                    dlg2.categories = categories;
                    dlg2.itemsByCategory = designsByCategory;

                    dlg2.show();
                    dlg2.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Without a selection, selectedItem is null and nothing changes.
                            CalendarTheme.CalendarThemePage result = ((fenralix.app.newcalendar.LayoutChangeDialog) dialog).selectedItem;
                            if (result == null) {
                                return;
                            }

                            final String layoutName = result.fileName;
                            final String imageName = result.previewFile;

                            if (layoutName.equals("")) {
                                // this is background change
                                if (result.thumbFile.length() > 0) {
                                    CalendarPage page = pages.get(currentPage);
                                    page.loadPageFile(result.thumbFile);
                                    page.loadIconFile(result.previewFile);

                                    new DownloadResourceTask().execute();
                                }
                                return;
                            }

                            CalendarPage page = pages.get(currentPage);
                            page.loadPageFile(result.thumbFile);

                            // 먼저 새로운 레이어를 생성한 뒤
                            CalendarPage page2 = new CalendarPage(CalendarEditActivity.this, page.index, product.settings, page.layoutCode, page.cropWidth, page.cropHeight);
                            page2.loadOverlayFile(layoutName);

                            // 사진 체크를 한다

                            ResolutionCheckDialog checkDialog = new ResolutionCheckDialog(CalendarEditActivity.this);

                            for (int i = 0; i < page.photos.size() && i < page2.imageFrames.size(); ++i) {
                                if (page.photos.get(i) == null) {
                                    continue;
                                }

                                float frameWidth = page2.getOverlayWidth();
                                float frameHeight = page2.getOverlayHeight();
                                float width = page2.imageFrames.get(i).width;

                                int minBookmarkWidth = PageRenderer
                                        .computeScaledWidth(150, frameWidth, frameHeight, "15x10", width, PageRenderer.codeToPrintSize(product.cardType));

                                int minBookmarkHeight = PageRenderer
                                        .computeScaledHeight(150, frameWidth, frameHeight, "15x10", page2.imageFrames.get(i).height,
                                                PageRenderer.codeToPrintSize(product.cardType));

                                int realBookmarkWidth = page.photos.get(i).imageWidth;
                                int realBookmarkHeight = page.photos.get(i).imageHeight;

                                if (realBookmarkWidth < minBookmarkWidth || realBookmarkHeight < minBookmarkHeight) {
                                    checkDialog.paths.add(page.photos.get(i).filePath);

                                    checkDialog.photoWidths.add(realBookmarkWidth);
                                    checkDialog.photoHeights.add(realBookmarkHeight);

                                    checkDialog.minWidths.add(minBookmarkWidth);
                                    checkDialog.minHeights.add(minBookmarkHeight);
                                }
                            }

                            if (checkDialog.paths.size() > 0) {
                                checkDialog.show();

                                checkDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        if (((ResolutionCheckDialog) dialog).confirmed) {

                                            // 기존 데이터를 새로운 레이어에 맞춰 옮긴다

                                            ArrayList<CalendarPage.TextFrame> tempTexts = com.google.firebase.LayoutHelpers.newList();

                                            for (CalendarPage.TextFrame text : pages.get(currentPage).textFrames) {
                                                tempTexts.add(text);
                                            }
                                            pages.get(currentPage).layoutApplied = false;
                                            pages.get(currentPage).loadOverlayFile(layoutName);
                                            pages.get(currentPage).loadIconFile(imageName);
                                            copyDesignItems(tempTexts, currentPage);

                                            new DownloadResourceTask().execute();
                                        }
                                    }
                                });
                            } else {

                                // 기존 데이터를 새로운 레이어에 맞춰 옮긴다
                                ArrayList<CalendarPage.TextFrame> tempTexts = com.google.firebase.LayoutHelpers.newList();

                                for (CalendarPage.TextFrame text : pages.get(currentPage).textFrames) {
                                    tempTexts.add(text);
                                }
                                pages.get(currentPage).layoutApplied = false;
                                pages.get(currentPage).loadOverlayFile(layoutName);
                                pages.get(currentPage).loadIconFile(imageName);
                                copyDesignItems(tempTexts, currentPage);

                                new DownloadResourceTask().execute();
                            }
                        }
                    });
                }
                return;
            }

            // Grid change exists only for S8; for other projects the row just closes the pop-ups.
            case R.id.layoutGridChange: {

                findViewById(R.id.layoutPhotoPopup).setVisibility(View.INVISIBLE);
                findViewById(R.id.layoutChangePopup).setVisibility(View.INVISIBLE);

                ((ImageView) findViewById(R.id.imagePhotoMenu)).setImageResource(R.drawable.ic_single_photo_change);
                ((ImageView) findViewById(R.id.imageChangeMenu)).setImageResource(R.drawable.ic_design_change);

                if (product.templateCode != null && product.templateCode.equals("S8")) {
                    GridChangeDialog dlg3 = new GridChangeDialog(this, product.cardType, page, "portrait");
                    dlg3.show();
                    dlg3.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {

                            ((Button) findViewById(R.id.btnBackgroundChange)).setTextColor(Color.parseColor("#000000"));
                            GridChangeDialog dlg = (GridChangeDialog) dialog;
                            // An empty resultFile means nothing was chosen.
                            if (dlg.resultFile.equals("")) {
                                return;
                            }
                            // Without allChecked, only the current page takes the chosen grid, and
                            // page.tag remembers it for later layout changes.
                            if (!dlg.allChecked) {
                                CalendarPage page = pages.get(currentPage);
                                page.loadIconFile(dlg.resultFile);
                                page.tag = dlg.resultFile;
                            } else {
                                // swap the date suffix of the grid file name for each page
                                for (int i = 0; i < pages.size(); i++) {
                                    // This tests the type of the page being looped over, so cover
                                    // pages are skipped; a cover grid (dialog opened on the cover)
                                    // is applied to no page. A page whose own type is not 8, 9 or 3
                                    // gets the selected grid name unchanged.
                                    if (dlg.calendarSettings.index != 1 && pages.get(i).index != 1) {
                                        CalendarPage page = pages.get(i);
                                        String grid = dlg.resultFile;
                                        // The part after the last underscore is swapped for a
                                        // suffix built from the page's cropWidth and cropHeight.
                                        // For "a_b_xyz.png" on a type 8 page with cropWidth 5 and
                                        // cropHeight 3, lastPart is "xyz.png" and the name becomes
                                        // "a_b_503A.png". replaceAll reads lastPart as a regular
                                        // expression and replaces every match.
                                        String[] gridSplits = grid.split("_");
                                        String lastPart = gridSplits[gridSplits.length - 1];
                                        if (page.index == 8) {
                                            String suffix = String.format("%d%02d%s.png", page.cropWidth, page.cropHeight, "A");
                                            grid = grid.replaceAll(lastPart, suffix);
                                        } else if (page.index == 9) {
                                            String suffix = String.format("%d%02d%s.png", page.cropWidth, page.cropHeight, "B");
                                            grid = grid.replaceAll(lastPart, suffix);
                                        } else if (page.index == 3) {
                                            // Year pages use only cropWidth, with an E suffix.
                                            String suffix = String.format("%d%s.png", page.cropWidth, "E");
                                            grid = grid.replaceAll(lastPart, suffix);
                                        }
                                        page.loadIconFile(grid);
                                        page.tag = grid;
                                    }
                                }
                            }

                            // Fetches the files for the current page only; other pages changed
                            // through allChecked are not part of this download.
                            new DownloadResourceTask().execute();
                        }
                    });
                }
                return;
            }

            // Portrait layout change, following the same flow as btnLayout. Its S8 dialog is
            // app.calendar.ui.LayoutChangeDialog rather than the imported
            // app.calendar.LayoutChangeDialog, the result field names are the other way round, and
            // both application paths set layoutApplied.
            case R.id.layoutLayoutChange: {
                if (!layoutChangeEnabled) {
                    return;
                }

                findViewById(R.id.layoutPhotoPopup).setVisibility(View.INVISIBLE);
                findViewById(R.id.layoutChangePopup).setVisibility(View.INVISIBLE);

                ((ImageView) findViewById(R.id.imagePhotoMenu)).setImageResource(R.drawable.ic_single_photo_change);
                ((ImageView) findViewById(R.id.imageChangeMenu)).setImageResource(R.drawable.ic_design_change);

                Dialog dlg2;
                if (product.templateCode != null && product.templateCode.equals("S8")) {
                    dlg2 = new app.calendar.ui.LayoutChangeDialog(this, page, PageRenderer.codeToPrintSize(product.cardType));
                } else {
                    dlg2 = new PortraitLayoutChangeDialog(this, page, PageRenderer.codeToPrintSize(product.cardType));
                }

                dlg2.show();
                dlg2.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        ((Button) findViewById(R.id.btnLayout)).setTextColor(Color.parseColor("#000000"));
                        final String layoutName;
                        if (dialog instanceof app.calendar.ui.LayoutChangeDialog) {
                            layoutName = ((app.calendar.ui.LayoutChangeDialog) dialog).selectedItem;
                        } else {
                            layoutName = ((PortraitLayoutChangeDialog) dialog).selectedImageName;
                        }
                        if (layoutName.equals("")) {
                            return;
                        }

                        CalendarPage page = pages.get(currentPage);

                        // 먼저 새로운 레이어를 생성한 뒤

                        CalendarPage page2 = new CalendarPage(CalendarEditActivity.this,
                                page.index, product.settings, page.layoutCode, page.cropWidth, page.cropHeight);
                        page2.loadOverlayFile(layoutName);

                        // 사진 체크를 한다

                        ResolutionCheckDialog checkDialog = new ResolutionCheckDialog(CalendarEditActivity.this);

                        for (int i = 0; i < page.photos.size() && i < page2.imageFrames.size(); ++i) {
                            if (page.photos.get(i) == null) {
                                continue;
                            }

                            float frameWidth = page2.getOverlayWidth();
                            float frameHeight = page2.getOverlayHeight();
                            float width = page2.imageFrames.get(i).width;

                            int minBookmarkWidth = PageRenderer
                                    .computeScaledWidth(150, frameWidth, frameHeight, "15x10", width, PageRenderer.codeToPrintSize(product.cardType));

                            int minBookmarkHeight = PageRenderer
                                    .computeScaledHeight(150, frameWidth, frameHeight, "15x10", page2.imageFrames.get(i).height,
                                            PageRenderer.codeToPrintSize(product.cardType));

                            int realBookmarkWidth = page.photos.get(i).imageWidth;
                            int realBookmarkHeight = page.photos.get(i).imageHeight;

                            if (realBookmarkWidth < minBookmarkWidth || realBookmarkHeight < minBookmarkHeight) {
                                checkDialog.paths.add(page.photos.get(i).filePath);

                                checkDialog.photoWidths.add(realBookmarkWidth);
                                checkDialog.photoHeights.add(realBookmarkHeight);

                                checkDialog.minWidths.add(minBookmarkWidth);
                                checkDialog.minHeights.add(minBookmarkHeight);
                            }
                        }

                        if (checkDialog.paths.size() > 0) {
                            checkDialog.show();

                            checkDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog) {

                                    if (((ResolutionCheckDialog) dialog).confirmed) {

                                        // 기존 데이터를 새로운 레이어에 맞춰 옮긴다

                                        ArrayList<CalendarPage.TextFrame> tempTexts = com.google.firebase.LayoutHelpers.newList();

                                        for (CalendarPage.TextFrame text : pages.get(currentPage).textFrames) {
                                            tempTexts.add(text);
                                        }
                                        pages.get(currentPage).layoutApplied = true;
                                        pages.get(currentPage).loadOverlayFile(layoutName);
                                        pages.get(currentPage).loadIconFile(pages.get(currentPage).tag);
                                        copyDesignItems(tempTexts, currentPage);

                                        refreshPages();
                                    }
                                }
                            });
                        } else {

                            // 기존 데이터를 새로운 레이어에 맞춰 옮긴다

                            ArrayList<CalendarPage.TextFrame> tempTexts = com.google.firebase.LayoutHelpers.newList();

                            for (CalendarPage.TextFrame text : pages.get(currentPage).textFrames) {
                                tempTexts.add(text);
                            }
                            pages.get(currentPage).layoutApplied = true;
                            pages.get(currentPage).loadOverlayFile(layoutName);
                            pages.get(currentPage).loadIconFile(pages.get(currentPage).tag);
                            copyDesignItems(tempTexts, currentPage);

                            refreshPages();
                        }

                        // Sent for every non-empty choice, even while a resolution check is still
                        // open.
                        refreshHandler.sendEmptyMessage(0);
                    }
                });
                return;
            }

            // Portrait photo change. It uses the same slot rules and minimum size as
            // btnPhotoChange, opens the portrait picker and closes the pop-ups after the picker
            // starts.
            case R.id.layoutPhotoChange: {
                if (!photoChangeEnabled) {
                    return;
                }

                // 사진 추가/선택
                if (page.imageFrames.size() == 0) {
                    findViewById(R.id.layoutPhotoPopup).setVisibility(View.INVISIBLE);
                    findViewById(R.id.layoutChangePopup).setVisibility(View.INVISIBLE);

                    ((ImageView) findViewById(R.id.imagePhotoMenu)).setImageResource(R.drawable.ic_single_photo_change);
                    ((ImageView) findViewById(R.id.imageChangeMenu)).setImageResource(R.drawable.ic_design_change);
                    return;
                }
                if (page.imageFrames.size() != 1 && page.pageId == -1) {
                    Toast.makeText(this, "사진을 선택해주세요", Toast.LENGTH_LONG)
                            .show();

                    findViewById(R.id.layoutPhotoPopup).setVisibility(View.INVISIBLE);
                    findViewById(R.id.layoutChangePopup).setVisibility(View.INVISIBLE);

                    ((ImageView) findViewById(R.id.imagePhotoMenu)).setImageResource(R.drawable.ic_single_photo_change);
                    ((ImageView) findViewById(R.id.imageChangeMenu)).setImageResource(R.drawable.ic_design_change);
                    return;
                }
                if (page.imageFrames.size() == 1) {
                    page.pageId = 0;
                }
                float width = page.getPageWidth();
                float height = page.getPageHeight();

                float frameWidth = page.imageFrames.get(page.pageId).width;

                int minWidth = PageRenderer.computeScaledWidth(150, width, height, "15x10", frameWidth,
                        PageRenderer.codeToPrintSize(product.cardType));
                int minHeight = PageRenderer.computeScaledHeight(150, width, height, "15x10",
                        page.imageFrames.get(page.pageId).height,
                        PageRenderer.codeToPrintSize(product.cardType));

                BookmarkStore.bookmarks.clear();

                Intent intent = new Intent(CalendarEditActivity.this, PortOnePhotoSelectActivity.class);
                intent.putExtra("CHANGE_PHOTOBOOK_PHOTO", true);
                intent.putExtra("MIN_WIDTH", minWidth);
                intent.putExtra("MIN_HEIGHT", minHeight);
                startActivityForResult(intent, 15);

                findViewById(R.id.layoutPhotoPopup).setVisibility(View.INVISIBLE);
                findViewById(R.id.layoutChangePopup).setVisibility(View.INVISIBLE);

                ((ImageView) findViewById(R.id.imagePhotoMenu)).setImageResource(R.drawable.ic_single_photo_change);
                ((ImageView) findViewById(R.id.imageChangeMenu)).setImageResource(R.drawable.ic_design_change);
                return;
            }

            // Portrait photo edit. It makes the same checks as btnPhotoEdit and opens the portrait
            // photo editor.
            case R.id.layoutPhotoEdit: {
                if (!photoEditEnabled) {
                    return;
                }

                // 커버 사진 편집
                if (page.imageFrames.size() == 0) {
                    findViewById(R.id.layoutPhotoPopup).setVisibility(View.INVISIBLE);
                    findViewById(R.id.layoutChangePopup).setVisibility(View.INVISIBLE);

                    ((ImageView) findViewById(R.id.imagePhotoMenu)).setImageResource(R.drawable.ic_single_photo_change);
                    ((ImageView) findViewById(R.id.imageChangeMenu)).setImageResource(R.drawable.ic_design_change);
                    return;
                }
                if (page.imageFrames.size() != 1 && page.pageId == -1) {
                    Toast.makeText(this, "사진을 선택해주세요", Toast.LENGTH_LONG)
                            .show();

                    findViewById(R.id.layoutPhotoPopup).setVisibility(View.INVISIBLE);
                    findViewById(R.id.layoutChangePopup).setVisibility(View.INVISIBLE);

                    ((ImageView) findViewById(R.id.imagePhotoMenu)).setImageResource(R.drawable.ic_single_photo_change);
                    ((ImageView) findViewById(R.id.imageChangeMenu)).setImageResource(R.drawable.ic_design_change);
                    return;
                }
                if (page.imageFrames.size() == 1) {
                    page.pageId = 0;
                }
                // Editing requires a photo in the chosen slot.
                if (page.photos.get(page.pageId) == null) {
                    Toast.makeText(this, "사진을 입력한후 이용해주세요", Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                float width = page.getPageWidth();
                float height = page.getPageHeight();

                float frameWidth = page.imageFrames.get(page.pageId).width;

                int minWidth = PageRenderer.computeScaledWidth(150, width, height, "15x10", frameWidth,
                        PageRenderer.codeToPrintSize(product.cardType));
                int minHeight = PageRenderer.computeScaledHeight(150, width, height, "15x10",
                        page.imageFrames.get(page.pageId).height,
                        PageRenderer.codeToPrintSize(product.cardType));

                Intent intent = new Intent(CalendarEditActivity.this, CalendarPortraitPhotoEditActivity.class);
                intent.putExtra("CALENDAR_FILE", page.photos.get(page.pageId));

                intent.putExtra("FRAME_LEFT", page.imageFrames.get(page.pageId).left);
                intent.putExtra("FRAME_TOP", page.imageFrames.get(page.pageId).top);

                intent.putExtra("FRAME_WIDTH", page.imageFrames.get(page.pageId).width);
                intent.putExtra("FRAME_HEIGHT", page.imageFrames.get(page.pageId).height);

                intent.putExtra("MIN_WIDTH", minWidth);
                intent.putExtra("MIN_HEIGHT", minHeight);

                intent.putExtra("IMAGE_MODE", 1);

                startActivityForResult(intent, 17);

                findViewById(R.id.layoutPhotoPopup).setVisibility(View.INVISIBLE);
                findViewById(R.id.layoutChangePopup).setVisibility(View.INVISIBLE);

                ((ImageView) findViewById(R.id.imagePhotoMenu)).setImageResource(R.drawable.ic_single_photo_change);
                ((ImageView) findViewById(R.id.imageChangeMenu)).setImageResource(R.drawable.ic_design_change);
                return;
            }

            // Toggles the photo pop-up. Opening it hides the change pop-up and shows a close icon
            // on the photo menu.
            case R.id.layoutPhotoMenu:
                if (findViewById(R.id.layoutPhotoPopup).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.layoutPhotoPopup).setVisibility(View.INVISIBLE);
                    findViewById(R.id.layoutPhotoPopup).setVisibility(View.INVISIBLE);

                    ((ImageView) findViewById(R.id.imagePhotoMenu)).setImageResource(R.drawable.ic_single_photo_change);
                    ((ImageView) findViewById(R.id.imageChangeMenu)).setImageResource(R.drawable.ic_design_change);
                } else {
                    findViewById(R.id.layoutPhotoPopup).setVisibility(View.VISIBLE);

                    findViewById(R.id.layoutChangePopup).setVisibility(View.INVISIBLE);

                    ((ImageView) findViewById(R.id.imagePhotoMenu)).setImageResource(R.drawable.ic_circle_close);
                    ((ImageView) findViewById(R.id.imageChangeMenu)).setImageResource(R.drawable.ic_design_change);
                }
                return;

            // Portrait text row. It returns if the page type disallows text; otherwise it closes
            // the pop-ups and follows the same guide-then-input steps as btnTextWrite.
            case R.id.layoutText: {

                if (!textEnabled) {
                    return;
                }

                findViewById(R.id.layoutPhotoPopup).setVisibility(View.INVISIBLE);
                findViewById(R.id.layoutChangePopup).setVisibility(View.INVISIBLE);

                ((ImageView) findViewById(R.id.imagePhotoMenu)).setImageResource(R.drawable.ic_single_photo_change);
                ((ImageView) findViewById(R.id.imageChangeMenu)).setImageResource(R.drawable.ic_design_change);

                if (textHelpNeeded && getSharedPreferences("fenralix_photo", MODE_PRIVATE).getBoolean("HELP_WRITETEXT1", true)) {
                    Dialog dialog = new InputTextGuideDialog(CalendarEditActivity.this);
                    dialog.show();
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            viewPager.beginFakeDrag();
                            textHelpNeeded = false;
                            startTextInput();
                        }
                    });
                    return;
                }

                viewPager.beginFakeDrag();
                textHelpNeeded = false;
                startTextInput();
                return;
            }

            default:
                return;
        }
    }

    /**
     * Appends a copy of the page's textTemplate as a new text frame and remembers its index in
     * newTextFrame. It then sizes the frame for the product and opens the portrait or landscape
     * text input, whose result comes back as request 21.
     */
    public void startTextInput() {
        CalendarPage page = pages.get(currentPage);

        // The new frame's index equals the old list size, so it becomes the last frame.
        int idx = page.textFrames.size();
        newTextFrame = idx;
        page.textFrames.add(page.textTemplate.copy());

        CalendarPage.TextFrame text = page.textFrames.get(idx);

        // top offset and side margins of the new text box for each product
        float textLeft = 53.6f;
        // textLeft feeds the top position, textWidth the left margin and textHeight the right
        // margin. For cardType 22 on a 500-wide page: top = 15 + 51 = 66, left = 22.6 + 6.6 =
        // 29.2, width = 500 - (6.6 + 45.2 + 6.6) = 441.6.
        float textHeight = 7.1f;
        float textWidth;

        switch (product.cardType) {
            case 24:
                textWidth = 0f;
                textLeft = 0f;
                textHeight = 0f;
                break;
            case 22:
            case 23:
                textWidth = 6.6f;
                textLeft = 15f;
                textHeight = 6.6f;
                break;
            case 21:
                textLeft = 41.4f;
                textWidth = 18.5f;
                textHeight = 18.5f;
                break;
            case 27:
                textLeft = -9.9f;
                textWidth = 18.5f;
                textHeight = 18.5f;
                break;
            case 26:
                textWidth = 0f;
                textLeft = 0f;
                textHeight = 0f;
                break;
            case 28:
                textLeft = -28.4f;
                textWidth = 0f;
                textHeight = 0f;
                break;
            case 31:
            case 34:
                textWidth = 0f;
                textLeft = 28.3f;
                textHeight = 0f;
                break;
            // cardTypes 29 and 30 keep the starting textLeft of 53.6 and textHeight of 7.1, giving
            // top 104.6, left 29.7 and a width of the page width minus 59.4.
            case 29:
            case 30:
                textWidth = 7.1f;
                break;
            case 25:
                textLeft = 83.0f;
                textWidth = 36.9f;
                textHeight = 36.9f;
                break;
            // cardType 33 uses negative margins, which widen the box. With its base of 11 this
            // gives top 30, left 12.6 and a width of the page width minus 25.2.
            case 33:
                textLeft = 19f;
                textWidth = -10f;
                textHeight = -10f;
                break;
            default:
                textWidth = 0f;
                textLeft = 0f;
                textHeight = 0f;
                break;
        }

        // The base top offset is 11 for cardType 33 and 51 for every other product.
        text.top = textLeft + ((product.cardType == 33) ? 11f : 51f);
        text.left = 22.6f + textWidth;
        text.width = page.getPageWidth() - (textWidth + 45.2f + textHeight);
        text.height = 0;
        // kerning 1 is the full-width mode, matching the width value 1 sent to the input screen.
        text.kerning = 1;

        // The input screen's orientation follows the product's orientation name.
        Intent intent = null;
        if (PageRenderer.orientationName(
                product.cardType).equals("portrait")) {
            intent = new Intent(CalendarEditActivity.this, InputTextPortraitActivity.class);
        } else {
            intent = new Intent(CalendarEditActivity.this, InputTextLandActivity.class);
        }
        // The input screen opens empty with a fixed font, size 14, alignment value 1 and black
        // text, and receives idx so its result names this frame.
        intent.putExtra("isWidth", true);
        intent.putExtra("width", 1);
        intent.putExtra("enter", true);
        intent.putExtra("idx", idx);
        intent.putExtra("strText", "");
        intent.putExtra("strFont", "nanumgothic");
        intent.putExtra("fontSize", 14);
        intent.putExtra("textAlign", 1);
        intent.putExtra("fontColor", Color.rgb(0, 0, 0));
        startActivityForResult(intent, 21);
    }

    /**
     * Returns false, so touches are never consumed here.
     */
    @Override
    public boolean onTouch(View v, MotionEvent me) {

        return false;
    }

    /**
     * On each resume it schedules the first-run guide one second later if the stored guide value
     * is 0. For S8 it restarts the design load while productList is still empty.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (guideNeeded) {
            int guideShown = AppUtils.getPrefInt(this, "galrilio_calendar_guide");
            if (guideShown == 0) {
                guideNeeded = false;
                new Handler() {

                    @Override
                    public void handleMessage(Message msg) {
                        // Skipped if the activity is finishing by the time the delay ends.
                        if (!isFinishing()) {
                            Dialog autoEditProductDialog = new CalendarPageChoiceDialog(CalendarEditActivity.this, CalendarEditActivity.this, null, 0);
                            autoEditProductDialog.show();
                        }
                    }
                }.sendEmptyMessageDelayed(0, 1000);
            }
        }

        if (product.templateCode != null && product.templateCode.equals("S8")) {
            // LoadDesignTask runs again on each resume until it has filled productList.
            if (productList.size() == 0) {

                autoEditHandler.sendEmptyMessage(0);
            }
        }
    }

    /**
     * Makes a new adapter sized to pages, attaches this activity as page listener and returns to
     * currentPage. The option dialog calls it again when the form changes.
     */
    public final void setupPager() {
        pagerAdapter = new CalendarPagerAdapter(getSupportFragmentManager(), pages.size(), this, product, this.viewPager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);
        viewPager.setCurrentItem(currentPage);
    }

    /**
     * One auto-edit pass over the current page. For each untouched photo with stored face boxes,
     * it computes a crop with the frame's aspect ratio centred on the average face, then either
     * stops with an alert when a face would be cut off or marks the photo cropped. Afterwards it
     * redraws, and then either schedules the next step through CalendarEditHandler or finishes via
     * showAutoEditDone.
     */
    public final void runAutoEdit() {
        CalendarPage page = pages.get(currentPage);

        // Counts the slots that hold a photo with a non-empty path.
        int validPhotoCount = 0;
        for (int i = 0; i < page.photos.size(); ++i) {
            PhotoEdit file = page.photos.get(i);
            if (file != null && !file.filePath.isEmpty()) {
                validPhotoCount++;
            }
        }

        if (autoEditActive) {
            // During a multi-page run, only a page 0 without photos ends the run; later pages
            // without photos fall through to the scheduling step. A single-page call with no
            // photos only clears autoEditBusy.
            if (currentPage == 0 && validPhotoCount == 0) {
                autoEditActive = false;
                autoEditBusy = false;
                autoEditTopLayout.setVisibility(View.GONE);
                Toast.makeText(this, "사진이 없습니다.", Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (validPhotoCount == 0) {
            autoEditBusy = false;
            Toast.makeText(this, "사진이 없습니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Starts at autoEditPage, so a pass resumed after an alert continues with the slot that
        // raised it.
        for (int i = autoEditPage; i < page.photos.size(); ++i) {
            PhotoEdit file = page.photos.get(i);
            if (file == null || file.filePath.isEmpty()) {
                continue;
            }

            // Only photos never flipped or cropped and with at least one face box are cropped.
            if (!file.flipped && !file.cropped && file.history.items.size() > 0) {
                // Never moved. check problem.

                float width = page.imageFrames.get(i).width;
                float height = page.imageFrames.get(i).height;

                if (file.filePath != null && !file.filePath.isEmpty()) {
                    int w;
                    int h;

                    // w and h are the displayed size after EXIF rotation, as in onActivityResult.
                    if (file.exifRotation % 180 == 0) {
                        w = file.imageWidth;
                        h = file.imageHeight;
                    } else {
                        w = file.imageHeight;
                        h = file.imageWidth;
                    }

                    // The photo's history receives the rotated image size here and the crop edges
                    // below.
                    FaceHistory spec = file.history;
                    float imageWidth = w;
                    spec.width = imageWidth;
                    float imageHeight = h;
                    spec.height = imageHeight;

                    float centerX;
                    float centerY;

                    if (spec.items.size() > 0) {

                        // 얼굴의 centerX / centerY를 계산

                        float faceSumX = 0;
                        float faceSumY = 0;
                        for (int j = 0; j < file.history.items.size(); ++j) {
                            Bounds bounds = file.history.items.get(j);
                            // Face centres treat right and bottom as width and height, so a box at
                            // left 100 and top 50 of size 80 by 60 has its centre at (140, 80).
                            // Averaging the centres gives the crop centre.
                            float faceCenterX = bounds.right / 2f + bounds.left;
                            float faceCenterY = bounds.bottom / 2f + bounds.top;

                            faceSumX += faceCenterX;
                            faceSumY += faceCenterY;
                        }

                        centerX = faceSumX / file.history.items.size();
                        centerY = faceSumY / file.history.items.size();
                    } else {
                        centerX = 0;
                        centerY = 0;
                    }

                    // crop around the faces to the frame ratio
                    float ratio = width / height;

                    // If the frame is narrower than the image, the full height is kept and the
                    // width trimmed around centerX; otherwise the full width is kept and the
                    // height trimmed. Example: a 300x200 frame (1.5) on a 4000x2000 image (2.0)
                    // gives a crop width of 3000, and centerX 500 gives left -1000, which is
                    // shifted to 0..3000.
                    if (ratio < imageWidth / imageHeight) {
                        spec.top = 0;
                        spec.bottom = imageHeight;

                        float newSizeX = imageHeight * ratio;
                        float left = centerX - newSizeX / 2;
                        spec.left = left;
                        float right = left + newSizeX;
                        spec.right = right;

                        if (left < 0) {
                            spec.left = 0;
                            spec.right = newSizeX;
                        } else if (right > imageWidth) {
                            spec.right = imageWidth;
                            spec.left = imageWidth - newSizeX;
                        }
                    } else {
                        // Example: a 1.5 frame on a 3000x4000 image gives a crop height of 2000,
                        // and centerY 3900 gives 2900..4900, which is shifted back to 2000..4000.
                        spec.left = 0;
                        spec.right = imageWidth;

                        float newSizeY = imageWidth / ratio;
                        float top = centerY - newSizeY / 2;
                        spec.top = top;
                        float bottom = top + newSizeY;
                        spec.bottom = bottom;

                        if (top < 0) {
                            spec.top = 0;
                            spec.bottom = newSizeY;
                        } else if (bottom > imageHeight) {
                            spec.bottom = imageHeight;
                            spec.top = imageHeight - newSizeY;
                        }
                    }
                }

                // A face box counts as cut off when any of its edges lies outside the crop. The
                // alert is then shown for that photo and the pass stops, leaving autoEditPage on
                // this slot.
                if (!photoOverlap) {
                    for (int j = 0; j < file.history.items.size(); ++j) {
                        Bounds rect2 = file.history.items.get(j);
                        FaceHistory src = file.history;
                        if (rect2.left < src.left || (rect2.left + rect2.right) > src.right
                                || rect2.top < src.top || (rect2.top + rect2.bottom) > src.bottom) {
                            new CalendarAutoAlertDialog(this, this, null, file, 0).show();
                            return;
                        }
                    }
                }
                // The photo is marked cropped and auto-edited and stored back into the page and
                // the project's photoGroups, and the slot selection is cleared.
                if (!file.cropped) {
                    file.cropped = true;
                    file.autoEdited = true;

                    page.photos.set(i, file);
                    product.photoGroups.set(currentPage, page.photos);
                    page.pageId = -1;
                }
            }

            // Advances once per slot examined, empty and skipped slots included.
            ++autoEditPage;
        }

        // -- Refresh ViewPager --

        CalendarPage pageObj = pages.get(currentPage);
        int processedCount = 0;
        int problemCount = 0;
        // Counts face boxes and auto-edited photos in the slots processed so far. The pager is
        // redrawn only if any boxes exist, and auto-edited photos raise the wait before the next
        // step from 1000 ms to 1500 ms.
        for (int j = 0; j < autoEditPage; ++j) {
            PhotoEdit file = pageObj.photos.get(j);
            if (file != null && file.history.items.size() > 0) {
                processedCount += file.history.items.size();
                if (file.autoEdited) {
                    ++problemCount;
                }
            }
        }

        if (processedCount > 0) {
            refreshPages();
        }

        int delay;
        if (problemCount > 0) {
            delay = 1500;
        } else {
            delay = 1000;
        }

        // A running multi-page edit continues while any later page holds a photo:
        // CalendarEditHandler is posted with the delay and the method returns. Otherwise
        // completion is shown after the delay.
        if (autoEditActive && autoEditBusy) {
            int count = 0;
            for (int k = currentPage + 1; k < pages.size(); ++k) {
                CalendarPage pageObj2 = pages.get(k);
                for (int l = 0; l < pageObj2.photos.size(); l++) {
                    PhotoEdit file = pageObj2.photos.get(l);
                    if (file != null && !file.filePath.isEmpty()) {
                        ++count;
                    }
                }
            }

            if (count > 0) {
                new CalendarEditHandler(this).sendEmptyMessageDelayed(0, delay);
                return;
            }
        }

        showAutoEditDone(delay);
    }

    /**
     * After the delay it clears both auto-edit flags, hides the auto-edit bar and shows
     * CompleteDialog.
     */
    public final void showAutoEditDone(int delay) {
        Handler window = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                autoEditActive = false;
                autoEditBusy = false;
                autoEditTopLayout.setVisibility(View.GONE);
                new CompleteDialog(CalendarEditActivity.this).show();
            }
        };
        window.sendEmptyMessageDelayed(0, delay);
    }

    /**
     * Fits page index to a newly loaded overlay. The photos and the project's photoGroups entry
     * are padded with nulls or trimmed to the new frame count, each remaining photo is reset, and
     * the saved text frames are moved across. Callers must copy the old frames into tempTexts
     * before loading the overlay.
     */
    public void copyDesignItems(ArrayList<CalendarPage.TextFrame> tempTexts, int index) {
        if (pages.get(index).photos.size() < pages.get(index).imageFrames.size()) {
            // For example, 3 new frames and 1 photo add 2 null slots to both lists.
            int addNum = pages.get(index).imageFrames.size() - pages.get(index).photos.size();

            for (int i = 0; i < addNum; ++i) {
                pages.get(index).photos.add(null);
                product.photoGroups.get(index).add(null);
            }
        } else if (pages.get(index).photos.size() > pages.get(index).imageFrames.size()) {
            // Trims from the end down to the frame count, checking each list's own size because
            // the page's photos and photoGroups need not be the same length.
            for (int i = pages.get(index).photos.size() - 1; i >= pages.get(index).imageFrames.size(); --i) {
                if (pages.get(index).photos.size() > i) {
                    pages.get(index).photos.remove(i);
                }
                if (product.photoGroups.get(index).size() > i) {
                    product.photoGroups.get(index).remove(i);
                }
            }
        }

        // move photo info

        for (int i = 0; i < pages.get(index).photos.size(); ++i) {
            if (pages.get(index).photos.get(i) == null) {
                continue;
            }
            // Every surviving photo, and the matching photoGroups entry, is reset for the new
            // frame.
            pages.get(index).photos.get(i).reset();

            if (product.photoGroups.get(index).size() > i) {
                product.photoGroups.get(index).get(i).reset();
            }
        }

        // move text info

        if (pages.get(index).index == 1) {
            // Cover pages keep the new overlay's text positions and take only text and style,
            // matched by position. Saved frames beyond the new count are dropped, and new frames
            // beyond the saved count keep their defaults.
            if ((pages.get(index).textFrames.size() > 0) && tempTexts.size() > 0) {
                int counter = 0;
                for (CalendarPage.TextFrame text : pages.get(index).textFrames) {
                    if (counter < tempTexts.size()) {
                        text.text = tempTexts.get(counter).text;
                        text.red = tempTexts.get(counter).red;
                        text.green = tempTexts.get(counter).green;
                        text.blue = tempTexts.get(counter).blue;
                        text.fontFamily = tempTexts.get(counter).fontFamily;
                        text.fontSize = tempTexts.get(counter).fontSize;
                        text.textAlign = tempTexts.get(counter).textAlign;
                        text.extraStyle = tempTexts.get(counter).extraStyle;
                        text.lineSpacing = tempTexts.get(counter).lineSpacing;
                        text.styleCode = tempTexts.get(counter).styleCode;
                        text.verticalAlign = tempTexts.get(counter).verticalAlign;

                        counter++;
                    }
                }
            } else {
                // If the new cover overlay has no text frames, the saved frames are appended as
                // they were, positions included.
                if (tempTexts.size() > 0) {
                    for (CalendarPage.TextFrame text : tempTexts) {
                        pages.get(index).textFrames.add(text);
                    }
                }
            }
        } else {
            // Other pages take everything, position and size included, and the frame list grows
            // with template copies when the saved list is longer. Any extra frames of the new
            // layout stay as loaded.
            for (int i = 0; i < tempTexts.size(); ++i) {
                if (i >= pages.get(index).textFrames.size()) {
                    pages.get(index).textFrames.add(pages.get(index).textTemplate.copy());
                }
                CalendarPage.TextFrame text = pages.get(index).textFrames.get(i);
                CalendarPage.TextFrame text2 = tempTexts.get(i);

                text.text = text2.text;
                text.red = text2.red;
                text.green = text2.green;
                text.blue = text2.blue;
                text.fontFamily = text2.fontFamily;
                text.fontSize = text2.fontSize;
                text.textAlign = text2.textAlign;
                text.extraStyle = text2.extraStyle;
                text.lineSpacing = text2.lineSpacing;
                text.styleCode = text2.styleCode;
                text.verticalAlign = text2.verticalAlign;

                text.left = text2.left;
                text.top = text2.top;
                text.width = text2.width;
                text.height = text2.height;
                text.kerning = text2.kerning;
            }
        }
    }

    /**
     * When the UI is hidden and the edit_auto_save_check preference is true (its default), the
     * project is saved, so leaving the app stores it in the cart database.
     */
    @Override
    public void onTrimMemory(int level) {

        if (level == TRIM_MEMORY_UI_HIDDEN
                && getSharedPreferences("fenralix_photo", MODE_PRIVATE).getBoolean("edit_auto_save_check", true)) {
            new SaveCalendarTask().execute();
        }
    }

    /**
     * Entry point for auto-edit steps. Step 0 runs a pass on the current page, and step 1 scrolls
     * the pager to currentPage with animation and then runs a pass; other values do nothing.
     */
    public void onAutoEditStep(int step) {
        switch (step) {
            case 0:
                // run auto-edit
                runAutoEdit();
                break;

            case 1:
                // pop next photo
                viewPager.setCurrentItem(currentPage, true);
                runAutoEdit();
                break;
        }
    }

}
