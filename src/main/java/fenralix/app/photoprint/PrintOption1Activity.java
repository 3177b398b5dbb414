/*
 * Lets the user review and adjust print options for the photos of an order passed in the launching
 * intent, one photo at a time, and then hand the order on for checking and saving. onCreate reads
 * the OrderItem, takes the entry at curIndex as currentPage, and wires the buttons to onClick.
 * onClick edits fields of currentPage (copies, paper size, fit type, brightness, date stamp,
 * border) and calls refreshViews to mirror them in the labels and icons. Two handlers keep the
 * crop view and the entry in step: redrawHandler pushes the entry into CropImageView, and
 * syncHandler, installed as the crop view's handler, pulls the crop rectangle back. The Next
 * button runs a chain of dialogs whose outcomes either send the user back to a flagged photo or
 * call the inherited startSaveConfirm.
 */
package fenralix.app.photoprint;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.model.BookmarkStore;
import app.model.OrderItem;
import app.model.PhotoItem;
import app.printpreview.PrintCountDismissListener;
import app.printpreview.PrintPreviewActivity;
import app.printpreview.PreviewBitmaps;
import app.render.FlipperTouchListener;
import app.render.PageRenderer;
import app.upload.AlertMessageDialog;
import app.upload.OkCancelDialog;
import app.upload.FaceAlertDialog;
import app.upload.MessageDialog;
import app.upload.PhotoPrintProgressDialog;
import app.upload.CopyCountDialog;
import app.upload.PrintGuideDialog;

import fenralix.app.R;

import util.CountFormatter;

/**
 * Implements PageChangeListener only to forward page changes to the guide dialog; the border
 * button has its own listener, and every other button routes through onClick.
 */
public class PrintOption1Activity extends PrintPreviewActivity implements View.OnClickListener, FlipperTouchListener.PageChangeListener {

    /**
     * Order being edited, read from the PRINT_INFO extra; every activity started from here
     * receives it again under the same key.
     */
    public OrderItem printInfo;
    /**
     * Comes from the fromcart extra (default false) and is forwarded with each navigation.
     */
    public Boolean fromCart;

    public CropImageView cropView;
    public PrintGuideDialog guideDialog;
    /**
     * Position of currentPage in printInfo.sizeEntries; the prev and next handlers keep it between
     * 0 and size minus 1.
     */
    public int currentIndex = 0;
    /**
     * The entry that every control edits; it must be reassigned whenever currentIndex changes,
     * because the handlers and refreshViews read this object, not the index.
     */
    public PhotoItem currentPage;

    public LinearLayout countDownButton;
    public LinearLayout countUpButton;

    public TextView countText;
    public TextView pageNoText;
    public TextView printSizeText;

    /**
     * Counts ACTION_DOWN presses on the count buttons; reaching touchCountLimit opens the count
     * dialog and resets it to 0.
     */
    public int touchCount = 0;
    public int touchCountLimit = 5;
    public View lastTouchedView = null;
    /**
     * Set when the repeat-touch dialog opens, so that the click produced by that same touch is
     * swallowed once instead of also changing the count.
     */
    public boolean suppressClick = false;

    /**
     * Copies the current entry's aspect, fit type, crop frame, border and date watermark into the
     * crop view, then reloads its image; the message's what value is ignored. While the view still
     * has zero width or height, it reposts itself every 100 ms, so a redraw requested from
     * onCreate takes effect once the view has been measured.
     */
    public Handler redrawHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (cropView != null) {
                if (cropView.getWidth() > 0 && cropView.getHeight() > 0) {
                    cropView.aspectX = currentPage.cutWidth;
                    cropView.aspectY = currentPage.cutHeight;
                    cropView.printType = currentPage.printType;
                    cropView.left = currentPage.cropLeft;
                    cropView.right = currentPage.cropRight;
                    cropView.top = currentPage.cropTop;
                    cropView.bottom = currentPage.cropBottom;
                    // A border value of 0 means off; any other value turns the border on in the
                    // view.
                    if (currentPage.border == 0) {
                        cropView.borderEnabled = false;
                    } else {
                        cropView.borderEnabled = true;
                    }
                    if (currentPage.dateMode == 1) {
                        cropView.watermark = currentPage.takenDate;
                    }
                    // loadImage gets the taken date as its watermark only when dateMode is 1, and
                    // an empty string otherwise.
                    String watermark = currentPage.dateMode == 1 ? currentPage.takenDate : "";
                    cropView.loadImage(PrintOption1Activity.this, currentPage.path, currentPage.width, currentPage.height, false, watermark);
                    cropView.invalidate();
                    return;
                }
            }
            // The view is not laid out yet, try again shortly
            redrawHandler.sendEmptyMessageDelayed(0, 100);
        }
    };

    /**
     * The crop view sends messages here through cropView.handler. Each message converts the crop
     * rectangle from view pixels back to image pixels: subtract the image's offset inside the
     * view, then multiply by the view's scale. For example, left 150, imageLeft 50 and scaleX 2
     * store cropLeft 200.
     */
    public final Handler syncHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (cropView != null) {
                currentPage.cropLeft = (cropView.left - cropView.imageLeft) * cropView.scaleX;
                currentPage.cropRight = (cropView.right - cropView.imageLeft) * cropView.scaleX;
                currentPage.cropTop = (cropView.top - cropView.imageTop) * cropView.scaleY;
                currentPage.cropBottom = (cropView.bottom - cropView.imageTop) * cropView.scaleY;
                // A changed crop clears checked, the flag that the face-alert path sets when the
                // user accepts this entry.
                currentPage.checked = false;
                int i = currentPage.sizeType;
            }
            return true;
        }
    });

    /**
     * Counts presses on either count button. On the fifth ACTION_DOWN (the counter runs 1, 2, 3,
     * 4, 5 against touchCountLimit 5) it resets the counter and opens CopyCountDialog, seeded with
     * the current copies. It always returns false, so the normal click still fires for every
     * press, including the fifth; suppressClick makes onClick skip that one.
     */
    public View.OnTouchListener repeatTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Only the press is counted, so one tap adds one, however many move or up events
            // follow.
            if (event.getAction() != MotionEvent.ACTION_DOWN) {
                return false;
            }
            lastTouchedView = view;
            // Enough repeated touches on a count button open the count input dialog
            if (view != null && view.getId() == lastTouchedView.getId()) {
                if (++touchCount == touchCountLimit) {
                    lastTouchedView = null;
                    touchCount = 0;
                    suppressClick = true;
                    CopyCountDialog dialog = new CopyCountDialog(PrintOption1Activity.this, currentPage.copies);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            CopyCountDialog countDialog = (CopyCountDialog) dialogInterface;
                            // A confirmed dialog leads to a second confirmation before the new
                            // count is applied.
                            if (countDialog.confirmed) {
                                showCountChangeConfirm(PrintOption1Activity.this, countDialog.copyCount);
                            }
                        }
                    });
                    dialog.show();
                }
                return false;
            }
            touchCount = 1;
            return false;
        }
    };

    /**
     * Reopens the progress dialog after a single photo was accepted in the face alert.
     * processedCount starts at pendingIndex plus 1, so pendingIndex 2 gives 3, the entry after the
     * accepted one. The dismissal is handled by PrintOption1DismissListener.
     */
    public static void showPrintDialog(PrintOption1Activity activity) {
        PhotoPrintProgressDialog dialog = new PhotoPrintProgressDialog(activity, activity.printInfo);
        dialog.processedCount = activity.pendingIndex + 1;
        dialog.setOnDismissListener(new PrintOption1DismissListener(activity));
        dialog.show();
    }

    /**
     * Asks the user to confirm the new count, formatted with grouping separators (1234 shows as
     * 1,234 in a locale that uses commas). The count is handed to PrintCountDismissListener, which
     * receives the dialog's dismissal.
     */
    public static void showCountChangeConfirm(PrintOption1Activity activity, int count) {
        Dialog dialog = new OkCancelDialog(activity, String.format("%,d장으로 변경하시겠습니까?", Integer.valueOf(count)));
        dialog.setOnDismissListener(new PrintCountDismissListener(activity, count));
        dialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.printoption1);

        printInfo = (OrderItem) getIntent().getSerializableExtra("PRINT_INFO");
        fromCart = (Boolean) getIntent().getBooleanExtra("fromcart", false);
        // curIndex is not range-checked here; it must be a valid index into printInfo.sizeEntries.
        currentIndex = getIntent().getIntExtra("curIndex",0);

        countDownButton = findViewById(R.id.btnCountDown);
        countUpButton = findViewById(R.id.btnCountUp);

        countText = findViewById(R.id.editCount);
        pageNoText = findViewById(R.id.txtPageNo);
        printSizeText = findViewById(R.id.txtPrintSize);
        cropView = findViewById(R.id.crop_view);
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnNext).setOnClickListener(this);
        findViewById(R.id.btnPageSizeDown).setOnClickListener(this);
        findViewById(R.id.btnPageSizeUp).setOnClickListener(this);
        findViewById(R.id.btnViewSmall).setOnClickListener(this);
        findViewById(R.id.btnDelete).setOnClickListener(this);
        findViewById(R.id.btnGoPrev).setOnClickListener(this);
        findViewById(R.id.btnGoNext).setOnClickListener(this);
        findViewById(R.id.btnSetPrintType).setOnClickListener(this);
        findViewById(R.id.btnCompenType).setOnClickListener(this);
        findViewById(R.id.btnSetTakenDate).setOnClickListener(this);
        // Toggles border between 0 and 1, refreshes the labels, then tells the crop view whether
        // the border is now on (true when border became 1).
        findViewById(R.id.btnBorder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean align = true;
                if (currentPage.border == 0) {
                    currentPage.border = 1;
                } else {
                    currentPage.border = 0;
                    align = false;
                }
                refreshViews();
                cropView.setBorder(align);
            }
        });
        findViewById(R.id.layoutCount).setOnClickListener(this);
        countDownButton.setOnClickListener(this);
        countUpButton.setOnClickListener(this);
        // Each count button has two listeners: the click listener steps the count once per tap,
        // and the touch listener opens the dialog after five presses.
        countDownButton.setOnTouchListener(repeatTouchListener);
        countUpButton.setOnTouchListener(repeatTouchListener);
        // currentPage must be set before refreshViews and before the first redraw, both of which
        // read it.
        currentPage = printInfo.sizeEntries.get(currentIndex);
        cropView.handler = syncHandler;
        refreshViews();
        // First redraw is delayed by 50 ms; redrawHandler keeps retrying if layout is not finished
        // by then.
        redrawHandler.sendEmptyMessageDelayed(0, 50);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Dispatches on the view id. Only the two count steps fall through to the final refreshViews;
     * every other branch refreshes the screen or navigates on its own and returns.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnBack || view.getId() == R.id.btnViewSmall) {
            Intent intent = new Intent(this, PrintSettingActivity.class);
            intent.putExtra("PRINT_INFO", printInfo);
            intent.putExtra("fromcart", fromCart);
            startActivity(intent);
            finish();
            // Passing zero for both animations makes the swap back to the settings screen instant.
            overridePendingTransition(0, 0);
            return;
        }
        if (view.getId() == R.id.btnCountDown) {
            if (suppressClick) {
                suppressClick = false;
                return;
            }
            // Copies stay within 1 to 9999; a step at either limit is ignored without refreshing.
            if (currentPage.copies == 1) {
                return;
            }
            currentPage.copies--;
        } else if (view.getId() == R.id.btnCountUp) {
            if (suppressClick) {
                suppressClick = false;
                return;
            }
            if (currentPage.copies == 9999) {
                return;
            }
            currentPage.copies++;
        } else {
            // Size codes step down by one, except that code 10 sits between 6 and 7: 7 goes to 10
            // and 10 goes to 6. Code 0 is the floor. The new width and aspect come from
            // PageRenderer for the new code, and checked is cleared.
            if (view.getId() == R.id.btnPageSizeDown) {
                int pageSize = currentPage.sizeType;
                if (pageSize == 0) {
                    return;
                }
                int newSize = pageSize - 1;
                if (pageSize == 7) {
                    newSize = 10;
                }
                if (pageSize == 10) {
                    newSize = 6;
                }
                currentPage.checked = false;
                currentPage.sizeType = newSize;
                currentPage.cutWidth = PageRenderer.getPageSizeCm(newSize);
                currentPage.cutHeight = PageRenderer.getAspectRatio(currentPage.sizeType);
                refreshViews();
                cropView.setAspectRatio(currentPage.cutWidth, currentPage.cutHeight);
                return;
            }
            // Mirror of size-down: 6 goes to 10, 10 goes to 7, and 9 is the ceiling. Before
            // anything changes, PreviewBitmaps.fitsPaperSize tests the photo's pixel size against
            // the new code. If the test fails, a message naming that paper size is shown and the
            // entry is left as it was.
            if (view.getId() == R.id.btnPageSizeUp) {
                int pageSize = currentPage.sizeType;
                if (pageSize == 9) {
                    return;
                }
                int newSize = pageSize + 1;
                if (pageSize == 6) {
                    newSize = 10;
                }
                if (pageSize == 10) {
                    newSize = 7;
                }
                if (!PreviewBitmaps.fitsPaperSize(0.0f, 0.0f, currentPage.width, currentPage.height, newSize)) {
                    String message = android.support.v4.media.TextAndTotals.newBuilder("사이즈를 조절할 수 없습니다.\n(")
                            .append(PageRenderer.getPaperSizeDescription(newSize)).toString();
                    new MessageDialog(this, message).show();
                    return;
                }
                currentPage.checked = false;
                currentPage.sizeType = newSize;
                currentPage.cutWidth = PageRenderer.getPageSizeCm(newSize);
                currentPage.cutHeight = PageRenderer.getAspectRatio(currentPage.sizeType);
                refreshViews();
                cropView.setAspectRatio(currentPage.cutWidth, currentPage.cutHeight);
                return;
            }
            // Deleting the last entry moves currentIndex back one, so with 3 entries at index 2
            // the index becomes 1. Deleting any other entry keeps the index, which now points at
            // the entry that slid into its place. An emptied order clears the shared bookmarks and
            // returns to photo selection, carrying the order.
            if (view.getId() == R.id.btnDelete) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("사진을 삭제하시겠습니까?")
                        .setCancelable(false)
                        .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (currentIndex >= printInfo.sizeEntries.size() - 1) {
                                    printInfo.sizeEntries.remove(currentIndex);
                                    currentIndex--;
                                } else {
                                    printInfo.sizeEntries.remove(currentIndex);
                                }
                                if (printInfo.sizeEntries.size() == 0) {
                                    BookmarkStore.bookmarks.clear();
                                    Toast.makeText(PrintOption1Activity.this, "인화할 사진을 선택해 주십시오.", Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(PrintOption1Activity.this, PhotoSelectMainActivity.class);
                                    intent.putExtra("PRINT_INFO", printInfo);
                                    intent.putExtra("fromcart", fromCart);
                                    startActivity(intent);
                                    finish();
                                    overridePendingTransition(0, 0);
                                    return;
                                }
                                refreshViews();
                                // currentPage must be re-read from the list, because the removed
                                // object is no longer in it.
                                currentPage = printInfo.sizeEntries.get(currentIndex);
                                refreshViews();
                                redrawHandler.sendEmptyMessage(0);
                            }
                        })
                        .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
                return;
            }
            if (view.getId() == R.id.btnGoPrev) {
                if (currentIndex == 0) {
                    return;
                }
                currentIndex--;
                currentPage = printInfo.sizeEntries.get(currentIndex);
                refreshViews();
                redrawHandler.sendEmptyMessage(0);
                return;
            }
            if (view.getId() == R.id.btnGoNext) {
                if (currentIndex == printInfo.sizeEntries.size() - 1) {
                    return;
                }
                currentIndex++;
                currentPage = printInfo.sizeEntries.get(currentIndex);
                refreshViews();
                redrawHandler.sendEmptyMessage(0);
                return;
            }
            // Fit type alternates between 1 and 2; any other stored value becomes 1.
            if (view.getId() == R.id.btnSetPrintType) {
                if (currentPage.printType == 1) {
                    currentPage.printType = 2;
                } else {
                    currentPage.printType = 1;
                }
                refreshViews();
                cropView.setPrintType(currentPage.printType);
                return;
            }
            // Brightness compensation alternates the same way, but only the labels change; the
            // crop view is not told.
            if (view.getId() == R.id.btnCompenType) {
                if (currentPage.compenType == 1) {
                    currentPage.compenType = 2;
                } else {
                    currentPage.compenType = 1;
                }
                refreshViews();
                return;
            }
            // Turning the date stamp on needs a non-empty takenDate; without one, a message is
            // shown and dateMode stays 0. The crop view is redrawn only when its watermark text
            // actually changes.
            if (view.getId() == R.id.btnSetTakenDate) {
                String watermark = "";
                if (currentPage.dateMode == 1) {
                    currentPage.dateMode = 0;
                } else {
                    currentPage.dateMode = 1;
                    watermark = currentPage.takenDate;
                    if (watermark == null || watermark.equals("")) {
                        showMessage("사진에 촬영일 정보가 없습니다.");
                        currentPage.dateMode = 0;
                        watermark = "";
                    }
                }
                if (!cropView.watermark.equals(watermark)) {
                    cropView.watermark = watermark;
                    cropView.invalidate();
                }
                refreshViews();
                return;
            }
            // Face checking stays on unless photoprint_face_check was stored as false; when it is
            // off, the order goes straight to startSaveConfirm.
            if (view.getId() == R.id.btnNext) {
                SharedPreferences prefs = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
                boolean faceCheck = prefs.getBoolean("photoprint_face_check", true);
                if (!faceCheck) {
                    startSaveConfirm(printInfo);
                    return;
                }
                // When isDirty is false, the guide dialog is shown first. Its dismissal sets
                // isDirty, so later Next presses skip the guide and go straight to the progress
                // dialog further down.
                if (!printInfo.isDirty) {
                    guideDialog = new PrintGuideDialog(this);
                    guideDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialogInterface) {
                            printInfo.isDirty = true;
                            // A confirmed guide starts face processing in the progress dialog.
                            if (((PrintGuideDialog) dialogInterface).confirmed) {
                                PhotoPrintProgressDialog dialog = new PhotoPrintProgressDialog(PrintOption1Activity.this, printInfo);
                                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        PhotoPrintProgressDialog progressDialog = (PhotoPrintProgressDialog) dialogInterface;
                                        // A closed progress dialog shows a notice; dismissing the
                                        // notice stores photoprint_face_check as false, so later
                                        // Next presses skip checking, and then saves the order.
                                        if (progressDialog.closed) {
                                            AlertMessageDialog dialog2 = new AlertMessageDialog(PrintOption1Activity.this, "알림", "메인 페이지에서 메뉴버튼을 누르신후\n설정/SNS메뉴에서 다시 켤수 있습니다.");
                                            dialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                public void onDismiss(DialogInterface dialogInterface) {
                                                    SharedPreferences prefs = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
                                                    SharedPreferences.Editor editor = prefs.edit();
                                                    editor.putBoolean("photoprint_face_check", false);
                                                    editor.commit();
                                                    startSaveConfirm(printInfo);
                                                }
                                            });
                                            dialog2.show();
                                            return;
                                        }
                                        // A network failure only shows a toast; the user stays on
                                        // this screen and nothing is saved.
                                        if (progressDialog.networkFailed) {
                                            Toast.makeText(PrintOption1Activity.this, "네트워크가 불안정합니다.\n잠시 후 다시 시도해 주세요.", Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                        // A cancelled run stops at entry processedCount, which is
                                        // kept in pendingIndex. Result 1 shows the face alert for
                                        // that entry, result 2 saves, and any other code does
                                        // nothing.
                                        if (progressDialog.cancelled) {
                                            pendingIndex = progressDialog.processedCount;
                                            int pResult = progressDialog.resultCode;
                                            if (pResult == 1) {
                                                FaceAlertDialog faceDialog = new FaceAlertDialog(PrintOption1Activity.this, printInfo.sizeEntries.get(pendingIndex));
                                                faceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                    public void onDismiss(DialogInterface fDialog) {
                                                        // Accepting with apply-all checked saves at once.
                                                        // Accepting only this photo marks it checked and
                                                        // reruns processing from the next entry. Declining
                                                        // jumps to that photo so it can be edited and resets
                                                        // pendingIndex to -1.
                                                        if (((FaceAlertDialog) fDialog).confirmed) {
                                                            if (((FaceAlertDialog) fDialog).applyAllChecked) {
                                                                startSaveConfirm(printInfo);
                                                            } else {
                                                                printInfo.sizeEntries.get(pendingIndex).checked = true;
                                                                runOnUiThread(new Runnable() {
                                                                    public void run() {
                                                                        PrintOption1Activity.showPrintDialog(PrintOption1Activity.this);
                                                                    }
                                                                });
                                                            }
                                                        } else {
                                                            currentIndex = pendingIndex;
                                                            currentPage = printInfo.sizeEntries.get(currentIndex);
                                                            refreshViews();
                                                            redrawHandler.sendEmptyMessage(0);
                                                            pendingIndex = -1;
                                                        }
                                                    }
                                                });
                                                faceDialog.show();
                                            } else if (pResult == 2) {
                                                startSaveConfirm(printInfo);
                                            }
                                        } else {
                                            startSaveConfirm(printInfo);
                                        }
                                    }
                                });
                                dialog.show();
                                return;
                            }
                            // A guide dismissed by closing also turns off face checking before
                            // saving; any other dismissal saves directly.
                            if (((PrintGuideDialog) dialogInterface).closed) {
                                AlertMessageDialog dialog3 = new AlertMessageDialog(PrintOption1Activity.this, "알림", "메인 페이지에서 메뉴버튼을 누르신후\n설정/SNS메뉴에서 다시 켤수 있습니다.");
                                dialog3.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        SharedPreferences prefs = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putBoolean("photoprint_face_check", false);
                                        editor.commit();
                                        startSaveConfirm(printInfo);
                                    }
                                });
                                dialog3.show();
                                return;
                            }
                            startSaveConfirm(printInfo);
                        }
                    });
                    guideDialog.show();
                    return;
                }
                // Already-guided orders go straight to processing, and its dismissal is handled
                // exactly like the progress dialog opened from the guide above.
                PhotoPrintProgressDialog dialog2 = new PhotoPrintProgressDialog(this, printInfo);
                dialog2.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialogInterface) {
                        PhotoPrintProgressDialog progressDialog = (PhotoPrintProgressDialog) dialogInterface;
                        if (progressDialog.closed) {
                            AlertMessageDialog dialog3 = new AlertMessageDialog(PrintOption1Activity.this, "알림", "메인 페이지에서 메뉴버튼을 누르신후\n설정/SNS메뉴에서 다시 켤수 있습니다.");
                            dialog3.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                public void onDismiss(DialogInterface dialogInterface) {
                                    SharedPreferences prefs = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("photoprint_face_check", false);
                                    editor.commit();
                                    startSaveConfirm(printInfo);
                                }
                            });
                            dialog3.show();
                            return;
                        }
                        if (progressDialog.networkFailed) {
                            Toast.makeText(PrintOption1Activity.this, "네트워크가 불안정합니다.\n잠시 후 다시 시도해 주세요.", Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (progressDialog.cancelled) {
                            pendingIndex = progressDialog.processedCount;
                            int pResult = progressDialog.resultCode;
                            if (pResult == 1) {
                                FaceAlertDialog faceDialog = new FaceAlertDialog(PrintOption1Activity.this, printInfo.sizeEntries.get(pendingIndex));
                                faceDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    public void onDismiss(DialogInterface fDialog) {
                                        if (((FaceAlertDialog) fDialog).confirmed) {
                                            if (((FaceAlertDialog) fDialog).applyAllChecked) {
                                                startSaveConfirm(printInfo);
                                            } else {
                                                printInfo.sizeEntries.get(pendingIndex).checked = true;
                                                runOnUiThread(new Runnable() {
                                                    public void run() {
                                                        PrintOption1Activity.showPrintDialog(PrintOption1Activity.this);
                                                    }
                                                });
                                            }
                                        } else {
                                            currentIndex = pendingIndex;
                                            currentPage = printInfo.sizeEntries.get(currentIndex);
                                            refreshViews();
                                            redrawHandler.sendEmptyMessage(0);
                                            pendingIndex = -1;
                                        }
                                    }
                                });
                                faceDialog.show();
                            } else if (pResult == 2) {
                                startSaveConfirm(printInfo);
                            }
                        } else {
                            startSaveConfirm(printInfo);
                        }
                    }
                });
                dialog2.show();
                return;
            }
            // Tapping the count area opens the same count dialog as five presses on a count
            // button, with no suppressClick step, since no count button click follows.
            if (view.getId() == R.id.layoutCount) {
                CopyCountDialog dialog3 = new CopyCountDialog(this, currentPage.copies);
                dialog3.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialogInterface) {
                        CopyCountDialog countDialog = (CopyCountDialog) dialogInterface;
                        if (countDialog.confirmed) {
                            showCountChangeConfirm(PrintOption1Activity.this, countDialog.copyCount);
                        }
                    }
                });
                dialog3.show();
            }
            return;
        }
        // Reached only after a count step has changed copies.
        refreshViews();
    }

    @Override
    public void onTrimMemory(int level) {
        // If edit_auto_save_check is on (the
        // default), the order is saved in the background.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            SharedPreferences prefs = getSharedPreferences("fenralix_photo", MODE_PRIVATE);
            boolean autoSave = prefs.getBoolean("edit_auto_save_check", true);
            if (Boolean.valueOf(autoSave)) {
                // startPreparing is inherited from PrintPreviewActivity; other trim levels trigger
                // nothing.
                startPreparing(printInfo);
            }
        }
    }

    /**
     * Passes the flipper's page number on to guideDialog.selectPage.
     */
    @Override
    public void onPageChanged(int page) {
        guideDialog.selectPage(page);
    }

    /**
     * Same navigation as the Back and view-small buttons: back to PrintSettingActivity with the
     * order, closing this screen without animation.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, PrintSettingActivity.class);
        intent.putExtra("PRINT_INFO", printInfo);
        intent.putExtra("fromcart", fromCart);
        startActivity(intent);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Redraws every label and icon from currentPage and currentIndex; call it after any change to
     * either. The page label is one-based, so index 0 of 4 entries shows (1/4). For each of the
     * four toggles, a value of 1 selects the on icon and label, and any other value selects the
     * off ones.
     */
    public final void refreshViews() {
        CountFormatter.setCount(android.support.v4.media.TextAndTotals.newBuilder(""), currentPage.copies, countText);
        printSizeText.setText(PageRenderer.getPaperSizeLabel(currentPage.sizeType));
        pageNoText.setText(android.support.v4.media.TextAndTotals.newBuilder("(").append(currentIndex + 1).append("/")
                .append(printInfo.sizeEntries.size()).append(")").toString());
        if (currentPage.printType == 1) {
            findViewById(R.id.printTypeImage_option1).setBackgroundResource(R.drawable.icon_fit_black_on);
            ((TextView) findViewById(R.id.printTypeText_option1)).setText("인화지맞춤");
        } else {
            findViewById(R.id.printTypeImage_option1).setBackgroundResource(R.drawable.icon_fit_black_off);
            ((TextView) findViewById(R.id.printTypeText_option1)).setText("이미지맞춤");
        }
        if (currentPage.compenType == 1) {
            findViewById(R.id.compenImage_option1).setBackgroundResource(R.drawable.icon_brightness_black_on);
            ((TextView) findViewById(R.id.compenText_option1)).setText("밝게보정");
        } else {
            findViewById(R.id.compenImage_option1).setBackgroundResource(R.drawable.icon_brightness_black_off);
            ((TextView) findViewById(R.id.compenText_option1)).setText("보정안함");
        }
        if (currentPage.dateMode == 1) {
            findViewById(R.id.dateImage_option1).setBackgroundResource(R.drawable.icon_date_black_on);
            ((TextView) findViewById(R.id.dateText_option1)).setText("촬영일있음");
        } else {
            findViewById(R.id.dateImage_option1).setBackgroundResource(R.drawable.icon_date_black_off);
            ((TextView) findViewById(R.id.dateText_option1)).setText("촬영일없음");
        }
        if (currentPage.border == 1) {
            findViewById(R.id.borderImage_option1).setBackgroundResource(R.drawable.icon_border_black_on);
            ((TextView) findViewById(R.id.borderText_option1)).setText("테두리있음");
        } else {
            findViewById(R.id.borderImage_option1).setBackgroundResource(R.drawable.icon_border_black_off);
            ((TextView) findViewById(R.id.borderText_option1)).setText("테두리없음");
        }
    }
}
