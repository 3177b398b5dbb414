/*
 * Loads the categories in the background, then builds the whole list in a chain of main-thread
 * messages. onCreate finds the views and starts LoadCategoriesTask; its doInBackground replaces
 * categoryData, and onPostExecute starts sizeWaitHandler, which polls until listLayout has a width
 * and then sends step 0 to buildListHandler. Step 0 hides the content, step 1 rebuilds the tabs
 * and the rows of the preselected category, and step 2, relayed through showListHandler, shows the
 * content and stops the loading animation. Tab and thumbnail taps go to CategoryClickListener and
 * PhotoClickListener, each given this dialog.
 */
package app.calendar.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.CartAndText;

import calc.MathUtils;

import com.google.firebase.DisplayHelpers;

import app.printpreview.ViewUtils;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import common.LayoutInfo;

import imagetarget.ImageViewTarget;

import imagerequest.ImageRequestManager;

import fenralix.app.R;
import fenralix.app.newcalendar.CalendarPage;

/**
 * Dialog that lists layout categories as tabs and their layouts as thumbnails in two-column rows.
 * Picking a thumbnail stores that layout's id in selectedItem and dismisses, so callers read
 * selectedItem after dismissal; it stays "" when closed any other way.
 */
public class TwoColumnLayoutChangeDialog extends Dialog {
    /**
     * Supplies index for the group letter, photos for the preselected tab and layoutCode for cell
     * heights.
     */
    public CalendarPage calendar;

    /**
     * A category is listed only when its keys contain this value.
     */
    public String filterKey;

    /**
     * Starts as "" and is never reset here, so it keeps any choice made earlier in this dialog.
     */
    public String selectedItem = "";

    /**
     * Both stay null until onCreate looks them up; the build step uses them.
     */
    public LinearLayout listLayout;
    public LinearLayout topLayout;
    /**
     * Kept for inflating views, sizing cells and constructing the background loader.
     */
    public Context context;
    /**
     * Replaced on the background thread by doInBackground; the UI handlers read it only after
     * onPostExecute has posted to the main thread.
     */
    public LayoutInfo categoryData = new LayoutInfo();

    /**
     * A non-static inner class, so it writes the enclosing dialog's categoryData directly.
     */
    public class LoadCategoriesTask extends AsyncTask<Void, Void, Void> {
        public LoadCategoriesTask() {
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... params) {
            // Constructed on the worker thread, so whatever loading it does stays off the UI
            // thread.
            LayoutLoader categoryLoader = new LayoutLoader(context);
            // Only the reference is swapped here; the list is built later on the main thread, so
            // no view is touched off the UI thread.
            categoryData = categoryLoader.layout;
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Building waits for the list to have a width, because thumbnail sizes are computed
            // while the rows are created.
            sizeWaitHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Only stores its arguments; the views exist only after onCreate.
     */
    public TwoColumnLayoutChangeDialog(Context context, CalendarPage calendar, String filterKey) {
        super(context);
        this.context = context;
        this.calendar = calendar;
        this.filterKey = filterKey;
    }

    @Override
    public void onBackPressed() {
        // Closing with back leaves selectedItem untouched.
        dismiss();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the layout's own shape and margins show.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_portrait_layout_change);
        // Touching outside cancels the dialog, which also dismisses it without a choice.
        setCanceledOnTouchOutside(true);
        // Only imageClose is visible; btnClose is hidden but still gets the same dismiss handler.
        findViewById(R.id.btnClose).setVisibility(View.GONE);
        findViewById(R.id.imageClose).setVisibility(View.VISIBLE);
        findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        findViewById(R.id.imageClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // Both ids must exist in dlg_portrait_layout_change, since the build calls methods on them
        // without null checks.
        listLayout = findViewById(R.id.layoutList);
        topLayout = findViewById(R.id.layoutTop);
        // Views must be looked up before the task runs, since the handlers chained from
        // onPostExecute use listLayout and topLayout.
        new LoadCategoriesTask().execute(new Void[0]);
    }

    // Waits until the list layout has been measured before building the list
    public final Handler sizeWaitHandler = new Handler(new Handler.Callback() {
        // Handlers created in field initializers bind to the Looper of the thread that constructs
        // the dialog, normally the main thread, so every step below runs there in queue order.
        @Override
        public boolean handleMessage(Message message) {
            // Re-polls every 50 ms until layout has happened; this never gives up, so a list that
            // is never laid out keeps the message looping while the dialog lives.
            if (listLayout.getWidth() <= 0) {
                sizeWaitHandler.sendEmptyMessageDelayed(0, 50);
            } else {
                // Once the list is measured, the build starts at step 0.
                buildListHandler.sendEmptyMessage(0);
            }
            return true;
        }
    });

    /**
     * Message 0 hides the list and header, 1 rebuilds tabs and rows, 2 shows them again and stops
     * the loading animation. Step 1 queues step 2 through showListHandler before doing its own
     * work, so it runs only after the rebuild returns.
     */
    public final Handler buildListHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            int what = message.what;
            // Hiding first means the half-built list is never on screen; step 1 is sent as a
            // separate message.
            if (what == 0) {
                findViewById(R.id.scrollView).setVisibility(View.GONE);
                findViewById(R.id.dlg_header).setVisibility(View.GONE);
                buildListHandler.sendEmptyMessage(1);
            } else if (what == 1) {
                int i;
                int i2;
                // Because step 2 is already queued, the content is shown again even when the
                // rebuild adds nothing.
                showListHandler.sendEmptyMessage(0);
                // Clearing both containers lets the build run again without duplicate tabs or
                // rows.
                topLayout.removeAllViews();
                listLayout.removeAllViews();
                String str = "";
                // Only layout types 8 and 9 map to a category group; any other type matches only
                // categories whose group is "".
                if (calendar.index == 8) {
                    str = "A";
                } else if (calendar.index == 9) {
                    str = "B";
                }
                // The current row of two cells; a new one is created at every even layout index
                // before it is used.
                LinearLayout linearLayout = null;
                // Counts the tabs added, for the weight sum set after the loop.
                int tabCount = 0;
                // i indexes all categories, including hidden or filtered ones, so the tab tags
                // stay valid category indexes.
                for (i = 0; i < categoryData.categories.size(); i = i + 1) {
                    // A category becomes a tab only if it is visible, lists filterKey among its
                    // keys and belongs to this calendar's group.
                    if (categoryData.categories.get(i).visible && categoryData.categories.get(i).keys.contains(filterKey) && categoryData.categories.get(i).group.equals(str)) {
                        // Inflating with a null parent drops the root's XML layout params, so they
                        // are set explicitly below.
                        View inflate = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dlg_layout_change_category_item, null);
                        ((TextView) ViewUtils.setColorAndFindView("#000000", inflate.findViewById(R.id.txtCategoryName), inflate, R.id.txtCategoryName)).setText(categoryData.categories.get(i).name);
                        ((RelativeLayout) inflate.findViewById(R.id.layoutSelect)).setVisibility(RelativeLayout.INVISIBLE);
                        // MATCH_PARENT with weight 1 in a horizontal row; the weight sum then
                        // splits the width equally.
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.weight = 1.0f;
                        inflate.setLayoutParams(layoutParams);
                        topLayout.addView(inflate);
                        tabCount++;
                        // The tab's tag is the index in categories, not the tab position, because
                        // CategoryClickListener uses it to index categories directly.
                        inflate.setTag(i);
                        // Each tab gets its own listener instance bound to this dialog.
                        inflate.setOnClickListener(new CategoryClickListener(TwoColumnLayoutChangeDialog.this));
                        // The first character of the category name must be a digit, or parseInt
                        // throws. It gives the photo count the category is for, and 6 also covers
                        // six or more photos. For example, with 3 photos the category whose name
                        // starts with "3" is preselected and its layouts are listed.
                        int parseInt = Integer.parseInt(categoryData.categories.get(i).name.substring(0, 1));
                        // With 8 photos only a name starting with "6" matches; with 2, only one
                        // starting with "2". Every matching tab is highlighted and appends its
                        // layouts to listLayout.
                        if (calendar.photos.size() == parseInt || (calendar.photos.size() >= 6 && parseInt == 6)) {
                            // The preselected tab gets the orange highlight and a visible mark,
                            // while the others keep black text and a hidden mark.
                            RelativeLayout relativeLayout = (RelativeLayout) ViewUtils.setColorAndFindView("#f04124", inflate.findViewById(R.id.txtCategoryName), inflate, R.id.layoutSelect);
                            relativeLayout.setVisibility(RelativeLayout.VISIBLE);
                            // i2 is declared outside the loop and reused as scratch in the filler
                            // block below.
                            for (i2 = 0; i2 < categoryData.categories.get(i).layouts.size(); i2++) {
                                int rightMargin;
                                // Even indexes start a new row; odd ones join the row made by the
                                // previous even index.
                                int column = i2 % 2;
                                if (column == 0) {
                                    linearLayout = new LinearLayout(context);
                                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                                    linearLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));
                                    listLayout.addView(linearLayout);
                                }
                                // Names are relative to calendarLayoutPath.
                                String thumbnailName = categoryData.categories.get(i).layouts.get(i2).thumbnail;
                                ImageView imageView = new ImageView(context);
                                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                                // The cell width comes from the screen width, not from
                                // listLayout's measured width.
                                int screenWidth = AppUtils.getScreenWidth(context);
                                // Thumbnail width shared by both columns, and the height follows
                                // the paper's aspect ratio. The bitmap is decoded at twice the
                                // cell size.
                                int origin = DisplayHelpers.cellWidth(context, 120.0f, screenWidth, 2);
                                // The print size string must hold an x with a numeric second part,
                                // or split or parseFloat throws.
                                String[] split = PageRenderer.codeToPrintSize(calendar.layoutCode).split("x");
                                int height = (int) MathUtils.scaleByRatio(split[0], Float.parseFloat(split[1]), origin);
                                Bitmap bitmap = PageRenderer.decodeSampledBitmap(CartAndText.append(new StringBuilder(), StoragePaths.calendarLayoutPath, thumbnailName), origin * 2, height * 2);
                                // A null bitmap shows the placeholder drawable instead.
                                if (bitmap != null) {
                                    imageView.setImageBitmap(bitmap);
                                } else {
                                    CartAndText.setDrawable(context, R.drawable.no_image_camera, imageView);
                                }
                                // Boxed Integers under two keys keep the category and layout index
                                // on the view, since i and i2 change and are not captured.
                                imageView.setTag(R.string.KEY_PARAM_1, Integer.valueOf(i));
                                imageView.setTag(R.string.KEY_PARAM_2, Integer.valueOf(i2));
                                imageView.setOnClickListener(new PhotoClickListener(TwoColumnLayoutChangeDialog.this));
                                // TableRow.LayoutParams extends LinearLayout.LayoutParams, so the
                                // horizontal row accepts it.
                                TableRow.LayoutParams layoutParams2 = new TableRow.LayoutParams(origin, height);
                                // Left cells get 30 dp outside and 10 dp inside, and right cells
                                // the mirror, so a row reads 30, cell, 10, 10, cell, 30.
                                if (column == 0) {
                                    layoutParams2.leftMargin = PageRenderer.dpToPx(context, 30.0f);
                                    rightMargin = PageRenderer.dpToPx(context, 10.0f);
                                } else {
                                    layoutParams2.leftMargin = PageRenderer.dpToPx(context, 10.0f);
                                    rightMargin = PageRenderer.dpToPx(context, 30.0f);
                                }
                                layoutParams2.rightMargin = rightMargin;
                                layoutParams2.topMargin = PageRenderer.dpToPx(context, 10.0f);
                                layoutParams2.bottomMargin = PageRenderer.dpToPx(context, 10.0f);
                                // The gray parent is exactly the cell size.
                                RelativeLayout relativeLayout2 = new RelativeLayout(context);
                                relativeLayout2.setBackgroundColor(Color.parseColor("#dddddd"));
                                // Image is inset 4 px on every side, so the gray parent shows as a
                                // 4 px border.
                                RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(origin - 8, height - 8);
                                layoutParams3.setMargins(4, 4, 4, 4);
                                relativeLayout2.addView(imageView, layoutParams3);
                                linearLayout.addView(relativeLayout2, layoutParams2);
                            }
                            // Pads an odd last row with an empty cell
                            if (categoryData.categories.get(i).layouts.size() > 0 && categoryData.categories.get(i).layouts.size() % 2 == 1) {
                                // i2 is reused here, first as the screen width and then as the
                                // filler height. The filler copies the right column's size and
                                // margins so the last row lines up; 5 layouts give rows of 2, 2
                                // and 1 plus the filler.
                                i2 = AppUtils.getScreenWidth(context);
                                int dpto2 = DisplayHelpers.cellWidth(context, 120.0f, i2, 2);
                                String[] split2 = PageRenderer.codeToPrintSize(calendar.layoutCode).split("x");
                                i2 = (int) MathUtils.scaleByRatio(split2[0], Float.parseFloat(split2[1]), dpto2);
                                TableRow.LayoutParams layoutParams4 = new TableRow.LayoutParams(dpto2, i2);
                                layoutParams4.leftMargin = PageRenderer.dpToPx(context, 10.0f);
                                layoutParams4.rightMargin = PageRenderer.dpToPx(context, 30.0f);
                                layoutParams4.topMargin = PageRenderer.dpToPx(context, 10.0f);
                                layoutParams4.bottomMargin = PageRenderer.dpToPx(context, 10.0f);
                                // An empty image with no listener, so the filler shows only the
                                // gray box.
                                ImageView  imageView2 = new ImageView(context);
                                RelativeLayout relativeLayout3 = new RelativeLayout(context);
                                relativeLayout3.setBackgroundColor(Color.parseColor("#dddddd"));
                                RelativeLayout.LayoutParams layoutParams5 = new RelativeLayout.LayoutParams(dpto2 - 8, i2 - 8);
                                layoutParams5.setMargins(4, 4, 4, 4);
                                relativeLayout3.addView(imageView2, layoutParams5);
                                // linearLayout is still the last row, which holds the lone odd
                                // cell.
                                linearLayout.addView(relativeLayout3, layoutParams4);
                            }
                        }

                    }
                }
                // Each tab has weight 1, so the weight sum equals the tab count and the tabs share
                // the width evenly.
                topLayout.setWeightSum((float) tabCount);

                }
             else if (what == 2) {
                // Step 2 restores what step 0 hid and hides the loading view.
                findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
                findViewById(R.id.dlg_header).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutLoading).setVisibility(View.GONE);
                // Removing the pending message 0 ends the animation's self-rescheduling loop.
                loadingAnimHandler.removeMessages(0);
            }
            return true;
        }
    });

    public final Handler showListHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Only relays to step 2, so the show runs after step 1 has returned.
            buildListHandler.sendEmptyMessage(2);
            // Returning false lets the Handler's own handleMessage run as well, which does nothing
            // here.
            return false;
        }
    });
    /**
     * A no-argument Handler binds to the Looper of the constructing thread, like the handlers
     * above.
     */
    public Handler loadingAnimHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            try {
                // Each run loads the loading icon into imgLoading again; failures are printed and
                // the loop keeps going.
                ImageViewTarget imageViewTarget = new ImageViewTarget(findViewById(R.id.imgLoading));
                ImageRequestManager.with(getContext()).load(R.raw.loading_icon).into(imageViewTarget);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The logged index is the constant 0 on every run.
            Log.e("LoadingImageHandler", "Cur Image index = " + 0);
            // Reschedules itself every 100 ms until buildListHandler removes message 0. Nothing
            // shown starts the first message.
            loadingAnimHandler.sendEmptyMessageDelayed(0, 100);
        }
    };
}
