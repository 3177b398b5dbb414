/*
 * Puts a print order into the cart and then writes a preview JPEG for each of its photos.
 * startPreparing and startSaveConfirm show a loading popup, tally copies per size type into the
 * order's counters and total. They then either go straight on or ask first through a ConfirmDialog
 * that lists the counts and the formatted total. PrepareDataTask stores the order through
 * CartStore off the UI thread, then starts PreviewSaveTask. That task spreads the photos over
 * three worker threads, polls their counts until all are handled, and then shows a
 * CartMoveConfirmDialog whose dismissal CartRedirectListener handles. progressDialog is shared by
 * all of these steps.
 */
package app.printpreview;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.v4.media.TextAndTotals;

import androidx.fragment.app.RowsAndBitmaps;
import androidx.recyclerview.widget.CountLabels;

import util.PathUtil;

import text.TextBuilders;

import java.io.File;

import app.model.OrderItem;
import app.model.PhotoItem;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.cart.CartStore;

import app.upload.ConfirmDialog;
import app.upload.LoadingDialog;
import app.upload.CartMoveConfirmDialog;

import fenralix.app.FenralixBaseActivity;

public class PrintPreviewActivity extends FenralixBaseActivity {

    /**
     * Each new popup first dismisses the one held here, so at most one is tracked at a time.
     */
    public LoadingDialog progressDialog;
    /**
     * The popup listener made in PreviewSaveTask.onPreExecute cancels through this field, so it
     * must point at the running task before that task executes.
     */
    public PreviewSaveTask saveTask;

    /**
     * Reset to -1 whenever the save confirm dialog closes, whether confirmed or not.
     */
    public int pendingIndex = -1;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a popup that is still showing from outliving the activity's
        // window.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    // 장바구니에 바로 추가 (확인 다이얼로그 없음)
    public void startPreparing(final OrderItem order) {
        // The popup is shown before the work is posted; runOnUiThread runs it at once when already
        // on the UI thread and queues it otherwise. Only NullPointerException is caught, so other
        // exceptions still propagate.
        showProgressDialog();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    computeAndPrepare(order);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // 장바구니에 추가 (인화가격이 표시된 확인 다이얼로그)
    public void startSaveConfirm(final OrderItem order) {
        showProgressDialog();

        // Same sequence as startPreparing, but the computation ends in a confirm dialog instead of
        // saving at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    computeAndConfirm(order);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void computeAndPrepare(final OrderItem order) {
        String code;

        // The counters are zeroed first, so calling again for the same order recounts instead of
        // adding to earlier totals.
        order.sizeCount3x5 = 0;
        order.sizeCountD4 = 0;
        order.sizeCount4x6 = 0;
        order.sizeCount5x7 = 0;
        order.sizeCount6x8 = 0;
        order.sizeCount8x10 = 0;
        order.sizeCountA4 = 0;
        order.sizeCount10x14 = 0;
        order.sizeCount11x14 = 0;
        order.sizeCount12x17 = 0;
        order.sizeCountExtra = 0;

        // Each entry adds its copies to the counter for its sizeType, e.g. entries (type 2, 3
        // copies), (2, 1) and (5, 2) give sizeCount4x6 = 4 and sizeCount8x10 = 2; a sizeType
        // outside 0 to 10 adds to no counter, and its copies are not priced.
        for (PhotoItem entry : order.sizeEntries) {
            if (entry.sizeType == 0) {
                order.sizeCount3x5 += entry.copies;
            } else if (entry.sizeType == 1) {
                order.sizeCountD4 += entry.copies;
            } else if (entry.sizeType == 2) {
                order.sizeCount4x6 += entry.copies;
            } else if (entry.sizeType == 3) {
                order.sizeCount5x7 += entry.copies;
            } else if (entry.sizeType == 4) {
                order.sizeCount6x8 += entry.copies;
            } else if (entry.sizeType == 5) {
                order.sizeCount8x10 += entry.copies;
            } else if (entry.sizeType == 6) {
                order.sizeCountA4 += entry.copies;
            } else if (entry.sizeType == 10) {
                order.sizeCount10x14 += entry.copies;
            } else if (entry.sizeType == 7) {
                order.sizeCount11x14 += entry.copies;
            } else if (entry.sizeType == 8) {
                order.sizeCount12x17 += entry.copies;
            } else if (entry.sizeType == 9) {
                order.sizeCountExtra += entry.copies;
            }
        }

        // order.width carries the total: it starts as getPrintPrice for type 0 times the 3x5
        // count, then each addPrice call gets the size type, that type's count and the running
        // value, and its result replaces it, in the type order 1 to 6, 10, 7, 8, 9.
        order.width = PageRenderer.getPrintPrice(PrintPreviewActivity.this, 0) * order.sizeCount3x5;
        order.width = PriceCalculator.addPrice(PrintPreviewActivity.this, 1, order.sizeCountD4, order.width);
        order.width = PriceCalculator.addPrice(PrintPreviewActivity.this, 2, order.sizeCount4x6, order.width);
        order.width = PriceCalculator.addPrice(PrintPreviewActivity.this, 3, order.sizeCount5x7, order.width);
        order.width = PriceCalculator.addPrice(PrintPreviewActivity.this, 4, order.sizeCount6x8, order.width);
        order.width = PriceCalculator.addPrice(PrintPreviewActivity.this, 5, order.sizeCount8x10, order.width);
        order.width = PriceCalculator.addPrice(PrintPreviewActivity.this, 6, order.sizeCountA4, order.width);
        order.width = PriceCalculator.addPrice(PrintPreviewActivity.this, 10, order.sizeCount10x14, order.width);
        order.width = PriceCalculator.addPrice(PrintPreviewActivity.this, 7, order.sizeCount11x14, order.width);
        order.width = PriceCalculator.addPrice(PrintPreviewActivity.this, 8, order.sizeCount12x17, order.width);
        order.width = PriceCalculator.addPrice(PrintPreviewActivity.this, 9, order.sizeCountExtra, order.width);

        code = "";
        if (order.sizeCount3x5 > 0) {
            StringBuilder sb = new StringBuilder();
            CountLabels.appendSizeLabel(0, sb, " ");
            code = CountLabels.appendCount(sb, order.sizeCount3x5, "\uC7A5");
        }
        if (order.sizeCountD4 > 0) {
            if (!code.equals("")) {
                code = PathUtil.join(code, "\n");
            }
            StringBuilder sb = TextAndTotals.newBuilder(code);
            CountLabels.appendSizeLabel(1, sb, " ");
            code = CountLabels.appendCount(sb, order.sizeCountD4, "\uC7A5");
        }
        if (order.sizeCount4x6 > 0) {
            if (!code.equals("")) {
                code = PathUtil.join(code, "\n");
            }
            StringBuilder sb = TextAndTotals.newBuilder(code);
            CountLabels.appendSizeLabel(2, sb, " ");
            code = CountLabels.appendCount(sb, order.sizeCount4x6, "\uC7A5");
        }
        if (order.sizeCount5x7 > 0) {
            if (!code.equals("")) {
                code = PathUtil.join(code, "\n");
            }
            StringBuilder sb = TextAndTotals.newBuilder(code);
            CountLabels.appendSizeLabel(3, sb, " ");
            code = CountLabels.appendCount(sb, order.sizeCount5x7, "\uC7A5");
        }
        if (order.sizeCount6x8 > 0) {
            if (!code.equals("")) {
                code = PathUtil.join(code, "\n");
            }
            StringBuilder sb = TextAndTotals.newBuilder(code);
            CountLabels.appendSizeLabel(4, sb, " ");
            code = CountLabels.appendCount(sb, order.sizeCount6x8, "\uC7A5");
        }
        if (order.sizeCount8x10 > 0) {
            if (!code.equals("")) {
                code = PathUtil.join(code, "\n");
            }
            StringBuilder sb = TextAndTotals.newBuilder(code);
            CountLabels.appendSizeLabel(5, sb, " ");
            code = CountLabels.appendCount(sb, order.sizeCount8x10, "\uC7A5");
        }
        if (order.sizeCountA4 > 0) {
            if (!code.equals("")) {
                code = PathUtil.join(code, "\n");
            }
            StringBuilder sb = TextAndTotals.newBuilder(code);
            CountLabels.appendSizeLabel(6, sb, " ");
            code = CountLabels.appendCount(sb, order.sizeCountA4, "\uC7A5");
        }
        if (order.sizeCount10x14 > 0) {
            if (!code.equals("")) {
                code = PathUtil.join(code, "\n");
            }
            StringBuilder sb = TextAndTotals.newBuilder(code);
            CountLabels.appendSizeLabel(10, sb, " ");
            code = CountLabels.appendCount(sb, order.sizeCount10x14, "\uC7A5");
        }
        if (order.sizeCount11x14 > 0) {
            if (!code.equals("")) {
                code = PathUtil.join(code, "\n");
            }
            StringBuilder sb = TextAndTotals.newBuilder(code);
            CountLabels.appendSizeLabel(7, sb, " ");
            code = CountLabels.appendCount(sb, order.sizeCount11x14, "\uC7A5");
        }
        if (order.sizeCount12x17 > 0) {
            if (!code.equals("")) {
                code = PathUtil.join(code, "\n");
            }
            StringBuilder sb = TextAndTotals.newBuilder(code);
            CountLabels.appendSizeLabel(8, sb, " ");
            code = CountLabels.appendCount(sb, order.sizeCount12x17, "\uC7A5");
        }
        if (order.sizeCountExtra > 0) {
            code.equals("");
            PageRenderer.getPaperSizeLabel(9);
        }

        code = String.format("%,d", order.width);

        // The popup from startPreparing is removed here; PrepareDataTask.onPreExecute shows a new
        // one.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // AsyncTask.execute must be called on the main thread, which the runOnUiThread wrapper in
        // startPreparing provides.
        new PrepareDataTask(order).execute();
    }

    public void computeAndConfirm(final OrderItem order) {
        String code;

        // The tally and total are computed the same way as in computeAndPrepare; here the per-size
        // text goes into the dialog.
        order.sizeCount3x5 = 0;
        order.sizeCountD4 = 0;
        order.sizeCount4x6 = 0;
        order.sizeCount5x7 = 0;
        order.sizeCount6x8 = 0;
        order.sizeCount8x10 = 0;
        order.sizeCountA4 = 0;
        order.sizeCount10x14 = 0;
        order.sizeCount11x14 = 0;
        order.sizeCount12x17 = 0;
        order.sizeCountExtra = 0;

        for (PhotoItem entry : order.sizeEntries) {
            if (entry.sizeType == 0) {
                order.sizeCount3x5 += entry.copies;
            } else if (entry.sizeType == 1) {
                order.sizeCountD4 += entry.copies;
            } else if (entry.sizeType == 2) {
                order.sizeCount4x6 += entry.copies;
            } else if (entry.sizeType == 3) {
                order.sizeCount5x7 += entry.copies;
            } else if (entry.sizeType == 4) {
                order.sizeCount6x8 += entry.copies;
            } else if (entry.sizeType == 5) {
                order.sizeCount8x10 += entry.copies;
            } else if (entry.sizeType == 6) {
                order.sizeCountA4 += entry.copies;
            } else if (entry.sizeType == 10) {
                order.sizeCount10x14 += entry.copies;
            } else if (entry.sizeType == 7) {
                order.sizeCount11x14 += entry.copies;
            } else if (entry.sizeType == 8) {
                order.sizeCount12x17 += entry.copies;
            } else if (entry.sizeType == 9) {
                order.sizeCountExtra += entry.copies;
            }
        }

        order.width = PageRenderer.getPrintPrice(PrintPreviewActivity.this, 0) * order.sizeCount3x5;
        order.width = PriceCalculator.addPrice(PrintPreviewActivity.this, 1, order.sizeCountD4, order.width);
        order.width = PriceCalculator.addPrice(PrintPreviewActivity.this, 2, order.sizeCount4x6, order.width);
        order.width = PriceCalculator.addPrice(PrintPreviewActivity.this, 3, order.sizeCount5x7, order.width);
        order.width = PriceCalculator.addPrice(PrintPreviewActivity.this, 4, order.sizeCount6x8, order.width);
        order.width = PriceCalculator.addPrice(PrintPreviewActivity.this, 5, order.sizeCount8x10, order.width);
        order.width = PriceCalculator.addPrice(PrintPreviewActivity.this, 6, order.sizeCountA4, order.width);
        order.width = PriceCalculator.addPrice(PrintPreviewActivity.this, 10, order.sizeCount10x14, order.width);
        order.width = PriceCalculator.addPrice(PrintPreviewActivity.this, 7, order.sizeCount11x14, order.width);
        order.width = PriceCalculator.addPrice(PrintPreviewActivity.this, 8, order.sizeCount12x17, order.width);
        order.width = PriceCalculator.addPrice(PrintPreviewActivity.this, 9, order.sizeCountExtra, order.width);

        // One line is built for each non-zero counter, in the same type order as the total. The
        // newline is joined on only when code already holds text, so the first line gets no
        // leading separator. Each later block seeds its builder with the text so far.
        code = "";
        if (order.sizeCount3x5 > 0) {
            StringBuilder sb = new StringBuilder();
            CountLabels.appendSizeLabel(0, sb, " ");
            code = CountLabels.appendCount(sb, order.sizeCount3x5, "\uC7A5");
        }
        if (order.sizeCountD4 > 0) {
            if (!code.equals("")) {
                code = PathUtil.join(code, "\n");
            }
            StringBuilder sb = TextAndTotals.newBuilder(code);
            CountLabels.appendSizeLabel(1, sb, " ");
            code = CountLabels.appendCount(sb, order.sizeCountD4, "\uC7A5");
        }
        if (order.sizeCount4x6 > 0) {
            if (!code.equals("")) {
                code = PathUtil.join(code, "\n");
            }
            StringBuilder sb = TextAndTotals.newBuilder(code);
            CountLabels.appendSizeLabel(2, sb, " ");
            code = CountLabels.appendCount(sb, order.sizeCount4x6, "\uC7A5");
        }
        if (order.sizeCount5x7 > 0) {
            if (!code.equals("")) {
                code = PathUtil.join(code, "\n");
            }
            StringBuilder sb = TextAndTotals.newBuilder(code);
            CountLabels.appendSizeLabel(3, sb, " ");
            code = CountLabels.appendCount(sb, order.sizeCount5x7, "\uC7A5");
        }
        if (order.sizeCount6x8 > 0) {
            if (!code.equals("")) {
                code = PathUtil.join(code, "\n");
            }
            StringBuilder sb = TextAndTotals.newBuilder(code);
            CountLabels.appendSizeLabel(4, sb, " ");
            code = CountLabels.appendCount(sb, order.sizeCount6x8, "\uC7A5");
        }
        if (order.sizeCount8x10 > 0) {
            if (!code.equals("")) {
                code = PathUtil.join(code, "\n");
            }
            StringBuilder sb = TextAndTotals.newBuilder(code);
            CountLabels.appendSizeLabel(5, sb, " ");
            code = CountLabels.appendCount(sb, order.sizeCount8x10, "\uC7A5");
        }
        if (order.sizeCountA4 > 0) {
            if (!code.equals("")) {
                code = PathUtil.join(code, "\n");
            }
            StringBuilder sb = TextAndTotals.newBuilder(code);
            CountLabels.appendSizeLabel(6, sb, " ");
            code = CountLabels.appendCount(sb, order.sizeCountA4, "\uC7A5");
        }
        if (order.sizeCount10x14 > 0) {
            if (!code.equals("")) {
                code = PathUtil.join(code, "\n");
            }
            StringBuilder sb = TextAndTotals.newBuilder(code);
            CountLabels.appendSizeLabel(10, sb, " ");
            code = CountLabels.appendCount(sb, order.sizeCount10x14, "\uC7A5");
        }
        if (order.sizeCount11x14 > 0) {
            if (!code.equals("")) {
                code = PathUtil.join(code, "\n");
            }
            StringBuilder sb = TextAndTotals.newBuilder(code);
            CountLabels.appendSizeLabel(7, sb, " ");
            code = CountLabels.appendCount(sb, order.sizeCount11x14, "\uC7A5");
        }
        if (order.sizeCount12x17 > 0) {
            if (!code.equals("")) {
                code = PathUtil.join(code, "\n");
            }
            StringBuilder sb = TextAndTotals.newBuilder(code);
            CountLabels.appendSizeLabel(8, sb, " ");
            code = CountLabels.appendCount(sb, order.sizeCount12x17, "\uC7A5");
        }
        if (order.sizeCountExtra > 0) {
            if (!code.equals("")) {
                code = PathUtil.join(code, "\n");
            }
            StringBuilder sb = TextAndTotals.newBuilder(code);
            CountLabels.appendSizeLabel(9, sb, " ");
            code = CountLabels.appendCount(sb, order.sizeCountExtra, "\uC7A5");
        }
        // The total section follows the size lines after two newlines.
        StringBuilder sb = TextBuilders.startWith(code, "\n\n\uC778\uD654\uAC00\uACA9 ");
        // The question text goes in front, and the total is formatted with "%,d", so 12500 shows
        // with a grouping separator, e.g. 12,500.
        code = PathUtil.join("다음 사진을 장바구니에 \n저장하시겠습니까?\n\n", RowsAndBitmaps.appendFormatted("%,d", new Object[]{order.width}, sb, "\uC6D0"));

        // The loading popup is dismissed before the question is shown, so it does not cover the
        // dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        final ConfirmDialog dialog = new ConfirmDialog(PrintPreviewActivity.this, code);
        dialog.show();
        // The listener is attached after show, which still catches the dismissal because that only
        // happens after the user responds.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                pendingIndex = -1;
                // Declining leaves the computed counters and total on the order but stores nothing
                // in the cart.
                if (dialog.confirmed) {
                    new PrepareDataTask(order).execute();
                }
            }
        });
    }

    /**
     * Stores the order in the cart database off the UI thread, then hands off to PreviewSaveTask
     * on the UI thread.
     */
    public class PrepareDataTask extends AsyncTask<Void, Void, Void> {
        public OrderItem order;

        public PrepareDataTask(OrderItem order) {
            this.order = order;
        }

        @Override
        public void onPreExecute() {
            showProgressDialog();
        }

        @Override
        public Void doInBackground(Void... params) {
            // A CartStore is opened for each run, and its dbHelper is closed once the badge count
            // has been read.
            CartStore cart = new CartStore(PrintPreviewActivity.this);
            cart.open();

            // This runs before saving, so saveCartInfo and updateUploadProgress see any changes it
            // makes to the order.
            PageRenderer.sanitizeSettings(PrintPreviewActivity.this, order);

            cart.saveCartInfo(order);

            cart.updateUploadProgress(order);

            // Counted after the save, so the count is taken with this order stored, and passed to
            // updateBadgeCount from the background thread.
            int pendingCount = cart.countPending();
            updateBadgeCount(pendingCount);

            cart.dbHelper.close();

            return null;
        }

        @Override
        public void onPostExecute(Void nothing) {
            // This popup is cleared before PreviewSaveTask.onPreExecute creates its own,
            // cancelable one.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            // saveTask is assigned before execute because the popup listener created in
            // onPreExecute cancels through it.
            saveTask = new PreviewSaveTask(order);
            saveTask.execute();
        }
    }

    // 주문의 사진별 미리보기 이미지를 여러 스레드로 나누어 저장한다.
    public class PreviewSaveTask extends AsyncTask<Void, Integer, Void> {
        public OrderItem order;

        /**
         * Photos are split by index modulo threadCount, one slot of threadProgress per worker.
         */
        public int threadCount = 3;
        public int doneCount = 0;

        /**
         * Each worker increments only its own slot, so no two threads write the same element while
         * the wait loop sums them.
         */
        public int[] threadProgress = new int[] {0, 0, 0};

        public PreviewSaveTask(OrderItem order) {
            super();
            this.order = order;
        }

        @Override
        public void onPreExecute() {
            // This passes only while the activity is neither finishing nor destroyed;
            // showProgressDialog uses the same test.
            if (!isFinishing() && !isDestroyed()) {
                // 저장 중 진행 팝업 표시 (닫으면 작업 취소)
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = new LoadingDialog(PrintPreviewActivity.this);
                progressDialog.setCanceledOnTouchOutside(false);
                // Any dismissal of this popup cancels saveTask, including one by
                // showProgressDialog; hide() in onPostExecute does not fire this listener.
                progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // cancel(true) interrupts the thread in doInBackground, whose sleep then
                        // throws; the worker threads keep running, and AsyncTask calls onCancelled
                        // instead of onPostExecute.
                        saveTask.cancel(true);
                    }
                });
                progressDialog.show();
            }
        }

        // 백그라운드에서 미리보기 이미지 저장
        @Override
        public Void doInBackground(Void... nothing) {
            // Create new dir if not exists
            String savedPath = String.format("%s%d/", StoragePaths.printPhotoPreviewPath, order.id);
            File dir = new File(savedPath);
            // File.mkdir creates only the last level, so printPhotoPreviewPath itself has to exist
            // already.
            if (dir.isDirectory() == false) {
                dir.mkdir();
            }

            try {
                // The workers are plain threads that are not joined; completion is detected by
                // polling their counters below.
                for (int i = 0; i < threadCount; i++) {
                    PreviewImageThread t = new PreviewImageThread();
                    t.threadIndex = i;
                    t.start();
                }

                // Every 500 ms the slots are summed. For 7 photos, worker 0 takes indexes 0, 3, 6
                // and workers 1 and 2 take two each, so the loop ends once the sum is 3 + 2 + 2 =
                // 7. An empty order ends after the first sleep.
                do {
                    Thread.sleep(500);

                    // 처리한 장수의 합이 사진 수와 같아지면 대기를 끝낸다.
                    doneCount = 0;
                    for (int i = 0; i < threadProgress.length; i++) {
                        doneCount += threadProgress[i];
                    }
                } while (doneCount != order.sizeEntries.size());
            } catch (Exception e) {
                // An interrupt from cancel(true) during the sleep lands here and ends the wait.
                System.out.println("PhotoPrintPreviewMaking: Exception.");
                e.printStackTrace();
                return null;
            }
            return null;
        }

        public class PreviewImageThread extends Thread {
            public int threadIndex;
            @Override
            public void run() {
                // Each worker walks the whole list but handles only the indexes whose remainder by
                // threadCount equals its threadIndex.
                for (int i = 0; i < order.sizeEntries.size(); i++) {
                    if (i % threadCount == threadIndex) {
                        PhotoItem entry = order.sizeEntries.get(i);
                        
                        String targetPath = null;
                        try {
                            // Names are 1-based and padded to two digits, e.g. index 0 gives
                            // 01_preview.jpg; from index 99 on, the name simply grows to three
                            // digits.
                            targetPath = String.format("%s%d/%02d_preview.jpg", StoragePaths.printPhotoPreviewPath, order.id, i + 1);
                            File targetFile = new File(targetPath);
                            // The old file is removed first, so a render that fails or returns
                            // null leaves no earlier preview in its place.
                            if (targetFile.exists()) {
                                targetFile.delete();
                            }

                            Bitmap bitmap = PreviewBitmaps.createPreview(PrintPreviewActivity.this, order.sizeEntries.get(i), false);
                            
                            if (bitmap != null) {
                                AppUtils.saveBitmap(bitmap, targetPath, Bitmap.CompressFormat.JPEG);
                            }

                            // Recycling right after saving frees the bitmap's pixel memory while
                            // the other workers are still rendering.
                            if (bitmap != null) {
                                bitmap.recycle();
                            }
                            
                        } catch (OutOfMemoryError oome) {
                            System.out.println("PhotoPrintPreviewMaking: outofMemoryError.");
                            oome.printStackTrace();
                        } catch (Exception e) {
                            System.out.println("PhotoPrintPreviewMaking: Exception.");
                            e.printStackTrace();
                        }
                        // Counted after success or failure alike, so the wait loop ends even when
                        // some previews could not be made.
                        threadProgress[threadIndex]++;
                    }
                }
            }
        }

        @Override
        public void onPostExecute(Void nothing) {
            // The popup is hidden rather than dismissed, so its cancel listener does not fire; it
            // stays in progressDialog until showProgressDialog or onDestroy dismisses it.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.hide();
            }

            if (isCancelled() == false) {
                // The completion dialog is shown only while the activity's window is still usable.
                if (!isFinishing() && !isDestroyed()) {
                    CartMoveConfirmDialog dialog2 = new CartMoveConfirmDialog(PrintPreviewActivity.this, "장바구니에 저장이 완료되었습니다");
                    dialog2.show();
                    // CartRedirectListener decides on dismissal whether to move on to the cart.
                    dialog2.setOnDismissListener(new CartRedirectListener(PrintPreviewActivity.this));
                }
            }
        }
    }

    public void showProgressDialog() {
        // Returns when the activity is finishing or destroyed; in any other state a new
        // popup is shown.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // 진행 중 팝업 표시
        if (progressDialog != null) {
            // Dismissing the previous popup fires its listener, so if it was PreviewSaveTask's
            // popup, saveTask is cancelled.
            progressDialog.dismiss();
        }
        progressDialog = new LoadingDialog(PrintPreviewActivity.this);
        // An outside touch does not close the popup, but the back key still can, because the
        // dialog stays cancelable.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }
}
