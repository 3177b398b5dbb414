/*
 * Shows a three-column grid of layouts that merges the layouts stored in the local database with
 * the list parsed from the layout catalog. It lets the user download a missing or newer layout,
 * or, in edit mode, delete downloaded ones. onResume starts LoadLayoutsTask, whose onPostExecute
 * calls refreshLayouts to build shownLayouts, which LayoutAdapter renders. A tile's button starts
 * a DownloadLayoutTask that saves two PNG files and then replaces the layout's rows in LAYOUT_INFO
 * and LAYOUT_IMAGE_INFO. In ReadingState, currentPage is the layout id, scrollMode the image
 * count, pageScale the version and errorCount the tile status.
 */
package fenralix.app.download;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;

import app.model.ReadingState;

import fenralix.app.R;
import fenralix.app.FenralixBaseActivity;

import app.cart.LayoutDbAdapter;

import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;

import app.upload.ConfirmDialog;
import app.upload.LoadingDialog;

import app.catalog3.LayoutParser;

import imageloader.ImageLoader;

public class LayoutMainActivity extends FenralixBaseActivity implements View.OnClickListener {
    /**
     * Catalog list assigned by LoadLayoutsTask; it is null until that task has run, and
     * refreshLayouts iterates it.
     */
    public ArrayList<ReadingState> allLayouts;
    /**
     * The list the adapter renders; refreshLayouts and handleBack replace the reference rather
     * than edit the old list, and in edit mode it is the same object as downloadedLayouts.
     */
    public ArrayList<ReadingState> shownLayouts = new ArrayList<ReadingState>();
    /**
     * The merged list kept while editing so handleBack can restore it; DownloadLayoutTask also
     * looks its layout up here by grid position.
     */
    public ArrayList<ReadingState> previousLayouts = new ArrayList<ReadingState>();
    /**
     * Layouts read from the database for the current imageCount; these are the entries edit mode
     * can delete.
     */
    public ArrayList<ReadingState> downloadedLayouts = new ArrayList<ReadingState>();
    /**
     * True while the grid shows delete buttons; it is set by the manage button and cleared by
     * handleBack.
     */
    public boolean editing = false;
    /**
     * Tile width in pixels, which is one third of the screen width after 60dp is taken off.
     */
    public int itemWidth;
    public TextView countText;
    public LayoutAdapter adapter;
    /**
     * Number of DownloadLayoutTasks started and not yet finished; handleBack asks for confirmation
     * while it is above zero.
     */
    public int downloadingCount = 0;
    /**
     * The index chosen in the picker becomes imageCount, so the order must match the image counts;
     * index 0 shows every layout because refreshLayouts filters only when imageCount > 0.
     */
    public String[] countOptions = {"사진 수 전체", "1분할", "2분할", "3분할", "4분할", "5분할", "6분할", "7분할", "8분할"};
    /**
     * Image-count filter; 0 disables it, and any value outside 0..8 would overflow countOptions.
     */
    public int imageCount = 0;


    /**
     * Builds the header buttons, the grid and the count label; the layout list itself is loaded
     * later, in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_download_layout);
        imageCount = getIntent().getIntExtra("ImageCnt", 0);
        TextView tx = findViewById(R.id.txtDetailTitle);
        tx.setText("레이아웃");
        Button saveBtn = findViewById(R.id.btn_save);
        saveBtn.setText("관리");
        Button backBtn = findViewById(R.id.btn_back);
        backBtn.setText("닫기");
        // For example, on a 1080px-wide screen at density 3, 60dp is 180px, so each tile is (1080
        // - 180) / 3 = 300px wide.
        itemWidth = (getWindowManager().getDefaultDisplay().getWidth() - PageRenderer.dpToPx(this, 60.0F)) / 3;
        GridView gv = findViewById(R.id.gridView);
        adapter = new LayoutAdapter();
        gv.setAdapter(adapter);
        findViewById(R.id.btn_save).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        countText = findViewById(R.id.txtImageCnt);
        countText.setOnClickListener(this);
        // An ImageCnt extra outside 0..8 throws ArrayIndexOutOfBoundsException here.
        countText.setText(countOptions[imageCount]);

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The catalog is loaded only while nothing is shown, so coming back to the screen does not
        // reparse it; if a load yields an empty list, every resume loads again.
        if (shownLayouts.size() == 0) {
            LoadLayoutsTask task = new LoadLayoutsTask();
            task.execute();
        }
    }

    /**
     * Merges the two sources in two passes: first the downloaded layouts, each replaced by its
     * catalog entry when the catalog has a higher version, and then the catalog layouts that are
     * not present yet. For example, downloaded id 7 version 1 with catalog id 7 version 2 shows
     * the catalog entry with status 1 (update). A catalog-only id 9 is appended with status 3
     * (download). Catalog entries are changed in place, so their status carries over to later
     * calls.
     */
    public void refreshLayouts() {
        LayoutDbAdapter dba = new LayoutDbAdapter(this);
        dba.open();
        downloadedLayouts = dba.getLayouts(imageCount);
        // The connection is closed through the adapter's db field, right after the single query.
        dba.db.close();

        shownLayouts = new ArrayList<ReadingState>();
        boolean exists;
        // downloaded layouts first; a newer server version takes the place of the local one
        for (ReadingState dlayout : downloadedLayouts) {
            ReadingState layout = dlayout;
            for (ReadingState alayout : allLayouts) {
                // currentPage acts as the layout id; only the first catalog match is considered.
                if (layout.currentPage == alayout.currentPage) {
                    // A higher pageScale on the catalog side counts as a newer version.
                    if (layout.pageScale < alayout.pageScale) {
                        alayout.errorCount = 1;
                        layout = alayout;
                    }
                    break;
                }
            }
            shownLayouts.add(layout);
        }
        // then the server layouts that are not downloaded yet
        for (ReadingState alayout : allLayouts) {
            // Only catalog entries are filtered here; the downloaded ones were already limited by
            // the database query for imageCount.
            if (imageCount > 0 && imageCount != alayout.scrollMode) continue;

            exists = false;
            for (ReadingState layout : shownLayouts) {
                if (layout.currentPage == alayout.currentPage) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                // pageCount 2 makes getView load the preview from the server, and status 3 shows
                // the download button.
                alayout.pageCount = 2;
                alayout.errorCount = 3;
                shownLayouts.add(alayout);
            }
        }
        // previousLayouts now refers to the same list as shownLayouts, not a copy.
        previousLayouts = shownLayouts;

        if (editing) {
            // Edit mode shows only downloaded layouts, because those are the ones that can be
            // deleted.
            shownLayouts = downloadedLayouts;
        }
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            handleBack();
        } else if (v.getId() == R.id.btn_save) {
            // The manage button hides itself until handleBack leaves edit mode.
            editing = true;
            findViewById(R.id.btn_save).setVisibility(View.GONE);
            refreshLayouts();
            adapter.notifyDataSetChanged();
        } else if (v.getId() == R.id.txtImageCnt) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("사진 개수 선택");
            builder.setItems(countOptions, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // The dialog passes the index of the chosen entry, which is also its
                    // countOptions index.
                    imageCount = item;
                    countText.setText(countOptions[item]);
                    refreshLayouts();
                    adapter.notifyDataSetChanged();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. A
     * separator is appended to the base so that a sibling folder whose name only starts with the
     * base name does not match. The base folder itself is not counted as inside it, and an
     * IOException yields false.
     */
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
     * Handles leaving in three cases: it exits edit mode first, it asks before finishing while
     * downloads run, and otherwise it finishes at once.
     */
    public final void handleBack() {
        if (editing) {
            editing = false;
            // Restores the merged list that was saved by the last refreshLayouts.
            shownLayouts = previousLayouts;
            adapter.notifyDataSetChanged();
            findViewById(R.id.btn_save).setVisibility(View.VISIBLE);
        } else if (downloadingCount > 0) {
            // Running download tasks are not cancelled here; the activity only finishes if the
            // user confirms.
            ConfirmDialog dlg = new ConfirmDialog(this, "다운로드 중인 레이아웃이 있습니다.\n다운로드를 취소하시겠습니까?");
            dlg.show();                                                    // show dialog
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The choice is read from the dialog after it is dismissed, so the activity
                    // finishes only when confirmed is set.
                    ConfirmDialog dlg = (ConfirmDialog)dialog;
                    if (dlg.confirmed) {
                        finish();
                    }
                }
            });

        } else finish();
    }

    public class LoadLayoutsTask extends AsyncTask<Void, Void, Void> {
        public LoadingDialog progressDialog;
        @Override
        public void onPreExecute() {
            progressDialog = new LoadingDialog(LayoutMainActivity.this);
            progressDialog.show();
        }
        @Override
        public Void doInBackground(Void... params) {
            // Parsing runs off the UI thread. refreshLayouts and the adapter notification run
            // afterwards in onPostExecute.
            LayoutParser parser = new LayoutParser(LayoutMainActivity.this);
            // The field is written on the background thread and read later on the UI thread in
            // onPostExecute.
            allLayouts = parser.layouts;
            return null;
        }
        @Override
        public void onPostExecute(Void result) {
            if (!isCancelled()) {
                progressDialog.dismiss();
                refreshLayouts();
                adapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Renders shownLayouts as tiles whose button shows either the status or, in edit mode, delete.
     */
    public class LayoutAdapter extends BaseAdapter {
        public LayoutInflater inflater;

        public LayoutAdapter(){
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return shownLayouts.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {

            if (convertView == null) {
                // The view is inflated without a parent, so its root layout params are dropped and
                // set again below.
                convertView  = inflater.inflate(R.layout.edit_download_sticker, null);
                // The tile height is 1.57 times its width; a 300px tile is 471px tall.
                convertView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, (int)(itemWidth * 1.57f)));
            }

            final ReadingState currentLayout = shownLayouts.get(position);
            convertView.findViewById(R.id.txtSticker).setVisibility(View.GONE);
            final Button btnSticker = convertView.findViewById(R.id.btnSticker);
            // In edit mode every tile shows the delete button whatever its status.
            if (editing) {
                btnSticker.setBackgroundResource(R.drawable.btn_edit_update_delete);
            } else {
                // 0: complete, 1: update available, 3: not downloaded, 5: downloading
                if (currentLayout.errorCount == 0) {
                    btnSticker.setBackgroundResource(R.drawable.btn_edit_update_complete);
                } else if (currentLayout.errorCount == 1) {
                    btnSticker.setBackgroundResource(R.drawable.btn_edit_update_update);
                } else if (currentLayout.errorCount == 3) {
                    btnSticker.setBackgroundResource(R.drawable.btn_edit_update_download);
                } else if (currentLayout.errorCount == 5) {
                    btnSticker.setBackgroundResource(R.drawable.edit_btn_update_progress1);
                }
            }
            // The position is kept in the tag, so for a recycled view the listener reads the row
            // the view shows at click time.
            btnSticker.setTag(position);
            btnSticker.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (int)v.getTag();
                    ReadingState layout = shownLayouts.get(pos);
                    if (editing) {
                        LayoutDbAdapter dba = new LayoutDbAdapter(LayoutMainActivity.this);
                        dba.open();
                        // Counts the downloaded layouts with the same image count and refuses to
                        // delete the last one; with two 3-image layouts, one can be deleted and
                        // the next attempt is refused.
                        ArrayList<ReadingState> layouts = dba.getLayouts(layout.scrollMode);
                        if (layouts.size() == 1) {
                            dba.db.close();
                            showMessage(layout.scrollMode + "분할에 해당한 레이아웃이 1개이상 존재해야 합니다.");
                            return;
                        }
                        dba.deleteLayout(layout.currentPage);
                        dba.db.close();
                        // Marks the matching merged entry as not downloaded, so it shows the
                        // download button after edit mode ends.
                        for (ReadingState it : previousLayouts) {
                            if (it.currentPage == layout.currentPage) {
                                it.errorCount = 3;
                                break;
                            }
                        }
                        // In edit mode shownLayouts is downloadedLayouts, so this removes the
                        // layout from that list too.
                        shownLayouts.remove(layout);
                        adapter.notifyDataSetChanged();
                    } else {
                        // Only statuses from 1 to 4 start a download; complete (0) and downloading
                        // (5) ignore the tap.
                        if (layout.errorCount <= 0 || layout.errorCount >= 5) return;
                        // Setting status 5 before the task starts makes further taps on the same
                        // tile return above.
                        layout.errorCount = 5;
                        DownloadLayoutTask task = new DownloadLayoutTask();
                        // Outside edit mode shownLayouts and previousLayouts are the same list, so
                        // this index finds the same layout in onPreExecute.
                        task.position = pos;
                        task.button = (Button) v;
                        task.execute();
                    }
                }
            });
            // pageCount 1 reads the preview from the app's bundled assets; any other value loads
            // it from the server.
            if (currentLayout.pageCount == 1) {
                try {
                    // scrollMode is padded to two digits; scrollMode 3 and name "abc" give
                    // "layout/03/abc_02.png".
                    String layoutMenu = String.format("layout/%02d/%s_02.png", currentLayout.scrollMode, currentLayout.bookId);

                    try {
                        InputStream inputStream = getAssets().open(layoutMenu);
                        BitmapDrawable img = new BitmapDrawable(inputStream);
                        ((ImageView) convertView.findViewById(R.id.imgSticker)).setImageDrawable(img);
                        inputStream.close();

                    } catch (OutOfMemoryError err) {}
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                AppUtils.getServerUrl(LayoutMainActivity.this);
                // The server path uses the same folder and file pattern as the asset path.
                String layoutPath = String.format("https://app100.server.example//download/layout/%02d/%s_02.png", currentLayout.scrollMode, currentLayout.bookId);
                ImageLoader.get().load(layoutPath).into(convertView.findViewById(R.id.imgSticker), null);
            }
            ((ImageView) convertView.findViewById(R.id.imgSticker)).setBackgroundColor(Color.rgb(242, 242,242));
            ((ImageView) convertView.findViewById(R.id.imgSticker)).setScaleType(ImageView.ScaleType.FIT_XY);
            return convertView;
        }
    }

    /**
     * Downloads one layout's two images and records the layout in the database; the caller sets
     * position and button before execute.
     */
    public class DownloadLayoutTask extends AsyncTask<Void, Integer, Void> {

        public ReadingState layout;
        public Button button;
        public int position = 0;
        /**
         * Set by downloadFile when either image fails, and it marks the whole download as failed.
         */
        private boolean failed = false;

        @Override
        public Void doInBackground(Void... params) {
            // One folder per image count; mkdir creates only this last level, so layoutPath must
            // already exist.
            File dir = new File(String.format("%s/%02d/", StoragePaths.layoutPath, layout.scrollMode));
            if(!dir.isDirectory()) {
                dir.mkdir();
            }
            // The progress steps 2 and 3 switch the button to the matching progress image before
            // each file.
            publishProgress(2);
            AppUtils.getServerUrl(LayoutMainActivity.this);
            downloadFile(String.format("https://app100.server.example//download/layout/%02d/%s_02.png", layout.scrollMode, layout.bookId),
                    String.format("%s/%02d/%s_02.png", StoragePaths.layoutPath, layout.scrollMode, layout.bookId));
            publishProgress(3);
            AppUtils.getServerUrl(LayoutMainActivity.this);
            downloadFile(String.format("https://app100.server.example//download/layout/%02d/%s_01.png", layout.scrollMode, layout.bookId),
                    String.format("%s/%02d/%s_01.png", StoragePaths.layoutPath, layout.scrollMode, layout.bookId));
            return null;
        }

        @Override
        public void onProgressUpdate(Integer... progress) {
            if (progress[0] == 2) {
                button.setBackgroundResource(R.drawable.edit_btn_update_progress2);
                return;
            } else if (progress[0] == 3) {
                button.setBackgroundResource(R.drawable.edit_btn_update_progress3);
                return;
            }
        }

        @Override
        public void onPreExecute() {
            downloadingCount ++;
            // The layout is resolved on the UI thread before doInBackground reads it.
            layout = previousLayouts.get(position);
            button.setBackgroundResource(R.drawable.edit_btn_update_progress1);
        }

        @Override
        public void onPostExecute(Void result) {
            if (failed) {
                // A failed download is shown as not downloaded and writes no rows.
                layout.errorCount = 3;
                adapter.notifyDataSetChanged();
                downloadingCount--;
                return;
            }
            // On success the layout's existing rows are deleted by idx and written again, so a
            // repeated download replaces rather than duplicates them.
            layout.errorCount = 0;

            LayoutDbAdapter.DatabaseHelper dbHelper = new LayoutDbAdapter.DatabaseHelper(LayoutMainActivity.this);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            int layoutidx = layout.currentPage;
            String where = "idx=" + layoutidx;
            db.delete("LAYOUT_INFO", where, null);

            where = "layoutidx=" + layoutidx;
            db.delete("LAYOUT_IMAGE_INFO", where, null);
            ContentValues row = new ContentValues();
            row.put("idx", layout.currentPage);
            row.put("name", layout.bookId);
            row.put("type", layout.scrollMode);
            Date today = new Date();
            long time = today.getTime();
            row.put("updatedate", time);
            row.put("version", layout.pageScale);
            row.put("islocal", 2);
            db.insert("LAYOUT_INFO", null, row);

            // Writes one LAYOUT_IMAGE_INFO row per region, each keyed by the layout id.
            for (ReadingState.Region region : layout.regions) {
                row = new ContentValues();
                row.put("layoutidx", layout.currentPage);
                row.put("left", region.left);
                row.put("top", region.top);
                row.put("width", region.right);
                row.put("height", region.bottom);
                db.insert("LAYOUT_IMAGE_INFO", null, row);
            }

            dbHelper.close();

            if (!isCancelled()) {
                adapter.notifyDataSetChanged();
                downloadingCount--;
            }
        }

        /**
         * Writes only inside StoragePaths.layoutPath. The image is decoded and re-encoded as PNG;
         * the quality of 100 has no effect on PNG output. An IOException is logged, the file is
         * skipped and the download is marked as failed.
         */
        public final void downloadFile(String urlPath, String filePath) {
            if (!isUnderFolder(StoragePaths.layoutPath, new File(filePath))) {
                return;
            }
            try {
                // decodeStream returns null for data it cannot decode; that case is turned into an
                // IOException so the same catch sets failed.
                Bitmap myBitmap = BitmapFactory.decodeStream(AppUtils.openUrlStream(urlPath));
                if (myBitmap == null) {
                    throw new IOException("Could not decode image: " + urlPath);
                }
                FileOutputStream fos = new FileOutputStream(filePath);
                // The whole PNG is encoded in memory before it is written to the file.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                myBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] data = baos.toByteArray();
                fos.write(data);
                fos.close();
                // Frees the bitmap's pixel memory once the file is written.
                myBitmap.recycle();
                Log.e("Download Frame complete", filePath);

            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }
        }
    }
}
