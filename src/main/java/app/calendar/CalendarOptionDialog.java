/*
 * Shows a dialog that edits a calendar project's options: start month, print size, month count,
 * paper finish and whether the design's calendar form is on. The constructor takes the size, paper
 * and form choices from its arguments and the month count from the project, and onCreate builds
 * the labels and binds every button to onClick. Each picker opens a sub-dialog whose dismiss
 * listener updates the dialog's fields and redraws the summary through refreshPriceViews. Apply
 * writes light changes straight into the project and closes. A change of start month, size or
 * month count needs a confirmation, after which SaveCalendarTask rebuilds the pages in the
 * background, moves the existing photos onto them and replaces the static page lists of the
 * portrait or landscape edit activity.
 */
package app.calendar;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.DownloadAndMeasure;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Vector;

import app.calendar.ui.CalendarDraft;
import app.calendar.ui.CalendarProject;
import app.calendar.ui.LayoutItem;
import app.calendar.ui.PhotoEdit;
import pricing.LayoutCalculator;
import app.model.Bounds;
import app.printsquare.PriceFormatter;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import util.PathUtil;
import app.upload.OkCancelDialog;
import app.upload.LoadingDialog;
import app.upload.PaperSelectDialog;
import fenralix.app.R;
import fenralix.app.newcalendar.CalendarEditActivity;
import fenralix.app.newcalendar.CalendarEditLandscapeActivity;
import fenralix.app.newcalendar.CalendarPage;
import fenralix.app.newcalendar.CalendarTheme;

public class CalendarOptionDialog extends Dialog implements View.OnClickListener {
    public Context context;
    public CalendarDraft calendarInfo;
    /**
     * Every size entry handed in by the caller; filterSizeOptions narrows it into filteredSizes,
     * which is what the size picker shows and indexes into.
     */
    public ArrayList<BackgroundItem> allSizes = new ArrayList<>();
    public ArrayList<BackgroundItem> filteredSizes = new ArrayList<>();
    /**
     * Size chosen in the picker; it replaces the project's size only after a confirmed apply, and
     * its price strings drive refreshPriceViews.
     */
    public BackgroundItem selectedSize = new BackgroundItem();
    /**
     * Number of months, not raw pages: the constructor divides the project's page count by the
     * size group, and apply multiplies it back.
     */
    public int pageCount = 12;
    public ArrayList<LayoutItem> imageItems = new ArrayList<>();
    public ArrayList<CalendarTheme> calendarPages = new ArrayList<>();
    public CalendarProject calendarData;
    public CalendarTheme editPage;
    /**
     * Month count at construction; apply compares it with pageCount to decide whether the pages
     * must be rebuilt.
     */
    public int originalPageCount = 12;
    /**
     * Size key at construction; apply compares it with selectedSize.size to detect a size change.
     */
    public String currentSizeKey = "";
    public int originalStartMonthIndex;
    public int startMonthIndex;
    public Drawable uncheckedIcon;
    public Drawable checkedIcon;
    /**
     * Numeric code of the project's size; it stays at the constructor value until a confirmed
     * apply, so the size picker's matching uses the old code.
     */
    public int sizeCode = 0;
    public String layoutKey = "";
    /**
     * 0 hides the design's calendar form and 1 shows it; apply copies it into
     * calendarData.highlight.
     */
    public int formOption = 0;
    /**
     * Set true only by the form buttons and false at the end of onCreate; when true, apply and the
     * rebuild take each page's showControls from formOption.
     */
    public Boolean formEdited;
    public String[] paperTypes;
    /**
     * Index into paperTypes; when paperTypes has one entry, onCreate forces it to 0 so it stays in
     * range.
     */
    public int paperTypeIndex = 1;
    public int originalPaperTypeIndex = 1;
    /**
     * Discounted price last computed by refreshPriceViews; a confirmed apply stores it in
     * calendarData.style.
     */
    public int discountPrice = 0;
    /**
     * One list per rebuilt page with one entry per image frame; only its sizes are read, to know
     * how many photos each new page takes.
     */
    public ArrayList<ArrayList<Boolean> > selectionGrid = new ArrayList<>();
    public String[] startMonthLabels;
    /**
     * Set when options were changed; applied is set only by a confirmed apply. Both flags are
     * public for the code that opens the dialog.
     */
    public boolean changed = false;
    public Boolean applied = false;

    /**
     * Copies the caller's lists, current size, form option and paper index, then derives the size
     * code and month count. No view is touched here, because the content view exists only after
     * onCreate.
     */
    public CalendarOptionDialog(Context context, CalendarDraft paramCalendarResponse, ArrayList<BackgroundItem> paramArrayList1, ArrayList<LayoutItem> paramArrayList2, ArrayList<CalendarTheme> paramArrayList3, BackgroundItem paramBackgroundItem, int paramInt1, int paramInt2, CalendarTheme paramCalendarPage, CalendarProject paramCalendarData) {
        super(context);
        this.context = context;
        this.calendarInfo = paramCalendarResponse;
        this.allSizes = paramArrayList1;
        this.imageItems = paramArrayList2;
        this.calendarPages = paramArrayList3;
        this.selectedSize = paramBackgroundItem;
        this.currentSizeKey = paramBackgroundItem.size;
        this.formOption = paramInt1;
        this.paperTypeIndex = paramInt2;
        this.originalPaperTypeIndex = paramInt2;
        this.sizeCode = PageRenderer.paperSizeToCode(this.currentSizeKey);
        this.editPage = paramCalendarPage;
        this.calendarData = paramCalendarData;
        // The project's page count holds two extra pages plus the months times the size group, so
        // a project of 26 pages with group 2 gives (26 - 2) / 2 = 12 months.
        int pageType = PageRenderer.sizeGroup(paramCalendarData.cardType);
        this.pageCount = (this.calendarData.pageCount - 2) / pageType;
        this.originalPageCount = this.pageCount;
    }

    /**
     * Rebuilds filteredSizes from allSizes for the picker and hides the size row when it would
     * offer one choice or none. It calls findViewById, so it must run after onCreate has set the
     * content view.
     */
    public void filterSizeOptions() {
        this.filteredSizes.clear();
        // Keep the current size plus enabled sizes of the same size group
        for (BackgroundItem size : this.allSizes) {
            try {
                // sizeCode - 21 indexes the alternate size table; any exception for an entry, an
                // index out of range for example, skips that entry because of the catch below.
                String thisSize = StoragePaths.paperSizeCodesAlt[this.sizeCode - 21];
                // The current size is kept even when its display flag is not "on". Other sizes
                // need "on" and must fall in the same one of the two size groups listed below.
                if (thisSize.equals(size.size)) {
                    this.filteredSizes.add(size);
                } else if (size.display.equals("on")) {
                    if ((thisSize.equals("8x6") || thisSize.equals("11x8D") || thisSize.equals("11x8L") || thisSize.equals("15x10")) && (size.size.equals("8x6") || size.size.equals("11x8D") || size.size.equals("11x8L") || size.size.equals("15x10"))) {
                        this.filteredSizes.add(size);
                    } else if ((thisSize.equals("11x16") || thisSize.equals("15x22") || thisSize.equals("20x28")) && (size.size.equals("11x16") || size.size.equals("15x22") || size.size.equals("20x28"))) {
                        this.filteredSizes.add(size);
                    }
                }
            } catch (Exception ignored) {}
        }
        // With one entry or none there is nothing to switch to, so the size row becomes invisible;
        // btnSize checks the same count and returns.
        if (this.filteredSizes.size() <= 1)
            findViewById(R.id.imageSizeOption).setVisibility(View.INVISIBLE);
    }

    /**
     * Redraws the start month, size name and dimensions, month count, paper finish and both prices
     * from the current fields. Every picker calls it after a selection, so the summary always
     * shows the unsaved choices.
     */
    public void refreshPriceViews() {
        TextView display_startDate = findViewById(R.id.txtStartYearMonth);
        display_startDate.setText(this.startMonthLabels[this.startMonthIndex]);
        TextView txtSize = findViewById(R.id.txtSize);
        txtSize.setText(selectedSize.name);
        int index = PageRenderer.indexOfCode(selectedSize.size);
        // The dimension text is looked up through the size's index, and "cm" is removed because
        // the layout adds its own unit.
        String size = StoragePaths.paperSizeDimensions[index].replaceAll("cm", "");
        TextView txtSizeCm = findViewById(R.id.txtSizeCm);
        txtSizeCm.setText(size);
        TextView txtPage = findViewById(R.id.txtPage);
        txtPage.setText(String.format("%d개월", new Object[] { Integer.valueOf(this.pageCount) }));
        TextView txtPaperType = findViewById(R.id.txtPaperType);
        txtPaperType.setText(this.paperTypes[this.paperTypeIndex]);
        // The price fields are strings; a non-numeric value throws NumberFormatException here and
        // nothing below is updated.
        int sellingPrice = Integer.parseInt(selectedSize.sellingPrice);
        discountPrice = Integer.parseInt(selectedSize.discountPrice);
        int pre_pageCount = Integer.parseInt(selectedSize.min);
        // Prices are recomputed only when the size has a positive minimum and more than 12 months
        // are chosen. Otherwise the base prices stand, so 12 months or fewer always show the
        // stored prices.
        if (pre_pageCount > 0 && this.pageCount - 12 > 0) {
            int pre_price = Integer.parseInt(selectedSize.pagePrice);
            this.discountPrice =
                    LayoutCalculator.calculatePrice(this.pageCount, -12, pre_price, pre_pageCount, this.discountPrice);
            sellingPrice =
                    LayoutCalculator.calculatePrice(this.pageCount, -12, pre_price, pre_pageCount, sellingPrice);
        }
        // Groups thousands, so 12500 is formatted as 12,500 before the currency suffix is
        // attached.
        DecimalFormat decim = new DecimalFormat("#,##0");
        TextView txtSellingPrice = findViewById(R.id.txtSellingPrice);
        txtSellingPrice.setText(PriceFormatter.format(decim, sellingPrice, new StringBuilder(), "원"));
        // The selling price is struck through to show it as the price before discount.
        txtSellingPrice.setPaintFlags(txtSellingPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        TextView txtDiscountPrice = findViewById(R.id.txtDiscountPrice);
        txtDiscountPrice.setText(PriceFormatter.format(decim, this.discountPrice, new StringBuilder(), "원"));
    }

    @Override
    public void onClick(View view) {
        PaperSelectDialog paperTypeSelectDialog;
        ImageView btn_2;
        TextView btn_1;
        ImageView btn;
        // Pickers return after opening their sub-dialog so this dialog stays open. Apply without
        // structural changes and Close break to the dismiss() at the end. Apply with structural
        // changes returns and closes only when the save task ends.
        switch (view.getId()) {
            default:
                return;
            case R.id.btnApply:
                // Only start month, size or month count force a page rebuild and need
                // confirmation; paper and form changes are applied in place below.
                if (this.originalStartMonthIndex != this.startMonthIndex
                        || !this.currentSizeKey.equals(this.selectedSize.size)
                        || this.originalPageCount != this.pageCount) {
                    Dialog confirmDialog = new OkCancelDialog(getContext(),  "옵션 변경 시 편집 내용이 초기화 됩니다.\n변경하시겠습니까? ");
                    confirmDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            OkCancelDialog deleteDialog = (OkCancelDialog) dialog;
                            // A cancelled confirmation leaves every field and the project as they
                            // were, and the option dialog stays open.
                            if (deleteDialog.confirmed) {
                                CalendarOptionDialog.this.changed = true;
                                CalendarOptionDialog.this.sizeCode = PageRenderer.paperSizeToCode(CalendarOptionDialog.this.selectedSize.size);
                                CalendarOptionDialog.this.calendarData.cardType = CalendarOptionDialog.this.sizeCode;
                                // The start month item's name is split on '-' into year and month;
                                // a month part of 07 parses to 7.
                                String[] date_arr = CalendarOptionDialog.this.calendarInfo.items.get(CalendarOptionDialog.this.startMonthIndex).name.split("-");
                                CalendarOptionDialog.this.calendarData.currentYear = Integer.parseInt(date_arr[0]);
                                CalendarOptionDialog.this.calendarData.currentMonth = Integer.parseInt(date_arr[1]);
                                CalendarProject calendarProject = CalendarOptionDialog.this.calendarData;
                                CalendarTheme calendarPage2 = CalendarOptionDialog.this.editPage;
                                // The theme chosen in the size picker, or the one passed in,
                                // becomes the project's settings, and its background file becomes
                                // the category.
                                calendarProject.settings = calendarPage2;
                                calendarProject.category = calendarPage2.backgroundFile;
                                String sizeKey = CalendarOptionDialog.this.selectedSize.size;
                                CalendarOptionDialog.this.calendarData.templateCode = "S8";
                                // Size codes 27 and 28 offer only one paper finish, so the layout
                                // is fixed at 1 instead of following paperTypeIndex.
                                if (CalendarOptionDialog.this.sizeCode == 27 || CalendarOptionDialog.this.sizeCode == 28) {
                                    CalendarOptionDialog.this.calendarData.layout = 1;
                                } else {
                                    CalendarOptionDialog.this.calendarData.layout = CalendarOptionDialog.this.paperTypeIndex;
                                }
                                int cardTypeCode = PageRenderer.sizeGroup(CalendarOptionDialog.this.calendarData.cardType);
                                // Converts months back to project pages: 12 months with size group
                                // 2 gives 12 * 2 + 2 = 26. The group is taken from the new
                                // cardType set above.
                                CalendarOptionDialog.this.calendarData.pageCount = CalendarOptionDialog.this.pageCount * cardTypeCode + 2;
                                CalendarOptionDialog.this.calendarData.highlight = CalendarOptionDialog.this.formOption;
                                CalendarOptionDialog.this.calendarData.style = CalendarOptionDialog.this.discountPrice;
                                CalendarOptionDialog.this.calendarData.name = CalendarOptionDialog.this.selectedSize.name;
                                (new SaveCalendarTask()).execute(new Void[0]);
                                CalendarOptionDialog.this.applied = true;
                            }
                        }
                    });
                    confirmDialog.show();
                    return;
                }
                // The same paper rule as in a confirmed apply, applied without rebuilding the
                // pages.
                if (this.sizeCode == 27 || this.sizeCode == 28) {
                    this.calendarData.layout = 1;
                } else {
                    this.calendarData.layout = this.paperTypeIndex;
                }
                this.calendarData.highlight = this.formOption;
                if (this.formEdited) {
                    int p;
                    // Only the activity matching the project's orientation has its static page
                    // list updated; every existing page gets the new form visibility.
                    if (PageRenderer.orientationName(this.calendarData.cardType).equals("landscape")) {
                        for (p = 0; p < CalendarEditLandscapeActivity.pages.size(); p++)
                            CalendarEditLandscapeActivity.pages.get(p).showControls = (this.formOption > 0);
                    } else {
                        for (p = 0; p < CalendarEditActivity.pages.size(); p++)
                            CalendarEditActivity.pages.get(p).showControls = (this.formOption > 0);
                    }
                    this.applied = false;
                    this.changed = true;
                }
                // A paper change alone marks the dialog changed but not applied, because no pages
                // are rebuilt.
                if (this.originalPaperTypeIndex != this.paperTypeIndex) {
                    changed = true;
                    applied = false;
                }
                break;
            case R.id.btnStartMonth:
                // Shows the labels built in onCreate; the chosen index changes only
                // startMonthIndex, and the project waits for apply.
                FontSizeDialog dialog2 = new FontSizeDialog(getContext(), this.startMonthLabels, this.startMonthIndex);
                dialog2.show();
                dialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        FontSizeDialog selectDialog = (FontSizeDialog) dialog;
                        if (selectDialog.selected) {
                            CalendarOptionDialog.this.startMonthIndex = selectDialog.selectedIndex;
                            CalendarOptionDialog.this.refreshPriceViews();
                        }
                    }
                });
                return;
            case R.id.btnSize:
                PaperSizeDialog dialog;
                // The picker opens only when more than one size exists overall and more than one
                // remains after filtering.
                if (this.allSizes.size() <= 1)
                    return;
                this.filterSizeOptions();
                if (this.filteredSizes.size() <= 1)
                    return;
                dialog = new PaperSizeDialog(getContext(), this.filteredSizes, this.selectedSize);
                dialog.show();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        PaperSizeDialog selectDialog = (PaperSizeDialog) dialog;
                        if (selectDialog.selected) {
                            CalendarOptionDialog.this.selectedSize = CalendarOptionDialog.this.filteredSizes.get(selectDialog.selectedIndex);
                            // A new size resets the month count to that size's minimum, so an
                            // earlier month choice is discarded.
                            CalendarOptionDialog.this.pageCount = Integer.parseInt(CalendarOptionDialog.this.selectedSize.min);
                            // With a non-empty size name, this finds the theme to edit: layouts
                            // whose type names the new size, then themes matching that layout, the
                            // size and layoutKey. editPage ends as the last match, and each
                            // match's fontName is set from the layer keyed to the new size.
                            if (!CalendarOptionDialog.this.selectedSize.name.equals("")) {
                                ArrayList<LayoutItem> filteredLayouts = new ArrayList<>();
                                for (LayoutItem imageItem : CalendarOptionDialog.this.imageItems) {
                                    if (imageItem.calType.contains(CalendarOptionDialog.this.selectedSize.size))
                                        filteredLayouts.add(imageItem);
                                }
                                for (LayoutItem imageItem : filteredLayouts) {
                                    ArrayList<LayoutItem> filteredItems = new ArrayList<>();
                                    for (CalendarTheme calendarPage : CalendarOptionDialog.this.calendarPages) {
                                        // This test uses the code of the size loaded at
                                        // construction. For code 33 the preview file is not
                                        // compared, the layer key is indexed by sizeCode - 21, and
                                        // the outer loop stops after the first layout.
                                        if (CalendarOptionDialog.this.sizeCode != 33) {
                                            if (!imageItem.name.equals(calendarPage.previewFile)
                                                    || !calendarPage.colorName.contains(CalendarOptionDialog.this.selectedSize.size)
                                                    || !calendarPage.thumbFile.equals(CalendarOptionDialog.this.layoutKey))
                                                continue;
                                            for (CalendarTheme.CalendarThemeLayer layer : calendarPage.layers) {
                                                int index = PageRenderer.indexOfCode(CalendarOptionDialog.this.selectedSize.size);
                                                if (StoragePaths.wrappedPaperSizeCodes[index].equals(layer.key))
                                                    calendarPage.fontName = layer.value;
                                            }
                                        } else {
                                            if (!calendarPage.colorName.contains(CalendarOptionDialog.this.selectedSize.size)
                                                    || !calendarPage.thumbFile.equals(CalendarOptionDialog.this.layoutKey))
                                                continue;
                                            for (CalendarTheme.CalendarThemeLayer layer : calendarPage.layers) {
                                                if (StoragePaths.wrappedPaperSizeCodes[CalendarOptionDialog.this.sizeCode - 21].equals(layer.key))
                                                    calendarPage.fontName = layer.value;
                                            }
                                        }
                                        CalendarOptionDialog.this.editPage = calendarPage;
                                    }
                                    if (CalendarOptionDialog.this.sizeCode == 33)
                                        break;
                                }
                            }
                            CalendarOptionDialog.this.refreshPriceViews();
                        }
                    }
                });
                return;
            case R.id.btnPage:
                // The month picker stays closed while the chosen size has an empty name.
                if (this.selectedSize.name.equals(""))
                    return;
                PageRangeDialog pageRangeDialog = new PageRangeDialog(getContext(), this.pageCount, this.selectedSize);
                pageRangeDialog.show();
                pageRangeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        PageRangeDialog selectDialog = (PageRangeDialog) dialog;
                        if (selectDialog.selected) {
                            // The picker's selected index is used directly as the month count.
                            CalendarOptionDialog.this.pageCount = selectDialog.selectedIndex;
                            CalendarOptionDialog.this.refreshPriceViews();
                        }
                    }
                });
                return;
            case R.id.btnPaperType:
                // With a single finish, set in onCreate for codes 27 and 28, there is nothing to
                // choose.
                if ((this.paperTypes).length == 1)
                    return;
                paperTypeSelectDialog =
                        new PaperSelectDialog(this.context, "Paper",
                                this.paperTypes, this.paperTypeIndex);
                paperTypeSelectDialog.show();
                paperTypeSelectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        PaperSelectDialog selectDialog = (PaperSelectDialog) dialog;
                        if (selectDialog.confirmed) {
                            CalendarOptionDialog.this.paperTypeIndex = selectDialog.selectedIndex;
                            CalendarOptionDialog.this.refreshPriceViews();
                        }
                    }
                });
                return;
            // Both form buttons set formOption, mark formEdited and swap the checked icon and text
            // color between the two options; only turning the form off shows a toast.
            case R.id.btnFormOff:
                this.formOption = 0;
                this.formEdited = true;
                Toast.makeText(getContext(), "디자인에 있는 달력폼을 사용하지 않습니다. \n 편집 도중 자유롭게 변경하실 수 있습니다.", Toast.LENGTH_SHORT).show();
                refreshPriceViews();
                btn_2 = findViewById(R.id.imgFormOn);
                btn_2.setImageDrawable(uncheckedIcon);
                btn_1 = findViewById(R.id.txtFormOn);
                btn_1.setTextColor(Color.parseColor("#FFaaaaaa"));
                btn = findViewById(R.id.imgFormOff);
                btn.setImageDrawable(this.checkedIcon);
                btn_1 = findViewById(R.id.txtFormOff);
                btn_1.setTextColor(Color.parseColor("#FF222450"));
                return;
            case R.id.btnFormOn:
                this.formOption = 1;
                this.formEdited = true;
                refreshPriceViews();
                btn_2 = findViewById(R.id.imgFormOff);
                btn_2.setImageDrawable(uncheckedIcon);
                btn_1 = findViewById(R.id.txtFormOff);
                btn_1.setTextColor(Color.parseColor("#FFaaaaaa"));
                btn = findViewById(R.id.imgFormOn);
                btn.setImageDrawable(this.checkedIcon);
                btn_1 = findViewById(R.id.txtFormOn);
                btn_1.setTextColor(Color.parseColor("#FF222450"));
                return;
            case R.id.btnClose:
                break;
        }
        dismiss();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Binds every button and builds the start month labels, then the paper finishes. It sets
        // both form checkboxes unchecked and draws the summary, and only then resets formEdited
        // and filters sizes. refreshPriceViews needs startMonthLabels and paperTypes, so they are
        // built before it runs.
        super.onCreate(savedInstanceState);
        // It must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_calendar_option);
        findViewById(R.id.btnStartMonth).setOnClickListener(this);
        findViewById(R.id.btnClose).setOnClickListener(this);
        findViewById(R.id.btnApply).setOnClickListener(this);
        findViewById(R.id.btnSize).setOnClickListener(this);
        findViewById(R.id.btnPage).setOnClickListener(this);
        findViewById(R.id.btnPaperType).setOnClickListener(this);
        findViewById(R.id.btnFormOn).setOnClickListener(this);
        findViewById(R.id.btnFormOff).setOnClickListener(this);
        int itemCount = this.calendarInfo.items.size();
        this.startMonthLabels = new String[itemCount];
        // The project's year and month are formatted as year-dash-two-digit-month to compare with
        // item names. When no item matches, both indexes stay at 0 and the first item is shown.
        String selectedStartMonth = String.format("%d-%02d", this.calendarData.currentYear, this.calendarData.currentMonth);
        this.startMonthIndex = 0;
        this.originalStartMonthIndex = 0;
        for (int i = 0; i < itemCount; i++) {
            if (selectedStartMonth.equals(this.calendarInfo.items.get(i).name)) {
                this.startMonthIndex = i;
                this.originalStartMonthIndex = i;
            }
            String[] tempItemStartMonthStr = this.calendarInfo.items.get(i).name.split("-");
            // Each label joins the year and the month parsed as an integer, so a month part of 03
            // shows as 3.
            this.startMonthLabels[i] = tempItemStartMonthStr[0] + "년 " + Integer.parseInt(tempItemStartMonthStr[1]) + "월";
        }
        // Codes 27 and 28 get one finish with index 0 and a hidden selector arrow; other sizes
        // offer two finishes and keep the index passed to the constructor.
        if (this.sizeCode == 27 || this.sizeCode == 28) {
            this.paperTypes = new String[1];
            this.paperTypes[0] = "무광";
            this.paperTypeIndex = 0;
            this.originalPaperTypeIndex = 0;
            ImageView imgPaperType = findViewById(R.id.imgPaperType);
            imgPaperType.setVisibility(View.INVISIBLE);
        } else {
            this.paperTypes = new String[2];
            this.paperTypes[0] = "유광";
            this.paperTypes[1] = "무광";
            ImageView imgPaperType = findViewById(R.id.imgPaperType);
            imgPaperType.setVisibility(View.VISIBLE);
        }
        this.checkedIcon = this.context.getResources().getDrawable(R.drawable.checkbox_on_cart);
        this.uncheckedIcon = this.context.getResources().getDrawable(R.drawable.checkbox_off_cart);
        ImageView button1 = findViewById(R.id.imgFormOn);
        button1.setImageDrawable(this.uncheckedIcon);
        TextView txtFormOn = findViewById(R.id.txtFormOn);
        txtFormOn.setTextColor(Color.parseColor("#FFaaaaaa"));
        ImageView button2 = findViewById(R.id.imgFormOff);
        button2.setImageDrawable(this.uncheckedIcon);
        TextView txtFormOff = findViewById(R.id.txtFormOff);
        txtFormOff.setTextColor(Color.parseColor("#FFaaaaaa"));
        refreshPriceViews();
        this.formEdited = Boolean.valueOf(false);
        filterSizeOptions();
    }
    
    /**
     * Rebuilds the project's pages after a confirmed option change. It collects and resets every
     * existing photo, creates the new pages, places the photos in order onto the new frames,
     * fetches missing grid, background and icon files, records face boxes for each page photo, and
     * replaces the edit activity's static page list. onPreExecute must build faceDetector first.
     */
    public class SaveCalendarTask extends AsyncTask<Void, Void, Void> {
        public LoadingDialog progressDialog;
        public ca.FaceDetector faceDetector;

        @Override
        public Void doInBackground(Void... paramVarArgs) {
            int r;
            ArrayList<PhotoEdit> calendarPhotos = new ArrayList<>();
            // Photos are collected in page order and frame order; null groups and null frames are
            // skipped. Each photo's size is cleared, reloaded and reset, so its earlier placement
            // on the old layout is dropped.
            for (r = 0; r < CalendarOptionDialog.this.calendarData.photoGroups.size(); r++) {
                ArrayList<PhotoEdit> calendarPhotoItem = CalendarOptionDialog.this.calendarData.photoGroups.get(r);
                if (calendarPhotoItem != null)
                    for (int c = 0; c < calendarPhotoItem.size(); c++) {
                        PhotoEdit photoFrame = calendarPhotoItem.get(c);
                        if (photoFrame != null) {
                            photoFrame.imageWidth = 0;
                            photoFrame.imageHeight = 0;
                            photoFrame.loadImageSize();
                            photoFrame.reset();
                            calendarPhotos.add(photoFrame);
                        }
                    }
            }
            PhotoEdit photo;
            float gridW, gridH, calendarW, calendarH;
            String str;
            ArrayList<PhotoEdit> arrayList1;
            String bkComName, thumbComName;
            Bitmap bmp;
            aa.Frame frame;
            int r1, h, w;
            SparseArray<ca.Face> faces;
            int xTimes, yTimes;
            float calendarType;
            // Rebuild the pages and count the photo frames of each new page
            int pageCount = CalendarOptionDialog.this.calendarData.pageCount;
            // The old pages are dropped before buildPages, so the new page list follows the
            // options written during the confirmed apply.
            CalendarOptionDialog.this.calendarData.pages = new Vector<>();
            Vector<CalendarPage> calendarPages = CalendarOptionDialog.this.calendarData.buildPages(CalendarOptionDialog.this.getContext(), true);
            for (r = 0; r < pageCount; r++) {
                ArrayList<Boolean> editPageOpts = new ArrayList<>();
                ArrayList<Boolean> arrayList = new ArrayList<>();
                CalendarPage calendarPage = calendarPages.get(r);
                // One false entry is added per image frame; the count is what the photo placement
                // below reads.
                for (int c = 0; c < calendarPage.imageFrames.size(); c++) {
                    editPageOpts.add(false);
                    str = "15x10";
                    if (calendarPage.index == 1)
                        str = PageRenderer.codeToPrintSize(CalendarOptionDialog.this.calendarData.cardType);
                    gridW = calendarPage.getOverlayWidth();
                    gridH = calendarPage.getOverlayHeight();
                    calendarW = calendarPage.imageFrames.get(c).width;
                    calendarH = calendarPage.imageFrames.get(c).height;
                    float width = PageRenderer.computeScaledWidth(150, gridW, gridH, str, calendarW, PageRenderer.codeToPrintSize(CalendarOptionDialog.this.calendarData.cardType));
                    calendarW = calendarPage.getOverlayWidth();
                    calendarH = calendarPage.getOverlayHeight();
                    float posX = calendarPage.imageFrames.get(c).width;
                    gridW = calendarPage.imageFrames.get(c).height;
                    String destW = PageRenderer.codeToPrintSize(CalendarOptionDialog.this.calendarData.cardType);
                    float height = PageRenderer.computeScaledHeight(150, calendarW, calendarH, str, gridW, destW);
                }
                CalendarOptionDialog.this.selectionGrid.add(editPageOpts);
            }
            // Redistribute the existing photos over the new frames, padding with null
            CalendarOptionDialog.this.calendarData.photoGroups.clear();
            r = 0;
            // Photos fill frames page by page in order, and frames left over get null. With 20
            // photos and 26 one-frame pages, the last 6 frames stay empty; photos beyond the frame
            // count are not placed.
            for (int m = 0; m < CalendarOptionDialog.this.calendarData.pageCount; m++) {
                ArrayList<PhotoEdit> calendarPhotoItem = com.google.firebase.LayoutHelpers.newList();
                for (int c = 0; c < CalendarOptionDialog.this.selectionGrid.get(m).size(); c++) {
                    arrayList1 = new ArrayList<>();
                    if (r < calendarPhotos.size()) {
                        photo = calendarPhotos.get(r);
                        calendarPhotoItem.add(photo);
                        r++;
                    } else {
                        calendarPhotoItem.add(null);
                    }
                }
                CalendarOptionDialog.this.calendarData.photoGroups.add(calendarPhotoItem);
            }
            String calendarGridPath = StoragePaths.calendarGridPath;
            PageRenderer.ensureDirectory(calendarGridPath);
            int k = CalendarOptionDialog.this.calendarData.settings.pages.size();
            // Grid files named by the theme settings are fetched into the grid directory when
            // missing; empty names and files already present are skipped.
            for (r = 0; r < CalendarOptionDialog.this.calendarData.settings.pages.size(); r++) {
                thumbComName = CalendarOptionDialog.this.calendarData.settings.pages.get(r).fileName;
                File file = new File(PathUtil.combinePath(calendarGridPath, thumbComName));
                if (!thumbComName.equals("") && !file.exists()) {
                    AppUtils.getServerUrl(CalendarOptionDialog.this.getContext());
                    DownloadAndMeasure.download(calendarGridPath, thumbComName, "https://downloads.example/download/calendar_s9/grid/" + thumbComName);
                }
            }
            String newOrientation = PageRenderer.orientationName(CalendarOptionDialog.this.calendarData.cardType);
            newOrientation.equals("landscape");
            // Pages are built again after the photo groups are replaced, so these pages carry the
            // redistributed photos used by the face pass below.
            calendarPages = CalendarOptionDialog.this.calendarData.buildPages(CalendarOptionDialog.this.getContext(), true);
            String calendarBackgroundPath = StoragePaths.calendarBackgroundPath;
            String calendarLayoutPath = StoragePaths.calendarLayoutPath;
            String calendarIconPath = StoragePaths.calendarIconPath;
            PageRenderer.ensureDirectory(calendarBackgroundPath);
            PageRenderer.ensureDirectory(calendarLayoutPath);
            PageRenderer.ensureDirectory(calendarIconPath);
            k = calendarPages.size();
            for (r = 0; r < calendarPages.size(); r++) {
                CalendarPage calendarPage = calendarPages.get(r);
                int m = calendarPage.overlayIcons.size();
                m = calendarPage.icons.size();
                m = calendarPage.photos.size();
            }
            // Take the current pages out of the edit screen, keeping the last one aside
            CalendarPage lastPage;
            Vector<CalendarPage> cs;
            // The old list's last page is kept for its showControls value, and the remaining pages
            // are kept in cs for position-by-position copying. The static list is then replaced
            // with an empty one and refilled below.
            if (PageRenderer.orientationName(CalendarOptionDialog.this.calendarData.cardType).equals("landscape")) {
                lastPage = CalendarEditLandscapeActivity.pages.get(CalendarEditLandscapeActivity.pages.size() - 1);
                CalendarEditLandscapeActivity.pages.remove(CalendarEditLandscapeActivity.pages.size() - 1);
                cs = CalendarEditLandscapeActivity.pages;
                CalendarEditLandscapeActivity.pages = new Vector<>();
            } else {
                lastPage = CalendarEditActivity.pages.get(CalendarEditActivity.pages.size() - 1);
                CalendarEditActivity.pages.remove(CalendarEditActivity.pages.size() - 1);
                cs = CalendarEditActivity.pages;
                CalendarEditActivity.pages = new Vector<>();
            }
            for (r = 0; r < calendarPages.size(); r++) {
                CalendarPage calendarPage = calendarPages.get(r);
                thumbComName = calendarPage.getBackgroundFilename();
                File thumbFile = new File(PathUtil.combinePath(calendarBackgroundPath, thumbComName));
                // Backgrounds, overlay icons and grid icons are each downloaded only when no file
                // of that name exists in their directory.
                if (!thumbFile.exists()) {
                    AppUtils.getServerUrl(CalendarOptionDialog.this.getContext());
                    DownloadAndMeasure.download(calendarBackgroundPath, thumbComName, "https://downloads.example/download/calendar_s9/background/" + thumbComName);
                }
                for (int m = 0; m < calendarPage.overlayIcons.size(); m++) {
                    bkComName = calendarPage.overlayIcons.get(m).fileName;
                    File pdfFile = new File(PathUtil.combinePath(calendarIconPath, bkComName));
                    if (!pdfFile.exists()) {
                        AppUtils.getServerUrl(CalendarOptionDialog.this.getContext());
                        DownloadAndMeasure.download(calendarIconPath, bkComName, "https://downloads.example/download/calendar_s9/icon/" + bkComName);
                    }
                }
                for (int m = 0; m < calendarPage.icons.size(); m++) {
                    bkComName = calendarPage.icons.get(m).fileName;
                    File pdfFile = new File(PathUtil.combinePath(calendarGridPath, bkComName));
                    if (!pdfFile.exists()) {
                        AppUtils.getServerUrl(CalendarOptionDialog.this.getContext());
                        DownloadAndMeasure.download(calendarGridPath, bkComName, "https://downloads.example/download/calendar_s9/grid/" + bkComName);
                    }
                }
                // Detect faces on the downscaled bitmap and store their boxes scaled to the photo's size
                for (int m = 0; m < calendarPage.photos.size(); m++) {
                    photo = calendarPage.photos.get(m);
                    if (photo != null && photo.filePath != null && !photo.filePath.isEmpty()) {
                        bmp = AppUtils.loadBitmapRotated(photo.filePath, 512, photo.exifRotation);
                        frame = new aa.Frame(null);
                        w = bmp.getWidth();
                        h = bmp.getHeight();
                        frame.bitmap = bmp;
                        aa.Frame.Metadata metadata = frame.metadata;
                        metadata.width = w;
                        metadata.height = h;
                        faces = this.faceDetector.detect(frame);
                        // When the rotation is 0 or 180 the stored width runs along the bitmap's
                        // width; at 90 or 270 the stored height does, so the two are swapped
                        // before scaling.
                        if (photo.exifRotation % 180 == 0) {
                            yTimes = photo.imageWidth;
                            xTimes = photo.imageHeight;
                        } else {
                            yTimes = photo.imageHeight;
                            xTimes = photo.imageWidth;
                        }
                        // Scale from the downscaled bitmap to the photo's full size: a 4000-pixel
                        // side read as a 500-pixel bitmap gives 8, so a face at x 50 is stored at
                        // 400.
                        calendarType = (float) yTimes / bmp.getWidth();
                        if (faces.size() > 0) {
                            // Only photos with at least one face get the reference size and boxes
                            // recorded in their history; negative positions are clamped to 0.
                            photo.history.left = yTimes;
                            photo.history.top = xTimes;
                            for (r1 = 0; r1 < faces.size(); r1++) {
                                ca.Face face = faces.valueAt(r1);
                                float faceX = face.getPosition().x * calendarType;
                                float faceY = face.getPosition().y * calendarType;
                                if (faceX < 0.0F) faceX = 0.0F;
                                if (faceY < 0.0F) faceY = 0.0F;
                                Bounds pageSpecItem = new Bounds(faceX, faceY, face.width * calendarType, face.height * calendarType);
                                photo.history.items.add(pageSpecItem);
                            }
                            calendarPage.photos.set(m, photo);
                        }
                    }
                }
                // After a form toggle, every page follows the project's highlight. Otherwise the
                // last new page takes the kept last page's value, and the others copy the old page
                // at the same position or default to shown when the new list is longer.
                if (CalendarOptionDialog.this.formEdited) {
                    calendarPage.showControls = (CalendarOptionDialog.this.calendarData.highlight > 0);
                    if (!PageRenderer.orientationName(CalendarOptionDialog.this.calendarData.cardType).equals("landscape")) {
                        CalendarEditActivity.pages.add(calendarPage);
                    } else {
                        CalendarEditLandscapeActivity.pages.add(calendarPage);
                    }
                    continue;
                }
                if (r == calendarPages.size() - 1) {
                    calendarPage.showControls = lastPage.showControls;
                    if (!PageRenderer.orientationName(CalendarOptionDialog.this.calendarData.cardType).equals("landscape")) {
                        CalendarEditActivity.pages.add(calendarPage);
                    } else {
                        CalendarEditLandscapeActivity.pages.add(calendarPage);
                    }
                    continue;
                }
                if (r < cs.size()) {
                    calendarPage.showControls = cs.get(r).showControls;
                } else {
                    calendarPage.showControls = true;
                }
                if (!PageRenderer.orientationName(CalendarOptionDialog.this.calendarData.cardType).equals("landscape")) {
                    CalendarEditActivity.pages.add(calendarPage);
                    continue;
                }
                CalendarEditLandscapeActivity.pages.add(calendarPage);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void param1Void) {
            // The loading dialog and this option dialog close only after the rebuild has finished.
            this.progressDialog.dismiss();
            CalendarOptionDialog.this.dismiss();
        }

        @Override
        public void onPreExecute() {
            // The loading dialog shown here stays up for the whole background rebuild.
            this.progressDialog = new LoadingDialog(CalendarOptionDialog.this.getContext());
            this.progressDialog.show();
            // The detector is built on the UI thread before the background work starts, since
            // doInBackground uses faceDetector.
            ca.FaceDetector.Builder builder = new ca.FaceDetector.Builder(CalendarOptionDialog.this.getContext());
            builder.trackingEnabled = false;
            builder.setMode(0);
            builder.setLandmarkType(1);
            this.faceDetector = builder.build();
        }
    }

    public CalendarOptionDialog() {
        super(null);
    }
}
