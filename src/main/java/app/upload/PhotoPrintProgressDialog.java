/*
 * Runs the face-detection stage of a photo print check behind a modal progress dialog. onCreate
 * builds the detector and starts PhotoLoadTask. That task launches threadCount PhotoScanThread
 * workers, which split model.sizeEntries by index, load each photo downscaled, detect faces and
 * add the boxes, mapped to photo size, to the item's faceBounds. The task sums the per-thread
 * counts in threadProgress to drive the first 90 percent of the bar and stops when all entries are
 * counted, when it is cancelled, or when the network is lost. Unless cancelled, it then starts
 * PhotoCheckTask, or it dismisses at once after a network loss.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import app.model.Bounds;
import app.model.OrderItem;
import app.model.PhotoItem;
import app.render.AppUtils;
import fenralix.app.R;

public class PhotoPrintProgressDialog extends Dialog {

    public Context context;
    public OrderItem model;
    /**
     * The cancel button sets this to false; a back press and PhotoCheckTask.onPreExecute set it to
     * true.
     */
    public boolean cancelled = false;
    public PhotoLoadTask loadTask;
    public vision.FaceDetector detector;
    /**
     * Recomputed as the sum of threadProgress on each polling round and compared with the entry
     * count to detect the end of the scan.
     */
    public int doneCount;
    /**
     * threadCount must not exceed threadProgress.length (4). A worker with a higher index would
     * throw when it writes threadProgress[index].
     */
    public int threadCount = 4;
    /**
     * One counter per worker. Only that worker writes its slot, and each entry it is responsible
     * for adds exactly one.
     */
    public int[] threadProgress = {0, 0, 0, 0};
    public TextView percentText;
    public ProgressBar progressBar;
    public int processedCount = 0;
    /**
     * Set to -1 by a back press, 1 when a face lies outside its crop, and 2 when every photo
     * passed. Otherwise it stays 0.
     */
    public int resultCode = 0;
    /**
     * Set by the close icon and the close text, which differ from the cancel button only in this
     * flag.
     */
    public boolean closed = false;

    /**
     * Set when the polling loop finds no network. onPostExecute then dismisses without running the
     * check.
     */
    public boolean networkFailed = false;

    /**
     * Decodes the image at path downsampled toward scalePixels, then rotates it upright according
     * to its EXIF orientation. Returns null when the file does not exist or when decoding fails or
     * runs out of memory.
     */
    public static Bitmap loadScaledBitmap(PhotoPrintProgressDialog dlg, String path, int scalePixels) {
        Bitmap bmp = null;
        try {
            File imgFile = new File(path);
            if (imgFile.exists()) {
                BitmapFactory.Options opt = new BitmapFactory.Options();

                // This first decode reads only the image dimensions into outWidth and outHeight,
                // so the sample size can be chosen before any pixels load.
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, opt);
                if (scalePixels > 0) {
                    opt.inSampleSize = 1;
                    // inSampleSize grows while both sides exceed inSampleSize * scalePixels. For a
                    // 4000x3000 image and 192, it stops at 16 because 3000 <= 16*192 = 3072,
                    // giving roughly a 250 by 188 bitmap.
                    while (opt.outHeight > opt.inSampleSize * scalePixels && opt.outWidth > opt.inSampleSize * scalePixels) {
                        opt.inSampleSize++;
                    }
                }

                opt.inJustDecodeBounds = false;
                opt.inPurgeable = true;
                opt.inDither = true;
                // May return null if the file can't be decoded, which also skips the rotation
                // below.
                bmp = BitmapFactory.decodeFile(path, opt);

                //check if there's rotate info
                int angle = 0;
                ExifInterface exif = null;
                try {
                    exif = new ExifInterface(path);
                } catch (IOException e) {
                    Log.e("StylePhoto", "cannot read exif");
                    e.printStackTrace();
                }
                // Orientation values other than the three plain rotations, including the mirrored
                // ones, leave angle at 0, so the bitmap is returned as decoded.
                if (exif != null) {
                    int orientString = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,-1);
                    if (orientString != -1) {
                        switch (orientString) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                angle = 90;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                angle = 180;
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                angle = 270;
                                break;
                        }
                    }
                }
                if (angle != 0) {
                    if (angle != 0 && bmp != null) {
                        Matrix matrix = new Matrix();
                        // Rotating about the center lets createBitmap produce the turned image at
                        // its new bounds; for 90 and 270 degrees, width and height swap.
                        matrix.setRotate(angle, bmp.getWidth() / 2.0f, bmp.getHeight() / 2.0f);
                        try {
                            Bitmap rotated_photo = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
                            // createBitmap may hand back the source itself, so the old bitmap is
                            // recycled only when a distinct one came back.
                            if (bmp != rotated_photo) {
                                bmp.recycle();
                                bmp = rotated_photo;
                            }
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return bmp;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Touches outside the dialog don't dismiss it, so it ends only through its controls, a
        // back press or the tasks.
        setCanceledOnTouchOutside(false);

        setContentView(R.layout.dlg_photo_print_check);
        percentText = findViewById(R.id.txtPercentValue);
        progressBar = findViewById(R.id.progressBar);

        TextView cancel = findViewById(R.id.btnCancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel(false) doesn't interrupt anything. The polling loop and the workers see
                // isCancelled() at their next check, and a cancelled AsyncTask skips
                // onPostExecute, so no check task starts.
                loadTask.cancel(false);
                cancelled = false;
                PhotoPrintProgressDialog.this.dismiss();
            }
        });

        View btn = findViewById(R.id.imageClose);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadTask.cancel(false);
                closed = true;
                PhotoPrintProgressDialog.this.dismiss();
            }
        });

        View close = findViewById(R.id.txtClose);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadTask.cancel(false);
                closed = true;
                PhotoPrintProgressDialog.this.dismiss();
            }
        });

        // The detector is built before loadTask starts because every scan thread calls the same
        // detector instance.
        vision.FaceDetector.Builder builder = new vision.FaceDetector.Builder(context);
        builder.trackingEnabled = false;
        builder.setMode(0);
        builder.setLandmarkType(0);
        detector = builder.build();

        // A maximum of 100 lets the computed percentages be used directly as progress values.
        progressBar.setMax(100);

        // The click handlers and onBackPressed call loadTask.cancel, so they rely on onCreate
        // having assigned it.
        loadTask = new PhotoLoadTask();
        loadTask.execute();
    }

    /**
     * context is kept for the detector builder and for the network checks in the polling loop.
     */
    public PhotoPrintProgressDialog(Context context, OrderItem model) {
        super(context);
        this.context = context;
        this.model = model;
    }

    public class PhotoLoadTask extends AsyncTask<Void, Void, Void> {

        public PhotoLoadTask() {

        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        public Void doInBackground(Void... arg0) {

            try {
                // Counters are reset before the workers start, so a second run of the task starts
                // from zero.
                doneCount = 0;
                for (int i = 0; i < threadProgress.length; i++) {
                    threadProgress[i] = 0;
                }
                // Workers are never joined; the loop below polls their counters instead.
                for (int threadIndex = 0; threadIndex < threadCount; threadIndex++) {
                    PhotoScanThread scanThread = new PhotoScanThread();
                    scanThread.index = threadIndex;
                    scanThread.start();
                }

                // Each round sleeps 300 ms, sums and publishes the counts, then sleeps 300 ms
                // again, so the bar updates about every 600 ms.
                while (true) {
                    if (isCancelled()) {
                        break;
                    }

                    Thread.sleep(300);

                    doneCount = 0;
                    for (int i = 0; i < threadProgress.length; i++) {
                        doneCount += threadProgress[i];
                    }
                    publishProgress();

                    Thread.sleep(300);

                    // Exact equality works because each entry adds one to exactly one slot.
                    // Completion is reached only when every worker has gone through all of its
                    // entries.
                    if (doneCount == model.sizeEntries.size()) {
                        break;
                    }

                    // The network is checked once per round. The workers check only isCancelled(),
                    // so they keep going after this break.
                    if (!AppUtils.isNetworkAvailable(context)) {
                        networkFailed = true;
                        break;
                    }
                }

            } catch (Exception e) {
                // Any exception, such as an interrupted sleep, ends the wait. onPostExecute then
                // handles it like a normal finish, because networkFailed is still false.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);

            if (!isCancelled()) {
                if (!networkFailed) {
                    // The crop check starts only after a scan that ended without cancellation or
                    // network loss.
                    PhotoCheckTask checkTask = new PhotoCheckTask(PhotoPrintProgressDialog.this);
                    checkTask.execute();
                }
                else {
                    PhotoPrintProgressDialog.this.dismiss();
                }
            }
        }

        @Override
        public void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            // scanning covers the first 90 percent
            int progress = 0;
            if (model!=null && model.sizeEntries!=null && !model.sizeEntries.isEmpty()) {
                // Scanning fills 0..90 with integer division. For example, 5 of 10 done gives
                // 5*90/10 = 45, and 1 of 3 gives 30.
                progress = (doneCount * 90) / model.sizeEntries.size();
            }
            if (progress > progressBar.getProgress()) {
                progressBar.setProgress(progress);
                percentText.setText(progress + "%");
            }
        }

        /**
         * A worker that handles the entries whose index modulo threadCount equals its own index.
         * It adds one to threadProgress[index] for each entry it scans, skips or fails on.
         */
        public class PhotoScanThread extends Thread {
            /**
             * Selects both the counter slot and the share of entries. With threadCount 4, index 1
             * takes entries 1, 5, 9 and so on.
             */
            public int index;
            /**
             * The entry being processed. Each thread has its own, so workers don't share it.
             */
            public PhotoItem item;

            public PhotoScanThread() {

            }

            @Override
            public void run() {
                for (int i = 0; i < model.sizeEntries.size(); i++) {
                    // each thread handles every threadCount-th photo
                    if (i % outerDialog().threadCount != index) {
                        continue;
                    }
                    // The check happens once per owned entry. After a cancel, the current photo
                    // finishes and the remaining entries go uncounted.
                    if (isCancelled()) {
                        break;
                    }

                    item = model.sizeEntries.get(i);
                    // Entries already scanned or with status 2 are counted without detection. This
                    // keeps a rerun from adding their faces to faceBounds a second time.
                    if (item.scanned || item.status == 2) {
                        threadProgress[index] += 1;
                        continue;
                    }

                    try {
                        // If this returns null, getWidth throws and the catch below still counts
                        // the entry.
                        Bitmap origImg = PhotoPrintProgressDialog.this.loadScaledBitmap(PhotoPrintProgressDialog.this, item.path, 192);
                        vision.Frame frame = new vision.Frame(null);
                        int width = origImg.getWidth();
                        int height = origImg.getHeight();
                        frame.b = origImg;
                        vision.Frame.Metadata fmd = frame.a;
                        fmd.a = width;
                        fmd.b = height;
                        if (frame.b == null) {
                            throw new IllegalStateException("Missing image data.  Call either setBitmap or setImageData to specify the image");
                        }

                        // Boxes come back in the coordinates of the downscaled bitmap and are
                        // mapped back to item size below.
                        SparseArray<vision.Face> faces = detector.detect(frame);

                        for (int j = 0; j < faces.size(); j++) {
                            vision.Face face = faces.valueAt(j);

                            // Each branch scales detector coordinates by item.width or
                            // item.height divided by the scanned width. It then clamps each
                            // box to zero and to that item extent.
                            if (origImg.getWidth() > origImg.getHeight()) {
                                // Landscape scan and landscape item. The box's y offset is flipped
                                // against item.height and its width and height swap. With item
                                // 3000x2000, a 300-wide scan gives magnif 10, and a face at (30,
                                // 40) sized 20x25 becomes realY = 2000 - 400 - 250 = 1350 and
                                // realX = 300, with sides 250 and 200.
                                if (item.width > item.height) {
                                    float magnif = (float) item.width / origImg.getWidth();
                                    float x = face.getPosition().x * magnif;
                                    float y = face.getPosition().y * magnif;
                                    if (x < 0) {
                                        x = 0;
                                    }
                                    if (y < 0) {
                                        y = 0;
                                    }
                                    float realY = item.height - y - face.height * magnif;
                                    if (realY < 0) {
                                        realY = 0;
                                    }
                                    float realX = x;
                                    if (realX < 0) {
                                        realX = 0;
                                    }
                                    float width2 = face.height * magnif;
                                    if (realY + width2 > item.height) {
                                        width2 = item.height - realY;
                                    }
                                    float height2 = face.width * magnif;
                                    if (realX + height2 > item.width) {
                                        height2 = item.width - realX;
                                    }
                                    item.faceBounds.add(new Bounds(realY, realX, width2, height2));
                                } else {
                                    // Landscape scan with a portrait or square item. Here the
                                    // item's height is treated as the long side: magnif uses
                                    // item.height, and the flip and clamps use the swapped
                                    // dimensions. With item 2000x3000 and a 300-wide scan, magnif
                                    // is 10.
                                    float magnif = (float) item.height / origImg.getWidth();
                                    float x = face.getPosition().x * magnif;
                                    float y = face.getPosition().y * magnif;
                                    if (x < 0) {
                                        x = 0;
                                    }
                                    if (y < 0) {
                                        y = 0;
                                    }
                                    float realY = item.width - y - face.height * magnif;
                                    if (realY < 0) {
                                        realY = 0;
                                    }
                                    float realX = x;
                                    if (realX < 0) {
                                        realX = 0;
                                    }
                                    float width2 = face.height * magnif;
                                    if (realY + width2 > item.width) {
                                        width2 = item.width - realY;
                                    }
                                    float height2 = face.width * magnif;
                                    if (realX + height2 > item.height) {
                                        height2 = item.height - realX;
                                    }
                                    item.faceBounds.add(new Bounds(realY, realX, width2, height2));
                                }
                            } else {
                                // Portrait or square scan with a portrait item. Coordinates are
                                // scaled without flip or swap, so the face's x and y become realY
                                // and realX and keep their own width and height.
                                if (item.height > item.width) {
                                    float magnif = (float) item.width / origImg.getWidth();
                                    float x = face.getPosition().x * magnif;
                                    float y = face.getPosition().y * magnif;
                                    if (x < 0) {
                                        x = 0;
                                    }
                                    if (y < 0) {
                                        y = 0;
                                    }
                                    float realY = x;
                                    if (realY < 0) {
                                        realY = 0;
                                    }
                                    float realX = y;
                                    if (realX < 0) {
                                        realX = 0;
                                    }
                                    float width2 = face.width * magnif;
                                    float height2 = face.height * magnif;
                                    if (realY + width2 > item.width) {
                                        width2 = item.width - realY;
                                    }
                                    if (realX + height2 > item.height) {
                                        height2 = item.height - realX;
                                    }
                                    item.faceBounds.add(new Bounds(realY, realX, width2, height2));
                                } else {
                                    // Portrait or square scan with a landscape or square item.
                                    // This is the same unflipped mapping, but magnif uses
                                    // item.height and the clamps use item.height for the first
                                    // coordinate and item.width for the second.
                                    float magnif = (float) item.height / origImg.getWidth();
                                    float x = face.getPosition().x * magnif;
                                    float y = face.getPosition().y * magnif;
                                    if (x < 0) {
                                        x = 0;
                                    }
                                    if (y < 0) {
                                        y = 0;
                                    }
                                    float realY = x;
                                    if (realY < 0) {
                                        realY = 0;
                                    }
                                    float realX = y;
                                    if (realX < 0) {
                                        realX = 0;
                                    }
                                    float width2 = face.width * magnif;
                                    float height2 = face.height * magnif;
                                    if (realY + width2 > item.height) {
                                        width2 = item.height - realY;
                                    }
                                    if (realX + height2 > item.width) {
                                        height2 = item.width - realX;
                                    }
                                    item.faceBounds.add(new Bounds(realY, realX, width2, height2));
                                }
                            }
                        }
                        // scanned is set only after success, so a photo that threw is tried again
                        // on a later run.
                        item.scanned = true;
                        // The downscaled bitmap is released once its boxes have been copied into
                        // faceBounds.
                        origImg.recycle();
                        threadProgress[index] += 1;
                    } catch (Exception e) {
                        // A failed photo is still counted, so doneCount can reach the entry count
                        // and the polling loop can end.
                        threadProgress[index] += 1;
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Gives the worker threads the enclosing dialog, which they use to read threadCount.
         */
        final PhotoPrintProgressDialog outerDialog() {
            return PhotoPrintProgressDialog.this;
        }

    }

    /**
     * A back press cancels the scan, records resultCode -1 and dismisses. Unlike the cancel
     * button, it leaves cancelled set to true.
     */
    @Override
    public void onBackPressed() {
        loadTask.cancel(false);
        cancelled = true;
        resultCode = -1;
        PhotoPrintProgressDialog.this.dismiss();
    }
}
