/*
 * Shows one sticker pack, with its main thumbnail, title, size and a four-column grid of its
 * images loaded from the server, and downloads every image of the pack into the sticker folder on
 * request. The pack arrives as the STICKER extra along with POS, and handleBack returns both as
 * the result so the caller can update the entry at that position. StickerDownloadTask writes one
 * file per tag and, if none failed, saves the pack with status 0 through StickerDbAdapter.
 * downloadingCount and downloadTask let handleBack ask before leaving and cancel a running
 * download.
 */
package fenralix.app.download;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.model.RecentItem;

import fenralix.app.R;
import fenralix.app.FenralixBaseActivity;

import app.cart.StickerDbAdapter;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.ConfirmDialog;

import imageloader.ImageLoader;

public class StickerDetailActivity extends FenralixBaseActivity implements View.OnClickListener {
    /**
     * The pack shown; its path names the server and local folder, and its tags are the image file
     * names inside that folder.
     */
    public RecentItem sticker;
    /**
     * Grid cell size in pixels, one quarter of the screen width after 80dp is taken off.
     */
    public int itemSize;
    public int downloadingCount = 0;
    /**
     * The caller's list position, returned unchanged in the result.
     */
    public int position = 0;
    /**
     * Kept so handleBack can cancel a running download.
     */
    private StickerDownloadTask downloadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_download_detail);
        sticker = (RecentItem) getIntent().getSerializableExtra("STICKER");
        position = Integer.valueOf(getIntent().getIntExtra("POS", 0));

        TextView tx = findViewById(R.id.txtDetailTitle);
        tx.setText("스티커");
        Button saveBtn = findViewById(R.id.btn_save);
        saveBtn.setText("관리");
        Button backBtn = findViewById(R.id.btn_back);
        backBtn.setText("닫기");
        // The manage button is not used on this screen.
        findViewById(R.id.btn_save).setVisibility(View.GONE);

        // For example, a 1080px screen at density 3 leaves 1080 - 240 = 840px, giving 210px cells
        // and a 630 x 420 main image.
        int availableWidth = getWindowManager().getDefaultDisplay().getWidth() - PageRenderer.dpToPx(this, 80.0F);
        itemSize = availableWidth / 4;
        GridView gv = findViewById(R.id.gridView);
        gv.setAdapter(new StickerImageAdapter());
        findViewById(R.id.btn_save).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);

        ImageView mainImg = findViewById(R.id.imgMain);
        mainImg.setLayoutParams(new LinearLayout.LayoutParams(itemSize * 3, availableWidth / 2));
        AppUtils.getServerUrl(this);
        String iconPath = String.format("https://app100.server.example//download/sticker/%s/%s", sticker.path, sticker.thumbnail);
        ImageLoader.get().load(iconPath).into(mainImg, null);
        ((TextView)findViewById(R.id.txtTitle)).setText(sticker.title);
        ((TextView)findViewById(R.id.txtSize)).setText("파일크기 " + sticker.progress + "MB");
        Button selectBtn = findViewById(R.id.btnSticker);

        // 0: complete, 1: update available, 3: not downloaded, 5: downloading
        if (sticker.status == 0) {
            selectBtn.setBackgroundResource(R.drawable.btn_edit_update_complete);
        } else if (sticker.status == 1) {
            selectBtn.setBackgroundResource(R.drawable.btn_edit_update_update);
        } else if (sticker.status == 3) {
            selectBtn.setBackgroundResource(R.drawable.btn_edit_update_download);
        } else if (sticker.status == 5) {
            selectBtn.setBackgroundResource(R.drawable.edit_btn_update_progress1);
        }
        // Complete packs (status 0) get no listener; onClick narrows this further to statuses 1
        // and 3.
        if (sticker.status > 0) {
            selectBtn.setOnClickListener(this);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            handleBack();
        } else if (v.getId() == R.id.btnSticker) {
            // Only the update-available and not-downloaded states start a download.
            if (sticker.status == 1 || sticker.status == 3) {
                downloadTask = new StickerDownloadTask();
                downloadTask.button = findViewById(R.id.btnSticker);
                downloadTask.execute();
            }
        }
    }

    private static boolean isUnderFolder(String baseFolder, File file) {
        try {
            String base = new File(baseFolder).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Both branches return the pack and POS with RESULT_OK; while a download runs, it finishes
     * only after the user confirms.
     */
    public final void handleBack() {
        if (downloadingCount > 0) {
            ConfirmDialog dlg = new ConfirmDialog(this, "다운로드 중인 스티커가 있습니다.\n다운로드를 취소하시겠습니까?");
            dlg.show();                                                    // show dialog
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ConfirmDialog dlg = (ConfirmDialog)dialog;
                    if (dlg.confirmed) {
                        if (downloadTask != null) {
                            // cancel(true) interrupts the worker, the loop also checks isCancelled
                            // between tags, and onPostExecute is then not called.
                            downloadTask.cancel(true);
                        }
                        Intent intent = new Intent();
                        // Returns the pack object itself, so a status of 0 set by a finished
                        // download reaches the caller.
                        intent.putExtra("STICKER", sticker);
                        intent.putExtra("POS", position);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            });

        } else {
            Intent intent = new Intent();
            intent.putExtra("STICKER", sticker);
            intent.putExtra("POS", position);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    public class StickerImageAdapter extends BaseAdapter {

        public StickerImageAdapter(){
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // One cell per tag; each cell loads that tag's image from the pack folder.
            return sticker.tags.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView img;
            // Cells are plain ImageViews created in code and reused when the grid recycles them.
            if (convertView == null) {
                img  = new ImageView(StickerDetailActivity.this);
                img.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
            } else {
                img = (ImageView)convertView;
            }
            AppUtils.getServerUrl(StickerDetailActivity.this);
            String iconPath = String.format("https://app100.server.example//download/sticker/%s/%s", sticker.path, sticker.tags.get(position));
            ImageLoader.get().load(iconPath).into(img, null);

            return img;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    public class StickerDownloadTask extends AsyncTask<Void, Integer, Void> {

        public Button button;
        private boolean failed;
        @Override
        public Void doInBackground(Void... params) {
            for (int i = 0; i < sticker.tags.size(); i ++) {
                if (isCancelled()) {
                    break;
                }
                String tag = sticker.tags.get(i);
                String rootFolder = "/download/sticker/";
                AppUtils.getServerUrl(StickerDetailActivity.this);
                // The local file mirrors the server layout: the sticker root, then the pack path,
                // then the tag.
                String filepath = "https://app100.server.example/" + rootFolder + sticker.path + "/" + tag;
                String filepath1 = StoragePaths.stickerRootPath + "/" + sticker.path + "/" + tag;
                if (!isUnderFolder(StoragePaths.stickerRootPath, new File(filepath1))) {
                    continue;
                }
                try {
                    Bitmap myBitmap = BitmapFactory.decodeStream(AppUtils.openUrlStream(filepath));
                    if (myBitmap == null) {
                        // An image that cannot be decoded marks the download as failed, but the
                        // loop goes on with the remaining tags.
                        failed = true;
                        continue;
                    }
                    FileOutputStream fos = new FileOutputStream(filepath1);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    myBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] data = baos.toByteArray();
                    fos.write(data);
                    fos.close();
                    myBitmap.recycle();
                    // Publishes the zero-based index of the tag just written.
                    publishProgress(i);
                } catch (IOException e) {
                    failed = true;
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        public void onPreExecute() {
            downloadingCount ++;
            File dir = new File(StoragePaths.stickerRootPath + "/" + sticker.path);
            // The pack folder is created only inside the sticker root, and mkdir makes just this
            // one level.
            if(!dir.isDirectory() && isUnderFolder(StoragePaths.stickerRootPath, dir)) {
                dir.mkdir();
            }
            button.setBackgroundResource(R.drawable.edit_btn_update_progress1);
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            // Integer division splits the tags into three bands; with 9 tags, indexes 0 to 3 show
            // step 1, 4 to 6 show step 2, and 7 and 8 show step 3.
            if (progress[0] <= sticker.tags.size() / 3) {
                button.setBackgroundResource(R.drawable.edit_btn_update_progress1);
            } else if (progress[0] <= sticker.tags.size() / 3 * 2) {
                button.setBackgroundResource(R.drawable.edit_btn_update_progress2);
            } else button.setBackgroundResource(R.drawable.edit_btn_update_progress3);
        }

        @Override
        public void onPostExecute(Void result) {
            // The sticker is saved with status 0 once the loop ends and every tag was written. A
            // cancelled task does not get here, so nothing is written after a cancel.
            if (failed) {
                downloadingCount--;
                // Puts back the button that matches the status the pack had before the download.
                button.setBackgroundResource(sticker.status == 1 ? R.drawable.btn_edit_update_update : R.drawable.btn_edit_update_download);
                return;
            }
            // The new status is set in memory before saving, so both the database row and the
            // returned pack show it as complete.
            sticker.status = 0;
            StickerDbAdapter stickerDbAdapter = new StickerDbAdapter(StickerDetailActivity.this);
            stickerDbAdapter.open();
            stickerDbAdapter.saveSticker(sticker);
            stickerDbAdapter.database.close();

            if (!isCancelled()) {
                button.setBackgroundResource(R.drawable.btn_edit_update_complete);
                downloadingCount--;
            }
        }
    }
}
