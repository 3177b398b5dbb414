/*
 * Shows a scaled preview of a sticker-sheet design and saves it as a PNG before sending the user
 * to the cart. onCreate sizes the preview frame to 90% of the screen width on a 396.8504 by
 * 566.92914 base, and adds one ImageView per sticker cell, repeating each sticker as many times as
 * its scale. It also starts DownloadPreviewTask, whose result reaches the screen through refresh.
 * Both the save and next buttons run SavePreviewTask, which renders the frame to a 556x795 PNG
 * named after the design's creation time, syncs the cart and then closes the editing screens.
 * Along the way it reads and clears the static template and cartData held on VallaLixEditActivity.
 */
package fenralix.app.vallalix;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import app.cart.CartStore;

import app.render.AppUtils;
import app.render.Refreshable;
import app.render.StoragePaths;
import app.upload.OkMessageDialog;

import fenralix.app.CartActivity;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

public class VallaLixPreviewActivity extends FenralixBaseActivity implements View.OnClickListener, Refreshable {
    public RelativeLayout previewLayout;
    public FrameLayout previewFrame;
    public Bitmap previewBitmap;
    public VallaLixDesign template;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vallalix_preview);
        template = (VallaLixDesign) getIntent().getSerializableExtra("namestickertemplate");
        previewLayout = findViewById(R.id.rl_preview);
        previewFrame = findViewById(R.id.fl_preview);
        int width = getWindowManager().getDefaultDisplay().getWidth();
        Resources myRes = getResources();
        DisplayMetrics displayMetrics = myRes.getDisplayMetrics();
        float density = displayMetrics.density;
        // ratio fits the base width into 90% of the screen; with a 1080 px width, ratio is about
        // 2.449, giving a frame of about 972x1388 with margins of 61 left and 48 top.
        int PREVIEW_WIDTH = (int) (396.8504F * (width / 396.8504F * 0.9F));
        int PREVIEW_HEIGHT = (int) (566.92914F * (width / 396.8504F * 0.9F));
        float ratio = width / 396.8504F * 0.9F;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(PREVIEW_WIDTH, PREVIEW_HEIGHT);
        params.leftMargin = (int) (25 * ratio);
        params.topMargin = (int) (20 * ratio);
        params.rightMargin = 0;
        previewFrame.setLayoutParams(params);
        // Every cell has the same size, the template's cell size scaled by the same ratio as the
        // frame.
        int sWidth = (int) (template.getCellWidth() * ratio);
        int sHeight = (int) (template.getCellHeight() * ratio);
        DownloadPreviewTask previewTask = new DownloadPreviewTask(this);
        AppUtils.getServerUrl(this);
        // The image is fetched off the UI thread and shown later by refresh through the
        // Refreshable callback.
        previewTask.execute("https://files.example/download/vallalix_s2/icon/140x200_sticker_index.png");
        // cnt is a running cell index across all stickers; a sticker with scale n fills n
        // consecutive cells, so scales 2 and 1 fill cells 0, 1 and then 2.
        int cnt = 0;
        for (int si = 0; si < template.stickers.size(); si++) {
            for (int st = 0; st < template.stickers.get(si).scale; st++) {
                RelativeLayout.LayoutParams itemParams = new RelativeLayout.LayoutParams(sWidth, sHeight);
                itemParams.leftMargin = (int) (template.getCellPosition(cnt).left * ratio);
                itemParams.topMargin = (int) (template.getCellPosition(cnt).top * ratio);
                ImageView imageView = new ImageView(this);

                // Stickers with a null or empty file name still get an empty ImageView so the cell
                // stays in place; decodeFile returns null for a missing file, which also leaves
                // the cell blank.
                if (template.stickers.get(si).imageFileName != null
                        && !template.stickers.get(si).imageFileName.equals("")) {
                    Bitmap sticker = BitmapFactory.decodeFile(StoragePaths.vallaLixPreviewPath
                            + template.stickers.get(si).imageFileName);
                    imageView.setImageBitmap(sticker);
                }

                previewLayout.addView(imageView, itemParams);
                cnt++;
            }
        }
        findViewById(R.id.imagePrev).setOnClickListener(this);
        findViewById(R.id.imgNext).setOnClickListener(this);
        findViewById(R.id.btnSave).setOnClickListener(this);


    }

    @Override
    public void refresh() {
        // Runs from DownloadPreviewTask.onPostExecute on the UI thread; if the download failed,
        // previewBitmap is null and the view is cleared.
        ImageView imageView = findViewById(R.id.iv_preview);
        imageView.setImageBitmap(previewBitmap);
        previewLayout.invalidate();
        previewLayout.requestLayout();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imagePrev:
                finish();
                break;
            case R.id.imgNext:
                // Next and save do the same thing.
                new SavePreviewTask().execute();
                break;
            case R.id.btnSave:
                new SavePreviewTask().execute();
                break;
            default:
                break;
        }
    }

    public class DownloadPreviewTask extends AsyncTask<String, Void, Bitmap> {

        public Refreshable listener;

        public DownloadPreviewTask(Refreshable listener) {
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... url) {
            try {
                // Any malformed URL or I/O error is printed and null is returned, and decodeStream
                // also returns null for data it can't decode.
                return BitmapFactory.decodeStream(new URL(url[0]).openStream());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            previewBitmap = bitmap;
            listener.refresh();
        }
    }

    public class SavePreviewTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set on the worker thread and read in onPostExecute to choose between the error dialog
         * and moving on.
         */
        public boolean saveFailed = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (photoLoader != null && !photoLoader.isShowing()) {
                photoLoader.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                previewFrame.setDrawingCacheEnabled(true);
                previewFrame.buildDrawingCache();
                // Copies the frame's drawing cache, so the saved image is exactly what the frame
                // shows, stickers included.
                Bitmap viewBitmap = Bitmap.createBitmap(previewFrame.getDrawingCache());
                // The output is always 556x795 with filtering, whatever the screen size, so the
                // saved file does not depend on the device.
                Bitmap bitmap = Bitmap.createScaledBitmap(viewBitmap, 556, 795, true);
                // For example, a createdTime of 12345 gives vallaLixPath followed by 12345.png.
                template.fileName = String.format("%s%s.png",
                        StoragePaths.vallaLixPath, String.valueOf(template.createdTime));
                // The edit screen's static template gets the same file name, since the cart sync
                // and later screens may read that copy.
                VallaLixEditActivity.template.fileName = template.fileName;
                File xmlFile = new File(template.fileName);
                FileOutputStream outputStream = new FileOutputStream(xmlFile);
                // compress gives false when the image can't be written (a full disk)
                boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                viewBitmap.recycle();
                bitmap.recycle();
                outputStream.flush();
                outputStream.close();
                // The stream is closed before failing, and the throw sends a failed write into the
                // catch, which marks saveFailed.
                if (!written) throw new IOException("the preview image was not written");
            } catch (Exception e) {
                e.printStackTrace();
                saveFailed = true;
                return null;
            }
            // The cart is synced only once the image is saved.
            CartStore cartStore = new CartStore(VallaLixPreviewActivity.this);
            // The database is opened for the sync and its helper closed afterwards on the same
            // worker thread.
            cartStore.open();
            cartStore.syncVallaLixInCart(VallaLixPreviewActivity.this, VallaLixEditActivity.cartData, template);
            cartStore.dbHelper.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (photoLoader != null && photoLoader.isShowing()) {
                photoLoader.dismiss();
            }
            // On failure the user stays on this screen with an OK dialog and no navigation
            // happens.
            if (saveFailed) {
                new OkMessageDialog(VallaLixPreviewActivity.this, "저장에 실패했습니다.").show();
                return;
            }
            if (!isCancelled()) {
                Intent intent = new Intent(VallaLixPreviewActivity.this, CartActivity.class);
                startActivity(intent);
                // The size-layout and edit screens are finished through their static instances,
                // and the static template and baseSticker are cleared so the next design starts
                // fresh.
                if (VallaLixSizeLayoutActivity.instance != null) {
                    VallaLixSizeLayoutActivity.instance.finish();
                }
                VallaLixEditActivity.template = null;
                VallaLixEditActivity.baseSticker = null;
                if (VallaLixEditActivity.instance != null) {
                    VallaLixEditActivity.instance.finish();
                }
                VallaLixPreviewActivity.this.finish();
                overridePendingTransition(0, 0);
            }
        }
    }
}
