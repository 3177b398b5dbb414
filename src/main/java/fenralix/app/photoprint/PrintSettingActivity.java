/*
 * Shows one print order as an editable list with one row for each entry in printInfo.sizeEntries,
 * where a row can change paper size, copies, fit mode, border or date stamp, or remove the photo.
 * onCreate loads the order from the static cache or the intent and drops entries whose source file
 * is gone. After the optional guide dialog, a PageRefreshTask posts to the main-thread handler,
 * which installs a fresh PrintItemAdapter. Row listeners write straight into the shared PhotoItem
 * objects and redraw the preview through startThumbnailTask, which first cancels any earlier task
 * for the same ImageView. The Next button runs a chain of dialogs that ends in startSaveConfirm,
 * while the other buttons pass the order to another screen in intent extras and finish this one.
 */
package fenralix.app.photoprint;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import files.FileUtils;

import app.cart.CartStore;
import app.model.BookmarkStore;
import app.model.OrderItem;
import app.model.PhotoItem;
import app.printpreview.PhotoPrintGuideDialog;
import app.printpreview.PreviewBitmaps;
import app.printpreview.PrintPreviewActivity;
import app.printpreview.QuantityDismissListener;
import app.render.FlipperTouchListener;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.upload.AlertMessageDialog;
import app.upload.LabeledConfirmDialog;
import app.upload.OkCancelDialog;
import app.upload.FaceAlertDialog;
import app.upload.LoadingDialog;
import app.upload.MessageDialog;
import app.upload.OkMessageDialog;
import app.upload.PhotoPrintProgressDialog;
import app.upload.CopyCountDialog;
import app.upload.PrintGuideDialog;
import app.upload.PrintHelpDialog;
import app.upload.PrintSizeDialog;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;

import fenralix.app.CartActivity;
import fenralix.app.R;

public class PrintSettingActivity extends PrintPreviewActivity implements View.OnClickListener, FlipperTouchListener.PageChangeListener {
    /**
     * The order being edited. Every row, listener and dialog reads and writes this same object, so
     * an edit shows up at once in whatever is later passed in PRINT_INFO extras.
     */
    public OrderItem printInfo;
    /**
     * Read from the fromcart extra in onCreate and passed on in every intent this screen starts.
     * It chooses between the cart and the main-menu path for back navigation.
     */
    public Boolean fromCart;

    public ListView listView;

    /**
     * Static, so it outlives this activity instance. onCreate takes the order from here only when
     * fromcart is true and this field is non-null.
     */
    public static OrderItem cachedPrintInfo;
    /**
     * Set only when Next shows the print guide. onPageChanged sends page changes here first,
     * before guideDialog.
     */
    public PrintGuideDialog pageDialog;
    /**
     * Created in onCreate while the photoprint guide preference is still true; onPageChanged
     * updates its two-page indicator.
     */
    public PhotoPrintGuideDialog guideDialog;

    /**
     * No Looper is passed, so the handler binds to the thread that builds the activity, the main
     * thread. PageRefreshTask can then post from its background thread and the list is still
     * rebuilt on the UI thread.
     */
    public final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (isFinishing() && isDestroyed()) {
                return true;
            }

            Dialog waitDialog = null;
            try {
                // The loading dialog is optional. If it cannot be created or shown, the error is
                // printed and the list is still rebuilt, and the dismiss below is skipped because
                // waitDialog stays null.
                waitDialog = new LoadingDialog(PrintSettingActivity.this);
                waitDialog.show();
            } catch (OutOfMemoryError | WindowManager.BadTokenException e) {
                e.printStackTrace();
            }

            OrderItem cachedItem = cachedPrintInfo;

            listView = findViewById(R.id.layoutSettings);
            if (listView != null) {
                listView.setItemsCanFocus(false);
                listView.setCacheColorHint(0);

                // A new adapter is set each time rather than notifying the old one, so every row
                // is rebound from printInfo as it is now. That includes an order replaced in
                // onActivityResult.
                PrintItemAdapter adapter = new PrintItemAdapter();
                listView.setAdapter(adapter);
            }

            if (waitDialog != null) {
                waitDialog.dismiss();
            }
            return true;
        }
    });

    /**
     * 썸네일 Thread 목록
     */
    public ArrayList<ThumbnailTask> thumbnailTasks = new ArrayList<>();

    // 수량 버튼을 tapThreshold회 연속 누르면 수량 입력 창 표시
    public int tapCount = 0;
    public int tapThreshold = 5;
    /**
     * The view that received the last ACTION_DOWN in the current tap run, or null once a run has
     * completed.
     */
    public View pressedView = null;
    /**
     * Set when the fifth tap opens the count dialog. The click that belongs to that same tap still
     * reaches the up/down click listener, which sees this flag, skips the change once and clears
     * it.
     */
    public boolean suppressTap = false;

    /**
     * Counts consecutive presses on the same count button. Returning false lets the normal click
     * handling run for every press. For example, five downs on the up button give tapCount 1, 2,
     * 3, 4 and then 5, which opens CopyCountDialog. A press on a different view in between
     * restarts the count at 1 for that view.
     */
    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (pressedView == null) {
                        pressedView = v;
                        tapCount = 1;
                    } else if (pressedView == v) {
                        tapCount++;
                        if (tapCount == tapThreshold) {
                            pressedView = null;
                            tapCount = 0;
                            suppressTap = true;
                            // The button's tag is the row's count TextView, and that TextView's
                            // tag is the row position as an Integer (both set in getView). This is
                            // how the listener finds the entry without holding the holder.
                            final TextView countText = (TextView) v.getTag();
                            final int index = (Integer) countText.getTag();
                            final PhotoItem item = printInfo.sizeEntries.get(index);
                            Dialog dialog = new CopyCountDialog(PrintSettingActivity.this, item.copies);
                            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    CopyCountDialog counterDialog = (CopyCountDialog) dialog;
                                    if (!counterDialog.confirmed) {
                                        return;
                                    }
                                    // Only a confirmed count goes on to the second OK/Cancel
                                    // confirmation; dismissing the dialog any other way leaves
                                    // item.copies unchanged.
                                    confirmCountChange(PrintSettingActivity.this, index, counterDialog.copyCount, countText);
                                }
                            });
                            dialog.show();
                        }
                    } else {
                        pressedView = v;
                        tapCount = 1;
                    }
                    break;
            }
            return false;
        }
    };

    /**
     * Rows are recycled, so an ImageView can still have an older preview task running. Each of
     * those tasks is flagged and cancelled so that a late result cannot overwrite the new preview.
     * The new task is executed and then recorded, so the next call for the same view can cancel
     * it; tasks remove themselves when they finish or are cancelled.
     */
    public static void startThumbnailTask(PrintSettingActivity activity, ThumbnailTask task) {
        for (ThumbnailTask currentTask : activity.thumbnailTasks) {
            if (currentTask.imageView.equals(task.imageView)) {
                currentTask.cancelled = true;
                currentTask.cancel(true);
            }
        }

        task.execute();
        activity.thumbnailTasks.add(task);
    }

    /**
     * Resumes the photo check after the user accepted the alert for one photo. processedCount
     * starts one past pendingIndex, so the photo just confirmed is not checked again (pendingIndex
     * 3 resumes at 4).
     */
    public static void showNextPhotoDialog(final PrintSettingActivity activity) {
        PhotoPrintProgressDialog dialog = new PhotoPrintProgressDialog(activity, activity.printInfo);
        dialog.processedCount = activity.pendingIndex + 1;
        dialog.setOnDismissListener(new PrintSettingDismissListener(activity));
        dialog.show();
    }

    /**
     * The count is shown with grouping separators, so 1200 appears as 1,200 in the question.
     * Applying the count to the entry and to countText is left to QuantityDismissListener.
     */
    public static void confirmCountChange(final PrintSettingActivity activity, final int index, int count, final TextView countText) {
        Dialog confirmDialog = new OkCancelDialog(activity, String.format("%,d장으로 변경하시겠습니까?", count));
        confirmDialog.setOnDismissListener(new QuantityDismissListener(activity, index, count, countText));
        confirmDialog.show();
    }

    /**
     * Binds one row per entry of printInfo.sizeEntries, using the position as both item and id.
     * Each bind attaches new listeners that capture that position and the row's holder.
     */
    public class PrintItemAdapter extends BaseAdapter {
        public PrintItemAdapter() {
            DecimalFormat formatter = new DecimalFormat("#,##0");
        }

        @Override
        public int getCount() {
            // With no order or no entry list, the count is zero and the list shows no rows, so
            // getView is never asked for an entry.
            return printInfo != null && printInfo.sizeEntries != null
                    ? printInfo.sizeEntries.size()
                    : 0;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Log.e("TEST", "getView");
            ItemViewHolder holder;
            // A new row is inflated only when no recycled view is offered. Its view lookups are
            // stored once in an ItemViewHolder kept as the row's tag.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.print_setting_item, null);
                holder = new ItemViewHolder();

                holder.imgPhoto = convertView.findViewById(R.id.imgPhoto);
                holder.imgPrintBorder = convertView.findViewById(R.id.imgPrintBorder);
                ImageView imgCompenType = convertView.findViewById(R.id.imgCompenType);
                holder.txtPrintCount = convertView.findViewById(R.id.txtPrintCount);
                holder.txtPrintSize = convertView.findViewById(R.id.txtPrintSize);
                holder.txtPrintBorder = convertView.findViewById(R.id.txtPrintBorder);
                holder.layoutPrintCount = convertView.findViewById(R.id.layoutPrintCount);
                holder.btnPrintCountDown = convertView.findViewById(R.id.btnPrintCountDown);
                holder.btnPrintCountUp = convertView.findViewById(R.id.btnPrintCountUp);
                holder.btnPrintSizeUp = convertView.findViewById(R.id.btnPrintSizeUp);
                holder.btnPrintSizeDown = convertView.findViewById(R.id.btnPrintSizeDown);
                LinearLayout btnCompenType = convertView.findViewById(R.id.btnCompenType);
                holder.btnDelete = convertView.findViewById(R.id.btnDelete);
                holder.btnPrintBorder = convertView.findViewById(R.id.btnPrintBorder);
                holder.btnViewLarge = convertView.findViewById(R.id.btnViewLarge);
                holder.btnTakenDate = convertView.findViewById(R.id.btnTakenDate);
                TextView txtTakenDate = convertView.findViewById(R.id.txtTakenDate);
                holder.imgTakenDate = convertView.findViewById(R.id.imgTakenDate);

                holder.btnSetBorder = convertView.findViewById(R.id.btnSetBorder);
                holder.imgSetBorder = convertView.findViewById(R.id.imgSetBorder);
                holder.txtSetBorder = convertView.findViewById(R.id.txtSetBorder);

                convertView.setTag(holder);
            } else {
                // On a recycled row, the bitmap from the previous bind is recycled here before a
                // new preview is requested, so row images do not pile up in memory while
                // scrolling.
                holder = (ItemViewHolder) convertView.getTag();
                Drawable drawable = holder.imgPhoto.getDrawable();

                if (drawable != null && drawable instanceof BitmapDrawable) {
                    try {
                        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }

            final PhotoItem item = printInfo.sizeEntries.get(position);
            String sizeText = PageRenderer.getPaperSizeLabel(item.sizeType);
            holder.txtPrintSize.setText(sizeText);

            // The cut dimensions are worked out again from sizeType on every bind, so they always
            // match the size the row shows.
            item.cutWidth = PageRenderer.getPageSizeCm(item.sizeType);
            item.cutHeight = PageRenderer.getAspectRatio(item.sizeType);

            try {
                // The image is cleared first so the row does not show the previous entry's photo
                // while the new preview is being built.
                holder.imgPhoto.setImageBitmap(null);
                ThumbnailTask task = new ThumbnailTask();
                task.imageView = holder.imgPhoto;
                task.photo = item;

                startThumbnailTask(PrintSettingActivity.this, task);
            } catch (Exception e) {
                e.printStackTrace();
            }

            holder.layoutPrintCount.setOnClickListener(new PrintCountClickListener(this, position, holder));
            // Size up walks the sequence 0 to 6, then 10, then 7, 8 and 9. Code 9 is the largest
            // and does nothing. A move is applied only when PreviewBitmaps.fitsPaperSize accepts
            // the photo's width and height for the target size; otherwise a message names the
            // target size and nothing changes.
            holder.btnPrintSizeUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PhotoItem item = printInfo.sizeEntries.get(position);

                    int sizeCode = item.sizeType;
                    if (sizeCode == 9) return;

                    // For example, code 3 becomes 4, code 6 becomes 10 and code 10 becomes 7.
                    int targetSize = sizeCode + 1;
                    if (sizeCode == 6) {
                        targetSize = 10;
                    }
                    if (sizeCode == 10) {
                        targetSize = 7;
                    }
                    boolean sizeValid = PreviewBitmaps.fitsPaperSize(0.0F, 0.0F, item.width, item.height, targetSize);
                    if (!sizeValid) {
                        final String message = "사이즈를 조절할 수 없습니다.\n(" + PageRenderer.getPaperSizeDescription(targetSize);
                        new MessageDialog(PrintSettingActivity.this, message).show();
                        return;
                    }
                    item.sizeType = targetSize;
                    // Clearing checked means this entry is looked at again the next time the photo
                    // check runs.
                    item.checked = false;

                    item.cutWidth = PageRenderer.getPageSizeCm(targetSize);
                    // The height is read from item.sizeType after it has been set to targetSize,
                    // so width and height both describe the new size.
                    item.cutHeight = PageRenderer.getAspectRatio(item.sizeType);
                    final String label = PageRenderer.getPaperSizeLabel(item.sizeType);
                    holder.txtPrintSize.setText(label);

                    // The crop is recomputed for the new size before the preview task runs, so the
                    // thumbnail shows the new cut.
                    PreviewBitmaps.setCropCoordinates(item);

                    ThumbnailTask task = new ThumbnailTask();
                    task.imageView = holder.imgPhoto;
                    task.photo = item;
                    startThumbnailTask(PrintSettingActivity.this, task);
                }
            });
            // Size down walks the same sequence in reverse: 9 to 7, then 10, then 6 down to 0.
            // Code 0 is the smallest and does nothing. Unlike size up, no fit check is made before
            // the move.
            holder.btnPrintSizeDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final PhotoItem item = printInfo.sizeEntries.get(position);

                    int sizeCode = item.sizeType;
                    if (sizeCode == 0) return;

                    // For example, code 4 becomes 3, code 7 becomes 10 and code 10 becomes 6.
                    int targetSize = sizeCode - 1;
                    if (sizeCode == 7) {
                        targetSize = 10;
                    }
                    if (sizeCode == 10) {
                        targetSize = 6;
                    }

                    item.sizeType = targetSize;
                    item.checked = false;

                    item.cutWidth = PageRenderer.getPageSizeCm(targetSize);
                    item.cutHeight = PageRenderer.getAspectRatio(item.sizeType);
                    final String label = PageRenderer.getPaperSizeLabel(item.sizeType);
                    holder.txtPrintSize.setText(label);

                    PreviewBitmaps.setCropCoordinates(item);

                    ThumbnailTask task = new ThumbnailTask();
                    task.imageView = holder.imgPhoto;
                    task.photo = item;

                    startThumbnailTask(PrintSettingActivity.this, task);
                }
            });

            holder.txtPrintCount.setText(String.valueOf(item.copies));
            // Up caps copies at 9999: an entry at 9999 goes down to 9998 and straight back up to
            // 9999, while 41 becomes 42.
            holder.btnPrintCountUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When the press that opened the count dialog is still pending, this one click
                    // is consumed and the flag is reset instead of changing the count.
                    if (!suppressTap) {
                        PhotoItem item = printInfo.sizeEntries.get(position);

                        if (item.copies == 9999) {
                            item.copies--;
                        }
                        item.copies++;

                        holder.txtPrintCount.setText(String.valueOf(item.copies));
                    } else {
                        suppressTap = false;
                    }
                }
            });
            holder.btnPrintCountDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!suppressTap) {
                        PhotoItem item = printInfo.sizeEntries.get(position);

                        // Down never goes below 1. A count of 1 stays 1, and any value of 0 or
                        // less is raised to 1.
                        if (item.copies > 1) {
                            item.copies--;
                        } else {
                            item.copies = 1;
                        }

                        holder.txtPrintCount.setText(String.valueOf(item.copies));
                    } else {
                        suppressTap = false;
                    }
                }
            });

            // These tags are how touchListener gets back to the row position from either count
            // button; they are refreshed on every bind because recycled rows change position.
            holder.txtPrintCount.setTag(Integer.valueOf(position));
            holder.btnPrintCountUp.setTag(holder.txtPrintCount);
            holder.btnPrintCountUp.setOnTouchListener(touchListener);
            holder.btnPrintCountDown.setTag(holder.txtPrintCount);
            holder.btnPrintCountDown.setOnTouchListener(touchListener);

            // printType 1 shows the paper-fit icon and label, and any other value shows the
            // image-fit one. CompenTypeClickListener uses the same rule.
            if (item.printType == 1) {
                holder.imgPrintBorder.setImageResource(R.drawable.pale_print_fit_icon);
                holder.txtPrintBorder.setText("인화지맞춤");
            } else {
                holder.imgPrintBorder.setImageResource(R.drawable.pale_print_no_fit_icon);
                holder.txtPrintBorder.setText("이미지맞춤");
            }

            holder.btnPrintBorder.setOnClickListener(new CompenTypeClickListener(this, position, holder));

            // border 1 shows the bordered icon and label, and any other value shows the borderless
            // one.
            if (item.border == 1) {
                holder.imgSetBorder.setImageResource(R.drawable.grey_print_border);
                holder.txtSetBorder.setText("테두리있음");
            } else {
                holder.imgSetBorder.setImageResource(R.drawable.grey_print_no_border);
                holder.txtSetBorder.setText("테두리없음");
            }

            holder.btnSetBorder.setOnClickListener(new BorderClickListener(this, position, holder));
            holder.btnDelete.setOnClickListener(new DeleteClickListener(this, position));
            // Opens the single-photo option screen at this row's index with the current order, and
            // finishes this screen. The other screen takes over the order from the intent.
            holder.btnViewLarge.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PrintSettingActivity.this, PrintOption1Activity.class);
                    intent.putExtra("PRINT_INFO", printInfo);
                    intent.putExtra("fromcart", fromCart);
                    intent.putExtra("curIndex", position);
                    startActivity(intent);
                    finish();

                    overridePendingTransition(0, 0);
                }
            });

            // dateMode 1 shows the date icon and any other value shows the no-date icon, matching
            // the two choice listeners further down.
            if (item.dateMode == 1) {
                ImageView dateIcon = holder.imgTakenDate;
                dateIcon.setImageResource(R.drawable.pale_print_date_icon);
            } else {
                ImageView dateIcon = holder.imgTakenDate;
                dateIcon.setImageResource(R.drawable.pale_print_nodate_icon);
            }

            holder.btnTakenDate.setOnClickListener(new TakenDateClickListener(this, position, holder));

            return convertView;
        }
    }

    @Override
    public void onPageChanged(int pageIndex) {
        if (pageDialog != null) {
            pageDialog.selectPage(pageIndex);
        } else if (guideDialog != null) {
            guideDialog.step = pageIndex;
            if (pageIndex == 0) {
                ImageView i = guideDialog.findViewById(R.id.imagePage1);
                i.setImageResource(R.drawable.icon_purple1_circle);
                i = guideDialog.findViewById(R.id.imagePage2);
                i.setImageResource(R.drawable.icon_purple1_border_circle);

                TextView txtOk = guideDialog.findViewById(R.id.txtOk);
                txtOk.setText("다음");

            } else {
                ImageView i = guideDialog.findViewById(R.id.imagePage1);
                i.setImageResource(R.drawable.icon_purple1_border_circle);
                i = guideDialog.findViewById(R.id.imagePage2);
                i.setImageResource(R.drawable.icon_purple1_circle);

                TextView txtOk = guideDialog.findViewById(R.id.txtOk);
                txtOk.setText("닫기");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.print_setting);

        // When coming from the cart, the order is taken from the static cache instead of the
        // intent. When that cache is empty, the intent's order is used, and with none the screen
        // returns to the cart.
        fromCart = getIntent().getBooleanExtra("fromcart", false);
        if (fromCart) {
            if (cachedPrintInfo != null){
                printInfo = cachedPrintInfo;
            } else if (getIntent().hasExtra("PRINT_INFO")) {
                printInfo = (OrderItem) getIntent().getSerializableExtra("PRINT_INFO");
            } else {
                startActivity(new Intent(this, CartActivity.class));
                finish();
                return;
            }
        }else{
            printInfo = (OrderItem) getIntent().getSerializableExtra("PRINT_INFO");
        }
        Log.e("TEST", "Info=" + printInfo + "\t Cart=" + fromCart);

        // deleted and deletedCount record how many entries were dropped, so the cart is saved and
        // the user told only when something was actually removed.
        boolean deleted = false;
        int deletedCount = 0;
        CartStore store = new CartStore(this);
        store.open();

        try {
            // The loop runs from the last index down so that removing an entry does not shift the
            // entries still to be visited. For example, with a, b and c where b's file is missing,
            // i = 2 keeps c, i = 1 removes b and i = 0 keeps a, giving a count of 1. An exception
            // in the loop stops the scan and is only printed.
            for (int i = printInfo.sizeEntries.size() - 1; i >= 0; i--) {
                PhotoItem entry = printInfo.sizeEntries.get(i);
                File originalFile = new File(entry.path);
                if (!FileUtils.exists(originalFile)) {
                    printInfo.sizeEntries.remove(i);
                    deletedCount++;

                    deleted = true;
                }
            }
        } catch (Exception e4) {
            e4.printStackTrace();
        }

        if (deleted) {
            // The trimmed order is written back through CartStore before the message appears. The
            // database is closed whether or not anything was removed.
            store.saveCartInfo(printInfo);
            showMessage("원본 파일이 이동/수정/삭제된 파일은 인화하실 수 없으며 목록에서 자동 삭제 되었습니다\n\n삭제 사진 " + deletedCount + "장");
        }

        store.db.close();

        try {
            // Each entry's takenDate is filled from getDateTaken so the date buttons can tell
            // whether the photo has a date. Any exception ends the loop silently, and the
            // remaining entries keep their old value.
            for (int i = printInfo.sizeEntries.size() - 1; i >= 0; i--) {
                printInfo.sizeEntries.get(i).takenDate = printInfo.sizeEntries.get(i).getDateTaken();
            }
        } catch (Exception e) {
        }

        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnNext).setVisibility(View.VISIBLE);
        findViewById(R.id.btnNext).setOnClickListener(this);
        findViewById(R.id.btnDelAll).setOnClickListener(this);
        findViewById(R.id.btnSetAll).setOnClickListener(this);
        findViewById(R.id.btnAddPhoto).setOnClickListener(this);

        //Guide Dialog
        SharedPreferences prefs = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
        // The guide preference defaults to true, so the guide shows until something sets it to
        // false. The list is built only after the guide is dismissed; without the guide it is
        // built at once.
        if (prefs.getBoolean("fenralix_photoprint_guide", true)) {
            guideDialog = new PhotoPrintGuideDialog(this);
            guideDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    new PageRefreshTask().execute();
                }
            });
            guideDialog.show();
        } else {
            new PageRefreshTask().execute();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK, including a cancelled add-photo screen, leaves the current
        // order and list as they are.
        if (resultCode != RESULT_OK) {
            return;
        }

        // Request code 30 is the add-photo flow started from btnAddPhoto. The returned order
        // replaces the current one, and each entry gets its taken date and the order's paper (libraryId)
        // before the list is rebuilt.
        if (requestCode == 30) {
            this.printInfo = ((OrderItem) data.getSerializableExtra("PRINT_INFO"));
            for (int i = this.printInfo.sizeEntries.size() - 1; i >= 0; i--) {
                this.printInfo.sizeEntries.get(i).takenDate = this.printInfo.sizeEntries.get(i).getDateTaken();
                this.printInfo.sizeEntries.get(i).paperType = this.printInfo.libraryId;
            }

            new PageRefreshTask().execute();
        }
    }

    @Override
    public void onBackPressed() {
        // From the cart the screen returns to CartActivity without asking. Otherwise it finishes
        // only after the user confirms leaving the edit.
        if (fromCart) {
            Intent intent = new Intent(this, CartActivity.class);
            overridePendingTransition(0, 0);
            startActivity(intent);
            finish();
        } else {
            final Dialog dialog = new LabeledConfirmDialog(this, "편집을 취소하고\n메인화면으로 이동하시겠습니까?", "예", "아니오");
            dialog.show();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface Idialog) {
                    LabeledConfirmDialog d = (LabeledConfirmDialog) Idialog;
                    if (!d.confirmed) {
                        return;
                    }

                    finish();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both branches confirm and then call onBackPressed. Outside the cart flow,
            // onBackPressed shows its own confirmation, so leaving takes a second confirm there.
            case R.id.btnBack:
                if (fromCart) {
                    final Dialog dialog = new LabeledConfirmDialog(this, "편집을 취소하고 장바구니로 이동하시겠습니까?\n" + "수정된 내용을 적용하려면 -> 키를 눌러 장바구니에 저장해야 합니다.\n", "이동", "취소");
                    dialog.show();
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface Idialog) {
                            LabeledConfirmDialog d = (LabeledConfirmDialog) Idialog;
                            if (!d.confirmed) return;
                            onBackPressed();
                        }
                    });
                } else {
                    final Dialog dialog = new LabeledConfirmDialog(this, "편집을 취소하고 메뉴로 이동하시겠습니까?\n" + "수정된 내용을 적용하려면 -> 키를 눌러 장바구니에 저장해야 합니다.\n", "이동", "취소");
                    dialog.show();
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface Idialog) {
                            LabeledConfirmDialog d = (LabeledConfirmDialog) Idialog;
                            if (!d.confirmed) return;
                            onBackPressed();
                        }
                    });
                }
                break;
            case R.id.btnNext:
                // When the face-check preference is off, the guide and progress dialogs are
                // skipped and the order goes straight to startSaveConfirm.
                SharedPreferences prefs = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
                if (!prefs.getBoolean("photoprint_face_check", true)) {
                    startSaveConfirm(printInfo);
                    return;
                }

                Dialog dialog = null;
                // isDirty is set to true once the print guide has been dismissed, so on later
                // presses the progress check starts without showing the guide again.
                if (printInfo.isDirty) {
                    dialog = new PhotoPrintProgressDialog(this, printInfo);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface Idialog) {
                            PhotoPrintProgressDialog progressDialog = (PhotoPrintProgressDialog) Idialog;
                            // closed turns the face check off for good after an informational
                            // alert and then continues to saving. networkFailed only shows a toast
                            // and stays here. cancelled means the check stopped at photo
                            // processedCount, which is kept in pendingIndex.
                            if (progressDialog.closed) {
                                Dialog dl = new AlertMessageDialog(PrintSettingActivity.this, "알림", "메인 페이지에서 메뉴버튼을 누르신후 설정/SNS메뉴에서 다시 켤수 있습니다.");
                                dl.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        SharedPreferences.Editor editor = getSharedPreferences("fenralix_photo", MODE_PRIVATE).edit();
                                        editor.putBoolean("photoprint_face_check", false);
                                        editor.commit();
                                        startSaveConfirm(printInfo);
                                    }
                                });
                                dl.show();
                            } else if (progressDialog.networkFailed) {
                                Toast.makeText(PrintSettingActivity.this, "네트워크가 불안정합니다.\n잠시 후 다시 시도해 주세요.", Toast.LENGTH_LONG).show();
                            } else if (progressDialog.cancelled) {
                                pendingIndex = progressDialog.processedCount;
                                // resultCode 1 shows the alert for the stopped photo, and
                                // resultCode 2 goes on to saving. Any other code ends the chain
                                // without further action.
                                if (progressDialog.resultCode == 1) {
                                    FaceAlertDialog faceDialog = new FaceAlertDialog(PrintSettingActivity.this, printInfo.sizeEntries.get(pendingIndex));
                                    faceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface Idialog) {
                                            FaceAlertDialog faceDialog = (FaceAlertDialog) Idialog;
                                            // Declining the alert opens that photo in the
                                            // single-photo option screen at pendingIndex so it can
                                            // be edited, and finishes this screen.
                                            if (!faceDialog.confirmed) {
                                                Intent intent = new Intent(PrintSettingActivity.this, PrintOption1Activity.class);
                                                intent.putExtra("PRINT_INFO", printInfo);
                                                intent.putExtra("fromcart", fromCart);
                                                intent.putExtra("curIndex", pendingIndex);
                                                startActivity(intent);
                                                finish();
                                                overridePendingTransition(0, 0);

                                                return;
                                            }

                                            // Apply-to-all skips checking the remaining photos.
                                            // Otherwise the photo is marked checked and the check
                                            // resumes from the next index through
                                            // showNextPhotoDialog.
                                            if (faceDialog.applyAllChecked) {
                                                startSaveConfirm(printInfo);
                                            } else {
                                                PhotoItem item = printInfo.sizeEntries.get(pendingIndex);
                                                item.checked = true;
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        showNextPhotoDialog(PrintSettingActivity.this);
                                                    }
                                                });
                                            }
                                        }
                                    });
                                    faceDialog.show();
                                } else if (progressDialog.resultCode == 2) {
                                    startSaveConfirm(printInfo);
                                }
                            } else {
                                startSaveConfirm(printInfo);
                            }
                        }
                    });
                } else {
                    pageDialog = new PrintGuideDialog(this);
                    pageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(final DialogInterface Idialog) {
                            // Set on every dismissal of the guide, whichever way it was closed, so
                            // the guide is never shown again for this order.
                            printInfo.isDirty = true;

                            PrintGuideDialog pageDg = (PrintGuideDialog) Idialog;
                            // A confirmed guide starts the same progress check as the isDirty path
                            // above, with the same handling of each outcome.
                            if (pageDg.confirmed) {
                                PhotoPrintProgressDialog progDialog = new PhotoPrintProgressDialog(PrintSettingActivity.this, printInfo);
                                progDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface Idialog) {
                                        PhotoPrintProgressDialog progressDialog = (PhotoPrintProgressDialog) Idialog;
                                        if (progressDialog.closed) {
                                            Dialog dl = new AlertMessageDialog(PrintSettingActivity.this, "알림", "메인 페이지에서 메뉴버튼을 누르신후 설정/SNS메뉴에서 다시 켤수 있습니다.");
                                            dl.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    SharedPreferences.Editor editor = getSharedPreferences("fenralix_photo", MODE_PRIVATE).edit();
                                                    editor.putBoolean("photoprint_face_check", false);
                                                    editor.commit();
                                                    startSaveConfirm(printInfo);
                                                }
                                            });
                                            dl.show();
                                        } else if (progressDialog.networkFailed) {
                                            Toast.makeText(PrintSettingActivity.this, "네트워크가 불안정합니다.\n잠시 후 다시 시도해 주세요.", Toast.LENGTH_LONG).show();
                                        } else if (progressDialog.cancelled) {
                                            pendingIndex = progressDialog.processedCount;
                                            if (progressDialog.resultCode == 1) {
                                                FaceAlertDialog faceDialog = new FaceAlertDialog(PrintSettingActivity.this, printInfo.sizeEntries.get(pendingIndex));
                                                faceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                    @Override
                                                    public void onDismiss(DialogInterface Idialog) {
                                                        FaceAlertDialog faceDialog = (FaceAlertDialog) Idialog;
                                                        if (!faceDialog.confirmed) {
                                                            Intent intent = new Intent(PrintSettingActivity.this, PrintOption1Activity.class);
                                                            intent.putExtra("PRINT_INFO", printInfo);
                                                            intent.putExtra("fromcart", fromCart);
                                                            intent.putExtra("curIndex", pendingIndex);
                                                            startActivity(intent);
                                                            finish();
                                                            overridePendingTransition(0, 0);

                                                            return;
                                                        }

                                                        if (faceDialog.applyAllChecked) {
                                                            startSaveConfirm(printInfo);
                                                        } else {
                                                            PhotoItem item = printInfo.sizeEntries.get(pendingIndex);
                                                            item.checked = true;
                                                            runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    showNextPhotoDialog(PrintSettingActivity.this);
                                                                }
                                                            });
                                                        }
                                                    }
                                                });
                                                faceDialog.show();
                                            } else if (progressDialog.resultCode == 2) {
                                                startSaveConfirm(printInfo);
                                            }
                                        } else {
                                            startSaveConfirm(printInfo);
                                        }
                                    }
                                });
                                progDialog.show();
                                return;
                            } else if (pageDg.closed) {
                                final Dialog dialog = new AlertMessageDialog(PrintSettingActivity.this, "알림", "메인 페이지에서 메뉴버튼을 누르신후\n설정/SNS메뉴에서 다시 켤수 있습니다.");
                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        SharedPreferences.Editor editor = getSharedPreferences("fenralix_photo", MODE_PRIVATE).edit();
                                        editor.putBoolean("photoprint_face_check", false);
                                        editor.commit();
                                        startSaveConfirm(printInfo);
                                    }
                                });
                                dialog.show();
                                return;
                            } else {
                                startSaveConfirm(printInfo);
                            }
                        }
                    });

                    // Both paths leave a dialog in this variable, and it is shown once here; the
                    // dismiss listeners set above decide what follows.
                    dialog = pageDialog;
                }

                dialog.show();

                break;
            case R.id.btnDelAll:
                // An empty or missing list leaves nothing to delete, so no confirmation is shown.
                if (printInfo.sizeEntries == null) return;
                if (printInfo.sizeEntries.size() < 1) return;

                AlertDialog.Builder dialog2;
                dialog2 = new AlertDialog.Builder(this);
                dialog2.setMessage("전체사진을 삭제하시겠습니까?").setCancelable(false).setPositiveButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Clearing the entries and the shared bookmark list empties the order
                        // before it goes back to photo selection, so the selection screen starts
                        // with nothing chosen.
                        printInfo.sizeEntries.clear();
                        BookmarkStore.bookmarks.clear();

                        Intent intent = new Intent(PrintSettingActivity.this, PhotoSelectMainActivity.class);
                        intent.putExtra("PRINT_INFO", printInfo);
                        intent.putExtra("fromcart", fromCart);
                        overridePendingTransition(0, 0);

                        startActivity(intent);
                        finish();
                    }
                }).setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                AlertDialog alert2 = dialog2.create();
                alert2.show();

                break;
            case R.id.btnAddPhoto: {
                PrintSizeDialog sizeDialog = new PrintSizeDialog(this);
                sizeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface Idialog) {
                        PrintSizeDialog printSizeDialog = (PrintSizeDialog) Idialog;
                        // selectedIndex stays -1 when no size was picked, and then nothing is
                        // started. Otherwise the chosen size goes along with addPhoto, and the
                        // result comes back to onActivityResult under request code 30.
                        if (printSizeDialog.selectedIndex != -1) {
                            Intent intent = new Intent(PrintSettingActivity.this, PhotoSelectMainActivity.class);
                            intent.putExtra("PRINT_INFO", printInfo);
                            intent.putExtra("PRINT_SIZE", printSizeDialog.selectedIndex);
                            intent.putExtra("fromcart", fromCart);
                            intent.putExtra("addPhoto", true);
                            overridePendingTransition(0, 0);

                            startActivityForResult(intent, 30);
                        }
                    }
                });
                sizeDialog.show();

                break;
            }
            case R.id.btnSetAll:
                // The apply-to-all screen is opened only when the order has at least one photo.
                if (printInfo.sizeEntries.size() < 1) return;

                Intent intent = new Intent(this, PrintOption2Activity.class);
                intent.putExtra("PRINT_INFO", printInfo);
                intent.putExtra("fromcart", fromCart);
                overridePendingTransition(0, 0);

                startActivity(intent);
                finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The bundle is emptied after the superclass fills it, so nothing is carried over in saved
        // state, including view state. A recreated screen gets its order back only through the
        // cache or intent in onCreate.
        outState.clear();
    }

    @Override
    public void onTrimMemory(int level) {
        // Reacts only to TRIM_MEMORY_UI_HIDDEN, which arrives when the screen's UI is no longer
        // visible. The auto-save preference defaults to true, and when it is set the order is
        // handed to startPreparing.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            SharedPreferences prefs = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
            Boolean autoSave = prefs.getBoolean("edit_auto_save_check", true);
            if (autoSave) {
                startPreparing(printInfo);
            }
        }
    }

    /**
     * Lets the user pick a fit mode from StoragePaths.paperFitOptions for one row. It updates the
     * entry, its icon and label, and then its crop and preview.
     */
    public class CompenTypeClickListener implements View.OnClickListener {
        private final int position;
        private final PrintItemAdapter adapter;
        private final ItemViewHolder holder;

        CompenTypeClickListener(PrintItemAdapter adapter, int position, ItemViewHolder holder) {
            this.adapter = adapter;
            this.position = position;
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(PrintSettingActivity.this);
            builderSingle.setTitle("옵션 선택");

            builderSingle.setItems(StoragePaths.paperFitOptions, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PhotoItem item = printInfo.sizeEntries.get(position);
                    // The choice index is shifted by one, so the first option gives printType 1
                    // (paper fit) and any later option gives an image-fit value.
                    item.printType = which + 1;
                    if (item.printType == 1) {
                        holder.imgPrintBorder.setImageResource(R.drawable.pale_print_fit_icon);
                        holder.txtPrintBorder.setText("인화지맞춤");
                    } else {
                        holder.imgPrintBorder.setImageResource(R.drawable.pale_print_no_fit_icon);
                        holder.txtPrintBorder.setText("이미지맞춤");
                    }

                    // The crop depends on the fit mode, so it is recomputed before the new preview
                    // is built.
                    PreviewBitmaps.setCropCoordinates(item);

                    ThumbnailTask task = new ThumbnailTask();
                    task.imageView = holder.imgPhoto;
                    task.photo = item;
                    startThumbnailTask(PrintSettingActivity.this, task);
                }
            });

            builderSingle.create().show();
        }
    }

    /**
     * The tap-on-count path: it opens the same count dialog as five rapid button presses and ends
     * in the same confirmCountChange step.
     */
    public class PrintCountClickListener implements View.OnClickListener {
        private final PrintItemAdapter adapter;
        private final int position;
        private final ItemViewHolder holder;

        public PrintCountClickListener(PrintItemAdapter adapter, int position, ItemViewHolder holder) {
            this.adapter = adapter;
            this.position = position;
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            PhotoItem item = printInfo.sizeEntries.get(position);
            Dialog dialog = new CopyCountDialog(PrintSettingActivity.this, item.copies);
            dialog.setOnDismissListener(new PrintCountDismissListener(this));
            dialog.show();
        }

        public class PrintCountDismissListener implements DialogInterface.OnDismissListener {
            private final PrintCountClickListener clickListener;

            PrintCountDismissListener(PrintCountClickListener listener) {
                clickListener = listener;
            }

            @Override
            public void onDismiss(DialogInterface Idialog) {
                CopyCountDialog counterDialog = (CopyCountDialog) Idialog;

                if (!counterDialog.confirmed) {
                    return;
                }

                // Uses the outer listener's position and holder, so the confirmed count is applied
                // to the row that was tapped.
                confirmCountChange(PrintSettingActivity.this, position, counterDialog.copyCount, holder.txtPrintCount);
            }
        }
    }

    /**
     * The first use shows a help dialog while its preference is still true, and the date choice
     * follows after that help is dismissed. Later uses go straight to the choice, or to a message
     * when the photo has no EXIF taken date.
     */
    public class TakenDateClickListener implements View.OnClickListener {
        private final int position;
        private final PrintItemAdapter adapter;
        private final ItemViewHolder holder;

        TakenDateClickListener(PrintItemAdapter adapter, int position, ItemViewHolder holder) {
            this.adapter = adapter;
            this.position = position;
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            Dialog dialog;

            SharedPreferences prefs = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
            if (prefs.getBoolean("photoprint_taken_date", true)) {
                PrintHelpDialog helpDialog = new PrintHelpDialog(PrintSettingActivity.this);
                helpDialog.helpType = 3;

                helpDialog.setOnDismissListener(new TakenDateDismissListener(this));
                dialog = helpDialog;
            } else if ((printInfo.sizeEntries.get(position)).takenDate == null || printInfo.sizeEntries.get(position).takenDate.equals("")) {
                dialog = new OkMessageDialog(PrintSettingActivity.this, "선택하신 사진의 EXIF 정보에\n촬영일이 없어 입력할수 없습니다.");
            } else {

                AlertDialog.Builder builderSingle = new AlertDialog.Builder(PrintSettingActivity.this);
                builderSingle.setTitle("촬영일 설정");
                builderSingle.setItems(StoragePaths.shootDateOptions, new TakenDateChoiceListener(this));
                builderSingle.create().show();

                // The choice dialog is built and shown from the builder, so the method returns
                // here and skips the shared show call below.
                return;
            }

            dialog.show();
        }

        public class TakenDateChoiceListener implements DialogInterface.OnClickListener {

            private final TakenDateClickListener clickListener;

            TakenDateChoiceListener(TakenDateClickListener listener) {
                clickListener = listener;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                PhotoItem item = printInfo.sizeEntries.get(position);

                // The first option turns date printing on (dateMode 1) and any other option turns
                // it off. The preview is rebuilt so it reflects the change.
                if (which == 0) {
                    item.dateMode = 1;
                } else {
                    item.dateMode = 0;
                }

                if (item.dateMode == 1) {
                    ImageView dateIcon = holder.imgTakenDate;
                    dateIcon.setImageResource(R.drawable.pale_print_date_icon);
                } else {
                    ImageView dateIcon = holder.imgTakenDate;
                    dateIcon.setImageResource(R.drawable.pale_print_nodate_icon);
                }

                ThumbnailTask task = new ThumbnailTask();
                task.imageView = holder.imgPhoto;
                task.photo = item;
                startThumbnailTask(PrintSettingActivity.this, task);
            }
        }

        public class TakenDateDismissListener implements DialogInterface.OnDismissListener {
            private final TakenDateClickListener clickListener;

            TakenDateDismissListener(TakenDateClickListener listener) {
                clickListener = listener;
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                PrintHelpDialog helpDialog = (PrintHelpDialog) dialog;
                // Confirming the help dialog turns off its preference, so it is not shown again.
                // The date choice or the message follows either way.
                if (helpDialog.confirmed) {
                    SharedPreferences prefs = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
                    SharedPreferences.Editor e = prefs.edit();
                    e.putBoolean("photoprint_taken_date", false);
                    e.commit();
                }

                Dialog selectDialog;
                // The same check on takenDate as in onClick decides between the choice list and
                // the no-date message.
                if ((printInfo.sizeEntries.get(position)).takenDate != null && !(printInfo.sizeEntries.get(position)).takenDate.equals("")) {

                    AlertDialog.Builder builderSingle = new AlertDialog.Builder(PrintSettingActivity.this);
                    builderSingle.setTitle("촬영일 설정");
                    builderSingle.setItems(StoragePaths.shootDateOptions, new ExifDateChoiceListener(this));
                    builderSingle.create().show();
                } else {
                    selectDialog = new OkMessageDialog(PrintSettingActivity.this, "선택하신 사진의 EXIF 정보에\n촬영일이 없어 입력할수 없습니다.");
                    selectDialog.show();
                }
            }

            public class ExifDateChoiceListener implements DialogInterface.OnClickListener {
                private final TakenDateDismissListener dismissListener;

                ExifDateChoiceListener(TakenDateDismissListener listener) {
                    dismissListener = listener;
                }

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Reaches the row position and holder through the chain of outer listeners and
                    // applies the same first-option-means-on rule as TakenDateChoiceListener.
                    PhotoItem item = printInfo.sizeEntries.get(dismissListener.clickListener.position);
                    if (which == 0) {
                        item.dateMode = 1;
                    } else {
                        item.dateMode = 0;
                    }

                    if (item.dateMode == 1) {
                        ImageView dateIcon = dismissListener.clickListener.holder.imgTakenDate;
                        dateIcon.setImageResource(R.drawable.pale_print_date_icon);
                    } else {
                        ImageView dateIcon = dismissListener.clickListener.holder.imgTakenDate;
                        dateIcon.setImageResource(R.drawable.pale_print_nodate_icon);
                    }

                    ThumbnailTask task = new ThumbnailTask();
                    task.imageView = dismissListener.clickListener.holder.imgPhoto;
                    task.photo = item;
                    startThumbnailTask(PrintSettingActivity.this, task);
                }
            }
        }
    }

    /**
     * Lets the user pick a border setting from StoragePaths.frameOptions for one row and rebuilds
     * its preview.
     */
    public class BorderClickListener implements View.OnClickListener {
        private final int position;
        private final PrintItemAdapter adapter;
        private final ItemViewHolder holder;

        BorderClickListener(PrintItemAdapter adapter, int position, ItemViewHolder holder) {
            this.adapter = adapter;
            this.position = position;
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(PrintSettingActivity.this);
            builderSingle.setTitle("테두리 설정");

            builderSingle.setItems(StoragePaths.frameOptions, new BorderChoiceListener(this));

            builderSingle.create().show();
        }

        public class BorderChoiceListener implements DialogInterface.OnClickListener {
            private final BorderClickListener clickListener;

            BorderChoiceListener(BorderClickListener listener) {
                clickListener = listener;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                final PhotoItem item = printInfo.sizeEntries.get(clickListener.position);
                // The border flag alternates with the option index: option 0 gives 1 (border),
                // option 1 gives 0 (no border), and option 2 would give 1 again.
                item.border = (which + 1) % 2;
                if (item.border == 1) {
                    holder.imgSetBorder.setImageResource(R.drawable.grey_print_border);
                    holder.txtSetBorder.setText("테두리있음");
                } else {
                    holder.imgSetBorder.setImageResource(R.drawable.grey_print_no_border);
                    holder.txtSetBorder.setText("테두리없음");
                }

                ThumbnailTask task = new ThumbnailTask();
                task.imageView = clickListener.holder.imgPhoto;
                task.photo = item;
                startThumbnailTask(PrintSettingActivity.this, task);
            }
        }
    }

    /**
     * Asks for confirmation in a custom dialog before removing this row's photo from the order.
     */
    public class DeleteClickListener implements View.OnClickListener {
        private final int position;
        private final PrintItemAdapter adapter;

        DeleteClickListener(PrintItemAdapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            final Dialog dialog = new Dialog(PrintSettingActivity.this, R.style.FullHeightDialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dlg_alert_delete);
            final Button alertBtn = dialog.findViewById(R.id.ok_action);
            alertBtn.setOnClickListener(new DeleteConfirmListener(this, dialog));

            final Button cancelBtn = dialog.findViewById(R.id.cancel_action);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        }

        public class DeleteConfirmListener implements View.OnClickListener {
            private final Dialog dialog;
            private final DeleteClickListener clickListener;

            DeleteConfirmListener(DeleteClickListener listener, Dialog alert) {
                clickListener = listener;
                dialog = alert;
            }

            @Override
            public void onClick(View v) {
                // The dialog is dismissed first, so it closes even if the removal below throws;
                // any such exception is ignored.
                dialog.dismiss();

                try {
                    PhotoItem item = printInfo.sizeEntries.get(clickListener.position);
                    // The entry is looked up by the position captured at bind time and then
                    // removed as an object.
                    printInfo.sizeEntries.remove(item);
                    // Removing the last photo clears the shared bookmarks and sends the empty
                    // order back to photo selection, finishing this screen.
                    if (printInfo.sizeEntries.size() == 0) {
                        BookmarkStore.bookmarks.clear();

                        Intent intent = new Intent(PrintSettingActivity.this, PhotoSelectMainActivity.class);
                        intent.putExtra("PRINT_INFO", printInfo);
                        intent.putExtra("fromcart", fromCart);
                        overridePendingTransition(0, 0);

                        startActivity(intent);
                        finish();
                    }

                    // Rebinding the rows gives each listener its new position, because the
                    // positions captured earlier are off by one after a removal.
                    clickListener.adapter.notifyDataSetChanged();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Does no work of its own on the background thread; it only posts message 0 to handler, which
     * rebuilds the list on the main thread.
     */
    public class PageRefreshTask extends AsyncTask<Void, Void, Void> {
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... arg0) {
            handler.sendEmptyMessage(0);
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Builds one row preview with PreviewBitmaps.createPreview off the UI thread and sets it on
     * imageView. Entries are added to and removed from thumbnailTasks only through
     * startThumbnailTask, onPostExecute and onCancelled.
     */
    public class ThumbnailTask extends AsyncTask<Void, Void, Void> {
        public ImageView imageView;
        public PhotoItem photo;
        public Bitmap bitmap;
        /**
         * Set by startThumbnailTask when a newer task takes over the same ImageView. It keeps this
         * task's result off the view even if the task was not treated as cancelled.
         */
        public Boolean cancelled = false;

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... arg0) {
            try {
                // A failed preview is ignored, which leaves bitmap null; onPostExecute then clears
                // the image instead of showing a photo.
                this.bitmap = PreviewBitmaps.createPreview(PrintSettingActivity.this, photo, false);
            } catch (Exception e3) {
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (isCancelled()) {
                return;
            }

            try {
                // The bitmap is set only when startThumbnailTask has not replaced this task.
                // Either way the task leaves the list, so the list holds only tasks that are still
                // running.
                if (!this.cancelled) {
                    imageView.setImageBitmap(bitmap);
                }

                thumbnailTasks.remove(this);
            } catch (Exception e) {
            }
        }

        @Override
        public void onCancelled() {
            super.onCancelled();
            // A cancelled task also removes itself, so cancelled tasks do not stay in the list.
            thumbnailTasks.remove(this);
        }
    }

    /**
     * Keeps each row's view lookups from the first inflate, so a recycled row is rebound without
     * searching its layout again.
     */
    public class ItemViewHolder {
        public ImageView imgPhoto;
        public ImageView imgPrintBorder;
        public ImageView imgSetBorder;
        public TextView txtPrintCount;
        public TextView txtPrintSize;
        public TextView txtPrintBorder;
        public TextView txtSetBorder;
        public LinearLayout layoutPrintCount;
        public Button btnPrintCountUp;
        public Button btnPrintCountDown;
        public Button btnPrintSizeUp;
        public Button btnPrintSizeDown;
        public RelativeLayout btnDelete;
        public RelativeLayout btnPrintBorder;
        public RelativeLayout btnViewLarge;
        public RelativeLayout btnTakenDate;
        public ImageView imgTakenDate;
        public RelativeLayout btnSetBorder;
    }
}
