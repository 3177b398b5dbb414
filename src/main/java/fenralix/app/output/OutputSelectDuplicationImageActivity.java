/*
 * Lets the user pick photos with the system picker and lays them into the frames of the output
 * pages before the make screen opens. onCreate checks the intent extras and the static photoList,
 * then opens the picker. It allows several picks only when there is more than one frame.
 * onActivityResult gathers the picked URIs and hands them to Worker. Worker copies the photos off
 * the main thread, reads each image's size and rewrites each page's itemList along with
 * output.itemGrid and output.items. Its onPostExecute starts the make screen with output and
 * layout and closes this screen. photoList must be filled before this screen starts.
 */
package fenralix.app.output;

import android.content.ClipData;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Vector;

import app.galrilio.ui.PageImage;
import app.layoutchange.DesignState;
import app.render.StoragePaths;
import app.upload.LoadingDialog;
import common.LayoutInfo;
import fenralix.app.FenralixBaseActivity;
import fenralix.app.output.designid.DesignIdMakeProductActivity;

/**
 * Photo selection for the output products. The pages come ready in the static photoList (the
 * design screens fill it before starting this screen); the photos picked here are copied into the
 * app's storage, laid into the pages' frames in order and the make screen is started with the
 * design state ("Output") and the layout list ("Layout").
 */
public class OutputSelectDuplicationImageActivity extends FenralixBaseActivity {

    /** Pages to fill, built by DesignState.createPages before this screen starts. */
    public static Vector<OutputBookPage> photoList;

    /**
     * Request code checked in onActivityResult, so results for any other request are ignored.
     */
    public static final int REQUEST_PICK_PHOTOS = 1;

    public DesignState output;
    public LayoutInfo layout;
    /**
     * Stays the empty string when the "Size" extra is absent, so it is never null.
     */
    public String size = "";
    /**
     * Shared with Worker: created in onPreExecute, then dismissed and set to null in
     * onPostExecute.
     */
    public LoadingDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        output = (DesignState) getIntent().getSerializableExtra("Output");
        layout = (LayoutInfo) getIntent().getSerializableExtra("Layout");
        if (getIntent().getStringExtra("Size") != null) {
            size = getIntent().getStringExtra("Size");
        }
        // With no design state or no pages there is nothing to fill, so the screen closes without
        // animation before the picker is ever shown.
        if (output == null || photoList == null || photoList.size() == 0) {
            finish();
            overridePendingTransition(0, 0);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // With exactly one frame in total, the picker allows a single choice, which comes back
        // through getData rather than ClipData.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, getFrameCount() > 1);
        startActivityForResult(Intent.createChooser(intent, null), REQUEST_PICK_PHOTOS);
    }

    /** Number of photo frames over all pages; at most this many photos are used. */
    public int getFrameCount() {
        // Adds up the frames of every page. For example, pages with 2, 3 and 1 frames give 6, and
        // a page with no frames adds 0.
        int count = 0;
        for (OutputBookPage page : photoList) {
            count += page.frames.size();
        }
        return count;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_PHOTOS) return;
        // Leaving the picker without a photo leaves this screen too.
        if (resultCode != RESULT_OK || data == null) {
            finish();
            overridePendingTransition(0, 0);
            return;
        }
        ArrayList<Uri> uris = new ArrayList<Uri>();
        // A multiple pick arrives as ClipData and a single pick arrives in getData; both fill the
        // same list. If neither is present the list stays empty, Worker still runs, and every
        // frame is left null.
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        new Worker(uris).execute();
    }

    /**
     * Copies the picked photos into the app's storage and lays them into the frames, page by page
     * in frame order; frames left over stay empty (null).
     */
    public class Worker extends AsyncTask<Void, Void, Void> {
        public final ArrayList<Uri> uris;
        public final ArrayList<PageImage> images = new ArrayList<PageImage>();

        public Worker(ArrayList<Uri> uris) {
            this.uris = uris;
        }

        @Override
        public void onPreExecute() {
            progressDialog = new LoadingDialog(OutputSelectDuplicationImageActivity.this);
            progressDialog.show();
        }

        @Override
        public Void doInBackground(Void... params) {
            File folder = new File(StoragePaths.outputPath + "photo");
            folder.mkdirs();
            // Photos beyond the frame count are dropped. For example, 8 picks with 6 frames copy
            // only the first 6.
            int limit = Math.min(uris.size(), getFrameCount());
            for (int i = 0; i < limit; i++) {
                // The index suffix keeps names apart when several copies fall within the same
                // millisecond.
                File target = new File(folder, System.currentTimeMillis() + "_" + i + ".jpg");
                try {
                    InputStream in = getContentResolver().openInputStream(uris.get(i));
                    OutputStream out = new FileOutputStream(target);
                    byte[] buffer = new byte[8192];
                    int read;
                    // Copies in 8 KB chunks until read reports no more bytes.
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                    }
                    out.close();
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // Reads only the image's dimensions into bounds, without loading the pixels.
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(target.getPath(), bounds);
                PageImage image = new PageImage();
                image.name = target.getPath();
                image.filePath = target.getPath();
                image.imageWidth = bounds.outWidth;
                image.imageHeight = bounds.outHeight;
                images.add(image);
            }

            // The page lists are shared with output.pages, so filling them fills the saved state.
            int next = 0;
            // Fresh lists replace the earlier ones, so picking again does not add to a previous
            // result.
            output.itemGrid = new ArrayList<ArrayList<PageImage>>();
            output.items = new Vector<PageImage>();
            for (OutputBookPage page : photoList) {
                ArrayList<PageImage> row = new ArrayList<PageImage>();
                // Cleared first so that itemList ends with exactly one entry per frame.
                page.itemList.clear();
                for (int j = 0; j < page.frames.size(); j++) {
                    // Images are handed out in order across pages. For example, pages with 2 and 3
                    // frames and 4 images give [0,1] and [2,3,null], and items holds the 4 images.
                    PageImage image = next < images.size() ? images.get(next++) : null;
                    page.itemList.add(image);
                    row.add(image);
                    if (image != null) output.items.add(image);
                }
                output.itemGrid.add(row);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            runOnUiThread(new IdleRunnable(this));
            // Design id products (type 22) have their own make screen.
            Intent intent = new Intent(OutputSelectDuplicationImageActivity.this,
                    output.designType == 22 ? DesignIdMakeProductActivity.class : OutputMakeProductActivity.class);
            intent.putExtra("Output", output);
            intent.putExtra("Layout", layout);
            // Both lists are sent empty; the chosen photos travel inside output.
            intent.putExtra("Url_List", new ArrayList<String>());
            intent.putExtra("File_Path", new ArrayList<String>());
            startActivity(intent);
            // Finishing after the start keeps this screen from staying under the make screen.
            finish();
            overridePendingTransition(0, 0);
        }
    }
}
